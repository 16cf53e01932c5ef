// Part of the backend stand-in (BackendServer): comments, kept in the data's "comments" per Type and ID (the
// discounts' CommentCount counts them). GetCommentInfo pages them newest first; CommitComment keeps a new one
// from the envelope's user, named from the data's "users" ({UserID, NickName}) or "用户"+id.
package com.nordetix.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class CommentFunctions {

	static void register(BackendServer s) {
		s.functions.put("GetCommentInfo", (d, u) -> comments(s, d));
		s.functions.put("CommitComment", (d, u) -> commit(s, d, u));
	}

	/** [{UserName, CommentDate, Content}] of one Type and ID, newest first, paged by Index and Count. */
	private static Object comments(BackendServer s, JSONObject d) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray all = s.data().optJSONArray("comments");
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject c = all.getJSONObject(i);
			if (d.optString("Type").equals(c.optString("Type")) && d.optString("ID").equals(c.optString("ID"))) {
				rows.add(c);
			}
		}
		rows.sort((a, b) -> Long.compare(b.optLong("CommentDate"), a.optLong("CommentDate")));
		int index = Math.max(0, d.optInt("Index", 0));
		int count = Math.max(0, d.optInt("Count", 20));
		JSONArray page = new JSONArray();
		for (int i = index; i < rows.size() && i < index + count; i++) {
			JSONObject c = rows.get(i);
			page.put(new JSONObject().put("UserName", c.optString("UserName"))
					.put("CommentDate", c.optString("CommentDate")).put("Content", c.optString("Content")));
		}
		return page;
	}

	private static Object commit(BackendServer s, JSONObject d, int userId) throws Exception {
		if (userId <= 0) {
			throw new BackendServer.Refusal("2", "请先登录");
		}
		String name = "用户" + userId;
		JSONArray users = s.data().optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (String.valueOf(userId).equals(user.optString("UserID")) && !user.optString("NickName").isEmpty()) {
				name = user.getString("NickName");
			}
		}
		if (!s.data().has("comments")) {
			s.data().put("comments", new JSONArray());
		}
		s.data().getJSONArray("comments").put(new JSONObject().put("Type", d.optString("Type"))
				.put("ID", d.optString("ID")).put("UserName", name)
				.put("CommentDate", String.valueOf(System.currentTimeMillis() / 1000))
				.put("Content", d.optString("Content")));
		return "";
	}
}
