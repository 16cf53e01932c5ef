// Part of the backend stand-in (BackendServer): the sync of the bag and of my shops. Each user's bag is kept in
// the data's "bags" ({UserID: [{DiscountID, ExchangeCode, CreateDate}]}) and their shops in "myShops"
// ({UserID: [{ShopID, CreateDate}]}). SyncDiscount and SyncShop apply the posted commands in order
// ("ADD,id,code,time;DEL,id,code,time;" and "ADD,id,time;DEL,id,time;") and answer the user's current set, each
// entry with its row and its linked rows (the discount's shops and products, the shop's discounts and products).
package com.nordetix.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SyncFunctions {

	static void register(BackendServer s) {
		s.functions.put("SyncDiscount", (d, u) -> new JSONObject().put("Bag",
				answer(s, apply(s, "bags", "DiscountID", u, d.optString("Cmd")), "discounts", "Discount", "shops",
						"Shops", "products", "Products")));
		s.functions.put("SyncShop", (d, u) -> new JSONObject().put("Shops",
				answer(s, apply(s, "myShops", "ShopID", u, d.optString("Cmd")), "shops", "Shop", "discounts",
						"Discounts", "products", "Products")));
	}

	/** The user's list under key after the commands; a refusal for an unknown user. */
	private static JSONArray apply(BackendServer s, String key, String idKey, int userId, String cmds)
			throws Exception {
		JSONArray users = s.data().getJSONArray("users");
		boolean known = false;
		for (int i = 0; i < users.length(); i++) {
			known |= String.valueOf(userId).equals(users.getJSONObject(i).optString("UserID"));
		}
		if (!known) {
			throw new BackendServer.Refusal("4", "请先登录");
		}
		if (!s.data().has(key)) {
			s.data().put(key, new JSONObject());
		}
		JSONObject all = s.data().getJSONObject(key);
		if (!all.has(String.valueOf(userId))) {
			all.put(String.valueOf(userId), new JSONArray());
		}
		JSONArray list = all.getJSONArray(String.valueOf(userId));
		for (String cmd : cmds.split(";")) {
			String[] p = cmd.trim().split(",", -1);
			if (p.length < 3) {
				continue;
			}
			int at = -1;
			for (int i = 0; i < list.length(); i++) {
				if (p[1].equals(list.getJSONObject(i).getString(idKey))) {
					at = i;
				}
			}
			if ("ADD".equals(p[0]) && at < 0) {
				JSONObject entry = new JSONObject().put(idKey, p[1]).put("CreateDate", p[p.length - 1]);
				list.put(p.length > 3 ? entry.put("ExchangeCode", p[2]) : entry);
			} else if ("DEL".equals(p[0]) && at >= 0) {
				list.remove(at);
			}
		}
		return list;
	}

	/** The entries whose row still exists, each with that row and its linked rows of two tables. */
	private static JSONArray answer(BackendServer s, JSONArray list, String table, String rowKey, String table1,
			String key1, String table2, String key2) throws JSONException {
		String idKey = BackendServer.idKey(table);
		JSONArray out = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject entry = list.getJSONObject(i);
			JSONObject row = s.find(table, entry.getString(idKey));
			if (row != null) {
				out.put(new JSONObject(entry.toString()).put(rowKey, s.withCounts(row, idKey))
						.put(key1, linkedRows(s, idKey, row.getString(idKey), table1))
						.put(key2, linkedRows(s, idKey, row.getString(idKey), table2)));
			}
		}
		return out;
	}

	private static JSONArray linkedRows(BackendServer s, String fromKey, String id, String table) throws JSONException {
		String idKey = BackendServer.idKey(table);
		JSONArray rows = new JSONArray();
		for (String other : s.linked(fromKey, id, idKey)) {
			JSONObject r = s.find(table, other);
			if (r != null) {
				rows.put(s.withCounts(r, idKey));
			}
		}
		return rows;
	}
}
