package com.pririria.api.GoogleOverlayLib;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.Collections;
import java.util.List;

/**
 * Marks a list of points on the map with one drawable. With a context, a tap on a mark shows its
 * title and snippet.
 */
public class MarkOverlay extends ItemizedOverlay<OverlayItem> {
	private Context mContext;
	private List<OverlayItem> mItems;

	public MarkOverlay(Context context, Drawable marker, List<OverlayItem> items) {
		super(bound(marker));
		mContext = context;
		mItems = items;
		// Must come last, since it reads the items through size() and createItem().
		populate();
	}

	public MarkOverlay(Context context, Drawable marker, GeoPoint point, String title, String snippet) {
		this(context, marker, Collections.singletonList(new OverlayItem(point, title, snippet)));
	}

	public MarkOverlay(Drawable marker, List<OverlayItem> items) {
		this(null, marker, items);
	}

	/**
	 * Keeps bounds the caller has set; a drawable without any gets its bottom centre on the point.
	 */
	private static Drawable bound(Drawable marker) {
		return marker.getBounds().isEmpty() ? boundCenterBottom(marker) : marker;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mItems.get(i);
	}

	@Override
	public int size() {
		return mItems.size();
	}

	@Override
	protected boolean onTap(int index) {
		if (mContext == null) {
			return false;
		}
		OverlayItem item = getItem(index);
		new AlertDialog.Builder(mContext).setTitle(item.getTitle()).setMessage(item.getSnippet()).show();
		return true;
	}
}
