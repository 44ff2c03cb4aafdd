/*
 * Classifies URLs relative to an HTTPS site root and resolves app-relative routes beneath it.
 * safeUri is the shared gate: before java.net.URI parses anything, it refuses backslashes,
 * whitespace, control characters and their percent-encoded forms. classify treats well-formed
 * mailto and tel as external. Otherwise it requires HTTPS on the default port without user info,
 * compares hosts, then checks the normalized path against the site's installation path. resolve
 * returns a route only if classify calls the result INTERNAL.
 */
package ke.co.eclass.mobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Decides whether a navigation target stays inside the site installation, leaves it, or is blocked. */
public final class NavigationPolicy {
    public enum Destination { INTERNAL, EXTERNAL, BLOCKED }

    private NavigationPolicy() {}

    /** Classifies a target; any ambiguity fails closed as BLOCKED rather than external. */
    public static Destination classify(String targetUrl, String siteUrl) {
        URI site = siteUri(siteUrl);
        URI target = safeUri(targetUrl);
        // A missing scheme means a relative reference, which is blocked rather than guessed.
        if (site == null || target == null || target.getScheme() == null) return Destination.BLOCKED;
        String scheme = target.getScheme().toLowerCase(Locale.ROOT);
        if ("mailto".equals(scheme) || "tel".equals(scheme)) {
            return validContactUri(target, scheme) ? Destination.EXTERNAL : Destination.BLOCKED;
        }
        if (!validHttps(target)) return Destination.BLOCKED;
        // Hosts are compared ignoring case, and any other valid HTTPS host is external, not
        // blocked.
        if (!site.getHost().equalsIgnoreCase(target.getHost())) return Destination.EXTERNAL;
        String installation = installationPath(site);
        String path = normalizedPath(target);
        // With installation /moodle/, the path /moodle and anything starting with /moodle/ are
        // inside. /moodleX is outside because the prefix keeps its trailing slash.
        boolean insideInstallation = "/".equals(installation)
                || path.equals(installation.substring(0, installation.length() - 1))
                || path.startsWith(installation);
        return insideInstallation ? Destination.INTERNAL : Destination.EXTERNAL;
    }

    /** Resolves only an app-relative route against the install root and rejects traversal. */
    public static String resolve(String siteUrl, String relativePath) {
        URI site = siteUri(siteUrl);
        URI relative = safeUri(relativePath);
        // A leading slash is refused too, since it would resolve from the host root and skip the
        // installation path.
        if (site == null || relative == null || relative.isAbsolute()
                || relative.getRawAuthority() != null || relativePath.startsWith("/")) {
            throw new IllegalArgumentException("Expected an HTTPS site and a relative app route");
        }
        try {
            URI base = new URI(site.getScheme(), null, site.getHost(), site.getPort(),
                    installationPath(site), null, null);
            URI resolved = base.resolve(relative).normalize();
            // Dot segments are checked on the raw relative path because normalize() has already
            // removed them from resolved.
            if (classify(resolved.toASCIIString(), siteUrl) != Destination.INTERNAL
                    || hasDotSegment(relative.getPath())) {
                throw new IllegalArgumentException("App route escapes the site installation");
            }
            return resolved.toASCIIString();
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("Invalid app route", error);
        }
    }

    private static URI siteUri(String value) {
        URI uri = safeUri(value);
        if (!validHttps(uri) || uri.getRawQuery() != null || uri.getRawFragment() != null
                || hasDotSegment(uri.getPath())) return null;
        return uri;
    }

    private static URI safeUri(String value) {
        if (value == null) return null;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character == '\\' || Character.isISOControl(character) || Character.isWhitespace(character)) {
                return null;
            }
            // Escapes are decoded only to test them, so %0a, %7f and %5c are refused like their
            // literal characters. Other escapes pass on to URI unchanged.
            if (character == '%' && i + 2 < value.length()) {
                int high = Character.digit(value.charAt(i + 1), 16);
                int low = Character.digit(value.charAt(i + 2), 16);
                if (high >= 0 && low >= 0) {
                    int decoded = (high << 4) | low;
                    if (decoded < 0x20 || decoded == 0x7f || decoded == '\\') return null;
                }
            }
        }
        try { return new URI(value); } catch (URISyntaxException ignored) { return null; }
    }

    private static boolean validHttps(URI uri) {
        // An explicit port 443 counts the same as the default port.
        return uri != null && !uri.isOpaque() && "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null && !uri.getHost().isEmpty()
                && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    private static boolean validContactUri(URI uri, String scheme) {
        if (!uri.isOpaque() || uri.getRawFragment() != null) return false;
        String body = uri.getRawSchemeSpecificPart();
        if (body == null || body.isEmpty() || body.startsWith("//")) return false;
        if ("mailto".equals(scheme)) {
            int query = body.indexOf('?');
            String recipient = query < 0 ? body : body.substring(0, query);
            // At least one character is needed before the @, so user@host passes while @host or a
            // bare name fails.
            return !recipient.isEmpty() && recipient.indexOf('@') > 0;
        }
        // Phone bodies may use only dial characters and separators and must contain a digit, so
        // tel:+100 passes and tel:--- fails.
        return body.matches("[+0-9().;,*#%=-]+") && body.matches(".*[0-9].*");
    }

    private static String installationPath(URI site) {
        String path = normalizedPath(site);
        return path.endsWith("/") ? path : path + "/";
    }

    private static String normalizedPath(URI uri) {
        String path = uri.getPath();
        if (path == null || path.isEmpty()) return "/";
        try {
            // Normalizing through a path-only URI collapses dot segments; a path that cannot be
            // rebuilt becomes the empty string.
            return new URI(null, null, path, null).normalize().getPath();
        } catch (URISyntaxException error) {
            return "";
        }
    }

    private static boolean hasDotSegment(String path) {
        if (path == null) return false;
        // Whole segments are compared, so .. is caught but a name such as ..hidden is not.
        for (String segment : path.split("/")) {
            if (".".equals(segment) || "..".equals(segment)) return true;
        }
        return false;
    }
}
