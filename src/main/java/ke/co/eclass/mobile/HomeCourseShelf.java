/*
 * Validates JSON strings handed over from a web page and turns them into immutable, display-only
 * home shelf and course-action objects. parse reads up to four shelves of up to twelve courses
 * each and checks every string, id, course path and thumbnail URL; the first bad field fails the
 * whole call. parseAction checks one course action against the course currently shown and keeps
 * its route only if it matches the route shape for its state. Both rely on NavigationPolicy to
 * resolve and classify URLs against the site URL passed in, and share the field helpers text,
 * positiveInteger and query.
 */
package ke.co.eclass.mobile;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parser and display-only metadata for the home course shelves and course action routes. */
public final class HomeCourseShelf {

    /**
     * Set from the optional purchaseKind string: UNKNOWN is used when that key is absent, while
     * any string other than purchase, enroll or unavailable fails the parse.
     */
    public enum PurchaseKind {
        PURCHASE,
        ENROLL,
        UNAVAILABLE,
        UNKNOWN
    }

    /**
     * Built only by parse, after every field has passed its checks.
     */
    public static final class Course {
        public final long courseId;
        public final String title;
        public final String path;
        public final String thumbnailUrl;
        public final String instructor;
        public final String priceLabel;
        /**
         * ratingAverage and reviewCount are either both null or both set, with the rating in 1 to
         * 5 and the count in 1 to Integer.MAX_VALUE.
         */
        public final Double ratingAverage;
        public final Long reviewCount;
        public final PurchaseKind purchaseKind;

        private Course(long courseId, String title, String path, String thumbnailUrl,
                String instructor, String priceLabel, Double ratingAverage, Long reviewCount,
                PurchaseKind purchaseKind) {
            this.courseId = courseId;
            this.title = title;
            this.path = path;
            this.thumbnailUrl = thumbnailUrl;
            this.instructor = instructor;
            this.priceLabel = priceLabel;
            this.ratingAverage = ratingAverage;
            this.reviewCount = reviewCount;
            this.purchaseKind = purchaseKind;
        }
    }

    /**
     * id matches a lowercase slug of at most 40 characters and is unique within one parse result.
     */
    public final String id;
    public final String title;
    public final List<Course> courses;

    private HomeCourseShelf(String id, String title, List<Course> courses) {
        this.id = id;
        this.title = title;
        // The list is copied before wrapping, so later changes to the builder list in parse cannot
        // reach the shelf.
        this.courses = Collections.unmodifiableList(new ArrayList<>(courses));
    }

