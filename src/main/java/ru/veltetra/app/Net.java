package ru.veltetra.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * HTTPS-клиент к серверу со своим доверием к сертификату по отпечатку.
 *
 * Если отпечаток задан, доверяем ровно сертификату с этим отпечатком
 * и больше никому.
 *
 * Отпечаток — первые 20 байт SHA-256 от открытого ключа сертификата
 * в base32, без '='.
 */
final class Net {

    private Net() {}

    // ---------- адрес и отпечаток ----------

    static final class Server {
        final String hostport;   // host:port
        final String pin;        // отпечаток (base32) или пусто
        Server(String hostport, String pin) {
            this.hostport = hostport;
            this.pin = pin == null ? "" : pin;
        }
    }

    /** "host:порт#отпечаток". Схему и хвостовые слеши убираем. */
    static Server parse(String input) throws Exception {
        String s = input == null ? "" : input.trim();
        if (s.startsWith("https://")) s = s.substring(8);
        if (s.startsWith("veltetra://")) s = s.substring(11);
        String pin = "";
        int hash = s.indexOf('#');
        if (hash >= 0) {
            // Lower-casing lets an upper-case base32 pin match the lower-case output of base32().
            pin = s.substring(hash + 1).trim().toLowerCase(Locale.ROOT);
            s = s.substring(0, hash);
        }
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (s.isEmpty()) throw new Exception("укажите адрес сервера");
        // Хвост ":порт" оставляем как есть; нет — добавляем 443.
        // Голый IPv6 в скобки заворачиваем, "]:" указывает на уже
        // стоящий порт.
        boolean hasPort = s.startsWith("[")
            ? s.contains("]:")
            : (s.indexOf(':') >= 0 && s.indexOf(':') == s.lastIndexOf(':'));
        // "host" becomes "host:443", "host:8443" is kept, "::1" becomes "[::1]:443", and "[::1]"
        // becomes "[::1]:443".
        if (!hasPort) s = (s.contains(":") && !s.startsWith("[") ? "[" + s + "]" : s) + ":443";
        // base32 от 20 байт — 32 знака; короткое или не из алфавита
        // base32 после '#' — явно не отпечаток.
        if (!pin.isEmpty() && (pin.length() < 26 || !pin.matches("[a-z2-7]+")))
            throw new Exception("неверный отпечаток сервера после знака #");
        return new Server(s, pin);
    }

    // ---------- base32 ----------

    private static final String B32 = "abcdefghijklmnopqrstuvwxyz234567";

    static String base32(byte[] data) {
        StringBuilder out = new StringBuilder();
        int buffer = 0; int bits = 0;
        for (byte raw : data) {
            buffer = (buffer << 8) | (raw & 0xff);
            bits += 8;
            while (bits >= 5) {
                // bits never exceeds 12 before this shift, so the high bits that fall off the int
                // as buffer keeps shifting left are never read.
                out.append(B32.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        // Leftover bits are padded with zeros on the right. One byte gives 5+3 bits and two chars;
        // 20 bytes give 160 bits and exactly 32 chars.
        if (bits > 0) out.append(B32.charAt((buffer << (5 - bits)) & 31));
        return out.toString();
    }

    static String pinOf(X509Certificate cert) throws Exception {
        byte[] spki = cert.getPublicKey().getEncoded();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(spki);
        // Берём первые 20 байт SHA-256.
        byte[] first20 = new byte[20];
        System.arraycopy(digest, 0, first20, 0, 20);
        return base32(first20);
    }

    /** ssl-фабрика, доверяющая ровно одному сертификату по отпечатку. */
    private static SSLSocketFactory pinnedFactory(String pin) throws Exception {
        X509TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("not supported");
            }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    // Only the leaf certificate is compared; issuers, expiry and the rest of the
                    // chain are not examined, so a self-signed server certificate passes when its
                    // key matches the pin.
                    if (chain == null || chain.length == 0 || !pin.equals(pinOf(chain[0])))
                        throw new CertificateException("отпечаток сертификата сервера не совпадает");
                } catch (CertificateException e) { throw e; }
                  catch (Exception e) { throw new CertificateException(e); }
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{ tm }, null);
        return ctx.getSocketFactory();
    }

