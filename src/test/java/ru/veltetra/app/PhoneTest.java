package ru.veltetra.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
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
    static ApiServer server;
    Phone phone;

    @Before
    public void boot() throws Exception {
        phone = new Phone().boot();
    }

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    /** The server stand-in, once for the JVM, with alice and bob. */
    static ApiServer server() throws Exception {
        if (server == null) {
            File apk = new File("target/stub-update.apk");
            java.nio.file.Files.write(apk.toPath(), "PK not really an apk".getBytes(StandardCharsets.UTF_8));
            server = new ApiServer(0, "alice:Алиса,bob:Боб", apk, false, new File("target/stub-server.p12"));
        }
        return server;
    }

    static String token(String user) throws Exception {
        for (java.util.Map.Entry<String, String> e : server().tokens.entrySet()) {
            if (e.getValue().equals(user)) return e.getKey();
        }
        throw new AssertionError(user);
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
        FutureTask<Reply> call = new FutureTask<>(() -> {
            try (Socket s = new Socket("127.0.0.1", LocalServer.PORT)) {
                StringBuilder req = new StringBuilder(method + " " + path + " HTTP/1.1\r\n");
                boolean host = false;
                for (String h : headers) {
                    req.append(h).append("\r\n");
                    host |= h.toLowerCase().startsWith("host:");
                }
                if (!host) req.append("Host: 127.0.0.1:" + LocalServer.PORT + "\r\n");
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
        phone.until(call::isDone, 60000);
        return call.get();
    }
}
