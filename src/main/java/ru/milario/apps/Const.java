/*
 * Holds the app-wide constants: preference keys, cache directory names, list view modes, database
 * sort codes and request codes. Other classes use these so that they read and write settings under
 * the same names.
 */
package ru.milario.apps;

public class Const
{
	public static final String LOG_TAG = "amalgama_log";
	public static final String HOST = "https://www.amalgama-lab.com";
	public static final String SPONSOR_VIDEO = "video_complete_c";

	//Directories for caching
	public static final String CACHE_IMG_FULL_ARTIST = "/icon_cache_big/";
	public static final String CACHE_IMG_SMALL_ARTIST = "/icon_cache_small/";
	public static final String DIR_CACHE_ARTISTS = "Artists";
	public static final String DIR_CACHE_SONGS_LIST = "Songs";
	public static final String DIR_CACHE_SINGLE_SONG = "Song";
	public static final String DIR_CACHE_STATIC_SONG = "FavSong";

	public static final int CACHE_CLEAR_INTERVAL = 14;

	public static final String CHARSET_ENCODING_1251 = "windows-1251";

	public static final String TAG_CSE_TOKEN = "cse_token";
	public static final String TAG_CSE_TOKEN_TIME = "cse_tok_time";

	public static final String TAG_VIEW_MODE = "tableview"; //Режим отображения списка исполнителей на гловное активити
	public static final int TAG_VIEW_MODE_LINE = 1; //По строке
	/**
	 * The three view modes are the distinct codes 1 to 3, stored under the TAG_VIEW_MODE key.
	 */
	public static final int TAG_VIEW_MODE_TABLE = 2;
	public static final int TAG_VIEW_MODE_SINGLE = 3;

	public static final String TAG_LAST_SONG = "tag_last_song";
	public static final String TAG_LAST_ARTIST = "tag_last_artist";
	public static final String TAG_LAST_LETTER = "tag_last_letter";

	public static final String SET_SHOW_NOWPLAY = "tag_show_nowplay";
	public static final String SET_DOWNLOAD_BY_MOBILECONNECTION = "tag_dwl_by_mobconn";
	public static final String SET_TIMEOUT = "tag_timeout";
	public static final String TAG_FONT_SIZE_PERCENT = "tag_font_scale";
	public static final String PARAM_NIGHT_MODE_STATE = "tag_night_mode_state";
	public static final String TAG_KEEP_SONG_CACHE_FOREVER = "keep_songs_cache";
	public static final String ANALYTICS_ENABLED = "analytics_enabled";


	/**
	 * Sort codes are consecutive and distinct from 0 to 4. Callers should compare against these
	 * constants, not against the raw numbers.
	 */
	public static final int DB_SORT_METHOD_BY_GROUPS   = 0;
	public static final int DB_SORT_METHOD_BY_ID 	     = 1;
	public static final int DB_SORT_METHOD_BY_NAME	   = 2;
	public static final int DB_SORT_METHOD_BY_ID_REVERT   = 3;
	public static final int DB_SORT_METHOD_BY_NAME_REVERT = 4;

	//действия
	public static final int ACTION_SHOW_LIST_DIALOG=5000;
	public static final int ACTION_SHOW_LETTERS=5001;


	/**
	 * ACTION_REQUEST_PERMISSION_API23 is the request code that
	 * ActivityPhotoFullSize.onRequestPermissionsResult matches before it resumes saving an image.
	 */
	public static final int ACTION_REQUEST_PERMISSION_API23=5005;
	public static final int ACTION_REQUEST_UPD_API23=5006;

	/**
	 * Unlike the other fields, this one is not final, so its value can be changed at runtime.
	 */
	public static boolean DEFAULT_CAN_DOWNLOAD_IMAGES_ON_MOBILE = true;


}
