/*
 * Stand-in for Gmail's IMAP and SMTP servers, which can't be had here: both on this machine's
 * loopback with TLS from the first byte, written from the app's Mail calls, mailboxes in memory.
 * Its certificate (for 127.0.0.1 and localhost) is the server stand-in's, in the keystore that
 * either makes where there is none; the app trusts it through javax.net.ssl.trustStore. The all-mail folder carries \All and
 * messages carry X-GM-MSGID, as Gmail's do. Mail sent to a user lands in that user's mailbox.
 *
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stub.MailServer \
 *       -Dexec.args="--imap 9993 --smtp 9465 --users me@example.test:secret,you@example.test:secret2 \
 *                    [--eml me@example.test=letter.eml,...]"
 */
package stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public final class MailServer {
    static final class Message {
        long uid, gmid, date;
        byte[] raw;
        final Set<String> flags = new LinkedHashSet<>();
    }

    static final class Box {
        final long uidValidity = System.currentTimeMillis() / 1000;
        final List<Message> messages = new ArrayList<>();
        long nextUid = 1;
    }

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Box> boxes = new HashMap<>();
    private long nextGmid = 1_700_000_000_000L;
    private final ServerSocket imap, smtp;

    public MailServer(int imapPort, int smtpPort, String users, File keystore) throws Exception {
        for (String u : users.split(",")) {
            String[] up = u.split(":", 2);
            passwords.put(up[0], up[1]);
            boxes.put(up[0], new Box());
        }
        SSLContext tls = ApiServer.tls(ApiServer.keys(keystore));
        imap = tls.getServerSocketFactory().createServerSocket(imapPort, 50, InetAddress.getLoopbackAddress());
        smtp = tls.getServerSocketFactory().createServerSocket(smtpPort, 50, InetAddress.getLoopbackAddress());
        serve(imap, this::imap);
        serve(smtp, this::smtp);
    }

    public int imapPort() {
        return imap.getLocalPort();
    }

    public int smtpPort() {
        return smtp.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        File key = new File(opt.getOrDefault("--key", "target/stub-server.p12"));
        MailServer s = new MailServer(Integer.parseInt(opt.getOrDefault("--imap", "9993")),
                Integer.parseInt(opt.getOrDefault("--smtp", "9465")),
                opt.getOrDefault("--users", "me@example.test:secret,you@example.test:secret2"), key);
        if (opt.containsKey("--eml")) {
            for (String e : opt.get("--eml").split(",")) {
                String[] userFile = e.split("=", 2);
                s.deliver(userFile[0], Files.readAllBytes(new File(userFile[1]).toPath()));
            }
        }
        System.out.println("start the app with: -Dmail.imap=127.0.0.1:" + s.imapPort() + " -Dmail.smtp=127.0.0.1:"
                + s.smtpPort() + " -Djavax.net.ssl.trustStore=" + key.getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + ApiServer.PASS);
        Thread.currentThread().join();
    }

    public void stop() throws IOException {
        imap.close();
        smtp.close();
    }

    /** Puts a message into the user's mailbox, as arrived now. */
    public synchronized void deliver(String user, byte[] raw) {
        Box box = boxes.get(user);
        Message m = new Message();
        m.uid = box.nextUid++;
        m.gmid = nextGmid++;
        m.date = System.currentTimeMillis();
        m.raw = raw;
        box.messages.add(m);
    }

    private static void serve(ServerSocket ss, Consumer<Socket> session) {
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    new Thread(() -> {
                        try (s) {
                            session.accept(s);
                        } catch (Exception ignored) {
                        }
                    }, "stub-mail-session").start();
                } catch (IOException ignored) {
                }
            }
        }, "stub-mail");
        t.setDaemon(true);
        t.start();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        String s = b.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static void send(OutputStream out, String s) throws IOException {
        out.write((s + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // ─── IMAP ───────────────────────────────────────────────────────────────

    private static final Pattern QUOTED = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern PEEK = Pattern.compile("BODY\\.PEEK\\[\\](?:<0\\.(\\d+)>)?");

    private void imap(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            send(out, "* OK stand-in IMAP ready");
            String user = null;
            for (String l; (l = line(in)) != null; ) {
                String[] w = l.split(" ", 3);
                String tag = w[0], cmd = w.length > 1 ? w[1].toUpperCase(Locale.ROOT) : "";
                String args = w.length > 2 ? w[2] : "";
                if (cmd.equals("LOGIN")) {
                    // LOGIN accepts only quoted strings; an unquoted atom, which IMAP allows,
                    // leaves the name or password empty, so the login fails.
                    Matcher q = QUOTED.matcher(args);
                    String u = q.find() ? unquote(q.group(1)) : "";
                    String p = q.find() ? unquote(q.group(1)) : "";
                    if (p.equals(passwords.get(u))) {
                        user = u;
                        send(out, tag + " OK LOGIN completed");
                    } else {
                        send(out, tag + " NO [AUTHENTICATIONFAILED] Invalid credentials");
                    }
                } else if (cmd.equals("LOGOUT")) {
                    send(out, "* BYE");
                    send(out, tag + " OK LOGOUT completed");
                    return;
                } else if (user == null) {
                    send(out, tag + " NO not logged in");
                } else if (cmd.equals("LIST")) {
                    // LIST ignores its reference and pattern and always answers these two folders,
                    // while Gmail also has others such as [Gmail]/Sent Mail and filters them by
                    // the pattern.
                    send(out, "* LIST (\\HasNoChildren) \"/\" \"INBOX\"");
                    send(out, "* LIST (\\All \\HasNoChildren) \"/\" \"[Gmail]/All Mail\"");
                    send(out, tag + " OK LIST completed");
                } else if (cmd.equals("SELECT") || cmd.equals("EXAMINE")) {
                    // The mailbox name is ignored, so INBOX and [Gmail]/All Mail show the same
                    // messages; no FLAGS or RECENT line is sent, though IMAP requires both after
                    // SELECT.
                    Box box = boxes.get(user);
                    synchronized (this) {
                        send(out, "* " + box.messages.size() + " EXISTS");
                        send(out, "* OK [UIDVALIDITY " + box.uidValidity + "] UIDs valid");
                        send(out, "* OK [UIDNEXT " + box.nextUid + "] Predicted next UID");
                    }
                    send(out, tag + " OK [" + (cmd.equals("SELECT") ? "READ-WRITE" : "READ-ONLY") + "] done");
                } else if (cmd.equals("UID")) {
                    uid(user, tag, args, out);
                } else {
                    // CAPABILITY, NOOP and IDLE, which Gmail supports, get BAD here.
                    send(out, tag + " BAD unknown command");
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static String unquote(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private synchronized void uid(String user, String tag, String args, OutputStream out) throws IOException {
        List<Message> all = boxes.get(user).messages;
        String[] w = args.split(" ", 3);
        String sub = w[0].toUpperCase(Locale.ROOT);
        if (sub.equals("SEARCH") && w.length > 2 && w[1].equalsIgnoreCase("SINCE")) {
            long since;
            try {
                since = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).parse(w[2]).getTime();
            } catch (Exception e) {
                send(out, tag + " BAD date");
                return;
            }
            StringBuilder found = new StringBuilder("* SEARCH");
            for (Message m : all) if (m.date >= since) found.append(' ').append(m.uid);
            send(out, found.toString());
        } else if (sub.equals("SEARCH") && w.length > 2 && w[1].equalsIgnoreCase("UID")) {
            StringBuilder found = new StringBuilder("* SEARCH");
            for (Message m : matching(all, w[2])) found.append(' ').append(m.uid);
            send(out, found.toString());
        } else if (sub.equals("FETCH") && w.length > 2) {
            // FETCH ignores the items asked for and always returns UID, size, X-GM-MSGID, FLAGS
            // and the body. A partial is taken only from offset 0, and \Seen is never set, even
            // without PEEK, unlike IMAP.
            Matcher peek = PEEK.matcher(w[2]);
            Integer limit = peek.find() && peek.group(1) != null ? Integer.valueOf(peek.group(1)) : null;
            for (Message m : matching(all, w[1])) {
                byte[] body = limit == null || m.raw.length <= limit ? m.raw : java.util.Arrays.copyOf(m.raw, limit);
                out.write(("* " + (all.indexOf(m) + 1) + " FETCH (UID " + m.uid + " RFC822.SIZE " + m.raw.length
                        + " X-GM-MSGID " + m.gmid + " FLAGS (" + String.join(" ", m.flags) + ") BODY[]"
                        + (limit == null ? "" : "<0>") + " {" + body.length + "}\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(body);
                send(out, ")");
            }
        } else if (sub.equals("STORE") && w.length > 2 && w[2].toUpperCase(Locale.ROOT).startsWith("+FLAGS")) {
            String flags = w[2].substring(w[2].indexOf('(') + 1, w[2].lastIndexOf(')'));
            for (Message m : matching(all, w[1])) {
                for (String f : flags.split(" ")) if (!f.isEmpty()) m.flags.add(f);
            }
        } else {
            send(out, tag + " BAD unknown UID command");
            return;
        }
        send(out, tag + " OK UID " + sub + " completed");
    }

    /** The messages whose UIDs are in the set ("1,3,5:7", "4:*"); n:* takes the last one at least. */
    private static List<Message> matching(List<Message> all, String set) {
        List<Message> found = new ArrayList<>();
        long max = all.isEmpty() ? 0 : all.get(all.size() - 1).uid;
        for (Message m : all) {
            for (String part : set.split(",")) {
                String[] range = part.split(":");
                long lo = Long.parseLong(range[0]);
                long hi = range.length == 1 ? lo : range[1].equals("*") ? Math.max(max, lo) : Long.parseLong(range[1]);
                if (range.length > 1 && range[1].equals("*") && lo > max) lo = max;
                if (m.uid >= Math.min(lo, hi) && m.uid <= Math.max(lo, hi)) {
                    found.add(m);
                    break;
                }
            }
        }
        return found;
    }

    // ─── SMTP ───────────────────────────────────────────────────────────────

    private void smtp(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            send(out, "220 stand-in ESMTP ready");
            String user = null;
            List<String> to = new ArrayList<>();
            for (String l; (l = line(in)) != null; ) {
                String cmd = l.toUpperCase(Locale.ROOT);
                if (cmd.startsWith("EHLO") || cmd.startsWith("HELO")) {
                    send(out, "250-stand-in greets you");
                    // Only AUTH PLAIN is offered, and only with the credentials on the same line;
                    // a bare AUTH PLAIN falls through to 530, while Gmail also offers LOGIN and
                    // XOAUTH2.
                    send(out, "250 AUTH PLAIN");
                } else if (cmd.startsWith("AUTH PLAIN ")) {
                    String[] parts = new String(Base64.getDecoder().decode(l.substring(11).trim()),
                            StandardCharsets.UTF_8).split("\0", -1);
                    if (parts.length == 3 && parts[2].equals(passwords.get(parts[1]))) {
                        user = parts[1];
                        send(out, "235 2.7.0 Accepted");
                    } else {
                        send(out, "535 5.7.8 Username and Password not accepted");
                    }
                } else if (cmd.startsWith("QUIT")) {
                    send(out, "221 2.0.0 closing");
                    return;
                } else if (user == null) {
                    send(out, "530 5.7.0 Authentication Required");
                } else if (cmd.startsWith("MAIL FROM:")) {
                    to.clear();
                    send(out, "250 2.1.0 OK");
                } else if (cmd.startsWith("RCPT TO:")) {
                    String rcpt = l.substring(l.indexOf('<') + 1, l.lastIndexOf('>'));
                    to.add(rcpt);
                    send(out, "250 2.1.5 OK");
                } else if (cmd.equals("DATA")) {
                    send(out, "354 Go ahead");
                    ByteArrayOutputStream msg = new ByteArrayOutputStream();
                    for (String d; (d = line(in)) != null && !d.equals("."); ) {
                        msg.write((d.startsWith(".") ? d.substring(1) : d).getBytes(StandardCharsets.UTF_8));
                        msg.write("\r\n".getBytes(StandardCharsets.UTF_8));
                    }
                    // Recipients with no mailbox here are dropped silently after a 250 reply,
                    // where Gmail would relay the message to other domains.
                    for (String r : to) if (boxes.containsKey(r)) deliver(r, msg.toByteArray());
                    send(out, "250 2.0.0 OK queued");
                } else {
                    send(out, "502 5.5.1 Unrecognized command");
                }
            }
        } catch (IOException ignored) {
        }
    }
}
