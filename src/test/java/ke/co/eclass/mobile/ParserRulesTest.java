package ke.co.eclass.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ParserRulesTest {
    static final String S = "https://learning-portal.example/school/";
    static final String THUMB = S + "wp-content/uploads/2024/a.JPG";
    static final String FP = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";


    static String repeat(char c, int n) { return new String(new char[n]).replace('\0', c); }

    static String enc(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }

    static JSONArray array(Object... values) { return new JSONArray(Arrays.asList(values)); }

    // --- WebsiteDirectory

    static JSONObject cat(String slug, Object... children) throws Exception {
        JSONObject o = new JSONObject().put("name", " Name " + slug + " ").put("slug", slug)
                .put("path", "courses/category/" + slug + "/");
        return children.length == 0 ? o : o.put("children", array(children));
    }

    static List<WebsiteDirectory.Category> directory(Object... tops) throws Exception {
        return WebsiteDirectory.parse(new JSONObject().put("categories", array(tops)).toString(), S);
    }

    @Test
    public void directoryReadsTwoLevelsAndRejectsAnyBadEntry() throws Exception {
        List<WebsiteDirectory.Category> tree = directory(
                cat("exams", cat("kcse"), cat("kcpe").put("children", array())), cat("tech"));
        assertEquals(2, tree.size());
        assertEquals("Name exams", tree.get(0).name);
        assertEquals("courses/category/kcpe/", tree.get(0).children.get(1).path);
        assertTrue(tree.get(1).children.isEmpty());
        assertThrows(IOException.class, () -> WebsiteDirectory.parse("{}", S));
        assertThrows(IOException.class, () -> directory(1));
        assertThrows(IOException.class, () -> directory(cat("a").put("name", "  ")));
        assertThrows(IOException.class, () -> directory(cat("a").put("name", repeat('n', 161))));
        assertThrows(IOException.class, () -> directory(cat("Maths")));
        assertThrows(IOException.class, () -> directory(cat("a").put("path", "courses/category/b/")));
        assertThrows(IOException.class, () -> directory(cat("a", cat("b")), cat("b")));
        assertThrows(IOException.class, () -> directory(cat("a", cat("b", cat("c")))));
        assertThrows(IOException.class, () -> WebsiteDirectory.parse(new JSONObject().put("categories", array(cat("a"))).toString(),
                "http://learning-portal.example/school/"));
        String empty = "{\"categories\":[]}";
        assertTrue(WebsiteDirectory.parse(empty + repeat(' ', 262_144 - empty.length()), S).isEmpty());
        assertThrows(IOException.class, () -> WebsiteDirectory.parse(empty + repeat(' ', 262_145 - empty.length()), S));
    }

    @Test
    public void directoryCapsTopLevelChildrenAndTotal() throws Exception {
        List<Object> tops = new ArrayList<>();
        for (int i = 0; i < 200; i++) tops.add(cat("t" + i));
        assertEquals(200, directory(tops.toArray()).size());
        tops.add(cat("t200"));
        assertThrows(IOException.class, () -> directory(tops.toArray()));
        List<Object> children = new ArrayList<>();
        for (int i = 0; i < 100; i++) children.add(cat("c" + i));
        assertEquals(100, directory(cat("p", children.toArray())).get(0).children.size());
        children.add(cat("c100"));
        assertThrows(IOException.class, () -> directory(cat("p", children.toArray())));
        List<Object> full = new ArrayList<>();
        for (int t = 0; t < 6; t++) {
            List<Object> kids = new ArrayList<>();
            for (int c = 0; c < 99; c++) kids.add(cat("c" + t + "-" + c));
            full.add(cat("t" + t, kids.toArray()));
        }
        assertEquals(6, directory(full.toArray()).size());
        full.add(cat("t6"));
        assertThrows(IOException.class, () -> directory(full.toArray()));
    }

    // --- HomeCourseShelf.parse

    static JSONObject course(long id) throws Exception {
        return new JSONObject().put("id", id).put("title", "Course " + id).put("path", "course/c" + id + "/")
                .put("thumbnailUrl", "").put("instructor", "").put("priceLabel", "");
    }

    static JSONObject shelf(String id, Object... courses) throws Exception {
        return new JSONObject().put("id", id).put("title", "Shelf").put("courses", array(courses));
    }

    static List<HomeCourseShelf> shelves(Object... shelves) throws Exception {
        return HomeCourseShelf.parse(new JSONObject().put("homeShelves", array(shelves)).toString(), S);
    }

    @Test
    public void shelvesKeepOptionalRatingsAndKindsOnlyWhenValid() throws Exception {
        assertTrue(HomeCourseShelf.parse("{}", S).isEmpty());
        List<HomeCourseShelf> parsed = shelves(
                shelf("new",
                        course(1).put("thumbnailUrl", THUMB).put("ratingAverage", 4.5).put("reviewCount", 12)
                                .put("purchaseKind", "purchase"),
                        course(2).put("ratingAverage", 5.5).put("reviewCount", 12).put("purchaseKind", "enroll"),
                        course(3).put("ratingAverage", 4).put("reviewCount", Integer.MAX_VALUE + 1L)
                                .put("purchaseKind", "unavailable")),
                shelf("top", course(1)));
        List<HomeCourseShelf.Course> c = parsed.get(0).courses;
        assertEquals(THUMB, c.get(0).thumbnailUrl);
        assertEquals(4.5, c.get(0).ratingAverage, 0);
        assertEquals(Long.valueOf(12), c.get(0).reviewCount);
        assertEquals(HomeCourseShelf.PurchaseKind.PURCHASE, c.get(0).purchaseKind);
        assertNull(c.get(1).ratingAverage);
        assertNull(c.get(1).reviewCount);
        assertEquals(HomeCourseShelf.PurchaseKind.ENROLL, c.get(1).purchaseKind);
        assertNull(c.get(2).ratingAverage);
        assertNull(c.get(2).reviewCount);
        assertEquals(HomeCourseShelf.PurchaseKind.UNAVAILABLE, c.get(2).purchaseKind);
        assertEquals(HomeCourseShelf.PurchaseKind.UNKNOWN, parsed.get(1).courses.get(0).purchaseKind);
        assertEquals(1L, parsed.get(1).courses.get(0).courseId);
    }

    @Test
    public void shelvesRejectAnyMalformedShelfOrCourse() throws Exception {
        assertThrows(IOException.class, () -> HomeCourseShelf.parse("{\"homeShelves\":{}}", S));
        assertThrows(IOException.class, () -> shelves(shelf("a"), shelf("b"), shelf("c"), shelf("d"), shelf("e")));
        assertThrows(IOException.class, () -> shelves(shelf("a"), shelf("a")));
        assertThrows(IOException.class, () -> shelves(shelf("Top")));
        Object[] thirteen = new Object[13];
        for (int i = 0; i < 13; i++) thirteen[i] = course(i + 1);
        assertThrows(IOException.class, () -> shelves(shelf("a", thirteen)));
        assertThrows(IOException.class, () -> shelves(shelf("a", course(1), course(1))));
        assertThrows(IOException.class, () -> shelves(shelf("a", course(1).put("id", 0))));
        assertThrows(IOException.class, () -> shelves(shelf("a", course(1).put("id", 1.5))));
        assertThrows(IOException.class, () -> shelves(shelf("a", course(1).put("id", "1"))));
        assertThrows(IOException.class, () -> shelves(shelf("a", course(1).put("path", "course/c1"))));
        assertThrows(IOException.class, () -> shelves(shelf("a", course(1).put("path", "lesson/c1/"))));
        assertThrows(IOException.class, () -> shelves(shelf("a", course(1).put("thumbnailUrl", "https://cdn.example/a.png"))));
        assertThrows(IOException.class, () -> shelves(shelf("a", course(1).put("title", "  "))));
        assertThrows(IOException.class, () -> shelves(shelf("a", course(1).put("title", "Bad\u0007"))));
        assertThrows(IOException.class, () -> shelves(shelf("a", course(1).put("priceLabel", repeat('9', 81)))));
        JSONObject noInstructor = course(1);
        noInstructor.remove("instructor");
        assertThrows(IOException.class, () -> shelves(shelf("a", noInstructor)));
        assertThrows(IOException.class, () -> shelves(shelf("a", course(1).put("purchaseKind", "free"))));
        String ok = new JSONObject().put("homeShelves", array(shelf("a", course(1)))).toString();
        assertThrows(IOException.class, () -> HomeCourseShelf.parse(ok + repeat(' ', 262_145 - ok.length()), S));
    }

    @Test
    public void thumbnailsMustBePlainUploadImages() {
        assertTrue(HomeCourseShelf.isTrustedThumbnail(S, THUMB));
        assertTrue(HomeCourseShelf.isTrustedThumbnail(S, S + "wp-content/uploads/b.webp"));
        for (String bad : new String[] { "wp-content/uploads/a.gif", "wp-content/a.png", "wp-content/uploads/a.png?v=1",
                "wp-content/uploads/a.png#x", "wp-content/uploads/a%2fb.png", "wp-content/uploads/a%2E.png",
                "wp-content/uploads/../uploads/a.png", "wp-content/uploads//a.png" }) {
            assertFalse(bad, HomeCourseShelf.isTrustedThumbnail(S, S + bad));
        }
        assertFalse(HomeCourseShelf.isTrustedThumbnail(S, "https://cdn.example/school/wp-content/uploads/a.png"));
        assertFalse(HomeCourseShelf.isTrustedThumbnail(S, null));
    }

    // --- HomeCourseShelf.parseAction

    static HomeCourseShelf.CourseAction action(String state, String url, Object... extra) throws Exception {
        JSONObject o = new JSONObject().put("courseId", 7).put("state", state).put("label", "Go").put("url", url);
        for (int i = 0; i < extra.length; i += 2) o.put((String) extra[i], extra[i + 1]);
        return HomeCourseShelf.parseAction(o.toString(), 7, S);
    }

    static final String POST = S + "wp-admin/admin-post.php?";

    static String addToCart(String itemId, String redirect, String nonce) throws Exception {
        return POST + "action=eclass_payments_add_to_cart&item_type=course&item_id=" + itemId
                + "&redirect_to=" + enc(redirect) + "&_wpnonce=" + nonce;
    }

    @Test
    public void courseActionAcceptsOnlyTheRouteOfItsState() throws Exception {
        assertEquals("cart/", action("cart", S + "cart/").relativeRoute);
        assertEquals("lesson/l-1/", action("continue", S + "lesson/l-1/").relativeRoute);
        assertEquals("checkout/?course_id=7", action("purchase", S + "checkout/?course_id=7").relativeRoute);
        String cart = addToCart("7", S + "cart/", "abc123");
        assertEquals(cart.substring(S.length()), action("purchase", cart).relativeRoute);
        String enroll = POST + "action=eclass_frontend_enroll_free_course&course_id=7&_wpnonce=abc123";
        assertEquals(enroll.substring(S.length()), action("enroll", enroll).relativeRoute);
        String signup = S + "signup/?redirect_to=" + enc(S + "course/c7/?eclass_enroll_free=7");
        assertTrue(action("sign_up", signup).isAvailable());
        HomeCourseShelf.CourseAction none = action("unavailable", "");
        assertEquals("", none.relativeRoute);
        assertFalse(none.isAvailable());
    }

    @Test
    public void courseActionRejectsForeignCourseWrongRouteOrTamperedQuery() throws Exception {
        assertThrows(IOException.class, () -> HomeCourseShelf.parseAction(new JSONObject().put("courseId", 8).put("state", "cart")
                .put("label", "Go").put("url", S + "cart/").toString(), 7, S));
        assertThrows(IOException.class, () -> action("unavailable", S + "cart/"));
        assertThrows(IOException.class, () -> action("buy", S + "checkout/?course_id=7"));
        assertThrows(IOException.class, () -> action("cart", "https://other.example/school/cart/"));
        assertThrows(IOException.class, () -> action("cart", S + "cart/#x"));
        assertThrows(IOException.class, () -> action("cart", S + "cart/?x=1"));
        assertThrows(IOException.class, () -> action("continue", S + "lesson/L1/"));
        assertThrows(IOException.class, () -> action("purchase", S + "checkout/?course_id=8"));
        assertThrows(IOException.class, () -> action("purchase", S + "checkout/?course_id=7&course_id=7"));
        assertThrows(IOException.class, () -> action("purchase", S + "checkout/?course_id=7&x=1"));
        assertThrows(IOException.class, () -> action("purchase", addToCart("8", S + "cart/", "abc123")));
        assertThrows(IOException.class, () -> action("purchase", addToCart("7", S + "cart/?x=1", "abc123")));
        assertThrows(IOException.class, () -> action("purchase", addToCart("7", S + "cart/", "abc12")));
        assertThrows(IOException.class, () -> action("purchase", addToCart("7", S + "cart/", "abc123") + "&x=1"));
        assertThrows(IOException.class, () -> action("enroll", POST + "action=eclass_frontend_enroll_free_course&course_id=8&_wpnonce=abc123"));
        assertThrows(IOException.class, () -> action("enroll", POST + "action=eclass_frontend_enroll_free_course&course_id=7&_wpnonce=abc123&x=1"));
        assertThrows(IOException.class, () -> action("sign_up", S + "signup/?redirect_to=" + enc(S + "course/c7/?eclass_enroll_free=8")));
        assertThrows(IOException.class, () -> action("sign_up", S + "signup/?redirect_to=" + enc(S + "lesson/c7/?eclass_enroll_free=7")));
        assertThrows(IOException.class, () -> action("cart", S + "cart/", "pad", repeat('x', 16_384)));
    }

    // --- MobileMyCourses

    static JSONObject item(long id) throws Exception {
        return new JSONObject().put("id", id).put("title", "T").put("coursePath", "course/c" + id + "/")
                .put("thumbnailUrl", "").put("progress", 40).put("completed", false).put("status", "in_progress")
                .put("label", "In progress").put("actionPath", "lesson/l" + id + "/").put("actionLabel", "Continue")
                .put("actionReady", true);
    }

    static JSONObject block(int total, Object... items) throws Exception {
        return new JSONObject().put("version", 1).put("available", true).put("total", total).put("items", array(items));
    }

    static MobileMyCourses mine(Object block) throws Exception {
        return MobileMyCourses.parse(new JSONObject().put("authenticated", true).put("myCourses", block).toString(), S);
    }

    @Test
    public void myCoursesReadSignedOutMissingUnavailableAndCappedLists() throws Exception {
        MobileMyCourses out = MobileMyCourses.parse("{\"authenticated\":false}", S);
        assertFalse(out.authenticated);
        MobileMyCourses noBlock = MobileMyCourses.parse("{\"authenticated\":true}", S);
        assertTrue(noBlock.authenticated);
        assertFalse(noBlock.available);
        assertFalse(mine(new JSONObject().put("version", 1).put("available", false)).available);
        MobileMyCourses capped = mine(block(10, item(1), item(2), item(3), item(4), item(5),
                item(6).put("actionPath", "course/c6/").put("actionReady", false).put("completed", true)
                        .put("progress", 100).put("thumbnailUrl", THUMB)));
        assertTrue(capped.available);
        assertEquals(10, capped.total);
        assertEquals(6, capped.items.size());
        assertEquals("course/c6/", capped.items.get(5).actionPath);
    }

    @Test
    public void myCoursesRejectAnyMalformedPayloadOrItem() throws Exception {
        assertThrows(IOException.class, () -> MobileMyCourses.parse("{\"authenticated\":\"true\"}", S));
        assertThrows(IOException.class, () -> MobileMyCourses.parse(new JSONObject().put("authenticated", false)
                .put("myCourses", block(0)).toString(), S));
        assertThrows(IOException.class, () -> mine(array()));
        assertThrows(IOException.class, () -> mine(block(0).put("version", 2)));
        assertThrows(IOException.class, () -> mine(block(0).put("available", "true")));
        assertThrows(IOException.class, () -> mine(new JSONObject().put("version", 1).put("available", false).put("items", array())));
        assertThrows(IOException.class, () -> mine(block(0).put("next", "")));
        assertThrows(IOException.class, () -> mine(block(7, item(1), item(2), item(3), item(4), item(5), item(6), item(7))));
        assertThrows(IOException.class, () -> mine(block(2, item(1), item(1))));
        assertThrows(IOException.class, () -> mine(block(1, item(1).put("id", 1.5))));
        assertThrows(IOException.class, () -> mine(block(1, item(1).put("price", "KES 100"))));
        assertThrows(IOException.class, () -> mine(block(1, item(1).put("title", " "))));
        assertThrows(IOException.class, () -> mine(block(1, item(1).put("label", "a\nb"))));
        assertThrows(IOException.class, () -> mine(block(1, item(1).put("progress", 100.5))));
        assertThrows(IOException.class, () -> mine(block(1, item(1).put("completed", true).put("progress", 99.5))));
        assertThrows(IOException.class, () -> mine(block(1, item(1).put("actionReady", false))));
        assertThrows(IOException.class, () -> mine(block(1, item(1).put("actionPath", "course/c2/"))));
        assertThrows(IOException.class, () -> mine(block(1, item(1).put("coursePath", "lesson/c1/"))));
        assertThrows(IOException.class, () -> mine(block(1, item(1).put("thumbnailUrl", S + "wp-content/a.png"))));
    }

    static String signedOutBody(int utf8Bytes) {
        String head = "{\"authenticated\":false,\"p\":\"";
        int room = utf8Bytes - head.length() - 2;
        return head + repeat('\u00e9', room / 2) + repeat('a', room % 2) + "\"}";
    }

    @Test
    public void myCoursesBodyIsCappedInUtf8Bytes() throws Exception {
        assertFalse(MobileMyCourses.parse(signedOutBody(65_536), S).authenticated);
        assertThrows(IOException.class, () -> MobileMyCourses.parse(signedOutBody(65_537), S));
    }

    @Test
    public void bindingMatchesOnlyTheLiveSignedInAccount() {
        MobileMyCourses.Binding binding = new MobileMyCourses.Binding(4, FP);
        assertTrue(binding.matches(4, FP, true));
        assertFalse(binding.matches(5, FP, true));
        assertFalse(binding.matches(4, FP.replace('a', 'b'), true));
        assertFalse(binding.matches(4, null, true));
        assertFalse(binding.matches(4, FP, false));
        try {
            new MobileMyCourses.Binding(4, FP.toUpperCase());
            fail();
        } catch (IllegalArgumentException expected) { }
    }

    // --- CourseAlert

    static JSONObject alert() throws Exception {
        return new JSONObject().put("courseId", 42).put("signedIn", true).put("available", false)
                .put("subscribed", false).put("queueWarning", false).put("nonce", "abcDEF1234")
                .put("actionUrl", S + "wp-admin/admin-post.php")
                .put("loginUrl", S + "login/?redirect_to=" + enc(S + "course/intro/"))
                .put("privacyUrl", S + "privacy-policy/");
    }

    static CourseAlert parse(JSONObject o) throws Exception { return CourseAlert.parse(o.toString(), 42, S); }

    static JSONObject signedOut() throws Exception { return alert().put("signedIn", false).put("nonce", ""); }

    @Test
    public void alertKeepsCheckedRoutes() throws Exception {
        CourseAlert alert = parse(alert());
        assertEquals("login/?redirect_to=" + enc(S + "course/intro/"), alert.loginPath);
        assertEquals("privacy-policy/", alert.privacyPath);
        assertEquals("abcDEF1234", alert.nonce);
        CourseAlert out = parse(signedOut().put("loginUrl", S + "wp-login.php").put("privacyUrl", ""));
        assertFalse(out.signedIn);
        assertEquals("wp-login.php", out.loginPath);
        assertEquals("", out.privacyPath);
        assertEquals("account/?redirect_to=" + enc(S + "account/"), parse(alert()
                .put("loginUrl", S + "account/?redirect_to=" + enc(S + "account/"))).loginPath);
        String change = new JSONObject().put("success", true)
                .put("data", new JSONObject().put("state", alert().put("subscribed", true))).toString();
        assertTrue(CourseAlert.parseChange(change, 42, S).subscribed);
        assertThrows(IOException.class, () -> CourseAlert.parseChange(change.replace("\"success\":true", "\"success\":\"true\""), 42, S));
    }

    @Test
    public void alertRejectsForeignCourseBadNonceOrUnsafeRoutes() throws Exception {
        assertThrows(IOException.class, () -> CourseAlert.parse(alert().toString(), 43, S));
        assertThrows(IOException.class, () -> parse(alert().put("courseId", "42")));
        assertThrows(IOException.class, () -> parse(alert().put("signedIn", "true")));
        assertThrows(IOException.class, () -> parse(alert().put("nonce", "abcDEF123")));
        assertThrows(IOException.class, () -> parse(signedOut().put("nonce", "abcDEF1234")));
        assertThrows(IOException.class, () -> parse(signedOut().put("subscribed", true)));
        assertThrows(IOException.class, () -> parse(alert().put("actionUrl", "https://other.example/school/wp-admin/admin-post.php")));
        assertThrows(IOException.class, () -> parse(alert().put("actionUrl", S + "wp-admin/options.php")));
        assertThrows(IOException.class, () -> parse(alert().put("loginUrl", S + "signup/")));
        assertThrows(IOException.class, () -> parse(alert().put("loginUrl", S + "l%6Fgin/")));
        assertThrows(IOException.class, () -> parse(alert().put("loginUrl", S + "login/#x")));
        assertThrows(IOException.class, () -> parse(alert().put("loginUrl", S + "login/?REDIRECT_TO=" + enc(S + "account/"))));
        assertThrows(IOException.class, () -> parse(alert().put("loginUrl", S + "login/?redirect_to=" + enc(S + "cart/"))));
        assertThrows(IOException.class, () -> parse(alert().put("privacyUrl", S + "a/b/c/d/")));
        assertThrows(IOException.class, () -> parse(alert().put("privacyUrl", S + "wp-admin/x/")));
        JSONObject noPrivacy = alert();
        noPrivacy.remove("privacyUrl");
        assertThrows(IOException.class, () -> parse(noPrivacy));
        assertThrows(IOException.class, () -> parse(alert().put("pad", repeat('x', 16_384))));
    }

    @Test
    public void alertLabelsPutAvailabilityBeforeSignInAndBookmark() throws Exception {
        CourseAlert open = parse(signedOut().put("available", true));
        assertEquals("View course", open.actionLabel());
        assertTrue(open.help().startsWith("This course is now available."));
        CourseAlert out = parse(signedOut());
        assertEquals("Sign in to set an alert", out.actionLabel());
        assertTrue(out.help().startsWith("Sign in to receive"));
        CourseAlert kept = parse(alert().put("available", true).put("subscribed", true));
        assertEquals("Bookmarked", kept.actionLabel());
        assertEquals("Bookmarked. Select Bookmarked again to remove this alert.", kept.help());
        assertTrue(parse(alert().put("subscribed", true).put("queueWarning", true)).help()
                .contains("Email scheduling is delayed."));
        CourseAlert ask = parse(alert());
        assertEquals("Alert me", ask.actionLabel());
        assertTrue(ask.help().startsWith("Get a one-time email"));
    }
}
