// Stands in for ksoap2's HttpsTransportSE (ksoap2 is served by no registry): HttpTransportSE
// speaking HTTPS to host, port and path.
package org.ksoap2.transport;

public class HttpsTransportSE extends HttpTransportSE {
    /** ksoap2's default timeout, in milliseconds. */
    public static final int DEFAULT_TIMEOUT = 20000;

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        super(null, "https://" + host + ":" + port + file, timeout);
    }

    public HttpsTransportSE(String host, int port, String file) {
        this(host, port, file, DEFAULT_TIMEOUT);
    }
}
