// Stand-in for the Baidu map SDK (outside SDK): centre and zoom of a MapView.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView mapView;
	GeoPoint center = new GeoPoint(39915000, 116404000);
	int zoom = 12;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		center = point;
		mapView.refresh();
	}

	/**
	 * Jumps at once here; the Baidu map animates the move.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setZoom(int level) {
		zoom = level;
		mapView.refresh();
	}

	public void enableClick(boolean enable) {
	}
}
