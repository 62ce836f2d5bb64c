/*
 * Lets the user choose recording quality, encoder, storage share, speed unit and route
 * auto-upload, and stores these choices through MyPreference. onCreate loads the saved indexes,
 * fills the spinners and selects those indexes. Each spinner callback then writes its index back
 * into a field and copies the chosen label onto a button. The visible buttons only open hidden
 * spinners, and onPause writes every field back.
 */
package com.pririria.app.DrivingLogger;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririria.app.DrivingLogger.api.CameraSetting;
import com.pririria.app.DrivingLogger.api.FileManager;
import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.MyViews;
import com.pririria.app.DrivingLogger.api.UnitParam;

public class Setting extends Activity implements OnClickListener {
	private Button mButtonQuality;
	private Button mButtonEncoder;
	private Button mButtonCapacity;
	private Button mButtonUnit;
	private TextView mTextTip;
	private ImageButton mButtonUploadRoute;
	private Spinner mSpinnerQuality;
	private Spinner mSpinnerEncoder;
	private Spinner mSpinnerCapacity;
	private Spinner mSpinnerUnit;
	private ImageButton mButtonSetting;
	private ImageButton mButtonAbout;
	private View mViewAbout;
	private View mViewSetting;
	/**
	 * mQuality, mCapacity, mEncoder and mSpeedUnit are spinner positions. Because setAdapter adds
	 * entries in array order, they equal indexes into CameraSetting.VIDEO_SIZE,
	 * CameraSetting.CAPACITY, CameraSetting.VIDEO_ENCODER_NAME and UnitParam.getItem.
	 */
	private int mQuality = 0;
	private int mCapacity = 0;
	private int mEncoder = 0;
	/**
	 * Computed from mCapacity and the card size in the capacity callback, not read back in
	 * restorePrefs, so it stays 0 until that callback runs.
	 */
	private int mCapacitySize = 0;
	private boolean mUploadRoute = true;
	private int mSpeedUnit = 0;
	
