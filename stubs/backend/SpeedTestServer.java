// Stand-in for the app's speed-test backend and coverage map server (the real ones are not available).
// Serves /mobile-app-get-settings, /mobile-app-save-results, /mobile-app-get-history (MD5-signed),
// /ping, /download (endless), /upload (204) and /mapa-pokryti-kml/ (KML of kept measurements),
// all kept in memory. Works as a plain server or as an HTTP proxy (absolute request URIs); a CONNECT
// request opens a tunnel to its HTTPS side, whose key the build makes (pom.xml: keytool,
// target/backend.p12) and the tests' JVM trusts.
// Start: SpeedTestServer.start(port) in a JVM, or `java backend.SpeedTestServer [port]` (default 8080).
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SpeedTestServer {
    static final String SALT = "YOUR_SIGNATURE_SALT";
    static final String KEYSTORE = System.getProperty("backend.keystore", "target/backend.p12");
    static final char[] KEYSTORE_PASSWORD = "stand-in".toCharArray();
    static final int[] TIERS = {10, 20, 50, 100, 250};
    static final int[] PRICES = {299, 399, 549, 699, 999};
    static final List<String> NETS = Arrays.asList("GPRS", "EDGE", "CDMA", "3G", "WiFi", "LTE");

    record Measurement(long time, String provider, Map<String, String> q) {
        double num(String k) {
            return dbl(q.get(k), 0);
        }
    }

    /** The port that callers use: plain requests go on to server, CONNECT tunnels to secure. */
    private final ServerSocket front;
    private final HttpServer server;
    private final HttpsServer secure;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Measurement> kept = new ArrayList<>();
    private final Gson gson = new Gson();

    private SpeedTestServer(int port) throws IOException {
        front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer s : List.of(server, secure)) {
            s.createContext("/", ex -> {
                try {
                    handle(ex);
                } catch (Exception e) {
                    try {
                        send(ex, 500, "text/plain", String.valueOf(e));
                    } catch (IOException ignored) {
                        // client gone
                    }
                } finally {
                    ex.close();
                }
            });
            s.setExecutor(executor);
        }
    }

    public static SpeedTestServer start(int port) throws IOException {
        SpeedTestServer s = new SpeedTestServer(port);
        s.server.start();
        s.secure.start();
        s.executor.execute(s::accept);
        return s;
    }

    public int getPort() {
        return front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
            // already closed
        }
        server.stop(0);
        secure.stop(0);
        executor.shutdownNow();
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEYSTORE_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void accept() {
        while (true) {
            try {
                Socket client = front.accept();
                executor.execute(() -> tunnel(client));
            } catch (IOException | RejectedExecutionException stopped) {
                return;
            }
        }
    }

    /** Reads the request head; CONNECT is answered and tunnelled to secure, anything else to server. */
    private void tunnel(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int last = 0; last != 0x0d0a0d0a; ) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
                last = last << 8 | b;
            }
            boolean connect = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            try (Socket target = new Socket(InetAddress.getLoopbackAddress(), (connect ? secure : server).getAddress().getPort())) {
                if (connect) {
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    target.getOutputStream().write(head.toByteArray());
                }
                executor.execute(() -> pipe(client, target));
                pipe(target, client);
            }
        } catch (IOException | RejectedExecutionException gone) {
            // either side closed, or the stand-in stopped
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException closed) {
            // either side closed
        }
    }

    public static void main(String[] args) throws IOException {
        SpeedTestServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("SpeedTestServer listening on port " + s.getPort());
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null || host.isBlank() ? "localhost" : host.replaceFirst(":\\d*$", "");
        String base = "http://" + host + ":" + getPort();
        switch (path == null ? "" : path) {
            case "/download" -> {
                ex.sendResponseHeaders(200, 0);
                byte[] buf = new byte[64 * 1024];
                Arrays.fill(buf, (byte) 'x');
                try (OutputStream out = ex.getResponseBody()) {
                    while (true) {
                        out.write(buf);
                    }
                } catch (IOException stopped) {
                    // client stopped reading
                }
            }
            case "/upload" -> {
                ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
                ex.sendResponseHeaders(204, -1);
            }
            case "/ping" -> send(ex, 200, "text/plain", "pong");
            case "/mobile-app-get-settings", "/mobile-app-save-results", "/mobile-app-get-history" -> {
                if (!signed(q)) {
                    json(ex, 403, Map.of("result", "error"));
                    return;
                }
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("result", "ok");
                if (path.endsWith("settings")) {
                    r.put("provider", provider(ex));
                    r.put("server", getPort() % 100 + 1);
                    r.put("ping_url", base + "/ping");
                    r.put("download_url", base + "/download");
                    r.put("upload_url", base + "/upload");
                    r.put("remote_addr", ex.getRemoteAddress().getAddress().getHostAddress());
                    r.put("privacy_url", base + "/privacy");
                } else if (path.endsWith("results")) {
                    Measurement m = new Measurement(System.currentTimeMillis() / 1000, provider(ex), q);
                    synchronized (kept) {
                        kept.add(m);
                    }
                    r.put("data", Map.of("recommended_products", products(m.num("download"))));
                } else {
                    List<Map<String, Object>> data = new ArrayList<>();
                    for (Measurement m : snapshot()) {
                        if (!m.q.getOrDefault("user_identifier", "").equals(q.get("user_identifier"))) {
                            continue;
                        }
                        Map<String, Object> h = new LinkedHashMap<>();
                        h.put("time", m.time);
                        for (String k : List.of("upload", "download", "ping")) {
                            h.put(k, (long) m.num(k));
                        }
                        h.put("latitude", m.num("latitude"));
                        h.put("longitude", m.num("longitude"));
                        h.put("provider", m.provider);
                        h.put("connection_identifier", m.q.getOrDefault("connection_identifier", ""));
                        data.add(h);
                    }
                    r.put("data", data);
                }
                json(ex, 200, r);
            }
            case "/mapa-pokryti-kml/", "/mapa-pokryti-kml" -> send(ex, 200,
                    "application/vnd.google-earth.kml+xml; charset=utf-8", kml(q));
            default -> send(ex, 404, "text/plain", "not found");
        }
    }

    /** The caller's host name: the provider as this stand-in sees it. */
    private static String provider(HttpExchange ex) {
        return ex.getRemoteAddress().getAddress().getHostName();
    }

    private List<Measurement> snapshot() {
        synchronized (kept) {
            return new ArrayList<>(kept);
        }
    }

    static List<Map<String, String>> products(double downloadBits) {
        List<Map<String, String>> out = new ArrayList<>();
        for (int i = 0; i < TIERS.length && out.size() < 3; i++) {
            if (TIERS[i] * 1e6 > downloadBits) {
                out.add(product(i));
            }
        }
        if (out.isEmpty()) {
            out.add(product(TIERS.length - 1));
        }
        return out;
    }

    static Map<String, String> product(int i) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("name", "Internet " + TIERS[i]);
        p.put("speed", TIERS[i] + " Mbit/s");
        p.put("price", PRICES[i] + " Kč");
        p.put("url", "http://endpoint.example/produkty/internet-" + TIERS[i]);
        return p;
    }

    static String operator(String provider) {
        String p = provider == null ? "" : provider.toLowerCase(Locale.ROOT);
        return p.contains("t-mobile") || p.contains("tmobile") ? "T"
                : p.contains("o2") ? "O" : p.contains("vodafone") ? "V" : null;
    }

    private String kml(Map<String, String> q) {
        double n = dbl(q.get("n"), 90), s = dbl(q.get("s"), -90), w = dbl(q.get("w"), -180), e = dbl(q.get("e"), 180);
        int limit = (int) dbl(q.get("l"), Integer.MAX_VALUE);
        String t = q.get("t"), p = q.get("p");
        List<String> ts = t == null || t.isEmpty() ? null : Arrays.asList(t.split("-"));
        List<String> ps = p == null || p.isEmpty() ? null : Arrays.asList(p.split("-"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        List<Measurement> all = snapshot();
        int count = 0;
        for (int i = all.size() - 1; i >= 0 && count < limit; i--) {
            Measurement m = all.get(i);
            double lat = m.num("latitude"), lon = m.num("longitude");
            String op = operator(m.provider), net = m.q.getOrDefault("connection_identifier", "");
            int code = NETS.indexOf(net);
            if (lat < s || lat > n || lon < w || lon > e || ts != null && (op == null || !ts.contains(op))
                    || ps != null && (code < 0 || !ps.contains(String.valueOf(code)))) {
                continue;
            }
            count++;
            String desc = String.format(Locale.ROOT, "Download: %.2f Mbit/s, Upload: %.2f Mbit/s, Ping: %d ms, %s",
                    m.num("download") / 1e6, m.num("upload") / 1e6, (long) m.num("ping"), df.format(new Date(m.time * 1000)));
            sb.append("<Placemark><name>").append(esc(m.provider + " " + net)).append("</name><description>")
                    .append(esc(desc)).append("</description>")
                    .append(op == null ? "" : "<styleUrl>#" + op + "</styleUrl>")
                    .append("<Point><coordinates>").append(lon).append(',').append(lat)
                    .append("</coordinates></Point></Placemark>\n");
        }
        return sb.append("</Document></kml>\n").toString();
    }

    static double dbl(String v, double dflt) {
        try {
            return v == null ? dflt : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, String> parse(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    static boolean signed(Map<String, String> query) throws NoSuchAlgorithmException {
        Map<String, String> q = new LinkedHashMap<>(query);
        String sig = q.remove("signature");
        StringBuilder sb = new StringBuilder("{");
        q.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append('"').append(k).append("\":\"").append(v).append('"'));
        byte[] d = MessageDigest.getInstance("MD5").digest((sb + "}" + SALT).getBytes(StandardCharsets.UTF_8));
        return sig != null && sig.equals(String.format("%032x", new BigInteger(1, d)));
    }

    private void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", gson.toJson(body));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
