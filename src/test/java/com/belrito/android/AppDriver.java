/*
 * Holds Robolectric controllers for the activities and services it brings to life, keyed so later
 * calls can move them through their lifecycles. next and waitForStart build activities from the
 * intents the app records, and runServices turns recorded service starts and stops into real
 * lifecycle calls. Nearly every wait goes through waitFor, which alternates running services,
 * draining the main looper and sleeping until a condition holds or time runs out. launch,
 * loginForm, submit and signIn chain to reach the main window. The static helpers read and tap
 * views, lists and dialogs, or talk to the XMPP server directly to set up and check users.
 */
package com.belrito.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belrito.android.common.R;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ContactStoreParser;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.DefaultPrivateData;
import org.jivesoftware.smackx.packet.PrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowViewGroup;
import org.xmlpull.v1.XmlPullParser;

/**
 * Drives the app the way Android would under Robolectric: starts the activities the app asks for,
 * runs the services it starts (Robolectric only records startService) and ends those that stop
 * themselves, lets the main looper run what the app's threads post, and takes screenshots.
 */
public class AppDriver {

	/** Lets the framework's own TabHost run, as on a device (Robolectric's shadow builds no tab content). */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * What loginForm types into the server prompt.
	 */
	public static final String SERVER_URL = "http://127.0.0.1:18080/config.xml";

	/**
	 * One controller per service class name, so a repeated start of a running service reaches
	 * onStartCommand on the same instance instead of creating another.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Counts service starts over the driver's life; the first start gets 1.
	 */
	private int startId;

