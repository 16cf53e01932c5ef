/*
 * Robolectric tests drive the bus ticket screens: picking date and stations on BusActivity,
 * counting fares on BuyTicker, creating and paying an order through OrderConfirmation and Pay,
 * listing and forwarding tickets, showing a station on the map and picking hours on wheels. Route,
 * date and order data pass between screens through static fields of Constants, which a test sets
 * before it builds the next screen. Robolectric starts no activity by itself, so each test reads
 * the started intent from the caller's shadow and builds that screen by hand, then cycles the
 * caller through pause, stop, restart and resume to return to it. Server rows are found with
 * row(table, key, value), and every edit to them holds the lock of server.data().
 */
package com.nordetix.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.MonthDisplayHelper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqliteCreate;
import com.nordetix.androidapp.db.SqliteOperation;
import com.nordetix.view.CalendarView;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import kankan.wheel.widget.WheelView;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Bus tickets — route and date, buy, order and pay, my tickets, forwarding, station map, hour picker. */
@RunWith(RobolectricTestRunner.class)
public class TicketTest extends AppTestBase {
	/** A day ahead whose month and day have one digit, so that "Y-M-D" (CalendarActivity) and "yyyy-MM-dd" (getDate) differ. */
	private static final LocalDate DAY = Stream.iterate(LocalDate.now().plusDays(1), d -> d.plusDays(1))
			.filter(d -> d.getMonthValue() < 10 && d.getDayOfMonth() < 10).findFirst().get();

	/** As MainActivity does on start: the tickets database exists before any ticket screen opens. */
	@Before
	public void createTicketsDb() {
		// getWritableDatabase makes the helper create the file and its schema on first open; the
		// handle is closed at once so the screens can open their own.
		new SqliteCreate(RuntimeEnvironment.getApplication(), "myTickets.db", null, 1).getWritableDatabase().close();
	}

