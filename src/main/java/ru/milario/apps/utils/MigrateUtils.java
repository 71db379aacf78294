/*
 * Imports favourites once from an old backup database in the external "data" folder into the
 * current database. A "migrated" setting guards the import, so it runs at most once, whatever the
 * outcome.
 */
package ru.milario.apps.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import ru.milario.apps.Const;
import ru.milario.apps.db.DBHelper;

public class MigrateUtils {
	/** The old backup of the favourites, in external storage's "data" folder. */
	public static final String BACKUP_NAME = "amalgama_fav.db.bak";

	/**
	 * The flag is set whether the backup is missing, imported or failed, so no retry happens; the
	 * backup file is deleted only after a successful import.
	 */
	public void doMigrate(Context ctx) {
		if(Sets.has("migrated", ctx))
			return;

		File root = new File(Environment.getExternalStorageDirectory(), "data");
		File f_db = new File(root, BACKUP_NAME);
		if (!f_db.exists()) {
			Sets.setSetting("migrated", true, ctx);
		} else {
			try{
				migrate(f_db.getAbsolutePath(), ctx);
				f_db.delete();
			}catch (Exception e){
				e.printStackTrace();
			}
			Sets.setSetting("migrated", true, ctx);
		}
	}

	/**
	 * Reads singer, song_page and song_name from each row of the old songs_favourite table and
	 * inserts them with CONFLICT_IGNORE, so rows that clash with existing entries are skipped
	 * rather than failing.
	 */
	private void migrate(String fpath, Context ctx) {
		SQLiteDatabase oldDB = SQLiteDatabase.openDatabase(fpath, null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor temp = oldDB.rawQuery(
				"SELECT * FROM songs_favourite", null);
		int count = temp.getCount();
		if (count > 0) {
			if (temp.moveToFirst()) {
				SQLiteDatabase copyDB = DBHelper.getInstance().getDB();
				do {
					String singer = temp.getString(temp
							.getColumnIndex("singer"));
					String song_page = temp.getString(temp
							.getColumnIndex("song_page"));
					String song_name = temp.getString(temp
							.getColumnIndex("song_name"));

					ContentValues cv = new ContentValues(3);
					cv.put("singer", singer);
					cv.put("song_page", song_page);
					cv.put("song_name", song_name);

					copyDB.insertWithOnConflict(DBHelper.TABLE_FAVOURITE, null, cv, SQLiteDatabase.CONFLICT_IGNORE);

				} while (temp.moveToNext());
			}
		}

		// Logs the number of rows read from the backup, not the number inserted.
		Log.d(Const.LOG_TAG, "migrated count " + temp.getCount());

		temp.close();
		oldDB.close();
	}
}
