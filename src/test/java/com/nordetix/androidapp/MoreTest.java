/*
 * Drives the More tab's screens under Robolectric against the backend held in the `server` field:
 * sharing the app, app exchange, feedback, about, other apps, a web page's share panel, and the
 * upload of recorded behaviour rows. Each test builds a screen, clicks one of its views, then uses
 * next() to take the intent that click started and build the screen it names, so one test can
 * follow a path across several activities. The tests set static state that the app reads:
 * Constants fields, WXAPIFactory.lastReq and system properties read by the WeChat stub.
 * clearSwitches resets the stub switch and the captured request after each test.
 */
package com.nordetix.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqliteOperation;
import com.nordetix.server.BackendServer;
import com.nordetix.service.UploadDataService;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreTest extends AppTestBase {

	/**
	 * Runs after every test, so an installed-WeChat switch or a captured share request cannot
	 * reach the next test's assertions.
	 */
	@After
	public void clearSwitches() {
		System.clearProperty("stub.wechat.installed");
		WXAPIFactory.lastReq = null;
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, so its views and click
	 * listeners are ready when it returns.
	 */
	private static MoreActivity more() {
		return Robolectric.buildActivity(MoreActivity.class).setup().get();
	}

	/** Builds the activity that the screen started last, checking its class. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent it returns, so a second call for the same
		// click yields null. The intent is handed to buildActivity so the new screen sees the
		// extras the click put in it.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	/**
	 * Reads the URL that the WebView shadow recorded for the last loadUrl call, so no page has to
	 * load over the network.
	 */
	private static String loadedUrl(Activity a, int webViewId) {
		return shadowOf((WebView) a.findViewById(webViewId)).getLastLoadedUrl();
	}

	@Test
	public void shareTheAppThroughWeChatOrOfferItsInstall() {
		// The WeChat stub reads this property to decide whether WeChat counts as installed;
		// clearSwitches removes it again.
		System.setProperty("stub.wechat.installed", "true");
		MoreActivity more = more();
		more.findViewById(R.id.share_to_friends).performClick();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertEquals("http://share.example:88/download.html", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("推荐一个香港优惠应用哦", req.message.title);
		// The thumbnail travels as encoded bytes, so decoding them is the way to check its size of
		// 150 by 150 pixels.
		Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
		assertEquals(150, thumb.getWidth());
		assertEquals(150, thumb.getHeight());

		System.setProperty("stub.wechat.installed", "false");
		// Cleared first so that the assertNull below proves the second click sent nothing, rather
		// than seeing the earlier request.
		WXAPIFactory.lastReq = null;
		more.findViewById(R.id.share_to_friends).performClick();
		assertNull(WXAPIFactory.lastReq);
		assertEquals("啊哦~~您好像没有安装微信哦~~",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void appExchangeOpensTheBackendsPageOrShowsTheErrorDescription() throws Exception {
		MoreActivity more = more();
		more.findViewById(R.id.app_exchange).performClick();
		ShadowActivity sm = shadowOf(more);
		// The action URL comes from the backend off the main thread, so the test waits up to 10 s
		// for the resulting activity start before reading it.
		assertTrue(pumpUntil(() -> sm.peekNextStartedActivity() != null, 10000));
		// The expected URL is read from the server's own data (the first appDicts entry) rather
		// than written out, so the check follows whatever the backend holds.
		String url = server.data().getJSONArray("appDicts").getJSONObject(0).getString("dict_value");
		ExchangeActivity exchange = next(more, ExchangeActivity.class);
		assertEquals(url, loadedUrl(exchange, R.id.webView));

		// With an empty appDicts list the lookup finds no value, and the screen shows a toast
		// naming the missing key instead of opening a page.
		server.data().put("appDicts", new JSONArray());
		more.findViewById(R.id.app_exchange).performClick();
		assertTrue(pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertEquals("暂未开放：find_app_action_url", ShadowToast.getTextOfLatestToast());
		// next() already took the first intent, so null here means the second click started no
		// activity at all.
		assertNull(sm.getNextStartedActivity());
	}

	@Test
	public void feedbackIsSentAndClearedButNotWithoutMessageOrEmail() throws Exception {
		MoreActivity more = more();
		more.findViewById(R.id.feed_back).performClick();
		FeedbackActivity fb = next(more, FeedbackActivity.class);
		EditText mess = fb.findViewById(R.id.txt_feedback_mess);
		EditText email = fb.findViewById(R.id.txt_feedback_email);

		// refused on the screen: nothing reaches the server
		email.setText("amy@example.com");
		// The email is set but the message is empty, so the message check is the one that fires.
		fb.findViewById(R.id.btn_feedback_submit).performClick();
		assertEquals("总得说点什么吧~", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		mess.setText("希望多些餐厅优惠");
		// An email of a single space is refused like an empty one.
		email.setText(" ");
		fb.findViewById(R.id.btn_feedback_submit).performClick();
		assertEquals("需要填邮箱哦~", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The condition never holds, so the whole 500 ms pass and any stray request has time to
		// reach the server before it is checked.
		pumpUntil(() -> false, 500);
		assertFalse(server.data().has("feedbacks"));

		email.setText("amy@example.com");
		fb.findViewById(R.id.btn_feedback_submit).performClick();
		// A successful send empties both fields; the server keeps the pair under its Email and
		// Message keys.
		assertTrue(pumpUntil(() -> "谢谢你宝贵的意见啦~".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals("", mess.getText().toString());
		assertEquals("", email.getText().toString());
		JSONObject kept = server.data().getJSONArray("feedbacks").getJSONObject(0);
		assertEquals("amy@example.com", kept.getString("Email"));
		assertEquals("希望多些餐厅优惠", kept.getString("Message"));
	}

	@Test
	public void aboutShowsVersionLinksAndTheNewVersionWhenKnown() {
		MoreActivity more = more();
		// While no new version is known, the marker beside the about row stays hidden.
		assertEquals(View.GONE, more.findViewById(R.id.about_nordetix_new).getVisibility());
		more.findViewById(R.id.about_nordetix).performClick();
		AboutUHBActivity about = next(more, AboutUHBActivity.class);
		assertEquals("当前版本：V2.4.4", ((TextView) about.findViewById(R.id.textView1)).getText().toString());
		assertEquals("http://weibo.com/sample_shop", link(about, R.id.txtQQWeiBo));
		assertEquals("http://t.qq.com/sample_shop_hk", link(about, R.id.txtSinaWeiBo));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// MoreActivity reads these fields when it is built, so a fresh screen is made after
		// setting them; the first screen keeps its hidden marker.
		Constants.IsHaveNewVersion = true;
		Constants.NewVersionMsg = "1.新增应用兑换";
		more = more();
		assertEquals(View.VISIBLE, more.findViewById(R.id.about_nordetix_new).getVisibility());
		more.findViewById(R.id.about_nordetix).performClick();
		next(more, AboutUHBActivity.class);
		// With a new version known, building the about screen raises a dialog whose text is
		// NewVersionMsg.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("1.新增应用兑换", shadowOf(dialog).getMessage().toString());
	}

	/**
	 * Returns the target of the first URLSpan in the view's text; it throws if the text is not
	 * Spanned or holds no link.
	 */
	private static String link(Activity a, int id) {
		Spanned text = (Spanned) ((TextView) a.findViewById(id)).getText();
		return text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
	}

	@Test
	public void otherAppsAndABannersWebTargetLoadTheirPages() throws Exception {
		MoreActivity more = more();
		more.findViewById(R.id.other_app).performClick();
		assertEquals("http://apps.example:8100/?appver=1", loadedUrl(next(more, OtherAppActivity.class), R.id.oa_webview));

		// The banners are the ItemInfo of the first home entry; the loop overwrites web on each
		// match, so the last TAR_WEB banner is the one used.
		JSONArray banners = server.data().getJSONArray("home").getJSONObject(0).getJSONArray("ItemInfo");
		JSONObject web = null;
		for (int i = 0; i < banners.length(); i++) {
			if ("TAR_WEB".equals(banners.getJSONObject(i).getString("Target"))) {
				web = banners.getJSONObject(i);
			}
		}
		// A plain Activity is the caller of jumpPageByTarget, so the intent it starts can be read
		// from its shadow like any other.
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		Commons.jumpPageByTarget(home, web.getString("Target"), web.getString("CustomParams"));
		ImageToWebUrl page = next(home, ImageToWebUrl.class);
		// For a TAR_WEB target the banner's CustomParams is the address that the web screen loads.
		assertEquals(web.getString("CustomParams"), loadedUrl(page, R.id.pay_wv));
	}

	@Test
	public void webPageSharePanelAsksForLoginFirst() throws Exception {
		String url = "http://share.example:88/activity.html";
		// The page address reaches ImageToWebUrl through the "url" extra.
		ImageToWebUrl page = Robolectric.buildActivity(ImageToWebUrl.class,
				new Intent(RuntimeEnvironment.getApplication(), ImageToWebUrl.class).putExtra("url", url)).setup().get();
		View panel = page.findViewById(R.id.fav_rl_share);
		page.findViewById(R.id.shared_btn).performClick();
		// A guest's tap on share starts LoginActivity for a result and leaves the panel hidden.
		ShadowActivity.IntentForResult login = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(View.GONE, panel.getVisibility());
		// A cancelled login result shows the failure toast and keeps the panel closed.
		shadowOf(page).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertEquals("登陆失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, panel.getVisibility());

		// Once a user id is set, the share button opens the panel directly and starts no login.
		Constants.UserID = 8;
		page.findViewById(R.id.shared_btn).performClick();
		assertNull(shadowOf(page).getNextStartedActivityForResult());
		assertEquals(View.VISIBLE, panel.getVisibility());

		// a friend share carries the page and its description
		System.setProperty("stub.wechat.installed", "true");
		page.findViewById(R.id.fav_btn_weixin1).performClick();
		// The share request is sent after background work, so the test waits until the stub has
		// captured it.
		assertTrue(pumpUntil(() -> WXAPIFactory.lastReq != null, 10000));
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		// Scene 0 is the WeChat SDK's chat-session scene.
		assertEquals(0, req.scene);
		assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		// The description is taken from the server's second webPages entry.
		assertEquals(server.data().getJSONArray("webPages").getJSONObject(1).getString("Description"),
				req.message.description);
	}

	@Test
	public void behaviourRowsAreUploadedAndClearedWhenTheServiceRuns() throws Exception {
		// The stored user id 7 is what later appears as both UserID and userid in every uploaded
		// row.
		RuntimeEnvironment.getApplication().getSharedPreferences("VERSION_TWO_FOUR_FOUR_SETING", 0).edit()
				.putInt("key_user", 7).commit();
		// started, not laid out: the window's first layout pass alone takes many seconds here
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		ViewGroup tabs = main.findViewById(R.id.main_contents);
		// The tabs fill in only after startup work, so the test waits for the first child before
		// recording any behaviour.
		assertTrue(pumpUntil(() -> tabs.getChildCount() > 0, 20000));
		Robolectric.buildActivity(MybagActivity.class).setup();
		// This one call stores one behaviour row and one location row, as the counts below show.
		Commons.setBehavesToList(main, "3", "16724", "22.3,114.1", 2);

		// the server is away: the rows stay for the next run
		server.stop();
		runService(main);
		pumpUntil(() -> false, 1500);
		// After a failed upload both tables still hold their single row.
		assertEquals(1, SqliteOperation.getInstance().getStaticalBehaviesFromDB().size());
		assertEquals(1, SqliteOperation.getInstance().getStaticalMyLocationFromDB().size());

		// The restarted server listens on a new port, so http.proxyPort is updated to send the
		// app's requests there.
		server = BackendServer.start();
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		runService(main);
		assertTrue(pumpUntil(() -> SqliteOperation.getInstance().getStaticalBehaviesFromDB().isEmpty()
				&& SqliteOperation.getInstance().getStaticalMyLocationFromDB().isEmpty(), 10000));
		JSONArray sent = server.data().getJSONArray("behaves");
		// The two uploaded rows come from one stored behaviour and one stored location; a row of
		// Type "1" carries sitem 5 and the other carries 3.
		assertEquals(2, sent.length());
		for (int i = 0; i < 2; i++) {
			JSONObject row = sent.getJSONObject(i);
			assertEquals("7", row.getString("UserID"));
			assertEquals("7", row.getString("userid"));
			assertEquals("1".equals(row.getString("Type")) ? "5" : "3", row.getString("sitem"));
		}
	}

	/** Leaves the app as the user does (back on the main screen) and runs the service that started. */
	private static void runService(MainActivity main) {
		// The back key on the main screen is what starts UploadDataService; the next lines read
		// that start from the application's shadow.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UploadDataService.class.getName(), service.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and start id 1, running onStartCommand once, as for a
		// first start.
		Robolectric.buildService(UploadDataService.class, service).create().startCommand(0, 1);
	}
}
