/*
 * Talks to the site's Play verification bridge over HTTPS and returns validated course catalogs
 * and purchase verifications. Each public call first runs bootstrap, which fetches a session
 * descriptor (auth state, nonce, account id, API base, package name) from an admin-ajax endpoint
 * and stores it in the shared session field. JSON routes are then called under that session's
 * apiBase with its nonce and the WebView's cookies; api retries once after a 403 by bootstrapping
 * again. close sets a volatile flag and disconnects any in-flight connection, after which every
 * request fails as unavailable. Errors surface as Failure with a fixed user message, flags, an
 * HTTP status and a short code.
 */
package ke.co.eclass.mobile;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lightweight HTTPS client for the same-host eClass Play verification bridge.
 * Failures carry short user-facing messages only, never raw server payloads.
 */
public final class PlayBackendClient implements AutoCloseable {

    /**
     * Every request URL, and the apiBase from bootstrap, must classify as INTERNAL relative to
     * this site.
     */
    private final String siteUrl;
    private final String userAgent;
    /**
     * Replaced by each bootstrap and read afresh on each api attempt, so a re-bootstrap after a
     * 403 supplies the new nonce; close sets it to null.
     */
    private Session session;
    /**
     * Volatile so that a close on another thread is seen by the read loop in request.
     */
    private volatile boolean closed;
    /**
     * Holds the connection request is using, so close can disconnect it and unblock a pending
     * read.
     */
    private volatile HttpURLConnection activeConnection;

    public PlayBackendClient(String siteUrl, String userAgent) {
        // Classifying the site against itself rejects any site URL that NavigationPolicy does not
        // treat as internal.
        if (NavigationPolicy.classify(siteUrl, siteUrl) != NavigationPolicy.Destination.INTERNAL) {
            throw new IllegalArgumentException("An HTTPS eClass site is required");
        }
        this.siteUrl = siteUrl;
        this.userAgent = userAgent == null ? "EclassKenya/1.3.10-preview" : userAgent;
    }

    /**
     * Signed-out or unconfigured sessions yield an empty catalog instead of an exception;
     * otherwise one malformed course row fails the whole load rather than being skipped.
     */
    public Catalog loadCatalog() throws Failure {
        Session state = bootstrap();
        if (!state.authenticated || !state.configured) {
            return new Catalog(state, false, new ArrayList<>());
        }
        // Passing the session's own account id means the first attempt always matches; the check
        // only bites if a 403 re-bootstrap returns a different account, which then throws
        // account_changed.
        JSONObject json = api("GET", "catalog", null, state.accountId);
        requirePackage(json.optString("packageName"));
        boolean configured = json.optBoolean("configured", false);
        ArrayList<Course> courses = new ArrayList<>();
        if (configured) {
            JSONArray values = json.optJSONArray("courses");
            // A missing courses array or more than 1000 rows rejects the entire response.
            if (values == null || values.length() > 1000) throw invalidResponse();
            HashSet<Long> ids = new HashSet<>();
            HashSet<String> products = new HashSet<>();
            for (int index = 0; index < values.length(); index++) {
                JSONObject row = values.optJSONObject(index);
                if (row == null) throw invalidResponse();
                long id = row.optLong("courseId", 0);
                String productId = row.optString("productId", "");
                String title = row.optString("title", "");
                String url = row.optString("url", "");
                // productId is 1 to 200 chars of lowercase letters, digits, dot or underscore,
                // starting with a letter or digit; HashSet.add returns false on a repeat, so a
                // duplicate courseId or productId rejects the response.
                if (id <= 0 || !productId.matches("[a-z0-9][a-z0-9._]{0,199}")
                        || title.isEmpty() || title.length() > 1000
                        || !ids.add(id) || !products.add(productId)
                        || NavigationPolicy.classify(url, siteUrl) != NavigationPolicy.Destination.INTERNAL) {
                    throw invalidResponse();
                }
                // Without a pricing object the course gets PlayPriceGuard's unavailable price;
                // priceMicros is passed only when it is a JSON string, so a numeric value arrives
                // as null.
                JSONObject pricingJson = row.optJSONObject("pricing");
                PlayPriceGuard.Price pricing = PlayPriceGuard.unavailable();
                if (pricingJson != null) {
                    Object micros = pricingJson.opt("priceMicros");
                    pricing = PlayPriceGuard.parse(
                            pricingJson.optString("state", ""),
                            pricingJson.optString("currency", ""),
                            micros instanceof String ? (String) micros : null,
                            pricingJson.optString("purchaseOptionId", ""),
                            pricingJson.optString("regionCode", "")
                    );
                }
                courses.add(new Course(
                        id,
                        productId,
                        title,
                        url,
                        row.optBoolean("hasAccess", false),
                        pricing,
                        categorySlugs(row)
                ));
            }
        }
        // The session may have been refreshed by a retried API call.
        return new Catalog(session, configured, courses);
    }

