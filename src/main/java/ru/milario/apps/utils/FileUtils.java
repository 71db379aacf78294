/*
 * Resolves the app's cache and permanent folders, reads and writes text cache files keyed by page
 * URL, decodes cached bitmaps and moves song texts to and from the favourites folder. The resolved
 * folder paths are kept in static fields, so the first context used fixes them for the process. A
 * URL becomes a file name by dropping the host with Parser.trimHost, turning "/" into "_" and
 * adding ".json" unless the name holds ".html". Song files go to the permanent folder or the cache
 * depending on a user setting, and favourite songs are also looked up under FavSong.
 */
package ru.milario.apps.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.acra.ACRA;

import ru.milario.apps.Const;
import ru.milario.apps.db.DBHelper;
import ru.milario.apps.entity.CacheData;

public class FileUtils {
	/**
	 * Empty until getCachePath first resolves the cache root.
	 */
	static String storage_path = "";

    /**
     * Uses the external cache dir when it exists or can be created; if it is missing or cannot be
     * created, the internal cache dir is used instead.
     */
    static String initCachePath(Context ctx) {
        String path = "";
        try {
            path = ctx.getExternalCacheDir().getAbsolutePath();
        }catch (Exception e){
            Log.d(Const.LOG_TAG, "cant read sdcard.  use internal memory");
        }

        if(!FileUtils.forceCreateDir(path))
            path = ctx.getCacheDir().toString();
        return path;
    }
	
	public static String getCachePath(Context ctx){
        if(storage_path.isEmpty())
            storage_path = initCachePath(ctx);
		return storage_path;
	}
	
	/**
	 * The setting is read on every call, so changing it switches where songs are both read and
	 * written from then on.
	 */
	public static String getSongCacheDir(Context context){
		if(Sets.getBoolean(Const.TAG_KEEP_SONG_CACHE_FOREVER, false, context)){
			return getStaticFilesDir(context);
		}else{
			return getCachePath(context);
		}
	}
	
	/**
	 * Stays null until getStaticFilesDir resolves it for the first time.
	 */
	static String static_cache_path_for_songs;
	/**
	 * путь к постоянной папке для текстов песен, в ней же лежит папка FavSong с текстами избранных песен
	 */
	public static String getStaticFilesDir(Context context){
		if(static_cache_path_for_songs != null){	//путь определяется один раз и дальше не меняется
			return static_cache_path_for_songs;
		}else{
			File ext = context.getExternalFilesDir(null);
			if(ext != null && ext.canWrite()){
				return static_cache_path_for_songs = ext.getAbsolutePath();
			}else{
				return static_cache_path_for_songs = context.getFilesDir().getAbsolutePath();
			}
		}
	}

	public static CacheData loadFromCache(String text, String dir, Context ctx) {
		return loadFromCache(text, dir, ctx, true);
	}

	/**
	 * text is either a URL (isurl), giving a derived name, a "/dir/" subfolder and a 14-day limit,
	 * or a ready file name, with dir appended as given and a 1-day limit; for example, if trimHost
	 * returns "a/b/" the file is "a_b_.json".
	 */
	public static CacheData loadFromCache(String text, String dir, Context ctx, boolean isurl) {
		CacheData out = new CacheData();
		// Empty input returns a new CacheData without touching the disk.
		if (text.length() == 0)
			return out;
		
		boolean _isSong = dir.equals(Const.DIR_CACHE_SINGLE_SONG);
		String cachePath = dir;
		String fileName;
		int maxDays;
		if(isurl) {	//если ввод это url
			fileName = Parser.trimHost(text).replaceAll("/", "_");
			if(fileName.isEmpty()){
				// An empty derived name is reported silently through ACRA and no file is read.
				ACRA.getErrorReporter().handleSilentException(new Exception("the fileName is error with url:"+ text +" subdir:" + dir));
				return out;
			}
			maxDays = 14;
			cachePath = String.format("/%s/", dir);
			if (!fileName.contains(".html"))
				fileName += ".json";
		}else{	//если ввод это уже название файла
			fileName = text;
			maxDays = 1;
		}
		
		String filePath = (_isSong ? FileUtils.getSongCacheDir(ctx) :FileUtils.getCachePath(ctx)) + cachePath;

        File cacheFile = new File(filePath, fileName);//попробуем
        // A song missing from the normal folder is tried in FavSong, but only when the URL is a
        // favourite in the database.
        if(!cacheFile.exists() && _isSong && DBHelper.getInstance().isFavourite(text)){
           //попробуем из постоянной папки избранного
        	filePath = FileUtils.getStaticFilesDir(ctx) + "/FavSong/";
        	cacheFile = new File(filePath, fileName);
        }
        
		if (!cacheFile.exists())
			return out;
		
		try {
			long last = cacheFile.lastModified();
			// Utils decides from the modification time and maxDays whether the file is stale; the
			// update flag is set only while the network is connected, so offline the stale text is
			// still served.
			boolean isCheck = Utils.checkDateBetweenLastChecking(last, maxDays);
            out.age = Utils.getHoursDiffBetweenNow(last);

			if (isCheck) {
				Log.d("amalgama", "cache need to update: " + fileName);
				if(NetUtils.networkConnected(ctx))
					out.isRequareUpdate = true; 
			}

			cacheFile = new File(filePath, fileName);
			FileReader reader = new FileReader(cacheFile);

			BufferedReader br = new BufferedReader(reader);

			String line;
			StringBuilder content = new StringBuilder();

			// Lines are joined back with "\n" and the result is trimmed, so CRLF endings become LF
			// and the trailing newline is dropped.
			while ((line = br.readLine()) != null) {
				content.append(line);
				content.append("\n");
			}
			reader.close();
			String loadedText = content.toString().trim();
            // если сайт говорит, что страница насовсем переехала, такой кеш не используем
            if(loadedText.contains("<h1>301 Moved Permanently</h1>")){
                return out;
            }
			out.data = loadedText;
		} catch (Throwable e) {	
		}
		return out;
	}

