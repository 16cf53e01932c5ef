/*
 * Robolectric tests that drive the discount screens against a local server whose data each test
 * extends through server.data(). They cover the home guide into the filtered list with its paging
 * and menus, and the detail screen with its related shops, products and comments. They also cover
 * adding comments, the bag, sharing to WeChat and Weibo, and the full-screen image. Screens pass
 * data through static Constants fields (CellInfo, Extras, UserID, notLookNum, CommentInfo), the
 * local SQLite files and shared preferences, which the tests read directly. setUpApp must create
 * the databases before any screen opens, and openDetail must put a discount row in CellInfo before
 * the detail screen is built.
 */
package com.nordetix.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqlDal;
import com.nordetix.androidapp.db.SqliteCreate;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.weibo.sdk.android.Weibo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Discount list, detail, comments, bag, share and the big image. */
@RunWith(RobolectricTestRunner.class)
public class DiscountTest extends AppTestBase {

	/**
	 * Runs before every test so that myTickets.db exists at version 1; the writable handle is
	 * closed at once because only the creation it triggers is wanted.
	 */
	@Before
	public void setUpApp() {
		// MainActivity creates the local databases at start-up; these tests open the screens directly.
		new SqliteCreate(RuntimeEnvironment.getApplication(), "myTickets.db", null, 1).getWritableDatabase().close();
		Commons.copyDatabase(RuntimeEnvironment.getApplication());
	}

