/*
 * Tests the search flow: SearchModelActivity with its saved history and live suggestions,
 * SearchActivity with its result pages and two footers, and Commons.getSearchResult called
 * directly. The keyword passes between screens through the static Constants.SearchKey, and the
 * history lives in the searchHistory preference, which the helpers read and write directly. Result
 * screens fetch on a worker thread and hand the rows to the main thread, so resultsScreen and
 * loaded wait for those messages and for the progress bar to go before any row is read. Rows are
 * counted on the wrapped adapter, because the list carries two footer views after them.
 */
package com.nordetix.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {

	/**
	 * Returns null when no history has ever been saved.
	 */
	private static String history() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("VERSION_TWO_FOUR_FOUR_SETING", Context.MODE_PRIVATE)
				.getString("searchHistory", null);
	}

	/**
	 * commit() writes at once, so a screen built right after reads the new value.
	 */
	private static void setHistory(String h) {
		RuntimeEnvironment.getApplication().getSharedPreferences("VERSION_TWO_FOUR_FOUR_SETING", Context.MODE_PRIVATE)
				.edit().putString("searchHistory", h).commit();
	}

	/** The text of a view of row i of a list (footers included). */
	private static String text(ListView lv, int i, int id) {
		// Asks the adapter for a fresh view of position i rather than a recycled one, so footer
		// positions can be read the same way as rows.
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
	}

	private static int rows(ListView lv) {
		// The list's adapter wraps the result rows together with the footers; the wrapped
		// adapter's count is the number of result rows alone.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	private static SearchActivity results(String key) {
		return resultsScreen(key).get();
	}

	/**
	 * The keyword is set before create because SearchActivity starts its fetch with
	 * Constants.SearchKey during creation.
	 */
	private static ActivityController<SearchActivity> resultsScreen(String key) {
		Constants.SearchKey = key;
		ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class).create();
		awaitMessage(screen.get(), 10000, 1, 2, 3);
		// the worker's rows reach the list on the main thread, where the list is told of them
		ListView lv = screen.get().findViewById(R.id.s_listview);
		// Equal counts show the list was told of the new rows on the main thread; a list whose
		// count lags its adapter fails at its next layout.
		assertEquals(lv.getCount(), lv.getAdapter().getCount());
		// The screen goes through start, resume and visible only after the first page has arrived.
		screen.start().resume().visible();
		loaded(screen.get());
		return screen;
	}

	/** Waits until the screen has shown what its worker thread fetched (the progress bar goes). */
	private static void loaded(SearchActivity sa) {
		awaitMessage(sa, 10000, 1, 2, 3);
		// The progress bar switching to GONE marks the end of a load.
		assertTrue(pumpUntil(() -> sa.findViewById(R.id.s_pb).getVisibility() == View.GONE, 10000));
	}

	/** The footer views under the rows: [0] load more / no result, [1] the other types. */
	private static View[] footers(ListView lv) {
		// With n result rows, adapter positions n and n+1 hold the two footers.
		int n = rows(lv);
		return new View[] { lv.getAdapter().getView(n, null, lv), lv.getAdapter().getView(n + 1, null, lv) };
	}

	@Test
	public void typingSuggestsAndChoosingSearchesAndRecordsHistory() {
		// Five saved entries plus the clear-history row make the six rows checked below.
		setHistory("包包,奶茶,面霜,手表,酒店");
		SearchModelActivity sma = Robolectric.buildActivity(SearchModelActivity.class).setup().get();
		ListView lv = sma.findViewById(R.id.sv_listview);
		assertEquals(6, lv.getAdapter().getCount());
		assertEquals("包包", text(lv, 0, R.id.sli_tv_result));
		assertEquals("清除历史记录", text(lv, 5, R.id.sli_tv_result));

		// typed quickly: each letter starts a fetch; the rows come in on the main thread, once
		((EditText) sma.findViewById(R.id.sv_et_search)).setText("手");
		((EditText) sma.findViewById(R.id.sv_et_search)).setText("手机");
		// Each setText starts a fetch; waiting once for message 1 and then for a count of 3 shows
		// a single set of rows lands.
		awaitMessage(sma, 10000, 1);
		assertEquals(lv.getCount(), lv.getAdapter().getCount());
		// Three rows: the typed text first with an empty count, then two suggestions, each with
		// its result count.
		assertTrue(pumpUntil(() -> lv.getAdapter().getCount() == 3, 10000));
		assertEquals("手机", text(lv, 0, R.id.sli_tv_result));
		assertEquals("", text(lv, 0, R.id.sli_tv_result_num));
		assertEquals("手机配件满300减50", text(lv, 1, R.id.sli_tv_result));
		assertEquals("1个搜索结果", text(lv, 1, R.id.sli_tv_result_num));
		assertEquals("手机保护壳", text(lv, 2, R.id.sli_tv_result));

		// Position 2 is the second suggestion; it becomes the search key, and the screen finishes
		// after starting SearchActivity.
		lv.performItemClick(null, 2, 2);
		Intent next = shadowOf(sma).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("手机保护壳", Constants.SearchKey);
		assertTrue(sma.isFinishing());
		// newest first, at most five: the oldest goes
		assertEquals("手机保护壳,包包,奶茶,面霜,手表", history());

		// a history row searches without changing the history; the last row clears it
		SearchModelActivity again = Robolectric.buildActivity(SearchModelActivity.class).setup().get();
		ListView hv = again.findViewById(R.id.sv_listview);
		// Position 1 is the first history entry, since the list has no typed row here.
		hv.performItemClick(null, 1, 1);
		assertEquals("包包", Constants.SearchKey);
		assertEquals("手机保护壳,包包,奶茶,面霜,手表", history());
		// Position 5 is the clear row: the saved history becomes the empty string and the list
		// empties.
		hv.performItemClick(null, 5, 5);
		assertEquals("", history());
		assertEquals(0, hv.getAdapter().getCount());
	}

	@Test
	public void typedTextWithSpacesIsSearchedWithoutThemAndCountsAddUpOverTypes() {
		SearchModelActivity sma = Robolectric.buildActivity(SearchModelActivity.class).setup().get();
		ListView lv = sma.findViewById(R.id.sv_listview);
		// With no history saved, the list starts empty.
		assertEquals(0, lv.getAdapter().getCount());
		((EditText) sma.findViewById(R.id.sv_et_search)).setText("海港");
		awaitMessage(sma, 10000, 1);
		// Two rows: the typed text and its one suggestion.
		assertTrue(pumpUntil(() -> lv.getAdapter().getCount() == 2, 10000));
		// the shop name 海港城 is found in 2 discounts (merchant, detail) and 1 shop
		assertEquals("海港城", text(lv, 1, R.id.sli_tv_result));
		// The count adds up every type: 2 discounts plus 1 shop give 3.
		assertEquals("3个搜索结果", text(lv, 1, R.id.sli_tv_result_num));

		((EditText) sma.findViewById(R.id.sv_et_search)).setText("真皮 手袋");
		awaitMessage(sma, 10000, 1);
		assertTrue(pumpUntil(() -> lv.getAdapter().getCount() == 1, 10000));
		// The search runs with the spaces removed, while the history keeps the text exactly as
		// typed.
		lv.performItemClick(null, 0, 0);
		assertEquals("真皮手袋", Constants.SearchKey);
		assertEquals("真皮 手袋", history());
	}

	@Test
	public void resultsPageFooterSwitchesTypesAndRowsOpenDetails() throws Exception {
		// With the seeded match, these 21 discounts make 22: a first page of 20, then 2 more on
		// load more.
		for (int i = 0; i < 21; i++) {
			server.data().getJSONArray("discounts").put(new JSONObject().put("DiscountID", "900" + i)
					.put("DiscountName", "手机特卖" + i).put("MerchantName", "数码店").put("ExpireDate", "1893470400")
					.put("SmallImageUrl", "http://images.example:9090/upload/discount/13870_s.jpg"));
		}
		ActivityController<SearchActivity> screen = resultsScreen("手机");
		SearchActivity sa = screen.get();
		ListView lv = sa.findViewById(R.id.s_listview);
		assertEquals(20, rows(lv));
		assertEquals("手机配件满300减50", text(lv, 0, R.id.rec_list_business_name));
		assertEquals(View.GONE, sa.findViewById(R.id.s_shop_location).getVisibility());
		View[] foot = footers(lv);
		assertEquals("您要找的不是优惠？", ((TextView) foot[1].findViewById(R.id.lf_search_result_des)).getText().toString());
		// For this keyword the other-types footer counts 1 product and 0 shops.
		assertEquals("1条结果", ((TextView) foot[1].findViewById(R.id.product_tv_result_num)).getText().toString());
		assertEquals("0条结果", ((TextView) foot[1].findViewById(R.id.shop_tv_result_num)).getText().toString());

		TextView more = foot[0].findViewById(R.id.sdm_add_more_text);
		assertEquals("加载更多", more.getText().toString());
		// The second page adds the last 2 discounts, and the button stays clickable because that
		// load brought rows.
		more.performClick();
		loaded(sa);
		assertEquals(22, rows(lv));
		assertTrue(more.isClickable());
		// A load that brings no rows changes the text and makes the button unclickable, and the 22
		// rows stay.
		more.performClick();
		loaded(sa);
		assertEquals("已经全部加载", more.getText().toString());
		assertFalse(more.isClickable());
		assertEquals(22, rows(lv));

		// a type without results says so and stays
		foot[1].findViewById(R.id.ib_right_type_search).performClick();
		assertEquals("没有搜到店铺哦~", ShadowToast.getTextOfLatestToast());
		assertEquals(22, rows(lv));
		// On the discount list the left button switches to products, and the page then holds the
		// single product.
		foot[1].findViewById(R.id.ib_left_type_search).performClick();
		loaded(sa);
		assertEquals(1, rows(lv));
		assertEquals("手机保护壳", text(lv, 0, R.id.rec_list_business_name));
		assertEquals("您要找的不是商品？", ((TextView) foot[1].findViewById(R.id.lf_search_result_des)).getText().toString());

		lv.performItemClick(null, 0, 0);
		Intent next = shadowOf(sa).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
		// Opening a row copies that row's map into Constants.CellInfo for the detail screen.
		assertEquals("14620", Constants.CellInfo.get("ProductID"));

		// back to discounts; a discount row opens its detail
		foot[1].findViewById(R.id.ib_left_type_search).performClick();
		loaded(sa);
		assertEquals(20, rows(lv));
		lv.performItemClick(null, 0, 0);
		assertEquals(DiscountDetailActivity.class.getName(),
				shadowOf(sa).getNextStartedActivity().getComponent().getClassName());
		assertEquals("13870", Constants.CellInfo.get("DiscountID"));
		// back from the detail: the rows stay as they are
		screen.pause().stop().restart().resume();
		assertEquals(View.GONE, sa.findViewById(R.id.s_pb).getVisibility());
		assertEquals(20, rows(lv));

		// the search box opens a new search
		sa.findViewById(R.id.s_et_search).performClick();
		assertEquals(SearchModelActivity.class.getName(),
				shadowOf(sa).getNextStartedActivity().getComponent().getClassName());
		// Opening a new search clears the current keyword before SearchModelActivity starts.
		assertEquals("", Constants.SearchKey);
		// back here after a search for another keyword: this screen shows that keyword's rows alone
		screen.pause().stop();
		Constants.SearchKey = "手袋";
		// On restart the screen compares Constants.SearchKey with the keyword it shows, and a
		// different keyword refetches and replaces the rows.
		screen.restart().resume();
		loaded(sa);
		assertEquals(1, rows(lv));
		assertEquals("新款手袋七折", text(lv, 0, R.id.rec_list_business_name));
	}

	@Test
	public void shopResultsOpenTheirMapAndOfferToAddAShop() {
		// no discount mentions 尖沙咀: the server answers with the shops whose address does
		SearchActivity sa = results("尖沙咀");
		ListView lv = sa.findViewById(R.id.s_listview);
		assertEquals(3, rows(lv));
		assertEquals("海港城", text(lv, 0, R.id.rec_list_business_name));
		assertEquals("尖沙咀广东道3-27号", text(lv, 0, R.id.res_location_text));
		View button = sa.findViewById(R.id.s_shop_location);
		// The map button only shows when the results are shops.
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		Intent map = shadowOf(sa).getNextStartedActivity();
		assertEquals(ShopListMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("搜索'尖沙咀'", map.getStringExtra("title"));
		// MapType 3 and AllShopList hand the three shops and the search mode to the map screen.
		assertEquals(3, Constants.MapType);
		assertEquals(3, Constants.AllShopList.size());
		assertEquals("尖沙咀", Constants.SearchKey);

		lv.performItemClick(null, 2, 2);
		assertEquals(ShopDetailActivity.class.getName(),
				shadowOf(sa).getNextStartedActivity().getComponent().getClassName());
		// Position 2 is the third shop, whose id is 2982.
		assertEquals("2982", Constants.CellInfo.get("ShopID"));

		// With shop results, the first footer offers to add a shop.
		View add = footers(lv)[0].findViewById(R.id.s_add_shop);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		assertEquals(AddShopActivity.class.getName(),
				shadowOf(sa).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theMapsFurtherPagesLeaveTheResultRowsAsTheyAre() throws Exception {
		// 25 matching shops: the results list shows the first 20.
		for (int i = 0; i < 25; i++) {
			server.data().getJSONArray("shops").put(new JSONObject().put("ShopID", "600" + i).put("ShopName", "店" + i)
					.put("Address", "新填地街" + i + "号").put("Latitude", "22.3").put("Longitude", "114.17").put("TypeID", "1"));
		}
		ActivityController<SearchActivity> screen = resultsScreen("新填地街");
		SearchActivity sa = screen.get();
		ListView lv = sa.findViewById(R.id.s_listview);
		sa.findViewById(R.id.s_shop_location).performClick();
		screen.pause().stop();
		// The map is built from the intent that the map button started, while the results screen
		// is stopped.
		ShopListMapActivity map = Robolectric.buildActivity(ShopListMapActivity.class, shadowOf(sa).getNextStartedActivity()).setup().get();
		// Two taps take the map past its second page of ten, which makes it fetch more shops until
		// AllShopList holds all 25.
		map.findViewById(R.id.sm_add_num).performClick();
		map.findViewById(R.id.sm_add_num).performClick();
		assertTrue(pumpUntil(() -> Constants.AllShopList.size() == 25, 10000));
		screen.restart().resume();
		// Back on the results screen, its own list still holds its 20 rows.
		assertEquals(20, rows(lv));
		footers(lv)[0].findViewById(R.id.sdm_add_more_text).performClick();
		loaded(sa);
		// Load more then brings the last 5 from the server, ending with 店24 at position 24.
		assertEquals(25, rows(lv));
		assertEquals("店24", text(lv, 24, R.id.rec_list_business_name));
	}

	@Test
	public void keywordWithoutResultOffersToAddAProduct() {
		SearchActivity sa = results("自行车");
		ListView lv = sa.findViewById(R.id.s_listview);
		assertEquals(0, rows(lv));
		View[] foot = footers(lv);
		assertEquals(View.VISIBLE, foot[0].findViewById(R.id.bad_face).getVisibility());
		assertEquals(View.GONE, foot[0].findViewById(R.id.search_add_more).getVisibility());
		// With nothing found, the no-result face shows, load more hides, and the other-types
		// footer is hidden as a whole.
		assertEquals(View.GONE, foot[1].getVisibility());
		View add = foot[0].findViewById(R.id.s_add_product);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		assertEquals(AddProductActivity.class.getName(),
				shadowOf(sa).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchFindsDetailsAndKeepsTheAskedTypeWhenItHasResults() {
		// found only in a product's detail
		HashMap<String, Object> r = Commons.getSearchResult("瑞士机芯", "TYPE_DISCOUNT", 0, 20);
		assertEquals("TYPE_PRODUCT", r.get("Type"));
		assertEquals("0", r.get("DiscountCount"));
		assertEquals("1", r.get("ProductCount"));
		// 手袋: one discount and one product; each asked type answers for itself
		r = Commons.getSearchResult("手袋", "TYPE_PRODUCT", 0, 20);
		assertEquals("TYPE_PRODUCT", r.get("Type"));
		assertEquals("14622", Commons.JsonArray2List((org.json.JSONArray) r.get("SearchResult")).get(0).get("ProductID"));
		// The second window of 20 is empty for a keyword with one discount, and the type stays the
		// one asked for.
		r = Commons.getSearchResult("手袋", "TYPE_DISCOUNT", 20, 20);
		assertEquals("TYPE_DISCOUNT", r.get("Type"));
		assertEquals(0, ((org.json.JSONArray) r.get("SearchResult")).length());
	}

	@Test
	public void unreachableServerGivesOnlyTheTypedRowAndTheNoResultBlock() {
		// The server is stopped before either screen is built, so every fetch fails.
		server.stop();
		SearchModelActivity sma = Robolectric.buildActivity(SearchModelActivity.class).setup().get();
		ListView lv = sma.findViewById(R.id.sv_listview);
		((EditText) sma.findViewById(R.id.sv_et_search)).setText("手机");
		awaitMessage(sma, 10000, 1);
		pumpUntil(() -> false, 1500);
		// Only the typed row remains when the suggestion fetch fails.
		assertEquals(1, lv.getAdapter().getCount());
		SearchActivity sa = results("手机");
		ListView rl = sa.findViewById(R.id.s_listview);
		// The results screen shows no rows and shows the no-result block instead.
		assertEquals(0, rows(rl));
		assertEquals(View.VISIBLE, footers(rl)[0].findViewById(R.id.bad_face).getVisibility());
	}
}
