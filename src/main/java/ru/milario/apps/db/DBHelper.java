/*
 * Stores and queries the user's favourite songs in the songs_favourite table, through the db
 * handle that Database opens. getInstance hands out one shared helper built on the application
 * context, and reopens its handle whenever it is closed. Writes return the SQLite result, or -1
 * when an exception is caught. Reads return counts, flags or lists of SongInfo and FavArtist.
 * Singer names pass through Parser.revertThePrefix before being stored and again when read back
 * for display, while SQL comparisons use the stored form.
 */
package ru.milario.apps.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import ru.milario.apps.App;
import ru.milario.apps.Const;
import ru.milario.apps.entity.FavArtist;
import ru.milario.apps.entity.SongInfo;
import ru.milario.apps.utils.Parser;

public class DBHelper extends Database {
    public static final String TABLE_FAVOURITE = "songs_favourite";
    private static DBHelper Instance;

    /**
     * Builds the helper lazily on the application context, then reopens the handle if it was
     * closed; the constructor already calls openDb, so db is set unless both open attempts in
     * openDb fail.
     */
    public static DBHelper getInstance() {
        synchronized (DBHelper.class) {
            if (Instance == null)
                Instance = new DBHelper(App.getContext());
        }
        if (Instance == null) {
            Instance = new DBHelper(App.getContext());
        }
        if (Instance.db == null || !Instance.db.isOpen()) {
            Instance.openDb();
        }
        return Instance;
    }

    public DBHelper(Context context) {
        super(context);
        openDb();
    }

    /**
     * Returns the new row id. Because song_page is UNIQUE, storing a URL that is already there
     * makes SQLiteDatabase.insert report the conflict and return -1 without throwing, the same
     * value the catch returns.
     */
    public long addFavourite(String singer, String name, String url) {
        ContentValues cv = new ContentValues();
        singer = Parser.revertThePrefix(singer);
        cv.put("singer", singer);
        cv.put("song_name", name);
        cv.put("song_page", url);
        long result;
        try {
            // cv always holds three keys, so the nullColumnHack column would only matter for an
            // empty row and is never applied here.
            result = db.insert(TABLE_FAVOURITE, "song_page", cv);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(Const.LOG_TAG, "insert db fail " + e.getMessage());
            return -1;
        }
        return result;
    }

    /**
     * Since song_page is unique, the count is 0 or 1; -1 comes only from a caught exception.
     */
    public int deleteFavourite(String url) {
        int result;
        try {
            result = db.delete(TABLE_FAVOURITE, "song_page = ?", new String[]{url});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(Const.LOG_TAG, "delete from db fail: " + e.getMessage());
            return -1;
        }
        return result;
    }

