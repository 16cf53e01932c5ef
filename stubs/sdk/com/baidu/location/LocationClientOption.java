// Stand-in for the Baidu location SDK (outside SDK): location options, which the stand-in ignores.
package com.baidu.location;

public class LocationClientOption {
	public void setOpenGps(boolean open) {
	}

	public void setCoorType(String type) {
	}

	public void setScanSpan(int millis) {
	}

	public void setAddrType(String type) {
	}
}
