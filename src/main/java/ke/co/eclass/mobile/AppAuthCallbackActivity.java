/*
 * Receives a sign-in callback link and checks it with AppAuthPolicy.callback against the preview
 * callback path. If it passes, the same data URI goes to MainActivity, reusing the existing
 * instance. The activity always finishes, whether or not the link was valid.
 */
package ke.co.eclass.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class AppAuthCallbackActivity extends Activity {
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    String callback = getIntent() == null ? null : getIntent().getDataString();
    try {
      AppAuthPolicy.callback(callback, BuildConfig.SITE_URL, "preview");
      Intent relay = new Intent(this, MainActivity.class).setData(getIntent().getData())
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(relay);
    } catch (Exception ignored) {
      // An invalid callback is dropped without revealing its code, state, or provider details.
    }
    finish();
  }
}
