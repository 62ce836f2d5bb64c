/*
 * Tests the Loading start screen: its agreement dialog, its checks of card, network, GPS and
 * server version, and which screen it starts next. Each case builds a new Loading and polls with
 * Phone.waitFor, which idles the main looper, until the expected dialog text or started activity
 * appears, as the checks finish on other threads. failures changes the storage, connectivity and
 * location shadows between builds, and each change lets the next check be reached, so the order of
 * its steps matters. tearDown stops a server only if one was started.
 */
package com.pririria.app.DrivingLogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.CheckBox;

import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.request.Request;
import com.pririria.stub.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
	private Server server;

	@Before
	public void setUp() throws Exception {
		Phone.setUp(Phone.CARD_BLOCKS);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/** Start-up: a new device agrees, stores H.264 and goes to Sign; a registered pid goes to the main screen. */
	@Test
	public void startsSignThenMain() throws Exception {
		server = Phone.startServer("1.0", 1800);
		Loading l = Robolectric.buildActivity(Loading.class).setup().get();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) d.findViewById(R.id.CheckBox_Agree)).setChecked(true);
		d.findViewById(R.id.Button_Ok).performClick();
		assertEquals(Sign.class.getName(), next(l).getComponent().getClassName());
		assertEquals(1, MyPreference.getEncoder(l));
		// Registers this device with the Server and saves the pid it returns; the next Loading
		// finds a pid and starts the main screen instead of Sign.
		MyPreference.savePid(l, Request.sendRegister("1", "1", "0", "0", "en"));
		l = Robolectric.buildActivity(Loading.class).setup().get();
		assertEquals(DrivingLogger.class.getName(), next(l).getComponent().getClassName());
	}

	/** Loading's failure branches: no card, no network, GPS off, another version (store page), no answer. */
	@Test
	public void failures() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Agreement is stored first so the Loading builds below are not held at the agreement
		// dialog.
		MyPreference.saveIsAgree(ctx, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		alert(R.string.no_sd_card);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
		// The default network info is kept so it can be put back later with its available status
		// changed.
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network here and an unavailable one below are both reported as no_network.
		shadowOf(cm).setActiveNetworkInfo(null);
		alert(R.string.no_network);
		shadowOf(info).setAvailableStatus(false);
		shadowOf(cm).setActiveNetworkInfo(info);
		alert(R.string.no_network);
		shadowOf(info).setAvailableStatus(true);
		LocationManager lm = ctx.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<Loading> c = alert(R.string.gps_enable);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The server reports version 0.9, so the version check that runs after GPS is on finds
		// another version.
		server = Phone.startServer("0.9", 1800);
		// back from the GPS settings the version check starts; back again it starts no second time
		c.pause().stop().restart().resume();
		Loading l = c.get();
		assertTrue(Phone.waitFor(() -> l.getString(R.string.version_wrong).equals(Phone.dialogText()), 20000));
		c.pause().stop().restart().resume();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The positive button on the version dialog opens a view intent whose data ends with the
		// app's package name.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent store = next(l);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith(ctx.getPackageName()));
		// Nulling the field makes tearDown skip the stopped server; the next Loading then gets no
		// answer from it.
		server.stop();
		server = null;
		assertTrue(alert(R.string.check_network) != null);
	}

	/**
	 * Dismisses any dialog still showing so dialogText reads only the new one, builds a fresh
	 * Loading and waits up to 20 s for the message, which doubles as the assert message on
	 * failure. The controller is returned so the caller can drive the lifecycle.
	 */
	private static ActivityController<Loading> alert(int msg) throws Exception {
		if (ShadowDialog.getLatestDialog() != null) {
			ShadowDialog.getLatestDialog().dismiss();
		}
		ActivityController<Loading> c = Robolectric.buildActivity(Loading.class).setup();
		String text = c.get().getString(msg);
		assertTrue(text, Phone.waitFor(() -> text.equals(Phone.dialogText()), 20000));
		return c;
	}

	/**
	 * Waits until Loading is finishing and has started an activity, then takes that intent off the
	 * queue.
	 */
	private static Intent next(Loading l) throws Exception {
		assertTrue(Phone.waitFor(() -> l.isFinishing() && shadowOf(l).peekNextStartedActivity() != null, 20000));
		return shadowOf(l).getNextStartedActivity();
	}
}
