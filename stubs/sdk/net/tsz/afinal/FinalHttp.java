// Replacement for afinal's FinalHttp (outside library): POSTs form fields on a worker thread and answers on the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class FinalHttp {
	private final Handler main = new Handler(Looper.getMainLooper());

	@SuppressWarnings("unchecked")
	public <T> void post(final String url, final AjaxParams params, final AjaxCallBack<T> callBack) {
		Thread worker = new Thread(() -> {
			int code = 0;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = conn.getOutputStream()) {
					out.write((params == null ? "" : params.toString()).getBytes(StandardCharsets.UTF_8));
				}
				code = conn.getResponseCode();
				InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
				final String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				conn.disconnect();
				final int status = code;
				if (status < 300)
					main.post(() -> callBack.onSuccess((T) text));
				else
					main.post(() -> callBack.onFailure(new IOException("HTTP " + status), status, text));
			} catch (final Exception e) {
				final int status = code;
				main.post(() -> callBack.onFailure(e, status, e.getMessage()));
			}
		}, "FinalHttp");
		worker.setDaemon(true);
		worker.start();
	}
}
