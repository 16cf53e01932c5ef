/*
 * Shows the logged-in user's tickets in two tabs, current tickets and history, and opens a detail
 * screen for a tapped row. On create it loads data if Constants.UserID is set, otherwise it opens
 * the login screen and on return either loads or closes. getServiceData runs a background thread
 * that syncs the server's tickets into the local SQLite store when online, then reads back a pair
 * of lists. The handler swaps those lists into the fields and calls setData. onResume reloads when
 * the activity returns from a pause or when a shared Constants flag asks for it, then clears those
 * flags.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqliteOperation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Handler field is an anonymous inner class holding a reference to this activity; the
 * annotation only silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class MyTicker extends Activity implements View.OnClickListener {

    private Button btn_reflesh;
    private Button btn_myTicket, btn_history;
    private ListView lv_allTickets;

    /**
     * Both lists are replaced wholesale by the handler after each load. The adapter built in
     * setData or onClick holds the same object, so clearing these fields in getServiceData empties
     * the rows on screen.
     */
    private ArrayList<HashMap<String, Object>> allTicketInfo = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> allTicketHistory = new ArrayList<HashMap<String, Object>>();

    private boolean islogin = false;
    /**
     * Set in onPause and cleared in onRestart. A resume that follows a pause without a stop, such
     * as after a dialog covered the screen, therefore reloads. A resume after a stop and restart
     * reloads only when a Constants flag is set.
     */
    private boolean isRun = false;

    private ProgressBar pb;
    private RelativeLayout myticker_rl_no_war;

    /**
     * Filled from the handler's message: element 0 becomes allTicketInfo (current) and element 1
     * becomes allTicketHistory.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> myTicketsAll = new ArrayList<ArrayList<HashMap<String, Object>>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myticker);

        initView();

        // A zero UserID is treated as no logged-in user: nothing is loaded until the login screen
        // returns.
        if (Constants.UserID != 0) {
            setNickPhoto();
            getServiceData();
        } else {
            // Request code 1; onActivityResult does not check it and reacts the same way to any
            // result.
            startActivityForResult(new Intent().setClass(this, LoginActivity.class).putExtra("isshow", 0), 1);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setNickPhoto();
        // Any one of these conditions triggers a single reload.
        if (isRun || islogin || Constants.isChangeAccount || Constants.isDestory || Constants.isSendPhoneUpdate || Constants.isBuyAgain
                || Constants.isRegister) {
            getServiceData();

        }
        // Every trigger is reset after each resume, so a flag set elsewhere causes exactly one
        // reload here.
        isRun = false;
        islogin = false;
        Constants.isChangeAccount = false;
        Constants.isDestory = false;
        Constants.isSendPhoneUpdate = false;
        Constants.isBuyAgain = false;
        Constants.isRegister = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRun = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isRun = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The spinner is hidden first; if getServiceData runs next, it shows the spinner again.
        pb.setVisibility(View.GONE);
        if (Constants.UserID != 0) {
            getServiceData();
        } else {
            // Without a logged-in user the screen has nothing to show, so it closes.
            Toast.makeText(this, "您木有登录呢~", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Binds the buttons and list, and starts with the current-tickets tab highlighted dark and the
     * empty-state layout hidden until data arrives.
     */
    private void initView() {

        findViewById(R.id.myticket_btn_back).setOnClickListener(this);
        btn_myTicket = (Button) findViewById(R.id.myticker_btn_myticker);
        btn_myTicket.setOnClickListener(this);
        btn_myTicket.setBackgroundResource(R.drawable.rl_black_bg);
        btn_history = (Button) findViewById(R.id.myticker_btn_history);
        btn_history.setOnClickListener(this);
        btn_history.setBackgroundResource(R.drawable.rl_white_bg);
        btn_reflesh = (Button) findViewById(R.id.myticket_btn_reflesh);
        btn_reflesh.setOnClickListener(this);

        lv_allTickets = (ListView) findViewById(R.id.myticker_lv);

        pb = (ProgressBar) findViewById(R.id.myTicket_pb);

        myticker_rl_no_war = (RelativeLayout) findViewById(R.id.myticker_rl_no_war);
        myticker_rl_no_war.setVisibility(View.GONE);
    }

    /**
     * Shows the spinner and empties the lists at once, telling the list shown. The UI then shows
     * nothing stale while the worker thread runs. The thread then hands new list objects to the
     * handler, which swaps them in, rather than filling these.
     */
    private void getServiceData() {
        pb.setVisibility(View.VISIBLE);

        myTicketsAll.clear();
        allTicketInfo.clear();
        allTicketHistory.clear();
        // Before the first setData the list has no adapter, hence the null check.
        if (lv_allTickets.getAdapter() != null) ((BaseAdapter) lv_allTickets.getAdapter()).notifyDataSetChanged();

        new Thread() {

            @Override
            public void run() {
                Message msg = Message.obtain();

                // refresh the local cache from the server when possible, then read tickets from it
                if (Commons.IsNetwork(getApplicationContext()) && Constants.UserID != 0) {

                    // The server result is written through SqliteOperation, so the read below
                    // returns the fresh copy when online.
                    SqliteOperation.getInstance().setMyTicket(Constants.UserID, Commons.getMyTicketsFromService(Constants.UserID));

                }

                // This read runs even offline or with no user, so previously cached tickets still
                // appear.
                msg.obj = SqliteOperation.getInstance().getMyTickets(String.valueOf(Constants.UserID));

                msg.what = 1;
                // The handler belongs to the main thread, which creates this activity. This hands
                // the new lists to the fields and setData on the UI thread, where views may be touched.
                handler.sendMessage(msg);

            }
        }.start();

    }

    /**
     * Always switches back to the current-tickets tab, whichever tab was showing before the
     * reload, and rebuilds its adapter and click listener.
     */
    private void setData() {

        btn_myTicket.setBackgroundResource(R.drawable.rl_black_bg);
        btn_history.setBackgroundResource(R.drawable.rl_white_bg);

        lv_allTickets.setAdapter(new MyTicketAdatper(allTicketInfo));
        lv_allTickets.setOnItemClickListener(new myTicketOnItemClick());

        // With 3 current tickets and 5 history entries, the empty-state layout is hidden and the
        // buttons read 我的车票(3) and 历史记录(5).
        int myTicketNum = allTicketInfo.size();
        if (myTicketNum < 1) {
            myticker_rl_no_war.setVisibility(View.VISIBLE);
        } else {
            myticker_rl_no_war.setVisibility(View.GONE);
        }

        btn_myTicket.setText("我的车票(" + myTicketNum + ")");
        btn_history.setText("历史记录(" + allTicketHistory.size() + ")");

        // Receives only the current-ticket list, not the history list.
        Commons.downLoadAllQRImage(getApplicationContext(), allTicketInfo);
    }

    private void setNickPhoto() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.myticket_btn_back:

            Commons.CallKeyBack(MyTicker.this);
            break;
        case R.id.myticket_btn_reflesh:

            // The animation plays whether or not a reload follows.
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.rock);
            btn_reflesh.startAnimation(animation);
            if (Commons.IsNetwork(getApplicationContext())) {
                getServiceData();
            } else {
                // The positive button's listener is empty; tapping it only dismisses the dialog,
                // and no reload happens.
                new AlertDialog.Builder(this).setTitle(R.string.not_net).setMessage(R.string.notnetwarning)
                        .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        }).show();
            }

            break;
        case R.id.myticker_btn_myticker:

            // Switching tabs does not fetch data; it rebinds the list to the field already loaded
            // and shows the empty-state layout when that list has no rows.
            btn_myTicket.setBackgroundResource(R.drawable.rl_black_bg);
            btn_history.setBackgroundResource(R.drawable.rl_white_bg);
            if (allTicketInfo.size() == 0) {
                myticker_rl_no_war.setVisibility(View.VISIBLE);
            } else {
                myticker_rl_no_war.setVisibility(View.GONE);
            }
            lv_allTickets.setAdapter(new MyTicketAdatper(allTicketInfo));
            lv_allTickets.setOnItemClickListener(new myTicketOnItemClick());

            break;
        case R.id.myticker_btn_history:

            btn_myTicket.setBackgroundResource(R.drawable.rl_white_bg);
            btn_history.setBackgroundResource(R.drawable.rl_black_bg);
            if (allTicketHistory.size() == 0) {
                myticker_rl_no_war.setVisibility(View.VISIBLE);
            } else {
                myticker_rl_no_war.setVisibility(View.GONE);
            }
            lv_allTickets.setAdapter(new MyTicketAdatper(allTicketHistory));
            lv_allTickets.setOnItemClickListener(new myTicketHistoryOnItemClick());
            break;

        default:
            break;
        }
    }

    /**
     * Holds the list it is given, not a copy, so count and rows follow any later change to that
     * list once notifyDataSetChanged is called.
     */
    private class MyTicketAdatper extends BaseAdapter {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        public MyTicketAdatper(ArrayList<HashMap<String, Object>> myList) {
            list = myList;
        }

        /**
         * Shared by every getView call; it only holds the holder of the row currently being bound.
         */
        ViewHolder vh;

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the ticket map; nothing here reads rows through
            // getItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // New rows start with both images hidden; recycled rows reuse the holder stored in the
            // tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(MyTicker.this).inflate(R.layout.ticker_lv_item, null);

                vh = new ViewHolder();

                vh.tv_Site = (TextView) convertView.findViewById(R.id.item_tv_site);
                vh.tv_channelName = (TextView) convertView.findViewById(R.id.item_tv_sellMerchant);
                vh.tv_gettingDate = (TextView) convertView.findViewById(R.id.item_tv_date);
                vh.tv_ticketTpyeMoney = (TextView) convertView.findViewById(R.id.item_ticker_style_price);
                vh.tv_ec = (TextView) convertView.findViewById(R.id.item_tv_exchange_code);
                vh.tv_buyDate = (TextView) convertView.findViewById(R.id.item_tv_buyDate);

                vh.iv_mark = (ImageView) convertView.findViewById(R.id.ticker_lv_item_iv_mark);
                vh.iv_mark.setVisibility(View.GONE);
                vh.iv_qr = (ImageView) convertView.findViewById(R.id.ticker_lv_item_iv_qr);
                vh.iv_qr.setVisibility(View.GONE);

                vh.tv_sendPhone = (TextView) convertView.findViewById(R.id.ticker_send_phone);
                vh.tv_sendPhoneText = (TextView) convertView.findViewById(R.id.ticker_send_phone_text);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Each row map must carry all these keys with non-null values, because toString is
            // called on each; sendPhoneNum is needed only for forwarded tickets.
            HashMap<String, Object> ticketInfo = list.get(position);
            String startSite = ticketInfo.get("pkss").toString();
            String endSite = ticketInfo.get("pess").toString();
            String gettingDate = ticketInfo.get("getDate").toString();
            String ticketType = ticketInfo.get("ticketType").toString();
            String ticketPrace = ticketInfo.get("montyNum").toString();
            String tickeEC = ticketInfo.get("ticketEC").toString();
            String tickeBuyDate = ticketInfo.get("ticketBuyDate").toString();
            String tickeState = ticketInfo.get("ticketState").toString();

            String channelName = ticketInfo.get("channelName").toString();

            vh.tv_Site.setText(startSite + " 至 " + endSite);
            vh.tv_gettingDate.setText("乘车日期：" + gettingDate);
            vh.tv_ticketTpyeMoney.setText("类型：" + ticketType + "   票价：" + ticketPrace + "元");
            vh.tv_ec.setText(tickeEC);
            vh.tv_buyDate.setText("购票时间：" + tickeBuyDate);
            // The mark is shown at the start of each bind so a recycled row that hid it for an
            // unused ticket shows it again. The state checks below then pick its image.
            vh.iv_mark.setVisibility(View.VISIBLE);

            vh.tv_channelName.setText("销售商：" + channelName);

            // For unused or in-use tickets the QR image replaces the status mark.
            if (tickeState.equals("未使用") || tickeState.equals("使用中")) {
                vh.iv_mark.setVisibility(View.GONE);
                vh.iv_qr.setVisibility(View.VISIBLE);
            }

            if (tickeState.equals("已使用")) {
                vh.iv_mark.setImageResource(R.drawable.already_use);
            }

            if (tickeState.equals("已改签")) {
                vh.iv_mark.setImageResource(R.drawable.already_change_time);
            }

            // Only forwarded tickets show the phone labels; the else branch hides and blanks them
            // so a recycled row does not keep an earlier number.
            if (tickeState.equals("已转发")) {

                vh.iv_mark.setImageResource(R.drawable.already_send);

                vh.tv_sendPhone.setVisibility(View.VISIBLE);
                vh.tv_sendPhoneText.setVisibility(View.VISIBLE);
                vh.tv_sendPhone.setText("已转发给");

                String sendphone = ticketInfo.get("sendPhoneNum").toString();

                vh.tv_sendPhoneText.setText(sendphone);

            } else {
                vh.tv_sendPhone.setVisibility(View.GONE);
                vh.tv_sendPhoneText.setVisibility(View.GONE);
                vh.tv_sendPhone.setText("");
                vh.tv_sendPhoneText.setText("");
            }

            if (tickeState.equals("已过期")) {
                vh.iv_mark.setImageResource(R.drawable.already_endtime);
            }

            return convertView;
        }

    }

    /**
     * Caches the row's child views in the row's tag so getView skips findViewById for recycled
     * rows.
     */
    class ViewHolder {

        TextView tv_Site, tv_gettingDate, tv_ticketTpyeMoney, tv_ec, tv_buyDate;
        ImageView iv_mark, iv_qr;

        TextView tv_sendPhone;
        TextView tv_sendPhoneText;

        TextView tv_channelName;
    }

    private class myTicketOnItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped position indexes the same list the adapter shows, so the list is shared
            // through Constants and the detail screen gets only the index.
            Constants.allTicketInfos = allTicketInfo;
            Intent inten = new Intent(MyTicker.this, TickerDetails.class);
            inten.putExtra("index", position);
            startActivity(inten);
        }
    }

    private class myTicketHistoryOnItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The same as the current-tab listener, but it shares the history list, so an index is
            // read against history rows.
            Constants.allTicketInfos = allTicketHistory;
            Intent inten = new Intent(MyTicker.this, TickerDetails.class);
            inten.putExtra("index", position);
            startActivity(inten);

        }
    }

    /**
     * Created in the field initializer as the activity is built, so it is bound to the thread that
     * builds the activity.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            pb.setVisibility(View.GONE);
            switch (msg.what) {

            case 1:

                // The unchecked cast assumes the store returned a list of at least two lists; with
                // fewer, get(1) throws an IndexOutOfBoundsException.
                myTicketsAll = (ArrayList<ArrayList<HashMap<String, Object>>>) msg.obj;
                allTicketInfo = myTicketsAll.get(0);
                allTicketHistory = myTicketsAll.get(1);
                setData();

                break;
            }
        }

    };

}
