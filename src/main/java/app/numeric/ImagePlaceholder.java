/*
 * Decodes the classroom drawable through the application instance's resources on every call, so
 * each caller receives a new bitmap.
 */
package app.numeric;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallatec.distinctionpro.jamb.R;
import com.gallatec.testdriller.AppController;

/** The picture shown for a subject without an icon: the classroom's own. */
public class ImagePlaceholder {
    public static Bitmap getDefault() {
        return BitmapFactory.decodeResource(AppController.getInstance().getResources(), R.drawable.classroom);
    }
}
