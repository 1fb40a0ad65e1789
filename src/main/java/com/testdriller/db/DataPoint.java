package com.testdriller.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** A best score, kept in AppDB's score table, one per category and title. */
public class DataPoint {
    public int score;
    /** Seconds taken. */
    public int time;
    public double ratio;
    public String category;
    public String title;

    /** A higher score, or the same score in less time, beats another; anything beats none. */
    public boolean isBetterThan(DataPoint other) {
        return other == null || score > other.score || (score == other.score && time < other.time);
    }

    /** Stores the score in place of the one saved for its category and title. */
    public static void save(DataPoint point) {
        ContentValues values = new ContentValues();
        values.put("category", point.category);
        values.put("title", point.title);
        values.put("score", point.score);
        values.put("time", point.time);
        values.put("ratio", point.ratio);
        AppDB.getInstance().getWritableDatabase().insertWithOnConflict("score", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Hands the saved score of this category and title, or null, to the callback. */
    public static void load(String category, String title, AppDB.LoadCallback callback) {
        List<DataPoint> found = query("category = ? AND title = ?", new String[]{category, title});
        callback.onLoaded(found.isEmpty() ? null : found.get(0));
    }

    /** Every saved score. */
    public static List<DataPoint> loadAll() {
        return query(null, null);
    }

    private static List<DataPoint> query(String where, String[] args) {
        List<DataPoint> points = new ArrayList<>();
        try (Cursor cursor = AppDB.getInstance().getReadableDatabase().query("score",
                new String[]{"category", "title", "score", "time", "ratio"}, where, args, null, null, null)) {
            while (cursor.moveToNext()) {
                DataPoint point = new DataPoint();
                point.category = cursor.getString(0);
                point.title = cursor.getString(1);
                point.score = cursor.getInt(2);
                point.time = cursor.getInt(3);
                point.ratio = cursor.getDouble(4);
                points.add(point);
            }
        }
        return points;
    }
}
