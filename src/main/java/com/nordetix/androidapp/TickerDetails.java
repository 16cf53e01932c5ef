/*
 * Shows the details of one ticket. The ticket is taken from the shared list
 * Constants.allTicketInfos at the position given by the "index" extra. onCreate finds the views,
 * then setData fills them and picks the layout from the ticket's state string. Clicks open the
 * route map, the forwarding screen or the bus screen for buying again. Tapping the QR image
 * downloads it again on a background thread, and the handler then reloads the bitmap from storage.
 * onRestart reads the shared Constants.sendResult to lock the screen once forwarding has
 * succeeded, and onDestroy clears that value.
 */
package com.nordetix.androidapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqliteOperation;
import com.nordetix.androidapp.utils.FileOperation;

import java.io.File;
import java.util.HashMap;

/**
 * 展示车票的所有详情信息
 */
@SuppressLint("HandlerLeak")
public class TickerDetails extends Activity implements View.OnClickListener {

    /**
     * setData replaces this with the map object held in Constants.allTicketInfos, not a copy.
     */
    private HashMap<String, Object> ticketInfo = new HashMap<String, Object>();
    /** 不同状态的车票要展示的布局 */
    private RelativeLayout rl_allFlights, rl_noUse,rl_warning;
    private LinearLayout rl_otherType;
    private TextView tv_flightsInfos, tv_ticktNum, tv_gettingDate, tv_startSite, tv_endSite, tv_startSiteInfo,
            tv_endSiteInfo, tv_ticketType, tv_buyDate, tv_prace, tv_flightTitle, tv_useInfo;
    private TextView ticket_state, ticket_des, ticket_des_info;
    /**
     * Freed in onStop through Commons.freeBmp.
     */
    private Bitmap bm;
    private ImageView iv_qr, btn_download;
    private Button btn_send, btn_BuyAgain;
    private ProgressBar pb;
    /**
     * QRImageUrl is assigned only when the state is 未使用 or 使用中. The QR download and the handler
     * both build a file name from its text after the last "/".
     */
    private String QRImageUrl, startSite, endSite, allFilight, exchangeCode;
    /**
     * One Intent is shared by the route-map clicks and the forwarding click, so extras from
     * earlier clicks stay on it and "pkss" is overwritten each time.
     */
    private Intent intent = new Intent();
    /**
     * Set true for unused or in-use tickets, and set back to false in onRestart after a successful
     * forward.
     */
    private boolean canSend = false;//判断是否可以转发

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, which is why this
        // line comes before both super.onCreate and the layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//剥离标题栏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticker_details);
        // initView must run first because setData writes into the view fields it assigns.
        initView();
        setData();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs when this screen comes back to the foreground, for example after the forwarding
        // screen. A result containing 成功 disables forwarding, shows the already-sent image,
        // updates the stored ticket by its exchange code and raises Constants.isSendPhoneUpdate
        // for other screens.
        if (Constants.sendResult.contains("成功")) {
            canSend = false;
            btn_send.setBackgroundColor(Color.GRAY);
            btn_send.setClickable(false);
            iv_qr.setImageResource(R.drawable.already_send);
            iv_qr.setClickable(false);
            SqliteOperation.getInstance().updateMyTickets(exchangeCode);
            Constants.isSendPhoneUpdate = true;
        }
        //假如放开票界面通知详情界面销毁，则销毁
        if(Constants.isDestory){
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Commons.freeBmp(bm);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // sendResult is static and shared, so clearing it keeps a later detail screen's onRestart
        // from acting on this ticket's success.
        Constants.sendResult = "";
    }

