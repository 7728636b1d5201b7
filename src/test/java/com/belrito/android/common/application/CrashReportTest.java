/*
 * Checks that an uncaught exception on a plain background thread leaves a report file in the app's
 * files directory. The app is launched first, then a named thread throws and is joined. Exactly
 * one .stacktrace file must exist, and its text must name the thread and hold the exception's
 * class and message.
 */
package com.belrito.android.common.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrito.android.AppDriver;
import com.belrito.android.common.activity.LoginActivity;

import java.io.File;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void aCrashOnAnAppThreadIsSavedLocally() throws Exception {
		AppDriver driver = new AppDriver();
		Activity login = driver.launch();
		assertTrue(login instanceof LoginActivity);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("crash for the report");
			}
		}, "crashing");
		thread.start();
		// Joining waits until the thread has died. The uncaught exception is handled on that
		// thread before it terminates, so anything written for it exists before the files are
		// listed.
		thread.join();
		File[] reports = driver.app().getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
		assertEquals(1, reports.length);
		// The \A delimiter matches only at the start of input, so next() returns the whole file as
		// one token.
		String report = new Scanner(reports[0], "UTF-8").useDelimiter("\\A").next();
		assertTrue(report.contains("thread crashing"));
		assertTrue(report.contains("java.lang.IllegalStateException: crash for the report"));
	}
}
