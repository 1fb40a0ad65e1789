/*
 * Reports ready only when AppConfig.dataArray is non-null and holds at least one element.
 */
package app.status;

import app.numeric.AppConfig;

/** Whether the loaded config gives the app something to practise. */
public class ReadinessCheck {
    public static boolean check() {
        return AppConfig.dataArray != null && AppConfig.dataArray.length > 0;
    }
}