    /**
     * Lenient on purpose relative to courses: any bad slug list gives an empty list instead of
     * failing the catalog. More than 64 entries, a non-string entry or a slug outside the pattern
     * all give empty; duplicates collapse and the result is sorted, e.g. ["math","art","math"]
     * becomes ["art","math"].
     */
    private static List<String> categorySlugs(JSONObject row) {
        Object encoded = row.opt("categorySlugs");
        if (!(encoded instanceof JSONArray)) return Collections.emptyList();
        JSONArray values = (JSONArray) encoded;
        if (values.length() > 64) return Collections.emptyList();
        HashSet<String> unique = new HashSet<>();
        for (int index = 0; index < values.length(); index++) {
            Object slug = values.opt(index);
            if (!(slug instanceof String) || !((String) slug).matches("[a-z0-9][a-z0-9_-]{0,199}")) {
                return Collections.emptyList();
            }
            unique.add((String) slug);
        }
        ArrayList<String> slugs = new ArrayList<>(unique);
        Collections.sort(slugs);
        return slugs;
    }

    /**
     * Arguments are checked before any network call: productId uses the same pattern as catalog
     * rows and the token must be 1 to 16384 chars.
     */
    public Verification verifyPurchase(String productId, String purchaseToken, String expectedAccountId) throws Failure {
        if (productId == null || !productId.matches("[a-z0-9][a-z0-9._]{0,199}")
                || purchaseToken == null || purchaseToken.isEmpty() || purchaseToken.length() > 16384) {
            throw invalidResponse();
        }
        Session state = bootstrap();
        // Checked before the POST so that a signed-out, unconfigured or switched account stops the
        // token from being sent at all.
        requireAccount(state, expectedAccountId);
        JSONObject body;
        try {
            body = new JSONObject();
            body.put("productId", productId);
            body.put("purchaseToken", purchaseToken);
        } catch (JSONException error) {
            throw invalidResponse();
        }
        JSONObject json = api("POST", "purchases/verify", body, expectedAccountId);
        // The response must echo verified true, state PURCHASED, the same productId and a positive
        // courseId, or the verification is rejected.
        if (!json.optBoolean("verified", false)
                || !"PURCHASED".equals(json.optString("state"))
                || !productId.equals(json.optString("productId"))
                || json.optLong("courseId", 0) <= 0) {
            throw invalidResponse();
        }
        // An absent key or an explicit JSON null both give null; any other value is kept as a
        // string of at most 64 chars.
        String expiresAt = json.isNull("expiresAt") ? null : json.optString("expiresAt", null);
        if (expiresAt != null && expiresAt.length() > 64) throw invalidResponse();
        return new Verification(
                json.optLong("courseId"),
                productId,
                json.optBoolean("hasAccess", false),
                json.optBoolean("acknowledged", false),
                expiresAt
        );
    }

    /**
     * Sends no nonce; the nonce, account and apiBase rules apply only when the session is both
     * authenticated and configured, but a configured session with the wrong package fails even
     * when signed out.
     */
    private Session bootstrap() throws Failure {
        JSONObject json = request("GET", NavigationPolicy.resolve(siteUrl, "wp-admin/admin-ajax.php?action=eclass_play_session"), null, null);
        boolean authenticated = json.optBoolean("authenticated", false);
        boolean configured = json.optBoolean("configured", false);
        String packageName = json.optString("packageName", "");
        String nonce = json.optString("nonce", "");
        String accountId = json.optString("accountId", "");
        String apiBase = json.optString("apiBase", "");
        if (configured) requirePackage(packageName);
        if (authenticated && configured && (
                !accountId.matches("[a-fA-F0-9]{64}") || !nonce.matches("[a-zA-Z0-9_-]{1,128}"))) {
            throw invalidResponse();
        }
        if (authenticated && configured) {
            if (NavigationPolicy.classify(apiBase, siteUrl) != NavigationPolicy.Destination.INTERNAL) {
                throw invalidResponse();
            }
            try {
                URI api = new URI(apiBase);
                // api appends the route directly to apiBase, so it must end in "/" and carry no
                // query or fragment; apiBase + "catalog" then stays a path beneath it.
                if (api.getRawQuery() != null || api.getRawFragment() != null || !apiBase.endsWith("/")) throw invalidResponse();
            } catch (URISyntaxException error) {
                throw invalidResponse();
            }
        }
        session = new Session(authenticated, configured, nonce, accountId, apiBase, packageName);
        return session;
    }