	/**
	 * Clears the WeChat switch that the sharing test sets, so the system property does not carry
	 * into other tests in the same JVM.
	 */
	@After
	public void clearSwitches() {
		System.clearProperty("stub.wechat.installed");
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void homeGuideOpensFilteredListThatPagesRefiltersAndOpensDetail() throws Exception {
		// Adds 19 discounts with ids 20001 to 20019, all in area 62 and type 1, so the 尖沙咀 list
		// holds more than one page. The ListView count includes the footer: the first page of 20
		// rows shows as 21, and the next page's single row makes it 22.
		JSONArray discounts = server.data().getJSONArray("discounts");
		for (int i = 1; i <= 19; i++) {
			discounts.put(new JSONObject().put("DiscountID", String.valueOf(20000 + i)).put("DiscountName", "优惠" + i)
					.put("MerchantName", "海港城").put("AreaID", "62").put("TypeID", "1").put("ExpireDate", "1893470400"));
		}
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// More than two children in index_part1 means the server's modules have replaced the
		// two-child default view that HomeTest sees offline.
		assertTrue(pumpUntil(() -> home.findViewById(R.id.jianshazui) != null
				&& ((android.view.ViewGroup) home.findViewById(R.id.index_part1)).getChildCount() > 2, 10000));
		home.findViewById(R.id.jianshazui).performClick();
		// The started intent is reused to build the list, so the list receives whatever filter the
		// guide put in it.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(DiscountListActivity.class.getName(), intent.getComponent().getClassName());

		DiscountListActivity list = Robolectric.buildActivity(DiscountListActivity.class, intent).setup().get();
		ListView lv = list.findViewById(R.id.dl_lv);
		// The header labels show the area carried by the intent and the default category.
		assertEquals("尖沙咀", ((TextView) list.findViewById(R.id.tv_allarea)).getText().toString());
		assertEquals("所有分类", ((TextView) list.findViewById(R.id.tv_allcategory)).getText().toString());
		assertTrue(pumpUntil(() -> lv.getVisibility() == View.VISIBLE && lv.getCount() == 21, 10000));

		// the end of the list loads the next page (21 in the area), once however often the list stops there,
		// and the list is told of each change it sees; after an empty page the footer says no more
		long asked = requests();
		// requests() counts log lines, so the value recorded before scrolling is the baseline for
		// the one page request expected.
		scrollToEnd(lv);
		ReflectionHelpers.<AbsListView.OnScrollListener>getField(lv, "mOnScrollListener")
				.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		awaitMessage(list, 10000, 1, 3);
		// Equal counts on the ListView and its adapter show the ListView has been notified of the
		// new rows.
		assertEquals(lv.getCount(), lv.getAdapter().getCount());
		assertTrue(pumpUntil(() -> lv.getCount() == 22, 10000));
		assertEquals(asked + 1, requests());
		scrollToEnd(lv);
		// The condition never holds, so this only runs the loopers for one second and lets any
		// further page request finish.
		pumpUntil(() -> false, 1000);
		// Scrolling to the end again after the empty page is what makes the footer switch to its
		// no-more text.
		scrollToEnd(lv);
		assertEquals(View.VISIBLE, list.findViewById(R.id.discount_list_foot_no_more).getVisibility());
		// Still 22, so the empty page added no rows.
		assertEquals(22, lv.getCount());
		// a tap on the footer, as a finger does, or a volume key leaves the list open
		View footer = lv.getChildAt(lv.getChildCount() - 1);
		// The tap point comes from the footer's own top and height, so it lands on the footer
		// wherever the list has scrolled.
		tap(lv, 10, footer.getTop() + footer.getHeight() / 2f);
		list.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		pumpUntil(() -> false, 500);
		// Neither the footer tap nor the volume key may close the list.
		assertFalse(list.isFinishing());

		// the category menu re-filters: 尖沙咀 + 手机数码 is one discount
		list.findViewById(R.id.dl_selector_allcategory).performClick();
		PopupWindow menu = latestPopupWindow();
		assertTrue(menu.isShowing());
		// Choosing an item must close the popup as well as relabel the header.
		menu.getContentView().findViewById(R.id.dl_allcategory_menu_sjsm).performClick();
		assertFalse(menu.isShowing());
		assertEquals("手机数码", ((TextView) list.findViewById(R.id.tv_allcategory)).getText().toString());
		// A count of 2 is the one matching discount plus the footer.
		assertTrue(pumpUntil(() -> lv.getVisibility() == View.VISIBLE && lv.getCount() == 2, 10000));
		// the area menu re-filters as well: 旺角 + 手机数码 has none
		list.findViewById(R.id.dl_selector_allarea).performClick();
		latestPopup().findViewById(R.id.dl_allarea_menu_wj).performClick();
		assertEquals("旺角", ((TextView) list.findViewById(R.id.tv_allarea)).getText().toString());
		// With no rows, the only sign of the result is the toast.
		assertTrue(pumpUntil(() -> "没有更多优惠啦".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// chosen while 尖沙咀 still loads, 旺角 shows none of its rows
		list.findViewById(R.id.dl_selector_allarea).performClick();
		// Two area choices are made without waiting, so the 尖沙咀 load may finish after 旺角 is
		// chosen; the list must stay GONE and must not show those late rows.
		latestPopup().findViewById(R.id.dl_allarea_menu_jsz).performClick();
		list.findViewById(R.id.dl_selector_allarea).performClick();
		latestPopup().findViewById(R.id.dl_allarea_menu_wj).performClick();
		pumpUntil(() -> true, 10000);
		assertEquals(View.GONE, lv.getVisibility());

		list.findViewById(R.id.dl_selector_allarea).performClick();
		latestPopup().findViewById(R.id.dl_allarea_menu_jsz).performClick();
		// Back on 尖沙咀 + 手机数码: one row plus the footer.
		assertTrue(pumpUntil(() -> lv.getVisibility() == View.VISIBLE && lv.getCount() == 2, 10000));
		// The row click puts the row into Constants.CellInfo, which the detail screen reads
		// instead of intent extras, as openDetail also shows.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertEquals(DiscountDetailActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals("13870", Constants.CellInfo.get("DiscountID"));
		// back after a menu choice leaves the list
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back finishes the list even though a menu was used just before.
		assertTrue(list.isFinishing());
	}

	@Test
	public void detailShowsDiscountRelatedAndFirstCommentAndMoreOpensFullLists() throws Exception {
		server.data().getJSONArray("links").put(new JSONObject().put("DiscountID", "16724").put("ShopID", "2980"))
				.put(new JSONObject().put("DiscountID", "16724").put("ShopID", "2982"));
		ActivityController<DiscountDetailActivity> c = openDetail("16724");
		DiscountDetailActivity dd = c.get();
		assertEquals("全场货品八折", text(dd, R.id.dd_head_name));
		assertEquals("海港城", text(dd, R.id.dd_discount_info1));
		assertTrue(text(dd, R.id.dd_description).startsWith("凭券于海港城指定商户消费"));
		assertEquals("3家相关店铺", text(dd, R.id.dd_about_two_title));
		assertEquals(2, ((ListView) dd.findViewById(R.id.dd_about_discount)).getAdapter().getCount());
		assertEquals("2个相关产品", text(dd, R.id.dd_about_one_title));
		assertEquals(2, ((android.widget.Gallery) dd.findViewById(R.id.dd_product_gallery)).getAdapter().getCount());
		assertEquals("2条评论", text(dd, R.id.dd_comment_title));
		assertEquals("阿May", text(dd, R.id.dd_comment_uname)); // the newest comment
		assertEquals("周末人很多。", text(dd, R.id.dd_comment_content_tv));

		// The "more" button passes its query through Constants.Extras rather than the intent. The
		// test replays that query, page 0 with size 20, to get the shop count.
		assertEquals(View.VISIBLE, dd.findViewById(R.id.dd_about_discount_more).getVisibility());
		dd.findViewById(R.id.dd_about_discount_more).performClick();
		assertEquals(ShopListActivity.class.getName(), shadowOf(dd).getNextStartedActivity().getComponent().getClassName());
		assertEquals("SCENE_DISCOUNT", Constants.Extras.get("scene"));
		assertEquals("16724", Constants.Extras.get("params"));
		assertEquals(3, Commons.getDiscountInfo("GetShopInfo", Constants.Extras.get("scene"), Constants.Extras.get("params"),
				Constants.Extras.get("areaID"), Constants.Extras.get("typeID"), 0, 20).size());
		// The gallery's right arrow opens the full product list.
		dd.findViewById(R.id.dd_gallery_right_img).performClick();
		assertEquals(ProductListActivity.class.getName(), shadowOf(dd).getNextStartedActivity().getComponent().getClassName());

		dd.findViewById(R.id.dd_comment_content).performClick();
		// The comment area's intent carries what CommentActivity needs to load the same discount's
		// comments.
		Intent toComments = shadowOf(dd).getNextStartedActivity();
		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, toComments).setup().get();
		assertEquals("全场货品八折", text(comments, R.id.cl_title_bottom_text));
		ListView lv = comments.findViewById(R.id.cl_comment_lv);
		assertEquals(2, lv.getAdapter().getCount());
		View second = lv.getAdapter().getView(1, null, lv);
		assertEquals("小明", ((TextView) second.findViewById(R.id.cli_comment_uname)).getText().toString());
		// The expected time is built through the same Commons.timestampToDate conversion rather
		// than written as a literal date.
		assertEquals(Commons.timestampToDate("1370000000"),
				((TextView) second.findViewById(R.id.cli_comment_time)).getText().toString());

		// a turn of the screen makes it again from the same discount
		c.recreate();
		// recreate() builds a new instance, so c.get() is read again; the header must come back
		// from the same CellInfo row.
		assertEquals("全场货品八折", text(c.get(), R.id.dd_head_name));
		// The related shops load again in the new instance.
		assertTrue(pumpUntil(() -> c.get().findViewById(R.id.dd_about_two).getVisibility() == View.VISIBLE, 10000));
	}

	@Test
	public void loggedInUserAddsCommentThatShowsInTheLists() throws Exception {
		// Adds user 5 with a nickname, and the UserID assignment below counts as logging in.
		server.data().put("users", new JSONArray().put(new JSONObject().put("UserID", "5").put("NickName", "小李")));
		Constants.UserID = 5;
		ActivityController<DiscountDetailActivity> ddc = openDetail("16724");
		DiscountDetailActivity dd = ddc.get();
		dd.findViewById(R.id.dd_rb_comment).performClick();
		Intent toAdd = shadowOf(dd).getNextStartedActivity();
		assertEquals(AddCommentActivity.class.getName(), toAdd.getComponent().getClassName());
		ddc.pause().stop();

		AddCommentActivity add = Robolectric.buildActivity(AddCommentActivity.class, toAdd).setup().get();
		assertEquals("全场货品八折", text(add, R.id.ac_title_bottom_text));
		((EditText) add.findViewById(R.id.ac_edit)).setText("值得一去");
		// ac_right posts the text in ac_edit.
		add.findViewById(R.id.ac_right).performClick();
		assertTrue(pumpUntil(() -> "评论成功啦~".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// A successful post empties the edit box.
		assertEquals("", text(add, R.id.ac_edit));

		ddc.restart().start().resume();
		// After coming back to the front, the detail shows the new comment as its first comment.
		assertEquals("小李", text(dd, R.id.dd_comment_uname));
		assertEquals("值得一去", text(dd, R.id.dd_comment_content_tv));
		dd.findViewById(R.id.dd_comment_content).performClick();
		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, shadowOf(dd).getNextStartedActivity())
				.setup().get();
		ListView lv = comments.findViewById(R.id.cl_comment_lv);
		// Three comments, with the new one at position 0, so the list is newest first.
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("值得一去", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.cli_comment_content_tv))
				.getText().toString());
		// The server's CommentCount for 16724 went from 2 to 3.
		assertEquals("3", discount("16724").get("CommentCount"));
	}

	@Test
	public void aCommentOnAShopReloadsTheShopsComments() {
		Constants.UserID = 5;
		// A shop comment uses type TYPE_SHOP and the shop id 2980 instead of a discount id.
		AddCommentActivity add = Robolectric.buildActivity(AddCommentActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				AddCommentActivity.class).putExtra("id", "2980").putExtra("title", "海港城").putExtra("type", "TYPE_SHOP")).setup().get();
		((EditText) add.findViewById(R.id.ac_edit)).setText("好逛");
		add.findViewById(R.id.ac_right).performClick();
		assertTrue(pumpUntil(() -> "评论成功啦~".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// After the post, Constants.CommentInfo holds the reloaded shop comments with the new one
		// first.
		assertEquals("好逛", Constants.CommentInfo.get(0).get("Content"));
	}

	@Test
	public void puttingDiscountInTheBagStoresItOnceAndCountsIt() throws Exception {
		Constants.UserID = 5;
		DiscountDetailActivity dd = openDetail("16724").get();
		// a related shop opened first leaves the discount's own record to store
		ListView shops = dd.findViewById(R.id.dd_about_discount);
		// Opening a related shop first must not change what the bag stores, which is still the
		// discount's own record.
		shops.performItemClick(shops.getChildAt(0), 0, 0);
		assertEquals(ShopDetailActivity.class.getName(), shadowOf(dd).getNextStartedActivity().getComponent().getClassName());
		dd.findViewById(R.id.dd_rb_bag).performClick();
		assertEquals(dd.getString(R.string.input_success), ShadowToast.getTextOfLatestToast());
		// The code pads the discount id and user id to six digits with 0, as in the
		// Commons.getString checks below: "16724" becomes "016724" and "5" becomes "000005".
		assertEquals("016724-000005", SqlDal.getInstance().GetBagByID("16724").get("ExchangeCode"));
		// The discount, its shops and its products are stored under the keys id + "discount", id +
		// "discount_shop" and id + "discount_product".
		ArrayList<String> cell = SqlDal.getInstance().getDisAndShopInfo("16724discount");
		assertEquals("全场货品八折", new JSONObject(cell.get(0)).getString("DiscountName"));
		assertEquals("海港城", new JSONObject(SqlDal.getInstance().getDisAndShopInfo("16724discount_shop").get(0))
				.getString("ShopName"));
		assertFalse(SqlDal.getInstance().getDisAndShopInfo("16724discount_product").isEmpty());
		// The command is ADD, the id, the exchange code and a date-time, ended with ';'.
		assertTrue(prefs().getString("discountCmd", "").matches("ADD,16724,016724-000005,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d;"));
		// notLookNum counts unseen bag items, and the badge on the screen shows the same number.
		assertEquals(1, Constants.notLookNum);
		assertEquals(View.VISIBLE, dd.findViewById(R.id.rlf_btn_notlookNum).getVisibility());
		assertEquals("1", text(dd, R.id.rlf_btn_notlookNum));

		// A second press is refused. The counter stays at 1, and TB_Favourite still has exactly
		// one row for this discount.
		dd.findViewById(R.id.dd_rb_bag).performClick();
		assertEquals(dd.getString(R.string.already_inputbag), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Constants.notLookNum);
		assertEquals(1, favouriteRows("16724"));
	}

	@Test
	public void sharingGoesToWeChatOrItsInstallDialogAndToWeiboThroughShareActivity() throws Exception {
		Constants.UserID = 5;
		DiscountDetailActivity dd = openDetail("16724").get();
		dd.findViewById(R.id.dd_rb_share).performClick();
		// The share button only opens the panel; each channel button below acts on its own.
		assertEquals(View.VISIBLE, dd.findViewById(R.id.fav_rl_share).getVisibility());

		// With stub.wechat.installed unset, fav_btn_weixin1 shows the install dialog and hides the
		// panel.
		dd.findViewById(R.id.fav_btn_weixin1).performClick();
		assertEquals("啊哦~~您好像没有安装微信哦~~", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.GONE, dd.findViewById(R.id.fav_rl_share).getVisibility());
		confirmLatestDialog();
		// Confirming the dialog opens an https address.
		assertEquals("https", shadowOf(dd).getNextStartedActivity().getData().getScheme());

		System.setProperty("stub.wechat.installed", "true");
		dd.findViewById(R.id.fav_btn_weixin).performClick();
		// fav_btn_weixin sends to the timeline scene and fav_btn_weixin1 sends to the session
		// scene. Each request is read back from WXAPIFactory.lastReq.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("http://www.shop.example/yh/detail/?yid=16724", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertNotNull(req.message.thumbData);
		// Both WeChat messages end with a newline and the discount's SmallImageUrl.
		String imageLine = "\n" + Constants.CellInfo.get("SmallImageUrl");
		assertTrue(req.message.description.endsWith(imageLine));
		dd.findViewById(R.id.fav_btn_weixin1).performClick();
		assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) WXAPIFactory.lastReq).scene);
		assertTrue(((SendMessageToWX.Req) WXAPIFactory.lastReq).message.description.endsWith(imageLine));

