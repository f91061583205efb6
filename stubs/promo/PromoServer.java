// A plain stand-in for the maker's promotion server: the GetInternalPr SOAP service and placeholder images, JDK only.
package promo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class PromoServer {
    private static final String SERVICE_PATH = "/Service1.asmx";
    private static final String SEPARATOR = "@__@";
    private static final int IMAGE_SIZE = 40;
    /** The first element in the SOAP Body, without its prefix: the method called. */
    private static final Pattern BODY_CALL = Pattern.compile("<(?:\\w+:)?Body>\\s*<(?:\\w+:)?(\\w+)");
    private static final Pattern DATA_PARAM = Pattern.compile("<dataParam>([^<]*)</dataParam>");

    private final HttpServer server;

    private PromoServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on 127.0.0.1 and the given port (0 = any free port). */
    public static PromoServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        final PromoServer promo = new PromoServer(http);
        http.createContext(SERVICE_PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    promo.handleService(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        http.createContext("/img/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handleImage(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        http.start();
        return promo;
    }

    /** The service address, e.g. http://127.0.0.1:8089/Service1.asmx. */
    public String url() {
        return base() + SERVICE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        PromoServer promo = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(promo.url());
        Thread.currentThread().join();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handleService(HttpExchange exchange) throws IOException {
        if (!SERVICE_PATH.equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "text/plain; charset=utf-8", "not found");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain; charset=utf-8", "POST only");
            return;
        }
        String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Matcher call = BODY_CALL.matcher(request);
        String method = call.find() ? call.group(1) : null;
        if (!"GetInternalPr".equals(method)) {
            send(exchange, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode>"
                    + "<faultstring>" + escape("Unknown method: " + method) + "</faultstring></soap:Fault>"));
            return;
        }
        Matcher param = DATA_PARAM.matcher(request);
        String type = param.find() ? param.group(1) : null;
        send(exchange, 200, "text/xml; charset=utf-8", envelope(
                "<GetInternalPrResponse xmlns=\"http://tempuri.org/\"><GetInternalPrResult>"
                + escape(promoText(type == null ? "" : type.trim()))
                + "</GetInternalPrResult></GetInternalPrResponse>"));
    }

    /** img1@__@id=pkg1@__@img2@__@id=pkg2...; empty for an unknown type. */
    private String promoText(String type) {
        int count;
        String kind;
        if (type.equals("1")) {
            count = 4;
            kind = "app";
        } else if (type.equals("1000")) {
            count = 8;
            kind = "inter";
        } else if (type.equals("1001")) {
            count = 5;
            kind = "logo";
        } else {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (int n = 1; n <= count; n++) {
            if (n > 1) {
                text.append(SEPARATOR);
            }
            text.append(base()).append("/img/").append(type).append('_').append(n).append(".png");
            text.append(SEPARATOR).append("id=com.example.promo.").append(kind).append(n);
        }
        return text.toString();
    }

    private static void handleImage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring("/img/".length());
        if (!"GET".equals(exchange.getRequestMethod()) || !name.matches("[A-Za-z0-9_.-]+\\.png")) {
            send(exchange, 404, "text/plain; charset=utf-8", "not found");
            return;
        }
        int hash = name.hashCode() * 0x9E3779B1;
        send(exchange, 200, "image/png", png(IMAGE_SIZE, IMAGE_SIZE, hash & 0xFFFFFF));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }


    /** A width x height PNG of one RGB colour (8-bit truecolour, no filtering). */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        byte[] raw = new byte[height * (1 + width * 3)];
        int at = 0;
        for (int y = 0; y < height; y++) {
            raw[at++] = 0;
            for (int x = 0; x < width; x++) {
                raw[at++] = (byte) (rgb >> 16);
                raw[at++] = (byte) (rgb >> 8);
                raw[at++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(width);
        ihdr.writeInt(height);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
