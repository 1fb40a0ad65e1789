/*
 * Stores one best score per category and title in AppDB's score table. isBetterThan compares a new
 * result with the saved one; save overwrites the saved one without comparing. load fetches one
 * score by its pair and loadAll fetches all of them, both through query, which maps the columns in
 * a fixed order.
 */
package com.testdriller.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** A best score, kept in AppDB's score table, one per category and title. */
public class ScoreRecord {
    public int score;
    /** Seconds taken. */
    public int time;
    public double ratio;
    public String category;
    public String title;

    /** A higher score, or the same score in less time, beats another; anything beats none. */
    public boolean isBetterThan(ScoreRecord other) {
        // Example: 8 in 120 s beats 8 in 150 s; 7 in any time loses to 8; an equal score and time
        // is not better.
        return other == null || score > other.score || (score == other.score && time < other.time);
    }

    /** Stores the score in place of the one saved for its category and title. */
    public static void save(ScoreRecord record) {
        ContentValues values = new ContentValues();
        values.put("category", record.category);
        values.put("title", record.title);
        values.put("score", record.score);
        values.put("time", record.time);
        values.put("ratio", record.ratio);
        // The (category, title) primary key makes this replace the earlier row, whether or not the
        // new score is higher.
        AppDB.getInstance().getWritableDatabase().insertWithOnConflict("score", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Hands the saved score of this category and title, or null, to the callback. */
    public static void load(String category, String title, AppDB.LoadCallback callback) {
        List<ScoreRecord> found = query("category = ? AND title = ?", new String[]{category, title});
        // The primary key allows at most one match, so only the first row is ever needed.
        callback.onLoaded(found.isEmpty() ? null : found.get(0));
    }

    /** Every saved score. */
    public static List<ScoreRecord> loadAll() {
        return query(null, null);
    }

    private static List<ScoreRecord> query(String where, String[] args) {
        List<ScoreRecord> records = new ArrayList<>();
        // A null where and null args select every row. The column order here fixes the indexes 0
        // to 4 read below.
        try (Cursor cursor = AppDB.getInstance().getReadableDatabase().query("score",
                new String[]{"category", "title", "score", "time", "ratio"}, where, args, null, null, null)) {
            while (cursor.moveToNext()) {
                ScoreRecord record = new ScoreRecord();
                record.category = cursor.getString(0);
                record.title = cursor.getString(1);
                record.score = cursor.getInt(2);
                record.time = cursor.getInt(3);
                record.ratio = cursor.getDouble(4);
                records.add(record);
            }
        }
        return records;
    }
}
