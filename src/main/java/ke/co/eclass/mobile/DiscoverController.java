/*
 * Builds and drives a native discovery screen: one scrolling column that shows a home page, a
 * subject directory, a single category's parts, or an account page, chosen by mode. Categories and
 * home course shelves start from copies saved in shared preferences, or from a bundled asset, and
 * are refreshed on one background worker thread. Results come back to the main thread, replace the
 * saved data when they parse, and the current mode is redrawn. Private data (sign-in hints and My
 * courses) is tied to a generation counter, a session version and a SHA-256 fingerprint of the
 * site's WebView cookies, and is dropped once any of these no longer match. The screen leaves
 * itself only through Listener callbacks; onResume starts a 60-second poll, onPause stops it, and
 * close shuts down the worker and both clients.
 */
package ke.co.eclass.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONTokener;

public final class DiscoverController {
    /**
     * Host callbacks. In this class, navigation is reported through onCatalog with a search query
     * or a category slug and name, and through onOpen with a path relative to the site, such as
     * "account/" or "books/". onModeChanged is called after each assignment to mode.
     */
    public interface Listener { void onCatalog(String query, String category, String categoryName); void onCourse(long courseId, String titleHint); void onOpen(String webPath); void onRestore(); void onLearning(boolean open); void onModeChanged(String mode); }
    /**
     * Category slugs kept by the "Exams" filter chip. categoryIcon also reads these sets, checking
     * EXAMS first, then TECH, then BUSINESS, so a slug found in several sets takes the icon of the
     * first match.
     */
    private static final Set<String> EXAMS = new HashSet<>(Arrays.asList("ccp","cict","cifa","cpa","cs","professional-exams","business-management","human-resource-management","sales-and-marketing","supply-chain-management"));
    private static final Set<String> BUSINESS = new HashSet<>(Arrays.asList("accounting-finance","business","governance-compliance","hr-leadership","procurement-supply-chain"));
    private static final Set<String> TECH = new HashSet<>(Arrays.asList("ict-data","it-software","design"));

