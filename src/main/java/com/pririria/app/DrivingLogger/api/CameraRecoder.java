package com.pririria.app.DrivingLogger.api;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera preview and loop recording on one surface. Recording goes to the video folder in files
 * of FILE_DURATION each. The public methods are synchronized because DrivingLogger calls them
 * from the UI thread and from its resume thread.
 */
public class CameraRecoder {
	/**
	 * Length of one recording file in ms; the next file starts when it is reached.
	 */
	private static final int FILE_DURATION = 5 * 60 * 1000;

	private SurfaceHolder mHolder;
	private Camera mCamera;
	/**
	 * Non-null exactly while recording.
	 */
	private MediaRecorder mRecorder;
	private File mRecordingFile;
	private CameraRecoderListener mListener;
	private boolean mIsLocked = false;
	private boolean mWasRecording = false;
	private int mVideoWidth = 640;
	private int mVideoHeight = 480;
	private int mVideoEncoder = MediaRecorder.VideoEncoder.H264;
	/**
	 * In MB. No videos are deleted until a limit is set.
	 */
	private int mMaxDirectorySize = Integer.MAX_VALUE;

	/**
	 * Ends a full file and goes on in the next one.
	 */
	private MediaRecorder.OnInfoListener mInfoListener = new MediaRecorder.OnInfoListener() {
		public void onInfo(MediaRecorder mr, int what, int extra) {
			if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
				synchronized (CameraRecoder.this) {
					stopRecorder();
					startRecorder();
				}
			}
		}
	};

	public CameraRecoder(SurfaceHolder holder) {
		mHolder = holder;
	}

	public void setListener(CameraRecoderListener listener) {
		mListener = listener;
	}

	/**
	 * Stops a running recording and previews on a freshly opened camera.
	 */
	public synchronized void startCameraPreview() {
		stopRecorder();
		openCamera();
	}

	public synchronized void startRecord() {
		startRecorder();
	}

	public synchronized void stopRecord() {
		stopRecorder();
	}

	/**
	 * Saves the camera's JPEG in a new photo file and restarts the preview, which taking a picture
	 * stops. With no camera open, as in the second after a resume, it takes none.
	 */
	public synchronized void takePicture() {
		if (mCamera == null) {
			return;
		}
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
				File file = FileManager.newFile("photo", ".jpg");
				if (file != null) {
					try {
						FileOutputStream out = new FileOutputStream(file);
						out.write(data);
						out.close();
					} catch (IOException e) {
					}
				}
				camera.startPreview();
			}
		});
	}

	/**
	 * Frees the camera for other apps while the screen is away, and remembers a running
	 * recording so resume() can go on with it, also when no resume() came since the last pause.
	 */
	public synchronized void pause() {
		mWasRecording |= mRecorder != null;
		stopRecorder();
		releaseCamera();
	}

	/**
	 * Reopens the preview; a recording that pause() ended goes on in a new file.
	 */
	public synchronized void resume() {
		openCamera();
		if (mWasRecording) {
			mWasRecording = false;
			startRecorder();
		}
	}

	public synchronized void stop() {
		mWasRecording = false;
		stopRecorder();
		releaseCamera();
	}

	/**
	 * 1 while recording, else 0.
	 */
	public synchronized int getState() {
		return mRecorder != null ? 1 : 0;
	}

	/**
	 * The size and encoder apply from the next recording file on.
	 */
	public synchronized void setVideoSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
	}

	public synchronized void setVideoEncoder(int encoder) {
		mVideoEncoder = encoder;
	}

	public synchronized void setMaxDirectorySize(int size) {
		mMaxDirectorySize = size;
	}

	public synchronized boolean getIsLockLastRecordingFile() {
		return mIsLocked;
	}

	/**
	 * Locks or unlocks the file being recorded. The lock holds until that file ends.
	 */
	public synchronized void setLockRecordingFile(boolean lock) {
		mIsLocked = lock;
		if (mRecordingFile != null) {
			FileManager.setLock(mRecordingFile, lock);
		}
	}

	private void openCamera() {
		releaseCamera();
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			// The surface is gone; the next resume opens the preview again.
		}
		mCamera.startPreview();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Deletes the oldest unlocked videos while the folder is over its size, then records into a
	 * new file. Without space for one, recording stays stopped; FileManager has told its listener.
	 */
	private void startRecorder() {
		File[] files = FileManager.getFiles("video");
		long total = 0;
		for (File file : files) {
			total += file.length();
		}
		long max = (long) mMaxDirectorySize * 1024 * 1024;
		for (int i = 0; i < files.length && total > max; i++) {
			if (!FileManager.isLocked(files[i])) {
				total -= files[i].length();
				FileManager.delete(files[i]);
			}
		}

		File file = FileManager.newFile("video", ".mp4");
		if (file == null) {
			return;
		}
		mCamera.unlock();
		MediaRecorder recorder = new MediaRecorder();
		recorder.setCamera(mCamera);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setVideoEncoder(mVideoEncoder);
		recorder.setVideoSize(mVideoWidth, mVideoHeight);
		recorder.setMaxDuration(FILE_DURATION);
		recorder.setOnInfoListener(mInfoListener);
		recorder.setPreviewDisplay(mHolder.getSurface());
		try {
			// Made here as well as by the recorder, so the file exists even where the recorder
			// writes nothing.
			file.createNewFile();
			recorder.setOutputFile(file.getPath());
			recorder.prepare();
		} catch (IOException e) {
			recorder.release();
			mCamera.lock();
			return;
		}
		recorder.start();
		mRecorder = recorder;
		mRecordingFile = file;
	}

	/**
	 * Ends the current file. A locked file ends its lock too, so the next file starts unlocked and
	 * the listener hears of it.
	 */
	private void stopRecorder() {
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// Thrown when the recorder got no data yet, as in a stop right after the start.
		}
		mRecorder.release();
		mRecorder = null;
		mRecordingFile = null;
		mCamera.lock();
		if (mIsLocked) {
			mIsLocked = false;
			if (mListener != null) {
				mListener.onLockedFile();
			}
		}
	}
}
