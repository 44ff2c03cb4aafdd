/*
 * Exercises the My Learning tab as a guest, when signed in and after a failed refresh. It covers
 * the Saved view's save, storage, remove and sign-out lock, and the offline reader activity that
 * shows a saved lesson from local assets. Helpers find a course card by climbing from its options
 * button to the ancestor that holds "View lessons", pick popup menu items through their click
 * listener, and read texts out of dialogs. The reader test moves the simulated clock forward to
 * check that a reopened reader restores its scroll position and that the reader closes once saved
 * access ends.
 */
package ke.co.eclass.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.Switch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import site.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10, 11 and 12: My Learning's All courses and Saved views, and the offline reader. */
public class LearningJobsTest extends AppTestSupport {
    /**
     * Course title used to locate the course's card and its options button.
     */
    static final String CPA = "CPA Part I: Financial Accounting";
    /**
     * Prefix of the offline routes; request log entries are checked as the method plus this
     * prefix.
     */
    static final String API = "wp-json/eclass-offline/v1/";

    @Test
    public void allCoursesShowsGuestCardThenTheLearnersCoursesThenAFailure() throws Exception {
        launch();
        tab(2);
        waitForText("Sign in to continue learning");
        tap("Sign in");
        assertEquals(SITE + "login/", webUrl());
        signIn();
        pageFinished(SITE + "account/");
        tab(2);
        waitForText(CPA);
        assertNotNull(view("Continue: Introduction to Accounting"));
        // A failing session request on refresh must clear the list and show the error instead of
        // the old courses.
        site.answerNext("eclass_mobile_session", "500");
        tap("Refresh learning library");
        waitForText("Unable to load courses");
        assertNotNull(view("Courses could not be refreshed. Try again."));
        assertNull(view(CPA));
    }

    @Test
    public void savedRefreshesSavesListsRemovesAndLocksOnSignOut() throws Exception {
        openSaved();
        assertTrue(site.requests().contains("GET " + API + "courses"));
        assertTrue(cardTexts().contains("Online"));
        menu(view("More options for " + CPA), "Save course for offline");
        // The first save shows the Wi-Fi message; after the switch is tapped in settings, the same
        // menu item completes the save.
        waitForText("Connect to Wi-Fi to save, or change Offline settings.");
        tapIn(decor(settings()), "Save over Wi-Fi only");
        ShadowDialog.getLatestDialog().dismiss();
        menu(view("More options for " + CPA), "Save course for offline");
        waitForText("Saved for offline study.");
        waitFor(() -> cardTexts().contains("Saved"));
        String storage = text(decor(settings()), "Private saved storage: ");
        // A storage figure above zero shows that the saved copy was written.
        assertFalse(storage, storage.startsWith("Private saved storage: 0 KB"));
        // Reopened settings confirm that the switch stayed off.
        assertFalse(((Switch) find(decor(ShadowDialog.getLatestDialog()), "Save over Wi-Fi only")).isChecked());
        ShadowDialog.getLatestDialog().dismiss();
        menu(view("More options for " + CPA), "Remove saved copies");
        tapIn(decor(ShadowDialog.getLatestDialog()), "Remove");
        // Removing saved copies posts a release request, and the card goes back to Online.
        waitFor(() -> site.requests().contains("POST " + API + "release"));
        waitFor(() -> cardTexts().contains("Online"));
        // Following the logout link locks saved learning behind a new sign-in and hides the card's
        // options.
        link(SITE + "wp-login.php?action=logout", true);
        waitForText("Confirm your account");
        assertNotNull(view("Sign in to unlock your saved learning."));
        assertNull(view("More options for " + CPA));
    }

