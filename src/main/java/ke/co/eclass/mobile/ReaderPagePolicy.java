/*
 * Decides whether reader callbacks, reloads and lesson or course URLs refer to an internal page of
 * the configured site. NavigationPolicy.classify decides what counts as INTERNAL, and every check
 * requires that result. current and loading compare the callback's source URL with the requested
 * and visible URLs, ignoring fragments. route pulls out a single-segment lesson or course URL.
 * mayReload refuses POST-backed, admin, login and action-query pages. Parse failures give false or
 * null rather than throwing.
 */
package ke.co.eclass.mobile;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;

/** Decides whether a reader callback still describes the page the user sees. */
public final class ReaderPagePolicy {
    private ReaderPagePolicy() { }

    public static boolean current(String sourceUrl, String requestedUrl, String visibleUrl,
            String configuredUrl, boolean currentView, boolean displayingWeb) {
        // Both the requested and the visible URL must match the source, so a callback from a page
        // that has since been replaced is rejected.
        return currentView && displayingWeb
                && samePage(sourceUrl, requestedUrl, configuredUrl)
                && samePage(sourceUrl, visibleUrl, configuredUrl);
    }

    public static boolean samePage(String first, String second, String configuredUrl) {
        if (NavigationPolicy.classify(first, configuredUrl)
                != NavigationPolicy.Destination.INTERNAL
                || NavigationPolicy.classify(second, configuredUrl)
                != NavigationPolicy.Destination.INTERNAL) return false;
        // Only the fragment is ignored, so "…/lesson/a#p2" equals "…/lesson/a", while any
        // difference in query or case makes them different pages.
        return withoutFragment(first).equals(withoutFragment(second));
    }

    public static boolean loading(String sourceUrl, String requestedUrl, String visibleUrl,
            String configuredUrl, boolean currentView, boolean displayingWeb,
            boolean committed) {
        // Before the load commits, the visible URL may still show the previous page, so only the
        // requested URL is checked until committed is true.
        return currentView && displayingWeb
                && samePage(sourceUrl, requestedUrl, configuredUrl)
                && (!committed || samePage(sourceUrl, visibleUrl, configuredUrl));
    }

    /** True for a 401 or 403 response on a lesson page. */
    public static boolean lessonAccessResponse(String url, String configuredUrl, int status) {
        return (status == 401 || status == 403)
                && route(url, configuredUrl, "lesson") != null;
    }

    public static String course(String url, String configuredUrl) {
        // Returns the ASCII form of a single-segment course URL, or null when the URL does not fit
        // that shape.
        return route(url, configuredUrl, "course");
    }

    /** Only refetch a safe read-only origin page, never a side-effecting request. */
    public static boolean mayReload(String url, String configuredUrl, boolean hadPostData) {
        if (hadPostData || NavigationPolicy.classify(url, configuredUrl)
                != NavigationPolicy.Destination.INTERNAL) return false;
        try {
            URI requested = new URI(url);
            // The configured site's root path is stripped from the request path; for root
            // "/site/", the path "/site/wp-login.php" becomes "wp-login.php". If the path is
            // shorter than the root, substring throws and the catch returns false.
            String root = new URI(NavigationPolicy.resolve(configuredUrl, "")).getPath();
            String path = requested.getPath().substring(root.length());
            if (path.startsWith("wp-admin/") || path.equals("wp-login.php")) {
                return false;
            }
            String query = requested.getRawQuery();
            if (query == null) return true;
            // Query names are split at the first "=" and URL-decoded before comparison, so
            // "add-to-cart=12" or "action" with any value blocks the reload.
            for (String pair : query.toLowerCase(Locale.ROOT).split("&")) {
                String name = URLDecoder.decode(
                        pair.split("=", 2)[0], "UTF-8");
                if (name.equals("action") || name.equals("add-to-cart")
                        || name.equals("wishlist")
                        || name.equals("eclass_enroll_free")) {
                    return false;
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String route(
            String url, String configuredUrl, String section) {
        if (NavigationPolicy.classify(url, configuredUrl)
                != NavigationPolicy.Destination.INTERNAL) return null;
        try {
            URI requested = new URI(url);
            // A query or fragment disqualifies the route, so only bare paths are accepted.
            if (requested.getRawQuery() != null
                    || requested.getRawFragment() != null) return null;
            // The check runs on the lowercased raw path, so "%2F" and "%2f" are both caught; "%25"
            // blocks a second round of decoding.
            String encodedPath = requested.getRawPath().toLowerCase(Locale.ROOT);
            // Reject encoded separators, dots, and double-decoding attempts.
            if (encodedPath.contains("%25") || encodedPath.contains("%2f")
                    || encodedPath.contains("%5c") || encodedPath.contains("%2e")) return null;
            URI base = new URI(NavigationPolicy.resolve(configuredUrl, section + "/"));
            String basePath = base.getPath();
            String path = requested.getPath();
            // For base path "/course/", the path "/course/intro/" leaves "intro" and succeeds,
            // while "/course/a/b" contains a slash and gives null.
            if (!path.startsWith(basePath)) return null;
            String remainder = path.substring(basePath.length());
            if (remainder.endsWith("/")) {
                remainder = remainder.substring(0, remainder.length() - 1);
            }
            if (remainder.isEmpty() || remainder.equals(".") || remainder.equals("..")
                    || remainder.contains("/")) return null;
            // Non-ASCII characters are percent-encoded in the returned URL.
            return requested.toASCIIString();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String withoutFragment(String url) {
        int index = url.indexOf('#');
        return index < 0 ? url : url.substring(0, index);
    }
}
