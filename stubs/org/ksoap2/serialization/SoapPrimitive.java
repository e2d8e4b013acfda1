// Stands in for ksoap2's SoapPrimitive (ksoap2 is served by no registry): a text value of a
// response, what SoapObject.getProperty returns for an element without children.
package org.ksoap2.serialization;

public class SoapPrimitive {
    public final String namespace;
    public final String name;
    public final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
