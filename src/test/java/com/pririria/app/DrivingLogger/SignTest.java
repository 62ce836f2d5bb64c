/*
 * Checks the Sign screen: OK before a year and a cc are chosen shows sign_nodata, and after
 * choosing them the device registers with the local Server, stores its pid and starts
 * DrivingLogger. The device id is set on the shadow TelephonyManager before OK is pressed, and the
 * final check asks the Server whether the stored pid can log in.
 */
package com.pririria.app.DrivingLogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.widget.Spinner;

import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.request.Request;
import com.pririria.stub.Server;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignTest {
	private Server server;

	@After
	public void tearDown() {
		server.stop();
	}

	/** Registration: OK without year and cc says sign_nodata; with them the device registers, keeps its pid, main screen. */
	@Test
	public void registers() throws Exception {
		Phone.setUp(Phone.CARD_BLOCKS);
		server = Phone.startServer("1.0", 1800);
		Sign s = Robolectric.buildActivity(Sign.class).setup().get();
		shadowOf(s.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		s.findViewById(R.id.ImageButton_Ok).performClick();
		assertEquals(s.getString(R.string.sign_nodata), Phone.dialogText());
		((Spinner) s.findViewById(R.id.Spinner_Year)).setSelection(2);
		((Spinner) s.findViewById(R.id.Spinner_CC)).setSelection(1);
		s.findViewById(R.id.ImageButton_Ok).performClick();
		// Registration answers from another thread, so the main looper is idled until an activity
		// is started, for up to 20 s.
		assertTrue(Phone.waitFor(() -> shadowOf(s).peekNextStartedActivity() != null, 20000));
		assertEquals(DrivingLogger.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Request.getAppLogin(MyPreference.getPid(s)));
	}
}
