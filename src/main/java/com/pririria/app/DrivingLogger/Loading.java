/*
 * Gates app start behind a chain of checks that onResume runs: camera presence, a one-time
 * agreement dialog, storage, network and GPS, then a background version check and login lookup
 * that opens either Sign or DrivingLogger. Each check calls the next only when it passes, and a
 * failure shows an alert whose button finishes the activity. checkEncoder runs after the storage
 * chain and stores a default encoder only on the first launch. onDestroy sets isInterrupt, which
 * lets the background thread skip its remaining steps.
 */
package com.pririria.app.DrivingLogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.pririria.app.DrivingLogger.api.FileManager;
import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.MyViews;
import com.pririria.app.DrivingLogger.api.request.Request;

public class Loading extends Activity {
	/**
	 * Values that checkEncoder stores as the default encoder: 0 below Ice Cream Sandwich, 1 from
	 * it on.
	 */
	private final int ENCODER_H263 = 0;
	private final int ENCODER_H264 = 1;
	
	/**
	 * Set in onDestroy and read by the version thread and checkPid before each step that would
	 * start a screen.
	 */
	private boolean isInterrupt = false;
	
	private boolean isShowAgree = false;
	
	/**
	 * Created as a field while the activity is built on the main thread, so runnables posted to it
	 * run on the UI thread.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Runs off the UI thread, so every dialog goes through mHandler. This is one Thread instance,
	 * and Java allows start() only once per instance, so checkGPS starts it only while it is new.
	 */
	Thread checkVersionThread = new Thread() {
		public void run() {
			String status = null;
			int tryTime = 0;
			// Up to three attempts that stop at the first non-null answer: null, null, "x" ends
			// with tryTime 3 and status "x", and three nulls end with status still null.
			do{
				tryTime++;
				status = Request.getVersionCheck();
			}while(status == null && tryTime < 3);
			// The retries can outlast the activity, so the flag is checked before any dialog is
			// posted.
			if(isInterrupt)return;
			if(status == null){
				mHandler.post(new Runnable() {
					public void run() {
						MyViews.alertOKMessage(Loading.this,
								getString(R.string.check_network),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {
										dialog.cancel();
										finish();
									}
								});
					}
				});
			}else{
				// An exact string match against the app's version_name resource, so any difference
				// sends the user to the store listing.
				if(!status.equals(getString(R.string.version_name))){
					mHandler.post(new Runnable() {
						public void run() {
							MyViews.alertOKMessage(Loading.this,
									getString(R.string.version_wrong),
									new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											Intent intent = new Intent( 
										             Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName())); 
											startActivity(intent);
											finish();
										}
									});
						}
					});
				}else{
					if(isInterrupt)return;
					// checkPid runs on this background thread, so its login request stays off the
					// UI thread.
					checkPid();
				}
			}
		}
	};
	
	private void checkPid() {
		String pid = MyPreference.getPid(this);
		if(isInterrupt)return;
		// With no saved pid the login request is skipped by short-circuit and the user goes
		// straight to Sign.
		if(pid == null || !Request.getAppLogin(pid)){
			Intent intent = new Intent(this, Sign.class);
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, DrivingLogger.class);
			startActivity(intent);
		}
		// Both branches finish Loading, so Back from the next screen does not return here.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, including the return from the GPS settings screen, so the
		// whole check chain repeats; the version check starts only on the first pass that reaches it.
		try{
			// a missing camera makes open() fail or return null; both lead to the alert
			Camera cam = Camera.open();
			// Only presence is probed, and releasing at once leaves the camera free for the
			// screens that follow.
			cam.release();
		}catch(Exception e){
			MyViews.alertOKMessage(Loading.this,
					getString(R.string.no_camera),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							finish();
						}
					});
			return;
		}
		checkAgreement();
	}

	private void checkAgreement() {
		// isShowAgree stops the dialog from being shown twice in one instance. Later resumes go
		// straight to the checks.
		if(!MyPreference.getIsAgree(this) && !isShowAgree){
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
			View layout = inflater.inflate(R.layout.agreement, 
					(ViewGroup)findViewById(R.id.layout_root));
			final CheckBox cb = (CheckBox)layout.findViewById(R.id.CheckBox_Agree);
			Button btnOk = (Button)layout.findViewById(R.id.Button_Ok);
			Button btnCancel = (Button)layout.findViewById(R.id.Button_Cancel);
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setView(layout);
			builder.setCancelable(false);
			final AlertDialog alertDialog = builder.create();
			btnOk.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// OK continues whether or not the box is ticked, but an unticked box saves
					// false, so the dialog appears again in a later instance.
					MyPreference.saveIsAgree(Loading.this, cb.isChecked());
					alertDialog.dismiss();
					checkSDCard();
					checkEncoder();
				}
			});
			btnCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					alertDialog.dismiss();
					finish();
				}
			});
			alertDialog.show();
			// Set after show(), so a resume while the dialog is open takes neither branch again.
			isShowAgree = true;
		}else{
			checkSDCard();
			checkEncoder();
		}
	}

	private void checkEncoder() {
		SharedPreferences settings = getSharedPreferences("DLSetting", MODE_PRIVATE);
		// The flag lives in its own "DLSetting" preferences, apart from MyPreference, and defaults
		// to true on a fresh install.
		boolean isFirst = settings.getBoolean("FirstLogin", true);
		if(isFirst){
			// The flag is cleared before the encoder is chosen, so the default is written at most
			// once while app data is kept.
			settings.edit().putBoolean("FirstLogin", false).commit();
			int encoder = MyPreference.getEncoder(this);
			// Only a stored 0 is replaced: an API 10 device saves 0 and an API 15 device saves 1.
			if(encoder == 0){
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					MyPreference.saveEncoder(this, ENCODER_H263);
				}else{
					MyPreference.saveEncoder(this, ENCODER_H264);
				}
			}
		}
	}

	protected void checkNetWork() {
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		final NetworkInfo networkInfo = conManager.getActiveNetworkInfo(); 
		// getActiveNetworkInfo gives null when there is no default network, and that case shows
		// the same alert as an unavailable one.
		if(networkInfo == null || !networkInfo.isAvailable()){
			mHandler.post(new Runnable() {
				public void run() {
					MyViews.alertOKMessage(Loading.this,
							getString(R.string.no_network),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									dialog.cancel();
									finish();
								}
							});
				}
			});
			return;
		}else{
			checkGPS();
		}
	}

	private void checkSDCard() {
		// A size of -1 is treated as no card, which ends the chain with an alert.
		if(FileManager.getSDCardSize() == -1){
			MyViews.alertOKMessage(Loading.this,
					getString(R.string.no_sd_card),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							dialog.cancel();
							finish();
						}
					});
		}else{
			checkNetWork();
		}
	}

	private void checkGPS() {
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			// With GPS off the chain stops at the dialog, and returning from settings resumes the
			// activity, which runs every check again.
			if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				buildAlertMessageNoGps();
				return;
			}else if(checkVersionThread.getState() == Thread.State.NEW){
				checkVersionThread.start();
			}
	}
	
	protected void onDestroy() {
		// Set before super so the background thread sees it as soon as it next checks.
		isInterrupt = true;
		super.onDestroy();
	}

	/**
	 * The builder is set up here, but the dialog is created and shown inside the posted runnable
	 * on the UI thread.
	 */
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.gps_enable))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									final int id) {
								// The activity is not finished here, so onResume runs the checks
								// again when the user comes back from settings.
								launchGPSOptions();
							}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									final int id) {
								dialog.cancel();
								finish();
							}
						});
		mHandler.post(new Runnable(){
			public void run() {
				final AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	private void launchGPSOptions() {
		final Intent intent = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}
	
}
