// Replacement for afinal's FinalBitmap (outside library): loads an image URL off the main thread into an ImageView, with a disk cache.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FinalBitmap {
	private static final ExecutorService loader = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "FinalBitmap");
		t.setDaemon(true);
		return t;
	});
	/** The URL each ImageView shows last, so that a recycled view keeps only its newest image. */
	private static final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private File cacheDir;
	private int loadingImage, loadfailImage, maxWidth;

	private FinalBitmap(Context context) {
		cacheDir = context.getCacheDir();
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap(context);
	}

	/** A relative path is taken from "/", the working directory of an app on a device. */
	public FinalBitmap configDiskCachePath(String path) {
		cacheDir = new File(path).isAbsolute() ? new File(path) : new File("/", path);
		return this;
	}

	public FinalBitmap configLoadingImage(int resId) {
		loadingImage = resId;
		return this;
	}

	public FinalBitmap configLoadfailImage(int resId) {
		loadfailImage = resId;
		return this;
	}

	public FinalBitmap configBitmapMaxWidth(int width) {
		maxWidth = width;
		return this;
	}

	public void display(final ImageView imageView, final String url) {
		if (loadingImage != 0)
			imageView.setImageResource(loadingImage);
		synchronized (wanted) {
			wanted.put(imageView, url);
		}
		final File dir = cacheDir;
		final int failImage = loadfailImage, width = maxWidth;
		loader.execute(() -> {
			Bitmap bitmap = null;
			try {
				bitmap = load(dir, url, width);
			} catch (Exception e) {
				e.printStackTrace();
			}
			final Bitmap result = bitmap;
			main.post(() -> {
				synchronized (wanted) {
					if (!String.valueOf(url).equals(String.valueOf(wanted.get(imageView))))
						return;
				}
				if (result != null)
					imageView.setImageBitmap(result);
				else if (failImage != 0)
					imageView.setImageResource(failImage);
			});
		});
	}

	private static Bitmap load(File dir, String url, int width) throws Exception {
		File file = new File(dir, String.valueOf(url.hashCode()));
		if (!file.exists()) {
			dir.mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			File part = new File(dir, file.getName() + ".part");
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				in.transferTo(out);
			} finally {
				conn.disconnect();
			}
			part.renameTo(file);
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap == null)
			file.delete();
		else if (width > 0 && bitmap.getWidth() > width)
			bitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
		return bitmap;
	}
}
