// Stand-in for the support library's AppCompatActivity: the platform Activity with a support
// action bar that wraps the platform one.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        // Never null here, unlike AppCompat, which returns null when the window has no action bar.
        return new ActionBar(getActionBar());
    }
}
