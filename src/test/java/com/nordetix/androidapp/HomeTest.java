/*
 * Robolectric tests of MainActivity's start and its home tab, IndexActivity, against the local
 * server. home() waits for the home child inside MainActivity's LocalActivityManager. modules()
 * returns the container the server's modules are built into, and shows() searches that tree for
 * visible text. The tests cover the seven server modules, tab switching, the location client
 * across a restart, the two-view offline default, the saved layout when the backend is down, the
 * order in which a fresh layout is rebuilt, the version check and taps on home items.
 */
package com.nordetix.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqliteCreate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The start, the home tab from the server's modules, its fallbacks, the version check, home taps. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {

	private static MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static IndexActivity home(MainActivity main) {
		// Waits up to 20 seconds; if the child never appears, the lookup below returns null.
		pumpUntil(() -> main.getLocalActivityManager().getActivity("IndexActivity") != null, 20000);
		return (IndexActivity) main.getLocalActivityManager().getActivity("IndexActivity");
	}

	private static LinearLayout modules(IndexActivity home) {
		return (LinearLayout) home.findViewById(R.id.index_part1);
	}

	/**
	 * Searches depth first. A view that is not VISIBLE hides its whole subtree, because the check
	 * comes before the recursion.
	 */
	private static boolean shows(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		// contentEquals compares the characters of any CharSequence, so styled text matches too.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void setNetwork(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only taking the network down is handled; passing true leaves it as it is.
		if (!up) {
			shadowOf(cm).setActiveNetworkInfo(null);
		}
	}

	@Test
	public void startShowsHomeFromServerModulesAndOpensTheOtherTabs() {
		MainActivity main = startMain();
		IndexActivity home = home(main);
		assertTrue(pumpUntil(() -> shows(modules(home), "全场货品八折") && shows(modules(home), "推荐店铺"), 20000));
		// Banner, discount guide, nearby panel, image, three respo modules, in the server's order.
		assertEquals(7, modules(home).getChildCount());
		assertTrue(shows(modules(home), "海港城购物节"));
		assertTrue(shows(modules(home), "商场打折"));
		assertTrue(shows(modules(home), "购物"));

		// Each tab loads its activity into the LocalActivityManager under its own id.
		main.findViewById(R.id.main_rb_bus).performClick();
		assertTrue(main.getLocalActivityManager().getActivity("Bus") instanceof BusActivity);
		main.findViewById(R.id.main_rb_my).performClick();
		assertTrue(main.getLocalActivityManager().getActivity("MoreActivity") instanceof MineActivity);
	}

	@Test
	public void leavingAndComingBackKeepsOneLocationClientRunning() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		home(c.get());
		// The client is read before the restart. After the restart the first client is stopped
		// while the current one runs, so the restart created a new client.
		Object first = ReflectionHelpers.getField(c.get(), "mLocClient");
		c.pause().stop().restart().start().resume();
		assertFalse(ReflectionHelpers.<Boolean>getField(first, "started"));
		assertTrue(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(c.get(), "mLocClient"), "started"));
	}

	@Test
	public void offlineShowsTheDefaultViewWhoseGuideTabsShowTheirTables() {
		setNetwork(false);
		IndexActivity home = home(startMain());
		// One second of pumping lets the failed fetch settle; two children are the default view.
		pumpUntil(() -> false, 1000);
		assertEquals(2, modules(home).getChildCount());
		assertTrue(shows(modules(home), "商场打折"));
		assertTrue(shows(modules(home), "购物"));

		// 商圈优惠 shows the areas, 全城优惠 the categories
		home.findViewById(R.id.rl_category_youhui).performClick();
		assertTrue(shows(modules(home), "尖沙咀"));
		assertFalse(shows(modules(home), "商场打折"));
		home.findViewById(R.id.rl_all_youhui).performClick();
		assertTrue(shows(modules(home), "商场打折"));
		assertFalse(shows(modules(home), "尖沙咀"));
	}

	@Test
	public void unreachableBackendShowsTheLayoutSavedWhenHomeLastClosed() {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		IndexActivity home = home(first.get());
		assertTrue(pumpUntil(() -> modules(home).getChildCount() == 7, 20000));
		// Destroying the first home lets it save its seven-module layout.
		first.pause().stop().destroy();

		server.stop();
		IndexActivity again = home(startMain());
		assertTrue(pumpUntil(() -> "貌似网络不给力哦".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// With the server stopped, the saved layout comes back with all seven modules.
		assertEquals(7, modules(again).getChildCount());
		assertTrue(shows(modules(again), "海港城购物节"));
		// the failed fetch leaves the saved layout's banner and image working
		((AdapterView<?>) again.findViewById(R.id.recommond_gallery)).performItemClick(null, 1, 1);
		again.findViewById(R.id.index_simple_image).performClick();
		pumpUntil(() -> false, 1000);
		assertFalse(again.isFinishing());
	}

	@Test
	public void modulesRebuiltFromTheFreshLayoutShowItsItemsNotTheSavedLayouts() throws Exception {
		new SqliteCreate(RuntimeEnvironment.getApplication(), "myTickets.db", null, 1).getWritableDatabase().close();
		ActivityController<IndexActivity> first = Robolectric.buildActivity(IndexActivity.class).setup();
		assertTrue(pumpUntil(() -> shows(modules(first.get()), "全场货品八折"), 20000));
		first.pause().stop().destroy();

		// the server now recommends other discounts; its layout comes before the saved layout's items
		server.data().getJSONArray("home").getJSONObject(4).put("DiscountID", "13869,13870,13871");
		ActivityController<IndexActivity> c = Robolectric.buildActivity(IndexActivity.class).create();
		IndexActivity home = c.get();
		// The handler is taken before start. Message 1 is removed and sent again at the front of
		// the queue, so the fresh layout is handled ahead of other queued work. The modules must
		// then show its items, not the saved ones.
		Handler handler = ReflectionHelpers.getField(home, "handler");
		awaitMessage(home, 20000, 1);
		handler.removeMessages(1);
		handler.sendMessageAtFrontOfQueue(handler.obtainMessage(1));
		c.start().resume().visible();
		assertTrue(pumpUntil(() -> shows(modules(home), "下午茶套餐九折"), 20000));
		assertFalse(shows(modules(home), "全场货品八折"));
	}

	@Test
	public void versionCheckMarksOnlyANewerServerVersion() throws Exception {
		startMain();
		// One and a half seconds is enough for the check to finish with the server's default
		// version, so neither flag nor dialog should appear.
		pumpUntil(() -> false, 1500);
		assertFalse(Constants.IsHaveNewVersion);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With a newer server version, the flag is set and a dialog is shown.
		server.data().getJSONObject("version").put("VersionName", "2.10.0");
		startMain();
		assertTrue(pumpUntil(() -> Constants.IsHaveNewVersion, 20000));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tappingARespoItemOrADiscountBannerOpensThatDiscount() {
		MainActivity main = startMain();
		IndexActivity home = home(main);
		assertTrue(pumpUntil(() -> shows(modules(home), "全场货品八折"), 20000));
		AdapterView<?> list = (AdapterView<?>) home.findViewById(R.id.idr_discount_lv);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The detail is started from the child activity, so the intent is read from the
		// application.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DiscountDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("16724", Constants.CellInfo.get("DiscountID"));

		// Cleared so that the wait below can only succeed on the value set by the banner tap.
		Constants.CellInfo.clear();
		AdapterView<?> banner = (AdapterView<?>) home.findViewById(R.id.recommond_gallery);
		banner.performItemClick(null, 1, 1); // the second banner: TAR_DISCOUNT 16723
		assertTrue(pumpUntil(() -> "16723".equals(Constants.CellInfo.get("DiscountID")), 20000));
		next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DiscountDetailActivity.class.getName(), next.getComponent().getClassName());
	}
}
