/*
 * Checks a remote JSON document for a newer build, tells the user about it, then downloads the APK
 * and hands it to the system installer. autoUpdate runs a silent check at most once per check_freq
 * days, or an immediate non-silent one when the activity was opened from the update notification;
 * forceCheck shows a waiting dialog and runs a non-silent check. checkVersionThread runs on a
 * background thread, fills download_link and versionName from the JSON, and posts the new-version
 * dialog, whose install button checks the storage permission before download starts
 * mDownloadProcess on another thread. The progress dialog mPrgDlgDownload, download_canceled and
 * current_download_bytes are shared between the UI thread and these worker threads, and worker
 * threads change dialogs only through runOnUiThread.
 */
package updater;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import ru.milario.apps.BuildConfig;
import ru.milario.apps.Const;
import ru.milario.apps.R;
import ru.milario.apps.utils.CustomToast;
import ru.milario.apps.utils.Flavor;
import ru.milario.apps.utils.Sets;

public class Updater {

    private final String site_url;
    private final String download_filename;
    private final String json_data_url;
    private final int check_freq;
    /**
     * Set to true by the cancel button of either progress dialog and read by the worker threads;
     * nothing here sets it back, so it stays true for the rest of this instance's life.
     */
    private boolean  download_canceled=false;
    public final int module_version=2;
    /**
     * Downloaded amount in KiB, written by the download thread and read by mUpdateProgressUi on
     * the UI thread.
     */
    private long current_download_bytes=0;
    /**
     * Filled by checkVersionThread from the JSON and later used by mDownloadProcess as the source
     * URL and as part of the saved file name.
     */
    String download_link="";
    String versionName="";
    private String localVersionName="";
    private String appTitle="";

    /**
     * Settings key holding the time of the last automatic check, stored in seconds.
     */
    private final String UPDATE_TAG="fupd";

    Activity mActivity;
    private ProgressDialog mPrgDlgDownload;

    public Updater(Activity context)
    {
        mActivity=context;
        site_url="http://app-site.example/milario";
        download_filename="amalgama_client";
        json_data_url="https://YOUR_PROJECT_ID.firebaseio.com/amalgama/updater.json";
        // Minimum number of days between automatic checks; getDaysFromNow compares against it.
        check_freq=7;//days
    }
    public void autoUpdate() {
        //checking from cold start
        Intent intent= mActivity.getIntent();
        if(intent!=null && intent.hasExtra("update")) {
            checkVersion(false);
            return;
        }
        // With the last check 8 days ago, ds is 8, not below 7, so the check proceeds; 3 days ago
        // returns here.
        int ds=getDaysFromNow(UPDATE_TAG, check_freq,mActivity);
        if(ds<check_freq)//not yet days from last check version
            return;

        // The timestamp is saved before the check runs, so a silent check that fails still waits a
        // full interval before the next one.
        Sets.setSetting(UPDATE_TAG,System.currentTimeMillis()/1000, mActivity);
        checkVersion(true);
    }

    /**
     * Stored seconds are scaled to milliseconds; a missing key reads as 0 and returns days, so a
     * first run counts as due. Elapsed time is truncated to whole days, e.g. 36 hours gives
     * 129600000 / 86400000 = 1, and abs keeps a backwards clock change from producing a negative
     * count.
     */
    public static int getDaysFromNow(String key, int days,Context mContext)
    {
        long t = Sets.getLong(key, 0, mContext)*1000;
        if(t==0)
            return days;
        int day_time = 24*60*60*1000;
        return Math.abs((int)((System.currentTimeMillis()-t)/day_time));
    }



    /**
     * Shows the dialog directly, so it must be called on the UI thread; the non-silent
     * checkVersionThread later closes it.
     */
    public void forceCheck() {
        waitingDialogShow.run();
        checkVersion(false);
    }

    /**
     * The network request runs on a new thread because it must not block the UI thread.
     */
    void checkVersion(final boolean silent) {
        new Thread(new Runnable() {
            public void run() {
                checkVersionThread(silent);
            }
        }).start();
    }

