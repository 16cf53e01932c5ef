// Stand-in for the Baidu map SDK (outside SDK): a plain map renderer (markers over a blank ground) with a linear projection.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private float downX, downY;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(0xffeae6dc);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void refresh() {
		requestLayout();
		invalidate();
	}

	/**
	 * Ignored in this stub, which shows no zoom controls, while the real MapView shows built-in
	 * zoom buttons when this is on.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setDoubleClickZooming(boolean on) {
	}

	/**
	 * The listener is dropped, so no map events such as load or move finish ever arrive, unlike
	 * with the real SDK.
	 */
	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
	}

	/**
	 * Stores nothing in this stub, while the real view saves its map state into the bundle.
	 */
	public void onSaveInstanceState(Bundle state) {
	}

	public void onRestoreInstanceState(Bundle state) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this);
	}

	/** Children placed at a GeoPoint stand at its pixel, aligned by their gravity bits. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!(child.getLayoutParams() instanceof LayoutParams) || ((LayoutParams) child.getLayoutParams()).point == null)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			Point p = projection.toPixels(lp.point, null);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int hg = lp.align & Gravity.HORIZONTAL_GRAVITY_MASK, vg = lp.align & Gravity.VERTICAL_GRAVITY_MASK;
			int x = p.x - (hg == Gravity.CENTER_HORIZONTAL ? w / 2 : hg == Gravity.RIGHT ? w : 0);
			int y = p.y - (vg == Gravity.BOTTOM ? h : vg == Gravity.CENTER_VERTICAL ? h / 2 : 0);
			child.layout(x, y, x + w, y + h);
		}
	}

	/** A tap goes to the nearest overlay item within reach, else to every overlay's onTap(GeoPoint, MapView). */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only taps are handled here; drags and pinches do not pan or zoom the map as they do in
		// the real MapView.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop)
				tap(event.getX(), event.getY());
		}
		return true;
	}

	private void tap(float x, float y) {
		float reach = 32 * getResources().getDisplayMetrics().density;
		double best = reach * reach;
		ItemizedOverlay<?> hit = null;
		int index = -1;
		for (Overlay overlay : overlays) {
			if (!(overlay instanceof ItemizedOverlay))
				continue;
			ItemizedOverlay<?> items = (ItemizedOverlay<?>) overlay;
			for (int i = 0; i < items.size(); i++) {
				Point p = projection.toPixels(items.getItem(i).getPoint(), null);
				float cy = p.y - items.markerOf(i).getIntrinsicHeight() / 2f;
				double d = (p.x - x) * (p.x - x) + (cy - y) * (cy - y);
				if (d <= best) {
					best = d;
					hit = items;
					index = i;
				}
			}
		}
		if (hit != null) {
			hit.onTap(index);
			return;
		}
		GeoPoint pt = projection.fromPixels((int) x, (int) y);
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.onTap(pt, this);
	}

	/** Placement of a child view: at a GeoPoint (aligned by align), or by align alone when the point is null. */
	public static class LayoutParams extends FrameLayout.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		public GeoPoint point;
		public int align;

		public LayoutParams(int width, int height, GeoPoint point, int align) {
			super(width, height, align);
			this.point = point;
			this.align = align;
		}
	}
}
