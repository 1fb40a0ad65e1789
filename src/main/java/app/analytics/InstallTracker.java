/*
 * Posts AppConfig's device params to the backend's "install" endpoint through Analytics.send,
 * without waiting for a reply.
 */
package app.analytics;

import app.numeric.AppConfig;

/** Reports a new install to the maker's backend (R.string.backend_url). */
public class InstallTracker {

    /** Sends the device params in the background; a failure is ignored. */
    public static void track() {
        Analytics.send("install", AppConfig.getDeviceParams());
    }
}