    @Test
    public void readerShowsSavedLessonQueuesCompletionAndClosesWhenTheLeaseEnds() throws Exception {
        openSaved();
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // Makes the active network report Wi-Fi, so saving a lesson is allowed with the default
        // settings.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        lesson("Options for lesson Financial statements", "Save lesson for offline");
        waitForText("Saved for offline study.");
        waitFor(() -> cardTexts().contains("Saved"));
        lesson("Read saved lesson: Financial statements", null);
        // The reader is started by an intent, and the test builds the activity itself from that
        // intent, twice.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<OfflineReaderActivity> first = Robolectric.buildActivity(OfflineReaderActivity.class, intent).setup();
        WebView read = (WebView) findType(first.get().getWindow().getDecorView(), WebView.class);
        // The first reader's page must finish loading before the scroll, so the 420 offset exists
        // when that reader is destroyed.
        shadowOf(read).getWebViewClient().onPageFinished(read, "https://offline.invalid/");
        idle();
        read.scrollTo(0, 420);
        first.pause().stop().destroy();
        // One minute passes before reopening, and the second reader must restore the 420 offset.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        Activity reader = Robolectric.buildActivity(OfflineReaderActivity.class, intent).setup().get();
        WebView article = (WebView) findType(reader.getWindow().getDecorView(), WebView.class);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(article).getLastLoadDataWithBaseURL();
        assertEquals("https://offline.invalid/", page.baseUrl);
        // The lesson HTML refers to assets by relative path, which resolves against the offline
        // base URL and is served by shouldInterceptRequest.
        assertTrue(page.data.contains("<img src=\"assets/img-2001\""));
        WebViewClient client = shadowOf(article).getWebViewClient();
        WebResourceResponse image = client.shouldInterceptRequest(article, request("https://offline.invalid/assets/img-2001", false));
        // The image asset decodes to a 640-pixel-wide bitmap, while the pdf asset is answered with
        // 403.
        assertEquals(640, BitmapFactory.decodeStream(image.getData()).getWidth());
        assertEquals(403, client.shouldInterceptRequest(article, request("https://offline.invalid/assets/pdf-2002", false)).getStatusCode());
        client.onPageFinished(article, "https://offline.invalid/");
        idle();
        assertEquals(420, article.getScrollY());
        find(reader.getWindow().getDecorView(), "More reader tools, contents and focus controls").performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && find(decor(ShadowDialog.getLatestDialog()), "Mark lesson complete") != null);
        tapIn(decor(ShadowDialog.getLatestDialog()), "Mark lesson complete");
        // Completion made offline is queued; the library refresh sends it and then reports 1
        // confirmed.
        waitFor(() -> find(reader.getWindow().getDecorView(), "Completion queued. It is confirmed by eClass when you reconnect.") != null);
        tap("Refresh learning library");
        waitForText("Progress: 1 confirmed, 0 rejected, 0 waiting to sync.");
        assertTrue(site.lastBody(API + "progress").contains("\"lessonId\":2001"));
        // Seven days later saved access has ended, so the open reader finishes itself and shows
        // the locked toast.
        ShadowSystemClock.advanceBy(Duration.ofDays(7));
        idle();
        assertTrue(reader.isFinishing());
        assertEquals("Saved learning is locked or expired. Reconnect to refresh access.", ShadowToast.getTextOfLatestToast());
    }

    private void openSaved() throws Exception {
        signIn();
        launch();
        tab(2);
        tap("Saved");
        waitForText("More options for " + CPA);
    }

    /** Opens the course's lessons, expands Foundations and taps a lesson's button, or picks its menu item. */
    private void lesson(String button, String item) {
        // "Foundations · 2" is the section header that must be expanded before its lesson buttons
        // can be found.
        tapIn(card(), "View lessons");
        View lessons = decor(ShadowDialog.getLatestDialog());
        tapIn(lessons, "Foundations · 2");
        // With no item, the button itself is tapped; otherwise the named item is picked from the
        // button's popup menu.
        if (item == null) tapIn(lessons, button);
        else menu(find(lessons, button), item);
    }

    private View card() {
        View card = view("More options for " + CPA);
        while (find(card, "View lessons") == null) card = (View) card.getParent();
        return card;
    }

    private List<String> cardTexts() {
        return StartApp.texts(card(), new ArrayList<>());
    }

    private Dialog settings() {
        tap("Offline settings");
        // Waits until the storage line has been rendered, since it can appear after the dialog
        // opens.
        waitFor(() -> text(decor(ShadowDialog.getLatestDialog()), "Private saved storage: ") != null);
        return ShadowDialog.getLatestDialog();
    }

    private void menu(View anchor, String title) {
        assertNotNull(title, anchor);
        anchor.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int index = 0; index < popup.getMenu().size(); index++) {
            MenuItem item = popup.getMenu().getItem(index);
            // Menu titles are CharSequence, so contentEquals compares their text. A matching item
            // that is disabled fails the test instead of being skipped.
            if (!title.contentEquals(item.getTitle())) continue;
            assertTrue(title, item.isEnabled());
            // Calls the listener directly to choose the item without drawing the popup.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            idle();
            return;
        }
        throw new AssertionError("No " + title);
    }

    private static View decor(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    private static void tapIn(View root, String text) {
        View target = find(root, text);
        assertNotNull(text, target);
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle();
    }

    private static String text(View root, String prefix) {
        // Returns the first text that starts with prefix, or null so callers can wait until it
        // appears.
        for (String text : StartApp.texts(root, new ArrayList<>())) if (text.startsWith(prefix)) return text;
        return null;
    }
}
