/*
 * Fills one recycled list row from a HashMap record, picking which map keys and child views to use
 * by a type string. The caller supplies the FinalBitmap once through the constructor, then calls
 * setListItemView for each row; each call looks up the child views by id, sets the text for its
 * branch, and then loads the thumbnail from "SmallImageUrl" into the row's image view.
 */
package com.nordetix.customview;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetix.androidapp.R;
import com.nordetix.androidapp.config.Commons;

import java.util.HashMap;

import net.tsz.afinal.FinalBitmap;

public class ListItemView {
     /**
      * Shared by every row this instance fills; its loading image is set again on each call before
      * a thumbnail is displayed.
      */
     FinalBitmap fb;
	 public ListItemView (FinalBitmap fbitmap){
		 fb = fbitmap;
	 }
     public void setListItemView(Context context,View convertView,HashMap<String,Object> map, String Type){
    	 // A fresh holder is built on every call and never stored on the row, so all child views
    	 // are looked up by id each time; convertView must contain every id below, or the setText
    	 // calls that follow hit a null view.
    	 ViewClass viewHolder = new ViewClass();
    	 viewHolder.tv_small_name = (TextView) convertView.findViewById(R.id.rec_list_fav_name);
    	 viewHolder.tv_name = (TextView) convertView.findViewById(R.id.rec_list_business_name);
    	 viewHolder.tv_date = (TextView) convertView.findViewById(R.id.rec_list_fav_endtime);
    	 viewHolder.iv_Img = (ImageView) convertView.findViewById(R.id.rli_iv_photo);
    	 viewHolder.ll_location = (LinearLayout) convertView.findViewById(R.id.rec_location_info);
    	 viewHolder.tv_location = (TextView) convertView.findViewById(R.id.res_location_text);
    	 viewHolder.ll_about = (LinearLayout) convertView.findViewById(R.id.rec_discount_number_info);
    	 viewHolder.tv_about1 = (TextView) convertView.findViewById(R.id.rec_number_info1);
    	 viewHolder.tv_about2 = (TextView) convertView.findViewById(R.id.rec_number_info2);
    	 viewHolder.tv_distance = (TextView) convertView.findViewById(R.id.rec_tv_distance);
    	 viewHolder.tv_discount = (TextView) convertView.findViewById(R.id.rec_tv_discount);
    	 String name;
    	 String smallImgUrl = (String) map.get("SmallImageUrl");
    	 // The constant is the receiver of equals, so a null Type does not throw and falls through
    	 // to the product branch.
    	 if(ViewType.DIS_TYPE.equals(Type)){
    		 name = (String) map.get("DiscountName");
    		 String smallName = (String) map.get("MerchantName");
    		 String ExpireDate = (String) map.get("ExpireDate");
    		 // The raw "ExpireDate" value is converted by Commons.timestampToDate and then
    		 // prefixed with the deadline label before it is shown.
    		 ExpireDate = "截止时间至："+Commons.timestampToDate(ExpireDate);
    		 viewHolder.tv_date.setText(ExpireDate);
    		 viewHolder.tv_small_name.setText(smallName);
    	 }
    	 else if(ViewType.SHOP_TYPE.equals(Type)){
    		 name = (String) map.get("ShopName");
    		 String location = (String) map.get("Address");
    		 String about1 = (String) map.get("DiscountCount");
    		 String about2 = (String) map.get("ProductCount");
    		 String latitude = (String) map.get("Latitude");
    		 String longitude = (String) map.get("Longitude");
    		 viewHolder.ll_location.setVisibility(View.VISIBLE);
    		 viewHolder.tv_location.setText(location);
    		 // The discount badge is shown for any count other than the exact string "0": "0"
    		 // leaves it as it is, while "3" makes it visible.
    		 if(!"0".equals(about1))
    			 viewHolder.tv_discount.setVisibility(View.VISIBLE);
    		 // The suffixes are added after the "0" check, so that check sees the raw count; for
    		 // example, "3" becomes "3条优惠" and a product count of "12" becomes "12个商品".
    		 about1 = about1+"条优惠";
    		 about2 = about2 + "个商品";
    		 viewHolder.ll_about.setVisibility(View.VISIBLE);
    		 viewHolder.tv_about1.setText(about1);
    		 viewHolder.tv_about2.setText(about2);
    	 }else{
    		 name = (String) map.get("ProductName");
    		 String smallName = (String) map.get("ShopCount");
    		 smallName = smallName+"家店铺有售";
    		 viewHolder.tv_small_name.setText(smallName);
    	 }
    	 viewHolder.tv_name.setText(name);
    	 // The no_img drawable is registered before display, so the row shows it while the URL is
    	 // being loaded.
    	 fb.configLoadingImage(R.drawable.no_img);
    	 fb.display(viewHolder.iv_Img, smallImgUrl);
     }
     class ViewClass{
    	 public TextView tv_small_name;
    	 public TextView tv_name;
    	 public TextView tv_date;
    	 public ImageView iv_Img;
    	 //定位
    	 public LinearLayout ll_location;
    	 public TextView tv_location;
    	 //优惠数和商品数
    	 public LinearLayout ll_about;
    	 public TextView tv_about1;
    	 public TextView tv_about2;
    	 //距离
    	 public TextView tv_distance;
    	 //促销
    	 public TextView tv_discount;
     }
     /**
      * These are the type values compared by equals in setListItemView; only the first two have
      * their own branch.
      */
     public static class ViewType{
    	 public static final String DIS_TYPE = "TYPE_DISCOUNT";
    	 public static final String SHOP_TYPE = "TYPE_SHOP";
    	 public static final String PRO_TYPE = "TYPE_PRODUCT";
     }
}
