/*
 * Pins the URL rules of the navigation and page policies with plain JUnit cases. Every case uses
 * an install root at a /school/ path under one https host. The cases show how scheme, host case,
 * port, path prefix, percent-encoding, queries and fragments decide whether a link stays in the
 * app, leaves it or is refused. They also fix the play route allowlist, the deep-link form for
 * course ids, which query strings still count as the native home, and when the reader may trust
 * callbacks or reload a page.
 */
package ke.co.eclass.mobile;

import static ke.co.eclass.mobile.NavigationPolicy.Destination.BLOCKED;
import static ke.co.eclass.mobile.NavigationPolicy.Destination.EXTERNAL;
import static ke.co.eclass.mobile.NavigationPolicy.Destination.INTERNAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NavigationRulesTest {
    static final String HOST = "https://learning-portal.example/";
    static final String S = HOST + "school/";

    /**
     * Classifies against the /school/ root, the base that most cases use.
     */
    private static NavigationPolicy.Destination at(String url) {
        return NavigationPolicy.classify(url, S);
    }

    @Test
    public void classifyKeepsTheInstallationAndLetsOtherHostsLeave() {
        assertEquals(INTERNAL, at(S + "course/a/"));
        // Host case and the default 443 port make no difference, and the root without its trailing
        // slash still matches.
        assertEquals(INTERNAL, at("https://LEARNING-PORTAL.example/school"));
        assertEquals(INTERNAL, at("https://learning-portal.example:443/school/cart/"));
        assertEquals(INTERNAL, NavigationPolicy.classify(HOST + "any/page/", HOST));
        assertEquals(EXTERNAL, at("https://other.example/school/"));
        // The prefix must end at a path segment, so "schoolx/" and the bare host leave the
        // install. Dot segments, raw or percent-encoded, that climb out of the root leave it too.
        assertEquals(EXTERNAL, at(HOST + "schoolx/"));
        assertEquals(EXTERNAL, at(HOST));
        assertEquals(EXTERNAL, at(S + "../admin/"));
        assertEquals(EXTERNAL, at(S + "%2e%2e/admin/"));
    }

    @Test
    public void classifyBlocksUnsafeTargetsAndSites() {
        // Plain http, a non-default port, userinfo before the host, relative URLs and non-web
        // schemes are refused outright.
        assertEquals(BLOCKED, at("http://learning-portal.example/school/"));
        assertEquals(BLOCKED, at("https://learning-portal.example:8443/school/"));
        assertEquals(BLOCKED, at("https://learning-portal.example@evil.example/school/"));
        assertEquals(BLOCKED, at("course/a/"));
        assertEquals(BLOCKED, at("javascript:alert(1)"));
        assertEquals(BLOCKED, at(null));
        // An encoded newline, an encoded delete character or an encoded backslash in the path is
        // refused.
        assertEquals(BLOCKED, at(S + "a%0A/"));
        assertEquals(BLOCKED, at(S + "a%7f/"));
        assertEquals(BLOCKED, at(S + "a%5C"));
        // The base itself must be a plain https root: a base with a query, a fragment, a dot
        // segment or an http scheme blocks every URL.
        assertEquals(BLOCKED, NavigationPolicy.classify(S, S + "?x=1"));
        assertEquals(BLOCKED, NavigationPolicy.classify(S, S + "#top"));
        assertEquals(BLOCKED, NavigationPolicy.classify(S, S + "../"));
        assertEquals(BLOCKED, NavigationPolicy.classify(S, "http://learning-portal.example/school/"));
    }

    @Test
    public void contactLinksNeedARecipientOrDigits() {
        // A mailto link leaves the app only with a recipient before @ and a domain after it,
        // optionally followed by a query. A fragment or a leading slash is refused.
        assertEquals(EXTERNAL, at("mailto:help@eclass.example?subject=Hi"));
        assertEquals(EXTERNAL, at("MAILTO:help@eclass.example"));
        assertEquals(BLOCKED, at("mailto:@eclass.example"));
        assertEquals(BLOCKED, at("mailto:help"));
        assertEquals(BLOCKED, at("mailto:?to=help@eclass.example"));
        assertEquals(BLOCKED, at("mailto:help@eclass.example#x"));
        assertEquals(BLOCKED, at("mailto:/help@eclass.example"));
        // A tel link may mix digits with + ( ) and -, but it needs at least one digit and no
        // letters.
        assertEquals(EXTERNAL, at("tel:+254(700)123-456"));
        assertEquals(BLOCKED, at("tel:+254abc"));
        assertEquals(BLOCKED, at("tel:+-()"));
    }

    @Test
    public void resolveStaysUnderTheInstallRoot() {
        // A route resolves under the root, and a root without a trailing slash gains one.
        assertEquals(S + "course/abc/", NavigationPolicy.resolve(S, "course/abc/"));
        assertEquals(S + "cart/", NavigationPolicy.resolve(HOST + "school", "cart/"));
        // Absolute, root-relative, protocol-relative, dot-segment and space-containing routes are
        // each rejected with IllegalArgumentException.
        for (String route : new String[] { S + "cart/", "/school/cart/", "//learning-portal.example/school/x",
                "../x", "a/../b", "a b" }) {
            try {
                NavigationPolicy.resolve(S, route);
                fail(route);
            } catch (IllegalArgumentException expected) { }
        }
        try {
            // A non-https base is rejected even when the route is valid.
            NavigationPolicy.resolve("http://learning-portal.example/", "cart/");
            fail();
        } catch (IllegalArgumentException expected) { }
    }

    @Test
    public void playAllowlistAdmitsOnlyListedRoutes() {
        // Listed routes pass with or without a trailing slash, and a course page needs exactly one
        // slug segment.
        assertTrue(PlayNavigationPolicy.allowsWebPage(S + "login/", S));
        assertTrue(PlayNavigationPolicy.allowsWebPage(S + "privacy-policy", S));
        assertFalse(PlayNavigationPolicy.allowsWebPage(S + "shop/", S));
        assertTrue(PlayNavigationPolicy.allowsWebPage(S + "course/a/", S));
        assertFalse(PlayNavigationPolicy.allowsWebPage(S + "course/", S));
        assertFalse(PlayNavigationPolicy.allowsWebPage(S + "lesson/a/b", S));
        assertTrue(PlayNavigationPolicy.allowsWebPage(S + "wp-admin/admin-post.php", S));
        // admin-post passes with one listed action. A repeated action parameter, or an action
        // query on a route that doesn't list it, is refused.
        assertTrue(PlayNavigationPolicy.allowsWebPage(S + "wp-admin/admin-post.php?action=eclass_course_alert", S));
        assertFalse(PlayNavigationPolicy.allowsWebPage(S + "login/?action=delete", S));
        assertFalse(PlayNavigationPolicy.allowsWebPage(
                S + "wp-admin/admin-post.php?action=eclass_course_alert&action=eclass_course_alert", S));
        // wp-login.php passes only with the logout action.
        assertTrue(PlayNavigationPolicy.allowsWebPage(S + "wp-login.php?action=logout", S));
        assertFalse(PlayNavigationPolicy.allowsWebPage(S + "wp-login.php", S));
        // A cart parameter or an empty path segment refuses an otherwise allowed page.
        assertFalse(PlayNavigationPolicy.allowsWebPage(S + "course/a/?add-to-cart=5", S));
        assertFalse(PlayNavigationPolicy.allowsWebPage(S + "course/a//", S));
        assertFalse(PlayNavigationPolicy.allowsWebPage("https://other.example/school/login/", S));
    }

    @Test
    public void playHomeAndTrustedDownloads() {
        assertTrue(PlayNavigationPolicy.isHome(S, S));
        assertFalse(PlayNavigationPolicy.isHome(S + "login/", S));
        assertFalse(PlayNavigationPolicy.isHome("https://other.example/school/", S));
        // A download must sit under wp-content/uploads on the install host, and the extension
        // check ignores case, so .PDF passes and .exe does not. Dot segments and queries are
        // refused.
        assertTrue(PlayNavigationPolicy.isTrustedDownload(S + "wp-content/uploads/2024/notes.PDF", S));
        assertFalse(PlayNavigationPolicy.isTrustedDownload(S + "wp-content/uploads/setup.exe", S));
        assertFalse(PlayNavigationPolicy.isTrustedDownload(S + "wp-content/notes.pdf", S));
        assertFalse(PlayNavigationPolicy.isTrustedDownload(S + "wp-content/uploads/../uploads/x.pdf", S));
        assertFalse(PlayNavigationPolicy.isTrustedDownload(S + "wp-content/uploads/x.pdf?add-to-cart=1", S));
        assertFalse(PlayNavigationPolicy.isTrustedDownload("https://cdn.example/school/wp-content/uploads/x.pdf", S));
    }

    @Test
    public void playCourseLinkNeedsGestureSitePageAndExactForm() {
        String page = S + "course/a/";
        // Returns the id only for a link followed by a user gesture from a page inside the
        // install; otherwise it returns -1.
        assertEquals(12L, PlayNavigationPolicy.requestedCourse("eclass-play://course/12", page, S, true));
        // An 18-digit id is accepted. The rejected 19-digit id below still fits in a long, so the
        // limit comes from the digit count, not from overflow.
        assertEquals(999999999999999999L,
                PlayNavigationPolicy.requestedCourse("eclass-play://course/999999999999999999", page, S, true));
        assertEquals(-1L, PlayNavigationPolicy.requestedCourse("eclass-play://course/12", page, S, false));
        assertEquals(-1L, PlayNavigationPolicy.requestedCourse("eclass-play://course/12", "https://evil.example/", S, true));
        // Zero, a query, a fragment, a port, userinfo, a host other than course, another scheme
        // and an unparsable string all give -1.
        for (String link : new String[] { "eclass-play://course/0", 
                "eclass-play://course/1234567890123456789",
                "eclass-play://course/12?x=1", "eclass-play://course/12#x", "eclass-play://course:80/12",
                "eclass-play://u@course/12", "eclass-play://lesson/12", "https://course/12", "::" }) {
            assertEquals(link, -1L, PlayNavigationPolicy.requestedCourse(link, page, S, true));
        }
    }

    @Test
    public void nativeHomeIsTheRootWithHarmlessQueryOnly() {
        // The root counts as home with or without its trailing slash, and with listed tracking
        // parameters whose values may be percent-encoded UTF-8.
        assertTrue(AppHomePolicy.isNativeHome(S, S));
        assertTrue(AppHomePolicy.isNativeHome(HOST + "school", S));
        assertTrue(AppHomePolicy.isNativeHome(HOST + "school/?utm_source=x&gclid=1&ref=%C3%A9+a", S));
        assertTrue(AppHomePolicy.isNativeHome(HOST, HOST));
        assertFalse(AppHomePolicy.isNativeHome(HOST + "schoo", S));
        assertFalse(AppHomePolicy.isNativeHome(S + "login/", S));
        assertFalse(AppHomePolicy.isNativeHome("https://other.example/school/", S));
        // Unknown or upper-case keys, a bare utm_ prefix, a repeated key, a trailing &, an encoded
        // separator, an encoded control character or an incomplete UTF-8 sequence rule the home
        // out.
        assertFalse(AppHomePolicy.isNativeHome(S + "?page=2", S));
        assertFalse(AppHomePolicy.isNativeHome(S + "?UTM_SOURCE=x", S));
        assertFalse(AppHomePolicy.isNativeHome(S + "?utm_=x", S));
        assertFalse(AppHomePolicy.isNativeHome(S + "?ref=1&ref=2", S));
        assertFalse(AppHomePolicy.isNativeHome(S + "?ref=1&", S));
        assertFalse(AppHomePolicy.isNativeHome(S + "?ref=%3B", S));
        assertFalse(AppHomePolicy.isNativeHome(S + "?ref=%C2%85", S));
        assertFalse(AppHomePolicy.isNativeHome(S + "?ref=%C3", S));
        String value512 = new String(new char[512]).replace('\0', 'a');
        // A value of 512 characters is allowed, but 513 is not.
        assertTrue(AppHomePolicy.isNativeHome(S + "?ref=" + value512, S));
        assertFalse(AppHomePolicy.isNativeHome(S + "?ref=a" + value512, S));
        // Builds the keys utm_0 to utm_31: these 32 pairs pass, and a 33rd pair fails.
        StringBuilder pairs = new StringBuilder(S + "?utm_0=1");
        for (int i = 1; i < 32; i++) pairs.append("&utm_").append(i).append("=1");
        assertTrue(AppHomePolicy.isNativeHome(pairs.toString(), S));
        assertFalse(AppHomePolicy.isNativeHome(pairs + "&utm_32=1", S));
        // Several values, each at the 512 limit, still fail together, so the query as a whole is
        // bounded as well.
        assertFalse(AppHomePolicy.isNativeHome(S + "?ref=" + value512 + "&utm_content=" + value512
                + "&utm_term=" + value512 + "&utm_source=" + value512 + "&gclid=1", S));
        // A fragment of 8200 characters rules the URL out too.
        assertFalse(AppHomePolicy.isNativeHome(S + "#" + new String(new char[8200]).replace('\0', 'a'), S));
    }

    @Test
    public void readerCallbacksMustDescribeTheVisiblePage() {
        String page = S + "course/a/";
        // Fragments are ignored when comparing pages, but queries are not, and pages outside the
        // install never match.
        assertTrue(ReaderPagePolicy.samePage(page + "#intro", page + "#end", S));
        assertFalse(ReaderPagePolicy.samePage(page + "?p=1", page + "?p=2", S));
        assertFalse(ReaderPagePolicy.samePage("https://other.example/", "https://other.example/", S));
        // current needs both flags true and all three URLs on one page within the install; a
        // different second or third URL fails.
        assertTrue(ReaderPagePolicy.current(page, page, page + "#x", S, true, true));
        assertFalse(ReaderPagePolicy.current(page, page, page, S, false, true));
        assertFalse(ReaderPagePolicy.current(page, page, page, S, true, false));
        assertFalse(ReaderPagePolicy.current(page, page, S, S, true, true));
        assertFalse(ReaderPagePolicy.current(page, S, page, S, true, true));
        // loading holds only while the last flag is false and the first two URLs are the same
        // page.
        assertTrue(ReaderPagePolicy.loading(page, page, S, S, true, true, false));
        assertFalse(ReaderPagePolicy.loading(page, page, S, S, true, true, true));
        assertFalse(ReaderPagePolicy.loading(page, S, page, S, true, true, false));
    }

    @Test
    public void readerRoutesTakeExactlyOnePlainSegment() {
        // course returns the URL as given, with or without a trailing slash, and percent-encodes
        // non-ASCII characters.
        assertEquals(S + "course/intro/", ReaderPagePolicy.course(S + "course/intro/", S));
        assertEquals(S + "course/intro", ReaderPagePolicy.course(S + "course/intro", S));
        assertEquals(S + "course/%C3%A9/", ReaderPagePolicy.course(S + "course/\u00e9/", S));
        // Null for an empty slug, extra segments, a query, a fragment, dot segments, an encoded
        // dot, a double-encoded slash or a route other than course.
        for (String bad : new String[] { "course/", "course/a/b/", "course/a/?x=1", "course/a/#x",
                "course/../", "course/x%2e/", "course/a%252fb/", "lesson/a/" }) {
            assertNull(bad, ReaderPagePolicy.course(S + bad, S));
        }
        assertNull(ReaderPagePolicy.course("https://other.example/school/course/a/", S));
        // Only a 401 or 403 on a lesson route counts as an access response.
        assertTrue(ReaderPagePolicy.lessonAccessResponse(S + "lesson/l1/", S, 403));
        assertTrue(ReaderPagePolicy.lessonAccessResponse(S + "lesson/l1/", S, 401));
        assertFalse(ReaderPagePolicy.lessonAccessResponse(S + "lesson/l1/", S, 404));
        assertFalse(ReaderPagePolicy.lessonAccessResponse(S + "course/l1/", S, 403));
    }

    @Test
    public void reloadOnlyRefetchesReadOnlyPages() {
        // A read-only page may reload only while the flag is false.
        assertTrue(ReaderPagePolicy.mayReload(S + "courses/?s=maths", S, false));
        assertFalse(ReaderPagePolicy.mayReload(S + "courses/", S, true));
        assertFalse(ReaderPagePolicy.mayReload("https://other.example/school/courses/", S, false));
        // Admin and login pages, or any query key that acts (in any case or encoding), block
        // reload, as does the install root without its slash.
        assertFalse(ReaderPagePolicy.mayReload(S + "wp-admin/profile.php", S, false));
        assertFalse(ReaderPagePolicy.mayReload(S + "wp-login.php", S, false));
        assertFalse(ReaderPagePolicy.mayReload(S + "course/a/?ACTION=enroll", S, false));
        assertFalse(ReaderPagePolicy.mayReload(S + "course/a/?%61ction=enroll", S, false));
        assertFalse(ReaderPagePolicy.mayReload(S + "course/a/?x=1&add-to-cart=7", S, false));
        assertFalse(ReaderPagePolicy.mayReload(S + "course/a/?wishlist", S, false));
        assertFalse(ReaderPagePolicy.mayReload(S + "course/a/?eclass_enroll_free=7", S, false));
        assertFalse(ReaderPagePolicy.mayReload(HOST + "school", S, false));
    }
}
