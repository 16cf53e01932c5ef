// Part of the backend stand-in (BackendServer): the cross-border bus tickets. Stations ("sites"), lines with
// their departures, fares, remark, notice and seats per day ("lines"), orders ("orders") and the tickets of
// orders ("tickets"), plus the pay gateway's page. The gateway is a billing service: its stand-in answers that
// the order is unpaid and never marks an order paid; only a change of the data (a test's own) does.
package com.nordetix.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

class TicketFunctions {
	private static final String[][] KINDS = { { "AdultNum", "adultfare", "成人票" }, { "ChildNum", "childrenfare", "儿童票" },
			{ "ElderNum", "elderfare", "长者票" } };

	static void register(BackendServer s) {
		JSONObject data = s.data();
		s.functions.put("GetStartSites", (d, u) -> {
			JSONArray rows = new JSONArray();
			for (JSONObject site : rows(data, "sites")) {
				if (!linesFrom(data, site.getString("id"), null).isEmpty()) {
					rows.put(site);
				}
			}
			return rows;
		});
		s.functions.put("GetStartSitesByEndSite", (d, u) -> {
			JSONArray rows = new JSONArray();
			for (JSONObject site : rows(data, "sites")) {
				if (!linesFrom(data, site.getString("id"), d.optString("EndSiteID")).isEmpty()) {
					rows.put(site);
				}
			}
			return rows;
		});
		s.functions.put("GetEndSites", (d, u) -> {
			JSONObject start = siteNamed(data, d.optString("StartSite"));
			if (date(d.optString("Date")).isBefore(LocalDate.now())) {
				throw new BackendServer.Refusal("2", "日期已过");
			}
			JSONArray rows = new JSONArray();
			for (JSONObject line : linesFrom(data, start.getString("id"), null)) {
				rows.put(new JSONObject(site(data, line.getString("end")).toString()).put("classes", line.getString("classes")));
			}
			return rows;
		});
		s.functions.put("GetTickerInfo", (d, u) -> {
			JSONObject start = siteNamed(data, d.optString("StartSite")), end = siteNamed(data, d.optString("EndSite"));
			List<JSONObject> lines = linesFrom(data, start.getString("id"), end.getString("id"));
			if (lines.isEmpty()) {
				throw new BackendServer.Refusal("1", "没有该线路");
			}
			JSONObject line = lines.get(0);
			if (departed(line, date(d.optString("Date")))) {
				throw new BackendServer.Refusal("8", "末班车已过");
			}
			return new JSONObject().put("lineid", line.getString("lineid")).put("classes", line.getString("classes"))
					.put("linestart", start.getString("name")).put("linestartdesc", start.getString("des"))
					.put("end", end.getString("name")).put("enddesc", end.getString("des"))
					.put("adultfare", line.getString("adultfare")).put("childrenfare", line.getString("childrenfare"))
					.put("elderfare", line.getString("elderfare")).put("remark", line.getString("remark"));
		});
		s.functions.put("GetVotesRemainning", (d, u) -> new JSONObject().put("votes",
				String.valueOf(seatsLeft(data, line(data, d.optString("LineID")), date(d.optString("Date"))))));
		s.functions.put("GetOrderNum", (d, u) -> order(data, d));
		s.functions.put("OrderQuery", (d, u) -> {
			JSONObject order = find(data, "orders", "order_id", d.optString("OrderID"));
			if (order == null) {
				throw new BackendServer.Refusal("1", "没有该订单");
			}
			boolean paid = "2".equals(order.getString("status"));
			return new JSONObject().put("status", order.getString("status")).put("status_desc", paid ? "已支付" : "未支付");
		});
		s.functions.put("GetMyTicketsFromService", (d, u) -> {
			JSONArray rows = new JSONArray();
			for (JSONObject ticket : rows(data, "tickets")) {
				JSONObject order = find(data, "orders", "order_id", ticket.getString("order_id"));
				if (d.optString("UserID").equals(order.getString("user_id")) && "2".equals(order.getString("status"))) {
					rows.put(ticket);
				}
			}
			return rows;
		});
		s.functions.put("SendMoile", (d, u) -> {
			JSONObject ticket = find(data, "tickets", "code", d.optString("Code"));
			if (ticket == null || !"2".equals(ticket.getString("code_status"))) {
				throw new BackendServer.Refusal("1", "该车票不能转发");
			}
			if (!d.optString("Phone").matches("1\\d{10}")) {
				throw new BackendServer.Refusal("2", "手机号码不正确");
			}
			ticket.put("code_status", "3").put("trans_phone", d.getString("Phone"));
			return new JSONObject().put("result_msg", "成功");
		});
		s.hosts.put("pay.example", ex -> BackendServer.send(ex, 200, "text/html; charset=UTF-8", "<html><body><h3>订单 "
				+ BackendServer.form(ex).getOrDefault("orderNumber", "") + " 未支付</h3><p>支付服务暂不可用，请稍后再试。</p></body></html>"));
	}

