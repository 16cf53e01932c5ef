// Part of the backend stand-in (BackendServer): the account functions. Users (login name, password, nickname,
// face image, bindings) are the data's "users"; check codes sent to phones are kept in "checkCodes" by phone;
// every password or check code "sent" by SMS or mail is kept in "outbox" ({To, Text}). Uploaded face images are
// kept in BackendServer.images under their path on the image host, which serves them.
package com.nordetix.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

class AccountFunctions {
	private static final String IMAGE_HOST = "http://images.example:9090";

	static void register(BackendServer s) {
		JSONObject data = s.data();
		s.functions.put("Login", (d, u) -> {
			JSONObject user = byName(data, d.optString("LoginName"));
			if (user == null) {
				throw new BackendServer.Refusal("2", "帐号不存在");
			}
			if (!user.getString("PassWord").equals(d.optString("PassWord"))) {
				throw new BackendServer.Refusal("3", "密码错误");
			}
			return new JSONObject().put("UserID", user.getString("UserID")).put("NickName", user.getString("NickName"))
					.put("FaceImage", user.getString("FaceImage"));
		});
		s.functions.put("GetPassWords", (d, u) -> {
			String name = d.optString("LoginName");
			JSONObject user = byName(data, name);
			if (user == null) {
				throw new BackendServer.Refusal("2", "该帐号未注册");
			}
			send(data, name, "您的密码是：" + user.getString("PassWord"));
			return "";
		});
		s.functions.put("GetCheckCode", (d, u) -> {
			String phone = d.optString("Phone");
			if (byName(data, phone) != null) {
				throw new BackendServer.Refusal("2", "该手机号已注册");
			}
			String code = String.valueOf(100000 + (int) (Math.random() * 900000));
			checkCodes(data).put(phone, code);
			send(data, phone, "您的验证码是：" + code);
			return "";
		});
		s.functions.put("Register", (d, u) -> {
			String name = d.optString("LoginName");
			if (byName(data, name) != null) {
				throw new BackendServer.Refusal("2", "该帐号已被注册");
			}
			if ("1".equals(d.optString("Type"))) {
				if (!d.optString("CheckCode").equals(checkCodes(data).optString(name, null))) {
					throw new BackendServer.Refusal("3", "验证码不正确");
				}
				checkCodes(data).remove(name);
			}
			JSONObject user = newUser(data, name, d.optString("PassWord"), d.optString("NickName"));
			return new JSONObject().put("UserID", user.getString("UserID")).put("NickName", user.getString("NickName"));
		});
		s.functions.put("ChangePassword", (d, u) -> {
			JSONObject user = byId(data, u);
			if (!user.getString("PassWord").equals(d.optString("OldPassWord"))) {
				throw new BackendServer.Refusal("2", "旧密码不正确");
			}
			user.put("PassWord", d.optString("NewPassWord"));
			return "";
		});
		s.functions.put("SubmitNickname", (d, u) -> {
			byId(data, u).put("NickName", d.optString("NickName"));
			return "";
		});
		s.functions.put("UpMyPhoto", (d, u) -> {
			JSONObject user = byId(data, u);
			String path = "/upload/face/" + u + "_" + System.currentTimeMillis() + ".jpg";
			s.images.put(path, Base64.getDecoder().decode(d.optString("Image")));
			user.put("FaceImage", IMAGE_HOST + path);
			return new JSONObject().put("FaceImage", user.getString("FaceImage"));
		});
		s.functions.put("WeiboBind", (d, u) -> weiboBind(data, d));
	}

	/**
	 * Action 1 lists the user's bindings; 2 binds Platform/UID to the user, or when no user is given signs in: the
	 * account already bound to that UID, or a new one; 3 drops the user's binding of Platform. The reply lists the
	 * account's bindings, each row with the account's UserID, NickName and FaceImage.
	 */
	private static Object weiboBind(JSONObject data, JSONObject d) throws Exception {
		int action = d.optInt("Action");
		String platform = d.optString("Platform");
		String uid = d.optString("UID");
		JSONObject user = d.optInt("UserID") > 0 ? byId(data, d.optInt("UserID")) : null;
		if (action == 2) {
			JSONObject bound = null;
			JSONArray users = data.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				JSONArray binds = users.getJSONObject(i).getJSONArray("Binds");
				for (int j = binds.length() - 1; j >= 0; j--) {
					if (platform.equals(binds.getJSONObject(j).optString("Platform"))
							&& uid.equals(binds.getJSONObject(j).optString("UID"))) {
						bound = users.getJSONObject(i);
						if (user != null) {
							binds.remove(j);
						}
					}
				}
			}
			if (user == null) {
				user = bound != null ? bound : newUser(data, "", "", ("2".equals(platform) ? "新浪用户" : "腾讯用户") + uid);
			}
			dropBind(user, platform);
			user.getJSONArray("Binds").put(new JSONObject().put("Platform", platform).put("UID", uid)
					.put("Token", d.optString("Token")).put("ExpiresIn", d.optString("ExpiresIn")));
		} else if (user == null) {
			throw new BackendServer.Refusal("4", "请先登录");
		} else if (action == 3) {
			dropBind(user, platform);
		} else if (action != 1) {
			throw new BackendServer.Refusal("1", "未知的操作：" + action);
		}
		JSONArray rows = new JSONArray();
		JSONArray binds = user.getJSONArray("Binds");
		for (int i = 0; i < binds.length(); i++) {
			rows.put(new JSONObject(binds.getJSONObject(i).toString()).put("UserID", user.getString("UserID"))
					.put("NickName", user.getString("NickName")).put("FaceImage", user.getString("FaceImage")));
		}
		return new JSONObject().put("BindInfo", rows);
	}

	private static void dropBind(JSONObject user, String platform) throws JSONException {
		JSONArray binds = user.getJSONArray("Binds");
		for (int i = binds.length() - 1; i >= 0; i--) {
			if (platform.equals(binds.getJSONObject(i).optString("Platform"))) {
				binds.remove(i);
			}
		}
	}

	/** The user with this login name (phone or email), or null; names are compared without case. */
	private static JSONObject byName(JSONObject data, String name) throws JSONException {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; !name.isEmpty() && i < users.length(); i++) {
			if (name.equalsIgnoreCase(users.getJSONObject(i).optString("LoginName"))) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	/** The user with this id; a refusal when there is none (not logged in). */
	private static JSONObject byId(JSONObject data, int id) throws Exception {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (String.valueOf(id).equals(users.getJSONObject(i).optString("UserID"))) {
				return users.getJSONObject(i);
			}
		}
		throw new BackendServer.Refusal("4", "请先登录");
	}

	private static JSONObject newUser(JSONObject data, String name, String password, String nickName)
			throws JSONException {
		JSONArray users = data.getJSONArray("users");
		int id = 1000;
		for (int i = 0; i < users.length(); i++) {
			id = Math.max(id, users.getJSONObject(i).getInt("UserID"));
		}
		JSONObject user = new JSONObject().put("UserID", String.valueOf(id + 1)).put("LoginName", name)
				.put("PassWord", password).put("NickName", nickName).put("FaceImage", "").put("Binds", new JSONArray());
		users.put(user);
		return user;
	}

	private static JSONObject checkCodes(JSONObject data) throws JSONException {
		return data.getJSONObject("checkCodes");
	}

	private static void send(JSONObject data, String to, String text) throws JSONException {
		data.getJSONArray("outbox").put(new JSONObject().put("To", to).put("Text", text));
	}
}
