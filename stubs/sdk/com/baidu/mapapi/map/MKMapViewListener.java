// Stand-in for the Baidu map SDK (outside SDK): map event callbacks (the stand-in map sends none).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public interface MKMapViewListener {
	void onClickMapPoi(MapPoi poi);

	void onGetCurrentMap(Bitmap bitmap);

	void onMapAnimationFinish();

	void onMapMoveFinish();

	void onMapLoadFinish();
}
