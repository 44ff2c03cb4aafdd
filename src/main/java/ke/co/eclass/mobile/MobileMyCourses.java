/*
 * Parses a JSON my-courses response into an immutable snapshot and rejects anything outside one
 * fixed shape. parse checks the body size, then the authenticated flag, then the versioned
 * myCourses object. It then builds each Course, which validates its own fields and checks its
 * paths through NavigationPolicy against the given origin. Every failure, including runtime
 * exceptions from the JSON library, ends as the same IOException from invalid(), so callers see
 * one message whatever went wrong. Binding pairs an account generation with a 64-hex-digit
 * fingerprint so they can be compared with live values.
 */
package ke.co.eclass.mobile;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Strict parser for the my-courses payload; any malformed input is rejected. */
public final class MobileMyCourses {
    /**
     * Upper bound on items sent. The array must hold exactly min(total, MAX_ITEMS) entries, so
     * total 9 requires 6 items and total 2 requires 2.
     */
    public static final int MAX_ITEMS = 6;
    public final boolean authenticated;
    public final boolean available;
    public final int total;
    public final List<Course> items;

    private MobileMyCourses(boolean authenticated, boolean available, int total, List<Course> items) {
        this.authenticated = authenticated;
        this.available = available;
        this.total = total;
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // show through items.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    public static MobileMyCourses parse(String body, String origin) throws IOException {
        // The try wraps every step, so JSONException, ClassCastException and the IOExceptions
        // thrown inside all become the same invalid() error.
        try {
            // The limit is checked in both chars and UTF-8 bytes: a 40,000-char body of three-byte
            // characters passes the first test, but at 120,000 bytes it is rejected.
            if (body == null || body.length() > 65_536
                    || body.getBytes(StandardCharsets.UTF_8).length > 65_536) throw invalid();
            JSONObject root = new JSONObject(body);
            // A real boolean is required, so a string "true" or a missing key fails here instead
            // of being coerced by getBoolean.
            if (!(root.opt("authenticated") instanceof Boolean)) throw invalid();
            if (!root.getBoolean("authenticated")) {
                // A signed-out response must carry no course data at all.
                if (root.has("myCourses")) throw invalid();
                return new MobileMyCourses(false, false, 0, Collections.emptyList());
            }
            // Signed in without a myCourses key means the feature is off: authenticated but not
            // available.
            if (!root.has("myCourses")) return new MobileMyCourses(true, false, 0, Collections.emptyList());
            Object nested = root.opt("myCourses");
            if (!(nested instanceof JSONObject)) throw invalid();
            JSONObject value = (JSONObject) nested;
            // integer() with the range 1..1 lets only version 1 through.
            if (integer(value.opt("version"), 1, 1) != 1 || !(value.opt("available") instanceof Boolean)) {
                throw invalid();
            }
            if (!value.getBoolean("available")) {
                // An unavailable block may hold only version and available; any extra key rejects
                // the whole payload.
                keys(value, "version", "available");
                return new MobileMyCourses(true, false, 0, Collections.emptyList());
            }
            keys(value, "version", "available", "total", "items");
            int total = (int) integer(value.opt("total"), 0, Integer.MAX_VALUE);
            if (!(value.opt("items") instanceof JSONArray)) throw invalid();
            JSONArray source = value.getJSONArray("items");
            if (source.length() != Math.min(total, MAX_ITEMS)) throw invalid();
            Set<Long> identities = new HashSet<>();
            List<Course> courses = new ArrayList<>();
            for (int index = 0; index < source.length(); index++) {
                if (!(source.opt(index) instanceof JSONObject)) throw invalid();
                Course course = new Course(source.getJSONObject(index), origin);
                // A duplicate course id rejects the payload rather than being dropped.
                if (!identities.add(course.courseId)) throw invalid();
                courses.add(course);
            }
            return new MobileMyCourses(true, true, total, courses);
        } catch (Exception error) { throw invalid(); }
    }

    /**
     * The regex fixes the form family/slug/ with a trailing slash, for example course/intro-101/.
     * resolve throws on escape, and parse's catch turns that into invalid().
     */
    private static boolean route(String value, String family, String origin) {
        // A single-segment route under the given family that must resolve inside the site installation.
        return value.matches(family + "/[a-z0-9][a-z0-9_-]{0,199}/")
                && NavigationPolicy.classify(NavigationPolicy.resolve(origin, value), origin)
                        == NavigationPolicy.Destination.INTERNAL;
    }

