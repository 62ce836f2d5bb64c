/*
 * Stand-in for Google Maps for Android (com.google.android.maps), the library that the phone provides and no
 * package registry serves. It keeps the members that DrivingLogger calls; it draws no map tiles.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
