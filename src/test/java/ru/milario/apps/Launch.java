package ru.milario.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ru.milario.apps.db.DBHelper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does, and waits for its background work, for the tests and the start. */
public class Launch {

	/** The launcher activity that the manifest names, created, started and resumed. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> launcher() throws Exception {
		freshDatabase();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
		ActivityController<Activity> controller = (ActivityController<Activity>) Robolectric.buildActivity(cls, intent);
		controller.setup();
		idle();
		return controller;
	}

	/** The database helper is a process-wide singleton: a new start opens the app's database anew. */
	private static void freshDatabase() throws Exception {
		Field instance = DBHelper.class.getDeclaredField("Instance");
		instance.setAccessible(true);
		if (instance.get(null) != null)
			((DBHelper) instance.get(null)).close();
		instance.set(null, null);
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds, for up to 20 seconds. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts of the shown text views below root, in order. */
	public static void collectTexts(View root, List<String> out) {
		if (root.getVisibility() != View.VISIBLE)
			return;
		if (root instanceof TextView && ((TextView) root).getText().length() > 0)
			out.add(((TextView) root).getText().toString());
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				collectTexts(((ViewGroup) root).getChildAt(i), out);
	}
}
