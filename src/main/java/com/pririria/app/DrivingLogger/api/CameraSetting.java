package com.pririria.app.DrivingLogger.api;

import android.media.MediaRecorder;

/**
 * Choices offered by Setting. The stored preferences are indexes into these arrays, so each name
 * array keeps the order of its value array.
 */
public class CameraSetting {
	/**
	 * Rows of {width, height}.
	 */
	public static final int[][] VIDEO_SIZE = { { 320, 240 }, { 640, 480 }, { 1280, 720 } };
	public static final String[] VIDEO_SIZE_NAME = { "QVGA", "VGA", "HD" };
	/**
	 * Index 0 is H.263 and 1 is H.264, the values Loading stores on the first run.
	 */
	public static final int[] VIDEO_ENCODER = { MediaRecorder.VideoEncoder.H263, MediaRecorder.VideoEncoder.H264 };
	public static final String[] VIDEO_ENCODER_NAME = { "H.263", "H.264" };
	/**
	 * Fractions of the card that the videos may fill.
	 */
	public static final double[] CAPACITY = { 0.25, 0.5, 0.75 };
}
