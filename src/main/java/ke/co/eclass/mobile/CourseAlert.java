/*
 * Turns a JSON course-alert state into an immutable CourseAlert after strict checks, then derives
 * button and help text from its four flags. parse takes the state object itself, while parseChange
 * first requires a top-level success of true and unwraps data.state; both cap input at 16,384
 * characters before handing off to parseObject. Every URL in the payload goes through route, which
 * asks NavigationPolicy whether it points inside the site and reduces it to a site-relative path.
 * Any failure, including JSON and number errors, surfaces as the same IOException from invalid.
 */
package ke.co.eclass.mobile;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class CourseAlert {
    public final long courseId;
    public final boolean signedIn;
    public final boolean available;
    public final boolean subscribed;
    public final boolean queueWarning;
    /**
     * Exactly 10 ASCII letters or digits when signed in, and empty otherwise.
     */
    public final String nonce;
    /**
     * Holds the site-relative login path plus any redirect_to query, not a full URL; privacyPath
     * is empty when no privacy link was sent.
     */
    public final String loginPath;
    public final String privacyPath;

    private CourseAlert(long courseId, boolean signedIn, boolean available,
            boolean subscribed, boolean queueWarning, String nonce,
            String loginPath, String privacyPath) {
        this.courseId = courseId;
        this.signedIn = signedIn;
        this.available = available;
        this.subscribed = subscribed;
        this.queueWarning = queueWarning;
        this.nonce = nonce;
        this.loginPath = loginPath;
        this.privacyPath = privacyPath;
    }

    /**
     * An available course the user has not subscribed to always gets "View course", even when
     * signed out; otherwise a signed-out user is asked to sign in, and a signed-in one sees "Alert
     * me" or "Bookmarked".
     */
    public String actionLabel() {
        if (available && !subscribed) return "View course";
        if (!signedIn) return "Sign in to set an alert";
        return subscribed ? "Bookmarked" : "Alert me";
    }

    public String help() {
        if (available && !subscribed) {
            return "This course is now available. Open it to check learning access.";
        }
        if (!signedIn) return "Sign in to receive an availability email at your account address.";
        if (subscribed) {
            return queueWarning
                    ? "Bookmarked. Email scheduling is delayed. Select Bookmarked again to remove the alert."
                    : "Bookmarked. Select Bookmarked again to remove this alert.";
        }
        return available
                ? "This course is now available. Open it to check learning access."
                : "Get a one-time email when this course becomes available. An alert does not grant course access.";
    }

    public static CourseAlert parse(String value, long expectedId, String site)
            throws IOException {
        // The catch also takes the IOException thrown here and replaces it with an identical one,
        // so callers see one message for every failure.
        try {
            if (value == null || value.length() > 16_384 || expectedId <= 0) {
                throw invalid();
            }
            return parseObject(new JSONObject(value), expectedId, site);
        } catch (Exception ignored) {
            throw invalid();
        }
    }

    /**
     * Unlike parse, it does not reject a non-positive expectedId itself; parseObject still
     * requires the payload id to equal it.
     */
    public static CourseAlert parseChange(String value, long expectedId, String site)
            throws IOException {
        try {
            if (value == null || value.length() > 16_384) throw invalid();
            JSONObject payload = new JSONObject(value);
            if (!Boolean.TRUE.equals(payload.opt("success"))) throw invalid();
            return parseObject(payload.getJSONObject("data").getJSONObject("state"),
                    expectedId, site);
        } catch (Exception ignored) {
            throw invalid();
        }
    }

    private static CourseAlert parseObject(JSONObject object, long expectedId,
            String site) throws Exception {
        // The id must be a JSON number equal to expectedId; longValueExact throws on a fraction or
        // a value beyond long, so 12.5 fails while 12.0 counts as 12.
        Object rawId = object.opt("courseId");
        if (!(rawId instanceof Number)
                || new BigDecimal(rawId.toString()).longValueExact() != expectedId) {
            throw invalid();
        }
        boolean signedIn = bool(object, "signedIn");
        boolean available = bool(object, "available");
        boolean subscribed = bool(object, "subscribed");
        boolean queueWarning = bool(object, "queueWarning");
        String nonce = text(object, "nonce", 64);
        // A signed-out state must carry an empty nonce and cannot be subscribed.
        if (!(signedIn ? nonce.matches("[A-Za-z0-9]{10}") : nonce.isEmpty())
                || (!signedIn && subscribed)) {
            throw invalid();
        }

        // The form target must be exactly wp-admin/admin-post.php under the site, with no query.
        String action = text(object, "actionUrl", 4096);
        if (!route(action, site, false).equals("wp-admin/admin-post.php")) {
            throw invalid();
        }
        String loginUrl = route(text(object, "loginUrl", 4096), site, true);
        String loginPath = new URI(loginUrl).getPath();
        if (!loginPath.equals("login/") && !loginPath.equals("account/")
                && !loginPath.equals("wp-login.php")) {
            throw invalid();
        }
        // The only query accepted is a single redirect_to parameter; its decoded value must itself
        // be an internal URL with no query whose relative path is a course slug such as
        // course/intro/, or account/.
        String redirect = new URI(loginUrl).getRawQuery();
        if (redirect != null) {
            if (!redirect.startsWith("redirect_to=")
                    || redirect.indexOf('&') >= 0) {
                throw invalid();
            }
            String target = URLDecoder.decode(
                    redirect.substring("redirect_to=".length()),
                    StandardCharsets.UTF_8.name());
            target = route(target, site, false);
            if (!target.matches("course/[a-z0-9][a-z0-9_-]{0,199}/")
                    && !target.equals("account/")) {
                throw invalid();
            }
        }
        // The privacy link is optional; when present it must be one to three lowercase slug
        // segments, each ending in a slash, such as privacy-policy/, and not under wp-admin/.
        String privacy = text(object, "privacyUrl", 4096);
        if (!privacy.isEmpty()) {
            privacy = route(privacy, site, false);
            if (!privacy.matches("(?:[a-z0-9][a-z0-9_-]*/){1,3}")
                    || privacy.startsWith("wp-admin/")) {
                throw invalid();
            }
        }
        return new CourseAlert(expectedId, signedIn, available, subscribed,
                queueWarning, nonce, loginUrl, privacy);
    }

    private static boolean bool(JSONObject object, String name)
            throws IOException {
        Object value = object.opt(name);
        if (!(value instanceof Boolean)) throw invalid();
        return (Boolean) value;
    }

    /**
     * Rejects non-strings, values over the maximum and any ISO control character (U+0000–U+001F,
     * U+007F–U+009F), so a line break inside a URL or nonce fails.
     */
    private static String text(JSONObject object, String name, int maximum)
            throws IOException {
        Object value = object.opt(name);
        if (!(value instanceof String)) throw invalid();
        String text = (String) value;
        if (text.length() > maximum) throw invalid();
        for (int i = 0; i < text.length(); i++) {
            if (Character.isISOControl(text.charAt(i))) throw invalid();
        }
        return text;
    }

    // Returns the site-relative path (plus query, if present) of an internal URL.
    private static String route(String raw, String site, boolean allowQuery)
            throws Exception {
        // The prefix is the raw path of NavigationPolicy.resolve(site, ""). URLs with user info, a
        // fragment, a disallowed query, no path, percent escapes, empty or dot segments, or a path
        // outside that prefix are rejected. With prefix /portal/, /portal/login/?x=1 and
        // allowQuery true gives login/?x=1.
        if (NavigationPolicy.classify(raw, site)
                != NavigationPolicy.Destination.INTERNAL) {
            throw invalid();
        }
        URI uri = new URI(raw);
        URI siteUri = new URI(NavigationPolicy.resolve(site, ""));
        String path = uri.getRawPath();
        String sitePath = siteUri.getRawPath();
        if (uri.getRawUserInfo() != null || uri.getRawFragment() != null
                || (!allowQuery && uri.getRawQuery() != null) || path == null
                || !path.startsWith(sitePath) || path.contains("%")
                || path.contains("//")) {
            throw invalid();
        }
        for (String segment : path.split("/")) {
            if (segment.equals(".") || segment.equals("..")) throw invalid();
        }
        return path.substring(sitePath.length())
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    /**
     * Builds a new exception on each call with one user-facing message, so the caller is not told
     * which check failed.
     */
    private static IOException invalid() {
        return new IOException("Your course alert could not be confirmed. Please try again.");
    }
}