    /**
     * Any exception raised inside, including org.json errors when a shelf or course is not an
     * object, is rethrown as the same generic IOException, so callers get either the full list or
     * no shelves at all.
     */
    public static List<HomeCourseShelf> parse(String rawJavaScriptInterfaceJson,
            String trustedSiteUrl) throws IOException {
        try {
            // The size cap is checked before JSON parsing, so oversized input is never parsed.
            if (rawJavaScriptInterfaceJson == null || rawJavaScriptInterfaceJson.length() > 262144) {
                throw invalid();
            }
            JSONObject root = new JSONObject(rawJavaScriptInterfaceJson);
            // A missing key yields an empty list, whereas a present key of any type other than an
            // array is an error.
            if (!root.has("homeShelves")) return Collections.emptyList();
            Object value = root.opt("homeShelves");
            if (!(value instanceof JSONArray)) throw invalid();
            JSONArray shelvesJson = (JSONArray) value;
            if (shelvesJson.length() > 4) throw invalid();

            ArrayList<HomeCourseShelf> shelves = new ArrayList<>();
            HashSet<String> ids = new HashSet<>();
            for (int shelfIndex = 0; shelfIndex < shelvesJson.length(); shelfIndex += 1) {
                JSONObject shelfJson = shelvesJson.getJSONObject(shelfIndex);
                String id = text(shelfJson, "id", 40, false);
                String title = text(shelfJson, "title", 160, false);
                // The add call enforces unique shelf ids: a second shelf with id "new" makes add
                // return false and fails the parse.
                if (!id.matches("[a-z0-9][a-z0-9-]{0,39}") || !ids.add(id)) throw invalid();

                JSONArray coursesJson = shelfJson.getJSONArray("courses");
                if (coursesJson.length() > 12) throw invalid();
                ArrayList<Course> courses = new ArrayList<>();
                // Course ids are deduplicated per shelf only, so the same course may appear on two
                // shelves.
                HashSet<Long> courseIds = new HashSet<>();
                for (int courseIndex = 0; courseIndex < coursesJson.length(); courseIndex += 1) {
                    JSONObject courseJson = coursesJson.getJSONObject(courseIndex);
                    long courseId = positiveInteger(courseJson.opt("id"), Long.MAX_VALUE);
                    if (!courseIds.add(courseId)) throw invalid();
                    String courseTitle = text(courseJson, "title", 160, false);
                    String path = text(courseJson, "path", 220, false);
                    // The path must fit the course slug pattern and, once resolved against the
                    // site URL, be classified INTERNAL; for example "course/intro-java/" fits the
                    // pattern, while "course/Intro/" and "lesson/x/" do not.
                    String url = NavigationPolicy.resolve(trustedSiteUrl, path);
                    if (!path.matches("course/[a-z0-9][a-z0-9_-]{0,199}/")
                            || NavigationPolicy.classify(url, trustedSiteUrl)
                            != NavigationPolicy.Destination.INTERNAL) {
                        throw invalid();
                    }
                    // An empty thumbnail is allowed and stored as empty; a non-empty one must pass
                    // isTrustedThumbnail.
                    String thumbnailUrl = text(courseJson, "thumbnailUrl", 2048, true);
                    if (!thumbnailUrl.isEmpty()
                            && !isTrustedThumbnail(trustedSiteUrl, thumbnailUrl)) {
                        throw invalid();
                    }
                    String instructor = text(courseJson, "instructor", 160, true);
                    String price = text(courseJson, "priceLabel", 80, true);
                    // Rating data is optional: if either field is missing, not a number or out of
                    // range, both stay null and the course is still kept.
                    Double average = null;
                    Long reviewCount = null;
                    Object rawAverage = courseJson.opt("ratingAverage");
                    Object rawReviewCount = courseJson.opt("reviewCount");
                    if (rawAverage instanceof Number && rawReviewCount instanceof Number) {
                        double rating = ((Number) rawAverage).doubleValue();
                        try {
                            // A review count of zero, a fraction or a value above
                            // Integer.MAX_VALUE throws here, so rating 4.5 with 0 reviews leaves
                            // both values null.
                            long reviews = positiveInteger(rawReviewCount, Integer.MAX_VALUE);
                            if (Double.isFinite(rating) && rating >= 1 && rating <= 5) {
                                average = rating;
                                reviewCount = reviews;
                            }
                        } catch (IOException ignored) {
                            average = null;
                            reviewCount = null;
                        }
                    }
                    // Presence decides the outcome: an absent key keeps UNKNOWN, but a present
                    // non-string, blank or unrecognized value fails the parse.
                    PurchaseKind purchaseKind = PurchaseKind.UNKNOWN;
                    if (courseJson.has("purchaseKind")) {
                        String rawPurchaseKind = text(courseJson, "purchaseKind", 16, false);
                        if (rawPurchaseKind.equals("purchase")) {
                            purchaseKind = PurchaseKind.PURCHASE;
                        } else if (rawPurchaseKind.equals("enroll")) {
                            purchaseKind = PurchaseKind.ENROLL;
                        } else if (rawPurchaseKind.equals("unavailable")) {
                            purchaseKind = PurchaseKind.UNAVAILABLE;
                        } else {
                            throw invalid();
                        }
                    }
                    courses.add(new Course(courseId, courseTitle, path, thumbnailUrl,
                            instructor, price, average, reviewCount, purchaseKind));
                }
                shelves.add(new HomeCourseShelf(id, title, courses));
            }
            return Collections.unmodifiableList(shelves);
        } catch (Exception ignored) {
            throw invalid();
        }
    }

