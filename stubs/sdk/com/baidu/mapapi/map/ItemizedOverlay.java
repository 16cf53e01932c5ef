// Stand-in for the Baidu map SDK (outside SDK): a layer of markers; MapView sends a tap on one to onTap(int).
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<T extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<T> items = new ArrayList<T>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.defaultMarker = defaultMarker;
	}

	public void addItem(T item) {
		items.add(item);
	}

	public boolean removeAll() {
		items.clear();
		return true;
	}

	public int size() {
		return items.size();
	}

	public T getItem(int index) {
		return items.get(index);
	}

	protected boolean onTap(int index) {
		return false;
	}

	Drawable markerOf(int index) {
		Drawable marker = items.get(index).marker;
		return marker != null ? marker : defaultMarker;
	}

	/** Each marker stands with its bottom centre on its point. */
	@Override
	void draw(Canvas canvas, MapView mapView) {
		for (int i = 0; i < items.size(); i++) {
			Drawable marker = markerOf(i);
			if (marker == null)
				continue;
			Point p = mapView.getProjection().toPixels(items.get(i).getPoint(), null);
			int w = Math.max(marker.getIntrinsicWidth(), 1), h = Math.max(marker.getIntrinsicHeight(), 1);
			marker.setBounds(p.x - w / 2, p.y - h, p.x + w - w / 2, p.y);
			marker.draw(canvas);
		}
	}
}
