/*
 * Runs a loopback-only HTTP/1.1 server that serves the bundled web UI and lets its page reach
 * native features. One accept thread hands each connection to a pooled thread, which parses one
 * request, checks it in route and sends it to one of four handlers: bundled assets, a relay to the
 * configured remote server, mail commands, or local commands for preferences, notifications,
 * audio, updates and shared storage. Every response carries Connection: close, so each socket
 * serves exactly one request. The single instance is created through ensure, and the page must
 * present the per-process COOKIE value on every API call.
 */
package ru.veltetra.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalServer {
	/**
	 * Fixed loopback port; the Host check in route and ORIGIN are both built from it, so changing
	 * it changes what the page must send.
	 */
	static final int PORT = 47931;
	/**
	 * The only Origin header route accepts. Requests without an Origin header pass this check.
	 */
	static final String ORIGIN = "http://127.0.0.1:" + PORT;
	/** cookie страницы: случайный ключ на время процесса, его знает только наш WebView */
	static final String COOKIE = "veltetra-key=" + new java.math.BigInteger(128, new java.security.SecureRandom()).toString(16);
	private static final String TAG = "Veltetra";
	/**
	 * Lazily created singleton, guarded by the lock on ensure.
	 */
	private static LocalServer instance;
	/**
	 * Maps a lowercased file extension to the Content-Type for bundled assets. serveAsset falls
	 * back to application/octet-stream for anything missing here.
	 */
	private static final Map<String, String> MIME = new HashMap<>();
	/** время последнего запроса /local/notify от JS */
	static volatile long lastJsNotify;

	/**
	 * Rows per page in the storage walk. The walk keeps one extra row to tell whether another page
	 * exists.
	 */
	private static final int STORAGE_PAGE_SIZE = 20;
	/**
	 * Allow-list shared by /local/deviceprefs, which writes only these keys, and /local/info,
	 * which reads them back.
	 */
	private static final String[] DEVICE_PREF_KEYS = {
			"cordo-theme", "cordo-speed", "cordo-mini-side", "cordo-recmode",
			"cordo-speaker", "cordo-mic", "cordo-lite-min", "cordo-lock" };

	static {
		// Keys must stay lowercase, because serveAsset lowercases the extension before looking it
		// up.
		MIME.put("html", "text/html; charset=utf-8");
		MIME.put("js", "text/javascript; charset=utf-8");
		MIME.put("css", "text/css; charset=utf-8");
		MIME.put("png", "image/png");
		MIME.put("svg", "image/svg+xml");
		MIME.put("json", "application/json");
		MIME.put("ico", "image/x-icon");
		MIME.put("webp", "image/webp");
		MIME.put("wav", "audio/wav");
		MIME.put("txt", "text/plain; charset=utf-8");
	}

	/**
	 * Holds the application context passed by ensure, so it lives as long as the process.
	 */
	private final Context ctx;
	/**
	 * Cached pool: each accepted connection gets its own thread, and the thread count is not
	 * bounded.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();
	/**
	 * Stays null until a bind succeeds. acceptLoop keeps retrying while it is null.
	 */
	private ServerSocket socket;

	private LocalServer(Context c) {
		ctx = c;
	}

	/**
	 * Creates and starts the server on the first call only. Later calls return the same instance
	 * whatever context they pass.
	 */
	static synchronized LocalServer ensure(Context c) {
		if (instance == null) {
			instance = new LocalServer(c.getApplicationContext());
			instance.start();
		}
		return instance;
	}

	/**
	 * A failed first bind is only logged, because the accept thread retries binding. The thread is
	 * a daemon, so it does not keep the process alive by itself.
	 */
	private void start() {
		try {
			bind();
		} catch (IOException e) {
			Log.w(TAG, "порт занят, повторю", e);
		}
		Thread accept = new Thread(this::acceptLoop, "veltetra-local");
		accept.setDaemon(true);
		accept.start();
	}

	private void bind() throws IOException {
		ServerSocket ss = new ServerSocket();
		// Address reuse lets a restarted process bind the port while old connections from a
		// previous run are still closing.
		ss.setReuseAddress(true);
		ss.bind(new java.net.InetSocketAddress(java.net.InetAddress.getByName("127.0.0.1"), PORT), 64);
		socket = ss;
	}

	/**
	 * Loops forever. If socket is null it waits 1.5 s and binds again. Any failure, including a
	 * failed bind, is logged and followed by a 0.5 s pause, so a persistent error does not spin
	 * the CPU.
	 */
	private void acceptLoop() {
		for (;;) {
			try {
				if (socket == null) {
					Thread.sleep(1500);
					bind();
				}
				Socket client = socket.accept();
				pool.execute(() -> handle(client));
			} catch (Exception e) {
				Log.w(TAG, "accept", e);
				try {
					Thread.sleep(500);
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	/** Разобранный запрос к местному HTTP-серверу. */
	private static final class Request {
		String method;
		String target;
		String path;
		/**
		 * Empty by default, so q() works on targets with no '?'.
		 */
		String query = "";
		final Map<String, String> headers = new HashMap<>();
		/**
		 * Declared Content-Length. It stays 0 when the header is absent or not a number.
		 */
		long length = 0;
		/**
		 * Body stream capped at length by Limited. Handlers must read through it and never from
		 * the raw socket.
		 */
		InputStream body;

		/**
		 * Returns the URL-decoded value of the first parameter named name. A parameter with no '='
		 * gives "", and a missing or undecodable one also gives "". Example: for query
		 * "a=1&b=x%20y", q("b") gives "x y".
		 */
		String q(String name) {
			for (String part : query.split("&")) {
				int eq = part.indexOf('=');
				String k = eq >= 0 ? part.substring(0, eq) : part;
				if (k.equals(name)) {
					try {
						return eq >= 0 ? URLDecoder.decode(part.substring(eq + 1), "UTF-8") : "";
					} catch (Exception ignored) {
						return "";
					}
				}
			}
			return "";
		}
	}

	/**
	 * Reads bytes up to '\n' and drops every '\r'. It throws once a line passes 16384 bytes.
	 * ISO-8859-1 turns each byte into one char, so header bytes are never rejected as bad UTF-8.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r')
				line.write(c);
			if (line.size() > 16384)
				throw new IOException("строка слишком длинная");
		}
		// Returns null only at end of stream with nothing read. A final line without '\n' is still
		// returned.
		if (c == -1 && line.size() == 0)
			return null;
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Parses the request line and headers by hand and then hands over to route. The
	 * try-with-resources closes the socket after one response. Exceptions are only logged, so a
	 * failure before any output leaves the client with a closed connection.
	 */
	private void handle(Socket s) {
		try (Socket client = s) {
			// A 120 s read timeout ends connections that stall mid-request.
			client.setSoTimeout(120000);
			BufferedInputStream in = new BufferedInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			String first = readLine(in);
			if (first == null)
				return;
			// Example: "GET /local/info?x=1 HTTP/1.1" gives method GET, target "/local/info?x=1",
			// path "/local/info" and query "x=1". The protocol token is ignored.
			String[] parts = first.split(" ");
			if (parts.length < 2)
				return;
			Request r = new Request();
			r.method = parts[0];
			r.target = parts[1];
			int q = r.target.indexOf('?');
			r.path = q >= 0 ? r.target.substring(0, q) : r.target;
			if (q >= 0)
				r.query = r.target.substring(q + 1);
			// Headers end at the first empty line or at end of stream. Names are lowercased for
			// lookup, and a repeated header keeps only its last value.
			for (String line; (line = readLine(in)) != null && !line.isEmpty();) {
				int colon = line.indexOf(':');
				// Lines with no ':' or with ':' first are skipped.
				if (colon > 0)
					r.headers.put(
							line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
							line.substring(colon + 1).trim());
			}
			try {
				r.length = Long.parseLong(r.headers.getOrDefault("content-length", "0"));
			} catch (NumberFormatException nan) {
				r.length = 0;
			}
			// Wrapping the stream stops body reads at the declared length. A client that sends
			// fewer bytes makes a read throw instead of returning a short body.
			r.body = new Limited(in, r.length);
			route(r, out);
			out.flush();
		} catch (Exception e) {
			Log.d(TAG, "local request", e);
		}
	}

	/**
	 * Checks run in order and the first failure returns 403. The cookie header is split on ';'
	 * plus spaces, and COOKIE must match one whole entry exactly. Example: "a=1;
	 * veltetra-key=ab12" splits into "a=1" and "veltetra-key=ab12". Bundled assets need neither
	 * the marker header nor the cookie.
	 */
	private void route(Request r, OutputStream out) throws Exception {
		// защиты:
		// 1) Host — только наш адрес и порт;
		// 2) запросы с заголовком Origin — только от нашего origin;
		// 3) /api/* и /local/* требуют заголовок X-Veltetra и cookie страницы.
		if (!("127.0.0.1:" + PORT).equals(r.headers.get("host"))) {
			text(out, 403, "forbidden");
			return;
		}
		String origin = r.headers.get("origin");
		if (origin != null && !origin.equals(ORIGIN)) {
			text(out, 403, "forbidden");
			return;
		}
		boolean proxyApi = r.path.startsWith("/api/");
		boolean localApi = r.path.startsWith("/local/");
		// Both /api/ and /local/ require the marker header to be exactly "1" and the page cookie.
		if ((proxyApi || localApi) && (!"1".equals(r.headers.get("x-veltetra"))
				|| !java.util.Arrays.asList(r.headers.getOrDefault("cookie", "").split(";\\s*")).contains(COOKIE))) {
			text(out, 403, "forbidden");
			return;
		}
		// /local/mail/ is tested before the general /local/ prefix, because mail paths also start
		// with /local/.
		if (proxyApi) {
			proxy(r, out);
		} else if (r.path.startsWith("/local/mail/")) {
			mailApi(r, out);
		} else if (localApi) {
			localApi(r, out);
		} else {
			serveAsset(r, out);
		}
	}

	/**
	 * Builds the status line and headers. The reason phrase is "OK" only for 200 and "X" for every
	 * other code. A negative length leaves out Content-Length, and Connection: close then marks
	 * where the body ends.
	 */
	private static void head(OutputStream out, int code, String type, long length, String extra) throws IOException {
		StringBuilder b = new StringBuilder();
		b.append("HTTP/1.1 ").append(code).append(code == 200 ? " OK" : " X").append("\r\n");
		if (type != null)
			b.append("Content-Type: ").append(type).append("\r\n");
		if (length >= 0)
			b.append("Content-Length: ").append(length).append("\r\n");
		// Every response tells the client not to cache it.
		b.append("Cache-Control: no-store\r\nConnection: close\r\n");
		// extra is appended as is, so each header in it must end with its own CRLF.
		if (extra != null)
			b.append(extra);
		// The empty line ends the headers. The caller writes the body right after.
		b.append("\r\n");
		out.write(b.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void text(OutputStream out, int code, String s) throws IOException {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		head(out, code, "text/plain; charset=utf-8", bytes.length, null);
		out.write(bytes);
	}

	private static void json(OutputStream out, int code, JSONObject o) throws IOException {
		byte[] bytes = o.toString().getBytes(StandardCharsets.UTF_8);
		head(out, code, "application/json; charset=utf-8", bytes.length, null);
		out.write(bytes);
	}

	/**
	 * Wraps a message as {"error": m}. A null message leaves the key out, as org.json's put does.
	 */
	private static JSONObject err(String m) {
		JSONObject o = new JSONObject();
		try {
			o.put("error", m);
		} catch (Exception ignored) {
		}
		return o;
	}

	/**
	 * An empty or missing body gives an empty object, so handlers can call opt* methods without
	 * null checks. A declared length over 64 KiB throws before anything is read.
	 */
	private static JSONObject readJson(Request r) throws Exception {
		if (r.length <= 0)
			return new JSONObject();
		if (r.length > 64 * 1024)
			throw new IOException("слишком большой запрос");
		String s = new String(Net.readAll(r.body, 65536), StandardCharsets.UTF_8);
		// A body that is not a JSON object throws a JSONException out of the handler.
		return s.isEmpty() ? new JSONObject() : new JSONObject(s);
	}

	/**
	 * Serves files from the app's "web" asset folder. It needs no marker header or cookie, only
	 * the Host and Origin checks in route.
	 */
	private void serveAsset(Request r, OutputStream out) throws IOException {
		String path = r.path;
		try {
			// Percent-decoding runs before the ".." test, so an encoded "%2e%2e" is caught too. If
			// decoding fails, the raw path is used.
			path = URLDecoder.decode(path, "UTF-8");
		} catch (Exception ignored) {
		}
		// "/" maps to index.html.
		if (path.equals("/") || path.isEmpty())
			path = "/index.html";
		// Any path with ".." or a backslash gets 404, so it cannot step out of the asset folder.
		if (path.contains("..") || path.contains("\\")) {
			text(out, 404, "not found");
			return;
		}
		byte[] body;
		// An asset that is missing or unreadable gives 404.
		try (InputStream in = ctx.getAssets().open("web" + path)) {
			body = Net.readAll(in, 8 * 1024 * 1024);
		} catch (Exception e) {
			text(out, 404, "not found");
			return;
		}
		// Takes the text after the last dot, for example "/app.min.js" gives "js". A path with no
		// dot yields the whole path, which is not in MIME and falls back to octet-stream.
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		String type = MIME.containsKey(ext) ? MIME.get(ext) : "application/octet-stream";
		// CSP и запрет угадывания типа содержимого
		String extra = "Content-Security-Policy: default-src 'self'; img-src 'self' blob: data: https://i.ytimg.com; "
				+ "media-src 'self' blob:; style-src 'self' 'unsafe-inline'; connect-src 'self'; "
				+ "frame-src https://www.youtube-nocookie.com\r\nX-Content-Type-Options: nosniff\r\n";
		head(out, 200, type, body.length, extra);
		// A HEAD request gets the full headers, including the real Content-Length, but no body.
		if (!"HEAD".equals(r.method)) {
			out.write(body);
		}
	}

	/**
	 * Relays /api/ requests to the configured server using the same method and the full target
	 * with its query. The upstream status, content type and length go back unchanged, and the body
	 * is streamed through in 64 KiB chunks.
	 */
	private void proxy(Request r, OutputStream out) throws IOException {
		Net.Server srv = Prefs.server(ctx);
		if (srv == null) {
			json(out, 400, err("сервер не выбран"));
			return;
		}
		HttpURLConnection c = null;
		try {
			c = Net.open(srv, r.target);
			c.setRequestMethod(r.method);
			// Only Authorization and Content-Type are copied upstream, so the page cookie and
			// marker header never leave the device. Asking for an identity encoding keeps the
			// relayed bytes matching the upstream Content-Length.
			String auth = r.headers.get("authorization");
			if (auth != null)
				c.setRequestProperty("Authorization", auth);
			String ct = r.headers.get("content-type");
			if (ct != null)
				c.setRequestProperty("Content-Type", ct);
			// ответ просим без сжатия
			c.setRequestProperty("Accept-Encoding", "identity");
			// Only POST and PUT send a body, streamed in fixed-length mode using the declared
			// Content-Length.
			if ("POST".equals(r.method) || "PUT".equals(r.method)) {
				c.setDoOutput(true);
				c.setFixedLengthStreamingMode(r.length);
				try (OutputStream o = c.getOutputStream()) {
					byte[] buf = new byte[64 * 1024];
					int n;
					while ((n = r.body.read(buf)) > 0)
						o.write(buf, 0, n);
				}
			}
			int code = c.getResponseCode();
			// For codes of 400 and above the error stream is relayed, so the page sees the
			// server's error body.
			InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
			long len = c.getContentLengthLong();
			// An unknown upstream length (-1) leaves out Content-Length. A missing stream sends
			// length 0 and no body.
			head(out, code, c.getContentType(), in == null ? 0 : len, null);
			if (in != null) {
				byte[] buf = new byte[64 * 1024];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				in.close();
			}
		} catch (Exception e) {
			// On any failure the page gets 502 with "offline": true. The message is the
			// fingerprint-mismatch text when the explained exception mentions "отпечаток", and a
			// generic no-connection text otherwise.
			e = Net.explain(e);
			JSONObject o = err(e.getMessage() != null && e.getMessage().contains("отпечаток")
					? "сертификат сервера не совпадает с отпечатком — подключение заблокировано"
					: "нет связи с сервером");
			try {
				o.put("offline", true);
			} catch (Exception ignored) {
			}
			json(out, 502, o);
		} finally {
			if (c != null)
				c.disconnect();
		}
	}

	/**
	 * audio, photo and video match by MIME prefix. documents match text, PDF or office MIME types,
	 * or a known office or e-book extension. Example: "report.docx" passes through the doc[mx]?
	 * pattern.
	 */
	private static boolean matchesStorageCategory(String kind, String type, String name) {
		switch (kind) {
			case "audio":
				return type.startsWith("audio/");
			case "photo":
				return type.startsWith("image/");
			case "video":
				return type.startsWith("video/");
			// A name with no dot is never a document, even when its type is text/plain.
			case "documents": {
				int dot = name.lastIndexOf('.');
				if (dot < 0)
					return false;
				String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
				return type.startsWith("text/") || type.equals("application/pdf")
						|| type.startsWith("application/vnd.oasis.opendocument.")
						|| type.startsWith("application/vnd.openxmlformats-officedocument.")
						|| ext.matches("doc[mx]?|xls[mxb]?|ppt[mx]?|pps[xm]?|rtf|epub|fb2|mobi|pages|numbers|key");
			}
			// Any other kind matches every file, including an empty kind when the query leaves it
			// out.
			default:
				return true;
		}
	}

	/**
	 * Guesses the type from the lowercased extension only. Example: "Song.MP3" gives audio/mpeg.
	 * No dot, or an extension MimeTypeMap does not know, gives application/octet-stream.
	 */
	private static String storageMime(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String type = null;
		if (dot >= 0) {
			String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
			// аудио, которое MimeTypeMap знает не везде или не так
			switch (ext) {
				case "m4a":
				case "m4b":
					return "audio/mp4";
				case "mp3":
				case "mpga":
					return "audio/mpeg";
				case "oga":
				case "ogg":
				case "opus":
					return "audio/ogg";
				case "wav":
					return "audio/wav";
				case "flac":
					return "audio/flac";
				default:
					type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			}
		}
		return type == null ? "application/octet-stream" : type;
	}

	/** JPEG-превью фото, видео или обложки аудио; null, если его не получить */
	private static synchronized byte[] storageThumbnail(File file) {
		// Static and synchronized, so only one preview is built at a time across all request
		// threads. Files that are not image, video or audio get null straight away.
		String type = storageMime(file);
		boolean video = type.startsWith("video/");
		boolean audio = type.startsWith("audio/");
		if (!audio && !video && !type.startsWith("image/"))
			return null;
		Bitmap bitmap = null;
		try {
			// From API 29, images and videos use the File-based ThumbnailUtils at 144×144. Audio
			// always takes the embedded-art branch.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !audio) {
				Size size = new Size(144, 144);
				bitmap = video ? ThumbnailUtils.createVideoThumbnail(file, size, null)
						: ThumbnailUtils.createImageThumbnail(file, size, null);
			} else if (video) {
				// Before API 29, video uses the path-based micro thumbnail.
				bitmap = ThumbnailUtils.createVideoThumbnail(file.getPath(),
						MediaStore.Video.Thumbnails.MICRO_KIND);
			} else if (!audio) {
				// Before API 29, images are decoded in two passes: the first reads only the size,
				// the second decodes at a reduced scale.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getPath(), options);
				options.inSampleSize = 1;
				// Doubles the power-of-two sample size until the longest side divided by it is at
				// most 288. Example: 4000 px gives 1, 2, 4, 8 (500 px) and stops at 16 (250 px).
				// An unreadable file leaves a size of -1, so the loop does not run.
				while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 288)
					options.inSampleSize *= 2;
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(file.getPath(), options);
			} else {
				// Audio previews come from embedded cover art. The retriever is released in
				// finally, whether or not art was found.
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(file.getPath());
					byte[] art = retriever.getEmbeddedPicture();
					// Art over 8 MiB is skipped. Smaller art is scaled with the same 288 px rule.
					if (art != null && art.length <= 8 * 1024 * 1024) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(art, 0, art.length, options);
						options.inSampleSize = 1;
						while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 288)
							options.inSampleSize *= 2;
						options.inJustDecodeBounds = false;
						bitmap = BitmapFactory.decodeByteArray(art, 0, art.length, options);
					}
				} finally {
					retriever.release();
				}
			}
			if (bitmap == null)
				return null;
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// JPEG at quality 80. A failed compress gives null, as do the exceptions caught below.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg) ? jpeg.toByteArray() : null;
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			// The bitmap is recycled only after compress has read it.
			if (bitmap != null)
				bitmap.recycle();
		}
	}

	/**
	 * Handles /local/ commands by exact path. Most cases call readJson even when they ignore the
	 * result, so a body over 64 KiB is refused everywhere. Unknown paths get 404.
	 */
	private void localApi(Request r, OutputStream out) throws Exception {
		SharedPreferences p = Prefs.get(ctx);
		switch (r.path) {
			case "/local/state": {
				readJson(r);
				json(out, 200, new JSONObject().put("ok", true));
				return;
			}
			case "/local/theme": {
				// тёмный или светлый нативный фон
				JSONObject b = readJson(r);
				MainActivity.applyTheme(ctx, "dark".equals(b.optString("mode")));
				json(out, 200, new JSONObject().put("ok", true));
				return;
			}
			case "/local/notify": {
				JSONObject b = readJson(r);
				// The timestamp is updated on every call, including skipped ones, before the
				// filters below run.
				lastJsNotify = System.currentTimeMillis();
				// A notification is shown only when skip is not set, notifications are enabled in
				// prefs and the activity is not in the foreground.
				if (!b.optBoolean("skip") && Prefs.notify(ctx) && !MainActivity.foreground) {
					// A title containing either call word marks the notification as a call.
					boolean isCall = b.optString("title").contains("звонок")
							|| b.optString("title").contains("Видеозвонок");
					// An empty notice gives an empty list. Otherwise the list holds that one
					// notice.
					Notifier.message(ctx, b.optString("title", "Cordo"), b.optString("body"),
							b.optString("chat"), isCall, b.optBoolean("silent"), 0,
							null, b.optString("notice").isEmpty() ? new ArrayList<>()
									: new ArrayList<>(java.util.Collections
											.singletonList(b.optString("notice"))));
				}
				json(out, 200, new JSONObject().put("ok", true));
				return;
			}
			case "/local/session": {
				// Missing fields are stored as "", so an empty token clears the saved session.
				// apply() writes asynchronously.
				JSONObject b = readJson(r);
				p.edit().putString("token", b.optString("token"))
						.putString("device_id", b.optString("device_id"))
						.putString("user_id", b.optString("user_id"))
						.apply();
				VeltetraService.kick();
				// Push is set up only when a non-empty token arrives. The service is kicked in
				// both cases.
				if (!b.optString("token").isEmpty())
					Push.init(ctx);
				json(out, 200, new JSONObject().put("ok", true));
				return;
			}
			case "/local/config": {
				JSONObject b = readJson(r);
				try {
					// Parsing and checking run before anything is saved, so a bad address or a
					// failed check leaves prefs unchanged and returns 400 with the exception
					// message.
					Net.Server srv = Net.parse(b.optString("server"));
					JSONObject info = Net.check(srv);
					// при смене сервера или пина сессия сбрасывается
					Net.Server previous = Prefs.server(ctx);
					SharedPreferences.Editor e = p.edit()
							.putString("server", srv.hostport)
							.putString("pin", srv.pin);
					// The token, device id and user id are dropped when no server was saved
					// before, or when the host:port or pin changed. Saving the same server again
					// keeps the session.
					if (previous == null || !previous.hostport.equals(srv.hostport)
							|| !previous.pin.equals(srv.pin))
						e.remove("token").remove("device_id").remove("user_id");
					e.apply();
					JSONObject o = new JSONObject();
					o.put("ok", true);
					o.put("info", info);
					json(out, 200, o);
				} catch (Exception e) {
					json(out, 400, err(e.getMessage()));
				}
				return;
			}
			case "/local/preview": {
				JSONObject b = readJson(r);
				json(out, 200, Preview.make(b.optString("url")));
				return;
			}
			case "/local/notifysound/pick": {
				JSONObject b = readJson(r);
				// Any kind other than "call" is treated as "msg".
				json(out, 200, Sounds.pick(ctx, "call".equals(b.optString("kind")) ? "call" : "msg"));
				return;
			}
			case "/local/notifysound": {
				// GET only reads. POST applies the body first, then returns the settings as they
				// are after the change.
				if ("POST".equals(r.method))
					Sounds.apply(ctx, readJson(r));
				json(out, 200, Sounds.info(ctx));
				return;
			}
			case "/local/info": {
				JSONObject o = new JSONObject();
				o.put("platform", "android");
				o.put("version", BuildConfig.VERSION_NAME);
				o.put("server", Prefs.serverString(ctx));
				o.put("notify", Prefs.notify(ctx));
				JSONObject deviceSettings = new JSONObject();
				// org.json drops keys put with a null value, so device prefs that were never set
				// are left out of devicePrefs.
				for (String key : DEVICE_PREF_KEYS)
					deviceSettings.put(key, p.getString(key, null));
				o.put("devicePrefs", deviceSettings);
				// notifyPrefs appears only after /local/notifyprefs has saved once, because that
				// is the only place np_preview is written here.
				if (p.contains("np_preview")) {
					JSONObject notifyPrefs = new JSONObject();
					for (String key : new String[] { "preview", "sender", "groups",
							"sound", "calls" })
						notifyPrefs.put(key, Prefs.np(ctx, key));
					o.put("notifyPrefs", notifyPrefs.put("dnd", p.getLong("np_dnd", 0)));
				}
				// autostart is always reported as false.
				o.put("autostart", false);
				json(out, 200, o);
				return;
			}
			case "/local/settings": {
				JSONObject b = readJson(r);
				// notify changes only when the key is present. A present non-boolean value counts
				// as true.
				if (b.has("notify"))
					p.edit().putBoolean("notify", b.optBoolean("notify", true)).apply();
				json(out, 200, new JSONObject().put("ok", true).put("autostart", false));
				return;
			}
			case "/local/notifsettings": {
				readJson(r);
				Notifier.openAppSettings(ctx);
				json(out, 200, new JSONObject().put("ok", true));
				return;
			}
			case "/local/lockstate": {
				JSONObject b = readJson(r);
				Prefs.get(ctx).edit().putBoolean("locked_ui", b.optBoolean("enabled")).apply();
				json(out, 200, new JSONObject().put("ok", true));
				return;
			}
			case "/local/notifyprefs": {
				JSONObject b = readJson(r);
				SharedPreferences.Editor e = Prefs.get(ctx).edit();
				// Each missing flag defaults to true and a missing dnd to 0, so a partial body
				// resets the omitted flags.
				for (String k : new String[] { "preview", "sender", "groups", "sound", "calls" })
					e.putBoolean("np_" + k, b.optBoolean(k, true));
				e.putLong("np_dnd", b.optLong("dnd", 0));
				// запись синхронная: при неудаче сообщаем об ошибке
				if (!e.commit()) {
					json(out, 500, err("не удалось сохранить настройки уведомлений"));
					return;
				}
				json(out, 200, new JSONObject().put("ok", true));
				return;
			}
			case "/local/deviceprefs": {
				// сохраняются только известные ключи со строковыми значениями
				JSONObject b = readJson(r);
				SharedPreferences.Editor e = p.edit();
				for (String key : DEVICE_PREF_KEYS) {
					Object value = b.opt(key);
					// Non-string values, such as numbers or null, are ignored. Keys left out of
					// the body keep their stored values.
					if (value instanceof String)
						e.putString(key, b.getString(key));
				}
				// commit() is synchronous, so a failed write can be reported as 500.
				if (!e.commit()) {
					json(out, 500, err("не удалось сохранить настройки Cordo"));
					return;
				}
				json(out, 200, new JSONObject().put("ok", true));
				return;
			}
			case "/local/notifytest": {
				readJson(r);
				Notifier.message(ctx, "Cordo", "Так будут выглядеть уведомления о сообщениях",
						null, false, !Prefs.np(ctx, "sound"));
				json(out, 200, new JSONObject().put("ok", true));
				return;
			}
			case "/local/notification-read": {
				JSONObject b = readJson(r);
				// With all left at its default of true, every notification of the chat is
				// withdrawn. With all set to false, the chat is "" and only the listed ids are
				// affected.
				Notifier.withdraw(ctx, b.optJSONArray("ids"),
						b.optBoolean("all", true) ? b.optString("chat") : "");
				json(out, 200, new JSONObject().put("ok", true));
				return;
			}
			case "/local/pending-replies": {
				readJson(r);
				JSONObject o = new JSONObject();
				// Pending replies are taken from ReplyReceiver and returned as a JSON array.
				o.put("replies", new JSONArray(ReplyReceiver.takePending(ctx)));
				json(out, 200, o);
				return;
			}
			case "/local/openstore": {
				JSONObject b = readJson(r);
				// Without a pkg field, the WebView package is used.
				Compat.openStore(ctx, b.optString("pkg", "com.google.android.webview"));
				json(out, 200, new JSONObject().put("ok", true));
				return;
			}
			case "/local/compat": {
				// POST opens the requested item and reports the result as ok. GET returns the
				// status.
				if ("POST".equals(r.method)) {
					JSONObject b = readJson(r);
					json(out, 200, new JSONObject().put("ok", Compat.open(ctx, b.optString("open"))));
				} else
					json(out, 200, Compat.status(ctx));
				return;
			}
			case "/local/bgnotify": {
				readJson(r);
				Notifier.openServiceChannelSettings(ctx);
				json(out, 200, new JSONObject().put("ok", true));
				return;
			}
			case "/local/biometric": {
				// POST runs authentication. GET only reports whether it is available.
				if ("POST".equals(r.method)) {
					readJson(r);
					json(out, 200, Biometric.authenticate(ctx));
				} else
					json(out, 200, new JSONObject().put("available", Biometric.available(ctx)));
				return;
			}
			case "/local/update/install": {
				JSONObject b = readJson(r);
				try {
					Updater.install(ctx, b.optString("token"), b.optString("sha256"));
					json(out, 200, new JSONObject().put("ok", true));
				} catch (Updater.UpdateException e) {
					// An UpdateException also reports whether a permission is missing. Any other
					// failure gets a generic prefix.
					json(out, 400, err(e.getMessage()).put("permission", e.needPermission));
				} catch (Exception e) {
					json(out, 400, err("не удалось обновить: " + e.getMessage()));
				}
				return;
			}
			case "/local/callnotif": {
				// убираем уведомление о звонке
				readJson(r);
				((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
						.cancel(50);
				json(out, 200, new JSONObject().put("ok", true));
				return;
			}
			case "/local/save": {
				save(r, out);
				return;
			}
			case "/local/audioroutes": {
				readJson(r);
				json(out, 200, CallAudio.info(ctx));
				return;
			}
			case "/local/audio": {
				// режим аудио: звонок или обычный, с видео или без, выбранный маршрут
				JSONObject b = readJson(r);
				// Any mode other than "call" means normal audio. The same call and video flags go
				// to the activity audio setup, the service and the activity call state, in that
				// order.
				boolean call = "call".equals(b.optString("mode"));
				String route = b.optString("route", "");
				MainActivity.setAudio(call, b.optBoolean("video"), route);
				VeltetraService.callMode(ctx, call, b.optBoolean("video"));
				MainActivity.setCall(call, b.optBoolean("video"));
				json(out, 200, new JSONObject().put("ok", true));
				return;
			}
			case "/local/storage/access": {
				// запрос доступа к файлам: на Android 11+ — экран настроек, ниже — разрешение
				MainActivity activity = MainActivity.current();
				// Without a live activity nothing is requested. Either way the reply is an empty
				// object sent right away, without waiting for the user.
				if (activity != null) {
					// Starting activities and asking for permissions must run on the UI thread, so
					// the work is posted there. Runtime errors there are dropped.
					activity.runOnUiThread(() -> {
						try {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
								activity.startActivity(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
										Uri.parse("package:" + ctx.getPackageName())));
							else
								activity.requestPermissions(
										new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 65);
						} catch (RuntimeException ignored) {
						}
					});
				}
				json(out, 200, new JSONObject());
				return;
			}
			case "/local/storage/thumb":
			case "/local/storage/dcim":
			case "/local/storage/file":
			case "/local/storage/list": {
				// All four storage commands need all-files access on API 30 and later, or the read
				// permission before that. Otherwise they get 403.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? !Environment.isExternalStorageManager()
						: ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED) {
					json(out, 403, err("Требуется доступ к файлам"));
					return;
				}
				// Canonical root, so the prefix comparisons below match canonical child paths.
				File root = Environment.getExternalStorageDirectory().getCanonicalFile();
				File chosen;
				if (r.path.endsWith("/dcim")) {
					// Pages through all media on external storage, newest first. The cursor is the
					// modified time and path of the last row on the previous page. An empty before
					// starts from the newest file.
					String kind = r.q("kind");
					long before = r.q("before").isEmpty() ? Long.MAX_VALUE
							: Long.parseLong(r.q("before"));
					String after = r.q("after");
					// Sorted by modified time descending, then by path ascending. No two rows
					// compare equal, because paths are unique.
					TreeSet<JSONObject> newest = new TreeSet<>((a, b) -> {
						int byTime = Long.compare(b.optLong("modified"), a.optLong("modified"));
						return byTime != 0 ? byTime
								: a.optString("path").compareTo(b.optString("path"));
					});
					JSONArray rows = new JSONArray();
					java.util.ArrayDeque<File> dirs = new java.util.ArrayDeque<>();
					dirs.add(root);
					// Walks the storage tree breadth-first with a queue, skipping directories that
					// listFiles cannot read.
					while (!dirs.isEmpty()) {
						File dir = dirs.removeFirst();
						File[] children = dir.listFiles();
						if (children == null)
							continue;
						for (File child : children) {
							// A directory whose canonical form differs from its path is a symlink
							// and is not entered, so link loops cannot trap the walk.
							if (child.isDirectory()) {
								// символические ссылки не обходим — без циклов
								if (child.equals(child.getCanonicalFile()))
									dirs.add(child);
								continue;
							}
							// Files newer than the cursor time are skipped, since earlier pages
							// already covered them.
							long mdate = child.lastModified();
							if (mdate > before)
								continue;
							String contentType = storageMime(child);
							// Non-matching kinds, non-regular files and symlinked files are
							// skipped.
							if (!matchesStorageCategory(kind, contentType, child.getName())
									|| !child.isFile() || !child.equals(child.getCanonicalFile()))
								continue;
							// путь относительно корня хранилища
							String rel = child.getPath().substring(root.getPath().length() + 1);
							// при равной дате продолжаем списком после курсора
							if (mdate == before && rel.compareTo(after) <= 0)
								continue;
							newest.add(new JSONObject().put("path", rel).put("name", child.getName())
									.put("type", contentType).put("size", child.length())
									.put("modified", mdate));
							// Keeps at most 21 rows by dropping the oldest. Example: with 25
							// matches, 21 stay, more is true, and the 21st is dropped before
							// replying, so 20 rows are returned.
							if (newest.size() > STORAGE_PAGE_SIZE + 1)
								newest.pollLast();
						}
					}
					// The extra 21st row only signals that another page exists.
					boolean more = newest.size() > STORAGE_PAGE_SIZE;
					if (more)
						newest.pollLast();
					for (JSONObject row : newest)
						rows.put(row);
					json(out, 200, new JSONObject().put("rows", rows).put("more", more));
					return;
				}
				// Resolves the path query against the root. An empty path gives the root itself.
				// Canonicalizing removes ".." and symlinks before the check. Adding the separator
				// stops a sibling such as "/storage/emulated/0x" from passing as a prefix match of
				// "/storage/emulated/0".
				chosen = new File(root, r.q("path")).getCanonicalFile();
				// путь должен остаться внутри корня хранилища
				if (!chosen.equals(root)
						&& !chosen.getPath().startsWith(root.getPath() + File.separator)) {
					json(out, 403, err("Недоступная папка"));
					return;
				}
				if (r.path.endsWith("/list")) {
					// listFiles gives null for a non-directory or an unreadable folder, and both
					// get 403.
					File[] children = chosen.listFiles();
					if (children == null) {
						json(out, 403, err("Папка недоступна"));
						return;
					}
					JSONArray rows = new JSONArray();
					for (File child : children) {
						String contentType = storageMime(child);
						rows.put(new JSONObject()
								.put("name", child.getName())
								.put("dir", child.isDirectory())
								.put("size", child.length())
								.put("media", !child.isDirectory()
										&& (contentType.startsWith("image/")
												|| contentType.startsWith("video/")
												|| contentType.startsWith("audio/"))));
					}
					json(out, 200, new JSONObject().put("rows", rows));
					return;
				}
				if (r.path.endsWith("/thumb")) {
					// A directory, or a file with no preview, gets a plain 404.
					byte[] preview = chosen.isFile() ? storageThumbnail(chosen) : null;
					if (preview == null) {
						text(out, 404, "no preview");
						return;
					}
					head(out, 200, "image/jpeg", preview.length, null);
					out.write(preview);
					return;
				}
				// файлы больше 100 МБ не отдаём
				if (!chosen.isFile() || chosen.length() > 100L << 20) {
					// Directories, missing files and files over 100L << 20 = 104857600 bytes are
					// refused with 400.
					json(out, 400, err("Файл недоступен или превышает 100 МБ"));
					return;
				}
				String contentType = storageMime(chosen);
				try (InputStream input = new FileInputStream(chosen)) {
					// The file's length goes in the header and the contents are then streamed in
					// 64 KiB chunks.
					head(out, 200, contentType, chosen.length(), null);
					copy(input, out);
				}
				return;
			}
			default: {
				text(out, 404, "not found");
			}
		}
	}

	/**
	 * Mail commands take their names from the path after /local/mail/. A MailException becomes its
	 * own message with 400. Any other exception becomes 400 with its class name and message.
	 */
	private void mailApi(Request r, OutputStream out) throws Exception {
		SharedPreferences p = Prefs.get(ctx);
		String user = p.getString("mail_user", "");
		// The stored credentials are read before dispatch. The password is kept in protected form
		// and unprotected here.
		String pass = Prefs.unprotect(p.getString("mail_pass", ""));
		String cmd = r.path.substring("/local/mail/".length());
		try {
			// GET on account returns the stored address, or "" if none is set. Any other method on
			// account verifies and saves new credentials.
			if (cmd.equals("account") && "GET".equals(r.method)) {
				json(out, 200, new JSONObject().put("email", user));
			} else if (cmd.equals("account")) {
				JSONObject b = readJson(r);
				// The address is trimmed and lowercased. All spaces are removed from the password.
				String email = b.optString("email").trim().toLowerCase(Locale.ROOT);
				String password = b.optString("password").replace(" ", "").trim();
				if (!email.contains("@") || password.isEmpty())
					throw new Mail.MailException("укажите адрес Gmail и пароль приложения");
				// Credentials are saved only after verify returns without throwing.
				Mail.verify(email, password);
				p.edit().putString("mail_user", email)
						.putString("mail_pass", Prefs.protect(password))
						.apply();
				json(out, 200, new JSONObject().put("ok", true).put("email", email));
			} else if (cmd.equals("logout")) {
				readJson(r);
				p.edit().remove("mail_user").remove("mail_pass").apply();
				json(out, 200, new JSONObject().put("ok", true));
			} else if (user.isEmpty()) {
				// Every command below needs a stored account.
				throw new Mail.MailException("почта не подключена");
			} else if (cmd.equals("sync")) {
				JSONObject b = readJson(r);
				// limit defaults to 20 and days to 60. The snapshot string is sent as JSON without
				// being parsed here.
				String snapshot = Mail.sync(user, pass, b.optLong("uidvalidity"),
						b.optLong("last_uid"), b.optInt("limit", 20), b.optInt("days", 60));
				byte[] bytes = snapshot.getBytes(StandardCharsets.UTF_8);
				head(out, 200, "application/json; charset=utf-8", bytes.length, null);
				out.write(bytes);
			} else if (cmd.equals("raw")) {
				// Missing or non-numeric uid or uidvalidity query values throw
				// NumberFormatException, which the generic catch turns into 400.
				byte[] bytes = Mail.raw(user, pass, Long.parseLong(r.q("uid")),
						Long.parseLong(r.q("uidvalidity")));
				head(out, 200, "message/rfc822", bytes.length, null);
				out.write(bytes);
			} else if (cmd.equals("seen")) {
				JSONObject b = readJson(r);
				ArrayList<Long> uids = new ArrayList<>();
				JSONArray array = b.optJSONArray("uids");
				// A missing uids array gives an empty list.
				for (int i = 0; array != null && i < array.length(); i++)
					uids.add(array.getLong(i));
				Mail.seen(user, pass, uids);
				json(out, 200, new JSONObject().put("ok", true));
			} else if (cmd.equals("send")) {
				ArrayList<String> targets = new ArrayList<>();
				// Recipients come from the comma-separated to query, trimmed. Entries without '@'
				// are dropped.
				for (String target : r.q("to").split(","))
					if (target.trim().contains("@"))
						targets.add(target.trim());
				// A body declaring more than 36 MiB is refused before any of it is read. The raw
				// body is passed to Mail.send as the message.
				if (r.length > 36L * 1024 * 1024)
					throw new Mail.MailException("письмо больше 25 МБ — Gmail его не примет");
				Mail.send(user, pass, targets, Net.readAll(r.body, 36 * 1024 * 1024));
				json(out, 200, new JSONObject().put("ok", true));
			} else {
				text(out, 404, "not found");
			}
		} catch (Mail.MailException e) {
			json(out, 400, err(e.getMessage()));
		} catch (Exception e) {
			// в тексте — класс исключения и его сообщение
			json(out, 400, err("ошибка почты: " + e.getClass().getSimpleName()
					+ (e.getMessage() != null ? " " + e.getMessage() : "")));
		}
	}

	/** имя файла без запрещённых символов, не начинающееся с «.», не длиннее 120 знаков */
	private static String safeName(String name) {
		// Replaces backslash, slash, :, *, ?, quote, <, >, | and control characters with '_', then
		// trims. Null becomes "".
		String clean = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
		// An empty result, or one starting with '.', gets a prefix: ".bashrc" becomes
		// "файл.bashrc".
		if (clean.isEmpty() || clean.startsWith("."))
			clean = "файл" + clean;
		// Keeps the last 120 chars, so the extension survives the cut.
		return clean.length() > 120 ? clean.substring(clean.length() - 120) : clean;
	}

	/**
	 * Writes the request body to a file in Downloads and replies with the final name. From API 29
	 * it goes through MediaStore. Before that it writes a file directly and numbers the name to
	 * avoid clashes.
	 */
	private void save(Request r, OutputStream out) throws Exception {
		String name = safeName(r.q("name"));
		String mime = r.q("mime");
		if (mime.isEmpty())
			mime = "application/octet-stream";
		// Only open=1 asks to open the file after saving.
		boolean open = "1".equals(r.q("open"));
		Uri uri = null;
		File plain = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				ContentResolver cr = ctx.getContentResolver();
				ContentValues v = new ContentValues();
				v.put(MediaStore.Downloads.DISPLAY_NAME, name);
				v.put(MediaStore.Downloads.MIME_TYPE, mime);
				v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Cordo");
				// The entry is marked pending while it is written, then unmarked once the body is
				// fully copied.
				v.put(MediaStore.Downloads.IS_PENDING, 1);
				uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
				// A null insert fails the save through the cleanup path below.
				if (uri == null)
					throw new IOException("не удалось создать файл");
				try (OutputStream o = cr.openOutputStream(uri)) {
					copy(r.body, o);
				}
				v.clear();
				v.put(MediaStore.Downloads.IS_PENDING, 0);
				cr.update(uri, v, null, null);
				// итоговое имя, под которым файл сохранён
				try (android.database.Cursor c = cr.query(uri,
						new String[] { MediaStore.Downloads.DISPLAY_NAME }, null, null, null)) {
					// The name is read back from the provider, which can differ from the requested
					// one.
					if (c != null && c.moveToFirst())
						name = c.getString(0);
				}
			} else {
				// If the public Downloads subfolder cannot be created, the app's own external
				// Downloads folder is used instead.
				File dir = new File(
						Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Cordo");
				if (!dir.mkdirs() && !dir.isDirectory())
					dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
				File target = new File(dir, name);
				String numbered = name;
				// не затираем существующий файл
				for (int n = 1; target.exists(); n++) {
					// Example: with "photo.jpg" present, tries "photo (1).jpg", then "photo
					// (2).jpg", and so on. A name whose only dot is first gets the number at the
					// end.
					int dot = name.lastIndexOf('.');
					numbered = dot > 0
							? name.substring(0, dot) + " (" + n + ")" + name.substring(dot)
							: name + " (" + n + ")";
					target = new File(dir, numbered);
				}
				// plain is set before writing, so a failed write can delete the partial file.
				plain = target;
				try (OutputStream o = new java.io.FileOutputStream(plain)) {
					copy(r.body, o);
				}
				// The reply reports the numbered name actually used.
				name = numbered;
			}
		} catch (Exception e) {
			// недописанный файл не оставляем
			if (uri != null)
				ctx.getContentResolver().delete(uri, null, null);
			// On any failure the MediaStore entry or partial file is removed, and the reply is 500
			// with the exception message.
			if (plain != null)
				plain.delete();
			json(out, 500, err("не удалось сохранить файл: " + e.getMessage()));
			return;
		}
		// по запросу сразу предлагаем открыть сохранённый файл
		boolean opened = false;
		// Opening is offered only on the MediaStore path, since uri stays null on older APIs.
		if (open && uri != null) {
			try {
				Intent view = new Intent(Intent.ACTION_VIEW);
				view.setDataAndType(uri, mime);
				// NEW_TASK is needed because ctx is the application context, not an activity. The
				// read grant lets the chosen app open the content URI.
				view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(Intent.createChooser(view, "Открыть с помощью")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				opened = true;
			} catch (Exception ignored) {
				// открыть не удалось — файл всё равно сохранён
			}
		}
		json(out, 200, new JSONObject().put("ok", true).put("name", name).put("opened", opened));
	}

	/** Поток, отдающий не больше заданного числа байт; оборванный раньше запрос — ошибка. */
	private static final class Limited extends java.io.FilterInputStream {
		/**
		 * Bytes still allowed to be read. Reads return -1 once it reaches 0.
		 */
		long left;

		Limited(InputStream in, long n) {
			super(in);
			left = n;
		}

		/**
		 * End of stream before the declared length has been read throws EOFException instead of
		 * returning -1, so a cut-off body counts as an error.
		 */
		@Override
		public int read() throws IOException {
			if (left <= 0)
				return -1;
			int c = super.read();
			if (c < 0)
				throw new java.io.EOFException("запрос оборвался");
			left--;
			return c;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0)
				return -1;
			// The request is capped at the remaining count, so a read never goes past the body.
			// Example: with 10 left, a 64 KiB read asks for at most 10 bytes.
			int n = super.read(b, off, (int) Math.min(len, left));
			if (n < 0)
				throw new java.io.EOFException("запрос оборвался");
			left -= n;
			return n;
		}
	}

	/**
	 * Copies in 64 KiB chunks until read returns 0 or -1. Neither stream is closed here.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[64 * 1024];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}
}
