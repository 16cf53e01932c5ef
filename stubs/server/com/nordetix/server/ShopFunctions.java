// Part of the backend stand-in (BackendServer): shops and products. A new shop joins "shops" at once; a new
// product, a shop photo and a corrected shop position are kept for review ("productReviews", "shopImages",
// "shopLocations"); bus stops near a point come from "sites".
package com.nordetix.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class ShopFunctions {

	static void register(BackendServer s) {
		s.functions.put("SubmitShop", (d, u) -> {
			String id = String.valueOf(nextId(s.data().getJSONArray("shops"), "ShopID"));
			JSONObject shop = new JSONObject().put("ShopID", id).put("AreaID", "").put("SmallImageUrl", "");
			for (String k : new String[] { "ShopName", "Address", "Phone", "OpeningTime", "Latitude", "Longitude",
					"TypeID", "HasToilet" }) {
				shop.put(k, d.optString(k));
			}
			s.data().getJSONArray("shops").put(shop);
			return new JSONObject().put("ShopID", id);
		});
		s.functions.put("AddProduct", (d, u) -> {
			JSONArray reviews = list(s, "productReviews");
			String id = String.valueOf(Math.max(nextId(s.data().getJSONArray("products"), "ProductID"),
					nextId(reviews, "ProductID")));
			reviews.put(new JSONObject().put("ProductID", id).put("ProductName", d.optString("ProductName"))
					.put("ProductDetail", d.optString("ProductDetail")).put("ProductImage", d.optString("ProductImage"))
					.put("UserID", String.valueOf(u)));
			return new JSONObject().put("ProductID", id);
		});
		s.functions.put("UpdateShopImage", (d, u) -> {
			shop(s, d);
			list(s, "shopImages").put(new JSONObject().put("ShopID", d.getString("ShopID"))
					.put("ShopImage", d.optString("ShopImage")));
			return null;
		});
		s.functions.put("UpdateShopLocation", (d, u) -> {
			shop(s, d);
			list(s, "shopLocations").put(new JSONObject().put("ShopID", d.getString("ShopID"))
					.put("Latitude", d.optString("Latitude")).put("Longitude", d.optString("Longitude")));
			return null;
		});
		// the stops within Width metres east or west and Height metres north or south of the point, nearest first
		s.functions.put("GetNearSites", (d, u) -> {
			final double lat = Double.parseDouble(d.getString("Latitude")), lon = Double.parseDouble(d.getString("Longitude"));
			List<JSONObject> near = new ArrayList<JSONObject>();
			JSONArray sites = list(s, "sites");
			for (int i = 0; i < sites.length(); i++) {
				JSONObject site = sites.getJSONObject(i);
				if (metres(lat, lon, site.optDouble("latitude"), lon) <= d.optDouble("Height")
						&& metres(lat, lon, lat, site.optDouble("longitude")) <= d.optDouble("Width")) {
					near.add(site);
				}
			}
			near.sort((a, b) -> Double.compare(metres(lat, lon, a.optDouble("latitude"), a.optDouble("longitude")),
					metres(lat, lon, b.optDouble("latitude"), b.optDouble("longitude"))));
			JSONArray out = new JSONArray();
			for (int i = 0; i < near.size() && i < d.optInt("Count", 10); i++) {
				JSONObject site = near.get(i);
				out.put(new JSONObject().put("id", site.optString("id")).put("name", site.optString("name"))
						.put("latitude", site.optString("latitude")).put("longitude", site.optString("longitude")));
			}
			return out;
		});
	}

	private static JSONObject shop(BackendServer s, JSONObject d) throws Exception {
		JSONObject shop = s.find("shops", d.optString("ShopID"));
		if (shop == null) {
			throw new BackendServer.Refusal("1", "没有这家店铺");
		}
		return shop;
	}

	private static JSONArray list(BackendServer s, String key) throws JSONException {
		if (!s.data().has(key)) {
			s.data().put(key, new JSONArray());
		}
		return s.data().getJSONArray(key);
	}

	private static long nextId(JSONArray rows, String key) throws JSONException {
		long max = 0;
		for (int i = 0; i < rows.length(); i++) {
			max = Math.max(max, Long.parseLong(rows.getJSONObject(i).getString(key)));
		}
		return max + 1;
	}

	private static double metres(double lat, double lon, double lat2, double lon2) {
		try {
			return BackendServer.distance(lat, lon, new JSONObject().put("Latitude", String.valueOf(lat2))
					.put("Longitude", String.valueOf(lon2)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
