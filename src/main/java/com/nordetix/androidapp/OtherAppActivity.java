/*
 * Shows a fixed web page in a WebView with JavaScript enabled, hides the progress bar once loading
 * reaches 100, and passes any download link to the system as an ACTION_VIEW intent so another app
 * can handle it. The two views come from afinal's ViewInject annotations and are used only after
 * setContentView. The back view simply finishes the activity.
 */
package com.nordetix.androidapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class OtherAppActivity extends FinalActivity implements View.OnClickListener{
	@ViewInject(id = R.id.oa_webview)
	WebView m_webview;
	@ViewInject(id = R.id.oa_pb)
	ProgressBar mProgress;
	private static final String WebUrl = "http://apps.example:8100/?appver=1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_app);
		findViewById(R.id.oa_back).setOnClickListener(this);
		m_webview.getSettings().setJavaScriptEnabled(true);
		m_webview.loadUrl(WebUrl);
		m_webview.getSettings().setLoadsImagesAutomatically(true);
		m_webview.getSettings().setDefaultTextEncodingName("utf-8");
		m_webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// A progress of 100 means the page is fully loaded; after that, nothing shows the
				// bar again.
				if (progress == 100) {
					mProgress.setVisibility(View.GONE);// 加载完网页进度条消失
				}
				super.onProgressChanged(view, progress);
			}

		});
		//监听下载，点击下载文件
		m_webview.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,
										long contentLength) {
				//交给系统打开下载链接
				Intent intent=new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		});

	}

	@Override
	public void onClick(View v) {
		// Only oa_back is registered, so any click here closes the activity.
		finish();
	}
}
