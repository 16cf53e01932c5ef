// Part of the backend stand-in (BackendServer): search. GetLenovoData suggests the names that contain the typed
// text, each with its result count; GetSearchResult finds the text in the names and details of discounts,
// products and shops and pages the rows of one type.
package com.nordetix.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SearchFunctions {
	/** Each type with its table, its count key and the fields searched (names, then details). */
	private static final String[][] TYPES = {
			{ "TYPE_DISCOUNT", "discounts", "DiscountCount", "DiscountName", "MerchantName", "DiscountDetail" },
			{ "TYPE_PRODUCT", "products", "ProductCount", "ProductName", "ProductDetail" },
			{ "TYPE_SHOP", "shops", "ShopCount", "ShopName", "Address" } };

	static void register(BackendServer s) {
		s.functions.put("GetLenovoData", (d, u) -> lenovo(s, d.optString("SearchText").trim()));
		s.functions.put("GetSearchResult", (d, u) -> search(s, d));
	}

	/** [{SearchText, ResultCount}]: every name that contains the text, with how many rows a search for it finds. */
	private static Object lenovo(BackendServer s, String text) throws JSONException {
		Map<String, Integer> names = new LinkedHashMap<String, Integer>();
		if (!text.isEmpty()) {
			for (String[] t : TYPES) {
				JSONArray rows = s.data().getJSONArray(t[1]);
				for (int i = 0; i < rows.length(); i++) {
					String name = rows.getJSONObject(i).optString(t[3]);
					if (contains(name, text) && !names.containsKey(name)) {
						int n = 0;
						for (String[] all : TYPES) {
							n += matches(s, all, name).size();
						}
						names.put(name, n);
					}
				}
			}
		}
		JSONArray reply = new JSONArray();
		for (Map.Entry<String, Integer> e : names.entrySet()) {
			reply.put(new JSONObject().put("SearchText", e.getKey()).put("ResultCount", String.valueOf(e.getValue())));
		}
		return reply;
	}

	/**
	 * The asked type's page with the counts of all three types. When the asked type finds nothing, the first
	 * type that finds something (discounts, products, shops) answers instead, and Type names it.
	 */
	private static Object search(BackendServer s, JSONObject d) throws Exception {
		String text = d.optString("SearchText").trim();
		String type = d.optString("Type");
		JSONObject reply = new JSONObject();
		Map<String, List<JSONObject>> found = new LinkedHashMap<String, List<JSONObject>>();
		String[] asked = null;
		for (String[] t : TYPES) {
			found.put(t[0], text.isEmpty() ? new ArrayList<JSONObject>() : matches(s, t, text));
			reply.put(t[2], String.valueOf(found.get(t[0]).size()));
			if (t[0].equals(type)) {
				asked = t;
			}
		}
		if (found.get(type).isEmpty()) {
			for (String[] t : TYPES) {
				if (!found.get(t[0]).isEmpty()) {
					asked = t;
					break;
				}
			}
		}
		List<JSONObject> rows = found.get(asked[0]);
		String idKey = BackendServer.idKey(asked[1]);
		int index = Math.max(0, d.optInt("Index", 0));
		int count = Math.max(0, d.optInt("Count", 20));
		JSONArray page = new JSONArray();
		for (int i = index; i < rows.size() && i < index + count; i++) {
			page.put(s.withCounts(rows.get(i), idKey));
		}
		// the shop results' categories, each with its number of shops
		Map<String, Integer> filter = new LinkedHashMap<String, Integer>();
		for (JSONObject shop : found.get("TYPE_SHOP")) {
			filter.merge(shop.optString("TypeID"), 1, Integer::sum);
		}
		JSONArray shopFilter = new JSONArray();
		for (Map.Entry<String, Integer> e : filter.entrySet()) {
			shopFilter.put(new JSONObject().put("TypeID", e.getKey()).put("Count", String.valueOf(e.getValue())));
		}
		return reply.put("SearchResult", page).put("Type", asked[0]).put("ShopFilter", shopFilter);
	}

	/** The rows of a type whose searched fields contain the text. */
	private static List<JSONObject> matches(BackendServer s, String[] type, String text) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray all = s.data().getJSONArray(type[1]);
		for (int i = 0; i < all.length(); i++) {
			JSONObject r = all.getJSONObject(i);
			for (int f = 3; f < type.length; f++) {
				if (contains(r.optString(type[f]).replaceAll("<[^>]*>", ""), text)) {
					rows.add(r);
					break;
				}
			}
		}
		return rows;
	}

	private static boolean contains(String value, String text) {
		return value.toLowerCase().contains(text.toLowerCase());
	}
}
