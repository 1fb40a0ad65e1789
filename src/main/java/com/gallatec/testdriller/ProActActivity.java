/*
 * Loads the app config, shows the product key, and checks a typed activation key against Term's
 * expected key. A match is saved in preferences and in AppConfig's in-memory fields. A mismatch,
 * or a config that failed to load, only shows the refusal message.
 */
package com.gallatec.testdriller;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.gallatec.distinctionpro.jamb.R;

import app.numeric.AppConfig;
import app.numeric.Preferences;
import app.numeric.Term;

/**
 * Activation: shows the product key and takes the activation key. Only the key Term expects for
 * this product is stored; any other is refused with a message.
 */
public class ProActActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_act);
        setupToolbar(getString(R.string.activation_title));
        // Loaded before the product key label is filled, since the label reads
        // AppConfig.productKey.
        AppConfig.loadConfig();
        ((TextView) findViewById(R.id.product_key)).setText(getString(R.string.product_key_label, AppConfig.productKey));
        findViewById(R.id.activate_button).setOnClickListener(v -> activate());
    }

    private void activate() {
        // Surrounding spaces are trimmed, so a pasted key with a trailing space still matches.
        String key = ((EditText) findViewById(R.id.activation_key)).getText().toString().trim();
        TextView message = findViewById(R.id.activation_message);
        // Both conditions are needed. If the config has not loaded, even a matching key is
        // refused.
        if (AppConfig.configLoaded && key.equals(Term.activationKey)) {
            // Written to preferences and to the in-memory AppConfig fields, so checks such as
            // isLicensedFlag see the licence in this run.
            Preferences.getInstance().setActivationKey(key);
            AppConfig.activationKey = key;
            AppConfig.isLicensed = true;
            message.setText(R.string.activation_done);
        } else {
            // A refused key changes nothing stored; the user can retry.
            message.setText(R.string.activation_refused);
        }
    }

    @Override
    public String getScreenName() {
        return "activation";
    }
}
