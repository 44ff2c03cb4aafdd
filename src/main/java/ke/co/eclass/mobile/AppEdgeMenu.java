/*
 * Builds an AlertDialog whose content is a close button above a scrollable column of rounded icon
 * buttons, one per label. The dialog sits at the bottom end of the window with no dim, animation
 * or window background. Each label picks its icon by keyword and runs its action after the menu is
 * dismissed; a null action leaves the item disabled and faded. The dialog is returned created but
 * not shown.
 */
package ke.co.eclass.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Locale;

/** Modal edge menu of icon buttons anchored to the bottom end of the screen. */
public final class AppEdgeMenu {
  private AppEdgeMenu() {}

  public static AlertDialog create(Activity activity, String title, String[] labels, Runnable[] actions) {
    // Labels and actions pair by index; mismatched lengths or more than 32 entries throw.
    if (labels.length != actions.length || labels.length > 32)
      throw new IllegalArgumentException("Invalid edge menu");
    AlertDialog menu = new AlertDialog.Builder(activity).create();

    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER_HORIZONTAL);
    content.setClipChildren(false);
    content.setClipToPadding(false);
    content.setBackgroundColor(Color.TRANSPARENT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) content.setAccessibilityPaneTitle(title);
    // The close item sits outside the scroller, so it stays visible however long the list is.
    addItem(activity, content, "close", "Close options", menu::dismiss);

    ScrollView scroller = new ScrollView(activity);
    scroller.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
    scroller.setSmoothScrollingEnabled(false);
    scroller.setVerticalScrollBarEnabled(false);
    scroller.setClipChildren(false);
    scroller.setClipToPadding(false);
    scroller.setBackgroundColor(Color.TRANSPARENT);
    LinearLayout list = new LinearLayout(activity);
    list.setOrientation(LinearLayout.VERTICAL);
    list.setGravity(Gravity.CENTER_HORIZONTAL);
    list.setClipChildren(false);
    list.setClipToPadding(false);
    for (int i = 0; i < labels.length; i++) {
      String label = labels[i];
      Runnable action = actions[i];
      addItem(activity, list, icon(label), label,
          action == null ? null : () -> { menu.dismiss(); action.run(); });
    }
    scroller.addView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT));
    int displayHeight = activity.getResources().getDisplayMetrics().heightPixels;
    // At a density factor of 1 and a display height of 2000 px: 2000 × 0.68 − 64 = 1296 px, never
    // below 100dp.
    int maximum = Math.max(dp(activity, 100), (int) (displayHeight * 0.68f) - dp(activity, 64));
    LinearLayout.LayoutParams scrollerBounds = new LinearLayout.LayoutParams(
        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
        Math.min(dp(activity, labels.length * 64), maximum));
    content.addView(scroller, scrollerBounds);

    menu.setView(content, 0, 0, 0, 0);
    menu.setCanceledOnTouchOutside(true);
    menu.create();
    Window window = menu.getWindow();
    if (window == null) throw new IllegalStateException("Menu window unavailable");
    window.setWindowAnimations(0);
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.setDimAmount(0f);
    int menuWidth = dp(activity, 72);
    int endMargin = dp(activity, 8);
    int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    WindowManager.LayoutParams layout = window.getAttributes();
    // With BOTTOM|END gravity, x and y are offsets inward from the end and bottom edges.
    layout.gravity = Gravity.BOTTOM | Gravity.END;
    layout.x = endMargin;
    layout.y = dp(activity, 72);
    // Width is 72dp, but no more than the screen width minus 24dp on narrow screens.
    layout.width = Math.min(menuWidth, screenWidth - dp(activity, 24));
    layout.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
    window.setAttributes(layout);
    return menu;
  }

  private static void addItem(Activity activity, LinearLayout content, String icon, String label, Runnable action) {
    // Only the label "Reading theme", in any case, gets a fuller accessibility description.
    String accessible = label.equalsIgnoreCase("Reading theme")
        ? "Toggle dark or light reading theme" : label;
    ImageButton item = AppUi.iconButton(activity, icon, accessible,
        () -> { if (action != null) action.run(); });
    item.setImageTintList(ColorStateList.valueOf(action == null ? AppUi.MUTED : AppUi.BLUE));
    GradientDrawable background = AppUi.rounded(activity, AppUi.SURFACE, 24);
    background.setStroke(dp(activity, 1), AppUi.BORDER);
    // Translucent blue ripple over the bordered rounded surface, with a white rounded layer
    // bounding it.
    item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x302563eb), background,
        AppUi.rounded(activity, 0xffffffff, 24)));
    item.setEnabled(action != null);
    item.setAlpha(action == null ? 0.45f : 1f);
    item.setElevation(dp(activity, 2));
    LinearLayout.LayoutParams bounds = new LinearLayout.LayoutParams(
        dp(activity, 48), dp(activity, 48));
    bounds.gravity = Gravity.CENTER_HORIZONTAL;
    bounds.topMargin = dp(activity, 8);
    bounds.bottomMargin = dp(activity, 8);
    content.addView(item, bounds);
  }

  private static int dp(Activity activity, int value) {
    return AppUi.dp(activity, value);
  }

  /**
   * The first matching keyword wins, so order matters: "Exit full screen" gets restore before the
   * focus rule, and "Light theme" gets sun before "theme" gives moon; unmatched labels get info.
   */
  private static String icon(String label) {
    String value = label.toLowerCase(Locale.ROOT);
    if (value.contains("back")) return "back";
    if (value.contains("exit full screen")) return "restore";
    if (value.contains("focus") || value.contains("full screen")) return "focus";
    if (value.contains("logo") || value.contains("restore")) return "restore";
    if (value.contains("content") || value.contains("learning") || value.contains("course")) return "learning";
    if (value.contains("light mode") || value.contains("light theme")) return "sun";
    if (value.contains("dark mode") || value.contains("dark theme")
        || value.contains("theme") || value.contains("appearance")) return "moon";
    if (value.contains("text")) return "text";
    if (value.contains("refresh")) return "refresh";
    if (value.contains("find")) return "search";
    if (value.contains("cookie")) return "settings";
    if (value.contains("complete") || value.contains("certificate")) return "check";
    if (value.contains("profile") || value.contains("account")) return "account";
    if (value.contains("file") || value.contains("media") || value.contains("notes")) return "file";
    if (value.contains("privacy")) return "lock";
    if (value.contains("institution")) return "institutions";
    if (value.contains("book")) return "books";
    if (value.contains("cart")) return "cart";
    if (value.contains("favourite") || value.contains("favorite")) return "heart";
    if (value.contains("subscription") || value.contains("bundle")) return "categories";
    if (value.contains("share")) return "share";
    return "info";
  }
}