    /**
     * relativeRoute is empty when state is unavailable; otherwise it is the path and query below
     * the site base, already checked against that state's route shape.
     */
    public static final class CourseAction {
        public final long courseId;
        public final String state;
        public final String label;
        public final String relativeRoute;

        private CourseAction(long courseId, String state, String label, String relativeRoute) {
            this.courseId = courseId;
            this.state = state;
            this.label = label;
            this.relativeRoute = relativeRoute;
        }

        /**
         * Every state other than unavailable counts as available, including cart, continue and
         * sign_up.
         */
        public boolean isAvailable() { return !state.equals("unavailable"); }
    }

    /**
     * Every failure here is reported with a purchase-options message, because the catch below
     * replaces any exception, including those from invalid().
     */
    public static CourseAction parseAction(String rawJavaScriptInterfaceJson, long currentCourseId,
            String trustedSiteUrl) throws IOException {
        try {
            if (rawJavaScriptInterfaceJson == null || rawJavaScriptInterfaceJson.length() > 16384
                    || currentCourseId <= 0) {
                throw invalid();
            }
            JSONObject root = new JSONObject(rawJavaScriptInterfaceJson);
            long courseId = positiveInteger(root.opt("courseId"), Long.MAX_VALUE);
            // The action must belong to the course currently shown: a payload for course 42 while
            // course 7 is open is rejected.
            if (courseId != currentCourseId) throw invalid();
            String state = text(root, "state", 16, false);
            String actionLabel = text(root, "label", 80, false);
            String url = text(root, "url", 8192, true);
            // An unavailable action must carry an empty url and gets an empty route; every other
            // state must carry an internal URL.
            if (state.equals("unavailable")) {
                if (!url.isEmpty()) throw invalid();
                return new CourseAction(courseId, state, actionLabel, "");
            }
            // Path and query are taken from the relative form, so route checks compare against
            // values such as "cart/" without the site base prefix.
            String relative = relativeActionUrl(url, trustedSiteUrl);
            String routePath = new URI(relative).getRawPath();
            Map<String, String> queryParts = query(new URI(relative).getRawQuery());
            boolean routeValid = false;
            // Each state accepts only its own route shape; an unrecognized state leaves routeValid
            // false and fails below.
            if (state.equals("cart")) {
                routeValid = routePath.equals("cart/") && queryParts.isEmpty();
            } else if (state.equals("continue")) {
                routeValid = routePath.matches("lesson/[a-z0-9][a-z0-9_-]{0,199}/")
                        && queryParts.isEmpty();
            } else if (state.equals("purchase")) {
                // A purchase may point at checkout/?course_id=<id> or at the admin-post
                // add-to-cart route; the second check replaces the first result only when the path
                // and exact key set match.
                routeValid = routePath.equals("checkout/") && queryParts.size() == 1
                        && String.valueOf(courseId).equals(queryParts.get("course_id"));
                // The redirect_to value is itself run through relativeActionUrl and must reduce to
                // exactly "cart/", with no query.
                if (routePath.equals("wp-admin/admin-post.php")
                        && keys(queryParts, "action", "item_type", "item_id", "redirect_to", "_wpnonce")) {
                    routeValid = queryParts.get("action").equals("eclass_payments_add_to_cart")
                            && queryParts.get("item_type").equals("course")
                            && String.valueOf(courseId).equals(queryParts.get("item_id"))
                            && nonce(queryParts.get("_wpnonce"))
                            && relativeActionUrl(queryParts.get("redirect_to"), trustedSiteUrl).equals("cart/");
                }
            } else if (state.equals("enroll")) {
                // Free enrollment needs exactly these three keys, with course_id equal to the
                // current course and a nonce of 6 to 64 letters or digits.
                routeValid = routePath.equals("wp-admin/admin-post.php")
                        && keys(queryParts, "action", "course_id", "_wpnonce")
                        && queryParts.get("action").equals("eclass_frontend_enroll_free_course")
                        && String.valueOf(courseId).equals(queryParts.get("course_id"))
                        && nonce(queryParts.get("_wpnonce"));
            } else if (state.equals("sign_up") && routePath.equals("signup/")
                    && keys(queryParts, "redirect_to")) {
                // The redirect_to target must be an internal course page whose only query key is
                // eclass_enroll_free, set to this course id; for course 42,
                // "course/intro/?eclass_enroll_free=42" passes.
                URI nested = new URI(relativeActionUrl(queryParts.get("redirect_to"), trustedSiteUrl));
                Map<String, String> nestedQuery = query(nested.getRawQuery());
                routeValid = nested.getRawPath().matches("course/[a-z0-9][a-z0-9_-]{0,199}/")
                        && nestedQuery.size() == 1
                        && String.valueOf(courseId).equals(nestedQuery.get("eclass_enroll_free"));
            }
            if (!routeValid) throw invalid();
            return new CourseAction(courseId, state, actionLabel, relative);
        } catch (Exception ignored) {
            throw new IOException("Purchase options could not be checked. Please try again.");
        }
    }

