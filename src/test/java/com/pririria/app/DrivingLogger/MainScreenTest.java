/*
 * Runs the main DrivingLogger screen against a local Server with faked GPS fixes, a shadow
 * MediaRecorder and shadow storage, checking speed display, settings, recording, route upload and
 * traffic reports. open builds the activity into c and a; helpers read views, private fields
 * through ReflectionHelpers, and dialogs, and most waits go through await, which polls with
 * Phone.waitFor for up to 15 s. fix pushes a location whose elapsed time moves 2 s on with each
 * call through the shared ns field. tearDown destroys the activity before stopping the server.
 */
package com.pririria.app.DrivingLogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.pririria.api.GoogleOverlayLib.MarkOverlay;
import com.pririria.app.DrivingLogger.api.FileManager;
import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.request.Request;
import com.pririria.app.DrivingLogger.api.request.TrafficRequest;
import com.pririria.stub.Server;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private Server server;
	private ActivityController<DrivingLogger> c;
	private DrivingLogger a;
	/**
	 * Elapsed-realtime nanoseconds of the last fix; each fix adds 2 s so successive fixes are
	 * strictly later.
	 */
	private long ns;
	private Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Phone.setUp(Phone.CARD_BLOCKS);
		server = Phone.startServer("1.0", 1800);
	}

	@After
	public void tearDown() {
		if (c != null) {
			c.pause().stop().destroy();
		}
		server.stop();
	}

	private void open() {
		c = Robolectric.buildActivity(DrivingLogger.class).setup();
		a = c.get();
	}

	private View v(int id) {
		return a.findViewById(id);
	}

	private String text(Object v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * Joins the hundreds, tens and ones digit views and the unit, giving text such as 090 km/h.
	 */
	private String speed() {
		return text(v(R.id.now_speed_hundred)) + text(v(R.id.now_speed_ten)) + text(v(R.id.now_speed_one)) + " "
				+ text(v(R.id.speed_amount));
	}

	private int bg(int id) {
		return shadowOf(v(id).getBackground()).getCreatedFromResId();
	}

	private void fix(double lat, float speed) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(116.4);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		// ns is advanced before use, so the first fix carries 2 s and each later one 2 s more.
		l.setElapsedRealtimeNanos(ns += 2000000000L);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	private MediaRecorder rec() {
		// The recorder field inside the activity's mPreview; the tests treat null as no recording
		// running.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mPreview"), "mRecorder");
	}

	/**
	 * Fires the recorder's max-duration event as if the segment's time ran out, then idles the
	 * looper so the screen's handling runs; in photoAndLoopRecording a new video file follows each
	 * call.
	 */
	private void end() {
		shadowOf(rec()).getInfoListener().onInfo(rec(), MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier s) throws Exception {
		assertTrue(Phone.waitFor(s, 15000));
	}

	/**
	 * Taps the video button again on every poll until done holds; the caller's condition decides
	 * whether a start or a stop was wanted.
	 */
	private void video(BooleanSupplier done) throws Exception {
		await(() -> {
			v(R.id.ImageButton_Video).performClick();
			return done.getAsBoolean();
		});
	}

	private BooleanSupplier says(int res) {
		return () -> a.getString(res).equals(Phone.dialogText());
	}

	private void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File[] files() {
		return FileManager.getFiles("video");
	}

	/**
	 * Writes kb kilobytes of zeros over the file, so 1024 gives 1 MiB and 600 gives 600 KiB.
	 */
	private static void fill(File f, int kb) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[kb * 1024]);
		}
	}

	private ActivityController<Setting> setting() {
		return Robolectric.buildActivity(Setting.class).setup();
	}

	private static Spinner spin(ActivityController<Setting> s, int id) {
		return s.get().findViewById(id);
	}

	/** Speed display in both units, Setting's choices kept and used by the recorder, route logged and uploaded. */
	@Test
	public void settingsSpeedAndRouteUpload() throws Exception {
		assertTrue(Request.sendSignUp("driver1", "secret1"));
		MyPreference.saveUser(app, "driver1", "secret1");
		MyPreference.saveSettings(app, 1, 1, 4096, true, 0, 0);
		open();
		fix(39.9, 25);
		// 25 m/s times 3.6 is 90 km/h, shown as the digits 0, 9, 0.
		await(() -> speed().equals("090 km/h"));
		c.pause();
		ActivityController<Setting> s = setting();
		int[] ids = { R.id.Spinner_Quality, R.id.Spinner_Encoder, R.id.Spinner_Capacity, R.id.Spinner_Unit };
		// Positions picked in the quality, encoder, capacity and unit spinners; unit 1 switches
		// the display to mph.
		int[] picks = { 2, 1, 0, 1 };
		for (int i = 0; i < 4; i++) {
			spin(s, ids[i]).setSelection(picks[i]);
		}
		// Idled so the spinners' selection callbacks run before Setting is destroyed and reopened
		// to read them back.
		shadowOf(Looper.getMainLooper()).idle();
		s.pause().stop().destroy();
		s = setting();
		for (int i = 0; i < 4; i++) {
			assertEquals(picks[i], spin(s, ids[i]).getSelectedItemPosition());
		}
		assertEquals(a.getString(R.string.setting_tip, 1, 4), text(s.get().findViewById(R.id.TextView_Tip)));
		s.pause().stop().destroy();
		c.resume();
		fix(39.9, 25);
		// 25 m/s is about 55.9 mph, shown rounded as 056.
		await(() -> speed().equals("056 mph"));
		video(() -> rec() != null);
		assertEquals(1280, shadowOf(rec()).getVideoWidth());
		assertEquals(720, shadowOf(rec()).getVideoHeight());
		assertEquals(MediaRecorder.VideoEncoder.H264, shadowOf(rec()).getVideoEncoder());
		// Feeds a fix on every poll for about 3.5 s so the recording collects several route
		// points; waitFor's result is ignored as the loop ends on time alone.
		long until = System.currentTimeMillis() + 3500;
		Phone.waitFor(() -> {
			fix(39.9, 25);
			return System.currentTimeMillis() > until;
		}, 5000);
		video(() -> rec() == null);
		await(() -> !server.getRoutes("driver1").isEmpty());
		File[] paths = FileManager.getFiles("path");
		assertEquals(1, paths.length);
		String route = FileManager.readFile(a, paths[0]);
		assertEquals(route, server.getRoutes("driver1").get(paths[0].getName()));
		JSONObject j = new JSONObject(route);
		// The route holds parallel arrays t, x, y and z of one length, x holding the latitude and
		// y the longitude that fix sent.
		int n = j.getJSONArray("t").length();
		assertTrue(n >= 2 && j.getJSONArray("x").length() == n && j.getJSONArray("y").length() == n
				&& j.getJSONArray("z").length() == n);
		assertEquals(39.9, j.getJSONArray("x").getDouble(0), 1e-6);
		assertEquals(116.4, j.getJSONArray("y").getDouble(n - 1), 1e-6);
	}

	/** Photo, video with the no-GPS question, lock, loop deletion that keeps the locked file, pause/resume
	 * (a pause within a second of a resume keeps the camera free), full card. */
	@Test
	public void photoAndLoopRecording() throws Exception {
		MyPreference.saveSettings(app, 1, 1, 2, false, 1, 0);
		open();
		v(R.id.ImageButton_Photo).performClick();
		File[] photos = FileManager.getFiles("photo");
		assertTrue(photos.length == 1 && photos[0].getName().endsWith(".jpg"));
		// No fix has been sent, so starting video asks whether to record without GPS; the negative
		// answer records nothing.
		video(says(R.string.no_gps_record));
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(rec() == null && files().length == 0);
		video(says(R.string.no_gps_record));
		answer(AlertDialog.BUTTON_POSITIVE);
		// The first file in the video folder is the one the recorder writes to.
		File f1 = files()[0];
		assertEquals(f1.getPath(), shadowOf(rec()).getOutputPath());
		v(R.id.ImageButton_Lock).performClick();
		assertEquals(R.drawable.main_btn_lock_click, bg(R.id.ImageButton_Lock));
		fill(f1, 1024);
		// Ending the segment while lock is on locks f1, and the lock button returns to its off
		// drawable.
		end();
		assertEquals(R.drawable.main_btn_lock, bg(R.id.ImageButton_Lock));
		File f2 = files()[1];
		fill(f2, 600);
		end();
		File f3 = files()[2];
		fill(f3, 600);
		end();
		// After f1 at 1 MiB and f2 and f3 at 600 KiB each, f2 is gone while the locked f1 and the
		// newest f3 remain.
		assertTrue(FileManager.isLocked(f1) && f1.exists() && !f2.exists() && f3.exists() && files().length == 3);
		c.pause();
		assertNull(rec());
		c.resume().pause();
		// Sleeps past one second so a camera reopened late after the quick resume would show in
		// mCamera.
		Thread.sleep(1500);
		assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mPreview"), "mCamera"));
		c.resume();
		v(R.id.ImageButton_Photo).performClick();
		await(() -> rec() != null);
		v(R.id.ImageButton_Photo).performClick();
		// the pause removed the first photo, empty from Robolectric's camera; only the later tap saved one
		assertEquals(1, FileManager.getFiles("photo").length);
		video(() -> rec() == null);
		// Only 100 of the card's blocks are left free, so the next recording ends with
		// no_free_space.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), Phone.CARD_BLOCKS, 100, 100);
		video(says(R.string.no_gps_record));
		answer(AlertDialog.BUTTON_POSITIVE);
		await(says(R.string.no_free_space));
		assertNull(rec());
	}

	/** Map toggle, police and jam reports, then the warnings, icons and markers for reports nearby. */
	@Test
	public void reportsAndWarnings() throws Exception {
		open();
		v(R.id.ImageButton_Police).performClick();
		assertEquals(a.getString(R.string.cannot_report_police), Phone.dialogText());
		MapView map = a.findViewById(R.id.MapView_Map);
		v(R.id.ImageButton_Map).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.getVisibility() == View.VISIBLE && bg(R.id.ImageButton_Map) == R.drawable.main_btn_video);
		v(R.id.ImageButton_Map).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.getVisibility() != View.VISIBLE && bg(R.id.ImageButton_Map) == R.drawable.main_btn_map);
		// SoundPool from the sound manager, read so the test can see which raw sounds were played.
		SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mSoundManager"), "mSoundPool");
		fix(39.9, 0);
		// A non-null getPolice shows the first traffic request has answered; no jam has been
		// reported yet, so the traffic sound has not played.
		await(() -> TrafficRequest.getPolice() != null);
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.traffic));
		v(R.id.ImageButton_Trafficjams).performClick();
		await(() -> says(R.string.traffic_report_success).getAsBoolean() && shadowOf(pool).wasResourcePlayed(R.raw.traffic)
				&& bg(R.id.ImageButton_Map) == R.drawable.main_btn_car);
		v(R.id.ImageButton_Police).performClick();
		await(() -> says(R.string.police_report_success).getAsBoolean() && shadowOf(pool).wasResourcePlayed(R.raw.police)
				&& bg(R.id.ImageButton_Map) == R.drawable.main_btn_car_police);
		List<Overlay> o = map.getOverlays();
		// Three overlays, mark overlays at index 0 and 1, with the jam markers at index 1 and the
		// car at index 2.
		await(() -> o.size() == 3 && o.get(0) instanceof MarkOverlay && o.get(1) instanceof MarkOverlay);
		MarkOverlay car = (MarkOverlay) o.get(2);
		assertEquals("My Location", car.getItem(0).getTitle());
		MarkOverlay jam = (MarkOverlay) o.get(1);
		// The jam was reported at the fix's latitude, 39.9 degrees, which is 39900000 in
		// microdegrees.
		assertEquals(39900000, jam.getItem(0).getPoint().getLatitudeE6());
		// Tapping the jam marker handles the tap and shows its snippet in a dialog.
		assertTrue(jam.onTap(jam.getItem(0).getPoint(), map));
		assertEquals(jam.getItem(0).getSnippet(), Phone.dialogText());
	}
}