		dd.findViewById(R.id.fav_btn_weibo).performClick();
		Intent toShare = shadowOf(dd).getNextStartedActivity();
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, toShare).setup().get();
		// The Weibo text is "[merchant] title link", and the remaining count is 140 minus its
		// length.
		String textToSend = "[海港城] 全场货品八折 http://www.shop.example/yh/detail/?yid=16724";
		assertEquals(textToSend, text(share, R.id.share_et_content));
		assertEquals(String.valueOf(140 - textToSend.length()), text(share, R.id.share_tv_surplus));
		assertTrue(pumpUntil(() -> ((android.widget.ImageView) share.findViewById(R.id.share_iv_picture)).getDrawable() != null, 10000));
		share.findViewById(R.id.share_btn_send).performClick();
		assertEquals(textToSend, Weibo.lastShare[0]);
		// Weibo gets the BigImageUrl, not the small one sent to WeChat.
		assertEquals(Constants.CellInfo.get("BigImageUrl"), Weibo.lastShare[1]);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());

		// a web page shared to Weibo carries the discount's big image as well
		ImageToWebUrl page = Robolectric.buildActivity(ImageToWebUrl.class, new Intent(RuntimeEnvironment.getApplication(),
				ImageToWebUrl.class).putExtra("url", "http://share.example:88/activity.html")).setup().get();
		page.findViewById(R.id.fav_btn_weibo).performClick();
		// The page starts its next activity only after some asynchronous work, so the test waits
		// for it. The bigImgeUrl extra must equal the CellInfo row that openDetail set earlier in
		// this test.
		assertTrue(pumpUntil(() -> shadowOf(page).peekNextStartedActivity() != null, 10000));
		assertEquals(Constants.CellInfo.get("BigImageUrl"), shadowOf(page).getNextStartedActivity().getStringExtra("bigImgeUrl"));
	}

	@Test
	public void bigImageOpensFullScreen() throws Exception {
		DiscountDetailActivity dd = openDetail("16724").get();
		// Tapping the head image opens the full-screen dialog, and is_btn closes it.
		dd.findViewById(R.id.dd_head_img).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// the discount's BigImageUrl is served, so the loaded image replaces the layout's no_img
		android.widget.ImageView image = dialog.findViewById(R.id.imageshow_iv);
		// The wait succeeds once the drawable no longer comes from R.drawable.no_img.
		assertTrue(pumpUntil(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.no_img, 10000));
		dialog.findViewById(R.id.is_btn).performClick();
		assertFalse(dialog.isShowing());
	}

	// ---------------------------------------------------------------- rules and error paths

	@Test
	public void commentRefusalsAndLoginFirst() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddCommentActivity.class)
				.putExtra("id", "16724").putExtra("title", "全场货品八折").putExtra("type", "TYPE_DISCOUNT");
		// not logged in: sent to login first, and back without a user the screen closes
		ActivityController<AddCommentActivity> c = Robolectric.buildActivity(AddCommentActivity.class, intent).setup();
		// Without a user, setup goes straight to LoginActivity with isshow set to 0.
		Intent toLogin = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		assertEquals(0, toLogin.getIntExtra("isshow", -1));
		// A cancelled login result toasts and closes the comment screen.
		shadowOf(c.get()).receiveResult(toLogin, Activity.RESULT_CANCELED, null);
		assertEquals("登陆失败！", ShadowToast.getTextOfLatestToast());
		assertTrue(c.get().isFinishing());

		Constants.UserID = 5;
		AddCommentActivity add = Robolectric.buildActivity(AddCommentActivity.class, intent).setup().get();
		// An empty text is refused before anything is sent.
		add.findViewById(R.id.ac_right).performClick();
		assertEquals("总得写点什么吧~", ShadowToast.getTextOfLatestToast());
		// the server cannot be reached: the post fails and nothing is kept
		((EditText) add.findViewById(R.id.ac_edit)).setText("好");
		server.stop();
		add.findViewById(R.id.ac_right).performClick();
		// The wait is longer here, 20 seconds, because the post has to fail against a stopped
		// server; the text stays in the box.
		assertTrue(pumpUntil(() -> "网络繁忙哦~".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertEquals("好", text(add, R.id.ac_edit));
		assertTrue(Commons.getCommentInfo("TYPE_DISCOUNT", "16724", "0", "100").isEmpty());
	}

	@Test
	public void serverKeepsCommentsPerItemAndRefusesAnonymous() throws Exception {
		// No UserID has been set in this test, so the server refuses the comment.
		assertFalse(Commons.CommitComment("TYPE_DISCOUNT", "16723", "匿名"));
		Constants.UserID = 9;
		assertTrue(Commons.CommitComment("TYPE_DISCOUNT", "16723", "不错"));
		assertEquals(1, Commons.getCommentInfo("TYPE_DISCOUNT", "16723", "0", "100").size());
		// User 9 has no entry in users, and the name the test expects is 用户 followed by the id.
		assertEquals("用户9", Commons.getCommentInfo("TYPE_DISCOUNT", "16723", "0", "100").get(0).get("UserName"));
		assertEquals("1", discount("16723").get("CommentCount"));
		// Counts are kept per discount: 16723 rises to 1 and 16724 stays at 2.
		assertEquals("2", discount("16724").get("CommentCount"));
		// paged: the second newest of 16724
		assertEquals("小明", Commons.getCommentInfo("TYPE_DISCOUNT", "16724", "1", "1").get(0).get("UserName"));
	}

	@Test
	public void bagRulesForNormalDiscountsAndLoggedOutUsers() throws Exception {
		// 16723 is a normal discount, and the next steps run while logged out.
		DiscountDetailActivity dd = openDetail("16723").get();
		dd.findViewById(R.id.dd_rb_bag).performClick();
		Intent toLogin = shadowOf(dd).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		assertTrue(SqlDal.getInstance().GetBagByID("16723").isEmpty());
		// Share asks for login too; a cancelled login toasts and leaves the panel hidden.
		dd.findViewById(R.id.dd_rb_share).performClick();
		shadowOf(dd).receiveResult(shadowOf(dd).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("登陆失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, dd.findViewById(R.id.fav_rl_share).getVisibility());

		// a normal discount has no exchange code
		Constants.UserID = 5;
		dd.findViewById(R.id.dd_rb_bag).performClick();
		// A normal discount is stored with an empty exchange code, so its command has nothing
		// between the two commas.
		assertEquals("", SqlDal.getInstance().GetBagByID("16723").get("ExchangeCode"));
		assertTrue(prefs().getString("discountCmd", "").startsWith("ADD,16723,,"));
		// Pads on the left to the given width with the fill string: "12" at width 7 becomes five
		// zeros and 12. A string already longer than the width comes back unchanged.
		assertEquals("0000012", Commons.getString(7, "12", "0"));
		assertEquals("1234567", Commons.getString(6, "1234567", "0"));
	}

	@Test
	public void shareNeedsAWeiboChosen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
				.putExtra("MerchantName", "海港城").putExtra("shareTitle", "全场货品八折").putExtra("DisountUrl", "http://x/");
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		// Reset so that the null check below reflects only this test's press.
		Weibo.lastShare = null;
		((android.widget.CheckBox) share.findViewById(R.id.share_btn_sina)).setChecked(false);
		share.findViewById(R.id.share_btn_send).performClick();
		assertEquals("请选择要分享到的微博", ShadowToast.getTextOfLatestToast());
		assertEquals(null, Weibo.lastShare);
		((android.widget.CheckBox) share.findViewById(R.id.share_btn_tencent)).setChecked(true);
		((EditText) share.findViewById(R.id.share_et_content)).setText("好");
		// One character leaves 140 − 1 = 139.
		assertEquals("139", text(share, R.id.share_tv_surplus));
		share.findViewById(R.id.share_btn_send).performClick();
		assertEquals("好", Weibo.lastShare[0]);
	}

	// ---------------------------------------------------------------- helpers

	/** The discount row as the list hands it to the detail screen. */
	private static java.util.HashMap<String, Object> discount(String id) {
		// Fetches one discount by id with scene SCENE_CUSTOM, no area or type filter, page 0 and
		// size 1, and returns its first row.
		return Commons.getDiscountInfo("GetDiscountInfo", "SCENE_CUSTOM", id, "", "", 0, 1).get(0);
	}

	/** Opens the detail of a discount and waits until its shops, products and comments are there. */
	private static ActivityController<DiscountDetailActivity> openDetail(String id) {
		// CellInfo must be set before the activity is built, because the detail is built with no
		// intent and reads the row from CellInfo.
		Constants.CellInfo = discount(id);
		ActivityController<DiscountDetailActivity> c = Robolectric.buildActivity(DiscountDetailActivity.class).setup();
		DiscountDetailActivity dd = c.get();
		// Only 16724 has comments, so the comment section is waited for only for that id.
		assertTrue(pumpUntil(() -> dd.findViewById(R.id.dd_about_one).getVisibility() == View.VISIBLE
				&& dd.findViewById(R.id.dd_about_two).getVisibility() == View.VISIBLE
				&& (!"16724".equals(id) || dd.findViewById(R.id.dd_comment_content).getVisibility() == View.VISIBLE), 10000));
		return c;
	}

	/** The discount list's page requests so far, as its log tells them. */
	private static long requests() {
		// Each page request logs one line under OnLineNordeTix starting with 请求参数, so differences
		// between two calls count requests.
		return ShadowLog.getLogsForTag("OnLineNordeTix").stream().filter(l -> l.msg.startsWith("请求参数")).count();
	}

	/** Selects the last row (the footer under it can't be selected), so the footer comes on screen. */
	private static void scrollToEnd(ListView lv) {
		// The footer is at count − 1, so count − 2 is the last data row.
		lv.setSelection(lv.getCount() - 2);
		pumpUntil(() -> lv.getLastVisiblePosition() == lv.getCount() - 1, 2000);
		// ListView has no getter for its scroll listener, so reflection fetches it. Calling the
		// idle state runs the list's end-of-scroll logic as the end of a real fling would.
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(lv, "mOnScrollListener");
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static android.content.SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("VERSION_TWO_FOUR_FOUR_SETING", 0);
	}

	private static int favouriteRows(String id) {
		// Opened read-only at the app's own path. The cursor is closed by try-with-resources and
		// the database in finally, even when the query throws.
		SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/data/com.nordetix.androidapp/nordetix/nordetix.db", null,
				SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("select count(*) from TB_Favourite where DiscountID=?", new String[] { id })) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			db.close();
		}
	}
}
