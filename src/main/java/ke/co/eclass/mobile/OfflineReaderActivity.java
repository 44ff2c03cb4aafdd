/*
 * Shows one lesson of a saved course from an on-device vault and re-checks the lease before almost
 * every action, closing itself once the vault reports the lease unusable. onCreate validates the
 * intent, reads the manifest, builds the whole layout in code and opens the lesson. showLesson,
 * showArticle and showAsset each tear down the current content through closeContent before putting
 * a sandboxed WebView, a message or one asset view into the shared content frame. Scroll position
 * is saved by a once-a-second tick, on pause and before content switches, but only after
 * onPageFinished has restored it. The header and bottom bar collapse through a hidden fraction
 * driven by touch gestures or focus mode, and each dialog goes through secure so it gets the
 * secure flag and matching system-bar state.
 */
package ke.co.eclass.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements OfflineAssetViews.Host so asset views can reach this activity, its vault, manifest
 * and current lesson id, and can report status messages or expiry back to it.
 */
public final class OfflineReaderActivity extends ComponentActivity implements OfflineAssetViews.Host {
    public static final String EXTRA_LEASE_ID = "eclass.offline.lease";
    public static final String EXTRA_LESSON_ID = "eclass.offline.lesson";
    /**
     * Minimum gap between position saves made by tick; tick runs every second, so a save happens
     * on about every fifth run.
     */
    private static final long POSITION_INTERVAL_MS = 5_000;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One background thread for vault reads and writes made by the tools menu and completion
     * queueing, so they run one at a time off the main thread; shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Every dialog shown through secure, kept so system-bar changes can reach their windows,
     * chrome gestures can be suppressed while one is showing, and all can be dismissed on expiry
     * or destroy.
     */
    private final List<AlertDialog> dialogs = new ArrayList<>();
    private OfflineVault vault;
    private OfflineModels.Manifest manifest;
    private OfflineModels.Lesson lesson;
    private WebView article;
    private OfflineAssetViews assetView;
    private FrameLayout content;
    private TextView notice;
    private LinearLayout noticeBar;
    private LinearLayout root;
    private FrameLayout brandArea;
    private LinearLayout bottomBar;
    private TextView courseHeaderTitle;
    private AppChromeGesture chromeGesture;
    private ImageButton focusMore;
    private ValueAnimator chromeAnimator;
    /**
     * Current applied value from 0 (chrome shown) to 1 (hidden); chromeTargetFraction is where the
     * running animation is heading.
     */
    private float chromeHiddenFraction;
    private float chromeTargetFraction;
    private boolean resumed;
    /**
     * Set once by expired() and never cleared; afterwards check fails and status, chrome changes
     * and canvas updates do nothing.
     */
    private boolean expired;
    private boolean showingArticle;
    /**
     * False until onPageFinished has scrolled the current page to its stored position;
     * savePosition refuses to write while it is false.
     */
    private boolean positionRestored;
    private boolean focusMode;
    /**
     * elapsedRealtime of the last save made by tick; starting at 0 makes the first tick save at
     * once.
     */
    private long lastPositionSave;
    private SharedPreferences preferences;
    private int textSize = 18;
    private boolean serif;
    /**
     * Page colour index: 0 Light, 1 Warm, 2 Night, matching the radio buttons and
     * articleCanvasColor.
     */
    private int pageTheme;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Marks the window secure so its contents are kept out of screenshots and non-secure
        // displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The window resizes for the keyboard; the inset listener in buildView also pads the
        // bottom by the keyboard height.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        preferences = getSharedPreferences("eclass_reader_appearance", MODE_PRIVATE);
        // Stored values are clamped to the ranges the controls allow, e.g. a stored size of 30
        // becomes 28 and 10 becomes 14.
        textSize = Math.max(14, Math.min(28, preferences.getInt("text_size", 18)));
        pageTheme = Math.max(0, Math.min(2, preferences.getInt("page_theme", 0)));
        serif = preferences.getBoolean("serif", false);
        try {
            String leaseId = getIntent().getStringExtra(EXTRA_LEASE_ID);
            // After recreation the lesson comes from saved state, so a lesson chosen from the
            // contents list survives rotation; the lease id always comes from the intent.
            long lessonId = state == null ? getIntent().getLongExtra(EXTRA_LESSON_ID, 0)
                    : state.getLong(EXTRA_LESSON_ID, 0);
            // The lease id must be exactly 64 lowercase hex characters and the lesson id positive;
            // anything else falls through to expired().
            if (leaseId == null || !leaseId.matches("[a-f0-9]{64}") || lessonId <= 0)
                throw new IOException("Invalid saved lesson");
            vault = new OfflineVault(getApplicationContext(), "https://learning-portal.example/");
            manifest = vault.readManifest(leaseId);
            vault.assertUsable(manifest);
            lesson = manifest.lesson(lessonId);
            if (lesson == null) throw new IOException("Lesson unavailable");
            buildView();
            showLesson(lesson);
            // Runs after buildView because setFocusMode returns early while brandArea is still
            // null.
            setFocusMode(state != null && state.getBoolean("focus"));
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // In focus mode the first back press only leaves full screen; the next one
                    // finishes.
                    if (focusMode) {
                        setFocusMode(false);
                    } else {
                        finish();
                    }
                }
            });
        } catch (IOException | RuntimeException exception) {
            expired();
        }
    }

    private void buildView() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Starts with the page canvas colour when the lesson can be read offline;
        // syncCanvasBackground later adjusts it as content changes.
        root.setBackgroundColor(lesson != null && lesson.availableOffline
                ? articleCanvasColor() : Color.WHITE);
        chromeGesture = new AppChromeGesture(dp(12));
        root.setFilterTouchesWhenObscured(true);
        // Draws edge to edge, so the listener below must pad the root by itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Outside focus mode the root is padded by system bars and cutout; in focus mode only by
        // the cutout, so hidden bars do not shift content. The bottom always grows to cover the
        // keyboard, e.g. a cutout top of 80 and a keyboard of 900 give top 80 and bottom 900.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = focusMode
                        ? insets.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout())
                        : insets.getInsets(WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                left = bars.left;
                top = bars.top;
                right = bars.right;
                // Takes the larger of bar and keyboard height so content stays above whichever is
                // taller.
                bottom = Math.max(bars.bottom, ime.bottom);
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
                if (focusMode) {
                    // Before API 30 a system bottom inset larger than the stable one is taken as
                    // an open keyboard, e.g. stable 48 and system 900 give 900, while 48 and 48
                    // give 0.
                    int ime = bottom > insets.getStableInsetBottom() ? bottom : 0;
                    // Zeroes all sides, then puts back only the cutout's safe insets, so hidden
                    // system bars add no padding.
                    left = top = right = bottom = 0;
                    if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                        DisplayCutout cutout = insets.getDisplayCutout();
                        left = cutout.getSafeInsetLeft();
                        top = cutout.getSafeInsetTop();
                        right = cutout.getSafeInsetRight();
                        bottom = cutout.getSafeInsetBottom();
                    }
                    bottom = Math.max(bottom, ime);
                }
            }
            view.setPadding(left, top, right, bottom);
            // Moves the floating button clear of the padding; the end margin uses the left inset
            // in right-to-left layouts and the right inset otherwise.
            if (focusMore != null) {
                FrameLayout.LayoutParams more =
                        (FrameLayout.LayoutParams) focusMore.getLayoutParams();
                int layoutRight = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                        ? left : right;
                more.setMarginEnd(dp(12) + layoutRight);
                more.bottomMargin = dp(12) + bottom;
                focusMore.setLayoutParams(more);
            }
            // Consumes the insets so the already padded children do not apply them again.
            return Build.VERSION.SDK_INT >= 30
                    ? WindowInsets.CONSUMED
                    : insets.consumeSystemWindowInsets();
        });
        // Header strip 48dp tall; applyChromeFraction scales its height to collapse it.
        brandArea = new FrameLayout(this);
        LinearLayout identity = new LinearLayout(this);
        identity.setOrientation(LinearLayout.HORIZONTAL);
        identity.setGravity(android.view.Gravity.CENTER_VERTICAL);
        identity.setPadding(dp(16), dp(4), dp(16), dp(4));
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.eclass_mark);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(32), dp(32));
        markParams.setMarginEnd(dp(12));
        identity.addView(mark, markParams);
        courseHeaderTitle = AppUi.text(this, manifest.courseTitle, 15, AppUi.INK);
        courseHeaderTitle.setMaxLines(2);
        courseHeaderTitle.setEllipsize(TextUtils.TruncateAt.END);
        courseHeaderTitle.setIncludeFontPadding(false);
        courseHeaderTitle.setGravity(android.view.Gravity.CENTER_VERTICAL);
        courseHeaderTitle.setContentDescription(manifest.courseTitle);
        identity.addView(courseHeaderTitle, new LinearLayout.LayoutParams(
                0, MATCH_PARENT, 1));
        brandArea.addView(identity, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(brandArea, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        // Hidden until status() shows a message; its close button hides it again.
        noticeBar = new LinearLayout(this);
        noticeBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        noticeBar.setPadding(dp(16), dp(2), dp(4), dp(2));
        noticeBar.setBackgroundColor(AppUi.BACKGROUND);
        notice = AppUi.text(this, "", 13, AppUi.INK);
        // Polite live region so screen readers announce each new status message.
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        noticeBar.addView(notice, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        noticeBar.addView(icon("close", "Dismiss this message", () -> noticeBar.setVisibility(View.GONE)));
        noticeBar.setVisibility(View.GONE);
        root.addView(noticeBar);
        content = new FrameLayout(this);
        // Takes the remaining height with weight 1 and holds exactly one child at a time: the
        // article, a message or an asset view.
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        bottomBar = new LinearLayout(this);
        bottomBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        bottomBar.setPadding(dp(8), 0, dp(8), 0);
        bottomBar.setBackgroundColor(Color.WHITE);
        bottomBar.addView(bottomAction("back", "Back",
                "Back to My Learning", this::finish),
                new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        bottomBar.addView(bottomAction("more", "More",
                "More reader tools, contents and focus controls", this::showTools),
                new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        root.addView(bottomBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(64)));
        setContentView(root);

        // Added as an overlay through addContentView so it floats over the root at bottom end;
        // applyChromeFraction shows it only in focus mode.
        focusMore = icon("more", "More reader tools and exit full screen",
                this::showTools);
        focusMore.setFilterTouchesWhenObscured(true);
        focusMore.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x182563EB),
                AppUi.rounded(this, Color.WHITE, 24), null));
        focusMore.setElevation(dp(4));
        focusMore.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                dp(48), dp(48), Gravity.BOTTOM | Gravity.END);
        params.setMarginEnd(dp(12));
        params.bottomMargin = dp(12);
        addContentView(focusMore, params);
    }

    /**
     * Sets the flag before anything else, then re-applies chrome with visible=true;
     * setChromeVisible turns that into fully hidden while focus mode is on and fully shown
     * otherwise.
     */
    private void setFocusMode(boolean value) {
        focusMode = value;
        if (chromeGesture != null) {
            // Ends any gesture in progress so a half-finished swipe cannot act after the mode
            // change.
            chromeGesture.end();
        }
        if (brandArea == null) {
            return;
        }
        setChromeVisible(true, false);
        if (assetView != null) {
            assetView.setFocusMode(value);
        }
        applySystemBars();
    }

    private void applySystemBars() {
        // Immersive only in focus mode while the activity is neither expired nor finishing; each
        // showing dialog gets the same state because it has its own window.
        boolean immersive = focusMode && !expired && !isFinishing();
        AppSystemBars.apply(this, root, immersive);
        for (AlertDialog dialog : new ArrayList<>(dialogs)) {
            if (dialog.isShowing()) {
                AppSystemBars.applyWindow(dialog.getWindow(), immersive);
            }
        }
    }

    /**
     * Each label joins completion mark, section and title, e.g. a completed lesson "Intro" in
     * "Week 1" reads "✓ Week 1 · Intro". Choosing one saves the current scroll first.
     */
    private void showLessons() {
        if (!check()) return;
        String[] labels = new String[manifest.lessons.size()];
        for (int i = 0; i < labels.length; i++) {
            OfflineModels.Lesson item = manifest.lessons.get(i);
            labels[i] = (item.completed ? "✓ " : "") + item.sectionTitle + " · " + item.title;
        }
        secure(new AlertDialog.Builder(this).setTitle("Course lessons")
                .setItems(labels, (dialog, which) -> {
                    savePosition();
                    showLesson(manifest.lessons.get(which));
                }).setNegativeButton("Close", null).create());
    }

    /**
     * Resets the notice, warns when part of the lesson stays online, then opens the article;
     * showArticle may itself jump to a media asset when the lesson has no text.
     */
    private void showLesson(OfflineModels.Lesson value) {
        if (!check()) return;
        setChromeVisible(true, false);
        savePosition();
        closeContent();
        lesson = value;
        noticeBar.setVisibility(View.GONE);
        if (value.availableOffline && value.onlineOnlyReason != null
                && !value.onlineOnlyReason.isEmpty()) {
            status("Some content remains online. See Access details in lesson tools.");
        }
        showArticle();
    }

    private void showAccessDetails() {
        if (!check()) return;
        // expiresAt is in seconds, so it is multiplied by 1000 for Date, then formatted with the
        // device's own date and time formats.
        Date date = new Date(manifest.expiresAt * 1000L);
        String display = DateFormat.getDateFormat(this).format(date) + " "
                + DateFormat.getTimeFormat(this).format(date);
        String message = manifest.courseTitle + "\n\nRefresh access by " + display +
                ".\n\nSaved privately in eClass. Access is checked while reading. " +
                "Saved files remain inside this app.";
        if (lesson.onlineOnlyReason != null && !lesson.onlineOnlyReason.isEmpty()) {
            message += "\n\nSome content remains online: "
                    + lesson.onlineOnlyReason;
        }
        secure(new AlertDialog.Builder(this).setTitle("Offline access")
                .setMessage(message).setPositiveButton("Done", null).create());
    }

    private void showAssets() {
        if (!check()) return;
        // Entries whose asset id is missing from the manifest read "Unavailable file"; others read
        // like "PDF document · 5.0 MB". The asset is looked up again on selection and a null
        // result does nothing.
        String[] names = new String[lesson.assetIds.size()];
        for (int i = 0; i < names.length; i++) {
            OfflineModels.Asset asset = manifest.asset(lesson.assetIds.get(i));
            names[i] = asset == null ? "Unavailable file" : assetLabel(asset)
                    + " · " + fileSize(asset.size);
        }
        secure(new AlertDialog.Builder(this).setTitle("Saved media and files")
                .setItems(names, (dialog, which) -> {
                    OfflineModels.Asset chosen = manifest.asset(lesson.assetIds.get(which));
                    if (chosen != null) showAsset(chosen);
                }).setNegativeButton("Close", null).create());
    }

    /**
     * The open tools menu, cleared by its own dismiss listener; with openingTools it keeps
     * repeated taps from opening a second menu while one is loading or showing.
     */
    private AlertDialog toolsDialog;
    private boolean openingTools;

    private void showTools() {
        if (!check() || toolsDialog != null || openingTools) return;
        setChromeVisible(true, false);
        openingTools = true;
        // Captures the lesson so the result is dropped if the reader moved to another lesson while
        // the worker ran.
        OfflineModels.Lesson requested = lesson;
        worker.execute(() -> {
            // Stays "unavailable" when the lesson cannot be completed offline or the read fails;
            // that state adds no completion entry to the menu.
            String completion = "unavailable";
            try {
                if (requested.canCompleteOffline) {
                    completion = vault.completionState(manifest, requested.lessonId);
                }
            } catch (IOException ignored) {
            }
            final String state = completion;
            runOnUiThread(() -> {
                openingTools = false;
                // The menu is not shown if the activity paused, was destroyed, changed lesson or
                // lost its lease while the state was loading.
                if (isFinishing() || isDestroyed() || !resumed
                        || lesson != requested || !check()) return;
                // Two parallel lists: the label at index i runs the action at index i, and both
                // are handed to AppEdgeMenu as arrays in that order.
                List<String> labels = new ArrayList<>();
                List<Runnable> actions = new ArrayList<>();
                labels.add("Course contents");
                actions.add(this::showLessons);
                labels.add(focusMode ? "Exit full screen" : "Full screen");
                actions.add(() -> setFocusMode(!focusMode));
                labels.add("Lesson text");
                actions.add(this::showArticle);
                if (!requested.assetIds.isEmpty()) {
                    labels.add("Saved files · " + requested.assetIds.size());
                    actions.add(this::showAssets);
                }
                labels.add("Appearance");
                actions.add(this::showTextSettings);
                // "none" offers completion, "pending" and "completed" only report status; any
                // other value adds nothing.
                if (requested.canCompleteOffline && "none".equals(state)) {
                    labels.add("Mark lesson complete");
                    actions.add(() -> queueCompletion(requested));
                } else if ("pending".equals(state)) {
                    labels.add("Completion waiting to sync");
                    actions.add(() -> status("Completion is queued for server confirmation when you reconnect."));
                } else if ("completed".equals(state)) {
                    labels.add("Completion confirmed");
                    actions.add(() -> status("eClass has confirmed this lesson's completion."));
                }
                labels.add("Access details");
                actions.add(this::showAccessDetails);
                AlertDialog dialog = AppEdgeMenu.create(this, requested.title,
                        labels.toArray(new String[0]), actions.toArray(new Runnable[0]));
                toolsDialog = dialog;
                dialog.setOnDismissListener(ignored -> {
                    // Clears the field only if it still points to this dialog, so a newer menu's
                    // reference is not wiped.
                    if (toolsDialog == dialog) toolsDialog = null;
                });
                secure(dialog);
            });
        });
    }

    private void dismissTools() {
        if (toolsDialog != null) toolsDialog.dismiss();
    }


    /**
     * Each control saves and applies its change at once through appearanceChanged; Done only
     * closes the dialog.
     */
    private void showTextSettings() {
        if (!check()) return;
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), dp(12));
        form.addView(text("Applies to lesson text.", 13));
        LinearLayout size = new LinearLayout(this);
        size.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView value = AppUi.text(this, Integer.toString(textSize), 18, AppUi.INK);
        value.setGravity(android.view.Gravity.CENTER);
        Button smaller = button("A−", () -> {
            // Steps by 2 within 14 to 28, e.g. 16 goes to 14 and a further tap stays at 14.
            textSize = Math.max(14, textSize - 2);
            value.setText(Integer.toString(textSize));
            appearanceChanged();
        });
        Button larger = button("A+", () -> {
            textSize = Math.min(28, textSize + 2);
            value.setText(Integer.toString(textSize));
            appearanceChanged();
        });
        smaller.setContentDescription("Decrease lesson text size");
        larger.setContentDescription("Increase lesson text size");
        size.addView(smaller);
        size.addView(value, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        size.addView(larger);
        form.addView(size);
        Switch serifSwitch = new Switch(this);
        serifSwitch.setText("Serif reading font");
        serifSwitch.setMinHeight(dp(48));
        serifSwitch.setChecked(serif);
        serifSwitch.setOnCheckedChangeListener((view, checked) -> {
            serif = checked;
            appearanceChanged();
        });
        form.addView(serifSwitch);
        form.addView(text("Page color", 14));
        RadioGroup pages = new RadioGroup(this);
        String[] themes = {"Light", "Warm", "Night"};
        for (int i = 0; i < themes.length; i++) {
            RadioButton option = new RadioButton(this);
            // Ids start at 100 so id minus 100 gives the theme index, e.g. Night has id 102 and
            // sets pageTheme to 2.
            option.setId(100 + i);
            option.setText(themes[i]);
            option.setMinHeight(dp(48));
            pages.addView(option);
        }
        pages.check(100 + pageTheme);
        pages.setOnCheckedChangeListener((group, id) -> {
            pageTheme = id - 100;
            appearanceChanged();
        });
        form.addView(pages);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        secure(new AlertDialog.Builder(this).setTitle("Text appearance").setView(scroll)
                .setPositiveButton("Done", null).create());
    }

    /**
     * Persists all three settings. With the article showing it saves the scroll and reloads the
     * styled page, which onPageFinished scrolls back; otherwise only the backgrounds are
     * recoloured.
     */
    private void appearanceChanged() {
        preferences.edit().putInt("text_size", textSize)
                .putInt("page_theme", pageTheme).putBoolean("serif", serif).apply();
        if (showingArticle && article != null) {
            savePosition();
            loadArticleDocument();
        } else {
            syncCanvasBackground();
        }
    }

    private void showArticle() {
        if (!check() || content == null || lesson == null) return;
        savePosition();
        closeContent();
        showingArticle = true;
        syncCanvasBackground();
        // Lessons not saved offline get only a text message and no WebView, so savePosition has
        // nothing to save.
        if (!lesson.availableOffline) {
            content.addView(text(lesson.onlineOnlyReason != null
                            && !lesson.onlineOnlyReason.isEmpty()
                            ? lesson.onlineOnlyReason
                            : "This lesson requires the online course reader.", 16));
            return;
        }
        article = new WebView(this);
        article.setBackgroundColor(articleCanvasColor());
        WebSettings settings = article.getSettings();
        // Scripts, storage, file and content access and network loads are all off, leaving
        // shouldInterceptRequest below as the only source of sub-resources.
        settings.setJavaScriptEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Long presses are consumed, so no text selection or copy menu appears.
        article.setLongClickable(false);
        article.setOnLongClickListener(view -> true);
        article.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String assetId = OfflineReaderPolicy.assetId(request.getUrl().toString());
                OfflineModels.Lesson current = lesson;
                if (assetId == null || current == null || !current.assetIds.contains(assetId)
                        || !"GET".equals(request.getMethod())) return blocked();
                OfflineModels.Asset asset = manifest.asset(assetId);
                if (asset == null || !OfflineAssetViews.isImage(asset.mime)) return blocked();
                try {
                    vault.assertUsable(manifest);
                    return new WebResourceResponse("image/png", null,
                            OfflineAssetViews.imageForArticle(vault, manifest, asset));
                } catch (IOException | RuntimeException exception) {
                    return blocked();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // If reading the position fails, positionRestored stays false and this page never
                // saves a position.
                try {
                    OfflineModels.Position position =
                            vault.readPosition(manifest, lesson.lessonId);
                    // Posted so the scroll runs after layout. It is skipped if the WebView was
                    // replaced in the meantime. savePosition waits for positionRestored, so the
                    // page that has not scrolled yet does not overwrite the stored position.
                    if (position != null) view.post(() -> {
                        if (article == view) { view.scrollTo(0, Math.max(0, position.scrollY)); positionRestored = true; }
                    });
                    else if (article == view) positionRestored = true;
                } catch (IOException ignored) {
                }
            }
        });
        content.addView(article, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        loadArticleDocument();
        article.onResume();
        // A lesson with blank text opens its first media, PDF or slide asset instead; with none of
        // those the empty article remains.
        if (lesson.html == null || lesson.html.trim().isEmpty()) {
            for (String assetId : lesson.assetIds) {
                OfflineModels.Asset asset = manifest.asset(assetId);
                if (asset != null && (OfflineAssetViews.isMedia(asset.mime)
                        || "application/pdf".equals(asset.mime)
                        || "slide-manifest".equals(asset.kind))) {
                    showAsset(asset);
                    return;
                }
            }
        }
    }

    private void loadArticleDocument() {
        // Reset before anything else, so every new page must restore its position before saves
        // resume.
        positionRestored = false;
        if (!check() || article == null) return;
        syncCanvasBackground();
        article.setBackgroundColor(articleCanvasColor());
        // Gives relative URLs in the lesson an https origin under a domain that never resolves;
        // each such request still passes through shouldInterceptRequest.
        article.loadDataWithBaseURL("https://offline.invalid/",
                OfflineReaderPolicy.article(lesson.html, textSize, serif, pageTheme),
                "text/html", "UTF-8", null);
    }

    /**
     * Any theme index other than 1 or 2 gives white.
     */
    private int articleCanvasColor() {
        if (pageTheme == 2) return Color.rgb(15, 23, 42);
        if (pageTheme == 1) return Color.rgb(250, 246, 235);
        return Color.WHITE;
    }

    /**
     * The root uses the page colour only while an offline article is shown; on the Night canvas
     * the header title switches to a light colour so it stays readable.
     */
    private void syncCanvasBackground() {
        if (root == null || expired) return;
        boolean articleCanvas = showingArticle && lesson != null && lesson.availableOffline;
        root.setBackgroundColor(articleCanvas ? articleCanvasColor() : Color.WHITE);
        if (courseHeaderTitle != null) {
            courseHeaderTitle.setTextColor(articleCanvas && pageTheme == 2
                    ? Color.rgb(226, 232, 240) : AppUi.INK);
        }
    }

    /**
     * Refuses assets not listed for the current lesson. The new asset view is resumed here only if
     * the activity is resumed; otherwise onResume does it.
     */
    private void showAsset(OfflineModels.Asset asset) {
        if (!check() || !lesson.assetIds.contains(asset.assetId)) return;
        setChromeVisible(true, false);
        savePosition();
        closeContent();
        showingArticle = false;
        syncCanvasBackground();
        assetView = new OfflineAssetViews(this, asset);
        assetView.setFocusMode(focusMode);
        content.addView(assetView.getView(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        if (resumed) assetView.onResume();
    }

    /**
     * Empty body with status 403 for every refused request.
     */
    private WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Unavailable",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Writes on the worker thread. The success message appears only if the reader is still on the
     * same lesson; the failure message also requires a usable lease.
     */
    private void queueCompletion(OfflineModels.Lesson target) {
        if (!check() || !target.canCompleteOffline) return;
        worker.execute(() -> {
            try {
                vault.queueCompletion(manifest, target.lessonId);
                runOnUiThread(() -> {
                    if (!isFinishing() && lesson == target) status(
                            "Completion queued. It is confirmed by eClass when you reconnect.");
                });
            } catch (IOException exception) {
                runOnUiThread(() -> {
                    if (check() && lesson == target) {
                        status("Unable to queue completion. Reconnect to sync progress, then try again.");
                    }
                });
            }
        });
    }

    /**
     * Runs every second while resumed. It checks the lease on each run and saves the scroll
     * position at most every 5 seconds. The first run after resume usually saves at once, because
     * lastPositionSave is far in the past, but an article's position only once onPageFinished has
     * restored it.
     */
    private void tick() {
        // Returning without reposting stops the loop; onPause also removes the pending post.
        if (!resumed || !check()) return;
        long elapsed = SystemClock.elapsedRealtime();
        if (elapsed - lastPositionSave >= POSITION_INTERVAL_MS) {
            lastPositionSave = elapsed;
            savePosition();
        }
        // Posted on the main handler so onPause's removeCallbacksAndMessages cancels it.
        main.postDelayed(this::tick, 1_000);
    }

    /**
     * Called before almost every action; a null vault or manifest means setup failed, and the
     * first failed lease check triggers expired(), which finishes the activity.
     */
    private boolean check() {
        if (expired || vault == null || manifest == null) return false;
        try {
            vault.assertUsable(manifest);
            return true;
        } catch (IOException exception) {
            expired();
            return false;
        }
    }

    /**
     * Keeps the media position already stored and updates only the scroll, e.g. stored 42000 ms
     * with scroll 1350 saves (42000, 1350). Read or write errors are ignored.
     */
    private void savePosition() {
        if (vault == null || manifest == null || lesson == null || expired
                || !showingArticle || article == null || !positionRestored) return;
        try {
            OfflineModels.Position previous = vault.readPosition(manifest, lesson.lessonId);
            vault.savePosition(manifest, lesson.lessonId,
                    previous == null ? 0 : previous.positionMs, Math.max(0, article.getScrollY()));
        } catch (IOException ignored) {
        }
    }

    /**
     * Dismisses the tools menu, closes any asset view, stops, pauses and destroys the WebView,
     * then empties the frame, so only one content view holds resources at a time.
     */
    private void closeContent() {
        dismissTools();
        if (assetView != null) { assetView.close(); assetView = null; }
        if (article != null) {
            article.stopLoading();
            article.onPause();
            article.removeAllViews();
            article.destroy();
            article = null;
        }
        if (content != null) content.removeAllViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (!check()) return;
        setChromeVisible(true, false);
        applySystemBars();
        if (article != null) article.onResume();
        if (assetView != null) assetView.onResume();
        tick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && resumed && !expired && check()) {
            applySystemBars();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (chromeGesture != null) {
            chromeGesture.end();
        }
        main.removeCallbacksAndMessages(null);
        savePosition();
        if (assetView != null) assetView.onPause();
        if (article != null) article.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate in place of the intent's lesson id.
        if (lesson != null) outState.putLong(EXTRA_LESSON_ID, lesson.lessonId);
        outState.putBoolean("focus", focusMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        focusMode = false;
        if (focusMore != null) focusMore.setVisibility(View.GONE);
        AppSystemBars.apply(this, root, false);
        if (chromeAnimator != null) {
            chromeAnimator.cancel();
        }
        if (chromeGesture != null) chromeGesture.end();
        main.removeCallbacksAndMessages(null);
        closeContent();
        dismissDialogs();
        worker.shutdownNow();
        if (vault != null) vault.close();
        super.onDestroy();
    }

    @Override public Activity activity() { return this; }
    @Override public OfflineVault vault() { return vault; }
    @Override public OfflineModels.Manifest manifest() { return manifest; }
    @Override public long lessonId() { return lesson == null ? 0 : lesson.lessonId; }

    @Override
    public void expired() {
        if (expired) return;
        expired = true;
        if (chromeAnimator != null) {
            chromeAnimator.cancel();
        }
        if (chromeGesture != null) chromeGesture.end();
        if (root != null) root.setVisibility(View.INVISIBLE);
        if (focusMore != null) focusMore.setVisibility(View.GONE);
        focusMode = false;
        AppSystemBars.apply(this, root, false);
        dismissDialogs();
        closeContent();
        Toast.makeText(this, "Saved learning is locked or expired. Reconnect to refresh access.",
                Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void status(String message) {
        if (notice != null && !expired) {
            notice.setText(message);
            noticeBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the chrome, ends any gesture, prunes dialogs no longer showing, adds the secure flag
     * before show and applies the system-bar state after it.
     */
    private void secure(AlertDialog dialog) {
        setChromeVisible(true, false);
        if (chromeGesture != null) chromeGesture.end();
        dialogs.removeIf(item -> !item.isShowing());
        dialogs.add(dialog);
        if (dialog.getWindow() != null) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.show();
        AppSystemBars.applyWindow(dialog.getWindow(), focusMode && !expired && !isFinishing());
    }

    private void dismissDialogs() {
        for (AlertDialog dialog : new ArrayList<>(dialogs)) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        dialogs.clear();
    }

    private TextView text(String value, int sp) {
        TextView view = AppUi.text(this, value, sp, AppUi.INK);
        view.setPadding(dp(20), dp(12), dp(20), dp(12));
        return view;
    }

    private Button button(String text, Runnable action) {
        return AppUi.actionButton(this, text, action);
    }

    /**
     * A vertical icon and caption acting as a button: the caption is hidden from accessibility
     * because the content description carries the full label, and the delegate reports the Button
     * class.
     */
    private View bottomAction(String name, String label, String description,
                              Runnable action) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(android.view.Gravity.CENTER);
        view.addView(AppUi.imageIcon(this, name, AppUi.INK, 24));
        TextView caption = AppUi.text(this, label, 11, AppUi.INK);
        caption.setPadding(0, dp(3), 0, 0);
        caption.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.addView(caption);
        TypedValue ripple = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        view.setBackgroundResource(ripple.resourceId);
        view.setStateListAnimator(null);
        view.setFocusable(true);
        view.setContentDescription(description);
        view.setOnClickListener(ignored -> action.run());
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                          AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        return view;
    }

    private ImageButton icon(String iconName, String label, Runnable action) {
        return AppUi.iconButton(this, iconName, label, action);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (chromeGesture != null && resumed && !expired && !focusMode) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                boolean eligible = !openingTools
                        && inside(content, event.getRawX(), event.getRawY());
                for (AlertDialog dialog : dialogs) {
                    if (dialog.isShowing()) eligible = false;
                }
                if (assetView != null && assetView.isChromeControlAt(
                        event.getRawX(), event.getRawY())) {
                    eligible = false;
                }
                chromeGesture.begin(event.getRawX(), event.getRawY(), eligible);
            } else if (action == MotionEvent.ACTION_MOVE
                    || action == MotionEvent.ACTION_POINTER_DOWN
                    || action == MotionEvent.ACTION_POINTER_UP) {
                AppChromeGesture.Action chrome = chromeGesture.move(event.getRawX(),
                        event.getRawY(), event.getPointerCount());
                if (chrome == AppChromeGesture.Action.HIDE) {
                    setChromeVisible(false, true);
                } else if (chrome == AppChromeGesture.Action.SHOW) {
                    setChromeVisible(true, true);
                }
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                chromeGesture.end();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    // The fraction runs from 0 (header and bottom bar fully shown) to 1 (fully hidden).
    private void setChromeVisible(boolean visible, boolean animate) {
        if (brandArea == null || bottomBar == null || expired) return;
        // Focus mode always targets fully hidden. A repeated animated request for the target
        // already animating is ignored so it is not restarted.
        float target = !focusMode && visible ? 0f : 1f;
        if (animate && chromeAnimator != null && chromeAnimator.isRunning()
                && Math.abs(chromeTargetFraction - target) < 0.001f) return;
        if (chromeAnimator != null) {
            chromeAnimator.cancel();
        }
        chromeTargetFraction = target;
        if (!animate || Math.abs(chromeHiddenFraction - target) < 0.001f) {
            applyChromeFraction(target);
            return;
        }
        // Animates from the current fraction, e.g. hiding from 0 runs 0 to 1 over 160 ms.
        chromeAnimator = ValueAnimator.ofFloat(chromeHiddenFraction, target);
        chromeAnimator.setDuration(160);
        chromeAnimator.addUpdateListener(animation -> {
            if (expired || isDestroyed()) return;
            applyChromeFraction((Float) animation.getAnimatedValue());
        });
        chromeAnimator.start();
    }

    /**
     * Heights, alpha and offsets scale with the visible share, e.g. half hidden gives a 24dp
     * header and 32dp bottom bar at alpha 0.5, each moved 4dp outward. Focus mode forces heights
     * and alpha to 0, and below 1% visible both bars leave the accessibility tree.
     */
    private void applyChromeFraction(float value) {
        chromeHiddenFraction = Math.max(0f, Math.min(1f, value));
        float visible = 1f - chromeHiddenFraction;
        if (focusMore != null) {
            focusMore.setVisibility(focusMode && !expired ? View.VISIBLE : View.GONE);
        }
        LinearLayout.LayoutParams brand =
                (LinearLayout.LayoutParams) brandArea.getLayoutParams();
        brand.height = focusMode ? 0 : Math.round(dp(48) * visible);
        brandArea.setLayoutParams(brand);
        brandArea.setAlpha(focusMode ? 0f : visible);
        brandArea.setTranslationY(-dp(8) * chromeHiddenFraction);
        brandArea.setImportantForAccessibility(focusMode || visible < 0.01f
                ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

        LinearLayout.LayoutParams bottom =
                (LinearLayout.LayoutParams) bottomBar.getLayoutParams();
        bottom.height = focusMode ? 0 : Math.round(dp(64) * visible);
        bottomBar.setLayoutParams(bottom);
        bottomBar.setAlpha(focusMode ? 0f : visible);
        bottomBar.setTranslationY(dp(8) * chromeHiddenFraction);
        bottomBar.setImportantForAccessibility(focusMode || visible < 0.01f
                ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    /**
     * Compares raw screen coordinates with the view's on-screen rectangle, right and bottom edges
     * excluded; a null or hidden view never matches.
     */
    private static boolean inside(View view, float rawX, float rawY) {
        if (view == null || !view.isShown()) return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return rawX >= location[0] && rawY >= location[1]
                && rawX < location[0] + view.getWidth()
                && rawY < location[1] + view.getHeight();
    }

    private int dp(int value) { return AppUi.dp(this, value); }
    /**
     * Checked in order: slide manifest kind first, then PDF, video, audio and image types;
     * anything else is labelled online-only.
     */
    private static String assetLabel(OfflineModels.Asset asset) {
        return "slide-manifest".equals(asset.kind) ? "Static slide preview"
                : "application/pdf".equals(asset.mime) ? "PDF document"
                : asset.mime.startsWith("video/") ? "Lesson video"
                : asset.mime.startsWith("audio/") ? "Lesson audio"
                : OfflineAssetViews.isImage(asset.mime) ? "Lesson image" : "Online-only file format";
    }
    /**
     * Divides by 1,048,576 with one decimal in the device locale, e.g. 1,572,864 bytes gives "1.5
     * MB".
     */
    private static String fileSize(long bytes) {
        return String.format(Locale.getDefault(), "%.1f MB", bytes / 1_048_576.0);
    }
}