    private static final Object lock = new Object();
    private static SSLSocketFactory cachedFactory;
    private static String cachedPin;

    // ---------- запросы ----------

    /** Открыть соединение к пути (/api/...). При заданном pin сертификат проверяется по нему. */
    static HttpURLConnection open(Server server, String path) throws Exception {
        URL url = new URL("https://" + server.hostport + path);
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        if (!server.pin.isEmpty()) {
            synchronized (lock) {
                // One factory is reused while the pin stays the same. The lock keeps cachedFactory
                // and cachedPin changing together across threads.
                if (!server.pin.equals(cachedPin)) {
                    cachedFactory = pinnedFactory(server.pin);
                    cachedPin = server.pin;
                }
                con.setSSLSocketFactory(cachedFactory);
            }
            // Имя хоста не проверяем: доверие держится на совпадении
            // отпечатка в TrustManager.
            con.setHostnameVerifier((host, session) -> true);
        }
        con.setConnectTimeout(15000);
        con.setReadTimeout(60000);
        con.setUseCaches(false);
        // A redirect is not followed; check() then sees a non-200 code and reports the address as
        // the wrong server.
        con.setInstanceFollowRedirects(false);
        return con;
    }

    /** Прочитать тело целиком, ограничив размером. */
    static byte[] readAll(InputStream in, int limit) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[16384];
        int n;
        // An empty stream returns an empty array. Up to one buffer past the limit may be read
        // before the throw.
        while ((n = in.read(tmp)) > 0) {
            buf.write(tmp, 0, n);
            if (buf.size() > limit) throw new Exception("слишком большой ответ");
        }
        return buf.toByteArray();
    }

    /**
     * Цепочку исключений на полезное: TLS-провал по отпечатку в любой
     * щели цепи — это неверный адрес, а не «сервер недоступен».
     */
    static Exception explain(Exception e) {
        // Смотрим все причины в цепи, не только верхнюю.
        String top = String.valueOf(e.getMessage());
        for (Throwable t = e; t != null; t = t.getCause()) {
            // String.valueOf turns a null message into "null", so contains() never throws here.
            String msg = String.valueOf(t.getMessage());
            // Our own mismatch message is tested before the generic "certificate" text, since the
            // wrapping exceptions may carry that word too.
            if (msg.contains("отпечаток"))
                return new Exception("отпечаток сертификата не совпадает — проверьте адрес");
            if (msg.contains("Trust anchor") || msg.contains("certificate"))
                return new Exception("сертификат сервера не подтверждён — добавьте к адресу отпечаток после знака #");
        }
        // check() throws this text itself, and it is passed through unchanged.
        if (top.contains("не сервер Cordo")) return e; // уже внятное
        return new Exception("сервер не отвечает: " + e.getClass().getSimpleName()
            + (e.getMessage() != null ? " " + e.getMessage() : ""));
    }

    /** Проверить сервер: GET /api/info и сверить app="veltetra". Возвращает ответ целиком. */
    static JSONObject check(Server server) throws Exception {
        HttpURLConnection con;
        try { con = open(server, "/api/info"); con.connect(); }
        catch (Exception e) { throw explain(e); }
        try {
            if (con.getResponseCode() != 200) throw new Exception("по этому адресу не сервер Cordo");
            byte[] body = readAll(con.getInputStream(), 65536);
            JSONObject info = new JSONObject(new String(body, "UTF-8"));
            if (!"veltetra".equals(info.optString("app")))
                throw new Exception("по этому адресу не сервер Cordo");
            return info;
        } catch (Exception e) {
            throw explain(e);
        } finally {
            // Runs on every path, including a bad code or invalid JSON.
            con.disconnect();
        }
    }
}
