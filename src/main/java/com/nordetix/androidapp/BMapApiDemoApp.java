/*
 * Creates one BMapManager for the process, initializes it with strKey when the application starts
 * and destroys it in onTerminate. A static self-reference lets MyGeneralListener show toasts
 * through the application context and record a rejected key in m_bKeyRight.
 */
package com.nordetix.androidapp;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

public class BMapApiDemoApp extends Application {
	public static final String strKey = "YOUR_BAIDU_MAP_KEY";
	private static BMapApiDemoApp mInstance = null;
	public boolean m_bKeyRight = true; // 授权Key正确，验证通过
	// BMapManager 是全局的，可用于多个 MapView，也可以是一个应用里同时存在多个 BMapManager。 BMapManager
	// 的初始化，会初始化引擎，所以必须在调用任何引擎模块的接口前初始化BMapManager，引擎中的很多参数的设置与获取，必须在MapController初始化之后才生效。
	// 因为MapView绑定了BMapManager 保证先调用mapManger.init() 再调用MapView.init()
	public BMapManager mBMapManager = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before initEngineManager, because its failure toast and MyGeneralListener
		// reach the context through getInstance().
		mInstance = this;
		initEngineManager(this);
	}

	@Override
	public void onTerminate() {
		// 释放掉 BMapManager
		if (mBMapManager != null) {
			mBMapManager.destroy();
			mBMapManager = null;
		}
		super.onTerminate();
	}

	public void initEngineManager(Context context) {
		// An existing manager is reused, but init runs on every call.
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}

		// 调用引擎的 init 接口，会初始化引擎，并检测引擎是否被授权。
		if (!mBMapManager.init(strKey, new MyGeneralListener())) {
			Toast.makeText(BMapApiDemoApp.getInstance().getApplicationContext(), "BMapManager  初始化错误!",
					Toast.LENGTH_LONG).show();
		}
	}

	// 获取自己
	public static BMapApiDemoApp getInstance() {
		return mInstance;
	}

	/**
	 * 常用事件监听，用来处理通常的网络错误，授权验证错误等
	 * 
	 */
	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			// Code 2 shows a network toast and 3 a search-condition toast; other codes are
			// ignored.
			if (iError == 2) {
				Toast.makeText(BMapApiDemoApp.getInstance().getApplicationContext(), "您的网络出错啦！", Toast.LENGTH_LONG)
						.show();
			} else if (iError == 3) {
				Toast.makeText(BMapApiDemoApp.getInstance().getApplicationContext(), "输入正确的检索条件！", Toast.LENGTH_LONG)
						.show();
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			// Only code 300 changes m_bKeyRight, and nothing here sets it back to true.
			if (iError == 300) {
				// 授权Key错误
				BMapApiDemoApp.getInstance().m_bKeyRight = false;
			}
		}
	}

}
