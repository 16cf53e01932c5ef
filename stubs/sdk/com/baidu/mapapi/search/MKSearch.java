// Stand-in for the Baidu search SDK (a geo server, outside SDK): reverseGeocode answers with the point's coordinates "lat,lon" as the address.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKSearch {
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	/** The street is the coordinates text; city and district are empty. */
	public int reverseGeocode(GeoPoint point) {
		final MKAddrInfo info = new MKAddrInfo();
		info.geoPt = point;
		info.strAddr = point.getLatitudeE6() / 1e6 + "," + point.getLongitudeE6() / 1e6;
		info.addressComponents.city = "";
		info.addressComponents.district = "";
		info.addressComponents.street = info.strAddr;
		final MKSearchListener l = listener;
		new Handler(Looper.getMainLooper()).post(() -> l.onGetAddrResult(info, 0));
		return 0;
	}

	public void destory() {
	}
}
