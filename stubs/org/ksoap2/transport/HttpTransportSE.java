// Stand-in for ksoap2's HTTP transport (not available from any registry): POSTs a SOAP 1.1 envelope and reads the result text.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {
    private static final int TIMEOUT_MS = 10000;

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Sends the envelope's request and stores the text of its {method}Result element in the envelope.
     * Throws IOException on a non-2xx status, a SOAP Fault or a response without that element.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
        byte[] body = envelope.requestXml().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            String response = read(ok ? connection.getInputStream() : connection.getErrorStream());
            String fault = elementText(response, "Fault") == null ? null : faultString(response);
            if (!ok) {
                throw new IOException("HTTP " + status + ": "
                        + (fault != null ? fault : connection.getResponseMessage()));
            }
            if (fault != null) {
                throw new IOException("SOAP Fault: " + fault);
            }
            // This stub scans the response text for the first element named after the method plus
            // Result and keeps its unescaped text as a String; ksoap2 itself parses the body with
            // an XML pull parser into SoapObject or SoapPrimitive values.
            String resultName = envelope.methodName() + "Result";
            String result = elementText(response, resultName);
            if (result == null) {
                throw new IOException("no " + resultName + " element in the response");
            }
            envelope.setResponse(result);
        } finally {
            connection.disconnect();
        }
    }

    private static String faultString(String xml) {
        String text = elementText(xml, "faultstring");
        return text != null ? text : "(no faultstring)";
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** Un-escaped text of the first element with this local name (any prefix); "" if empty, null if absent. */
    private static String elementText(String xml, String localName) {
        for (int lt = xml.indexOf('<'); lt >= 0; lt = xml.indexOf('<', lt + 1)) {
            int nameEnd = lt + 1;
            while (nameEnd < xml.length() && " \t\r\n/>".indexOf(xml.charAt(nameEnd)) < 0) {
                nameEnd++;
            }
            String qname = xml.substring(lt + 1, nameEnd);
            if (!qname.substring(qname.indexOf(':') + 1).equals(localName)) {
                continue;
            }
            int gt = xml.indexOf('>', nameEnd);
            if (gt < 0) {
                return null;
            }
            if (xml.charAt(gt - 1) == '/') {
                return "";
            }
            int close = xml.indexOf("</" + qname, gt);
            return close < 0 ? null : unescape(xml.substring(gt + 1, close));
        }
        return null;
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int at = 0;
        while (at < text.length()) {
            char c = text.charAt(at);
            int semi = c == '&' ? text.indexOf(';', at) : -1;
            String replacement = semi > at ? entity(text.substring(at + 1, semi)) : null;
            if (replacement != null) {
                out.append(replacement);
                at = semi + 1;
            } else {
                out.append(c);
                at++;
            }
        }
        return out.toString();
    }

    private static String entity(String name) {
        if (name.equals("lt")) return "<";
        if (name.equals("gt")) return ">";
        if (name.equals("amp")) return "&";
        if (name.equals("quot")) return "\"";
        if (name.equals("apos")) return "'";
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            }
            if (name.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(1))));
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return null;
    }
}
