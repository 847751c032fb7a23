// Stand-in for the support library's compat activity (android.support.v7.app, shrunk name d),
// which no registry serves under this name: a plain framework Activity.
package android.support.v7.app;

import android.app.Activity;
import android.app.ActionBar;

public class d extends Activity {

    /** The window's action bar, or null where the theme has none. */
    public a g() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new a(actionBar);
    }
}
