/*
 * Builds Android views in code from one light palette, with every size given in dp and turned into
 * whole pixels by dp. rounded supplies the rounded GradientDrawable behind card and both kinds of
 * button. icon maps short names to drawable resources, and both imageIcon and the name-based
 * iconButton go through it. Click handlers take a plain Runnable and ignore the clicked view.
 */
package ke.co.eclass.mobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AppUi {
    /**
     * Colours are packed ARGB ints with a full-alpha high byte, so they work directly with
     * setTextColor and GradientDrawable.setColor.
     */
    public static final int BACKGROUND = 0xfff5f7fc;
    public static final int SURFACE = 0xffffffff;
    public static final int BORDER = 0xffe2e8f0;
    public static final int INK = 0xff0f172a;
    public static final int MUTED = 0xff64748b;
    public static final int BLUE = 0xff2563eb;

    private AppUi() {}

    /**
     * Multiplies by the display density and rounds to the nearest pixel: 16 dp at density 2.75 is
     * 44.0, giving 44, and 1 dp at density 0.75 rounds up to 1.
     */
    public static int dp(Context context, float value) {
        return Math.round(
                value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * setTextSize with a bare float reads the size as scaled pixels, so the text follows the
     * user's font scale; the "kern" feature string turns on kerning.
     */
    public static TextView text(Context context, String value, float sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setFontFeatureSettings("kern");
        return view;
    }

    public static GradientDrawable rounded(Context context, int color, float radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(context, radiusDp));
        return shape;
    }

    /**
     * Gives a vertical panel with a white fill, 18 dp corners, a 1 dp BORDER outline and 16 dp
     * padding on every side; the caller adds the children.
     */
    public static LinearLayout card(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable shape = rounded(context, SURFACE, 18);
        shape.setStroke(dp(context, 1), BORDER);
        panel.setBackground(shape);
        int pad = dp(context, 16);
        panel.setPadding(pad, pad, pad, pad);
        return panel;
    }

    /**
     * The tint recolours the drawable, the view is marked as skipped by accessibility services,
     * and the square LinearLayout params expect a LinearLayout parent.
     */
    public static ImageView imageIcon(
            Context context, String name, int color, int sizeDp) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(icon(name));
        icon.setImageTintList(ColorStateList.valueOf(color));
        icon.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        icon.setLayoutParams(new LinearLayout.LayoutParams(
                dp(context, sizeDp), dp(context, sizeDp)));
        return icon;
    }

    public static ImageButton iconButton(
            Context context, String name, String label, Runnable callback) {
        return iconButton(context, icon(name), label, callback);
    }

    /**
     * Gives a 48 dp square button whose 12 dp padding leaves a 24 dp area for the INK-tinted
     * image; the label serves as both the spoken description and the long-press tooltip.
     */
    public static ImageButton iconButton(
            Context context, int icon, String label, Runnable callback) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(icon);
        button.setImageTintList(ColorStateList.valueOf(INK));
        button.setContentDescription(label);
        button.setTooltipText(label);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int size = dp(context, 48);
        int pad = dp(context, 12);
        button.setPadding(pad, pad, pad, pad);
        button.setMinimumWidth(size);
        button.setMinimumHeight(size);
        button.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        // A 24 dp radius on a 48 dp square makes the transparent shape a circle, and the ripple
        // colour keeps BLUE's RGB at a low alpha.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x182563eb),
                rounded(context, 0, 24),
                null));
        button.setOnClickListener(value -> callback.run());
        return button;
    }

    public static Button actionButton(
            Context context, String text, Runnable callback) {
        return actionButton(context, text, callback, false);
    }

    /**
     * Primary buttons get white text on a BLUE fill with a faint white ripple; the others get BLUE
     * text on a pale fill with a BLUE-tinted ripple.
     */
    public static Button actionButton(
            Context context,
            String text,
            Runnable callback,
            boolean primary) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(Typeface.create(
                "sans-serif-medium", Typeface.NORMAL));
        button.setTextColor(primary ? SURFACE : BLUE);
        GradientDrawable shape = rounded(
                context, primary ? BLUE : 0xffeff6ff, 12);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(primary ? 0x30ffffff : 0x182563eb),
                shape,
                null));
        // Clearing the state list animator removes the default press elevation and shadow that
        // Button gets from its theme.
        button.setStateListAnimator(null);
        button.setGravity(Gravity.CENTER);
        // TextView and View keep separate minimums, so each pair is set: height keeps a 48 dp
        // touch target, and width drops to 0 so short labels are not widened by the theme's
        // minimum.
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(context, 16), dp(context, 10),
                dp(context, 16), dp(context, 10));
        button.setOnClickListener(value -> callback.run());
        return button;
    }

    /**
     * Unknown names fall back to the info icon instead of failing, and download/offline, sun/light
     * and moon/dark are aliases; a null name throws NullPointerException from the string switch.
     */
    public static int icon(String name) {
        switch (name) {
            case "home": return R.drawable.ic_home;
            case "courses": return R.drawable.ic_courses;
            case "learning": return R.drawable.ic_learning;
            case "more": return R.drawable.ic_more;
            case "back": return R.drawable.ic_ui_back;
            case "refresh": return R.drawable.ic_refresh;
            case "search": return R.drawable.ic_ui_search;
            case "account": return R.drawable.ic_ui_account;
            case "cart": return R.drawable.ic_ui_cart;
            case "heart": return R.drawable.ic_ui_heart;
            case "cart-favourites": return R.drawable.ic_ui_cart_favourites;
            case "share": return R.drawable.ic_share;
            case "categories": return R.drawable.ic_ui_categories;
            case "books": return R.drawable.ic_ui_books;
            case "download": case "offline": return R.drawable.ic_ui_download;
            case "events": return R.drawable.ic_ui_events;
            case "institutions": return R.drawable.ic_ui_institutions;
            case "sun": case "light": return R.drawable.ic_ui_sun;
            case "moon": case "dark": return R.drawable.ic_ui_moon;
            case "list": return R.drawable.ic_ui_list;
            case "text": return R.drawable.ic_ui_text;
            case "settings": return R.drawable.ic_ui_settings;
            case "check": return R.drawable.ic_ui_check;
            case "chevron-right": return R.drawable.ic_ui_chevron_right;
            case "chevron-left": return R.drawable.ic_ui_chevron_left;
            case "chevron-down": return R.drawable.ic_ui_chevron_down;
            case "file": return R.drawable.ic_ui_file;
            case "close": return R.drawable.ic_ui_close;
            case "focus": return R.drawable.ic_ui_focus;
            case "restore": return R.drawable.ic_ui_restore;
            case "cloud-off": return R.drawable.ic_ui_cloud_off;
            case "rewind": return R.drawable.ic_ui_rewind;
            case "play": return R.drawable.ic_ui_play;
            case "pause": return R.drawable.ic_ui_pause;
            case "forward": return R.drawable.ic_ui_forward;
            case "open": return R.drawable.ic_ui_open;
            case "lock": return R.drawable.ic_ui_lock;
            case "delete": return R.drawable.ic_ui_delete;
            default: return R.drawable.ic_ui_info;
        }
    }
}