    /**
     * view is the root returned by getView. body holds everything that is rendered and is emptied
     * on each full redraw. directoryRows is the sub-column that renderDirectoryRows rebuilds in
     * place; it stays null until addDirectoryControls first runs, and renderDirectoryRows returns
     * early while it is null.
     */
    private final Activity context; private final ScrollView view; private final LinearLayout body; private final Listener listener; private final String site; private final SharedPreferences cache; private final MobileDirectoryClient directoryClient; private LinearLayout directoryRows;
    /**
     * mode is one of "home", "categories", "category" or "account". group is the label of the
     * selected filter chip. query is the live search text. expandedSubjects keeps the slugs of
     * inline subjects opened on the home page, so they stay open across redraws. worker has a
     * single thread, so directory, purchase and alert requests run one at a time in the order they
     * are submitted.
     */
    private List<WebsiteDirectory.Category> categories = Collections.emptyList(); private String mode="home"; private String group="All"; private String query=""; private final Set<String> expandedSubjects = new HashSet<>(); private final Handler main = new Handler(Looper.getMainLooper()); private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final HomeImageLoader imageLoader;
    /**
     * Every thumbnail requested in the current render, so clearBody can cancel pending image loads
     * before those views are dropped.
     */
    private final List<ImageView> thumbnailViews = new ArrayList<>();
    private List<HomeCourseShelf> homeShelves = Collections.emptyList();
    /**
     * Reschedules itself every 60 seconds while the controller is resumed and not closed. It
     * refreshes only while the view is shown, but it keeps rescheduling while hidden.
     * refreshData(false) still decides whether public data is actually due.
     */
    private final Runnable poll = new Runnable() { @Override public void run() { if (closed || !resumed) return; if (view.isShown()) refreshData(false); main.postDelayed(this, 60_000L); } };
    private boolean closed;
    private boolean loading;
    /**
     * Set when a forced refresh arrives while a load is running; the finishing load replays it
     * once.
     */
    private boolean refreshAgain;
    private boolean resumed;
    /**
     * Bumped on every session change and on close. A load or purchase check that started under an
     * older value discards its results.
     */
    private int sessionVersion;
    /**
     * Starts one full interval in the past, so the first refreshData call finds public data due:
     * with elapsedRealtime at 5,000 ms, 5,000 - (-60,000) = 65,000, which is at least 60,000.
     */
    private long lastRefresh = -60_000L;
    /**
     * True only after a network load in this run parsed the home shelves. Prices and enabled
     * purchase buttons depend on it, so shelves from the cache or the asset never offer a
     * purchase.
     */
    private boolean homeFeedFresh;
    private boolean privateRefresh = true;
    /**
     * Bumped whenever private data must be treated as stale (home shown, resume, pause, session
     * change, close); a private load carries the value it started with, and its Binding is checked
     * against this.
     */
    private int privateGeneration;
    private boolean purchaseLoading;
    /**
     * Ticket for the purchase check in flight; incrementing it makes any earlier check's result be
     * ignored when it arrives.
     */
    private int actionRequest;
    /**
     * Counts full redraws in clearBody, so a purchase check can tell whether the card it updates
     * still belongs to the screen.
     */
    private int bodyVersion;
    /**
     * Purchase buttons of the current render. Each button's tag holds a Boolean saying whether it
     * may be enabled at all, so updatePurchaseButtons can restore that state after a check ends.
     */
    private final List<Button> purchaseButtons = new ArrayList<>();
    private AlertPreview alertPreview;
    private boolean authenticated;
    /**
     * Account hints parsed from the session. clearAccountHints puts back exactly these defaults,
     * which keep the institution tile pointing at the generic "institutions/" path.
     */
    private String preferredAudience = "guest";
    private String institutionName = "";
    private String institutionPath = "institutions/";
    private String managerPath = "";
    /**
     * Set together in applySession and cleared together in clearMyCourses; addMyCourses and
     * openMyCourse use the pair only while the binding still matches.
     */
    private MobileMyCourses myCourses;
    private MobileMyCourses.Binding myCoursesBinding;
    /**
     * Most recently created search field. renderHome puts it back if it has focus, so typing
     * survives a redraw.
     */
    private EditText searchField;
    public DiscoverController(Activity context, String site, Listener listener) {
        this.context = context; this.site = site; this.listener = listener;
        directoryClient = new MobileDirectoryClient(site);
        imageLoader = new HomeImageLoader(site);
        cache = context.getSharedPreferences("eclass_public_directory", Activity.MODE_PRIVATE);
        // Each cached JSON is parsed on its own. A parse that throws leaves its flag false, so
        // only that part falls back to the bundled asset.
        boolean parsedCache = false;
        try { categories = WebsiteDirectory.parse(cache.getString("directory", ""), site); parsedCache = true; } catch (Exception ignored) {}
        boolean parsedHomeCache = false;
        try { homeShelves = HomeCourseShelf.parse(cache.getString("home_feed", ""), site); parsedHomeCache = true; } catch (Exception ignored) {}
        // The asset is read only when at least one cached part failed to parse, and both parts can
        // be taken from the same asset JSON.
        if (!parsedCache || !parsedHomeCache) try (InputStream in = context.getAssets().open("website-navigation.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
            while ((read = in.read(buffer)) != -1) {
                // Caps the asset at 256 KiB (262,144 bytes). After 64 full 4,096-byte reads the
                // buffer holds exactly that much, and any further byte throws; the catch below
                // then leaves whatever was already parsed, or the empty lists.
                if (output.size() + read > 256 * 1024) throw new IOException();
                output.write(buffer, 0, read);
            }
            String bundled = output.toString(StandardCharsets.UTF_8.name());
            // Each bundled parse runs only for the part whose cache failed, so a good cached copy
            // is never replaced by bundled data.
            if (!parsedCache) try { categories = WebsiteDirectory.parse(bundled, site); } catch (Exception ignored) {}
            if (!parsedHomeCache) try { homeShelves = HomeCourseShelf.parse(bundled, site); } catch (Exception ignored) {}
        } catch (Exception ignored) {}
        // Data from the cache or the asset counts as unconfirmed; purchase buttons stay disabled
        // and prices hidden until a live load succeeds.
        homeFeedFresh = false;
        // The body column lives inside the ScrollView for the controller's whole lifetime; every
        // later render only changes body's children.
        view = new ScrollView(context); view.setFillViewport(true); view.setBackgroundColor(AppUi.BACKGROUND); body = column(); body.setPadding(dp(20),dp(22),dp(20),dp(26)); view.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    public View getView() { return view; }
    /**
     * Bumping privateGeneration and clearing My courses makes any private load already running
     * fail its Binding check on arrival. privateRefresh asks for a fresh private load.
     */
    public void showHome() { mode="home"; privateGeneration++; privateRefresh=true; clearMyCourses(); listener.onModeChanged(mode); renderHome(); view.smoothScrollTo(0,0); refreshData(false); }
    /**
     * Entering the directory resets the search text and the filter to "All".
     */
    public void showCategories() { mode="categories"; listener.onModeChanged(mode); query=""; group="All"; renderDirectory(); view.smoothScrollTo(0,0); refreshData(false); }
    public void showAccount() { mode="account"; listener.onModeChanged(mode); renderAccount(); view.smoothScrollTo(0,0); refreshData(false); }
    /**
     * Handles back only from a single category, returning to the directory; returns false
     * otherwise so the host handles back itself.
     */
    public boolean onBack() { if (mode.equals("category")) { mode="categories"; listener.onModeChanged(mode); renderDirectory(); return true; } return false; }
    /**
     * Redraws with the current data right away, then forces a load. Forcing skips the 60-second
     * wait, or, if a load is running, queues one more load after it.
     */
    public void refresh() { renderCurrent(); refreshData(true); }
    /**
     * "category" mode is not redrawn here. In "categories" only the rows are rebuilt, so the
     * search field and its focus stay in place.
     */
    private void renderCurrent() { if (mode.equals("home")) renderHome(); else if (mode.equals("account")) renderAccount(); else if (mode.equals("categories")) renderDirectoryRows(); }
    /**
     * Drops everything tied to the outgoing session: the new sessionVersion makes running loads
     * restart, cancelPurchaseAction invalidates purchase checks, and resetting lastRefresh makes
     * public data due again at once.
     */
    public void onSessionWillChange() { closeAlertPreview(); sessionVersion++; privateGeneration++; privateRefresh=true; clearMyCourses(); cancelPurchaseAction(); clearAccountHints(); lastRefresh=-60_000L; renderCurrent(); }
    public void onWebSessionChanged() { privateRefresh=true; refreshData(false); }
    /**
     * An explicit logout first clears all session state, then forces a reload; otherwise only a
     * private refresh is requested.
     */
    public void onWebSessionChanged(boolean explicitLogout) { if (explicitLogout) onSessionWillChange(); privateRefresh=true; refreshData(explicitLogout); }
    /**
     * Removing the callback before posting keeps repeated resumes from stacking several polls.
     */
    public void onResume() { resumed=true; privateGeneration++; privateRefresh=true; refreshData(false); main.removeCallbacks(poll); main.postDelayed(poll, 60_000L); }
    /**
     * Pausing invalidates private data and any purchase check. The home page is redrawn, so My
     * courses disappears while the screen is not active.
     */
    public void onPause() { closeAlertPreview(); resumed=false; privateGeneration++; privateRefresh=true; clearMyCourses(); cancelPurchaseAction(); main.removeCallbacks(poll); if (mode.equals("home")) renderHome(); }
    /**
     * After closed is set, every posted result returns early. The clients and the worker are shut
     * down, and all pending main-thread callbacks, including the poll, are removed.
     */
    public void close() { closeAlertPreview(); closed=true; sessionVersion++; privateGeneration++; clearMyCourses(); directoryClient.close(); imageLoader.close(); worker.shutdownNow(); main.removeCallbacksAndMessages(null); }
    private void clearMyCourses() { myCourses = null; myCoursesBinding = null; }
    private void clearAccountHints() { authenticated=false; preferredAudience="guest"; institutionName=""; institutionPath="institutions/"; managerPath=""; }
    /**
     * Loads public directory and home data, and private session data, on the worker thread, then
     * applies them on the main thread. Only one load runs at a time.
     */
    private void refreshData(boolean force) {
        if (closed) return;
        // While a load runs, a forced call is remembered and replayed when the load finishes; an
        // unforced call is simply dropped.
        if (loading) { if (force) refreshAgain=true; return; }
        // Public data is due when forced or when 60 seconds have passed. For example, with
        // lastRefresh at 100,000 ms and the clock at 150,000 ms, only 50,000 ms have passed, so it
        // is not due.
        boolean publicDue = force || SystemClock.elapsedRealtime()-lastRefresh >= 60_000L;
        // Private data loads only while the controller is resumed and the view is on screen. Any
        // of force, a pending private refresh or due public data triggers it.
        boolean privateDue = (force || privateRefresh || publicDue) && resumed && view.isShown();
        if (!publicDue && !privateDue) return;
        // Timestamps and flags are updated before the request, so a failing load still waits a
        // full interval. The session version and generation are copied, to be compared when the
        // results arrive.
        loading=true; if (publicDue) lastRefresh=SystemClock.elapsedRealtime(); if (privateDue) privateRefresh=false; final int version=sessionVersion; final int generation=privateGeneration; final boolean publicRequested=publicDue; final boolean privateRequested=privateDue;
        // Home shelves are parsed from the same body as the directory, whenever the download
        // succeeded, even if the directory parse failed. The Binding is created from the cookie
        // fingerprint before the session request: a failing session request leaves a Binding with
        // no session, while an earlier failure leaves no Binding.
        worker.execute(() -> { String raw=null; String session=null; List<WebsiteDirectory.Category> fresh=null; List<HomeCourseShelf> freshHome=null; if (publicRequested) try { raw=directoryClient.load(); fresh=WebsiteDirectory.parse(raw, site); } catch (Exception ignored) {} if (raw != null) try { freshHome=HomeCourseShelf.parse(raw, site); } catch (Exception ignored) {} MobileMyCourses.Binding binding=null; if (privateRequested) try { String fingerprint=cookieFingerprint(); binding=new MobileMyCourses.Binding(generation, fingerprint); session=directoryClient.loadSession(); } catch (Exception ignored) {} String loadedRaw=raw; String loadedSession=session; List<WebsiteDirectory.Category> loadedCategories=fresh; List<HomeCourseShelf> loadedHome=freshHome; MobileMyCourses.Binding loadedBinding=binding;
            main.post(() -> {
                if (closed) return;
                loading=false;
                // The session changed during the load. Every result is discarded and a forced
                // reload starts for the new session; refreshAgain is cleared because that reload
                // covers it.
                if (version != sessionVersion) { refreshAgain=false; refreshData(true); return; }
                // Each part is stored and cached only when it parsed, so a failed load keeps the
                // previous data and the previous cache.
                if (loadedCategories != null) { categories=loadedCategories; cache.edit().putString("directory", loadedRaw).apply(); }
                // Recomputed only when public data was requested: a public load whose home feed
                // failed turns prices and purchase buttons off again.
                if (publicRequested) homeFeedFresh=loadedHome != null;
                if (loadedHome != null) { homeShelves=loadedHome; cache.edit().putString("home_feed", loadedRaw).apply(); }
                if (privateRequested) {
                    // Private results are applied only when their Binding still matches the
                    // current generation and cookies, with the current visibility.
                    if (loadedBinding == null || !loadedBinding.matches(privateGeneration, cookieFingerprint(), resumed && view.isShown())) {
                        clearMyCourses();
                        // Results that are stale only because the screen is hidden are reloaded
                        // once it is visible again.
                        if (!resumed || !view.isShown()) privateRefresh=true;
                        // When the screen is visible and the generation is unchanged, a Binding
                        // that still fails to match, even with visibility passed as true, is
                        // treated as a session change, and all private state is reset.
                        if (loadedBinding != null && resumed && view.isShown() && !loadedBinding.matches(privateGeneration, cookieFingerprint(), true) && generation==privateGeneration) onSessionWillChange();
                        else if (loadedBinding == null) clearAccountHints();
                    } else if (loadedSession != null) applySession(loadedSession, loadedBinding);
                    else { clearMyCourses(); clearAccountHints(); }
                }
                // After redrawing, one more load starts if a forced call came in during this load
                // or private data is still due; it is forced only in the first case.
                renderCurrent(); boolean immediate=refreshAgain; refreshAgain=false; if (immediate || privateRefresh) refreshData(immediate);
            });
        });
    }

    /**
     * Reads both the account hints and My courses from the same session body. If the courses part
     * fails to parse, or its signed-in flag disagrees with the session's, all hints are reset and
     * no courses are kept.
     */
    private void applySession(String raw, MobileMyCourses.Binding binding) {
        // Cleared first, so a failed parse cannot leave courses from an earlier session next to
        // new hints.
        clearMyCourses();
        try {
            MobileAudienceSession session = MobileAudienceSession.parse(raw, site);
            authenticated = session.authenticated;
            preferredAudience = session.preferredAudience;
            institutionName = session.institutionName;
            institutionPath = session.institutionPath;
            managerPath = session.managerPath;
            try {
                MobileMyCourses courses = MobileMyCourses.parse(raw, site);
                if (courses.authenticated != authenticated) throw new IOException();
                myCourses = courses;
                myCoursesBinding = binding;
            } catch (Exception ignored) {
                clearAccountHints();
            }
        } catch (Exception ignored) {
            clearAccountHints();
        }
    }
    /**
     * setAccessibilityHeading exists only from API 28, hence the version check. The detail
     * paragraph is added only when it is non-empty.
     */
    private void heading(String title, String detail) { TextView h=AppUi.text(context,title,28,AppUi.INK); h.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); if (Build.VERSION.SDK_INT>=28) h.setAccessibilityHeading(true); body.addView(h); if (!detail.isEmpty()) { TextView p=AppUi.text(context,detail,14,AppUi.MUTED); p.setPadding(0,dp(7),0,dp(18)); body.addView(p); } }
    private void section(String title) { TextView t=AppUi.text(context,title,18,AppUi.INK); t.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); t.setPadding(0,dp(24),0,dp(12)); body.addView(t); }

