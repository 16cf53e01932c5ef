// Stand-in for the Baidu map SDK (outside SDK): a linear projection about the map centre (256 << zoom pixels span 360 degrees).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double e6PerPixel() {
		return 360e6 / (256.0 * (1 << mapView.getController().zoom));
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint c = mapView.getController().center;
		double scale = e6PerPixel();
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + (point.getLongitudeE6() - c.getLongitudeE6()) / scale);
		out.y = (int) Math.round(mapView.getHeight() / 2.0 - (point.getLatitudeE6() - c.getLatitudeE6()) / scale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.getController().center;
		double scale = e6PerPixel();
		return new GeoPoint((int) Math.round(c.getLatitudeE6() - (y - mapView.getHeight() / 2.0) * scale),
				(int) Math.round(c.getLongitudeE6() + (x - mapView.getWidth() / 2.0) * scale));
	}
}
