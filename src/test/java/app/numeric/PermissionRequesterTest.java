/*
 * Replays permission results into PermissionRequester and records which callback fires. A result
 * with another request code is ignored. Any denial, or an empty result, reports denied. All grants
 * report granted with the permissions. Once the app already holds them, request() reports granted
 * without a new result.
 */
package app.numeric;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {

    @Test
    public void reportsGrantedOnlyWhenEveryPermissionIsGranted() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<String> heard = new ArrayList<>();
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA};
        PermissionRequester requester = new PermissionRequester(activity, permissions, new PermissionRequester.Callback() {
            @Override
            public void onGranted(List<String> perms) {
                heard.add("granted " + perms.size());
            }

            @Override
            public void onDenied() {
                heard.add("denied");
            }
        });
        requester.request();
        // The request code the activity recorded; only results that carry it are handled.
        int requestCode = Shadows.shadowOf(activity).getLastRequestedPermission().requestCode;
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;

        // The foreign code adds nothing, so the four callbacks heard come from the next three
        // results and the last request().
        requester.handleResult(requestCode + 1, permissions, new int[]{granted, granted});
        requester.handleResult(requestCode, permissions, new int[]{granted, denied});
        // Empty arrays count as a denial, not as every permission granted.
        requester.handleResult(requestCode, new String[0], new int[0]);
        requester.handleResult(requestCode, permissions, new int[]{granted, granted});
        Shadows.shadowOf(activity.getApplication()).grantPermissions(permissions);
        // The permissions are now held, so this request reports granted with both of them at once.
        requester.request();
        assertEquals(List.of("denied", "denied", "granted 2", "granted 2"), heard);
    }
}
