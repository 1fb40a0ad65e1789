/*
 * Holds the classroom as a singleton: the subject catalog parsed from the course config, and a
 * pager pointing at the open subject. Building it reads the asset and parses it with Gson, then
 * links each item to its subject. The pager saves each subject's current item as a JSON map from
 * subject key to item key, and restores it by matching those keys. getInstance builds a new
 * catalog whenever the application instance differs from the one it was built with.
 */
package app.model;

import android.content.Context;

import com.gallatec.testdriller.AppController;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.numeric.AppConfig;
import app.numeric.AssetReader;
import app.numeric.TextUtil;
import g4.LectureItem;

/**
 * The classroom: the catalog of subjects read from the course config (assets
 * lecture/&lt;AppConfig.mconfFile&gt;, a JSON list of subjects with their items), and the pager,
 * which holds the subject opened and each subject's current item.
 */
public class LectureScreen {
    private static LectureScreen instance;
    private final Context context;
    public final Catalog catalog = new Catalog();
    public final Pager pager = new Pager();

    public static class Catalog {
        public List<ItemSource> items;
    }

    public class Pager {
        public ItemSource source;

        public LectureItem getCurrentItem() {
            return source.getCurrentItem();
        }

        /** Each subject's key with the key of its current item, as JSON. */
        public String getStateData() {
            Map<String, String> state = new HashMap<>();
            // One entry per subject, holding its key and the key of its current item.
            for (ItemSource subject : catalog.items) state.put(subject.key, subject.getCurrentItem().key);
            return new Gson().toJson(state);
        }

        public void restoreState(String data) {
            // Gson gives null for empty input, and that case leaves every current item as it is.
            Map<String, String> state = new Gson().fromJson(data, new TypeToken<Map<String, String>>() {}.getType());
            if (state == null) return;
            for (ItemSource subject : catalog.items)
                for (LectureItem item : subject.items)
                    if (item.key.equals(state.get(subject.key))) subject.setCurrentItem(item);
        }
    }

    private LectureScreen(Context context) {
        this.context = context;
        // Read from the bundled assets. readText gives null when the file can't be read.
        String config = AssetReader.readText(context, TextUtil.joinPath("lecture", AppConfig.mconfFile));
        catalog.items = new Gson().fromJson(config, new TypeToken<List<ItemSource>>() {}.getType());
        // Links every parsed item back to its subject before the catalog is used.
        for (ItemSource subject : catalog.items) subject.prepare();
    }

    public static synchronized LectureScreen getInstance() {
        // A new application instance rebuilds the catalog from the asset, which resets every
        // subject to its first item until restoreState runs again.
        if (instance == null || instance.context != AppController.getInstance()) instance = new LectureScreen(AppController.getInstance());
        return instance;
    }
}
