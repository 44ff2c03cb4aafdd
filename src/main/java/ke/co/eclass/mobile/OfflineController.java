/*
 * Builds and runs the My Learning screen, which has two tabs. The online tab lists the user's
 * enrolled courses, loaded through MobileDirectoryClient and tied to a hash of the site's cookies.
 * The saved tab merges the backend course catalog with offline copies kept in OfflineVault. View
 * state is owned by the main thread, while network and vault work runs on two single-thread
 * executors whose results come back through ui(). A generation counter, bumped on session change
 * and on close, is captured by each background task and checked before every vault write or UI
 * update, so stale work is dropped. sessionMutex makes that check and the following vault write
 * atomic against a session change.
 */
package ke.co.eclass.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owners must call close() to stop both executors, close the clients and the vault, and drop
 * queued main-thread work.
 */
public final class OfflineController implements AutoCloseable {
    /**
     * onOpenOnline and onSignInRequested are only invoked from click handlers or ui() posts, so
     * they always arrive on the main thread.
     */
    public interface Listener {
        void onOpenOnline(String routeUrl);
        void onSignInRequested();
        void onStatus(String message);
    }

    private static final int MUTED = 0xff64748b;
    private final Listener listener;
    /**
     * The activity is held weakly so a destroyed screen is not kept alive by queued work; every
     * builder re-reads it and returns early once it is cleared.
     */
    private final WeakReference<Activity> activity;
    /**
     * The application context outlives the activity and backs preferences, connectivity checks,
     * StatFs and dp conversion.
     */
    private final Context context;
    private final String siteUrl;
    private final OfflineVault vault;
    private final OfflineBackendClient backend;
    /**
     * Every ui() post goes through this handler, so close() can discard all pending UI work with
     * one removeCallbacksAndMessages call.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs vault reads, saved-library refreshes, saves, removals and storage stats
     * one at a time in submission order. For example, a readCached queued behind a save sees that
     * save's result.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The online course list uses its own thread so it is not stuck behind a long save on worker.
     */
    private final ExecutorService onlineWorker = Executors.newSingleThreadExecutor();
    private final OnlineLearningState onlineState = new OnlineLearningState();
    /**
     * The predicate passed to vault.save polls this flag. The cancel button, onSessionWillChange
     * and close set it, and prepare clears it at the start of each save.
     */
    private final AtomicBoolean cancelSave = new AtomicBoolean();
    /**
     * Held around every generation check that is followed by a vault write, and around the
     * generation bump in onSessionWillChange. A session change therefore cannot slip in between a
     * task's check and its write.
     */
    private final Object sessionMutex = new Object();
    private final List<Saved> saved = new ArrayList<>();
    private final List<OfflineModels.Course> courses = new ArrayList<>();
    /**
     * Time of the last posted save-progress update, written from the save callback and used to
     * throttle posts to one per 250 ms.
     */
    private volatile long lastProgress;
    /**
     * Epoch of the current session; tasks capture it at start and abandon their results when it
     * has moved on.
     */
    private volatile int generation;
    /**
     * Volatile because the settings switch writes it on the main thread while the save cancel
     * predicate reads it on worker.
     */
    private volatile boolean wifiOnly;
    private volatile boolean closed;
    /**
     * loading marks a saved-library refresh in flight and saving marks a prepare in flight; each
     * blocks starting the other.
     */
    private boolean loading;
    private boolean saving;
    /**
     * While true, every saved copy is treated as unusable and saving is disabled. Worker code also
     * sets it under sessionMutex when an auth failure occurs.
     */
    private boolean sessionLocked;
    private boolean signInRequired;
    private boolean resumed;
    private boolean onlineVisible;
    /**
     * Starts 60 s in the past so the first throttle test passes even right after boot: at
     * elapsedRealtime 5,000, 5,000 − (−60,000) = 65,000 ≥ 60,000.
     */
    private long lastRefresh = -60_000L;
    private String status = "";
    /**
     * False shows the online course list and true shows the saved library; the two tabs share the
     * cards container.
     */
    private boolean savedOnly;

    private final SharedPreferences options;
    private final FrameLayout view;
    private final LinearLayout body;
    private final LinearLayout cards;
    private final ImageButton refreshButton;
    private final Button allFilter;
    private final Button savedFilter;
    private final Button onlineButton;
    private final TextView statusView;
    private final ProgressBar progress;
    private final Button cancelButton;

    /**
     * Pairs a manifest with the vault's usability verdict as of the last readCached.
     */
    private static final class Saved {
        final OfflineModels.Manifest manifest;
        final boolean usable;

        Saved(OfflineModels.Manifest manifest, boolean usable) {
            this.manifest = manifest;
            this.usable = usable;
        }
    }

    /**
     * One saved-tab card. course comes from the backend catalog and is null when the course is
     * known only from saved copies.
     */
    private static final class Entry {
        long id;
        String title;
        OfflineModels.Course course;
        final List<Saved> copies = new ArrayList<>();
    }

    /**
     * Null or empty section titles are shown as "Lessons".
     */
    private static final class SectionItem {
        final long id;
        final String title;
        final List<LessonItem> lessons = new ArrayList<>();

        SectionItem(long id, String title) {
            this.id = id;
            this.title = title == null || title.isEmpty() ? "Lessons" : title;
        }
    }

    /**
     * allowed means the lesson may be saved offline; reason is optional text explaining
     * online-only content.
     */
    private static final class LessonItem {
        final long id;
        final String title;
        final boolean completed;
        final boolean allowed;
        final String reason;

        LessonItem(long id, String title, boolean completed, boolean allowed, String reason) {
            this.id = id;
            this.title = title;
            this.completed = completed;
            this.allowed = allowed;
            this.reason = reason;
        }
    }

    /**
     * The lesson sheet currently shown, kept so a new sheet, a session change or close can dismiss
     * it.
     */
    private AlertDialog courseDialog;

    /**
     * Must run on the main thread because it builds the whole view tree eagerly. When the vault
     * cannot be opened, vault stays null, an explanatory status is shown, and every vault path
     * checks for null.
     */
    public OfflineController(Activity activity, String siteUrl, String sessionUserAgent, Listener listener) {
        this.activity = new WeakReference<>(activity);
        this.context = activity.getApplicationContext();
        this.siteUrl = siteUrl;
        this.listener = listener;
        this.options = context.getSharedPreferences("eclass_offline_options", Context.MODE_PRIVATE);
        this.wifiOnly = options.getBoolean("wifi_only", true);
        this.backend = new OfflineBackendClient(siteUrl, sessionUserAgent);
        // The directory client falls back to a fixed agent string when none is given, while the
        // backend client receives the value unchanged.
        this.onlineClient = new MobileDirectoryClient(siteUrl, sessionUserAgent == null
                ? "EclassKenya/1.3.10-preview"
                : sessionUserAgent);
        OfflineVault openedVault = null;
        try {
            openedVault = new OfflineVault(context, siteUrl);
            backend.setDeviceId(openedVault.getDeviceId());
        } catch (IOException ignored) {
            // openedVault is non-null here only when the vault opened but getDeviceId threw, so
            // that half-opened vault is closed before being dropped.
            if (openedVault != null) {
                openedVault.close();
                openedVault = null;
            }
            status = "Private offline storage is unavailable. My Learning online is still available.";
        }
        vault = openedVault;
        // Hiding this view or its window starts or stops the online list through
        // syncOnlineVisibility.
        view = new FrameLayout(activity) {
            @Override
            protected void onVisibilityChanged(View changedView, int visibility) {
                super.onVisibilityChanged(changedView, visibility);
                syncOnlineVisibility();
            }

            @Override
            protected void onWindowVisibilityChanged(int visibility) {
                super.onWindowVisibilityChanged(visibility);
                syncOnlineVisibility();
            }
        };
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View ignored) { syncOnlineVisibility(); }