	public static void checkAndCache(String text, String fileName, String dir, Context ctx) {
		// Empty text is never written, so a failed download cannot overwrite a good cache file.
		if (!text.isEmpty()){
			saveToCache(text, fileName, dir, ctx);
		}
	}

	public static void saveToCache(String text, String fileName, String dir, Context ctx){
		try {
			fileName = fileName.replaceAll("/", "_");
			// Rewrites the windows-1251 charset declaration, since FileWriter writes in the
			// platform default, which on Android is UTF-8.
			text = text.replaceAll("charset=windows-1251", "charset=utf-8");

			String filePath = (dir.equals(Const.DIR_CACHE_SINGLE_SONG) ? FileUtils.getSongCacheDir(ctx) : FileUtils.getCachePath(ctx) )+ String.format("/%s/", dir);

			forceCreateDir(filePath);
			final boolean isJSON = fileName.contains(".json");
			// Files without ".json" in the name, that is HTML pages, get an HTML comment footer
			// appended.
			if (!isJSON)
				text += "\r\n<!-- from android amalgama_lab_client by lyrics-client.example -->";
			
			File fi = new File(filePath, fileName);
			// The old file is deleted and recreated, so each save replaces the whole content;
			// errors are only printed.
			if(fi.exists())
				fi.delete();
			
			fi.createNewFile();
			FileWriter writer = new FileWriter(fi);
			writer.write(text);
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * One shared Options object is reused; every call resets inSampleSize, and a caller that
	 * changes it afterwards changes it for everyone until the next call.
	 */
	static BitmapFactory.Options mOptionsBitmap;
	static BitmapFactory.Options getBitmapOptions(long imageFSZ){
		if(mOptionsBitmap==null)
			mOptionsBitmap = new BitmapFactory.Options();
		
		// imageFSZ is in kilobytes: above 10 KB, images decode at half width and height; otherwise
		// the value 0, which BitmapFactory treats like 1, gives full size.
		if (imageFSZ > 10)
			mOptionsBitmap.inSampleSize = 2;
		else
			mOptionsBitmap.inSampleSize = 0;
		
		return mOptionsBitmap;
	}
	
	public static Bitmap LoadImageFromCache(String filename, String dir, Context ctx) {	
		String fileName = filename.replaceAll("/", "_");
		// Joined by plain concatenation, so dir must carry its own slashes; an empty dir decodes
		// at full size with default options.
		String filePath =  getCachePath(ctx) + dir + fileName;
		Bitmap bitmap = null;		

		File fi = new File(filePath);
		if (!fi.exists())
			return bitmap;
		
		try {
				if(dir.isEmpty())
					bitmap = BitmapFactory.decodeFile(filePath);
				else{					
					BitmapFactory.Options opts = getBitmapOptions(fi.length() / 1024);
					// Full artist images always decode at full size; a 40 KB file in any other
					// non-empty folder gives 40 > 10, so sample size 2.
					if(dir.equals(Const.CACHE_IMG_FULL_ARTIST))
						opts.inSampleSize = 1;
					bitmap = BitmapFactory.decodeFile(filePath, opts);
				}
		} catch (Exception err) {
		}
		
		return bitmap;
	}
	
	/**
	 * Returns true if the folder already exists or mkdirs succeeds; an exception counts as
	 * failure.
	 */
	public static boolean forceCreateDir(String filePath){
		File out = new File(filePath);	
		boolean result = out.exists();
		
		if (!result)
			try {
				result = out.mkdirs();
			} catch (Exception e) {}
		
		return result;
	}

    /**
     * Moves the whole input with one transferTo call; the nested finally closes the output channel
     * even if closing the input throws. It returns true or throws.
     */
    public static boolean copyFile( FileInputStream inStream, FileOutputStream outStream ) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally{
            try {
                if(inChannel != null) inChannel.close();
            } finally {
                if(outChannel != null) outChannel.close();
            }
        }
        return true;
    }
	
	/**
	 * directory is appended straight to the cache root; the .nomedia file is created only if it is
	 * missing.
	 */
	public static void setNoMediaToFolder(String directory, Context ctx){
		String cachePath = FileUtils.getCachePath(ctx) + directory;
		File f = new File(cachePath, ".nomedia");
		if(!f.exists()){
			try {
				forceCreateDir(cachePath);
				f.createNewFile();
			} catch (IOException e) {
				Log.d(Const.LOG_TAG, "can't create nomedia file "+e.getMessage());
			}

		}
				
	}
	/**
	 * Deletes everything under dir, recursing into subfolders, and leaves dir itself. The total is
	 * the byte size of the files read before each delete, whether or not the delete worked; dir
	 * should be a directory.
	 */
	public static long ForceRemoveDir(String dir){ 
        long deletedSize = 0;
        
        File removeFile = new File(dir);

        if(!removeFile.exists())
        	return deletedSize;
        
        File[] flist = removeFile.listFiles();
        
        int i;

        for(i=0;i<flist.length;i++){

            File k = flist[i];

            if(k.isDirectory()){

                deletedSize += ForceRemoveDir(k.getAbsolutePath());

                k.delete();

            }else{
            	deletedSize += k.length();
            	k.delete(); 
            }
        }
        return deletedSize;
    }
	/**
	 * Returns null, not an empty list, when the folder cannot be listed or holds no plain files.
	 */
	private static ArrayList<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        
        if(files == null)
        	return null;
        
        for (File file : files) {	        	        	
            if (!file.isDirectory()) {
                inFiles.add(file);
            }
        }
        if(inFiles.isEmpty())
        	return null;
        return inFiles;
	}
	/**
	 * Deletes only the files directly in the folder; subfolders and their contents stay.
	 */
	public static void clearFolder(String path){
		ArrayList<File> files = getListFiles(new File(path));
		if(files == null)
			return;
		for (File file : files) {
			if(file.isDirectory())
				continue;
			file.delete();
		}
	}
	/**
	 * копирует существующий кешированный текст песни в постоянную папку избранного FavSong
	 * @param url адрес страницы песни
	 * @param ctx
	 * @return true если удалось скопировать
	 */
	public static boolean copyCachedSongToStatic(String url, Context ctx) {


		// The source is "<song dir>/Song/<name>" with no ".json" suffix; any existing copy in
		// FavSong is replaced, and a partial copy is deleted on failure.
		String fileName = Parser.trimHost(url).replaceAll("/", "_");
		String filePath = getSongCacheDir(ctx)+"/Song";
		File destFile = new File(filePath, fileName);
		if(!destFile.exists()){	
			//обычный кеш не найден
			return false;
		}
		String filePathStatic = getStaticFilesDir(ctx)+"/FavSong";	//статическая для избранного
		destFile = new File(filePathStatic, fileName);
		try {
			FileUtils.forceCreateDir(filePathStatic);
			if(destFile.exists())
				destFile.delete();
			FileUtils.copyFile(new FileInputStream(new File(filePath, fileName)), new FileOutputStream(destFile));
			return true;

		}catch(Exception e){
			e.printStackTrace();
			destFile.delete();
			return false;
		}
	}

	/**
	 * Removes only the FavSong copy; the normal cache file stays.
	 */
	public static void removeFavSongFromCache(String url, Context ctx) {
		String fileName = Parser.trimHost(url).replaceAll("/", "_");
		String filePathStatic = getStaticFilesDir(ctx)+"/FavSong";	//статическая для избранного
		File destFile = new File(filePathStatic, fileName);
		if(destFile.exists()) {
			destFile.delete();
		}
	}
}
