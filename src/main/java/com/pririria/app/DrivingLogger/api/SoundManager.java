package com.pririria.app.DrivingLogger.api;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Plays short alert sounds by the caller's own keys.
 */
public class SoundManager {
	private SoundPool mSoundPool;
	/**
	 * Caller key to SoundPool sound id.
	 */
	private SparseIntArray mSoundIds;
	private Context mContext;

	public void initSounds(Context context) {
		mContext = context;
		mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		mSoundIds = new SparseIntArray();
	}

	public void addSound(int key, int rawRes) {
		mSoundIds.put(key, mSoundPool.load(mContext, rawRes, 1));
	}

	public void playSound(int key) {
		mSoundPool.play(mSoundIds.get(key), 1f, 1f, 1, 0, 1f);
	}
}
