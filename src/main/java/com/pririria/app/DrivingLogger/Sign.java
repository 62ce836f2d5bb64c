/*
 * Registers a new user, who toggles sex and picks car year and engine size from spinners. OK sends
 * these, with the device ID and locale, on a background thread. If a pid comes back and passes the
 * app-login check, it is stored with MyPreference, DrivingLogger is started and this screen
 * finishes. Any other result dismisses the progress dialog and shows a connection error through
 * the main-thread handler.
 */
package com.pririria.app.DrivingLogger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.MyViews;
import com.pririria.app.DrivingLogger.api.request.Request;

public class Sign extends Activity implements OnClickListener {
	private ImageButton mButtonSex;
	private Button mButtonYear;
	private Button mButtonCarCC;
	private ImageButton mButtonOK;

	private Spinner mSpinnerYear;
	private Spinner mSpinnerCarCC;

	// Register Parameters
	private String mSex = "1";
	/**
	 * "-1" marks a choice not yet made. The OK handler refuses to register while either value
	 * still holds it, and the spinner callbacks replace it with the position as text.
	 */
	private String mCarYear = "-1";
	private String mCarCC = "-1";

	// ////////////////////////////////////////////////////////////////
	// LifeCycle callback
	// ////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sign);
		initView();
	}

	// ////////////////////////////////////////////////////////////////
	// private functions
	// ////////////////////////////////////////////////////////////////
	private void initView() {
		mButtonSex = (ImageButton) findViewById(R.id.ImageButton_Sex);
		mButtonYear = (Button) findViewById(R.id.Button_Year);
		mButtonCarCC = (Button) findViewById(R.id.Button_CC);
		mButtonOK = (ImageButton) findViewById(R.id.ImageButton_Ok);
		mSpinnerYear = (Spinner) findViewById(R.id.Spinner_Year);
		mSpinnerCarCC = (Spinner) findViewById(R.id.Spinner_CC);

		setAdapter();
		mSpinnerYear.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Stores the position, not the label, so registration sends the index into the
				// register_year array rather than its text.
				mCarYear = String.valueOf(pos);
				mButtonYear.setText(parent.getItemAtPosition(pos).toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		mSpinnerCarCC.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				mCarCC = String.valueOf(pos);
				mButtonCarCC.setText(parent.getItemAtPosition(pos).toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		MyViews.setViewTouchListener(mButtonYear, R.drawable.setting_item_select, R.drawable.setting_item_select_click);
		MyViews.setViewTouchListener(mButtonCarCC, R.drawable.setting_item_select, R.drawable.setting_item_select_click);
		MyViews.setViewTouchListener(mButtonOK, R.drawable.checkin_item_submit, R.drawable.checkin_item_submit_click);

		mButtonSex.setOnClickListener(this);
		mButtonYear.setOnClickListener(this);
		mButtonCarCC.setOnClickListener(this);
		mButtonOK.setOnClickListener(this);
	}

	private void setAdapter() {
		ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this, R.array.register_year, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerYear.setAdapter(adapter);

		adapter = ArrayAdapter.createFromResource(this, R.array.register_cc, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerCarCC.setAdapter(adapter);
	}

	// ////////////////////////////////////////////////////////////////
	// Event handler
	// ////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageButton_Sex:
			// Each press flips mSex between "1" and "0" and swaps the drawable to match.
			if (mSex.equals("1")) {
				mButtonSex.setBackgroundResource(R.drawable.checkin_item_girl);
				mSex = "0";
			} else {
				mButtonSex.setBackgroundResource(R.drawable.checkin_item_boy);
				mSex = "1";
			}
			break;

		// These buttons open their hidden spinners, whose listeners write the choice back as the
		// button text.
		case R.id.Button_Year:
			mSpinnerYear.performClick();
			break;

		case R.id.Button_CC:
			mSpinnerCarCC.performClick();
			break;

		case R.id.ImageButton_Ok:
			// Blocks registration until both spinners have reported a selection.
			if (mCarCC.equals("-1") || mCarYear.equals("-1")) {
				MyViews.alertMessage(this, getString(R.string.sign_nodata));
			} else {
				clickOk();
			}
			break;

		default:
			break;
		}
	}

	private void clickOk() {
		final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.wait), getString(R.string.wait));
		// Reads the positions again from the spinners, so the request uses the current selection
		// even if a callback has not run.
		mCarYear = String.valueOf(mSpinnerYear.getSelectedItemPosition());
		mCarCC = String.valueOf(mSpinnerCarCC.getSelectedItemPosition());
		// The register and login calls run off the UI thread; the dialog stays up until one of the
		// branches dismisses it.
		Thread welcomeThread = new Thread() {
			@Override
			public void run() {
				// The locale as text, for example en_US.
				String locale = getResources().getConfiguration().locale.toString();
				String pid = Request.sendRegister(getImei(), mSex, mCarYear, mCarCC, locale);
				// A null pid and a failed login both fall to the error branch.
				if (pid != null && Request.getAppLogin(pid)) {
					MyPreference.savePid(Sign.this, pid);
					progressDialog.dismiss();
					// Finishing Sign after starting DrivingLogger takes it off the back stack.
					startActivity(new Intent(Sign.this, DrivingLogger.class));
					Sign.this.finish();
				} else {
					// registration or login failed, show a connection error
					progressDialog.dismiss();
					// The alert must be built on the main thread, so it is posted through
					// mHandler.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							MyViews.alertMessage(Sign.this, getString(R.string.connection_error));
						}
					});
				}
			}
		};
		welcomeThread.start();
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there.
	 */
	final Handler mHandler = new Handler();

	private String getImei() {
		// Returns TelephonyManager's device ID, which is sent as the first register parameter.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

}
