/*
 * Reads and writes per-item progress rows keyed by LectureItem.getKey(). saveAll writes through
 * with replace, so a saved object overwrites the whole stored row. loadAll returns one progress
 * object per item, creating a default in memory (zeros and "") when no row exists. load sums
 * mastery over a subject's keys to give its percent. All callbacks run synchronously, after the
 * database work.
 */
package com.testdriller.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.ItemSource;
import app.model.LectureScreen;
import app.numeric.ResultCallback;
import app.tutor.SubjectCompletion;
import g4.LectureItem;

/**
 * A classroom item's progress in AppDB's item_progress table: study time (timed while the
 * material is shown), page time (while its page is open), visits, mastery (0 to 100) and the
 * viewer's ProgressRecord as JSON ("" when empty).
 */
public class ItemProgress {
    public String itemKey;
    public int studyTime, pageTime, visits, mastery;
    public String data = "";

    public static void save(ItemProgress progress, Runnable callback) {
        saveAll(Collections.singletonList(progress), callback);
    }

    /**
     * Each item overwrites its whole row, so an object read with find and then changed must carry
     * all its fields. The callback runs once, after every row is written.
     */
    public static void saveAll(List<ItemProgress> list, Runnable callback) {
        for (ItemProgress progress : list) {
            ContentValues values = new ContentValues();
            values.put("item_key", progress.itemKey);
            values.put("study_time", progress.studyTime);
            values.put("page_time", progress.pageTime);
            values.put("visits", progress.visits);
            values.put("mastery", progress.mastery);
            values.put("data", progress.data);
            AppDB.getInstance().getWritableDatabase().insertWithOnConflict("item_progress", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        if (callback != null) callback.run();
    }

    private static ItemProgress find(String itemKey) {
        // Starts at zero counts with data "", and keeps those values when no row exists for the
        // key.
        ItemProgress progress = new ItemProgress();
        progress.itemKey = itemKey;
        try (Cursor cursor = AppDB.getInstance().getReadableDatabase().rawQuery(
                "SELECT study_time, page_time, visits, mastery, data FROM item_progress WHERE item_key = ?", new String[]{itemKey})) {
            if (cursor.moveToNext()) {
                progress.studyTime = cursor.getInt(0);
                progress.pageTime = cursor.getInt(1);
                progress.visits = cursor.getInt(2);
                progress.mastery = cursor.getInt(3);
                progress.data = cursor.getString(4);
            }
        }
        return progress;
    }

    /** Delivers a Map from each item to its progress, a new one for an item not stored yet. */
    public static void loadAll(List<LectureItem> items, AppDB.LoadCallback callback) {
        Map<LectureItem, ItemProgress> progress = new HashMap<>();
        // The map is keyed by the LectureItem objects themselves. LectureItem does not override
        // equals or hashCode, so callers must look progress up with these same instances.
        for (LectureItem item : items) progress.put(item, find(item.getKey()));
        callback.onLoaded(progress);
    }

    /** Delivers each subject's completion by name: the mastery of its items averaged over all of them. */
    public static void load(Map<String, String> keysByName, ResultCallback<Map<String, SubjectCompletion>> callback) {
        Map<String, SubjectCompletion> completion = new HashMap<>();
        for (ItemSource subject : LectureScreen.getInstance().catalog.items) {
            // A subject counts only if keysByName maps its name to exactly its key. Names that are
            // missing or mapped to another key are left out of the result.
            if (!subject.key.equals(keysByName.get(subject.name))) continue;
            SubjectCompletion entry = new SubjectCompletion();
            try (Cursor cursor = AppDB.getInstance().getReadableDatabase().rawQuery(
                    "SELECT TOTAL(mastery) FROM item_progress WHERE item_key LIKE ?", new String[]{subject.key + "/%"})) {
                cursor.moveToNext();
                // The cast applies before the division, so this is integer division that
                // truncates. Example: stored masteries 100 and 50 in a 4-item subject give 150 / 4
                // = 37. Math.max keeps an empty subject at 0 rather than dividing by zero.
                entry.percent = (int) cursor.getDouble(0) / Math.max(1, subject.items.size());
            }
            completion.put(subject.name, entry);
        }
        callback.onResult(completion);
    }
}
