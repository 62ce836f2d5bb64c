package com.pririria.app.DrivingLogger.api;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's folders on the card: DrivingLogger/video, photo and path. A locked file has a hidden
 * mark file beside it, so a lock survives without a database.
 */
public class FileManager {
	private static final String ROOT_DIR = "DrivingLogger";
	/**
	 * No new file is started with less free space than this.
	 */
	private static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

	private static FileManagerListener mListener;

	public static void setListener(FileManagerListener listener) {
		mListener = listener;
	}

	private static File getDir(String type) {
		File dir = new File(new File(Environment.getExternalStorageDirectory(), ROOT_DIR), type);
		dir.mkdirs();
		return dir;
	}

	public static File getFile(String type, String name) {
		return new File(getDir(type), name);
	}

	/**
	 * The file's text, or null when it cannot be read.
	 */
	public static String readFile(Context ctx, File file) {
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Total MB of the external storage, or -1 when no card is mounted.
	 */
	public static int getSDCardSize() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return -1;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return (int) (stat.getTotalBytes() / (1024 * 1024));
	}

	/**
	 * Drops the empty video and photo files that an interrupted recording or picture leaves.
	 */
	public static void cleanupEmptyFile() {
		for (String type : new String[] { "video", "photo" }) {
			for (File file : getFiles(type)) {
				if (file.length() == 0) {
					delete(file);
				}
			}
		}
	}

	/**
	 * The files of a folder, oldest first. Names are times, so name order is age order; the
	 * hidden lock marks are left out.
	 */
	public static File[] getFiles(String type) {
		List<File> files = new ArrayList<File>();
		for (File file : getDir(type).listFiles()) {
			if (!file.getName().startsWith(".")) {
				files.add(file);
			}
		}
		File[] result = files.toArray(new File[files.size()]);
		Arrays.sort(result);
		return result;
	}

	private static File getLockMark(File file) {
		return new File(file.getParentFile(), "." + file.getName() + ".lock");
	}

	public static boolean isLocked(File file) {
		return getLockMark(file).exists();
	}

	public static void setLock(File file, boolean lock) {
		File mark = getLockMark(file);
		if (lock) {
			try {
				mark.createNewFile();
			} catch (IOException e) {
			}
		} else {
			mark.delete();
		}
	}

	/**
	 * Deletes the file and its lock mark.
	 */
	public static boolean delete(File file) {
		getLockMark(file).delete();
		return file.delete();
	}

	/**
	 * With keepLocked true, locked files stay, as "clear non-locked" wants.
	 */
	public static void deleteAll(String type, boolean keepLocked) {
		for (File file : getFiles(type)) {
			if (!keepLocked || !isLocked(file)) {
				delete(file);
			}
		}
	}

	/**
	 * A time-based file name, so names sort oldest first. Locale.US keeps the digits ASCII.
	 */
	static String getTimeName(long time) {
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(time));
	}

	/**
	 * A new, not yet created file in the folder, named by the current time. When the card lacks
	 * space it returns null and tells the listener.
	 */
	public static File newFile(String type, String ext) {
		File dir = getDir(type);
		if (new StatFs(dir.getPath()).getAvailableBytes() < MIN_FREE_BYTES) {
			// Told on the UI thread, since the listener shows a dialog and a file may end on
			// another thread.
			final FileManagerListener listener = mListener;
			if (listener != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						listener.onFilingError();
					}
				});
			}
			return null;
		}
		long time = System.currentTimeMillis();
		File file = new File(dir, getTimeName(time) + ext);
		// Two files asked for within one millisecond get the next free name, so none is
		// overwritten.
		while (file.exists()) {
			time++;
			file = new File(dir, getTimeName(time) + ext);
		}
		return file;
	}
}
