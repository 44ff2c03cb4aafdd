/*
 * Base for the Robolectric app tests. Before each test it starts and resets the site server and
 * clears WebView cookies; launch then builds MainActivity. Helpers drive the UI by visible text
 * and idle the main looper after each action, because the app's background work posts results back
 * to it. waitFor polls with real sleeps for up to 15 seconds. signIn posts the login form over
 * plain HTTP and copies the returned cookie into CookieManager, so the app sees a signed-in
 * session.
 */
package ke.co.eclass.mobile;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import site.SiteStandIn;
import site.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The job tests' start: the site stand-in, MainActivity under Robolectric, and the user's taps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public abstract class AppTestSupport {
    static final String SITE = BuildConfig.SITE_URL;
    protected SiteStandIn site;
    protected MainActivity app;

    @Before
    public void startSite() {
        site = SiteStandIn.start();
        // Reset after starting so that data left by an earlier test does not carry over.
        site.reset();
        // A null callback means the removal is not awaited.
        CookieManager.getInstance().removeAllCookies(null);
    }

    protected MainActivity launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return app;
    }

    /** Signs the learner in through the site's form, keeping the cookie as the WebView would. */
    protected void signIn() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SITE + "wp-login.php").openConnection();
        // Redirects are disabled so the 302 and its Set-Cookie header are read directly and not
        // lost to a followed request.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("log=learner&pwd=learner-pass".getBytes(StandardCharsets.UTF_8));
        }
        // Any other status means sign-in did not succeed, and the test stops here.
        assertEquals(302, connection.getResponseCode());
        // getHeaderField returns only the last Set-Cookie value when the response carries several,
        // so only that one cookie is stored.
        CookieManager.getInstance().setCookie(SITE, connection.getHeaderField("Set-Cookie"));
        connection.disconnect();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app's background work posts back. */
    protected void waitFor(BooleanSupplier condition) {
        // The condition is checked after idling and before the deadline test, so a condition that
        // holds is accepted even on the last pass. A timeout message lists every text on the
        // screen.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out; the screen shows " + screen());
            // The 20 ms sleep lets background threads progress between looper drains; an interrupt
            // becomes an AssertionError.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected void waitForText(String text) {
        waitFor(() -> view(text) != null);
    }

    protected List<String> screen() {
        return StartApp.texts(app.getWindow().getDecorView(), new ArrayList<>());
    }

    /** The shown view whose text or description is exactly the given one. */
    protected View view(String text) {
        return find(app.getWindow().getDecorView(), text);
    }

    static View find(View view, String text) {
        // Hidden views are skipped with their whole subtree. The search is depth-first in child
        // order and returns the first match.
        if (!view.isShown()) return null;
        // Because && binds tighter than ||, text matching applies only to TextViews, while content
        // description matching applies to any view; a null description is compared as empty.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view with that text, or the nearest clickable parent of it. */
    protected void tap(String text) {
        View target = view(text);
        assertNotNull("No \"" + text + "\" on " + screen(), target);
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle();
    }

    protected void tab(int index) {
        // The index counts children of the bar; getChildAt returns null when out of range, so a
        // bad index fails with a NullPointerException.
        StartApp.bottomBar(app).getChildAt(index).performClick();
        idle();
    }

    protected WebView web() {
        return (WebView) findType(app.getWindow().getDecorView(), WebView.class);
    }

    /**
     * Unlike find, this ignores visibility, so a hidden WebView is still returned.
     */
    static View findType(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = findType(((ViewGroup) view).getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected String webUrl() {
        // The URL most recently passed to loadUrl, as recorded by the Robolectric shadow.
        return shadowOf(web()).getLastLoadedUrl();
    }

    /** Hands a link tap in the site page to the app, as the WebView does. */
    protected boolean link(String url, boolean gesture) {
        // Calls the app's own WebViewClient directly; the result is the app's decision on whether
        // it handles the link itself.
        return shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), request(url, gesture));
    }

    /** Tells the app that the site page finished loading, as the WebView does. */
    protected void pageFinished(String url) {
        shadowOf(web()).getWebViewClient().onPageFinished(web(), url);
        idle();
    }

    static WebResourceRequest request(String url, boolean gesture) {
        // Only the URL and gesture flag vary: every request is a main-frame GET, not a redirect,
        // with no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