	/** A new order with one ticket per passenger, unpaid; a refusal carries the code OrderConfirmation shows. */
	private static JSONObject order(JSONObject data, JSONObject d) throws Exception {
		JSONObject line = line(data, d.optString("LineID"));
		int count = 0, money = 0;
		for (String[] kind : KINDS) {
			count += d.optInt(kind[0]);
			money += d.optInt(kind[0]) * (line == null ? 0 : Integer.parseInt(line.getString(kind[1])));
		}
		count += d.optInt("RoundNum");
		LocalDate date = date(d.optString("Date"));
		if (count != d.optInt("TicketNum")) {
			throw new BackendServer.Refusal("3", "车票总数不符");
		} else if (line == null || !line.getString("start").equals(siteNamed(data, d.optString("StartSite")).getString("id"))
				|| !line.getString("end").equals(siteNamed(data, d.optString("EndSite")).getString("id"))) {
			throw new BackendServer.Refusal("1", "没有该线路的车票");
		} else if (money != d.optInt("Money")) {
			throw new BackendServer.Refusal("4", "总金额不符");
		} else if (!line.getString("money_type").equals(d.optString("MoneyType"))) {
			throw new BackendServer.Refusal("5", "不支持该币种");
		} else if (!"0".equals(d.optString("TicketKind")) && !"1".equals(d.optString("TicketKind"))) {
			throw new BackendServer.Refusal("6", "只支持普通车票和热门车票");
		} else if ("north".equals(line.optString("direction"))) {
			throw new BackendServer.Refusal("100", "不支持北上线路");
		} else if (date.isBefore(LocalDate.now())) {
			throw new BackendServer.Refusal("2", "日期已过");
		} else if (departed(line, date)) {
			throw new BackendServer.Refusal("8", "当天班次已全部开出");
		} else if (seatsLeft(data, line, date) < count) {
			throw new BackendServer.Refusal("7", "余票不足");
		}
		JSONArray orders = data.getJSONArray("orders");
		String orderId = String.valueOf(100001 + orders.length());
		String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
		orders.put(new JSONObject().put("order_id", orderId).put("user_id", d.optString("UserID"))
				.put("lineid", line.getString("lineid")).put("date", date.toString()).put("money", String.valueOf(money))
				.put("status", "1").put("buy_time", now));
		JSONObject start = site(data, line.getString("start")), end = site(data, line.getString("end"));
		int n = 0;
		for (String[] kind : KINDS) {
			for (int i = 0; i < d.optInt(kind[0]); i++) {
				String code = orderId + String.format("%02d", ++n);
				data.getJSONArray("tickets").put(new JSONObject().put("order_id", orderId).put("code", code)
						.put("ticket_type", kind[2]).put("ticket_price", line.getString(kind[1]))
						.put("channel_name", line.getString("channel")).put("station_start", start.getString("name"))
						.put("station_end", end.getString("name")).put("class_name", line.getString("classes"))
						.put("code_status", "2").put("buy_time", now).put("departure_time", date.toString())
						.put("trans_phone", "").put("money_type", line.getString("money_type"))
						.put("code_imageurl", "http://images.example:9090/qr/" + code + ".png")
						.put("startstation_remark", start.getString("des")).put("endstation_remark", end.getString("des"))
						.put("line_notice", line.getString("notice")));
			}
		}
		return new JSONObject().put("order_id", orderId);
	}

	/** Seats of the line per day less the tickets of that day's orders. */
	private static int seatsLeft(JSONObject data, JSONObject line, LocalDate date) throws JSONException {
		if (line == null) {
			return 0;
		}
		int sold = 0;
		for (JSONObject ticket : rows(data, "tickets")) {
			JSONObject order = find(data, "orders", "order_id", ticket.getString("order_id"));
			if (line.getString("lineid").equals(order.getString("lineid")) && date.toString().equals(order.getString("date"))) {
				sold++;
			}
		}
		return Integer.parseInt(line.getString("seats")) - sold;
	}

	/** True when the date is past, or today with its last departure gone. */
	private static boolean departed(JSONObject line, LocalDate date) throws JSONException {
		String classes = line.getString("classes");
		LocalTime last = LocalTime.parse(classes.substring(classes.lastIndexOf(",") + 1));
		return date.isBefore(LocalDate.now()) || date.equals(LocalDate.now()) && !LocalTime.now().isBefore(last);
	}

	/** A date as "y-M-d", padded or not. */
	private static LocalDate date(String text) {
		String[] p = text.trim().split("-");
		return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
	}

	/** The lines from a station, to a station when end is given. */
	private static List<JSONObject> linesFrom(JSONObject data, String start, String end) throws JSONException {
		List<JSONObject> lines = new ArrayList<JSONObject>();
		for (JSONObject line : rows(data, "lines")) {
			if (start.equals(line.getString("start")) && (end == null || end.equals(line.getString("end")))) {
				lines.add(line);
			}
		}
		return lines;
	}

	private static JSONObject line(JSONObject data, String id) throws JSONException {
		return find(data, "lines", "lineid", id);
	}

	private static JSONObject site(JSONObject data, String id) throws JSONException {
		return find(data, "sites", "id", id);
	}

	private static JSONObject siteNamed(JSONObject data, String name) throws Exception {
		JSONObject site = find(data, "sites", "name", name);
		if (site == null) {
			throw new BackendServer.Refusal("1", "没有该站点：" + name);
		}
		return site;
	}

	private static JSONObject find(JSONObject data, String table, String key, String value) throws JSONException {
		for (JSONObject row : rows(data, table)) {
			if (value.equals(row.optString(key))) {
				return row;
			}
		}
		return null;
	}

	private static List<JSONObject> rows(JSONObject data, String table) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray all = data.getJSONArray(table);
		for (int i = 0; i < all.length(); i++) {
			rows.add(all.getJSONObject(i));
		}
		return rows;
	}
}
