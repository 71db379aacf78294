/*
 * Provides static helpers for screens: opening links and sharing text through intents, and timing
 * checks on stored timestamps. It also loads a small artist photo, first from the cache and then
 * from the network. It builds the horizontal "other songs" ribbon from a song list:
 * loadOtherSongRibbon derives a list key from the song URL and fetches the songs, and
 * createRibbonOtherSongs turns them into views. The remaining methods read assets, unwrap
 * contexts, control keyboard and clipboard, tint drawables, convert dp and px, and format byte
 * counts.
 */
package ru.milario.apps.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.util.ArrayList;

import org.acra.ACRA;

import ru.milario.apps.Const;
import ru.milario.apps.R;
import ru.milario.apps.entity.SongData;

public class Utils {

    /**
     * Shared by every ribbon item. On finger release it gives focus to the touched item, which is
     * focusable in touch mode. Returning false lets the click listener still fire.
     */
    private static final View.OnTouchListener ribbonItemTouch = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP)
                v.requestFocus();
            return false;
        }
    };


    public static void openUrl(String url, Context context) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets a non-Activity context, such as the application context, start the
            // browser. Any failure shows a toast instead of crashing.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception ex) {
            new CustomToast(context).show("Ошибка при открытии ссылки\n" + url + "\nНе могу запустить браузер", false);
        }
    }

    public static void shareText(String title, String text, Context context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser lets the user pick the target app, and reuses the title as its heading.
        context.startActivity(Intent.createChooser(sendIntent, title));
    }


    /**
     * The input is in milliseconds and is truncated to whole seconds, so any value under 1000
     * counts as never recorded and yields -1. Otherwise the result is whole hours, truncated, and
     * taken as an absolute value so future times count too. For example, 90 minutes ago gives
     * 5,400,000 / 3,600,000 = 1.
     */
    public static int getHoursDiffBetweenNow(long unix_date) {

        long currentSecondsUnix = System.currentTimeMillis() / 1000L;
        unix_date = unix_date / 1000L;
        if (unix_date == 0) {
            return -1;
        } else {

            Date dateBD = new Date(unix_date * 1000L);
            Date dateNow = new Date(currentSecondsUnix * 1000L);
            int difInHours = Math.abs((int) ((dateNow.getTime() - dateBD.getTime()) / (3600 * 1000)));
            Log.d(Const.LOG_TAG, "difInHours=" + difInHours);
            return difInHours;
        }
    }

    /**
     * Проверка, прошло ли не меньше указанного числа суток
     *
     * @param unix_date время unix в миллисекундах
     * @return true - прошло указанное число суток или больше
     */
    public static boolean checkDateBetweenLastChecking(long unix_date, int num_days) {

        // Hours become whole days by integer division: 47 hours with num_days 2 gives 47 / 24 = 1,
        // which is less than 2, so false.
        int difInHours = getHoursDiffBetweenNow(unix_date);
        // -1: the time was never recorded, which counts as passed
        return difInHours == -1 || ((difInHours / 24) >= num_days);
    }

    /**
     * Загрузка картинки исполнителя в маленьком размере
     */
    public static Bitmap loadArtistPhotoSmall(String url, Context context) {
        // The returned url is the remote image address, and the title serves as the cache name for
        // both the lookup and the download.
        SongData imageData = Parser.getImageLink(url, 1);
        String imgUrl = imageData.url;
        String artistPhotoSmall = imageData.title;
        Bitmap imgSmall = FileUtils.LoadImageFromCache(artistPhotoSmall, Const.CACHE_IMG_SMALL_ARTIST, context);
        // The network is tried only on a cache miss and when canDownloadImg allows it; otherwise
        // null is returned.
        if (imgSmall == null) {
            if (NetUtils.canDownloadImg(context)) {
                imgSmall = NetUtils.getImage(imgUrl, artistPhotoSmall, Const.CACHE_IMG_SMALL_ARTIST, context);
            }
        }
        return imgSmall;
    }

    /**
     * Загрузка списка песен для отображения другие песни
     */
    public static ArrayList<SongData> loadOtherSongRibbon(String url, Context context) {
        ArrayList<SongData> other_songs;
        try {
            int pointofsort = url.lastIndexOf("/");
            int sortstart = 0;
            int length = "https://www.amalgama-lab.com/songs/".length();
            // When the URL contains the prefix, the start skips the prefix plus two more
            // characters; otherwise a fixed 9 is used. For example, the prefix followed by
            // "a/abba/x.html" gives a key from index 37 up to the last slash, which is "abba".
            sortstart = url.contains("https://www.amalgama-lab.com/songs/") ? length + url.indexOf("https://www.amalgama-lab.com/songs/") + 2 : 9;

            String urlsort;
            //метод получения букваря списка песен
            if (pointofsort != -1) {
                // If the start lies past the last slash, substring throws and the catch below
                // handles it.
                urlsort = url.substring(sortstart, pointofsort);
            } else {
                urlsort = "";
            }

            other_songs = CacheHelper.getSongList(urlsort, context);
        } catch (Exception ex) {
            // On any failure the URL is attached to a silent error report and an empty list is
            // returned, which the ribbon builder hides.
            other_songs = new ArrayList<>(0);
            ACRA.getErrorReporter().putCustomData("song_url", url);
            ACRA.getErrorReporter().handleSilentException(ex);
            ex.printStackTrace();
        }
        return other_songs;
    }

    /**
     * Создание ленты Другие песни
     */
    public static RelativeLayout createRibbonOtherSongs(final ArrayList<SongData> other_songs,
                                                        final LinearLayout mainLayout,
                                                        final LinearLayout otherSongsLayout,
                                                        final View.OnClickListener onClickListener,
                                                        String current_title, final Context context, final View.OnLongClickListener longClickListener) {
        RelativeLayout result = null;
        // A list with fewer than two songs hides the ribbon container and returns null. Otherwise
        // each song is appended to mainLayout as a RelativeLayout item.
        if (other_songs.size() < 2) {
            otherSongsLayout.setVisibility(View.GONE);
        } else {
            otherSongsLayout.setVisibility(View.VISIBLE);

            // getDimension already returns pixels, which is why the text size is set with
            // COMPLEX_UNIT_PX.
            float dimenintPX = context.getResources().getDimension(R.dimen.ribbon_item_fontsize);
            int i = 0;
            for (SongData item : other_songs) {
                String song = item.title;


                RelativeLayout trList = new RelativeLayout(context);
                trList.setFocusableInTouchMode(true);
                // The tag holds the item's position in other_songs, so the shared click listener
                // can tell which song was tapped.
                trList.setTag(i);
                TextView textLook = new TextView(context);
                textLook.setText(song);
                textLook.setTextColor(context.getResources().getColor(R.color.color_text_label));
                textLook.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenintPX);

                trList.setOnClickListener(onClickListener);
                if (longClickListener != null) {
                    trList.setOnLongClickListener(longClickListener);
                }
                trList.setOnTouchListener(ribbonItemTouch);


                // The item whose title equals current_title is highlighted, focused and returned.
                // If several titles match, the last one is returned; if none match, null is
                // returned.
                if (song.equals(current_title)) {
                    trList.setBackgroundResource(R.drawable.ribbon_list_item_selected);
                    trList.requestFocus();
                    result = trList;
                } else {
                    trList.setBackgroundResource(R.drawable.ribbon_list_item_notselect);
                }

                trList.addView(textLook);
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // This margin is in raw pixels, not dp.
                lParams.rightMargin = 2;
                mainLayout.addView(trList, lParams);
                i++;
            }
        }
        return result;
    }

    public static String getTextFromAssets(Context context, String file) {
        try {
            // The asset is decoded as UTF-8 one character at a time; any IOException makes the
            // method return null.
            InputStream inputStream = context.getAssets().open(file);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            StringBuilder builder = new StringBuilder();
            int ch;
            while ((ch = inputStreamReader.read()) != -1) {
                builder.append((char) ch);
            }
            inputStreamReader.close();
            return builder.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Follows the ContextWrapper chain through getBaseContext until an Activity is found. A null
     * input, or a chain ending in a non-wrapper, gives null.
     */
    public static Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity) cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) cont).getBaseContext());

        return null;
    }

    public static void showSoftKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        // SHOW_IMPLICIT asks for the keyboard as a request the system may decline, not a forced
        // show.
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void copyToClipboard(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
    }


    static Drawable getTintDrawable(Context context, @DrawableRes int drwableRes, @ColorRes int colorRes) {
        int color = context.getResources().getColor(colorRes);
        Drawable drawable = context.getResources().getDrawable(drwableRes);
        // mutate() keeps the tint from changing other drawables loaded from the same resource, and
        // wrap() lets DrawableCompat tint it.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, color);

        return drawable;
    }

    public static void setImageViewTint(ImageView imageView, @DrawableRes int drwableRes, @ColorRes int colorRes) {
        Context context = imageView.getContext();
        Drawable drawable = getTintDrawable(context, drwableRes, colorRes);
        imageView.setImageDrawable(drawable);
    }

    public static void sleep(int milis) {
        try {
            // Runs on the calling thread; an interruption is printed and the method returns early.
            Thread.sleep(milis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Android's baseline density is 160 dpi, so at densityDpi 320 a value of 100 px becomes 50
        // dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // This is the inverse of convertPixelsToDp: at 320 dpi, 50 dp becomes 100 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static String convertBytesToReadableSize(long bytes) {
        String str = "";

        // Kb values are truncated, so 1536 bytes gives "1 Kb". Mb values use one decimal, so
        // 5,000,000 bytes gives "4.8 Mb" with the default locale's separator. The padding that
        // %8.1f adds is removed by trim().
        if (bytes < 1024)//1Kb
            str = bytes + " Byte";
        else if (bytes < 1024 * 1024)//1Mb
            str = bytes / 1024 + " Kb";
        else if (bytes < 1024 * 1024 * 1024)//1Gb
            str = String.format("%8.1f Mb", bytes / 1048576.0f);
        else {
            // Sizes of 1 GiB and up are split into whole Gb, Mb and Kb with long division and
            // remainders. For example, 1,073,741,824 + 3,147,776 bytes gives "1 Gb, 3 Mb, 2 Kb".
            Long gb = bytes / (1024 * 1024 * 1024);
            Long b = bytes % (1024 * 1024 * 1024);
            Long mb = b / (1024 * 1024);
            b = b % (1024 * 1024);
            Long kb = b / 1024;
            str = String.format("%d Gb, %d Mb, %d Kb", gb, mb, kb);
        }

        return str.trim();
    }
}
