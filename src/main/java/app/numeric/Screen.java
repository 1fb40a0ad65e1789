/*
 * Multiply dp by this for pixels: 16 dp at a density of 2.0 is 32 px.
 */
package app.numeric;

import com.gallatec.testdriller.AppController;

public class Screen {
    /** Pixels per dp of the display. */
    public static float density() {
        return AppController.getInstance().getResources().getDisplayMetrics().density;
    }
}
