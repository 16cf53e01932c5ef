// Stand-in for the Baidu location SDK (a device, outside SDK): start() reports the JVM setting stub.location="lat,lon" once; nothing when unset.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
	}

	/**
	 * The option is ignored here, so scan span, coordinate type and GPS settings have no effect,
	 * unlike in the real SDK.
	 */
	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		started = true;
		String where = System.getProperty("stub.location");
		if (where == null || where.trim().isEmpty())
			return;
		String[] latLon = where.split(",");
		final BDLocation location = new BDLocation(Double.parseDouble(latLon[0].trim()), Double.parseDouble(latLon[1].trim()));
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!started)
				return;
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners))
				listener.onReceiveLocation(location);
		});
	}

	public void stop() {
		started = false;
	}
}