    private static boolean nonce(String value) {
        return value != null && value.matches("[A-Za-z0-9]{6,64}");
    }

    /**
     * Set equality means the query must hold exactly these keys: any extra or missing key fails.
     */
    private static boolean keys(Map<String, String> query, String... required) {
        return query.keySet().equals(new HashSet<>(Arrays.asList(required)));
    }

    /** Returns the site-relative path and query of an internal URL, rejecting traversal and encoding tricks. */
    private static String relativeActionUrl(String value, String trustedSiteUrl) throws Exception {
        // The input must be classified INTERNAL against the site URL before it is parsed as a URI.
        if (value == null || value.length() > 8192
                || NavigationPolicy.classify(value, trustedSiteUrl)
                != NavigationPolicy.Destination.INTERNAL) {
            throw invalid();
        }
        URI uri = new URI(value);
        if (uri.getRawFragment() != null) throw invalid();
        // The base path comes from resolving an empty path against the site URL, and the input
        // path must start with it.
        String basePath = new URI(NavigationPolicy.resolve(trustedSiteUrl, "")).getRawPath();
        String path = uri.getRawPath();
        // Any percent sign in the path is rejected, so encoded slashes or dots cannot hide a
        // segment.
        if (path == null || !path.startsWith(basePath) || path.contains("%") || path.contains("//")) {
            throw invalid();
        }
        for (String segment : path.split("/")) {
            if (segment.equals(".") || segment.equals("..")) throw invalid();
        }
        // With base path "/school/", path "/school/lesson/intro/" and raw query "a=1", the result
        // is "lesson/intro/?a=1".
        return path.substring(basePath.length())
                + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
    }

    /**
     * A null query yields an empty map, but an empty one, as from a trailing "?", is an error.
     */
    private static Map<String, String> query(String raw) throws IOException {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        if (raw == null) return values;
        if (raw.isEmpty() || raw.length() > 8192) throw invalid();
        // The -1 limit keeps trailing empty parts, so "a=1&" yields an empty final part whose
        // missing '=' fails.
        for (String part : raw.split("&", -1)) {
            int equals = part.indexOf('=');
            // Each part needs a non-empty key before '=', and a ninth part fails.
            if (equals < 1 || values.size() >= 8) throw invalid();
            String key = part.substring(0, equals);
            // Only the value is percent-decoded, with '+' becoming a space; the raw key must be
            // lowercase letters or underscores, and a repeated key makes put return the earlier
            // value and fails.
            String value = URLDecoder.decode(part.substring(equals + 1),
                    StandardCharsets.UTF_8.name());
            if (!key.matches("[a-z_]+") || values.put(key, value) != null) throw invalid();
            // Control characters are checked after decoding, so an encoded newline such as %0A is
            // caught.
            for (int index = 0; index < value.length(); index += 1) {
                if (Character.isISOControl(value.charAt(index))) throw invalid();
            }
        }
        return values;
    }

