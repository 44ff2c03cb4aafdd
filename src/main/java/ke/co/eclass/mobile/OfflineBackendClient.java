/*
 * Talks to the eClass site's offline-learning service over HTTPS and turns its JSON into
 * OfflineModels values, rejecting anything malformed. Each network operation (loading courses,
 * preparing a manifest, opening an asset, syncing progress, releasing a lease) first runs
 * bootstrap, which fetches the session and stores it in lastSession. apiJson then uses that stored
 * session's API base and nonce, and runs bootstrap again once when a request gets 403. Every
 * request goes through connection, which checks the address, attaches WebView cookies and headers,
 * and registers the connection so close can abort it. Errors reach callers as Failure, with a
 * user-facing message and a short code.
 */
package ke.co.eclass.mobile;

import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineBackendClient implements AutoCloseable {
    /**
     * Error type that carries a user-facing message plus flags for callers. requiresSignIn is set
     * for 401 and account changes, and configuration for the not-configured 503 cases. status is
     * the HTTP status, or 0 when no usable response arrived, and code is a short machine-readable
     * reason.
     */
    public static final class Failure extends IOException {
        public final boolean requiresSignIn;
        public final boolean configuration;
        public final int status;
        public final String code;
        Failure(String message, boolean requiresSignIn, boolean configuration, int status, String code) {
            super(message);
            this.requiresSignIn = requiresSignIn;
            this.configuration = configuration;
            this.status = status;
            this.code = code;
        }
    }

    private final String siteUrl;
    private final String userAgent;
    /**
     * Holds connections opened but not yet disconnected. close iterates this set while holding its
     * lock, which Collections.synchronizedSet requires for iteration, so it can abort requests
     * running on other threads.
     */
    private final Set<HttpURLConnection> connections = Collections.synchronizedSet(new HashSet<>());
    /**
     * Once close sets this, connection refuses new requests and open asset streams fail on their
     * next read.
     */
    private volatile boolean closed;
    /**
     * Sent as the X-Eclass-Offline-Device header on every request once setDeviceId has accepted a
     * value; prepareManifest sets it.
     */
    private volatile String deviceId;
    /**
     * Replaced by each successful bootstrap and read by apiJson and prepareManifest, so the caller
     * that started a request sees a re-bootstrap after a 403. close clears it.
     */
    private volatile OfflineModels.Session lastSession;

    public OfflineBackendClient(String siteUrl, String userAgent) {
        // Rejects a site URL that NavigationPolicy does not classify as internal relative to
        // itself; every later address is checked against this same URL.
        if (NavigationPolicy.classify(siteUrl, siteUrl) != NavigationPolicy.Destination.INTERNAL) {
            throw new IllegalArgumentException("HTTPS site required");
        }
        this.siteUrl = siteUrl;
        // A null user agent falls back to a fixed default string.
        this.userAgent = userAgent == null ? "EclassKenya/1.3.10-preview" : userAgent;
    }

    public OfflineModels.Session getLastSession() { return lastSession; }
    public void setDeviceId(String value) {
        if (!OfflineModels.isId(value)) throw new IllegalArgumentException("Invalid private installation identity");
        deviceId = value;
    }

    /**
     * Fetches the session from the site's admin-ajax endpoint without a nonce, relying on cookies,
     * with a 64 KiB response cap. Transport and HTTP failures from json pass through unchanged.
     * Any parse or validation error inside the try becomes invalid_response, so lastSession is
     * replaced only by a fully validated session.
     */
    public OfflineModels.Session bootstrap() throws Failure {
        JSONObject body = json("GET", NavigationPolicy.resolve(siteUrl, "wp-admin/admin-ajax.php?action=eclass_offline_session"), null, null, 64 * 1024);
        try {
            boolean auth = body.getBoolean("authenticated");
            boolean configured = body.getBoolean("configured");
            String account = body.optString("accountId", "");
            String nonce = body.optString("nonce", "");
            String base = body.optString("apiBase", "");
            String key = body.optString("publicKey", "");
            // The upper bound keeps serverTime * 1000 within a long when prepareManifest converts
            // it to milliseconds.
            long serverTime = OfflineLease.integer(body, "serverTime", 1, 9_223_372_036_754_775L);
            // Account id and nonce are required only when signed in; an unauthenticated response
            // may leave them empty.
            if (auth && (!OfflineModels.isId(account) || !nonce.matches("[a-zA-Z0-9_-]{1,128}"))) throw OfflineLease.bad();
            if (auth) {
                URI uri = new URI(base);
                // The API base must be on the site, end in the offline v1 path and carry no query
                // or fragment, because endpoint names and asset paths are appended to it as plain
                // strings.
                if (NavigationPolicy.classify(base, siteUrl) != NavigationPolicy.Destination.INTERNAL || !base.endsWith("/eclass-offline/v1/") || uri.getRawQuery() != null || uri.getRawFragment() != null) throw OfflineLease.bad();
                // The public key is validated only when the service reports itself configured; if
                // OfflineLease.publicKey throws, the whole response is invalid.
                if (configured) OfflineLease.publicKey(key);
            }
            // When signed in, the account generation is required and must be at least 1; otherwise
            // it is recorded as 0.
            long accountGeneration = auth ? OfflineLease.integer(body, "accountGeneration", 1, Integer.MAX_VALUE) : 0;
            long deviceGeneration = OfflineLease.integer(body, "deviceGeneration", 0, Integer.MAX_VALUE);
            boolean revoked = body.getBoolean("deviceRevoked");
            // The elapsed-realtime stamp lets later code estimate the server clock from serverTime
            // without using the device wall clock, which the user can change.
            OfflineModels.Session session = new OfflineModels.Session(auth, configured, nonce, account, base, serverTime, key, SystemClock.elapsedRealtime(), accountGeneration, deviceGeneration, revoked);
            lastSession = session;
            return session;
        } catch (Exception e) {
            throw invalid();
        }
    }

    /**
     * Bootstraps, requires a ready session, then fetches the course list with an 8 MiB cap.
     * apiJson gets the bootstrapped account, so a retry that lands on another account fails with
     * account_changed.
     */
    public List<OfflineModels.Course> loadCourses() throws Failure {
        OfflineModels.Session session = bootstrap();
        requireReady(session, null);
        JSONObject body = apiJson("GET", "courses", null, session.accountId, 8 * 1024 * 1024);
        return decodeCourses(body, siteUrl);
    }

    /**
     * Builds an immutable course list from the JSON and fails the whole list on any bad row.
     * Limits are 500 courses, 500 sections per course and 500 lessons per section. Course ids must
     * be positive and unique, section ids unique within a course and allowed to be 0, and lesson
     * ids unique across all sections of one course. Progress must be finite and from 0 to 100, and
     * the course URL must be internal to the site. A missing sections array gives a course with no
     * sections.
     */
    static List<OfflineModels.Course> decodeCourses(JSONObject body, String siteUrl) throws Failure {
        try {
        JSONArray rawCourses = body.getJSONArray("courses");
        if (rawCourses.length() > 500) throw OfflineLease.bad();
        List<OfflineModels.Course> output = new ArrayList<>();
        Set<Long> courseIds = new HashSet<>();
        for (int i = 0; i < rawCourses.length(); i++) {
            JSONObject row = rawCourses.getJSONObject(i);
            long id = OfflineLease.integer(row, "id", 1, Long.MAX_VALUE);
            String courseUrl = OfflineLease.string(row, "url", 2048);
            double progress = row.getDouble("progress");
            if (!courseIds.add(id) || !Double.isFinite(progress) || progress < 0 || progress > 100 || NavigationPolicy.classify(courseUrl, siteUrl) != NavigationPolicy.Destination.INTERNAL) throw OfflineLease.bad();
            List<OfflineModels.Section> sections = new ArrayList<>();
            JSONArray rawSections = row.optJSONArray("sections");
            if (rawSections != null) {
                if (rawSections.length() > 500) throw OfflineLease.bad();
                Set<Long> sectionIds = new HashSet<>();
                Set<Long> lessonIds = new HashSet<>();
                for (int s = 0; s < rawSections.length(); s++) {
                    JSONObject rawSection = rawSections.getJSONObject(s);
                    long sectionId = OfflineLease.integer(rawSection, "id", 0, Long.MAX_VALUE);
                    if (!sectionIds.add(sectionId)) throw OfflineLease.bad();
                    List<OfflineModels.LessonSummary> lessons = new ArrayList<>();
                    JSONArray rawLessons = rawSection.getJSONArray("lessons");
                    if (rawLessons.length() > 500) throw OfflineLease.bad();
                    for (int l = 0; l < rawLessons.length(); l++) {
                        JSONObject rawLesson = rawLessons.getJSONObject(l);
                        long lessonId = OfflineLease.integer(rawLesson, "id", 1, Long.MAX_VALUE);
                        if (!lessonIds.add(lessonId)) throw OfflineLease.bad();
                        lessons.add(new OfflineModels.LessonSummary(lessonId, OfflineLease.string(rawLesson, "title", 1000), rawLesson.getBoolean("completed"), rawLesson.getBoolean("offlineAllowed"), rawLesson.optString("onlineOnlyReason", "")));
                    }
                    sections.add(new OfflineModels.Section(sectionId, OfflineLease.string(rawSection, "title", 1000), lessons));
                }
            }
            output.add(new OfflineModels.Course(id, OfflineLease.string(row, "title", 1000), OfflineLease.string(row, "instructor", 1000), courseUrl, progress, row.getBoolean("offlineAllowed"), sections, OfflineLease.integer(row, "courseGeneration", 1, Integer.MAX_VALUE), OfflineLease.integer(row, "cycle", 1, Integer.MAX_VALUE)));
        }
        return Collections.unmodifiableList(output);
        } catch (Exception e) {
            throw invalid();
        }
    }

    /**
     * Requests a signed lease manifest for a course, section or lesson. scopeId may be 0, but
     * courseId must be positive. The device id is stored first, so the request carries it in a
     * header as well as in the body.
     */
    public OfflineModels.Manifest prepareManifest(long courseId, String scope, long scopeId, String deviceId) throws Failure {
        if (courseId <= 0 || scopeId < 0 || !OfflineModels.isId(deviceId) || !("course".equals(scope) || "section".equals(scope) || "lesson".equals(scope))) throw invalid();
        setDeviceId(deviceId);
        OfflineModels.Session first = bootstrap();
        requireReady(first, null);
        try {
            JSONObject request = new JSONObject().put("courseId", courseId).put("scope", scope).put("scopeId", scopeId).put("deviceId", deviceId);
            JSONObject body = apiJson("POST", "manifest", request, first.accountId, 48 * 1024 * 1024);
            // Reads lastSession again instead of reusing first, because apiJson may have
            // re-bootstrapped after a 403, and the new nonce, key and clock anchor belong to that
            // session. requireReady with first's account rejects a switch to another account.
            OfflineModels.Session session = lastSession;
            requireReady(session, first.accountId);
            // Server time is in seconds here and is converted to milliseconds for the anchor,
            // paired with the elapsed-realtime moment the session arrived.
            OfflineLease.Anchor anchor = new OfflineLease.Anchor(session.serverTime * 1000L, session.receivedElapsedMillis, -1);
            OfflineModels.Manifest manifest = OfflineLease.verify(OfflineLease.string(body, "payload", 48*1024*1024), OfflineLease.string(body, "signature", 256), session.publicKey, siteUrl, session.accountId, deviceId, session.apiBase, anchor);
            // Adds the whole seconds elapsed since the session arrived; for example, serverTime
            // 1000 received 30,500 ms ago gives 1030.
            long estimatedServerNow = session.serverTime + ((SystemClock.elapsedRealtime() - session.receivedElapsedMillis) / 1000L);
            // With an estimate of 1030, an issuedAt up to 1150 is accepted (120 seconds of allowed
            // skew) and 1151 is rejected, while expiresAt must be 1031 or later. The manifest must
            // also name the requested course and the session's account generation.
            if (manifest.courseId != courseId || manifest.accountGeneration != session.accountGeneration || manifest.issuedAt > estimatedServerNow + 120 || manifest.expiresAt <= estimatedServerNow) throw OfflineLease.bad();
            return manifest;
        } catch (Failure failure) {
            throw failure;
        } catch (Exception e) {
            throw invalid();
        }
    }

    /**
     * Opens an asset without comparing its account to an earlier session.
     */
    public InputStream openAsset(OfflineModels.Manifest manifest, OfflineModels.Asset asset) throws Failure {
        return openAsset(null, manifest, asset);
    }

    /**
     * Before downloading, checks that the live session still matches the manifest: same account,
     * same account and device generations, same API base, and an asset URL built exactly as
     * apiBase, assets/, lease id, a slash, then asset id. A generation mismatch gives
     * offline_generation so the caller can ask for an online refresh. When expected is given, it
     * must name the same account as the fresh session.
     */
    public InputStream openAsset(OfflineModels.Session expected, OfflineModels.Manifest manifest, OfflineModels.Asset asset) throws Failure {
        if (manifest == null || asset == null || manifest.asset(asset.assetId) == null) throw invalid();
        OfflineModels.Session current = bootstrap();
        requireReady(current, manifest.accountId);
        if (current.accountGeneration != manifest.accountGeneration || current.deviceGeneration != manifest.deviceGeneration) throw new Failure("Saved lesson access changed. Refresh this course while online.", false, false, 403, "offline_generation");
        if (expected != null && !expected.accountId.equals(current.accountId)) throw accountChanged();
        if (!current.apiBase.equals(manifest.apiBase) || !asset.url.equals(current.apiBase + "assets/" + manifest.leaseId + "/" + asset.assetId)) throw invalid();
        // Makes at most two attempts. A 403 on the first disconnects, re-bootstraps for a new
        // nonce and retries, and the checks at the top of the loop run again against that session.
        // A 403 on the second attempt goes through responseFailure.
        for (int attempt = 0; attempt < 2; attempt++) {
            requireReady(current, manifest.accountId);
            if (current.accountGeneration != manifest.accountGeneration || current.deviceGeneration != manifest.deviceGeneration) throw new Failure("Saved lesson access changed. Refresh this course while online.", false, false, 403, "offline_generation");
            HttpURLConnection connection = null;
            try {
                connection = connection("GET", asset.url, null, current.nonce);
                int status = connection.getResponseCode();
                if (status == 403 && attempt == 0) { disconnect(connection); connection = null; current = bootstrap(); continue; }
                if (status != HttpURLConnection.HTTP_OK) throw responseFailure(connection, status);
                String contentType = connection.getContentType();
                // Compares only the media type, lower-cased and without parameters, so a
                // Content-Type of Video/MP4; codecs=avc1 is compared as video/mp4.
                String mime = contentType == null ? "" : contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
                long length = connection.getContentLengthLong();
                // An unknown length (-1) is allowed; the returned stream then enforces the
                // declared size as bytes are read.
                if (!mime.equals(asset.mime) || (length >= 0 && length != asset.size)) throw invalid();
                // The connection stays in connections until the returned stream is closed, so the
                // caller must close the stream, and close on the client also aborts it.
                HttpURLConnection owned = connection;
                InputStream source = connection.getInputStream();
                // Wraps the body so each read checks for cancellation and counts bytes against
                // asset.size. Reading past the size fails at once, and reaching end of stream
                // before exactly that size fails too, so a truncated download never ends cleanly.
                return new FilterInputStream(source) {
                    long count;
                    boolean ended, streamClosed;
                    // Single-byte reads go through the array read, so they are counted and checked
                    // the same way.
                    @Override public int read() throws IOException { byte[] one = new byte[1]; int n = read(one, 0, 1); return n < 0 ? -1 : one[0] & 0xff; }
                    @Override public int read(byte[] buffer, int off, int len) throws IOException {
                        if (streamClosed || closed || Thread.currentThread().isInterrupted()) throw new IOException("Saving was canceled.");
                        int n = super.read(buffer, off, len);
                        if (n < 0) { ended = true; if (count != asset.size) throw new IOException("The lesson asset was incomplete."); }
                        else { count += n; if (count > asset.size) throw new IOException("The lesson asset exceeded its declared size."); }
                        return n;
                    }
                    // A repeated close does nothing, and the connection is disconnected even if
                    // closing the body throws.
                    @Override public void close() throws IOException { if (!streamClosed) { streamClosed = true; try { super.close(); } finally { disconnect(owned); } } }
                };
            } catch (Failure failure) {
                // Both paths disconnect before leaving, so no connection stays registered; plain
                // I/O errors are reported as unavailable.
                if (connection != null) disconnect(connection); throw failure;
            } catch (IOException e) {
                if (connection != null) disconnect(connection); throw unavailable();
            }
        }
        throw unavailable();
    }

    /**
     * Uploads 1 to 100 offline completion events for a lease and returns the server's verdict on
     * each, plus course progress. Each event id must parse as a UUID and be unique, and each
     * lesson id and cycle must be positive.
     */
    public OfflineModels.ProgressResult syncProgress(String leaseId, List<OfflineModels.ProgressEvent> events) throws Failure {
        if (!OfflineModels.isId(leaseId) || events == null || events.isEmpty() || events.size() > 100) throw invalid();
        OfflineModels.Session session = bootstrap();
        requireReady(session, null);
        try {
            JSONArray rawEvents = new JSONArray();
            Set<String> ids = new HashSet<>();
            for (OfflineModels.ProgressEvent event : events) {
                // Called only for its exception: an id that is not a UUID throws here and ends as
                // invalid_response.
                UUID.fromString(event.id);
                if (!ids.add(event.id) || event.lessonId <= 0 || event.cycle <= 0) throw OfflineLease.bad();
                rawEvents.put(new JSONObject().put("id", event.id).put("lessonId", event.lessonId).put("cycle", event.cycle));
            }
            JSONObject body = apiJson("POST", "progress", new JSONObject().put("leaseId", leaseId).put("events", rawEvents), session.accountId, 1024 * 1024);
            JSONArray rawResults = body.getJSONArray("events");
            // Request ids are unique, so equal counts plus the checks below mean each sent event
            // receives exactly one result.
            if (rawResults.length() != events.size()) throw OfflineLease.bad();
            List<OfflineModels.EventResult> results = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < rawResults.length(); i++) {
                JSONObject row = rawResults.getJSONObject(i);
                String id = OfflineLease.string(row, "id", 36);
                String status = OfflineLease.string(row, "status", 20);
                long lessonId = OfflineLease.integer(row, "lessonId", 1, Long.MAX_VALUE);
                boolean known = false;
                for (OfflineModels.ProgressEvent event : events) if (event.id.equals(id) && event.lessonId == lessonId) known = true;
                // Each result must match a sent event on both id and lesson id, appear only once,
                // and have status completed, duplicate or rejected.
                if (!ids.contains(id) || !seen.add(id) || !known || !"completed".equals(status) && !"duplicate".equals(status) && !"rejected".equals(status)) throw OfflineLease.bad();
                results.add(new OfflineModels.EventResult(id, lessonId, status, row.optString("code", "")));
            }
            double progress = body.getDouble("progress");
            if (!Double.isFinite(progress) || progress < 0 || progress > 100) throw OfflineLease.bad();
            return new OfflineModels.ProgressResult(results, progress);
        } catch (Failure failure) {
            throw failure;
        } catch (Exception e) {
            throw invalid();
        }
    }

    /**
     * Success requires the server to echo released as the boolean true and the same lease id;
     * anything else is invalid_response.
     */
    public void releaseLease(String leaseId) throws Failure {
        if (!OfflineModels.isId(leaseId)) throw invalid();
        OfflineModels.Session session = bootstrap();
        requireReady(session, null);
        try {
            JSONObject body = apiJson("POST", "release", new JSONObject().put("leaseId", leaseId), session.accountId, 64 * 1024);
            if (!Boolean.TRUE.equals(body.opt("released")) || !leaseId.equals(body.optString("leaseId"))) throw invalid();
        } catch (Failure failure) {
            throw failure;
        } catch (Exception e) {
            throw invalid();
        }
    }

    // A 403 on the first attempt refreshes the session (and its nonce) and retries once.
    private JSONObject apiJson(String method, String endpoint, JSONObject body, String expectedAccount, int maxBytes) throws Failure {
        // Starts from the session stored by the caller's bootstrap. requireReady runs on every
        // attempt, so a retry stops if re-bootstrap finds a different account, a revoked device or
        // an unconfigured service.
        OfflineModels.Session current = lastSession;
        for (int attempt = 0; attempt < 2; attempt++) {
            requireReady(current, expectedAccount);
            try { return json(method, current.apiBase + endpoint, body, current.nonce, maxBytes); }
            catch (Failure failure) {
                if (failure.status != 403 || attempt != 0) throw failure;
                current = bootstrap();
            }
        }
        throw unavailable();
    }

    private HttpURLConnection connection(String method, String address, JSONObject body, String nonce) throws IOException {
        if (closed) throw unavailable();
        // Every address, including API and asset URLs, must be internal to the site URL given to
        // the constructor.
        if (NavigationPolicy.classify(address, siteUrl) != NavigationPolicy.Destination.INTERNAL) throw invalid();
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Registered before the second closed check: that check catches a close that ran just
        // before registration, and a close that runs later disconnects this connection from the
        // set.
        connections.add(connection);
        try {
            if (closed) throw unavailable();
            // Redirects are not followed, so a 3xx reaches responseFailure and is reported as a
            // redirect failure instead of being fetched elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Accept", "application/json, */*;q=0.8");
            if (deviceId != null) connection.setRequestProperty("X-Eclass-Offline-Device", deviceId);
            // Reuses the WebView's cookies for this address, so requests run in the same signed-in
            // session as the browser view.
            String cookie = CookieManager.getInstance().getCookie(address);
            if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            if (nonce != null) connection.setRequestProperty("X-WP-Nonce", nonce);
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Sends the body with a Content-Length equal to its UTF-8 byte count, instead of
                // letting the connection buffer it to work out the length.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            return connection;
        } catch (IOException failure) {
            disconnect(connection);
            throw failure;
        }
    }

    /**
     * Makes one request and returns the parsed body. It accepts only a 2xx status, an
     * application/json content type and at most maxBytes of body. A Failure passes through; other
     * errors, including unparseable JSON, become unavailable. The finally block disconnects the
     * connection, which also removes it from connections.
     */
    private JSONObject json(String method, String address, JSONObject body, String nonce, int maxBytes) throws Failure {
        HttpURLConnection connection = null;
        try {
            connection = connection(method, address, body, nonce);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw responseFailure(connection, status);
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) throw invalid();
            byte[] data = readBounded(connection.getInputStream(), maxBytes);
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (Failure failure) {
            throw failure;
        } catch (Exception e) {
            throw unavailable();
        } finally {
            if (connection != null) disconnect(connection);
        }
    }

    /**
     * A 3xx is handled before the error body is read. For other statuses, up to 64 KiB of the
     * error body is read for a code field, and any read or parse error is ignored. 401, 429 and
     * 503 get fixed codes. 403 and all other statuses keep the server code only if it is 1 to 80
     * lower-case letters, digits, underscores or hyphens; an empty or missing code becomes
     * request_failed.
     */
    private Failure responseFailure(HttpURLConnection connection, int status) {
        String code = "request_failed";
        if (status >= 300 && status < 400) {
            return new Failure("The lesson service redirected unexpectedly. Please refresh while online.", false, false, status, "redirect");
        }
        try {
            InputStream error = connection.getErrorStream();
            if (error != null) {
                JSONObject body = new JSONObject(new String(readBounded(error, 64 * 1024), StandardCharsets.UTF_8));
                code = body.optString("code", "");
            }
        } catch (Exception ignored) {}
        if (status == 401) return new Failure("Sign in to eClass to refresh saved lessons.", true, false, status, "sign_in");
        if (status == 429) return new Failure("Please wait a moment before checking saved lesson access again.", false, false, status, "rate_limited");
        if (status == 503) return new Failure("Offline learning is not available from the lesson service yet.", false, true, status, "not_configured");
        return new Failure(status == 403
                ? "Your lesson access could not be confirmed. Reconnect and refresh your account."
                : "The lesson service could not complete this request.", false, false, status,
                code.matches("[a-z0-9_-]{1,80}") ? code : "request_failed");
    }

    /**
     * Reads the whole stream into memory, closes it, and fails once the total would go past
     * maximum. The check runs before each write, so exactly maximum bytes are accepted: with
     * 65,536, two full 32 KiB reads reach the limit and any further byte fails. An interrupted
     * thread also stops the read.
     */
    private static byte[] readBounded(InputStream stream, int maximum) throws IOException {
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted() || output.size() + read > maximum) throw new IOException("Response unavailable.");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Checks run in a fixed order, so a signed-out session reports sign_in before an account
     * mismatch, revocation or configuration problem. A null account skips the account comparison.
     */
    private static void requireReady(OfflineModels.Session session, String account) throws Failure {
        if (session == null || !session.authenticated) throw new Failure("Sign in to eClass to save lessons.", true, false, 401, "sign_in");
        if (account != null && !account.equals(session.accountId)) throw accountChanged();
        if (session.deviceRevoked) throw new Failure("Offline access for this installation was revoked. Reconnect to eClass support.", false, false, 403, "offline_device_revoked");
        if (!session.configured) throw new Failure("Offline learning is not configured on the lesson service yet.", false, true, 503, "not_configured");
    }

    /**
     * Removes the connection from the tracking set before disconnecting, so close does not handle
     * it again.
     */
    private void disconnect(HttpURLConnection connection) {
        connections.remove(connection);
        connection.disconnect();
    }
    private static Failure accountChanged() { return new Failure("Your eClass account changed. Refresh before saving or syncing lessons.", true, false, 409, "account_changed"); }
    private static Failure invalid() { return new Failure("The offline lesson service returned invalid data. Please refresh while online.", false, false, 0, "invalid_response"); }
    private static Failure unavailable() { return new Failure("Could not reach eClass securely. Your existing saved lessons have not been exported.", false, false, 0, "unavailable"); }

    /**
     * Aborts every tracked request, including bodies of streams returned by openAsset, and forgets
     * the session. After this, connection rejects every new request with unavailable.
     */
    @Override public void close() {
        closed = true;
        synchronized (connections) {
            for (HttpURLConnection connection : connections) connection.disconnect();
            connections.clear();
        }
        lastSession = null;
    }
}
