/*
 * Puts a MapGameFragment over the whole content area. The fragment reads the map and mode from the
 * activity's intent.
 */
package com.gallatec.testdriller;

import android.os.Bundle;

import app.map.MapGameFragment;

/**
 * Holds the map screen for the map and mode that its intent carries ("location_index", "Mode").
 */
public class MapGameActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on a fresh start. After recreation the fragment manager restores the existing
        // fragment, so a second one is never stacked on top.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MapGameFragment()).commit();
    }

    @Override
    public String getScreenName() {
        return "map_game";
    }
}
