/*
 * Drives the shop and product screens against the test backend: nearby shop lists and their
 * paging, the shop map, shop and product detail, the shop location map with its stops and position
 * correction, adding shops and products, the distance and stop helpers in Commons, and failure
 * paths. Tests first seed extra shops or products into server.data() and set static Constants
 * (position, CellInfo, Extras, UserID, MapType) that screens read when they are created. They then
 * build a screen and wait with pumpUntil for what its worker delivers. Screens pass a chosen row
 * on through Constants.CellInfo and Constants.Extras, and next() returns the started intent so the
 * test can check it or build the following screen from it.
 */
package com.nordetix.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqlDal;
import com.nordetix.androidapp.db.SqliteCreate;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShopsProductsTest extends AppTestBase {

	/** The databases MainActivity makes at start. */
	@Before
	public void makeDatabases() {
		// getWritableDatabase creates the file at version 1 through the helper when it is missing;
		// closing it right away leaves the screens to open their own handles.
		new SqliteCreate(RuntimeEnvironment.getApplication(), "myTickets.db", null, 1).getWritableDatabase().close();
		Commons.copyDatabase(RuntimeEnvironment.getApplication());
	}

	/** Adds n shops of a type, each 100 m further north of (22.2950, 114.1686) than the last. */
	private void addShops(int n, String type) throws Exception {
		// Each new id is 5000 plus the array length at that moment, so ids rise by one per added
		// shop.
		JSONArray shops = server.data().getJSONArray("shops");
		for (int i = 0; i < n; i++) {
			// Shop i lies 0.0009 degrees of latitude north per step; at about 111195 m per degree
			// that is 100 m, so shop 0 shows as 100m in the list.
			shops.put(new JSONObject().put("ShopID", String.valueOf(5000 + shops.length())).put("ShopName", "店" + type + "-" + i)
					.put("Address", "地址" + i).put("Latitude", String.valueOf(22.2950 + 0.0009 * (i + 1)))
					.put("Longitude", "114.1686").put("TypeID", type).put("AreaID", "62").put("SmallImageUrl", ""));
		}
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Returns the intent rather than a built screen, after checking that one was started and that
	 * it names the expected class.
	 */
	private static Intent next(Activity a, Class<?> expected) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	private static HashMap<String, Object> shop(String id) {
		// Asks GetShopInfo for the shop with this id in the custom scene and returns the first
		// row; get(0) throws if the server returns none.
		return Commons.getDiscountInfo("GetShopInfo", "SCENE_CUSTOM", id, "", "", 0, 1).get(0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void scrollToEnd(ListView lv) {
		// Selecting the last position scrolls the list, and the wait lets layout bring that
		// position into view.
		lv.setSelection(lv.getCount() - 1);
		pumpUntil(() -> lv.getLastVisiblePosition() == lv.getCount() - 1, 3000);
		// The scroll listener is a private field, so it is read by reflection and given
		// SCROLL_STATE_IDLE, the state the list's load-more check runs on.
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(lv, "mOnScrollListener");
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Taps a marker of the map's first itemized overlay, as a finger does. */
	private static void tapMarker(MapView map, int index) {
		ItemizedOverlay<?> overlay = (ItemizedOverlay<?>) map.getOverlays().get(0);
		Point p = map.getProjection().toPixels(overlay.getItem(index).getPoint(), null);
		// at the middle of the marker (all markers are 32 px high), which stands on its point
		tap(map, p.x, p.y - 16);
	}

	private static void clickDialog(int which) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// which is a DialogInterface button constant such as BUTTON_POSITIVE.
		d.getButton(which).performClick();
	}

	private static ArrayList<String> cache(String id) {
		// Cached rows are keyed by the shop id plus a suffix such as "shop", "shop_discount" or
		// "shop_product".
		return SqlDal.getInstance().getDisAndShopInfo(id);
	}

	@Test
	public void nearbyListsShopsOfTheCategoryNearestFirstAndPages() throws Exception {
		addShops(22, "2");
		Constants.Lantitude = 22.2950;
		Constants.Longtitude = 114.1686;
		IndexActivity index = start(IndexActivity.class, new Intent());
		index.findViewById(R.id.food).performClick();
		Intent intent = next(index, ShopListActivity.class);
		assertEquals("附近-美食", intent.getStringExtra("title"));
		// 22.2950 appears as 22.295 because a double's text form drops the trailing zero.
		assertEquals("2", Constants.Extras.get("areaID"));
		assertEquals("22.295,114.1686", Constants.Extras.get("params"));

		ShopListActivity list = start(ShopListActivity.class, intent);
		ListView lv = list.findViewById(R.id.discount_lv);
		// 21 rows are a page of 20 shops plus the footer row.
		assertTrue(pumpUntil(() -> lv.getAdapter().getCount() == 21, 10000));
		HashMap<?, ?> first = (HashMap<?, ?>) lv.getItemAtPosition(0);
		assertEquals("店2-0", first.get("ShopName"));
		for (int i = 0; i < 20; i++) {
			// Only the 20 shop rows are checked; position 20 is the footer.
			assertEquals("2", ((HashMap<?, ?>) lv.getItemAtPosition(i)).get("TypeID"));
		}
		assertEquals("100m", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.rec_tv_distance)).getText().toString());
		scrollToEnd(lv);
		// the page comes to the list through the looper: until then the list keeps the count it was told
		awaitMessage(list, 10000, 1);
		assertEquals(lv.getCount(), lv.getAdapter().getCount());
		// 22 added shops and 翠华餐厅 of that category: the second page holds the last three
		assertTrue(pumpUntil(() -> lv.getAdapter().getCount() == 24, 10000));
		// The added shops lie 100 m to 2.2 km north and come first, nearest first, so the seeded
		// shop sorts to position 22.
		assertEquals("翠华餐厅（旺角店）", ((HashMap<?, ?>) lv.getItemAtPosition(22)).get("ShopName"));

		list.findViewById(R.id.discount_title_text).performClick();
		View menu = latestPopup();
		// Choosing hotels from the title menu retitles the screen and fetches that category in
		// place of the food list.
		menu.findViewById(R.id.slp_jiudian).performClick();
		assertEquals("附近-酒店", text(list, R.id.discount_title_text));
		assertTrue(pumpUntil(() -> lv.getAdapter().getCount() == 2, 10000));
		assertEquals("半岛酒店", ((HashMap<?, ?>) lv.getItemAtPosition(0)).get("ShopName"));

		pumpUntil(() -> lv.getChildCount() > 0, 2000);
		// a finger's tap on the footer opens nothing
		View footer = lv.getChildAt(lv.getChildCount() - 1);
		// A real touch at x 10 on the footer's vertical middle goes through the list's own click
		// handling, and nothing opens.
		tap(lv, 10, footer.getTop() + footer.getHeight() / 2f);
		pumpUntil(() -> false, 500);
		assertNull(shadowOf(list).getNextStartedActivity());
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		next(list, ShopDetailActivity.class);
		// Row 0 of the hotel list is shop 2980.
		assertEquals("2980", Constants.CellInfo.get("ShopID"));
	}

	@Test
	public void aCategoryPickedWhileAPageLoadsListsThatCategoryAlone() throws Exception {
		Commons.setJumpHashMap("2", "", "SCENE_LOCATION", "22.295,114.1686");
		ShopListActivity list;
		// the server answers the 美食 page only after 酒店 is picked
		synchronized (server.data()) {
			list = start(ShopListActivity.class, new Intent().putExtra("title", "附近-美食"));
			list.findViewById(R.id.discount_title_text).performClick();
			latestPopup().findViewById(R.id.slp_jiudian).performClick();
		}
		ListView lv = list.findViewById(R.id.discount_lv);
		// Only the hotel rows remain: the food page that answers late does not replace them.
		assertTrue(pumpUntil(() -> lv.getAdapter().getCount() == 2, 10000));
		assertEquals("半岛酒店", ((HashMap<?, ?>) lv.getItemAtPosition(0)).get("ShopName"));
	}

	@Test
	public void mapShowsTheListedShopsTenAPageAndAMarkerOpensItsShop() throws Exception {
		addShops(13, "1");
		Constants.Lantitude = 22.2950;
		Constants.Longtitude = 114.1686;
		Commons.setJumpHashMap("1", "", "SCENE_LOCATION", "22.295,114.1686");
		ShopListActivity list = start(ShopListActivity.class, new Intent().putExtra("title", "附近-购物"));
		ListView lv = list.findViewById(R.id.discount_lv);
		// 16 rows are the category's 15 shops plus the footer.
		assertTrue(pumpUntil(() -> lv.getAdapter().getCount() == 16, 10000));
		list.findViewById(R.id.discount_location).performClick();
		ActivityController<ShopListMapActivity> c = Robolectric.buildActivity(ShopListMapActivity.class,
				next(list, ShopListMapActivity.class)).setup();
		ShopListMapActivity map = c.get();
		MapView mv = map.findViewById(R.id.sm_mapview);
		// The first overlay holds the markers of the current page, ten shops per page.
		ItemizedOverlay<?> page = (ItemizedOverlay<?>) mv.getOverlays().get(0);
		assertEquals(10, page.size());
		// nearby: the device's position stays on the map with the shops
		assertTrue(mv.getOverlays().contains(ReflectionHelpers.getField(map, "myLocationOverlay")));

		map.findViewById(R.id.sm_add_num).performClick();
		assertEquals("第11-20家", text(map, R.id.sm_num_text));
		// The second page holds the remaining 5 of the 15 shops.
		assertEquals(5, ((ItemizedOverlay<?>) mv.getOverlays().get(0)).size());
		map.findViewById(R.id.sm_reduce_num).performClick();
		assertEquals("第1-10家", text(map, R.id.sm_num_text));
		// On the first page the button for the previous page is hidden.
		assertEquals(View.GONE, map.findViewById(R.id.sm_reduce_num).getVisibility());
		assertEquals(10, ((ItemizedOverlay<?>) mv.getOverlays().get(0)).size());

		// tapMarker turns a map point into pixels, which needs the map laid out with a width.
		pumpUntil(() -> mv.getWidth() > 0, 2000);
		tapMarker(mv, 9);
		// Marker 9 of the first page is the tenth shop in AllShopList.
		HashMap<String, Object> tenth = Constants.AllShopList.get(9);
		View pop = map.findViewById(R.id.popView);
		assertEquals(tenth.get("ShopName"), text(map, R.id.shopName));
		pop.performClick();
		next(map, ShopDetailActivity.class);
		// The very same map object from AllShopList, not a copy, becomes CellInfo for the detail
		// screen.
		assertSame(tenth, Constants.CellInfo);

		// shops the map fetches past the list's are the map's alone, and leaving stops the location
		map.findViewById(R.id.sm_add_num).performClick();
		map.findViewById(R.id.sm_add_num).performClick();
		// Pages past the list's shops are fetched into AllShopList, while the equal counts show
		// the list's adapter was left unchanged.
		assertTrue(pumpUntil(() -> Constants.AllShopList.size() > 15, 10000));
		assertEquals(lv.getCount(), lv.getAdapter().getCount());
		c.pause().stop().destroy();
		// After destroy the screen's location client reports that it is no longer started.
		assertFalse(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(map, "mLocClient"), "started"));
	}

	@Test
	public void mapSkipsShopsWithoutCoordinatesAndStaysOnItsLastPage() throws Exception {
		addShops(12, "1");
		JSONArray shops = server.data().getJSONArray("shops");
		StringBuilder ids = new StringBuilder();
		// Collects the ids of the 12 new shops, each followed by a comma, as the custom scene's
		// parameter.
		for (int i = shops.length() - 12; i < shops.length(); i++) {
			ids.append(shops.getJSONObject(i).getString("ShopID")).append(",");
		}
		// Index length-10 is the third new shop (店1-2) and length-7 the sixth (店1-5).
		shops.getJSONObject(shops.length() - 10).put("Latitude", "");
		shops.getJSONObject(shops.length() - 7).remove("Longitude");
		ShopListActivity.scene = "SCENE_CUSTOM";
		ShopListActivity.params = ids.toString();
		Constants.MapType = 2;
		// With MapType 2 and AllShopList preloaded, the map shows these shops without a list
		// screen in front of it.
		Constants.AllShopList = Commons.getDiscountInfo("GetShopInfo", "SCENE_CUSTOM", ids.toString(), "", "", 0, 20);
		ShopListMapActivity map = start(ShopListMapActivity.class, new Intent().putExtra("title", "相关店铺"));
		MapView mv = map.findViewById(R.id.sm_mapview);
		// 店1-2 has no latitude and 店1-5 no longitude: the other eight have their markers
		assertEquals(8, ((ItemizedOverlay<?>) mv.getOverlays().get(0)).size());
		pumpUntil(() -> mv.getWidth() > 0, 2000);
		// Markers skip 店1-2 and 店1-5, so marker 7 is shop index 9, that is 店1-9 (indexes 0, 1, 3,
		// 4, 6, 7, 8, 9).
		tapMarker(mv, 7);
		assertEquals("店1-9", text(map, R.id.shopName));

		// the server has no thirteenth shop: the map stays on the second page
		map.findViewById(R.id.sm_add_num).performClick();
		map.findViewById(R.id.sm_add_num).performClick();
		assertTrue(pumpUntil(() -> "木有找到更多店铺哦~".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals("第11-20家", text(map, R.id.sm_num_text));
	}

	@Test
	public void shopDetailShowsItsDiscountsAndProductsJoinsMyShopsOnceAndUploadsAPhoto() throws Exception {
		Constants.CellInfo = shop("2975");
		ShopDetailActivity sd = start(ShopDetailActivity.class, new Intent());
		assertTrue(pumpUntil(() -> sd.findViewById(R.id.sd_about_one).getVisibility() == View.VISIBLE
				&& sd.findViewById(R.id.sd_about_two).getVisibility() == View.VISIBLE, 10000));
		// The title counts all 4 related discounts, while the list below shows 2 of them.
		assertEquals("4条相关优惠", text(sd, R.id.sd_about_one_title));
		assertEquals(2, ((ListView) sd.findViewById(R.id.sd_about_discount)).getAdapter().getCount());
		assertEquals("3个相关产品", text(sd, R.id.sd_about_two_title));
		assertEquals(3, ((android.widget.Gallery) sd.findViewById(R.id.sd_discount_gallery)).getAdapter().getCount());

		sd.findViewById(R.id.sd_about_discount_more).performClick();
		next(sd, DiscountListActivity.class);
		assertEquals("SCENE_SHOP", Constants.Extras.get("scene"));
		assertEquals("2975", Constants.Extras.get("params"));
		sd.findViewById(R.id.sd_gallery_right_img).performClick();
		assertEquals("相关商品", next(sd, ProductListActivity.class).getStringExtra("title"));
		sd.findViewById(R.id.sd_rl_phone).performClick();
		// The phone row starts an intent whose data is a tel: URI built from the shop's number.
		assertEquals(Uri.parse("tel:21188668"), shadowOf(sd).getNextStartedActivity().getData());
		sd.findViewById(R.id.sd_rl_location).performClick();
		next(sd, ShopLocation.class);

		// a related discount opened and left: 入驻 and the location still take this shop
		ListView related = sd.findViewById(R.id.sd_about_discount);
		// The related discount replaces CellInfo with its own row, so the later taps show whether
		// the screen kept its shop.
		related.performItemClick(related.getChildAt(0), 0, 0);
		next(sd, DiscountDetailActivity.class);
		// 入驻: a guest goes to login first; a user saves the shop once
		sd.findViewById(R.id.sd_shop).performClick();
		// Without a user id, joining first starts login.
		next(sd, LoginActivity.class);
		Constants.UserID = 7;
		sd.findViewById(R.id.sd_shop).performClick();
		assertEquals(sd.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		// Joining sets the unseen counter to 1 and caches the shop, its 2 discounts and its 3
		// products.
		assertEquals("1", text(sd, R.id.sd_btn_notlookNum));
		assertEquals("海港城", new JSONObject(cache("2975shop").get(0)).getString("ShopName"));
		assertEquals(2, cache("2975shop_discount").size());
		assertEquals(3, cache("2975shop_product").size());
		String cmd = sd.getSharedPreferences("VERSION_TWO_FOUR_FOUR_SETING", Context.MODE_PRIVATE).getString("shopCmd", "");
		// The pending command is ADD, the shop id and a yyyy-MM-dd HH:mm:ss stamp, ending in a
		// semicolon.
		assertTrue(cmd, cmd.matches("ADD,2975,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d;"));
		sd.findViewById(R.id.sd_shop).performClick();
		// A second tap finds the shop already joined, and the counter and pending command are left
		// as they were.
		assertEquals(sd.getString(R.string.already_inputshop), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Constants.notLookShopNum);
		assertEquals(cmd, sd.getSharedPreferences("VERSION_TWO_FOUR_FOUR_SETING", Context.MODE_PRIVATE).getString("shopCmd", ""));
		sd.findViewById(R.id.sd_rl_location).performClick();
		next(sd, ShopLocation.class);
		// The location screen receives this shop again, not the discount opened earlier.
		assertEquals("2975", Constants.CellInfo.get("ShopID"));

		// a new photo: the head image opens the chooser; album, crop, then 上传
		sd.findViewById(R.id.sd_head_img).performClick();
		// Tapping the head image opens the panel for choosing a photo.
		assertEquals(View.VISIBLE, sd.findViewById(R.id.sd_rl_choicephoto).getVisibility());
		sd.findViewById(R.id.sd_btn_choice_local).performClick();
		Intent pick = shadowOf(sd).getNextStartedActivity();
		// The picked image's URI is passed on to a crop request.
		shadowOf(sd).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = shadowOf(sd).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result brings the bitmap in the "data" extra, and a dialog then asks whether to
		// upload it.
		shadowOf(sd).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(pumpUntil(() -> "上传图片成功！".equals(ShadowToast.getTextOfLatestToast()), 10000));
		JSONObject image = server.data().getJSONArray("shopImages").getJSONObject(0);
		assertEquals("2975", image.getString("ShopID"));
		// The server receives the shop id with the image as base64 text.
		assertTrue(image.getString("ShopImage").startsWith("/9j/"));
	}

	/** A recreated (turned) detail screen keeps its shop. */
	@Test
	public void shopDetailKeepsItsShopWhenRecreated() {
		Constants.CellInfo = shop("2975");
		// recreate destroys and rebuilds the activity, as on rotation.
		ActivityController<ShopDetailActivity> c = Robolectric.buildActivity(ShopDetailActivity.class, new Intent()).setup();
		c.recreate();
		assertEquals("海港城", text(c.get(), R.id.sd_head_name));
	}

	@Test
	public void shopLocationShowsNearbyStopsLeadsToTicketsAndSubmitsACorrection() throws Exception {
		Constants.CellInfo = shop("2975");
		ShopLocation sl = start(ShopLocation.class, new Intent());
		MapView mv = sl.findViewById(R.id.mylocation_mapview);
		// the five stops in view nearest first, then the shop; the border crossings lie outside
		assertTrue(pumpUntil(() -> ((ItemizedOverlay<?>) mv.getOverlays().get(0)).size() == 6, 10000));
		tapMarker(mv, 0);
		assertEquals("尖沙咀（站）", text(sl, R.id.shopName));
		sl.findViewById(R.id.popBtn).performClick();
		// The stop marker's button starts BusActivity with type 2 and sets the stop's name
		// (without the station suffix) and its site id, 6.
		assertEquals(2, next(sl, BusActivity.class).getIntExtra("type", 0));
		assertEquals("尖沙咀", Constants.ChoiceSiteName);
		assertEquals("6", Constants.SiteID);

		tapMarker(mv, 5);
		assertEquals("海港城", text(sl, R.id.shopName));
		// Correction mode starts, and the current-location button writes the picked point as
		// "lat,lng" into the address view.
		sl.findViewById(R.id.m_error).performClick();
		sl.findViewById(R.id.iv_current_location).performClick();
		assertTrue(pumpUntil(() -> !text(sl, R.id.tv_current_location).equals("尖沙咀广东道3-27号"), 5000));
		String[] picked = text(sl, R.id.tv_current_location).split(",");
		sl.findViewById(R.id.mylocation_right).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(pumpUntil(() -> "已提交审核".equals(ShadowToast.getTextOfLatestToast()), 10000));
		JSONObject fix = server.data().getJSONArray("shopLocations").getJSONObject(0);
		assertEquals("2975", fix.getString("ShopID"));
		// The server stores the picked point to within 1e-6 degrees.
		assertEquals(Double.parseDouble(picked[0]), fix.getDouble("Latitude"), 1e-6);
		assertEquals(Double.parseDouble(picked[1]), fix.getDouble("Longitude"), 1e-6);

		// a shop without a position: the screen says so and closes
		Constants.CellInfo.remove("Latitude");
		// Without a latitude the screen finishes while being created and shows the bad-address
		// toast.
		assertTrue(start(ShopLocation.class, new Intent()).isFinishing());
		assertEquals("店铺地址信息有误", ShadowToast.getTextOfLatestToast());
	}

	/** Starts the product list once its worker has sent the first page, which the list is told of on the main thread. */
	private static ProductListActivity startProducts() {
		ActivityController<ProductListActivity> c = Robolectric.buildActivity(ProductListActivity.class,
				new Intent().putExtra("title", "相关商品")).create();
		// Waits for message 1 or 3 from the worker before the list is shown.
		awaitMessage(c.get(), 10000, 1, 3);
		ListView lv = c.get().findViewById(R.id.pl_lv);
		assertEquals(lv.getCount(), lv.getAdapter().getCount());
		// postCreate runs between start and resume, as for a real launch.
		return c.start().postCreate(null).resume().visible().get();
	}

	@Test
	public void productListAndDetailShowTheirDiscountsAndShops() throws Exception {
		// The two links attach shops 2978 and 2979 to product 14620, bringing its related shops to
		// 3.
		server.data().getJSONArray("links").put(new JSONObject().put("ShopID", "2978").put("ProductID", "14620"))
				.put(new JSONObject().put("ShopID", "2979").put("ProductID", "14620"));
		Commons.setJumpHashMap("", "", "SCENE_SHOP", "2975");
		ProductListActivity pl = startProducts();
		ListView lv = pl.findViewById(R.id.pl_lv);
		// 4 rows are the 3 products of shop 2975 plus the footer.
		assertTrue(pumpUntil(() -> lv.getAdapter().getCount() == 4, 10000));
		assertEquals("相关商品", text(pl, R.id.pl_title_text));
		pumpUntil(() -> lv.getChildCount() > 0, 2000);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		next(pl, ProductDetailActivity.class);
		assertEquals("手机保护壳", Constants.CellInfo.get("ProductName"));

		ActivityController<ProductDetailActivity> pdc = Robolectric.buildActivity(ProductDetailActivity.class, new Intent()).setup();
		ProductDetailActivity pd = pdc.get();
		assertTrue(pumpUntil(() -> pd.findViewById(R.id.fv_about_one).getVisibility() == View.VISIBLE
				&& pd.findViewById(R.id.fv_about_two).getVisibility() == View.VISIBLE, 10000));
		assertEquals("多款颜色可选。", text(pd, R.id.fd_description));
		assertEquals("2条相关优惠", text(pd, R.id.fv_about_one_title));
		// Both related discounts fit, so the button for more is hidden.
		assertEquals(View.GONE, pd.findViewById(R.id.pd_about_discount_more).getVisibility());
		assertEquals("3家相关店铺", text(pd, R.id.fv_about_two_title));
		ListView shops = pd.findViewById(R.id.pd_about_shop);
		// Two of the three related shops are listed, and the button opens the full list.
		assertEquals(2, shops.getAdapter().getCount());
		pd.findViewById(R.id.pd_about_shop_more).performClick();
		assertEquals("相关店铺", next(pd, ShopListActivity.class).getStringExtra("title"));
		assertEquals("SCENE_PRODUCT", Constants.Extras.get("scene"));
		// Position 1 is shop 2978.
		shops.performItemClick(shops.getChildAt(1), 1, 1);
		next(pd, ShopDetailActivity.class);
		assertEquals("2978", Constants.CellInfo.get("ShopID"));
		ListView discounts = pd.findViewById(R.id.pd_about_discount);
		discounts.performItemClick(discounts.getChildAt(0), 0, 0);
		next(pd, DiscountDetailActivity.class);
		// turned after that, the screen comes back with its own product
		pdc.recreate();
		assertEquals("手机保护壳", text(pdc.get(), R.id.fd_head_name));
	}

	@Test
	public void productListLoadsANextPageOnceAndThenHidesTheFooterSpinner() throws Exception {
		// The custom scene lists 22 ids: 14620, then 7000 through 70020.
		String ids = "14620";
		for (int i = 0; i < 21; i++) {
			server.data().getJSONArray("products").put(new JSONObject().put("ProductID", "700" + i).put("ProductName", "蛋卷" + i));
			ids += ",700" + i;
		}
		Commons.setJumpHashMap("", "", "SCENE_CUSTOM", ids);
		ProductListActivity pl = startProducts();
		ListView lv = pl.findViewById(R.id.pl_lv);
		// 21 rows are a page of 20 plus the footer.
		assertTrue(pumpUntil(() -> lv.getAdapter().getCount() == 21, 10000));
		// the list stops at its footer twice before the second page is in
		scrollToEnd(lv);
		((AbsListView.OnScrollListener) ReflectionHelpers.getField(lv, "mOnScrollListener"))
				.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 23 rows are all 22 products plus the footer, and 蛋卷20 lands at position 21.
		assertTrue(pumpUntil(() -> lv.getAdapter().getCount() == 23, 10000));
		assertEquals("蛋卷20", ((HashMap<?, ?>) lv.getItemAtPosition(21)).get("ProductName"));
		// With no further page, the footer's spinner is hidden.
		assertEquals(View.GONE, pl.findViewById(R.id.discount_list_foot_pb).getVisibility());
	}

	@Test
	public void addingAShopNeedsNameCategoryAndAddressAndTheNearbyListThenHasItUnderItsCategory() throws Exception {
		Constants.Lantitude = 22.30;
		Constants.Longtitude = 114.17;
		// The count before lets the test show that refused submits add no shop.
		int before = server.data().getJSONArray("shops").length();
		AddShopActivity as = start(AddShopActivity.class, new Intent());
		View submit = as.findViewById(R.id.addmerchant_right);
		submit.performClick();
		// The checks run in order: name, then category, then address, each in its own dialog.
		assertEquals("店铺名木有填哦~", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((TextView) as.findViewById(R.id.addmerchant_name_edit)).setText("新店");
		submit.performClick();
		assertEquals("木有选类别呢~", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		as.findViewById(R.id.addmerchant_category).performClick();
		// Item 1 of the category dialog is food.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("美食", text(as, R.id.addmerchant_category_edit));
		submit.performClick();
		assertEquals("必须填地址哦~", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		pumpUntil(() -> false, 300);
		assertFalse(as.isFinishing());
		assertEquals(before, server.data().getJSONArray("shops").length());

		((TextView) as.findViewById(R.id.addmerchant_location_edit)).setText("新地址1号");
		// a touch outside closes the day popup, and one tap on the row opens it again
		View weekRow = as.findViewById(R.id.rl_addmerchant_time_week);
		weekRow.performClick();
		PopupWindow outside = latestPopupWindow();
		// An ACTION_OUTSIDE event on the popup's root view closes it.
		outside.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertFalse(outside.isShowing());
		weekRow.performClick();
		assertTrue(latestPopupWindow().isShowing());
		View week = latestPopup();
		week.findViewById(R.id.rl_one).performClick();
		week.findViewById(R.id.rl_six).performClick();
		week.findViewById(R.id.week_sure).performClick();
		// The two taps leave the five days shown here.
		assertEquals("星期二,星期三,星期四,星期五,星期六", text(as, R.id.addmerchant_time_week));
		submit.performClick();
		assertTrue(pumpUntil(() -> as.isFinishing(), 10000));
		assertEquals("添加成功啦", ShadowToast.getTextOfLatestToast());
		JSONObject added = server.data().getJSONArray("shops").getJSONObject(before);
		assertEquals("新店", added.getString("ShopName"));
		// Default hours of 8:00-24:00 follow the chosen days in OpeningTime.
		assertEquals("星期二,星期三,星期四,星期五,星期六 8:00-24:00", added.getString("OpeningTime"));
		// The new shop takes the device position, 22.30, which is stored as 22.3.
		assertEquals("22.3", added.getString("Latitude"));
		// The address is read back through GetShopInfo using the id the server gave the shop.
		assertEquals("新地址1号", shop(added.getString("ShopID")).get("Address"));

		// the nearby list has it under 美食 and not under 酒店
		IndexActivity index = start(IndexActivity.class, new Intent());
		index.findViewById(R.id.food).performClick();
		ShopListActivity list = start(ShopListActivity.class, next(index, ShopListActivity.class));
		ListView lv = list.findViewById(R.id.discount_lv);
		// The food list shows the new shop.
		assertTrue(pumpUntil(() -> lists(lv, "新店"), 10000));
		list.findViewById(R.id.discount_title_text).performClick();
		latestPopup().findViewById(R.id.slp_jiudian).performClick();
		assertTrue(pumpUntil(() -> lists(lv, "半岛酒店"), 10000));
		// The hotel list leaves it out.
		assertFalse(lists(lv, "新店"));
	}

	private static boolean lists(ListView lv, String shopName) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object row = lv.getItemAtPosition(i);
			// Footer rows are not HashMaps and are skipped.
			if (row instanceof HashMap && shopName.equals(((HashMap<?, ?>) row).get("ShopName"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void addingAProductNeedsANameAndIsKeptForReview() throws Exception {
		AddProductActivity ap = start(AddProductActivity.class, new Intent());
		ap.findViewById(R.id.addshop_right).performClick();
		// Without a name the screen refuses with a toast and sends nothing.
		assertEquals("名称是必填哦~", ShadowToast.getTextOfLatestToast());
		assertFalse(server.data().has("productReviews"));

		// the camera closed without a photo crops nothing
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ap.findViewById(R.id.addshop_picture_text).performClick();
		ap.findViewById(R.id.ai_btn_choice_camera).performClick();
		shadowOf(ap).receiveResult(shadowOf(ap).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		// No crop request follows the cancelled camera result.
		assertNull(shadowOf(ap).getNextStartedActivity());

		ap.findViewById(R.id.addshop_picture_text).performClick();
		ap.findViewById(R.id.ai_btn_choice_local).performClick();
		shadowOf(ap).receiveResult(shadowOf(ap).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/2")));
		shadowOf(ap).receiveResult(shadowOf(ap).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
		((TextView) ap.findViewById(R.id.addshop_name_edit)).setText("蛋卷");
		((TextView) ap.findViewById(R.id.addshop_des_edit)).setText("牛油味");
		ap.findViewById(R.id.addshop_right).performClick();
		assertTrue(pumpUntil(() -> ap.isFinishing(), 10000));
		assertEquals("添加成功~，请等待审核。", ShadowToast.getTextOfLatestToast());
		JSONObject p = server.data().getJSONArray("productReviews").getJSONObject(0);
		assertEquals("蛋卷", p.getString("ProductName"));
		assertEquals("牛油味", p.getString("ProductDetail"));
		assertTrue(p.getString("ProductImage").startsWith("/9j/"));
		// The product was given id 14625.
		assertEquals("14625", p.getString("ProductID"));
	}

	/** Distances shown in the list and the stop span the location screen asks for. */
	@Test
	public void distancesAndNearStopsFollowThePointAndSpan() {
		// One degree of latitude is 111195 m, within 1 m, the arc length on a sphere of radius
		// 6371 km.
		assertEquals(111195, Commons.GetDistance(22, 114, 23, 114), 1);
		Constants.Lantitude = 22.2950;
		Constants.Longtitude = 114.1686;
		// A missing coordinate gives empty text.
		assertEquals("", Commons.getDistance(null, "114.1686"));
		// 0.009 degrees north is about 1000.8 m, which shows as 1.0km.
		assertEquals("1.0km", Commons.getDistance("22.3040", "114.1686"));

		// After the point come the east-west span and north-south span in metres, then a cap on
		// the count: with a cap of 2, the two nearest stops are returned.
		ArrayList<HashMap<String, Object>> two = Commons.getNearSites("22.2950", "114.1686", "5000", "5000", "2");
		assertEquals(2, two.size());
		assertEquals("尖沙咀", two.get(0).get("name"));
		assertEquals("九龙佐敦", two.get(1).get("name"));
		// 旺角 lies 2.7 km north: a span of 2 km north and south leaves it out
		assertEquals(4, Commons.getNearSites("22.2950", "114.1686", "5000", "2000", "10").size());
		// 300 m east and west leave only 旺角 (80 m east); 佐敦 lies 310 m east, 金钟 350 m west
		ArrayList<HashMap<String, Object>> narrow = Commons.getNearSites("22.2950", "114.1686", "300", "5000", "10");
		assertEquals(1, narrow.size());
		assertEquals("旺角", narrow.get(0).get("name"));
	}

	/** Error paths: a shop the server does not know, and a server that does not answer. */
	@Test
	public void refusedOrUnansweredRequestsSayTheyFailed() throws Exception {
		// shop() builds its map from a fresh request, so changing its ShopID to an id the server
		// lacks affects only this map.
		HashMap<String, Object> unknown = shop("2975");
		unknown.put("ShopID", "999");
		Constants.CellInfo = unknown;
		ShopLocation sl = start(ShopLocation.class, new Intent());
		MapView mv = sl.findViewById(R.id.mylocation_mapview);
		assertTrue(pumpUntil(() -> ((ItemizedOverlay<?>) mv.getOverlays().get(0)).size() == 6, 10000));
		tapMarker(mv, 5);
		sl.findViewById(R.id.m_error).performClick();
		sl.findViewById(R.id.iv_current_location).performClick();
		pumpUntil(() -> !text(sl, R.id.tv_current_location).equals("尖沙咀广东道3-27号"), 5000);
		sl.findViewById(R.id.mylocation_right).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(pumpUntil(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(server.data().has("shopLocations"));
		// Uploading a photo for the unknown shop returns result "1".
		assertEquals("1", Commons.updateShopImage(Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888), "999").get("result"));

		server.stop();
		// With the server stopped, adding a product fails and the screen stays open.
		AddProductActivity ap = start(AddProductActivity.class, new Intent());
		((TextView) ap.findViewById(R.id.addshop_name_edit)).setText("蛋卷");
		ap.findViewById(R.id.addshop_right).performClick();
		assertTrue(pumpUntil(() -> "添加失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(ap.isFinishing());
		AddShopActivity as = start(AddShopActivity.class, new Intent());
		((TextView) as.findViewById(R.id.addmerchant_name_edit)).setText("新店");
		as.findViewById(R.id.addmerchant_category).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((TextView) as.findViewById(R.id.addmerchant_location_edit)).setText("新地址");
		as.findViewById(R.id.addmerchant_right).performClick();
		// Adding a shop also fails, yet this screen finishes, showing the failure toast.
		assertTrue(pumpUntil(() -> as.isFinishing(), 10000));
		assertEquals("添加失败", ShadowToast.getTextOfLatestToast());
	}

	/** A shop removed from my shops and joined again keeps one cached row per discount and product. */
	@Test
	public void joiningAgainAfterRemovalKeepsOneCachedRowPerItem() {
		Constants.UserID = 7;
		Constants.CellInfo = shop("2975");
		ShopDetailActivity sd = start(ShopDetailActivity.class, new Intent());
		assertTrue(pumpUntil(() -> sd.findViewById(R.id.sd_about_two).getVisibility() == View.VISIBLE, 10000));
		sd.findViewById(R.id.sd_shop).performClick();
		// Removing the shop from my shops lets the next tap join it again.
		SqlDal.getInstance().deleteMyShop("2975");
		sd.findViewById(R.id.sd_shop).performClick();
		assertEquals(sd.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		// The counts stay at 3 and 2: joining again does not double the cached rows.
		assertEquals(3, cache("2975shop_product").size());
		assertEquals(2, cache("2975shop_discount").size());
	}
}
