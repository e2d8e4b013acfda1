// Stands in for ksoap2's SoapEnvelope (ksoap2 is served by no registry): the SOAP 1.1 envelope
// with the members the app uses.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    /** The parsed body of the response: a SoapObject, filled by the transport's call. */
    public Object bodyIn;
    /** The request body: a SoapObject. */
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
