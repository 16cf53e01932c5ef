/*
 * Shows a search page whose list has two modes: saved search history, or, once the box has text,
 * the typed text as the first row followed by suggestions fetched on a background thread. The
 * TextWatcher clears the list, shows the typed row at once, and starts a thread that posts
 * suggestions to the Handler. The Handler drops a reply if the box text has changed since the
 * request. History lives in SharedPreferences as one comma-separated string; initData loads it
 * once and refreshHistory extends it when a suggestion is chosen. Choosing a row puts its text,
 * with spaces removed, in Constants.SearchKey, opens SearchActivity and closes this page.
 */
package com.nordetix.androidapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SearchModelActivity extends FinalActivity implements
		View.OnClickListener{
	private SharedPreferences sharedPrefs;
	private ListView listView;
	/**
	 * List mode read by every Adapter method and by the item click listener: 1 shows historyInfo,
	 * 2 shows listInfo.
	 */
	private int type;
	/**
	 * Suggestion rows keyed "SearchText" and "ResultCount"; row 0 is the text as typed, and the
	 * handler keeps that row when it replaces the rest.
	 */
	private ArrayList<HashMap<String, String>> listInfo;
	/**
	 * History entries in stored order; initData ends the list with a clear-history row when any
	 * entry was loaded, and onItemClick treats the last position as that row.
	 */
	private ArrayList<String> historyInfo;
	private Adapter adapter;

	@ViewInject(id=R.id.sv_et_search)
	EditText search_bar;
	private boolean isRun = false;
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String search = s.toString();
			Log.d("OnLineNordeTix", "search:" + search);
			if(null != search && !search.equals("")){				

				// 清空原来的listInfo
				listInfo.clear();
				// Switch to suggestion mode first so the adapter shows the typed row right away,
				// before any reply arrives.
				type = 2;
				HashMap<String, String> typedRow = new HashMap<String, String>();
				typedRow.put("SearchText", s.toString());
				typedRow.put("ResultCount", "0");
				listInfo.add(typedRow);
				adapter.notifyDataSetChanged();
				// 请求数据，获取联想数据
				new Thread() {
					@Override
					public void run() {
						
						// The box is read again on this thread, and the same text goes into the
						// message so the handler can tell whether the reply is stale.
						String search = search_bar.getText().toString();
						ArrayList<HashMap<String, Object>> tempList = Commons.getLenovoData(search);
						ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
						
						int length = tempList.size();
						for(int i=0;i<length;i++){
							HashMap<String,Object> map = tempList.get(i);
							HashMap<String, String> lenoveMap = new HashMap<String, String>();
							// Both values are turned into strings, so each map from
							// Commons.getLenovoData needs both keys present.
							lenoveMap.put("SearchText", map.get("SearchText").toString());
							lenoveMap.put("ResultCount", map.get("ResultCount").toString());
							// These rows are handed to the handler, which shows them on the main
							// thread.
							rows.add(lenoveMap);
						}
						//数据请求完成后通知更新数据
						Message msg = handler.obtainMessage(1, rows);
						msg.getData().putString("SearchText", search);
						msg.sendToTarget();
					}
				}.start();
			}else {
			// Empty box: back to history mode; listInfo keeps its old rows but is no longer shown.
			type = 1;
			adapter.notifyDataSetChanged();
			}
		}
				
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Runs on the main thread. Message 1 brings the suggestions for a text: if the box still holds
	 * that text, they replace the rows under the typed row, and the list switches to suggestions.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Example: a reply for "ab" that arrives after the box became "abc" is dropped
				// here, so only suggestions for the current text show.
				if (!search_bar.getText().toString().equals(msg.getData().getString("SearchText")))
					break;
				type=2;
				// Keep row 0, the typed row added by the watcher, and put the new suggestions
				// after it.
				listInfo.subList(1, listInfo.size()).clear();
				listInfo.addAll((ArrayList<HashMap<String, String>>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.searchview);
		Log.d("OnLineNordeTix", "联想搜索页");
		initView();
		initData();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.sv_listview);
		findViewById(R.id.sv_close).setOnClickListener(this);
		findViewById(R.id.searchview).setOnClickListener(this);
		search_bar.addTextChangedListener(watcher);
	}

	private void initData() {
		sharedPrefs = getSharedPreferences(
				"VERSION_TWO_FOUR_FOUR_SETING", MODE_PRIVATE);

		listInfo = new ArrayList<HashMap<String, String>>();
		historyInfo = new ArrayList<String>();
		String history = sharedPrefs.getString("searchHistory", "");
		if (null != history && history != "") {
			// Entries are split on commas and empty pieces are skipped, so "a,,b" yields a and b.
			String[] hisArray = history.split(",");
			for (int i = 0; i < hisArray.length; i++) {
				String hisSearch = hisArray[i];
				if (null != hisSearch && !"".equals(hisSearch)) {
					historyInfo.add(hisSearch);
				}
			}
		}
		Log.d("OnLineNordeTix", "历史记录 historyinfo 的长度：" + historyInfo.size());
		// The clear-history row is added only when at least one entry was loaded, so an empty
		// history shows an empty list.
		if (historyInfo.size() > 0) {
			historyInfo.add("清除历史记录");
		}
		// Start in history mode; the adapter is created only after both lists exist, because
		// getCount reads them.
		type = 1;
		adapter = new Adapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new onItem());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchview:
			finish();
			break;
		// 返回上一页
		case R.id.sv_close:
			finish();
			break;
		// 点击列表，关闭页面
		case R.id.sv_listview:
			Log.d("OnLineNordeTix", "click listview");
			
			finish();
			break;
		default:
			break;
		}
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
	
	/**
	 * 刷新搜索历史，并保存
	 */
	private void refreshHistory() {
		String searched = search_bar.getText().toString();
		if (null != searched && !"".equals(searched)) {
			int hisLength = historyInfo.size();

			// Only a text not yet in the list is recorded. The trailing clear-history row is
			// dropped first, and at six elements the entry before it too. The new text goes first
			// in the saved string. Example: [a, b, clear] becomes [a, b], "x,a,b" is saved, and
			// the in-memory list becomes [a, b, x].
			if (historyInfo.indexOf(searched) == -1) {
				// 记录少于6条时移除最后一项
				if (hisLength < 6 && hisLength > 0) {
					historyInfo.remove(hisLength - 1);
				} else if (hisLength == 6) {// 记录已满时移除最后两项
					historyInfo.remove(hisLength - 1);
					historyInfo.remove(hisLength - 2);
				}
				// 拼接搜索记录
				String saveHistory = searched;
				for (String historyItem : historyInfo) {
					saveHistory += "," + historyItem;
				}
				historyInfo.add(searched);
				// 保存最新历史
				SharedPreferences.Editor edit = sharedPrefs.edit();
				edit.putString("searchHistory", saveHistory);
				edit.commit();
			}

		}
	}

	class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counting and lookup both follow type, so notifyDataSetChanged after changing type is
			// what swaps the visible list.
			return (type == 1 ? historyInfo.size() : listInfo.size());
		}

		@Override
		public Object getItem(int position) {
			return (type == 1 ? historyInfo.get(position)
					: listInfo.get(position));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and reused; both text views are rewritten on every call so a
			// reused row keeps no old text.
			if (convertView == null) {
				convertView = LayoutInflater.from(SearchModelActivity.this)
						.inflate(R.layout.search_list_item, null);
			}

			TextView tv_result = (TextView) convertView
					.findViewById(R.id.sli_tv_result);
			TextView tv_num = (TextView) convertView
					.findViewById(R.id.sli_tv_result_num);

			if (type == 1) {
				tv_result.setText(historyInfo.get(position));
				tv_num.setText("");
			} else {
				String resultCount =  listInfo.get(position).get("ResultCount");
				Log.d("OnLineNordeTix","result count:"+resultCount);
				// A count of "0" shows nothing beside the text, which covers the typed row; for
				// example "12" becomes "12个搜索结果".
				if(!"0".equals(resultCount))
					resultCount += "个搜索结果";
				else
					resultCount = "";
				tv_result.setText(listInfo.get(position).get("SearchText"));
				tv_num.setText(resultCount);
			}
			return convertView;
		}
	}

	class onItem implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String searchKey;
			if (type == 1) {
				// The last history position is the clear-history row: it empties the saved string
				// and the list, and the page stays open.
				if (position == historyInfo.size() - 1) {
					SharedPreferences.Editor edit = sharedPrefs.edit();
					edit.putString("searchHistory", "");
					edit.commit();
					historyInfo.clear();
					adapter.notifyDataSetChanged();
					return;
				}
				// A history entry is searched without being moved or saved again.
				searchKey = historyInfo.get(position);
			} else {
				searchKey = listInfo.get(position).get("SearchText");
				// The chosen text goes into the box first, because refreshHistory reads the box
				// and not searchKey.
				search_bar.setText(searchKey);
			refreshHistory();
			}
			// 去掉搜索关键字中的空格
			searchKey = searchKey.replace(" ", "");
			Intent intent = new Intent(SearchModelActivity.this,
					SearchActivity.class);
			// The key is handed over through the static Constants.SearchKey; the intent carries no
			// extras.
			Constants.SearchKey = searchKey;
			startActivity(intent);
			finish();
		}
	}
}