    /**
     * Makes at most two attempts: only a 403 on the first attempt triggers a bootstrap and a retry
     * with the fresh session; any other failure, or a second 403, propagates unchanged.
     */
    private JSONObject api(String method, String route, JSONObject body, String expectedAccountId) throws Failure {
        for (int attempt = 0; attempt < 2; attempt++) {
            Session state = session;
            // Rechecked on every attempt, so a retry stops if the re-bootstrapped session is
            // signed out, unconfigured or belongs to another account.
            requireAccount(state, expectedAccountId);
            try {
                return request(method, state.apiBase + route, body, state.nonce);
            } catch (Failure error) {
                if (error.status != 403 || attempt != 0) throw error;
                bootstrap();
            }
        }
        throw invalidResponse();
    }

    /**
     * Order decides which failure the caller sees: no session or signed out gives sign_in, then
     * not_configured for configuration or package, then a 409 account_changed when the expected id
     * is null or differs.
     */
    private void requireAccount(Session state, String expectedAccountId) throws Failure {
        if (state == null || !state.authenticated) throw signIn();
        if (!state.configured) throw notConfigured();
        requirePackage(state.packageName);
        if (expectedAccountId == null || !state.accountId.equals(expectedAccountId)) {
            throw new Failure("Your eClass account changed. Refresh the course list before continuing.", true, false, 409, "account_changed");
        }
    }

    private void requirePackage(String packageName) throws Failure {
        // Only an exact match to the app's package name counts as configured.
        if (!"ke.co.eclass.mobile.preview".equals(packageName)) throw notConfigured();
    }

