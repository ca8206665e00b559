/*
 * Opens the "sdk" SQLite database, which holds one table of auto-numbered blobs. A single shared
 * helper is created lazily from TextManager.midlet. The database version is the app's version
 * code, so a higher version code drops and recreates the table and loses every stored row.
 */
package com.ea.sdksdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SdkDatabaseHelper extends SQLiteOpenHelper {

    private static SdkDatabaseHelper instance = null;

    private SdkDatabaseHelper(Context context) {
        super(context, "sdk", null, TextManager.getVersionCode());
    }

    public static SdkDatabaseHelper getInstance() {
        if(instance == null) {
            instance = new SdkDatabaseHelper(TextManager.midlet);
        }
        return instance;
    }

    /**
     * The next getInstance call then builds a new helper from the current TextManager.midlet.
     */
    public static void resetInstance() {
        instance = null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sdktable (id INTEGER PRIMARY KEY AUTOINCREMENT,data BLOB);");
    }


    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db,
            int oldVersion, int newVersion) {
        System.out.println("\n onUpgrade ***** oldVersion:" + oldVersion + " newVersion:" + newVersion);
        db.execSQL("DROP TABLE IF EXISTS sdktable");
        onCreate(db);
    }
}
