// Stand-in for the learning site https://learning-portal.example/: an HTTPS server whose every answer comes from its state.
package site;

import static site.SiteContent.object;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import site.SiteContent.Asset;
import site.SiteContent.Course;
import site.SiteContent.Lesson;

public final class SiteStandIn {
    static final String SITE = "https://learning-portal.example/";
    private static final String COOKIE = "wordpress_logged_in_eclass";
    private static final String OFFLINE = "wp-json/eclass-offline/v1/", PLAY = "wp-json/eclass-play/v1/";
    private static final String PACKAGE = "ke.co.eclass.mobile.preview", JSON = "application/json; charset=UTF-8";
    private static final long LEASE_SECONDS = 7L * 24 * 3600, AUTH_MILLIS = 10L * 60 * 1000, OVERSIZE = 48L * 1024 * 1024 + 1024;
    private static final long GENERATION = 1, CYCLE = 1;
    private static final Map<String, List<String>> VARIANTS = Map.of(
            "preview", List.of("google"), "release", List.of("google", "facebook"));
    private static SiteStandIn instance;

    private static final class Session {
        final String token;
        final Map<String, String> nonces = new HashMap<>();
        final Set<Long> cart = new LinkedHashSet<>();
        Session(String token) { this.token = token; }
    }

    private static final class Lease {
        final String id, device;
        final Course course;
        final List<Lesson> lessons;
        final long issuedAt, expiresAt;
        boolean released;

        Lease(String id, String device, Course course, List<Lesson> lessons, long issuedAt) {
            this.id = id; this.device = device; this.course = course; this.lessons = lessons;
            this.issuedAt = issuedAt; expiresAt = issuedAt + LEASE_SECONDS;
        }
    }