	@Test
	public void busTabChoosesDateAndStationsThenOpensBuyTicker() {
		// setup runs create, start and resume, so clicks work straight away; the extra type is 1.
		ActivityController<BusActivity> busC = Robolectric.buildActivity(BusActivity.class, new Intent().putExtra("type", 1)).setup();
		BusActivity bus = busC.get();
		// Next with no date picked only toasts and starts nothing.
		bus.findViewById(R.id.bus_btn_next).performClick();
		assertEquals("请选择日期", ShadowToast.getTextOfLatestToast());

		bus.findViewById(R.id.bus_rl_date).performClick();
		// The date row starts CalendarActivity; its intent comes from the shadow and the calendar
		// is built from it.
		Intent calendar = shadowOf(bus).getNextStartedActivity();
		CalendarActivity cal = Robolectric.buildActivity(CalendarActivity.class, calendar).setup().get();
		// Yesterday and a day 200 days ahead are both refused by toast, and the calendar stays
		// open after both.
		pickDay(cal, LocalDate.now().minusDays(1));
		assertEquals("不能选择过去的时间哦~~~", ShadowToast.getTextOfLatestToast());
		pickDay(cal, LocalDate.now().plusDays(200));
		assertEquals("您是不是选错日期了?只能选择半年内哦~~~", ShadowToast.getTextOfLatestToast());
		assertFalse(cal.isFinishing());
		pickDay(cal, DAY);
		assertTrue(cal.isFinishing());
		String day = unpadded(DAY);
		// The result arrives canceled and without data, yet the label still shows the day, so the
		// pick does not travel in the result intent.
		shadowOf(bus).receiveResult(calendar, Activity.RESULT_CANCELED, null);
		assertEquals(day, text(bus, R.id.bus_tv_today));

		bus.findViewById(R.id.bus_rl_start).performClick();
		// choose returns every name the start picker lists, not only the one tapped.
		List<String> starts = choose(busC, "九龙佐敦");
		assertTrue(starts.containsAll(List.of("上环信德中心", "九龙佐敦", "深圳湾口岸", "深圳罗湖", "东莞南城")));
		assertEquals("九龙佐敦", text(bus, R.id.bus_et_start));
		bus.findViewById(R.id.bus_rl_end).performClick();
		// Once the start is set, the end picker lists this single station.
		assertEquals(List.of("深圳罗湖"), choose(busC, "深圳罗湖"));
		assertEquals("深圳罗湖", text(bus, R.id.bus_et_end));
		// another date keeps the stations picked
		bus.findViewById(R.id.bus_rl_date).performClick();
		// Leaving the calendar again with nothing picked must not clear the stations.
		shadowOf(bus).receiveResult(shadowOf(bus).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("九龙佐敦", text(bus, R.id.bus_et_start));
		assertEquals("深圳罗湖", text(bus, R.id.bus_et_end));
		// a picker left without a pick keeps the station
		bus.findViewById(R.id.bus_rl_start).performClick();
		Intent[] picker = new Intent[1];
		// The intent goes through a one-slot array because the lambda cannot assign a local
		// variable.
		assertTrue(pumpUntil(() -> (picker[0] = shadowOf(bus).getNextStartedActivity()) != null, 10000));
		Robolectric.buildActivity(ChoicePlace.class, picker[0]).setup().get().finish();
		busC.pause().stop().restart().resume();
		assertEquals("九龙佐敦", text(bus, R.id.bus_et_start));

		// the same station as start and end
		bus.findViewById(R.id.bus_rl_start).performClick();
		// The end station is now picked as start too, which Next must refuse.
		choose(busC, "深圳罗湖");
		bus.findViewById(R.id.bus_btn_next).performClick();
		assertEquals("起点终点不能一种哦~~", ShadowToast.getTextOfLatestToast());
		// Nothing was started by the refused Next.
		assertNull(shadowOf(bus).getNextStartedActivity());

		bus.findViewById(R.id.bus_rl_start).performClick();
		choose(busC, "九龙佐敦");
		bus.findViewById(R.id.bus_btn_next).performClick();
		// A valid Next starts BuyTicker and leaves route and date in Constants, where BuyTicker
		// reads them.
		assertEquals(BuyTicker.class.getName(), shadowOf(bus).getNextStartedActivity().getComponent().getClassName());
		assertEquals("九龙佐敦", Constants.passStartSite);
		assertEquals("深圳罗湖", Constants.passEndSite);
		assertEquals(day, Constants.passTime);
	}

	@Test
	public void buyTickerShowsLineFaresTotalSeatsAndNeedsLogin() {
		// On this route only three seats are left, adults pay 120 and older passengers 80, and
		// there is no child fare.
		BuyTicker buy = openBuyTicker("九龙佐敦", "深圳罗湖", unpadded(DAY)).get();
		assertEquals("九龙佐敦", text(buy, R.id.bt_tv_startPlace));
		assertEquals("佐敦道白加士街口", text(buy, R.id.bt_tv_startSiteDetails));
		assertEquals("深圳罗湖", text(buy, R.id.bt_tv_endSite));
		assertEquals("(首班08:00-末班20:00)", text(buy, R.id.bt_first_bus_time));
		assertEquals("08:00 20:00", text(buy, R.id.td_bus_time_info));
		assertEquals("￥120/张", text(buy, R.id.bt_tv_adult_ticket_price));
		assertEquals("￥80/张", text(buy, R.id.bt_tv_older_ticket_price));
		assertEquals(View.GONE, buy.findViewById(R.id.bt_rl_child).getVisibility());
		assertTrue(text(buy, R.id.bt_tv_warning).startsWith("请于开车前15分钟到达上车点"));

		click(buy, R.id.bt_adult_ticket_add, 2);
		click(buy, R.id.bt_older_ticket_add, 1);
		// Two adults and one older ticket: 2 × 120 + 80 = 320.
		assertEquals("￥320", text(buy, R.id.bt_tv_money));
		// A fourth ticket is more than the three seats, so it toasts and the total stays at 320.
		click(buy, R.id.bt_older_ticket_add, 1);
		assertEquals("还有余票3张", ShadowToast.getTextOfLatestToast());
		assertEquals("￥320", text(buy, R.id.bt_tv_money));

		// With UserID unset, paying opens LoginActivity.
		click(buy, R.id.bt_btn_goPay, 1);
		assertEquals(LoginActivity.class.getName(), shadowOf(buy).getNextStartedActivity().getComponent().getClassName());
		// With UserID 1 the seat count is checked again, and paying is refused with a toast spaced
		// unlike the counter's.
		Constants.UserID = 1;
		click(buy, R.id.bt_btn_goPay, 1);
		assertEquals("还有余票 3 张", ShadowToast.getTextOfLatestToast());
		// After one older ticket is taken off, the order opens OrderConfirmation with three
		// tickets.
		click(buy, R.id.bt_older_ticket_reduce, 1);
		click(buy, R.id.bt_btn_goPay, 1);
		assertEquals(OrderConfirmation.class.getName(), shadowOf(buy).getNextStartedActivity().getComponent().getClassName());
		// payAllMoney is stored as an Integer while allTicketNum is a String, so both asserts pin
		// those types.
		assertEquals(320, Constants.orderInfo.get("payAllMoney"));
		assertEquals("3", Constants.orderInfo.get("allTicketNum"));
	}

	@Test
	public void aLineWithOneDepartureCanBePaid() throws Exception {
		Constants.UserID = 1;
		// The line's departures are cut to the single entry 20:00 before BuyTicker loads them.
		synchronized (server.data()) {
			row("lines", "lineid", "L03").put("classes", "20:00");
		}
		BuyTicker buy = openBuyTicker("九龙佐敦", "深圳罗湖", unpadded(DAY)).get();
		click(buy, R.id.bt_adult_ticket_add, 1);
		click(buy, R.id.bt_btn_goPay, 1);
		// Paying still starts the next screen with only one departure in the list.
		assertNotNull(shadowOf(buy).getNextStartedActivity());
	}

	@Test
	public void orderIsCreatedPaidThroughTheGatewayAndQueried() throws Exception {
		Constants.UserID = 1;
		// a date as Commons.getDate gives it (zero-padded)
		ActivityController<OrderConfirmation> occ = confirm("上环信德中心", "深圳湾口岸", DAY.toString(), R.id.bt_adult_ticket_add,
				R.id.bt_child_ticket_add);
		OrderConfirmation oc = occ.get();
		// The code label fills only once the server has answered with an order number.
		assertTrue(pumpUntil(() -> text(oc, R.id.pp_tv_code_text).length() > 0, 10000));
		String orderNum = text(oc, R.id.pp_tv_code_text);
		// back asks first and keeps the screen
		oc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		oc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(oc.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The server row holds the user, the total, status 1 and the zero-padded date as sent.
		JSONObject order = row("orders", "order_id", orderNum);
		assertEquals("1", order.getString("user_id"));
		assertEquals("160", order.getString("money"));
		assertEquals("1", order.getString("status"));
		assertEquals(DAY.toString(), order.getString("date"));

		oc.findViewById(R.id.pp_goPay).performClick();
		// Pay gets order number, total and ticket count, all as String extras.
		Intent pay = shadowOf(oc).getNextStartedActivity();
		assertEquals(Pay.class.getName(), pay.getComponent().getClassName());
		assertEquals(orderNum, pay.getStringExtra("orderNum"));
		assertEquals("160", pay.getStringExtra("payAllMoney"));
		assertEquals("2", pay.getStringExtra("allTicketNums"));
		// The return button leaves Pay without a payment.
		Robolectric.buildActivity(Pay.class, pay).setup().get().findViewById(R.id.pay_btn_return).performClick();

		// back from the gateway, which never marks an order paid
		occ.pause().stop().restart().resume();
		assertTrue(pumpUntil(() -> oc.findViewById(R.id.oc_rl_failed).getVisibility() == View.VISIBLE, 10000));
		assertEquals("订单描述：未支付", text(oc, R.id.oc_tv_failed_warning));
		assertEquals(View.GONE, oc.findViewById(R.id.oc_rl_success).getVisibility());
		oc.findViewById(R.id.oc_btn_payagain).performClick();
		assertEquals(Pay.class.getName(), shadowOf(oc).getNextStartedActivity().getComponent().getClassName());

		synchronized (server.data()) {
			// Setting status 2 on the live row marks the order paid for the next query.
			order.put("status", "2");
		}
		occ.pause().stop().restart().resume();
		assertTrue(pumpUntil(() -> oc.findViewById(R.id.oc_rl_success).getVisibility() == View.VISIBLE, 10000));
		assertEquals("购买成功", text(oc, R.id.pp_title_text));
		assertEquals(View.GONE, oc.findViewById(R.id.oc_rl_failed).getVisibility());
		// The view textView15 opens MyTicker and finishes the confirmation.
		oc.findViewById(R.id.textView15).performClick();
		assertEquals(MyTicker.class.getName(), shadowOf(oc).getNextStartedActivity().getComponent().getClassName());
		assertTrue(oc.isFinishing());
	}

	@Test
	public void refusedOrdersShowTheirReasons() throws Exception {
		Constants.UserID = 1;
		// two buyers see the same 3 seats; the first order takes 2, the second is refused as sold out
		ActivityController<BuyTicker> first = openBuyTicker("九龙佐敦", "深圳罗湖", unpadded(DAY));
		ActivityController<BuyTicker> second = openBuyTicker("九龙佐敦", "深圳罗湖", DAY.toString());
		// The first buyer orders two adults of the three seats.
		OrderConfirmation firstOc = payFrom(first, R.id.bt_adult_ticket_add, R.id.bt_adult_ticket_add).get();
		assertTrue(pumpUntil(() -> text(firstOc, R.id.pp_tv_code_text).length() > 0, 10000));
		// The second buyer's two tickets no longer fit and the order is refused with this reason.
		assertRefused(payFrom(second, R.id.bt_adult_ticket_add, R.id.bt_adult_ticket_add).get(), "哎呀，这个线路的车票卖完了，要不换一条试试？");
		// A fresh screen now sees one seat, so a second adult is refused by toast.
		BuyTicker third = openBuyTicker("九龙佐敦", "深圳罗湖", unpadded(DAY)).get();
		click(third, R.id.bt_adult_ticket_add, 2);
		assertEquals("还有余票1张", ShadowToast.getTextOfLatestToast());

		// This route has a line but is refused when ordered, with its own reason.
		assertRefused(confirm("深圳罗湖", "东莞南城", unpadded(DAY), R.id.bt_adult_ticket_add).get(), "暂不支持[一路向北]哦~~~");

		// BuyTicker loads its line while the server runs; stopping it afterwards makes only the
		// order request fail.
		ActivityController<BuyTicker> offline = openBuyTicker("上环信德中心", "深圳湾口岸", unpadded(DAY));
		server.stop();
		assertRefused(payFrom(offline, R.id.bt_adult_ticket_add).get(), "哎呀~~ 没连上网，重试一下就好了~~~");
	}

	@Test
	public void anOrderAnsweredAfterTheUserLeftShowsNoDialog() {
		Constants.UserID = 1;
		ActivityController<BuyTicker> buy = openBuyTicker("深圳罗湖", "东莞南城", unpadded(DAY));
		OrderConfirmation oc;
		// The server data lock is held while the screen opens and is left through back and the
		// dialog's negative button.
		synchronized (server.data()) { // the answer comes once the user has left
			oc = payFrom(buy, R.id.bt_adult_ticket_add).get();
			oc.findViewById(R.id.pp_back).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		}
		awaitMessage(oc, 10000, 1);
		ShadowLooper.idleMainLooper();
		// After the answer is handled on the main looper, no dialog is showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aRouteWithoutALineClosesBuyTicker() {
		// The statics are set directly, as openBuyTicker would wait for a line that never shows.
		Constants.passStartSite = "九龙佐敦";
		Constants.passEndSite = "深圳湾口岸";
		Constants.passTime = unpadded(DAY);
		BuyTicker buy = Robolectric.buildActivity(BuyTicker.class).setup().get();
		// With no line found, BuyTicker finishes itself after this toast.
		assertTrue(pumpUntil(buy::isFinishing, 10000));
		assertEquals("末班车已过，或当天没有该班次的车1", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myTicketsListsCurrentAndHistoryRefreshesAndShowsADetailWithItsQrCode() throws Exception {
		Constants.UserID = 1;
		MyTicker my = Robolectric.buildActivity(MyTicker.class).setup().get();
		// The button labels carry the counts: two current tickets and three in history.
		assertTrue(pumpUntil(() -> text(my, R.id.myticker_btn_myticker).equals("我的车票(2)"), 10000));
		assertEquals("历史记录(3)", text(my, R.id.myticker_btn_history));
		ListView lv = (ListView) my.findViewById(R.id.myticker_lv);
		// row builds each item view from the adapter, so the list need not be laid out.
		assertEquals("10000101", text(row(lv, 0), R.id.item_tv_exchange_code));
		assertEquals("上环信德中心 至 深圳湾口岸", text(row(lv, 0), R.id.item_tv_site));
		my.findViewById(R.id.myticker_btn_history).performClick();
		assertEquals(3, lv.getAdapter().getCount());
		// The third history row is a forwarded ticket and shows the number it went to.
		assertEquals("已转发给", text(row(lv, 2), R.id.ticker_send_phone));
		assertEquals("13912345678", text(row(lv, 2), R.id.ticker_send_phone_text));

		// the unpaid order is paid meanwhile: a refresh lists its ticket
		synchronized (server.data()) {
			// Order 100003 is marked paid on the server before the refresh.
			row("orders", "order_id", "100003").put("status", "2");
		}
		my.findViewById(R.id.myticket_btn_reflesh).performClick();
		awaitMessage(my, 10000, 1);
		// After the refresh the ListView's count matches its adapter's, so the adapter change was
		// announced.
		assertEquals(lv.getAdapter().getCount(), lv.getCount());
		assertTrue(pumpUntil(() -> text(my, R.id.myticker_btn_myticker).equals("我的车票(3)"), 10000));
		// The paid ticket's QR image is written under the app's data folder, named by its exchange
		// code.
		assertTrue(pumpUntil(() -> new File("/data/data/com.nordetix.androidapp/nordetix/10000301.png").exists(), 10000));

		// Tapping the first current row starts TickerDetails for that ticket.
		lv.performItemClick(row(lv, 0), 0, 0);
		Intent detail = shadowOf(my).getNextStartedActivity();
		TickerDetails td = Robolectric.buildActivity(TickerDetails.class, detail).setup().get();
		assertEquals("10000101", text(td, R.id.qr_code_text));
		assertEquals("2013-07-20", text(td, R.id.td_bus_play_time));
		assertEquals("￥100元/张", text(td, R.id.td_tv_prace));
		assertEquals(View.VISIBLE, td.findViewById(R.id.rl_qr_area).getVisibility());
		// The QR area is visible and its image is a bitmap.
		assertTrue(((ImageView) td.findViewById(R.id.iv_qr_image)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void ticketsStoredBeforeTheLineNoticeColumnAreListed() {
		// The row is inserted with only four columns, so every other column takes its default.
		try (android.database.sqlite.SQLiteDatabase db = new SqliteCreate(RuntimeEnvironment.getApplication(), "myTickets.db", null, 1).getWritableDatabase()) {
			db.execSQL("INSERT INTO MyTicket(UserID, ExchangeCode, ChannelName, TicketState) VALUES (1, '10000009', '', '未使用')");
		}
		// getMyTickets returns a list of lists; index 0 holds current tickets and index 1 history.
		assertEquals("10000009", SqliteOperation.getInstance().getMyTickets("1").get(0).get(0).get("ticketEC"));
	}

	@Test
	public void forwardingATicketMarksItForwarded() throws Exception {
		Constants.UserID = 1;
		MyTicker my = Robolectric.buildActivity(MyTicker.class).setup().get();
		assertTrue(pumpUntil(() -> text(my, R.id.myticker_btn_myticker).equals("我的车票(2)"), 10000));
		ListView lv = (ListView) my.findViewById(R.id.myticker_lv);
		lv.performItemClick(row(lv, 0), 0, 0);
		ActivityController<TickerDetails> tdc = Robolectric.buildActivity(TickerDetails.class, shadowOf(my).getNextStartedActivity()).setup();
		// The forward button on the details screen starts SendMyMobile with the ticket's exchange
		// code.
		tdc.get().findViewById(R.id.td_sendPhone).performClick();
		Intent send = shadowOf(tdc.get()).getNextStartedActivity();
		assertEquals("10000101", send.getStringExtra("ticketEC"));

		SendMyMobile sm = Robolectric.buildActivity(SendMyMobile.class, send).setup().get();
		// A number starting with 2 fails the format check before any confirm dialog appears.
		sendTo(sm, "23800138000");
		assertEquals("号码格式不正确，请确定！", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		sendTo(sm, "13800138000");
		// A valid number shows a confirm dialog; its positive button sends the request.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(pumpUntil(() -> "转发成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The server marks the ticket with code_status 3 and the number it went to.
		JSONObject ticket = row("tickets", "code", "10000101");
		assertEquals("3", ticket.getString("code_status"));
		assertEquals("13800138000", ticket.getString("trans_phone"));

		// After the restart the details screen no longer lets the ticket be forwarded, and the
		// local database lists it in history as forwarded.
		tdc.pause().stop().restart().resume();
		assertFalse(tdc.get().findViewById(R.id.td_sendPhone).isClickable());
		ArrayList<HashMap<String, Object>> history = SqliteOperation.getInstance().getMyTickets("1").get(1);
		assertTrue(history.stream().anyMatch(t -> "10000101".equals(t.get("ticketEC")) && "已转发".equals(t.get("ticketState"))));

		// the same ticket a second time
		SendMyMobile again = Robolectric.buildActivity(SendMyMobile.class, send).setup().get();
		// A second forward of the same ticket is refused by the server with error code 1.
		sendTo(again, "13800138000");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(pumpUntil(() -> "转发失败,错误代码 = 1".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	@Test
	public void routeLineShowsTheStationOnTheMap() {
		BuyTicker buy = openBuyTicker("上环信德中心", "深圳湾口岸", unpadded(DAY)).get();
		// The end-map button starts RouteLine for the end station.
		buy.findViewById(R.id.bt_btn_endMap).performClick();
		RouteLine map = Robolectric.buildActivity(RouteLine.class, shadowOf(buy).getNextStartedActivity()).setup().get();
		MapView mv = (MapView) map.findViewById(R.id.routeline_baidumap);
		// Exactly one overlay is drawn once the station is placed.
		assertTrue(pumpUntil(() -> mv.getOverlays().size() == 1, 10000));
		// The map centre is read back through the projection from the view's middle pixel.
		GeoPoint centre = mv.getProjection().fromPixels(mv.getWidth() / 2, mv.getHeight() / 2);
		// Coordinates are in millionths of a degree and may differ by 1 from rounding.
		assertEquals(22500600, centre.getLatitudeE6(), 1);
		assertEquals(113944100, centre.getLongitudeE6(), 1);
		// The title view is found by its tag "title" in the window.
		assertEquals("深圳湾口岸", ((TextView) map.getWindow().getDecorView().findViewWithTag("title")).getText().toString());
	}

	@Test
	public void selectTimePicksOpeningAndClosingHours() {
		SelectTimeActivity st = Robolectric.buildActivity(SelectTimeActivity.class).setup().get();
		WheelView open = (WheelView) st.findViewById(R.id.open_time);
		WheelView close = (WheelView) st.findViewById(R.id.close_time);
		// Wheel items map to hours as item + 1: items 8 and 20 give 09:00 and 21:00.
		assertEquals(8, open.getCurrentItem());
		assertEquals(20, close.getCurrentItem());
		assertEquals("09:00", Constants.OpenTime);
		assertEquals("21:00", Constants.CloseTime);
		// A negative drag moves the finger up, turning the wheel to later hours.
		drag(open, -200);
		assertTrue(open.getCurrentItem() > 8);
		// The expected text uses the same item + 1 rule, e.g. item 10 gives "11:00".
		String opening = String.format("%02d:00", open.getCurrentItem() + 1);
		assertEquals(opening, Constants.OpenTime);
		drag(close, -60);
		assertTrue(close.getCurrentItem() > 20);
		assertEquals(String.format("%02d:00", close.getCurrentItem() + 1), Constants.CloseTime);
		// a closing hour not after the opening one goes to 24:00
		drag(close, 2000);
		// A long downward drag leaves the closing wheel at its last item, 23, written as 24:00;
		// the opening hour is unchanged.
		assertEquals(23, close.getCurrentItem());
		assertEquals("24:00", Constants.CloseTime);
		assertEquals(opening, Constants.OpenTime);
		// The confirm button closes the picker.
		st.findViewById(R.id.time_selector_btn).performClick();
		assertTrue(st.isFinishing());
	}

	// ------------------------------------------------------------------ helpers

	private static String unpadded(LocalDate d) {
		// Month and day are not zero-padded, e.g. the fifth of March gives "Y-3-5" where toString
		// gives "Y-03-05".
		return d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id, int times) {
		for (int i = 0; i < times; i++) {
			a.findViewById(id).performClick();
		}
	}

	/**
	 * Passing no recycled view makes the adapter inflate a new row each call.
	 */
	private static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	/**
	 * Scans the table's JSONArray and compares the key as a String; it returns the stored object,
	 * so puts on it change server data.
	 */
	private JSONObject row(String table, String key, String value) throws Exception {
		synchronized (server.data()) {
			JSONArray rows = server.data().getJSONArray(table);
			for (int i = 0; i < rows.length(); i++) {
				if (value.equals(rows.getJSONObject(i).getString(key))) {
					return rows.getJSONObject(i);
				}
			}
		}
		// null when no row matches.
		return null;
	}

	/** Touches the day on the calendar (turning months with its buttons) and confirms. */
	private static void pickDay(CalendarActivity cal, LocalDate day) {
		CalendarView view = (CalendarView) cal.findViewById(R.id.calendar);
		// Months compare as year × 12 + month, where getMonth counts from 0 and getMonthValue from
		// 1; the arrows move one month per click.
		while (view.getYear() * 12 + view.getMonth() < day.getYear() * 12 + day.getMonthValue() - 1) {
			cal.findViewById(R.id.btRight).performClick();
		}
		while (view.getYear() * 12 + view.getMonth() > day.getYear() * 12 + day.getMonthValue() - 1) {
			cal.findViewById(R.id.btnLeft).performClick();
		}
		// The looper is idled so the calendar has handled the month change before its grid is
		// read.
		ShadowLooper.idleMainLooper();
		// MonthDisplayHelper gives the row and column of the day for the month the view shows.
		MonthDisplayHelper month = new MonthDisplayHelper(view.getYear(), view.getMonth());
		// The view is taken as a 7 × 7 grid with a header row on top: a day in row 0, column 3 is
		// touched at x = 3.5w/7, y = 1.5h/7.
		float x = (month.getColumnOf(day.getDayOfMonth()) + 0.5f) * view.getWidth() / 7;
		float y = (month.getRowOf(day.getDayOfMonth()) + 1.5f) * view.getHeight() / 7;
		// Only an up event is sent; the calendar selects the day from it.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		cal.findViewById(R.id.myclendar_btn_sure).performClick();
	}

	/** Waits for the bus screen to open ChoicePlace, taps the named row and comes back; returns the names listed. */
	private static List<String> choose(ActivityController<BusActivity> busC, String name) {
		Intent[] next = new Intent[1];
		assertTrue(pumpUntil(() -> (next[0] = shadowOf(busC.get()).getNextStartedActivity()) != null, 10000));
		ChoicePlace cp = Robolectric.buildActivity(ChoicePlace.class, next[0]).setup().get();
		ViewGroup rows = (ViewGroup) cp.findViewById(R.id.ce_ll_allcontents);
		assertTrue(pumpUntil(() -> rows.getChildCount() > 0, 10000));
		List<String> names = new ArrayList<String>();
		// Every second child is read as a station row, starting with the first.
		for (int i = 0; i < rows.getChildCount(); i += 2) {
			View row = rows.getChildAt(i);
			names.add(text(row, R.id.cp_item_tv_name));
			if (name.equals(text(row, R.id.cp_item_tv_name))) {
				// The tap on the row's title area picks it and finishes ChoicePlace.
				row.findViewById(R.id.ce_item_rl_title).performClick();
			}
		}
		assertTrue(cp.isFinishing());
		// Returning to the bus screen runs its restart and resume.
		busC.pause().stop().restart().resume();
		return names;
	}

	/** BuyTicker for a route and date as BusActivity hands them over, once its line is shown. */
	private static ActivityController<BuyTicker> openBuyTicker(String start, String end, String date) {
		Constants.passStartSite = start;
		Constants.passEndSite = end;
		Constants.passTime = date;
		ActivityController<BuyTicker> c = Robolectric.buildActivity(BuyTicker.class).setup();
		// A filled start label shows the line has loaded.
		assertTrue(pumpUntil(() -> text(c.get(), R.id.bt_tv_startPlace).length() > 0, 10000));
		return c;
	}

	/** Counts tickets with the given buttons, pays, and opens the OrderConfirmation that BuyTicker starts. */
	private static ActivityController<OrderConfirmation> payFrom(ActivityController<BuyTicker> buy, int... buttons) {
		// Each button is clicked once, so a button listed twice adds two tickets.
		for (int b : buttons) {
			click(buy.get(), b, 1);
		}
		click(buy.get(), R.id.bt_btn_goPay, 1);
		// The confirmation is built from the intent that paying started.
		return Robolectric.buildActivity(OrderConfirmation.class, shadowOf(buy.get()).getNextStartedActivity()).setup();
	}

	private static ActivityController<OrderConfirmation> confirm(String start, String end, String date, int... buttons) {
		return payFrom(openBuyTicker(start, end, date), buttons);
	}

	private static void assertRefused(OrderConfirmation oc, String reason) {
		// The reason arrives as a dialog once the order request is answered.
		assertTrue(pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		assertEquals(reason, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// A refused order leaves the pay button disabled and no order code shown.
		assertFalse(oc.findViewById(R.id.pp_goPay).isClickable());
		assertEquals("", text(oc, R.id.pp_tv_code_text));
	}

	/** Types the number twice (the second field appears after 11 digits) and presses send. */
	private static void sendTo(SendMyMobile sm, String phone) {
		((EditText) sm.findViewById(R.id.sm_et_phoneNum)).setText(phone);
		// The second field must be visible here, or the repeat number could not be typed.
		assertEquals(View.VISIBLE, sm.findViewById(R.id.sm_et_phoneNumAgain).getVisibility());
		((EditText) sm.findViewById(R.id.sm_et_phoneNumAgain)).setText(phone);
		((Button) sm.findViewById(R.id.sm_btn_sureSend)).performClick();
	}

	/** A vertical finger drag over a wheel. */
	private static void drag(View wheel, int dy) {
		// The drag takes 400 ms: down at the centre, ten moves every 20 ms, then up.
		long t = SystemClock.uptimeMillis();
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Each move covers a tenth of dy, e.g. dy = -200 moves 20 px per step and ends 200 px
			// above the centre.
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y + dy, 0));
	}
}
