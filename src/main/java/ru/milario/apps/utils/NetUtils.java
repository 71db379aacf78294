/*
 * Fetches text and images over HTTP and reports whether the device is online and whether it is on
 * a cellular link. Two static settings, the timeout in seconds and the mobile-download flag, are
 * refreshed by updateNetworkType and read by later requests; until it runs, the timeout is 30
 * seconds and mobile downloads are off. Text requests go through the static getURL overloads,
 * which each build a new instance and call the private getRequest. Images are streamed to a cache
 * file first and then decoded from that file.
 */
package ru.milario.apps.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import ru.milario.apps.Const;

public class NetUtils {
    /**
     * Seconds, not milliseconds: getRequest multiplies by 1000, so the default 30 gives a 30000 ms
     * connect timeout and a 30000 ms read timeout.
     */
    private static int connection_timeout = 30;
    public static boolean can_download_by_mobile_gprs;
    /**
     * Filled by the static initializer from the device's build data; setCustomUserAgent replaces
     * it for every later request.
     */
    private static String USER_AGENT;

    /**
     * Receives the body of the error stream when a getRequest on this instance had to fall back to
     * that stream.
     */
    String errorResponse = "";

    /**
     * Reloads both static settings from stored preferences; the timeout falls back to 30 seconds
     * when none is stored.
     */
    public static void updateNetworkType(Context context) {
        can_download_by_mobile_gprs = Sets.getBoolean(Const.SET_DOWNLOAD_BY_MOBILECONNECTION, Const.DEFAULT_CAN_DOWNLOAD_IMAGES_ON_MOBILE, context);
        connection_timeout = Sets.getInteger(Const.SET_TIMEOUT, 30, context);
    }