            @Override
            public void onViewDetachedFromWindow(View ignored) { invalidateOnlineCourses(); }
        });
        view.setBackgroundColor(AppUi.BACKGROUND);
        final ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        // The 56 dp top padding reserves room for the tab row, which floats over the scroll; the
        // layout listener below later sets the real height.
        scroll.setPadding(0, dp(56), 0, 0);
        scroll.setClipToPadding(true);
        view.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        body = column(activity);
        body.setPadding(dp(20), dp(20), dp(20), dp(28));
        scroll.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        final LinearLayout titleRow = row(activity);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        final TextView title = text(activity, "My Learning", 27, AppUi.INK);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // On the saved tab this forces a manual backend refresh that bypasses the 60 s throttle;
        // on the online tab it reloads the course list.
        refreshButton = AppUi.iconButton(activity, "refresh", "Refresh learning library", () -> {
            if (savedOnly) refreshOnline(true);
            else refreshOnlineCourses();
        });
        titleRow.addView(refreshButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        titleRow.addView(AppUi.iconButton(activity, "settings", "Offline settings", this::showOptions),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        body.addView(titleRow);

        final LinearLayout segmentRow = row(activity);
        segmentRow.setGravity(Gravity.CENTER);
        segmentRow.setPadding(0, dp(4), 0, dp(4));
        segmentRow.setBackgroundColor(Color.TRANSPARENT);
        allFilter = button(activity, "All courses", () -> showLibrary(false));
        savedFilter = button(activity, "Saved", () -> showLibrary(true));
        final Button[] segments = new Button[]{allFilter, savedFilter};
        for (Button segment : segments) {
            segment.setPadding(dp(14), dp(10), dp(14), dp(10));
            segment.setMinWidth(dp(48));
            segment.setMinimumWidth(dp(48));
            segmentRow.addView(segment, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        }
        // Uses the display width until the first layout; the view's layout listener then re-runs
        // this with the actual width.
        constrainFilters(activity.getResources().getDisplayMetrics().widthPixels);
        final FrameLayout.LayoutParams segmentParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        segmentParams.setMargins(dp(20), 0, dp(20), 0);
        // The tab row is added to the outer frame rather than to body, so it stays pinned while
        // the content scrolls.
        view.addView(segmentRow, segmentParams);
        segmentRow.addOnLayoutChangeListener((panel, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Keeps the scroll's top padding equal to the tab row's height, with 56 dp as the
            // minimum. If the row wraps to 70 dp, the padding becomes 70 dp so the first card is
            // not hidden under it. The inequality check avoids triggering a relayout every pass.
            final int topInset = Math.max(dp(56), bottom - top);
            if (scroll.getPaddingTop() != topInset) scroll.setPadding(0, topInset, 0, 0);
        });
        view.addOnLayoutChangeListener((panel, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                constrainFilters(right - left));

        onlineButton = button(activity, "Open My Learning online", () -> {
            // The saved tab uses the backend's signInRequired flag, while the online tab treats a
            // GUEST list state as needing sign-in.
            final boolean signInRequired = savedOnly
                    ? OfflineController.this.signInRequired
                    : onlineState.state() == OnlineLearningState.State.GUEST;
            if (signInRequired && this.listener != null) this.listener.onSignInRequested();
            else openLearningOnline();
        });
        onlineButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        onlineButton.setPadding(dp(4), 0, dp(4), 0);
        onlineButton.setBackground(AppUi.rounded(activity, Color.TRANSPARENT, 10));
        onlineButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, AppUi.icon("open"), 0);
        onlineButton.setCompoundDrawableTintList(ColorStateList.valueOf(AppUi.BLUE));
        body.addView(onlineButton, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));

        // status is non-empty at this point only when the vault failed to open.
        statusView = text(activity, status, 14, MUTED);
        statusView.setPadding(dp(12), dp(10), dp(12), dp(10));
        statusView.setBackground(AppUi.rounded(activity, 0xffeff6ff, 12));
        statusView.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(statusView);

        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(AppUi.BLUE));
        progress.setVisibility(View.GONE);
        final LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(4));
        progressParams.topMargin = dp(8);
        body.addView(progress, progressParams);
        // Only raises the flag; the save stops the next time vault.save polls its cancel
        // predicate.
        cancelButton = button(activity, "Cancel saving", () -> { cancelSave.set(true); setStatus("Canceling save…"); });
        cancelButton.setVisibility(View.GONE);
        body.addView(cancelButton);

        cards = column(activity);
        body.addView(cards);
        // Applies the initial tab styles, button text and status visibility.
        updateControls();
    }

    public View getView() { return view; }
    public void showLibrary() { showLibrary(false); }
    public void showSaved() { showLibrary(true); }

    public void showLibrary(boolean saved) {
        ui(() -> {
            // The invalidation runs before savedOnly changes, so cards are cleared when leaving
            // the online tab. When leaving the saved tab, render replaces them instead.
            if (savedOnly != saved) {
                invalidateOnlineCourses();
                savedOnly = saved;
            }
            if (savedOnly) readCached(true); else render();
            syncOnlineVisibility();
        });
    }

    public void onResume() {
        // Set before the post so that onlineActive already sees the resumed state when the posted
        // work runs.
        resumed = true;
        ui(() -> {
            if (savedOnly) readCached(true);
            syncOnlineVisibility();
        });
    }

    /** Drops the online course list while the screen is not in the foreground. */
    public void onPause() {
        // With resumed false, onlineActive() turns false, so an online load that finishes later
        // reaches onlineState.accept with inactive status and is not rendered.
        resumed = false;
        invalidateOnlineCourses();
    }

    public void onWebSessionChanged() {
        ui(() -> {
            invalidateOnlineCourses();
            // When the session is locked the refresh is manual, bypassing the 60 s throttle so a
            // fresh sign-in can unlock saved learning at once; otherwise it stays throttled.
            refreshOnline(sessionLocked);
            syncOnlineVisibility();
        });
    }

    private boolean onlineActive() {
        // All of these must hold: not closed, resumed, online tab, attached, window visible, and
        // the view and all its ancestors shown.
        return !closed && resumed && !savedOnly && view.isAttachedToWindow()
                && view.getWindowVisibility() == View.VISIBLE && view.isShown();
    }

    /** Any lifecycle or cookie transition makes network and UI state unusable. */
    private void invalidateOnlineCourses() {
        onlineVisible = false;
        onlineState.invalidate();
        // Only the online tab's cards are cleared here, because on the saved tab the same
        // container holds the saved library.
        if (cards != null && !savedOnly) {
            cards.removeAllViews();
            updateControls();
        }
    }

    /**
     * onlineVisible records the last known state, so repeated visibility callbacks start at most
     * one load per time the screen becomes visible and clear the list once per time it is hidden.
     */
    private void syncOnlineVisibility() {
        if (closed || cards == null) return;
        if (!onlineActive()) {
            if (onlineVisible) invalidateOnlineCourses();
            return;
        }
        if (!onlineVisible) {
            onlineVisible = true;
            refreshOnlineCourses();
        }
    }

    private void refreshOnlineCourses() {
        // Returns early while inactive or while a load is already running, so overlapping calls
        // never start a second request.
        if (!onlineActive() || onlineState.loading()) return;
        final String namespace = onlineCookieFingerprint();
        final OnlineLearningState.Request request = onlineState.begin(namespace, true);
        // Render runs before the null check, so the screen reflects onlineState after begin
        // whether or not a request was issued.
        render();
        if (request == null) return;
        onlineWorker.execute(() -> {
            MobileMyCourses result = null;
            try {
                // The cookie hash is checked again on the background thread, and the network call
                // is skipped if cookies changed since the load began. A null namespace makes
                // equals throw inside the try, which also yields a null result.
                if (namespace.equals(onlineCookieFingerprint())) {
                    result = MobileMyCourses.parse(onlineClient.loadSession(), siteUrl);
                }
            } catch (Exception ignored) {
                result = null;
            }
            final MobileMyCourses parsed = result;
            ui(() -> {
                // onlineState gets the fingerprint and activeness as they are at delivery time to
                // judge the result, and the list is redrawn only if the screen is still active.
                onlineState.accept(request, onlineCookieFingerprint(), onlineActive(), parsed);
                if (onlineActive()) render();
            });
        });
    }

    /**
     * Returns the 64-character lowercase hex SHA-256 of the site's cookie header, with a missing
     * cookie hashed as the empty string. It returns null when the header exceeds 16,384
     * characters, contains any control character, or hashing fails.
     */
    private String onlineCookieFingerprint() {
        try {
            String cookie = CookieManager.getInstance().getCookie(siteUrl);
            if (cookie == null) cookie = "";
            if (cookie.length() > 16_384) return null;
            for (int index = 0; index < cookie.length(); index++) {
                if (Character.isISOControl(cookie.charAt(index))) return null;
            }
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(cookie.getBytes(StandardCharsets.UTF_8));
            final StringBuilder out = new StringBuilder(64);
            // The mask turns signed bytes into 0–255 so each prints as exactly two hex digits; for
            // example byte −1 becomes 0xff, printed as "ff".
            for (byte item : digest) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return out.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    private MobileMyCourses onlineSnapshot() {
        // The snapshot is looked up with the current cookie hash and activeness, so callers may
        // get null after a cookie or lifecycle change.
        return onlineState.snapshot(onlineCookieFingerprint(), onlineActive());
    }

    /** Opens a course path only while its snapshot is still the current one. */
    private void openOnlineCourse(MobileMyCourses expected, String path) {
        // Compared by identity: expected is the snapshot the tapped card was built from. If
        // onlineState now returns another object or null, the card is stale, so the list is
        // cleared and reloaded instead of navigating.
        if (expected == null || onlineSnapshot() != expected) {
            invalidateOnlineCourses();
            render();
            syncOnlineVisibility();
            return;
        }
        openOnline(NavigationPolicy.resolve(siteUrl, path));
    }

    public void onSessionWillChange() {
        // Cleared first, on the calling thread, so the old account's courses leave the screen
        // immediately.
        invalidateOnlineCourses();
        synchronized (sessionMutex) {
            // Bumping the generation under the mutex means any worker task either finishes its
            // current vault write first or sees the new value at its next check and stops.
            generation++;
            cancelSave.set(true);
            sessionLocked = true;
            try {
                if (vault != null) vault.lockSession();
            } catch (IOException ignored) {
                // Best effort.
            }
        }
        // The UI reset is posted, so it runs after current main-thread work and also clears
        // loading and saving for tasks that returned early on the generation check.
        ui(() -> {
            loading = false;
            saving = false;
            signInRequired = true;
            // Reset so the next readCached(true) refresh is not held back by the 60 s throttle.
            lastRefresh = -60_000L;
            if (courseDialog != null) courseDialog.dismiss();
            progress.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            saved.clear();
            courses.clear();
            setStatus("Sign in to unlock your saved learning.");
            render();
        });
    }

    public void onLogout() {
        onSessionWillChange();
        if (closed || vault == null) return;
        // Queued on worker, so the account is cleared only after any task already running there
        // has finished or stopped.
        worker.execute(() -> {
            try { vault.clearAccount(); } catch (IOException ignored) {
                // Best effort.
            }
        });
    }

    /**
     * Reads the cached catalog and every saved manifest on worker, then replaces the lists on the
     * main thread unless the generation changed meanwhile. refreshAfter chains a throttled backend
     * refresh.
     */
    private void readCached(boolean refreshAfter) {
        if (closed) return;
        final int captured = generation;
        worker.execute(() -> {
            final ArrayList<Saved> found = new ArrayList<>();
            List<OfflineModels.Course> cached = new ArrayList<>();
            try {
                if (vault != null) {
                    cached = vault.cachedCourses();
                    for (OfflineModels.Manifest manifest : vault.list()) {
                        found.add(new Saved(manifest, vault.isUsable(manifest)));
                    }
                }
            } catch (IOException ignored) {
                // Whatever was read before the failure is shown.
            }
            final List<OfflineModels.Course> cachedCourses = cached;
            ui(() -> {
                if (captured != generation) return;
                // Without a vault the course list is left as the last backend refresh set it.
                if (vault != null) {
                    courses.clear();
                    courses.addAll(cachedCourses);
                }
                saved.clear();
                saved.addAll(found);
                render();
                if (refreshAfter && SystemClock.elapsedRealtime() - lastRefresh >= 60_000L) {
                    refreshOnline(false);
                }
            });
        });
    }

    /**
     * Refreshes the saved library in stages: bootstrap the session, load the catalog, push queued
     * progress, reload the catalog if any batch was acknowledged, release leases, then count
     * events still queued. Each vault write is preceded by a generation check under sessionMutex.
     */
    private void refreshOnline(boolean manual) {
        if (closed || loading || saving) return;
        // Unless manual, runs at most once per 60 s; for example with lastRefresh 100,000 and now
        // 130,000, the gap of 30,000 returns early.
        if (!manual && SystemClock.elapsedRealtime() - lastRefresh < 60_000L) return;
        loading = true;
        // Stamped at the start, so a failed refresh also counts toward the throttle.
        lastRefresh = SystemClock.elapsedRealtime();
        final int captured = generation;
        setStatus("Refreshing courses…");
        worker.execute(() -> {
            try {
                final OfflineModels.Session session = backend.bootstrap();
                synchronized (sessionMutex) {
                    // Returning here leaves loading true; the reset posted by onSessionWillChange
                    // clears it.
                    if (captured != generation || closed) return;
                    if (vault != null) vault.updateSession(session);
                }
                // Any of these conditions locks the library to the cached copies. The message
                // checks them in order: not signed in, then revoked device, then saving not
                // configured.
                if (!session.authenticated || !session.configured || session.deviceRevoked) {
                    ui(() -> {
                        if (captured != generation) return;
                        loading = false;
                        sessionLocked = true;
                        signInRequired = !session.authenticated;
                        courses.clear();
                        setStatus(!session.authenticated ? "Sign in online to add courses and unlock saved learning."
                                : session.deviceRevoked ? "Offline access on this installation was revoked. Contact eClass online."
                                : "Offline saving is not enabled on this website yet. My Learning online remains available.");
                        readCached(false);
                    });
                    return;
                }
                List<OfflineModels.Course> refreshed = backend.loadCourses();
                // The session returned alongside the catalog replaces the one stored from
                // bootstrap.
                OfflineModels.Session catalogSession = backend.getLastSession();
                synchronized (sessionMutex) {
                    if (captured != generation || closed) return;
                    if (vault != null) {
                        vault.updateSession(catalogSession);
                        vault.reconcileCourses(refreshed);
                        vault.cacheCourses(refreshed);
                    }
                }
                int accepted = 0;
                int rejected = 0;
                boolean queuedProgressSynced = false;
                boolean learningLoaded = true;
                // A null vault yields an empty loop, which is why the vault calls inside need no
                // null check.
                for (OfflineModels.ProgressBatch batch : vault == null ? Collections.<OfflineModels.ProgressBatch>emptyList() : vault.pendingProgress()) {
                    // Stops sending further batches; the later stages run their own generation
                    // checks.
                    if (captured != generation || closed) break;
                    try {
                        final OfflineModels.ProgressResult result = backend.syncProgress(batch.leaseId, batch.events);
                        synchronized (sessionMutex) {
                            if (captured != generation || closed) return;
                            vault.acknowledgeProgress(batch.leaseId, result.results);
                            queuedProgressSynced = true;
                        }
                        for (OfflineModels.EventResult item : result.results) {
                            // completed and duplicate both count as confirmed and rejected counts
                            // separately, while other statuses are ignored. For example,
                            // completed, duplicate, rejected and pending give 2 confirmed and 1
                            // rejected.
                            if ("completed".equals(item.status) || "duplicate".equals(item.status)) accepted++;
                            else if ("rejected".equals(item.status)) rejected++;
                        }
                    } catch (IOException exception) {
                        // Only an auth failure aborts the whole refresh, by jumping to the outer
                        // catch; any other error leaves the batch queued for the next refresh.
                        if (mustLock(exception)) throw exception;
                    }
                }
                // Acknowledged progress can change course percentages, so the catalog is fetched
                // again. If that fails, the earlier catalog is kept and the summary notes the
                // pending refresh.
                if (queuedProgressSynced) {
                    try {
                        refreshed = backend.loadCourses();
                        catalogSession = backend.getLastSession();
                        synchronized (sessionMutex) {
                            if (captured != generation || closed) return;
                            if (vault != null) {
                                vault.updateSession(catalogSession);
                                vault.reconcileCourses(refreshed);
                                vault.cacheCourses(refreshed);
                            }
                        }
                    } catch (IOException exception) {
                        if (mustLock(exception)) throw exception;
                        learningLoaded = false;
                    }
                }
                for (String leaseId : vault == null ? Collections.<String>emptyList() : vault.pendingReleases()) {
                    if (captured != generation || closed) return;
                    try {
                        backend.releaseLease(leaseId);
                        synchronized (sessionMutex) {
                            if (captured != generation || closed) return;
                            vault.ackRelease(leaseId);
                        }
                    } catch (IOException exception) {
                        if (mustLock(exception)) throw exception;
                    }
                }
                int remaining = 0;
                // Counts the individual events still queued after this pass, for the summary.
                for (OfflineModels.ProgressBatch pending : vault == null ? Collections.<OfflineModels.ProgressBatch>emptyList() : vault.pendingProgress()) remaining += pending.events.size();
                final List<OfflineModels.Course> snapshot = refreshed;
                // With 3 confirmed, 1 rejected and 2 waiting, the status reads "Progress: 3
                // confirmed, 1 rejected, 2 waiting to sync." plus the rejection hint. If all are
                // zero and the reload worked, the empty status is hidden.
                final String summary = (accepted + rejected + remaining == 0 ? ""
                        : " Progress: " + accepted + " confirmed, " + rejected + " rejected, "
                            + remaining + " waiting to sync."
                            + (rejected > 0 ? " Open the online lesson to review rejected completions." : ""))
                        + (learningLoaded ? "" : " Course percentages will refresh when the connection returns.");
                ui(() -> {
                    if (captured != generation) return;
                    loading = false;
                    // A full successful pass is the only place the library unlocks.
                    sessionLocked = false;
                    signInRequired = false;
                    courses.clear();
                    courses.addAll(snapshot);
                    setStatus(summary.trim());
                    readCached(false);
                });
            } catch (IOException e) {
                // Only auth failures lock the session, and only if no session change happened
                // since the task began.
                if (mustLock(e)) {
                    synchronized (sessionMutex) {
                        if (captured == generation) {
                            sessionLocked = true;
                            try {
                                if (vault != null) vault.lockSession();
                            } catch (IOException ignored) {
                                // Best effort.
                            }
                        }
                    }
                }
                ui(() -> {
                    if (captured != generation) return;
                    loading = false;
                    // A transient failure keeps whatever lock state was already set, so a locked
                    // library stays locked.
                    signInRequired = sessionLocked;
                    setStatus(sessionLocked
                            ? "Sign in online to unlock this account's saved learning."
                            : "Cannot refresh right now. Existing usable saved lessons are still available.");
                    readCached(false);
                });
            }
        });
    }

    /**
     * Catalog courses come first in catalog order, then courses known only from saved copies in
     * vault order. A repeated course id in the catalog keeps its first position but takes the
     * later course's data, because LinkedHashMap.put does not reorder existing keys.
     */
    private Map<Long, Entry> entries() {
        final LinkedHashMap<Long, Entry> map = new LinkedHashMap<>();
        for (OfflineModels.Course course : courses) {
            final Entry entry = new Entry();
            entry.id = course.courseId;
            entry.title = course.title;
            entry.course = course;
            map.put(entry.id, entry);
        }
        for (Saved item : saved) {
            Entry entry = map.get(item.manifest.courseId);
            if (entry == null) {
                entry = new Entry();
                entry.id = item.manifest.courseId;
                entry.title = item.manifest.courseTitle;
                map.put(entry.id, entry);
            }
            entry.copies.add(item);
        }
        return map;
    }

    private boolean hasUsable(Entry entry) {
        // A locked session hides every copy, whatever the vault reported.
        if (sessionLocked) return false;
        for (Saved item : entry.copies) if (item.usable) return true;
        return false;
    }

    /**
     * Rebuilds every card from scratch on each call; the online tab is drawn by
     * renderOnlineCourses instead.
     */
    private void render() {
        if (closed) return;
        updateControls();
        cards.removeAllViews();
        final Activity currentActivity = activity.get();
        if (currentActivity == null) return;
        if (!savedOnly) {
            renderOnlineCourses(currentActivity);
            return;
        }
        int rendered = 0;
        for (Entry entry : entries().values()) {
            final boolean usable = hasUsable(entry);
            rendered++;
            final LinearLayout card = AppUi.card(currentActivity);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.topMargin = dp(12);
            cards.addView(card, params);
            final LinearLayout top = row(currentActivity);
            top.setGravity(Gravity.CENTER_VERTICAL);
            final ImageView bookIcon = AppUi.imageIcon(currentActivity, "books", AppUi.BLUE, 22);
            bookIcon.setPadding(dp(10), dp(10), dp(10), dp(10));
            bookIcon.setBackground(AppUi.rounded(currentActivity, 0xffeff6ff, 12));
            final LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(dp(44), dp(44));
            badgeParams.setMarginEnd(dp(12));
            top.addView(bookIcon, badgeParams);
            final LinearLayout labels = column(currentActivity);
            final TextView courseTitle = text(currentActivity, entry.title, 17, AppUi.INK);
            courseTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            courseTitle.setMaxLines(2);
            courseTitle.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(courseTitle);
            if (entry.course != null && entry.course.instructor != null && !entry.course.instructor.isEmpty()) {
                final TextView instructor = text(currentActivity, entry.course.instructor, 12, MUTED);
                instructor.setMaxLines(1);
                instructor.setEllipsize(TextUtils.TruncateAt.END);
                labels.addView(instructor);
            }
            top.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            // The click action is set afterwards because the listener needs this button as the
            // popup anchor, and a variable cannot appear in its own initializer.
            final ImageButton more = AppUi.iconButton(currentActivity, "more", "More options for " + entry.title, () -> {});
            more.setOnClickListener(view -> showCourseOptions(more, entry, null));
            top.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
            card.addView(top);

            if (entry.course != null) {
                final LinearLayout progressHeader = row(currentActivity);
                progressHeader.setGravity(Gravity.CENTER_VERTICAL);
                final TextView percent = text(currentActivity,
                        Math.round(entry.course.progressPercent) + "% complete", 12, MUTED);
                progressHeader.addView(percent, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                // A usable copy shows "Saved", no copies shows "Online", and copies that all
                // failed the usability check show "Refresh needed".
                final TextView saveState = text(currentActivity,
                        usable ? "Saved" : entry.copies.isEmpty() ? "Online" : "Refresh needed",
                        12, usable ? AppUi.BLUE : MUTED);
                progressHeader.addView(saveState);
                card.addView(progressHeader);
                final ProgressBar progressBar = new ProgressBar(currentActivity, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setMax(100);
                // The bar is clamped to 0–100 while the label only rounds, so 104.6 fills the bar
                // but reads "105% complete".
                progressBar.setProgress((int) Math.max(0, Math.min(100, entry.course.progressPercent)));
                progressBar.setProgressTintList(ColorStateList.valueOf(AppUi.BLUE));
                progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(0xffe2e8f0));
                progressBar.setContentDescription(Math.round(entry.course.progressPercent) + " percent complete");
                card.addView(progressBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(4)));
            } else {
                card.addView(text(currentActivity,
                        usable ? "Saved on this device" : "Connect to refresh saved access",
                        12, usable ? AppUi.BLUE : MUTED));
            }

            final Button viewLessons = button(currentActivity, "View lessons", () -> showCourse(entry));
            viewLessons.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            viewLessons.setPadding(0, 0, 0, 0);
            viewLessons.setBackground(AppUi.rounded(currentActivity, Color.TRANSPARENT, 10));
            viewLessons.setCompoundDrawablesWithIntrinsicBounds(0, 0, AppUi.icon("chevron-right"), 0);
            viewLessons.setCompoundDrawableTintList(ColorStateList.valueOf(AppUi.BLUE));
            card.addView(viewLessons, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        }
        if (rendered == 0) {
            final LinearLayout empty = AppUi.card(currentActivity);
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            empty.setPadding(dp(24), dp(28), dp(24), dp(28));
            final LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            emptyParams.topMargin = dp(16);
            cards.addView(empty, emptyParams);
            // A locked session takes precedence, so a locked, empty library asks the user to
            // confirm the account.
            empty.addView(AppUi.imageIcon(currentActivity, sessionLocked ? "lock" : savedOnly ? "offline" : "books", MUTED, 32));
            final TextView title = text(currentActivity, sessionLocked
                    ? "Confirm your account" : savedOnly ? "No saved lessons yet" : "Your courses belong here", 18, AppUi.INK);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setGravity(Gravity.CENTER);
            empty.addView(title);
            final TextView hint = text(currentActivity, sessionLocked
                    ? "Open My Learning online to unlock this library."
                    : savedOnly ? "Save a course, section or lesson from its options menu."
                    : "Refresh your courses or open My Learning online.", 14, MUTED);
            hint.setGravity(Gravity.CENTER);
            empty.addView(hint);
        }
    }

    private void renderOnlineCourses(Activity currentActivity) {
        final MobileMyCourses snapshot = onlineSnapshot();
        // While a load runs, nothing is drawn because the status line already says it is
        // refreshing. Otherwise the card shows a guest sign-in prompt, an empty enrolment list for
        // a non-null snapshot, or a load failure.
        if (snapshot == null || snapshot.items.isEmpty()) {
            if (onlineState.loading()) return;
            final boolean guest = onlineState.state() == OnlineLearningState.State.GUEST;
            final boolean ready = snapshot != null;
            final LinearLayout empty = AppUi.card(currentActivity);
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            empty.setPadding(dp(24), dp(28), dp(24), dp(28));
            final LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            emptyParams.topMargin = dp(16);
            cards.addView(empty, emptyParams);
            empty.addView(AppUi.imageIcon(currentActivity, guest ? "account" : "learning", MUTED, 32));
            final TextView title = text(currentActivity, guest ? "Sign in to continue learning"
                    : ready ? "Your courses belong here" : "Unable to load courses", 18, AppUi.INK);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setGravity(Gravity.CENTER);
            empty.addView(title);
            final TextView hint = text(currentActivity, guest
                    ? "Your courses appear here after sign in."
                    : ready ? "Your enrolled, purchased and assigned courses will appear here."
                    : "Tap Refresh to try again.", 14, MUTED);
            hint.setGravity(Gravity.CENTER);
            empty.addView(hint);
            return;
        }
        // When the server reports more courses than it returned, a count header and a See all
        // button are added.
        if (snapshot.total > snapshot.items.size()) {
            cards.addView(text(currentActivity, "Showing " + snapshot.items.size()
                    + " of " + snapshot.total + " courses", 13, MUTED));
        }
        for (MobileMyCourses.Course course : snapshot.items) {
            final LinearLayout card = AppUi.card(currentActivity);
            final LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            cardParams.topMargin = dp(12);
            cards.addView(card, cardParams);
            final LinearLayout header = row(currentActivity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            final ImageView icon = AppUi.imageIcon(currentActivity, "learning", AppUi.BLUE, 24);
            final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(32), dp(40));
            iconParams.setMarginEnd(dp(12));
            header.addView(icon, iconParams);
            final LinearLayout labels = column(currentActivity);
            final TextView title = text(currentActivity, course.title, 17, AppUi.INK);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setMaxLines(3);
            title.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(title);
            labels.addView(text(currentActivity, course.label, 12, MUTED));
            header.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            card.addView(header);

            // Whole numbers print without decimals and others with one decimal, so 50.0 gives
            // "50%" and 33.33 gives "33.3%".
            final String percent = String.format(Locale.ROOT,
                    course.progress == Math.rint(course.progress) ? "%.0f%%" : "%.1f%%",
                    course.progress);
            card.addView(text(currentActivity,
                    course.status + " · " + percent, 12, MUTED));
            final ProgressBar progressBar = new ProgressBar(currentActivity, null, android.R.attr.progressBarStyleHorizontal);
            // A maximum of 1000 gives tenth-of-a-percent steps: 33.33 × 10 rounds to 333.
            progressBar.setMax(1000);
            progressBar.setProgress((int) Math.round(course.progress * 10.0));
            progressBar.setProgressTintList(ColorStateList.valueOf(AppUi.BLUE));
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(0xffe2e8f0));
            progressBar.setContentDescription("Course progress: " + course.title + ", " + percent);
            card.addView(progressBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(4)));

            final Button action = AppUi.actionButton(currentActivity, course.actionLabel,
                    () -> openOnlineCourse(snapshot, course.actionPath), true);
            action.setContentDescription(course.actionLabel + ": " + course.title);
            final LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            actionParams.topMargin = dp(12);
            card.addView(action, actionParams);
            card.setFocusable(true);
            card.setClickable(true);
            card.setContentDescription("View course: " + course.title);
            card.setOnClickListener(view -> openOnlineCourse(snapshot, course.coursePath));
        }
        if (snapshot.total > snapshot.items.size()) {
            final Button seeAll = AppUi.actionButton(currentActivity,
                    "See all " + snapshot.total + " courses",
                    () -> openOnlineCourse(snapshot, "account/#my-courses"));
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.topMargin = dp(16);
            cards.addView(seeAll, params);
        }
    }

    /**
     * Courses with no catalog entry skip the offlineAllowed test and rely on the other conditions
     * alone.
     */
    private boolean canSave(Entry entry, boolean allowed) {
        return vault != null && allowed && !saving && !loading && !sessionLocked
                && (entry.course == null || entry.course.offlineAllowed);
    }

    private void showCourseOptions(View anchor, Entry entry, AlertDialog dialog) {
        final Activity currentActivity = activity.get();
        if (currentActivity == null) return;
        final PopupMenu menu = new PopupMenu(currentActivity, anchor);
        // Item ids 1, 2 and 3 select save, remove and open online in the click handler below.
        menu.getMenu().add(0, 1, 0, hasUsable(entry)
                ? "Refresh saved course" : "Save course for offline").setEnabled(canSave(entry, true));
        if (!entry.copies.isEmpty()) {
            menu.getMenu().add(0, 2, 1, "Remove saved copies").setEnabled(vault != null && !saving);
        }
        menu.getMenu().add(0, 3, 2, "Open course online");
        menu.setOnMenuItemClickListener(item -> {
            // When the menu was opened from the lesson sheet, the sheet is dismissed before
            // acting.
            if (dialog != null) dialog.dismiss();
            if (item.getItemId() == 1) prepare(entry, "course", 0L);
            else if (item.getItemId() == 2) remove(entry);
            else openOnline(entry.course == null ? null : entry.course.url);
            return true;
        });
        menu.show();
    }

    /**
     * Any earlier sheet is dismissed so at most one is open. Sections come from the catalog when
     * it has them; otherwise they are rebuilt from the lessons in the saved manifests.
     */
    private void showCourse(Entry entry) {
        final Activity currentActivity = activity.get();
        if (currentActivity == null) return;
        if (courseDialog != null) {
            courseDialog.dismiss();
        }
        final AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
        courseDialog = dialog;
        final LinearLayout sheet = column(currentActivity);
        sheet.setPadding(dp(16), dp(12), dp(16), dp(16));

        final LinearLayout header = row(currentActivity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        final TextView title = text(currentActivity, entry.title, 21, AppUi.INK);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        header.addView(AppUi.iconButton(currentActivity, "close", "Close course lessons", dialog::dismiss),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        sheet.addView(header);

        final LinearLayout actions = row(currentActivity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        final TextView caption = text(currentActivity, "Course content", 13, MUTED);
        actions.addView(caption, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        actions.addView(AppUi.iconButton(currentActivity, "open", "Open course online", () -> {
            dialog.dismiss();
            openOnline(entry.course == null ? null : entry.course.url);
        }), new LinearLayout.LayoutParams(dp(48), dp(48)));
        final ImageButton explicitMore = AppUi.iconButton(currentActivity, "more", "Course options", () -> {});
        explicitMore.setOnClickListener(view -> showCourseOptions(explicitMore, entry, dialog));
        actions.addView(explicitMore, new LinearLayout.LayoutParams(dp(48), dp(48)));
        sheet.addView(actions);

        final List<SectionItem> sections = new ArrayList<>();
        if (entry.course != null && !entry.course.sections.isEmpty()) {
            for (OfflineModels.Section source : entry.course.sections) {
                final SectionItem section = new SectionItem(source.sectionId, source.title);
                for (OfflineModels.LessonSummary lesson : source.lessons) {
                    section.lessons.add(new LessonItem(lesson.lessonId, lesson.title,
                            lesson.completed, lesson.offlineAllowed, lesson.onlineOnlyReason));
                }
                sections.add(section);
            }
        } else {
            final LinkedHashMap<Long, OfflineModels.Lesson> savedLessons = new LinkedHashMap<>();
            for (Saved copy : entry.copies) {
                // Keyed by lesson id, so a lesson in several copies appears once, keeping its
                // first position but the data of the last copy read.
                for (OfflineModels.Lesson lesson : copy.manifest.lessons) savedLessons.put(lesson.lessonId, lesson);
            }
            // Lessons are grouped by section id in the order each section is first seen.
            final LinkedHashMap<Long, SectionItem> grouped = new LinkedHashMap<>();
            for (OfflineModels.Lesson lesson : savedLessons.values()) {
                SectionItem section = grouped.get(lesson.sectionId);
                if (section == null) {
                    section = new SectionItem(lesson.sectionId, lesson.sectionTitle);
                    grouped.put(lesson.sectionId, section);
                }
                section.lessons.add(new LessonItem(lesson.lessonId, lesson.title,
                        lesson.completed, lesson.availableOffline, lesson.onlineOnlyReason));
            }
            sections.addAll(grouped.values());
            if (savedLessons.isEmpty()) {
                sheet.addView(text(currentActivity,
                        "Refresh online to see the section and lesson list.", 14, MUTED));
            }
        }
        for (SectionItem section : sections) addSection(sheet, entry, section, dialog);

        final ScrollView scroll = new ScrollView(currentActivity);
        scroll.addView(sheet);
        dialog.setView(scroll);
        // Clears the field only if it still points to this sheet, since a newer sheet may already
        // have replaced it.
        dialog.setOnDismissListener(ignored -> {
            if (courseDialog == dialog) courseDialog = null;
        });
        dialog.show();
    }

    /**
     * Adds one collapsible section block; its save menu is attached only when at least one lesson
     * may be saved offline.
     */
    private void addSection(LinearLayout parent, Entry entry, SectionItem section, AlertDialog dialog) {
        final Activity currentActivity = activity.get();
        if (currentActivity == null) return;
        final LinearLayout group = column(currentActivity);
        group.setBackground(AppUi.rounded(currentActivity, AppUi.BACKGROUND, 12));
        final LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        groupParams.topMargin = dp(8);
        parent.addView(group, groupParams);
        final LinearLayout header = row(currentActivity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        final Button toggle = button(currentActivity, section.title + " · " + section.lessons.size(), () -> {});
        toggle.setTextColor(AppUi.INK);
        toggle.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        toggle.setMaxLines(2);
        toggle.setPadding(dp(12), dp(4), dp(8), dp(4));
        toggle.setBackground(AppUi.rounded(currentActivity, Color.TRANSPARENT, 12));
        toggle.setCompoundDrawableTintList(ColorStateList.valueOf(MUTED));
        toggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, AppUi.icon("chevron-right"), 0);
        toggle.setContentDescription(section.title + ", " + section.lessons.size() + " lessons, collapsed");
        header.addView(toggle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        boolean sectionAllowed = false;
        for (LessonItem lesson : section.lessons) if (lesson.allowed) sectionAllowed = true;
        final boolean allowed = sectionAllowed;
        final ImageButton more = AppUi.iconButton(currentActivity, "more",
                "Options for section " + section.title, () -> {});
        more.setOnClickListener(view -> {
            final PopupMenu menu = new PopupMenu(currentActivity, more);
            menu.getMenu().add("Save section for offline").setEnabled(canSave(entry, allowed));
            menu.setOnMenuItemClickListener(item -> {
                dialog.dismiss();
                prepare(entry, "section", section.id);
                return true;
            });
            menu.show();
        });
        if (allowed) header.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        group.addView(header);
        final LinearLayout children = column(currentActivity);
        children.setPadding(dp(12), 0, dp(4), dp(4));
        children.setVisibility(View.GONE);
        group.addView(children);
        // Lesson rows are built on first expansion.
        final boolean[] loaded = new boolean[]{false};
        toggle.setOnClickListener(view -> {
            final boolean opening = children.getVisibility() != View.VISIBLE;
            if (opening && !loaded[0]) {
                for (LessonItem lesson : section.lessons) addLesson(children, entry, lesson, dialog);
                loaded[0] = true;
            }
            children.setVisibility(opening ? View.VISIBLE : View.GONE);
            toggle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    AppUi.icon(opening ? "chevron-down" : "chevron-right"), 0);
            toggle.setContentDescription(section.title + ", " + section.lessons.size()
                    + " lessons, " + (opening ? "expanded" : "collapsed"));
        });
    }

    private void addLesson(LinearLayout parent, Entry entry, LessonItem lesson, AlertDialog dialog) {
        final Activity currentActivity = activity.get();
        if (currentActivity == null) return;
        // Prefer the usable saved copy that expires last.
        Saved preferredSaved = null;
        for (Saved copy : entry.copies) {
            // A locked session or an unusable copy never supplies the saved version.
            if (!copy.usable || sessionLocked) continue;
            for (OfflineModels.Lesson savedLesson : copy.manifest.lessons) {
                if (savedLesson.lessonId == lesson.id && savedLesson.availableOffline
                        && (preferredSaved == null || preferredSaved.manifest.expiresAt < copy.manifest.expiresAt)) {
                    preferredSaved = copy;
                }
            }
        }
        final Saved availableSaved = preferredSaved;
        final LinearLayout row = row(currentActivity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(8), 0, dp(8));
        final ImageView state = AppUi.imageIcon(currentActivity,
                lesson.completed ? "check" : "text", lesson.completed ? AppUi.BLUE : MUTED, 18);
        final LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(dp(20), dp(20));
        stateParams.setMarginEnd(dp(10));
        row.addView(state, stateParams);
        final LinearLayout labels = column(currentActivity);
        final TextView label = text(currentActivity, lesson.title, 14, AppUi.INK);
        labels.addView(label);
        // A reason replaces the default text, so an allowed lesson with a reason reads "Some
        // content is online · reason".
        String detail = availableSaved != null ? "Saved" : lesson.allowed ? "" : "Online only";
        if (lesson.reason != null && !lesson.reason.isEmpty()) {
            detail = (lesson.allowed ? "Some content is online · " : "Online only · ") + lesson.reason;
        }
        if (!detail.isEmpty()) labels.addView(text(currentActivity, detail, 12, MUTED));
        if (lesson.completed) label.setContentDescription(lesson.title + ", completed");
        row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(AppUi.iconButton(currentActivity, availableSaved != null ? "books" : "open",
                (availableSaved != null ? "Read saved lesson: " : "Open lesson online: ") + lesson.title, () -> {
            // The saved reader opens over the sheet, leaving it in place, whereas opening online
            // dismisses the sheet first.
            if (availableSaved != null) openSaved(availableSaved.manifest, lesson.id);
            else {
                dialog.dismiss();
                openOnline(entry.course == null ? null : entry.course.url);
            }
        }), new LinearLayout.LayoutParams(dp(48), dp(48)));

        final ImageButton more = AppUi.iconButton(currentActivity, "more",
                "Options for lesson " + lesson.title, () -> {});
        more.setOnClickListener(view -> {
            final PopupMenu menu = new PopupMenu(currentActivity, more);
            menu.getMenu().add(availableSaved != null
                    ? "Refresh saved lesson" : "Save lesson for offline")
                    .setEnabled(canSave(entry, lesson.allowed));
            menu.setOnMenuItemClickListener(item -> {
                dialog.dismiss();
                prepare(entry, "lesson", lesson.id);
                return true;
            });
            menu.show();
        });
        if (lesson.allowed) row.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        parent.addView(row);
    }

    private void openSaved(OfflineModels.Manifest manifest, long lessonId) {
        final Activity currentActivity = activity.get();
        // Usability is checked again here because the copy may have expired since the list was
        // read.
        if (currentActivity == null || sessionLocked || vault == null) return;
        try {
            vault.assertUsable(manifest);
            currentActivity.startActivity(new Intent(currentActivity, OfflineReaderActivity.class)
                    .putExtra("eclass.offline.lease", manifest.leaseId)
                    .putExtra("eclass.offline.lesson", lessonId));
        } catch (IOException e) {
            // The cached list is re-read so the card's usable state catches up with the failed
            // check.
            setStatus("This saved lesson needs an online access refresh.");
            readCached(false);
        }
    }

    /**
     * Saves a course, section or lesson; scopeId is 0 for a whole course. Nothing starts while
     * another save or refresh runs, while locked, or without a vault.
     */
    private void prepare(final Entry entry, final String scope, final long scopeId) {
        if (closed || saving || loading || sessionLocked || vault == null) return;
        if (wifiOnly && !isWifi()) {
            setStatus("Connect to Wi-Fi to save, or change Offline settings.");
            return;
        }
        saving = true;
        cancelSave.set(false);
        final int captured = generation;
        // Zeroed so the first progress callback always passes the 250 ms throttle.
        lastProgress = 0L;
        progress.setVisibility(View.VISIBLE);
        progress.setIndeterminate(true);
        cancelButton.setVisibility(View.VISIBLE);
        setStatus("Preparing lessons… Keep eClass open while saving.");
        render();
        worker.execute(() -> {
            OfflineModels.Manifest created = null;
            String message;
            try {
                final OfflineModels.Session session = backend.bootstrap();
                synchronized (sessionMutex) {
                    // An early return leaves saving true; the reset posted by onSessionWillChange
                    // or close clears it.
                    if (captured != generation || closed) return;
                    vault.updateSession(session);
                }
                if (!session.authenticated) {
                    ui(() -> { if (listener != null) listener.onSignInRequested(); });
                    // The sign-in prompt is posted, then the throw routes the task into the
                    // failure path.
                    throw new IOException("Sign in required");
                }
                final OfflineModels.Manifest manifest = backend.prepareManifest(entry.id, scope, scopeId, vault.getDeviceId());
                // Kept so the failure path can remove a partly written copy.
                created = manifest;
                vault.save(manifest,
                        asset -> backend.openAsset(session, manifest, asset),
                        () -> closed || cancelSave.get() || captured != generation
                                || (wifiOnly && !isWifi()),
                        (done, total, assetId) -> {
                            final long now = SystemClock.elapsedRealtime();
                            // Throttle progress updates except for the final one.
                            if (done != total && now - lastProgress < 250) return;
                            lastProgress = now;
                            ui(() -> {
                                if (captured != generation) return;
                                progress.setIndeterminate(total <= 0);
                                if (total > 0) {
                                    progress.setMax(100);
                                    // For example, 512 KB done of 2,048 KB gives 25; the result is
                                    // capped at 100.
                                    progress.setProgress((int) Math.min(100.0, done * 100.0 / total));
                                }
                                setStatus("Saving · " + bytes(done) + (total > 0 ? " of " + bytes(total) : ""));
                            });
                        });
                message = "Saved for offline study.";
            } catch (IOException e) {
                synchronized (sessionMutex) {
                    // The partial copy is removed only if the session is unchanged and the
                    // controller is open, so a locked or closed vault is not written.
                    if (created != null && captured == generation && !closed) {
                        try { vault.remove(created.leaseId); }
                        catch (IOException ignored) {
                            // Best effort.
                        }
                    }
                }
                if (mustLock(e)) {
                    synchronized (sessionMutex) {
                        if (captured == generation) {
                            sessionLocked = true;
                            try { vault.lockSession(); }
                            catch (IOException ignored) {
                                // Best effort.
                            }
                        }
                    }
                }
                // Cancellation and session change take precedence, then loss of Wi-Fi, then a
                // generic failure.
                message = cancelSave.get() || captured != generation
                        ? "Saving canceled."
                        : wifiOnly && !isWifi()
                        ? "Saving stopped because Wi-Fi disconnected."
                        : "Unable to save these lessons. Sign in and refresh access online, then try again.";
            }
            final String finalMessage = message;
            ui(() -> {
                if (captured != generation) return;
                saving = false;
                progress.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                setStatus(finalMessage);
                readCached(false);
            });
        });
    }

    /**
     * Asks for confirmation, then removes each copy on worker; the first failure ends the loop and
     * leaves any remaining copies.
     */
    private void remove(final Entry entry) {
        final Activity currentActivity = activity.get();
        if (currentActivity == null || saving || vault == null) return;
        new AlertDialog.Builder(currentActivity)
                .setTitle("Remove saved course?")
                .setMessage("This removes this device's private offline copies. Your online course access and server progress stay available.")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Remove", (dialog, which) -> worker.execute(() -> {
                    boolean removed = true;
                    try {
                        for (Saved copy : entry.copies) vault.remove(copy.manifest.leaseId);
                    } catch (IOException e) {
                        removed = false;
                    }
                    final boolean success = removed;
                    final String message = removed
                            ? "Saved copies removed. Your learning progress is retained."
                            : "Could not remove every saved copy. Please try again.";
                    ui(() -> {
                        setStatus(message);
                        // After a successful removal, the throttle is reset so readCached(true)
                        // refreshes the catalog immediately.
                        if (success) lastRefresh = -60_000L;
                        readCached(success);
                    });
                }))
                .show();
    }

    /**
     * Toggling the switch takes effect at once and is persisted; storage figures are filled in
     * asynchronously after the dialog opens.
     */
    private void showOptions() {
        final Activity currentActivity = activity.get();
        if (currentActivity == null) return;
        final LinearLayout sheet = column(currentActivity);
        sheet.setPadding(dp(20), dp(10), dp(20), dp(14));
        final Switch wifi = new Switch(currentActivity);
        wifi.setText("Save over Wi-Fi only");
        wifi.setChecked(wifiOnly);
        wifi.setMinHeight(dp(48));
        wifi.setOnCheckedChangeListener((button, checked) -> {
            wifiOnly = checked;
            options.edit().putBoolean("wifi_only", checked).apply();
        });
        sheet.addView(wifi);
        final TextView storage = text(currentActivity, "Checking private storage…", 14, MUTED);
        sheet.addView(storage);
        sheet.addView(text(currentActivity, "Keep eClass open until saving finishes. Content uses the quality supplied by the course.", 13, MUTED));
        sheet.addView(text(currentActivity, "Saved lessons stay in eClass and are removed if you uninstall the app.", 13, MUTED));
        worker.execute(() -> {
            long used = 0;
            try { if (vault != null) used = vault.usedBytes(); }
            catch (IOException ignored) {
                // Settings remain usable when storage stats fail.
            }
            // Free space is measured on the volume that holds the app's private files directory.
            final long available = new StatFs(context.getFilesDir().getAbsolutePath()).getAvailableBytes();
            final long finalUsed = used;
            ui(() -> storage.setText("Private saved storage: " + bytes(finalUsed)
                    + "\nDevice space available: " + bytes(available)));
        });
        new AlertDialog.Builder(currentActivity)
                .setTitle("Offline settings")
                .setView(sheet)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Checks only the active network: no connectivity service, no active network or a
     * SecurityException all count as not Wi-Fi.
     */
    private boolean isWifi() {
        try {
            final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Treats a backend Failure as an auth problem when it demands sign-in, has HTTP status 401 or
     * 403, or carries the account_changed code. Any other IOException is transient.
     */
    private static boolean mustLock(IOException exception) {
        if (!(exception instanceof OfflineBackendClient.Failure)) return false;
        final OfflineBackendClient.Failure failure = (OfflineBackendClient.Failure) exception;
        return failure.requiresSignIn || failure.status == 401 || failure.status == 403
                || "account_changed".equals(failure.code);
    }

    private void openLearningOnline() { openOnline(null); }
    private void openOnline(String routeUrl) {
        if (listener != null) {
            // Only routes classified as internal to the site are opened; null or external routes
            // fall back to the account page.
            listener.onOpenOnline(routeUrl != null
                    && NavigationPolicy.classify(routeUrl, siteUrl) == NavigationPolicy.Destination.INTERNAL
                    ? routeUrl : NavigationPolicy.resolve(siteUrl, "account/"));
        }
    }

    /**
     * Declared here but assigned in the constructor like the other final fields.
     */
    private final MobileDirectoryClient onlineClient;

    /**
     * Maps the current tab and flags onto every shared control. The online tab builds its status
     * text from onlineState and ignores the stored status.
     */
    private void updateControls() {
        final boolean refreshing = savedOnly ? loading || saving : onlineState.loading();
        refreshButton.setEnabled(!refreshing);
        refreshButton.setAlpha(refreshing ? 0.4f : 1f);
        // Live announcements are turned off while saving, so the frequent progress text is not
        // read out on every update.
        statusView.setAccessibilityLiveRegion(savedOnly && saving
                ? View.ACCESSIBILITY_LIVE_REGION_NONE
                : View.ACCESSIBILITY_LIVE_REGION_POLITE);
        styleFilter(allFilter, !savedOnly, "All courses");
        styleFilter(savedFilter, savedOnly, "Saved courses");
        final boolean signInRequired = savedOnly ? this.signInRequired
                : onlineState.state() == OnlineLearningState.State.GUEST;
        onlineButton.setText(signInRequired ? "Sign in" : "Open My Learning online");
        onlineButton.setContentDescription(signInRequired ? "Sign in to eClass" : "Open My Learning online");
        // On the online tab the button is hidden once a course snapshot exists.
        onlineButton.setVisibility(savedOnly || onlineSnapshot() == null ? View.VISIBLE : View.GONE);
        final String text = savedOnly ? status
                : onlineState.loading() ? "Refreshing courses…"
                : onlineState.state() == OnlineLearningState.State.UNAVAILABLE
                ? "Courses could not be refreshed. Try again." : "";
        statusView.setText(text);
        statusView.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        // The online tab always hides the save progress, and the saved tab shows it again while a
        // save runs. Hiding it after a save is left to prepare's completion.
        if (!savedOnly) {
            progress.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        } else if (saving) {
            progress.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    private void styleFilter(Button button, boolean selected, String label) {
        button.setSelected(selected);
        button.setTextColor(selected ? AppUi.BLUE : MUTED);
        button.setTypeface(Typeface.create("sans-serif", selected ? Typeface.BOLD : Typeface.NORMAL));

        Drawable background = new ColorDrawable(Color.TRANSPARENT);
        if (selected) {
            // The selected tab gets a 40 × 2 dp bar centred at its bottom, drawn over a
            // transparent layer.
            final LayerDrawable underline = new LayerDrawable(new Drawable[]{
                    background,
                    AppUi.rounded(context, AppUi.BLUE, 1)});
            underline.setLayerGravity(1, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            underline.setLayerWidth(1, dp(40));
            underline.setLayerHeight(1, dp(2));
            background = underline;
        }
        // The rounded white drawable is only the ripple mask, so it limits where the tint shows.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x182563eb),
                background,
                AppUi.rounded(context, Color.WHITE, 8)));
        button.setContentDescription(label + (selected ? ", selected" : ""));
    }

    private void constrainFilters(int availableWidth) {
        // Each tab may take half the width left after the 20 dp side margins, but never less than
        // 48 dp. At 1,080 px and density 3, (1,080 − 120) / 2 = 480 px.
        final int tabWidth = Math.max(dp(48), (availableWidth - dp(40)) / 2);
        if (allFilter.getMaxWidth() != tabWidth) allFilter.setMaxWidth(tabWidth);
        if (savedFilter.getMaxWidth() != tabWidth) savedFilter.setMaxWidth(tabWidth);
    }

    /**
     * Null becomes an empty status, which updateControls hides.
     */
    private void setStatus(String value) { status = value == null ? "" : value; updateControls(); }

    /**
     * Always posts, even from the main thread, so the action runs later. It is dropped if the
     * controller closed or the activity was cleared, is finishing or was destroyed by then.
     */
    private void ui(final Runnable action) {
        main.post(() -> {
            final Activity currentActivity = activity.get();
            if (!closed && currentActivity != null && !currentActivity.isFinishing()
                    && !currentActivity.isDestroyed()) action.run();
        });
    }

    private LinearLayout column(Context owner) {
        final LinearLayout result = new LinearLayout(owner);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    private LinearLayout row(Context owner) {
        final LinearLayout result = new LinearLayout(owner);
        result.setOrientation(LinearLayout.HORIZONTAL);
        return result;
    }

    private TextView text(Context owner, String value, int sp, int color) {
        final TextView item = AppUi.text(owner, value == null ? "" : value, sp, color);
        item.setPadding(0, dp(4), 0, dp(4));
        return item;
    }

    private Button button(Context owner, String value, final Runnable action) {
        return AppUi.actionButton(owner, value, action, false);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; at density 2.625, dp(48) gives 126.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Uses binary units: 1,572,864 gives "1.5 MB", and anything under 1,024 gives "0 KB"; negative
     * values are clamped to 0 KB.
     */
    private static String bytes(long bytes) {
        if (bytes >= 1024L * 1024L * 1024L) return String.format(Locale.getDefault(), "%.1f GB", bytes / 1073741824.0);
        if (bytes >= 1024L * 1024L) return String.format(Locale.getDefault(), "%.1f MB", bytes / 1048576.0);
        return Math.max(0, bytes / 1024L) + " KB";
    }

    @Override
    public void close() {
        // The flag goes first so ui(), render and the refresh checks all drop work from this point
        // on.
        closed = true;
        // Tasks already running stop at their next generation check, and shutdownNow interrupts
        // the executors below.
        generation++;
        invalidateOnlineCourses();
        cancelSave.set(true);
        onlineClient.close();
        onlineWorker.shutdownNow();
        backend.close();
        worker.shutdownNow();
        if (vault != null) vault.close();
        // Queued UI work is dropped before the dismissal is posted, so a posted dismiss is not
        // itself removed.
        main.removeCallbacksAndMessages(null);
        final AlertDialog dismissingDialog = courseDialog;
        courseDialog = null;
        if (dismissingDialog != null) {
            // The dialog is dismissed on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) dismissingDialog.dismiss();
            else main.post(dismissingDialog::dismiss);
        }
    }
}
