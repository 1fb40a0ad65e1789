/*
 * Shows the virtual assistant screen's frame: it sets the shared activity_screen layout, titles
 * the toolbar with virtual_assistant_title and reports "virtual_assistant" as its screen name.
 */
package com.gallatec.testdriller;

import android.os.Bundle;

import com.gallatec.distinctionpro.jamb.R;

/**
 * The screen that the home's virtual assistant card opens. Only its frame is in this program.
 */
public class VirtualAssistantActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);
        setupToolbar(getString(R.string.virtual_assistant_title));
    }

    @Override
    public String getScreenName() {
        return "virtual_assistant";
    }
}
