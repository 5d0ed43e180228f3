/*
 * Stand-in for the services REST server (API v4), which can't be had here. It answers every call
 * the client library makes under /services/v4/, on the JDK's HTTP server, with its state in
 * memory and its catalogue seeded from catalogue.json beside it. Tests and the example start it
 * on a port of their choice (0 takes a free one) and point the TESTING environment at it.
 */
package com.drarivio.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ServicesServer {

	private static final String BASE = "/services/v4/";
	private static final long TOKEN_LIFE_MS = 3600 * 1000;
	private static final double EARTH_RADIUS_MILES = 3958.8;
	private static final List<String> METRIC_TYPES = Arrays.asList("Application_Start", "Application_Stop",
			"In_Background", "Out_Background", "Enter_Page", "Exit_Page", "Deal_Click", "Ad_Click", "Tracking");
	private static final List<String> CATALOGUE = Arrays.asList("locations", "events", "deals", "rewards", "media");
	/** The linked lists the API serves, as kind/target. */
	private static final Set<String> LINKS = new HashSet<String>(Arrays.asList("events/locations",
			"rewards/locations", "deals/locations", "locations/media", "events/media", "locations/rewards",
			"locations/deals", "events/events", "locations/events", "media/events"));

	private final HttpServer mServer;
	private final JsonObject mCatalogue;
	private final Gson mGson = new Gson();
	private final Map<String, Long> mTokenExpiry = new HashMap<String, Long>();
	/** The user each user token was issued to; app tokens have no entry. */
	private final Map<String, String> mTokenUser = new HashMap<String, String>();
	private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
	private final JsonArray mMetrics = new JsonArray();

	private static class User {
		final String id = UUID.randomUUID().toString();
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		String password;
		final List<String> devices = new ArrayList<String>();
		final Map<String, JsonObject> rewards = new LinkedHashMap<String, JsonObject>();
		final Set<String> redeemedRewards = new HashSet<String>();
		final Set<String> redeemedDeals = new HashSet<String>();
		final Map<String, Points> points = new LinkedHashMap<String, Points>();
	}

	private static class Points {
		String description;
		long total;
		long accumulatedTotal;
	}

	/** An error reply: its code and message go out in the status body. */
	private static class Failure extends RuntimeException {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public ServicesServer(int port) throws IOException {
		try (Reader r = new InputStreamReader(getClass().getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)) {
			mCatalogue = mGson.fromJson(r, JsonObject.class);
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext(BASE, this::handle);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath().substring(BASE.length());
		int code = 200;
		JsonElement reply;
		try {
			if ("POST".equals(method)) code = 201;
			reply = route(method, path.split("/"), query(exchange.getRequestURI().getRawQuery()),
					exchange.getRequestHeaders().getFirst("Authorization"));
		} catch (Failure f) {
			code = f.code;
			JsonObject status = new JsonObject();
			status.addProperty("message", f.getMessage());
			status.addProperty("statusType", f.code);
			status.addProperty("helpUrl", BASE + "help");
			status.addProperty("httpStatus", f.code);
			status.addProperty("verboseMessage", method + " " + path + ": " + f.getMessage());
			JsonObject error = new JsonObject();
			error.add("status", status);
			reply = error;
		}
		byte[] body = mGson.toJson(reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			q.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private JsonElement route(String method, String[] p, Map<String, String> q, String authorization) {
		if (p.length == 1 && "authenticate".equals(p[0])) {
			require(method, "GET");
			return authenticate(q);
		}
		String caller = caller(authorization);
		if (p.length == 1 && "settings".equals(p[0])) {
			require(method, "GET");
			return mCatalogue.get("settings");
		}
		if (p.length == 1 && "affinities".equals(p[0])) {
			require(method, "GET");
			return mCatalogue.get("affinities");
		}
		if (p.length == 1 && "leaderboard".equals(p[0])) {
			require(method, "GET");
			return leaderboard(q.get("type"), q.containsKey("limit") ? integer(q.get("limit"), "limit") : Long.MAX_VALUE);
		}
		if (p.length == 1 && "metrics".equals(p[0])) {
			require(method, "POST");
			return metric(q);
		}
		if ("users".equals(p[0])) return users(method, p, q, caller);
		if (CATALOGUE.contains(p[0])) return catalogue(method, p, q, caller);
		throw new Failure(404, "No such resource");
	}

	private static void require(String method, String expected) {
		if (!expected.equals(method)) throw new Failure(405, "Method " + method + " not allowed");
	}

	private JsonObject authenticate(Map<String, String> q) {
		if (q.get("apikey") == null || q.get("apikey").isEmpty()) throw new Failure(401, "An apikey is required");
		String username = q.get("username");
		if (username != null) {
			User user = mUsers.get(username);
			if (user == null || user.password == null || !user.password.equals(q.get("password")))
				throw new Failure(401, "Invalid username or password");
		}
		String token = UUID.randomUUID().toString();
		long expiry = System.currentTimeMillis() + TOKEN_LIFE_MS;
		mTokenExpiry.put(token, expiry);
		if (username != null) mTokenUser.put(token, username);
		JsonObject reply = new JsonObject();
		reply.addProperty("token", token);
		reply.addProperty("tokenExpiry", expiry);
		return reply;
	}

	/** The user a valid token acts for, or null for an app token. */
	private String caller(String authorization) {
		String prefix = "Token token=";
		String token = authorization != null && authorization.startsWith(prefix) ? authorization.substring(prefix.length()) : null;
		Long expiry = token == null ? null : mTokenExpiry.get(token);
		if (expiry == null || expiry <= System.currentTimeMillis()) throw new Failure(401, "A valid token is required");
		return mTokenUser.get(token);
	}

	private static String actingUser(String caller) {
		if (caller == null) throw new Failure(403, "This call needs a user token");
		return caller;
	}

	private JsonElement users(String method, String[] p, Map<String, String> q, String caller) {
		if (p.length == 1) {
			require(method, "POST");
			return register(q);
		}
		if (p.length == 2 && "createId".equals(p[1])) {
			require(method, "GET");
			JsonObject reply = new JsonObject();
			reply.addProperty("UUID", UUID.randomUUID().toString());
			return reply;
		}
		if (p.length == 2 && "exists".equals(p[1])) {
			require(method, "GET");
			boolean exists = false;
			for (User user : mUsers.values())
				exists |= user.fields.entrySet().containsAll(q.entrySet());
			JsonObject reply = new JsonObject();
			reply.addProperty("exists", exists);
			return reply;
		}
		User user = mUsers.get(p[1]);
		if (user == null) throw new Failure(404, "No user " + p[1]);
		if (p.length == 2) {
			if ("PUT".equals(method)) merge(user, q);
			else require(method, "GET");
			return view(user);
		}
		if (p.length == 3 && "device".equals(p[2])) return device(method, user, q.get("deviceId"));
		if (p.length == 3 && "rewards".equals(p[2])) {
			require(method, "GET");
			return mGson.toJsonTree(user.rewards.values());
		}
		if (p.length == 3 && "points".equals(p[2])) {
			if ("PUT".equals(method)) addPoints(user, q);
			else require(method, "GET");
			return points(user, q.get("pointTypeName"));
		}
		throw new Failure(404, "No such resource");
	}

	private JsonObject register(Map<String, String> q) {
		String username = q.get("username");
		if (username == null || username.isEmpty()) throw new Failure(400, "A username is required");
		if (mUsers.containsKey(username)) throw new Failure(409, "The username " + username + " is taken");
		User user = new User();
		merge(user, q);
		mUsers.put(username, user);
		return view(user);
	}

	private static void merge(User user, Map<String, String> q) {
		for (Map.Entry<String, String> e : q.entrySet()) {
			if ("password".equals(e.getKey())) user.password = e.getValue();
			else if (!"id".equals(e.getKey())) user.fields.put(e.getKey(), e.getValue());
		}
	}

	private static JsonObject view(User user) {
		JsonObject reply = new JsonObject();
		JsonObject attributes = new JsonObject();
		reply.addProperty("id", user.id);
		for (Map.Entry<String, String> e : user.fields.entrySet()) {
			if ("username".equals(e.getKey())) reply.addProperty("username", e.getValue());
			else attributes.addProperty(e.getKey(), e.getValue());
		}
		reply.add("attributes", attributes);
		return reply;
	}

	private static JsonArray device(String method, User user, String deviceId) {
		if (deviceId == null || deviceId.isEmpty()) throw new Failure(400, "A deviceId is required");
		if ("PUT".equals(method)) {
			if (!user.devices.contains(deviceId)) user.devices.add(deviceId);
		} else {
			require(method, "DELETE");
			if (!user.devices.remove(deviceId)) throw new Failure(404, "No device " + deviceId);
		}
		JsonArray reply = new JsonArray();
		for (String d : user.devices) reply.add(d);
		return reply;
	}

	private static void addPoints(User user, Map<String, String> q) {
		String type = q.get("pointTypeName");
		if (type == null || type.isEmpty()) throw new Failure(400, "A pointTypeName is required");
		long points = integer(q.get("points"), "points");
		Points entry = user.points.get(type);
		if (entry == null) user.points.put(type, entry = new Points());
		entry.total += points;
		if (points > 0) entry.accumulatedTotal += points;
		if (q.get("totalTypeName") != null) entry.description = q.get("totalTypeName");
	}

	private static JsonArray points(User user, String type) {
		JsonArray reply = new JsonArray();
		for (Map.Entry<String, Points> e : user.points.entrySet()) {
			if (type != null && !type.equals(e.getKey())) continue;
			JsonObject entry = new JsonObject();
			entry.addProperty("type", e.getKey());
			entry.addProperty("description", e.getValue().description);
			entry.addProperty("total", String.valueOf(e.getValue().total));
			entry.addProperty("accumulatedTotal", String.valueOf(e.getValue().accumulatedTotal));
			reply.add(entry);
		}
		return reply;
	}

	private JsonArray leaderboard(String type, long limit) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Map.Entry<String, User> e : mUsers.entrySet()) {
			long total = 0;
			boolean ranked = false;
			for (Map.Entry<String, Points> points : e.getValue().points.entrySet()) {
				if (type != null && !type.equals(points.getKey())) continue;
				total += points.getValue().total;
				ranked = true;
			}
			if (ranked) rows.add(new Object[] { e.getKey(), total });
		}
		rows.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
		JsonArray reply = new JsonArray();
		for (int i = 0; i < rows.size() && i < limit; i++) {
			JsonObject entry = new JsonObject();
			entry.addProperty("rank", String.valueOf(i + 1));
			entry.addProperty("username", (String) rows.get(i)[0]);
			entry.addProperty("total", String.valueOf(rows.get(i)[1]));
			reply.add(entry);
		}
		return reply;
	}

	private JsonObject metric(Map<String, String> q) {
		if (!METRIC_TYPES.contains(q.get("type"))) throw new Failure(400, "Unknown metric type " + q.get("type"));
		JsonObject metric = new JsonObject();
		metric.addProperty("id", String.valueOf(mMetrics.size() + 1));
		metric.addProperty("timestamp", integer(q.get("timestamp"), "timestamp"));
		for (String key : Arrays.asList("type", "text", "latitude", "longitude"))
			if (q.get(key) != null) metric.addProperty(key, q.get(key));
		mMetrics.add(metric);
		return metric;
	}

	private JsonElement catalogue(String method, String[] p, Map<String, String> q, String caller) {
		if (p.length == 1) {
			require(method, "GET");
			return filter(p[0], q);
		}
		JsonObject item = find(p[0], p[1]);
		if (p.length == 2) {
			require(method, "GET");
			return item;
		}
		if (p.length == 3 && "PUT".equals(method)) {
			if ("rewards/purchase".equals(p[0] + "/" + p[2])) {
				mUsers.get(actingUser(caller)).rewards.put(p[1], item);
				return item;
			}
			if ("rewards/redeem".equals(p[0] + "/" + p[2])) {
				User user = mUsers.get(actingUser(caller));
				if (!user.rewards.containsKey(p[1])) throw new Failure(400, "Reward " + p[1] + " was not purchased");
				return redeem(item, q, user.redeemedRewards);
			}
			if ("deals/redeem".equals(p[0] + "/" + p[2]))
				return redeem(item, q, mUsers.get(actingUser(caller)).redeemedDeals);
		}
		if (p.length == 3 && LINKS.contains(p[0] + "/" + p[2])) {
			require(method, "GET");
			return linked(p[0], item, p[2]);
		}
		throw new Failure(404, "No such resource");
	}

	private static JsonObject redeem(JsonObject item, Map<String, String> q, Set<String> redeemed) {
		String id = item.get("id").getAsString();
		if (!item.get("offerCode").getAsString().equals(q.get("offerCode")))
			throw new Failure(400, "Wrong offerCode for " + id);
		if (!redeemed.add(id)) throw new Failure(409, id + " was already redeemed");
		return item;
	}

	private JsonObject find(String kind, String id) {
		for (JsonElement e : mCatalogue.getAsJsonArray(kind))
			if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
		throw new Failure(404, "No " + kind + " item " + id);
	}

	private JsonArray filter(String kind, Map<String, String> q) {
		JsonArray reply = new JsonArray();
		boolean near = q.get("latitude") != null && q.get("longitude") != null && q.get("radius") != null;
		for (JsonElement e : mCatalogue.getAsJsonArray(kind)) {
			JsonObject item = e.getAsJsonObject();
			if (q.get("type") != null && !q.get("type").equals(string(item, "type"))) continue;
			if ("locations".equals(kind)) {
				if (q.get("zipcode") != null && !q.get("zipcode").equals(string(item, "zipcode"))) continue;
				if (near && miles(number(q.get("latitude"), "latitude"), number(q.get("longitude"), "longitude"),
						item.get("latitude").getAsDouble(), item.get("longitude").getAsDouble()) > number(q.get("radius"), "radius"))
					continue;
			}
			if ("events".equals(kind) && "true".equals(q.get("liveOnly")) && !item.get("live").getAsBoolean()) continue;
			reply.add(item);
		}
		return reply;
	}

	/**
	 * The items of target that the item lists under target's name, or, where it lists none, the
	 * items of target that list the item under kind's name; sub events list their parent.
	 */
	private JsonArray linked(String kind, JsonObject item, String target) {
		String id = item.get("id").getAsString();
		JsonArray reply = new JsonArray();
		JsonArray ids = "events".equals(kind) && "events".equals(target) ? null : item.getAsJsonArray(target);
		for (JsonElement e : mCatalogue.getAsJsonArray(target)) {
			JsonObject other = e.getAsJsonObject();
			boolean linked;
			if ("events".equals(kind) && "events".equals(target)) linked = id.equals(string(other, "parent"));
			else if (ids != null) linked = ids.contains(other.get("id"));
			else linked = other.has(kind) && other.getAsJsonArray(kind).contains(new JsonPrimitive(id));
			if (linked) reply.add(other);
		}
		return reply;
	}

	private static String string(JsonObject item, String key) {
		return item.has(key) ? item.get(key).getAsString() : null;
	}

	private static long integer(String value, String name) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new Failure(400, name + " must be an integer, not " + value);
		}
	}

	private static double number(String value, String name) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new Failure(400, name + " must be a number, not " + value);
		}
	}

	/** Great-circle distance in miles, by the haversine formula. */
	private static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
	}
}