    /**
     * Any failure, including a parse exception, returns false instead of throwing.
     */
    public static boolean isTrustedThumbnail(String trustedSiteUrl, String thumbnailUrl) {
        try {
            if (thumbnailUrl == null || thumbnailUrl.length() > 2048
                    || NavigationPolicy.classify(thumbnailUrl, trustedSiteUrl)
                    != NavigationPolicy.Destination.INTERNAL) {
                return false;
            }
            URI thumbnail = new URI(thumbnailUrl);
            URI siteBase = new URI(trustedSiteUrl);
            // Thumbnails with a query, fragment or user info are refused.
            if (thumbnail.getRawQuery() != null || thumbnail.getRawFragment() != null
                    || thumbnail.getRawUserInfo() != null) {
                return false;
            }
            // An empty site path is treated as "/", so thumbnails must then start with
            // "/wp-content/uploads/".
            String base = siteBase.getPath();
            if (base == null || base.isEmpty()) base = "/";
            if (!base.endsWith("/")) base += "/";
            String path = thumbnail.getPath();
            // The decoded path is checked for prefix and dot segments, while the lower-cased raw
            // path is checked for encoded slash, backslash and dot, which decoding would otherwise
            // hide.
            String rawPath = thumbnail.getRawPath().toLowerCase(Locale.ROOT);
            if (path == null || !path.startsWith(base + "wp-content/uploads/")
                    || path.contains("//") || rawPath.contains("%2f") || rawPath.contains("%5c")
                    || rawPath.contains("%2e")) {
                return false;
            }
            for (String segment : path.split("/")) {
                if (segment.equals(".") || segment.equals("..")) return false;
            }
            // The file name must end in png, jpg, jpeg or webp in any case, so
            // "/wp-content/uploads/cover.JPG" passes.
            return path.matches("(?i).+/[^/]+\\.(png|jpe?g|webp)");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads a required string field: missing keys, JSON null and non-strings fail even when
     * allowEmpty is true, which only permits an empty or blank value.
     */
    private static String text(JSONObject object, String name, int maxCharacters,
            boolean allowEmpty) throws IOException {
        Object value = object.opt(name);
        if (!(value instanceof String)) throw invalid();
        String text = (String) value;
        // The length limit counts UTF-16 chars, and the control-character check also rejects tabs
        // and newlines.
        if (text.length() > maxCharacters || (!allowEmpty && text.trim().isEmpty())) throw invalid();
        for (int index = 0; index < text.length(); index += 1) {
            if (Character.isISOControl(text.charAt(index))) throw invalid();
        }
        return text;
    }

    /**
     * value.toString() of a JSON number goes through BigDecimal, so 12 and 12.0 both give 12,
     * while 12.5, 1.0E20, 0 and -3 fail.
     */
    private static long positiveInteger(Object value, long maximumValue) throws IOException {
        if (!(value instanceof Number)) throw invalid();
        try {
            // Arbitrary-precision parsing handles integer JSON literals of any
            // representable magnitude without converting away precision first.
            BigDecimal decimal = new BigDecimal(value.toString());
            long parsed = decimal.longValueExact();
            if (parsed <= 0 || parsed > maximumValue) throw invalid();
            return parsed;
        } catch (ArithmeticException | NumberFormatException ignored) {
            throw invalid();
        }
    }

    /**
     * Returns rather than throws, so callers write throw invalid(); each call makes a new
     * exception with the shelf message.
     */
    private static IOException invalid() {
        return new IOException("The home course shelves could not be read.");
    }
}
