package com.pririria.app.DrivingLogger;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririria.app.DrivingLogger.api.FileManager;
import com.pririria.app.DrivingLogger.api.MyViews;

import java.io.File;

/**
 * File screen with three tabs, videos, photos and routes. Each row can be locked, deleted or
 * opened.
 */
public class FileManagement extends ListActivity implements OnClickListener {
	private ImageButton mTabVideo;
	private ImageButton mTabPhoto;
	private ImageButton mTabCar;
	/**
	 * The FileManager folder the list shows: "video", "photo" or "path".
	 */
	private String mType;
	/**
	 * Empty until the first tab is shown, since setListAdapter already asks for the count.
	 */
	private File[] mFiles = new File[0];
	private FileAdapter mAdapter;

	// ////////////////////////////////////////////////////////////////
	// LifeCycle callback
	// ////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_manager);

		mTabVideo = (ImageButton) findViewById(R.id.ImageTab_Video);
		mTabPhoto = (ImageButton) findViewById(R.id.ImageTab_Photo);
		mTabCar = (ImageButton) findViewById(R.id.ImageTab_Car);
		mTabVideo.setOnClickListener(this);
		mTabPhoto.setOnClickListener(this);
		mTabCar.setOnClickListener(this);
		findViewById(R.id.Button_CleearNonLock).setOnClickListener(this);
		findViewById(R.id.Button_DeleteAll).setOnClickListener(this);

		mAdapter = new FileAdapter();
		setListAdapter(mAdapter);
		showTab("video");
	}

	// ////////////////////////////////////////////////////////////////
	// private functions
	// ////////////////////////////////////////////////////////////////
	private void showTab(String type) {
		mType = type;
		mTabVideo.setBackgroundResource(type.equals("video") ? R.drawable.file_item_video_click : R.drawable.file_item_video);
		mTabPhoto.setBackgroundResource(type.equals("photo") ? R.drawable.file_item_photo_click : R.drawable.file_item_photo);
		mTabCar.setBackgroundResource(type.equals("path") ? R.drawable.file_item_car_click : R.drawable.file_item_car);
		refresh();
	}

	/**
	 * Lists the folder again, since every lock and delete changes what the rows show.
	 */
	private void refresh() {
		mFiles = FileManager.getFiles(mType);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Asks first, since deleted files cannot be brought back.
	 */
	private void confirmDeleteAll(int message, final boolean keepLocked) {
		MyViews.alertYesNoMessage(this, getString(message), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				FileManager.deleteAll(mType, keepLocked);
				refresh();
			}
		}, null);
	}

	/**
	 * A route opens on the map; a video or photo goes to whatever viewer the phone has.
	 */
	private void open(File file) {
		Intent intent;
		if (mType.equals("path")) {
			intent = new Intent(this, ShowPath.class);
			// ShowPath reads the name under this key and looks it up in the "path" folder.
			intent.putExtra(getString(R.string.bundle_file_name), file.getName());
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), mType.equals("video") ? "video/*" : "image/*");
		}
		startActivity(intent);
	}

	// ////////////////////////////////////////////////////////////////
	// Event handler
	// ////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageTab_Video:
			showTab("video");
			break;

		case R.id.ImageTab_Photo:
			showTab("photo");
			break;

		case R.id.ImageTab_Car:
			showTab("path");
			break;

		case R.id.Button_CleearNonLock:
			confirmDeleteAll(R.string.file_clear_nonlock, true);
			break;

		case R.id.Button_DeleteAll:
			confirmDeleteAll(R.string.file_delete_all, false);
			break;

		default:
			break;
		}
	}

	/**
	 * One list_file_item row per file of the shown folder.
	 */
	private class FileAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mFiles.length;
		}

		@Override
		public Object getItem(int position) {
			return mFiles[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_file_item, parent, false);
			}
			final File file = mFiles[position];
			final boolean locked = FileManager.isLocked(file);
			((TextView) convertView.findViewById(R.id.TextView_FileName)).setText(file.getName());
			ImageView lock = (ImageView) convertView.findViewById(R.id.ImageView_Lock);
			lock.setImageResource(locked ? R.drawable.file_item_lock : R.drawable.file_item_nolock);
			// Rows are reused, so each listener is set again for the file the row now shows.
			lock.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					FileManager.setLock(file, !locked);
					refresh();
				}
			});
			convertView.findViewById(R.id.ImageView_Delete).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					FileManager.delete(file);
					refresh();
				}
			});
			convertView.findViewById(R.id.View_FileItem).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					open(file);
				}
			});
			return convertView;
		}
	}
}
