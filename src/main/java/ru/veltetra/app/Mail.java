/*
 * Gives access to Gmail over TLS, with IMAP for reading and flagging mail and SMTP for sending.
 * Each high-level call (verify, sync, raw, seen, send) holds LOCK, opens a new logged-in Imap or
 * Smtp session, runs a few commands and closes it through try-with-resources, so no connection
 * outlives the call. Imap.cmd tags every command and collects the untagged responses through
 * readResp, which folds literals into a Resp; search and fetch parse those. sync turns fetched
 * messages into a JSON string with base64 bodies and returns UIDVALIDITY and the last UID, so the
 * next call can ask only for newer mail.
 */
package ru.veltetra.app;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Доступ к Gmail по IMAP/SMTP.
 *
 * При синхронизации берётся только начало письма — `BODY.PEEK[]<0.614400>`,
 * флаг \Seen при этом не ставится. Полный исходник запрашивается отдельно.
 */
final class Mail {
    /**
     * Only static members are used; the class is never instantiated.
     */
    private Mail() {}

    /**
     * Hosts and ports are mutable statics read at each connect, so a change affects only
     * connections opened after it.
     */
    static String imapHost = "imap.gmail.com";
    static int imapPort = 993;
    static String smtpHost = "smtp.gmail.com";
    static int smtpPort = 465;
    /** на проверку сертификата сервера не влияет: она выполняется всегда */
    static boolean insecure = false;

    /** сколько байт письма забирается при синхронизации */
    static final int PARTIAL_LIMIT = 600 * 1024;

    /** все обращения к почте идут по очереди */
    static final Object LOCK = new Object();

