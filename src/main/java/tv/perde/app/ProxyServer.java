/*
 * Runs a loopback-only HTTP server that serves bundled app files, reports what a remote media
 * address returns, and relays remote streams to the local client. HLS playlists are rewritten on
 * the fly so that every segment and key address points back at the local /proxy route and carries
 * the ua, ref and origin parameters along. bindLocalPort opens the socket and starts the accept
 * thread. handleProbe, handleStream and serveAsset each take a parsed request and write one
 * complete response ending in Connection: close. Every upstream fetch goes through
 * openWithRedirects, and its failures are mapped by toErrorResult. Shared state is the per-URL
 * connections map, the lazily built SSL socket factory (guarded by this object's monitor), and the
 * port recorded at bind time.
 */
package tv.perde.app;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Yerel (127.0.0.1) HTTP sunucusu: uygulama dosyalarını sunar, medya akışlarını
 * kaynak sunucudan aktarır ve HLS listelerindeki adresleri proxy'ye yönlendirir.
 */
public final class ProxyServer {

    public static final Charset utf8 = Charset.forName("UTF-8");
    /**
     * Latin-1 maps each char to one byte, so the request head can be parsed byte for byte and
     * status lines and headers can be written the same way. A header char outside Latin-1 is
     * written as '?'. Bodies, JSON and playlist text use utf8 instead.
     */
    public static final Charset latin1 = Charset.forName("ISO-8859-1");
    /**
     * Group 1 is the quoted value of an HLS URI attribute. For
     * #EXT-X-KEY:METHOD=AES-128,URI="k.key" it is k.key. A value ends at the first closing quote.
     */
    public static final Pattern uriAttribute = Pattern.compile("URI=\"([^\"]*)\"");
    /**
     * Looked up by serveAsset with the lowercase file extension. An extension that is not listed
     * is served as application/octet-stream.
     */
    public static final HashMap<String, String> webMimeTypes = new HashMap<String, String>();
    /**
     * Looked up by handleStream with the extension of the final URL after redirects. An upstream
     * Content-Type that starts with video/ or audio/, or contains mpegurl, still takes precedence
     * over this table.
     */
    public static final HashMap<String, String> mediaMimeTypes = new HashMap<String, String>();
    /**
     * One shared instance, installed on an HTTPS connection only while insecure is set.
     */
    public static final AcceptAllHostnameVerifier hostnameVerifier;

    // ── paylaşımlı durum ──
    public volatile ValueHolder preferences;
    /**
     * Stays null until bindLocalPort binds successfully. bindLocalPort uses null to decide whether
     * every port in the range failed, so it relies on this being null when it is called.
     */
    public volatile ServerSocket serverSocket;
    /**
     * Holds the bound port, and 0 before binding. isSelfUrl compares upstream ports against it to
     * stop requests that would loop back to this server.
     */
    public int port;
    /**
     * Built once, on the first HTTPS hop made while insecure is set, and then reused for all later
     * such connections. If the TLS context cannot be set up, the platform default factory is
     * stored instead.
     */
    public SSLSocketFactory sslSocketFactory;
    public volatile String token;

    /** URL başına açık akış bağlantıları; aynı URL yeniden istenince eskisi kapatılır. */
    public final ConcurrentHashMap<String, HttpURLConnection> connections =
            new ConcurrentHashMap<String, HttpURLConnection>();

    public final ValueHolder assets;
    public final String platform;
    /**
     * Read again on every hop in openWithRedirects, so a change from another thread applies to the
     * next connection opened. describeJson reports its current value.
     */
    public volatile boolean insecure;
    /**
     * A cached pool, which creates threads on demand and reuses idle ones. Its threads come from
     * DaemonThreadFactory.
     */
    public final ExecutorService threadPool;
    public final RequestRouter router;

    static {
        webMimeTypes.put("html", "text/html; charset=utf-8");
        webMimeTypes.put("js", "text/javascript; charset=utf-8");
        webMimeTypes.put("css", "text/css; charset=utf-8");
        webMimeTypes.put("svg", "image/svg+xml");
        webMimeTypes.put("png", "image/png");
        webMimeTypes.put("jpg", "image/jpeg");
        webMimeTypes.put("ico", "image/x-icon");
        webMimeTypes.put("woff", "font/woff");
        webMimeTypes.put("woff2", "font/woff2");
        webMimeTypes.put("json", "application/json; charset=utf-8");
        webMimeTypes.put("txt", "text/plain; charset=utf-8");
        webMimeTypes.put("webmanifest", "application/manifest+json");
        mediaMimeTypes.put("ts", "video/mp2t");
        mediaMimeTypes.put("m2ts", "video/mp2t");
        mediaMimeTypes.put("mp4", "video/mp4");
        mediaMimeTypes.put("m4v", "video/mp4");
        mediaMimeTypes.put("m4s", "video/iso.segment");
        mediaMimeTypes.put("mkv", "video/x-matroska");
        mediaMimeTypes.put("webm", "video/webm");
        mediaMimeTypes.put("mp3", "audio/mpeg");
        mediaMimeTypes.put("aac", "audio/aac");
        mediaMimeTypes.put("m3u8", "application/vnd.apple.mpegurl");
        mediaMimeTypes.put("vtt", "text/vtt");
        mediaMimeTypes.put("flv", "video/x-flv");
        hostnameVerifier = new AcceptAllHostnameVerifier();
    }

    /**
     * Opens no socket; bindLocalPort must be called before any request can arrive.
     */
    public ProxyServer(ValueHolder assets, boolean insecure) {
        this.assets = assets;
        this.platform = "android";
        this.insecure = insecure;
        DaemonThreadFactory factory = new DaemonThreadFactory();
        factory.kind = 0;
        this.threadPool = Executors.newCachedThreadPool(factory);
        // The router is given a reference to this server.
        this.router = new RequestRouter(this);
    }

    /** Kontrol karakterlerini atar; en fazla 512 karakter alır. */
    public static String stripControlChars(String s) {
        StringBuilder sb = new StringBuilder();
        // Stops as soon as 512 chars have been kept. After the final trim the result can be
        // shorter than that.
        for (int i = 0; i < s.length() && sb.length() < 512; i++) {
            char c = s.charAt(i);
            // Tab, CR and LF are dropped like the other control chars, not replaced by spaces, so
            // "a\tb" becomes "ab".
            if (c < 32 || c == 127) continue;
            sb.append(c);
        }
        return sb.toString().trim();
    }

