/*
 * Shows a web page whose address arrives in the launching intent, and lets a signed-in user share
 * that page to WX timeline, WX chat, or a separate share screen. Page loads report their final URL
 * and title through the WebView callbacks, and these overwrite the fields that sharing reads. Each
 * share button starts a worker thread that downloads the current page's HTML with excuteURL and
 * pulls out its meta description with collect. The result is posted to the main-thread handler,
 * which either builds a WX request in weixinsend or starts ShareActivity. Before the share panel
 * appears, shared checks login state and may first send the user to LoginActivity.
 */
package com.nordetix.androidapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("JavascriptInterface")
public class ImageToWebUrl extends Activity implements View.OnClickListener {
	private Button btn_back; // 返回
	private Button btn_shared;
	private TextView tv_title; // 标题
	private WebView webView;
	private ProgressBar progress;
	private RelativeLayout rl_share;
	private Animation shareAnim;
	/**
	 * Starts as the intent's "url" extra, then is replaced by each finished page's URL. Shares
	 * therefore point at the page now shown, not the first one.
	 */
	private String url;

	private IWXAPI api;
	private SendMessageToWX.Req req;
	private String title_name, image;
	private WebSettings webSettings;
	private Bitmap bitmap;
	private boolean is_one = false;

	private String imgUrl = null;

	private String bigImgUrl = null;

	private String disName = null;

	private String disID = null;

	private String merName = null;

	private String description = null;
	