    /**
     * Cancel only sets the flag; checkVersionThread reads it after the request finishes, so
     * cancelling takes effect only then.
     */
    Runnable waitingDialogShow=new Runnable() {
        public void run() {
            mPrgDlgDownload = new ProgressDialog(mActivity);
            mPrgDlgDownload.setCancelable(false);
            mPrgDlgDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mPrgDlgDownload.setTitle("Загрузка обновления");
            mPrgDlgDownload.setMessage("Проверка новой версии. Подождите...");
            mPrgDlgDownload.setIndeterminate(true);
            mPrgDlgDownload.setButton(DialogInterface.BUTTON_POSITIVE, "Отмена", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    download_canceled=true;
                }
            });
            mPrgDlgDownload.show();

        }
    };
    private void checkVersionThread(final boolean silent) {

        try {

            localVersionName=BuildConfig.VERSION_NAME;

            // getUrl returns an empty string on any failure, which JSONObject rejects, leaving
            // json null and leading to the error branch below.
            String s=getUrl(json_data_url);
            JSONObject json=null;
            try {
                json = new JSONObject(s);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            TimeUnit.SECONDS.sleep(1);

            // Only non-silent checks opened the waiting dialog, so only they close it.
            if(!silent)
                closeDialogProgress();

            if(download_canceled)
                return;

            if(json==null) {
                if(!silent)
                    errorDialog();
                return;
            }

            // optInt gives 0 when "v" is absent, which lets ver > 0 tell a readable reply with no
            // newer build apart from a malformed one. With VERSION_CODE 15, v = 15 shows the
            // no-update toast and v = 16 counts as new.
            int ver=json.optInt("v");
            boolean found_new=ver>BuildConfig.VERSION_CODE;
            // Silent checks stay quiet unless there is an update.
            if(silent&&!found_new)
                return;
            if(!found_new) {
                if(ver>0)
                    showNoUpdate();
                else
                    errorDialog();
                return;
            }
            final String newVersionInfo=json.optString("info");
            final String newVersionSize;
            // Builds for which Flavor.isAds is false use the second link and size fields.
            if(!Flavor.isAds()) {
                download_link=json.optString("dwl_link_2");
                newVersionSize=json.optString("size2");
            } else {
                download_link=json.optString("dwl_link");
                newVersionSize=json.optString("size");
            }
            versionName=json.optString("vname");

            // A silent check posts the notification and then, like a non-silent one, still shows
            // the dialog below.
            if(silent)
                showNotification();

            // Skips the dialog when the activity is closing, since a dialog cannot be shown on a
            // finishing activity.
            if(mActivity.isFinishing())
                return;

            mActivity.runOnUiThread(new Runnable() {
                private String size= newVersionSize;
                @Override
                public void run() {
                    dialogNewVersionAvail(newVersionInfo,size);
                }
            });
            return;

        } catch (Exception e) {
            if(!silent)
                errorDialog();
        }
    }

    /**
     * Tapping the notification relaunches the same activity class with the "update" extra that
     * autoUpdate reacts to.
     */
    void showNotification(){
        Intent intent=new Intent(mActivity,mActivity.getClass()).putExtra("update",true);
        PendingIntent contentIntent = PendingIntent
                .getActivity(mActivity, 11, intent, 0);
        String channelId = "AMALGAMA_UPDATE";
        final String title="Доступно обновление";
        mNotificationBuilderCompat = new NotificationCompat.Builder(mActivity, channelId)
                .setContentTitle(title)
                .setContentInfo(appTitle)
                .setContentText("Нажмите для подробной информации")
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setOngoing(true)
                .setOnlyAlertOnce(false)
                .setContentIntent(contentIntent);

        mNotificationManager =  (NotificationManager)mActivity. getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = "Amalgama Updater";
        // Notification channels exist only from Android O, where a notification must name one to
        // be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
        final Notification notification = mNotificationBuilderCompat.build();
        // A fixed id makes each new update notification replace the previous one instead of
        // stacking.
        int notify_id=544;
        mNotificationManager.notify(notify_id, notification);
    }
    NotificationCompat.Builder mNotificationBuilderCompat;
    NotificationManager mNotificationManager;
    /**
     * Must run on the UI thread; the message uses localVersionName and versionName set by
     * checkVersionThread.
     */
    private void dialogNewVersionAvail(String info,String fsz) {

        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setTitle("Доступно обновление!");
        alertDialog.setMessage(
                "Доступна новая версия приложения.\n"+
                        "У вас: v"+localVersionName+"\n"+
                        "Новая версия: v"+versionName+"!\n\n"+
                        "Размер файла: "+fsz+".\n"+
                        "Что нового:\n"+
                        ""+info+"\n\n" +
                        "__________________\n"+
                        ""+site_url
        );
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Установить!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // When the permission is missing, a request is issued and nothing starts here;
                // onRequestPermissionsResult reruns the check after a grant.
                if(checkStoragePermissions())
                    download();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Позже", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.show();

    }

    /**
     * Below Android M the permission is granted at install time. Returning false means an
     * asynchronous request was sent, whose answer the activity must pass to the static
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkStoragePermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        mActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},Const.ACTION_REQUEST_UPD_API23);
        return false;
    }
    /**
     * Static because no Updater instance is kept across the permission request. On a grant a fresh
     * Updater runs forceCheck, so the user sees the new-version dialog again and taps install
     * again; on denial the retry button asks once more.
     */
    public static void onRequestPermissionsResult(final Activity mActivity,int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Const.ACTION_REQUEST_UPD_API23: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Updater u = new Updater(mActivity);
                    u.forceCheck();
                } else {
                    new AlertDialog.Builder(mActivity)
                            .setTitle("Обновление приложения")
                            .setMessage(R.string.toast_required_externalstorage_permission)
                            .setNegativeButton("Отмена", null)
                            .setPositiveButton("Повторить", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Updater u = new Updater(mActivity);
                                    u.checkStoragePermissions();
                                }
                            })
                            .show();
                }
            }
        }
    }


    /**
     * Can be called from any thread since it posts to the UI thread; its positive button opens
     * site_url in a browser.
     */
    private void errorDialog() {

        final Runnable show=new Runnable() {
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.setTitle("Проверка обновления");
                alertDialog.setMessage(
                        "При проверке обновления произошла ошибка!\n" +
                                "Вы можете перейти на сайт " +
                                site_url+
                                "  проверить и обновить новую версию вручную\n"
                );
                alertDialog.setCancelable(false);

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Перейти на сайт", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openUrl(site_url);
                    }
                });

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertDialog.show();
            }
        };

        if(!mActivity.isFinishing())
            mActivity.runOnUiThread(show);
    }


    /**
     * Runs on the UI thread from the install button; the dialog stays indeterminate until
     * setDialogProgress learns the content length.
     */
    private void download() {
        mPrgDlgDownload = new ProgressDialog(mActivity);
        mPrgDlgDownload.setCancelable(false);
        mPrgDlgDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mPrgDlgDownload.setTitle("Загрузка обновления");
        mPrgDlgDownload.setMessage("Загрузка новой версии. Пожалуйста подождите...");
        mPrgDlgDownload.setProgress(0);
        mPrgDlgDownload.setMax(1);
        mPrgDlgDownload.setIndeterminate(true);
        mPrgDlgDownload.setButton(DialogInterface.BUTTON_POSITIVE, "Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                 download_canceled=true;
            }
        });
        mPrgDlgDownload.show();

        new Thread( mDownloadProcess).start();
    }

    private void showNoUpdate() {
        CustomToast toast = new CustomToast(mActivity);
        toast.showOnUiThread("Новой версии не обнаружено",false);
    }
    /**
     * Writes to a ".tmp" file and renames it only after a complete read, so an interrupted
     * download never leaves a file under the final APK name.
     */
    private final Runnable mDownloadProcess =new Runnable() {
        @Override
        public void run() {
            FileOutputStream fos=null;
            InputStream input=null;
            String outPath= Environment.getExternalStorageDirectory().getAbsolutePath()+"/Download/"
                            +download_filename+"_"+versionName+".apk";
            File outF=new File(outPath+".tmp");
            File dir=new File(""+outF.getParentFile().getAbsoluteFile());
            dir.mkdirs();
            try {
                URL url = new URL(download_link);
                URLConnection conection = url.openConnection();
                conection.connect();
                // If the server sends no length, getContentLength gives -1 and setDialogProgress
                // sets the maximum to -1 / 1024 = 0.
                long file_size = conection.getContentLength();
                setDialogProgress(file_size);

                fos=new FileOutputStream(outF);
                input = conection.getInputStream();

                byte data[] = new byte[1024];
                int count=0;
                long total = 0;
                long ct=System.currentTimeMillis();
                while ((count = input.read(data)) > 0) {

                    fos.write(data, 0, count);
                    total += count;
                    // Progress is posted at most every 700 ms so the UI thread is not flooded;
                    // 3,500,000 bytes read gives 3,500,000 / 1024 = 3417 KiB.
                    if(System.currentTimeMillis()-ct>700) {
                        current_download_bytes = total / 1024;
                        updateDialogProgress();
                        ct=System.currentTimeMillis();
                    }

                    // Cancellation is checked after each 1 KiB chunk; the partial temp file is
                    // deleted and the dialog closed.
                    if(download_canceled) {
                        fos.close();
                        input.close();
                        outF.delete();
                        CustomToast tst=new CustomToast(mActivity);
                        tst.showOnUiThread("Установка обновления отменена",false);
                        closeDialogProgress();
                        return;
                    }
                }
                fos.close();
                input.close();
                File outF2=new File(outPath);
                outF.renameTo(outF2);
                // Sets the bar to the full size, since the last periodic update may lag up to 700
                // ms behind.
                current_download_bytes = file_size/ 1024;
                updateDialogProgress();

                openUpdateFile(outF2);

                return;
            } catch (Exception e) {
                 if(fos!=null)
                 {try{fos.close();}catch (IOException ioe){}}
                 if(input!=null)
                 {try{input.close();}catch (IOException ioe){}}
                outF.delete();
                closeDialogProgress();
                errorDialog();
            }

        }
    };
    /**
     * Adding the difference between current_download_bytes and the shown progress moves the bar to
     * that value; the secondary progress grows by one on each update.
     */
    final Runnable mUpdateProgressUi=new Runnable() {
        @Override
        public void run() {
            int incrementBy = (int)( current_download_bytes -  mPrgDlgDownload.getProgress());
            mPrgDlgDownload.incrementProgressBy(incrementBy);
            mPrgDlgDownload.incrementSecondaryProgressBy(1);
        }
    };
    private void openUpdateFile(File f_path) {
        try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri apkUri = FileProvider.getUriForFile(mActivity, "ru.milario.apps.fileprovider", f_path);
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(apkUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mActivity.startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(f_path), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);
            }
        } catch (Exception e) {
            CustomToast toast = new CustomToast(mActivity);
            toast.showOnUiThread("Файл сохранён в\n"+f_path.getAbsolutePath(),true);
            e.printStackTrace();
        }

        closeDialogProgress();
    }


    /**
     * The maximum is in KiB to match current_download_bytes and fit in an int; 12,582,912 bytes
     * gives 12288.
     */
    private void setDialogProgress(final long fs) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mPrgDlgDownload.setMax((int)(fs/ 1024));
                mPrgDlgDownload.setIndeterminate(false);
            }
        });

    }




    /**
     * Exceptions from dismiss are ignored, so calling this when the dialog was never created or is
     * already gone has no effect.
     */
    private void closeDialogProgress() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    mPrgDlgDownload.dismiss();
                } catch (Exception e) {}
            }
        });
    }
    private void updateDialogProgress() {
        mActivity.runOnUiThread(mUpdateProgressUi);
    }


    /**
     * The "\\A" delimiter matches only at the start of input, so the Scanner returns the whole
     * body as one token; an empty body and any exception both give an empty string.
     */
    public static String getUrl(String sURL) {
        try {

            InputStream in=new URL(sURL).openStream();
            Scanner scanner = new Scanner(in).useDelimiter("\\A");
            String content= scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            return content;

        } catch(Exception e) {
            return "";
        }
    }

    /**
     * If no app can open the link, a toast shows the exception message and the URL.
     */
    private void openUrl(String url) {
        try{
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(launchBrowser);
        } catch(Exception bme) {
            CustomToast ct=new CustomToast(mActivity);
            ct.show(bme.getMessage()+"" +
                    "Ошибка при открытии ссылки\n"+url+
                    "Установите браузер",true);
        }
    }
}
