/*
 * The common parent of every screen. It requires a screen name and wires an optional toolbar in as
 * the action bar. It also sends the results of started activities to a handler that the screen
 * registered under the same request code. The handler is registered before starting the activity,
 * and the result arrives later through onActivityResult.
 */
package com.gallatec.testdriller;

import android.content.Intent;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gallatec.distinctionpro.jamb.R;

import java.util.function.Consumer;

/**
 * The base of every screen: its name, its toolbar, and the results of the activities it starts,
 * handed to the handler registered for their request code.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * One handler per request code; registering the same code again replaces the earlier handler.
     */
    private final SparseArray<Consumer<Intent>> resultHandlers = new SparseArray<>();

    public abstract String getScreenName();

    /**
     * A layout with a toolbar gets it as the action bar, which then shows the title.
     */
    protected void setupToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout without a toolbar view still gets its title set, through the default action bar
        // or the window.
        if (toolbar != null) setSupportActionBar(toolbar);
        setTitle(title);
    }

    public void registerResultHandler(int requestCode, Consumer<Intent> handler) {
        resultHandlers.put(requestCode, handler);
    }

    public void unregisterResultHandler(int requestCode) {
        resultHandlers.remove(requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Consumer<Intent> handler = resultHandlers.get(requestCode);
        // Only RESULT_OK reaches the handler, and data is passed as delivered. A cancelled or
        // unknown result is dropped, and the handler stays registered for the next result.
        if (handler != null && resultCode == RESULT_OK) handler.accept(data);
    }
}
