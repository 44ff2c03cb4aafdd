package ke.co.eclass.mobile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Strict parser for the account hints of the session payload; any malformed value rejects the
 * whole response. Absent hints keep the guest defaults.
 */
public final class MobileAudienceSession {
    public final boolean authenticated;
    public final String preferredAudience;
    public final String institutionName;
    public final String institutionPath;
    public final String managerPath;

    private MobileAudienceSession(boolean authenticated, String preferredAudience,
                                  String institutionName, String institutionPath, String managerPath) {
        this.authenticated = authenticated;
        this.preferredAudience = preferredAudience;
        this.institutionName = institutionName;
        this.institutionPath = institutionPath;
        this.managerPath = managerPath;
    }

    public static MobileAudienceSession parse(String raw, String site) throws IOException {
        try {
            // The same 65,536 limit as MobileMyCourses, checked on characters before encoding.
            if (raw == null || raw.length() > 65_536
                    || raw.getBytes(StandardCharsets.UTF_8).length > 65_536) throw invalid();
            JSONObject root = new JSONObject(raw);
            if (!(root.opt("authenticated") instanceof Boolean)) throw invalid();
            boolean authenticated = root.getBoolean("authenticated");
            String audience = root.has("preferredAudience")
                    ? text(root.opt("preferredAudience"), 16) : "guest";
            if (!audience.matches("guest|learner|institution")) throw invalid();
            // A signed-out payload must not carry account hints beyond the guest audience.
            if (!authenticated) {
                if (!"guest".equals(audience) || root.has("institutionName")
                        || root.has("institutionPath") || root.has("managerPath")
                        || root.has("myCourses")) throw invalid();
                return new MobileAudienceSession(false, "guest", "", "institutions/", "");
            }
            // The institution name and path come together or not at all.
            if (root.has("institutionName") != root.has("institutionPath")) throw invalid();
            String name = "";
            String institution = "institutions/";
            if (root.has("institutionName")) {
                name = text(root.opt("institutionName"), 160);
                institution = route(text(root.opt("institutionPath"), 214),
                        "institutions/[a-z0-9][a-z0-9_-]{0,199}/", site);
            }
            String manager = root.has("managerPath")
                    ? route(text(root.opt("managerPath"), 208),
                    "(?:[a-z0-9][a-z0-9_-]{0,199}/){1,4}", site) : "";
            return new MobileAudienceSession(true, audience, name, institution, manager);
        } catch (Exception error) { throw invalid(); }
    }

    /** Non-blank text without control characters, up to maximum UTF-16 units. */
    private static String text(Object raw, int maximum) throws IOException {
        if (!(raw instanceof String)) throw invalid();
        String text = (String) raw;
        if (text.length() > maximum || text.trim().isEmpty()
                || text.chars().anyMatch(Character::isISOControl)) throw invalid();
        return text;
    }

    /** A whole-string route match that must also resolve inside the site installation. */
    private static String route(String value, String pattern, String site) throws IOException {
        if (!value.matches(pattern) || NavigationPolicy.classify(NavigationPolicy.resolve(site, value), site)
                != NavigationPolicy.Destination.INTERNAL) throw invalid();
        return value;
    }

    private static IOException invalid() {
        return new IOException("Your account could not be refreshed.");
    }
}
