package com.pririria.app.DrivingLogger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command, not a test: launches the manifest's launcher activity against the running server
 * stand-in (the hx.server setting), as a new phone, agrees to the agreement as a new user would, and prints each
 * screen and dialog that it reaches until nothing new comes for a few seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Phone.setUp(Phone.CARD_BLOCKS);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)
				.get(0);
		Intent next = main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Activity screen = null;
		final Dialog[] shown = new Dialog[1];
		while (next != null) {
			System.out.println("screen: " + next.getComponent().getShortClassName().substring(1));
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			final Activity current = screen;
			while (Phone.waitFor(() -> shadowOf(current).peekNextStartedActivity() != null
					|| ShadowDialog.getLatestDialog() != shown[0] && ShadowDialog.getLatestDialog().isShowing(), 8000)
					&& shadowOf(current).peekNextStartedActivity() == null) {
				shown[0] = ShadowDialog.getLatestDialog();
				CheckBox agree = (CheckBox) shown[0].findViewById(R.id.CheckBox_Agree);
				if (agree == null) {
					System.out.println("dialog: " + Phone.dialogText());
					return;
				}
				System.out.println("dialog: agreement; agreeing");
				agree.setChecked(true);
				shown[0].findViewById(R.id.Button_Ok).performClick();
			}
			next = shadowOf(screen).getNextStartedActivity();
		}
	}
}