    /**
     * Leans toward reporting a connection. On API 23 and up, a missing ConnectivityManager or any
     * exception returns true, and only null capabilities for the active network return false.
     * Below API 23, only a null or disconnected NetworkInfo returns false.
     */
    public static boolean networkConnected(Context c) {
        try {
            ConnectivityManager connmgr = (ConnectivityManager) c
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (connmgr == null) {
                    return true;
                }
                Network network = connmgr.getActiveNetwork();
                NetworkCapabilities capabilities = connmgr.getNetworkCapabilities(network);
                if (capabilities != null) {
                    // any active network counts as connected
                    return true;
                }
            } else {
                NetworkInfo info = connmgr.getActiveNetworkInfo();
                if (info != null && info.isConnected())
                    return true;
            }
        } catch (Exception e) {
            // assume connected when the state can't be determined
            return true;
        }
        return false;
    }

    /**
     * Uses transport flags from API 29 on and the legacy network type before that. Any failure,
     * such as null capabilities when no network is active, is caught and yields false, so callers
     * treat the link as non-cellular.
     */
    static boolean isMobileNetwork(Context c) {
        try {
            ConnectivityManager connmgr = (ConnectivityManager) c
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network network = connmgr.getActiveNetwork();
                NetworkCapabilities capabilities = connmgr.getNetworkCapabilities(network);
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            } else {
                NetworkInfo info = connmgr.getActiveNetworkInfo();
                return (info != null && info.isConnected()) && info.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Images may load on any non-cellular link. On cellular, the stored flag decides, and that
     * flag is false until updateNetworkType has run.
     */
    static boolean canDownloadImg(Context context) {
        if(!isMobileNetwork(context)) {
            return true;
        } else {
            return can_download_by_mobile_gprs;
        }
    }

    public static String getURL(String url) {
        return getURL(url, "utf-8");
    }

    public static String getURL(String url, String encode) {
        return getURL(url, encode, true);
    }

    /**
     * Failures come back as an empty string, the same value an empty body gives.
     */
    public static String getURL(String url, String encode, boolean is_gzip) {
        NetUtils network = new NetUtils();
        return network.getRequest(url, encode, is_gzip);
    }

    public String getRequest(String url) {
        return getRequest(url, "utf-8", true);
    }


    static {
        // Runs after the static field initializers above, so USER_AGENT is set before any request
        // is built.
        USER_AGENT = getDefaultUserAgent();
    }

    /**
     * Fills the placeholders in a fixed mobile browser string. For example, release 10, SDK level
     * 29 and a model named M give "Android 10; SDK 29; M;".
     */
    private static String getDefaultUserAgent() {
        String model = android.os.Build.MODEL;
        String android_version = android.os.Build.VERSION.RELEASE;
        String sdk_version = android.os.Build.VERSION.SDK_INT + "";

        return
        ("Mozilla/5.0 (Linux; Android %release%; SDK %sdk_int%; %model%;) " +
        "AppleWebKit/537.36 (KHTML, like Gecko) " +
        "Chrome/83.0.4103.106 Mobile Safari/537.36")
        .replace("%release%", android_version)
        .replace("%model%", model)
        .replace("%sdk_int%", sdk_version);
    }

    public static void setCustomUserAgent(String ua) {
        USER_AGENT = ua;
    }

    /**
     * Sends a GET with fixed Referer, User-Agent and X-Requested-With headers, and advertises gzip
     * when asked. It then reads the body line by line in the given charset, ending every line, the
     * last one included, with "\n".
     */
    private String getRequest(String urlString, String encode, boolean encodingGzip) {
        int TIMEOUT_MILLISEC = connection_timeout * 1000;
        try {
            HttpURLConnection conn;

            Log.d(Const.LOG_TAG, "URL_LOADING: " + urlString);
            URL url = new URL(urlString);

            boolean error = false;
            StringBuilder sb_out;
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Referer", "https://www.amalgama-lab.com/songs");
            conn.setRequestProperty("User-Agent", USER_AGENT);
            if (encodingGzip) {
                conn.setRequestProperty("Accept-Encoding",
                        "gzip, deflate, lzma, sdch");
            }

            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");


            conn.setConnectTimeout(TIMEOUT_MILLISEC);
            conn.setReadTimeout(TIMEOUT_MILLISEC);

            // A 301 or 302 that reaches this point throws, and the outer catch turns it into an
            // empty result.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                throw new RuntimeException(conn.getResponseCode() + " Moved Permanently");
            }

            // Decompression follows the response's Content-Encoding, not the request flag, so a
            // gzip body is unpacked even when gzip was not requested.
            boolean isGzip = conn.getHeaderField("Content-Encoding") != null && conn.getHeaderField("Content-Encoding").toLowerCase().contains("gzip");
            InputStream inputStream;
            try {
                // getInputStream throws on an HTTP error status. The error stream is read instead
                // so its body can be stored in errorResponse while the caller gets an empty
                // string.
                inputStream = conn.getInputStream();
            } catch (IOException ioException) {
                error = true;
                inputStream = conn.getErrorStream();
                ioException.printStackTrace();
            }

            BufferedInputStream reader = isGzip ? new BufferedInputStream(new GZIPInputStream(inputStream)) : new BufferedInputStream(inputStream);
            InputStreamReader isReader = new InputStreamReader(reader, encode);
            BufferedReader bufReader = new BufferedReader(isReader);
            sb_out = new StringBuilder();


            // A failure partway through keeps the lines already read and only logs the message, so
            // partial text is still returned.
            try {
                String inputLine;
                while ((inputLine = bufReader.readLine()) != null) {
                    sb_out.append(inputLine);
                    sb_out.append("\n");
                }
            } catch (Exception e) {
                Log.d(Const.LOG_TAG, e.getMessage() + "long " + 0);
            }
            bufReader.close();
            if(error) {
                errorResponse = sb_out.toString();
                return "";
            }
            return sb_out.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Saves the download as cachePart under the cache directory, with slashes in the name replaced
     * by underscores, then decodes the file using options chosen from its size in KiB. For
     * example, a 250000-byte file gives 244. On any exception the partial file is deleted and null
     * is returned.
     */
    public static Bitmap getImage(String iurl, String fileName, String cachePart, Context c) {
        fileName = fileName.replaceAll("/", "_");
        String path = FileUtils.getCachePath(c) + cachePart;
        FileUtils.forceCreateDir(path);
        File file = new File(path, fileName);
        try (InputStream input = new URL(iurl).openStream();
             OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            long size = 0;
            int cnt;
            while ((cnt = input.read(buffer)) != -1) {
                output.write(buffer, 0, cnt);
                size += cnt;
            }
            // Closing before decoding ensures every byte is in the file the decoder reads; the
            // later try-with-resources close has nothing left to do.
            output.flush();
            output.close();
            input.close();
            return BitmapFactory.decodeFile(file.getAbsolutePath(), FileUtils.getBitmapOptions(size / 1024));
        } catch (Exception e) {
            Log.d(Const.LOG_TAG, "loadm image fail: " + iurl + "\n" + e.getMessage());
            file.delete();
        }
        return null;
    }
}
