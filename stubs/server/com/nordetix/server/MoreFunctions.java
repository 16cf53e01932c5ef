// Part of the backend stand-in (BackendServer): the "more" menu's functions and hosts.
//   UpdateFeedBack, UploadBehave  kept in the data ("feedbacks", "behaves")
//   api.example                   the app-exchange lookup: POST field "message" = packed {"req_code",...};
//                                 answers the "appDicts" rows of that code as
//                                 {"resp_code":"1","data":{"resp_code":"1"|"0","resp_desc","data":[{"dict_value"}]}}
//   apps.example, share.example   the "webPages" of the data as small HTML pages (title, description meta, text,
//                                 and the listed apps as links)
package com.nordetix.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

class MoreFunctions {

	static void register(BackendServer s) {
		for (String host : Arrays.asList("api.example", "apps.example", "share.example")) {
			s.hosts.put(host, ex -> serve(s, ex, host));
		}
		s.functions.put("UpdateFeedBack", (d, u) -> {
			list(s, "feedbacks").put(new JSONObject().put("UserID", String.valueOf(u))
					.put("Email", d.getString("Email")).put("Message", d.getString("Message")));
			return null;
		});
		s.functions.put("UploadBehave", (d, u) -> {
			JSONArray rows = d.getJSONArray("Behaves");
			for (int i = 0; i < rows.length(); i++) {
				list(s, "behaves").put(new JSONObject(rows.getJSONObject(i).toString())
						.put("UserID", d.optString("UserID")).put("Type", d.optString("Type")));
			}
			return new JSONObject().put("Count", String.valueOf(rows.length()));
		});
	}

	private static JSONArray list(BackendServer s, String key) throws JSONException {
		if (!s.data().has(key)) {
			s.data().put(key, new JSONArray());
		}
		return s.data().getJSONArray(key);
	}

	/** Answers a request to one of its hosts. */
	private static void serve(BackendServer s, HttpExchange ex, String host) throws IOException {
		try {
			synchronized (s.data()) {
				if ("api.example".equals(host)) {
					BackendServer.send(ex, 200, "application/json; charset=UTF-8", exchange(s, ex).toString());
				} else {
					String page = page(s, host, ex.getRequestURI());
					BackendServer.send(ex, page == null ? 404 : 200, "text/html; charset=UTF-8", page == null ? "not found" : page);
				}
			}
		} catch (JSONException e) {
			BackendServer.send(ex, 500, "text/plain", e.toString());
		}
	}

	private static JSONObject exchange(BackendServer s, HttpExchange ex) throws IOException, JSONException {
		String message = BackendServer.form(ex).getOrDefault("message", "");
		String code = message.startsWith("{") ? new JSONObject(message).optString("req_code") : "";
		if (code.isEmpty()) {
			return new JSONObject().put("resp_code", "0").put("resp_desc", "请求有误");
		}
		JSONArray found = new JSONArray();
		JSONArray dicts = s.data().optJSONArray("appDicts");
		for (int i = 0; dicts != null && i < dicts.length(); i++) {
			if (code.equals(dicts.getJSONObject(i).optString("dict_code"))) {
				found.put(new JSONObject().put("dict_value", dicts.getJSONObject(i).getString("dict_value")));
			}
		}
		JSONObject inner = found.length() > 0 ? new JSONObject().put("resp_code", "1").put("data", found)
				: new JSONObject().put("resp_code", "0").put("resp_desc", "暂未开放：" + code);
		return new JSONObject().put("resp_code", "1").put("data", inner);
	}

	/** The web page of the data at this host and path, as HTML; null when there is none. */
	private static String page(BackendServer s, String host, URI uri) throws JSONException {
		JSONArray pages = s.data().optJSONArray("webPages");
		for (int i = 0; pages != null && i < pages.length(); i++) {
			JSONObject p = pages.getJSONObject(i);
			URI url = URI.create(p.getString("Url"));
			if (host.equals(url.getHost()) && url.getPath().equals(uri.getPath().isEmpty() ? "/" : uri.getPath())) {
				StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\" /><title>")
						.append(p.optString("Title")).append("</title>\n<meta name=\"description\" content=\"")
						.append(p.optString("Description")).append("\" />\n</head><body><h1>").append(p.optString("Title"))
						.append("</h1><p>").append(p.optString("Text")).append("</p>");
				JSONArray apps = p.optJSONArray("Apps");
				for (int j = 0; apps != null && j < apps.length(); j++) {
					JSONObject a = apps.getJSONObject(j);
					html.append("<p><a href=\"").append(a.getString("DownloadUrl")).append("\">").append(a.getString("Name"))
							.append("</a> ").append(a.optString("Desc")).append("</p>");
				}
				return html.append("</body></html>").toString();
			}
		}
		return null;
	}
}
