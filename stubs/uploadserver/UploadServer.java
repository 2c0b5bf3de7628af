/*
 * Stand-in for the app's upload server, which can't be had. It listens on loopback at the address
 * of the app's upload_url setting and takes a multipart/form-data POST there with the fields uid,
 * token and file; it stores the file with the uid it came with and answers {"url": "<address>"},
 * from which a GET gives the stored bytes back. Without a uid and token it answers 401.
 */
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    private static HttpServer server;
    /** Stored files by the path of their address. */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final AtomicInteger count = new AtomicInteger();

    /** Starts listening at uploadUrl (e.g. http://localhost:8690/upload); later calls do nothing. */
    public static synchronized void start(String uploadUrl) throws IOException, InterruptedException {
        if (server != null) {
            return;
        }
        URI uri = URI.create(uploadUrl);
        HttpServer created;
        try {
            created = HttpServer.create(new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()), 0);
        } catch (BindException e) {
            // Another run on this machine already serves this address with this same stand-in.
            return;
        }
        created.createContext(uri.getPath(), UploadServer::upload);
        created.createContext("/files/", UploadServer::download);
        // Started from a daemon thread, so its dispatcher thread is a daemon too and lets the JVM end.
        Thread starter = new Thread(created::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        server = created;
    }

    private static void upload(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = BOUNDARY.matcher(type);
        if (!"POST".equals(exchange.getRequestMethod()) || !type.startsWith("multipart/form-data") || !boundary.find()) {
            answer(exchange, 400, "{\"error\":\"multipart/form-data POST expected\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> fields = new HashMap<>();
        String fileName = null;
        // Each part: delimiter CRLF headers CRLF CRLF content CRLF delimiter; the last delimiter ends with "--".
        for (int at = indexOf(body, delimiter, 0); at >= 0; ) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                fields.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
                Matcher file = FILENAME.matcher(headers);
                if (file.find()) {
                    fileName = file.group(1);
                }
            }
            at = next;
        }
        String uid = text(fields.get("uid"));
        String token = text(fields.get("token"));
        byte[] content = fields.get("file");
        if (uid.isEmpty() || token.isEmpty()) {
            answer(exchange, 401, "{\"error\":\"uid and token required\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (content == null || fileName == null) {
            answer(exchange, 400, "{\"error\":\"no file\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = "/files/" + URLEncoder.encode(uid, StandardCharsets.UTF_8) + "/" + count.incrementAndGet()
                + "-" + URLEncoder.encode(fileName, StandardCharsets.UTF_8);
        files.put(path, content);
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
        answer(exchange, 200, ("{\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static void download(HttpExchange exchange) throws IOException {
        byte[] content = files.get(exchange.getRequestURI().getRawPath());
        if (!"GET".equals(exchange.getRequestMethod()) || content == null) {
            answer(exchange, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        answer(exchange, 200, content);
    }

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
