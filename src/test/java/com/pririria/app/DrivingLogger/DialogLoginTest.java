/*
 * Drives the login and sign-up dialogs that the Setting screen's upload button opens, against a
 * local Server, checking what the user sees and what MyPreference stores. setUp prepares the phone
 * and starts the Server. It then registers taken1 with password pw through Request, so one login
 * can succeed and one sign-up can be refused, and taps upload so the newest dialog is the login
 * dialog. Each test takes that dialog from ShadowDialog and fills it through send.
 */
package com.pririria.app.DrivingLogger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.request.Request;
import com.pririria.stub.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogLoginTest {
	private Server server;
	private Setting s;
	private View upload;

	@Before
	public void setUp() throws Exception {
		Phone.setUp(Phone.CARD_BLOCKS);
		// startServer sets the hx.server property the app reads, so it runs before the first
		// Request call.
		server = Phone.startServer("1.0", 60);
		assertTrue(Request.sendSignUp("taken1", "pw"));
		s = Robolectric.buildActivity(Setting.class).setup().get();
		upload = s.findViewById(R.id.ImageButton_UploadRoute);
		upload.performClick();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Fills the fields in the order user name, password, recheck password, one per given text,
	 * then taps the button; with two texts the recheck field keeps whatever it held.
	 */
	private void send(Dialog d, int button, String... text) {
		int[] ids = {R.id.EditText_UserName, R.id.EditText_PassWord, R.id.EditText_CheckPassWord};
		for (int i = 0; i < text.length; i++) {
			((EditText) d.findViewById(ids[i])).setText(text[i]);
		}
		d.findViewById(button).performClick();
	}

	/**
	 * The drawable resource the upload button's background was made from, which is how upload on
	 * or off shows.
	 */
	private int background() {
		return shadowOf(upload.getBackground()).getCreatedFromResId();
	}

	/** Login from Setting: a wrong password is refused, a right one is stored and turns upload on. */
	@Test
	public void loginTurnsUploadOn() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(R.drawable.setting_item_no, background());
		send(d, R.id.Button_Login, "taken1", "wrong");
		assertEquals(s.getString(R.string.account_or_password_incorrect), Phone.dialogText());
		assertFalse(MyPreference.hasUser(s));
		send(d, R.id.Button_Login, "taken1", "pw");
		assertEquals("taken1", MyPreference.getUserName(s));
		assertFalse(d.isShowing());
		// The background changes only once the main looper runs its queued work, so the looper is
		// idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.setting_item_yes, background());
	}

	/** Sign-up rules: each broken rule is reported and stores nothing; a good account is signed up and stored. */
	@Test
	public void signUpRules() {
		Dialog login = ShadowDialog.getLatestDialog();
		login.findViewById(R.id.Button_Sign).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Rows break one rule each: a name starting with a digit, a five-letter name, a mismatched
		// recheck, and the name taken in setUp; says holds the message expected for the same row.
		String[][] bad = {{"1driver", "pw", "pw"}, {"drive", "pw", "pw"}, {"driver", "pw", "px"}, {"taken1", "pw", "pw"}};
		int[] says = {R.string.start_with_letter, R.string.be_six_char, R.string.recheck_password,
				R.string.registration_failed};
		for (int i = 0; i < bad.length; i++) {
			send(d, R.id.Button_Sign, bad[i]);
			assertEquals(s.getString(says[i]), Phone.dialogText());
			assertFalse(MyPreference.hasUser(s));
		}
		send(d, R.id.Button_Sign, "driver", "pw", "pw");
		assertEquals("driver", MyPreference.getUserName(s));
		// A good sign-up closes the sign-up dialog and the login dialog under it.
		assertFalse(d.isShowing() || login.isShowing());
		assertTrue(Request.getUserLogin("driver", "pw"));
	}
}
