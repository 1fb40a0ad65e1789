/*
 * Reports a key-type licence whose activity is read again from AppConfig on every isActive call.
 */
package g4;

import app.numeric.AppConfig;

/**
 * The app's licence: a key licence (type 1), active exactly when AppConfig's activation check
 * passes.
 */
public class LicenseManager {
    public static final int TYPE_KEY = 1;
    private static final LicenseManager instance = new LicenseManager();

    public static LicenseManager getInstance() {
        return instance;
    }

    public int getType() {
        return TYPE_KEY;
    }

    public License getLicense() {
        // A new License each time, with no state of its own, so a change to AppConfig's flag shows
        // at once.
        return new License();
    }

    public static class License {
        public boolean isActive() {
            return AppConfig.isLicensedFlag();
        }
    }
}
