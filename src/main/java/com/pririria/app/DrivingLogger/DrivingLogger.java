/*
 * Runs a driving recorder screen: camera preview and video recording, a GPS track, a three-digit
 * speed readout, and a map with the car and nearby jam and police reports that sound an alert when
 * they first appear. onCreate wires the views, a GPS listener for speed, an HxLocationManager for
 * position, the CameraRecoder, the GpsRecoder and a Worker that posts mMapUpdateRunnable to the
 * main thread. Each map pass may call sendRequest, whose background thread fills mTraffics and
 * mPolice; the next map pass draws them. onResume reapplies preferences, takes a wake lock and
 * resumes the camera on a delayed thread; onPause undoes these. Flags marked volatile are shared
 * between the main thread and these worker threads.
 */
package com.pririria.app.DrivingLogger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.pririria.api.GoogleOverlayLib.MarkOverlay;
import com.pririria.app.DrivingLogger.api.CameraRecoder;
import com.pririria.app.DrivingLogger.api.CameraRecoderListener;
import com.pririria.app.DrivingLogger.api.CameraSetting;
import com.pririria.app.DrivingLogger.api.FileManager;
import com.pririria.app.DrivingLogger.api.FileManagerListener;
import com.pririria.app.DrivingLogger.api.GpsRecoder;
import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.MyViews;
import com.pririria.app.DrivingLogger.api.SoundManager;
import com.pririria.app.DrivingLogger.api.UnitParam;
import com.pririria.app.DrivingLogger.api.request.Traffic;
import com.pririria.app.DrivingLogger.api.request.TrafficRequest;
import com.pririria.location.HxLocationManager;
import com.pririria.location.IntLocation;
import com.pririria.util.worker.Worker;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the click listener for every button and as the GPS listener feeding the speed
 * display.
 */
