/*
 * Drives the launched app under Robolectric through the native Home, the subject directory, shelf
 * actions, course alerts, the signed-in course list and the Account screen. It asserts on visible
 * text and on the URL the embedded web view is sent to. Small helpers open the More menu from the
 * bottom bar, press text inside the latest dialog and use the back dispatcher, and each one idles
 * the main looper so the next assertion sees a settled screen. Tests queue one answer on the test
 * site before a step to force that step to fail, then check what the screen shows.
 */
package ke.co.eclass.mobile;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 2 to 7: the native Home, subjects, shelf actions, course alerts, My courses and Account. */
public class HomeJobsTest extends AppTestSupport {
    /**
     * Key for the navigation request; answering it with 500 keeps the Home on its bundled shelves.
     */
    static final String NAV = "wp-json/eclass-mobile/v1/navigation";

    /** Taps an item of the More menu, as the user does from the bottom bar. */
    private void more(String item) {
        // Tab index 4 is the bar's More entry, which opens a dialog listing the items.
        tab(4);
        press(dialog(), item);
    }

    private static View dialog() {
        // Only the most recent dialog is searched, so callers must press only after the dialog
        // they mean has opened.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void press(View root, String text) {
        View target = find(root, text);
        assertNotNull("No \"" + text + "\"", target);
        while (!target.isClickable()) target = (View) target.getParent();
        target.performClick();
        // A click posts work to the main looper; idling runs that work so the following check sees
        // its result.
        idle();
    }

    private void waitForUrl(String route) {
        // Compares the whole URL, so SITE plus route must match exactly, including any trailing
        // slash.
        waitFor(() -> (SITE + route).equals(webUrl()));
    }

