/*
 * Sets up the application process: crash reporting is configured in attachBaseContext, which runs
 * before onCreate, and onCreate then starts analytics and works out whether this is the first
 * launch. The static context and the isFirstRun flag are shared with the rest of the app through
 * static access.
 */
package ru.milario.apps;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.config.LimiterConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

import ru.milario.apps.utils.Analytics;
import ru.milario.apps.utils.Sets;

public class App extends MultiDexApplication {
	private static Context mContext;
	public static boolean isFirstRun;
	public static Context getContext() {
		return mContext;
	}	

	public App() {
		// Assigned here as well as in onCreate, so getContext returns this instance even for code
		// that runs between construction and onCreate.
		mContext = this;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        Analytics.init(this);
        // True only when the "app_installed" key is absent. Writing the key straight after means
        // every later launch sees false.
        isFirstRun = !Sets.has("app_installed",this);
        if(isFirstRun){
        	Sets.setSetting("app_installed", true,this);
        }
    }
	
	@Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        setCrashReporter(base);
    }

	private void setCrashReporter(Context base) {
		String url = "https://crashhost.example/reports/crash_report.php";
		try {
			// If the resource lookup throws, the report URL is used without the source query
			// parameter.
			url = url + "?source=" + getString(R.string.install_source);
		} catch (Exception e1) {
		}
		
		CoreConfigurationBuilder builder = new CoreConfigurationBuilder(base)
		        .setBuildConfigClass(BuildConfig.class)
		        .setReportFormat(StringFormat.KEY_VALUE_LIST)
		        .setExcludeMatchingSettingsKeys("SETTINGS_SYSTEM","SETTINGS_SECURE","DEVICE_FEATURES","DUMPSYS_MEMINFO");
		builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class).setUri(url).setHttpMethod(HttpSender.Method.POST).setEnabled(true);
		builder.getPluginConfigurationBuilder(LimiterConfigurationBuilder.class).setEnabled(true);		
		builder.getPluginConfigurationBuilder(DialogConfigurationBuilder.class)
		        .setResTitle(R.string.crash_dialog_title)
		        .setResText(R.string.crash_dialog_text)
		        .setResTheme(R.style.Theme_AppCompat_Light_Dialog_Alert)
		        .setEnabled(true);

		ACRA.init(this, builder);
	}
}
