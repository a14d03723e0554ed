/*
 * Builds a link preview as a JSON object with no server of its own: make downloads the page with
 * fetch, collects meta tags into a map, and picks title, description and site name through first.
 * It then gathers image candidates from meta and link tags plus the site favicon, resolves each
 * against the final page URL, and asks thumb for each in turn. thumb downloads the image and turns
 * it into a small base64 data URI. Any failure yields whatever fields were already filled,
 * possibly none.
 */
package ru.veltetra.app;

import android.text.Html;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Превью ссылки без бэкенда: читает og:title / og:description и картинку. */
final class Preview {

    private Preview() {}

    private static final Pattern META = Pattern.compile("(?is)<meta\\s[^>]*>");
    /**
     * Group 3 holds a double-quoted value and group 4 a single-quoted one; unquoted attribute
     * values are not matched here.
     */
    private static final Pattern ATTR = Pattern.compile("(?is)(property|name|content)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
    private static final Pattern LINK = Pattern.compile("(?is)<link\\s[^>]*>");
    /**
     * Unlike ATTR, this also takes unquoted values in group 4. The leading whitespace means names
     * like data-href do not match as href.
     */
    private static final Pattern LINK_ATTR = Pattern.compile("(?is)\\s(rel|href)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    /** The charset named in a Content-Type header or a meta tag, in group 1. */
    private static final Pattern CHARSET = Pattern.compile("(?i)charset\\s*=\\s*[\"']?([a-z0-9][\\w.:+-]*)");
    /**
     * Lazy and case-insensitive across newlines, so only the text of the first title element is
     * taken.
     */
    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");

    /**
     * Html.fromHtml decodes entities and drops tags, then whitespace runs collapse, e.g. "Tom
     * &amp;\n  Jerry" becomes "Tom & Jerry".
     */
    private static String clean(String s) {
        return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("\\s+", " ").trim();
    }

    private static String cut(String s, int n) {
        // A cut string is exactly n chars long: a 250-char title with n = 200 keeps 199 chars plus
        // the ellipsis.
        return s.length() > n ? s.substring(0, n - 1) + "…" : s;
    }

    /** Ответ fetch: тело, тип и итоговый адрес (после редиректов) — для сборки ссылок. */
    private static final class Response {
        byte[] body;
        String type;
        /**
         * Final address after redirects; make uses it as the base for relative image links and for
         * the host fallback title.
         */
        URL url;
    }

    /**
     * Follows a redirect from http to https, which HttpURLConnection leaves to its caller; returns
     * null on any other status than 200 and lets I/O exceptions propagate to the caller.
     * The limit is checked only after a chunk is written, so the body can reach limit - 1 + 16384
     * bytes.
     */
    private static Response fetch(String raw, int limit) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(raw).openConnection();
        c.setConnectTimeout(6000);
        c.setReadTimeout(7000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/130 Mobile Safari/537.36 CordoPreview");
        c.setRequestProperty("Accept-Language", "ru,en;q=0.8");
        try {
            String to = c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : null;
            URL next = to != null ? new URL(c.getURL(), to) : null;
            if (next != null && "http".equals(c.getURL().getProtocol()) && "https".equals(next.getProtocol()))
                return fetch(next.toString(), limit);
            if (c.getResponseCode() != 200) return null;
            Response r = new Response();
            // Lowercased so make's "html" check ignores case; a missing header becomes "", which
            // make rejects.
            r.type = c.getContentType() == null ? "" : c.getContentType().toLowerCase();
            r.url = c.getURL();
            try (InputStream in = c.getInputStream()) {
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                byte[] b = new byte[16384];
                int total = 0;
                for (int n; (n = in.read(b)) > 0 && total < limit; ) {
                    buf.write(b, 0, n); total += n;
                }
                r.body = buf.toByteArray();
            }
            return r;
        } finally { c.disconnect(); }
    }

    /** Превью одной ссылки; пустой объект, если ничего не нашли. */
    static JSONObject make(String raw) {
        JSONObject out = new JSONObject();
        try {
            // Only http and https go to the network; anything else returns the empty object. A
            // null raw throws here and the catch below also returns it empty.
            if (!(raw.startsWith("http://") || raw.startsWith("https://"))) return out;
            // Pages are capped at 768 KiB, so meta tags after that point are never seen.
            Response page = fetch(raw, 768 * 1024);
            if (page == null || !page.type.contains("html")) return out;

            // The charset named by Content-Type, else by a meta tag, else UTF-8.
            Matcher cs = CHARSET.matcher(page.type);
            if (!cs.find() && !(cs = CHARSET.matcher(new String(page.body, StandardCharsets.ISO_8859_1))).find()) cs = null;
            String html = new String(page.body, cs != null && Charset.isSupported(cs.group(1))
                    ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8);
            Map<String, String> meta = new HashMap<>();
            Matcher tag = META.matcher(html);
            // At most 200 meta tags are scanned. Inside one tag the last property/name and last
            // content win; across tags the first value for a key is kept, so of two og:title tags
            // the first one counts.
            for (int m = 0; m < 200 && tag.find(); m++) {
                Matcher attr = ATTR.matcher(tag.group());
                String key = null, val = null;
                while (attr.find()) {
                    String q = attr.group(3) != null ? attr.group(3) : attr.group(4);
                    // Keys are lowercased so "OG:Title" still matches the lowercase lookups below.
                    if (attr.group(1).toLowerCase().equals("content")) val = q;
                    else key = q.toLowerCase();
                }
                if (key != null && val != null && !meta.containsKey(key)) meta.put(key, clean(val));
            }
            // Title falls back from og:title to twitter:title, then the title element, then the
            // host.
            String title = first(meta, "og:title", "twitter:title");
            if (title.isEmpty()) {
                Matcher t = TITLE.matcher(html);
                if (t.find()) title = clean(t.group(1));
            }
            if (title.isEmpty()) title = page.url.getHost();
            // The original address is stored, not the redirected one.
            out.put("url", raw);
            out.put("title", cut(title, 200));
            out.put("desc", cut(first(meta, "og:description", "twitter:description", "description"), 300));
            out.put("site", cut(first(meta, "og:site_name"), 80));

            // Кандидаты на картинку: og → <link image_src> → apple-touch-icon/icon → /favicon.ico,
            // берём первую, которая реально скачалась.
            java.util.Set<String> imgs = new java.util.LinkedHashSet<>();
            // first gives "" when no image meta exists; empty candidates are skipped in the loop
            // below.
            imgs.add(first(meta, "og:image:secure_url", "og:image", "og:image:url",
                    "twitter:image", "twitter:image:src"));
            Matcher lm = LINK.matcher(html);
            String iconLink = "", imageSrc = "";
            // At most 128 link tags are read.
            for (int j = 0; j < 128 && lm.find(); j++) {
                Matcher a = LINK_ATTR.matcher(lm.group());
                String rel = "", href = "";
                while (a.find()) {
                    String q = a.group(2) != null ? a.group(2)
                            : (a.group(3) != null ? a.group(3) : a.group(4));
                    if (a.group(1).equalsIgnoreCase("rel")) rel = q; else href = clean(q);
                }
                if (href.isEmpty()) continue;
                // rel may hold several tokens, e.g. "shortcut icon". apple-touch-icon always
                // overwrites iconLink, while a plain icon only fills it when empty: icon a.png
                // followed by apple-touch-icon b.png gives b.png, and the reverse order also gives
                // b.png.
                for (String r : rel.split("\\s+")) {
                    if (r.equalsIgnoreCase("image_src") && imageSrc.isEmpty()) imageSrc = href;
                    if (r.equalsIgnoreCase("apple-touch-icon")
                            || (iconLink.isEmpty() && r.equalsIgnoreCase("icon"))) iconLink = href;
                }
            }
            imgs.add(imageSrc);
            imgs.add(iconLink);
            imgs.add("/favicon.ico");
            // Deduplication after resolving, so "/favicon.ico" and an absolute favicon address on
            // the same host are fetched only once.
            java.util.Set<String> seenImg = new java.util.HashSet<>();
            for (String c : imgs) {
                if (c.isEmpty()) continue;
                try {
                    String u = new URL(page.url, c).toString(); // относительные → абсолютные
                    if (!seenImg.add(u)) continue;
                    String t = thumb(u);
                    // The first candidate thumb accepts wins; if none does, the object has no
                    // "img" key.
                    if (t != null) { out.put("img", t); break; }
                } catch (java.net.MalformedURLException ignored) {
                }
            }
        } catch (Exception ignored) {
            // сеть/парсинг упали — отдаём что собрали
        }
        // Never null; on failure it holds the fields put before the exception.
        return out;
    }

    /**
     * Keys are tried in order and empty values are skipped; returns "" rather than null when
     * nothing fits.
     */
    private static String first(Map<String, String> m, String... keys) {
        for (String k : keys) { String v = m.get(k); if (v != null && !v.isEmpty()) return v; }
        return "";
    }

    /** Скачивает картинку и уменьшает её до ~160px, возвращая data:-строку.
     *  То, что BitmapFactory не декодирует (например SVG), даёт null. */
    private static String thumb(String img) {
        try {
            // Also admits https; data: and other schemes give null.
            if (!img.startsWith("http")) return null;
            // Images are capped at 4 MiB.
            Response p = fetch(img, 4 << 20);
            if (p == null) return null;
            // Небольшую .ico берём как есть; решаем по сигнатуре заголовка ICO: 00 00 01 00.
            if (p.body.length >= 6 && p.body.length < 56000 && p.body[0] == 0 && p.body[1] == 0
                    && p.body[2] == 1 && p.body[3] == 0) {
                // Icon bytes go out unchanged, without decoding or scaling.
                return "data:image/x-icon;base64," + android.util.Base64.encodeToString(p.body, android.util.Base64.NO_WRAP);
            }
            // Два прохода: сначала только размеры, затем декод с inSampleSize,
            // чтобы не держать в памяти полный кадр большой картинки.
            android.graphics.BitmapFactory.Options bo = new android.graphics.BitmapFactory.Options();
            bo.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeByteArray(p.body, 0, p.body.length, bo);
            // A failed bounds decode leaves the dimensions non-positive, so undecodable data and
            // images under 16 px both end here.
            if (bo.outWidth < 16 || bo.outHeight < 16) return null;
            // Sample doubles while the halved long side stays at least 160: 1200x800 goes 1 → 2 →
            // 4, since 1200/8 = 150 stops it, decoding about 300x200.
            int sample = 1;
            while (Math.max(bo.outWidth, bo.outHeight) / (sample * 2) >= 160) sample *= 2;
            android.graphics.BitmapFactory.Options bo2 = new android.graphics.BitmapFactory.Options();
            bo2.inSampleSize = sample;
            android.graphics.Bitmap src = android.graphics.BitmapFactory.decodeByteArray(
                    p.body, 0, p.body.length, bo2);
            if (src == null) return null;
            // s never exceeds 1, so small images are not enlarged; for 300x200, s = 160/300 gives
            // 160x107.
            float s = Math.min(1f, 160f / Math.max(src.getWidth(), src.getHeight()));
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createScaledBitmap(src,
                    Math.max(1, Math.round(src.getWidth() * s)),
                    Math.max(1, Math.round(src.getHeight() * s)), true);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // Re-encoded as JPEG at quality 72 whatever the source format was.
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 72, out);
            return "data:image/jpeg;base64,"
                    + android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP);
        } catch (Exception e) { return null; }
    }

}
