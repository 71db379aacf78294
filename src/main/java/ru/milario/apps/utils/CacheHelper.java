/*
 * Gets the artist list, a band's song list or a song page, reading the disk cache through
 * FileUtils first and downloading with NetUtils only when the cache is empty or marked for update.
 * The request URL is both the cache key and the source passed to Parser. A non-empty download
 * replaces the cached text, so a failed download still lets stale cache text be parsed.
 */
package ru.milario.apps.utils;

import android.content.Context;

import java.util.ArrayList;

import ru.milario.apps.Const;
import ru.milario.apps.entity.CacheData;
import ru.milario.apps.entity.SongData;

public class CacheHelper {

    /**
     * The letter is lowercased and a trailing slash is added, so the same letter always maps to
     * the same cache file. If the download comes back empty, the stale or empty cache text goes on
     * to the parser.
     */
    public static ArrayList<SongData> getArtists(String letter, Context ctx) {
        String url = String.format("%s/fast_song_menu/cascadeSelectBand.php?letter=%s/", Const.HOST, letter.toLowerCase());
        CacheData data = FileUtils.loadFromCache(url, Const.DIR_CACHE_ARTISTS, ctx);
        if (data.isEmpty() || data.isRequareUpdate) {
            String loaded_data = loadArtistsJson(url, ctx);
            if (!loaded_data.isEmpty())
                data.data = loaded_data;
        }
        return Parser.parseArtists(data.data, url, ctx);
    }
    /**
     * The name trimHost(url)+".json" matches the name loadFromCache builds for the same URL,
     * because saveToCache and loadFromCache both turn "/" into "_". checkAndCache skips empty
     * text, so a failed download leaves the old file in place.
     */
    private static String loadArtistsJson(String url, Context ctx) {
        String json_string = NetUtils.getURL(url);
        String fileName = Parser.trimHost(url)+".json";
        FileUtils.checkAndCache(json_string, fileName, Const.DIR_CACHE_ARTISTS, ctx);
        return json_string;
    }
    public static String getSong(String url, Context ctx) {
        String out = "";
        CacheData data = FileUtils.loadFromCache(url, Const.DIR_CACHE_SINGLE_SONG, ctx);
        if (data.isEmpty() || data.isRequareUpdate) {
            // Song pages are fetched as windows-1251; parseSongPage writes the parsed page to the
            // cache, so only a page just downloaded is parsed.
            String loadedData = NetUtils.getURL(url, Const.CHARSET_ENCODING_1251);

            if (!loadedData.isEmpty())
                return Parser.parseSongPage(loadedData, url, ctx);
        }
        // A cached page is already parsed and returned as it is; with neither cache nor network
        // text the result is an empty string.
        if (!data.isEmpty())
            out = data.data;
        return out;
    }
    public static ArrayList<SongData> getSongList(String band, Context ctx) {
        // The letter parameter is the band's first character, not lowercased, so band must be
        // non-empty or substring throws; for example "Abba" gives "...letter=A/&band=Abba".
        String url = String.format("%s/fast_song_menu/cascadeSelectSong.php?letter=%s/&band=%s", Const.HOST, band.substring(0,1), band);
        // A slash is appended only when the band does not already end with one, so "Abba" and
        // "Abba/" share one cache key.
        if (!url.endsWith("/"))
            url +="/";
        CacheData data = FileUtils.loadFromCache(url, Const.DIR_CACHE_SONGS_LIST, ctx);
        if (data.isEmpty() || data.isRequareUpdate) {
            String loaded_data = loadSongList(url, ctx);
            if (!loaded_data.isEmpty())
                data.data = loaded_data;
        }
        return Parser.parseSongList(data.data, url);
    }
    private static String loadSongList(String url, Context ctx) {
        String json_string = NetUtils.getURL(url);
        String fileName = Parser.trimHost(url)+".json";
        FileUtils.checkAndCache(json_string, fileName, Const.DIR_CACHE_SONGS_LIST, ctx);
        return json_string;
    }

}
