/*
 * Shows the stored notification texts in a plain single-line list, using the list returned by
 * Analytics.readAll.
 */
package com.gallatec.testdriller;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gallatec.distinctionpro.jamb.R;

import app.analytics.Analytics;

/**
 * Lists the stored notifications, newest first. Opening the list marks them all read, so the
 * home's badge falls back.
 */
public class NotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setupToolbar(getString(R.string.notifications));
        ListView list = findViewById(R.id.list);
        // Each entry is shown through its string form in a stock one-line row; an empty list shows
        // an empty screen.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, Analytics.readAll()));
    }

    @Override
    public String getScreenName() {
        return "notifications";
    }
}
