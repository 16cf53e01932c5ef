package com.nordetix.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqliteCreate;
import com.tencent.weibo.sdk.android.component.Authorize;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, forgotten password, register, third-party sign-in and bindings, the 我 tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTestBase {
	private static final String[] STUBS = { "stub.sina.uid", "stub.sina.token", "stub.sina.expires",
			"stub.tencent.token", "stub.tencent.expires", "stub.tencent.openid" };

	@Before
	public void setUpDevice() throws Exception {
		// the local databases as the app's start (MainActivity) makes them
		Commons.copyDatabase(app());
		new SqliteCreate(app(), "myTickets.db", null, 1).getWritableDatabase().close();
		// on a device /mnt/sdcard is the external storage, where the avatar is kept
		Path sd = Paths.get("/mnt/sdcard");
		Files.createDirectories(sd.getParent());
		Files.deleteIfExists(sd);
		Files.createSymbolicLink(sd, Environment.getExternalStorageDirectory().toPath());
		Environment.getExternalStorageDirectory().mkdirs();
	}

	@After
	public void clearStubs() {
		for (String key : STUBS) {
			System.clearProperty(key);
		}
	}

	// ------------------------------------------------------------------ login and forgotten password

	@Test
	public void loginWithEmailKeepsTheUserForTheNextStart() {
		MineActivity mine = mine();
		Intent toLogin = clickForNext(mine, R.id.mine_login);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		type(login, R.id.txtRegPhoneNbr, "xiaoming@example.com");
		type(login, R.id.txtRegPasswd, "123456");
		click(login, R.id.btnLoginCommit);
		assertTrue(pumpUntil(() -> prefs().contains("sina_uid"), 10000));
		assertTrue(login.isFinishing());
		assertEquals(1001, Constants.UserID);
		assertEquals("小明", Constants.nickName);
		assertEquals(1001, prefs().getInt("key_user", 0));
		assertEquals("小明", prefs().getString("key_nickName", ""));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "myUHBPhoto.jpg").exists());

		shadowOf(mine).receiveResult(toLogin, Activity.RESULT_CANCELED, null);
		assertTrue(pumpUntil(() -> "小明".equals(text(mine, R.id.mine_user_name)), 5000));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.already_login).getVisibility());

		// the next start of the app reads the user back
		Constants.UserID = 0;
		Constants.nickName = "";
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(pumpUntil(() -> Constants.UserID == 1001, 10000));
		assertEquals("小明", Constants.nickName);
	}

	@Test
	public void loginLogsOutFirstAndRefusesEmptyFieldsAndWrongPasswords() throws Exception {
		Constants.UserID = 1001;
		Commons.writeUserIDToXml(app(), 1001, "小明");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(0, Constants.UserID);
		assertFalse(prefs().contains("key_user"));

		click(login, R.id.btnLoginCommit);
		assertEquals(login.getString(R.string.login_usernamenull), dialogMessage());
		type(login, R.id.txtRegPhoneNbr, "13800138000");
		click(login, R.id.btnLoginCommit);
		assertEquals(login.getString(R.string.register_PassWordsNULL), dialogMessage());

		type(login, R.id.txtRegPasswd, "123456");
		click(login, R.id.btnLoginCommit);
		assertTrue(pumpUntil(() -> "密码错误".equals(dialogMessage()), 5000));
		type(login, R.id.txtRegPhoneNbr, "nobody@example.com");
		click(login, R.id.btnLoginCommit);
		assertTrue(pumpUntil(() -> "帐号不存在".equals(dialogMessage()), 5000));
		assertEquals(0, Constants.UserID);
		assertFalse(login.isFinishing());

		// a reply whose user id is no number closes the dialog with an error
		user("1001").put("UserID", "x1001");
		type(login, R.id.txtRegPhoneNbr, "xiaoming@example.com");
		click(login, R.id.btnLoginCommit);
		assertTrue(pumpUntil(() -> "登录失败".equals(dialogMessage()), 5000));
		assertFalse(login.myDialog.isShowing());
	}

	@Test
	public void forgottenPasswordIsSentToThePhoneOrTheEmail() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.txtRegPhoneNbr, "13800138000");
		click(login, R.id.login_btn_forgetpassword);
		assertTrue(pumpUntil(() -> login.getString(R.string.down_phone).equals(toast()), 5000));
		assertEquals("13800138000", lastSent().getString("To"));
		assertTrue(lastSent().getString("Text").contains("654321"));

		type(login, R.id.txtRegPhoneNbr, "xiaoming@example.com");
		click(login, R.id.login_btn_forgetpassword);
		assertTrue(pumpUntil(() -> outbox().length() == 2, 5000));
		assertEquals("xiaoming@example.com", lastSent().getString("To"));
		assertTrue(lastSent().getString("Text").contains("123456"));
	}

	@Test
	public void forgottenPasswordNeedsARegisteredPhoneOrEmail() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login_btn_forgetpassword);
		assertEquals(login.getString(R.string.register_MobilephoneNULL), dialogMessage());
		type(login, R.id.txtRegPhoneNbr, "1380013800");
		click(login, R.id.login_btn_forgetpassword);
		assertEquals(login.getString(R.string.nickNotGetPW), dialogMessage());
		type(login, R.id.txtRegPhoneNbr, "xiaoming@example");
		click(login, R.id.login_btn_forgetpassword);
		assertEquals(login.getString(R.string.nickNotGetPW), dialogMessage());

		type(login, R.id.txtRegPhoneNbr, "91234567");
		click(login, R.id.login_btn_forgetpassword);
		assertTrue(pumpUntil(() -> "该帐号未注册".equals(dialogMessage()), 5000));
		assertEquals(0, outbox().length());
	}

	// ------------------------------------------------------------------ register

	@Test
	public void registerByEmailLogsInAndATakenNameIsRefused() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
				clickForNext(login, R.id.btnToReg)).setup().get();
		fillEmailForm(register, "Newcomer@example.com");
		click(register, R.id.register_btn_email_commit);
		assertTrue(pumpUntil(register::isFinishing, 5000));
		assertEquals(1003, Constants.UserID);
		assertEquals("新朋友", Constants.nickName);
		assertEquals(1003, prefs().getInt("key_user", 0));
		assertEquals("Newcomer@example.com", user("1003").getString("LoginName"));

		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fillEmailForm(again, "newcomer@example.com");
		click(again, R.id.register_btn_email_commit);
		assertTrue(pumpUntil(() -> "该帐号已被注册".equals(dialogMessage()), 5000));
		assertEquals(3, server.data().getJSONArray("users").length());
	}

	@Test
	public void registerByPhoneWithTheCheckCodeSentToIt() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		click(register, R.id.register_btn_phone);
		assertEquals(View.VISIBLE, register.findViewById(R.id.register_rl_phone).getVisibility());
		type(register, R.id.register_et_phonenum, "61234567");
		click(register, R.id.register_btn_phone_getec);
		assertTrue(pumpUntil(() -> register.getString(R.string.register_sendchencksuccess).equals(toast()), 5000));
		String code = server.data().getJSONObject("checkCodes").getString("61234567");
		assertEquals("61234567", lastSent().getString("To"));
		assertTrue(lastSent().getString("Text").contains(code));

		type(register, R.id.register_et_phone_ec, code);
		type(register, R.id.register_et_phone_nick, "阿强");
		type(register, R.id.register_et_phone_password, "qiang88");
		type(register, R.id.register_et_phone_passworda, "qiang88");
		click(register, R.id.register_btn_phone_commit);
		assertTrue(pumpUntil(register::isFinishing, 5000));
		assertEquals(1003, Constants.UserID);
		assertEquals("阿强", prefs().getString("key_nickName", ""));
		assertEquals("qiang88", user("1003").getString("PassWord"));
		assertFalse(server.data().getJSONObject("checkCodes").has("61234567"));
	}

	@Test
	public void registerChecksItsFieldsAndTheCheckCode() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fillEmailForm(register, "newcomer@example");
		click(register, R.id.register_btn_email_commit);
		assertEquals(register.getString(R.string.email_type), dialogMessage());
		fillEmailForm(register, "newcomer@example.com");
		type(register, R.id.register_et_email_passworda, "other");
		click(register, R.id.register_btn_email_commit);
		assertEquals(register.getString(R.string.register_PassWordsEquals), dialogMessage());

		click(register, R.id.register_btn_phone);
		type(register, R.id.register_et_phonenum, "13800138000");
		click(register, R.id.register_btn_phone_getec);
		assertTrue(pumpUntil(() -> "该手机号已注册".equals(dialogMessage()), 5000));
		type(register, R.id.register_et_phonenum, "61234567");
		type(register, R.id.register_et_phone_nick, "阿强");
		type(register, R.id.register_et_phone_password, "qiang88");
		type(register, R.id.register_et_phone_passworda, "qiang88");
		click(register, R.id.register_btn_phone_commit);
		assertEquals(register.getString(R.string.register_CheckCodeNULL), dialogMessage());
		click(register, R.id.register_btn_phone_getec);
		assertTrue(pumpUntil(() -> !code("61234567").isEmpty(), 5000));
		type(register, R.id.register_et_phone_ec, "000000".equals(code("61234567")) ? "111111" : "000000");
		click(register, R.id.register_btn_phone_commit);
		assertTrue(pumpUntil(() -> "验证码不正确".equals(dialogMessage()), 5000));
		assertEquals(2, server.data().getJSONArray("users").length());
		assertEquals(0, Constants.UserID);
	}

	// ------------------------------------------------------------------ third-party sign-in and bindings

	@Test
	public void sinaSignInLogsInTheBoundAccount() throws Exception {
		System.setProperty("stub.sina.uid", "2683416790");
		System.setProperty("stub.sina.token", "2.00fresh");
		System.setProperty("stub.sina.expires", "86400");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.rl_login_btn_sina);
		assertTrue(pumpUntil(login::isFinishing, 5000));
		assertEquals(1002, Constants.UserID);
		assertEquals("阿May", Constants.nickName);
		assertEquals(1002, prefs().getInt("key_user", 0));
		assertEquals("2.00fresh", prefs().getString("sina_token", ""));
		assertEquals("2.00fresh", user("1002").getJSONArray("Binds").getJSONObject(0).getString("Token"));

		SyncSetting sync = Robolectric.buildActivity(SyncSetting.class,
				clickForNext(mine(), R.id.mine_rl_socia_band)).setup().get();
		assertTrue(((CheckBox) sync.findViewById(R.id.ss_cb_sina)).isChecked());
		assertFalse(((CheckBox) sync.findViewById(R.id.ss_cb_tencent)).isChecked());
	}

	@Test
	public void tencentSignInCreatesAnAccountWhoseBindingsSyncSettingToggles() throws Exception {
		System.setProperty("stub.tencent.token", "qq-token");
		System.setProperty("stub.tencent.expires", "604800");
		System.setProperty("stub.tencent.openid", "OPENID42");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent toTencent = clickForNext(login, R.id.rl_login_btn_tencent);
		Authorize authorize = Robolectric.buildActivity(Authorize.class, toTencent).setup().get();
		assertEquals(2, shadowOf(authorize).getResultCode());
		shadowOf(login).receiveResult(toTencent, 2, shadowOf(authorize).getResultIntent());
		assertTrue(pumpUntil(login::isFinishing, 5000));
		assertEquals(1003, Constants.UserID);
		assertEquals("腾讯用户OPENID42", Constants.nickName);
		assertEquals(1003, prefs().getInt("key_user", 0));

		SyncSetting sync = Robolectric.buildActivity(SyncSetting.class).setup().get();
		CheckBox sina = (CheckBox) sync.findViewById(R.id.ss_cb_sina);
		CheckBox tencent = (CheckBox) sync.findViewById(R.id.ss_cb_tencent);
		assertTrue(tencent.isChecked());
		assertFalse(sina.isChecked());
		sina.performClick(); // the Sina sign-in is cancelled
		assertTrue(pumpUntil(() -> !sina.isChecked(), 5000));
		System.setProperty("stub.sina.uid", "55555");
		sina.performClick();
		assertTrue(pumpUntil(() -> prefs().getString("sina_uid", "").equals("55555"), 5000));
		assertTrue(pumpUntil(sina::isChecked, 5000));
		tencent.performClick();
		// the binding is cleared here at once, then written back from the server's remaining bindings
		assertTrue(pumpUntil(() -> "".equals(prefs().getString("tencent_openid", null)), 5000));
		pumpUntil(() -> true, 0);
		assertFalse(tencent.isChecked());
		JSONArray binds = user("1003").getJSONArray("Binds");
		assertEquals(1, binds.length());
		assertEquals("55555", binds.getJSONObject(0).getString("UID"));
		assertEquals(1003, Constants.UserID);
	}

	// ------------------------------------------------------------------ the 我 tab

	@Test
	public void mineTabShowsTheUserAndCountsAndSubmitsANewNickname() throws Exception {
		loginAs("xiaoming@example.com", "123456");
		SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/data/com.nordetix.androidapp/nordetix/nordetix.db", null, 0);
		db.insert("TB_Favourite", null, row("DiscountID", "16724", "UserId", "1001", "CreateDate", "2013-06-01"));
		db.insert("TB_Favourite", null, row("DiscountID", "16723", "UserId", "1001", "CreateDate", "2013-06-02"));
		db.insert("TB_Favourite", null, row("DiscountID", "13584", "UserId", "1002", "CreateDate", "2013-06-02"));
		db.insert("MyShop", null, row("ShopID", "2975", "UserId", "1001", "CreateDate", "2013-06-03"));
		db.close();
		db = SQLiteDatabase.openDatabase("/data/data/com.nordetix.androidapp/databases/myTickets.db", null, 0);
		db.insert("MyTicket", null, row("UserID", "1001", "TicketState", "未使用", "ChannelName", "皇岗口岸"));
		db.close();

		MineActivity mine = mine();
		assertTrue(pumpUntil(() -> "(2条)".equals(text(mine, R.id.mine_tv_bag_number)), 5000));
		assertEquals("(1家)", text(mine, R.id.mine_tv_shop_number));
		assertEquals("(1张)", text(mine, R.id.mine_tv_ticket_number));
		assertEquals("小明", text(mine, R.id.mine_user_name));
		assertOval(head(mine));

		click(mine, R.id.my_info_rewrite);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.nick_name_edit).getVisibility());
		type(mine, R.id.nick_name_edit, "大明");
		click(mine, R.id.submit_nickname);
		assertTrue(pumpUntil(() -> "大明".equals(text(mine, R.id.mine_user_name)), 5000));
		assertEquals("修改成功", toast());
		assertEquals("大明", user("1001").getString("NickName"));
		assertEquals("大明", prefs().getString("key_nickName", ""));

		// refused by the server (an unknown user), then the server away: the error shows, the name stays
		Constants.UserID = 4242;
		submitNickname(mine, "小小明");
		assertTrue(pumpUntil(() -> "请先登录".equals(toast()), 5000));
		server.stop();
		submitNickname(mine, "小小明");
		assertTrue(pumpUntil(() -> "修改失败".equals(toast()), 5000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("大明", text(mine, R.id.mine_user_name));
	}

	private static void submitNickname(MineActivity mine, String name) {
		click(mine, R.id.my_info_rewrite);
		type(mine, R.id.nick_name_edit, name);
		click(mine, R.id.submit_nickname);
	}

	@Test
	public void aNewAvatarIsUploadedAndShownOval() throws Exception {
		loginAs("xiaoming@example.com", "123456");
		MineActivity mine = mine();
		click(mine, R.id.mine_user_head);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.mine_head_rl_choicephoto).getVisibility());
		Intent pick = clickForNext(mine, R.id.head_btn_choice_local);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(mine).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = shadowOf(mine).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap red = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		shadowOf(mine).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", red));
		assertTrue(pumpUntil(() -> "修改成功".equals(toast()), 5000));
		Bitmap shown = head(mine);
		assertOval(shown);
		assertEquals(Color.RED, shown.getPixel(90, 90));
		assertTrue(new File("/mnt/sdcard/myUHBPhoto.jpg").exists());
		// a crop result without its bitmap changes nothing
		shadowOf(mine).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("crop", "true"));

		String face = user("1001").getString("FaceImage");
		assertNotEquals("http://images.example:9090/upload/face/1001.jpg", face);
		try (InputStream in = new URL(face).openStream()) {
			assertTrue(Color.red(BitmapFactory.decodeStream(in).getPixel(90, 90)) > 240);
		}

		// the server refuses an upload for an unknown user
		Constants.UserID = 4242;
		shadowOf(mine).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", red));
		assertTrue(pumpUntil(() -> "头像上传失败".equals(toast()), 5000));
	}

	@Test
	public void changePasswordFromTheMineTab() throws Exception {
		loginAs("13800138000", "654321");
		ChangePassword change = Robolectric.buildActivity(ChangePassword.class,
				clickForNext(mine(), R.id.mine_rl_pwd_change)).setup().get();
		type(change, R.id.cp_et_oldpassword, "654321");
		type(change, R.id.cp_et_newpassword, "may2013");
		type(change, R.id.cp_et_again, "may2013");
		click(change, R.id.cp_btn_submit);
		assertTrue(pumpUntil(change::isFinishing, 5000));
		assertEquals(change.getString(R.string.register_MODIFYSUESSCE), toast());
		assertEquals("may2013", user("1002").getString("PassWord"));
	}

	@Test
	public void changePasswordRefusesAWrongOldOneAndUnequalNewOnes() throws Exception {
		loginAs("13800138000", "654321");
		ChangePassword change = Robolectric.buildActivity(ChangePassword.class).setup().get();
		type(change, R.id.cp_et_oldpassword, "654321");
		type(change, R.id.cp_et_newpassword, "may2013");
		type(change, R.id.cp_et_again, "may2014");
		click(change, R.id.cp_btn_submit);
		assertEquals(change.getString(R.string.register_PassWordsEquals), dialogMessage());
		type(change, R.id.cp_et_oldpassword, "123456");
		type(change, R.id.cp_et_again, "may2013");
		click(change, R.id.cp_btn_submit);
		assertTrue(pumpUntil(() -> change.getString(R.string.register_OldPWERROR).equals(dialogMessage()), 5000));
		assertFalse(change.isFinishing());
		assertEquals("654321", user("1002").getString("PassWord"));
	}

	@Test
	public void logoutClearsTheUserAndShowsTheLoginPanel() throws Exception {
		loginAs("13800138000", "654321");
		assertEquals("2683416790", prefs().getString("sina_uid", ""));
		MineActivity mine = mine();
		assertTrue(pumpUntil(() -> "阿May".equals(text(mine, R.id.mine_user_name)), 5000));
		click(mine, R.id.mine_exit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pumpUntil(() -> true, 0);
		assertEquals(0, Constants.UserID);
		assertEquals("", Constants.nickName);
		assertFalse(prefs().contains("key_user"));
		assertFalse(prefs().contains("sina_uid"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "myUHBPhoto.jpg").exists());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.not_login).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.already_login).getVisibility());
	}

	// ------------------------------------------------------------------ helpers

	private static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("VERSION_TWO_FOUR_FOUR_SETING", 0);
	}

	private static MineActivity mine() {
		return Robolectric.buildActivity(MineActivity.class).setup().get();
	}

	/** Logs in through the login screen and waits for its last step (the bindings written). */
	private static void loginAs(String name, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.txtRegPhoneNbr, name);
		type(login, R.id.txtRegPasswd, password);
		click(login, R.id.btnLoginCommit);
		assertTrue(pumpUntil(() -> prefs().contains("sina_uid") && login.isFinishing(), 10000));
	}

	private static void fillEmailForm(RegisterActivity register, String email) {
		type(register, R.id.register_et_email_num, email);
		type(register, R.id.register_et_email_nick, "新朋友");
		type(register, R.id.register_et_email_password, "abc123");
		type(register, R.id.register_et_email_passworda, "abc123");
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static Intent clickForNext(Activity a, int id) {
		click(a, id);
		return shadowOf(a).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static Bitmap head(MineActivity mine) {
		return ((BitmapDrawable) ((ImageView) mine.findViewById(R.id.mine_user_head)).getDrawable()).getBitmap();
	}

	/** Shown oval: the corners are transparent, the centre is not. */
	private static void assertOval(Bitmap bmp) {
		assertEquals(0, Color.alpha(bmp.getPixel(0, 0)));
		assertEquals(0, Color.alpha(bmp.getPixel(bmp.getWidth() - 1, bmp.getHeight() - 1)));
		assertEquals(255, Color.alpha(bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2)));
	}

	private static ContentValues row(String... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			v.put(kv[i], kv[i + 1]);
		}
		return v;
	}

	private JSONObject user(String id) throws Exception {
		JSONArray users = server.data().getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (id.equals(users.getJSONObject(i).getString("UserID"))) {
				return users.getJSONObject(i);
			}
		}
		throw new AssertionError("no user " + id);
	}

	private String code(String phone) {
		return server.data().optJSONObject("checkCodes").optString(phone);
	}

	private JSONArray outbox() {
		return server.data().optJSONArray("outbox");
	}

	private JSONObject lastSent() throws Exception {
		return outbox().getJSONObject(outbox().length() - 1);
	}
}
