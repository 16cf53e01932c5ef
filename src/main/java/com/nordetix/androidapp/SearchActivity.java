/*
 * Shows paged search results for the shared key Constants.SearchKey, as discounts, products or
 * shops. initData fetches one page of 20 rows on a worker thread through Commons.getSearchResult
 * and posts it to the main-thread handler. The handler appends the rows and calls setData, noData
 * or noMore to update the list footers. searchType, oldSearchType, index and the three totals are
 * shared between these steps: setData advances index after each page, and the load-more button
 * calls initData again to fetch the next page. The footer buttons switch the type and start a
 * fresh search from offset 0.
 */
package com.nordetix.androidapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.customview.ListItemView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;

/**
 * 搜索Activity
 */
public class SearchActivity extends FinalActivity implements View.OnClickListener
{
	private ListView sListView;
	private ProgressBar sProgress;
	private TextView et_search;
	
	private RelativeLayout rl_add_more;//加载更多
	private Button bt_add_more;//加载更多
	private ProgressBar pb_add_more;//加载更多加载进度
	private RelativeLayout rl_bad_face;//脸谱
	private RelativeLayout rl_no_result1;//TYPE_DISCOUNT or TFYPE_PRODUCT 无结果
	private RelativeLayout rl_no_result2;//TYPE_SHOP 无结果
	private String search;
	private SearchListAdapter adapter;
	private View foot_view;
	private View no_result_view;//加载更多按钮的视图
	
