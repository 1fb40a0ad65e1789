/*
 * request checks each permission. When all are held it calls onGranted at once; otherwise it asks
 * the system only for the missing ones. The activity must then pass its onRequestPermissionsResult
 * arguments to handleResult, which decides between onGranted and onDenied.
 */
package app.numeric;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for the runtime permissions the app does not hold yet. The callback hears onGranted when
 * all of them are granted, and onDenied otherwise.
 */
public class PermissionRequester {
    /**
     * The system hands this code back with the result; handleResult ignores any other code.
     */
    private static final int REQUEST_CODE = 4101;

    public interface Callback {
        void onGranted(List<String> perms);

        void onDenied();
    }

    private final Activity activity;
    private final String[] permissions;
    private final Callback callback;

    public PermissionRequester(Activity activity, String[] permissions, Callback callback) {
        this.activity = activity;
        this.permissions = permissions;
        this.callback = callback;
    }

    public void request() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With nothing missing, the callback runs before request returns and receives the full
        // constructor list.
        if (missing.isEmpty()) callback.onGranted(Arrays.asList(permissions));
        else ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * A result for another request code is not this requester's. A cancelled request arrives
     * with no results and counts as denied.
     */
    public void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) return;
        List<String> granted = new ArrayList<>();
        // The permissions argument shadows the field and holds only the permissions that were
        // asked for; grantResults matches it index by index.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) granted.add(permissions[i]);
        }
        // Requiring at least one grant turns an empty result, as from a cancelled dialog, into a
        // denial. On success onGranted receives only the permissions just asked for, not the
        // constructor's full list.
        if (granted.size() > 0 && granted.size() == permissions.length) callback.onGranted(granted);
        else callback.onDenied();
    }
}
