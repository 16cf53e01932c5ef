/*
 * Shows the current user's saved shops from the local database as a list; tapping a row opens its
 * detail screen, and rows can be deleted one at a time or several at once. On create, the
 * saved-shop rows are read, and if there are any, a worker thread builds one display map per shop
 * and then posts message 1 to the handler, which attaches the adapter on the main thread.
 * listShopInfors and boolList are parallel lists indexed by row position; the adapter reads both,
 * and every removal drops the same index from both. Each delete path removes rows from the
 * database on a worker thread and queues a "DEL" command through Commons. The flags isJump,
 * isdelete and visflag record whether taps open details, select rows, or neither.
 */
package com.nordetix.androidapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqlDal;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 我收藏的店铺
 */
public class MyShopActivity extends FinalActivity implements View.OnClickListener {
	@ViewInject(id = R.id.ms_btn_editor)
	Button btn_editor;
	@ViewInject(id = R.id.myshop_lv)
	ListView lv;
	@ViewInject(id = R.id.myshop_pb)
	ProgressBar pb;
	@ViewInject(id = R.id.myshop_rl_nothing)
	RelativeLayout rl_promat;
	/**
	 * Row count of allList when it was loaded; getMyShop uses it as its loop bound.
	 */
	private int length;
	private ArrayList<HashMap<String, Object>> listShopInfors;// 用来保存所有数据
	/**
	 * Raw saved-shop rows from SqlDal, each read by its "ShopID" key; the handler tests its size
	 * to choose between the list and the empty prompt.
	 */
	private ArrayList<HashMap<String, Object>> allList;
	private MyShopAdapter myShopAdapter;
	/**
	 * Comma-joined shop IDs with a trailing comma, such as "7,12,"; in the shown code it is only
	 * logged.
	 */
	private StringBuilder sb_allShopIDs;
	/**
	 * Checked state per row, parallel to listShopInfors; getView reads index position, so it must
	 * hold at least as many entries as there are rows.
	 */
	private List<Boolean> boolList = new ArrayList<Boolean>();// 保存 cb状态
	private boolean visflag = false; // 是否显示复选框
	private boolean isdelete = false; // false表示可以进入删除
	private boolean isJump = true; // 为true 才可以进入 detail
	/**
	 * Holds only the last ID collected in editor; choiceIDS holds them all.
	 */
	private String saveShopID;
	private ArrayList<String> choiceIDS = new ArrayList<String>();
	/**
	 * Copied from the list size before the worker thread starts, and used as that thread's loop
	 * bound.
	 */
	private int choiceLength;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_shop);
		// initData must run before isHaveShop, because the load writes into the lists it creates.
		initData();
		initView();
		isHaveShop();
		initStatistical();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initData() {
		// Resets a shared counter in Constants each time this screen opens.
		Constants.notLookShopNum = 0;

		sb_allShopIDs = new StringBuilder();
		listShopInfors = new ArrayList<HashMap<String, Object>>();
		allList = new ArrayList<HashMap<String, Object>>();

	}

	private void initView() {
		findViewById(R.id.ms_btn_goback).setOnClickListener(this);
		btn_editor.setOnClickListener(this);
		lv.setOnItemClickListener(onItemClickListener);
		lv.setOnItemLongClickListener(new ShopOnItemLongClickListener());
	}

	/**
	 * 统计
	 */
	private void initStatistical() {
		Commons.setBehavesToList(this, "5", "0", "0", 1);
		MobclickAgent.onEvent(this, "MyBagActivity");
		MobclickAgent.onError(this);
	}

	/**
	 * 是否有我的店铺
	 */
	private void isHaveShop() {
		// UserID is an int, so it is converted to a String for the query.
		allList = SqlDal.getInstance().GetMyShopList(Constants.UserID + "");
		length = allList.size();
		Log.d("OnLineNordeTix", "店铺数：" + length);
		if (length == 0) {
			pb.setVisibility(View.GONE);
			rl_promat.setVisibility(View.VISIBLE);
		} else {
			// Stays visible until the handler receives message 1 and hides it.
			pb.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					getMyShop();
				}
			}.start();
		}

	}

	/**
	 * 获取我的店铺
	 */
	private void getMyShop() {
		// 创建云指令
		if (Constants.UserID != 0) {
			if (Commons.IsNetwork(getApplication())) {
				Commons.createShopCloudParams(MyShopActivity.this);
			}
		}
		boolList.clear();
		listShopInfors.clear();
		sb_allShopIDs = new StringBuilder();

		// Adds one unchecked entry for each shop in allList, so later removals by index line up.
		for (int i = 0; i < length; i++) {
			boolList.add(false);
		}

		for (int m = 0; m < length; m++) {
			String shopId = (String) allList.get(m).get("ShopID");
			Log.d("OnLineNordeTix", "店铺id：" + shopId);
			sb_allShopIDs.append(shopId).append(",");
			ArrayList<String> temp = SqlDal.getInstance().getDisAndShopInfo(
					shopId + "shop");
			if (temp.size() > 0) {
				HashMap<String, Object> map = Commons.getMap(temp.get(0));
				listShopInfors.add(map);
			}
		}
		String params = sb_allShopIDs.toString();

		Log.d("OnLineNordeTix", "收藏的店铺ID：" + sb_allShopIDs + " params :"+params);
		// The lists are complete at this point; the handler builds the adapter on the main thread.
		Message msg = Message.obtain();
		msg.what = 1;
		handler.sendMessage(msg);
	}

	/**
	 * 删除店铺
	 * 
	 * @param shopID
	 * @param position
	 */
	private void deleteShop(final String shopID, final int position) {
		pb.setVisibility(View.VISIBLE);
		// The row is removed from both parallel lists at the same index before the adapter
		// refreshes.
		listShopInfors.remove(position); boolList.remove(position);
		myShopAdapter.notifyDataSetChanged();
		new Thread() {

			public void run() {
				SqlDal.getInstance().deleteMyShop(shopID);
				Message msg = Message.obtain();
				msg.what = 1;
				// Message 1 builds a new adapter over the already trimmed list and hides the
				// progress bar.
				handler.sendMessage(msg);
				// Unlike deleteChoices, this path queues the command without checking whether a
				// user is logged in.
				createCmd(shopID);
				try {
					Commons.createShopCloudParams(MyShopActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 创建删除指令集
	 * 
	 * @param shopID
	 */
	private void createCmd(String shopID) {
		// For example, shopID "12" gives "DEL,12," followed by the current time and ";".
		String cmd = "DEL" + "," + shopID + "," + Commons.getCurTime() + ";";
		Log.i("OnLineNordeTix", "生成的命令集 = " + cmd);
		Commons.createShopOrder(getApplication(), cmd);
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// isJump is false while the list is in edit mode, so a tap there only changes the
			// checkbox.
			if (isJump) {
				Constants.CellInfo = listShopInfors.get(position);
				Commons.jump(MyShopActivity.this, MyShopDetailActivity.class);
			}

			// 控制cb状态
			if (visflag) {
				ViewClass vc = (ViewClass) view.getTag();
				// The row's holder is read from its tag, and the new checkbox state is copied into
				// boolList so that recycled views show it again.
				vc.cb.toggle(); // 切换checkBox的状态
				if (vc.cb.isChecked()) {
					boolList.set(position, true);
				} else {
					boolList.set(position, false);
				}
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reacts only to the first back-key event, not to auto-repeats; the event still goes on to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			event.startTracking();
			Commons.CallKeyBack(MyShopActivity.this);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ms_btn_goback:
			Commons.CallKeyBack(MyShopActivity.this);
			break;
		case R.id.ms_btn_editor:
			// Edit mode can only start when at least one row is shown.
			if (listShopInfors != null && listShopInfors.size() >= 1) {
				editor();
			}
			break;

		default:
			break;
		}
	}

	public void btnClickDiscount(View view) {
		btn_editor.setVisibility(View.VISIBLE);
	}

	/**
	 * 编辑
	 */
	private void editor() {
		// First press: enter edit mode. visflag is normally false here, so the checkboxes appear;
		// if it was true, all checks are cleared and the boxes hide.
		if (!isdelete) {
			isJump = false;
			isdelete = true;
			btn_editor.setBackgroundResource(R.drawable.btn_right_selector);
			if (visflag) {
				visflag = false;
				for (int i = 0; i < boolList.size(); i++) {
					boolList.set(i, false);
				}
			} else {
				visflag = true;
			}
			myShopAdapter.notifyDataSetChanged();
		} else {
			choiceIDS.clear();
			isJump = false;
			if (boolList.size() > 0 && visflag) {
				// Scans from the last row to the first, so choiceIDS lists the checked shops in
				// descending position order.
				for (int j = boolList.size() - 1; j >= 0; j--) {
					if (boolList.get(j)) {
						saveShopID = listShopInfors.get(j).get("ShopID").toString();
						choiceIDS.add(saveShopID);
					}
				}
			}
			Log.i("OnLineNordeTix", "所有的优惠id = " + choiceIDS);
			visflag = true;
			if (choiceIDS.size() > 0) {
				new AlertDialog.Builder(this)
						.setMessage("确定要删除选中的店铺吗?")
						.setPositiveButton(getString(R.string.sure),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Removes checked rows from the end backward, so the
										// indexes still to be visited do not shift.
										for (int j = boolList.size() - 1; j >= 0; j--) {
											if (boolList.get(j)) {
												boolList.remove(j);
												listShopInfors.remove(j);
											}
										}
										isdelete = false;
										visflag = false;
										isJump = true;
										btn_editor
												.setBackgroundResource(R.drawable.btn_new_selector);
										myShopAdapter.notifyDataSetChanged();
										// Passes a copy, so a later choiceIDS.clear() on the main
										// thread cannot change the list the worker thread is
										// reading.
										deleteChoices(new ArrayList<String>(choiceIDS));
									}
								})
						.setNegativeButton(getString(R.string.update_cancle),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										isdelete = false;
										visflag = false;
										isJump = true;
										btn_editor
												.setBackgroundResource(R.drawable.btn_new_selector);
										// Keeps the same number of entries but unchecks every one,
										// so the list stays aligned with the rows.
										int temp = boolList.size();
										boolList.clear();
										for (int i = 0; i < temp; i++) {
											boolList.add(false);
										}
										myShopAdapter.notifyDataSetChanged();
									}
								}).show();
			} else {
				// Nothing was checked: leaves edit mode with no dialog.
				isdelete = false;
				visflag = false;
				isJump = true;
				btn_editor.setBackgroundResource(R.drawable.btn_new_selector);
				Toast.makeText(this, "你木有选择要删除的店铺啦~", Toast.LENGTH_SHORT)
						.show();
				myShopAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 删除选中
	 * 
	 * @param many
	 */
	private void deleteChoices(final List<String> many) {
		choiceLength = many.size();
		new Thread() {
			String ShopID;

			public void run() {
				for (int i = 0; i < choiceLength; i++) {
					ShopID = many.get(i).toString();
					SqlDal.getInstance().deleteMyShop(ShopID);

					if (Constants.UserID != 0) {
						createCmd(ShopID); // 给服务端
					}
				}
				// The cloud parameters are rebuilt once after all commands have been queued, and
				// only for a logged-in user.
				if (Constants.UserID != 0) {
					Commons.createShopCloudParams(MyShopActivity.this);
				}
			}
		}.start();
	}

	/**
	 * 提示的Handler
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 comes from loading or single-shop deletion; message 2 refreshes the
			// current adapter without creating a new one.
			switch (msg.what) {
			case 1:
				rl_promat.setVisibility(View.GONE);
				// Tests allList, the originally loaded rows, not the rows now shown.
				if(allList.size()>0){
					myShopAdapter = new MyShopAdapter();
					lv.setAdapter(myShopAdapter);
				}else{
					rl_promat.setVisibility(View.VISIBLE);
				}
				pb.setVisibility(View.GONE);
				
				break;
			case 2: // 更新状态
				myShopAdapter.notifyDataSetChanged();
				pb.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 长按删除
	 */
	class ShopOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				final int position, long arg3) {
			// The shop ID is read when the long press happens, before the dialog opens.
			final String ShopID = listShopInfors.get(position).get("ShopID")
					.toString();
			final int pos = position;
			new AlertDialog.Builder(MyShopActivity.this)
					.setTitle(R.string.warning)
					.setMessage(R.string.delete_confirm)
					.setPositiveButton(R.string.modify_sure,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									deleteShop(ShopID, pos);
								}
							})
					.setNegativeButton(getString(R.string.update_cancle),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
			// Returning true consumes the long press, so the item click listener does not also
			// fire.
			return true;
		}
	}

	/**
	 * 适配器
	 * 
	 */
	private class MyShopAdapter extends BaseAdapter {
		/**
		 * One image loader per adapter; handleMessage creates a new adapter, and with it a new
		 * loader, each time it receives message 1.
		 */
		FinalBitmap fb = FinalBitmap.create(MyShopActivity.this);

		public MyShopAdapter() {
			fb.configDiskCachePath("data/data/com.nordetix.androidapp/iphtos");
		}

		@Override
		public int getCount() {
			return listShopInfors.size();
		}

		@Override
		public Object getItem(int position) {
			return listShopInfors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reused views come from the holder stored in the tag; new views are inflated with a
			// null parent, and then both info blocks are made visible.
			if (listShopInfors.size() > 0) {
				final ViewClass vc;
				if (convertView == null) {
					vc = new ViewClass();
					convertView = LayoutInflater
							.from(MyShopActivity.this)
							.inflate(R.layout.discount_list_item, null);
					
					convertView.findViewById(R.id.rec_location_info).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.rec_discount_number_info).setVisibility(View.VISIBLE);
					vc.tv_about1 = (TextView) convertView.findViewById(R.id.rec_number_info1);
					vc.tv_about2 = (TextView) convertView.findViewById(R.id.rec_number_info2);
					vc.tv_discount = (TextView) convertView.findViewById(R.id.rec_tv_discount);
					vc.iv_photo = ((ImageView) convertView.findViewById(R.id.rli_iv_photo));
					vc.busName = (TextView) convertView.findViewById(R.id.rec_list_business_name);
					vc.favName = (TextView) convertView.findViewById(R.id.res_location_text);
					vc.cb = ((CheckBox) convertView.findViewById(R.id.rli_cb));
					convertView.setTag(vc);
				} else {
					vc = (ViewClass) convertView.getTag();
				}
				if (listShopInfors.size() > 0) {
					HashMap<String, Object> hm = listShopInfors.get(position);
					String smallUrl = (String) hm.get("SmallImageUrl");
					String busName = (String) hm.get("ShopName");
					String localName = (String) hm.get("Address");
					String about1 = (String) hm.get("DiscountCount");
					String about2 = (String) hm.get("ProductCount");
					// The discount badge is hidden only when the count is exactly "0"; a missing
					// count (null) leaves it shown.
					if(!"0".equals(about1)){
						vc.tv_discount.setVisibility(View.VISIBLE);
					}else{
						vc.tv_discount.setVisibility(View.GONE);
					}
					// For example, a DiscountCount of "3" shows as "3个优惠".
					String aboutDis= about1 + "个优惠";
					String aboutPro = about2 + "个商品";
					vc.tv_about1.setText(aboutDis);
					vc.tv_about2.setText(aboutPro);
					fb.display(vc.iv_photo, smallUrl);
					vc.busName.setText(busName);
					vc.favName.setText(localName);
					// Checked state must be set on every bind, because recycled views still show
					// the previous row's checkbox.
					vc.cb.setChecked(boolList.get(position));
					if (visflag) {
						vc.cb.setVisibility(View.VISIBLE);
					} else {
						// INVISIBLE rather than GONE keeps the row layout the same in both modes.
						vc.cb.setVisibility(View.INVISIBLE);
					}
				}
			}
			return convertView;
		}
	}

	/**
	 * View holder stored in each row's tag; getView never assigns location or timeRemain.
	 */
	static class ViewClass {
		ImageView iv_photo;
		TextView busName;
		TextView favName;
		TextView location;
		CheckBox cb;
		TextView timeRemain, tv_discount;
		TextView tv_about1;
		TextView tv_about2;
	}

}
