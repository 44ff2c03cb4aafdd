// Stand-in for the Android host: starts the site stand-in and MainActivity under Robolectric, taps
// each bottom tab and, per screen, prints the visible texts and writes target/screens/<tab>.png.
// Run with: mvn -B -q test -Dtest=StartApp
package site;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ke.co.eclass.mobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        SiteStandIn.start();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] names = { "home", "courses", "learning", "cart", "more" };
        ViewGroup bar = bottomBar(activity);
        for (int tab = 0; tab < names.length; tab++) {
            bar.getChildAt(tab).performClick();
            settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            View screen = tab == 4 && dialog != null && dialog.isShowing()
                    ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            System.out.println("== " + names[tab]);
            for (String text : texts(screen, new ArrayList<>())) System.out.println("  " + text);
            save(screen, new File("target/screens/" + names[tab] + ".png"));
            if (dialog != null) dialog.dismiss();
        }
    }

    /** Runs the main looper until the app's background loads have posted their results. */
    public static void settle() throws InterruptedException {
        for (int round = 0; round < 40; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bottom bar is the last child of the activity's content root. */
    public static ViewGroup bottomBar(Activity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) root.getChildAt(root.getChildCount() - 1);
    }

    /** Texts, descriptions and site addresses of the views a person can see. */
    public static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) return out;
        if (view instanceof WebView) out.add("[site page] " + ((WebView) view).getUrl());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) out.add("(" + view.getContentDescription() + ")");
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) texts(((ViewGroup) view).getChildAt(index), out);
        return out;
    }

    public static void save(View view, File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