    private void back() {
        app.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    /**
     * Searches depth-first for a center-cropped image that already has a drawable, which the Home
     * test treats as a loaded course thumbnail.
     */
    static boolean thumbnail(View view) {
        if (view instanceof ImageView && ((ImageView) view).getScaleType() == ImageView.ScaleType.CENTER_CROP)
            return ((ImageView) view).getDrawable() != null;
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                if (thumbnail(((ViewGroup) view).getChildAt(index))) return true;
        return false;
    }

    @Test
    public void homeShowsBundledThenNetworkShelvesAndFiltersSubjects() {
        // The first launch sees a failing navigation request, so only bundled shelves appear: no
        // price is shown, and the purchase button stays disabled while availability is
        // unconfirmed.
        site.answerNext(NAV, "500");
        launch();
        waitForText("CPA Section 1: Financial Accounting");
        assertNull(view("KES 2,500"));
        assertFalse(view("Purchase: CPA Section 1: Financial Accounting. Availability not confirmed").isEnabled());
        EditText typing = (EditText) findType(app.getWindow().getDecorView(), EditText.class);
        // Focus and text are set before Refresh to check that the reload keeps the search field
        // focused.
        assertTrue(typing.requestFocus());
        typing.setText("cif");
        more("Refresh");
        // The price appearing shows that the network shelves have replaced the bundled ones.
        waitForText("KES 1,800");
        assertTrue(findType(app.getWindow().getDecorView(), EditText.class).hasFocus());
        typing.setText("");
        assertTrue(view("Purchase: Data Analysis with Spreadsheets").isEnabled());
        assertNotNull(view("4.6 ★ · 38 reviews"));
        waitFor(() -> thumbnail(app.getWindow().getDecorView()));
        // A subject filter narrows the visible categories, and "All" restores them.
        tap("Tech");
        assertNotNull(view("Design"));
        assertNull(view("Professional Exams"));
        tap("All");
        EditText search = (EditText) findType(app.getWindow().getDecorView(), EditText.class);
        search.setText("cifa");
        assertNotNull(view("Search courses for “cifa”"));
        assertNotNull(view("CIFA"));
        assertNull(view("ICT and Data"));
        search.setText("zzz");
        assertNotNull(view("No category matches. Try searching the course catalogue."));
        // With no category match, the keyboard's search action sends the query to the site's
        // course search.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(SITE + "courses/?s=zzz", webUrl());
        tab(0);
        ((EditText) findType(app.getWindow().getDecorView(), EditText.class)).setText("");
        assertNull(view("CPA"));
        tap("Professional Exams");
        tap("CPA");
        assertEquals(SITE + "courses/category/cpa/", webUrl());
        tab(0);
        tap("All courses");
        assertEquals(SITE + "courses/", webUrl());
        // Relaunching with a failing navigation request checks that the network price seen earlier
        // does not appear on the bundled shelves.
        site.answerNext(NAV, "500");
        launch();
        waitForText("Data Analysis with Spreadsheets");
        assertNull(view("KES 1,800"));
    }

    @Test
    public void subjectDirectoryOpensPartsAndBackReturnsToTheList() {
        launch();
        more("Find subjects");
        waitForText("IT and Software");
        tap("Professional Exams");
        assertNotNull(view("Choose your part or module."));
        // The first back closes only the parts view and stays on the subject list.
        back();
        assertNull(view("Choose your part or module."));
        tap("Design");
        assertEquals(SITE + "courses/category/design/", webUrl());
        more("Find subjects");
        tap("Professional Exams");
        tap("Certified Secretaries");
        assertEquals(SITE + "courses/category/cs/", webUrl());
        more("Find subjects");
        assertNotNull(view("Find a subject, qualification or course."));
        // With the directory open, back closes it without finishing the activity; only the next
        // back finishes it.
        back();
        assertFalse(app.isFinishing());
        assertNull(view("Find a subject, qualification or course."));
        assertNotNull(view("All courses"));
        back();
        assertTrue(app.isFinishing());
    }

    @Test
    public void shelfActionOpensTheLiveRouteAfterItsCheck() throws Exception {
        signIn();
        launch();
        waitForText("My courses");
        // One html answer makes the availability check fail, so the first tap shows an error and
        // opens nothing. The second tap's check succeeds and opens the add-to-cart route.
        site.answerNext("eclass_mobile_course_action", "html");
        tap("Purchase: Data Analysis with Spreadsheets");
        waitForText("Purchase options could not be checked. Please try again.");
        tap("Purchase: Data Analysis with Spreadsheets");
        waitFor(() -> webUrl() != null);
        // startsWith leaves room for further query parameters after item_id.
        assertTrue(webUrl(), webUrl().startsWith(SITE + "wp-admin/admin-post.php?action=eclass_payments_add_to_cart&item_type=course&item_id=103&"));
        assertTrue(site.requests().contains("GET wp-admin/admin-ajax.php?action=eclass_mobile_course_action&course_id=103"));
        tab(0);
        waitForText("My courses");
        tap("Enroll: Procurement Essentials");
        waitFor(() -> webUrl().contains("course_id=104"));
        // A free course goes through the enroll route with a nonce, not through the cart.
        assertTrue(webUrl(), webUrl().startsWith(SITE + "wp-admin/admin-post.php?action=eclass_frontend_enroll_free_course&course_id=104&_wpnonce="));
    }

    @Test
    public void comingSoonPreviewSignsInThenTogglesTheAlert() throws Exception {
        launch();
        waitForText("Cloud Computing Foundations");
        tap("Cloud Computing Foundations");
        waitFor(() -> find(dialog(), "Sign in to set an alert") != null);
        press(dialog(), "Sign in to set an alert");
        // A guest is sent to login with the course page carried as an encoded redirect_to.
        assertEquals(SITE + "login/?redirect_to=https%3A%2F%2Flearning-portal.example%2Fcourse%2Fcloud-computing-foundations%2F", webUrl());
        signIn();
        pageFinished(SITE + "account/");
        tab(0);
        tap("Cloud Computing Foundations");
        waitFor(() -> find(dialog(), "Alert me") != null);
        press(dialog(), "Alert me");
        waitFor(() -> find(dialog(), "Bookmarked") != null);
        assertTrue(site.lastBody("eclass_course_alert").contains("operation=subscribe"));
        // With nonces expired, the unsubscribe request fails, so the toggle must still show
        // Bookmarked alongside the error.
        site.expireNonces();
        press(dialog(), "Bookmarked");
        waitFor(() -> find(dialog(), "Your course alert could not be confirmed. Please try again.") != null);
        assertNotNull(find(dialog(), "Bookmarked"));
        press(dialog(), "Privacy policy");
        assertEquals(SITE + "privacy-policy/", webUrl());
    }

    @Test
    public void signedInHomeShowsMyCoursesAndTheInstitution() throws Exception {
        signIn();
        launch();
        waitForText("My courses");
        // Status and percentage come from the signed-in course list.
        assertNotNull(view("in-progress · 50%"));
        assertNotNull(view("not-started · 0%"));
        tap("Continue: Introduction to Accounting");
        assertEquals(SITE + "lesson/reading-a-ledger/", webUrl());
        tab(0);
        waitForText("My courses");
        tap("Open all My courses in My learning");
        assertEquals(SITE + "account/#my-courses", webUrl());
        tab(0);
        tap("Riverside Academy");
        assertEquals(SITE + "institutions/riverside-academy/", webUrl());
    }

    @Test
    public void accountScreenAddsInstitutionAndManagementAfterSignIn() throws Exception {
        launch();
        more("Account");
        // A guest's Account screen has no Management workspace; that entry appears only after
        // sign-in.
        assertNull(view("Management workspace"));
        tap("Certificates");
        assertEquals(SITE + "account/#certificates", webUrl());
        signIn();
        pageFinished(SITE + "account/");
        more("Account");
        waitForText("Management workspace");
        tap("Management workspace");
        assertEquals(SITE + "manage/riverside-academy/", webUrl());
        more("Account");
        tap("Riverside Academy");
        assertEquals(SITE + "institutions/riverside-academy/", webUrl());
        more("Account");
        tap("Subscription bundles");
        assertEquals(SITE + "bundles/", webUrl());
    }
}
