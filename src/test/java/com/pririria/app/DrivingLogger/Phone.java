package com.pririria.app.DrivingLogger;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.pririria.stub.Server;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.function.BooleanSupplier;

/**
 * Makes the Robolectric host a phone as the app expects one: the manifest's permissions granted, as at install for
 * its old target SDK, and a mounted card. The camera, network and GPS are there by default.
 */
public class Phone {
	/** Blocks of 4096 bytes: an 8 GB card. */
	static final int CARD_BLOCKS = 2 * 1024 * 1024;

	static void setUp(int freeBlocks) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), CARD_BLOCKS, freeBlocks, freeBlocks);
	}

	/** Starts the server stand-in on a free loopback port and points the app at it. */
	public static Server startServer(String version, int reportSeconds) throws Exception {
		Server server = new Server(0, version, reportSeconds);
		server.start();
		System.setProperty("hx.server", "localhost:" + server.getPort());
		return server;
	}

	/** Runs the main looper until the condition holds, letting the app's threads work; false after the time. */
	public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** The text of the newest dialog that is showing, or null. */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return null;
		}
		if (d instanceof AlertDialog) {
			CharSequence m = shadowOf((AlertDialog) d).getMessage();
			return m == null ? null : m.toString();
		}
		TextView t = (TextView) d.findViewById(R.id.TextView_Tip);
		return t == null ? d.getClass().getSimpleName() : t.getText().toString();
	}
}
