// Stand-in for the support library's ActionBar: hides the platform action bar, when the window has one.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar mActionBar;

    ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void hide() {
        if (mActionBar != null) {
            mActionBar.hide();
        }
    }
}
