package ru.veltetra.app;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.Intent;
import android.webkit.CookieManager;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.ApiServer;

/** Boots the phone for each test and acts as the page over LocalServer's HTTP. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    /** The stand-ins' certificate, which the app's Mail trusts as it would Gmail's. */
    static final File KEYS = new File("target/stub-server.p12");

    static {
        try {
            ApiServer.keys(KEYS);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("javax.net.ssl.trustStore", KEYS.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", ApiServer.PASS);
    }

    private ApiServer server;
    /** Whether the server stand-in turns push on for a registered device. */
    boolean push;
    Phone phone;

    @Before
    public void boot() throws Exception {
        phone = new Phone().boot();
    }

    @After
    public void quit() throws Exception {
        phone.quit();
        if (server != null) server.stop();
    }

    /** The server stand-in for this test, with alice and bob, serving target/stub-update.apk. */
    ApiServer server() throws Exception {
        if (server == null) {
            server = new ApiServer(0, "alice:Алиса,bob:Боб", new File("target/stub-update.apk"), push,
                    KEYS);
        }
        return server;
    }

    String token(String user) throws Exception {
        for (java.util.Map.Entry<String, String> e : server().tokens.entrySet()) {
            if (e.getValue().equals(user)) return e.getKey();
        }
        throw new AssertionError(user);
    }

    /** The page chooses the stand-in server and signs in as alice. */
    void signIn() throws Exception {
        assertEquals(200, local("/local/config", "{\"server\":\"" + server().address + "\"}").code);
        assertEquals(200, local("/local/session", "{\"token\":\"" + token("alice")
                + "\",\"device_id\":\"d1\",\"user_id\":\"alice\"}").code);
    }

    /** A call to the stand-in server as the user given, the way another client makes it; a body makes it a POST. */
    JSONObject api(String user, String path, String json) throws Exception {
        java.net.HttpURLConnection c = Net.open(Net.parse(server().address), path);
        c.setRequestProperty("Authorization", "Bearer " + token(user));
        if (json != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    Intent lastActivity() {
        return phone.activities.get(phone.activities.size() - 1);
    }

    static final class Reply {
        int code;
        String head;
        byte[] bytes;

        String body() { return new String(bytes, StandardCharsets.UTF_8); }

        JSONObject json() throws Exception { return new JSONObject(body()); }
    }

    /** A page request to /local/... with the bridge header; a body makes it a POST. */
    Reply local(String path, String json) throws Exception {
        return http(json == null ? "GET" : "POST", path, json == null ? null : json.getBytes(StandardCharsets.UTF_8),
                "X-Veltetra: 1");
    }

    /** A raw request to LocalServer, sent off the main thread while the phone keeps running. */
    Reply http(String method, String path, byte[] body, String... headers) throws Exception {
        FutureTask<Reply> call = send(method, path, body, headers);
        phone.until(call::isDone, 60000);
        return call.get();
    }

    /** A page request that is answered later: the phone runs on while it waits. */
    FutureTask<Reply> later(String path, String json) {
        return send("POST", path, json.getBytes(StandardCharsets.UTF_8), "X-Veltetra: 1");
    }

    /** Sends the WebView's cookie, as the page does, unless a Cookie header is given. */
    private static FutureTask<Reply> send(String method, String path, byte[] body, String... headers) {
        String cookie = CookieManager.getInstance().getCookie(LocalServer.ORIGIN);
        FutureTask<Reply> call = new FutureTask<>(() -> {
            try (Socket s = new Socket("127.0.0.1", LocalServer.PORT)) {
                StringBuilder req = new StringBuilder(method + " " + path + " HTTP/1.1\r\n");
                boolean host = false, cookies = false;
                for (String h : headers) {
                    req.append(h).append("\r\n");
                    host |= h.toLowerCase().startsWith("host:");
                    cookies |= h.toLowerCase().startsWith("cookie:");
                }
                if (!host) req.append("Host: 127.0.0.1:" + LocalServer.PORT + "\r\n");
                if (!cookies && cookie != null) req.append("Cookie: " + cookie + "\r\n");
                if (body != null) req.append("Content-Length: ").append(body.length).append("\r\n");
                OutputStream out = s.getOutputStream();
                out.write(req.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                if (body != null) out.write(body);
                out.flush();
                byte[] all = s.getInputStream().readAllBytes();
                String text = new String(all, StandardCharsets.ISO_8859_1);
                int split = text.indexOf("\r\n\r\n");
                Reply r = new Reply();
                r.head = text.substring(0, split);
                r.code = Integer.parseInt(r.head.split(" ")[1]);
                r.bytes = java.util.Arrays.copyOfRange(all, split + 4, all.length);
                return r;
            }
        });
        new Thread(call, "page").start();
        return call;
    }
}