    private static final class Transaction {
        final String challenge, state, variant, returnUrl;
        final long created = System.currentTimeMillis();
        String code;
        Transaction(String challenge, String state, String variant, String returnUrl) {
            this.challenge = challenge; this.state = state; this.variant = variant; this.returnUrl = returnUrl;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private final SecureRandom random = new SecureRandom();
    private final KeyPair leaseKey;
    private final String accountId;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<Long> enrolled = new LinkedHashSet<>(), completed = new HashSet<>(), alerts = new HashSet<>();
    private final Set<String> seenEvents = new HashSet<>();
    private final Map<String, Lease> leases = new HashMap<>();
    private final Map<String, Transaction> transactions = new HashMap<>();
    private final Map<String, String> paidTokens = new HashMap<>(), faults = new HashMap<>(), bodies = new HashMap<>();
    private final List<String> log = new ArrayList<>();

    private SiteStandIn() throws Exception {
        String password = System.getProperty("site.storepass");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("site.keystore"))) {
            store.load(input, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        leaseKey = generator.generateKeyPair();
        accountId = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest("eclass-account:learner".getBytes(StandardCharsets.UTF_8)));
        reset();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "site-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in once per JVM, with the key store named by site.keystore and site.storepass. */
    public static synchronized SiteStandIn start() {
        if (instance == null) {
            try {
                instance = new SiteStandIn();
            } catch (Exception error) {
                throw new IllegalStateException("The site stand-in could not start.", error);
            }
        }
        return instance;
    }

    /** Back to the first state: signed out, the learner enrolled in courses 101 and 102, nothing else held. */
    public synchronized void reset() {
        sessions.clear(); leases.clear(); transactions.clear(); paidTokens.clear(); faults.clear();
        bodies.clear(); log.clear(); seenEvents.clear(); alerts.clear(); enrolled.clear(); completed.clear();
        enrolled.addAll(Arrays.asList(101L, 102L));
        completed.addAll(Arrays.asList(1001L, 1002L));
    }

    public synchronized void recordPaidPurchase(String token) { paidTokens.putIfAbsent(token, ""); }

    public synchronized void expireNonces() { for (Session session : sessions.values()) session.nonces.clear(); }

    /** One-shot fault for the next request whose site-relative path or action is key. */
    public synchronized void answerNext(String key, String fault) {
        if (!fault.matches("redirect|html|oversize|truncate|[1-5][0-9][0-9]")) throw new IllegalArgumentException(fault);
        faults.put(key, fault);
    }

    /** "METHOD path?query" of every request since the last reset, path relative to the site root. */
    public synchronized List<String> requests() { return new ArrayList<>(log); }

    /** The last non-empty request body sent to a site-relative path or an action. */
    public synchronized String lastBody(String pathOrAction) { return bodies.get(pathOrAction); }

    private void handle(HttpExchange exchange) {
        try {
            String method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath().substring(1), rawQuery = uri.getRawQuery();
            byte[] input = exchange.getRequestBody().readAllBytes();
            String body = new String(input, StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Reply reply;
            String fault;
            synchronized (this) {
                log.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
                try {
                    Map<String, String> query = decode(rawQuery);
                    Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                            ? decode(body) : Collections.emptyMap();
                    String action = query.containsKey("action") ? query.get("action") : form.get("action");
                    if (input.length > 0) {
                        bodies.put(path, body);
                        if (action != null) bodies.put(action, body);
                    }
                    fault = action != null && faults.containsKey(action) ? faults.remove(action) : faults.remove(path);
                    reply = fault == null || fault.equals("truncate")
                            ? route(method, path, query, form, body, session(exchange), exchange) : fault(fault);
                } catch (JSONException | IllegalArgumentException error) {
                    fault = null;
                    reply = error(400, "rest_invalid_param");
                }
            }
            write(exchange, reply, "truncate".equals(fault));
        } catch (Exception error) {
            try {
                write(exchange, error(500, "internal_server_error"), false);
            } catch (Exception ignored) {
                // The client has gone.
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(String method, String path, Map<String, String> query, Map<String, String> form, String body,
                        Session s, HttpExchange exchange) throws Exception {
        boolean get = method.equals("GET"), post = method.equals("POST");
        String action = query.containsKey("action") ? query.get("action") : form.get("action");
        if (get && path.equals("wp-json/eclass-mobile/v1/navigation")) return json(200, navigation());
        if (path.equals("wp-admin/admin-ajax.php")) {
            if (get && "eclass_mobile_session".equals(action)) return json(200, mobileSession(s));
            if (get && "eclass_mobile_course_action".equals(action)) return courseAction(s, SiteContent.course(number(query.get("course_id"))));
            if (get && "eclass_mobile_course_alert".equals(action)) {
                Course course = SiteContent.course(number(query.get("course_id")));
                return course == null ? error(404, "unknown_course") : json(200, alertState(s, course));
            }
            if (get && "eclass_offline_session".equals(action)) return json(200, offlineSession(s));
            if (get && "eclass_play_session".equals(action)) return json(200, playSession(s));
            if (get && "eclass_app_auth_capabilities".equals(action)) {
                return json(200, object("protocol", "EclassAuth/1", "variants", new JSONObject(VARIANTS)));
            }
            if (post && "eclass_app_auth_start".equals(action)) return authStart(form);
            return new Reply(400, "text/html; charset=UTF-8", "0".getBytes(StandardCharsets.UTF_8));
        }
        if (path.equals("wp-admin/admin-post.php")) {
            if (post && "eclass_course_alert".equals(action)) return changeAlert(s, form);
            if (post && "eclass_app_auth_exchange".equals(action)) return exchangeCode(form);
            if (get && ("eclass_frontend_enroll_free_course".equals(action) || "eclass_payments_add_to_cart".equals(action))) {
                return courseForm(s, query);
            }
            return page(400, "This request is not recognised.");
        }
        if (path.startsWith(OFFLINE)) return offline(method, path.substring(OFFLINE.length()), s, exchange, body);
        if (path.startsWith(PLAY)) return play(method, path.substring(PLAY.length()), s, exchange, body);
        if (path.equals("wp-login.php")) {
            if (post) {
                // Only the one fixed account, learner with password learner-pass, signs in here.
                // WordPress instead checks the posted log and pwd against the users it has stored.
                if ("learner".equals(form.get("log")) && "learner-pass".equals(form.get("pwd"))) return signIn();
                return loginPage("Incorrect username or password.");
            }
            // In this stub, logout ends the session and clears the cookie without checking any
            // _wpnonce. WordPress checks the log-out nonce first, and without a valid one it shows
            // a confirmation page instead of signing out.
            if ("logout".equals(action)) {
                if (s != null) sessions.remove(s.token);
                return redirect(SITE, COOKIE + "=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure; HttpOnly");
            }
        }
        if (get && (path.equals("login/") || path.equals("wp-login.php"))) return loginPage("");
        if (get && path.equals("app-auth/start/")) return browserLeg(query.get("transaction"));
        if (get && path.startsWith("wp-content/uploads/courses/")) {
            for (Course course : SiteContent.COURSES) {
                if (path.equals(thumbnailPath(course))) return new Reply(200, "image/png", course.thumbnail);
            }
        }
        if (get) return page(200, "/" + path + (s == null ? "" : " (signed in as learner)"));
        return page(405, "Method not allowed.");
    }

    private JSONObject navigation() throws JSONException {
        JSONArray categories = new JSONArray();
        for (String[] top : SiteContent.CATEGORIES) {
            if (!top[2].isEmpty()) continue;
            JSONArray children = new JSONArray();
            for (String[] child : SiteContent.CATEGORIES) if (child[2].equals(top[0])) children.put(category(child));
            categories.put(category(top).put("children", children));
        }
        JSONArray open = new JSONArray(), soon = new JSONArray();
        for (Course course : SiteContent.COURSES) {
            JSONObject card = object("id", course.id, "title", course.title, "path", "course/" + course.slug + "/",
                    "thumbnailUrl", SITE + thumbnailPath(course), "instructor", course.instructor,
                    "priceLabel", course.priceLabel(),
                    "purchaseKind", !course.available ? "unavailable" : course.priceKes > 0 ? "purchase" : "enroll");
            if (course.rating != null) card.put("ratingAverage", course.rating).put("reviewCount", course.reviews);
            (course.available ? open : soon).put(card);
        }
        JSONArray shelves = new JSONArray().put(object("id", "popular", "title", "Popular courses", "courses", open));
        if (soon.length() > 0) shelves.put(object("id", "coming-soon", "title", "Coming soon", "courses", soon));
        return object("version", 1, "categories", categories, "homeShelves", shelves);
    }

    private static JSONObject category(String[] row) {
        return object("name", row[1], "slug", row[0], "path", "courses/category/" + row[0] + "/");
    }

    private JSONObject mobileSession(Session s) throws JSONException {
        if (s == null) return object("authenticated", false, "preferredAudience", "guest");
        JSONArray items = new JSONArray();
        for (long id : enrolled) {
            if (items.length() == 6) break;
            Course course = SiteContent.course(id);
            int progress = progress(course);
            boolean done = progress == 100;
            String coursePath = "course/" + course.slug + "/";
            items.put(object("id", id, "title", course.title, "coursePath", coursePath,
                    "thumbnailUrl", SITE + thumbnailPath(course), "progress", progress, "completed", done,
                    "status", done ? "completed" : progress > 0 ? "in-progress" : "not-started",
                    "label", done ? "Completed" : progress > 0 ? "In progress" : "Not started",
                    "actionPath", done ? coursePath : "lesson/" + nextLesson(course).slug + "/",
                    "actionLabel", done ? "Review" : progress > 0 ? "Continue" : "Start", "actionReady", true));
        }
        return object("authenticated", true, "preferredAudience", "learner",
                "institutionName", "Riverside Academy", "institutionPath", "institutions/riverside-academy/",
                "managerPath", "manage/riverside-academy/",
                "myCourses", object("version", 1, "available", true, "total", enrolled.size(), "items", items));
    }

    private Reply courseAction(Session s, Course course) throws JSONException {
        if (course == null) return error(404, "unknown_course");
        String state, label, url;
        if (!course.available) {
            state = "unavailable"; label = "Coming soon"; url = "";
        } else if (s != null && enrolled.contains(course.id)) {
            state = "continue"; label = "Continue learning"; url = SITE + "lesson/" + nextLesson(course).slug + "/";
        } else if (s != null && s.cart.contains(course.id)) {
            state = "cart"; label = "View cart"; url = SITE + "cart/";
        } else if (course.priceKes > 0) {
            state = "purchase"; label = "Buy for " + course.priceLabel();
            url = s == null ? SITE + "checkout/?course_id=" + course.id
                    : SITE + "wp-admin/admin-post.php?action=eclass_payments_add_to_cart&item_type=course&item_id="
                    + course.id + "&redirect_to=" + encode(SITE + "cart/") + "&_wpnonce=" + nonce(s, "form");
        } else if (s == null) {
            state = "sign_up"; label = "Sign up to enroll";
            url = SITE + "signup/?redirect_to=" + encode(SITE + "course/" + course.slug + "/?eclass_enroll_free=" + course.id);
        } else {
            state = "enroll"; label = "Enroll for free";
            url = SITE + "wp-admin/admin-post.php?action=eclass_frontend_enroll_free_course&course_id=" + course.id
                    + "&_wpnonce=" + nonce(s, "form");
        }
        return json(200, object("courseId", course.id, "state", state, "label", label, "url", url));
    }

    /** The browser's enroll and add-to-cart links that course actions hand out. */
    private Reply courseForm(Session s, Map<String, String> query) {
        boolean enroll = "eclass_frontend_enroll_free_course".equals(query.get("action"));
        Course course = SiteContent.course(number(query.get(enroll ? "course_id" : "item_id")));
        if (s == null) return redirect(SITE + "login/", null);
        if (!nonce(s, "form").equals(query.get("_wpnonce"))) return page(403, "The link you followed has expired.");
        if (course == null || !course.available || (course.priceKes == 0) != enroll) return page(400, "This course cannot be added.");
        if (!enroll) {
            s.cart.add(course.id);
            return redirect(SITE + "cart/", null);
        }
        enrolled.add(course.id);
        return redirect(SITE + "course/" + course.slug + "/", null);
    }

    private JSONObject alertState(Session s, Course course) {
        return object("courseId", course.id, "signedIn", s != null, "available", course.available,
                "subscribed", s != null && alerts.contains(course.id), "queueWarning", false,
                "nonce", s == null ? "" : nonce(s, "form"), "actionUrl", SITE + "wp-admin/admin-post.php",
                "loginUrl", SITE + "login/?redirect_to=" + encode(SITE + "course/" + course.slug + "/"),
                "privacyUrl", SITE + "privacy-policy/");
    }

    private Reply changeAlert(Session s, Map<String, String> form) throws JSONException {
        Course course = SiteContent.course(number(form.get("course_id")));
        String operation = form.get("operation");
        if (s == null) return json(401, object("success", false, "data", object("code", "not_signed_in")));
        if (!nonce(s, "form").equals(form.get("_wpnonce"))) return json(403, object("success", false, "data", object("code", "invalid_nonce")));
        if (course == null) return json(404, object("success", false, "data", object("code", "unknown_course")));
        if ("subscribe".equals(operation) && !course.available) alerts.add(course.id);
        else if ("cancel".equals(operation)) alerts.remove(course.id);
        else return json(409, object("success", false, "data", object("code", "alert_not_changed")));
        return json(200, object("success", true, "data", object("state", alertState(s, course))));
    }

    private JSONObject offlineSession(Session s) throws JSONException {
        JSONObject body = object("authenticated", s != null, "configured", true, "serverTime", now(),
                "deviceGeneration", 0, "deviceRevoked", false, "apiBase", SITE + OFFLINE,
                "publicKey", Base64.getEncoder().encodeToString(leaseKey.getPublic().getEncoded()));
        if (s != null) body.put("accountId", accountId).put("nonce", nonce(s, "offline")).put("accountGeneration", GENERATION);
        return body;
    }

    /** Null when the request may use the API base: a signed-in session and the nonce it was last given. */
    private Reply guard(Session s, String kind, HttpExchange exchange) throws JSONException {
        if (s == null) return error(401, "rest_not_logged_in");
        String nonce = exchange.getRequestHeaders().getFirst("X-WP-Nonce");
        return nonce != null && nonce.equals(s.nonces.get(kind)) ? null : error(403, "rest_cookie_invalid_nonce");
    }

    private Reply offline(String method, String route, Session s, HttpExchange exchange, String body) throws Exception {
        Reply denied = guard(s, "offline", exchange);
        if (denied != null) return denied;
        String device = exchange.getRequestHeaders().getFirst("X-Eclass-Offline-Device");
        if (method.equals("GET") && route.equals("courses")) {
            JSONArray courses = new JSONArray();
            for (long id : enrolled) courses.put(offlineCourse(SiteContent.course(id)));
            return json(200, object("courses", courses));
        }
        if (method.equals("POST") && route.equals("manifest")) return manifest(new JSONObject(body), device);
        if (method.equals("GET") && route.matches("assets/[a-f0-9]{64}/[A-Za-z0-9_-]{1,64}")) {
            String[] part = route.split("/");
            Lease lease = leases.get(part[1]);
            if (lease == null) return error(404, "offline_lease_unknown");
            if (!lease.device.equals(device)) return error(403, "offline_device_mismatch");
            if (lease.released || now() >= lease.expiresAt) return error(410, "offline_lease_ended");
            for (Lesson lesson : lease.lessons) {
                for (Asset asset : lesson.assets) if (asset.id.equals(part[2])) return new Reply(200, asset.mime, asset.bytes);
            }
            return error(404, "offline_asset_unknown");
        }
        if (method.equals("POST") && route.equals("progress")) return progress(new JSONObject(body));
        if (method.equals("POST") && route.equals("release")) {
            String leaseId = new JSONObject(body).getString("leaseId");
            Lease lease = leases.get(leaseId);
            if (lease == null) return error(404, "offline_lease_unknown");
            lease.released = true;
            return json(200, object("leaseId", leaseId, "released", true));
        }
        return error(404, "rest_no_route");
    }

    private JSONObject offlineCourse(Course course) throws JSONException {
        JSONArray sections = new JSONArray();
        JSONObject section = null;
        for (Lesson lesson : course.lessons) {
            if (section == null || section.getLong("id") != lesson.sectionId) {
                section = object("id", lesson.sectionId, "title", lesson.sectionTitle, "lessons", new JSONArray());
                sections.put(section);
            }
            section.getJSONArray("lessons").put(object("id", lesson.id, "title", lesson.title,
                    "completed", completed.contains(lesson.id), "offlineAllowed", lesson.offline, "onlineOnlyReason", lesson.reason));
        }
        return object("id", course.id, "title", course.title, "instructor", course.instructor,
                "url", SITE + "course/" + course.slug + "/", "progress", progress(course), "offlineAllowed", course.offline,
                "courseGeneration", GENERATION, "cycle", CYCLE, "sections", sections);
    }

    private Reply manifest(JSONObject request, String device) throws Exception {
        long courseId = request.getLong("courseId"), scopeId = request.getLong("scopeId");
        String scope = request.getString("scope"), deviceId = request.getString("deviceId");
        if (!deviceId.matches("[a-f0-9]{64}") || !deviceId.equals(device)) return error(400, "offline_device_invalid");
        Course course = SiteContent.course(courseId);
        if (course == null || !enrolled.contains(courseId)) return error(403, "offline_not_enrolled");
        if (!course.offline) return error(403, "offline_not_allowed");
        List<Lesson> lessons = new ArrayList<>();
        for (Lesson lesson : course.lessons) {
            if (scope.equals("course") ? scopeId == 0 : scope.equals("section") ? lesson.sectionId == scopeId
                    : scope.equals("lesson") && lesson.id == scopeId) lessons.add(lesson);
        }
        if (lessons.isEmpty()) return error(404, "offline_scope_unknown");
        Lease lease = new Lease(hex(32), deviceId, course, lessons, now());
        leases.put(lease.id, lease);
        String apiBase = SITE + OFFLINE;
        JSONArray lessonRows = new JSONArray(), assetRows = new JSONArray();
        for (Lesson lesson : lessons) {
            JSONArray ids = new JSONArray();
            for (Asset asset : lesson.assets) {
                ids.put(asset.id);
                assetRows.put(object("id", asset.id, "kind", asset.kind, "mime", asset.mime, "size", asset.bytes.length,
                        "url", apiBase + "assets/" + lease.id + "/" + asset.id));
            }
            lessonRows.put(object("id", lesson.id, "sectionId", lesson.sectionId, "sectionTitle", lesson.sectionTitle,
                    "title", lesson.title, "html", lesson.html, "completed", completed.contains(lesson.id),
                    "availableOffline", lesson.offline, "canCompleteOffline", lesson.completeOffline,
                    "onlineOnlyReason", lesson.reason, "assetIds", ids));
        }
        String payload = object("version", 1, "site", SITE, "leaseId", lease.id, "accountId", accountId,
                "deviceId", deviceId, "apiBase", apiBase, "accountGeneration", GENERATION, "deviceGeneration", 0,
                "courseId", course.id, "courseTitle", course.title, "courseGeneration", GENERATION, "cycle", CYCLE,
                "issuedAt", lease.issuedAt, "expiresAt", lease.expiresAt, "lessons", lessonRows, "assets", assetRows).toString();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(leaseKey.getPrivate());
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        return json(200, object("payload", payload, "signature", Base64.getEncoder().encodeToString(signer.sign())));
    }

    private Reply progress(JSONObject request) throws JSONException {
        Lease lease = leases.get(request.getString("leaseId"));
        if (lease == null) return error(404, "offline_lease_unknown");
        JSONArray events = request.getJSONArray("events"), results = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            String id = event.getString("id");
            long lessonId = event.getLong("lessonId");
            Lesson lesson = null;
            for (Lesson candidate : lease.lessons) if (candidate.id == lessonId) lesson = candidate;
            String status = "rejected", code = "";
            if (seenEvents.contains(id)) status = "duplicate";
            else if (lesson == null) code = "offline_lesson_not_leased";
            else if (event.getLong("cycle") != CYCLE) code = "offline_cycle_changed";
            else if (!lesson.completeOffline) code = "offline_completion_online_only";
            else {
                status = "completed";
                seenEvents.add(id);
                completed.add(lessonId);
            }
            results.put(object("id", id, "lessonId", lessonId, "status", status, "code", code));
        }
        return json(200, object("leaseId", lease.id, "courseId", lease.course.id, "events", results,
                "progress", progress(lease.course)));
    }

    private JSONObject playSession(Session s) {
        return object("authenticated", s != null, "configured", true, "packageName", PACKAGE,
                "nonce", s == null ? "" : nonce(s, "play"), "accountId", s == null ? "" : accountId,
                "apiBase", s == null ? "" : SITE + PLAY);
    }

    private Reply play(String method, String route, Session s, HttpExchange exchange, String body) throws Exception {
        Reply denied = guard(s, "play", exchange);
        if (denied != null) return denied;
        if (method.equals("GET") && route.equals("catalog")) {
            JSONArray courses = new JSONArray();
            for (Course course : SiteContent.COURSES) {
                String parent = SiteContent.parent(course.category);
                JSONObject row = object("courseId", course.id, "productId", "course_" + course.id, "title", course.title,
                        "url", SITE + "course/" + course.slug + "/", "hasAccess", enrolled.contains(course.id),
                        "categorySlugs", parent.isEmpty() ? new JSONArray().put(course.category)
                                : new JSONArray().put(course.category).put(parent));
                if (course.available) row.put("pricing", object("state", course.priceKes > 0 ? "synced" : "free",
                        "currency", "KES", "priceMicros", String.valueOf(course.priceKes * 1_000_000L),
                        "purchaseOptionId", course.priceKes > 0 ? "kes-standard" : "", "regionCode", "KE"));
                courses.put(row);
            }
            return json(200, object("packageName", PACKAGE, "configured", true, "courses", courses));
        }
        if (method.equals("POST") && route.equals("purchases/verify")) {
            JSONObject request = new JSONObject(body);
            String productId = request.getString("productId"), token = request.getString("purchaseToken");
            Course course = productId.matches("course_[0-9]{1,18}") ? SiteContent.course(Long.parseLong(productId.substring(7))) : null;
            if (course == null) return error(404, "play_unknown_product");
            if (!paidTokens.containsKey(token)) return error(402, "play_unpaid");
            if (!paidTokens.get(token).isEmpty() && !paidTokens.get(token).equals(productId)) return error(409, "play_token_product");
            if (!course.available || course.priceKes == 0) return error(409, "play_not_purchasable");
            paidTokens.put(token, productId);
            enrolled.add(course.id);
            return json(200, object("verified", true, "state", "PURCHASED", "productId", productId, "courseId", course.id,
                    "hasAccess", true, "acknowledged", true, "expiresAt", JSONObject.NULL));
        }
        return error(404, "rest_no_route");
    }

    private Reply authStart(Map<String, String> form) throws JSONException {
        String provider = form.get("provider"), challenge = form.get("challenge"), state = form.get("state");
        String variant = form.get("variant"), returnUrl = form.get("return_url");
        List<String> providers = variant == null ? null : VARIANTS.get(variant);
        if (providers == null || !providers.contains(provider) || challenge == null || !challenge.matches("[A-Za-z0-9_-]{43}")
                || state == null || !state.matches("[A-Za-z0-9_-]{43}")
                || !(SITE + "app-auth/complete/" + variant + "/").equals(returnUrl)) return error(400, "app_auth_invalid");
        String id = hex(32);
        transactions.put(id, new Transaction(challenge, state, variant, returnUrl));
        return json(200, object("url", SITE + "app-auth/start/?transaction=" + id));
    }

    /** Plays the browser and the provider: a fresh code for the transaction, back to its return URL. */
    private Reply browserLeg(String id) {
        Transaction transaction = id == null ? null : transactions.get(id);
        if (transaction == null || System.currentTimeMillis() - transaction.created >= AUTH_MILLIS) {
            return page(400, "This sign-in link has expired. Please start again in the app.");
        }
        transaction.code = hex(32);
        return redirect(transaction.returnUrl + "?code=" + transaction.code + "&state=" + transaction.state, null);
    }

    private Reply exchangeCode(Map<String, String> form) throws Exception {
        String code = form.get("code"), verifier = form.get("verifier");
        Transaction transaction = null;
        String id = null;
        for (Map.Entry<String, Transaction> entry : transactions.entrySet()) {
            if (code != null && code.equals(entry.getValue().code)) { id = entry.getKey(); transaction = entry.getValue(); }
        }
        if (transaction == null) return page(403, "This sign-in request is invalid or expired.");
        transaction.code = null;
        boolean proven = verifier != null && verifier.matches("[A-Za-z0-9._~-]{43,128}")
                && Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII))).equals(transaction.challenge);
        if (!proven || !transaction.state.equals(form.get("state")) || !transaction.variant.equals(form.get("variant"))
                || System.currentTimeMillis() - transaction.created >= AUTH_MILLIS) {
            return page(403, "This sign-in request is invalid or expired.");
        }
        transactions.remove(id);
        return signIn();
    }

    private Reply signIn() {
        Session session = new Session(hex(32));
        sessions.put(session.token, session);
        return redirect(SITE + "account/", COOKIE + "=" + session.token + "; Path=/; Secure; HttpOnly");
    }

    private Reply loginPage(String message) {
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>"
                + "<h1>Sign in</h1>" + (message.isEmpty() ? "" : "<p role=\"alert\">" + message + "</p>")
                + "<form method=\"post\" action=\"" + SITE + "wp-login.php\">"
                + "<label>Username <input name=\"log\" autocomplete=\"username\"></label>"
                + "<label>Password <input type=\"password\" name=\"pwd\" autocomplete=\"current-password\"></label>"
                + "<button type=\"submit\">Sign in</button></form>"
                + "<p><a href=\"eclass-auth://provider/google\">Continue with Google</a></p>"
                + "<p><a href=\"eclass-auth://provider/facebook\">Continue with Facebook</a></p></body></html>";
        return new Reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private Reply fault(String fault) throws JSONException {
        if (fault.equals("redirect")) return redirect(SITE + "login/", null);
        if (fault.equals("html")) return page(200, "The site is busy. Please try again.");
        if (fault.equals("oversize")) return new Reply(200, JSON, null);
        int status = Integer.parseInt(fault);
        return error(status, status == 401 ? "rest_not_logged_in" : status == 403 ? "rest_forbidden"
                : status == 404 ? "rest_no_route" : status == 503 ? "service_unavailable"
                : status >= 500 ? "internal_server_error" : "request_failed");
    }

    private static void write(HttpExchange exchange, Reply reply, boolean truncate) throws IOException {
        for (String[] header : reply.headers) exchange.getResponseHeaders().add(header[0], header[1]);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        if (reply.type != null) exchange.getResponseHeaders().set("Content-Type", reply.type);
        OutputStream out = exchange.getResponseBody();
        if (reply.body == null) {
            // A JSON document past every client's limit, streamed rather than held.
            byte[] head = "{\"pad\":\"".getBytes(StandardCharsets.US_ASCII), pad = new byte[64 * 1024];
            Arrays.fill(pad, (byte) 'a');
            exchange.sendResponseHeaders(reply.status, OVERSIZE);
            out.write(head);
            long left = OVERSIZE - head.length - 2;
            for (; left > 0; left -= pad.length) out.write(pad, 0, (int) Math.min(pad.length, left));
            out.write("\"}".getBytes(StandardCharsets.US_ASCII));
        } else if (reply.body.length == 0) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            // A truncated answer declares the whole length, sends half and closes the connection.
            out.write(reply.body, 0, truncate ? reply.body.length / 2 : reply.body.length);
        }
        out.flush();
    }

    private Session session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.containsKey(pair[1])) return sessions.get(pair[1]);
            }
        }
        return null;
    }

    private int progress(Course course) {
        int done = 0;
        for (Lesson lesson : course.lessons) if (completed.contains(lesson.id)) done++;
        return done * 100 / course.lessons.size();
    }

    private Lesson nextLesson(Course course) {
        for (Lesson lesson : course.lessons) if (!completed.contains(lesson.id)) return lesson;
        return course.lessons.get(0);
    }

    private String nonce(Session s, String kind) {
        return s.nonces.computeIfAbsent(kind, key -> {
            String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < 10; i++) value.append(letters.charAt(random.nextInt(letters.length())));
            return value.toString();
        });
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static String thumbnailPath(Course course) { return "wp-content/uploads/courses/" + course.slug + ".png"; }

    private static long now() { return System.currentTimeMillis() / 1000L; }

    private static long number(String value) {
        return value != null && value.matches("[0-9]{1,18}") ? Long.parseLong(value) : 0;
    }

    private static String encode(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }

    private static Map<String, String> decode(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            String key = split < 0 ? pair : pair.substring(0, split);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    split < 0 ? "" : URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String code) { return json(status, object("code", code)); }

    private static Reply page(int status, String text) {
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>eClass</title></head><body><h1>"
                + SiteContent.escape(text) + "</h1></body></html>";
        return new Reply(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply redirect(String location, String cookie) {
        Reply reply = new Reply(302, null, new byte[0]);
        reply.headers.add(new String[] {"Location", location});
        if (cookie != null) reply.headers.add(new String[] {"Set-Cookie", cookie});
        return reply;
    }
}
