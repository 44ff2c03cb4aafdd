/*
 * Fetches small JSON documents from fixed endpoints of one site, using either plain GET or form
 * POST. The constructor resolves the endpoints and validates the user agent; each public method
 * chooses an endpoint and size limit and calls request. request allows one connection at a time,
 * registered under lock, and checks it stays registered and within a 30-second overall deadline
 * between steps. It accepts only a 200 JSON response in strict UTF-8 of bounded size. close marks
 * the client closed and disconnects the active connection, which makes the next requireActive
 * check in the running request fail.
 */
package ke.co.eclass.mobile;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class MobileDirectoryClient implements AutoCloseable {
    /**
     * 256 KiB applies to the navigation document; the session and course calls use 64 KiB and 16
     * KiB.
     */
    private static final int MAX_BYTES = 256 * 1024;
    private static final int TIMEOUT_MS = 15_000;
    /**
     * 30 seconds for the whole request, while TIMEOUT_MS bounds each connect and each read.
     */
    private static final long REQUEST_NANOS = 30_000_000_000L;

    private final String endpoint;
    private final String sessionEndpoint;
    private final String courseActionEndpoint;
    private final String courseAlertEndpoint;
    private final String courseAlertSubmit;
    private final String userAgent;
    private final Object lock = new Object();
    /**
     * active and closed are only read or written while holding lock.
     */
    private HttpURLConnection active;
    private boolean closed;

    public MobileDirectoryClient(String siteUrl, String userAgent) {
        this.endpoint = NavigationPolicy.resolve(siteUrl, "wp-json/eclass-mobile/v1/navigation");
        this.sessionEndpoint = NavigationPolicy.resolve(siteUrl, "wp-admin/admin-ajax.php?action=eclass_mobile_session");
        this.courseActionEndpoint = NavigationPolicy.resolve(siteUrl,
                "wp-admin/admin-ajax.php?action=eclass_mobile_course_action&course_id=");
        this.courseAlertEndpoint = NavigationPolicy.resolve(siteUrl,
                "wp-admin/admin-ajax.php?action=eclass_mobile_course_alert&course_id=");
        this.courseAlertSubmit = NavigationPolicy.resolve(siteUrl,
                "wp-admin/admin-post.php");
        // Only the navigation endpoint is classified; the other URLs come from the same siteUrl.
        if (NavigationPolicy.classify(endpoint, siteUrl) != NavigationPolicy.Destination.INTERNAL) {
            throw new IllegalArgumentException("The course directory needs a trusted HTTPS site.");
        }
        // The user agent must be 1 to 1024 characters with no control characters, since it goes
        // straight into a header.
        if (userAgent == null || userAgent.isEmpty() || userAgent.length() > 1024) {
            throw new IllegalArgumentException("Invalid app user agent.");
        }
        for (int index = 0; index < userAgent.length(); index++) {
            if (Character.isISOControl(userAgent.charAt(index))) {
                throw new IllegalArgumentException("Invalid app user agent.");
            }
        }
        this.userAgent = userAgent;
    }

    public MobileDirectoryClient(String siteUrl) {
        this(siteUrl, "eClassAndroid/1.0");
    }

    public String load() throws IOException {
        // The navigation document is fetched without cookies; the other loaders send the WebView
        // cookies.
        return request(endpoint, MAX_BYTES, false);
    }

    public String loadSession() throws IOException {
        return request(sessionEndpoint, 64 * 1024, true);
    }

    public String loadCourseAction(long courseId) throws IOException {
        // The id is appended as plain decimal digits, so only positive values are allowed.
        if (courseId <= 0) throw new IllegalArgumentException("A course is required.");
        return request(courseActionEndpoint + courseId, 16 * 1024, true);
    }

    public String loadCourseAlert(long courseId) throws IOException {
        if (courseId <= 0) throw new IllegalArgumentException("A course is required.");
        return request(courseAlertEndpoint + courseId, 16 * 1024, true);
    }

    /**
     * Any bad input gives the same generic IOException; for example course 42 with cancel sends
     * action=eclass_course_alert&course_id=42&operation=cancel&_wpnonce= followed by the nonce.
     */
    public String changeCourseAlert(long courseId, String operation, String nonce) throws IOException {
        if (courseId <= 0 || !("subscribe".equals(operation)
                || "cancel".equals(operation))
                || nonce == null || !nonce.matches("[A-Za-z0-9]{10}")) {
            throw unavailable();
        }
        String body = "action=eclass_course_alert&course_id=" + courseId
                + "&operation=" + operation + "&_wpnonce="
                + URLEncoder.encode(nonce, StandardCharsets.UTF_8.name());
        return request(courseAlertSubmit, 16 * 1024, true,
                body.getBytes(StandardCharsets.UTF_8));
    }

    private String request(String requestUrl, int byteLimit, boolean sendCookies)
            throws IOException {
        return request(requestUrl, byteLimit, sendCookies, null);
    }

    /**
     * A second request while one is active fails at once instead of waiting.
     */
    String request(String requestUrl, int byteLimit, boolean sendCookies,
                           byte[] form) throws IOException {
        HttpURLConnection connection;
        synchronized (lock) {
            if (closed) throw unavailable();
            if (active != null) throw new IOException("The course directory is already refreshing.");
            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            active = connection;
        }
        long started = System.nanoTime();
        try {
            connection.setRequestMethod(form == null ? "GET" : "POST");
            // Redirects are not followed, so a 3xx answer fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", userAgent);
            // Without cookies the header is set to an empty string; the value sent is kept so the
            // jar can be compared after the response.
            String cookies = sendCookies ? currentCookies(requestUrl) : "";
            connection.setRequestProperty("Cookie", cookies);
            connection.setRequestProperty("Authorization", "");
            if (form != null) {
                requireActive(connection, started);
                connection.setDoOutput(true);
                // Fixed-length streaming sends exactly form.length bytes.
                connection.setFixedLengthStreamingMode(form.length);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(form);
                }
            }
            requireActive(connection, started);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw unavailable();
            requireActive(connection, started);
            if (!jsonContentType(connection.getContentType()))
                throw unavailable();
            String encoding = connection.getContentEncoding();
            if (encoding != null && !encoding.trim().isEmpty()
                    && !"identity".equalsIgnoreCase(encoding.trim()))
                throw unavailable();
            long declaredLength = connection.getContentLengthLong();
            // An unknown length arrives as -1 and is allowed; only a zero or too-large declared
            // length is rejected here.
            if (declaredLength > byteLimit || declaredLength == 0) throw unavailable();
            // The initial buffer is at most 16 KiB, whatever length the server declares.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(declaredLength > 0
                    ? (int) Math.min(declaredLength, 16 * 1024) : 4096);
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while (true) {
                    // Shrink the read timeout so the whole request stays within its overall deadline.
                    long elapsed = requireActive(connection, started);
                    long remainingMillis = (REQUEST_NANOS - elapsed) / 1_000_000L;
                    // Example: 22 s elapsed leaves 8000 ms, so the read timeout becomes 8000; 5 s
                    // elapsed leaves 25000, capped to 15000; under 1 ms left gives 1.
                    connection.setReadTimeout((int) Math.max(1, Math.min(TIMEOUT_MS, remainingMillis)));
                    read = input.read(buffer);
                    if (read < 0) {
                        break;
                    } else if (read == 0) {
                        continue;
                    } else if (read > byteLimit - bytes.size()) {
                        throw unavailable();
                    } else {
                        bytes.write(buffer, 0, read);
                    }
                }
            }
            requireActive(connection, started);
            // When a length was declared, the body must match it exactly.
            if (bytes.size() == 0
                    || (declaredLength >= 0 && bytes.size() != declaredLength))
                throw unavailable();
            String json;
            try {
                // REPORT makes bad bytes an error instead of replacement characters.
                json = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
            } catch (CharacterCodingException error) {
                throw unavailable();
            }
            if (json.trim().isEmpty()) throw unavailable();
            requireActive(connection, started);
            // A cookie jar that changed during the request makes the answer unusable.
            if (sendCookies && !cookies.equals(currentCookies(requestUrl)))
                throw unavailable();
            return json;
        } finally {
            synchronized (lock) {
                // Clears active only if it is still this connection, since close may already have
                // cleared it.
                if (active == connection) active = null;
            }
            connection.disconnect();
        }
    }

    /**
     * No cookies gives an empty string; more than 16 KiB or any control character fails.
     */
    private static String currentCookies(String requestUrl) throws IOException {
        String cookies;
        try {
            cookies = CookieManager.getInstance().getCookie(requestUrl);
        } catch (RuntimeException error) {
            throw unavailable();
        }
        if (cookies == null) return "";
        if (cookies.length() > 16 * 1024) throw unavailable();
        for (int index = 0; index < cookies.length(); index++) {
            if (Character.isISOControl(cookies.charAt(index))) throw unavailable();
        }
        return cookies;
    }

    /**
     * Returns the elapsed nanoseconds; a negative value or one of 30 s or more fails like a closed
     * client.
     */
    private long requireActive(HttpURLConnection connection, long started)
            throws IOException {
        synchronized (lock) {
            if (closed || active != connection) throw unavailable();
        }
        long elapsed = System.nanoTime() - started;
        if (elapsed < 0 || elapsed >= REQUEST_NANOS) throw unavailable();
        return elapsed;
    }

    /**
     * Example: "application/json; charset=\"UTF-8\"" lowercases to a charset of utf-8 and passes;
     * no charset also passes; "text/json" fails.
     */
    private static boolean jsonContentType(String header) {
        if (header == null) return false;
        String[] parts = header.toLowerCase(Locale.ROOT).split(";");
        if (!"application/json".equals(parts[0].trim())) return false;
        for (int index = 1; index < parts.length; index++) {
            String parameter = parts[index].trim();
            if (parameter.startsWith("charset=")) {
                String charset = parameter.substring("charset=".length())
                        .trim().replace("\"", "");
                if (!"utf-8".equals(charset) && !"utf8".equals(charset)) return false;
            }
        }
        return true;
    }

    /**
     * Every failure gets the same message, so callers cannot tell the causes apart.
     */
    private static IOException unavailable() {
        return new IOException("The course directory could not be refreshed.");
    }

    @Override
    public void close() {
        // The connection is disconnected outside the lock, so a running request is not blocked.
        HttpURLConnection current;
        synchronized (lock) {
            closed = true;
            current = active;
            active = null;
        }
        if (current != null) current.disconnect();
    }
}
