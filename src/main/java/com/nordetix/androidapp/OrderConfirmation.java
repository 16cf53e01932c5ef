/*
 * Shows a just-submitted bus ticket order taken from the shared Constants.orderInfo cache,
 * registers it with the server on a background thread, and lets the user pay or open their ticket
 * list. setData fills the rows and total, then a worker thread calls Commons.getOrderNum and posts
 * message 1, or message 3 when there is no network, to the handler. The handler shows either the
 * order number or a warning dialog chosen from Constants.orderResultNum. When the activity comes
 * back to the front, for example from the payment screen, onRestart queries the order status on
 * another thread and posts message 2 so the handler can show the success or failure panel.
 * orderNum is the state shared between the worker threads, the handler and the pay buttons.
 */
package com.nordetix.androidapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

@SuppressLint("HandlerLeak")
/**
 * 提交订单后的结果
 * 付款，再付款，查看我的车票
 */
public class OrderConfirmation extends Activity implements View.OnClickListener {
	private TextView tv_startSite, tv_endSite, tv_getDate, tv_adultNum,
			tv_childenNum, tv_olderNum, tv_tpNum, tv_ticketNum, tv_allPrace, tv_orderNum,tv_title;
	private Button btn_next, btn_myTickets;
	/**
	 * Starts as an empty map, but setData points it at the Constants.orderInfo map itself, so the
	 * clear in onDestroy empties this field as well.
	 */
	private HashMap<String, Object> orderInfo = new HashMap<String, Object>(),
			hmOrderState;
	/**
	 * Copied as strings from the cache; moneyType later has its display symbol replaced by a
	 * server code on the worker thread.
	 */
	private String lineID, getDate, allFlights, startSite, endSite,
			adultNumStr, childenNumStr, olderNumStr, tpNumStr, moneyType,
			allMoney,orderDesc;
	private RelativeLayout rl_paySuccess, rl_payFailed, rl_orderInfos;
	/**
	 * A count stays 0 when its cached string is empty; allTicketNums is the sum of the four
	 * counts.
	 */
	private int aduleNum = 0, chilendNum = 0, olderNum = 0, tpNum = 0,
			allTicketNums;
	/**
	 * Empty until getOrderNum returns. The handler treats "0" as a refused order, an empty result
	 * as a failed connection, and any other value as the order number. The pay buttons do nothing
	 * while it is empty.
	 */
	private String orderNum = "";
	private ProgressBar oc_pb;
	/**
	 * Order status from the query; only "2" is shown as a successful purchase.
	 */
	private String status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prepay);
		// initView must run first, because setData writes into the views that initView looks up.
		initView();
		// 从缓存中获取订单信息
		setData();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Hides every result panel and shows the progress bar; when message 2 arrives, the handler
		// reveals the panel that matches the status.
		btn_myTickets.setVisibility(View.GONE);
		rl_orderInfos.setVisibility(View.GONE);
		rl_payFailed.setVisibility(View.GONE);
		rl_paySuccess.setVisibility(View.GONE);
		//请求数据
		oc_pb.setVisibility(View.VISIBLE);

		// Queries the order made by the first submission; it is not submitted again. hmOrderState
		// is assigned before the message is sent, so the handler reads the fresh result.
		new Thread() {
			@Override
			public void run() {
				hmOrderState = Commons
						.orderQuery(orderNum);
				Message msg = Message.obtain();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}.start();

	}
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the shared cache so that a later order screen does not pick up this order's
		// values.
		Constants.orderInfo.clear();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		findViewById(R.id.pp_back).setOnClickListener(this);
		findViewById(R.id.oc_btn_payagain).setOnClickListener(this);//马上支付
		// This view and oc_btn_lookmyticket both go to the same branch in onClick, as do
		// oc_btn_payagain and pp_goPay.
		findViewById(R.id.textView15).setOnClickListener(this);//查看我的车票

		btn_next = (Button) findViewById(R.id.pp_goPay);
		btn_next.setOnClickListener(this);
		btn_next.setVisibility(View.VISIBLE);

		// 我的车票
		btn_myTickets = (Button) findViewById(R.id.oc_btn_lookmyticket);
		btn_myTickets.setOnClickListener(this);
		btn_myTickets.setVisibility(View.GONE);
		

		rl_paySuccess = (RelativeLayout) findViewById(R.id.oc_rl_success);
		rl_paySuccess.setVisibility(View.GONE);

		rl_orderInfos = (RelativeLayout) findViewById(R.id.oc_rl_infos);
		rl_orderInfos.setVisibility(View.VISIBLE);

		rl_payFailed = (RelativeLayout) findViewById(R.id.oc_rl_failed);
		rl_payFailed.setVisibility(View.GONE);

		// 出发地
		tv_startSite = (TextView) findViewById(R.id.pp_start_place);
		// 目的地
		tv_endSite = (TextView) findViewById(R.id.pp_end_place);
		// 乘车时间
		tv_getDate = (TextView) findViewById(R.id.pp_tv_take_bus_date);
		// 成人票数
		tv_adultNum = (TextView) findViewById(R.id.oc_tv_adult);
		// 儿童票数
		tv_childenNum = (TextView) findViewById(R.id.oc_tv_childen);
		// 老年票数
		tv_olderNum = (TextView) findViewById(R.id.oc_tv_older);
		// 探亲（来回程）票数
		tv_tpNum = (TextView) findViewById(R.id.oc_tv_tp);
		// 总的车票数
		tv_ticketNum = (TextView) findViewById(R.id.pp_tv_total_ticket_number);
		// 总的车票价格
		tv_allPrace = (TextView) findViewById(R.id.pp_tv_total_ticket_price_text);
		// 订单号
		tv_orderNum = (TextView) findViewById(R.id.pp_tv_code_text);
		// 标题
		tv_title = (TextView)findViewById(R.id.pp_title_text);
		// 进度条
		oc_pb = (ProgressBar) findViewById(R.id.oc_pb);
		oc_pb.setVisibility(View.GONE);
	}

	/**
	 * 从缓存中获取订单信息
	 */
	private void setData() {
		// Every key read below must be present, because get returns null for a missing key and
		// toString would then throw.
		orderInfo = Constants.orderInfo;
		Log.i("OnLineBusApp", "所有订单缓存的信息 = " + Constants.nickName + orderInfo);
		// 线路id
		lineID = Constants.orderInfo.get("lineID").toString();
		// 班次车次
		allFlights = Constants.orderInfo.get("allFlights").toString();
		// 出发地
		startSite = orderInfo.get("pkss").toString();
		tv_startSite.setText(startSite);
		// 目的地
		endSite = orderInfo.get("pess").toString();
		tv_endSite.setText(endSite);
		// 乘车日期
		getDate = orderInfo.get("getDate").toString();
		tv_getDate.setText("乘车日期：" + getDate);
		// 成人票数
		adultNumStr = orderInfo.get("adultNum").toString();
		// The four ticket kinds follow the same pattern. An empty string hides the row and leaves
		// the count at 0. A number is parsed and shown, and the row is hidden again if that number
		// is 0. For example, "2" shows 2 tickets, and "0" hides the row.
		if (adultNumStr.length() > 0) {
			aduleNum = Integer.parseInt(adultNumStr);
			tv_adultNum.setText("成人票 " + aduleNum + "张");
			if (aduleNum == 0) {
				tv_adultNum.setVisibility(View.GONE);
			}
		} else {
			tv_adultNum.setVisibility(View.GONE);
		}

		// 儿童票数
		childenNumStr = orderInfo.get("childNum").toString();
		if (childenNumStr.length() > 0) {
			chilendNum = Integer.parseInt(childenNumStr);
			tv_childenNum.setText("儿童票 " + chilendNum + "张");
			if (chilendNum == 0) {
				tv_childenNum.setVisibility(View.GONE);
			}
		} else {
			tv_childenNum.setVisibility(View.GONE);
		}

		// 老年票数
		olderNumStr = orderInfo.get("olderNum").toString();
		if (olderNumStr.length() > 0) {
			olderNum = Integer.parseInt(olderNumStr);
			tv_olderNum.setText("长者票 " + olderNum + "张");
			if (olderNum == 0) {
				tv_olderNum.setVisibility(View.GONE);
			}
		} else {
			tv_olderNum.setVisibility(View.GONE);
		}
		// 探亲（来回程）票数
		tpNumStr = orderInfo.get("rouNum").toString();
		if (tpNumStr.length() > 0) {
			tpNum = Integer.parseInt(tpNumStr);
			tv_tpNum.setText("来回套票 " + tpNum + "张");
			if (tpNum == 0) {
				tv_tpNum.setVisibility(View.GONE);
			}
		} else {
			tv_tpNum.setVisibility(View.GONE);
		}
		// 所有车票数
		allTicketNums = aduleNum + chilendNum + tpNum + olderNum;
		tv_ticketNum.setText(String.valueOf(allTicketNums) + "张,");
		// 所有车票价格
		moneyType = orderInfo.get("payMoneyType").toString();
		allMoney = orderInfo.get("payAllMoney").toString();
		Log.i("OnLineBusApp", "货币类型 = " + moneyType);
		tv_allPrace.setText(moneyType + allMoney);
		// 获取订单请求号
		oc_pb.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				// Replaces the display symbol with a server code: only this one symbol maps to
				// "0", and any other value maps to "1". The label was set earlier, so it keeps the
				// symbol.
				if (moneyType.equals("\uffe5")) {
					// 人民币
					moneyType = "0";
				} else {
					// 其他币种
					moneyType = "1";
				}
				Message msg = Message.obtain();
				// 先判断网络链接
				if (Commons.IsNetwork(getApplicationContext())) {
					// This is a blocking network call, so it runs off the main thread. allMoney
					// must parse as an int, otherwise parseInt throws on this thread.
					orderNum = Commons.getOrderNum(lineID,
							allFlights, getDate, startSite, endSite,
							allTicketNums, aduleNum, chilendNum, olderNum,
							tpNum, Integer.parseInt(allMoney), moneyType,
							"0", String.valueOf(Constants.UserID),
							Constants.nickName);
					msg.what = 1;//有网络
				} else {
					msg.what = 3;//没网络
				}
				// The message is sent only after orderNum has been assigned, so the handler sees
				// the result.
				handler.sendMessage(msg);
			}
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drops results that arrive after the activity has started finishing, so no views or
			// dialogs are touched then.
			if (isFinishing()) return;
			switch (msg.what) {
			case 1:
				oc_pb.setVisibility(View.GONE);
				// For "0", the refusal reason code picks the text, and any unlisted code keeps the
				// default retry message. Making btn_next unclickable stops payment of the refused
				// order; confirming the dialog closes the screen.
				if (orderNum.length() > 0 ) {
					if (!orderNum.equals("0")) {
						tv_orderNum.setText(orderNum);
					} else {
						Log.d("OrderConfirmation", "");
						String strWarning = "提交订单失败，请重试";
						if ("1".equals(Constants.orderResultNum)) {
							strWarning = "亲，这条线路没有票了，怎么办了，别的票行不？";
						}
						if ("2".equals(Constants.orderResultNum)) {
							strWarning = "昨天已经成为历史，亲，要往前看哦~~看什么看，说你呢，还不回去更改时间~~";
						}
						if ("3".equals(Constants.orderResultNum)) {
							strWarning = "算来算去，票的总数不一样，为什么呢？要不回去再看看？";
						}
						if ("4".equals(Constants.orderResultNum)) {
							strWarning = "总金额不小心出错了~~返回上个界面确认一下呗~~~";
						}
						if ("5".equals(Constants.orderResultNum)) {
							strWarning = "下单失败，不支持币种";
						}
						if ("6".equals(Constants.orderResultNum)) {
							strWarning = "本系统只支持普通车票和热门车票，要不回去再试试？";
						}
						if ("7".equals(Constants.orderResultNum)) {
							strWarning = "哎呀，这个线路的车票卖完了，要不换一条试试？";
						}
						if ("8".equals(Constants.orderResultNum)) {
							strWarning = "你来晚了，今天所有班次车票已售完！去换个时间？";
						}
						if("100".equals(Constants.orderResultNum)){
							strWarning = "暂不支持[一路向北]哦~~~";
						}
						showDialog(strWarning);
						btn_next.setClickable(false);
					}
				} else {
					// An empty orderNum after the call is reported as a connection problem.
					btn_next.setClickable(false);
					showDialog("哎呀~~ 没连上网，重试一下就好了~~~");
				}
				break;
			case 2:
				// 查询订单
				oc_pb.setVisibility(View.GONE);
				TextView tv = (TextView) findViewById(R.id.oc_tv_failed_warning);
				Log.i("OnLineBusApp", "订单状态 = " + hmOrderState+"");
				// A null or empty map only gives a toast. Otherwise status "2" shows the success
				// panel with a new title, and any other status shows the failure panel with
				// status_desc.
				if (hmOrderState != null&& hmOrderState.size() > 0) {
					status = hmOrderState.get("status").toString();
					if ("2".equals(status)) {
						tv_title.setText("购买成功");
						rl_paySuccess.setVisibility(View.VISIBLE);						
					} else {
						rl_payFailed.setVisibility(View.VISIBLE);
						orderDesc = hmOrderState.get("status_desc").toString();
						tv.setText("订单描述：" + orderDesc);
					}
				} else {
					Toast.makeText(OrderConfirmation.this, "提交订单出现未知错误",
							Toast.LENGTH_LONG).show();
				}
				break;
			case 3:
				//没网络
				oc_pb.setVisibility(View.GONE);
				// The OK button does nothing more than close the dialog, so the screen stays open
				// with no order number and payment unavailable.
				new AlertDialog.Builder(OrderConfirmation.this)
						.setTitle(R.string.not_net)
						.setMessage(R.string.notnetwarning)
						.setPositiveButton(R.string.sure,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {

									}

								}).show();
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textView15://查看我的车票
		case R.id.oc_btn_lookmyticket://查看我的车票
			// Finishing removes this screen, so going back from the ticket list does not return
			// here.
			startActivity(new Intent(OrderConfirmation.this, MyTicker.class));
			finish();
			break;
		case R.id.oc_btn_payagain://马上支付
		case R.id.pp_goPay://马上支付
			// 调支付接口
			if (orderNum.length() > 0) {
				Intent intent =new Intent(OrderConfirmation.this, Pay.class);
				intent.putExtra("payAllMoney", allMoney);
				intent.putExtra("orderNum", orderNum);
				intent.putExtra("allTicketNums", String.valueOf(allTicketNums));
				startActivity(intent);
			}
			break;
		case R.id.pp_back:
			showDialog("确定离开吗？");
			break;
		default:
			break;
		}
	}

	/**
	 * 用于提示
	 */
	private void showDialog(String msg) {
		// Used both for error messages and for the leave confirmation. The negative button closes
		// this activity, and the positive "cancel" button has a null listener, so it only
		// dismisses the dialog.
		new AlertDialog.Builder(OrderConfirmation.this)
				.setTitle(R.string.notice)
				.setMessage(msg)
				.setNegativeButton(R.string.modify_sure,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								OrderConfirmation.this.finish();
							}
						}).setPositiveButton("取消", null).show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checking for a repeat count of 0 reacts only to the first back event, not to repeats
		// from holding the key. Returning true consumes the key, so leaving always goes through
		// the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			showDialog("确定离开吗？");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
