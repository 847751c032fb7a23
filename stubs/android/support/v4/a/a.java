// Stand-in for the support library's permission helpers (android.support.v4.a, shrunk name a),
// which no registry serves under this name: hands on to the framework.
package android.support.v4.a;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public class a {

    /** Asks the system for the permissions; the answer comes to onRequestPermissionsResult. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /** PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
