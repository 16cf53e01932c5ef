// Stand-in for the Baidu map SDK (outside SDK): engine state callbacks (the stand-in never reports an error).
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
