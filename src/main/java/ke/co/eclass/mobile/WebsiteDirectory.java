/*
 * Parses a JSON directory body into an unmodifiable two-level tree of Category records. Any
 * malformed or over-limit entry rejects the whole body with one generic IOException. parse reads
 * the top-level categories array and calls category for each entry with a shared seen set.
 * category validates one entry, checks its resolved path against the configured site, and recurses
 * once into children, which may not have children of their own. The shared set enforces unique
 * slugs and a limit of 600 entries across the tree.
 */
package ke.co.eclass.mobile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parser and immutable model for the website's course directory. */
public final class WebsiteDirectory {
    public static final class Category {
        public final String name;
        public final String slug;
        public final String path;
        public final List<Category> children;

        Category(String name, String slug, String path, List<Category> children) {
            this.name = name;
            this.slug = slug;
            this.path = path;
            this.children = Collections.unmodifiableList(children);
        }
    }

    private WebsiteDirectory() {
    }

    public static List<Category> parse(String body, String configuredSiteUrl)
            throws IOException {
        try {
            // Bodies over 262,144 characters are rejected before any JSON parsing.
            if (body == null || body.length() > 262_144) {
                throw new IOException();
            }
            JSONArray top = new JSONObject(body).getJSONArray("categories");
            if (top.length() > 200) {
                throw new IOException();
            }
            List<Category> result = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < top.length(); i++) {
                result.add(category(
                        top.getJSONObject(i), configuredSiteUrl, seen, true));
            }
            return Collections.unmodifiableList(result);
        } catch (Exception error) {
            throw new IOException("The course directory could not be read.");
        }
    }

    private static Category category(
            JSONObject source, String configuredSiteUrl, Set<String> seen,
            boolean allowChildren) throws Exception {
        String name = source.getString("name").trim();
        String slug = source.getString("slug");
        String path = source.getString("path");
        // The name is trimmed before the length check. The slug has 1 to 200 characters, and the
        // path must be exactly "courses/category/<slug>/". A repeated slug fails because seen.add
        // returns false.
        if (name.isEmpty() || name.length() > 160
                || !slug.matches("[a-z0-9][a-z0-9_-]{0,199}")
                || seen.size() >= 600 || !seen.add(slug)
                || !path.equals("courses/category/" + slug + "/")) {
            throw new IOException();
        }
        // Each path must still resolve to an INTERNAL address under the configured site, or
        // parsing fails.
        String absolute = NavigationPolicy.resolve(configuredSiteUrl, path);
        if (NavigationPolicy.classify(absolute, configuredSiteUrl)
                != NavigationPolicy.Destination.INTERNAL) {
            throw new IOException();
        }
        List<Category> children = new ArrayList<>();
        // optJSONArray gives null when children is absent or not an array, and that case leaves an
        // empty child list.
        JSONArray nested = source.optJSONArray("children");
        if (nested != null) {
            // Child entries are rejected when nesting is not allowed, when there are more than 100
            // of them, or when they would push the shared total past 600.
            if ((!allowChildren && nested.length() > 0)
                    || nested.length() > 100
                    || seen.size() + nested.length() > 600) {
                throw new IOException();
            }
            for (int i = 0; i < nested.length(); i++) {
                children.add(category(nested.getJSONObject(i),
                        configuredSiteUrl, seen, false));
            }
        }
        return new Category(name, slug, path, children);
    }
}
