/*
 * Sends a URL to whichever app handles ACTION_VIEW. With no such app, startActivity throws
 * ActivityNotFoundException.
 */
package app.numeric;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Browser {

    /** Opens the page in the device's browser. */
    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
