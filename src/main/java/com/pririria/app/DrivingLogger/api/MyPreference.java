package com.pririria.app.DrivingLogger.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in the "DLSetting" preferences that Loading also writes its
 * first-run flag to.
 */
public class MyPreference {
	private static final String PREFS_NAME = "DLSetting";
	private static final String KEY_QUALITY = "Quality";
	private static final String KEY_CAPACITY = "Capacity";
	private static final String KEY_CAPACITY_SIZE = "CapacitySize";
	private static final String KEY_AUTO_UPLOAD = "AutoUpload";
	private static final String KEY_ENCODER = "Encoder";
	private static final String KEY_SPEED_UNIT = "SpeedUnit";
	private static final String KEY_PID = "Pid";
	private static final String KEY_AGREE = "Agree";
	private static final String KEY_USER_NAME = "UserName";
	private static final String KEY_PASSWORD = "PassWord";

	private static SharedPreferences getSettings(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A row of CameraSetting.VIDEO_SIZE; 640x480 until one is saved.
	 */
	public static int getQuality(Context ctx) {
		return getSettings(ctx).getInt(KEY_QUALITY, 1);
	}

	/**
	 * A row of CameraSetting.CAPACITY; half the card until one is saved.
	 */
	public static int getCapacity(Context ctx) {
		return getSettings(ctx).getInt(KEY_CAPACITY, 1);
	}

	/**
	 * The MB the videos may fill. Until Setting saves it, it follows the capacity row and the
	 * card size.
	 */
	public static int getCapacitySize(Context ctx) {
		return getSettings(ctx).getInt(KEY_CAPACITY_SIZE,
				(int) (CameraSetting.CAPACITY[getCapacity(ctx)] * FileManager.getSDCardSize()));
	}

	public static boolean getAutoUpload(Context ctx) {
		return getSettings(ctx).getBoolean(KEY_AUTO_UPLOAD, false);
	}

	/**
	 * An index of CameraSetting.VIDEO_ENCODER. Loading treats 0 as unset on the first run.
	 */
	public static int getEncoder(Context ctx) {
		return getSettings(ctx).getInt(KEY_ENCODER, 0);
	}

	/**
	 * A UnitParam ordinal.
	 */
	public static int getSpeedUnit(Context ctx) {
		return getSettings(ctx).getInt(KEY_SPEED_UNIT, 0);
	}

	public static void saveSettings(Context ctx, int quality, int capacity, int capacitySize,
			boolean uploadRoute, int encoder, int speedUnit) {
		getSettings(ctx).edit()
				.putInt(KEY_QUALITY, quality)
				.putInt(KEY_CAPACITY, capacity)
				.putInt(KEY_CAPACITY_SIZE, capacitySize)
				.putBoolean(KEY_AUTO_UPLOAD, uploadRoute)
				.putInt(KEY_ENCODER, encoder)
				.putInt(KEY_SPEED_UNIT, speedUnit)
				.commit();
	}

	public static void saveEncoder(Context ctx, int encoder) {
		getSettings(ctx).edit().putInt(KEY_ENCODER, encoder).commit();
	}

	/**
	 * The id the server gave this device at registration, or null before it registered.
	 */
	public static String getPid(Context ctx) {
		return getSettings(ctx).getString(KEY_PID, null);
	}

	public static void savePid(Context ctx, String pid) {
		getSettings(ctx).edit().putString(KEY_PID, pid).commit();
	}

	public static boolean getIsAgree(Context ctx) {
		return getSettings(ctx).getBoolean(KEY_AGREE, false);
	}

	public static void saveIsAgree(Context ctx, boolean isAgree) {
		getSettings(ctx).edit().putBoolean(KEY_AGREE, isAgree).commit();
	}

	/**
	 * True once an account is stored, which route upload needs.
	 */
	public static boolean hasUser(Context ctx) {
		return getUserName(ctx) != null;
	}

	public static void saveUser(Context ctx, String user, String password) {
		getSettings(ctx).edit().putString(KEY_USER_NAME, user).putString(KEY_PASSWORD, password).commit();
	}

	public static String getUserName(Context ctx) {
		return getSettings(ctx).getString(KEY_USER_NAME, null);
	}

	public static String getPassWord(Context ctx) {
		return getSettings(ctx).getString(KEY_PASSWORD, null);
	}
}
