// Stand-in for the ActiveAndroid ORM (com.activeandroid), which is not available here:
// a small replacement over android.database.sqlite.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the one app database. Tables are created on first use of each model class.
 */
public final class ActiveAndroid {
    static final String DATABASE_NAME = "app.db";

    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    /**
     * Opens (or creates) the database; called once from Application.onCreate.
     */
    public static synchronized void initialize(Context context) {
        // The name is fixed here, while ActiveAndroid reads it from manifest metadata and creates
        // all tables during initialize.
        database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        TableInfo.clear();
    }

    static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        return database;
    }
}
