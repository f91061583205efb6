// Stand-in for ksoap2's envelope class (not available from any registry): writes the SOAP 1.1 request and keeps the result.
package org.ksoap2.serialization;

public class SoapSerializationEnvelope {
    /** SOAP 1.1. */
    public static final int VER11 = 110;

    /** .NET style: when true the parameters are written in the method's namespace (xmlns="..."). */
    public boolean dotNet;
    final int version;
    SoapObject request;
    String response;

    /** version is kept only: the envelope is always SOAP 1.1 (VER11). */
    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    /** Sets the request to send. */
    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    /** The result text read by the transport, or null before a call. */
    public String getResponse() {
        return response;
    }

    /** The request's method name; used by the transport to find the result element. */
    public String methodName() {
        return request().methodName;
    }

    /** Stores the result text; used by the transport. */
    public void setResponse(String response) {
        this.response = response;
    }

    /** The whole SOAP 1.1 request document. */
    public String requestXml() {
        SoapObject call = request();
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"");
        xml.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        xml.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>");
        String element = dotNet ? call.methodName : "n0:" + call.methodName;
        xml.append('<').append(element).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"");
        xml.append(escape(call.namespace)).append("\">");
        for (PropertyInfo property : call.properties) {
            if (property.value == null) {
                xml.append('<').append(property.name).append("/>");
            } else {
                xml.append('<').append(property.name).append('>');
                xml.append(escape(String.valueOf(property.value)));
                xml.append("</").append(property.name).append('>');
            }
        }
        xml.append("</").append(element).append('>');
        xml.append("</soap:Body></soap:Envelope>");
        return xml.toString();
    }

    private SoapObject request() {
        if (request == null) {
            throw new IllegalStateException("no request set on the envelope");
        }
        return request;
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int at = 0; at < text.length(); at++) {
            char c = text.charAt(at);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
