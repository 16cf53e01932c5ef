/*
 * Drives the bag and my-shops screens through Robolectric against the test server that AppTestBase
 * starts, checking offline listing from the local database, deletion by long press and by checked
 * rows, and the two-way sync of both lists at login. Each test builds the local database first,
 * then fills the server's per-user JSON with serverBag or serverShops, or stores items locally
 * through the detail screens with putInBag or joinShop. Network state is switched through the
 * shadow ConnectivityManager and put back after each test. Queued commands are read back from the
 * "discountCmd" and "shopCmd" preferences. Screens advance through pumpUntil, which lets the app's
 * worker threads finish before each step of the main looper.
 */
package com.nordetix.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqlDal;
import com.nordetix.androidapp.db.SqliteCreate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The bag, my shops and their sync with the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class BagTest extends AppTestBase {
	/**
	 * The active network as it was at setup; offline tests set it to null, and online() puts this
	 * one back so the next test starts connected.
	 */
	private NetworkInfo network;

	@Before
	public void setUpApp() {
		// Opening a writable database through the helper creates myTickets.db before
		// Commons.copyDatabase runs.
		new SqliteCreate(app(), "myTickets.db", null, 1).getWritableDatabase().close();
		Commons.copyDatabase(app());
		network = cm().getActiveNetworkInfo();
		// Clears the static handler so one left by an earlier test's MineActivity is not reused;
		// recordProgress later wraps whatever MineActivity puts here.
		MineActivity.SyncHandler = null;
	}

	@After
	public void online() {
		// Runs after every test, including those that failed while offline.
		shadowOf(cm()).setActiveNetworkInfo(network);
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void bagListsSavedDiscountsOfflineAndARowOpensItsCachedDetail() throws Exception {
		// 1001 is the user whose server data the serverBag and serverShops helpers fill.
		Constants.UserID = 1001;
		putInBag("16724");
		// With no active network the bag has to come from the local database.
		shadowOf(cm()).setActiveNetworkInfo(null);
		MybagActivity bag = Robolectric.buildActivity(MybagActivity.class).setup().get();
		ListView lv = bag.findViewById(R.id.mybag_lv);
		assertTrue(pumpUntil(() -> lv.getChildCount() == 1, 5000));
		assertEquals("海港城", text(lv.getChildAt(0), R.id.rec_list_business_name));
		assertEquals("全场货品八折", text(lv.getChildAt(0), R.id.rec_list_fav_name));
		// The expected date goes through the app's own timestampToDate, so it follows that
		// method's format.
		assertEquals("有效期至：" + Commons.timestampToDate("1893470400"), text(lv.getChildAt(0), R.id.rec_list_fav_endtime));

		// Robolectric records the started intent instead of launching it, so the detail screen is
		// built by hand from that intent.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent intent = shadowOf(bag).getNextStartedActivity();
		assertEquals(MyBagDiscount.class.getName(), intent.getComponent().getClassName());
		MyBagDiscount detail = Robolectric.buildActivity(MyBagDiscount.class, intent).setup().get();
		// The exchange code expected for discount 16724 saved under user 1001.
		assertEquals("兑换码：016724-001001", text(detail.getWindow().getDecorView(), R.id.dd_detail_exchange_code));
		ListView shops = detail.findViewById(R.id.dd_about_discount);
		// Waits for both the one cached shop in the adapter and the related-products section to
		// show.
		assertTrue(pumpUntil(() -> shops.getAdapter() != null && shops.getAdapter().getCount() == 1
				&& detail.findViewById(R.id.dd_about_one).getVisibility() == View.VISIBLE, 5000));
		assertEquals("海港城", text(shops.getAdapter().getView(0, null, shops), R.id.rec_list_business_name));
		assertEquals("2个相关产品", text(detail.getWindow().getDecorView(), R.id.dd_about_one_title));
		// every related product is cached, not only the first
		AdapterView<?> gallery = detail.findViewById(R.id.dd_product_gallery);
		// Two gallery entries match the count in the section title checked just above.
		assertTrue(pumpUntil(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 2, 5000));

		// the products' arrow needs the network, then opens their list with its title
		detail.findViewById(R.id.dd_gallery_right_img).performClick();
		// Still offline, the arrow only shows the no-network toast; the network is restored before
		// the second click.
		assertEquals("糟糕，好像木有网络~", ShadowToast.getTextOfLatestToast());
		shadowOf(cm()).setActiveNetworkInfo(network);
		detail.findViewById(R.id.dd_gallery_right_img).performClick();
		Intent products = shadowOf(detail).getNextStartedActivity();
		assertEquals(ProductListActivity.class.getName(), products.getComponent().getClassName());
		assertEquals("相关商品", products.getStringExtra("title"));
		// The product list gets its query through the static Constants.Extras map, which
		// AppTestBase empties before each test.
		assertEquals("16724", Constants.Extras.get("params"));

		// deleted while the server cannot be reached: the command waits, with the discount's exchange code
		System.setProperty("http.proxyPort", "1");
		// The proxy now points at port 1, so the delete's request cannot reach the server and the
		// command is queued; its last field is a time, so only the start is matched.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(pumpUntil(() -> prefs().getString("discountCmd", "").contains("DEL,16724,016724-001001,"), 5000));
	}

	@Test
	public void bagDeletesALongPressedRowAndTheCheckedRowsOnTheServerToo() throws Exception {
		Constants.UserID = 1001;
		// Three server entries, each an id followed by its date; the list is expected newest
		// first, so 16724 is row 0.
		serverBag("16724", "2024-01-03 10:00:00", "16723", "2024-01-02 10:00:00", "13584", "2024-01-01 10:00:00");
		// Runs the discount sync directly, so the local bag holds the server's three discounts
		// before the screen opens.
		Commons.createDiscountCloudParams(app());
		MybagActivity bag = Robolectric.buildActivity(MybagActivity.class).setup().get();
		ListView lv = bag.findViewById(R.id.mybag_lv);
		assertTrue(pumpUntil(() -> lv.getChildCount() == 3, 5000));
		assertEquals("海港城", text(lv.getChildAt(0), R.id.rec_list_business_name));

		// nothing checked says so
		bag.findViewById(R.id.mybag_btn_editor).performClick();
		// Pressed again with nothing checked, the editor button shows a toast and leaves edit
		// mode, which is why the next click enters it afresh.
		bag.findViewById(R.id.mybag_btn_editor).performClick();
		assertEquals("你木有选择要删除的优惠啦~", ShadowToast.getTextOfLatestToast());

		// in edit mode: check the last row, then delete the first by a long press (which it consumes)
		bag.findViewById(R.id.mybag_btn_editor).performClick();
		// In edit mode an item click checks the row instead of opening its detail.
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		// A true return means the long press is consumed, so no item click follows it.
		assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0));
		confirmLatestDialog();
		// Waits for message 1 without running the looper, so the next check sees the list before
		// any frame.
		awaitMessage(bag, 5000, 1);
		// If the adapter's data changed without the ListView being told, the counts would differ
		// here.
		assertEquals(lv.getAdapter().getCount(), lv.getCount());
		assertTrue(pumpUntil(() -> lv.getChildCount() == 2 && serverBag().length() == 2, 5000));
		assertTrue(SqlDal.getInstance().GetBagByID("16724").isEmpty());
		// The discount's cached detail, kept under its id plus "discount", goes with the row.
		assertTrue(SqlDal.getInstance().getDisAndShopInfo("16724discount").isEmpty());
		assertFalse(((CheckBox) lv.getChildAt(0).findViewById(R.id.rli_cb)).isChecked());
		// The check moved with its row: 13584 was third and is now second, while the new first row
		// 16723 is unchecked.
		assertTrue(((CheckBox) lv.getChildAt(1).findViewById(R.id.rli_cb)).isChecked());

		// the checked row is the one deleted
		bag.findViewById(R.id.mybag_btn_editor).performClick();
		// With a row checked, the editor button asks for confirmation before deleting.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除选中的优惠吗?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(pumpUntil(() -> lv.getChildCount() == 1 && serverBag().length() == 1
				&& "".equals(prefs().getString("discountCmd", null)), 5000));
		assertEquals("莎莎", text(lv.getChildAt(0), R.id.rec_list_business_name));
		assertEquals("16723", serverBag().getJSONObject(0).getString("DiscountID"));
		assertTrue(SqlDal.getInstance().GetBagByID("13584").isEmpty());
	}

	@Test
	public void myShopsListJoinedShopsOfflineAndARowOpensTheCachedShop() throws Exception {
		Constants.UserID = 1001;
		// The shop is joined while online, so its discounts and products are cached before going
		// offline.
		joinShop("2975");
		shadowOf(cm()).setActiveNetworkInfo(null);
		MyShopActivity shops = Robolectric.buildActivity(MyShopActivity.class).setup().get();
		ListView lv = shops.findViewById(R.id.myshop_lv);
		assertTrue(pumpUntil(() -> lv.getChildCount() == 1, 5000));
		assertEquals("海港城", text(lv.getChildAt(0), R.id.rec_list_business_name));
		assertEquals("尖沙咀广东道3-27号", text(lv.getChildAt(0), R.id.res_location_text));
		// The counts come from the cached shop, since no network is active.
		assertEquals("4个优惠", text(lv.getChildAt(0), R.id.rec_number_info1));
		assertEquals("3个商品", text(lv.getChildAt(0), R.id.rec_number_info2));

		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent intent = shadowOf(shops).getNextStartedActivity();
		assertEquals(MyShopDetailActivity.class.getName(), intent.getComponent().getClassName());
		MyShopDetailActivity detail = Robolectric.buildActivity(MyShopDetailActivity.class, intent).setup().get();
		View root = detail.getWindow().getDecorView();
		assertEquals("海港城", text(root, R.id.sd_head_name));
		assertEquals("10:00-22:00", text(root, R.id.sd_head_time_text));
		assertEquals("21188668", text(root, R.id.sd_phone_tv_text));
		// the local number is dialled as stored
		root.findViewById(R.id.sd_rl_phone).performClick();
		// The stored number is dialled without any prefix being added.
		assertEquals("tel:21188668", shadowOf(detail).getNextStartedActivity().getDataString());
		ListView discounts = detail.findViewById(R.id.sd_about_discount);
		assertTrue(pumpUntil(() -> discounts.getAdapter() != null && discounts.getAdapter().getCount() == 2
				&& detail.findViewById(R.id.sd_about_two).getVisibility() == View.VISIBLE, 5000));
		assertEquals("4条相关优惠", text(root, R.id.sd_about_one_title));
		assertEquals(3, ((android.widget.Gallery) detail.findViewById(R.id.sd_discount_gallery)).getAdapter().getCount());
	}

	@Test
	public void myShopsDeleteALongPressedShopAndTheCheckedOnesOnTheServerToo() throws Exception {
		Constants.UserID = 1001;
		// The same three-entry arrangement as the bag test, for shops under the "myShops" key.
		serverShops("2975", "2024-01-03 10:00:00", "2978", "2024-01-02 10:00:00", "2979", "2024-01-01 10:00:00");
		Commons.createShopCloudParams(app());
		MyShopActivity shops = Robolectric.buildActivity(MyShopActivity.class).setup().get();
		ListView lv = shops.findViewById(R.id.myshop_lv);
		assertTrue(pumpUntil(() -> lv.getChildCount() == 3, 5000));

		shops.findViewById(R.id.ms_btn_editor).performClick();
		shops.findViewById(R.id.ms_btn_editor).performClick();
		assertEquals("你木有选择要删除的店铺啦~", ShadowToast.getTextOfLatestToast());

		shops.findViewById(R.id.ms_btn_editor).performClick();
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0));
		confirmLatestDialog();
		// Message 1 again marks the worker's change to the list, now on the shops screen.
		awaitMessage(shops, 5000, 1);
		assertEquals(lv.getAdapter().getCount(), lv.getCount());
		assertTrue(pumpUntil(() -> lv.getChildCount() == 2 && serverShops().length() == 2, 5000));
		assertTrue(SqlDal.getInstance().GetShopByID("2975").isEmpty());
		assertTrue(SqlDal.getInstance().getDisAndShopInfo("2975shop").isEmpty());
		assertTrue(((CheckBox) lv.getChildAt(1).findViewById(R.id.rli_cb)).isChecked());

		shops.findViewById(R.id.ms_btn_editor).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除选中的店铺吗?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(pumpUntil(() -> lv.getChildCount() == 1 && serverShops().length() == 1
				&& "".equals(prefs().getString("shopCmd", null)), 5000));
		assertEquals("莎莎（铜锣湾店）", text(lv.getChildAt(0), R.id.rec_list_business_name));
		// ids reads "ShopID" when an entry has no "DiscountID", so one helper serves both lists.
		assertEquals("[2978]", ids(serverShops()));
	}

	@Test
	public void loginSyncsBagAndShopsBothWaysAndTheMineTabShowsProgressThenCounts() throws Exception {
		// The server starts with two discounts and two shops for user 1001, as if added on another
		// device.
		serverBag("16723", "2024-01-02 10:00:00", "13584", "2024-01-01 10:00:00");
		serverShops("2978", "2024-01-02 10:00:00", "2979", "2024-01-01 10:00:00");
		Constants.UserID = 1001;
		putInBag("16724");
		// A queued delete of 13584 with an empty exchange-code field and the current time from
		// getCurTime.
		Commons.createDiscountOrder(app(), "DEL,13584,," + Commons.getCurTime() + ";");
		joinShop("2975");
		Commons.createShopOrder(app(), "DEL,2979," + Commons.getCurTime() + ";");
		// Back to logged out, so MineActivity offers login; logging in has to sync what was stored
		// under 1001.
		Constants.UserID = 0;

		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		// Called after MineActivity's setup, so the handler it put in the static field is the one
		// forwarded to.
		List<String> progress = recordProgress();
		mine.findViewById(R.id.mine_login).performClick();
		Intent toLogin = shadowOf(mine).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.txtRegPhoneNbr)).setText("xiaoming@example.com");
		((EditText) login.findViewById(R.id.txtRegPasswd)).setText("123456");
		login.findViewById(R.id.btnLoginCommit).performClick();
		// Both cloud flags set after login means both syncs ran; the longer timeout covers login
		// plus two syncs.
		assertTrue(pumpUntil(() -> login.isFinishing() && Constants.isDiscountCloudNow && Constants.isShopCloudNow, 10000));
		// Robolectric does not route a finished activity's result back by itself, so it is
		// delivered to the 我 tab directly.
		shadowOf(mine).receiveResult(toLogin, Activity.RESULT_CANCELED, null);
		assertTrue(pumpUntil(() -> "(2条)".equals(text(mine.getWindow().getDecorView(), R.id.mine_tv_bag_number))
				&& "(2家)".equals(text(mine.getWindow().getDecorView(), R.id.mine_tv_shop_number)), 5000));

		// the other device's 16723 and 2978 came down, this device's 16724 and 2975 went up, its deleted 13584 and
		// 2979 are gone
		assertEquals("[16723, 16724]", ids(serverBag()));
		// The second server entry is the uploaded 16724, carrying its exchange code.
		assertEquals("016724-001001", serverBag().getJSONObject(1).getString("ExchangeCode"));
		ArrayList<HashMap<String, Object>> local = SqlDal.getInstance().GetDiscountList("1001");
		assertEquals(2, local.size());
		assertEquals("护肤品买一送一", Commons.getMap(SqlDal.getInstance().getDisAndShopInfo("16723discount").get(0))
				.get("DiscountName"));
		assertEquals("", prefs().getString("discountCmd", null));
		// 2978 stays first and the joined 2975 is appended after it.
		assertEquals("[2978, 2975]", ids(serverShops()));
		assertEquals(2, SqlDal.getInstance().GetMyShopList("1001").size());
		assertEquals("莎莎（铜锣湾店）", Commons.getMap(SqlDal.getInstance().getDisAndShopInfo("2978shop").get(0)).get("ShopName"));
		assertEquals("", prefs().getString("shopCmd", null));
		// Each sync reports 0, 1 and 2 of 2 with its flag still false, the bag before the shops.
		assertEquals(Arrays.asList("bag 0/2 false", "bag 1/2 false", "bag 2/2 false", "shop 0/2 false", "shop 1/2 false",
				"shop 2/2 false"), progress);
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void syncAppliesTheCommandsInOrderAndKeepsTheQueueWhenRefused() throws Exception {
		SharedPreferences prefs = prefs();
		Constants.UserID = 1001;
		// A local discount the server does not have, with an empty exchange code.
		SqlDal.getInstance().InsertFavourite(13869, "");
		Commons.createDiscountOrder(app(), "ADD,16724,C1,2024-01-01 10:00:00;ADD,16724,C2,2024-01-02 10:00:00;"
				+ "DEL,13870,,2024-01-03 10:00:00;ADD,77777,,2024-01-04 10:00:00;");
		// The sync runs on the test thread here, so its results can be checked without pumping.
		Commons.createDiscountCloudParams(app());
		// a second ADD keeps the first, a DEL of what is not there does nothing, an unknown discount is kept but not sent
		assertEquals("[16724, 77777]", ids(serverBag()));
		// The first ADD's code is kept; the second ADD of 16724 changed nothing.
		assertEquals("C1", serverBag().getJSONObject(0).getString("ExchangeCode"));
		// here: the server's set, with its code and date; 13869, which the server does not have, is gone
		ArrayList<HashMap<String, Object>> local = SqlDal.getInstance().GetDiscountList("1001");
		assertEquals(1, local.size());
		assertEquals("C1", local.get(0).get("ExchangeCode"));
		// The local row takes the server's code and date.
		assertEquals("2024-01-01 10:00:00", local.get(0).get("CreateDate"));
		// The entry under the id plus "discount_shop" has been filled for the synced discount.
		assertFalse(SqlDal.getInstance().getDisAndShopInfo("16724discount_shop").isEmpty());
		assertEquals("", prefs.getString("discountCmd", null));
		assertTrue(Constants.isDiscountCloudNow);

		// an unknown user is refused: nothing changes and the commands wait
		Constants.UserID = 5;
		// Queued under user 5, whom the server refuses.
		Commons.createDiscountOrder(app(), "DEL,16724,C1,2024-01-05 10:00:00;");
		Commons.createDiscountCloudParams(app());
		// The command string is still exactly as queued.
		assertEquals("DEL,16724,C1,2024-01-05 10:00:00;", prefs.getString("discountCmd", null));
		assertEquals(1, SqlDal.getInstance().GetDiscountList("1001").size());
		assertTrue(Constants.isDiscountCloudNow);
		// logged out: nothing is sent
		Constants.UserID = 0;
		// With UserID 0 nothing is sent and the queue stays.
		Commons.createDiscountCloudParams(app());
		assertEquals("DEL,16724,C1,2024-01-05 10:00:00;", prefs.getString("discountCmd", null));
		assertEquals("[16724, 77777]", ids(serverBag()));
	}

	// ---------------------------------------------------------------- helpers

	/** Puts a discount in the bag from its detail screen, once its shops and products are there. */
	private void putInBag(String id) {
		// The detail screen is built without an intent, so the discount reaches it through the
		// static Constants.CellInfo, taken from the first row getDiscountInfo returns for this id.
		Constants.CellInfo = Commons.getDiscountInfo("GetDiscountInfo", "SCENE_CUSTOM", id, "", "", 0, 1).get(0);
		DiscountDetailActivity dd = Robolectric.buildActivity(DiscountDetailActivity.class).setup().get();
		// The button is clicked only once both sections show, so the related shops and products
		// are cached with the discount.
		assertTrue(pumpUntil(() -> dd.findViewById(R.id.dd_about_one).getVisibility() == View.VISIBLE
				&& dd.findViewById(R.id.dd_about_two).getVisibility() == View.VISIBLE, 10000));
		dd.findViewById(R.id.dd_rb_bag).performClick();
	}

	/** Joins a shop to my shops from its detail screen (入驻), once its discounts and products are there. */
	private void joinShop(String id) {
		// The shop comes from the "GetShopInfo" query, in the same way as the discount above.
		Constants.CellInfo = Commons.getDiscountInfo("GetShopInfo", "SCENE_CUSTOM", id, "", "", 0, 1).get(0);
		ShopDetailActivity sd = Robolectric.buildActivity(ShopDetailActivity.class).setup().get();
		assertTrue(pumpUntil(() -> sd.findViewById(R.id.sd_about_one).getVisibility() == View.VISIBLE
				&& sd.findViewById(R.id.sd_about_two).getVisibility() == View.VISIBLE, 10000));
		sd.findViewById(R.id.sd_shop).performClick();
	}

	/** The server's shops of user 1001, set from id/date pairs. */
	private void serverShops(String... idsAndDates) throws Exception {
		// Arguments go in id/date pairs; an odd count throws at i + 1 on the last id.
		JSONArray shops = new JSONArray();
		for (int i = 0; i < idsAndDates.length; i += 2) {
			shops.put(new JSONObject().put("ShopID", idsAndDates[i]).put("CreateDate", idsAndDates[i + 1]));
		}
		// Replaces user 1001's whole list under "myShops"; getJSONObject throws if that key is
		// missing.
		server.data().getJSONObject("myShops").put("1001", shops);
	}

	private JSONArray serverShops() {
		// Reads under the data object's lock; optJSONArray returns null if user 1001 has no entry.
		synchronized (server.data()) {
			return server.data().optJSONObject("myShops").optJSONArray("1001");
		}
	}

	/** The server's bag of user 1001, set from id/date pairs. */
	private void serverBag(String... idsAndDates) throws Exception {
		JSONArray bag = new JSONArray();
		for (int i = 0; i < idsAndDates.length; i += 2) {
			// Entries seeded on the server have an empty exchange code.
			bag.put(new JSONObject().put("DiscountID", idsAndDates[i]).put("ExchangeCode", "")
					.put("CreateDate", idsAndDates[i + 1]));
		}
		server.data().getJSONObject("bags").put("1001", bag);
	}

	private JSONArray serverBag() {
		synchronized (server.data()) {
			return server.data().optJSONObject("bags").optJSONArray("1001");
		}
	}

	private static String ids(JSONArray entries) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < entries.length(); i++) {
			JSONObject e = entries.getJSONObject(i);
			// A discount entry gives its "DiscountID", a shop entry its "ShopID", and an entry
			// with neither gives "".
			ids.add(e.optString("DiscountID", e.optString("ShopID")));
		}
		// For example, entries 2978 then 2975 give "[2978, 2975]".
		return ids.toString();
	}

	/** Keeps what each sync message reports when it is sent, and hands it on to the 我 tab. */
	private static List<String> recordProgress() {
		// Keeps the handler MineActivity set, so messages still reach the tab.
		Handler mine = MineActivity.SyncHandler;
		List<String> progress = Collections.synchronizedList(new ArrayList<String>());
		// The send methods of Handler end in sendMessageAtTime, so this records each message when
		// sent, with the counters as they were then and not when handled later.
		MineActivity.SyncHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				// A posted Runnable's message has a callback and is skipped.
				if (msg.what == 1 && msg.getCallback() == null) {
					progress.add("bag " + MineActivity.BagCurrent + "/" + MineActivity.BagCount + " " + Constants.isDiscountCloudNow);
				} else if (msg.what == 2 && msg.getCallback() == null) {
					progress.add("shop " + MineActivity.ShopCurrent + "/" + MineActivity.ShopCount + " " + Constants.isShopCloudNow);
				}
				return super.sendMessageAtTime(msg, uptimeMillis);
			}

			@Override
			public void handleMessage(Message msg) {
				// Handles each message with the saved handler, so the 我 tab still updates its
				// counts.
				mine.handleMessage(msg);
			}
		};
		return progress;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ConnectivityManager cm() {
		return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE.
		return app().getSharedPreferences("VERSION_TWO_FOUR_FOUR_SETING", 0);
	}
}
