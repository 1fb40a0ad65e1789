/*
 * Checks that the activation screen shows the product key with its title and label. Entering the
 * product key itself as the activation key must be refused, leaving no key saved, no licence flag
 * set and the licence of type TYPE_KEY still inactive.
 */
package com.gallatec.testdriller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.gallatec.distinctionpro.jamb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.numeric.AppConfig;
import app.numeric.Preferences;
import g4.LicenseManager;

@RunWith(RobolectricTestRunner.class)
public class ProActActivityTest {

    @Test
    public void showsTheProductKeyAndRefusesAWrongActivationKey() {
        // Clearing the flag means the activity starts without a configuration already loaded. The
        // non-empty productKey afterwards shows that starting the screen filled it in.
        AppConfig.configLoaded = false;
        ProActActivity activity = Robolectric.buildActivity(ProActActivity.class).setup().get();
        assertFalse(AppConfig.productKey.isEmpty());
        assertEquals(activity.getString(R.string.activation_title), activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.product_key_label, AppConfig.productKey),
                ((TextView) activity.findViewById(R.id.product_key)).getText().toString());

        ((EditText) activity.findViewById(R.id.activation_key)).setText(AppConfig.productKey);
        activity.findViewById(R.id.activate_button).performClick();

        assertEquals(activity.getString(R.string.activation_refused),
                ((TextView) activity.findViewById(R.id.activation_message)).getText().toString());
        // Nothing of the refused attempt may persist: the stored activation key stays empty and
        // the licence stays inactive.
        assertEquals("", Preferences.getInstance().getActivationKey());
        assertFalse(AppConfig.isLicensedFlag());
        assertEquals(LicenseManager.TYPE_KEY, LicenseManager.getInstance().getType());
        assertFalse(LicenseManager.getInstance().getLicense().isActive());
    }
}
