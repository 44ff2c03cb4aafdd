/*
 * Drives MainActivity through the shared test support to check how site pages, links, load
 * failures, downloads, sharing, social sign-in, Play course links and the Play purchase check
 * behave. A WebView shadow records posted forms and evaluated scripts, so the tests can read what
 * the app sent without a page engine. Small helpers fetch the client, strings, toasts and started
 * activities. Failure callbacks are fired by hand to check which message each one shows. The
 * sign-in test carries the browser and form legs itself against the test site to finish the round
 * trip.
 */
package ke.co.eclass.mobile;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import site.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9, 13 and 14: the site pages in the app, social sign-in, Play course links and the Play purchase check. */
@Config(shadows = SiteJobsTest.HostWebView.class)
public class SiteJobsTest extends AppTestSupport {
    /** The WebView host: keeps the form the app asks it to post and every script it runs. */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        /**
         * URL and body of the last postUrl call; each call overwrites the previous one.
         */
        String postedUrl;
        byte[] posted;
        /**
         * Every script handed to evaluateJavascript, kept in order, so a test can check a script
         * was run even after later ones.
         */
        final List<String> scripts = new ArrayList<>();

        /**
         * Only records the form and does not call the superclass, so nothing loads and the test
         * replays the post itself.
         */
        @Implementation
        protected void postUrl(String url, byte[] form) { postedUrl = url; posted = form; }

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before delegating so the base shadow's last-evaluated script still updates
            // for tests that read it.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Works because the Config above installs HostWebView as the shadow of every WebView.
     */
    private HostWebView host() { return Shadow.extract(web()); }

    private WebViewClient client() { return shadowOf(web()).getWebViewClient(); }

    private String text(int id) { return app.getString(id); }

    private String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Taps the More tab, then the menu entry with that label. */
    private void menu(String label) {
        tab(4);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
        idle();
    }