    /**
     * Performs one HTTP exchange and returns the parsed JSON object for 2xx responses; every other
     * outcome becomes a Failure.
     */
    private JSONObject request(String method, String url, JSONObject body, String nonce) throws Failure {
        if (closed) throw unavailable();
        if (NavigationPolicy.classify(url, siteUrl) != NavigationPolicy.Destination.INTERNAL) {
            throw invalidResponse();
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Published before the second closed check, so a close racing with the open either
            // sees this connection and disconnects it or is caught by the check.
            activeConnection = connection;
            if (closed) throw unavailable();
            // Redirects are not followed; any 3xx response is reported as unavailable below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            // Connect waits up to 15 s; reads wait 60 s for POST and 20 s otherwise.
            connection.setReadTimeout("POST".equals(method) ? 60_000 : 20_000);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("User-Agent", userAgent);

            // Cookies come from the WebView's CookieManager for this URL, so API calls run as the
            // user signed in there.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            // Null only for bootstrap, which has no nonce yet.
            if (nonce != null) connection.setRequestProperty("X-WP-Nonce", nonce);

            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Fixed-length mode sends Content-Length for exactly the UTF-8 byte count.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(bytes);
                }
            }

            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) throw unavailable();
            String type = connection.getContentType();
            // A non-JSON response is never read: a 401 maps to sign-in, everything else to
            // unavailable.
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                throw status == 401 ? signIn() : unavailable();
            }
            // Error statuses are read from the error stream so their JSON code can be mapped by
            // serverFailure.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw unavailable();
            JSONObject json;
            try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // Checked between chunks so close or thread interruption ends a slow download
                    // early.
                    if (closed || Thread.currentThread().isInterrupted()) throw unavailable();
                    // Caps the body at 1,048,576 bytes; Failure is not an IOException, so this
                    // reaches the caller as invalid_response rather than being converted below.
                    if (output.size() + read > 1024 * 1024) throw invalidResponse();
                    output.write(chunk, 0, read);
                }
                // A body that is not a JSON object throws JSONException, which the catch below
                // turns into unavailable.
                json = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            }
            // Non-2xx responses that did carry JSON are mapped from their "code" field.
            if (status < 200 || status >= 300) throw serverFailure(status, json.optString("code", ""));
            return json;
        } catch (IOException | JSONException error) {
            throw unavailable();
        } finally {
            // Runs on every path, so the connection is released and close no longer targets it.
            if (connection != null) connection.disconnect();
            activeConnection = null;
        }
    }

    /**
     * A 401 wins over any code. Unknown codes are kept only when they are 1 to 80 lowercase
     * letters or underscores, so "rate_limited" passes through while "Bad-Code" becomes
     * request_failed.
     */
    private static Failure serverFailure(int status, String code) {
        if (status == 401) return signIn();
        if ("play_not_configured".equals(code)) return notConfigured();
        if ("play_purchase_bound".equals(code)) {
            return new Failure("This Google Play purchase belongs to another eClass account. Sign in to the account used for the purchase.", true, false, status, code);
        }
        if ("play_pending".equals(code)) {
            return new Failure("Payment is still pending in Google Play. Course access begins after payment is confirmed.", false, false, status, code);
        }
        return new Failure("eClass could not confirm the request. Please try again.", false, false, status, code.matches("[a-z_]{1,80}") ? code : "request_failed");
    }

    private static Failure signIn() {
        return new Failure("Sign in to your eClass account to continue.", true, false, 401, "sign_in");
    }

    private static Failure notConfigured() {
        return new Failure("Course purchases are not available for this app yet. Please try again later.", false, true, 503, "not_configured");
    }

    private static Failure invalidResponse() {
        // Status 0 marks a failure with no HTTP status behind it.
        return new Failure("The course service returned an unexpected response. Please refresh and try again.", false, false, 0, "invalid_response");
    }

    private static Failure unavailable() {
        return new Failure("Could not reach eClass securely. Check your connection and try again.", false, false, 0, "unavailable");
    }

    @Override
    public void close() {
        closed = true;
        HttpURLConnection connection = activeConnection;
        if (connection != null) connection.disconnect();
        session = null;
    }

    /**
     * Immutable snapshot of one bootstrap; nonce, accountId and apiBase were validated only when
     * authenticated and configured are both true.
     */
    public static final class Session {
        public final boolean authenticated;
        public final boolean configured;
        public final String nonce;
        public final String accountId;
        public final String apiBase;
        public final String packageName;

        private Session(boolean authenticated, boolean configured, String nonce, String accountId, String apiBase, String packageName) {
            this.authenticated = authenticated;
            this.configured = configured;
            this.nonce = nonce;
            this.accountId = accountId;
            this.apiBase = apiBase;
            this.packageName = packageName;
        }

    }

    public static final class Course {
        public final long courseId;
        public final String productId;
        public final String title;
        public final String url;
        public final boolean hasAccess;
        public final PlayPriceGuard.Price pricing;
        public final List<String> categorySlugs;

        private Course(
                long courseId,
                String productId,
                String title,
                String url,
                boolean hasAccess,
                PlayPriceGuard.Price pricing,
                List<String> categorySlugs
        ) {
            this.courseId = courseId;
            this.productId = productId;
            this.title = title;
            this.url = url;
            this.hasAccess = hasAccess;
            this.pricing = pricing;
            // Copies the slugs into an unmodifiable list so callers cannot change a Course after
            // construction.
            this.categorySlugs = Collections.unmodifiableList(new ArrayList<>(categorySlugs));
        }

        /**
         * Returns a new Course with only hasAccess changed.
         */
        public Course withAccess(boolean hasAccess) {
            return new Course(
                    courseId,
                    productId,
                    title,
                    url,
                    hasAccess,
                    pricing,
                    categorySlugs
            );
        }

    }

    public static final class Catalog {
        public final Session session;
        public final boolean configured;
        public final List<Course> courses;

        private Catalog(Session session, boolean configured, List<Course> courses) {
            this.session = session;
            this.configured = configured;
            // An unmodifiable view over the list loadCatalog built.
            this.courses = Collections.unmodifiableList(courses);
        }
    }

    public static final class Verification {
        public final long courseId;
        public final String productId;
        public final boolean hasAccess;
        public final boolean acknowledged;
        public final String expiresAt;

        private Verification(long courseId, String productId, boolean hasAccess, boolean acknowledged, String expiresAt) {
            this.courseId = courseId;
            this.productId = productId;
            this.hasAccess = hasAccess;
            this.acknowledged = acknowledged;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * requiresSignIn and configuration let callers choose a recovery path; status is 0 when the
     * failure did not come from an HTTP response.
     */
    public static final class Failure extends Exception {
        public final boolean requiresSignIn;
        public final boolean configuration;
        public final int status;
        public final String code;

        private Failure(String message, boolean requiresSignIn, boolean configuration, int status, String code) {
            super(message);
            this.requiresSignIn = requiresSignIn;
            this.configuration = configuration;
            this.status = status;
            this.code = code;
        }
    }
}
