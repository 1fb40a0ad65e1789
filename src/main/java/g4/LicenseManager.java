package g4;

import app.numeric.AppConfig;

/**
 * The app's licence: a key licence (type 1) once the product config has given the product its
 * key, active exactly when AppConfig's activation check passes.
 */
public class LicenseManager {
    public static final int TYPE_KEY = 1;
    private static final LicenseManager instance = new LicenseManager();

    public static LicenseManager getInstance() {
        return instance;
    }

    public int getType() {
        return AppConfig.productKey != null ? TYPE_KEY : 0;
    }

    public License getLicense() {
        return new License();
    }

    public static class License {
        public boolean isActive() {
            return AppConfig.isLicensedFlag();
        }
    }
}
