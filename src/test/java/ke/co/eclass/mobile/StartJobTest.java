/*
 * Launches the app and checks its start screen: a bottom bar of exactly five tabs in order, each
 * identified by its content description, each with an icon drawn and only Home selected, and a
 * Home screen showing "Explore" and then a course title.
 */
package ke.co.eclass.mobile;

import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;

import site.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 1: the launcher opens the native Home above a bottom bar of five tabs. */
public class StartJobTest extends AppTestSupport {
    @Test
    public void launcherOpensHomeWithTheBottomBar() {
        launch();
        LinearLayout bar = (LinearLayout) StartApp.bottomBar(app);
        String[] labels = { "Home", "Courses", "Learning", "Cart", "More" };
        // Checking the child count first makes an extra or missing tab fail here, before the loop
        // casts each child by index.
        assertEquals(labels.length, bar.getChildCount());
        for (int index = 0; index < labels.length; index++) {
            LinearLayout tab = (LinearLayout) bar.getChildAt(index);
            assertEquals(labels[index], tab.getContentDescription());
            assertNotNull(((ImageView) tab.getChildAt(0)).getDrawable());
            assertEquals(index == 0, tab.isSelected());
        }
        assertTrue(screen().contains("Explore"));
        waitForText("Introduction to Accounting");
    }
}