    //初始化控件信息
    private void initView() {
        findViewById(R.id.td_back).setOnClickListener(this);
        findViewById(R.id.td_btn_startMap).setOnClickListener(this);
        findViewById(R.id.td_btn_endMap).setOnClickListener(this);
        findViewById(R.id.td_rl_expendFlights).setOnClickListener(this);
        // Same view as iv_qr below (both use R.id.iv_qr_image), so the listener is set on it
        // twice.
        btn_download = (ImageView) findViewById(R.id.iv_qr_image);
        btn_download.setOnClickListener(this);
        btn_download.setClickable(true);
        btn_send = (Button) findViewById(R.id.td_sendPhone);
        btn_send.setOnClickListener(this);
        btn_BuyAgain = (Button)findViewById(R.id.td_buyAgain);
        btn_BuyAgain.setOnClickListener(this);
        // Starting layout: flight list collapsed, status panel hidden, QR area shown and warning
        // hidden. setData then switches these by ticket state.
        rl_allFlights = (RelativeLayout) findViewById(R.id.td_rl_allFights);
        rl_allFlights.setVisibility(View.GONE);
        rl_otherType = (LinearLayout) findViewById(R.id.td_rl_use_state);
        rl_otherType.setVisibility(View.GONE);
        rl_noUse = (RelativeLayout) findViewById(R.id.rl_qr_area);
        rl_noUse.setVisibility(View.VISIBLE);
        rl_warning = (RelativeLayout) findViewById(R.id.td_rl_warning);
        rl_warning.setVisibility(View.GONE);
        rl_warning.setOnClickListener(this);
        tv_flightsInfos = (TextView) findViewById(R.id.td_tv_allFights);
        tv_prace = (TextView) findViewById(R.id.td_tv_prace);
        tv_ticktNum = (TextView) findViewById(R.id.qr_code_text);
        tv_gettingDate = (TextView) findViewById(R.id.td_bus_play_time);
        tv_startSite = (TextView) findViewById(R.id.td_tv_startPlace);
        tv_endSite = (TextView) findViewById(R.id.td_tv_endSite);
        tv_startSiteInfo = (TextView) findViewById(R.id.td_tv_startSiteDetails);
        tv_endSiteInfo = (TextView) findViewById(R.id.td_tv_endSiteInfo);
        tv_ticketType = (TextView) findViewById(R.id.td_ticket_type_text);
        tv_buyDate = (TextView) findViewById(R.id.td_buy_ticket_time_text);
        tv_flightTitle = (TextView) findViewById(R.id.td_flights_title);
        iv_qr = (ImageView) findViewById(R.id.iv_qr_image);
        iv_qr.setOnClickListener(this);
        tv_useInfo = (TextView) findViewById(R.id.use_method_text);
        ticket_state = (TextView) findViewById(R.id.td_tv_ticket_state);
        ticket_des = (TextView) findViewById(R.id.td_tv_state_des);
        ticket_des_info = (TextView) findViewById(R.id.td_tv_state_text);
        pb = (ProgressBar) findViewById(R.id.td_pb);
    }

