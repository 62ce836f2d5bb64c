/*
 * Stand-in for Google Maps for Android (com.google.android.maps), the library that the phone provides and no
 * package registry serves. It keeps the members that DrivingLogger calls; it draws no map tiles.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks a list of items with one drawable, whose bounds are taken relative to each item's point.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items from the subclass, which calls this once they are ready.
	 */
	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	public Item getItem(int i) {
		return mItems.get(i);
	}

	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Puts the bottom centre of the drawable on the point.
	 */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point p = new Point();
		for (Item item : mItems) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Hands the first item whose marker covers the tapped pixel, edges included, to onTap(int).
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, null);
		Point at = new Point();
		Rect r = mDefaultMarker.getBounds();
		for (int i = 0; i < mItems.size(); i++) {
			mapView.getProjection().toPixels(mItems.get(i).getPoint(), at);
			int dx = tap.x - at.x;
			int dy = tap.y - at.y;
			if (dx >= r.left && dx <= r.right && dy >= r.top && dy <= r.bottom) {
				return onTap(i);
			}
		}
		return false;
	}
}
