/*
 * Stand-in for the TV service's back office, which no machine here can reach: the login host and
 * edge ("xtv-ws-client"), the configuration cache ("epgCache"), the remote scheduler ("rs"), the
 * multiscreen server ("mscs") with a set-top box peer, the analytics server, the image service,
 * and the licence servers (PRM, Widevine, CAS), which always refuse. One small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver) answers from one data file (backend-data.json next to
 * this file) and from what the app sent: provisioning, sessions, bookmarks, purchases, recordings
 * and multiscreen messages are kept in memory. Purchases are refused (unpaid) unless a test's own
 * call marks the account as paying (setPaying). This file holds the server, the login part and
 * the small route families; Content, Scheduler and Multiscreen hold the rest.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class BackendServer {

	/** The data file, relative to the project root (the working directory of Maven's tests). */
	public static final String DATA_FILE = "stubs/server/standin/backend-data.json";

	final JSONObject data;
	private final int requestedPort;
	private HttpServer http;
	private ExecutorService executor;
	private volatile String base;

	final Content content;
	final Scheduler scheduler;
	final Multiscreen multiscreen;

	/** A provisioned device: what provision/* handed out and session/* checks. */
	static final class Device {
		final String deviceId, deviceToken, customerId, accountId, name, identifier;

		Device(String deviceId, String deviceToken, String customerId, String accountId, String name, String identifier) {
			this.deviceId = deviceId;
			this.deviceToken = deviceToken;
			this.customerId = customerId;
			this.accountId = accountId;
			this.name = name;
			this.identifier = identifier;
		}
	}

	/** A session: the Authorization token the session call answered with, bound to one account. */
	static final class Session {
		final String token, customerId, accountId, deviceId;

		Session(String token, String customerId, String accountId, String deviceId) {
			this.token = token;
			this.customerId = customerId;
			this.accountId = accountId;
			this.deviceId = deviceId;
		}
	}

	private final Map<String, Device> devicesByToken = new ConcurrentHashMap<>();
	private final Map<String, Device> devicesById = new ConcurrentHashMap<>();
	final Map<String, Session> sessions = new ConcurrentHashMap<>();
	/** Tokens of /api/login/token (policy manager and multiscreen) to their session. */
	final Map<String, Session> followUpTokens = new ConcurrentHashMap<>();
	/** Tokens the web sign-in page handed out, to the account they stand for. */
	private final Map<String, String> signInTokens = new ConcurrentHashMap<>();
	private final Set<String> payingAccounts = ConcurrentHashMap.newKeySet();
	private final List<JSONObject> analyticsEvents = new CopyOnWriteArrayList<>();
	private final List<JSONObject> licenceRequests = new CopyOnWriteArrayList<>();
	private int deviceCounter = 0;

	public BackendServer() {
		this(0);
	}

	/** @param port the port to listen on, 0 for any free one */
	public BackendServer(int port) {
		this(port, readData(null));
	}

	public BackendServer(int port, JSONObject data) {
		this.requestedPort = port;
		this.data = data;
		this.content = new Content(this);
		this.scheduler = new Scheduler(this);
		this.multiscreen = new Multiscreen(this);
	}

	/** Reads the data file from the given path, or from DATA_FILE (else next to this class). */
	public static JSONObject readData(String path) {
		try {
			File file = new File(path != null ? path : DATA_FILE);
			if (file.isFile()) {
				return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			}
			try (InputStream in = BackendServer.class.getResourceAsStream("backend-data.json")) {
				if (in == null) {
					throw new IOException("no data file " + file.getAbsolutePath());
				}
				return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("Unable to read the stand-in's data file", e);
		}
	}

	// =============================================================================================
	// Life cycle and test accessors
	// =============================================================================================

	public synchronized BackendServer start() throws IOException {
		if (http != null) {
			return this;
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 50);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		try {
			multiscreen.start();
		} catch (JSONException e) {
			throw new IOException("Bad settopbox entry in the data file", e);
		}
		// The monitoring part is written apart (the monitoring helper); it joins when present.
		// It adds its own contexts (more specific than "/") to this server.
		try {
			Class.forName("standin.MonitoringStandIn").getMethod("install", HttpServer.class).invoke(null, http);
		} catch (ClassNotFoundException ignored) {
		} catch (ReflectiveOperationException e) {
			throw new IOException("Unable to install the monitoring stand-in", e);
		}
		return this;
	}

	public synchronized void stop() {
		if (http == null) {
			return;
		}
		multiscreen.stop();
		http.stop(0);
		executor.shutdownNow();
		http = null;
	}

	/** What the user types as server address on the login screen, e.g. "http://127.0.0.1:41234". */
	public String address() {
		return base;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The underlying server, for parts written apart (createContext). */
	public HttpServer httpServer() {
		return http;
	}

	/** Marks an account (id or login name) as paying: its purchases succeed. Unpaid otherwise. */
	public void setPaying(String account, boolean paying) {
		String id = accountIdOf(account);
		if (paying) {
			payingAccounts.add(id);
		} else {
			payingAccounts.remove(id);
		}
	}

	boolean isPaying(String accountId) {
		return payingAccounts.contains(accountId);
	}

	/** Ends every session: the next edge call answers 403 and the app renews its session. */
	public void expireSessions() {
		sessions.clear();
	}

	/** Events the analytics ingest received, each {headers:{token,chk,puid}, chkValid, event:{...}}. */
	public List<JSONObject> analyticsEvents() {
		return Collections.unmodifiableList(analyticsEvents);
	}

	/** Requests the licence servers refused, each {server, path, body}. */
	public List<JSONObject> licenceRequests() {
		return Collections.unmodifiableList(licenceRequests);
	}

	/** Bookmarks of an account (id or login): "type/contentId" to position in seconds. */
	public Map<String, Integer> bookmarks(String account) {
		return content.bookmarks(accountIdOf(account));
	}

	/** Play tracking reports received, newest last. */
	public List<JSONObject> trackingReports() {
		return content.trackingReports();
	}

	/** The remote scheduler's schedules of a customer, as the scheduler keeps them. */
	public List<JSONObject> recordingSchedules(String customerId) {
		return scheduler.schedules(customerId);
	}

	/** The finished recordings of a customer. */
	public List<JSONObject> recordings(String customerId) {
		return scheduler.recordings(customerId);
	}

	/** Sets a customer's recording quota in minutes. */
	public void setRecordingQuota(String customerId, int minutes) {
		scheduler.setQuota(customerId, minutes);
	}

	/** Every message written through MSCS write/, each {from, to, payload}. */
	public List<JSONObject> mscsMessages() {
		return multiscreen.written();
	}

	/** The commands the set-top box peer received, newest last (parsed JSON2 messages). */
	public List<JSONObject> boxCommands() {
		return multiscreen.boxCommands();
	}

	/** Queues a server message (type "EAS", "Resync", ...) for every MSCS device of a customer. */
	public void sendToDevices(String customerId, String type, String payload) {
		multiscreen.serverMessage(customerId, type, payload);
	}

	/**
	 * Sends an emergency alert (MSCS message of type EAS) to the devices of a customer, on the data
	 * file's EAS channel. easType: SIGNAL, SWITCH, STOP or IGNORE.
	 */
	public void sendEmergencyAlert(String customerId, String easType, String text) {
		try {
			String channelId = "";
			for (JSONObject ch : objs(data.getJSONArray("channels"))) {
				if ("EAS".equals(ch.getString("type"))) channelId = ch.getString("id");
			}
			JSONObject alert = new JSONObject().put("content", text).put("easCode", "EAN").put("easInfo", text)
					.put("expire", System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10)).put("easType", easType)
					.put("easChannel", new JSONObject().put("channelId", channelId));
			multiscreen.serverMessage(customerId, "EAS", alert.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// =============================================================================================
	// Request plumbing
	// =============================================================================================

	static final class Request {
		final HttpExchange exchange;
		final String method, path, body;
		final Map<String, String> query = new LinkedHashMap<>();
		Session session;

		Request(HttpExchange exchange, String body) {
			this.exchange = exchange;
			this.method = exchange.getRequestMethod();
			this.path = exchange.getRequestURI().getRawPath();
			this.body = body;
			String raw = exchange.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String pair : raw.split("&")) {
					if (pair.isEmpty()) continue;
					int eq = pair.indexOf('=');
					query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		Headers headers() {
			return exchange.getRequestHeaders();
		}

		String param(String name) {
			return query.get(name);
		}

		int intParam(String name, int def) {
			try {
				return query.containsKey(name) ? (int) Double.parseDouble(query.get(name)) : def;
			} catch (NumberFormatException e) {
				return def;
			}
		}

		long longParam(String name, long def) {
			try {
				return query.containsKey(name) ? Long.parseLong(query.get(name)) : def;
			} catch (NumberFormatException e) {
				return def;
			}
		}

		boolean boolParam(String name) {
			return "true".equalsIgnoreCase(query.get(name));
		}

		JSONObject json() throws JSONException {
			return body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
		}
	}

	static final class Reply {
		final int code;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();
		/** Held back for MSCS long polls; run after the answer is sent. */
		Runnable after;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Reply json(int code, Object json) {
			return new Reply(code, "application/json; charset=UTF-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
		}

		static Reply json(Object json) {
			return json(200, json);
		}

		static Reply text(int code, String text) {
			return new Reply(code, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}

		Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	/** The error body the edge answers with; the app maps "code" through EdgeCommError. */
	static Reply error(int status, String code, String name, String message) {
		return Reply.json(status, "{\"MinervaError\":{\"code\":" + JSONObject.quote(code) + ",\"name\":" + JSONObject.quote(name)
				+ ",\"message\":" + JSONObject.quote(message) + "}}");
	}

	static Reply notFound(Request r) {
		return error(404, "0001-404", "NotFound", "No such resource: " + r.path);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = new Request(exchange, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			reply = route(request);
		} catch (JSONException | IllegalArgumentException | NullPointerException | IllegalStateException e) {
			reply = error(400, "0001-400", "BadRequest", String.valueOf(e.getMessage()));
		} catch (RuntimeException e) {
			reply = error(500, "0001-500", "ServerError", String.valueOf(e));
		}
		try {
			Headers headers = exchange.getResponseHeaders();
			headers.set("Content-Type", reply.type);
			// No keep-alive: a test's next server may get the port of a stopped one, and a pooled connection to it resets.
			headers.set("Connection", "close");
			for (Map.Entry<String, String> h : reply.headers.entrySet()) {
				headers.set(h.getKey(), h.getValue());
			}
			boolean empty = reply.body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(reply.code, empty ? -1 : reply.body.length);
			if (!empty) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(reply.body);
				}
			}
		} finally {
			exchange.close();
		}
		if (reply.after != null) {
			reply.after.run();
		}
	}

	private Reply route(Request r) throws IOException, JSONException {
		String p = r.path;
		if (p.startsWith("/xtv-ws-client/")) {
			return edge(r, p.substring("/xtv-ws-client".length()));
		}
		if (p.startsWith("/dataservices/servlet/clientQuery")) {
			return content.asq(r);
		}
		if (p.startsWith("/epgcache/")) {
			return content.configuration(r, p.substring("/epgcache".length()));
		}
		if (p.startsWith("/rs/v3/")) {
			return scheduler.handle(r, p.substring("/rs/v3".length()));
		}
		if (p.startsWith("/mscs/")) {
			return multiscreen.handle(r, p.substring("/mscs".length()));
		}
		if (p.startsWith("/analytics/")) {
			return analytics(r, p);
		}
		if (p.startsWith("/prm") || p.startsWith("/widevine") || p.startsWith("/cas")) {
			return refuseLicence(r);
		}
		if (p.startsWith("/image") || p.startsWith("/imagesvc/")) {
			return image(p);
		}
		if (p.startsWith("/stream/")) {
			return stream(p);
		}
		if (p.startsWith("/signin")) {
			return signIn(r);
		}
		if (p.equals("/.well-known/assetlinks.json")) {
			return Reply.json(new JSONArray());
		}
		return notFound(r);
	}

	/** The edge and login host: everything under /xtv-ws-client. */
	private Reply edge(Request r, String p) throws JSONException {
		if (p.equals("/api/v1/provision/credentials")) {
			return provisionCredentials(r);
		}
		if (p.startsWith("/api/v1/provision/token/oauth/")) {
			return provisionToken(r);
		}
		if (p.equals("/api/v1/provision/device")) {
			return provisionDevice(r);
		}
		if (p.startsWith("/api/v1/session/")) {
			return session(r, p.substring("/api/v1/session/".length()));
		}
		// Everything else needs the session's Authorization header; the app renews the session
		// silently on 403 and retries once.
		r.session = sessions.get(String.valueOf(r.header("Authorization")));
		if (r.session == null) {
			return error(403, "0003-403", "Forbidden", "Missing or expired session");
		}
		switch (p) {
			case "/api/v1/customer":
				return customer(r.session);
			case "/api/v1/account":
				return Reply.json(accountsJson(r.session.customerId));
			case "/api/login/token":
				return loginToken(r);
			case "/api/login/cache/token/":
			case "/api/login/cache/token":
				return Reply.json(new JSONObject().put("token", new JSONObject().put("uuid", "cfg-" + r.session.customerId)));
			case "/api/multirights/devices":
				return Reply.json(new JSONObject().put("device", new JSONObject().put("vuId", "vu-" + r.session.deviceId)));
			default:
				break;
		}
		if (p.startsWith("/api/userdata/")) {
			return userData(r, p.substring("/api/userdata".length()));
		}
		if (p.startsWith("/api/recording/") || p.startsWith("/api/rec_schedules/") || p.equals("/api/content/search/customer_recording")) {
			return scheduler.edge(r, p);
		}
		return content.handle(r, p);
	}

	// =============================================================================================
	// Data lookups
	// =============================================================================================

	JSONArray customers() throws JSONException {
		return data.getJSONArray("customers");
	}

	JSONObject customer(String customerId) throws JSONException {
		for (JSONObject c : objs(customers())) {
			if (c.getString("id").equals(customerId)) return c;
		}
		return null;
	}

	/** An account by id or login name (case-insensitive login). */
	JSONObject findAccount(String idOrLogin) throws JSONException {
		if (idOrLogin == null) return null;
		for (JSONObject c : objs(customers())) {
			for (JSONObject a : objs(c.getJSONArray("accounts"))) {
				if (a.getString("accountId").equals(idOrLogin) || a.getString("login").equalsIgnoreCase(idOrLogin)) return a;
			}
		}
		return null;
	}

	/** An account id from an id or login name; the argument itself when no account matches. */
	String accountIdOf(String idOrLogin) {
		try {
			JSONObject a = findAccount(idOrLogin);
			return a != null ? a.getString("accountId") : idOrLogin;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	String customerOfAccount(String accountId) throws JSONException {
		for (JSONObject c : objs(customers())) {
			for (JSONObject a : objs(c.getJSONArray("accounts"))) {
				if (a.getString("accountId").equals(accountId)) return c.getString("id");
			}
		}
		return null;
	}

	JSONObject primaryAccount(String customerId) throws JSONException {
		JSONArray accounts = customer(customerId).getJSONArray("accounts");
		for (JSONObject a : objs(accounts)) {
			if (a.optBoolean("primary")) return a;
		}
		return accounts.getJSONObject(0);
	}

	Device device(String deviceId) {
		return devicesById.get(deviceId);
	}

	String base() {
		return base;
	}

	// =============================================================================================
	// Login host: provisioning and session
	// =============================================================================================

	/** Wrong user or password: HTTP 401 with a body the app keeps as is (its "login failed" text). */
	private static Reply loginRefused(String why) throws JSONException {
		return Reply.json(401, new JSONObject().put("status", 401).put("message", why));
	}

	private Reply provisionCredentials(Request r) throws JSONException {
		JSONObject body = r.json();
		String username = body.optString("username", "");
		String password = body.optString("password", "");
		if (username.isEmpty() || password.isEmpty()) {
			return Reply.json(400, new JSONObject().put("status", 400).put("message", "User name and password are required"));
		}
		JSONObject account = findAccount(username);
		String type = body.optString("type");
		if (account == null && ("customerid".equals(type) || customer(username) != null) && customer(username) != null) {
			account = primaryAccount(username);
		}
		if (account == null) {
			return loginRefused("Unknown user " + username);
		}
		if (!password.equals(account.optString("password"))) {
			return loginRefused("Wrong password for " + username);
		}
		return provisioned(account, body);
	}

	private Reply provisionToken(Request r) throws JSONException {
		JSONObject body = r.json();
		String accountId = signInTokens.get(body.optString("token"));
		if (accountId == null) {
			return loginRefused("Unknown or expired sign-in token");
		}
		return provisioned(findAccount(accountId), body);
	}

	/** Managed set-top boxes provision by MAC ("managedDevices": MAC to account); others are unknown. */
	private Reply provisionDevice(Request r) throws JSONException {
		String mac = r.json().optString("identifier");
		JSONObject managed = data.optJSONObject("managedDevices");
		if (managed == null || !managed.has(mac)) {
			return Reply.json(404, new JSONObject().put("provisionStatus", "1").put("deviceId", mac));
		}
		return provisioned(findAccount(managed.getString(mac)), r.json());
	}

	private synchronized Reply provisioned(JSONObject account, JSONObject body) throws JSONException {
		String customerId = customerOfAccount(account.getString("accountId"));
		JSONObject info = body.optJSONObject("deviceInfo");
		String identifier = body.optString("identifier", info != null ? info.optString("uuid") : "");
		String name = info != null ? info.optString("deviceName", "device") : "device";
		// The same device (identifier) of the same customer keeps its id across logins.
		Device known = null;
		for (Device d : devicesById.values()) {
			if (d.customerId.equals(customerId) && d.identifier.equals(identifier)) known = d;
		}
		String deviceId = known != null ? known.deviceId : customerId + "-D" + (++deviceCounter);
		Device device = new Device(deviceId, UUID.randomUUID().toString(), customerId, account.getString("accountId"), name, identifier);
		devicesById.put(deviceId, device);
		devicesByToken.put(device.deviceToken, device);
		return Reply.json(new JSONObject()
				.put("deviceToken", device.deviceToken)
				.put("deviceId", deviceId)
				.put("accountId", account.getString("accountId")));
	}

	private Reply session(Request r, String accountIdOrLogin) throws JSONException {
		String accountId = accountIdOf(accountIdOrLogin);
		Device device = devicesByToken.get(r.json().optString("deviceToken"));
		if (device == null) {
			// No MinervaError: the app takes this as an expired device token.
			return Reply.text(403, "Device token unknown or expired");
		}
		if (!device.customerId.equals(customerOfAccount(accountId))) {
			return error(403, "0003-1113", "DeviceUnassigned", "Account " + accountId + " is not one of this device's customer");
		}
		Session session = new Session("MN " + UUID.randomUUID(), device.customerId, accountId, device.deviceId);
		sessions.put(session.token, session);

		JSONObject serverData = new JSONObject(data.getJSONObject("serverData").toString()).put("serverVersion", data.getString("serverVersion"));
		JSONObject customer = customer(device.customerId);
		JSONArray without = customer.optJSONArray("withoutEndPoints");
		JSONArray endPoints = new JSONArray();
		for (String name : strs(data.getJSONArray("endPoints"))) {
			if (without != null && strs(without).contains(name)) continue;
			endPoints.put(endPoint(name));
		}
		return Reply.json(new JSONObject()
				.put("deviceName", device.name)
				.put("purchaseAllowed", true)
				.put("endPoints", endPoints)
				.put("serverData", serverData))
				.header("Authorization", session.token);
	}

	private JSONObject endPoint(String name) throws JSONException {
		JSONObject ep = new JSONObject().put("name", name).put("tokenLogin", false);
		switch (name) {
			case "edge":
				// ends with "/": the app appends "dataservices/..." to it directly
				return ep.put("baseUrl", base + "/").put("tokenLogin", true);
			case "imagesvc":
				return ep.put("baseUrl", base + "/imagesvc");
			case "epgCache":
				return ep.put("baseUrl", base + "/epgcache");
			case "rs":
				return ep.put("baseUrl", base + "/rs/rest");
			case "mscs":
				return ep.put("baseUrl", base + "/mscs/");
			case "analytics":
				return ep.put("baseUrl", base + "/analytics").put("parameters", data.getJSONObject("analytics"));
			default:
				// cas, widevine, prm, prmv4: licence servers, which refuse
				return ep.put("baseUrl", base + "/" + name);
		}
	}

	private Reply customer(Session s) throws JSONException {
		JSONObject c = customer(s.customerId);
		JSONObject f = data.getJSONObject("features");
		Object names = c.get("features");
		List<String> featureNames = new ArrayList<>(strs("all".equals(names) ? f.getJSONArray("all") : (JSONArray) names));
		JSONArray extra = c.optJSONArray("extraFeatures");
		if (extra != null) featureNames.addAll(strs(extra));
		JSONArray services = new JSONArray();
		JSONObject parameters = f.getJSONObject("parameters");
		for (int i = 0; i < featureNames.size(); i++) {
			String name = featureNames.get(i);
			JSONObject service = new JSONObject().put("name", name).put("id", 100 + i);
			if (parameters.has(name)) service.put("parameter", parameters.getString(name));
			if ("CONCURRENT_STREAM_LIMIT".equals(name)) service.put("parameter", String.valueOf(c.optInt("maxStreams", 2)));
			services.put(service);
		}
		long expiry = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
		JSONObject body = new JSONObject()
				.put("id", c.getString("id"))
				.put("mainAccountId", primaryAccount(s.customerId).getString("accountId"))
				.put("externalID", c.optString("externalID"))
				.put("parentalControlOn", c.optBoolean("parentalControlOn"))
				.put("subscribedServices", services)
				.put("enableVOD", c.optBoolean("enableVOD"))
				.put("enablePPV", c.optBoolean("enablePPV"))
				.put("enablePromo", false)
				.put("pcUnlockTimeout", c.optInt("pcUnlockTimeout", 30))
				.put("localizationInfo", new JSONObject().put("id", "default").put("currencyprefixed", true)
						.put("currencysymbol", "$").put("decimalstyle", "999,999.99"))
				.put("favoritesEnabled", true)
				.put("hasCallerID", false)
				.put("totalAttainableBandwidth", 20000)
				.put("streamMgmtEnabled", true)
				.put("refreshAfter", 86400); // seconds from now
		if (c.has("address")) body.put("address", c.getJSONObject("address"));
		return Reply.json(body)
				.header("mn-customer", "cust;" + c.getString("id") + ";" + expiry)
				.header("mn-packages", "pkg;" + services.length() + ";" + expiry)
				.header("mn-services", "svc;" + c.getString("id") + ";" + expiry);
	}

	/** The short account form of GET /api/v1/account. */
	JSONArray accountsJson(String customerId) throws JSONException {
		JSONArray result = new JSONArray();
		for (JSONObject a : objs(customer(customerId).getJSONArray("accounts"))) {
			result.put(new JSONObject()
					.put("accountId", a.getString("accountId"))
					.put("pin", a.getString("pin"))
					.put("login", a.getString("login"))
					.put("imageUnfocused", new JSONObject().put("URLsuffix", a.optString("avatar", "12")))
					.put("isPrimary", a.optBoolean("primary"))
					.put("accountType", a.optBoolean("primary") ? "P" : "S")
					.put("parentalData", a.optJSONObject("parentalData") != null ? a.getJSONObject("parentalData") : new JSONObject())
					.put("recordPrivate", a.optBoolean("recordPrivate"))
					.put("requiresPin", a.optBoolean("requiresPin"))
					.put("loginRequired", a.optBoolean("loginRequired"))
					.put("notificationTimeout", 10)
					.put("primaryAudioLanguage", "en")
					.put("primarySubtitleLanguage", "en"));
		}
		return result;
	}

	private Reply loginToken(Request r) throws JSONException {
		Session s = r.session;
		String pm = "pm-" + UUID.randomUUID();
		String ms = "ms-" + UUID.randomUUID();
		followUpTokens.put(pm, s);
		followUpTokens.put(ms, s);
		return Reply.json(new JSONObject().put("followUp", new JSONObject()
				.put("policyManagerData", new JSONObject().put("token", pm))
				.put("multiscreenData", new JSONObject().put("token", ms).put("customerId", s.customerId).put("deviceId", s.deviceId))));
	}

	/** Sub-accounts: read, change, add and delete; the master PIN is the primary account's PIN. */
	private Reply userData(Request r, String p) throws JSONException {
		JSONObject customer = customer(r.session.customerId);
		JSONArray accounts = customer.getJSONArray("accounts");
		if (p.startsWith("/getAccount/")) {
			JSONObject a = findAccount(p.substring("/getAccount/".length()));
			if (a == null || !r.session.customerId.equals(customerOfAccount(a.getString("accountId")))) return notFound(r);
			return Reply.json(new JSONObject().put("customerAccount", fullAccount(a)));
		}
		JSONObject body = r.json();
		String masterPin = primaryAccount(r.session.customerId).getString("pin");
		synchronized (data) {
			if (p.equals("/setAccount")) {
				JSONObject in = body.getJSONObject("customerAccount");
				JSONObject a = findAccount(in.getString("accountId"));
				if (a == null || !masterPin.equals(in.optString("masterPin"))) return error(403, "0002-403", "Forbidden", "Wrong master PIN");
				if (in.has("userName")) a.put("login", in.getString("userName"));
				if (in.has("accountPin")) a.put("pin", in.getString("accountPin"));
				if (in.has("requiresPin")) a.put("requiresPin", in.getBoolean("requiresPin"));
				if (in.has("parentalData")) a.put("parentalData", in.getJSONObject("parentalData"));
				return Reply.json(new JSONObject().put("customerAccount", fullAccount(a)));
			}
			if (p.equals("/deleteAccount")) {
				JSONObject in = body.getJSONObject("subAccount");
				if (!masterPin.equals(in.optString("masterPin"))) return error(403, "0002-403", "Forbidden", "Wrong master PIN");
				for (int i = 0; i < accounts.length(); i++) {
					JSONObject a = accounts.getJSONObject(i);
					if (a.getString("accountId").equals(in.optString("accountId")) && !a.optBoolean("primary")) {
						accounts.remove(i);
						return Reply.json(new JSONObject().put("status", "OK"));
					}
				}
				return notFound(r);
			}
			if (p.equals("/") || p.isEmpty()) {
				JSONObject in = body.getJSONObject("customerAccount");
				if (!masterPin.equals(in.optString("masterPin"))) return error(403, "0002-403", "Forbidden", "Wrong master PIN");
				int next = 1;
				for (JSONObject a : objs(accounts)) {
					String aid = a.getString("accountId");
					next = Math.max(next, Integer.parseInt(aid.substring(aid.lastIndexOf('-') + 1)) + 1);
				}
				String id = customer.getString("id") + "-" + next;
				JSONObject a = new JSONObject()
						.put("accountId", id)
						.put("login", in.optString("userName", id))
						.put("password", in.optString("password", UUID.randomUUID().toString()))
						.put("pin", in.optString("accountPin", in.optString("pin", "0000")))
						.put("requiresPin", in.optBoolean("requiresPin"))
						.put("loginRequired", true)
						.put("avatar", in.optString("imageIdUnfocused", "12"))
						.put("parentalData", in.optJSONObject("parentalData") != null ? in.getJSONObject("parentalData") : new JSONObject());
				accounts.put(a);
				return Reply.json(new JSONObject().put("customerAccount", fullAccount(a)));
			}
		}
		return notFound(r);
	}

	/** The full account form that UserAccountFullInfo reads. */
	private static JSONObject fullAccount(JSONObject a) throws JSONException {
		JSONObject parental = a.optJSONObject("parentalData") != null ? a.getJSONObject("parentalData") : new JSONObject();
		return new JSONObject()
				.put("accountId", a.getString("accountId"))
				.put("pin", a.getString("pin"))
				.put("accountPin", a.getString("pin"))
				.put("userName", a.getString("login"))
				.put("password", a.optString("password"))
				.put("imageIdUnfocused", a.optString("avatar", "12"))
				.put("isPrimary", a.optBoolean("primary"))
				.put("requiresPin", a.optBoolean("requiresPin"))
				.put("accountLoginRequired", a.optBoolean("loginRequired"))
				.put("recordPrivate", a.optBoolean("recordPrivate"))
				.put("parentalData", parental)
				.put("unlockTimeout", parental.optInt("unlockTimeout", 30))
				.put("parentalControlDefault", true);
	}

	/**
	 * The web sign-in service: GET /signin shows a plain form; POST /signin (user, password)
	 * answers a page whose script hands {mnEdgeEndPoint, mnToken, mnProviderId} to the app's
	 * JavaScript bridge (AndroidJSInterface.authResult). The token then provisions through
	 * /api/v1/provision/token/oauth/{provider}.
	 */
	private Reply signIn(Request r) throws JSONException {
		if ("POST".equals(r.method)) {
			Map<String, String> form = new LinkedHashMap<>();
			for (String pair : r.body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
			JSONObject account = findAccount(form.get("user"));
			if (account == null || !account.optString("password").equals(form.get("password"))) {
				return html(401, "<p id=\"error\">Wrong user name or password</p>" + signInForm());
			}
			String result = signInResult(account.getString("accountId"));
			return html(200, "<p id=\"result\">signed in</p><script>"
					+ "if (window.AndroidJSInterface) { window.AndroidJSInterface.authResult(" + JSONObject.quote(result) + "); }"
					+ "</script>");
		}
		return html(200, signInForm());
	}

	/** The address of the web sign-in page. */
	public String signInAddress() {
		return base + "/signin";
	}

	/**
	 * What the sign-in page hands to the app's bridge for an account (id or login):
	 * {"mnEdgeEndPoint", "mnToken", "mnProviderId"}, with a fresh token.
	 */
	private String signInResult(String account) {
		String token = "web-" + UUID.randomUUID();
		signInTokens.put(token, accountIdOf(account));
		try {
			return new JSONObject().put("mnEdgeEndPoint", base).put("mnToken", token).put("mnProviderId", "standin").toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String signInForm() {
		return "<form method=\"post\" action=\"/signin\"><input name=\"user\"/><input name=\"password\" type=\"password\"/>"
				+ "<button type=\"submit\">Sign in</button></form>";
	}

	private static Reply html(int code, String body) {
		return new Reply(code, "text/html; charset=UTF-8",
				("<!DOCTYPE html><html><head><title>Sign in</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	// =============================================================================================
	// Analytics, licence servers, images and streams
	// =============================================================================================

	private Reply analytics(Request r, String p) throws JSONException {
		long serverTime = System.currentTimeMillis() / 1000;
		if (p.endsWith("/processEvent/getUUID")) {
			return Reply.text(200, String.valueOf(serverTime));
		}
		if (p.endsWith("/processEvent/ingest") && "POST".equals(r.method)) {
			String token = r.header("token");
			String chk = r.header("chk");
			boolean valid = token != null && chk != null
					&& chk.equalsIgnoreCase(md5Hex(data.getJSONObject("analytics").getString("privateKey") + token));
			JSONObject headers = new JSONObject().put("token", token).put("chk", chk).put("puid", r.header("puid"));
			JSONObject header = r.json().optJSONObject("eventHeader");
			JSONArray events = header != null ? header.optJSONArray("event") : null;
			if (header == null || events == null) {
				return Reply.text(400, "no eventHeader.event");
			}
			for (int i = 0; i < events.length(); i++) {
				analyticsEvents.add(new JSONObject().put("headers", headers).put("chkValid", valid).put("eventHeader", header)
						.put("event", events.get(i)));
			}
			return valid ? Reply.text(200, String.valueOf(serverTime)) : Reply.text(403, "bad chk");
		}
		return notFound(r);
	}

	/** PRM, Widevine and CAS are licence servers: they always refuse (401, no licence). */
	private Reply refuseLicence(Request r) throws JSONException {
		licenceRequests.add(new JSONObject().put("server", r.path.split("/")[1]).put("path", r.path).put("body", r.body));
		return error(401, "0006-401", "LicenceRefused", "No licence is granted by the stand-in");
	}

	/** Any image URL answers a small PNG whose colour follows the path, so images tell apart. */
	private static Reply image(String path) throws IOException {
		BufferedImage img = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((path.hashCode() & 0xffff) / 65535f, 0.6f, 0.8f);
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 18; y++) {
				img.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}

	/**
	 * Stream URLs of the playback resources answer an HLS playlist of 10 s segments (the player plays
	 * nothing): a VOD title's is as long as its runtime, the others 20 s. The index of a title whose data
	 * names audio or subtitle languages is a master playlist with one rendition for each, in the data's
	 * order, over the media playlist.
	 */
	private Reply stream(String path) throws JSONException {
		String[] parts = path.split("/");
		JSONObject languages = parts.length == 5 && parts[2].equals("vod") && parts[4].equals("index.m3u8")
				? Content.find(data.getJSONObject("vod").getJSONArray("movies"), parts[3]) : null;
		StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
		if (languages != null && (languages.has("audio") || languages.has("subtitles"))) {
			for (String lang : strs(languages.optJSONArray("audio"))) {
				playlist.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"" + lang + "\",NAME=\"" + lang + "\",URI=\"audio-" + lang + ".m3u8\"\n");
			}
			for (String lang : strs(languages.optJSONArray("subtitles"))) {
				playlist.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",LANGUAGE=\"" + lang + "\",NAME=\"" + lang + "\",URI=\"sub-" + lang + ".m3u8\"\n");
			}
			playlist.append("#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,AUDIO=\"aud\",SUBTITLES=\"sub\"\nmedia.m3u8\n");
		} else {
			JSONObject title = path.startsWith("/stream/vod/") && parts.length > 3 ? content.item("/api/content/item/asset/" + parts[3], (Session) null) : null;
			int segments = title == null ? 2 : Math.max(2, (title.optInt("runtime") + 9) / 10);
			playlist.append("#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
			for (int i = 0; i < segments; i++) {
				playlist.append("#EXTINF:10.0,\nsegment").append(i).append(".ts\n");
			}
			playlist.append(path.contains("/live/") ? "" : "#EXT-X-ENDLIST\n");
		}
		return new Reply(200, "application/x-mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
	}

	// =============================================================================================
	// Helpers
	// =============================================================================================

	static List<JSONObject> objs(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<>(array == null ? 0 : array.length());
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	static List<String> strs(JSONArray array) throws JSONException {
		List<String> list = new ArrayList<>(array == null ? 0 : array.length());
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IOException | IllegalArgumentException e) {
			return s;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static String md5Hex(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.US_ASCII))) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the stand-in alone (for trying it by hand): java standin.BackendServer [port]. */
	public static void main(String[] args) throws Exception {
		BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
		System.out.println("Back-end stand-in listening on " + server.address());
		Thread.currentThread().join();
	}
}
