// Stands in for ksoap2's PropertyInfo (ksoap2 is served by no registry): one named value of a
// SoapObject.
package org.ksoap2.serialization;

public class PropertyInfo {
    public String name;
    public Object value;
}
