/*
 * Smoke test of a cold start. It checks that the engine's native libraries loaded, launches the
 * app and expects LoginActivity with the server prompt showing. It then saves a screenshot of the
 * screen with its prompt and prints the file's path; native graphics mode gives the picture real
 * pixels.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.belrito.android.AppDriver;
import com.belrito.android.common.application.ClientCommonApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	private final AppDriver driver = new AppDriver();

	/** The README's start command runs this: the app as a user starts it, and a picture of where it lands. */
	@Test
	public void launcherOpensLoginScreenAskingForServer() throws Exception {
		// Checked before launching, so a library failure is reported on its own rather than as a
		// broken screen.
		assertTrue("engine libraries loaded", ClientCommonApplication.areLibsLoaded());
		Activity login = driver.launch();
		assertTrue(login instanceof LoginActivity);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// The path is printed so the picture can be found after the run.
		System.out.println("start screen: " + AppDriver.screenshot(login, prompt, "start").getAbsolutePath());
	}
}