    /**
     * The one-element array lets the polling lambda hand back the intent it dequeued, since a
     * lambda cannot assign a local.
     */
    private Intent started() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static WebResourceError error(int code) {
        // Only the code and description are supplied; the tests branch on the code.
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "failed"; }
        };
    }

    private void httpError(String url, int status) {
        client().onReceivedHttpError(web(), request(url, false),
                new WebResourceResponse("text/html", "UTF-8", status, "Error", null, null));
    }

    /**
     * On failure, the assertion message dumps the screen text.
     */
    private void shows(int message) {
        assertNotNull(screen().toString(), view(text(message)));
    }

    @Test
    public void sitePagesOpenInTheAppWithTheirLinkRulesFailuresAndActions() {
        launch();
        tab(1);
        // The second tab loads the courses page and marks itself selected in the bottom bar.
        assertEquals(SITE + "courses/", webUrl());
        assertTrue(StartApp.bottomBar(app).getChildAt(1).isSelected());
        // Finishing a page load is what runs the presentation install script.
        pageFinished(SITE + "courses/");
        assertTrue(host().scripts.contains(AppWebPresentation.installScript()));
        tab(0);
        tab(3);
        assertEquals(SITE + "cart/", webUrl());
        assertTrue(host().scripts.contains(AppWebPresentation.toggleWebsiteMenuScript()));

        // A page on the site is not taken over, while an outside https link starts a viewing
        // activity for the same URL.
        assertFalse(link(SITE + "course/introduction-to-accounting/", true));
        assertTrue(link("https://help.example.org/faq/", true));
        Intent outside = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://help.example.org/faq/", outside.getDataString());
        // A plain-http look-alike host is refused with a toast, and no activity is started for it.
        assertTrue(link("http://learning-portal.example/cart/", true));
        assertEquals(text(R.string.unsupported_link), toast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A host lookup failure shows the connection message. Retry reloads once and removes the
        // message.
        client().onReceivedError(web(), request(SITE + "cart/", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        shows(R.string.connection_message);
        tap(text(R.string.retry));
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        assertNull(view(text(R.string.connection_message)));
        // Refresh from the menu reloads again, so the running count becomes 2.
        menu(text(R.string.refresh));
        assertEquals(2, shadowOf(web()).getReloadInvocations());

        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // A file under the site's uploads is queued with DownloadManager at its own URI.
        shadowOf(web()).getDownloadListener().onDownloadStart(SITE + "wp-content/uploads/notes/ledger.pdf",
                "agent", "", "application/pdf", 10);
        assertEquals(text(R.string.download_started), toast());
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(Uri.parse(SITE + "wp-content/uploads/notes/ledger.pdf"),
                shadowOf(shadowOf(downloads).getRequest(0)).getUri());
        // A file on another host is refused, and the request count stays at 1.
        shadowOf(web()).getDownloadListener().onDownloadStart("https://files.example.org/ledger.pdf",
                "agent", "", "application/pdf", 10);
        assertEquals(text(R.string.download_failed), toast());
        assertEquals(1, shadowOf(downloads).getRequestCount());

        menu(text(R.string.share));
        // Share starts a chooser wrapping a SEND intent whose text is the current page URL.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(SITE + "cart/", share.getStringExtra(Intent.EXTRA_TEXT));
        // The label is given literally rather than from a string resource.
        menu("Cookie settings");
        assertEquals(AppWebPresentation.cookieSettingsScript(), shadowOf(web()).getLastEvaluatedJavascript());

        // A link to the site root is handled natively: the first tab is selected, the Explore
        // screen shows and the WebView is hidden.
        assertTrue(link(SITE, true));
        assertTrue(StartApp.bottomBar(app).getChildAt(0).isSelected());
        assertTrue(screen().contains("Explore"));
        assertFalse(web().isShown());
    }

    @Test
    public void eachPageFailureAndUnopenableLinkShowsItsOwnMessage() {
        launch();
        openCart();
        // With activity checking on, no activity resolves for the outside link, so the app shows
        // the no-app toast.
        shadowOf(app.getApplication()).checkActivities(true);
        assertTrue(link("https://help.example.org/faq/", true));
        assertEquals(text(R.string.no_link_app), toast());
        // Each failure maps to its own message: timeout, 404 missing, 503 server, 403 on the
        // account page, and 401 on a lesson page asking to check the account.
        client().onReceivedError(web(), request(SITE + "cart/", false), error(WebViewClient.ERROR_TIMEOUT));
        shows(R.string.timeout_message);
        httpError(SITE + "cart/", 404);
        shows(R.string.missing_message);
        httpError(SITE + "cart/", 503);
        shows(R.string.server_message);
        httpError(SITE + "account/", 403);
        shows(R.string.access_message);
        httpError(SITE + "lesson/welcome-to-accounting/", 401);
        shows(R.string.check_account);
        boolean[] cancelled = new boolean[1];
        // The handler must be cancelled, and the secure message shown; a null error is enough to
        // trigger this path.
        client().onReceivedSslError(web(), new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        shows(R.string.secure_message);

        // Opening the cart again clears the secure message.
        openCart();
        assertNull(view(text(R.string.secure_message)));
        // Any method other than getUrl answers false, so isForMainFrame is false and the request
        // reads as an image subresource.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(SITE + "wp-content/uploads/x.png") : false);
        client().onReceivedError(web(), image, error(WebViewClient.ERROR_HOST_LOOKUP));
        client().onReceivedHttpError(web(), image, new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        // Failures of a subresource must show no page message.
        assertNull(view(text(R.string.connection_message)));
        assertNull(view(text(R.string.missing_message)));
    }

    private void openCart() {
        tab(3);
        assertEquals(SITE + "cart/", webUrl());
    }

    @Test
    public void socialSignInGoesFromTheSignInPageThroughTheBrowserToTheConfirmation() throws Exception {
        // Built through a controller so the sign-in return intent can later be delivered with
        // newIntent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        tab(2);
        waitForText("Sign in to eClass");
        tap("Sign in to eClass");
        assertEquals(SITE + "login/", webUrl());

        // The provider link opens the browser at a start URL carrying a 64-hex-digit transaction,
        // after the app has queried capabilities and posted the provider.
        assertTrue(link("eclass-auth://provider/google", true));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String start = browser.getDataString();
        assertTrue(start, start.matches("https://learning-portal\\.example/app-auth/start/\\?transaction=[0-9a-f]{64}"));
        assertTrue(site.requests().contains("GET wp-admin/admin-ajax.php?action=eclass_app_auth_capabilities"));
        assertTrue(site.lastBody("eclass_app_auth_start").contains("provider=google"));

        // Plays the browser's part by reading the site's 302 without following it, to obtain the
        // return link with its code.
        HttpURLConnection leg = (HttpURLConnection) new URL(start).openConnection();
        leg.setInstanceFollowRedirects(false);
        assertEquals(302, leg.getResponseCode());
        String returnLink = leg.getHeaderField("Location");
        leg.disconnect();
        assertTrue(returnLink, returnLink.startsWith(SITE + "app-auth/complete/preview/?code="));
        // The callback activity finishes at once and forwards an intent, which is passed to the
        // main activity.
        AppAuthCallbackActivity callback = Robolectric.buildActivity(AppAuthCallbackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(returnLink))).setup().get();
        assertTrue(callback.isFinishing());
        controller.newIntent(shadowOf(callback).getNextStartedActivity());
        idle();

        assertEquals(SITE + "wp-admin/admin-post.php", host().postedUrl);
        String form = new String(host().posted, StandardCharsets.UTF_8);
        String code = Uri.parse(returnLink).getQueryParameter("code");
        // The app posts the exchange form with the code from the return link, followed by a
        // verifier.
        assertTrue(form, form.startsWith("action=eclass_app_auth_exchange&code=" + code + "&verifier="));
        // Refreshing a page reached by POST asks for confirmation instead of reloading, so the
        // reload count stays 0.
        menu(text(R.string.refresh));
        assertEquals(text(R.string.post_retry_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(0, shadowOf(web()).getReloadInvocations());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Replays the recorded post to get the site's redirect to the account page and its session
        // cookie. The cookie is then stored so the finished load counts as signed in.
        HttpURLConnection post = (HttpURLConnection) new URL(host().postedUrl).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) { out.write(host().posted); }
        assertEquals(302, post.getResponseCode());
        assertEquals(SITE + "account/", post.getHeaderField("Location"));
        CookieManager.getInstance().setCookie(SITE, post.getHeaderField("Set-Cookie"));
        post.disconnect();
        pageFinished(SITE + "account/");
        waitFor(() -> "Signed in to eClass.".equals(toast()));
    }

    @Test
    public void playCourseLinkOpensAnOwnedCourseAndRefusesAnotherOne() throws Exception {
        launch();
        tab(1);
        // Before sign-in, a Play course link leads to the login page.
        assertTrue(link("eclass-play://course/104", true));
        waitFor(() -> (SITE + "login/").equals(webUrl()));
        signIn();
        // Once signed in, the link for course 101 fetches the catalog and opens that course's
        // page.
        assertTrue(link("eclass-play://course/101", true));
        waitFor(() -> (SITE + "course/introduction-to-accounting/").equals(webUrl()));
        assertTrue(site.requests().contains("GET wp-json/eclass-play/v1/catalog"));
        // The link for course 103 only toasts unavailable and leaves the current page loaded.
        assertTrue(link("eclass-play://course/103", true));
        waitFor(() -> text(R.string.unavailable).equals(toast()));
        assertEquals(SITE + "course/introduction-to-accounting/", webUrl());
    }

    @Test
    public void playPurchaseCheckConfirmsOnlyAPaidToken() throws Exception {
        signIn();
        // The client is closed by try-with-resources; the account id comes from the catalog
        // session.
        try (PlayBackendClient play = new PlayBackendClient(SITE, "EclassKenya/test")) {
            String account = play.loadCatalog().session.accountId;
            try {
                // An unpaid token must fail with the code play_unpaid instead of returning a
                // result.
                play.verifyPurchase("course_103", "token-103", account);
                fail("An unpaid token was accepted");
            } catch (PlayBackendClient.Failure unpaid) {
                assertEquals("play_unpaid", unpaid.code);
            }
            // After the site records the token as paid, the same call returns course 103 with
            // access. The request body is expected to carry the token as JSON.
            site.recordPaidPurchase("token-103");
            PlayBackendClient.Verification paid = play.verifyPurchase("course_103", "token-103", account);
            assertEquals(103, paid.courseId);
            assertTrue(paid.hasAccess);
            assertTrue(site.lastBody("wp-json/eclass-play/v1/purchases/verify").contains("\"purchaseToken\":\"token-103\""));
        }
    }
}
