/*
 * Drives a song page that fails to parse through to a crash report at the stub receiver. Matching
 * reports are counted first. The test then opens the song screen from the launcher activity and
 * plays the system's part: it waits for the report job ACRA schedules, checks that the job targets
 * JobSenderService, builds that service and calls onStartJob with parameters made from the job.
 * Comparing against the earlier count, not a fixed number, keeps reports left by other tests from
 * mattering.
 */
package ru.milario.apps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.PersistableBundle;

import org.acra.sender.JobSenderService;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

import ru.milario.apps.activity.ActivitySong;
import ru.milario.apps.fragments.FragmentSelectSong;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	@BeforeClass
	public static void servers() throws Exception {
		// Runs once for the class, before any app starts; reportsWith reads the reports through
		// the same Stubs.
		Stubs.start();
	}

	@Test
	public void songPageThatFailsToParseSendsAReportWithItsUrl() throws Exception {
		String url = Const.HOST + "/songs/s/silver_static/broken_antenna.html";
		// Counted before the crash, so a report already at the receiver can't satisfy the final
		// wait.
		long before = reportsWith("CUSTOM_DATA=error url=" + url);
		Activity main = Launch.launcher().get();
		FragmentSelectSong.openSongActivity("Silver Static", "Broken Antenna", url, main, 0);
		// openSongActivity only asks the launcher activity to start the song screen. Robolectric
		// records the intent rather than launching it, so the test checks its target and builds
		// the activity by hand.
		Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(ActivitySong.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(ActivitySong.class, intent).setup();

		// ACRA schedules its sender job; Android would then run the job's service (in ":acra").
		JobScheduler jobs = main.getSystemService(JobScheduler.class);
		// The job is scheduled asynchronously after the failed parse, so the test polls rather
		// than reading the scheduler at once.
		Launch.waitUntil("report job", () -> !jobs.getAllPendingJobs().isEmpty());
		JobInfo job = jobs.getAllPendingJobs().get(0);
		assertEquals(JobSenderService.class.getName(), job.getService().getClassName());
		JobSenderService service = Robolectric.buildService(JobSenderService.class).create().get();
		// Robolectric does not run scheduled jobs itself, so the service is started with the job's
		// own id and extras.
		service.onStartJob(parameters(job));

		Launch.waitUntil("report at the receiver", () -> reportsWith("CUSTOM_DATA=error url=" + url) > before);
	}

	private static long reportsWith(String line) {
		try {
			// A report matches only when the text is a whole line: the newline on each side keeps
			// lines that merely start or end with it from counting. An IOException becomes an
			// AssertionError because the waitUntil lambda can't throw a checked exception.
			return Stubs.crashReports().stream().filter(r -> r.contains("\n" + line + "\n")).count();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The parameters the system hands the job: its id and extras (the constructor is hidden). */
	private static JobParameters parameters(JobInfo job) throws Exception {
		// Takes the public constructor with the most parameters and fills it by type: a
		// PersistableBundle gets the job's extras, each int the job id, each boolean false, and
		// anything else null. A constructor with two int parameters would get the id in both.
		Constructor<?> c = java.util.Arrays.stream(JobParameters.class.getConstructors())
				.max(java.util.Comparator.comparingInt(Constructor::getParameterCount)).get();
		Object[] args = new Object[c.getParameterCount()];
		Class<?>[] types = c.getParameterTypes();
		for (int i = 0; i < args.length; i++)
			args[i] = types[i] == PersistableBundle.class ? job.getExtras()
					: types[i] == int.class ? (Object) job.getId() : types[i] == boolean.class ? false : null;
		return (JobParameters) c.newInstance(args);
	}
}
