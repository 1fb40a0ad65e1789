/*
 * Hands out a new ResultStorage on every call. ResultStorage holds no fields of its own.
 */
package app.storage;

import app.results.ResultStorage;

/** Where the classroom's test results are kept. */
public class StorageManager {
    public static ResultStorage getResultStorage() {
        return new ResultStorage();
    }
}
