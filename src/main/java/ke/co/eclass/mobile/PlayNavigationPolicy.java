/*
 * Decides which URLs the app's web view may open or download, and extracts a course id from an
 * eclass-play link. Each check first requires NavigationPolicy to classify the URL as internal to
 * the site, then relativePath reduces its path to one relative to the site's base path, rejecting
 * backslashes, doubled slashes and dot segments. Query strings are read by queryValue, whose
 * sentinel results for duplicate or undecodable keys never match an allowed action. Pages,
 * admin-post actions, course and lesson paths and upload file types each have their own allowlist,
 * and any exception yields a refusal.
 */
package ke.co.eclass.mobile;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Allowlist of first-party WordPress/LMS routes permitted inside the app. */
public final class PlayNavigationPolicy {
    /**
     * Matched against the relative path after one trailing slash is removed.
     */
    private static final Set<String> PAGES = new HashSet<>(Arrays.asList(
            "account", "login", "signup", "reset-password", "privacy-policy",
            "terms", "terms-and-conditions", "cookie-policy"
    ));
    /**
     * Action values accepted in any query; hasCommerceQuery refuses others except logout.
     */
    private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList(
            "eclass_frontend_login", "eclass_frontend_signup",
            "eclass_frontend_password_request", "eclass_frontend_password_reset",
            "eclass_frontend_save_profile", "eclass_frontend_enroll_free_course",
            "eclass_complete_lesson", "eclass_restart_course",
            "eclass_assessment_start", "eclass_assessment_submit",
            "eclass_submit_review", "eclass_cancel_subscription", "eclass_course_alert"
    ));

    private PlayNavigationPolicy() { }

    public static boolean allowsAuthExchangePost(String url, String siteUrl, String method) {
        return AppAuthPolicy.isExchange(url, siteUrl, method);
    }

    public static boolean allowsWebPage(String url, String siteUrl) {
        if (NavigationPolicy.classify(url, siteUrl) != NavigationPolicy.Destination.INTERNAL) return false;
        try {
            URI target = new URI(url);
            String path = relativePath(target, new URI(siteUrl));
            // A null path means the URL is outside the site base path or has a rejected segment.
            if (path == null || hasCommerceQuery(target.getRawQuery())) return false;
            if (path.equals("wp-admin/admin-post.php")) {
                String action = queryValue(target.getRawQuery(), "action");
                // admin-post.php with no action is allowed; action=logout passes hasCommerceQuery
                // but is refused here because it is not listed.
                return action == null || ACTIONS.contains(action);
            }
            if (path.equals("wp-login.php")) {
                return "logout".equals(queryValue(target.getRawQuery(), "action"));
            }
            if (path.startsWith("course/") || path.startsWith("lesson/")) {
                // String.split drops a trailing empty piece, so "course/intro" and "course/intro/"
                // both give 2 and pass, while "course/a/b" gives 3 and "course/" gives 1.
                return path.split("/").length == 2;
            }
            String normalized = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            return PAGES.contains(normalized);
        } catch (Exception error) {
            return false;
        }
    }

    public static boolean isHome(String url, String siteUrl) {
        if (NavigationPolicy.classify(url, siteUrl) != NavigationPolicy.Destination.INTERNAL) {
            return false;
        }
        try {
            // A null relative path throws on isEmpty and is caught, so only the exact site base
            // path counts as home.
            String relative = relativePath(new URI(url), new URI(siteUrl));
            return relative.isEmpty();
        } catch (Exception error) {
            return false;
        }
    }

    public static boolean isTrustedDownload(String url, String siteUrl) {
        if (NavigationPolicy.classify(url, siteUrl) != NavigationPolicy.Destination.INTERNAL) return false;
        try {
            URI target = new URI(url);
            String path = relativePath(target, new URI(siteUrl));
            // Case-insensitive: the path must sit under wp-content/uploads/ and end in one of the
            // listed extensions.
            return path != null
                    && !hasCommerceQuery(target.getRawQuery())
                    && path.matches("(?i)wp-content/uploads/.+\\.(pdf|docx?|xlsx?|csv|zip|mp4|webm|mp3|png|jpe?g|webp|txt)");
        } catch (Exception error) {
            return false;
        }
    }

    public static long requestedCourse(String value, String currentUrl, String siteUrl, boolean userGesture) {
        if (!userGesture || NavigationPolicy.classify(currentUrl, siteUrl)
                != NavigationPolicy.Destination.INTERNAL) return -1;
        try {
            URI target = new URI(value);
            if ("eclass-play".equals(target.getScheme())
                    && "course".equals(target.getHost())
                    && target.getRawUserInfo() == null
                    && target.getPort() == -1
                    && target.getRawQuery() == null
                    && target.getRawFragment() == null
                    && target.getRawPath().matches("/[1-9][0-9]{0,17}")) {
                return Long.parseLong(target.getRawPath().substring(1));
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    private static String relativePath(URI target, URI site) {
        String basePath = site.getPath();
        // The base path is forced to end in "/", so a site path "/lms" becomes "/lms/" and the
        // target "/lms/course/a" yields "course/a".
        if (basePath == null || basePath.isEmpty()) basePath = "/";
        if (!basePath.endsWith("/")) basePath += "/";
        String targetPath = target.getPath() == null ? "/" : target.getPath();
        // Doubled slashes, backslashes and dot segments could make the prefix test below pass for
        // a path that resolves elsewhere.
        if (targetPath.contains("\\") || targetPath.contains("//")) return null;
        for (String segment : targetPath.split("/")) {
            if (segment.equals(".") || segment.equals("..")) return null;
        }
        return targetPath.startsWith(basePath) ? targetPath.substring(basePath.length()) : null;
    }

    /**
     * Any reserved key present at all marks the query as commerce, whatever its value.
     */
    private static boolean hasCommerceQuery(String query) {
        if (query == null) return false;
        for (String reserved : new String[] { "add-to-cart", "wc-ajax", "edd_action", "lp-ajax", "rest_route" }) {
            if (queryValue(query, reserved) != null) return true;
        }
        String action = queryValue(query, "action");
        return action != null && !ACTIONS.contains(action) && !action.equals("logout");
    }

    /**
     * Returns "__duplicate__" when the key appears twice and "__invalid__" when any pair fails to
     * decode, even a pair for another key; a key without "=" yields "".
     */
    private static String queryValue(String query, String key) {
        if (query == null) return null;
        String found = null;
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            try {
                if (URLDecoder.decode(parts[0], "UTF-8").equals(key)) {
                    if (found != null) return "__duplicate__";
                    found = parts.length == 2 ? URLDecoder.decode(parts[1], "UTF-8") : "";
                }
            } catch (Exception error) {
                return "__invalid__";
            }
        }
        return found;
    }
}
