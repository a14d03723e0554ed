/*
 * Stand-in for the app's own server, which can't be had here: a small HTTPS server on this
 * machine's loopback, written from the app's calls, that keeps its data in memory. It makes
 * itself a self-signed key where it has none and prints the address to type into the app
 * ("127.0.0.1:PORT#pin") and a session token for each user named at start.
 *
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stub.ApiServer \
 *       -Dexec.args="--port 8443 --users alice:Алиса,bob:Боб [--apk FILE] [--push off]"
 *
 * Answers: GET /api/info; with "Authorization: Bearer TOKEN": POST /api/push, GET /api/peek,
 * POST /api/send {"to","text"}, POST /api/call {"to"}, POST /api/read {"ids"},
 * GET /api/update/apk.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {
    public static final String PASS = "changeit";

    /** user id → display name, token → user id, user id → feed rows. */
    private final Map<String, String> names = new LinkedHashMap<>();
    public final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> feeds = new HashMap<>();
    /** user id → the device token last registered. */
    public final Map<String, String> devices = new HashMap<>();
    private long seq;
    /** Notice ids differ between runs, as a real server's do. */
    private final String noticePrefix = Long.toString(System.nanoTime(), 36) + "-";
    private final boolean push;
    private final File apk;
    private final HttpsServer http;
    public final String address;

    public ApiServer(int port, String users, File apk, boolean push, File keystore) throws Exception {
        this.apk = apk;
        this.push = push;
        for (String u : users.split(",")) {
            String[] idName = u.split(":", 2);
            names.put(idName[0], idName.length > 1 ? idName[1] : idName[0]);
            tokens.put(UUID.randomUUID().toString(), idName[0]);
            feeds.put(idName[0], new ArrayList<>());
        }
        KeyStore ks = keys(keystore);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        http.setHttpsConfigurator(new HttpsConfigurator(tls(ks)));
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
        address = "127.0.0.1:" + http.getAddress().getPort() + "#"
                + pin(ks.getCertificate("server").getPublicKey().getEncoded());
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        ApiServer s = new ApiServer(Integer.parseInt(opt.getOrDefault("--port", "8443")),
                opt.getOrDefault("--users", "alice:Алиса,bob:Боб"),
                opt.containsKey("--apk") ? new File(opt.get("--apk")) : null,
                !"off".equals(opt.get("--push")),
                new File(opt.getOrDefault("--key", "target/stub-server.p12")));
        System.out.println("server address: " + s.address);
        s.tokens.forEach((token, user) -> System.out.println("token " + user + ": " + token));
        Thread.currentThread().join();
    }

    public void stop() {
        http.stop(0);
    }

    /** The key from the keystore, made by the JDK's keytool where there is none; the mail stand-in shares it. */
    public static KeyStore keys(File f) throws Exception {
        if (!f.exists()) {
            f.getAbsoluteFile().getParentFile().mkdirs();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", PASS)
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, PASS.toCharArray());
        }
        return ks;
    }

    /** A server's TLS with the key from the keystore. */
    public static SSLContext tls(KeyStore ks) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    /** Base32 of the first 20 bytes of the SHA-256 of the public key, as the app pins it. */
    static String pin(byte[] publicKey) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(publicKey);
        String abc = "abcdefghijklmnopqrstuvwxyz234567";
        StringBuilder s = new StringBuilder();
        for (int bit = 0; bit < 160; bit += 5) {
            int v = ((d[bit / 8] & 0xff) << 8 | (d[bit / 8 + 1] & 0xff)) >> (11 - bit % 8) & 31;
            s.append(abc.charAt(v));
        }
        return s.toString();
    }

    private void handle(HttpExchange x) {
        try (x) {
            String path = x.getRequestURI().getPath();
            byte[] in = x.getRequestBody().readAllBytes();
            if (path.equals("/api/info")) {
                reply(x, 200, new JSONObject().put("app", "veltetra").put("name", "stand-in"));
                return;
            }
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String user = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
            if (user == null) {
                reply(x, 401, new JSONObject().put("error", "unauthorized"));
                return;
            }
            JSONObject body = in.length == 0 ? new JSONObject() : new JSONObject(new String(in, StandardCharsets.UTF_8));
            switch (x.getRequestMethod() + " " + path) {
                case "POST /api/push":
                    synchronized (this) { devices.put(user, body.optString("token")); }
                    reply(x, 200, new JSONObject().put("enabled", push));
                    return;
                case "GET /api/peek":
                    reply(x, 200, new JSONObject().put("msgs", peek(user, x.getRequestURI())));
                    return;
                case "POST /api/send":
                case "POST /api/call": {
                    String to = body.optString("to");
                    if (!feeds.containsKey(to)) {
                        reply(x, 404, new JSONObject().put("error", "no such user"));
                        return;
                    }
                    JSONObject row = add(to, new JSONObject().put("from", user).put("from_name", names.get(user))
                            .put("hint", path.endsWith("call") ? "call" : "msg").put("text", body.optString("text")));
                    reply(x, 200, row);
                    return;
                }
                case "POST /api/read":
                    reply(x, 200, add(user, new JSONObject().put("from", user).put("from_name", names.get(user))
                            .put("read_ids", body.optJSONArray("ids"))));
                    return;
                case "GET /api/update/apk":
                    if (apk == null || !apk.isFile()) {
                        reply(x, 404, new JSONObject().put("error", "no update"));
                        return;
                    }
                    byte[] bytes = Files.readAllBytes(apk.toPath());
                    x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                    x.sendResponseHeaders(200, bytes.length);
                    x.getResponseBody().write(bytes);
                    return;
                default:
                    reply(x, 404, new JSONObject().put("error", "not found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Adds a row to a user's feed and wakes the requests that wait for one. */
    private synchronized JSONObject add(String user, JSONObject row) throws Exception {
        row.put("seq", ++seq).put("ts", System.currentTimeMillis()).put("notice_id", noticePrefix + seq);
        feeds.get(user).add(row);
        notifyAll();
        return row;
    }

    /** The user's rows above after, oldest first; with wait=1 it holds until one comes or hold passes. */
    private synchronized JSONArray peek(String user, URI uri) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String part : uri.getRawQuery().split("&")) {
                String[] kv = part.split("=", 2);
                q.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        long after = Long.parseLong(q.getOrDefault("after", "0"));
        long end = System.currentTimeMillis()
                + ("1".equals(q.get("wait")) ? Math.min(Long.parseLong(q.getOrDefault("hold", "30")), 170) * 1000 : 0);
        JSONArray rows = new JSONArray();
        for (;;) {
            for (JSONObject row : feeds.get(user)) if (row.getLong("seq") > after) rows.put(row);
            long left = end - System.currentTimeMillis();
            if (rows.length() > 0 || left <= 0) return rows;
            wait(left);
        }
    }

    private static void reply(HttpExchange x, int code, JSONObject o) throws Exception {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
    }
}
