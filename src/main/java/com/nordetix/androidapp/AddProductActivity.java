/*
 * Form for submitting a new product with a name, a description and an optional picture. Tapping
 * the picture area hides the keyboard and slides in a chooser; the camera writes to product.jpg on
 * external storage, and both camera and gallery results go to the system crop activity, whose
 * returned 300x300 bitmap becomes photo. Submitting packs name, Base64 JPEG and description into
 * JSON and calls Commons.addProduct on a worker thread; the handler then clears isSubmit and
 * either finishes or toasts a failure. The held bitmap is freed when replaced and in onDestroy.
 */
package com.nordetix.androidapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class AddProductActivity extends FinalActivity implements View.OnClickListener
{

	/* 请求识别码 */
	public static final int FROM_CAMERA = 2;
	public static final int FROM_LOCAL = 3;
	public static final int PIC_CUT = 4;
	public static final int NONE = 0;

	/**
	 * MIME wildcard passed with the gallery pick intent so any image type can be chosen.
	 */
	public static final String IMAGE_UNSPECIFIED = "image/*";

	// 标题（名称）
	@ViewInject(id = R.id.addshop_name_edit)
	EditText add_product_name;
	// 描述
	@ViewInject(id = R.id.addshop_des_edit)
	EditText add_product_des;
	// 图片
	@ViewInject(id = R.id.addshop_picture_img)
	ImageView product_image;
	
	@ViewInject(id = R.id.add_product_rl_choicephoto)  
	RelativeLayout rl_change_photo_choice;
	
	@ViewInject(id = R.id.addproduct_pb)  
	ProgressBar progress;
	
	private Animation anim_changePhoto;
	Button btn_changePhoto_cancel;
	
	private int quality = 100;
	private int qualityDrop = 2;

	// 图片
	private Bitmap photo;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{// 继承自父类的onCereat
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addproduct);
		initView();
	}

	@Override
	protected void onResume()
	{
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Frees the last cropped bitmap; earlier ones are freed as they are replaced in
		// onActivityResult.
		Commons.freeBmp(photo);
	}

	private void initView()
	{
		anim_changePhoto = AnimationUtils.loadAnimation(this, R.anim.anim_change_photo);
		findViewById(R.id.addshop_back).setOnClickListener(this);
		findViewById(R.id.addshop_right).setOnClickListener(this);
		findViewById(R.id.addshop_picture_text).setOnClickListener(this);
		findViewById(R.id.addshop_picture_img).setOnClickListener(this);

		findViewById(R.id.ai_btn_choice_camera).setOnClickListener(this);
		findViewById(R.id.ai_btn_choice_local).setOnClickListener(this);
		findViewById(R.id.ai_btn_choice_cancel).setOnClickListener(this);
		// The chooser panel and the progress bar start hidden; hideBoard shows the panel, and
		// local, camera and cancel hide it again.
		rl_change_photo_choice.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
	}

	// 调用本地程序选取图片
	public void local()
	{
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGE_UNSPECIFIED);
		startActivityForResult(intent, FROM_LOCAL);
		rl_change_photo_choice.setVisibility(View.GONE);
	}

	// 调用本地程序照相
	public void camera()
	{
		// The camera is told to write to external storage, so without mounted storage it only
		// toasts; the chooser is hidden in either case.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the picture is saved to product.jpg, which is why onActivityResult
			// reads that file rather than the returned intent for FROM_CAMERA.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(getFile()));
			startActivityForResult(intent, FROM_CAMERA);
		} else
		{
			Toast.makeText(this, "木有SD卡哦", Toast.LENGTH_LONG).show();
		}
		rl_change_photo_choice.setVisibility(View.GONE);
	}

	public void cancel()
	{
		rl_change_photo_choice.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.addshop_back:
			finish();
			break;
		case R.id.addshop_right:
			// isSubmit blocks a second request while one is in flight; the handler resets it when
			// the result arrives.
			if(!isSubmit)
				addProduct();
			break;
		case R.id.addshop_picture_text:
			hideBoard(v);
			break;
		case R.id.addshop_picture_img:
			hideBoard(v);
			break;
		case R.id.ai_btn_choice_camera:
			camera();
			break;
		case R.id.ai_btn_choice_local:
			local();
			break;
		case R.id.ai_btn_choice_cancel:
			cancel();
			break;
		}

	}

	private void hideBoard(View v)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
		// Hides the keyboard for the view's window so it doesn't cover the chooser panel that
		// slides in next.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		rl_change_photo_choice.startAnimation(anim_changePhoto);
		rl_change_photo_choice.setVisibility(View.VISIBLE);
	}

	private void addProduct()
	{
		String name = add_product_name.getText().toString();
		String description = add_product_des.getText().toString();

		if (TextUtils.isEmpty(name))
		{
			Toast.makeText(AddProductActivity.this, "名称是必填哦~", Toast.LENGTH_SHORT).show();
			return;
		}

		// Final so the worker thread below can read it.
		final JSONObject json;
		try{

			json = new JSONObject();
			json.put("ProductName", name);
			String picString="";
			if(photo != null){
				ByteArrayOutputStream bStream = new ByteArrayOutputStream();
				// JPEG at quality 100, then Base64 text; with no picture chosen, ProductImage
				// stays an empty string.
				photo.compress(Bitmap.CompressFormat.JPEG, 100, bStream);
				byte[] bytes = bStream.toByteArray();
				picString =  Base64.encode(bytes);
			}
			json.put("ProductImage",picString);
			json.put("ProductDetail", description);
			
			// Set only after the JSON is built, so an exception while building it leaves the form
			// free to submit again.
			isSubmit = true;
			progress.setVisibility(View.VISIBLE); 
			new Thread(){
				@Override
				public void run() {
					String result = Commons.addProduct(json);
					// Any non-null reply counts as success; its content isn't inspected.
					if(result != null){
						handler.obtainMessage(1).sendToTarget();
					}
					else{
						handler.obtainMessage(2).sendToTarget();
					}
				}
			}.start();
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only touched on the UI thread: onClick reads it, addProduct sets it and the handler clears
	 * it.
	 */
	private boolean isSubmit = false;
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			progress.setVisibility(View.GONE); 
			isSubmit = false;
			switch (msg.what) {
			case 1:
				Toast.makeText(AddProductActivity.this, "添加成功~，请等待审核。",
						Toast.LENGTH_SHORT).show();
				finish();
				break;

			case 2:
				Toast.makeText(AddProductActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
		
	};

	
	private File getFile(){
		// Uses the root of external storage, so the photo lands at root/product.jpg and each new
		// camera shot overwrites it.
		File filepath =new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "");
        if (!filepath.exists()) {
                filepath.mkdir();
        }
        File imageFile = new File(filepath,"/product.jpg");
        
        Log.d("TEST", " onActivityResult ----> imageFile : "+imageFile.getAbsolutePath());
		return imageFile;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("OnLineShop", "data：" + data+" 获取类型："+requestCode);
		// Comes before the null check below because the camera may return no intent when
		// EXTRA_OUTPUT is set; the crop source is the saved file.
		if(requestCode ==FROM_CAMERA && resultCode == RESULT_OK){
			startPhotoZoom(Uri.fromFile(getFile()));
		}
		if (data != null)
		{
			if(requestCode == FROM_LOCAL)
				startPhotoZoom(data.getData());
			if (requestCode == PIC_CUT)
			{
				Bundle extras = data.getExtras();
				if (extras != null)
				{
					if (photo != null)
					{
						Commons.freeBmp(photo);
					}
					// The crop intent asked for return-data, so the cropped bitmap arrives in the
					// "data" extra; the previous bitmap was freed just above.
					photo = extras.getParcelable("data");
					product_image.setImageBitmap(photo);
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// 裁剪图片
	public void startPhotoZoom(Uri uri)
	{

		// Result comes back with request code PIC_CUT, handled in onActivityResult.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		// Output is 300 by 300 pixels, returned inline as the data extra because return-data is
		// true.
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PIC_CUT);
	}

}
