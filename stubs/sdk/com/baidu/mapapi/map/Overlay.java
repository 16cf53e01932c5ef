// Stand-in for the Baidu map SDK (outside SDK): a layer drawn on a MapView.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Overlay {
	void draw(Canvas canvas, MapView mapView) {
	}

	/** A tap on the map that hit no item. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