    //解析数据，展示数据
    @SuppressLint("ResourceAsColor")
    private void setData() {
        // The caller must pass an "index" extra. Without extras getExtras() returns null and this
        // call throws.
        int index = getIntent().getExtras().getInt("index");
        ticketInfo = Constants.allTicketInfos.get(index);
        Log.i("OnLineNordeTix", "票的详情 = " + ticketInfo);

        // Each field is read with toString(), so every key used here must be present in the map.
        tv_gettingDate.setText(ticketInfo.get("getDate").toString());
        startSite = ticketInfo.get("pkss").toString();
        tv_startSite.setText(startSite);
        endSite = ticketInfo.get("pess").toString();
        tv_endSite.setText(endSite);
        tv_startSiteInfo.setText(ticketInfo.get("pkssInfo").toString());
        String endSiteInfo = ticketInfo.get("pessInfo").toString();
        if (endSiteInfo != null && !endSiteInfo.equals("")) {
            tv_endSiteInfo.setText(endSiteInfo);
        }
        // allFlights is a comma-separated list. It is shown with spaces instead of commas, and
        // when longer than 10 characters the title becomes first and last entries, e.g.
        // "07:00,08:30,10:00" gives "首班07:00-末班10:00".
        allFilight = ticketInfo.get("allFlights").toString();
        tv_flightsInfos.setText(allFilight.replace(",", " "));
        if (allFilight != null && allFilight.length() > 10) {
            allFilight = "首班" + allFilight.substring(0, allFilight.indexOf(","))
                    + "-末班" + allFilight.substring(allFilight.lastIndexOf(",") + 1);
            tv_flightTitle.setText(allFilight);
        }
        tv_ticketType.setText(ticketInfo.get("ticketType").toString());
        tv_buyDate.setText(ticketInfo.get("ticketBuyDate").toString());
        exchangeCode = ticketInfo.get("ticketEC").toString();
        // The price value is concatenated directly between the currency sign and the per-ticket
        // suffix.
        tv_prace.setText("￥" + ticketInfo.get("montyNum") + "元/张");
        tv_ticktNum.setText(exchangeCode);
        String ticketState = ticketInfo.get("ticketState").toString();
        // line_notice may be absent. When present it is HTML, and Html.fromHtml(...).toString()
        // strips the markup before display.
        String useMsg = (String)ticketInfo.get("line_notice");
        Log.d("OnLineNordeTix","use information:"+ticketInfo.get("line_notice"));
        if(useMsg!=null){
        useMsg = Html.fromHtml(useMsg).toString();
        tv_useInfo.setText(useMsg);
        }
        // Unused (未使用) and in-use (使用中) tickets both show the QR area. An in-use ticket
        // additionally greys out and disables the forward button.
        boolean isUseing = ticketState.equals("使用中");
        if (ticketState.equals("未使用")||isUseing) {
            canSend = true;
            rl_otherType.setVisibility(View.GONE);
            rl_noUse.setVisibility(View.VISIBLE);
            QRImageUrl = ticketInfo.get("qrImageUrl").toString();
              FileOperation fileOpp = new FileOperation();
		   	  // Loads the QR picture from local storage by the URL's last path segment, e.g.
		   	  // ".../qr/abc.png" gives "abc.png".
		   	  Bitmap bm=fileOpp.getImage2SD(QRImageUrl.substring(QRImageUrl.lastIndexOf("/") + 1));
		   	 iv_qr.setImageBitmap(bm);
            btn_download.setClickable(true);
            if (isUseing) {
                btn_send.setClickable(false);
                btn_send.setTextColor(getResources().getColor(R.color.gray));
            }
        }
        // Used (已使用): the QR area is hidden and a gold status label with empty description is
        // shown.
        if (ticketState.equals("已使用")) {
            rl_otherType.setVisibility(View.VISIBLE);
            ticket_state.setBackgroundResource(R.color.gold);
            ticket_state.setText("已使用");
            ticket_state.setTextColor(getResources().getColor(R.color.white));
            ticket_des.setText("");
            ticket_des_info.setText("");
            rl_noUse.setVisibility(View.GONE);
            btn_send.setClickable(false);
            btn_send.setTextColor(getResources().getColor(R.color.gray));
        }
        // Forwarded (已转发): the status panel shows the target phone number from sendPhoneNum, and
        // the forward button is relabelled and disabled.
        if (ticketState.equals("已转发")) {
            rl_noUse.setVisibility(View.GONE);
            ticket_state.setBackgroundResource(R.color.blue_text);
            ticket_state.setText("已转发");
            ticket_state.setTextColor(getResources().getColor(R.color.white));
            ticket_des.setText("转发至：");
            ticket_des.setTextColor(getResources().getColor(R.color.black));
            ticket_des_info.setText(ticketInfo.get("sendPhoneNum").toString());
            ticket_des_info.setTextColor(getResources().getColor(R.color.gold));
            rl_otherType.setVisibility(View.VISIBLE);
            btn_send.setText("已转发");
            btn_send.setClickable(false);
            btn_send.setTextColor(getResources().getColor(R.color.gray));
        }
        // Rescheduled (已改签) and expired (已过期) below both take their label text from string
        // resources and hide the QR area. A state matching none of these branches keeps the
        // initView layout.
        if (ticketState.equals("已改签")) {
            rl_otherType.setVisibility(View.VISIBLE);
            ticket_state.setText(R.string.already_change);
            ticket_des.setText("");
            ticket_state.setBackgroundColor(getResources().getColor(R.color.blue_text));
            ticket_des_info.setBackgroundColor(getResources().getColor(R.color.white));
            rl_noUse.setVisibility(View.GONE);
            btn_send.setClickable(false);
            btn_send.setTextColor(getResources().getColor(R.color.gray));
        }
        if (ticketState.equals("已过期")) {
            rl_otherType.setVisibility(View.VISIBLE);
            ticket_state.setText(R.string.already_passtime);
            ticket_des.setText("");
            ticket_state.setBackgroundColor(getResources().getColor(R.color.star_color));
            rl_noUse.setVisibility(View.GONE);
            btn_send.setClickable(false);
            btn_send.setTextColor(getResources().getColor(R.color.gray));
        }
        
        rl_warning.setVisibility(View.GONE);
        
    }
		
