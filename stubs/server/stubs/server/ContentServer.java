/*
 * Replacement for the publisher's content server (not reachable here), for the tests and the README's
 * start: serves the app config (checksum = SHA-256 of the config body; response_type "checksum" gets
 * only the header), navigation, lists, issues with geometry and generated image and PDF pages,
 * weather, widget teasers, search results filtered by the query, login against users.json,
 * permissions and regions per user, and pages that ask for basic auth as htaccess.json says.
 * Listens on 127.0.0.1 only. Data files: stubs/server/data.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class ContentServer {

    public static final int PORT = 18080;
    public static final String TOKEN = "swp-local-token-238";
    private final File data;
    private HttpServer server;
    /** Status the config answers with; 200 serves it. */
    public volatile int configStatus = 200;
    /** Paths of the requests, in order. */
    public final java.util.List<String> requests = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    /** Path of the last config request. */
    public volatile String lastConfigPath = null;
    /** Page requests answered with 500 when their path contains this text. */
    public volatile String failingPages = null;
    /** Requests whose path contains this text wait until release(), as on a slow network. */
    private volatile String heldRequests = null;
    private volatile java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(0);
    /** The users as the server knows them now (a changed password or permission); null reads data/users.json. */
    public volatile JSONObject users = null;
    /** The navigation as the server has it now; null reads data/navigation.json. */
    public volatile JSONObject navigation = null;

    public ContentServer(File data) {
        this.data = data;
    }

    public static File defaultData() {
        File here = new File("stubs/server/data");
        return here.exists() ? here : new File("../stubs/server/data");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Holds the requests whose path contains pathPart until release(). */
    public void hold(String pathPart) {
        gate = new java.util.concurrent.CountDownLatch(1);
        heldRequests = pathPart;
    }

    public void release() {
        heldRequests = null;
        gate.countDown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
            String held = heldRequests;
            if (held != null && path.contains(held)) {
                gate.await(15, java.util.concurrent.TimeUnit.SECONDS);
            }
            if (path.startsWith("/app/config")) {
                config(exchange, request);
            } else if (path.equals("/auth")) {
                login(exchange, request);
            } else if (path.equals("/permissions")) {
                permissions(exchange, request);
            } else if (path.equals("/navigation.json") && navigation != null) {
                sendJson(exchange, 200, navigation);
            } else if (path.equals("/search")) {
                search(exchange);
            } else if (path.startsWith("/media/") || path.endsWith(".png")) {
                send(exchange, pageAllowed(path) ? 200 : 500, "image/png", png(path.hashCode() | 0xFF000000));
            } else if (path.endsWith(".pdf")) {
                send(exchange, pageAllowed(path) ? 200 : 500, "application/pdf", pdf(path).getBytes(StandardCharsets.ISO_8859_1));
            } else if (path.startsWith("/pages/") || path.startsWith("/protected/")) {
                page(exchange, path);
            } else if (new File(data, path + "/geometry.json").exists()) {
                sendFile(exchange, new File(data, path + "/geometry.json"));
            } else if (new File(data, path).isFile()) {
                sendFile(exchange, new File(data, path));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean pageAllowed(String path) {
        String failing = failingPages;
        return failing == null || !path.contains(failing);
    }

    private void config(HttpExchange exchange, JSONObject request) throws Exception {
        lastConfigPath = exchange.getRequestURI().getPath();
        if (!TOKEN.equals(exchange.getRequestHeaders().getFirst("authtoken"))) {
            send(exchange, 403, "text/plain", "invalid token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (configStatus != 200) {
            send(exchange, configStatus, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject config = new JSONObject(read("config.json"));
        JSONObject answer = new JSONObject();
        answer.put("header", new JSONObject().put("checksum", sha256(config.toString())));
        if (!"checksum".equals(request.optJSONObject("data") == null ? "" : request.getJSONObject("data").optString("response_type"))) {
            for (java.util.Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                String key = keys.next();
                answer.put(key, config.get(key));
            }
        }
        sendJson(exchange, 200, answer);
    }

    private JSONObject user(JSONObject request) throws Exception {
        JSONObject users = this.users != null ? this.users : new JSONObject(read("users.json"));
        JSONObject user = users.optJSONObject(request.optString("username"));
        if (user == null || !sha512(user.getString("password")).equals(request.optString("password"))) {
            return null;
        }
        return user;
    }

    private void login(HttpExchange exchange, JSONObject request) throws Exception {
        JSONObject user = user(request);
        if (user == null) {
            sendJson(exchange, 400, new JSONObject().put("error_message", "invalid logindata"));
        } else {
            sendJson(exchange, 200, new JSONObject().put("access_groups", user.getJSONArray("access_groups")));
        }
    }

    private void permissions(HttpExchange exchange, JSONObject request) throws Exception {
        JSONObject user = user(request);
        if (user == null) {
            sendJson(exchange, 400, new JSONObject().put("error_message", "invalid logindata"));
            return;
        }
        JSONArray permissions = user.getJSONArray("permissions");
        JSONArray regions = new JSONArray();
        JSONArray all = new JSONArray(read("regions.json"));
        for (int i = 0; i < all.length(); i++) {
            JSONArray allowed = all.getJSONObject(i).getJSONArray("permissions");
            for (int j = 0; j < allowed.length(); j++) {
                if (permissions.toString().contains("\"" + allowed.getString(j) + "\"")) {
                    regions.put(all.getJSONObject(i));
                    break;
                }
            }
        }
        sendJson(exchange, 200, new JSONObject().put("permissions", permissions).put("regions", regions));
    }

    private void search(HttpExchange exchange) throws Exception {
        String query = "";
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith("q=")) {
                query = URLDecoder.decode(pair.substring(2), "UTF-8").toLowerCase();
            }
        }
        JSONObject list = new JSONObject(read("lists/news.json"));
        JSONArray hits = new JSONArray();
        JSONArray children = list.getJSONObject("data").getJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.getJSONObject(i);
            if (!query.isEmpty() && child.getJSONObject("content").getString("title").toLowerCase().contains(query)) {
                hits.put(child);
            }
        }
        list.getJSONObject("data").put("children", hits);
        sendJson(exchange, 200, list);
    }

    private void page(HttpExchange exchange, String path) throws Exception {
        JSONObject htaccess = new JSONObject(read("htaccess.json"));
        for (java.util.Iterator<String> prefixes = htaccess.keys(); prefixes.hasNext(); ) {
            String prefix = prefixes.next();
            if (path.startsWith(prefix)) {
                JSONObject credentials = htaccess.getJSONObject(prefix);
                String expected = "Basic " + Base64.getEncoder().encodeToString(
                        (credentials.getString("user") + ":" + credentials.getString("pass")).getBytes(StandardCharsets.UTF_8));
                if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"protected\"");
                    send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        String html = "<html><body><h1>" + path + "</h1><p>Artikeltext von " + path + "</p></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        send(exchange, 200, "application/json", Files.readAllBytes(file.toPath()));
    }

    private void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String sha256(String text) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String sha512(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /** A 32x32 PNG of one colour. */
    static byte[] png(int argb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 32; y++) {
            raw.write(0);
            for (int x = 0; x < 32; x++) {
                raw.write((argb >> 16) & 0xFF);
                raw.write((argb >> 8) & 0xFF);
                raw.write(argb & 0xFF);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[8192];
        int length = deflater.deflate(buffer);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 32, 0, 0, 0, 32, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", java.util.Arrays.copyOf(buffer, length));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        out.write(java.nio.ByteBuffer.allocate(4).putInt(content.length).array());
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(content);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A one-page PDF that shows its path. */
    static String pdf(String path) {
        String stream = "BT /F1 12 Tf 20 100 Td (" + path + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString();
    }

    /** Serves the data folder until stopped: java stubs.server.ContentServer [data folder]. */
    public static void main(String[] args) throws IOException {
        new ContentServer(args.length > 0 ? new File(args[0]) : defaultData()).start();
    }
}
