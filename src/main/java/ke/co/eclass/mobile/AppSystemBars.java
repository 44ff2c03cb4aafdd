package ke.co.eclass.mobile;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/** Hides the status and navigation bars in immersive reading and shows them again otherwise. */
public final class AppSystemBars {
    private AppSystemBars() {}

    /** Applies to the activity window, then asks root for new insets so its listener reruns. */
    public static void apply(Activity activity, View root, boolean immersive) {
        if (activity == null || root == null) return;
        applyWindow(activity.getWindow(), immersive);
        root.requestApplyInsets();
    }

    /** Hidden bars come back only transiently, by a swipe from the edge. */
    public static void applyWindow(Window window, boolean immersive) {
        if (window == null) return;
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
        if (immersive) {
            controller.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }
}
