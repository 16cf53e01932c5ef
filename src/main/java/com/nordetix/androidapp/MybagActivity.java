/*
 * Shows the current user's saved discounts from the local database in a list, and lets the user
 * open one, delete one with a long press, or tick several and delete them together. onCreate reads
 * the saved rows on the main thread; if there are any, a worker thread loads each discount's
 * details into listDiscountInfors and posts message 1, and the handler then builds the adapter on
 * the UI thread. Three flags steer the list: isJump lets a tap open the detail screen, visflag
 * shows the checkboxes and makes taps toggle them, and isdelete means the editor button's next
 * press confirms deletion. boolList holds one checked flag per row; the adapter reads it, and rows
 * are always removed from it and from listDiscountInfors at the same index. Deletions update the
 * list at once, then a worker thread removes each discount from the database, may send a DEL
 * command, and calls Commons.createDiscountCloudParams.
 */
package com.nordetix.androidapp;

import android.annotation.SuppressLint;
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
 * 口袋
 */
@SuppressLint("HandlerLeak")
public class MybagActivity extends FinalActivity implements View.OnClickListener {
	
	/**
	 * Spinner shown while the bag loads or a single deletion runs; the handler hides it.
	 */
	@ViewInject(id = R.id.mybag_pb)
	ProgressBar pb;
	/**
	 * Prompt shown instead of the list when the bag has no discounts.
	 */
	@ViewInject(id = R.id.mybag_rl_nothing)
	RelativeLayout rl_promat;
	
	//显示数据
	private MyBagAdapter myBagAdapter; // 本地优惠自定义adapter
	@ViewInject(id = R.id.mybag_lv)
	ListView lv; // 本地优惠需要展现的ListView

	/**
	 * The click attribute makes afinal send this button's clicks to editor(View).
	 */
	@ViewInject(click = "editor", id = R.id.mybag_btn_editor)
	Button btn_editor;
	/**
	 * Set by a long press and read by its confirm dialog; deleteChoices also overwrites it from
	 * its worker thread.
	 */
	private int DiscountID;// 选择要删除的优惠

	/**
	 * One checked flag per row, at the same index as listDiscountInfors; getView draws each
	 * checkbox from it.
	 */
	private List<Boolean> boolList = new ArrayList<Boolean>();
	/**
	 * True while checkboxes are visible and taps toggle them instead of opening the discount.
	 */
	private boolean visflag = false;
	/**
	 * True after the first editor press, so the next press collects the ticked rows.
	 */
	private boolean isdelete = false;
	/**
	 * Only when true does tapping a row open the detail screen; edit mode sets it false.
	 */
	private boolean isJump = true;// 是否跳转页面

	private ArrayList<String> choiceIDS = new ArrayList<String>();
	/**
	 * Row count from GetDiscountList; getMyDiscount uses it as the bound for both of its loops.
	 */
	private int length;// 判断口袋中是否有优惠
	private String saveDiscountID;// 保存多选的id
	private int choiceLength;// 保存选中的多选框的选中的个数
	private StringBuilder sb_allDiscountIDs;// 临时保存所有的优惠id
	private ArrayList<HashMap<String, Object>> listDiscountInfors;// 获取口袋中优惠的所有信息
	private ArrayList<HashMap<String, Object>> allList;
	

	/**
	 * Message 1 arrives after the bag loads and after a single deletion: a fresh adapter is built
	 * from listDiscountInfors if rows remain, otherwise the empty prompt is shown, and the spinner
	 * is hidden either way.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				rl_promat.setVisibility(View.GONE);
				if (listDiscountInfors.size() > 0) {
					myBagAdapter = new MyBagAdapter();
					lv.setAdapter(myBagAdapter);
				} else {
					rl_promat.setVisibility(View.VISIBLE);
				}
				pb.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg);
		}
	};


	// 重载生命周期
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mybag);
		initData();
		// initData must run before isHaveFav, because the loading thread clears
		// listDiscountInfors, which initData creates.
		initView();
		isHaveFav();
		initStatistical();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Reports the screen's resume and pause to the Umeng analytics agent so it can track the
		// session.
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

	// 初始化方法
	private void initData() {
		// Opening the bag resets Constants.notLookNum to zero.
		Constants.notLookNum = 0;
		sb_allDiscountIDs = new StringBuilder();
		listDiscountInfors = new ArrayList<HashMap<String, Object>>();
		allList = new ArrayList<HashMap<String, Object>>();// 获取所有的优惠ID
	}

	private void initView() {
		findViewById(R.id.mybag_btn_goback).setOnClickListener(this);
		
		lv.setOnItemClickListener(onItemClickListener);
		lv.setOnItemLongClickListener(new BagOnItemLongClickListener());
	}

	private void initStatistical(){
		// Records a behaviour entry via Commons and an analytics event named after this screen,
		// and turns on Umeng error reporting.
		Commons.setBehavesToList(this, "5", "0", "0", 1);
		MobclickAgent.onEvent(this, "MyBagActivity");
		MobclickAgent.onError(this);
	}

	/**
	 * 判断optimum表中是否有记录,有声明adapter
	 */
	private void isHaveFav() {
		// 从本地数据库中获取当前用户收藏的所有优惠id
		allList = SqlDal.getInstance().GetDiscountList(Constants.UserID + "");
		// An empty bag starts no thread and never creates the adapter; editor checks the list size
		// first, so it never touches the missing adapter.
		length = allList.size();
		if (length == 0) {
			pb.setVisibility(View.GONE);
			rl_promat.setVisibility(View.VISIBLE);
		} else {
			pb.setVisibility(View.VISIBLE);
			// Loading runs off the UI thread because it queries the database once per discount;
			// results return through the handler.
			new Thread() {
				public void run() {
					getMyDiscount();
				};
			}.start();

		}

	}

