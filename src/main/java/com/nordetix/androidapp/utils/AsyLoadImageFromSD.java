/*
 * Loads a locally cached image for an ImageView off the calling thread. A worker thread checks the
 * local copy and, if it is absent, calls Commons.downdLoadImageFromNet with the remote address. It
 * then signals a Handler, which decodes the local file again and passes the result to the
 * LoadImageFromSD callback. The callback may receive null.
 */
package com.nordetix.androidapp.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.nordetix.androidapp.config.Commons;

public class AsyLoadImageFromSD {
	FileUtils fu = new FileUtils();
	String localImageurl;
	ImageView iv;
	LoadImageFromSD loadImageFromSD;
	public AsyLoadImageFromSD(final ImageView iv,final String imageUrl,
			final String localImageUrl, LoadImageFromSD loadImage) {
		this.loadImageFromSD = loadImage;
		this.iv=iv;
		this.localImageurl=localImageUrl;
		new Thread() {

			public void run() {
				Message msg = Message.obtain();
				Bitmap bm = fu.getImage2SD(localImageUrl);
				if (bm == null) { //如果不存在，就下载图片保存
					Commons.downdLoadImageFromNet(imageUrl);
				} 
					// Sent whether or not a download was attempted, so the callback always fires
					// once.
					msg.what = 1;
					handler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * Field initializers run before the constructor body, so this handler exists before the worker
	 * starts; built without a Looper argument, it binds to the constructing thread, which must
	 * have one, and the callback runs there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				
				loadImageFromSD.setImage(iv, fu
						.getImage2SD(localImageurl));
				break;
			}
		}

	};
	public interface LoadImageFromSD{
		/**
		 * 设置图片
		 * @param iv
		 * @param bitmap
		 */
		public void setImage(ImageView iv, Bitmap bitmap);
	}
}