    /**
     * Header değerini yazdırılabilir ASCII'ye indirger: Türkçe harfler karşılıklarına
     * çevrilir (ğ→g, ü→u...), diğer harflerin aksanı kırpılır, ASCII dışı kalanlar atılır.
     */
    public static String toAscii(String s) {
        // Worked example: "Çağrı/1.0" becomes "Cagri/1.0". An accented letter such as é decomposes
        // under NFD to e plus a combining mark, and the e is kept. A non-letter such as € is
        // dropped.
        s = stripControlChars(s);
        final String TR_FROM = "çÇğĞıİöÖşŞüÜ";
        final String TR_TO   = "cCgGiIoOsSuU";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // TR_FROM and TR_TO have the same length and are aligned, so the index found in one
            // picks the replacement in the other.
            int t = TR_FROM.indexOf(ch);
            if (t >= 0) ch = TR_TO.charAt(t);
            if (ch >= 32 && ch < 0x7F) { sb.append(ch); continue; }
            if (Character.isLetter(ch)) {
                String dec = Normalizer.normalize(String.valueOf(ch), Normalizer.Form.NFD);
                // The first char of the NFD form is the base letter. It is kept only if that base
                // is printable ASCII, so letters from scripts without an ASCII base disappear. An
                // empty decomposition falls back to '?'.
                char base = dec.isEmpty() ? '?' : dec.charAt(0);
                if (base >= 32 && base < 0x7F) sb.append(base);
            }
        }
        // Trimmed again because dropping chars can leave spaces at either end.
        return sb.toString().trim();
    }

    /**
     * Header değerini güvenli hâle getirir: ASCII karakterler olduğu gibi kalır,
     * diğerleri (ç ğ ı ö ş ü vs.) UTF-8'e çevrilip %XX olarak kaçırılır.
     */
    public static String encodeNonAscii(String s) {
        s = stripControlChars(s);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Printable ASCII, including '%' itself, passes through unchanged. Worked example:
            // "Şu" becomes "%C5%9Eu", because Ş is the two UTF-8 bytes C5 9E.
            if (ch < 0x7F) { sb.append(ch); continue; }
            // vekil çifti (surrogate pair) varsa iki karakter birlikte kodlanır
            int end = (Character.isHighSurrogate(ch) && i + 1 < s.length()) ? i + 2 : i + 1;
            byte[] bytes = s.substring(i, end).getBytes(utf8);
            for (byte b : bytes) {
                sb.append('%').append(String.format(Locale.ROOT, "%02X", b & 0xFF));
            }
            // Moves the index to the last char consumed, so the loop's increment lands on the next
            // unprocessed char.
            i = end - 1;
        }
        return sb.toString();
    }

    // ── upstream başlık kurulumu (iki dala ortak) ─────────────────────────
    public static LinkedHashMap<String, String> buildUpstreamHeaders(Http.HttpRequest request, boolean ranged) {
        // LinkedHashMap keeps insertion order, and openWithRedirects sets the headers in that
        // order on every hop.
        LinkedHashMap<String, String> h = new LinkedHashMap<String, String>();
        String ua = toAscii(request.param("ua"));
        // The ua parameter is reduced to ASCII because it becomes a raw header value. When nothing
        // is left after cleaning, the fixed VLC user agent is sent, which is also the one
        // describeJson reports.
        h.put("User-Agent", ua.isEmpty() ? "VLC/3.0.21 LibVLC/3.0.21" : ua);
        h.put("Accept", "*/*");
        // Asks upstream for an uncompressed body. handleStream still decodes gzip or deflate if
        // the server sends it anyway.
        h.put("Accept-Encoding", "identity");
        // Referer and Origin are percent-encoded rather than reduced to ASCII, so non-ASCII parts
        // of an address keep their meaning.
        String ref = encodeNonAscii(request.param("ref"));
        if (!ref.isEmpty()) h.put("Referer", ref);
        String origin = encodeNonAscii(request.param("origin"));
        if (!origin.isEmpty()) h.put("Origin", origin);
        String range = request.header("range");
        // Only ranged calls forward the client's Range. handleStream passes true and handleProbe
        // passes false, so a probe always reads from the first byte.
        if (ranged && range != null) h.put("Range", toAscii(range));
        return h;
    }

    /**
     * Writes the status line and the given headers, then Connection: close and the blank line, so
     * every response ends its connection. No Content-Length is added here. Without one from the
     * caller, the body runs until the socket closes.
     */
    public static void writeStatusHeaders(OutputStream out, int status, String text, LinkedHashMap<String, String> headers) throws IOException {
        StringBuilder sb = new StringBuilder(256);
        sb.append("HTTP/1.1 ").append(status).append(' ').append(text).append("\r\n");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(latin1));
    }

    // ── hata çevirisi ──

    public static UpstreamResult toErrorResult(Exception error) {
        // String.valueOf turns a null message into the text "null". The checks run in order:
        // timeout first, then certificate problems, then any other SSL error.
        // SSLPeerUnverifiedException is itself an SSLException, so the certificate check must come
        // before the generic SSL case.
        String msg = String.valueOf(error.getMessage());
        if (error instanceof SocketTimeoutException) {
            return new UpstreamResult(504, "Upstream Timeout", "Kaynak sunucu zamanında yanıt vermedi.");
        }
        // Sertifika/güven hatası neden (cause) zincirinin herhangi bir halkasında aranır.
        boolean cert = error instanceof SSLPeerUnverifiedException;
        // Walks the cause chain until a link matches, the chain ends, or a cause refers to itself.
        // For example, an SSLException wrapping a CertificateException, or one whose lowercased
        // message contains "trust anchor", yields 502 SSL Certificate Error.
        for (Throwable c = error; !cert && c != null; c = c.getCause() != c ? c.getCause() : null) {
            cert = c instanceof java.security.cert.CertificateException
                    || c instanceof java.security.cert.CertPathValidatorException
                    || (c instanceof SSLException && (String.valueOf(c.getMessage()).toLowerCase(Locale.ROOT).contains("certpath") || String.valueOf(c.getMessage()).toLowerCase(Locale.ROOT).contains("certificate") || String.valueOf(c.getMessage()).toLowerCase(Locale.ROOT).contains("trust anchor") || String.valueOf(c.getMessage()).toLowerCase(Locale.ROOT).contains("chain validation") || String.valueOf(c.getMessage()).toLowerCase(Locale.ROOT).contains("hostname") || String.valueOf(c.getMessage()).toLowerCase(Locale.ROOT).contains("not verified")));
        }
        if (cert) return new UpstreamResult(502, "SSL Certificate Error", "Kaynağın SSL sertifikası doğrulanamadı. Ayarlar > Bağlantı bölümünden SSL doğrulamasını kapatmayı dene.");
        if (error instanceof SSLException) return new UpstreamResult(502, "SSL Error", "Kaynakla güvenli bağlantı kurulamadı (SSL).");
        if (error instanceof UnknownHostException) return new UpstreamResult(502, "DNS Lookup Failed", "Kaynak sunucunun adresi bulunamadı. Adresi ve internet bağlantını kontrol et.");
        if (error instanceof ConnectException) return new UpstreamResult(502, "Connection Refused", "Kaynak sunucu bağlantıyı reddetti. Adres veya port yanlış olabilir.");
        // Only malformed addresses map to 400. openWithRedirects throws MalformedURLException for
        // non-http schemes and for redirects to this server, so both are reported as Invalid URL.
        if (error instanceof MalformedURLException) return new UpstreamResult(400, "Invalid URL", "Adres geçersiz.");
        // The upstream message is cut to 200 chars.
        return new UpstreamResult(502, "Upstream Error", "Kaynağa bağlanılamadı: " + (msg.length() > 200 ? msg.substring(0, 200) : msg));
    }

    /**
     * Copies the header only when upstream sent a non-empty value. For a repeated header,
     * HttpURLConnection returns the last value.
     */
    public static void copyHeader(HttpURLConnection connection, LinkedHashMap<String, String> headers, String name) {
        String value = connection.getHeaderField(name);
        if (value != null && !value.isEmpty()) {
            headers.put(name, value);
        }
    }

    /** İlk baytlara, Content-Type'a ve uzantıya bakarak akış türünü tahmin eder. */
    public static String detectMediaKind(byte[] data, int length, String contentType, String url) {
        // Byte signatures are checked first and win over Content-Type and extension. For example,
        // a body served as application/octet-stream with 0x47 at offsets 0 and 188 is reported as
        // "ts".
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        String ext = fileExtension(url);
        if (startsWithM3u8Header(data, length)) {
            return "hls";
        }
        // MPEG-TS: 188 baytlık paketler 0x47 senkron baytıyla başlar
        if (length > 188 && (data[0] & 0xFF) == 0x47 && (data[188] & 0xFF) == 0x47) {
            return "ts";
        }
        // MP4: 4. bayttan itibaren "ftyp"
        if (length >= 8 && data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p') {
            return "mp4";
        }
        // Matroska (EBML başlığı)
        if (length >= 4 && (data[0] & 0xFF) == 0x1A && (data[1] & 0xFF) == 0x45 && (data[2] & 0xFF) == 0xDF
                && (data[3] & 0xFF) == 0xA3) {
            return "mkv";
        }
        if (length >= 3 && data[0] == 'F' && data[1] == 'L' && data[2] == 'V') {
            return "flv";
        }
        // ID3 etiketi ya da MPEG ses çerçeve senkronu
        if ((length >= 3 && data[0] == 'I' && data[1] == 'D' && data[2] == '3')
                || (length > 1 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xE0) == 0xE0)) {
            return "audio";
        }
        // The type and extension checks run only when no byte signature matched.
        if (type.contains("mpegurl") || "m3u8".equals(ext)) {
            return "hls";
        }
        if (type.contains("mp2t") || "ts".equals(ext)) {
            return "ts";
        }
        // "audio/mp4" already matches here, so it is reported as "mp4" and never reaches the
        // audio/ check.
        if (type.contains("mp4")) {
            return "mp4";
        }
        if (type.startsWith("audio/")) {
            return "audio";
        }
        if (type.contains("flv")) {
            return "flv";
        }
        // Last resort: one leading 0x47 byte is weaker evidence than the two-packet check above.
        // It is tried only after every type hint has failed. A 100-byte body starting with 0x47
        // under an octet-stream type ends up here as "ts".
        if (length > 0 && (data[0] & 0xFF) == 0x47) {
            return "ts";
        }
        return "unknown";
    }

    /**
     * Reads only the URL path, so the query is ignored: a path ending in b.M3U8 with a query
     * containing x.mp4 gives "m3u8". Only the last path segment is examined. A segment without a
     * dot, or an unparseable URL, gives "".
     */
    public static String fileExtension(String url) {
        try {
            String path = new URL(url).getPath();
            int slash = path.lastIndexOf('/');
            if (slash >= 0) {
                path = path.substring(slash + 1);
            }
            int dot = path.lastIndexOf('.');
            if (dot >= 0) {
                return path.substring(dot + 1).toLowerCase(Locale.ROOT);
            }
        } catch (MalformedURLException ignored) {
        }
        return "";
    }

    /** Host başlığı yoksa ya da yerel adresi gösteriyorsa true döner. */
    public static boolean isLocalHostHeader(Http.HttpRequest request) {
        String host = request.header("host");
        if (host != null) {
            // Removes the port before comparing. "localhost:8080" becomes "localhost", and
            // "[::1]:8080" becomes "::1".
            String h = host.trim().toLowerCase(Locale.ROOT);
            if (h.startsWith("[")) {
                // Math.max(1, …) keeps the substring valid when there is no ']'. indexOf then
                // returns -1, the host becomes "", and the header is judged non-local.
                h = h.substring(1, Math.max(1, h.indexOf(']')));
            } else if (h.indexOf(':') >= 0) {
                h = h.substring(0, h.lastIndexOf(':'));
            }
            if (!"127.0.0.1".equals(h) && !"localhost".equals(h) && !"::1".equals(h)) {
                return false;
            }
        }
        return true;
    }

    /** UTF-8 BOM ve baştaki boşluklar atlandıktan sonra "#EXTM3U" ile başlıyor mu. */
    public static boolean startsWithM3u8Header(byte[] data, int length) {
        // Worked example: bytes EF BB BF 0A followed by #EXTM3U. The BOM moves start to 3, the
        // newline moves it to 4, and the seven bytes from there are compared case-sensitively.
        int start = 0;
        if (length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
            start = 3;
        }
        while (start < length) {
            byte b = data[start];
            if (b != ' ' && b != '\t' && b != '\r' && b != '\n') break;
            start++;
        }
        // Fewer than seven bytes left after skipping means the header cannot be complete in this
        // buffer.
        if (length - start < 7) {
            return false;
        }
        for (int i = 0; i < 7; i++) {
            if (data[start + i] != "#EXTM3U".charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** Playlist içindeki proxy adreslerine eklenecek ua/ref/origin parametreleri. */
    public static String buildForwardParams(Http.HttpRequest request) {
        // The result starts with '&' so proxifyUrl can append it directly after the url parameter.
        // Keys with empty values are omitted. For example, ua="VLC 3" gives "&ua=VLC%203".
        StringBuilder sb = new StringBuilder();
        String[] keys = {"ua", "ref", "origin"};
        for (String key : keys) {
            String value = request.param(key);
            if (!value.isEmpty()) {
                sb.append('&').append(key).append('=');
                try {
                    // URLEncoder writes a space as '+'. Replacing it with %20 sends spaces in the
                    // same form as the other escapes, while a literal '+' was already encoded as
                    // %2B.
                    value = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
                } catch (UnsupportedEncodingException ignored) {
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /** Göreli/mutlak adresi çözer; http(s) ise yerel /proxy adresine çevirir. */
    public static String proxifyUrl(String ref, String baseUrl, String forward) {
        // Worked example: base …/live/index.m3u8 and ref seg1.ts resolve to …/live/seg1.ts, which
        // becomes "/proxy?url=" plus that address percent-encoded, followed by the forward
        // parameters. The result is a path on this server, so the player fetches the segment
        // through the proxy.
        String trimmed = ref.trim();
        String absolute;
        try {
            absolute = new URL(new URL(baseUrl), trimmed).toString();
        } catch (MalformedURLException bad) {
            // A reference that cannot be resolved against the base is returned trimmed and
            // unchanged.
            return trimmed;
        }
        String lower = absolute.toLowerCase(Locale.ROOT);
        // For a resolved address with any other scheme, the trimmed reference is returned in its
        // written form, not the resolved one.
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            StringBuilder sb = new StringBuilder("/proxy?url=");
            try {
                absolute = URLEncoder.encode(absolute, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException ignored) {
            }
            trimmed = sb.append(absolute).append(forward).toString();
        }
        return trimmed;
    }

    public static String toJsonString(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(s.length() + 8);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '\t': sb.append("\\t"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                default:
                    if (ch < ' ') {
                        sb.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /** Akışı okur; toplam boyut sınırı aşınca okumayı bırakır. */
    public static byte[] readUpTo(InputStream in, int limit) throws IOException {
        // The limit is checked only after a whole chunk has been added, so up to limit + 16384
        // bytes can come back. Reaching the limit ends reading without any error, and the data so
        // far is returned.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(16384);
        byte[] chunk = new byte[16384];
        int read;
        while ((read = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, read);
            if (buffer.size() > limit) break;
        }
        return buffer.toByteArray();
    }

    /**
     * Reads a POST body of Content-Length bytes. Null when it is over 8 MiB (413 is answered) or
     * the stream ends early (no reply).
     */
    public static byte[] readBody(Http.HttpRequest req, InputStream in, OutputStream out) throws IOException {
        // Stays -1 when the header is missing or not a number. The body is then empty and nothing
        // is read.
        int length = -1;
        try {
            String header = req.header("content-length");
            if (header != null) {
                // A negative value such as "-5" parses without error and, like a missing header,
                // yields an empty body.
                length = Integer.parseInt(header.trim());
            }
        } catch (NumberFormatException ignored) {
            // Bad length: handled as an empty body.
        }
        // Bodies over 8 MiB (8388608 bytes) get 413 and are not read.
        if (length > 8388608) {
            // The 413 reply has already been written when null is returned, so the caller must not
            // write a second response.
            writeJson(out, 413, "Payload Too Large", "{\"ok\":false,\"error\":\"Veri çok büyük.\"}");
            return null;
        }
        byte[] body = length > 0 ? new byte[length] : new byte[0];
        // read can return fewer bytes than asked, so this loops until length bytes are in. An
        // early end of stream drops the request with no reply.
        for (int total = 0, got; total < length; total += got) {
            got = in.read(body, total, length - total);
            if (got < 0) {
                return null;
            }
        }
        return body;
    }

    // ── http ayrıştırıcı + yanıt yardımcıları ───────────────────────────────────

    /** İstek satırı ve başlıkları okur; bozuk ya da 64 KiB'den uzun istekte null döner. */
    public static Http.HttpRequest parseRequest(BufferedInputStream in) throws IOException {
        // Reads one byte at a time, which is why a buffered stream is required. Stopping right
        // after the blank line leaves any body unread on the stream, which is where readBody
        // starts.
        ByteArrayOutputStream raw = new ByteArrayOutputStream(1024);
        // state: art arda görülen "\r\n\r\n" baytlarının sayısı
        int state = 0;
        do {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            raw.write(b);
            // The cap is checked after every byte, so the 65537th byte ends parsing with null.
            if (raw.size() > 65536) {
                return null;
            }
            if (b == '\r') {
                // Counts the terminator: CR moves 0→1 and 2→3, LF moves 1→2 and 3→4. A CR in any
                // other state restarts at 1, so "\r\r\n\r\n" still ends the head. Bare LF line
                // endings never reach 4, so such a request runs until end of stream or the size
                // cap and gets null.
                state = (state == 0 || state == 2) ? state + 1 : 1;
            } else if (b == '\n' && (state == 1 || state == 3)) {
                state++;
            } else {
                state = 0;
            }
        } while (state != 4);
        // Latin-1 keeps one char per byte. split drops trailing empty strings, so the blank line
        // adds no entry.
        String[] lines = new String(raw.toByteArray(), latin1).split("\r\n");
        // The request line is split on single spaces, and only the method and target are used; the
        // HTTP version is ignored.
        String[] requestLine = lines[0].split(" ");
        if (requestLine.length < 2) {
            return null;
        }
        Http.HttpRequest request = new Http.HttpRequest();
        request.headers = new HashMap<String, String>();
        request.query = new HashMap<String, String>();
        request.method = requestLine[0].toUpperCase(Locale.ROOT);
        String target = requestLine[1];
        int question = target.indexOf('?');
        request.path = question >= 0 ? target.substring(0, question) : target;
        String queryString = question >= 0 ? target.substring(question + 1) : "";
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                // Header names are lowercased and trimmed. Lines without a colon, or starting with
                // one, are skipped. When a header repeats, the later line wins.
                request.headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        lines[i].substring(colon + 1).trim());
            }
        }
        // A key without '=' gets the value "". Decoding turns '+' into a space and %XX into UTF-8
        // chars. If a pair has a malformed escape, it is stored undecoded. A repeated key keeps
        // its last value.
        for (String pair : queryString.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                request.query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException bad) {
                request.query.put(key, value);
            }
        }
        return request;
    }

    /** Kaynağın durum metnini yazdırılabilir ASCII ile, en fazla 60 karakter olarak döner. */
    public static String getSafeResponseMessage(HttpURLConnection connection) {
        // The result becomes a status-line reason phrase in handleStream. Keeping only printable
        // ASCII means no CR or LF can reach the written head. An IOException, a null message, or
        // nothing printable gives "Upstream HTTP Error".
        String message = null;
        try {
            message = connection.getResponseMessage();
        } catch (IOException ignored) {
        }
        if (message == null) {
            message = "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < message.length() && sb.length() < 60; i++) {
            char ch = message.charAt(i);
            if (ch >= ' ' && ch < 0x7F) {
                sb.append(ch);
            }
        }
        return sb.length() > 0 ? sb.toString() : "Upstream HTTP Error";
    }

    /** Playlist satırını proxy'ye yönlendirir; boş satırda null döner. */
    public static String rewritePlaylistLine(String line, String baseUrl, String forward) {
        // Every kept line is trimmed. Blank lines return null, and the caller drops them.
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Tag and comment lines are kept. Only their URI="…" attributes are rewritten, each one
        // separately.
        if (trimmed.startsWith("#")) {
            if (trimmed.contains("URI=\"")) {
                Matcher matcher = uriAttribute.matcher(trimmed);
                StringBuffer sb = new StringBuffer();
                while (matcher.find()) {
                    // quoteReplacement escapes '$' and '\' in the new address, which
                    // appendReplacement would otherwise read as group references.
                    matcher.appendReplacement(sb,
                            Matcher.quoteReplacement("URI=\"" + proxifyUrl(matcher.group(1), baseUrl, forward) + "\""));
                }
                matcher.appendTail(sb);
                trimmed = sb.toString();
            }
            return trimmed;
        }
        // Any other non-empty line is a media or variant address and is rewritten as a whole.
        return proxifyUrl(trimmed, baseUrl, forward);
    }

    /** İstek aynı kökenden (ya da doğrudan) mı geliyor; Origin varsa Host ile eşleşmeli. */
    public static boolean isSameOriginRequest(Http.HttpRequest request) {
        // A Sec-Fetch-Site of same-site or cross-site is rejected. A missing header, "same-origin"
        // or "none" passes.
        String site = request.header("sec-fetch-site");
        if (site != null && !"same-origin".equals(site) && !"none".equals(site)) {
            return false;
        }
        String origin = request.header("origin");
        // The literal Origin "null" is treated like a missing Origin.
        if (origin != null && !"null".equals(origin)) {
            String host = request.header("host");
            try {
                URL url = new URL(origin);
                String originHost = url.getPort() >= 0 ? url.getHost() + ":" + url.getPort() : url.getHost();
                if (host == null) {
                    return false;
                }
                if (!originHost.equalsIgnoreCase(host)) {
                    return false;
                }
            } catch (MalformedURLException bad) {
                return false;
            }
        }
        return true;
    }

    /**
     * Content-Length is the encoded byte count. writeJson and writeText encode to UTF-8 first, so
     * for example "ğ" counts as two bytes.
     */
    public static void writeResponse(OutputStream out, int status, String text, String contentType, byte[] body) throws IOException {
        LinkedHashMap<String, String> h = new LinkedHashMap<String, String>();
        h.put("Content-Type", contentType);
        h.put("Content-Length", String.valueOf(body.length));
        h.put("Cache-Control", "no-store");
        writeStatusHeaders(out, status, text, h);
        out.write(body);
        out.flush();
    }

    public static void writeJson(OutputStream out, int status, String text, String json) throws IOException {
        writeResponse(out, status, text, "application/json; charset=utf-8", json.getBytes(utf8));
    }

    public static void writeText(OutputStream out, int status, String text, String body) throws IOException {
        writeResponse(out, status, text, "text/plain; charset=utf-8", body.getBytes(utf8));
    }

    // ── yaşam döngüsü ─────────────────────────────────────────────────────

    /** Verilen aralıktaki ilk boş porta bağlanır, kabul iş parçacığını başlatır ve portu döner. */
    public final int bindLocalPort(int preferred, int range) {
        try {
            // Binds to loopback only, so the server accepts no connections from other hosts.
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            IOException lastError = null;
            // Tries ports preferred through preferred + range - 1; with preferred P and range 3,
            // that is P, P+1, P+2. A range of zero or less tries nothing and ends with the
            // no-free-port IOException.
            for (int p = preferred; p < preferred + range; p++) {
                ServerSocket socket = new ServerSocket();
                try {
                    // Address reuse must be set before bind so a port still held in TIME_WAIT can
                    // be bound again. 64 is the accept backlog.
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(loopback, p), 64);
                    serverSocket = socket;
                    port = p;
                    break;
                } catch (IOException err) {
                    lastError = err;
                    // Each failed socket is closed before the next port is tried, and the last
                    // error is kept for the final report.
                    try { socket.close(); } catch (IOException ignored) {}
                }
            }
            if (serverSocket == null) {
                throw lastError == null ? new IOException("Boş port bulunamadı") : lastError;
            }
            Thread acceptor = new Thread(new BackgroundTask(this, 2), "perde-accept");
            // As a daemon thread, the acceptor does not keep the process alive.
            acceptor.setDaemon(true);
            acceptor.start();
            return port;
        } catch (Throwable t) {
            // rethrow lets the checked IOException escape unchanged, even though this method
            // declares no checked exceptions.
            throw rethrow(t);
        }
    }

    /**
     * Accepts only a non-empty, parseable address with an http or https scheme (any letter case)
     * that does not point at this server's own port on a loopback host.
     */
    public final boolean isProxyableUrl(String raw) {
        if (raw.isEmpty()) return false;
        String lower = raw.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false;
        // Perde'nin kendi adresine proxy yasak
        try {
            return !isSelfUrl(new URL(raw));
        } catch (MalformedURLException bad) {
            return false;
        }
    }

    /**
     * Answers every outcome with HTTP 200 and an ok flag in the JSON body, so the client reads
     * failures from the body, not the status. The probe uses GET without Range and a 12-second
     * read timeout.
     */
    public final void handleProbe(Http.HttpRequest request, OutputStream out) throws IOException {
        String url = request.param("url");
        if (!isProxyableUrl(url)) {
            writeJson(out, 200, "OK", "{\"ok\":false,\"error\":\"Geçersiz adres.\"}");
            return;
        }
        UpstreamResult upstream;
        try {
            upstream = openWithRedirects(url, "GET",
                    buildUpstreamHeaders(request, false), 12000);
        } catch (IOException error) {
            UpstreamResult e = toErrorResult(error);
            // Failure JSON: status, reason (the error label) and error (the message stored in the
            // result's payload).
            writeJson(out, 200, "OK", "{\"ok\":false,\"status\":" + e.status + ",\"reason\":" + toJsonString(e.label)
                    + ",\"error\":" + toJsonString((String) e.payload) + "}");
            return;
        } catch (RuntimeException error) {
            UpstreamResult e = toErrorResult(error);
            writeJson(out, 200, "OK", "{\"ok\":false,\"status\":" + e.status + ",\"reason\":" + toJsonString(e.label)
                    + ",\"error\":" + toJsonString((String) e.payload) + "}");
            return;
        }
        // On success, the result's payload is the open connection and its label is the final URL
        // after redirects.
        HttpURLConnection connection = (HttpURLConnection) upstream.payload;
        try {
            // An upstream error status is reported with ok false and that status, without a reason
            // field.
            if (upstream.status >= 400) {
                writeJson(out, 200, "OK", "{\"ok\":false,\"status\":" + upstream.status
                        + ",\"error\":" + toJsonString("Kaynak sunucu HTTP " + upstream.status + " döndürdü.") + "}");
                return;
            }
            byte[] sniff = new byte[2048];
            int sniffed = 0;
            InputStream stream = connection.getInputStream();
            try {
                // Reads up to 2048 bytes, stopping at end of stream. It also stops as soon as a
                // playlist header is recognized, so a slow stream is not waited on once its kind
                // is known. Recognizing TS needs at least 189 bytes.
                while (sniffed < sniff.length) {
                    int read = stream.read(sniff, sniffed, sniff.length - sniffed);
                    if (read < 0) break;
                    sniffed += read;
                    if (startsWithM3u8Header(sniff, sniffed)) break; // başlık tamam
                }
            } finally {
                try { stream.close(); } catch (IOException ignored) {}
            }
            String contentType = connection.getHeaderField("Content-Type");
            // detectMediaKind gets the final URL, so its extension fallback uses the address after
            // redirects.
            writeJson(out, 200, "OK", "{\"ok\":true,\"status\":" + upstream.status
                    + ",\"contentType\":" + toJsonString(contentType == null ? "" : contentType)
                    + ",\"finalUrl\":" + toJsonString(upstream.label)
                    + ",\"kind\":" + toJsonString(detectMediaKind(sniff, sniffed, contentType, upstream.label)) + "}");
        } catch (IOException error) {
            UpstreamResult e = toErrorResult(error);
            writeJson(out, 200, "OK", "{\"ok\":false,\"status\":" + e.status + ",\"reason\":" + toJsonString(e.label)
                    + ",\"error\":" + toJsonString((String) e.payload) + "}");
        } finally {
            // Disconnects in finally, whatever path was taken after the connection opened.
            connection.disconnect();
        }
    }

    // ── ham akış (/proxy) ──────────────────

    /** HLS playlist'leri satır satır yeniden yazılır; TS/MP4 bayt bayt aktarılır. */
    public final void handleStream(Http.HttpRequest request, OutputStream out, boolean headersOnly) throws IOException {
        String url = request.param("url");
        if (!isProxyableUrl(url)) {
            writeJson(out, 400, "Invalid URL", "{\"error\":\"Geçersiz adres.\"}");
            return;
        }
        // Only GET requests touch the map. Disconnecting an earlier connection for the same URL
        // ends that older transfer when a player asks for the same address again.
        if (!headersOnly) {
            HttpURLConnection prev = connections.remove(url);
            if (prev != null) {
                try { prev.disconnect(); } catch (RuntimeException ignored) {}
            }
        }
        // mode=raw turns off playlist rewriting. gunzip=1 turns on gzip detection from the first
        // bytes when upstream declares no encoding.
        boolean raw = "raw".equals(request.param("mode"));
        boolean gunzip = "1".equals(request.param("gunzip"));
        UpstreamResult upstream;
        try {
            // HEAD is sent upstream for headersOnly requests. Range is forwarded, and the read
            // timeout is 30 seconds.
            upstream = openWithRedirects(url, headersOnly ? "HEAD" : "GET",
                    buildUpstreamHeaders(request, true), 30000);
        } catch (IOException error) {
            UpstreamResult e = toErrorResult(error);
            writeJson(out, e.status, e.label, "{\"error\":" + toJsonString((String) e.payload) + "}");
            return;
        } catch (RuntimeException error) {
            UpstreamResult e = toErrorResult(error);
            writeJson(out, e.status, e.label, "{\"error\":" + toJsonString((String) e.payload) + "}");
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) upstream.payload;
        // Registered so that a later request for the same URL can cancel this transfer.
        if (!headersOnly) connections.put(url, connection);
        InputStream in = null;
        try {
            int status = upstream.status;

            // Reads at most one 2048-byte chunk of the error body and discards it. The upstream
            // status and its cleaned reason text become this response's status line.
            if (status >= 400) {
                // hata gövdesinden bir parça okunur
                InputStream es = connection.getErrorStream();
                if (es != null) {
                    try {
                        es.read(new byte[2048]);
                    } catch (IOException ignored) {
                    } finally {
                        es.close();
                    }
                }
                writeJson(out, status, getSafeResponseMessage(connection),
                        "{\"error\":" + toJsonString("Kaynak sunucu HTTP " + status + " döndürdü.") + ",\"status\":" + status + "}");
                return;
            }

            String contentType = connection.getHeaderField("Content-Type");
            String upstreamEnc = connection.getHeaderField("Content-Encoding");
            String forcedType = mediaMimeTypes.get(fileExtension(upstream.label));

            // HEAD replies copy four headers and always use the reason text "OK", even when the
            // status is 206.
            if (headersOnly) {
                LinkedHashMap<String, String> h = new LinkedHashMap<String, String>();
                copyHeader(connection, h, "Content-Type");
                copyHeader(connection, h, "Content-Length");
                copyHeader(connection, h, "Content-Range");
                copyHeader(connection, h, "Accept-Ranges");
                writeStatusHeaders(out, status, "OK", h);
                out.flush();
                return;
            }

            BufferedInputStream buffered = new BufferedInputStream(connection.getInputStream(), 65536);
            // Content-Encoding çözülmesi
            boolean decompressed;
            String enc = upstreamEnc == null ? "" : upstreamEnc.toLowerCase(Locale.ROOT);
            // A declared Content-Encoding takes precedence over the gunzip flag.
            if (enc.contains("gzip")) {
                in = new GZIPInputStream(buffered, 65536);
                decompressed = true;
            } else if (enc.contains("deflate")) {
                in = new InflaterInputStream(buffered);
                decompressed = true;
            } else if (gunzip) {
                // gzip sihirli baytları (1F 8B) varsa açılır
                buffered.mark(4);
                int m1 = buffered.read();
                int m2 = buffered.read();
                buffered.reset();
                if (m1 == 0x1f && m2 == 0x8b) {
                    in = new GZIPInputStream(buffered, 65536);
                    decompressed = true;
                } else {
                    in = buffered;
                    decompressed = false;
                }
            } else {
                in = buffered;
                decompressed = false;
            }

            // M3U8 mi yoksa ham TS/MP4 mı karar ver
            byte[] head = new byte[64];
            int headLen = 0;
            // Blocks until 64 bytes have arrived or the stream ends. These bytes decide between
            // playlist and binary handling, and are then replayed ahead of the rest.
            while (headLen < head.length) {
                int read = in.read(head, headLen, head.length - headLen);
                if (read < 0) break;
                headLen += read;
            }

            // A playlist is detected from the content, not from Content-Type. The reply is always
            // 200 without Content-Length, because the rewritten length is unknown; the closed
            // connection ends the body.
            if (!raw && startsWithM3u8Header(head, headLen)) {
                LinkedHashMap<String, String> h = new LinkedHashMap<String, String>();
                h.put("Content-Type", "application/vnd.apple.mpegurl");
                h.put("Cache-Control", "no-store");
                writeStatusHeaders(out, 200, "OK", h);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new SequenceInputStream(new ByteArrayInputStream(head, 0, headLen), in), utf8), 16384);
                OutputStream body = new BufferedOutputStream(out, 16384);
                String baseUrl = upstream.label;
                String forward = buildForwardParams(request);
                long consumed = 0;
                String line;
                // Counts chars plus one per line and stops after 16777216. Lines beyond that are
                // not sent.
                while (consumed < 16777216L && (line = reader.readLine()) != null) {
                    consumed += line.length() + 1;
                    // Every line resolves against the final URL after redirects, so relative
                    // segment paths point to the redirected location. Output lines always end with
                    // "\n".
                    String rewritten = rewritePlaylistLine(line, baseUrl, forward);
                    if (rewritten != null) {
                        body.write(rewritten.getBytes(utf8));
                        body.write('\n');
                    }
                }
                body.flush();
                return;
            }

            // ikilik akış
            LinkedHashMap<String, String> h = new LinkedHashMap<String, String>();
            // Picks the Content-Type to send. If the final URL ends in .ts and upstream says
            // application/octet-stream, video/mp2t is sent. If upstream says video/…, audio/… or
            // contains mpegurl, its own type is kept. With no extension match, upstream's type is
            // used, and no Content-Type is sent if upstream had none.
            String type = forcedType;
            if (type != null) {
                String lowerType = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
                if (lowerType.startsWith("video/") || lowerType.startsWith("audio/") || lowerType.contains("mpegurl")) {
                    type = contentType;
                }
            } else {
                type = contentType;
            }
            if (type != null) h.put("Content-Type", type);
            // After decompression, upstream's length and range values no longer describe the body.
            // They are omitted, and the body then ends when the connection closes.
            if (!decompressed) {
                copyHeader(connection, h, "Content-Length");
                copyHeader(connection, h, "Content-Range");
                copyHeader(connection, h, "Accept-Ranges");
            }
            copyHeader(connection, h, "Last-Modified");
            copyHeader(connection, h, "ETag");
            h.put("Cache-Control", "no-store");
            // Upstream's status, such as 206 for a ranged request, is forwarded with a fixed
            // reason text.
            writeStatusHeaders(out, status, status == 206 ? "Partial Content" : "OK", h);
            // The head bytes were already taken from the stream, so they must be written before
            // the copy loop.
            if (headLen > 0) out.write(head, 0, headLen);
            byte[] chunk = new byte[65536];
            int read;
            while ((read = in.read(chunk)) > 0) out.write(chunk, 0, read);
            out.flush();
        } catch (SocketTimeoutException timeout) {
            // kaynak zaman aşımına uğradı; akış sessizce kapatılır
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignored) {}
            }
            if (headersOnly) {
                connection.disconnect();
            } else {
                // yalnızca bu bağlantı hâlâ kayıtlıysa haritadan çıkarılır
                connections.remove(url, connection);
                connection.disconnect();
            }
        }
    }

    // ── yollar ────────────────────────────────────────────────────────────────

    /** Uygulama bilgisini JSON olarak döner. */
    public final String describeJson() {
        // All values are fixed except platform and insecure. insecure is read at call time.
        return "{\"app\":\"perde\""
                + ",\"version\":" + toJsonString("1.7.0")
                + ",\"platform\":" + toJsonString(platform)
                + ",\"insecure\":" + insecure
                + ",\"lan\":false"
                + ",\"userAgent\":" + toJsonString("VLC/3.0.21 LibVLC/3.0.21")
                + ",\"settable\":true"
                + ",\"pair\":1}";
    }

    /** Perde'nin kendi portuna istek döngüsel olmasın. */
    public final boolean isSelfUrl(URL url) {
        // An address without a port uses the scheme default, 80 for http and 443 for https. Only a
        // match with the bound port counts, so a loopback address on a different port is allowed.
        int actualPort = url.getPort() >= 0 ? url.getPort() : url.getDefaultPort();
        if (actualPort != port) return false;
        String h = url.getHost().toLowerCase(Locale.ROOT);
        // URL.getHost returns IPv6 literals in brackets; they are removed before comparing. The
        // "127." prefix covers the whole 127.x.x.x block.
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
        return "localhost".equals(h) || h.startsWith("127.")
                || "::1".equals(h) || "0.0.0.0".equals(h)
                || "0:0:0:0:0:0:0:1".equals(h);
    }

    // ── istemci çekirdeği ─────────────────────────────────────────────────

    /** Yönlendirmeler elle izlenir (en fazla 10); insecure açıkken sertifika ve host adı doğrulaması atlanır. */
    public final UpstreamResult openWithRedirects(String startUrl, String method,
                                                  LinkedHashMap<String, String> headers, int readTimeout) throws IOException {
        String current = startUrl;
        // Opens at most 10 connections. For example, 3 redirects use 4 connections and return the
        // fourth, labelled with its URL. A tenth redirect ends the loop with "too many redirects".
        for (int i = 0; i < 10; i++) {
            URL url = new URL(current);
            String protocol = url.getProtocol().toLowerCase(Locale.ROOT);
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                throw new MalformedURLException("Desteklenmeyen adres");
            }
            // kendi adresimize yönlendirme döngü yaratır
            if (isSelfUrl(url)) {
                throw new MalformedURLException("Perde'nin kendi adresine yönlendirme");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The factory is built once under this object's monitor and then shared by all
            // threads.
            if (connection instanceof HttpsURLConnection && insecure) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                SSLSocketFactory factory;
                synchronized (this) {
                    if (sslSocketFactory == null) {
                        try {
                            TrustManager[] trustAll = new TrustManager[] { new TrustAllManager() };
                            SSLContext ctx = SSLContext.getInstance("TLS");
                            ctx.init(null, trustAll, new SecureRandom());
                            sslSocketFactory = ctx.getSocketFactory();
                        } catch (Exception e) {
                            sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                        }
                    }
                    factory = sslSocketFactory;
                }
                https.setSSLSocketFactory(factory);
                https.setHostnameVerifier(hostnameVerifier);
            }
            // Redirects are followed by hand so every target passes the scheme and self-address
            // checks again. HttpURLConnection would also not follow a switch between http and
            // https on its own.
            connection.setInstanceFollowRedirects(false);
            // The connect timeout is a fixed 15 seconds. The read timeout comes from the caller:
            // 12 seconds for a probe, 30 for a stream.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            // The same headers, including Referer, Origin and any Range, are sent on every hop.
            for (Map.Entry<String, String> e : headers.entrySet()) {
                connection.setRequestProperty(e.getKey(), e.getValue());
            }
            // getResponseCode sends the request and reads the status line.
            int status = connection.getResponseCode();
            // A 3xx other than 304 is followed when it has a Location header, resolved against the
            // current URL. A 3xx without one is returned as the result.
            if (status >= 300 && status < 400 && status != 304) {
                String location = connection.getHeaderField("Location");
                if (location != null && !location.isEmpty()) {
                    current = new URL(url, location).toString();
                    connection.disconnect();
                    continue;
                }
            }
            UpstreamResult r = new UpstreamResult();
            // The connection is returned open. The caller reads from it and must disconnect it.
            r.payload = connection; r.status = status; r.label = current;
            return r;
        }
        throw new IOException("Çok fazla yönlendirme");
    }

    /** Uygulama varlıklarından (assets) statik dosya sunar. */
    public final void serveAsset(String assetPath, OutputStream out, boolean headersOnly) throws IOException {
        String rel;
        try {
            // '+' is protected as %2B so it stays a literal plus instead of decoding to a space. A
            // malformed escape gives 404.
            rel = URLDecoder.decode(assetPath.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException bad) {
            writeText(out, 404, "Not Found", "Bulunamadı");
            return;
        }
        while (rel.startsWith("/")) rel = rel.substring(1);
        // Leading slashes are removed, so "/" and "" both serve index.html.
        if (rel.isEmpty()) rel = "index.html";
        // dizin geçişi denetimi
        if (rel.contains("..") || rel.indexOf(0) >= 0 || rel.contains("\\")) {
            writeText(out, 404, "Not Found", "Bulunamadı");
            return;
        }
        byte[] data;
        InputStream stream = null;
        try {
            stream = ((AssetManager) assets.value).open(rel);
            // The whole file is held in memory, up to the 32 MiB limit plus at most one 16 KiB
            // read chunk. Content-Length is taken from the bytes actually read.
            data = readUpTo(stream, 32 * 1024 * 1024);
        } catch (IOException missing) {
            writeText(out, 404, "Not Found", "Bulunamadı");
            return;
        } finally {
            if (stream != null) try { stream.close(); } catch (IOException ignored) {}
        }
        int dot = rel.lastIndexOf('.');
        String ext = dot >= 0 ? rel.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String contentType = webMimeTypes.get(ext);
        LinkedHashMap<String, String> h = new LinkedHashMap<String, String>();
        h.put("Content-Type", contentType == null ? "application/octet-stream" : contentType);
        h.put("Content-Length", String.valueOf(data.length));
        h.put("Cache-Control", "no-cache");
        // nosniff stops the browser from overriding the extension-based type, which may be
        // application/octet-stream.
        h.put("X-Content-Type-Options", "nosniff");
        h.put("Referrer-Policy", "no-referrer");
        writeStatusHeaders(out, 200, "OK", h);
        // A HEAD request gets the same headers, including Content-Length, but no body.
        if (!headersOnly) out.write(data);
        out.flush();
    }

    /** İşaretli istisnayı bildirmeden fırlatır. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // Generic casts are erased at run time, so t is thrown as is. The RuntimeException return
        // type lets callers write "throw rethrow(t)" and satisfy the compiler.
        throw (T) t;
    }
}
