/*
 * Stand-in for Google Maps for Android (com.google.android.maps), the library that the phone provides and no
 * package registry serves. It keeps the members that DrivingLogger calls; it draws no map tiles.
 */
package com.google.android.maps;

/**
 * Moves and zooms its map view.
 */
public class MapController {
	private static final int MAX_ZOOM = 21;
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(1, Math.min(MAX_ZOOM, zoomLevel));
		mMapView.invalidate();
		return mMapView.mZoom;
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/**
	 * Takes the closest zoom at which both spans fit the view; a view not laid out yet counts as 256 pixels.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int w = mMapView.getWidth() > 0 ? mMapView.getWidth() : 256;
		int h = mMapView.getHeight() > 0 ? mMapView.getHeight() : 256;
		int zoom = MAX_ZOOM;
		while (zoom > 1 && (latSpanE6 * MapView.scale(zoom) > h || lonSpanE6 * MapView.scale(zoom) > w)) {
			zoom--;
		}
		setZoom(zoom);
	}
}