    /**
     * Created during field initialisation on the main thread, so handleMessage runs on the UI
     * thread and may touch views. It ignores msg.what and treats every message as the end of a QR
     * download.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            pb.setVisibility(View.GONE);
            FileOperation fileOpp = new FileOperation();
            // Reads the file the download thread just saved. A null result, meaning no readable
            // picture, shows a failure toast instead of replacing the image.
            Bitmap bm = fileOpp.getImage2SD(QRImageUrl.substring(QRImageUrl.lastIndexOf("/") + 1));
            Log.d("TickerDetails", "qr picture:" + bm);
            if (bm == null) {
                Toast.makeText(TickerDetails.this, "获取二维码失败", Toast.LENGTH_SHORT).show();
            } else {
                iv_qr.setImageBitmap(bm);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.td_back:
                Commons.CallKeyBack(this);
                break;
            case R.id.iv_qr_image:
                Log.d("TickerDetails", "to download qr again");
                downloadQRImageAgain();
                break;
            case R.id.td_btn_startMap:
                intent.setClass(this, RouteLine.class);
                intent.putExtra("pkss", startSite);
                startActivity(intent);
                break;
            case R.id.td_btn_endMap:
                intent.setClass(this, RouteLine.class);
                intent.putExtra("pkss", endSite);
                startActivity(intent);
                break;
            case R.id.td_rl_expendFlights:
                if (allFilight.length() < 0) {
                    rl_allFlights.setVisibility(View.GONE);
                } else {
                    // Toggles the full flight list on each tap. Note that allFilight may already
                    // hold the first/last title text built in setData rather than the raw list.
                    int state = rl_allFlights.getVisibility();
                    if (state == View.VISIBLE) {
                        rl_allFlights.setVisibility(View.GONE);
                    } else {
                        rl_allFlights.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.td_sendPhone:
                // The exchange code identifies the ticket to forward. onRestart then checks
                // Constants.sendResult when this screen is shown again.
                intent.setClass(this, SendMyMobile.class);
                intent.putExtra("ticketEC", exchangeCode);
                startActivity(intent);
                break;
            case R.id.td_buyAgain:
                //此处将被点击的预览票的 起点与终点存储，传递给BusActivity
                Constants.passStartSite = ticketInfo.get("pkss").toString();
                Constants.passEndSite = ticketInfo.get("pess").toString();
                Constants.passTime = Commons.getDate();
                Log.i("OnLineNordeTix", "起点 = " + Constants.passStartSite + "，终点 = " + Constants.passEndSite);
                // Uses a fresh Intent rather than the shared field, so extras from earlier clicks
                // are not carried to BusActivity.
                Intent inte = new Intent(TickerDetails.this,BusActivity.class);
                inte.putExtra("type", 3);
                startActivity(inte);
                break;
            case R.id.td_rl_warning:
            	rl_warning.setVisibility(View.GONE);
            	break;
          
        }
    }
    
    /**
     * 重新下载QR图片
     */
    private void downloadQRImageAgain() {
        // The progress bar is shown here and hidden by the handler when the thread reports back.
        if (Commons.IsNetwork(getApplicationContext())) {
            pb.setVisibility(View.VISIBLE);
            new Thread() {
                public void run() {
                    // Without the +1 the name keeps its leading "/", so the path gets a doubled
                    // slash, which the file system treats as one. It names the same file the
                    // handler reads.
                    String fileName = QRImageUrl.substring(QRImageUrl.lastIndexOf("/"));
                    File file = new File("/data/data/com.nordetix.androidapp/nordetix/" + fileName);
	                // Removes any earlier copy before saving the new download.
	                if (file.exists()) {
	                	file.delete();
	                }
	                FileOperation fileOpp = new FileOperation();
	                fileOpp.SaveImage(QRImageUrl, "/data/data/com.nordetix.androidapp/nordetix/", fileName);
                    // Sent whether or not saving succeeded; the handler decides success by whether
                    // a bitmap can be loaded.
                    Message msg = Message.obtain();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }.start();
        } else {
            Toast.makeText(this, "网络连接失败", Toast.LENGTH_SHORT).show();
        }

    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key, not only Back, closes the screen before the event is passed on.
        finish();
        return super.onKeyDown(keyCode, event);
    }

}
