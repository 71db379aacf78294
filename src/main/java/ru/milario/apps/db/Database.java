/*
 * Owns the SQLite file and the songs_favourite schema, and DBHelper extends it to use the db field
 * it fills. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version
 * is below DATABASE_VERSION. openDb must run before db is used.
 */
package ru.milario.apps.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ru.milario.apps.Const;
import ru.milario.apps.utils.Analytics;

class Database extends SQLiteOpenHelper {

    // Database Name
    private static final String DATABASE_NAME = "amalgama_lab.db";
    // Database Version
    private static final int DATABASE_VERSION = 2;
    // имя таблицы избранных песен
    private static final String TABLE_FAVOURITE = "songs_favourite";
    SQLiteDatabase db;

    /**
     * AUTOINCREMENT gives rising ids in insertion order, which the _id sorts rely on.
     */
    private final String CREATE_TABLE_FAVOURITE = "CREATE TABLE " + TABLE_FAVOURITE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "singer TEXT,"
            + "song_name TEXT,"
            + "song_page TEXT unique);";

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE_FAVOURITE);
        } catch (Exception e) {
            Analytics.sendError("CreateDBError",e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Only a version 1 file needs work: its page URLs that start with http: are switched to
        // https:. The exception is caught, so the version is still raised.
        if (oldV == 1) {
            try {
                db.execSQL("UPDATE " + TABLE_FAVOURITE + " SET song_page = replace(song_page, 'http:', 'https:' ) WHERE song_page LIKE 'http:%'");
            } catch (SQLException e) {
                e.printStackTrace();
            }
            Log.d(Const.LOG_TAG, "update db ok");
        }
    }

    /**
     * Prefers a writable handle and falls back to a readable one; if both throw, the error is sent
     * to Analytics and db keeps its previous value.
     */
    public void openDb() {
        try {
            db = getWritableDatabase();
        } catch (Exception ignored) {
            try {
                db = getReadableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
                Analytics.sendError("OpenDbError",e);
            }
        }
    }

    public SQLiteDatabase getDB(){
        return db;
    }
}
