package com.pririria.api.GoogleOverlayLib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * One segment of a route. The mode picks its colour: 1 start, 2 middle, 3 end.
 */
public class PathOverlay extends Overlay {
	private GeoPoint mFrom;
	private GeoPoint mTo;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PathOverlay(GeoPoint from, GeoPoint to, int mode) {
		mFrom = from;
		mTo = to;
		mPaint.setColor(mode == 1 ? Color.GREEN : mode == 3 ? Color.RED : Color.BLUE);
		mPaint.setStrokeWidth(5);
	}

	/**
	 * Projects both points on every draw, since the screen position changes with each pan and zoom.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		Point from = projection.toPixels(mFrom, new Point());
		Point to = projection.toPixels(mTo, new Point());
		canvas.drawLine(from.x, from.y, to.x, to.y, mPaint);
	}
}