	private TextView foot_tv_des;
	private TextView foot_tv_left_des;
	private TextView foot_tv_left_num;
	private TextView foot_tv_right_des;
	private TextView foot_tv_right_num;
	/**
	 * Total hits per type, from the last response that returned rows; they bound paging in setData
	 * and are the counts shown in the type-switch footer.
	 */
	private int DiscountCount;
	private int ShopCount;
	private int ProductCount;
	@ViewInject(id = R.id.s_shop_location)
	Button shop_location;// 查看附近商家
	/**
	 * Rows of every page loaded so far for the current key and type; the adapter and the item
	 * click listener both index into it.
	 */
	private ArrayList<HashMap<String, Object>> searchResultList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> ShopFilter = new ArrayList<HashMap<String, Object>>();
	/**
	 * Type sent with the next request; after a non-empty response it takes the type the server
	 * reports.
	 */
	private String searchType = "TYPE_DISCOUNT";
	/**
	 * Type of the rows currently held in searchResultList; initData compares it with searchType to
	 * decide whether to clear the list.
	 */
	private String oldSearchType = "TYPE_DISCOUNT";
	/**
	 * Offset of the next page to request; setData moves it forward by count after each non-empty
	 * page.
	 */
	private int index = 0;
	/**
	 * Page size sent with every request and the step by which index advances.
	 */
	private int count = 20;
	private boolean isLoading = false;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The @ViewInject field shop_location is bound during setContentView, so initView must run
		// after it, and initData needs the adapter that initView creates.
		setContentView(R.layout.search);
		initView();
		initData();
	}

	protected void onResume(){
		MobclickAgent.onResume(this);
		super.onResume();
	}
	protected void onPause(){
		MobclickAgent.onPause(this);
		super.onPause();
	}
	public void onRestart(){
		// Returning from another screen keeps the rows, unless the search screen has replaced
		// Constants.SearchKey: then the new key is loaded.
		if(!Constants.SearchKey.equals(search))
			initData();
		super.onRestart();
	}
	private void initView()
	{
		this.findViewById(R.id.s_back).setOnClickListener(this);
		
		this.sListView = (ListView) findViewById(R.id.s_listview);
		this.sProgress = (ProgressBar) findViewById(R.id.s_pb);
		this.sProgress.setVisibility(View.GONE);
		this.et_search = (TextView) findViewById(R.id.s_et_search);
		this.et_search.setOnClickListener(this);
		shop_location.setVisibility(View.GONE);
		shop_location.setOnClickListener(this);
		
		// First footer: the load-more button and progress bar, the empty-result face, and the
		// links for adding a product or a shop.
		no_result_view = LayoutInflater.from(SearchActivity.this).inflate(R.layout.search_add_model, null);
		this.rl_bad_face = (RelativeLayout)no_result_view.findViewById(R.id.bad_face);
		this.rl_no_result1 = (RelativeLayout)no_result_view.findViewById(R.id.s_add_product);
		this.rl_no_result2 = (RelativeLayout)no_result_view.findViewById(R.id.s_add_shop);
		this.rl_add_more = (RelativeLayout)no_result_view.findViewById(R.id.search_add_more);
		this.bt_add_more = (Button)no_result_view.findViewById(R.id.sdm_add_more_text);
		this.pb_add_more = (ProgressBar)no_result_view.findViewById(R.id.search_add_more_pb);
		
		this.bt_add_more.setOnClickListener(this);
		
		rl_add_more.setVisibility(View.GONE);
		rl_no_result1.setOnClickListener(this);
		rl_no_result2.setOnClickListener(this);
		
		sListView.setVisibility(View.VISIBLE);
		sListView.setOnItemClickListener(itemListener);
		sListView.addFooterView(no_result_view);
		rl_bad_face.setVisibility(View.GONE);
		rl_no_result1.setVisibility(View.GONE);
		rl_no_result2.setVisibility(View.GONE);
		
		
		foot_view = LayoutInflater.from(SearchActivity.this).inflate(R.layout.search_listview_foot, null);
		// Both footers are added before setAdapter, which older Android versions require. Footer
		// rows come after the data rows, so their positions are at or beyond
		// searchResultList.size().
		sListView.addFooterView(foot_view);
		foot_view.setVisibility(View.GONE);
		
		foot_tv_des = (TextView)foot_view.findViewById(R.id.lf_search_result_des);
		foot_tv_left_des= (TextView)foot_view.findViewById(R.id.product_tv_des);
		foot_tv_left_num = (TextView)foot_view.findViewById(R.id.product_tv_result_num);
		
		foot_tv_right_des= (TextView)foot_view.findViewById(R.id.shop_tv_des);
		foot_tv_right_num = (TextView)foot_view.findViewById(R.id.shop_tv_result_num);
		
		// The adapter reads searchResultList live, so each handler update only has to call
		// notifyDataSetChanged.
		adapter = new SearchListAdapter();
		sListView.setAdapter(adapter);
	}

	private void initData()
	{
		// When the type or the key has changed since the last load, earlier rows belong to
		// another search, so the list is cleared and paging restarts at offset 0.
		if(oldSearchType != searchType || !Constants.SearchKey.equals(search)){
			searchResultList.clear();
			index = 0;
			adapter.notifyDataSetChanged();
		}
		// The key is stored only after the comparison above, so the next call compares against the
		// key these rows belong to.
		this.search = Constants.SearchKey;
		et_search.setText(search);
		// Filled in again from the response; it stays empty when a page has no rows.
		ShopFilter = new ArrayList<HashMap<String, Object>>();

		this.sProgress.setVisibility(View.VISIBLE);
		isLoading = true;
		new Thread()
		{
			@Override
			public void run()
			{

				Log.d("OnLineNordeTix", "搜索类型：" + searchType+"关键字："+search);
				ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
				Log.d("OnLineNordeTix","关键字："+search+" 上次搜索类型："+oldSearchType+" 搜索类型："+searchType+" 起点："+index +" 结束点："+count);
				// index is the offset and count the page size. On the first load both type and
				// offset are the defaults, TYPE_DISCOUNT and 0.
				HashMap<String, Object> resultMap = Commons.getSearchResult(
								search,
								searchType,index,count);
				temp = Commons.JsonArray2List((JSONArray) resultMap
						.get("SearchResult"));
				
				Log.d("OnLineNordeTix", "搜索结果：" + resultMap.isEmpty()+" resultMap:"+resultMap.size());
				// Type, totals and ShopFilter are read only from a response that has rows, so an
				// empty response leaves the earlier totals in place.
				if (temp.size() > 0)
				{
					searchType = (String) resultMap.get("Type");
					oldSearchType = searchType;
					DiscountCount = Integer.valueOf(resultMap.get(
							"DiscountCount").toString());

					ProductCount = Integer.valueOf(resultMap.get(
							"ProductCount").toString());

					ShopCount = Integer.valueOf(resultMap.get(
							"ShopCount").toString());
					ShopFilter = Commons.JsonArray2List((JSONArray) resultMap
							.get("ShopFilter"));

					// The worker thread never touches views or the adapter's rows. It hands the page
					// to the handler, which runs on the main thread because it is built during field
					// initialisation.
					handler.obtainMessage(1, temp).sendToTarget();
				}
				else
				{
					// No rows returned. If the list is also empty, the whole search found nothing
					// (message 2); otherwise the previous page was the last one (message 3).
					if(searchResultList.size() <= 0){
						handler.obtainMessage(2).sendToTarget();
					}else{
						handler.obtainMessage(3).sendToTarget();
					}

				}
			}
		}.start();

	}
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			isLoading = false;
			// Message codes: 1 carries a page of rows in obj, 2 means no results at all, 3 means
			// no further pages.
			switch (msg.what)
			{
			case 1:
				searchResultList.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
				setData();
				break;
			case 2:
				noData();
				break;
			case 3:
				noMore();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Empty search: hides the type-switch footer and shows the face together with the add-product
	 * link.
	 */
	private void noData(){
		sProgress.setVisibility(View.GONE);
		foot_view.setVisibility(View.GONE);
		no_result_view.setVisibility(View.VISIBLE);
		rl_bad_face.setVisibility(View.VISIBLE);
		rl_no_result1.setVisibility(View.VISIBLE);
		rl_add_more.setVisibility(View.GONE);
	}
	/**
	 * Only relabels and disables the load-more button; the rows already shown stay.
	 */
	private void noMore(){
		sProgress.setVisibility(View.GONE);
		bt_add_more.setText("已经全部加载");
		bt_add_more.setClickable(false);
	}
	/**
	 * Runs on the main thread after a page has been appended. It refreshes the list, shows the map
	 * button only for shop results, and decides from the type's total whether another page may
	 * exist.
	 */
	private void setData(){
		sProgress.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
		if ("TYPE_SHOP".equals(searchType))
		{
			shop_location.setVisibility(View.VISIBLE);
		}
		else
		{
			shop_location.setVisibility(View.GONE);
		}
		no_result_view.setVisibility(View.VISIBLE);
		rl_bad_face.setVisibility(View.GONE);
		foot_view.setVisibility(View.VISIBLE);
		rl_add_more.setVisibility(View.VISIBLE);
		pb_add_more.setVisibility(View.GONE);
		bt_add_more.setVisibility(View.VISIBLE);
		
		Log.d("OnLineNordeTix", "搜索结果类型：" + searchType);
		// index is checked before it is advanced. Example with DiscountCount 45: pages are fetched
		// at offsets 0, 20 and 40, and index becomes 20, 40 and then 60. The request at offset 60
		// returns no rows, so noMore labels the button as fully loaded.
		if("TYPE_DISCOUNT".equals(searchType)){
			if(index < DiscountCount){
				index+=count;
				bt_add_more.setText("加载更多");
				bt_add_more.setClickable(true);
			}else{
				bt_add_more.setText("已经全部加载");
				bt_add_more.setClickable(false);
			}
			
			// The left and right labels name the two other types in the same order searchOtherType
			// uses for choices 1 and 2. Here left means products and right means shops.
			foot_tv_des.setText("您要找的不是优惠？");
			foot_tv_left_des.setText("我要搜商品");
			foot_tv_right_des.setText("我要搜店铺");
			
			foot_tv_left_num.setText(ProductCount +"条结果");
			foot_tv_right_num.setText(ShopCount+"条结果");
			
		}else if("TYPE_SHOP".equals(searchType)){
			if(index < ShopCount){
				index+=count;
				bt_add_more.setText("加载更多");
				bt_add_more.setClickable(true);
			}else{
				bt_add_more.setText("已经全部加载");
				bt_add_more.setClickable(false);
			}
			// For shop results the footer offers the add-shop link instead of the add-product
			// link.
			rl_no_result1.setVisibility(View.GONE);
			rl_no_result2.setVisibility(View.VISIBLE);
			
			foot_tv_des.setText("您要找的不是店铺？");
			foot_tv_left_des.setText("我要搜优惠");
			foot_tv_right_des.setText("我要搜商品");
			
			foot_tv_left_num.setText(DiscountCount +"条结果");
			foot_tv_right_num.setText(ProductCount+"条结果");
			
		}else{
			if(index < ProductCount){
				index+=count;
				bt_add_more.setText("加载更多");
				bt_add_more.setClickable(true);
			}else{
				bt_add_more.setText("已经全部加载");
				bt_add_more.setClickable(false);
			}
			rl_no_result1.setVisibility(View.VISIBLE);
			rl_no_result2.setVisibility(View.GONE);
			
			foot_tv_des.setText("您要找的不是商品？");
			foot_tv_left_des.setText("我要搜优惠");
			foot_tv_right_des.setText("我要搜店铺");
			
			foot_tv_left_num.setText(DiscountCount +"条结果");
			foot_tv_right_num.setText(ShopCount+"条结果");
		}

	}
	/*
	 * 底部查看其他内容
	 */
	public void searchOther(View v){
		// Maps the left button to choice 1 and the right button to choice 2 of searchOtherType.
		switch (v.getId())
		{
		case R.id.ib_left_type_search:
			searchOtherType(1);
			break;
		
		case R.id.ib_right_type_search:
			searchOtherType(2);
			break;

		default:
			break;
		}
	}
	/**
	 * Picks the target type from the current type and the choice. A target whose last known total
	 * is 0 shows a toast and leaves everything unchanged. Otherwise searchType differs from
	 * oldSearchType, so initData clears the list and restarts at offset 0.
	 */
	private void searchOtherType(int current){
		if ("TYPE_DISCOUNT".equals(searchType))
		{
			if(current == 1){//搜商品
				if(ProductCount == 0){
					Toast.makeText(this, "没有搜到商品哦~", Toast.LENGTH_SHORT).show();
					return;
				}
				searchType = "TYPE_PRODUCT";
			}else{//搜商店
				if(ShopCount == 0){
					Toast.makeText(this, "没有搜到店铺哦~", Toast.LENGTH_SHORT).show();
					return;
				}
				searchType = "TYPE_SHOP";
			}
		}
		else if ("TYPE_PRODUCT".equals(searchType))
		{
			if(current == 1){//搜优惠
				if(DiscountCount == 0){
					Toast.makeText(this, "没有搜到优惠哦~", Toast.LENGTH_SHORT).show();
					return;
				}
				searchType = "TYPE_DISCOUNT";
			}else{//搜商店
				if(ShopCount == 0){
					Toast.makeText(this, "没有搜到店铺哦~", Toast.LENGTH_SHORT).show();
					return;
				}
				searchType = "TYPE_SHOP";
			}
		}
		else
		{
			if(current == 1){//搜优惠
				if(DiscountCount == 0){
					Toast.makeText(this, "没有搜到优惠哦~", Toast.LENGTH_SHORT).show();
					return;
				}
				searchType = "TYPE_DISCOUNT";
			}else{//搜商品
				if(ProductCount == 0){
					Toast.makeText(this, "没有搜到商品哦~", Toast.LENGTH_SHORT).show();
					return;
				}
				searchType = "TYPE_PRODUCT";
			}
		}
		// The key is unchanged; only the type differs from the rows held, which triggers the reset
		// in initData.
		initData();
	}
	public void onClick(View v)
	{
		Intent intent = null;
		switch (v.getId())
		{
		case R.id.s_back:
			this.finish();
			break;
		case R.id.s_shop_location:
			// The map screen reads its data from shared static fields rather than from the intent.
			// Both fields are set before the screen starts. The map gets a copy of the rows, because
			// its worker appends further pages to that list.
			Constants.AllShopList = new ArrayList<HashMap<String, Object>>(searchResultList);
			Constants.MapType = ShopListMapActivity.ListSearchType;// 搜索结果展示模式
			intent = new Intent(SearchActivity.this, ShopListMapActivity.class);
			intent.putExtra("title", "搜索'" + search + "'");
			startActivity(intent);
			break;
		case R.id.s_et_search://重新搜索
			// The key is emptied before the search-entry screen opens. On return, onRestart
			// reloads only if that screen stored a key different from the one these rows belong
			// to.
			Constants.SearchKey = "";
			et_search.setText("");
			intent = new Intent(SearchActivity.this,SearchModelActivity.class);
			startActivity(intent);
			break;
		case R.id.sdm_add_more_text://加载更多
			// The button is disabled until the handler answers, so a second tap cannot start a
			// parallel request. Type and key are unchanged, so initData keeps the rows and fetches
			// at the index that setData advanced.
			bt_add_more.setClickable(false);
			pb_add_more.setVisibility(View.GONE);
			bt_add_more.setText("加载中...");
			initData();
			break;
		case R.id.s_add_product:
			intent = new Intent(SearchActivity.this, AddProductActivity.class);
			startActivity(intent);
			break;
		case R.id.s_add_shop:
			intent = new Intent(SearchActivity.this, AddShopActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
		{
			// Taps on the footer rows have positions at or beyond the data size and are ignored
			// here.
			if (position < searchResultList.size())
			{
				// The detail screen receives the tapped row through a shared static field, not
				// through the intent. The screen is chosen by the current type, with shops as the
				// fallback.
				Constants.CellInfo = searchResultList
						.get(position);
				Intent intent = null;
				if ("TYPE_DISCOUNT".equals(searchType))
				{
					intent = new Intent(SearchActivity.this,
							DiscountDetailActivity.class);
				}
				else if ("TYPE_PRODUCT".equals(searchType))
				{
					intent = new Intent(SearchActivity.this,
							ProductDetailActivity.class);
				}
				else
				{
					intent = new Intent(SearchActivity.this,
							ShopDetailActivity.class);
				}
				startActivity(intent);
			}

		}
	};

	/**
	 * Row views for searchResultList. It creates one FinalBitmap when the adapter is built, and
	 * every row's ListItemView shares it for loading images.
	 */
	class SearchListAdapter extends BaseAdapter
	{
		FinalBitmap fb = null;
		public SearchListAdapter(){
			// Images are cached on disk under the app's data directory, and no_img is shown while
			// one loads.
			fb = FinalBitmap.create(SearchActivity.this);
			fb.configDiskCachePath("data/data/com.nordetix.androidapp/iphtos");
			
			fb.configLoadingImage(R.drawable.no_img);
		}
		@Override
		public int getCount()
		{
			return searchResultList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return searchResultList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;

			// New rows inflate the item layout once and keep their subviews in a ViewHolder tag,
			// so recycled rows skip findViewById.
			if (convertView == null)
			{
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(SearchActivity.this).inflate(
						R.layout.discount_list_item, null);
				viewHolder.imgView = (ImageView) convertView.findViewById(R.id.rli_iv_photo);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.rec_list_business_name);
				viewHolder.filter = (TextView) convertView
						.findViewById(R.id.rec_list_fav_name);
				viewHolder.date = (TextView) convertView
						.findViewById(R.id.rec_list_fav_endtime);

				viewHolder.ll_address = (LinearLayout) convertView
						.findViewById(R.id.rec_location_info);
				viewHolder.tv_address = (TextView) convertView
						.findViewById(R.id.res_location_text);

				viewHolder.ll_about = (LinearLayout) convertView
						.findViewById(R.id.rec_discount_number_info);
				viewHolder.tv_about1 = (TextView) convertView
						.findViewById(R.id.rec_number_info1);
				viewHolder.tv_about2 = (TextView) convertView
						.findViewById(R.id.rec_number_info2);
				viewHolder.tv_distance = (TextView) convertView
						.findViewById(R.id.rec_tv_discount);

				convertView.setTag(viewHolder);
			}
			else
			{
				// A recycled row still shows the previous row's text and sections, so they are
				// cleared and hidden before ListItemView fills in only what this row has.
				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.title.setText("");
				viewHolder.filter.setText("");
				viewHolder.date.setText("");
				viewHolder.ll_about.setVisibility(View.GONE);
				viewHolder.ll_address.setVisibility(View.GONE);
				viewHolder.tv_address.setText("");
				viewHolder.tv_distance.setVisibility(View.GONE);
				viewHolder.tv_about1.setText("");
				viewHolder.tv_about2.setText("");
			}
			HashMap<String, Object> row = searchResultList.get(position);
			// Any type other than discount or product is rendered as a shop row.
			String type = "TYPE_SHOP";//默认为店铺
			
			if ("TYPE_DISCOUNT".equals(searchType))
			{
				type = "TYPE_DISCOUNT";
			}
			else if ("TYPE_PRODUCT".equals(searchType))
			{
				type = "TYPE_PRODUCT";
			}
			new ListItemView(fb)
					.setListItemView(SearchActivity.this, convertView, row, type);

			return convertView;
		}
	}

	// 优化listview
	class ViewHolder
	{
		/**
		 * Subviews of one list row, found once at inflation and reused while the row is recycled.
		 */
		public ImageView imgView;
		public TextView title;
		public TextView filter;
		public TextView date;

		public LinearLayout ll_address;
		public TextView tv_address;

		public LinearLayout ll_about;
		public TextView tv_about1;
		public TextView tv_about2;
		public TextView tv_distance;
	}

}