	/**
	 * 1.用户登录且网络可用时,生成优惠云端参数 2.将所有的优惠的checkbox的选择都设置为false
	 * 3.根据每个优惠id取出优惠的信息 4.完成后发送消息
	 */

	private void getMyDiscount() {
		// Cloud parameters are built only for a logged-in user (UserID not zero) with network; any
		// exception is printed and loading goes on.
		if (Constants.UserID != 0) { // 用户登录
			if (Commons.IsNetwork(getApplication())) {// 判断网络是否可用
				try {
					Commons.createDiscountCloudParams(MybagActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		boolList.clear(); // 清空bool集合
		listDiscountInfors.clear(); // 清空优惠信息集合
		sb_allDiscountIDs = new StringBuilder();
		// Starts every row unchecked, one flag for each saved row.
		for (int i = 0; i < length; i++) {
			boolList.add(false);
		}
		// 每次重新启动方法,清空优惠码
		Constants.MyBagDisExchange = new HashMap<String, String>();
		// 获取口袋所有的优惠信息,并保存到listDiscountInfors中
		for (int m = 0; m < length; m++) {
			String disID = String.valueOf(allList.get(m).get("DiscountID"));
			// Ids are joined with a trailing comma, e.g. "12,34,", and the result is only logged.
			sb_allDiscountIDs.append(disID).append(",");
			String exChange = String.valueOf(allList.get(m).get("ExchangeCode"));
			Log.d("OnLineNordeTix", "保存兑换码到缓存：" +  exChange + " 优惠id:" + disID);
			Constants.MyBagDisExchange.put(disID, exChange);
			// 优惠信息保存到集合
			ArrayList<String> temp = SqlDal.getInstance().getDisAndShopInfo(
					disID + "discount");
			// Details are looked up under the id plus "discount", e.g. "12discount"; a discount
			// with no stored details adds no row.
			if (temp.size() > 0) {
				HashMap<String, Object> map = Commons.getMap(temp.get(0));
				listDiscountInfors.add(map);
			}
		}
		String params = sb_allDiscountIDs.toString();
		Log.d("OnLineNordeTix", "口袋中的优惠ID：" + sb_allDiscountIDs + " params :" + params);
		// 发送消息
		Message msg = Message.obtain();
		msg.what = 1;
		handler.sendMessage(msg);
	}

	/**
	 * 口袋长按优惠进行删除
	 */
	class BagOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int position, long arg3) {

			// The id comes from the pressed row's map, while the position is captured in pos for
			// the confirm handler.
			DiscountID = Integer
					.parseInt(listDiscountInfors.get(position).get("DiscountID")
							.toString());

			final int pos = position;
			new AlertDialog.Builder(MybagActivity.this).setTitle(R.string.warning).setMessage(R.string.delete_confirm)
						.setPositiveButton(R.string.modify_sure, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								deleteDiscount(DiscountID, pos);
							}
						})
						.setNegativeButton(getString(R.string.update_cancle), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			// Returning true consumes the long press so the item-click listener does not also
			// fire.
			return true;
		}
	}

	/**
	 * 删除收藏的优惠
	 */
	private void deleteDiscount(final int dis, final int position) {
		pb.setVisibility(View.VISIBLE);
		// Both lists drop the row first so the list updates at once and their indices stay
		// aligned.
		listDiscountInfors.remove(position); boolList.remove(position);
		myBagAdapter.notifyDataSetChanged();
		new Thread() {
			public void run() {
				createCmd(dis); // 先取兑换码再删除
				SqlDal.getInstance().deleteFavourite(dis);
				// Message 1 rebuilds the adapter from the shortened list, or shows the empty
				// prompt if it was the last row.
				Message msg = Message.obtain();
				msg.what = 1;
				handler.sendMessage(msg);
				try {
					Commons.createDiscountCloudParams(MybagActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private void createCmd(int discountID) {
		// 删除优惠命令集 DEL,优惠ID,EC,时间戳
		String cmd = "DEL," + discountID + ","
				+ SqlDal.getInstance().getECbyDiscoutnID(discountID + "") + "," + Commons.getCurTime() + ";";
		Log.i("OnLineNordeTix", "生成的命令集 = " + cmd);
		
		Commons.createDiscountOrder(getApplication(), cmd);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a back press triggers CallKeyBack; super still runs, so
		// default handling continues.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			event.startTracking();
			Commons.CallKeyBack(this);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mybag_btn_goback:
			Commons.CallKeyBack(this);
			break;
		default:
			break;
		}
	}
	
	
	
	
	public void btnClickDiscount(View view) {
		btn_editor.setVisibility(View.VISIBLE);
	}

	/**
	 * Works in two presses and does nothing while the list is empty: the first enters edit mode
	 * and shows the checkboxes, the second collects the ticked rows and asks for confirmation, or
	 * resets with a toast if none are ticked.
	 */
	public void editor(View view) {
		if (listDiscountInfors != null && listDiscountInfors.size() >= 1) {
			if (!isdelete) {
				isJump = false;
				isdelete = true;
				btn_editor.setBackgroundResource(R.drawable.btn_right_selector);

				// If the checkboxes were already showing, this press hides them and clears every
				// tick instead.
				if (visflag) {
					visflag = false;
					for (int i = 0; i < boolList.size(); i++) {
						boolList.set(i, false);
					}
				} else {
					visflag = true;
				}
				myBagAdapter.notifyDataSetChanged();
			} else {
				choiceIDS.clear();// 清空以前可能保存的id
				isJump = false;
				if (boolList.size() > 0 && visflag) {
					// Scanning from the end means choiceIDS lists the ticked ids in reverse row
					// order.
					for (int j = boolList.size() - 1; j >= 0; j--) {
						if (boolList.get(j)) {
							saveDiscountID = listDiscountInfors.get(
									j).get("DiscountID").toString();
							choiceIDS.add(saveDiscountID);
						}
					}
				}
				Log.i("OnLineNordeTix", "所有的优惠id = " + choiceIDS);
				visflag = true;
				if (choiceIDS.size() > 0) {
					// 弹出是否删除的提示框
					new AlertDialog.Builder(MybagActivity.this)
							.setMessage("确定要删除选中的优惠吗?")
							.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// Removing from the end keeps lower indices valid:
											// with rows 1 and 3 ticked, removing 3 first leaves
											// row 1 still at index 1.
											for (int j = boolList.size() - 1; j >= 0; j--) {
												Log.d("OnLineNordeTix","当前标记状态："+ boolList.get(j)
																+ " 当前位置：" + j);
												if (boolList.get(j)) {
													boolList.remove(j);
													listDiscountInfors.remove(j);
												}
											}
											// 将判断的一些初始化信息全部恢复
											isdelete = false;
											visflag = false;
											isJump = true;
											btn_editor.setBackgroundResource(R.drawable.btn_new_selector);
											myBagAdapter.notifyDataSetChanged();
											
											// A copy is passed so a later choiceIDS.clear() does
											// not change the list the worker thread is reading.
											deleteChoices(new ArrayList<String>(choiceIDS));
										}
									})
							.setNegativeButton(getString(R.string.update_cancle), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// 将判断的一些初始化信息全部恢复
											isdelete = false;
											visflag = false;
											isJump = true;
											btn_editor.setBackgroundResource(R.drawable.btn_new_selector);
											
											// Cancelling keeps the row count but clears every
											// tick.
											int temp = boolList.size();
											boolList.clear();
											for (int i = 0; i < temp; i++) {
												boolList.add(false);
											}
											
											myBagAdapter.notifyDataSetChanged();
										}
									}).show();
				} else {
					// 将判断的一些初始化信息全部恢复
					isdelete = false;
					visflag = false;
					isJump = true;
					btn_editor.setBackgroundResource(R.drawable.btn_new_selector);

					// 不删除直接退出
					Toast.makeText(MybagActivity.this,
							"你木有选择要删除的优惠啦~", Toast.LENGTH_SHORT)
							.show();
					myBagAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	
	
	
	/**
	 * 在子线程中删除选中的优惠
	 */
	private void deleteChoices(final List<String> many) {
			// The count is taken before the thread starts, and the loop runs over the passed list
			// only.
			choiceLength = many.size();
			new Thread(){
				public void run() {
					for (int i = 0; i < choiceLength; i++) {
						// 获取要删除的优惠id
						DiscountID = Integer.parseInt(many.get(i).toString());
						Log.d("OnLineNordeTix", "要删除的优惠：" + DiscountID);
						// A DEL command is built only for a logged-in user; the local row is
						// deleted either way.
						if (Constants.UserID != 0) { // 用户登录时生成删除命令
							createCmd(DiscountID);
						}
						SqlDal.getInstance().deleteFavourite(DiscountID);
					}
					if (Constants.UserID != 0) {
						try {
							Commons.createDiscountCloudParams(MybagActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
			}.start();
	}
	
	
	

	/**
	 * 本地优惠listview的onItemClickListener
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// In normal mode the tapped row is stored in Constants.CellInfo for MyBagDiscount to
			// read.
			if (isJump) {// 判断点击的状态

				Constants.CellInfo = listDiscountInfors.get(position);
				
				Commons.jump(MybagActivity.this, MyBagDiscount.class);
			}
			// In edit mode the tap toggles the row's checkbox and copies its state into boolList,
			// so a recycled view redraws the right state.
			if (visflag) {
				ViewClass vc = (ViewClass) view.getTag();
				vc.cb.toggle();

				Log.d("OnLineNordeTix", "点击位置：" + position + " checkbox状态："
						+ vc.cb.isChecked());

				if (vc.cb.isChecked()) {
					boolList.set(position, true);
				} else
					boolList.set(position, false);

				Log.d("OnLineNordeTix", "position改变状态后："+ boolList.get(position)); // 日志标记
			}

		}

	};

	/**
	 * 自定义adapter
	 */
	private class MyBagAdapter extends BaseAdapter {
		FinalBitmap fb;

		public MyBagAdapter() {
			fb = FinalBitmap.create(MybagActivity.this);
			// Images shown through fb are cached on disk under this app-data path.
			fb.configDiskCachePath("data/data/com.nordetix.androidapp/iphtos");
		}

		@Override
		public int getCount() {
			return listDiscountInfors.size();
		}

		@Override
		public Object getItem(int position) {
			return listDiscountInfors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewClass vc;
			// A new row view is inflated only when none is recycled; its child views are kept in a
			// ViewClass tag so they are looked up once.
			if (convertView == null) {
				vc = new ViewClass();
				convertView = LayoutInflater.from(MybagActivity.this).inflate(
						R.layout.discount_list_item, null);

				vc.iv_photo = (ImageView) convertView.findViewById(R.id.rli_iv_photo); // 优惠图片
				vc.busName = (TextView) convertView.findViewById(R.id.rec_list_business_name); // 商家名称
				vc.favName = (TextView) convertView.findViewById(R.id.rec_list_fav_name); // 优惠名称
				vc.timeRemain = (TextView) convertView.findViewById(R.id.rec_list_fav_endtime);	// 过期时间
				vc.cb = (CheckBox) convertView.findViewById(R.id.rli_cb);

				convertView.setTag(vc);

			} else {
				vc = (ViewClass) convertView.getTag();
			}
			if (listDiscountInfors.size() > 0) {
				HashMap<String, Object> hm = listDiscountInfors
						.get(position);

				String smallUrl = (String) hm.get("SmallImageUrl");
				String busName = (String) hm.get("MerchantName");
				String disName = (String) hm.get("DiscountName");
				String date = (String) hm.get("ExpireDate");

				// ExpireDate is stored as a timestamp string and converted for display.
				date = Commons.timestampToDate(date);

				fb.display(vc.iv_photo, smallUrl);
				vc.busName.setText(busName);
				vc.favName.setText(disName);
				vc.timeRemain.setText("有效期至：" + date);
				// Set on every bind so a recycled view does not keep another row's tick.
				vc.cb.setChecked(boolList.get(position));

				if (visflag) {
					vc.cb.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE, unlike GONE, keeps the checkbox's space, so rows do not shift
					// when edit mode toggles.
					vc.cb.setVisibility(View.INVISIBLE);
				}
				
				
			}
			return convertView;
		}

	}

	/**
	 * Holds a row's child views; it is stored as the row view's tag and reused when the view is
	 * recycled.
	 */
	static class ViewClass {
		ImageView iv_photo;
		TextView busName;
		TextView favName;
		TextView timeRemain;
		TextView location;
		CheckBox cb;
	}

}
