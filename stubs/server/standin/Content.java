/*
 * Stand-in for the edge's content side (part of the back-end stand-in, see BackendServer): the root
 * list, channels and programmes, the VOD tree, items and lists with paging, time frames, bulk
 * fetches, search, VOD filters, ratings, similar titles, binge next, bookmarks, play tracking with a
 * stream limit, VOD and PPV purchases (unpaid unless the test marked the account as paying), the
 * PPV bought list (ASQ text), and the configuration cache (stripes, navigation, extapps). Every
 * answer is computed from backend-data.json and what the app sent. Programmes: each channel's
 * schedule is laid end to end and repeated from the epoch, so ids and times are stable and every
 * moment has one.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.BackendServer.Reply;
import standin.BackendServer.Request;

import static standin.BackendServer.error;
import static standin.BackendServer.notFound;
import static standin.BackendServer.objs;
import static standin.BackendServer.strs;

class Content {

	private static final long MINUTE = 60_000L;
	private static final String LIST = "/api/content/list/";
	private static final String ITEM = "/api/content/item/";
	/** Episode ids are "{series}-s{season}e{episode}", season ids "{series}-s{season}". */
	private static final Pattern EPISODE_ID = Pattern.compile("(.+)-s(\\d+)e(\\d+)");

	private final BackendServer server;
	private final JSONObject vod;
	private final AtomicLong ids = new AtomicLong(1000);
	/** account id to ("type/contentId" to position in seconds) */
	private final Map<String, Map<String, Integer>> bookmarks = new ConcurrentHashMap<>();
	/** account id to watched "type/contentId" */
	private final Map<String, Set<String>> watched = new ConcurrentHashMap<>();
	/** account id to (asset id to {rentId, dueDate}) */
	private final Map<String, Map<String, JSONObject>> rentals = new ConcurrentHashMap<>();
	/** customer id to PPV purchases {rentId, programmeId, channelId, airDatetime, duration, content, share, txnId} */
	private final Map<String, List<JSONObject>> ppv = new ConcurrentHashMap<>();
	/** device id to its last play tracking report {customerId, status, at} */
	private final Map<String, JSONObject> playing = new ConcurrentHashMap<>();
	private final List<JSONObject> trackingReports = new CopyOnWriteArrayList<>();

	Content(BackendServer server) {
		this.server = server;
		this.vod = server.data.optJSONObject("vod");
	}

	/**
	 * What a request asked for: the session, the lock state and whether adult items may show. A
	 * request that does not say restricted=false (the guide's time frames, item details) is
	 * answered as for a locked device: ratings above the account's limit are marked.
	 */
	private static final class Ctx {
		final BackendServer.Session session;
		final boolean restricted, showAdult;

		Ctx(BackendServer.Session session, boolean restricted, boolean showAdult) {
			this.session = session;
			this.restricted = restricted;
			this.showAdult = showAdult;
		}

		/** A request that doesn't give the lock state (an item looked up by its URI) is judged locked. */
		Ctx(Request r) {
			this(r.session, !"false".equalsIgnoreCase(r.param("restricted")), r.boolParam("showAdultContent"));
		}
	}

	// =============================================================================================
	// Routing
	// =============================================================================================

	Reply handle(Request r, String p) throws JSONException {
		Ctx ctx = new Ctx(r);
		if (p.equals("/api/content/list")) {
			return list(roots(), r, false);
		}
		if (p.equals("/api/content/list/ratings")) {
			return list(ratings(), r, false);
		}
		if (p.startsWith(LIST)) {
			List<JSONObject> children = children(p.substring(LIST.length()), ctx, r);
			if (children == null) return notFound(r);
			return listReply(children, r, p);
		}
		if (p.startsWith(ITEM)) {
			JSONObject item = item(p, ctx);
			return item == null ? notFound(r) : Reply.json(new JSONObject().put("content", item));
		}
		if (p.startsWith("/api/content/search/") || p.startsWith("/api/content/searchPPV/")) {
			return list(search(p.substring(p.lastIndexOf('/') + 1), r, ctx), r, true);
		}
		if (p.equals("/api/content/bulk/list") || p.equals("/api/content/bulk/item")) {
			return bulk(r, ctx);
		}
		switch (p) {
			case "/api/content/vod/filter":
				return vodFilter(r, ctx);
			case "/api/content/similars":
			case "/api/content/similarsPPV":
				return list(similars(r, ctx), r, true);
			case "/api/content/bingeNext":
				return bingeNext(r, ctx);
			case "/api/content/purchase":
				return purchase(r);
			case "/api/content/cancel":
				return cancelPpv(r);
			case "/api/user/stats/ins":
				return tracking(r);
			case "/api/user/list/bookmarks/":
			case "/api/user/list/bookmarks":
				return bookmarkList(r);
			default:
				break;
		}
		if (p.startsWith("/api/content/purchasePPV/")) {
			return purchasePpv(r, p.substring("/api/content/purchasePPV/".length()));
		}
		if (p.startsWith("/api/user/bookmark/")) {
			return bookmark(r, p.substring("/api/user/bookmark/".length()));
		}
		return notFound(r);
	}

	/** Pages a list with page and size; no size means all of it. */
	private static Reply list(List<JSONObject> items, Request r, boolean paged) throws JSONException {
		return Reply.json(new JSONObject().put("contents", new JSONObject().put("content", new JSONArray(paged ? page(items, r) : items))));
	}

	static List<JSONObject> page(List<JSONObject> items, Request r) {
		int size = r.intParam("size", Integer.MAX_VALUE);
		int page = r.intParam("page", 0);
		long from = (long) page * size;
		if (size <= 0 || from >= items.size()) return new ArrayList<>();
		return new ArrayList<>(items.subList((int) from, (int) Math.min(items.size(), from + size)));
	}

	/** Lists of series and seasons carry the suggested child the app opens first. */
	private Reply listReply(List<JSONObject> children, Request r, String p) throws JSONException {
		boolean timeFrame = r.query.containsKey("dateTo");
		JSONObject contents = new JSONObject().put("content", new JSONArray(timeFrame ? children : page(children, r)));
		String rest = p.substring(LIST.length());
		if (rest.startsWith("vod_series/")) {
			contents.put("series", new JSONObject().put("suggIdx", suggestedSeason(rest.substring("vod_series/".length()), r.session)));
		} else if (rest.startsWith("vod_season/")) {
			String seasonId = rest.substring("vod_season/".length());
			contents.put("season", new JSONObject().put("suggIdx", suggestedEpisode(seasonId, r.session))
					.put("images", images("VOD_SEASON", seasonId)));
		}
		return Reply.json(new JSONObject().put("contents", contents));
	}

	// =============================================================================================
	// Roots, lists and items
	// =============================================================================================

	private static List<JSONObject> roots() throws JSONException {
		List<JSONObject> roots = new ArrayList<>();
		roots.add(root("LIVE_TV", "Live TV", "/api/content/list/live_tv", "/api/content/search/tv_schedule"));
		roots.add(root("VOD", "On Demand", "/api/content/list/vod", "/api/content/search/vod"));
		roots.add(root("DVR", "Recordings", "/api/recording/list/all", "/api/content/search/customer_recording"));
		return roots;
	}

	private static JSONObject root(String type, String title, String children, String search) throws JSONException {
		return new JSONObject().put("contentType", type).put("contentId", type.toLowerCase(Locale.ROOT)).put("title", title)
				.put("uri", children).put("children", children).put("search", search)
				.put("listBulk", "/api/content/bulk/list").put("itemBulk", "/api/content/bulk/item");
	}

	private List<JSONObject> ratings() throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject rating : objs(server.data.getJSONArray("ratings"))) {
			String type = rating.getString("type") + "_RATING";
			list.add(new JSONObject().put("contentType", type).put("contentId", type + "-" + rating.getInt("id"))
					.put("id", rating.getInt("id")).put("ratingId", rating.getInt("id"))
					.put("ratingType", rating.getString("type")).put("rating", rating.getString("rating"))
					.put("title", rating.getString("rating")).put("name", rating.getString("rating")));
		}
		return list;
	}

	/** The children of a list URI (after /api/content/list/), or null when there is no such list. */
	private List<JSONObject> children(String rest, Ctx ctx, Request r) throws JSONException {
		String[] parts = rest.split("/", 2);
		String kind = parts[0];
		String id = parts.length > 1 ? parts[1] : "";
		List<JSONObject> result = new ArrayList<>();
		switch (kind) {
			case "live_tv":
			case "live_ppv": {
				String types = r.param("channelTypes");
				List<String> wanted = types == null ? null : java.util.Arrays.asList(types.split(","));
				for (JSONObject ch : objs(server.data.getJSONArray("channels"))) {
					boolean ppvChannel = "PPV".equals(ch.getString("type"));
					if (wanted != null && !wanted.contains(ch.getString("type"))) continue;
					if (!"live_ppv".equals(kind) && ppvChannel && wanted == null) continue;
					if (ch.optInt("adult") == 1 && !ctx.showAdult) continue;
					result.add(channel(ch, ctx));
				}
				return result;
			}
			case "tv_channel":
			case "tv_channel_ppv": {
				JSONObject ch = channelData(id);
				if (ch == null) return null;
				long now = System.currentTimeMillis();
				long from = r.longParam("dateFrom", now);
				if (r.query.containsKey("dateTo")) {
					return programmes(ch, from, r.longParam("dateTo", from + MINUTE), ctx);
				}
				// paging forward from dateFrom: the app asks page after page of size 50
				int size = r.intParam("size", 50);
				long to = from + TimeUnit.DAYS.toMillis(server.data.getJSONObject("serverData").optInt("futureEpg", 7));
				List<JSONObject> all = programmes(ch, from, to, ctx);
				return all.subList(0, Math.min(all.size(), (r.intParam("page", 0) + 1) * Math.max(size, 1)));
			}
			case "vod": {
				for (JSONObject cat : objs(vod.getJSONArray("categories"))) {
					JSONObject c = category(cat, ctx);
					if (c.optInt("adult") == 1 && !ctx.showAdult) continue;
					result.add(c);
				}
				return result;
			}
			case "category": {
				JSONObject cat = find(vod.getJSONArray("categories"), id);
				return cat == null ? null : vodItems(strs(cat.getJSONArray("items")), ctx);
			}
			case "bundle": {
				JSONObject b = find(vod.getJSONArray("bundles"), id);
				return b == null ? null : vodItems(strs(b.getJSONArray("items")), ctx);
			}
			case "vod_series": {
				JSONObject s = find(vod.getJSONArray("series"), id);
				if (s == null) return null;
				for (JSONObject season : objs(s.getJSONArray("seasons"))) {
					result.add(season(s, season, ctx));
				}
				return result;
			}
			case "vod_season": {
				JSONObject[] ss = seasonData(id);
				if (ss == null) return null;
				JSONArray episodes = ss[1].getJSONArray("episodes");
				for (int i = 0; i < episodes.length(); i++) {
					result.add(episode(ss[0], ss[1], i, ctx));
				}
				return result;
			}
			case "continue_watching":
				return continueWatching(ctx);
			case "recommendations":
				return recommendations(ctx);
			case "popular_catchup":
				return popularCatchup(ctx);
			default:
				return null;
		}
	}

	/** An item by its URI (the path after /xtv-ws-client), or null. */
	JSONObject item(String uri, Ctx ctx) throws JSONException {
		if (!uri.startsWith(ITEM)) return null;
		String[] parts = uri.substring(ITEM.length()).split("/", 2);
		if (parts.length < 2) return null;
		String id = parts[1];
		switch (parts[0]) {
			case "tv_channel": {
				JSONObject ch = channelData(id);
				return ch == null ? null : channel(ch, ctx);
			}
			case "tv_schedule":
			case "ppv_event": {
				if (PROGRAM_ID.matcher(id).matches()) {
					// by metadata id (how the app asks for a scheduled programme): its airing closest to now
					List<JSONObject> airings = airings(id, ctx);
					return airings.isEmpty() ? null : mainAiring(airings);
				}
				return programme(id, ctx);
			}
			case "series":
				return liveSeries(id, ctx);
			case "movie":
			case "episode":
			case "episode_ppv":
				return liveMetadata(id, ctx);
			case "season":
			case "season_ppv":
				return liveSeason(id, ctx);
			case "asset": {
				JSONObject m = find(vod.getJSONArray("movies"), id);
				if (m != null) return movie(m, ctx);
				Matcher e = EPISODE_ID.matcher(id);
				JSONObject[] ss = e.matches() ? seasonData(e.group(1) + "-s" + e.group(2)) : null;
				int n = ss != null ? Integer.parseInt(e.group(3)) - 1 : -1;
				return ss == null || n < 0 || n >= ss[1].getJSONArray("episodes").length() ? null : episode(ss[0], ss[1], n, ctx);
			}
			case "vod_series": {
				JSONObject s = find(vod.getJSONArray("series"), id);
				return s == null ? null : series(s, ctx);
			}
			case "vod_season": {
				JSONObject[] ss = seasonData(id);
				return ss == null ? null : season(ss[0], ss[1], ctx);
			}
			case "category": {
				JSONObject c = find(vod.getJSONArray("categories"), id);
				return c == null ? null : category(c, ctx);
			}
			case "bundle": {
				JSONObject b = find(vod.getJSONArray("bundles"), id);
				return b == null ? null : bundle(b, ctx);
			}
			case "trailer": {
				JSONObject t = find(vod.getJSONArray("trailers"), id);
				return t == null ? null : trailer(t);
			}
			default:
				return null;
		}
	}

	JSONObject item(String uri, BackendServer.Session session) throws JSONException {
		return item(uri, new Ctx(session, false, true));
	}

	private Reply bulk(Request r, Ctx ctx) throws JSONException {
		JSONArray uris = r.json().getJSONObject("multibrowse").getJSONObject("urilist").getJSONArray("uri");
		List<JSONObject> items = new ArrayList<>();
		for (String uri : strs(uris)) {
			JSONObject item = item(uri, ctx);
			if (item != null) items.add(item);
		}
		return list(items, r, false);
	}

	// =============================================================================================
	// Live TV
	// =============================================================================================

	JSONObject channelData(String id) throws JSONException {
		return find(server.data.getJSONArray("channels"), id);
	}

	private JSONObject channel(JSONObject ch, Ctx ctx) throws JSONException {
		String id = ch.getString("id");
		JSONObject json = base("TV_CHANNEL", id, ITEM + "tv_channel/" + id, ch.getString("title"), "")
				.put("children", LIST + ("PPV".equals(ch.getString("type")) ? "tv_channel_ppv/" : "tv_channel/") + id)
				.put("number", ch.getInt("number"))
				.put("channelDotNumber", String.valueOf(ch.getInt("number")))
				.put("callSign", ch.getString("callSign"))
				.put("channelType", ch.getString("type"))
				.put("adult", ch.optInt("adult"))
				.put("channelRules", new JSONObject().put("catchupTv", ch.optBoolean("catchup")).put("networkRecordable", ch.optBoolean("recordable")))
				.put("parentalLevel", parental(ctx, "TV", ch.optString("rating", "TV-G"), ch.optBoolean("restricted")))
				.put("images", images("TV_CHANNEL", id, "CH_LOGO", "BROWSE", "DETAILS"))
				.put("protocol", "HLS");
		JSONObject resource = resource(server.base() + "/stream/live/" + id + "/index.m3u8", "ch-" + id);
		json.put("hlsUrl", resource.getString("url"));
		json.put("playbackResources", new JSONObject().put("resource", new JSONArray().put(resource)));
		return json;
	}

	private static long cycleMillis(JSONObject ch) throws JSONException {
		long minutes = 0;
		for (JSONObject t : objs(ch.getJSONArray("schedule"))) minutes += t.getInt("minutes");
		return minutes * MINUTE;
	}

	/** Programmes of a channel that overlap [from, to), earliest first. */
	List<JSONObject> programmes(JSONObject ch, long from, long to, Ctx ctx) throws JSONException {
		if (ctx == null) ctx = new Ctx(null, false, true);
		List<JSONObject> result = new ArrayList<>();
		long cycle = cycleMillis(ch);
		JSONArray templates = ch.getJSONArray("schedule");
		long start = Math.floorDiv(from, cycle) * cycle;
		while (start < to) {
			for (int i = 0; i < templates.length() && start < to; i++) {
				long end = start + templates.getJSONObject(i).getInt("minutes") * MINUTE;
				if (end > from) result.add(programme(ch, i, start, ctx));
				start = end;
			}
		}
		return result;
	}

	/** A programme by id "channelId.startMinute", or null. */
	JSONObject programme(String id, Ctx ctx) throws JSONException {
		int dot = id.lastIndexOf('.');
		if (dot < 0) return null;
		JSONObject ch = channelData(id.substring(0, dot));
		long start;
		try {
			start = Long.parseLong(id.substring(dot + 1)) * MINUTE;
		} catch (NumberFormatException e) {
			return null;
		}
		if (ch == null) return null;
		for (JSONObject p : programmes(ch, start, start + 1, ctx)) {
			if (p.getLong("startDateTime") == start) return p;
		}
		return null;
	}

	JSONObject programme(String id, BackendServer.Session session) throws JSONException {
		return programme(id, new Ctx(session, false, true));
	}

	private JSONObject programme(JSONObject ch, int index, long start, Ctx ctx) throws JSONException {
		JSONObject t = ch.getJSONArray("schedule").getJSONObject(index);
		String chId = ch.getString("id");
		long duration = t.getInt("minutes") * 60L;
		long end = start + duration * 1000;
		long now = System.currentTimeMillis();
		String id = chId + "." + (start / MINUTE);
		int episode = (int) (Math.floorMod(Math.floorDiv(start, cycleMillis(ch)), 100L)) + 1;
		// the metadata id: one per programme of the schedule, one per episode for a series
		String programId = "EP" + chId + "-" + index + (t.has("series") ? "-" + episode : "");
		boolean catchup = ch.optBoolean("catchup") && start < now;
		JSONObject json = base("TV_SCHEDULE", id, ITEM + "tv_schedule/" + id, t.getString("title"), t.optString("description"))
				.put("id", id)
				.put("programId", programId)
				.put("channelId", Integer.parseInt(chId))
				.put("startDateTime", start)
				.put("endDateTime", end)
				.put("duration", duration)
				.put("catchupTv", catchup)
				.put("catchupTvExpire", TimeUnit.DAYS.toSeconds(server.data.getJSONObject("serverData").optInt("reverseEpg", 7)))
				.put("restartTV", ch.optBoolean("catchup"))
				.put("restartTvTrickplay", true)
				.put("catchupTvTrickplay", true)
				.put("pauseTV", false)
				.put("hd", true)
				.put("closedCaptioning", true)
				.put("showType", t.has("series") ? "SERIES" : "SHOW")
				.put("repeat", false)
				.put("ndvrAllowed", ch.optBoolean("recordable"))
				.put("adult", t.optInt("adult", ch.optInt("adult") == 1 ? 3 : 0))
				.put("genres", genres(t))
				.put("parentalLevel", parental(ctx, "TV", t.optString("rating", ch.optString("rating", "TV-G")), ch.optBoolean("restricted")))
				.put("images", images("TV_SCHEDULE", programId, "BROWSE", "DETAILS", "S_DESC"))
				.put("protocol", "HLS");
		if (t.has("year")) json.put("releasedYear", t.getInt("year"));
		if (t.has("series")) {
			json.put("episodic", true)
					.put("seasonUri", ITEM + "season/SH" + t.getString("series") + "-" + t.optInt("season", 1))
					.put("seriesId", "SH" + t.getString("series"))
					.put("seasonNumber", t.optInt("season", 1))
					.put("episodeNumber", episode)
					.put("episodeTitle", t.getString("title") + " #" + episode);
		}
		if (t.has("price")) {
			json.put("price", t.getDouble("price"));
		}
		JSONObject resource = resource(server.base() + "/stream/" + (start <= now && now < end ? "live/" : "cutv/") + id + "/index.m3u8", id);
		if (catchup) {
			json.put("cuTvUrl", resource.getString("url"));
		}
		json.put("playbackResources", new JSONObject().put("resource", new JSONArray().put(resource)));
		Integer position = bookmarks(ctx).get("tv_schedule/" + id);
		if (position != null) json.put("bookmarkPosition", position);
		return json;
	}

	/** A live-TV series (the series of a series recording schedule), by id "SH...". */
	private JSONObject liveSeries(String id, Ctx ctx) throws JSONException {
		for (JSONObject ch : objs(server.data.getJSONArray("channels"))) {
			for (JSONObject t : objs(ch.getJSONArray("schedule"))) {
				if (id.equals("SH" + t.optString("series"))) {
					return base("SERIES", id, ITEM + "series/" + id, t.getString("title"), t.optString("description"))
							.put("seriesId", id)
							.put("genres", genres(t))
							.put("parentalLevel", parental(ctx, "TV", t.optString("rating", ch.optString("rating", "TV-G")), ch.optBoolean("restricted")))
							.put("images", images("SERIES", id, "BROWSE", "DETAILS"));
				}
			}
		}
		return null;
	}

	private static final Pattern PROGRAM_ID = Pattern.compile("EP(\\d+)-(\\d+)(?:-(\\d+))?");

	/** The airings of a programme (metadata id) from a day ago to two days ahead. */
	private List<JSONObject> airings(String programId, Ctx ctx) throws JSONException {
		List<JSONObject> result = new ArrayList<>();
		Matcher m = PROGRAM_ID.matcher(programId);
		JSONObject ch = m.matches() ? channelData(m.group(1)) : null;
		if (ch == null) return result;
		long now = System.currentTimeMillis();
		for (JSONObject p : programmes(ch, now - TimeUnit.DAYS.toMillis(1), now + TimeUnit.DAYS.toMillis(2), ctx)) {
			if (p.getString("programId").equals(programId)) result.add(p);
		}
		return result;
	}

	/** Airings grouped as the app reads them: sources.source[{type, content[]}]. */
	private static JSONObject sources(List<JSONObject> airings) throws JSONException {
		long now = System.currentTimeMillis();
		Map<String, JSONArray> byType = new LinkedHashMap<>();
		for (JSONObject p : airings) {
			String type = p.getLong("startDateTime") > now ? "FUTURE_LIVE_TV"
					: p.getLong("endDateTime") > now ? "LIVE_TV" : p.optBoolean("catchupTv") ? "CATCHUP_TV" : null;
			if (type != null) byType.computeIfAbsent(type, k -> new JSONArray()).put(p);
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<String, JSONArray> e : byType.entrySet()) list.put(new JSONObject().put("type", e.getKey()).put("content", e.getValue()));
		return new JSONObject().put("source", list);
	}

	/** The airing closest to now: running, else the next one, else the last one. */
	private static JSONObject mainAiring(List<JSONObject> airings) throws JSONException {
		long now = System.currentTimeMillis();
		for (JSONObject p : airings) {
			if (p.getLong("endDateTime") > now) return p;
		}
		return airings.get(airings.size() - 1);
	}

	/** A live programme's metadata: a MOVIE ("/item/movie/{id}") or an EPISODE, with its airings. */
	private JSONObject liveMetadata(String programId, Ctx ctx) throws JSONException {
		List<JSONObject> airings = airings(programId, ctx);
		if (airings.isEmpty()) return null;
		JSONObject main = mainAiring(airings);
		boolean episode = main.has("episodeNumber");
		JSONObject json = base(episode ? "EPISODE" : "MOVIE", programId, ITEM + (episode ? "episode/" : "movie/") + programId,
				episode ? main.getString("episodeTitle") : main.getString("title"), main.optString("description"))
				.put("channelId", main.getInt("channelId"))
				.put("startDateTime", main.getLong("startDateTime"))
				.put("duration", main.getLong("duration"))
				.put("hd", true)
				.put("genres", main.getJSONObject("genres"))
				.put("parentalLevel", main.getJSONObject("parentalLevel"))
				.put("adult", main.optInt("adult"))
				.put("images", main.getJSONObject("images"))
				.put("sources", sources(airings));
		if (main.has("releasedYear")) json.put("releasedYear", main.getInt("releasedYear"));
		if (episode) {
			json.put("number", main.getInt("episodeNumber")).put("episodeNumber", main.getInt("episodeNumber"))
					.put("seasonNumber", main.getInt("seasonNumber")).put("episodeTitle", main.getString("episodeTitle"))
					.put("seriesId", main.getString("seriesId"))
					.put("primarySource", new JSONObject().put("contentId", main.getString("contentId")).put("channelId", main.getInt("channelId"))
							.put("startDateTime", main.getLong("startDateTime")).put("duration", main.getLong("duration"))
							.put("playbackResources", main.getJSONObject("playbackResources")));
		}
		return json;
	}

	/** A live season "SH{series}-{season}": its episodes are the airings of the last day and the next. */
	private JSONObject liveSeason(String id, Ctx ctx) throws JSONException {
		int dash = id.lastIndexOf('-');
		if (!id.startsWith("SH") || dash < 0) return null;
		String series = id.substring(0, dash);
		long now = System.currentTimeMillis();
		List<JSONObject> episodes = new ArrayList<>();
		JSONObject first = null;
		for (JSONObject ch : objs(server.data.getJSONArray("channels"))) {
			for (JSONObject p : programmes(ch, now - TimeUnit.DAYS.toMillis(1), now + TimeUnit.DAYS.toMillis(1), ctx)) {
				if (!series.equals(p.optString("seriesId")) || !id.substring(dash + 1).equals(String.valueOf(p.optInt("seasonNumber")))) continue;
				if (first == null) first = p;
				episodes.add(liveMetadata(p.getString("programId"), ctx));
			}
		}
		if (first == null) return null;
		return base("SEASON", id, ITEM + "season/" + id, first.getString("title"), first.optString("description"))
				.put("number", first.getInt("seasonNumber"))
				.put("seriesId", series)
				.put("genres", first.getJSONObject("genres"))
				.put("parentalLevel", first.getJSONObject("parentalLevel"))
				.put("images", first.getJSONObject("images"))
				.put("episodes", new JSONObject().put("episode", new JSONArray(episodes)));
	}

	/** Programmes of catch-up channels that ended in the last day, newest first. */
	private List<JSONObject> popularCatchup(Ctx ctx) throws JSONException {
		long now = System.currentTimeMillis();
		List<JSONObject> result = new ArrayList<>();
		for (JSONObject ch : objs(server.data.getJSONArray("channels"))) {
			if (!ch.optBoolean("catchup") || ch.optInt("adult") == 1) continue;
			for (JSONObject p : programmes(ch, now - TimeUnit.DAYS.toMillis(1), now, ctx)) {
				if (p.getLong("endDateTime") <= now) result.add(p);
			}
		}
		result.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("startDateTime")).reversed());
		return result;
	}

	// =============================================================================================
	// VOD
	// =============================================================================================

	private List<JSONObject> vodItems(List<String> ids, Ctx ctx) throws JSONException {
		List<JSONObject> result = new ArrayList<>();
		for (String id : ids) {
			JSONObject item = vodItem(id, ctx);
			if (item != null && (item.optInt("adult") != 1 || ctx.showAdult)) result.add(item);
		}
		return result;
	}

	/** A movie, series or bundle of the VOD tree by its data id. */
	private JSONObject vodItem(String id, Ctx ctx) throws JSONException {
		JSONObject m = find(vod.getJSONArray("movies"), id);
		if (m != null) return movie(m, ctx);
		JSONObject s = find(vod.getJSONArray("series"), id);
		if (s != null) return series(s, ctx);
		JSONObject b = find(vod.getJSONArray("bundles"), id);
		return b != null ? bundle(b, ctx) : null;
	}

	private JSONObject category(JSONObject cat, Ctx ctx) throws JSONException {
		String id = cat.getString("id");
		boolean adult = true;
		for (String itemId : strs(cat.getJSONArray("items"))) {
			JSONObject m = find(vod.getJSONArray("movies"), itemId);
			adult &= m != null && m.optInt("adult") == 1;
		}
		return base("CATEGORY", id, ITEM + "category/" + id, cat.getString("title"), "")
				.put("children", LIST + "category/" + id)
				.put("adult", adult ? 1 : 0)
				.put("parentalLevel", parental(ctx, "MOVIE", adult ? "NC-17" : "G", false))
				.put("images", images("CATEGORY", id, "BROWSE", "DETAILS"));
	}

	private JSONObject movie(JSONObject m, Ctx ctx) throws JSONException {
		String id = m.getString("id");
		JSONObject json = base("ASSET", id, ITEM + "asset/" + id, m.getString("title"), m.optString("description"))
				.put("tvnAssetId", "TVN-" + id)
				.put("releasedYear", m.optInt("year"))
				.put("runtime", m.getInt("minutes") * 60)
				.put("hd", true)
				.put("closedCaptioning", true)
				.put("adult", m.optInt("adult"))
				.put("genres", genres(m))
				.put("credits", credits(m))
				.put("parentalLevel", parental(ctx, "MOVIE", m.optString("rating", "NR"), false))
				.put("images", images("ASSET", id, "BROWSE", "DETAILS", "S_DESC"));
		if (m.has("trailer")) json.put("trailerUri", ITEM + "trailer/" + m.getString("trailer"));
		// trick play is allowed unless the title's data says otherwise
		return playable(json, id, m.optDouble("price", 0), m.optInt("rentHours", 48), ctx).put("trickPlay", m.optBoolean("trickPlay", true));
	}

	private JSONObject series(JSONObject s, Ctx ctx) throws JSONException {
		String id = s.getString("id");
		return base("VOD_SERIES", id, ITEM + "vod_series/" + id, s.getString("title"), s.optString("description"))
				.put("children", LIST + "vod_series/" + id)
				.put("releasedYear", s.optInt("year"))
				.put("genres", genres(s))
				.put("credits", credits(s))
				.put("parentalLevel", parental(ctx, "TV", s.optString("rating", "TV-G"), false))
				.put("images", images("VOD_SERIES", id, "BROWSE", "DETAILS", "S_DESC"));
	}

	private JSONObject season(JSONObject s, JSONObject season, Ctx ctx) throws JSONException {
		String id = s.getString("id") + "-s" + season.getInt("number");
		return base("VOD_SEASON", id, ITEM + "vod_season/" + id, "Season " + season.getInt("number"), s.optString("description"))
				.put("children", LIST + "vod_season/" + id)
				.put("seasonNumber", season.getInt("number"))
				.put("seriesURI", ITEM + "vod_series/" + s.getString("id"))
				.put("seriesTitle", s.getString("title"))
				.put("parentalLevel", parental(ctx, "TV", s.optString("rating", "TV-G"), false))
				.put("images", images("VOD_SEASON", id, "BROWSE", "DETAILS"));
	}

	private JSONObject episode(JSONObject s, JSONObject season, int index, Ctx ctx) throws JSONException {
		JSONObject e = season.getJSONArray("episodes").getJSONObject(index);
		String seasonId = s.getString("id") + "-s" + season.getInt("number");
		String id = seasonId + "e" + (index + 1);
		JSONObject json = base("ASSET", id, ITEM + "asset/" + id, s.getString("title") + ": " + e.getString("title"), s.optString("description"))
				.put("tvnAssetId", "TVN-" + id)
				.put("releasedYear", s.optInt("year"))
				.put("runtime", e.getInt("minutes") * 60)
				.put("hd", true)
				.put("closedCaptioning", true)
				.put("seriesURI", ITEM + "vod_series/" + s.getString("id"))
				.put("seasonURI", ITEM + "vod_season/" + seasonId)
				.put("seriesTitle", s.getString("title"))
				.put("seasonNumber", season.getInt("number"))
				.put("episodeNumber", index + 1)
				.put("episodeTitle", e.getString("title"))
				.put("genres", genres(s))
				.put("credits", credits(s))
				.put("parentalLevel", parental(ctx, "TV", s.optString("rating", "TV-G"), false))
				.put("images", images("ASSET", id, "BROWSE", "DETAILS", "S_DESC"));
		return playable(json, id, 0, 0, ctx);
	}

	private JSONObject bundle(JSONObject b, Ctx ctx) throws JSONException {
		String id = b.getString("id");
		JSONObject json = base("BUNDLE", id, ITEM + "bundle/" + id, b.getString("title"), b.optString("description"))
				.put("children", LIST + "bundle/" + id)
				.put("vods", String.join(",", strs(b.getJSONArray("items"))))
				.put("parentalLevel", parental(ctx, "MOVIE", "PG-13", false))
				.put("images", images("BUNDLE", id, "BROWSE", "DETAILS"));
		return purchasable(json, id, b.optDouble("price", 0), 48, ctx);
	}

	private JSONObject trailer(JSONObject t) throws JSONException {
		String id = t.getString("id");
		JSONObject resource = resource(server.base() + "/stream/trailer/" + id + "/index.m3u8", "tr-" + id);
		return base("TRAILER", id, ITEM + "trailer/" + id, t.getString("title"), "")
				.put("runtime", t.optInt("seconds", 120))
				.put("trickPlay", true)
				.put("protocol", "HLS")
				.put("images", images("TRAILER", id, "BROWSE", "DETAILS"))
				.put("playbackResources", new JSONObject().put("resource", new JSONArray().put(resource)));
	}

	/** Adds price, rental, bookmark and (when free or rented) the playback resources. */
	private JSONObject playable(JSONObject json, String id, double price, int rentHours, Ctx ctx) throws JSONException {
		purchasable(json, id, price, rentHours, ctx);
		json.put("trickPlay", true).put("endCreditsDuration", 60).put("protocol", "HLS");
		Integer position = bookmarks(ctx).get("vod/" + id);
		boolean isWatched = ctx.session != null && watched(ctx.session.accountId).contains("vod/" + id);
		json.put("bookmarkPosition", position != null ? position : 0).put("isWatched", isWatched);
		json.getJSONObject("resource").put("bookmarkPosition", position != null ? position : 0);
		// not bought yet: the resource comes without its address, which the app reads as "not purchased"
		boolean bought = price <= 0 || json.getJSONObject("resource").has("rentId");
		json.put("playbackResources", new JSONObject().put("resource", new JSONArray()
				.put(resource(bought ? server.base() + "/stream/vod/" + id + "/index.m3u8" : "", "vod-" + id))));
		return json;
	}

	private JSONObject purchasable(JSONObject json, String id, double price, int rentHours, Ctx ctx) throws JSONException {
		json.put("price", price).put("rentTime", rentHours);
		JSONObject resource = new JSONObject();
		JSONObject rental = ctx.session == null ? null : rentals(ctx.session.accountId).get(id);
		if (rental != null && rental.getLong("dueDate") > System.currentTimeMillis()) {
			resource.put("rentId", rental.getString("rentId")).put("dueDate", rental.getLong("dueDate"));
			json.put("rentId", rental.getString("rentId")).put("purchaseProofToken", "proof-" + rental.getString("rentId"));
		} else if (price <= 0) {
			// a free title is every account's own: entitled with no due date, as the app reads it (nothing to rent)
			resource.put("rentId", "free-" + id);
			json.put("rentId", "free-" + id);
		}
		return json.put("resource", resource);
	}

	private JSONObject[] seasonData(String seasonId) throws JSONException {
		int at = seasonId.lastIndexOf("-s");
		if (at < 0) return null;
		JSONObject s = find(vod.getJSONArray("series"), seasonId.substring(0, at));
		if (s == null) return null;
		for (JSONObject season : objs(s.getJSONArray("seasons"))) {
			if (seasonId.substring(at + 2).equals(String.valueOf(season.getInt("number")))) return new JSONObject[]{s, season};
		}
		return null;
	}

	/** 1-based: the season holding the last episode with a bookmark, else the first. */
	private int suggestedSeason(String seriesId, BackendServer.Session session) throws JSONException {
		JSONObject s = find(vod.getJSONArray("series"), seriesId);
		if (s == null || session == null) return 1;
		Map<String, Integer> marks = bookmarks(session.accountId);
		JSONArray seasons = s.getJSONArray("seasons");
		for (int i = seasons.length() - 1; i >= 0; i--) {
			String prefix = "vod/" + seriesId + "-s" + seasons.getJSONObject(i).getInt("number") + "e";
			for (String key : marks.keySet()) {
				if (key.startsWith(prefix)) return i + 1;
			}
		}
		return 1;
	}

	/** 1-based: the first episode not watched yet. */
	private int suggestedEpisode(String seasonId, BackendServer.Session session) throws JSONException {
		JSONObject[] ss = seasonData(seasonId);
		if (ss == null || session == null) return 1;
		int count = ss[1].getJSONArray("episodes").length();
		for (int i = 0; i < count; i++) {
			if (!watched(session.accountId).contains("vod/" + seasonId + "e" + (i + 1))) return i + 1;
		}
		return 1;
	}

	/** Every asset (movies and episodes) of the VOD tree. */
	private List<JSONObject> allAssets(Ctx ctx) throws JSONException {
		List<JSONObject> result = new ArrayList<>();
		for (JSONObject m : objs(vod.getJSONArray("movies"))) result.add(movie(m, ctx));
		for (JSONObject s : objs(vod.getJSONArray("series"))) {
			for (JSONObject season : objs(s.getJSONArray("seasons"))) {
				for (int i = 0; i < season.getJSONArray("episodes").length(); i++) result.add(episode(s, season, i, ctx));
			}
		}
		return result;
	}

	/** Movies and series, as lists grouped by series show them. */
	private List<JSONObject> titles(Ctx ctx) throws JSONException {
		List<JSONObject> result = new ArrayList<>();
		for (JSONObject m : objs(vod.getJSONArray("movies"))) result.add(movie(m, ctx));
		for (JSONObject s : objs(vod.getJSONArray("series"))) result.add(series(s, ctx));
		return result;
	}

	private List<JSONObject> continueWatching(Ctx ctx) throws JSONException {
		if (ctx.session == null) return new ArrayList<>();
		List<String> keys = new ArrayList<>(bookmarks(ctx.session.accountId).keySet());
		Collections.reverse(keys);
		List<JSONObject> result = new ArrayList<>();
		for (String key : keys) {
			if (!key.startsWith("vod/") || watched(ctx.session.accountId).contains(key) || bookmarks(ctx.session.accountId).get(key) <= 0) continue;
			JSONObject item = item(ITEM + "asset/" + key.substring(4), ctx);
			if (item != null && (item.optInt("adult") != 1 || ctx.showAdult)) result.add(item);
		}
		return result;
	}

	/** Titles sharing a genre with what the account watched or bookmarked come first. */
	private List<JSONObject> recommendations(Ctx ctx) throws JSONException {
		Set<String> liked = new LinkedHashSet<>();
		if (ctx.session != null) {
			Set<String> seen = new LinkedHashSet<>(bookmarks(ctx.session.accountId).keySet());
			seen.addAll(watched(ctx.session.accountId));
			for (String key : seen) {
				JSONObject item = key.startsWith("vod/") ? item(ITEM + "asset/" + key.substring(4), ctx) : null;
				if (item != null) liked.addAll(genreNames(item));
			}
		}
		List<JSONObject> result = new ArrayList<>();
		for (JSONObject t : titles(ctx)) {
			if (t.optInt("adult") != 1) result.add(t);
		}
		result.sort(Comparator.comparingInt((JSONObject t) -> {
			for (String g : genreNames(t)) if (liked.contains(g)) return 0;
			return 1;
		}));
		return result;
	}

	// =============================================================================================
	// Search, filters, similar titles, binge
	// =============================================================================================

	/** Matches every word of the search text against titles, descriptions, genres and people. */
	private List<JSONObject> search(String root, Request r, Ctx ctx) throws JSONException {
		String text = r.param("searchText") == null ? "" : r.param("searchText").toLowerCase(Locale.ROOT).trim();
		String fields = r.param("fields");
		List<JSONObject> candidates = new ArrayList<>();
		if (root.equals("tv_schedule")) {
			long now = System.currentTimeMillis();
			long from = "0".equals(r.param("ctvDateFrom"))
					? now - TimeUnit.DAYS.toMillis(server.data.getJSONObject("serverData").optInt("reverseEpg", 7))
					: r.longParam("dateFrom", now);
			long to = now + TimeUnit.DAYS.toMillis(2);
			Map<String, JSONObject> byTitle = new LinkedHashMap<>();
			for (JSONObject ch : objs(server.data.getJSONArray("channels"))) {
				// searchPPV (the search of the PPV-enabled live root) includes the PPV channels
				boolean withPpv = r.path.contains("searchPPV");
				if ("EAS".equals(ch.getString("type")) || !withPpv && "PPV".equals(ch.getString("type"))) continue;
				if (ch.optInt("adult") == 1 && !ctx.showAdult) continue;
				for (JSONObject p : programmes(ch, from, to, ctx)) {
					// one hit per programme title and channel: the one closest to now
					String key = ch.getString("id") + "/" + p.getString("title");
					JSONObject best = byTitle.get(key);
					boolean current = p.getLong("endDateTime") > now;
					if (best == null || (current && best.getLong("endDateTime") <= now)) byTitle.put(key, p);
				}
			}
			candidates.addAll(byTitle.values());
		} else {
			candidates.addAll(r.param("groupBy") != null ? titles(ctx) : allAssets(ctx));
			if (r.param("groupBy") != null) {
				for (JSONObject b : objs(vod.getJSONArray("bundles"))) candidates.add(bundle(b, ctx));
			}
		}
		List<JSONObject> result = new ArrayList<>();
		if (text.isEmpty()) return result;
		for (JSONObject item : candidates) {
			if (item.optInt("adult") == 1 && !ctx.showAdult) continue;
			StringBuilder hay = new StringBuilder();
			if (fields == null || fields.contains("title")) hay.append(item.optString("title")).append(' ').append(item.optString("episodeTitle")).append(' ');
			if (fields == null || fields.contains("description")) hay.append(item.optString("description")).append(' ');
			if (fields == null || fields.contains("genre")) hay.append(String.join(" ", genreNames(item))).append(' ');
			if (fields == null || fields.contains("credit") || fields.contains("cast") || fields.contains("actor")) {
				hay.append(String.join(" ", people(item))).append(' ');
			}
			String h = hay.toString().toLowerCase(Locale.ROOT);
			// a quoted text (a genre or a name from the details) is one phrase, else every word counts
			boolean quoted = text.length() > 1 && text.startsWith("\"") && text.endsWith("\"");
			boolean all = true;
			for (String word : quoted ? new String[] {text.substring(1, text.length() - 1)} : text.split("\\s+")) all &= h.contains(word);
			if (all) result.add(item);
		}
		return result;
	}

	private Reply vodFilter(Request r, Ctx ctx) throws JSONException {
		Set<String> chosen = new LinkedHashSet<>();
		if (r.param("filters") != null) {
			for (String f : r.param("filters").split(",")) if (!f.trim().isEmpty()) chosen.add(f.trim());
		}
		List<JSONObject> titles = titles(ctx);
		boolean adultChosen = chosen.contains("1101");
		List<JSONObject> matching = new ArrayList<>();
		for (JSONObject t : titles) {
			if (matchesAll(t, chosen) && (t.optInt("adult") != 1 || adultChosen && ctx.showAdult)) matching.add(t);
		}
		JSONArray active = new JSONArray();
		JSONArray groups = new JSONArray();
		for (JSONObject group : objs(vod.getJSONArray("filters"))) {
			JSONArray items = new JSONArray();
			for (JSONObject f : objs(group.getJSONArray("vodFilters"))) {
				String id = f.getString("id");
				int count = 0;
				for (JSONObject t : matching) {
					if (matches(t, f) && (t.optInt("adult") != 1 || ctx.showAdult)) count++;
				}
				if ("1101".equals(id) && !adultChosen) {
					for (JSONObject t : titles) if (t.optInt("adult") == 1 && matchesAll(t, chosen)) count++;
				}
				JSONObject item = new JSONObject().put("id", id).put("name", f.getString("name")).put("matchingVods", count)
						.put("show", !"1101".equals(id) || ctx.showAdult || !ctx.restricted);
				items.put(item);
				if (chosen.contains(id)) active.put(item);
			}
			groups.put(new JSONObject().put("id", group.getLong("id")).put("name", group.getString("name")).put("vodFilters", items));
		}
		return Reply.json(new JSONObject().put("result", new JSONObject()
				.put("matchingVods", matching.size())
				.put("activeVodFilters", active)
				.put("availableVodFilters", groups)
				.put("filteredVods", new JSONArray(page(matching, r)))));
	}

	private boolean matchesAll(JSONObject title, Set<String> chosen) throws JSONException {
		for (String id : chosen) {
			JSONObject f = filter(id);
			if (f != null && !matches(title, f)) return false;
		}
		return true;
	}

	private JSONObject filter(String id) throws JSONException {
		for (JSONObject group : objs(vod.getJSONArray("filters"))) {
			JSONObject f = find(group.getJSONArray("vodFilters"), id);
			if (f != null) return f;
		}
		return null;
	}

	private static boolean matches(JSONObject title, JSONObject filter) {
		if (filter.has("genre")) return genreNames(title).contains(filter.optString("genre"));
		if (filter.has("fromYear")) {
			int year = title.optInt("releasedYear");
			return year >= filter.optInt("fromYear") && year <= filter.optInt("toYear");
		}
		if (filter.has("adult")) return title.optInt("adult") == filter.optInt("adult");
		return false;
	}

	private List<JSONObject> similars(Request r, Ctx ctx) throws JSONException {
		String id = r.param("contentID");
		if (id == null) id = r.param("contentId");
		JSONObject source = id == null ? null : vodItem(id, ctx);
		if (source == null && id != null) source = item(ITEM + "asset/" + id, ctx);
		if (source == null) return new ArrayList<>();
		List<JSONObject> result = new ArrayList<>();
		JSONObject data = find(vod.getJSONArray("movies"), id);
		if (data != null && data.has("similar")) result.addAll(vodItems(strs(data.getJSONArray("similar")), ctx));
		Set<String> genres = new LinkedHashSet<>(genreNames(source));
		for (JSONObject t : titles(ctx)) {
			if (t.getString("contentId").equals(id) || t.optInt("adult") == 1 || contains(result, t)) continue;
			for (String g : genreNames(t)) {
				if (genres.contains(g)) {
					result.add(t);
					break;
				}
			}
		}
		return result;
	}

	/** The episode after the given one, across seasons; 404 after the last. */
	private Reply bingeNext(Request r, Ctx ctx) throws JSONException {
		String id = String.valueOf(r.param("contentId"));
		Matcher m = EPISODE_ID.matcher(id);
		if (!m.matches()) return notFound(r);
		JSONObject s = find(vod.getJSONArray("series"), m.group(1));
		if (s == null) return notFound(r);
		List<String> order = new ArrayList<>();
		for (JSONObject season : objs(s.getJSONArray("seasons"))) {
			for (int i = 1; i <= season.getJSONArray("episodes").length(); i++) order.add(s.getString("id") + "-s" + season.getInt("number") + "e" + i);
		}
		int at = order.indexOf(id);
		if (at < 0 || at + 1 >= order.size()) return notFound(r);
		JSONObject next = item(ITEM + "asset/" + order.get(at + 1), ctx);
		boolean nextSeason = !order.get(at + 1).startsWith(m.group(1) + "-s" + m.group(2) + "e");
		return Reply.json(new JSONObject().put("contents", new JSONObject()
				.put("consecutive", new JSONObject().put("isConsecutive", !nextSeason).put("isPreviousMissed", false))
				.put("content", new JSONArray().put(next))));
	}

	// =============================================================================================
	// Bookmarks and play tracking
	// =============================================================================================

	Map<String, Integer> bookmarks(String accountId) {
		return bookmarks.computeIfAbsent(accountId, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
	}

	private Map<String, Integer> bookmarks(Ctx ctx) {
		return ctx.session == null ? new HashMap<>() : bookmarks(ctx.session.accountId);
	}

	private Set<String> watched(String accountId) {
		return watched.computeIfAbsent(accountId, k -> ConcurrentHashMap.newKeySet());
	}

	/** POST {id}/{position}?type=&isWatched= sets; GET {id}?type= reads. */
	private Reply bookmark(Request r, String rest) throws JSONException {
		String[] parts = rest.split("/");
		String type = r.param("type") == null ? "vod" : r.param("type");
		String key = type + "/" + parts[0];
		String account = r.session.accountId;
		if ("GET".equals(r.method)) {
			Integer position = bookmarks(account).get(key);
			if (position == null) return notFound(r);
			return Reply.json(new JSONObject().put("bookmark", new JSONObject().put("contentId", parts[0]).put("position", position)));
		}
		if (parts.length < 2) return BackendServer.error(400, "0001-400", "BadRequest", "No position");
		int position = (int) Double.parseDouble(parts[1]);
		Map<String, Integer> marks = bookmarks(account);
		marks.remove(key); // newest last
		marks.put(key, position);
		if (r.query.containsKey("isWatched")) {
			if (r.boolParam("isWatched")) watched(account).add(key);
			else watched(account).remove(key);
		}
		return Reply.json(new JSONObject().put("status", "OK"));
	}

	private Reply bookmarkList(Request r) throws JSONException {
		JSONArray in = r.json().optJSONArray("contents");
		JSONArray out = new JSONArray();
		Map<String, Integer> marks = bookmarks(r.session.accountId);
		for (JSONObject c : objs(in)) {
			String type = c.optString("contentType").toLowerCase(Locale.ROOT);
			Integer position = marks.get(("asset".equals(type) ? "vod" : type) + "/" + c.optString("contentId"));
			out.put(new JSONObject().put("contentId", c.optString("contentId")).put("contentType", c.optString("contentType"))
					.put("bookmarkPosition", position != null ? position : 0));
		}
		return Reply.json(new JSONObject().put("contents", out));
	}

	List<JSONObject> trackingReports() {
		return Collections.unmodifiableList(trackingReports);
	}

	/**
	 * Play tracking: a device that reports playing counts against its customer's stream limit for
	 * two report intervals. Over the limit, the answer names the devices that play.
	 */
	private Reply tracking(Request r) throws JSONException {
		JSONObject report = r.json().getJSONObject("DeviceRecordRequestData");
		String status = report.optString("playbackStatus");
		boolean streaming = status.startsWith("stream") || status.equals("play");
		BackendServer.Session s = r.session;
		long now = System.currentTimeMillis();
		trackingReports.add(new JSONObject(report.toString()).put("customerId", s.customerId).put("accountId", s.accountId));
		long window = 2000L * Math.max(1, server.data.getJSONObject("serverData").optInt("playReportTimeInterval", 30));
		List<JSONObject> others = new ArrayList<>();
		for (Map.Entry<String, JSONObject> e : playing.entrySet()) {
			JSONObject other = e.getValue();
			if (!e.getKey().equals(s.deviceId) && other.getString("customerId").equals(s.customerId) && now - other.getLong("at") < window) {
				others.add(new JSONObject().put("id", e.getKey()).put("name", other.optString("name")));
			}
		}
		int max = server.customer(s.customerId).optInt("maxStreams", 2);
		if (!streaming) {
			playing.remove(s.deviceId);
			return Reply.json(new JSONObject().put("playbackSession", new JSONObject().put("allowed", true).put("maxStreams", max)));
		}
		if (others.size() >= max) {
			return Reply.json(new JSONObject().put("playbackSession", new JSONObject().put("allowed", false).put("maxStreams", max)
					.put("deviceList", new JSONObject().put("device", new JSONArray(others)))));
		}
		BackendServer.Device device = server.device(s.deviceId);
		playing.put(s.deviceId, new JSONObject().put("customerId", s.customerId).put("at", now).put("name", device != null ? device.name : s.deviceId));
		return Reply.json(new JSONObject().put("playbackSession", new JSONObject().put("allowed", true).put("maxStreams", max)));
	}

	// =============================================================================================
	// Purchases (billing side: unpaid unless the test marked the account as paying)
	// =============================================================================================

	private Map<String, JSONObject> rentals(String accountId) {
		return rentals.computeIfAbsent(accountId, k -> new ConcurrentHashMap<>());
	}

	private static Reply unpaid() {
		return error(402, "0001-402", "PaymentRequired", "The payment was declined");
	}

	private Reply purchase(Request r) throws JSONException {
		JSONObject p = r.json().getJSONObject("purchase");
		String uri = p.getString("content");
		JSONObject item = item(uri, r.session);
		if (item == null) return notFound(r);
		if (!server.isPaying(r.session.accountId)) return unpaid();
		String rentId = "R" + ids.incrementAndGet();
		long due = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(item.optInt("rentTime", 48));
		JSONObject rental = new JSONObject().put("rentId", rentId).put("dueDate", due).put("content", uri);
		rentals(r.session.accountId).put(item.getString("contentId"), rental);
		if ("BUNDLE".equals(item.optString("contentType"))) {
			for (String id : item.getString("vods").split(",")) rentals(r.session.accountId).put(id, rental);
		}
		return Reply.json(new JSONObject().put("purchase", new JSONObject(rental.toString()).put("price", p.opt("price")).put("share", p.opt("share"))));
	}

	private static String xml(String body, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(body);
		return m.find() ? m.group(1) : "";
	}

	private Reply purchasePpv(Request r, String programmeId) throws JSONException {
		JSONObject programme = programme(programmeId, r.session);
		if (programme == null) return notFound(r);
		List<JSONObject> bought = ppv.computeIfAbsent(r.session.customerId, k -> new CopyOnWriteArrayList<>());
		for (JSONObject b : bought) {
			if (b.getString("programmeId").equals(programmeId)) {
				return error(409, "0001-1304", "LimitExceeded", "Already bought");
			}
		}
		if (!server.isPaying(r.session.accountId)) return unpaid();
		String air = xml(r.body, "airDatetime");
		JSONObject purchase = new JSONObject()
				.put("rentId", ids.incrementAndGet())
				.put("txnId", ids.incrementAndGet())
				.put("programmeId", programmeId)
				.put("channelId", programme.getInt("channelId"))
				.put("airDatetime", air.isEmpty() ? programme.getLong("startDateTime") : Long.parseLong(air))
				.put("duration", programme.getLong("duration"))
				.put("content", xml(r.body, "content").isEmpty() ? ITEM + "ppv_event/" + programmeId : xml(r.body, "content"))
				.put("share", Boolean.parseBoolean(xml(r.body, "share")));
		bought.add(purchase);
		return Reply.json(new JSONObject().put("purchaseResult", new JSONObject()
				.put("airDatetime", purchase.getLong("airDatetime")).put("rentId", purchase.getLong("rentId"))
				.put("content", purchase.getString("content")).put("share", purchase.getBoolean("share"))));
	}

	private Reply cancelPpv(Request r) throws JSONException {
		String rentId = xml(r.body, "rentId");
		String programmeId = xml(r.body, "programId");
		List<JSONObject> bought = ppv.computeIfAbsent(r.session.customerId, k -> new CopyOnWriteArrayList<>());
		for (JSONObject b : bought) {
			if (String.valueOf(b.getLong("rentId")).equals(rentId) || b.getString("programmeId").equals(programmeId)) {
				bought.remove(b);
				return Reply.json(new JSONObject().put("status", "CANCELLED").put("rentId", b.getLong("rentId")));
			}
		}
		return Reply.text(404, "no such purchase");
	}

	/** ASQ text queries: GetBoughtPPV (per account's customer) and GetChannelRecords. */
	Reply asq(Request r) throws JSONException {
		String action = String.valueOf(r.param("action"));
		List<String> rows = new ArrayList<>();
		if (action.equals("GetBoughtPPV")) {
			String customerId = server.customerOfAccount(String.valueOf(r.param("AccountID")));
			for (JSONObject b : ppv.getOrDefault(customerId == null ? "" : customerId, new ArrayList<>())) {
				rows.add(b.getLong("rentId") + "|" + b.getInt("channelId") + "|" + b.getLong("airDatetime") + "|" + b.getLong("duration")
						+ "|" + b.getLong("rentId") + "|" + b.getLong("txnId") + "|N|" + b.getString("content") + "|" + b.getBoolean("share"));
			}
		} else if (action.equals("GetChannelRecords")) {
			for (JSONObject ch : objs(server.data.getJSONArray("channels"))) {
				String[] cols = new String[25];
				java.util.Arrays.fill(cols, "-");
				cols[1] = ch.getString("type");
				cols[5] = "2";
				cols[6] = "5";
				cols[7] = "FREE";
				cols[24] = ch.getString("id");
				// the app drops the row's first field (the key) and reads the rest from index 0
				rows.add(ch.getString("id") + "|" + String.join("|", cols));
			}
		} else {
			return Reply.text(404, "<title>" + action + "</title>\nversion=1\nstatus=fail\n");
		}
		StringBuilder text = new StringBuilder()
				.append("<title>").append(action).append("</title>\n")
				.append("version=1.0\nstatus=pass\nresults=").append(rows.size()).append("\ncolumns=9\nrows=").append(rows.size())
				.append("\nsize=1024\n#\n");
		for (String row : rows) text.append(row).append('\n');
		return Reply.text(200, text.toString());
	}

	// =============================================================================================
	// Configuration cache: stripes, navigation, external apps
	// =============================================================================================

	Reply configuration(Request r, String p) throws JSONException {
		Matcher m = Pattern.compile("/api/config/(stripes|extapps)/cfg-([^/]+)(/.*)?").matcher(p);
		if (!m.matches() || server.customer(m.group(2)) == null) return notFound(r);
		JSONObject config = server.data.getJSONObject("config");
		if (m.group(1).equals("extapps")) {
			JSONArray apps = new JSONArray();
			for (JSONObject app : objs(server.data.getJSONArray("apps"))) {
				JSONObject copy = new JSONObject(app.toString());
				JSONObject image = copy.optJSONObject("appImage");
				if (image != null && image.optString("url").startsWith("/")) image.put("url", server.base() + image.getString("url"));
				apps.put(copy);
			}
			return Reply.json(new JSONObject().put("apps", apps));
		}
		if ("/page_item/0".equals(m.group(3))) {
			return Reply.json(new JSONObject().put("content", new JSONObject().put("pages", config.getJSONArray("pages"))));
		}
		if ("/nav_panel_all/0".equals(m.group(3))) {
			JSONArray items = new JSONArray();
			for (JSONObject item : objs(config.getJSONArray("navItems"))) items.put(new JSONObject().put("item", item));
			return Reply.json(new JSONObject().put("content", new JSONObject().put("navPanel", new JSONObject().put("navItems", items))));
		}
		return notFound(r);
	}

	// =============================================================================================
	// Building blocks
	// =============================================================================================

	private static JSONObject base(String type, String id, String uri, String title, String description) throws JSONException {
		return new JSONObject().put("contentType", type).put("contentId", id).put("uri", uri).put("title", title)
				.put("description", description)
				.put("reducedDescription", description.length() > 60 ? description.substring(0, 57) + "..." : description);
	}

	private JSONObject images(String type, String id, String... usages) throws JSONException {
		JSONArray list = new JSONArray();
		for (String usage : usages.length == 0 ? new String[]{"BROWSE", "DETAILS"} : usages) {
			list.put(new JSONObject().put("URLprefix", server.base() + "/image/" + type.toLowerCase(Locale.ROOT) + "/" + id)
					.put("URLsuffix", usage.toLowerCase(Locale.ROOT)).put("usage", usage).put("imageSource", "DIRECT").put("format", "png"));
		}
		return new JSONObject().put("image", list);
	}

	private JSONObject resource(String url, String resourceId) throws JSONException {
		return new JSONObject().put("url", url).put("contentUrl", url).put("protocol", "HLS").put("encrypted", false)
				.put("encryption", "None").put("resourceId", resourceId).put("playbackResourceId", resourceId)
				.put("padIn", 0).put("padOut", 0);
	}

	private static JSONObject genres(JSONObject data) throws JSONException {
		JSONArray list = new JSONArray();
		for (String g : strs(data.optJSONArray("genres"))) list.put(new JSONObject().put("name", g));
		return new JSONObject().put("genre", list);
	}

	private static List<String> genreNames(JSONObject item) {
		List<String> names = new ArrayList<>();
		JSONObject genres = item.optJSONObject("genres");
		JSONArray list = genres != null ? genres.optJSONArray("genre") : null;
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject g = list.optJSONObject(i);
			if (g != null) names.add(g.optString("name"));
		}
		return names;
	}

	private static JSONObject credits(JSONObject data) throws JSONException {
		return new JSONObject()
				.put("actors", new JSONObject().put("actor", persons(data.optJSONArray("actors"))))
				.put("directors", new JSONObject().put("director", persons(data.optJSONArray("directors"))));
	}

	private static JSONArray persons(JSONArray names) throws JSONException {
		JSONArray list = new JSONArray();
		for (String name : strs(names)) {
			int space = name.indexOf(' ');
			list.put(new JSONObject().put("name", name).put("firstName", space < 0 ? name : name.substring(0, space))
					.put("lastName", space < 0 ? "" : name.substring(space + 1)));
		}
		return list;
	}

	private static List<String> people(JSONObject item) {
		List<String> names = new ArrayList<>();
		JSONObject credits = item.optJSONObject("credits");
		if (credits == null) return names;
		for (String group : new String[]{"actors/actor", "directors/director"}) {
			String[] path = group.split("/");
			JSONObject g = credits.optJSONObject(path[0]);
			JSONArray list = g != null ? g.optJSONArray(path[1]) : null;
			for (int i = 0; list != null && i < list.length(); i++) names.add(list.optJSONObject(i).optString("name"));
		}
		return names;
	}

	/**
	 * The rating block. With the lock on (restricted=true), an item is marked restricted when the
	 * data says so or its rating is above the account's limit for that rating type.
	 */
	private JSONObject parental(Ctx ctx, String type, String rating, boolean restrictedInData) throws JSONException {
		int ratingId = 0;
		for (JSONObject r : objs(server.data.getJSONArray("ratings"))) {
			if (r.getString("type").equals(type) && r.getString("rating").equals(rating)) ratingId = r.getInt("id");
		}
		boolean restricted = false;
		if (ctx.restricted) {
			restricted = restrictedInData;
			JSONObject account = ctx.session == null ? null : server.findAccount(ctx.session.accountId);
			JSONObject limits = account == null ? null : account.optJSONObject("parentalData");
			if (limits != null) {
				int limit = limits.optInt("MOVIE".equals(type) ? "movieRatingId" : "tvRatingId", Integer.MAX_VALUE);
				restricted |= ratingId > limit;
			}
		}
		JSONObject json = new JSONObject().put("ratingType", type).put("ratingId", ratingId).put("rating", rating).put("restricted", restricted);
		json.put("MOVIE".equals(type) ? "movieRatingId" : "tvRatingId", ratingId);
		return json;
	}

	static JSONObject find(JSONArray array, String id) throws JSONException {
		for (JSONObject o : objs(array)) {
			if (o.optString("id").equals(id)) return o;
		}
		return null;
	}

	private static boolean contains(List<JSONObject> list, JSONObject item) {
		for (JSONObject o : list) {
			if (o.optString("contentId").equals(item.optString("contentId"))) return true;
		}
		return false;
	}
}
