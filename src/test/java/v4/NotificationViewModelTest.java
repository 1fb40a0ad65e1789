/*
 * A notification logged through Analytics must raise the count of a view model made afterwards to
 * 1. Opening NotificationActivity lists it as title and message, and once the main looper runs,
 * the count drops to 0. The notification must also reach the backend's notifications list, which
 * is filled on the server's own thread.
 */
package v4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.lifecycle.LiveData;

import com.gallatec.distinctionpro.jamb.R;
import com.gallatec.testdriller.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.analytics.Analytics;
import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class NotificationViewModelTest {

    @Test
    public void aNotificationRaisesTheCountUntilTheNotificationScreenShowsIt() throws Exception {
        // The port is read from backend_url, so the server listens where the app posts.
        BackendStub backend = BackendStub.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.backend_url)).getPort());
        try {
            Analytics.log("Classroom", "Whoa, nailed it", "NEW_SCORE", null);
            LiveData<Integer> count = new NotificationViewModel().getCount();
            assertEquals(1, (int) count.getValue());

            NotificationActivity activity = Robolectric.setupActivity(NotificationActivity.class);
            ListView list = activity.findViewById(R.id.list);
            assertEquals("Classroom\nWhoa, nailed it", list.getAdapter().getItem(0));
            // The count drops only after this idle, so the reset is posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, (int) count.getValue());

            // Polls for up to 50 × 100 ms = 5 s; if nothing arrives, get(0) fails with
            // IndexOutOfBoundsException.
            for (int i = 0; i < 50 && backend.notifications.isEmpty(); i++) Thread.sleep(100);
            assertEquals("Whoa, nailed it", backend.notifications.get(0).get("message"));
        } finally {
            backend.stop();
        }
    }
}
