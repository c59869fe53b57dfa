/*
 * Stand-in for the multiscreen server (MSCS, "mscs" end point, /mscs/...) and for the set-top box
 * on it, part of the back-end stand-in (see BackendServer). Devices register with the multiscreen
 * token of /api/login/token (or the session's Authorization header), list the other devices of
 * their customer, read their messages with a long poll (bounded wait, then an empty answer) and
 * write JSON2 messages to another device. The set-top box is a device, so a plain peer stands in
 * for it: registered for the customers the data file names, it keeps what it is told to play,
 * records keys, and answers a PullContent (and a Discover) by writing back to the sender.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.BackendServer.Reply;
import standin.BackendServer.Request;

import static standin.BackendServer.error;
import static standin.BackendServer.notFound;
import static standin.BackendServer.strs;

class Multiscreen {

	/** How long a read waits for a message before it answers empty (the app reads again). */
	static long readWaitMillis = 15_000;

	private final BackendServer server;

	private static final class Device {
		final String customerId, deviceId, name, type;
		final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();

		Device(String customerId, String deviceId, String name, String type) {
			this.customerId = customerId;
			this.deviceId = deviceId;
			this.name = name;
			this.type = type;
		}
	}

	/** "customerId/deviceId" to the registered device. */
	private final Map<String, Device> devices = new ConcurrentHashMap<>();
	private final List<JSONObject> written = new CopyOnWriteArrayList<>();
	private final List<JSONObject> boxCommands = new CopyOnWriteArrayList<>();
	/** customer id to what the box plays: {URI, ContentType, Position} */
	private final Map<String, JSONObject> boxPlaying = new ConcurrentHashMap<>();
	private volatile boolean running;

	Multiscreen(BackendServer server) {
		this.server = server;
	}

	/** Registers the set-top box peer for its customers. */
	void start() throws JSONException {
		running = true;
		JSONObject box = server.data.optJSONObject("settopbox");
		if (box == null) return;
		for (String customerId : strs(box.getJSONArray("customers"))) {
			devices.put(customerId + "/" + box.getString("deviceID"),
					new Device(customerId, box.getString("deviceID"), box.getString("deviceName"), box.getString("deviceType")));
			boxPlaying.put(customerId, new JSONObject(box.getJSONObject("playing").toString()));
		}
	}

	void stop() {
		running = false;
		for (Device d : devices.values()) d.inbox.offer(new JSONObject());
	}

	List<JSONObject> written() {
		return Collections.unmodifiableList(written);
	}

	List<JSONObject> boxCommands() {
		return Collections.unmodifiableList(boxCommands);
	}

	private boolean isBox(Device d) {
		JSONObject box = server.data.optJSONObject("settopbox");
		return box != null && box.optString("deviceID").equals(d.deviceId);
	}

	/** The customer the request speaks for: by multiscreen token, else by session header. */
	private String customer(Request r, JSONObject body) {
		BackendServer.Session s = server.followUpTokens.get(body.optString("token"));
		if (s == null) s = server.sessions.get(String.valueOf(r.header("Authorization")));
		return s == null ? null : s.customerId;
	}

	Reply handle(Request r, String p) throws JSONException {
		JSONObject body = r.json();
		String customerId = customer(r, body);
		if (customerId == null) {
			return error(403, "0007-403", "Forbidden", "Unknown multiscreen token");
		}
		String deviceId = body.optString("deviceID");
		Device self = devices.get(customerId + "/" + deviceId);
		switch (p) {
			case "/register/": {
				Device d = new Device(customerId, deviceId, body.optString("deviceName"), body.optString("deviceType"));
				devices.put(customerId + "/" + deviceId, d);
				relist(customerId, deviceId);
				return Reply.json(new JSONObject().put("status", "OK"));
			}
			case "/unregister/":
				if (devices.remove(customerId + "/" + deviceId) != null) relist(customerId, deviceId);
				return Reply.json(new JSONObject().put("status", "OK"));
			case "/list/": {
				JSONArray list = new JSONArray();
				for (Device d : devices.values()) {
					if (d.customerId.equals(customerId) && !d.deviceId.equals(deviceId)) {
						list.put(new JSONObject().put("deviceID", d.deviceId).put("deviceName", d.name).put("deviceType", d.type));
					}
				}
				return Reply.json(new JSONObject().put("deviceIDList", list));
			}
			case "/read/":
				return self == null ? error(403, "0007-403", "Forbidden", "Not registered") : read(self);
			case "/write/": {
				if (self == null) return error(403, "0007-403", "Forbidden", "Not registered");
				Device to = devices.get(customerId + "/" + body.optString("receiverDeviceID"));
				if (to == null) return notFound(r);
				String payload = body.optString("payload");
				written.add(new JSONObject().put("from", deviceId).put("to", to.deviceId).put("payload", payload));
				if (isBox(to)) {
					boxReceives(to, self, payload);
				} else {
					to.inbox.offer(message(200, "MSE", payload));
				}
				return Reply.json(new JSONObject().put("status", "OK"));
			}
			default:
				return notFound(r);
		}
	}

	private static JSONObject message(int code, String type, String payload) throws JSONException {
		// a "command" comes from the voice gateway, the one service here that sends them
		return new JSONObject().put("code", code).put("type", type).put("serviceId", "command".equals(type) ? "VOICEGATEWAY" : "MSE")
				.put("payload", payload);
	}

	/** Tells the other devices of the customer to list again (code 350). */
	private void relist(String customerId, String changedDeviceId) throws JSONException {
		for (Device d : devices.values()) {
			if (d.customerId.equals(customerId) && !d.deviceId.equals(changedDeviceId) && !isBox(d)) {
				d.inbox.offer(message(350, "List", ""));
			}
		}
	}

	/** Long poll: waits for a first message, then hands over every queued one. */
	private Reply read(Device d) throws JSONException {
		JSONArray list = new JSONArray();
		try {
			JSONObject first = running ? d.inbox.poll(readWaitMillis, TimeUnit.MILLISECONDS) : null;
			if (first != null && first.length() > 0) list.put(first);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		List<JSONObject> rest = new ArrayList<>();
		d.inbox.drainTo(rest);
		for (JSONObject m : rest) {
			if (m.length() > 0) list.put(m);
		}
		if (list.length() == 0) {
			return Reply.text(200, "");
		}
		return Reply.json(new JSONObject().put("payloadList", list));
	}

	/** A server message (EAS, Resync, ...) to every registered device of a customer but the box. */
	void serverMessage(String customerId, String type, String payload) {
		try {
			for (Device d : devices.values()) {
				if (d.customerId.equals(customerId) && !isBox(d)) d.inbox.offer(message(200, type, payload));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The set-top box peer: takes commands, answers a pull with what it plays. */
	private void boxReceives(Device box, Device from, String payload) throws JSONException {
		JSONObject command;
		try {
			command = new JSONObject(payload);
		} catch (JSONException e) {
			command = new JSONObject().put("Command", "Unknown").put("raw", payload);
		}
		boxCommands.add(new JSONObject(command.toString()).put("from", from.deviceId).put("customer", box.customerId));
		JSONObject playing = boxPlaying.get(box.customerId);
		switch (command.optString("Command")) {
			case "PushContent":
				playing.put("URI", command.optString("URI")).put("ContentType", command.optString("ContentType"))
						.put("Position", command.optString("Position", "0"));
				break;
			case "PullContent": {
				JSONObject answer = hello(box).put("Command", "PushContent")
						.put("URI", playing.optString("URI")).put("ContentType", playing.optString("ContentType"))
						.put("Position", playing.optString("Position", "0")).put("RandomNum", command.optString("RandomNum"));
				from.inbox.offer(message(200, "MSE", answer.toString()));
				break;
			}
			case "Discover":
				from.inbox.offer(message(200, "MSE", hello(box).toString()));
				break;
			default:
				// RemoteKey, Notification, ContentAvailable, GetContent: recorded above
				break;
		}
	}

	private static JSONObject hello(Device box) throws JSONException {
		return new JSONObject().put("Command", "Hello").put("ProtocolVersion", "2.0").put("CustomerID", box.customerId)
				.put("DeviceID", box.deviceId).put("DeviceName", box.name).put("Type", box.type);
	}
}