	/**
	 * Controllers of the activities built by next, kept so back can finish their lifecycle; the
	 * launcher built by launch is not kept here.
	 */
	private final Map<Activity, ActivityController<? extends Activity>> activities = new HashMap<Activity, ActivityController<? extends Activity>>();

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher as the home screen does and follows it to the activity it opens. */
	public Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app(), "com.belrito.android.common.activity.LauncherActivity");
		// setup runs create, start and resume, so the launcher's start of the next activity is
		// already recorded when next reads it.
		Activity launcher = Robolectric.buildActivity(com.belrito.android.common.activity.LauncherActivity.class, intent).setup().get();
		return next(launcher);
	}

	/** Builds and resumes the activity that the app last asked to start, or null if none. */
	@SuppressWarnings("unchecked")
	public Activity next(Activity from) {
		// Starts made through the activity are taken first, then those made through the
		// application context. Each get removes the intent, so repeated calls yield the following
		// starts.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(app()).getNextStartedActivity();
		}
		if (intent == null) {
			return null;
		}
		try {
			// The intent must name its component; an implicit intent has none and fails here.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			activities.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses back on an activity that next() built; one that finishes goes through pause, stop and destroy. */
	public void back(Activity activity) {
		activity.onBackPressed();
		// Runs what the back press posted before the finishing check.
		shadowOf(Looper.getMainLooper()).idle();
		if (activity.isFinishing()) {
			// The activity must have come from next, otherwise remove returns null.
			activities.remove(activity).pause().stop().destroy();
		}
	}

	/** Starts the app, gives the stand-in's server URL at the prompt and accepts the licence. */
	public Activity loginForm() {
		Activity login = launch();
		// The prompt is the newest dialog; its text field has no id, so find takes the first
		// EditText in it.
		Dialog prompt = ShadowDialog.getLatestDialog();
		find(prompt.getWindow().getDecorView(), EditText.class).setText(SERVER_URL);
		prompt.findViewById(R.id.button_positive).performClick();
		((CheckBox) login.findViewById(R.id.accept)).setChecked(true);
		login.findViewById(R.id.accept_continue).performClick();
		return login;
	}

	/** Types the account and password into the login form and presses sign in. */
	public void submit(Activity login, String account, String password) {
		((EditText) login.findViewById(R.id.phonenumber)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.signin).performClick();
	}

	/** Signs in from the app's start as a user does and returns the main window's activity. */
	public Activity signIn(String user) throws Exception {
		final Activity login = loginForm();
		// Account and password follow the same pattern as xmpp(user), so the app and plain clients
		// sign in as the same server user.
		submit(login, user + "@localhost", user + "-pass");
		Activity main = null;
		// a dialog for what the server kept for the user (an invitation, a subscription request) may come first
		while (!(main instanceof com.belrito.android.common.activity.MainActivity)) {
			waitFor("the main window", new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(login).peekNextStartedActivity() != null;
				}
			});
			main = next(login);
		}
		return main;
	}

	/** Signs in, opens Settings, then Call settings, and waits for a row of the services the stand-in offers. */
	public Activity callSettings(String user, String row) throws Exception {
		Activity main = signIn(user);
		// Selects the settings menu item; the activity it starts is then built by next.
		shadowOf(main).clickMenuItem(R.id.btn_settings);
		PreferenceActivity settings = (PreferenceActivity) next(main);
		// call_settings is the preference key of the Call settings row.
		clickPreference(settings, "call_settings");
		Activity callSettings = next(settings);
		waitForRow("the services the stand-in offers", (ListView) callSettings.findViewById(android.R.id.list), row);
		return callSettings;
	}

	/** Runs every service start and stop the app has asked for since the last call. */
	@SuppressWarnings("unchecked")
	public void runServices() {
		// Services that called stopSelf are destroyed first; removing through the iterator keeps
		// the walk over the map valid.
		for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext();) {
			ServiceController<? extends Service> controller = it.next();
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();
				it.remove();
			}
		}
		Intent intent;
		// Each recorded start is played in order; a service class seen for the first time is
		// created once before its first onStartCommand.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			try {
				if (controller == null) {
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
					services.put(name, controller);
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			// withIntent hands this start's intent to onStartCommand; flags are 0 and the start id
			// goes up by one per start.
			controller.withIntent(intent).startCommand(0, ++startId);
		}
		// Recorded stopService calls end the service; a stop for a service never started here
		// finds no controller and is ignored.
		while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
	}

	public boolean isRunning(Class<? extends Service> service) {
		// Pending starts and stops are played first, so the answer covers everything the app has
		// asked for until now.
		runServices();
		return services.containsKey(service.getName());
	}

	/** Lets the app's threads, services and main looper work until the condition holds. */
	public void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is 30 seconds after the first round begins.
		long end = System.currentTimeMillis() + 30000;
		// Each round plays services and drains the main looper before testing, so the condition
		// sees their effects, and the 50 ms sleep lets the app's own threads progress. The
		// condition is tested before the deadline, so a round that makes it true just after the
		// deadline still succeeds.
		while (true) {
			runServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Plays the browser for an app's WebView (Robolectric loads no pages): GETs the url and returns
	 * the page, or hands a redirect's target to the WebView's client as a browser does and returns null.
	 */
	public static String browse(WebView web, String url) throws Exception {
		// Only pages on this machine are fetched; any other url fails the test.
		if (!url.startsWith("http://127.0.0.1:")) {
			throw new AssertionError("not a stand-in on this machine: " + url);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so a 3xx response reaches the WebView's client as it would
		// in a browser.
		conn.setInstanceFollowRedirects(false);
		try {
			// Integer division groups status codes: 302 / 100 is 3, so every status from 300 to
			// 399 counts as a redirect. The Location header is handed over as given.
			if (conn.getResponseCode() / 100 == 3) {
				shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, conn.getHeaderField("Location"));
				return null;
			}
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body, read as UTF-8, as one token.
			return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		} finally {
			conn.disconnect();
		}
	}

	/** Calls into the app from a thread of its own, as the native engine's callbacks do, and waits for the call. */
	public static void fromEngine(Runnable callback) throws InterruptedException {
		// The callback runs on a separate thread named engine, and join returns only after the
		// callback does. Whatever it posted to the main looper still needs idling, for example
		// through waitFor.
		Thread engine = new Thread(callback, "engine");
		engine.start();
		engine.join();
	}

	/** Waits until the app asks for an activity (from its threads too) and builds it, as next does. */
	public Activity waitForStart(final Activity from, String what) throws Exception {
		waitFor(what, new Callable<Boolean>() {
			public Boolean call() {
				// Peeks without removing, so next still finds the intent after the wait.
				return shadowOf(from).peekNextStartedActivity() != null || shadowOf(app()).peekNextStartedActivity() != null;
			}
		});
		return next(from);
	}

	/** Waits for the app to start a running single-top activity again and hands it the intent (onNewIntent), as Android does. */
	public void deliver(Activity running, final Activity from) throws Exception {
		waitFor("an intent for " + running.getLocalClassName(), new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null || shadowOf(app()).peekNextStartedActivity() != null;
			}
		});
		// Unlike peeking, this removes the intent, using the same activity-then-application order
		// as next.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(app()).getNextStartedActivity();
		}
		// The start must target the running activity's class; any other intent, or none, fails the
		// test.
		if (intent == null || !intent.getComponent().getClassName().equals(running.getClass().getName())) {
			throw new AssertionError("not started for " + running + ": " + intent);
		}
		// The intent goes to the existing instance's onNewIntent through instrumentation instead
		// of building a second instance.
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(running, intent);
	}

	/** The view of the window shown last over the activities: a popup window or a dialog. */
	public static View topWindow() {
		List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
		// The last entry in the window manager's list is the newest window; the list must not be
		// empty.
		return views.get(views.size() - 1);
	}

	/** Waits until the text view with the id shows the text. */
	public void waitForText(final Activity activity, final int id, final String expected) throws Exception {
		waitFor("\"" + expected + "\"", new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(text(activity, id));
			}
		});
	}

	/** Waits until the view with the id is shown. */
	public void waitForVisible(final Activity activity, final int id) throws Exception {
		// The view's resource entry name labels the timeout message.
		waitFor(activity.getResources().getResourceEntryName(id), new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(id).getVisibility() == View.VISIBLE;
			}
		});
	}

	/** Waits until the activity finishes itself. */
	public void waitForFinish(final Activity activity) throws Exception {
		waitFor(activity.getLocalClassName() + " to close", new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The texts of view nameId in a list's rows, once the list shows the given number of rows. */
	public List<String> names(final ListView list, final int rows, int nameId) throws Exception {
		// Waits for the adapter count to equal rows exactly: with rows 3, a list that reaches 4
		// rows keeps waiting until the timeout.
		waitFor(rows + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == rows;
			}
		});
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows; i++) {
			// getView with no convertView builds a new row each time, so the texts come from the
			// adapter, not from what is on screen.
			names.add(text(list.getAdapter().getView(i, null, list), nameId));
		}
		return names;
	}

	/** Hands a finished activity's result to the activity that started it for a result, as Android does. */
	public static void returnResult(Activity finished, Activity caller) {
		// The finished activity's own intent identifies which startActivityForResult call the
		// result answers; the result code and data come from its setResult.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Types digits on the main window's dialpad tab, presses a call button there and returns the call screen. */
	public Activity dial(Activity main, String digits, int callButton) throws Exception {
		// Keys are indexed by digit value: '7' - '0' is 7, giving button7. Only 0 to 9 are
		// allowed, since other characters fall outside the array.
		final int[] keys = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
				R.id.button6, R.id.button7, R.id.button8, R.id.button9 };
		((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildAt(3).performClick();
		// Tab 3 selected above is the dialpad, the last of the main window's tabs; each digit is
		// then tapped on its key.
		for (char digit : digits.toCharArray()) {
			main.findViewById(keys[digit - '0']).performClick();
		}
		main.findViewById(callButton).performClick();
		// The call screen may be started from another thread, so it is awaited rather than read at
		// once.
		return waitForStart(main, "the call screen");
	}

	/** Taps a tab of the main window and lets the moment pass in which the tab fills itself (a delayed message). */
	public static void tab(Activity main, int index) {
		((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
		// idleFor moves the main looper's clock 200 ms forward, running messages delayed up to
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Long-presses a list row and picks the context menu item with that title. */
	public static void contextMenu(ListView list, int position, String title) {
		// Child views are numbered from the first visible row: position 5 with row 2 first visible
		// is child 3. The row must be on screen.
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		shadowOf(Looper.getMainLooper()).idle();
		// The context menu shows as the newest dialog; its items are compared by their toString
		// title.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getItemAtPosition(i).toString())) {
				// The looper runs after the pick so the menu's action completes before returning.
				items.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no context menu item " + title);
	}

	/** A plain XMPP client (Smack 3.2.1) signed in to the tests' prosody as user, e.g. the peer bob. */
	public static XMPPConnection xmpp(String user) throws XMPPException {
		return xmpp(user, "test");
	}

	public static XMPPConnection xmpp(String user, String resource) throws XMPPException {
		// A plain connection without TLS to the local XMPP server, using the same password pattern
		// as signIn.
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		// The resource lets several connections of one user exist side by side, such as setup and
		// test.
		connection.login(user, user + "-pass", resource);
		return connection;
	}

	/** The address book the app keeps in user's XMPP private storage, read with the app's parser. */
	public static Addressbook storedAddressBook(XMPPConnection user) throws XMPPException {
		// Registers a provider for the element and namespace the app stores under, so
		// getPrivateData parses the reply with the app's ContactStoreParser.
		PrivateDataManager.addPrivateDataProvider("contact_storage", "bsft-private-storage", new PrivateDataProvider() {
			public PrivateData parsePrivateData(XmlPullParser parser) {
				return ContactStoreParser.getAddressbook(parser);
			}
		});
		// The cast holds because of the provider registered above.
		return (Addressbook) new PrivateDataManager(user).getPrivateData("contact_storage", "bsft-private-storage");
	}

	/**
	 * Clears what tests leave between two users on prosody: open requests are refused, each drops the
	 * other from the roster, and user's address book in private storage is emptied.
	 */
	public static void forget(String user, String peer) throws XMPPException {
		String[] users = {user, peer};
		// Runs once from each side: with i 0 the user acts towards the peer, with i 1 the peer
		// towards the user, since users[1 - i] is always the other one.
		for (int i = 0; i < 2; i++) {
			XMPPConnection connection = xmpp(users[i], "setup");
			// An unsubscribed presence refuses or cancels any subscription the other side has to
			// this one, pending or granted.
			Presence refusal = new Presence(Presence.Type.unsubscribed);
			refusal.setTo(users[1 - i] + "@localhost");
			connection.sendPacket(refusal);
			RosterEntry entry = connection.getRoster().getEntry(users[1 - i] + "@localhost");
			// getEntry returns null when the other is not in the roster, so removal happens only
			// for an existing entry.
			if (entry != null) {
				connection.getRoster().removeEntry(entry);
			}
			// Only the user's private storage is reset: an empty element under the app's name and
			// namespace replaces any stored address book.
			if (i == 0) {
				new PrivateDataManager(connection).setPrivateData(new DefaultPrivateData("contact_storage", "bsft-private-storage"));
			}
			connection.disconnect();
		}
	}

	/** Starts from forget, then makes both users see each other's presence, as accepted requests do. */
	public static void befriend(String user, String peer) throws Exception {
		forget(user, peer);
		XMPPConnection one = xmpp(user, "setup");
		XMPPConnection other = xmpp(peer, "setup");
		// Smack answers subscription requests itself (its default mode accepts all)
		one.getRoster().createEntry(peer + "@localhost", peer, null);
		other.getRoster().createEntry(user + "@localhost", user, null);
		// Waits up to 10 seconds for both entries to reach both, checking every 50 ms.
		long end = System.currentTimeMillis() + 10000;
		while (type(one, other.getUser()) != RosterPacket.ItemType.both || type(other, one.getUser()) != RosterPacket.ItemType.both) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no mutual subscription between " + user + " and " + peer);
			}
			Thread.sleep(50);
		}
		one.disconnect();
		other.disconnect();
	}

	/** The subscription user has with someone (a bare or full JID) in user's roster, or null. */
	public static RosterPacket.ItemType type(XMPPConnection user, String jid) {
		// The roster is keyed by bare JID, so the resource is cut off first: name@domain/resource
		// looks up name@domain.
		RosterEntry entry = user.getRoster().getEntry(StringUtils.parseBareAddress(jid));
		return entry == null ? null : entry.getType();
	}

	/** The first view of a type in a view tree, for views the app makes without an id. */
	public static <T extends View> T find(View view, Class<T> type) {
		// Depth-first search, parent before children. The given view itself counts, and null comes
		// back when nothing in the tree matches.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Saves a picture of an activity's window, with a dialog shown over it if one is given. */
	public static File screenshot(Activity activity, Dialog dialog, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Draws into a fixed 720 by 1280 canvas.
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(root, canvas, 720, 1280);
		if (dialog != null) {
			// Dims the activity with translucent black before the dialog is drawn over it.
			canvas.drawColor(0x99000000);
			View window = dialog.getWindow().getDecorView();
			// The dialog is drawn 40 px in and 400 px down, 640 px wide so it keeps a 40 px margin
			// on each side, and at most 880 px high.
			canvas.translate(40, 400);
			draw(window, canvas, 640, 1280 - 400);
		}
		File file = new File("target/screenshots/" + name + ".png");
		// Creates target/screenshots when missing; the file is named name plus .png.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private static void draw(View view, Canvas canvas, int width, int height) {
		// Width is forced and height only capped, so the view keeps its own wrap height within the
		// canvas.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// Ends running drawable state transitions so the picture shows their final look.
		view.jumpDrawablesToCurrentState();
		view.draw(canvas);
	}

	/** Taps the row of a preference screen that holds the preference with this key. */
	public static void clickPreference(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		// Matched by preference key; a screen with no such key fails the test.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// A freshly built row view is passed as the clicked view, as a tap on the row
				// would pass it.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** The texts of a row's text views (check boxes too), each followed by " | ". */
	public static String texts(View view) {
		// CheckBox is a TextView too, so its label is read here as well. Every TextView ends with
		// the separator: a row with labels Ring and On gives "Ring | On | ".
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " | ";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** A list's rows as its adapter draws them, one line a row; empty when the list has no adapter. */
	public static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		// A null adapter ends the loop at once, giving an empty string.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			sb.append(texts(adapter.getView(i, null, list))).append('\n');
		}
		return sb.toString();
	}

	/** Waits for a list to show a row that starts with the given text ("label | value"). */
	public void waitForRow(String what, final ListView list, final String row) throws Exception {
		waitFor(what + " (showing " + row + ")", new Callable<Boolean>() {
			public Boolean call() {
				// The leading newline pins the match to the start of a row: "Ring | On" matches
				// the line "Ring | On | " but not "Silent Ring | On | ".
				return ("\n" + rows(list)).contains("\n" + row);
			}
		});
	}

	/** The position of the first row of a list whose texts start with the given text, or -1. */
	public static int rowOf(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// The separator keeps prefixes apart: text Call matches "Call | …" but not "Call
			// forwarding | …".
			if (texts(adapter.getView(i, null, list)).startsWith(text + " | ")) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the first row of a list whose texts start with the given text. */
	public static void clickRow(ListView list, String text) {
		int i = rowOf(list, text);
		if (i < 0) {
			// The failure message lists all rows to show what the list held.
			throw new AssertionError("no row " + text + " in\n" + rows(list));
		}
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	/** Presses a dialog's positive button (an AlertDialog's or the app's themed one) and lets it close. */
	public static void ok(Dialog dialog) {
		// An AlertDialog's positive button comes from the dialog itself; the app's themed dialogs
		// carry a view with id button_positive.
		View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
				: dialog.findViewById(R.id.button_positive);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Shows an activity again as Android does when the screen the app opened over it has finished. */
	public static void returnTo(Activity activity) {
		// A pause followed by a resume runs the activity's onPause and onResume, the calls it gets
		// when brought back to the front.
		new Instrumentation().callActivityOnPause(activity);
		new Instrumentation().callActivityOnResume(activity);
	}
}
