/*
 * Stand-in for the remote scheduler (network recordings, "rs" end point, /rs/v3/...) and for the
 * edge's recording lists (/api/recording/..., /api/rec_schedules/list/all), part of the back-end
 * stand-in (see BackendServer). Schedules (single programme or series), their recording tasks and
 * the finished recordings are kept in memory per customer: a task whose programme has ended
 * becomes a recording; the quota (minutes in the data file, answered in seconds as the app reads
 * it) counts recordings and scheduled tasks. The data file seeds a few finished recordings
 * ("recordings": channel and hours ago), so there is something to play, protect and delete.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import standin.BackendServer.Reply;
import standin.BackendServer.Request;

import static standin.BackendServer.error;
import static standin.BackendServer.notFound;
import static standin.BackendServer.objs;
import static standin.BackendServer.strs;

class Scheduler {

	private final BackendServer server;
	private final AtomicLong ids = new AtomicLong(5000);

	/** One customer's scheduler state. */
	private static final class Book {
		final Map<String, JSONObject> schedules = new LinkedHashMap<>();
		final Map<String, JSONObject> tasks = new LinkedHashMap<>();
		final Map<String, JSONObject> recordings = new LinkedHashMap<>();
		int quotaMinutes;
	}

	private final Map<String, Book> books = new ConcurrentHashMap<>();

	Scheduler(BackendServer server) {
		this.server = server;
	}

	private Book book(String customerId) {
		return books.computeIfAbsent(customerId, id -> {
			Book book = new Book();
			try {
				JSONObject customer = server.customer(id);
				book.quotaMinutes = customer == null ? 0 : customer.optInt("quotaMinutes");
				seed(book, id);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return book;
		});
	}

	/** Finished recordings the data file gives, placed relative to now. */
	private void seed(Book book, String customerId) throws JSONException {
		for (JSONObject r : objs(server.data.optJSONArray("recordings"))) {
			if (!customerId.equals(r.optString("customer"))) continue;
			JSONObject ch = server.content.channelData(r.getString("channel"));
			long at = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(r.getInt("hoursAgo"));
			JSONObject programme = server.content.programmes(ch, at, at + 1, null).get(0);
			JSONObject schedule = single(book, programme);
			JSONObject task = book.tasks.remove(schedule.getJSONArray("recordingTasks").getJSONObject(0).getString("id"));
			book.schedules.remove(schedule.getString("id"));
			toRecording(book, task);
		}
	}

	List<JSONObject> schedules(String customerId) {
		Book book = book(customerId);
		synchronized (book) {
			return new ArrayList<>(book.schedules.values());
		}
	}

	List<JSONObject> recordings(String customerId) {
		Book book = book(customerId);
		synchronized (book) {
			update(book);
			return new ArrayList<>(book.recordings.values());
		}
	}

	void setQuota(String customerId, int minutes) {
		Book book = book(customerId);
		synchronized (book) {
			book.quotaMinutes = minutes;
		}
	}

	// =============================================================================================
	// Remote scheduler (/rs/v3)
	// =============================================================================================

	/** Basic auth of the primary account (id:PIN) and X-Customer-ID, as the app sends them. */
	private String authorize(Request r) throws JSONException {
		String customerId = r.header("X-Customer-ID");
		JSONObject customer = customerId == null ? null : server.customer(customerId);
		String auth = r.header("Authorization");
		if (customer == null || auth == null || !auth.startsWith("Basic ")) return null;
		String expected = server.primaryAccount(customerId).optString("accountId") + ":" + server.primaryAccount(customerId).optString("pin");
		String given = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		return expected.equals(given) ? customerId : null;
	}

	Reply handle(Request r, String p) throws JSONException {
		String customerId = authorize(r);
		if (customerId == null) {
			return error(401, "0005-401", "Unauthorized", "Wrong customer or credentials");
		}
		Book book = book(customerId);
		synchronized (book) {
			update(book);
			String[] parts = p.substring(1).split("/");
			String m = r.method;
			if (p.equals("/rec_schedules/status")) {
				return Reply.json(new JSONObject().put("status", "OK").put("schedules", book.schedules.size())
						.put("tasks", book.tasks.size()).put("recordings", book.recordings.size()));
			}
			if (p.equals("/recordings/quota")) {
				return Reply.json(new JSONObject().put("total", book.quotaMinutes * 60L).put("used", used(book)).put("unit", "seconds"));
			}
			if (p.equals("/rec_schedules")) {
				JSONObject found = lookup(book, r.param("programid"), r.param("seriesid"), r.param("channelid"), r.longParam("startdatetime", 0));
				return found == null ? notFound(r) : Reply.json(found);
			}
			if (parts.length >= 2 && "ndvr".equals(parts[1])) {
				switch (parts[0]) {
					case "rec_schedules":
						if (parts.length == 2 && "GET".equals(m)) return Reply.json(new JSONArray(Content.page(new ArrayList<>(book.schedules.values()), r)));
						if (parts.length == 2 && "POST".equals(m)) return schedule(book, r);
						if (parts.length == 3 && "DELETE".equals(m)) return cancel(book, parts[2], r);
						if (parts.length == 5 && "PUT".equals(m)) return enableTask(book, parts[2], parts[4], r);
						break;
					case "rec_tasks":
						if (parts.length == 2 && "GET".equals(m)) return Reply.json(new JSONArray(Content.page(new ArrayList<>(book.tasks.values()), r)));
						if (parts.length == 3 && "DELETE".equals(m)) return stopTask(book, parts[2], r);
						break;
					case "recordings":
						if (parts.length == 2 && "GET".equals(m)) return Reply.json(new JSONArray(Content.page(new ArrayList<>(book.recordings.values()), r)));
						if (parts.length == 3 && "PUT".equals(m)) return protect(book, parts[2], r);
						if (parts.length == 3 && "DELETE".equals(m)) return deleteRecording(book, parts[2], r);
						break;
					default:
						break;
				}
			}
		}
		return notFound(r);
	}

	private Reply schedule(Book book, Request r) throws JSONException {
		JSONObject in = r.json();
		String type = in.getString("type");
		if ("SINGLE_SCHEDULE".equals(type)) {
			JSONObject t = in.getJSONArray("recordingTasks").getJSONObject(0);
			JSONObject ch = server.content.channelData(String.valueOf(t.get("channelId")));
			long start = t.getLong("startDateTime");
			List<JSONObject> found = ch == null ? new ArrayList<>() : server.content.programmes(ch, start, start + 1, null);
			if (found.isEmpty() || found.get(0).getLong("startDateTime") != start) {
				return error(400, "0005-400", "BadRequest", "No programme on channel " + t.get("channelId") + " at " + start);
			}
			JSONObject programme = found.get(0);
			if (programme.getLong("endDateTime") <= System.currentTimeMillis()) {
				return error(400, "0005-400", "BadRequest", "The programme has ended");
			}
			if (!programme.optBoolean("ndvrAllowed")) {
				return error(403, "0005-403", "NotRecordable", "The channel can't be recorded");
			}
			if (lookup(book, programme.getString("programId"), null, null, start) != null) {
				return error(409, "0005-409", "Conflict", "Already scheduled");
			}
			if (used(book) + programme.getLong("duration") > book.quotaMinutes * 60L) {
				return error(403, "0005-1401", "InsufficientQuota", "Not enough recording space");
			}
			return Reply.json(single(book, programme));
		}
		if ("SERIES_SCHEDULE".equals(type)) {
			String seriesId = in.getString("seriesId");
			if (lookup(book, null, seriesId, null, 0) != null) {
				return error(409, "0005-409", "Conflict", "Already scheduled");
			}
			JSONArray channels = in.optJSONArray("matchingChannelIds");
			List<JSONObject> episodes = seriesProgrammes(seriesId, channels);
			int keep = in.optInt("persistedRecordings", -1);
			if (keep > 0 && episodes.size() > keep) episodes = episodes.subList(0, keep);
			if (episodes.isEmpty()) {
				return error(400, "0005-400", "BadRequest", "No upcoming episode of series " + seriesId);
			}
			long seconds = 0;
			for (JSONObject e : episodes) seconds += e.getLong("duration");
			if (used(book) + seconds > book.quotaMinutes * 60L) {
				return error(403, "0005-1401", "InsufficientQuota", "Not enough recording space");
			}
			String id = "SCH" + ids.incrementAndGet();
			JSONObject schedule = new JSONObject().put("id", id).put("type", type).put("state", "ENABLED")
					.put("seriesId", seriesId).put("title", episodes.get(0).getString("title"))
					.put("persistedRecordings", in.optInt("persistedRecordings", -1))
					.put("matchingEpisodeType", in.optString("matchingEpisodeType", "ALL"))
					.put("matchingChannelIds", channels != null ? channels : new JSONArray())
					.put("recordingTasks", new JSONArray());
			book.schedules.put(id, schedule);
			for (JSONObject e : episodes) addTask(book, schedule, e);
			return Reply.json(schedule);
		}
		return error(400, "0005-400", "BadRequest", "Unknown schedule type " + type);
	}

	/** The series' programmes that have not ended, within the next day, on the matching channels. */
	private List<JSONObject> seriesProgrammes(String seriesId, JSONArray channels) throws JSONException {
		long now = System.currentTimeMillis();
		List<JSONObject> result = new ArrayList<>();
		for (JSONObject ch : objs(server.data.getJSONArray("channels"))) {
			if (!ch.optBoolean("recordable")) continue;
			if (channels != null && channels.length() > 0 && !strsOf(channels).contains(ch.getString("id"))) continue;
			for (JSONObject p : server.content.programmes(ch, now, now + TimeUnit.DAYS.toMillis(1), null)) {
				if (seriesId.equals(p.optString("seriesId"))) result.add(p);
			}
		}
		return result;
	}

	private static List<String> strsOf(JSONArray array) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) list.add(String.valueOf(array.opt(i)));
		return list;
	}

	private JSONObject single(Book book, JSONObject programme) throws JSONException {
		String id = "SCH" + ids.incrementAndGet();
		JSONObject schedule = new JSONObject().put("id", id).put("type", "SINGLE_SCHEDULE").put("state", "ENABLED")
				.put("programId", programme.getString("programId")).put("airingId", programme.getString("contentId"))
				.put("title", programme.getString("title"))
				.put("channelId", programme.getInt("channelId")).put("startDateTime", programme.getLong("startDateTime"))
				.put("duration", programme.getLong("duration"))
				.put("recordingTasks", new JSONArray());
		book.schedules.put(id, schedule);
		addTask(book, schedule, programme);
		return schedule;
	}

	private void addTask(Book book, JSONObject schedule, JSONObject programme) throws JSONException {
		String id = "T" + ids.incrementAndGet();
		JSONObject task = new JSONObject().put("id", id).put("scheduleId", schedule.getString("id"))
				.put("channelId", programme.getInt("channelId")).put("startDateTime", programme.getLong("startDateTime"))
				.put("duration", programme.getLong("duration")).put("memorizedEpgId", programme.getString("contentId"))
				.put("programId", programme.getString("programId")).put("title", programme.getString("title"))
				.put("state", "OPERATIONAL").put("lockAsset", false);
		if (programme.has("seriesId")) task.put("seriesId", programme.getString("seriesId"));
		book.tasks.put(id, task);
		schedule.getJSONArray("recordingTasks").put(new JSONObject().put("id", id).put("state", "OPERATIONAL")
				.put("channelId", task.getInt("channelId")).put("startDateTime", task.getLong("startDateTime")));
	}

	/** Moves ended tasks to the recordings and marks the running ones ONGOING. */
	private void update(Book book) {
		long now = System.currentTimeMillis();
		try {
			for (JSONObject task : new ArrayList<>(book.tasks.values())) {
				long start = task.getLong("startDateTime");
				long end = start + task.getLong("duration") * 1000;
				if ("TASK_DISABLED".equals(task.getString("state"))) continue;
				if (end <= now) {
					book.tasks.remove(task.getString("id"));
					toRecording(book, task);
					// a single schedule is done once its one task is recorded
					JSONObject schedule = book.schedules.get(task.getString("scheduleId"));
					if (schedule != null && "SINGLE_SCHEDULE".equals(schedule.getString("type"))) book.schedules.remove(schedule.getString("id"));
				} else if (start <= now) {
					setTaskState(book, task, "ONGOING");
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void setTaskState(Book book, JSONObject task, String state) throws JSONException {
		task.put("state", state);
		JSONObject schedule = book.schedules.get(task.getString("scheduleId"));
		if (schedule == null) return;
		for (JSONObject t : objs(schedule.getJSONArray("recordingTasks"))) {
			if (t.getString("id").equals(task.getString("id"))) t.put("state", state);
		}
	}

	private void toRecording(Book book, JSONObject task) throws JSONException {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		String id = "REC" + ids.incrementAndGet();
		String url = server.base() + "/stream/recording/" + id + "/index.m3u8";
		JSONObject recording = new JSONObject(task.toString())
				.put("id", id)
				.put("taskId", task.getString("id") + "@" + iso.format(new Date(task.getLong("startDateTime"))))
				.put("status", "ASSET_FULL")
				.put("lockAsset", false)
				.put("resources", new JSONArray().put(new JSONObject().put("url", url).put("protocolInfo", "protocol=HLS;encryption=None")
						.put("padIn", 0).put("padOut", 0).put("startOffset", 0).put("endOffset", 0)));
		recording.remove("state");
		book.recordings.put(id, recording);
	}

	private static long used(Book book) throws JSONException {
		long seconds = 0;
		for (JSONObject t : book.tasks.values()) seconds += t.getLong("duration");
		for (JSONObject rec : book.recordings.values()) seconds += rec.getLong("duration");
		return seconds;
	}

	/**
	 * GET /rec_schedules: a series schedule by series id, else a single one by programme (its
	 * metadata id, as the app sends it) and, when given, channel and start time.
	 */
	private static JSONObject lookup(Book book, String programId, String seriesId, String channelId, long start) throws JSONException {
		for (JSONObject s : book.schedules.values()) {
			if (seriesId != null && !seriesId.isEmpty() && "SERIES_SCHEDULE".equals(s.getString("type")) && seriesId.equals(s.optString("seriesId"))) return s;
		}
		for (JSONObject s : book.schedules.values()) {
			if (programId != null && (programId.equals(s.optString("programId")) || programId.equals(s.optString("airingId")))
					&& (channelId == null || channelId.isEmpty() || channelId.equals(String.valueOf(s.opt("channelId"))))
					&& (start <= 0 || start == s.optLong("startDateTime"))) return s;
		}
		return null;
	}

	private Reply cancel(Book book, String scheduleId, Request r) throws JSONException {
		JSONObject schedule = book.schedules.remove(scheduleId);
		if (schedule == null) return notFound(r);
		for (JSONObject t : objs(schedule.getJSONArray("recordingTasks"))) book.tasks.remove(t.getString("id"));
		return Reply.json(new JSONObject().put("id", scheduleId).put("state", "CANCELLED"));
	}

	private Reply enableTask(Book book, String scheduleId, String taskId, Request r) throws JSONException {
		JSONObject task = book.tasks.get(taskId);
		if (task == null || !task.getString("scheduleId").equals(scheduleId)) return notFound(r);
		boolean enabled = "ENABLED".equals(r.json().optString("state"));
		setTaskState(book, task, enabled ? "OPERATIONAL" : "TASK_DISABLED");
		update(book);
		return Reply.json(task);
	}

	/** Stopping a running task keeps what was recorded so far. */
	private Reply stopTask(Book book, String taskId, Request r) throws JSONException {
		JSONObject task = book.tasks.remove(taskId);
		if (task == null) return notFound(r);
		long now = System.currentTimeMillis();
		if (task.getLong("startDateTime") <= now) {
			task.put("duration", (now - task.getLong("startDateTime")) / 1000);
			toRecording(book, task);
		}
		JSONObject schedule = book.schedules.get(task.getString("scheduleId"));
		if (schedule != null) {
			JSONArray tasks = schedule.getJSONArray("recordingTasks");
			for (int i = tasks.length() - 1; i >= 0; i--) {
				if (tasks.getJSONObject(i).getString("id").equals(taskId)) tasks.remove(i);
			}
			if (tasks.length() == 0 && "SINGLE_SCHEDULE".equals(schedule.getString("type"))) book.schedules.remove(schedule.getString("id"));
		}
		return Reply.json(new JSONObject().put("id", taskId).put("state", "STOPPED"));
	}

	private Reply protect(Book book, String id, Request r) throws JSONException {
		JSONObject recording = book.recordings.get(id);
		if (recording == null) return notFound(r);
		recording.put("lockAsset", Boolean.parseBoolean(String.valueOf(r.json().opt("lockAsset"))));
		return Reply.json(recording);
	}

	private Reply deleteRecording(Book book, String id, Request r) throws JSONException {
		JSONObject recording = book.recordings.get(id);
		if (recording == null) return notFound(r);
		if (recording.optBoolean("lockAsset")) {
			return error(403, "0005-403", "Protected", "The recording is protected");
		}
		book.recordings.remove(id);
		return Reply.json(new JSONObject().put("id", id).put("state", "DELETED"));
	}

	// =============================================================================================
	// Edge side: recordings and schedules as content
	// =============================================================================================

	Reply edge(Request r, String p) throws JSONException {
		Book book = book(r.session.customerId);
		synchronized (book) {
			update(book);
			List<JSONObject> items = new ArrayList<>();
			String text = r.param("searchText");
			switch (p) {
				case "/api/recording/list/all":
					items.addAll(seasonItems(book, r));
					items.addAll(singleItems(book, r, true));
					break;
				case "/api/recording/list/single":
					items.addAll(singleItems(book, r, false));
					break;
				case "/api/recording/list/season":
					items.addAll(seasonItems(book, r));
					break;
				case "/api/rec_schedules/list/all":
					for (JSONObject s : book.schedules.values()) items.add(scheduleItem(s, r));
					break;
				case "/api/content/search/customer_recording":
					for (JSONObject rec : singleItems(book, r, false)) {
						if (text != null && !text.trim().isEmpty() && rec.getString("title").toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT).trim())) {
							items.add(rec);
						}
					}
					break;
				case "/api/recording/list":
					// {"recordings":{"uuids":[programme id]}}: the programmes the recordings memorised
					for (String uuid : strs(r.json().getJSONObject("recordings").getJSONArray("uuids"))) {
						JSONObject programme = server.content.programme(uuid, r.session);
						if (programme != null) items.add(programme);
					}
					return Reply.json(new JSONObject().put("contents", new JSONObject().put("content", new JSONArray(items))));
				default:
					if (p.startsWith("/api/recording/single/")) {
						JSONObject rec = book.recordings.get(p.substring("/api/recording/single/".length()));
						return rec == null ? notFound(r) : Reply.json(new JSONObject().put("content", recordingItem(rec, r, true)));
					}
					if (p.startsWith("/api/recording/season/")) {
						String seriesId = p.substring("/api/recording/season/".length());
						for (JSONObject season : seasonItems(book, r)) {
							if (season.getString("seriesId").equals(seriesId)) {
								return Reply.json(new JSONObject().put("content", season));
							}
						}
						return notFound(r);
					}
					return notFound(r);
			}
			return Reply.json(new JSONObject().put("contents", new JSONObject().put("content", new JSONArray(Content.page(items, r)))));
		}
	}

	private List<JSONObject> singleItems(Book book, Request r, boolean withoutSeries) throws JSONException {
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject rec : book.recordings.values()) {
			if (withoutSeries && seriesScheduled(book, rec)) continue;
			items.add(recordingItem(rec, r, false));
		}
		return items;
	}

	private static boolean seriesScheduled(Book book, JSONObject rec) throws JSONException {
		JSONObject schedule = book.schedules.get(rec.optString("scheduleId"));
		return schedule != null && "SERIES_SCHEDULE".equals(schedule.getString("type"));
	}

	/** Recordings of series schedules, grouped per series. */
	private List<JSONObject> seasonItems(Book book, Request r) throws JSONException {
		Map<String, JSONObject> seasons = new LinkedHashMap<>();
		for (JSONObject rec : book.recordings.values()) {
			if (!seriesScheduled(book, rec)) continue;
			String seriesId = rec.getString("seriesId");
			JSONObject season = seasons.get(seriesId);
			if (season == null) {
				season = new JSONObject().put("contentType", "SEASON_RECORDING").put("contentId", "SR-" + seriesId).put("id", "SR-" + seriesId)
						.put("seriesId", seriesId).put("title", rec.getString("title")).put("uri", "/api/recording/season/" + seriesId)
						.put("suggIdx", 1).put("childrenCount", 0)
						.put("contents", new JSONObject().put("content", new JSONArray()));
				seasons.put(seriesId, season);
			}
			season.getJSONObject("contents").getJSONArray("content").put(recordingItem(rec, r, false));
			season.put("childrenCount", season.getInt("childrenCount") + 1);
		}
		return new ArrayList<>(seasons.values());
	}

	private JSONObject recordingItem(JSONObject rec, Request r, boolean details) throws JSONException {
		JSONObject programme = server.content.programme(rec.getString("memorizedEpgId"), r.session);
		JSONObject json = programme != null ? new JSONObject(programme.toString()) : new JSONObject();
		JSONObject resource = rec.getJSONArray("resources").getJSONObject(0);
		json.put("contentType", "SINGLE_RECORDING")
				.put("contentId", rec.getString("id"))
				.put("id", rec.getString("id"))
				.put("uri", "/api/recording/single/" + rec.getString("id"))
				.put("title", rec.getString("title"))
				.put("recordingStatus", rec.getString("status"))
				.put("status", rec.getString("status"))
				.put("taskId", rec.getString("taskId"))
				.put("scheduleId", rec.optString("scheduleId"))
				.put("lockAsset", rec.optBoolean("lockAsset"))
				.put("recordedStartDateTime", rec.getLong("startDateTime"))
				.put("startTime", rec.getLong("startDateTime"))
				.put("startDateTime", rec.getLong("startDateTime"))
				.put("duration", rec.getLong("duration"))
				.put("channelId", rec.getInt("channelId"))
				.put("memorizedEpgId", rec.getString("memorizedEpgId"))
				.put("protocol", "HLS")
				.put("encryption", "None")
				.put("resources", new JSONArray().put(new JSONObject(resource.toString()).put("protocol", "HLS").put("encryption", "None")
						.put("resourceId", rec.getString("id"))))
				.put("playbackResources", new JSONObject().put("resource", new JSONArray().put(new JSONObject()
						.put("url", resource.getString("url")).put("protocol", "HLS").put("encryption", "None")
						.put("resourceId", rec.getString("id")).put("padIn", 0).put("padOut", 0))));
		Integer position = server.content.bookmarks(r.session.accountId).get("recording/" + rec.getString("id"));
		json.put("bookmarkPosition", position != null ? position : 0);
		if (details && programme != null) {
			json.put("contents", new JSONObject().put("content", new JSONArray().put(programme)));
		}
		return json;
	}

	private JSONObject scheduleItem(JSONObject s, Request r) throws JSONException {
		boolean series = "SERIES_SCHEDULE".equals(s.getString("type"));
		JSONObject json = new JSONObject().put("contentType", s.getString("type")).put("contentId", s.getString("id"))
				.put("id", s.getString("id")).put("title", s.getString("title")).put("state", s.getString("state"));
		if (series) {
			json.put("seriesId", s.getString("seriesId")).put("uri", "/api/content/item/series/" + s.getString("seriesId"));
			JSONArray tasks = s.getJSONArray("recordingTasks");
			if (tasks.length() > 0) {
				json.put("channelId", tasks.getJSONObject(0).getInt("channelId")).put("startDateTime", tasks.getJSONObject(0).getLong("startDateTime"));
			}
		} else {
			json.put("programId", s.getString("programId")).put("channelId", s.getInt("channelId"))
					.put("startDateTime", s.getLong("startDateTime")).put("duration", s.optLong("duration"))
					.put("uri", "/api/content/item/tv_schedule/" + s.getString("airingId"));
			if (s.has("seriesId")) json.put("seriesId", s.getString("seriesId"));
		}
		return json;
	}
}