    public int clearFavourites() {
        int result;
        try {
            result = db.delete(TABLE_FAVOURITE, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(Const.LOG_TAG, "clear fav fail: " + e.getMessage());
            return -1;
        }
        return result;
    }

    /**
     * True only when the COUNT query yields a row whose count is above zero; an exception or a
     * missing row gives false.
     */
    public boolean isFavourite(String url) {
        try {
            Cursor mCursor = db.rawQuery("SELECT COUNT(1) as count FROM " + TABLE_FAVOURITE + " WHERE song_page=? ", new String[]{url});
            if (mCursor.moveToFirst()) {
                int count = mCursor.getInt(0);
                mCursor.close();
                return count > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(Const.LOG_TAG, "isFavourite get error: " + e.getMessage());
        }
        return false;
    }

    /**
     * With an empty filter every row is counted. Otherwise singer or song name must contain the
     * text: for "ab" the pattern is "%ab%", which also matches "Abba" because SQLite LIKE ignores
     * ASCII case. Unlike getFavByArtists, song_page is not searched. A null filter throws inside
     * the try, so the method returns 0.
     */
    public int getFavouritesCount(String filterText) {
        int count = 0;
        try {
            Cursor cursor;
            if (filterText.equals("")) {
                cursor = db.rawQuery("select count(1) from " + TABLE_FAVOURITE, null);
            } else {
                String like = "%" + filterText + "%";
                String query = "SELECT count(1)  FROM songs_favourite WHERE singer LIKE ? OR song_name LIKE ?";
                cursor = db.rawQuery(query, new String[]{like, like});
            }
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            Log.d(Const.LOG_TAG, e.getMessage() + " ");
        }
        return count;
    }

    /**
     * Makes one FavArtist per distinct stored singer, ordered by singer descending, then fills
     * each one with its matching songs, newest _id first. Because the first query groups rows by
     * singer, the song_page next to each singer comes from one row of that group, chosen by
     * SQLite, and becomes the artist's image. An exception ends the work and returns whatever
     * artists and songs were gathered so far.
     */
    public ArrayList<FavArtist> getFavByArtists(String filterText) {
        ArrayList<FavArtist> artistList = new ArrayList<>();
        try {
            String query = "SELECT singer,song_page FROM " + TABLE_FAVOURITE;
            String[] filterArgs = null;
            if (!filterText.isEmpty()) {
                query += " WHERE singer LIKE ? OR  song_name LIKE ? OR song_page LIKE ?";
                String like = "%" + filterText + "%";
                filterArgs = new String[]{like, like, like};
            }
            query += " GROUP BY singer ORDER BY singer DESC";

            Cursor cursor = db.rawQuery(query, filterArgs);
            if (cursor.moveToFirst()) {
                do {
                    String singer = cursor.getString(cursor.getColumnIndex("singer"));
                    FavArtist fav = new FavArtist();
                    // The stored singer is kept unchanged because the per-artist query below
                    // matches it with singer=?; only title gets the display form.
                    fav.artist_name_id = singer;
                    fav.title = Parser.revertThePrefix(singer);
                    fav.image = cursor.getString(cursor.getColumnIndex("song_page"));
                    artistList.add(fav);
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
                return artistList;
            }
            if (artistList.isEmpty())
                return artistList;
            // Slot 0 is the singer, refilled per artist; slots 1 to 3 hold the filter pattern and
            // stay fixed across the loop.
            String[] args;
            String likeQuery;
            if (filterText.isEmpty()) {
                args = new String[1];
                likeQuery = "";
            } else {
                // For the filter "ro", slots 1 to 3 hold "%ro%", so for singer X the bound args
                // are X, "%ro%", "%ro%", "%ro%"; an empty filter binds X alone.
                args = new String[4];
                args[1] = args[2] = args[3] = "%" + filterText + "%";
                likeQuery = " AND (singer LIKE ? OR song_name LIKE ? OR song_page LIKE ?)";
            }
            for (FavArtist fav : artistList) {
                args[0] = fav.artist_name_id;
                // An artist matched by name keeps all its songs.
                query = "SELECT * FROM " + TABLE_FAVOURITE + " WHERE singer=? " + likeQuery + " ORDER BY _id DESC";
                cursor = db.rawQuery(query, args);
                if (cursor.moveToFirst()) {
                    do {
                        int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                        String singer = Parser.revertThePrefix(cursor.getString(cursor.getColumnIndex("singer")));
                        String name = cursor.getString(cursor.getColumnIndex("song_name"));
                        String url = cursor.getString(cursor.getColumnIndex("song_page"));
                        fav.favList.add(new SongInfo(_id, singer, name, url));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return artistList;
    }

    /**
     * Returns null rather than an empty list when the query throws, so an empty list always means
     * no matches.
     */
    public ArrayList<SongInfo> getFavourites(String filterText, int sortType) {
        ArrayList<SongInfo> songInfoList = new ArrayList<>();
        String order = "";
        // BY_NAME sorts singer, then song name, both ascending; BY_NAME_REVERT sorts singers
        // descending but keeps songs ascending within each singer. An unmatched sortType leaves
        // order empty, which db.query treats as no ordering.
        switch (sortType) {
            case Const.DB_SORT_METHOD_BY_ID:
                order = "_id DESC";
                break;
            case Const.DB_SORT_METHOD_BY_NAME:
                order = "singer, song_name";
                break;
            case Const.DB_SORT_METHOD_BY_ID_REVERT:
                order = "_id";
                break;
            case Const.DB_SORT_METHOD_BY_NAME_REVERT:
                order = "singer DESC, song_name";
        }
        Log.d(Const.LOG_TAG, order);
        try {
            Cursor cursor;
            if (!filterText.equals("")) {
                String like = "%" + filterText + "%";
                // The ORDER BY text is spliced in by string replacement because SQL parameters
                // cannot bind column names; order comes only from the switch above.
                String query = "SELECT * FROM songs_favourite WHERE singer LIKE ? OR song_name LIKE ? ORDER BY %order%".replace("%order%", order);
                cursor = db.rawQuery(query, new String[]{like, like});
            } else {
                cursor = db.query(TABLE_FAVOURITE, new String[]{"_id", "singer", "song_name",
                        "song_page"}, null, null, null, null, order);
            }
            if (cursor.moveToFirst()) {
                do {
                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String singer = Parser.revertThePrefix(cursor.getString(cursor.getColumnIndex("singer")));
                    String name = cursor.getString(cursor.getColumnIndex("song_name"));
                    String url = cursor.getString(cursor.getColumnIndex("song_page"));
                    songInfoList.add(new SongInfo(_id, singer, name, url));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            songInfoList = null;
        }
        return songInfoList;
    }
}
