/*
 * Shows a one-button alert; the OK button has no listener, so pressing it only dismisses the
 * dialog.
 */
package y4;

import android.app.Activity;
import android.app.AlertDialog;

public class Notifier {

    /** A dialog with the title, the message and an OK button. */
    public static void showMessage(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }
}