	// ////////////////////////////////////////////////////////////////
	// LifeCycle callback
	// ////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		// Prefs must be read before initView, which selects the restored positions in the spinners
		// and picks the upload drawable.
		restorePrefs();
		initView();
		// Runs with whatever mCapacitySize holds at this point; the quality and capacity callbacks
		// call setTextTip again once the restored selections are delivered.
		setTextTip();
	}

	@Override
	protected void onPause() {
		// Saved on every pause, even when nothing changed, and mCapacitySize is written along with
		// the indexes.
		MyPreference.saveSettings(this, mQuality, mCapacity, mCapacitySize, mUploadRoute, mEncoder, mSpeedUnit);
		super.onPause();
	}

	// ////////////////////////////////////////////////////////////////
	// private functions
	// ////////////////////////////////////////////////////////////////
	private void restorePrefs() {
		mQuality = MyPreference.getQuality(this);
		mCapacity = MyPreference.getCapacity(this);
		mEncoder = MyPreference.getEncoder(this);
		mUploadRoute = MyPreference.getAutoUpload(this);
		mSpeedUnit = MyPreference.getSpeedUnit(this);
	}

	private void initView() {
		mButtonQuality = (Button) findViewById(R.id.Button_Quailty);
		mButtonEncoder = (Button) findViewById(R.id.Button_Encoder);
		mButtonCapacity = (Button) findViewById(R.id.Button_Capacity);
		mButtonUnit = (Button) findViewById(R.id.Button_Unit);
		mTextTip = (TextView) findViewById(R.id.TextView_Tip);
		mButtonUploadRoute = (ImageButton) findViewById(R.id.ImageButton_UploadRoute);
		mSpinnerQuality = (Spinner) findViewById(R.id.Spinner_Quality);
		mSpinnerEncoder = (Spinner) findViewById(R.id.Spinner_Encoder);
		mSpinnerCapacity = (Spinner) findViewById(R.id.Spinner_Capacity);
		mSpinnerUnit = (Spinner) findViewById(R.id.Spinner_Unit);
		mButtonSetting = (ImageButton) findViewById(R.id.ImageButton_Setting);
		mButtonAbout = (ImageButton) findViewById(R.id.ImageButton_About);
		mViewAbout = findViewById(R.id.View_About);
		mViewSetting = findViewById(R.id.View_Setting);
		
		setAdapter();
		// Listeners are attached before the saved positions are selected, so the selection
		// callbacks fill the button labels and recompute the derived size.
		mSpinnerQuality.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				mQuality = pos;
				mButtonQuality.setText(parent.getItemAtPosition(pos).toString());
				setTextTip();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		mSpinnerCapacity.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				mCapacity = pos;
				mButtonCapacity.setText(parent.getItemAtPosition(pos).toString());
				// Worked example: a capacity fraction of 0.5 and a card size of 4000 give
				// mCapacitySize 2000; the int cast truncates toward zero.
				mCapacitySize = (int) (CameraSetting.CAPACITY[mCapacity] * FileManager.getSDCardSize());
				setTextTip();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		mSpinnerEncoder.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				mEncoder = pos;
				mButtonEncoder.setText(parent.getItemAtPosition(pos).toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		mSpinnerUnit.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				mSpeedUnit = pos;
				mButtonUnit.setText(parent.getItemAtPosition(pos).toString());
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		MyViews.setViewTouchListener(mButtonQuality, R.drawable.setting_item_select, R.drawable.setting_item_select_click);
		MyViews.setViewTouchListener(mButtonCapacity, R.drawable.setting_item_select, R.drawable.setting_item_select_click);
		MyViews.setViewTouchListener(mButtonEncoder, R.drawable.setting_item_select, R.drawable.setting_item_select_click);

		mButtonSetting.setOnClickListener(this);
		mButtonAbout.setOnClickListener(this);
		mButtonQuality.setOnClickListener(this);
		mButtonEncoder.setOnClickListener(this);
		mButtonCapacity.setOnClickListener(this);
		mButtonUnit.setOnClickListener(this);
		mButtonUploadRoute.setOnClickListener(this);
		
		// These positions come from restorePrefs; selecting them triggers the listeners above,
		// which set the button texts.
		mSpinnerQuality.setSelection(mQuality);
		mSpinnerEncoder.setSelection(mEncoder);
		mSpinnerCapacity.setSelection(mCapacity);
		mSpinnerUnit.setSelection(mSpeedUnit);
		if (mUploadRoute) {
			mButtonUploadRoute.setBackgroundResource(R.drawable.setting_item_yes);
		} else {
			mButtonUploadRoute.setBackgroundResource(R.drawable.setting_item_no);
		}
	}

	/**
	 * Fills each spinner from its source array in index order, so a selected position maps back to
	 * the same array index.
	 */
	private void setAdapter() {
		ArrayAdapter<String> qualityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		qualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The loop length comes from VIDEO_SIZE_NAME, but VIDEO_SIZE is indexed too, so VIDEO_SIZE
		// needs at least as many rows.
		int size = CameraSetting.VIDEO_SIZE_NAME.length;
		for (int i = 0; i < size; ++i) {
			StringBuilder sb = new StringBuilder();
			// Builds labels such as 640x480(name): the width and height from VIDEO_SIZE row i,
			// then its name in parentheses.
			sb.append(CameraSetting.VIDEO_SIZE[i][0]).append("x").append(CameraSetting.VIDEO_SIZE[i][1]).append("(").append(CameraSetting.VIDEO_SIZE_NAME[i]).append(")");
			qualityAdapter.add(sb.toString());
		}
		mSpinnerQuality.setAdapter(qualityAdapter);

		ArrayAdapter<String> encoderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		encoderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		size = CameraSetting.VIDEO_ENCODER_NAME.length;
		for (int i = 0; i < size; ++i) {
			encoderAdapter.add(CameraSetting.VIDEO_ENCODER_NAME[i]);
		}
		mSpinnerEncoder.setAdapter(encoderAdapter);

		ArrayAdapter<String> capacityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		capacityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		size = CameraSetting.CAPACITY.length;
		for (int i = 0; i < size; ++i) {
			StringBuilder sb = new StringBuilder();
			// The label shows the truncated size with MB, then the fraction as a percentage; a
			// fraction of 0.25 and a card size of 8000 give 2000MB(25.0%).
			sb.append((int) (CameraSetting.CAPACITY[i] * FileManager.getSDCardSize())).append("MB").append("(").append(CameraSetting.CAPACITY[i] * 100.0).append("%)");
			capacityAdapter.add(sb.toString());
		}
		mSpinnerCapacity.setAdapter(capacityAdapter);
		
		ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		size = UnitParam.values().length;
		for (int i = 0; i < size; ++i) {
			// Each unit is labelled by its unit code, in the order getItem returns for 0 up to the
			// number of enum values.
			unitAdapter.add(UnitParam.getItem(i).getUnitCode());
		}
		mSpinnerUnit.setAdapter(unitAdapter);
	}

	private void setTextTip() {
		// For 640x480 the divisor is 307200 / 19200 = 16, and a capacity size of 960 then gives
		// 960 * 1.5 / 16 = 90.
		double min = mCapacitySize * 1.5 / (CameraSetting.VIDEO_SIZE[mQuality][0] * CameraSetting.VIDEO_SIZE[mQuality][1] / 19200);
		// From 90, chour is 1 and cmin is 30; both are truncated to whole numbers.
		int chour = (int) (min / 60);
		int cmin = (int) (min % 60);
		mTextTip.setText(getString(R.string.setting_tip, chour, cmin));
	}

	// ////////////////////////////////////////////////////////////////
	// Event handler
	// ////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {
		// Setting and About are exclusive tabs: one view is shown and the other gone, and the
		// button backgrounds mark the active one.
		switch (v.getId()) {
		case R.id.ImageButton_Setting:
			mViewAbout.setVisibility(View.GONE);
			mViewSetting.setVisibility(View.VISIBLE);
			mButtonAbout.setBackgroundResource(R.drawable.title_about);
			mButtonSetting.setBackgroundResource(R.drawable.title_setting_click);
			break;
	
		case R.id.ImageButton_About:
			mViewAbout.setVisibility(View.VISIBLE);
			mViewSetting.setVisibility(View.GONE);
			mButtonAbout.setBackgroundResource(R.drawable.title_about_click);
			mButtonSetting.setBackgroundResource(R.drawable.title_setting);
			break;
	
		// These buttons stand in for the hidden spinners. performClick opens the spinner's list,
		// and its listener then writes the choice back to the button.
		case R.id.Button_Quailty:
			mSpinnerQuality.performClick();
			break;
	
		case R.id.Button_Encoder:
			mSpinnerEncoder.performClick();
			break;
	
		case R.id.Button_Capacity:
			mSpinnerCapacity.performClick();
			break;
			
		case R.id.Button_Unit:
			mSpinnerUnit.performClick();
			break;
				
		case R.id.ImageButton_UploadRoute:
			if (mUploadRoute) {
				mButtonUploadRoute.setBackgroundResource(R.drawable.setting_item_no);
				mUploadRoute = false;
			} else {
				// Turning upload off is immediate. Turning it on first offers login and only
				// switches if a user is stored, now or when the login dialog closes.
				Dialog login = DialogLogin.tryLogin(this);
				// With a null dialog no dismiss hook is set, so only the immediate check below can
				// switch upload on.
				if (login != null) {
					login.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if (MyPreference.hasUser(Setting.this)) {
								// Re-entering onClick while mUploadRoute is still false runs this
								// branch again, now with a user stored.
								onClick(mButtonUploadRoute);
							}
						}
					});
				}
				if (MyPreference.hasUser(this)) {
					mButtonUploadRoute.setBackgroundResource(R.drawable.setting_item_yes);
					mUploadRoute = true;
				}
			}
			break;
	
		default:
			break;
		}
	}

}