    private void renderHome() {
        // A redraw while the search field has focus puts that same field back, so the text, cursor
        // and keyboard stay while the user types.
        EditText typing=searchField != null && searchField.hasFocus() ? searchField : null;
        // clearBody also detaches the reused search field from body, which is why it can be added
        // back below.
        clearBody();
        heading("Explore","");
        // The focused field goes back in as the same object with requestFocus, so its text, cursor
        // and keyboard survive; otherwise a fresh field is built from query.
        if (typing != null) { body.addView(typing); typing.requestFocus(); } else addDirectorySearch();
        LinearLayout tiles=new LinearLayout(context); tiles.setGravity(Gravity.TOP); body.addView(tiles,spaced());
        // Three tiles share the row's width equally. The institutions tile shows the learner's
        // institution name once the session supplies one, and otherwise a generic caption.
        audienceTile(tiles,"courses", "All courses", "Guests", () -> listener.onCatalog("","","")); audienceTile(tiles,"learning","My learning","Direct learners",() -> listener.onOpen("account/")); audienceTile(tiles,"institutions","Institutions", institutionName.isEmpty()?"School or work":institutionName, this::openInstitution);
        addMyCourses();
        // Without shelves, for example when neither the cache, the asset nor the network gave any,
        // a single catalogue button stands in for them.
        if (homeShelves.isEmpty()) { section("Discover courses"); body.addView(AppUi.actionButton(context,"Explore the course catalogue",() -> listener.onCatalog("","",""),true),spaced()); }
        else for (HomeCourseShelf shelf : homeShelves) addShelf(shelf);
        section("Explore subjects");
        // In home mode the directory rows render subjects inline, each with expandable parts.
        addDirectoryControls();
        section("More ways to learn");
        body.addView(row("books","Books","Browse the website collection",() -> listener.onOpen("books/"))); body.addView(row("institutions","Institution hubs","Find your organisation’s learner portal",() -> listener.onOpen("institutions/")));
    }

