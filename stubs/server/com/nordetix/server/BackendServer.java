// Stand-in for the app's backend server (which cannot be had): a small working replacement on the JDK's
// HttpServer, bound to a free loopback port. The app reaches it through the JVM's http.proxyHost/proxyPort,
// so requests arrive with absolute URLs and are routed by host and path:
//   service.example  POST form field "message" = {"Function","UserID","Data"}; one handler method per Function;
//                    reply {"result":"0"|code,"errdesc":"...","data":...}
//   hosts            other hosts an area serves (web pages, the pay gateway): their handler answers;
//   any other host   a plain placeholder PNG for an image path found in the data, 404 otherwise.
// Its data is backend-data.json beside this file (loaded from the classpath) and lives in memory: every
// answer is computed from it by filtering and counting.
package com.nordetix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class BackendServer {

	/** One server function: gets the request's Data and the caller's UserID, returns the reply's data. */
	interface Function {
		Object handle(JSONObject data, int userId) throws Exception;
	}

	/** A refusal with its result code and description. */
	static class Refusal extends Exception {
		final String code;

		Refusal(String code, String desc) {
			super(desc);
			this.code = code;
		}
	}

	private final JSONObject data;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	final Map<String, Function> functions = new HashMap<String, Function>();
	/** Images uploaded to the functions, by their path on the image host: served as they are. */
	final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	/** Other hosts an area serves (web pages, a gateway): host → its handler. */
	final Map<String, HttpHandler> hosts = new HashMap<String, HttpHandler>();
	private static final byte[] PLACEHOLDER_PNG = placeholderPng(64, 64, 0xDDDDDD);

	private BackendServer(JSONObject data) throws IOException {
		this.data = data;
		functions.put("GetNewVersion", this::getNewVersion);
		functions.put("GetHomePageContent", this::getHomePageContent);
		functions.put("GetDiscountInfo", (d, u) -> rowsReply(d, "discounts", "DiscountRespo"));
		functions.put("GetShopInfo", (d, u) -> rowsReply(d, "shops", "ShopRespo"));
		functions.put("GetProductInfo", (d, u) -> rowsReply(d, "products", "ProductRespo"));
		// each area's functions: <Area>Functions.register(this);
		SyncFunctions.register(this);
		SearchFunctions.register(this);
		AccountFunctions.register(this);
		CommentFunctions.register(this);
		MoreFunctions.register(this);
		ShopFunctions.register(this);
		TicketFunctions.register(this);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.setExecutor(executor);
	}

	/** Loads the data, binds a free loopback port and starts serving. */
	public static BackendServer start() {
		try (InputStream in = BackendServer.class.getResourceAsStream("backend-data.json")) {
			BackendServer s = new BackendServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			s.server.start();
			return s;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("backend stand-in cannot start", e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The live data: tests may read and change it. */
	public JSONObject data() {
		return data;
	}

	// ------------------------------------------------------------------ HTTP

	private void serve(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			URI uri = ex.getRequestURI();
			if (host == null) {
				host = uri.getHost();
			}
			host = host.replaceFirst(":\\d+$", "");
			if ("service.example".equals(host)) {
				send(ex, 200, "application/json; charset=UTF-8", call(ex));
			} else if (images.containsKey(uri.getPath())) {
				send(ex, 200, "image/jpeg", images.get(uri.getPath()));
			} else if (hosts.containsKey(host)) {
				hosts.get(host).handle(ex);
			} else if (hasImagePath(uri.getPath())) {
				send(ex, 200, "image/png", PLACEHOLDER_PNG);
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} finally {
			ex.close();
		}
	}

	private String call(HttpExchange ex) {
		JSONObject reply = new JSONObject();
		try {
			JSONObject envelope = new JSONObject(form(ex).getOrDefault("message", "{}"));
			String name = envelope.optString("Function");
			Function f = functions.get(name);
			try {
				if (f == null) {
					throw new Refusal("1", "未知的功能：" + name);
				}
				Object result;
				synchronized (data) {
					result = f.handle(envelope.optJSONObject("Data") == null ? new JSONObject()
							: envelope.getJSONObject("Data"), envelope.optInt("UserID", 0));
				}
				reply.put("result", "0").put("errdesc", "").put("data", result == null ? "" : result);
			} catch (Refusal r) {
				reply.put("result", r.code).put("errdesc", r.getMessage()).put("data", "");
			}
		} catch (Exception e) {
			try {
				reply.put("result", "1").put("errdesc", "请求有误：" + e.getMessage()).put("data", "");
			} catch (JSONException ignored) {
			}
		}
		return reply.toString();
	}

	/** The fields of the posted form. */
	static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** True when some string of the data is a URL with this path. */
	private boolean hasImagePath(String path) {
		synchronized (data) {
			return hasPath(data, path);
		}
	}

	private static boolean hasPath(Object node, String path) {
		if (node instanceof JSONObject) {
			Iterator<String> keys = ((JSONObject) node).keys();
			while (keys.hasNext()) {
				if (hasPath(((JSONObject) node).opt(keys.next()), path)) {
					return true;
				}
			}
		} else if (node instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) node).length(); i++) {
				if (hasPath(((JSONArray) node).opt(i), path)) {
					return true;
				}
			}
		} else if (node instanceof String && ((String) node).startsWith("http")) {
			try {
				return path.equals(new URI((String) node).getPath());
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ functions

	private Object getNewVersion(JSONObject d, int userId) throws JSONException {
		return new JSONObject(data.getJSONObject("version").toString());
	}

	/** The home modules in their order; a respo module without ids lists every row of its kind. */
	private Object getHomePageContent(JSONObject d, int userId) throws JSONException {
		JSONArray modules = new JSONArray();
		JSONArray home = data.getJSONArray("home");
		for (int i = 0; i < home.length(); i++) {
			JSONObject m = new JSONObject(home.getJSONObject(i).toString());
			String name = m.optString("ModelName");
			String[] kind = "DiscountRespo".equals(name) ? new String[] { "discounts", "DiscountID" }
					: "ShopRespo".equals(name) ? new String[] { "shops", "ShopID" }
					: "ProductRespo".equals(name) ? new String[] { "products", "ProductID" } : null;
			if (kind != null && !m.has(kind[1])) {
				List<String> ids = new ArrayList<String>();
				JSONArray rows = data.getJSONArray(kind[0]);
				for (int j = 0; j < rows.length(); j++) {
					ids.add(rows.getJSONObject(j).getString(kind[1]));
				}
				m.put(kind[1], String.join(",", ids));
			}
			modules.put(m);
		}
		return new JSONObject().put("ModelInfo", modules);
	}

	/**
	 * GetDiscountInfo / GetShopInfo / GetProductInfo: the rows of a table chosen by Scene, paged by Index
	 * and Count, each with its counts; the reply data is {respoKey:[rows]}.
	 */
	private Object rowsReply(JSONObject d, String table, String respoKey) throws Exception {
		String scene = d.optString("Scene");
		String params = d.optString("Params");
		String area = d.optString("AreaID");
		String type = d.optString("TypeID");
		String idKey = idKey(table);
		JSONArray all = data.getJSONArray(table);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		if ("SCENE_FILTER".equals(scene)) {
			for (int i = 0; i < all.length(); i++) {
				JSONObject r = all.getJSONObject(i);
				if ((area.isEmpty() || area.equals(r.optString("AreaID")))
						&& (type.isEmpty() || type.equals(r.optString("TypeID")))) {
					rows.add(r);
				}
			}
		} else if ("SCENE_CUSTOM".equals(scene)) {
			for (String id : params.split(",")) {
				JSONObject r = find(table, id.trim());
				if (r != null) {
					rows.add(r);
				}
			}
		} else if ("SCENE_LOCATION".equals(scene)) {
			String[] p = params.split(",");
			final double lat = Double.parseDouble(p[0].trim()), lon = Double.parseDouble(p[1].trim());
			String category = area.isEmpty() ? type : area;
			for (int i = 0; i < all.length(); i++) {
				JSONObject r = all.getJSONObject(i);
				if (r.has("Latitude") && (category.isEmpty() || category.equals(r.optString("TypeID")))) {
					rows.add(r);
				}
			}
			rows.sort((a, b) -> Double.compare(distance(lat, lon, a), distance(lat, lon, b)));
		} else if ("SCENE_SHOP".equals(scene) || "SCENE_PRODUCT".equals(scene) || "SCENE_DISCOUNT".equals(scene)) {
			String from = "SCENE_SHOP".equals(scene) ? "ShopID" : "SCENE_PRODUCT".equals(scene) ? "ProductID" : "DiscountID";
			for (String id : linked(from, params, idKey)) {
				JSONObject r = find(table, id);
				if (r != null) {
					rows.add(r);
				}
			}
		} else {
			throw new Refusal("1", "未知的场景：" + scene);
		}
		int index = Math.max(0, d.optInt("Index", 0));
		int count = Math.max(0, d.optInt("Count", 20));
		JSONArray page = new JSONArray();
		for (int i = index; i < rows.size() && i < index + count; i++) {
			page.put(withCounts(rows.get(i), idKey));
		}
		return new JSONObject().put(respoKey, page);
	}

	// ------------------------------------------------------------------ data helpers (for every function)

	static String idKey(String table) {
		return "shops".equals(table) ? "ShopID" : "products".equals(table) ? "ProductID" : "DiscountID";
	}

	/** The row of a table with this id, or null. */
	JSONObject find(String table, String id) throws JSONException {
		String key = idKey(table);
		JSONArray rows = data.getJSONArray(table);
		for (int i = 0; i < rows.length(); i++) {
			if (id.equals(rows.getJSONObject(i).optString(key))) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	/** Ids under toKey of the links whose fromKey is id, in link order. */
	List<String> linked(String fromKey, String id, String toKey) throws JSONException {
		List<String> ids = new ArrayList<String>();
		JSONArray links = data.getJSONArray("links");
		for (int i = 0; i < links.length(); i++) {
			JSONObject l = links.getJSONObject(i);
			if (id.equals(l.optString(fromKey)) && l.has(toKey) && !ids.contains(l.getString(toKey))) {
				ids.add(l.getString(toKey));
			}
		}
		return ids;
	}

	/** A copy of the row with its counts of linked rows (and of comments, for discounts). */
	JSONObject withCounts(JSONObject row, String idKey) throws JSONException {
		JSONObject r = new JSONObject(row.toString());
		String id = row.getString(idKey);
		for (String other : Arrays.asList("DiscountID", "ShopID", "ProductID")) {
			if (!other.equals(idKey)) {
				r.put(other.replace("ID", "Count"), String.valueOf(linked(idKey, id, other).size()));
			}
		}
		if ("DiscountID".equals(idKey)) {
			int n = 0;
			JSONArray comments = data.optJSONArray("comments");
			for (int i = 0; comments != null && i < comments.length(); i++) {
				JSONObject c = comments.getJSONObject(i);
				if ("TYPE_DISCOUNT".equals(c.optString("Type")) && id.equals(c.optString("ID"))) {
					n++;
				}
			}
			r.put("CommentCount", String.valueOf(n));
		}
		return r;
	}

	/** Metres from a point to a row's Latitude/Longitude. */
	static double distance(double lat, double lon, JSONObject row) {
		double lat2 = Double.parseDouble(row.optString("Latitude", "0"));
		double lon2 = Double.parseDouble(row.optString("Longitude", "0"));
		double dLat = Math.toRadians(lat2 - lat), dLon = Math.toRadians(lon2 - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ------------------------------------------------------------------ placeholder image

	/** A solid-colour RGB PNG, written by hand. */
	static byte[] placeholderPng(int w, int h, int rgb) {
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int y = 0, p = 0; y < h; y++) {
			raw[p++] = 0;
			for (int x = 0; x < w; x++) {
				raw[p++] = (byte) (rgb >> 16);
				raw[p++] = (byte) (rgb >> 8);
				raw[p++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		byte[] ihdr = { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 };
		chunk(png, "IHDR", ihdr);
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, body.length);
		out.writeBytes(t);
		out.writeBytes(body);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