    /**
     * The JVM's default SSL factory validates the server chain against the default trust store.
     */
    static SSLSocketFactory factory() throws Exception {
        // сертификат сервера проверяется доверенными корнями платформы
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /**
     * Connects TCP first with a 20 s timeout, then layers TLS over that socket; autoClose=true
     * means closing the SSL socket also closes the plain one. Endpoint identification "HTTPS"
     * makes the handshake also check that the certificate matches host. The handshake is started
     * here so that TLS failures surface inside this try.
     */
    static SSLSocket connect(String host, int port) throws Exception {
        try {
            Socket plain = new Socket();
            plain.connect(new InetSocketAddress(host, port), 20000);
            SSLSocket s = (SSLSocket) factory().createSocket(plain, host, port, true);
            SSLParameters params = s.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            s.setSSLParameters(params);
            s.setSoTimeout(60000);
            s.startHandshake();
            return s;
        } catch (Exception e) {
            // Only the exception's simple class name reaches the message, for example
            // "SocketTimeoutException"; the original text and cause are dropped.
            throw new MailException("нет связи с Gmail: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Checked exception whose message is meant for the user; server rejections arrive as this
     * type, while raw stream failures stay IOException.
     */
    static final class MailException extends Exception {
        MailException(String m) { super(m); }
    }

    // ─── base64 и JSON ──────────────────────────────────────────────────────

    private static final char[] B64 =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Standard padded base64: each 3 bytes become 4 chars, and a 1- or 2-byte tail gets "==" or
     * "=". Example: the single byte 0x4D gives v=0x4D0000, indices 19 and 16, so "TQ==".
     */
    static String b64(byte[] b) {
        // The capacity equals the exact output length, for example 4 input bytes give 8 chars.
        StringBuilder sb = new StringBuilder(((b.length + 2) / 3) * 4);
        int i = 0;
        for (; i + 2 < b.length; i += 3) {
            int v = ((b[i] & 0xff) << 16) | ((b[i+1] & 0xff) << 8) | (b[i+2] & 0xff);
            sb.append(B64[(v >> 18) & 63]).append(B64[(v >> 12) & 63])
              .append(B64[(v >> 6) & 63]).append(B64[v & 63]);
        }
        if (b.length - i == 1) {
            int v = (b[i] & 0xff) << 16;
            // No mask is needed on v >> 18 because v holds at most 24 bits.
            sb.append(B64[v >> 18]).append(B64[(v >> 12) & 63]).append("==");
        } else if (b.length - i == 2) {
            int v = ((b[i] & 0xff) << 16) | ((b[i+1] & 0xff) << 8);
            sb.append(B64[v >> 18]).append(B64[(v >> 12) & 63])
              .append(B64[(v >> 6) & 63]).append('=');
        }
        return sb.toString();
    }

    static String js(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // ─── ответ IMAP: текст и литералы ───────────────────────────────────────

    static final class Resp {
        /**
         * Response lines are joined with each literal replaced by the marker "{}", so the regexes
         * never see body bytes; literals keeps them in the order they appeared.
         */
        final StringBuilder text = new StringBuilder();
        final List<byte[]> literals = new ArrayList<>();
    }

    /**
     * One fetched message; gmid and raw start empty so later code never meets null.
     */
    static final class Msg {
        long size;
        boolean truncated;
        long uid;
        String gmid = "";
        String flags = "";
        byte[] raw = new byte[0];
    }

    // ─── IMAP ───────────────────────────────────────────────────────────────

    static final class Imap implements AutoCloseable {
        private final SSLSocket sock;
        private final InputStream in;
        private final OutputStream out;
        /**
         * Per-connection counter that gives each command a unique tag.
         */
        private int tag = 0;

        /**
         * The greeting line is read but its status is not checked. If LOGIN is rejected, the
         * socket is closed and a generic credentials message replaces the server text.
         */
        Imap(String user, String pass) throws Exception {
            this.sock = connect(imapHost, imapPort);
            this.in = new BufferedInputStream(sock.getInputStream(), 65536);
            this.out = sock.getOutputStream();
            readLine(); // приветствие «* OK»

            try {
                cmd("LOGIN " + quote(user) + " " + quote(pass));
            } catch (MailException e) {
                sock.close();
                throw new MailException("Gmail не принял адрес или пароль приложения");
            }
        }

        static String quote(String s) {
            // Backslashes are escaped before quotes; the reverse order would double the
            // backslashes added for quotes. Example: a"b becomes "a\"b".
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }

        /** Строка до LF без завершающего CR. Конец потока без данных — ошибка. */
        private String readLine() throws IOException {
            // Reads byte by byte from the buffered stream and decodes UTF-8; at end of stream a
            // partial line is still returned.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') b.write(c);
            if (c == -1 && b.size() == 0)
                throw new IOException("Gmail разорвал соединение");
            String s = new String(b.toByteArray(), StandardCharsets.UTF_8);
            return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
        }

        /** Одна единица ответа вместе со всеми её литералами. */
        private Resp readResp() throws IOException {
            Resp r = new Resp();
            for (;;) {
                String line = readLine();
                Matcher m = LIT.matcher(line);
                if (!m.find()) { r.text.append(line); return r; }

                // A line ending in {N} announces N raw bytes right after it; the response then
                // continues on the next line.
                int len = Integer.parseInt(m.group(1));
                // Caps the literal at 64 MiB before allocating the array.
                if (len > 64 * 1024 * 1024) throw new IOException("слишком большое письмо");

                byte[] raw = new byte[len];
                int off = 0;
                // read may return fewer bytes than asked, so the loop runs until the literal is
                // complete.
                while (off < len) {
                    int n = in.read(raw, off, len - off);
                    if (n < 0) throw new IOException("Gmail разорвал соединение");
                    off += n;
                }
                // Example: "* 1 FETCH (UID 5 BODY[] {120}", then 120 bytes, then ")" gives text "*
                // 1 FETCH (UID 5 BODY[] {})" and one literal.
                r.text.append(line, 0, m.start()).append("{}");
                r.literals.add(raw);
            }
        }

        /** Отправить команду и собрать непомеченные ответы до её тега;
         *  неуспешный статус — MailException. */
        List<Resp> cmd(String command) throws Exception {
            // Tags run A001, A002, …; %03d only pads, so tags past 999 grow longer.
            String t = String.format(Locale.ROOT, "A%03d", ++tag);
            out.write((t + " " + command + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();

            List<Resp> resps = new ArrayList<>();
            for (;;) {
                Resp r = readResp();
                String text = r.text.toString();
                // The tagged line ends the command: any status other than OK becomes a
                // MailException carrying the rest of the line, and otherwise the untagged
                // responses collected so far are returned.
                if (text.startsWith(t + " ")) {
                    String status = text.substring(t.length() + 1);
                    if (!status.startsWith("OK"))
                        throw new MailException("Gmail: " + status);
                    return resps;
                }
                // продолжения «+» пропускаем
                if (!text.startsWith("+")) resps.add(r);
            }
        }

        /** Папка с атрибутом \All; не нашлась — INBOX. */
        String allMail() throws Exception {
            // Returns the name of the folder whose LIST line has the \All attribute, in a form
            // ready to put straight into SELECT or EXAMINE.
            for (Resp r : cmd("LIST \"\" \"*\"")) {
                String line = r.text.toString();
                if (!line.startsWith("* LIST") || !line.contains("\\All")) continue;

                // When the name came as a literal, the line ends with the "{}" marker, so the last
                // literal is decoded and quoted again.
                if (line.endsWith("{}") && !r.literals.isEmpty())
                    return quote(new String(r.literals.get(r.literals.size() - 1), StandardCharsets.UTF_8));

                // After the attribute list come the delimiter and the name. Example: `* LIST (\All
                // \HasNoChildren) "/" "[Gmail]/All Mail"` leaves `"/" "[Gmail]/All Mail"`; the
                // quoted delimiter is skipped and `"[Gmail]/All Mail"` is returned with its
                // quotes.
                int rp = line.indexOf(')');
                if (rp < 0) continue;
                String rest = line.substring(rp + 1).trim();
                if (rest.startsWith("\"")) {
                    int i = 1;
                    // A backslash skips the next char, so an escaped quote does not end the
                    // delimiter.
                    while (i < rest.length() && rest.charAt(i) != '"') { if (rest.charAt(i) == '\\') i++; i++; }
                    // Math.min keeps substring in range when the closing quote is missing.
                    rest = rest.substring(Math.min(i + 1, rest.length()));
                } else {
                    // An unquoted delimiter such as NIL is cut off at the first space.
                    int sp = rest.indexOf(' ');
                    if (sp >= 0) rest = rest.substring(sp);
                }
                rest = rest.trim();
                if (!rest.isEmpty()) return rest;
            }
            return "INBOX";
        }

        /** SELECT для записи, EXAMINE только для чтения. Возвращает UIDVALIDITY или 0. */
        long open(String mailbox, boolean readwrite) throws Exception {
            // EXAMINE opens the folder read-only. UIDVALIDITY is taken from the first untagged
            // response that has the [UIDVALIDITY n] code; when none has it the result is 0.
            for (Resp r : cmd((readwrite ? "SELECT " : "EXAMINE ") + mailbox)) {
                Matcher m = UIDV.matcher(r.text);
                if (m.find()) return Long.parseLong(m.group(1));
            }
            return 0;
        }

        /** UID из ответа SEARCH, по возрастанию. */
        List<Long> search(String criteria) throws Exception {
            List<Long> uids = new ArrayList<>();
            for (Resp r : cmd("UID SEARCH " + criteria)) {
                String l = r.text.toString();
                if (!l.startsWith("* SEARCH")) continue;
                // Token index 2 skips "*" and "SEARCH"; non-numeric tokens are dropped. Several
                // SEARCH lines are merged, and sorting lets callers take the tail as the newest.
                String[] toks = l.split(" ");
                for (int i = 2; i < toks.length; i++) {
                    try { uids.add(Long.parseLong(toks[i])); }
                    catch (NumberFormatException ignored) {}
                }
            }
            Collections.sort(uids);
            return uids;
        }

        /** Письма с метаданными.
         *
         *  @param limited только первые PARTIAL_LIMIT байт, иначе целое письмо;
         *  truncated ставится, если размер письма больше полученного. */
        List<Msg> fetch(List<Long> uids, boolean limited) throws Exception {
            List<Msg> msgs = new ArrayList<>();
            if (uids.isEmpty()) return msgs;
            // The longer timeout stays in effect until close lowers it.
            sock.setSoTimeout(120000); // выборка может быть большой

            // <0.N> asks for the first N octets, and PEEK leaves \Seen unchanged.
            String part = limited ? "BODY.PEEK[]<0." + PARTIAL_LIMIT + ">" : "BODY.PEEK[]";
            for (Resp r : cmd("UID FETCH " + join(uids)
                + " (UID RFC822.SIZE X-GM-MSGID FLAGS " + part + ")")) {
                String text = r.text.toString();
                // Other untagged responses, such as EXISTS, are skipped.
                if (!text.contains(" FETCH ")) continue;

                Msg msg = new Msg();
                // The fields are parsed from text where bodies appear only as "{}", so message
                // content cannot match. \b keeps UID from matching the end of a longer word.
                Matcher um = F_UID.matcher(text); if (um.find()) msg.uid = Long.parseLong(um.group(1));
                Matcher sm = F_SIZE.matcher(text); if (sm.find()) msg.size = Long.parseLong(sm.group(1));
                Matcher gm = F_GMID.matcher(text); if (gm.find()) msg.gmid = gm.group(1);
                Matcher fm = F_FLAGS.matcher(text); if (fm.find()) msg.flags = fm.group(1);
                // Responses without a UID are dropped.
                if (msg.uid == 0) continue;
                if (!r.literals.isEmpty()) msg.raw = r.literals.get(r.literals.size() - 1);
                // Example: size 700000 with a limited fetch leaves raw at 614400 bytes, so
                // truncated is true. It is never set for a full fetch.
                msg.truncated = limited && msg.size > msg.raw.length;
                if (msg.gmid.isEmpty()) msg.gmid = String.valueOf(msg.uid);
                msgs.add(msg);
            }
            return msgs;
        }

        @Override public void close() {
            // A short timeout keeps LOGOUT from hanging; failures are ignored so that the socket
            // is always closed.
            try { sock.setSoTimeout(5000); cmd("LOGOUT"); } catch (Exception ignored) {}
            try { sock.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Matches {N} only at the very end of a line.
     */
    private static final Pattern LIT = Pattern.compile("\\{(\\d+)\\}$");
    private static final Pattern UIDV = Pattern.compile("\\[UIDVALIDITY (\\d+)\\]");
    private static final Pattern F_UID = Pattern.compile("\\bUID (\\d+)");
    private static final Pattern F_SIZE = Pattern.compile("RFC822\\.SIZE (\\d+)");
    private static final Pattern F_GMID = Pattern.compile("X-GM-MSGID (\\d+)");
    /**
     * Captures the text inside the first parentheses after FLAGS, for example "\Seen \Flagged".
     */
    private static final Pattern F_FLAGS = Pattern.compile("FLAGS \\(([^)]*)\\)");

    // ─── SMTP ───────────────────────────────────────────────────────────────

    static final class Smtp implements AutoCloseable {
        private final SSLSocket sock;
        private final InputStream in;
        private final OutputStream out;

        /**
         * Uses implicit TLS, then expects a 220 greeting and the EHLO reply, and then
         * authenticates with AUTH PLAIN. If authentication is rejected, close sends QUIT and the
         * server text is replaced.
         */
        Smtp(String user, String pass) throws Exception {
            this.sock = connect(smtpHost, smtpPort);
            sock.setSoTimeout(300000); // отправка крупного письма может идти долго
            this.in = new BufferedInputStream(sock.getInputStream());
            this.out = sock.getOutputStream();
            expect(220);
            cmd("EHLO veltetra", 250);

            // AUTH PLAIN сразу с учётными данными
            String credentials = b64(("\0" + user + "\0" + pass).getBytes(StandardCharsets.UTF_8));
            try { cmd("AUTH PLAIN " + credentials, 235); }
            catch (MailException e) {
                close();
                throw new MailException("Gmail не принял адрес или пароль приложения (отправка)");
            }
        }

        /**
         * Gathers a possibly multi-line reply, each line followed by '\n'. Unlike Imap.readLine,
         * end of stream is always an error here, even after partial data. trim removes the CR.
         */
        private String reply() throws IOException {
            StringBuilder all = new StringBuilder();
            for (;;) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                int c;
                while ((c = in.read()) != -1 && c != '\n') b.write(c);
                if (c == -1) throw new IOException("Gmail разорвал соединение");
                String line = new String(b.toByteArray(), StandardCharsets.UTF_8).trim();
                all.append(line).append('\n');
                // «-» на четвёртой позиции — строка не последняя
                if (line.length() < 4 || line.charAt(3) != '-') return all.toString();
            }
        }

        private String expect(int code) throws Exception {
            String r = reply();
            // Only the start of the first line is checked, so "250-…" counts as 250.
            if (!r.startsWith(String.valueOf(code)))
                throw new MailException("Gmail: " + r.trim());
            return r;
        }

        String cmd(String command, int code) throws Exception {
            out.write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return expect(code);
        }

        void send(String sender, List<String> to, byte[] msg) throws Exception {
            cmd("MAIL FROM:<" + sender + ">", 250);
            for (String rcpt : to) {
                try { cmd("RCPT TO:<" + rcpt + ">", 250); }
                catch (MailException e) { throw new MailException(rcpt + " не принят: " + e.getMessage()); }
            }
            cmd("DATA", 354);

            // точка в начале строки удваивается, одиночный LF дополняется до CRLF
            ByteArrayOutputStream data = new ByteArrayOutputStream(msg.length + 1024);
            boolean bol = true;
            for (int i = 0; i < msg.length; i++) {
                byte c = msg[i];
                // A CR is added before a bare LF, and an existing CRLF stays as it is. Example:
                // "a\n.b" becomes "a\r\n..b".
                if (c == '\n' && (i == 0 || msg[i - 1] != '\r')) data.write('\r');
                // bol is true at the start and after each LF, so a leading dot is doubled and
                // cannot end DATA early.
                if (bol && c == '.') data.write('.');
                data.write(c);
                bol = (c == '\n');
            }
            // Makes sure the data ends in CRLF before the terminating ".".
            if (!bol) data.write(new byte[] {'\r', '\n'});
            data.write(new byte[] {'.', '\r', '\n'});

            out.write(data.toByteArray());
            out.flush();
            expect(250);
        }

        @Override public void close() {
            // QUIT is sent without waiting for a reply.
            try { out.write("QUIT\r\n".getBytes(StandardCharsets.US_ASCII)); out.flush(); } catch (Exception ignored) {}
            try { sock.close(); } catch (IOException ignored) {}
        }
    }

    // ─── высокий уровень ────────────────────────────────────────────────────

    static String join(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        // Builds an IMAP UID set: [3,5,9] gives "3,5,9" and an empty list gives "".
        for (long id : ids) { if (sb.length() > 0) sb.append(','); sb.append(id); }
        return sb.toString();
    }

    static String sinceDate(int days) {
        SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        // The 86400000L literal keeps the multiplication in long. Months use US English
        // abbreviations as IMAP SINCE expects, and the date is taken in the default time zone.
        return f.format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    /** Проверяет вход по IMAP и по SMTP. */
    static void verify(String user, String pass) throws Exception {
        synchronized (LOCK) {
            // Each session only logs in and then closes right away.
            new Imap(user, pass).close();
            new Smtp(user, pass).close();
        }
    }

    /** Новые письма в виде JSON. Если UIDVALIDITY сменился или lastUid == 0 —
     *  письма за последние since дней (не больше 150), иначе — с UID после lastUid;
     *  за один вызов не больше limit писем.
     *
     *  @param since глубина выборки в днях при полной синхронизации */
    static String sync(String user, String pass, long uidValidity, long lastUid, int limit, int since)
        throws Exception {
        // A limit outside 1..50 falls back to 20, and a non-positive since falls back to 60 days.
        if (limit <= 0 || limit > 50) limit = 20;
        if (since <= 0) since = 60;

        synchronized (LOCK) {
            try (Imap im = new Imap(user, pass)) {
                String box = im.allMail();
                long uidv = im.open(box, false);

                // A full resync happens when the server's UIDVALIDITY differs from the caller's,
                // or when the caller has no last UID yet.
                boolean resync = uidv != uidValidity || lastUid == 0;
                List<Long> uids;
                if (resync) {
                    uids = im.search("SINCE " + sinceDate(since));
                    // оставляем самые новые
                    if (uids.size() > 150) uids = new ArrayList<>(uids.subList(uids.size() - 150, uids.size()));
                } else {
                    // только UID после lastUid
                    uids = new ArrayList<>();
                    // In IMAP a range n:* also matches the highest UID even when it is below n, so
                    // the filter drops UIDs the caller has already seen.
                    for (long u : im.search("UID " + (lastUid + 1) + ":*"))
                        if (u > lastUid) uids.add(u);
                }

                boolean more = uids.size() > limit;
                // The oldest UIDs are kept, so the next call goes on from newLast. Example: 70 new
                // UIDs with limit 20 fetches 20 and sets more=true.
                if (more) uids = new ArrayList<>(uids.subList(0, limit));

                List<Msg> msgs = im.fetch(uids, true);

                // наибольший выбранный UID
                long newLast = resync ? 0 : lastUid;
                for (long u : uids) newLast = Math.max(newLast, u);

                StringBuilder sb = new StringBuilder("{");
                sb.append("\"uidvalidity\":").append(uidv)
                  .append(",\"last_uid\":").append(newLast)
                  .append(",\"reset\":").append(resync)
                  .append(",\"more\":").append(more)
                  .append(",\"email\":").append(js(user)).append(",\"msgs\":[");
                for (int i = 0; i < msgs.size(); i++) {
                    Msg m = msgs.get(i);
                    if (i > 0) sb.append(',');
                    sb.append("{\"uid\":").append(m.uid)
                      .append(",\"gmid\":").append(js(m.gmid))
                      .append(",\"size\":").append(m.size)
                      .append(",\"flags\":").append(js(m.flags))
                      .append(",\"truncated\":").append(m.truncated)
                      .append(",\"raw\":\"").append(b64(m.raw)).append("\"}");
                }
                return sb.append("]}").toString();
            }
        }
    }

    /** Полный исходник письма; UIDVALIDITY папки должен совпадать. */
    static byte[] raw(String user, String pass, long uid, long uidvalidity) throws Exception {
        synchronized (LOCK) {
            try (Imap im = new Imap(user, pass)) {
                // A different UIDVALIDITY means the caller's UID may point at another message, so
                // the fetch is refused.
                if (im.open(im.allMail(), false) != uidvalidity)
                    throw new MailException("папка почты изменилась, обновите переписку");
                List<Long> one = new ArrayList<>(); one.add(uid);
                List<Msg> d = im.fetch(one, false);
                if (d.isEmpty()) throw new MailException("письмо не найдено в Gmail");
                return d.get(0).raw;
            }
        }
    }

    /** Ставит \Seen указанным письмам. */
    static void seen(String user, String pass, List<Long> uids) throws Exception {
        // Returns before connecting when there is nothing to mark.
        if (uids.isEmpty()) return;
        synchronized (LOCK) {
            try (Imap im = new Imap(user, pass)) {
                // SELECT opens the folder read-write; +FLAGS.SILENT asks the server to omit the
                // untagged FETCH replies.
                im.open(im.allMail(), true);
                im.cmd("UID STORE " + join(uids) + " +FLAGS.SILENT (\\Seen)");
            }
        }
    }

    static void send(String user, String pass, List<String> to, byte[] msg) throws Exception {
        // Input checks run before taking LOCK or connecting.
        if (to.isEmpty()) throw new MailException("не указан получатель");
        if (msg.length > 35 * 1024 * 1024)
            throw new MailException("письмо больше 25 МБ — Gmail его не примет");
        synchronized (LOCK) {
            // The login address is also used as the envelope sender.
            try (Smtp sm = new Smtp(user, pass)) { sm.send(user, to, msg); }
        }
    }
}
