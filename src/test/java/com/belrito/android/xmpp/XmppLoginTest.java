/*
 * Signs into XMPP twice through the application's XmppManager, first with the right password and
 * then with a wrong one. Every listener callback appends a word to the shared event string.
 * happened builds polling conditions that look for a word in that string, so each wait passes once
 * the callback has fired at any earlier point. login installs a fresh UCConfiguration on the
 * application before each attempt and then fetches the manager.
 */
package com.belrito.android.xmpp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrito.android.AppDriver;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.connection.XMPPConnectionListener;
import com.belrito.xmpp.android.service.XMPPCommunicationService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** XMPP sign-in through XmppManager and the app's XMPP service against the prosody the tests start. */
@RunWith(RobolectricTestRunner.class)
public class XmppLoginTest {

	private final AppDriver driver = new AppDriver();

	/**
	 * Only ever appended to, so it accumulates across both logins. Both the failed check in the
	 * first half and the refusal wait in the second read the whole history.
	 */
	private String event = "";

	@Test
	public void rightPasswordConnectsAndWrongOneIsRefused() throws Exception {
		XmppManager manager = login("alice-pass");
		driver.waitFor("onXMPPConnected", happened("connected"));
		assertTrue(manager.isConnected());
		// The event string is the assertion message, so a failure shows every callback seen so
		// far.
		assertFalse(event, event.contains("failed"));

		manager.closeXmpp();
		driver.waitFor("onXMPPDisconnected", happened("disconnected"));
		// The service can still be running after the disconnect callback, so the test waits for it
		// to stop before the second login.
		driver.waitFor("the XMPP service to stop", new Callable<Boolean>() {
			public Boolean call() {
				return !driver.isRunning(XMPPCommunicationService.class);
			}
		});

		// XmppManager reports a refused login (onLoginFailed) as onXMPPConnectionFailed
		login("wrong");
		// event still holds connected and disconnected from the first login, so only failed tells
		// the refusal apart.
		driver.waitFor("a refusal", happened("failed"));
	}

	private XmppManager login(String password) {
		UCConfiguration config = new UCConfiguration();
		config.setXMPPUserName("alice@localhost");
		config.setXMPPPassword(password);
		config.setXmppDomain("localhost");
		// 5222 is the standard XMPP client port, and SSL authentication is turned off.
		config.setXmppRegisterPort(5222);
		config.setSSLAuthenticationEnabled(false);
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		app.setUCConfiguration(config);
		XmppManager manager = app.getXmppManager();
		manager.loginXmpp(new XMPPConnectionListener() {
			public void onXMPPConnected() { event += " connected"; }
			public void onXMPPReconnected() { event += " reconnected"; }
			public void onXMPPConnectionFailed() { event += " failed"; }
			public void onXMPPConnectionUnauthorised() { event += " unauthorised"; }
			public void onXMPPConnectionLost() { event += " lost"; }
			public void onXMPPDisconnected() { event += " disconnected"; }
		}, 10000);
		return manager;
	}

	private Callable<Boolean> happened(final String what) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return event.contains(what);
			}
		};
	}
}
