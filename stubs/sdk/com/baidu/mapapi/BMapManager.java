// Stand-in for the Baidu map SDK (outside SDK): the engine manager; init accepts any key.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public BMapManager(Context context) {
	}

	public boolean init(String strKey, MKGeneralListener listener) {
		return true;
	}

	public boolean start() {
		return true;
	}

	public void destroy() {
	}
}