    /**
     * The object's keys must equal expected exactly: the count check catches a missing key, and
     * the loop catches an unknown one.
     */
    private static void keys(JSONObject value, String... expected) throws IOException {
        Set<String> names = new HashSet<>(Arrays.asList(expected));
        if (value.length() != names.size()) throw invalid();
        Iterator<String> observed = value.keys();
        while (observed.hasNext()) if (!names.contains(observed.next())) throw invalid();
    }

    private static long integer(Object value, long minimum, long maximum) throws IOException {
        if (!(value instanceof Number)) throw invalid();
        try {
            // Going through BigDecimal.longValueExact rejects fractions and out-of-range values:
            // 3.0 becomes 3, while 3.5 or 1e30 throw and map to invalid().
            long exact = new BigDecimal(value.toString()).longValueExact();
            if (exact < minimum || exact > maximum) throw invalid();
            return exact;
        } catch (ArithmeticException | NumberFormatException error) { throw invalid(); }
    }

    private static String text(JSONObject value, String key, int maximum, boolean optional)
            throws IOException {
        Object raw = value.opt(key);
        if (!(raw instanceof String)) throw invalid();
        String text = (String) raw;
        // optional only permits a blank value; the key must still be a string, and control
        // characters are refused in every case.
        if (text.length() > maximum || (!optional && text.trim().isEmpty())
                || text.chars().anyMatch(Character::isISOControl)) throw invalid();
        return text;
    }

    private static IOException invalid() {
        // One fixed message, so no detail of the failure reaches the user.
        return new IOException("Your courses could not be refreshed.");
    }

    /** Account generation and cookie fingerprint captured for a request. */
    public static final class Binding {
        public final int generation;
        private final String fingerprint;

        public Binding(int generation, String fingerprint) {
            // Only exactly 64 lowercase hex digits are accepted.
            if (fingerprint == null || !fingerprint.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("A current account binding is required.");
            }
            this.generation = generation;
            this.fingerprint = fingerprint;
        }

        /** True only while active and both the generation and the fingerprint still match. */
        public boolean matches(int liveGeneration, String liveFingerprint, boolean liveActive) {
            return liveActive && generation == liveGeneration
                    && fingerprint.equals(liveFingerprint);
        }
    }

    public static final class Course {
        public final long courseId;
        public final String title;
        public final String coursePath;
        public final String thumbnailUrl;
        public final double progress;
        public final boolean completed;
        public final String status;
        public final String label;
        public final String actionPath;
        public final String actionLabel;
        public final boolean actionReady;

        private Course(JSONObject value, String origin) throws IOException {
            keys(value, "id", "title", "coursePath", "thumbnailUrl", "progress", "completed",
                    "status", "label", "actionPath", "actionLabel", "actionReady");
            courseId = integer(value.opt("id"), 1, Long.MAX_VALUE);
            title = text(value, "title", 160, false);
            coursePath = text(value, "coursePath", 208, false);
            thumbnailUrl = text(value, "thumbnailUrl", 2048, true);
            status = text(value, "status", 40, false);
            label = text(value, "label", 80, false);
            actionPath = text(value, "actionPath", 208, false);
            actionLabel = text(value, "actionLabel", 80, false);
            // Types are checked before the casts and optBoolean reads below, so those reads never
            // fall back to defaults.
            if (!(value.opt("progress") instanceof Number)
                    || !(value.opt("completed") instanceof Boolean)
                    || !(value.opt("actionReady") instanceof Boolean)) throw invalid();
            progress = ((Number) value.opt("progress")).doubleValue();
            completed = value.optBoolean("completed");
            actionReady = value.optBoolean("actionReady");
            // Progress must be a finite percentage from 0 to 100, and a completed course must be
            // at exactly 100.
            if (!Double.isFinite(progress) || progress < 0 || progress > 100
                    || (completed && progress != 100)) throw invalid();
            // coursePath must be a course route. actionPath may differ from it only when
            // actionReady is true and it is a lesson route, so an unready course must point back
            // at its own course path.
            if (!route(coursePath, "course", origin)
                    || (!actionPath.equals(coursePath)
                    && (!actionReady || !route(actionPath, "lesson", origin)))) throw invalid();
            // An empty thumbnail is allowed; any other value must pass
            // HomeCourseShelf.isTrustedThumbnail for this origin.
            if (!thumbnailUrl.isEmpty() && !HomeCourseShelf.isTrustedThumbnail(origin, thumbnailUrl)) {
                throw invalid();
            }
        }
    }
}
