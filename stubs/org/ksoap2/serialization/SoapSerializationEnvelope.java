// Stands in for ksoap2's SoapSerializationEnvelope (ksoap2 is served by no registry): writes the
// request body as a SOAP 1.1 envelope and reads a response envelope back into SoapObjects.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the request text itself with toXml and reads the response with DOM, where ksoap2 writes
 * through an XmlSerializer and parses with an XmlPullParser; every leaf comes back as an untyped
 * SoapPrimitive.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the request element declares its namespace as the default one, so that its
     * properties are in that namespace too. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** The request: bodyOut, a SoapObject whose properties are written as text elements. */
    public String toXml() {
        SoapObject body = (SoapObject) bodyOut;
        String tag = dotNet ? body.name : "n0:" + body.name;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:v=\"")
                .append(ENV).append("\"><v:Header /><v:Body><").append(tag)
                .append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(body.namespace)).append("\">");
        for (Object o : body.properties) {
            PropertyInfo info = (PropertyInfo) o;
            if (info.value == null) {
                sb.append('<').append(info.name).append(" i:nil=\"true\" />");
            } else {
                sb.append('<').append(info.name).append('>').append(escape(info.value.toString()))
                        .append("</").append(info.name).append('>');
            }
        }
        return sb.append("</").append(tag).append("></v:Body></v:Envelope>").toString();
    }

    /** Reads a response envelope into bodyIn; a SOAP Fault throws, with its faultstring. */
    public void parse(InputStream in) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element child = firstChild(factory.newDocumentBuilder().parse(in).getDocumentElement());
            while (child != null && !"Body".equals(child.getLocalName())) {
                child = next(child);
            }
            body = firstChild(child);
        } catch (Exception e) {
            throw new IOException("Unreadable SOAP response: " + e, e);
        }
        if (body == null) {
            bodyIn = null;
            return;
        }
        // ksoap2 throws a SoapFault here, an IOException subclass whose faultcode, faultstring and
        // detail fields callers can read; this stub throws a plain IOException that carries only
        // the code and string in its message.
        if (ENV.equals(body.getNamespaceURI()) && "Fault".equals(body.getLocalName())) {
            throw new IOException("SoapFault - faultcode: '" + text(body, "faultcode") + "' faultstring: '"
                    + text(body, "faultstring") + "'");
        }
        bodyIn = read(body);
    }

    private static SoapObject read(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Element child = firstChild(element); child != null; child = next(child)) {
            object.addProperty(child.getLocalName(), firstChild(child) != null ? read(child)
                    : new SoapPrimitive(child.getNamespaceURI(), child.getLocalName(), child.getTextContent()));
        }
        return object;
    }

    private static String text(Element parent, String name) {
        for (Element child = firstChild(parent); child != null; child = next(child)) {
            if (name.equals(child.getLocalName())) {
                return child.getTextContent();
            }
        }
        return "";
    }

    private static Element firstChild(Element parent) {
        Node node = parent == null ? null : parent.getFirstChild();
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static Element next(Element element) {
        Node node = element.getNextSibling();
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