    /**
     * A zero width with weight 1 splits the row evenly between tiles. The caption is cut to one
     * ellipsized line so tiles keep equal height, and the tile's spoken label joins the title and
     * caption.
     */
    private void audienceTile(LinearLayout row,String icon,String title,String detail,Runnable action) { LinearLayout tile=AppUi.card(context); tile.setPadding(dp(9),dp(14),dp(9),dp(12)); tile.setGravity(Gravity.CENTER_HORIZONTAL); tile.addView(AppUi.imageIcon(context,icon,AppUi.BLUE,24)); TextView t=AppUi.text(context,title,12,AppUi.INK); t.setGravity(Gravity.CENTER); t.setPadding(0,dp(8),0,0); tile.addView(t); TextView caption=AppUi.text(context,detail,10,AppUi.MUTED); caption.setGravity(Gravity.CENTER); caption.setMaxLines(1); caption.setEllipsize(TextUtils.TruncateAt.END); tile.addView(caption,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); clickable(tile,title+". "+detail,action); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); lp.setMarginEnd(dp(5)); row.addView(tile,lp); }

    private void addShelf(HomeCourseShelf shelf) {
        section(shelf.title);
        HorizontalScrollView scroll=new HorizontalScrollView(context); scroll.setHorizontalScrollBarEnabled(false); scroll.setClipToPadding(false);
        LinearLayout row=new LinearLayout(context); row.setPadding(0,0,dp(8),dp(4)); scroll.addView(row,new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT)); body.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        for (HomeCourseShelf.Course course : shelf.courses) {
            // Each card is 226 dp wide, and its thumbnail is requested at the cover's exact size
            // of 226 by 127 dp.
            LinearLayout card=AppUi.card(context); card.setPadding(0,0,0,dp(12)); card.setClipToOutline(true); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(dp(226),WRAP_CONTENT); cp.setMarginEnd(dp(12)); row.addView(card,cp);
            // The placeholder icon sits under the thumbnail and shows until an image loads. The
            // thumbnail is registered so clearBody can cancel its load, and no load starts for an
            // empty URL.
            FrameLayout cover=new FrameLayout(context); cover.setBackgroundColor(0xffe8effa); card.addView(cover,new LinearLayout.LayoutParams(MATCH_PARENT,dp(127))); ImageView placeholder=AppUi.imageIcon(context,"courses",0xff94a3b8,32); cover.addView(placeholder,new FrameLayout.LayoutParams(dp(32),dp(32),Gravity.CENTER)); ImageView thumbnail=new ImageView(context); thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP); thumbnail.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); cover.addView(thumbnail,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); thumbnailViews.add(thumbnail); if (!course.thumbnailUrl.isEmpty()) imageLoader.load(thumbnail,course.thumbnailUrl,dp(226),dp(127));
            LinearLayout content=column(); content.setPadding(dp(12),dp(11),dp(12),0); card.addView(content); TextView title=AppUi.text(context,course.title,15,AppUi.INK); title.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); title.setMaxLines(2); title.setMinLines(2); title.setEllipsize(TextUtils.TruncateAt.END); content.addView(title);
            TextView instructor=AppUi.text(context,course.instructor,11,AppUi.MUTED); instructor.setSingleLine(true); instructor.setEllipsize(TextUtils.TruncateAt.END); instructor.setPadding(0,dp(5),0,0); content.addView(instructor);
            // Shown only when both numbers are present. For example, an average of 4.5 with 12
            // reviews renders "4.5 ★ · 12 reviews", and a count of exactly 1 uses the singular.
            if (course.ratingAverage != null && course.reviewCount != null) content.addView(AppUi.text(context,String.format(Locale.ROOT,"%.1f ★ · %d %s",course.ratingAverage,course.reviewCount,course.reviewCount.longValue() == 1L ? "review" : "reviews"),12,0xff925b16));
            // A price from cached or bundled data is never shown; it needs a live home feed.
            boolean showPrice=homeFeedFresh && !course.priceLabel.isEmpty(); if (showPrice) { TextView price=AppUi.text(context,course.priceLabel,14,AppUi.INK); price.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); price.setPadding(0,dp(9),0,0); content.addView(price); }
            // Tapping the card opens the alert preview for a course that is coming soon, and the
            // course page for any other kind.
            Runnable open=() -> { if (course.purchaseKind == HomeCourseShelf.PurchaseKind.UNAVAILABLE) showCourseAlert(course); else listener.onOpen(course.path); };
            // PURCHASE, ENROLL and UNAVAILABLE get their own labels; any other kind falls back to
            // "Purchase options".
            String actionText=course.purchaseKind == HomeCourseShelf.PurchaseKind.PURCHASE ? "Purchase" : course.purchaseKind == HomeCourseShelf.PurchaseKind.ENROLL ? "Enroll" : course.purchaseKind == HomeCourseShelf.PurchaseKind.UNAVAILABLE ? "Coming soon" : "Purchase options";
            // The button is enabled only for a live feed with a PURCHASE or ENROLL course and no
            // check running; the tag stores the first two conditions so updatePurchaseButtons can
            // restore them. The status line stays hidden until a check starts.
            TextView coursePurchaseStatus=AppUi.text(context,"",12,AppUi.MUTED); coursePurchaseStatus.setVisibility(View.GONE); Button action=AppUi.actionButton(context,actionText,() -> prepareCourseAction(course,coursePurchaseStatus),true); boolean purchasable=homeFeedFresh && (course.purchaseKind == HomeCourseShelf.PurchaseKind.PURCHASE || course.purchaseKind == HomeCourseShelf.PurchaseKind.ENROLL); action.setTag(purchasable); action.setEnabled(purchasable && !purchaseLoading); purchaseButtons.add(action); action.setContentDescription(actionText + ": " + course.title + (purchasable ? "" : ". Availability not confirmed")); action.setMinHeight(dp(48)); LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); ap.topMargin=dp(12); content.addView(action,ap); content.addView(coursePurchaseStatus); clickable(card,course.title+". "+course.instructor+(showPrice ? ". "+course.priceLabel : "")+(course.purchaseKind == HomeCourseShelf.PurchaseKind.UNAVAILABLE ? ". Coming soon. Open preview to manage an availability alert." : ""),open);
        }
    }


    /**
     * Draws the signed-in learner's course row on the home page, only when the session reports
     * sign-in and a non-empty course list, and the Binding still matches the current generation,
     * cookies and visibility; otherwise it adds nothing.
     */
    private void addMyCourses() {
        MobileMyCourses courses = myCourses;
        MobileMyCourses.Binding binding = myCoursesBinding;
        if (!authenticated || courses == null || !courses.authenticated || !courses.available || courses.items.isEmpty()
                || binding == null || !binding.matches(privateGeneration, cookieFingerprint(), !closed && resumed && view.isShown())) return;

        LinearLayout headerRow = new LinearLayout(context);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.setPadding(0, dp(22), 0, dp(8));
        TextView title = AppUi.text(context, "My courses", 18, AppUi.INK);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        headerRow.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // "See all" appears when the server's total exceeds the items sent; for example, a total
        // of 8 with 4 items. Either label opens the My courses section of the account page.
        Button all = AppUi.actionButton(context, courses.total > courses.items.size() ? "See all" : "My learning", () -> openMyCourse(binding, "account/#my-courses"));
        all.setMinHeight(dp(48));
        all.setContentDescription("Open all My courses in My learning");
        headerRow.addView(all);
        body.addView(headerRow);

        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(context);
        row.setPadding(0, 0, dp(8), dp(4));
        scroll.addView(row, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        body.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        for (MobileMyCourses.Course item : courses.items) {
            LinearLayout card = AppUi.card(context);
            card.setPadding(0, 0, 0, dp(12));
            card.setClipToOutline(true);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(226), WRAP_CONTENT);
            cp.setMarginEnd(dp(12));
            row.addView(card, cp);
            FrameLayout cover = new FrameLayout(context);
            cover.setBackgroundColor(0xffe8effa);
            card.addView(cover, new LinearLayout.LayoutParams(MATCH_PARENT, dp(127)));
            cover.addView(AppUi.imageIcon(context, "learning", 0xff94a3b8, 32), new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
            ImageView thumbnail = new ImageView(context);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            cover.addView(thumbnail, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            thumbnailViews.add(thumbnail);
            // Same size and cancellation handling as the home shelf thumbnails; an empty URL
            // leaves the placeholder icon visible.
            if (!item.thumbnailUrl.isEmpty()) imageLoader.load(thumbnail, item.thumbnailUrl, dp(226), dp(127));

            LinearLayout content = column();
            content.setPadding(dp(12), dp(11), dp(12), 0);
            card.addView(content);
            TextView courseTitle = AppUi.text(context, item.title, 15, AppUi.INK);
            courseTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            courseTitle.setMaxLines(3);
            courseTitle.setMinLines(2);
            courseTitle.setEllipsize(TextUtils.TruncateAt.END);
            content.addView(courseTitle);
            TextView label = AppUi.text(context, item.label, 11, AppUi.MUTED);
            label.setPadding(0, dp(5), 0, dp(8));
            content.addView(label);
            // Whole percentages print without decimals and others with one: progress 40.0 gives
            // "40%", and 37.5 gives "37.5%".
            String percent = String.format(Locale.ROOT, item.progress == Math.rint(item.progress) ? "%.0f%%" : "%.1f%%", item.progress);
            TextView status = AppUi.text(context, item.status + " · " + percent, 12, AppUi.MUTED);
            content.addView(status);
            ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // A maximum of 1000 keeps tenths of a percent: 37.5% becomes 375.
            progress.setMax(1000);
            progress.setProgress((int) Math.round(item.progress * 10));
            progress.setProgressTintList(ColorStateList.valueOf(AppUi.BLUE));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xffe2e8f0));
            progress.setContentDescription("Course progress: " + item.title + ", " + percent);
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(6));
            pp.topMargin = dp(8);
            content.addView(progress, pp);
            // Every link on this card, like the header button, goes through openMyCourse with the
            // Binding captured at render time.
            Button open = AppUi.actionButton(context, item.actionLabel, () -> openMyCourse(binding, item.actionPath), true);
            open.setMinHeight(dp(48));
            open.setContentDescription(item.actionLabel + ": " + item.title);
            LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            op.topMargin = dp(12);
            content.addView(open, op);
            clickable(card, item.title + ". " + item.status + ", " + percent + ". View course", () -> openMyCourse(binding, item.coursePath));
        }
    }

    /**
     * Opens a path from My courses only if the Binding is the very object currently stored and
     * still matches, with the home page visible. Otherwise the stale row is removed and a private
     * reload starts instead of following a link from old data.
     */
    private void openMyCourse(MobileMyCourses.Binding binding, String path) {
        if (binding != myCoursesBinding || !binding.matches(privateGeneration, cookieFingerprint(), !closed && resumed && view.isShown() && mode.equals("home"))) {
            clearMyCourses();
            privateRefresh = true;
            renderCurrent();
            refreshData(false);
            return;
        }
        listener.onOpen(path);
    }

    /**
     * Increments bodyVersion so pending purchase checks for the old cards are ignored, and cancels
     * image loads for thumbnails that are about to be removed.
     */
    private void clearBody() {
        bodyVersion++;
        for (ImageView view : thumbnailViews) imageLoader.cancel(view);
        thumbnailViews.clear();
        purchaseButtons.clear();
        body.removeAllViews();
    }

    /**
     * Only one preview exists at a time; an open preview is closed before the new one is shown.
     */
    private void showCourseAlert(HomeCourseShelf.Course course) {
        if (closed || !resumed || !view.isShown()) return;
        closeAlertPreview();
        alertPreview = new AlertPreview(course);
        alertPreview.show();
    }

    /**
     * The field is cleared before close runs. The dialog's dismiss listener then finds
     * alertPreview no longer pointing at this preview, and close itself returns early on the
     * second call.
     */
    private void closeAlertPreview() {
        if (alertPreview == null) return;
        AlertPreview open = alertPreview;
        alertPreview = null;
        open.close();
    }

    /**
     * Incrementing actionRequest makes the result of any running purchase check be dropped on
     * arrival. The buttons are re-enabled at once.
     */
    private void cancelPurchaseAction() {
        actionRequest++;
        purchaseLoading = false;
        updatePurchaseButtons();
    }
    private void updatePurchaseButtons() {
        for (Button button : purchaseButtons) {
            button.setEnabled(Boolean.TRUE.equals(button.getTag()) && !purchaseLoading);
        }
    }
    /**
     * Asks the server which purchase route applies to a course, then opens it. Only one check runs
     * at a time, and only on a visible, resumed home page backed by a live feed.
     */
    private void prepareCourseAction(HomeCourseShelf.Course course, TextView status) {
        if (closed || purchaseLoading || !resumed || !view.isShown() || !mode.equals("home") || !homeFeedFresh) return;
        String fingerprint = cookieFingerprint();
        // A null fingerprint (cookies too long, a control character, or a hashing failure) reports
        // an error without making any request.
        if (fingerprint == null) { status.setText("Purchase options could not be checked. Please try again."); status.setVisibility(View.VISIBLE); return; }
        // The ticket, session version and render number are captured so the result can be matched
        // to this exact card and session later.
        int request = ++actionRequest;
        int version = sessionVersion;
        int render = bodyVersion;
        purchaseLoading = true;
        updatePurchaseButtons();
        status.setText("Checking purchase options…");
        status.setVisibility(View.VISIBLE);
        worker.execute(() -> {
            HomeCourseShelf.CourseAction checked = null;
            try {
                // Cookies are checked again on the worker thread; if they changed since the tap,
                // no request is made and the result stays null.
                if (fingerprint.equals(cookieFingerprint())) {
                    checked = HomeCourseShelf.parseAction(directoryClient.loadCourseAction(course.courseId), course.courseId, site);
                }
            } catch (Exception ignored) {
                // Leave this null if the web session, parser, or network failed.
            }
            HomeCourseShelf.CourseAction result = checked;
            main.post(() -> {
                // A superseded or cancelled check exits without touching purchaseLoading, which by
                // then belongs to the newer owner.
                if (closed || request != actionRequest) return;
                purchaseLoading = false;
                updatePurchaseButtons();
                // Buttons are re-enabled in every case, but the result is applied only when the
                // session, the render, the visible home page and the cookies are all the same as
                // when the tap happened.
                if (version != sessionVersion || render != bodyVersion || !resumed || !view.isShown() || !mode.equals("home") || !fingerprint.equals(cookieFingerprint())) return;
                if (result == null) {
                    status.setText("Purchase options could not be checked. Please try again.");
                    return;
                }
                // An unavailable result shows its own label in the card's status line instead of
                // opening anything.
                if (!result.isAvailable()) {
                    status.setText(result.label);
                    return;
                }
                status.setVisibility(View.GONE);
                listener.onOpen(result.relativeRoute);
            });
        });
    }
    private String cookieFingerprint() { return cookieFingerprint(site); }
    /**
     * Returns the SHA-256 of the site's cookie string as 64 hex characters (32 bytes, two
     * characters each). Missing cookies are hashed as an empty string. A string over 16,384
     * characters, any control character, or any exception gives null, which callers treat as
     * unusable.
     */
    static String cookieFingerprint(String site) {
        try {
            String cookies = CookieManager.getInstance().getCookie(site);
            if (cookies == null) cookies = "";
            if (cookies.length() > 16_384) return null;
            for (int index = 0; index < cookies.length(); index++) {
                if (Character.isISOControl(cookies.charAt(index))) return null;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] source = cookies.getBytes(StandardCharsets.UTF_8);
            StringBuilder output = new StringBuilder(64);
            // Masking with 0xff turns the signed byte into 0 to 255, so a byte of -1 prints as
            // "ff" rather than as a negative number.
            for (byte value : digest.digest(source)) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return output.toString();
        } catch (Exception ignored) { return null; }
    }

    private void openInstitution() { listener.onOpen(institutionPath); }

    private void addTiles(List<WebsiteDirectory.Category> values) {
        for (int index=0; index<values.size(); index+=2) { LinearLayout row=new LinearLayout(context); row.setGravity(Gravity.TOP); body.addView(row,spaced()); for (int i=index; i<Math.min(index+2,values.size()); i++) { WebsiteDirectory.Category category=values.get(i); LinearLayout tile=AppUi.card(context); tile.setMinimumHeight(dp(118)); tile.addView(AppUi.imageIcon(context,categoryIcon(category.slug),AppUi.BLUE,25)); TextView name=AppUi.text(context,category.name,15,AppUi.INK); name.setPadding(0,dp(12),0,0); tile.addView(name); clickable(tile,category.name,() -> openCategory(category)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); if (i==index) lp.setMarginEnd(dp(8)); row.addView(tile,lp); } if (index+1==values.size()) row.addView(new View(context),new LinearLayout.LayoutParams(0,1,1)); }
    }

    /**
     * Full directory page: the search field, a short instruction, then the filter chips and the
     * rows.
     */
    private void renderDirectory() {
        clearBody();
        heading("Explore","");
        addDirectorySearch();
        TextView instructions=AppUi.text(context,"Find a subject, qualification or course.",14,AppUi.MUTED); instructions.setPadding(0,dp(7),0,dp(18)); body.addView(instructions);
        addDirectoryControls();
    }

    /**
     * Search input is limited to 120 characters. The keyboard's search action opens the catalogue
     * with the trimmed text. Each edit updates query and rebuilds only directoryRows, never the
     * field itself, so focus and the keyboard stay.
     */
    private void addDirectorySearch() {
        EditText search=new EditText(context); search.setSingleLine(true); search.setTextSize(16); search.setTextColor(AppUi.INK); search.setHintTextColor(AppUi.MUTED); search.setHint("Search courses or categories"); search.setContentDescription("Search courses or categories"); search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)}); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.setInputType(InputType.TYPE_CLASS_TEXT); search.setPadding(dp(16),dp(12),dp(16),dp(12)); search.setBackground(AppUi.rounded(context,Color.WHITE,14)); search.setText(query); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(54)); lp.topMargin=dp(10); body.addView(search,lp); search.setOnEditorActionListener((v,action,event) -> { if (action==EditorInfo.IME_ACTION_SEARCH) { listener.onCatalog(search.getText().toString().trim(),"",""); return true; } return false; }); search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int start,int count,int after) {} public void onTextChanged(CharSequence s,int start,int before,int count) { query=s.toString(); renderDirectoryRows(); } public void afterTextChanged(Editable s) {} });
        searchField=search;
    }

    /**
     * Filter chips; the selected one is drawn highlighted. Choosing a chip redraws the whole page
     * for the current mode, then a fresh rows column is created and filled.
     */
    private void addDirectoryControls() {
        LinearLayout controls=new LinearLayout(context); body.addView(controls,spaced()); for (String value : Arrays.asList("All","Exams","Business","Tech")) { Button button=AppUi.actionButton(context,value,() -> { group=value; if (mode.equals("home")) renderHome(); else renderDirectory(); },value.equals(group)); button.setTextSize(12); button.setPadding(dp(5),dp(8),dp(5),dp(8)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(48),1); lp.setMarginEnd(dp(4)); controls.addView(button,lp); }
        directoryRows=column(); body.addView(directoryRows); renderDirectoryRows();
    }

    /**
     * Matching is a lowercase substring test under Locale.ROOT. A row that searches the catalogue
     * for the typed text comes first. Home mode shows expandable subjects and the directory shows
     * rows that open a category. A hint appears when nothing matched, and the directory also gets
     * a button to browse everything.
     */
    private void renderDirectoryRows() {
        if (directoryRows == null) return; directoryRows.removeAllViews(); String search=query.trim().toLowerCase(Locale.ROOT); int shown=0; if (!search.isEmpty()) directoryRows.addView(row("search","Search courses for “"+query.trim()+"”","Search the course catalogue",() -> listener.onCatalog(query.trim(),"","")));
        for (WebsiteDirectory.Category category : categories) if (inGroup(category.slug) && matches(category,search)) { shown++; directoryRows.addView(mode.equals("home") ? inlineCategory(category,search) : row(categoryIcon(category.slug),category.name,category.children.isEmpty() ? "Browse courses" : category.children.size()+" parts or modules",() -> openCategory(category))); }
        if (shown==0) directoryRows.addView(AppUi.text(context,search.isEmpty() ? "Open the course catalogue to browse current subjects." : "No category matches. Try searching the course catalogue.",14,AppUi.MUTED));
        if (!mode.equals("home")) directoryRows.addView(AppUi.actionButton(context,"Browse all courses",() -> listener.onCatalog("","","")),spaced());
    }

    /**
     * A subject without parts links straight to the catalogue. While a search is active, every
     * subject is expanded so the matching parts are visible; otherwise the saved expansion state
     * applies.
     */
    private View inlineCategory(WebsiteDirectory.Category category,String search) {
        if (category.children.isEmpty()) return row(categoryIcon(category.slug),category.name,"Browse courses",() -> listener.onCatalog("",category.slug,category.name));
        // The chevron is the last child that row adds, rotated 90 degrees when open. The header's
        // own action does nothing because the next clickable call replaces it.
        LinearLayout wrap=column(); LinearLayout children=column(); boolean expanded=!search.isEmpty() || expandedSubjects.contains(category.slug); LinearLayout header=row(categoryIcon(category.slug),category.name,category.children.size()+" parts or modules",() -> {}); ImageView chevron=(ImageView)header.getChildAt(header.getChildCount()-1); children.setPadding(dp(16),0,0,0); children.setVisibility(expanded ? View.VISIBLE : View.GONE); chevron.setRotation(expanded ? 90 : 0);
        // Toggling flips visibility and the chevron, records the choice in expandedSubjects so
        // redraws keep it, and updates the spoken Expanded or Collapsed state.
        clickable(header,category.name+". "+(expanded ? "Expanded" : "Collapsed")+". "+category.children.size()+" parts or modules",() -> { boolean next=children.getVisibility() != View.VISIBLE; children.setVisibility(next ? View.VISIBLE : View.GONE); chevron.setRotation(next ? 90 : 0); if (next) expandedSubjects.add(category.slug); else expandedSubjects.remove(category.slug); header.setContentDescription(category.name+". "+(next ? "Expanded" : "Collapsed")+". "+category.children.size()+" parts or modules"); });
        children.addView(AppUi.actionButton(context,"View all "+category.name+" courses",() -> listener.onCatalog("",category.slug,category.name)),spaced());
        for (WebsiteDirectory.Category child : category.children) children.addView(row("courses",child.name,"Browse courses",() -> listener.onCatalog("",child.slug,child.name)));
        wrap.addView(header); wrap.addView(children); return wrap;
    }

    /**
     * "All" keeps every slug; each other chip keeps only the slugs in its set, so any unlisted
     * slug appears only under "All".
     */
    private boolean inGroup(String slug) { return group.equals("All") || (group.equals("Exams") && EXAMS.contains(slug)) || (group.equals("Business") && BUSINESS.contains(slug)) || (group.equals("Tech") && TECH.contains(slug)); }
    /**
     * A subject matches when its name or any part's name contains the search, ignoring case. For
     * example, "acc" keeps a subject whose part is named "Accounting".
     */
    private boolean matches(WebsiteDirectory.Category category,String search) { if (search.isEmpty() || category.name.toLowerCase(Locale.ROOT).contains(search)) return true; for (WebsiteDirectory.Category child : category.children) if (child.name.toLowerCase(Locale.ROOT).contains(search)) return true; return false; }

    /**
     * A subject with no parts goes straight to the catalogue. Otherwise the screen switches to
     * "category" mode, listing an all-courses button and one row per part; the back button does
     * what onBack does.
     */
    private void openCategory(WebsiteDirectory.Category category) {
        if (category.children.isEmpty()) { listener.onCatalog("",category.slug,category.name); return; }
        mode="category"; listener.onModeChanged(mode); clearBody();
        body.addView(AppUi.iconButton(context,"back","Back to categories",() -> { mode="categories"; listener.onModeChanged(mode); renderDirectory(); }));
        heading(category.name,"Choose your part or module.");
        body.addView(AppUi.actionButton(context,"View all "+category.name+" courses",() -> listener.onCatalog("",category.slug,category.name),true),spaced());
        for (WebsiteDirectory.Category child : category.children) body.addView(row("courses",child.name,"Browse courses",() -> listener.onCatalog("",child.slug,child.name)));
        view.smoothScrollTo(0,0);
    }

    /**
     * Dialog for a course that is coming soon, where the learner checks, saves or removes an
     * availability alert. It fixes the cookie fingerprint and session version when it is created,
     * and stops working once either changes.
     */
    private final class AlertPreview {
        final HomeCourseShelf.Course course;
        final String fingerprint;
        final int version;
        final MobileDirectoryClient client;
        final TextView availability;
        final TextView help;
        final TextView status;
        final Button action;
        final Button privacy;
        final AlertDialog dialog;
        /**
         * state is the last alert state the server confirmed, null until the first successful
         * load. busy covers a request in flight, and ended is set once by close.
         */
        CourseAlert state;
        boolean busy;
        boolean ended;

        AlertPreview(HomeCourseShelf.Course course) {
            this.course = course;
            this.fingerprint = cookieFingerprint();
            this.version = sessionVersion;
            // A separate client, so closing the preview stops its own requests without closing the
            // shared directory client.
            this.client = new MobileDirectoryClient(site, "EclassKenya/1.3.10-preview");
            LinearLayout content = column();
            content.setPadding(dp(22), dp(8), dp(22), dp(12));
            availability = AppUi.text(context, "Coming soon", 17, AppUi.INK);
            availability.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            content.addView(availability);
            help = AppUi.text(context, "Checking your current availability alert…", 14, AppUi.MUTED);
            help.setPadding(0, dp(12), 0, dp(12));
            content.addView(help);
            status = AppUi.text(context, "", 13, AppUi.MUTED);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            content.addView(status);
            action = AppUi.actionButton(context, "Checking alert…", this::act, true);
            content.addView(action, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // The route is read before the preview closes, then opened through the host.
            privacy = AppUi.actionButton(context, "Privacy policy", () -> {
                if (state == null || state.privacyPath.isEmpty()) return;
                String route = state.privacyPath;
                closeAlertPreview();
                listener.onOpen(route);
            });
            privacy.setVisibility(View.GONE);
            content.addView(privacy, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            dialog = new AlertDialog.Builder(context)
                    .setTitle(course.title)
                    .setView(content)
                    .setNegativeButton("Close", null)
                    .create();
            // Any dismissal (the Close button, back, or a tap outside) closes the client and
            // clears the field if it still points at this preview.
            dialog.setOnDismissListener(done -> {
                close();
                if (alertPreview == this) alertPreview = null;
            });
        }

        /**
         * Showing the dialog starts a read-only load of the current alert state.
         */
        void show() {
            dialog.show();
            request(false);
        }

        /**
         * Usable only while not ended, the controller is open, resumed and visible, the session
         * version is unchanged and the cookies still match the fingerprint taken at creation; a
         * null fingerprint at creation means never usable.
         */
        boolean valid() {
            return !ended && !closed && resumed && view.isShown() && version == sessionVersion
                    && fingerprint != null && fingerprint.equals(cookieFingerprint());
        }

        /**
         * Idempotent: the ended flag lets close run its body once, whether it is reached from
         * dismissal or from a stale result.
         */
        void close() {
            if (ended) return;
            ended = true;
            client.close();
            if (dialog.isShowing()) dialog.dismiss();
        }

        /**
         * A stale preview closes. While busy, taps are ignored. Without a confirmed state, the
         * load is retried. An available course without an alert opens the course page; a
         * signed-out learner goes to the login path; otherwise the alert is toggled.
         */
        void act() {
            if (!valid()) { closeAlertPreview(); return; }
            if (busy) return;
            if (state == null) { request(false); return; }
            if (state.available && !state.subscribed) {
                closeAlertPreview();
                listener.onOpen(course.path);
            } else if (!state.signedIn) {
                String route = state.loginPath;
                closeAlertPreview();
                listener.onOpen(route);
            } else {
                request(true);
            }
        }

        /**
         * The spoken label for a saved alert explains that selecting it again removes the alert;
         * other states read the button text.
         */
        void render() {
            availability.setText(state != null && state.available ? "Course available" : "Coming soon");
            if (state != null) help.setText(state.help());
            action.setEnabled(!busy);
            action.setText(busy
                    ? (state == null ? "Checking alert…" : "Saving alert…")
                    : (state == null ? "Try again" : state.actionLabel()));
            action.setContentDescription(state != null && state.subscribed
                    ? "Bookmarked. Select Bookmarked again to remove this alert."
                    : action.getText());
            privacy.setVisibility(state != null && !state.privacyPath.isEmpty() ? View.VISIBLE : View.GONE);
        }

        /**
         * A toggle needs a confirmed signed-in state. It sends "cancel" when subscribed and
         * "subscribe" otherwise, with the nonce from that same confirmed state, so the change
         * follows what the learner saw.
         */
        void request(boolean mutate) {
            if (!valid()) { closeAlertPreview(); return; }
            CourseAlert before = state;
            if (mutate && (before == null || !before.signedIn)) return;
            busy = true;
            status.setText("");
            render();
            worker.execute(() -> {
                CourseAlert result = null;
                try {
                    if (fingerprint.equals(cookieFingerprint())) {
                        result = mutate
                                ? CourseAlert.parseChange(client.changeCourseAlert(course.courseId, before.subscribed ? "cancel" : "subscribe", before.nonce), course.courseId, site)
                                : CourseAlert.parse(client.loadCourseAlert(course.courseId), course.courseId, site);
                    }
                } catch (Exception ignored) {
                    // Preserve the last confirmed state; the parser/network may fail independently.
                }
                CourseAlert checked = result;
                main.post(() -> {
                    // The preview went stale while the request ran, so it closes instead of
                    // showing the result.
                    if (!valid()) {
                        close();
                        if (alertPreview == this) alertPreview = null;
                        return;
                    }
                    busy = false;
                    // A failed request keeps the last confirmed state. The help text is replaced
                    // only when nothing has been confirmed yet.
                    if (checked != null) {
                        state = checked;
                        status.setText("");
                    } else {
                        status.setText("Your course alert could not be confirmed. Please try again.");
                        if (state == null) help.setText("Reconnect to check your saved alert. Nothing has been confirmed in this preview.");
                    }
                    render();
                });
            });
        }
    }
    /**
     * Institution and management rows appear only once the session has supplied their name or
     * path.
     */
    private void renderAccount() {
        clearBody();
        heading("Account","Manage your learning and preferences.");
        body.addView(row("account","My account","Sign in or manage your profile",() -> listener.onOpen("account/"))); body.addView(row("check","Certificates","View your course certificates",() -> listener.onOpen("account/#certificates")));
        if (!institutionName.isEmpty()) body.addView(row("institutions",institutionName,"Your institutional learning space",this::openInstitution));
        if (!managerPath.isEmpty()) body.addView(row("account","Management workspace","Manage courses or your institution",() -> listener.onOpen(managerPath)));
        section("Website services"); body.addView(row("books","Books","Browse learning resources",() -> listener.onOpen("books/"))); body.addView(row("categories","Subscription bundles","Explore website learning plans",() -> listener.onOpen("bundles/"))); body.addView(row("institutions","Institutions","Find a branded learning hub",() -> listener.onOpen("institutions/")));
        section("Information"); body.addView(row("lock","Privacy policy","How eClass handles your information",() -> listener.onOpen("privacy-policy/"))); TextView version=AppUi.text(context,"eClass Kenya · 1.3.10-preview",12,AppUi.MUTED); version.setPadding(0,dp(22),0,0); body.addView(version);
    }

    /**
     * A horizontal card with an icon, a title with an optional detail line, and a chevron added
     * last; inlineCategory relies on that order to find the chevron.
     */
    private LinearLayout row(String icon,String title,String detail,Runnable action) { LinearLayout item=AppUi.card(context); item.setOrientation(LinearLayout.HORIZONTAL); item.setGravity(Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams lp=spaced(); lp.topMargin=dp(9); item.setLayoutParams(lp); item.addView(AppUi.imageIcon(context,icon,AppUi.BLUE,24)); LinearLayout text=column(); text.setPadding(dp(14),0,dp(8),0); text.addView(AppUi.text(context,title,16,AppUi.INK)); if (!detail.isEmpty()) { TextView d=AppUi.text(context,detail,12,AppUi.MUTED); d.setPadding(0,dp(3),0,0); text.addView(d); } item.addView(text,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); item.addView(AppUi.imageIcon(context,"chevron-right",AppUi.MUTED,18)); clickable(item,title+". "+detail,action); return item; }
    /**
     * Makes any view focusable and tappable with one spoken label, and reports it to accessibility
     * services as a Button so it is announced as actionable.
     */
    private void clickable(View view,String description,Runnable action) { view.setFocusable(true); view.setClickable(true); view.setContentDescription(description); view.setOnClickListener(ignored -> action.run()); view.setAccessibilityDelegate(new View.AccessibilityDelegate() { @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName(Button.class.getName()); } }); }
    /**
     * Checks the sets in the order EXAMS, TECH, BUSINESS; any other slug gets the generic courses
     * icon.
     */
    private String categoryIcon(String slug) { return EXAMS.contains(slug)?"learning":TECH.contains(slug)?"categories":BUSINESS.contains(slug)?"institutions":"courses"; }
    private LinearLayout column() { LinearLayout value=new LinearLayout(context); value.setOrientation(LinearLayout.VERTICAL); return value; }
    private LinearLayout.LayoutParams spaced() { LinearLayout.LayoutParams value=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); value.topMargin=dp(10); return value; }
    private int dp(int value) { return AppUi.dp(context,value); }

    /** Reads the category menu from the rendered website page and caches it. */
    public void readWebsiteDirectory(WebView webView) {
        // The script reads the rendered category menu: at most 200 top-level items, each with at
        // most 100 direct child items. It keeps only links whose path is
        // /courses/category/<slug>/, and returns that list as a JSON string, or null when the menu
        // is absent.
        String js = "(function(){var roots=document.querySelectorAll('.ec-category-menu__list > li');if(!roots.length)return null;function item(li){var a=li.querySelector(':scope > a');if(!a)return null;var u=new URL(a.href);var m=u.pathname.match(/\\/courses\\/category\\/([a-z0-9_-]+)\\/$/);if(!m)return null;return {name:a.textContent.trim(),slug:m[1],path:'courses/category/'+m[1]+'/',children:[]};}var rows=[];Array.prototype.slice.call(roots,0,200).forEach(function(li){var r=item(li);if(!r)return;Array.prototype.slice.call(li.querySelectorAll(':scope > ul > li'),0,100).forEach(function(child){var c=item(child);if(c)r.children.push(c);});rows.push(r);});return JSON.stringify({version:1,categories:rows});})()";
        webView.evaluateJavascript(js, encoded -> {
            try {
                // evaluateJavascript hands back the result JSON-encoded, so a returned string
                // arrives as a quoted literal and is decoded once here; a null result decodes to
                // something that is not a String and is ignored.
                Object value = new JSONTokener(encoded).nextValue();
                if (!(value instanceof String)) return;
                String raw = (String) value;
                List<WebsiteDirectory.Category> parsed = WebsiteDirectory.parse(raw, site);
                // An empty list is ignored, so a page without the menu cannot wipe out the
                // existing categories.
                if (parsed.isEmpty()) return;
                categories = parsed;
                // Saved under the same key the constructor reads; the new categories show on the
                // next render.
                cache.edit().putString("directory", raw).apply();
            } catch (Exception ignored) {
                // The bundled or previously cached website navigation remains usable.
            }
        });
    }
}
