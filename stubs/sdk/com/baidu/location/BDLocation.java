// Stand-in for the Baidu location SDK (a device, outside SDK): one position fix.
package com.baidu.location;

public class BDLocation {
	private final double latitude, longitude;

	BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		// Always 0 here; the Baidu SDK gives the fix's accuracy radius.
		return 0;
	}

	public float getDerect() {
		return 0;
	}

	/** The stand-in knows no address. */
	public String getAddrStr() {
		return null;
	}
}