public class DrivingLogger extends MapActivity implements OnClickListener,
        LocationListener {

    private SurfaceView mSurface;
    private ImageButton mButtonVideo;
    private ImageButton mButtonPhoto;
    private ImageButton mButtonTrafficJams;
    private ImageButton mButtonPolice;
    private ImageButton mButtonFile;
    private ImageButton mButtonSetting;
    private ImageButton mButtonMap;
    private ImageButton mButtonLock;

    private MapView mMapView;
    private CameraRecoder mPreview;
    private WakeLock mWakeLock;
    private PowerManager mPowerManager;
    /**
     * True between startRecord and the next stop in clickVideo; the resume thread also clears it
     * when the camera comes back in a state other than 1.
     */
    private volatile boolean isRecording = false;
    /**
     * Blocks clickVideo while true: set during a resume until the camera is back, and around
     * clickVideo's own work. A tap in that window only shows a "try again" toast.
     */
    private volatile boolean isSettingRecord = false;
    private HxLocationManager mLocationManager = null;
    private GpsRecoder mGpsRecoder;
    private LocationManager lm = null;
    private Worker mMapWorker = null;
    /**
     * The latest resume's camera thread; onPause clears it, so a thread that is not this one
     * leaves the camera alone.
     */
    private volatile Thread mResumeThread = null;
    private SoundManager mSoundManager;

    /**
     * Records whether mWakeLock is held, so onPause releases it once and onResume does not acquire
     * a second one.
     */
    private volatile boolean isLocked = false;
    /**
     * Set on the first pass through onCreate, which guards building the camera and GPS recorders.
     */
    private boolean isStart = false;
    private TextView mTvSpeedHundred;
    private TextView mTvSpeedTen;
    private TextView mTvSpeedOne;
    private TextView mTvSpeedUnit;

    /**
     * True while a non-empty jam list has already sounded its alert; with isSoundPolice it picks
     * the map button icon.
     */
    private boolean isSoundJam = false;
    private boolean isSoundPolice = false;
    /**
     * True from the moment a fetch thread is started until it has stored its results;
     * distance-checked calls are skipped meanwhile.
     */
    private volatile boolean isSend = false;
    /**
     * Fix used by the last completed fetch; a distance-checked call is skipped while the car stays
     * within 750 of it.
     */
    private IntLocation mLastGetResultLocation = null;
    /**
     * Time of the last alert sound, used to hold a new sound back when another played less than
     * 5000 ms earlier.
     */
    private long mLastSoundTime = 0;

    /**
     * Last jam and police arrays taken from TrafficRequest; the fetch thread writes them and the
     * map pass reads them.
     */
    private Traffic[] mTraffics = null;
    private Traffic[] mPolice = null;
    private Handler mHandler = new Handler();
    /**
     * Speed unit read from preferences on each resume; compared with UnitParam.MPH in showSpeed.
     */
    private int mSpeedUnit = 0;

    /**
     * Sound ids registered with the SoundManager in setSoundManager and played by sendRequest.
     */
    public static final int TRAFFIC_JAM = 5;
    public static final int POLICE = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        initView();
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS fixes at most every 1000 ms with no minimum distance, delivered to onLocationChanged
        // only to drive the speed digits.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        // Separate position source used by the map, the report buttons, the record check and the
        // GpsRecoder.
        mLocationManager = new HxLocationManager(this);
        setSoundManager();
        setListener();

        if (!isStart) {
            isStart = true;
            mLocationManager.setID("4");
            mLocationManager.startAll();
            mPreview = new CameraRecoder(mSurface.getHolder());
            // When the recorder reports a locked file, the lock button returns to its unlocked
            // image.
            mPreview.setListener(new CameraRecoderListener() {
                public void onLockedFile() {
                    mButtonLock.setBackgroundResource(R.drawable.main_btn_lock);
                }
            });
            // Starting the preview is posted, so it runs after onCreate returns instead of inside
            // it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPreview.startCameraPreview();
                }
            });
            mGpsRecoder = new GpsRecoder(mLocationManager);
        }

        setWorkers();

        // On a filing error the user is told there is no free space and the camera preview is
        // started again.
        FileManager.setListener(new FileManagerListener() {

            @Override
            public void onFilingError() {
                MyViews.alertOKMessage(DrivingLogger.this,
                        getString(R.string.no_free_space), null);
                mPreview.startCameraPreview();
            }
        });

    }

    private void setWorkers() {

        // Each process() call only posts the map pass, since that pass reads and changes views
        // that belong to the main thread.
        mMapWorker = new Worker() {
            @Override
            public void process() {
                mHandler.post(mMapUpdateRunnable);
            }
        };
        // Sets the Worker's interval to 1000; stopped again in onDestroy.
        mMapWorker.setInterval(1000);
        mMapWorker.start();
    }

    private void setSoundManager() {
        mSoundManager = new SoundManager();
        mSoundManager.initSounds(getBaseContext());
        // Ids match the constants that sendRequest passes to playSound.
        mSoundManager.addSound(TRAFFIC_JAM, R.raw.traffic);
        mSoundManager.addSound(POLICE, R.raw.police);
    }

    private void setListener() {
        // Pairs each button with its normal and pressed image; Video, Map and Lock get no such
        // pair because their click handlers set their images.
        MyViews.setViewTouchListener(mButtonPhoto, R.drawable.btn_photo,
                R.drawable.btn_photo_click);
        MyViews.setViewTouchListener(mButtonTrafficJams,
                R.drawable.btn_trafficjams, R.drawable.btn_trafficjams_click);
        MyViews.setViewTouchListener(mButtonPolice, R.drawable.btn_police,
                R.drawable.btn_police_click);
        MyViews.setViewTouchListener(mButtonFile, R.drawable.btn_file,
                R.drawable.btn_file_click);
        MyViews.setViewTouchListener(mButtonSetting, R.drawable.btn_setting,
                R.drawable.btn_setting_click);
        mButtonLock.setOnClickListener(this);
        mButtonMap.setOnClickListener(this);
        mButtonVideo.setOnClickListener(this);
        mButtonPhoto.setOnClickListener(this);
        mButtonPolice.setOnClickListener(this);
        mButtonTrafficJams.setOnClickListener(this);
        mButtonFile.setOnClickListener(this);
        mButtonSetting.setOnClickListener(this);
    }

    private void initView() {
        mSurface = (SurfaceView) findViewById(R.id.SurfaceView);

        mButtonVideo = (ImageButton) findViewById(R.id.ImageButton_Video);
        mButtonPhoto = (ImageButton) findViewById(R.id.ImageButton_Photo);
        mButtonTrafficJams = (ImageButton) findViewById(R.id.ImageButton_Trafficjams);
        mButtonPolice = (ImageButton) findViewById(R.id.ImageButton_Police);
        mButtonFile = (ImageButton) findViewById(R.id.ImageButton_File);
        mButtonSetting = (ImageButton) findViewById(R.id.ImageButton_Setting);
        mButtonMap = (ImageButton) findViewById(R.id.ImageButton_Map);
        mButtonLock = (ImageButton) findViewById(R.id.ImageButton_Lock);
        mMapView = (MapView) findViewById(R.id.MapView_Map);
        mMapView.setBuiltInZoomControls(true);
        // Starts at zoom level 16; the map pass only recenters and never changes the zoom.
        mMapView.getController().setZoom(16);

        mTvSpeedHundred = (TextView) findViewById(R.id.now_speed_hundred);
        mTvSpeedTen = (TextView) findViewById(R.id.now_speed_ten);
        mTvSpeedOne = (TextView) findViewById(R.id.now_speed_one);
        mTvSpeedUnit = (TextView) findViewById(R.id.speed_amount);
    }

    /**
     * Called from onResume, so a font, colour or unit changed on the settings screen takes effect
     * on return.
     */
    private void initSpeedUnit() {
        Typeface face = Typeface.createFromAsset(getAssets(),
                "fonts/ds-digib.ttf");
        mTvSpeedHundred.setTypeface(face);
        mTvSpeedTen.setTypeface(face);
        mTvSpeedOne.setTypeface(face);

        mTvSpeedHundred.setTextColor(Color.WHITE);
        mTvSpeedTen.setTextColor(Color.WHITE);
        mTvSpeedOne.setTextColor(Color.WHITE);
        mTvSpeedUnit.setTextColor(Color.WHITE);

        mSpeedUnit = MyPreference.getSpeedUnit(this);
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                String unit = UnitParam.getItem(mSpeedUnit).getUnitCode();
                mTvSpeedUnit.setText(unit);
            }
        });
    }

    /**
     * Splits speed into hundreds, tens and ones digits. For example 123.9 gives h = 1, t = (23.9)
     * / 10 = 2 and o = 3, fractions dropped. Above 999 the hundreds text shows two or more digits.
     */
    private void showSpeed(double speed) {

        if (mSpeedUnit == UnitParam.MPH.getInt()) {
            // The incoming value is in km/h; dividing by 1.6 gives an approximate mph value, e.g.
            // 96 becomes 60.
            speed = speed / 1.6;
        }

        final int h = (int) (speed / 100);
        final int t = (int) ((speed % 100) / 10);
        final int o = (int) (speed % 10);

        // Posted because this also runs from location callbacks.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mTvSpeedHundred.setText(String.valueOf(h));
                mTvSpeedTen.setText(String.valueOf(t));
                mTvSpeedOne.setText(String.valueOf(o));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops everything created in onCreate; the recorders were built there, so they are not
        // null here.
        if (lm != null) {
            lm.removeUpdates(this);
        }
        mGpsRecoder.stop();
        mLocationManager.stopAll();
        mPreview.stop();
        mMapWorker.stop();
        TrafficRequest.clear();
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        // Lets the screen turn off again once the activity is no longer in front.
        if (isLocked) {
            isLocked = false;
            mWakeLock.release();
        }
        // Cleared before the camera is paused, so a resume thread still sleeping sees it is stale
        // and does not reopen the camera after the pause.
        mResumeThread = null;
        mPreview.pause();
        FileManager.cleanupEmptyFile();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        initSpeedUnit();

        // Keeps the video button locked until the resume thread has restored the camera.
        isSettingRecord = true;
        getSetting();

        // FULL_WAKE_LOCK keeps the screen on and bright while this screen is showing; a new lock
        // is made on each resume.
        if (!isLocked) {
            mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                    "BackLight");
            isLocked = true;
            mWakeLock.acquire();
        }

        if (mPreview != null) {
            Thread t = new Thread() {
                public void run() {

                    try {
                        // Waits 1000 ms before resuming the camera.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    // Checked under the camera's lock, so a pause in the meantime either comes
                    // first and ends this thread, or waits and releases the camera after.
                    synchronized (mPreview) {
                        if (mResumeThread != this) {
                            return;
                        }
                        mPreview.resume();
                    }

                    // If the camera did not come back in state 1, recording is treated as stopped
                    // and the video button is reset to its idle image on the main thread.
                    if (mPreview.getState() != 1) {
                        isRecording = false;
                        mPreview.stopRecord();
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                mButtonVideo
                                        .setBackgroundResource(R.drawable.btn_video);
                            }
                        });
                    }
                    isSettingRecord = false;
                }
            };
            // Recorded as the current resume thread before start, so its own check at the lock can
            // succeed.
            mResumeThread = t;
            t.start();
        }

    }

    /**
     * Pushes stored preferences into the recorder: quality selects a row of VIDEO_SIZE, whose two
     * entries are width and height, and the encoder preference indexes VIDEO_ENCODER.
     */
    private void getSetting() {

        int quality = MyPreference.getQuality(this);
        int[][] videoSize = CameraSetting.VIDEO_SIZE;
        mPreview.setVideoSize(videoSize[quality][0], videoSize[quality][1]);
        mPreview.setVideoEncoder(CameraSetting.VIDEO_ENCODER[MyPreference
                .getEncoder(this)]);
        mPreview.setMaxDirectorySize(MyPreference.getCapacitySize(this));
        // Passing this activity turns automatic upload on; passing null turns it off.
        mGpsRecoder.enableAutoUpload(MyPreference.getAutoUpload(this) ? this
                : null);

    }

    /**
     * Routes each button by view id; Photo calls the recorder directly, File and Setting open
     * their own screens.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case (R.id.ImageButton_Map):
            clickMap();
            break;
        case (R.id.ImageButton_Lock):
            clickLock();
            break;
        case (R.id.ImageButton_Video):
            clickVideo(v);
            break;
        case (R.id.ImageButton_Photo):
            mPreview.takePicture();
            break;
        case (R.id.ImageButton_Police):
            reportPolice();
            break;
        case (R.id.ImageButton_Trafficjams):
            reportTrafficJam();
            break;
        case (R.id.ImageButton_File):
            startActivity(new Intent(this, FileManagement.class));
            break;
        case (R.id.ImageButton_Setting):
            startActivity(new Intent(this, Setting.class));
            break;
        }

    }

    /**
     * Returning false without calling the superclass keeps the search key from opening search.
     */
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Toggles whether the recording file is locked, using the recorder's own flag as the source of
     * truth and setting the matching button image.
     */
    private void clickLock() {
        if (mPreview.getIsLockLastRecordingFile()) {
            mButtonLock.setBackgroundResource(R.drawable.main_btn_lock);
            mPreview.setLockRecordingFile(false);
        } else {
            mButtonLock.setBackgroundResource(R.drawable.main_btn_lock_click);
            mPreview.setLockRecordingFile(true);
        }
    }

    /**
     * Sends a police report for the current fix on a background thread with a progress dialog;
     * without a fix it only shows a message.
     */
    private void reportPolice() {
        final IntLocation gpsLoc = mLocationManager.getGpsLocation();

        if (gpsLoc != null) {// can report only when gps exists
            final ProgressDialog progressDialog = ProgressDialog.show(this,
                    getString(R.string.reporting_police),
                    getString(R.string.reporting_police));
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Coordinates are sent as decimal strings.
                    final boolean isSuccess = TrafficRequest.sendPoliceReport(
                            String.valueOf(gpsLoc.getLatitude()),
                            String.valueOf(gpsLoc.getLongitude()));
                    progressDialog.dismiss();
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (isSuccess)
                                MyViews.alertMessage(
                                        DrivingLogger.this,
                                        getString(R.string.police_report_success));
                            else
                                MyViews.alertMessage(DrivingLogger.this,
                                        getString(R.string.police_report_failed));
                        }
                    });

                    // After a successful report, fetches at once without the distance check so the
                    // new report shows up.
                    if (isSuccess) {
                        sendRequest(gpsLoc, false);
                    }
                }
            });
            t.start();
        } else {
            MyViews.alertMessage(this, getString(R.string.cannot_report_police));
        }

    }

    /**
     * Swaps between map and camera views. When hiding the map, the icon shows the active alerts:
     * jam and police give car_police, jam alone car, police alone police, neither map. When
     * showing the map, the button shows the video icon to return.
     */
    private void clickMap() {
        mHandler.post(new Runnable() {

            public void run() {
                if (mMapView.getVisibility() == View.VISIBLE) {
                    mMapView.setVisibility(View.INVISIBLE);
                    mButtonMap.setBackgroundResource(R.drawable.main_btn_map);
                    if (isSoundJam) {
                        if (isSoundPolice) {
                            mButtonMap
                                    .setBackgroundResource(R.drawable.main_btn_car_police);
                        } else {
                            mButtonMap
                                    .setBackgroundResource(R.drawable.main_btn_car);
                        }
                    } else if (isSoundPolice) {
                        mButtonMap
                                .setBackgroundResource(R.drawable.main_btn_police);
                    } else {
                        mButtonMap.setBackgroundResource(R.drawable.main_btn_map);
                    }
                } else {
                    mMapView.setVisibility(View.VISIBLE);
                    mButtonMap.setBackgroundResource(R.drawable.main_btn_video);
                }

            }
        });
    }

    /**
     * Same flow as reportPolice, but sends a traffic jam report and uses the jam messages.
     */
    private void reportTrafficJam() {
        final IntLocation gpsLoc = mLocationManager.getGpsLocation();

        if (gpsLoc != null) {// can report only when gps exists
            final ProgressDialog progressDialog = ProgressDialog.show(this,
                    getString(R.string.reporting_traffic),
                    getString(R.string.reporting_traffic));
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean isSuccess = TrafficRequest.sendReport(
                            String.valueOf(gpsLoc.getLatitude()),
                            String.valueOf(gpsLoc.getLongitude()));
                    progressDialog.dismiss();
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (isSuccess)
                                MyViews.alertMessage(
                                        DrivingLogger.this,
                                        getString(R.string.traffic_report_success));
                            else
                                MyViews.alertMessage(DrivingLogger.this,
                                        getString(R.string.traffic_report_failed));
                        }
                    });

                    if (isSuccess) {
                        sendRequest(gpsLoc, false);
                    }
                }
            });
            t.start();

        } else {
            MyViews.alertMessage(this,
                    getString(R.string.cannot_report_traffic));
        }

    }

    /**
     * Starts or stops recording. Stopping shows the File and Setting buttons again, hides the lock
     * button and stops the GPS track. Starting without a fix asks first and only records on a yes.
     */
    private void clickVideo(final View v) {

        if (!isSettingRecord) {
            isSettingRecord = true;
            if (isRecording) {
                isRecording = false;
                mButtonFile.setVisibility(View.VISIBLE);
                mButtonSetting.setVisibility(View.VISIBLE);
                mPreview.startCameraPreview();
                v.setBackgroundResource(R.drawable.btn_video);
                Animation animation = AnimationUtils.loadAnimation(this,
                        R.anim.anim_stop);
                v.startAnimation(animation);
                mButtonLock.setVisibility(View.INVISIBLE);
                mGpsRecoder.stop();

            } else {
                if (mLocationManager.getGpsLocation() == null) {
                    MyViews.alertYesNoMessage(this,
                            getString(R.string.no_gps_record),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    startRecord(v);
                                }
                            }, null);
                } else {
                    startRecord(v);
                }
            }
            // Cleared at once, even while the no-GPS dialog is still open; its yes button calls
            // startRecord later.
            isSettingRecord = false;
        } else {
            Toast.makeText(this, getString(R.string.try_again_later),
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Hides File and Setting while recording and shows the lock button; the GPS track starts
     * alongside the video and is stopped in clickVideo.
     */
    private void startRecord(View v) {
        isRecording = true;
        mButtonFile.setVisibility(View.INVISIBLE);
        mButtonSetting.setVisibility(View.INVISIBLE);
        mPreview.startRecord();
        v.setBackgroundResource(R.drawable.btn_video_click02);
        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.anim_video);
        animation.setRepeatMode(Animation.REVERSE);
        v.startAnimation(animation);
        mButtonLock.setVisibility(View.VISIBLE);
        mGpsRecoder.start();
    }

    /**
     * Fetches nearby jam and police reports on a background thread and updates alert sounds and
     * the map button icon. With checkDistance true, as from the one-second map tick, the call is
     * skipped while a fetch is in flight (isSend) or while the fix is within 750 of the location
     * of the last completed fetch. Report buttons pass false so results refresh at once after a
     * report.
     */
    private void sendRequest(final IntLocation loc, boolean checkDistance) {

        if (checkDistance
                && (isSend
                        || (mLastGetResultLocation != null && (mLastGetResultLocation
                                .distanceTo(loc) <= 750.0F)))) {

        } else {
            // Set before the thread starts, so a map pass one tick later already sees a fetch in
            // flight.
            isSend = true;

            new Thread(new Runnable() {
                public void run() {

                    // Passes 1500 as the radius for jams and 3000 for police, then reads the
                    // results back with getTrafficJam and getPolice.
                    TrafficRequest.requestTrafficJam(loc.getLatitude(),
                            loc.getLongitude(), 1500);
                    TrafficRequest.requestPolice(loc.getLatitude(),
                            loc.getLongitude(), 3000);
                    // Stored before the arrays are compared, so the next distance check measures
                    // from this fix.
                    mLastGetResultLocation = loc;
                    isSend = false;
                    // Compares array references, so this branch only runs when TrafficRequest
                    // hands back a different array object.
                    if (mTraffics != TrafficRequest.getTrafficJam()) {
                        mTraffics = TrafficRequest.getTrafficJam();
                        if (mTraffics == null || mTraffics.length == 0) {
                            isSoundJam = false;
                            mHandler.post(new Runnable() {

                                public void run() {
                                    if (mMapView.getVisibility() == View.VISIBLE) {
                                        mButtonMap
                                                .setBackgroundResource(R.drawable.main_btn_video);
                                    } else if (isSoundPolice) {
                                        mButtonMap
                                                .setBackgroundResource(R.drawable.main_btn_police);
                                    } else {
                                        mButtonMap
                                                .setBackgroundResource(R.drawable.main_btn_map);
                                    }
                                }
                            });

                        } else {
                            // The sound plays only on the change from no jams to some jams. If
                            // another alert played under 5000 ms before, the thread waits 5000 ms;
                            // e.g. 2000 ms after a police sound it waits, and the jam sound comes
                            // about 7000 ms after the first.
                            if (!isSoundJam) {

                                if (System.currentTimeMillis() - mLastSoundTime < 5000)
                                    try {
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {
                                    }

                                isSoundJam = true;
                                mLastSoundTime = System.currentTimeMillis();
                                mSoundManager.playSound(TRAFFIC_JAM);

                                // When the camera view is showing, the map is popped up briefly so
                                // the driver sees the jams.
                                if (mMapView.getVisibility() != View.VISIBLE) {
                                    mHandler.post(mTrafficUpdateRunnable);
                                }
                            }

                            // This runs on a background thread, so the UI change is posted. An
                            // active police alert keeps its part of the icon, as in clickMap.
                            mHandler.post(new Runnable() {

                                public void run() {
                                    mButtonMap.setBackgroundResource(isSoundPolice
                                            ? R.drawable.main_btn_car_police
                                            : R.drawable.main_btn_car);
                                }
                            });
                        }
                    }

                    // Same handling as the jam block: an empty list clears the police flag and
                    // icon, a new non-empty list plays the police sound once, spaced from the last
                    // sound, and shows police in the icon.
                    if (mPolice != TrafficRequest.getPolice()) {
                        mPolice = TrafficRequest.getPolice();

                        if (mPolice == null || mPolice.length == 0) {
                            isSoundPolice = false;

                            mHandler.post(new Runnable() {

                                public void run() {
                                    if (mMapView.getVisibility() == View.VISIBLE) {
                                        mButtonMap
                                                .setBackgroundResource(R.drawable.main_btn_video);
                                    } else if (isSoundJam) {
                                        mButtonMap
                                                .setBackgroundResource(R.drawable.main_btn_car);
                                    } else {
                                        mButtonMap
                                                .setBackgroundResource(R.drawable.main_btn_map);
                                    }
                                }
                            });

                        } else {
                            if (!isSoundPolice) {

                                if (System.currentTimeMillis() - mLastSoundTime < 5000)
                                    try {
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {
                                    }

                                isSoundPolice = true;
                                mSoundManager.playSound(POLICE);
                                mLastSoundTime = System.currentTimeMillis();
                                if (mMapView.getVisibility() != View.VISIBLE) {
                                    mHandler.post(mTrafficUpdateRunnable);
                                }
                            }

                            // This runs on a background thread, so the UI change is posted
                            mHandler.post(new Runnable() {

                                public void run() {

                                    if (isSoundJam) {
                                        mButtonMap
                                                .setBackgroundResource(R.drawable.main_btn_car_police);
                                    } else {
                                        mButtonMap
                                                .setBackgroundResource(R.drawable.main_btn_police);
                                    }
                                }
                            });
                        }
                    }

                }
            }).start();
        }

    }

    /**
     * Runs a background thread so the waits do not block the UI: after 2000 ms, if jams are still
     * known, it shows the map, waits 8000 ms and hides it again, so the map stays up for about
     * eight seconds.
     */
    Runnable mTrafficUpdateRunnable = new Runnable() {
        public void run() {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }

                    if (mTraffics == null || mTraffics.length == 0) {
                        return;
                    }

                    mHandler.post(new Runnable() {
                        public void run() {
                            if (mMapView.getVisibility() != View.VISIBLE) {
                                mMapView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    try {
                        Thread.sleep(8000);
                    } catch (InterruptedException e) {
                    }
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (mMapView.getVisibility() == View.VISIBLE) {
                                mMapView.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            });

            t.start();

        }
    };

    long timeVideoClick = 0;

    /**
     * One map pass on the main thread: possibly starts a fetch, then rebuilds every overlay from
     * scratch, with police first, jams second and the car last, so the car is added on top.
     */
    Runnable mMapUpdateRunnable = new Runnable() {

        public void run() {

            IntLocation tripLoc = null;
            IntLocation gpsLoc = mLocationManager.getGpsLocation();
            boolean isMove = false;

            // Uses the distance check, so a tick usually does nothing network-related unless the
            // car has moved beyond 750 or the first fetch is pending.
            if (gpsLoc != null)
                sendRequest(gpsLoc, true);

            MapController mc = mMapView.getController();
            List<Overlay> overlays = mMapView.getOverlays();
            // Clears old markers so reports that disappeared from the latest results are no longer
            // drawn.
            overlays.clear();

            if (mPolice != null) {
                Drawable d = getResources().getDrawable(
                        R.drawable.mapicon_police);
                // Bounds put the bottom centre of the icon on the point, so the pin tip marks the
                // spot.
                d.setBounds(-d.getMinimumWidth() / 2, -d.getMinimumHeight(),
                        d.getMinimumWidth() / 2, 0);
                MarkOverlay tLocOverlay = new MarkOverlay(DrivingLogger.this,
                        d, getMapOverlayItems(mPolice));
                overlays.add(tLocOverlay);
            }

            if (mTraffics != null) {
                Drawable d = getResources().getDrawable(
                        R.drawable.mapicon_angry);
                d.setBounds(-d.getMinimumWidth() / 2, -d.getMinimumHeight(),
                        d.getMinimumWidth() / 2, 0);
                MarkOverlay tLocOverlay = new MarkOverlay(DrivingLogger.this,
                        d, getMapOverlayItems(mTraffics));
                overlays.add(tLocOverlay);
            }

            if (gpsLoc != null) {
                // Coordinates become integer microdegrees for GeoPoint, e.g. latitude 37.5 becomes
                // 37500000.
                MarkOverlay gLocOverlay = new MarkOverlay(DrivingLogger.this,
                        getResources().getDrawable(R.drawable.mapicon_mycar),
                        new GeoPoint((int) (gpsLoc.getLatitude() * 1E6),
                                (int) (gpsLoc.getLongitude() * 1E6)),
                        "My Location", "My Location");
                overlays.add(gLocOverlay);
            }

            if (isMove) {
                mc.animateTo(new GeoPoint((int) (tripLoc.getLatitude() * 1E6),
                        (int) (tripLoc.getLongitude() * 1E6)));
            } else {
                // Keeps the map centred on the car on each pass.
                if (gpsLoc != null)
                    mc.animateTo(new GeoPoint(
                            (int) (gpsLoc.getLatitude() * 1E6), (int) (gpsLoc
                                    .getLongitude() * 1E6)));
            }
        }
    };

    /**
     * One overlay item per report, in array order; an empty array gives an empty list.
     */
    public List<OverlayItem> getMapOverlayItems(Traffic[] tis) {

        List<OverlayItem> lo = new ArrayList<OverlayItem>();
        for (int i = 0; i < tis.length; i++) {
            lo.add(getOverlayItem(tis[i]));
        }

        return lo;
    }

    public OverlayItem getOverlayItem(Traffic ti) {
        // Both the title and the snippet of the item are the report's exp_secs.
        return new OverlayItem(new GeoPoint((int) (ti.latitude * 1E6),
                (int) (ti.longitude * 1E6)), ti.exp_secs, ti.exp_secs);
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    public void onLocationChanged(Location location) {
        // Location speed is in metres per second; times 3.6 gives km/h, e.g. 25 m/s shows as 090.
        showSpeed((location.getSpeed() * 3.6));
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