	private String shareImageUrl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page);
		// getExtras() must be non-null, so the launching intent has to carry extras, normally the
		// "url" string.
		url = getIntent().getExtras().getString("url");
		init();
	}

	private void init() {
		btn_back = (Button) findViewById(R.id.pay_btn_return);
		btn_shared = (Button) findViewById(R.id.shared_btn);
		tv_title = (TextView) findViewById(R.id.textView1);

		webView = (WebView) findViewById(R.id.pay_wv);
		progress = (ProgressBar) findViewById(R.id.pay_pb);

		rl_share = (RelativeLayout) findViewById(R.id.fav_rl_share);
		// The share panel stays hidden until shared() or a successful login result reveals it.
		rl_share.setVisibility(View.GONE);
		shareAnim = AnimationUtils.loadAnimation(this,
				R.anim.anim_change_photo);

		this.findViewById(R.id.fav_btn_weixin).setOnClickListener(this);
		this.findViewById(R.id.fav_btn_weixin1).setOnClickListener(this);
		this.findViewById(R.id.fav_btn_weibo).setOnClickListener(this);
		this.findViewById(R.id.fav_btn_cancel_share).setOnClickListener(this);

		btn_back.setOnClickListener(this);
		btn_shared.setOnClickListener(this);

		tv_title.setText("优选助手");
		progress.setVisibility(View.VISIBLE);
		Log.d("", "urlhahah:" + url);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");

		// These values are read once from the shared CellInfo map, so later changes to that map do
		// not reach this screen. Only bigImgUrl and imgUrl are passed on, to ShareActivity.
		imgUrl = (String) Constants.CellInfo.get("SmallImageUrl");

		bigImgUrl = (String) Constants.CellInfo.get("BigImageUrl");

		disName = (String) Constants.CellInfo.get("DiscountName");

		merName = (String) Constants.CellInfo.get("MerchantName");
		
		description = (String) Constants.CellInfo.get("DiscountDetail");
		
		disID = (String) Constants.CellInfo.get("DiscountID");

		webView.loadUrl(url);

		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// The "local_obj" bridge is added only on API 17 and above. On older devices the page's
		// script cannot reach InJavaScriptLocalObj.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		}
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				progress.setVisibility(View.VISIBLE);
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
				// Sends the finished URL to the handler as code 1, which stores it in the url
				// field used by all share paths.
				Message msg = new Message();
				msg.what = 1;
				msg.obj = url;
				handler.sendMessage(msg);
				super.onPageFinished(view, url);
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Remembered as the title for WX messages and as "MerchantName" for ShareActivity.
				// It stays null until the first title arrives.
				title_name = title;
				Log.d("ddd", "titlehaha:" + title);
			}

			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) {
				super.onReceivedIcon(view, icon);

			}

		});

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pay_btn_return:
			Commons.CallKeyBack(ImageToWebUrl.this);
			break;
		case R.id.shared_btn:
			shared();
			break;
		case R.id.fav_btn_weixin:
			rl_share.setVisibility(View.GONE);
			// Fetching the HTML needs network access, so it runs on a new thread. The handler then
			// does the SDK call on the main thread. Code 111 means timeline.
			if (api.isWXAppInstalled()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						String html = excuteURL(url);
						Message msg = new Message();
						msg.what = 111;
						msg.obj = collect(html,
								"<meta name=\"description\" content=\"(.*?)\" />");
						handler.sendMessage(msg);
					}
				}).start();
			} else {
				new AlertDialog.Builder(this)
						.setMessage("啊哦~~您好像没有安装微信哦~~")
						.setPositiveButton("安装",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Uri uri = Uri
												.parse("https://cdn2.down.apk.gfan.com/asdf/Pfiles/2012/11/3/67340_057b88df-4760-429c-bffe-b9a62bc5623b.apk");
										Intent it = new Intent(
												Intent.ACTION_VIEW, uri);
										startActivity(it);
									}
								})
						.setNegativeButton(R.string.update_cancle,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}
			break;

		case R.id.fav_btn_weixin1:
			rl_share.setVisibility(View.GONE);
			if (api.isWXAppInstalled()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						String html = excuteURL(url);
						Message msg = new Message();
						// Same as the branch above, except code 112 selects a one-to-one WX
						// session.
						msg.what = 112;
						msg.obj = collect(html,
								"<meta name=\"description\" content=\"(.*?)\" />");
						handler.sendMessage(msg);
					}
				}).start();
			} else {
				new AlertDialog.Builder(this)
						.setMessage("啊哦~~您好像没有安装微信哦~~")
						.setPositiveButton("安装",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Uri uri = Uri
												.parse("https://cdn2.down.apk.gfan.com/asdf/Pfiles/2012/11/3/67340_057b88df-4760-429c-bffe-b9a62bc5623b.apk");
										Intent it = new Intent(
												Intent.ACTION_VIEW, uri);
										startActivity(it);
									}
								})
						.setNegativeButton(R.string.update_cancle,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}
			break;
		case R.id.fav_btn_weibo:
			// Unlike the WX branches, there is no install check here. The panel is hidden only
			// when the handler gets code 113.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String html = excuteURL(url);
					Message msg = new Message();
					msg.what = 113;
					msg.obj = collect(html,
							"<meta name=\"description\" content=\"(.*?)\" />");
					handler.sendMessage(msg);
				}
			}).start();

			break;

		case R.id.fav_btn_cancel_share:
			rl_share.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	/**
	 * Created while the activity is built, so it runs on the main thread. Codes: 1 stores the
	 * loaded URL, 111 and 112 send to WX, 113 opens ShareActivity with the description as its
	 * title.
	 */
	Handler handler = new Handler() {
		public void handleMessage(final android.os.Message msg) {
			if (msg.what == 1) {
				url = (String) msg.obj;
			} else if (msg.what == 111) {
				weixinsend((String) msg.obj, SendMessageToWX.Req.WXSceneTimeline);
			} else if (msg.what == 112) {
				weixinsend((String) msg.obj, SendMessageToWX.Req.WXSceneSession);
			} else if (msg.what == 113) {
				rl_share.setVisibility(View.GONE);
				Intent toShare = new Intent(ImageToWebUrl.this,
						ShareActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("MerchantName", title_name);
				bundle.putString("shareTitle", (String) msg.obj);
				
				bundle.putString("shareImageUrl", shareImageUrl);
				bundle.putString("bigImgeUrl", bigImgUrl);
				bundle.putString("DisountUrl", url);
				bundle.putString("localImage", imgUrl);
				

				toShare.putExtras(bundle);
				startActivity(toShare);
			}
		};

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode and resultCode are not checked. Any returning activity shows the panel when
		// UserID is positive, and a failure toast otherwise.
		if (Constants.UserID > 0) {
			rl_share.setAnimation(shareAnim);
			rl_share.setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(ImageToWebUrl.this, "登陆失败！", Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void shared() {
		// Login is asked for only when both UserID and ICCID are zero. Either being nonzero opens
		// the panel at once.
		if (Constants.UserID == 0 && Constants.ICCID == 0) {
			startActivityForResult(new Intent().setClass(ImageToWebUrl.this,
					LoginActivity.class).putExtra("isshow", 0), 1);

		} else {
			rl_share.setAnimation(shareAnim);
			rl_share.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Crops the status bar off the window's drawing cache. For example, a 1080×1920 screen with
	 * frame.top 60 gives a 1080×1860 bitmap starting at y=60.
	 */
	private Bitmap takeScreenShot(Activity activity) {
		// View是你需要截图的View
		View view = activity.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap cache = view.getDrawingCache();

		// 获取状态栏高度
		Rect frame = new Rect();
		activity.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		Log.i("TAG", "" + statusBarHeight);

		// 获取屏幕长和高
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		int height = activity.getWindowManager().getDefaultDisplay()
				.getHeight();
		// 去掉状态栏
		Bitmap screenShot = Bitmap.createBitmap(cache, 0, statusBarHeight, width, height
				- statusBarHeight);
		view.destroyDrawingCache();
		return screenShot;
	}

	/**
	 * Reads the whole response as UTF-8 and joins lines without separators, so a meta tag split
	 * over several lines still becomes one searchable line. Returns null on a malformed URL or any
	 * I/O error.
	 */
	public String excuteURL(String str) {
		URL url = null;
		BufferedReader in = null;
		try {
			url = new URL(str);
			try {
				URLConnection ucon = url.openConnection();
				ucon.connect();
				in = new BufferedReader(new InputStreamReader(
						ucon.getInputStream(), "utf-8"));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				System.out.println(sb);
				return sb.toString();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes the reader on both success and failure. An error while closing is ignored
				// so the result is still returned.
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns group 1 of the first match, or "" when data is null or nothing matches. For example,
	 * <meta name="description" content="Half price" /> gives "Half price". The share regex needs
	 * exactly that attribute order and the " />" ending.
	 */
	public String collect(String data, String regex) {
		Pattern p = null;
		Matcher m = null;
		String value = "";
		if (data == null) {
			return value;
		}
		p = Pattern.compile(regex);
		m = p.matcher(data);
		if (m.find()) {
			value = m.group(1);
		}
		return value;

	}

	public void weixinsend(String share, int scene) {
		WXWebpageObject webpage = new WXWebpageObject();
		// Links to the last finished URL, which may differ from the one the activity was started
		// with.
		webpage.webpageUrl = url;
		final WXMediaMessage message = new WXMediaMessage(
				webpage);
		if (scene == SendMessageToWX.Req.WXSceneTimeline) {
			// For the timeline, the description is added under the title. Title "Shop" and share
			// "Deal" give "Shop\nDeal". Sessions use the title alone.
			message.title = title_name + "\n" + share;
		} else {
			message.title = title_name;
		}

		message.description = share;

		// Falls back to the bundled drawable as the thumbnail when no bitmap has been set.
		if (bitmap != null) {
			message.setThumbImage(bitmap);
		} else {
			message.setThumbImage(BitmapFactory.decodeResource(
					getResources(), R.drawable.reocmmond_mark));
		}
		this.req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction identifier.
		this.req.transaction = String.valueOf(System.currentTimeMillis());
		this.req.message = message;
		this.req.scene = scene;
		this.api.sendReq(this.req);
	}

	/**
	 * Registered under the name "local_obj". Page script can call showSource with HTML, which is
	 * only logged.
	 */
	final class InJavaScriptLocalObj {
		public void showSource(String html) {
			Log.v("ddd", "titlehaha1:" + html);
		}
	}

}
