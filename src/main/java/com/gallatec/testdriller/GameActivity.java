/*
 * Builds a flat list of region and mode choices from the map catalog's config file. A tapped
 * position is turned back into a region index and a mode name, which go as intent extras to
 * MapGameActivity.
 */
package com.gallatec.testdriller;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gallatec.distinctionpro.jamb.R;

import java.util.ArrayList;
import java.util.List;

import app.map.MapCatalog;
import app.numeric.AppConfig;

/**
 * The home's game card: each map of the catalog twice, to play (Game) or to study (Study).
 * A choice opens the map screen with the map's catalog index and the mode.
 */
public class GameActivity extends BaseActivity {
    /**
     * The array's order and length set the position mapping below; every region appears once per
     * mode, in this order.
     */
    static final String[] modes = {"Game", "Study"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setupToolbar(getString(R.string.educatioal_game_title));
        List<String> choices = new ArrayList<>();
        // Regions in catalog order, each followed by its two modes. So positions 0 and 1 are
        // region 0 as Game and Study, and positions 2 and 3 are region 1.
        for (String map : new MapCatalog(AppConfig.mapConfFile, "flags", "map").regionNames)
            for (String mode : modes) choices.add(map + " - " + mode);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, choices));
        // Dividing by the mode count gives the region index, and the remainder gives the mode. For
        // example, position 5 gives index 5/2 = 2 and mode modes[1], "Study".
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, MapGameActivity.class)
                .putExtra("location_index", position / modes.length)
                .putExtra("Mode", modes[position % modes.length])));
    }

    @Override
    public String getScreenName() {
        return "game";
    }
}
