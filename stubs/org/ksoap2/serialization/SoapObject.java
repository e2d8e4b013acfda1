// Stands in for ksoap2's SoapObject (ksoap2 is served by no registry): a named element of a SOAP
// body with its properties in order.
package org.ksoap2.serialization;

import java.util.Vector;

public class SoapObject {
    public final String namespace;
    public final String name;
    /** PropertyInfo entries, in the order they were added or parsed. */
    public final Vector properties = new Vector();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.value = value;
        properties.add(info);
        return this;
    }

    /** The first property of that name; like ksoap2, a missing one throws. */
    public Object getProperty(String name) {
        for (Object o : properties) {
            PropertyInfo info = (PropertyInfo) o;
            if (name.equals(info.name)) {
                return info.value;
            }
        }
        throw new RuntimeException("illegal property: " + name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (Object o : properties) {
            PropertyInfo info = (PropertyInfo) o;
            sb.append(info.name).append('=').append(info.value).append("; ");
        }
        return sb.append('}').toString();
    }
}
