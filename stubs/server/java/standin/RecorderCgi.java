// A plain stand-in on this machine for the video management server's media gateway / recorder CGI
// (GET /cgihandle.aspx?msubmenu=...), not the real gateway: it commands no camera. It checks Basic
// or Digest auth, records the camera commands it is sent, and answers profiles, presets, the
// recording calendar, overlap tracks, the timeline and playback info from the data file.
package standin;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import standin.StandInServer.CameraCommand;
import standin.StandInServer.Reply;

final class RecorderCgi {
	/** ResCode the recorder answers when a channel needs its extra passwords. */
	static final int NEED_PASSWORDS = 994;
	private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");

	private final StandInData data;
	private final List<CameraCommand> commands;
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();

	RecorderCgi(StandInData data, List<CameraCommand> commands) {
		this.data = data;
		this.commands = commands;
	}

	Reply handle(String method, String query, Map<String, String> headers) {
		if (!authorized(method, query, headers.get("authorization"))) {
			String nonce = StandInCrypto.nonce();
			nonces.add(nonce);
			return new Reply(401, ManagementApi.error("HTTP-401", "authentication required"),
					Map.of("WWW-Authenticate", "Digest realm=\"" + realm() + "\", nonce=\"" + nonce
							+ "\", qop=\"auth\", algorithm=MD5, opaque=\"" + StandInCrypto.md5(realm()) + "\""));
		}
		if (!method.equals("GET")) {
			return Reply.json(405, ManagementApi.error("HTTP-405", method + " /cgihandle.aspx"));
		}
		Map<String, String> q = StandInServer.queryOf(query);
		String command = q.getOrDefault("msubmenu", "");
		switch (command) {
			case "alive":
				return result(0, null);
			case "profile":
				return profiles(q.get("componentuuid"));
			case "presetlist":
				return presets(q.get("uuid"));
			case "preset":
				return cameraCommand(q, "preset");
			case "pantilt":
				return cameraCommand(q, "move");
			case "zoom":
				return cameraCommand(q, "zoom");
			case "focus":
				return cameraCommand(q, "focus");
			case "calendar":
				return calendar(q);
			case "overlapcount":
				return overlap(q);
			case "timeline":
				return timeline(q);
			case "playbackInfo":
				return playbackInfo(q.get("uuid"));
			default:
				return Reply.json(400, ManagementApi.error("HTTP-400", "unknown msubmenu " + command));
		}
	}

	// ---- Basic / Digest ----

	private String realm() {
		return data.text("recorderRealm", "Media Gateway");
	}

	/** The password of a user of the data file (users, then federation sites), or null. */
	private String passwordOf(String user) {
		JsonObject u = data.find("users", "id", user);
		if (u == null) {
			u = data.find("federationSites", "userName", user);
		}
		return StandInData.str(u, "password");
	}

	/**
	 * Basic is taken only when "recorderAuth" is "basic"; Digest (RFC 2617, MD5, qop auth, as challenged) always,
	 * its uri the request's own (path and query).
	 */
	private boolean authorized(String method, String query, String auth) {
		if (auth == null) {
			return false;
		}
		if (auth.startsWith("Basic ")) {
			if (!data.text("recorderAuth", "digest").equals("basic")) {
				return false;
			}
			String plain;
			try {
				plain = new String(Base64.getDecoder().decode(auth.substring(6).trim()));
			} catch (IllegalArgumentException e) {
				return false;
			}
			int colon = plain.indexOf(':');
			return colon > 0 && plain.substring(colon + 1).equals(passwordOf(plain.substring(0, colon)));
		}
		if (!auth.startsWith("Digest ")) {
			return false;
		}
		Map<String, String> p = new HashMap<>();
		Matcher m = DIGEST_PARAM.matcher(auth.substring(7));
		while (m.find()) {
			p.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
		}
		String password = passwordOf(p.get("username"));
		String uri = p.getOrDefault("uri", "");
		if (password == null || !nonces.contains(p.get("nonce")) || !realm().equals(p.get("realm"))
				|| !uri.equals(query == null ? "/cgihandle.aspx" : "/cgihandle.aspx?" + query)) {
			return false;
		}
		String ha1 = StandInCrypto.md5(p.get("username") + ":" + realm() + ":" + password);
		String ha2 = StandInCrypto.md5(method + ":" + uri);
		String expected = StandInCrypto.md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":"
				+ p.get("qop") + ":" + ha2);
		return "auth".equals(p.get("qop")) && expected.equals(p.get("response"));
	}

	// ---- answers ----

	/** {ResCode, DataCount, Data} (Data left out when null). */
	private static Reply result(int resCode, JsonArray items) {
		JsonObject out = new JsonObject();
		out.addProperty("ResCode", resCode);
		if (items != null) {
			out.addProperty("DataCount", items.size());
			out.add("Data", items);
		}
		return Reply.json(200, out.toString());
	}

	/** The cameras a component uuid stands for: the component's channels, or the camera itself. */
	private List<String> cameras(String uuid) {
		if (uuid != null && data.channel(uuid) != null) {
			return List.of(uuid);
		}
		return uuid == null ? List.of() : data.channelsOfComponent(uuid);
	}

	private Reply profiles(String componentUuid) {
		JsonArray items = new JsonArray();
		for (String camera : cameras(componentUuid)) {
			for (JsonObject profile : listOf(data.channel(camera), "profiles")) {
				JsonObject item = profile.deepCopy();
				item.addProperty("Uuid", camera + "-profile-" + StandInData.num(profile, "Profile", 0));
				item.addProperty("TypeName", "Profile");
				item.addProperty("ParentUuid", camera);
				item.addProperty("CamUuid", camera);
				item.addProperty("RedirectUuid", "");
				items.add(item);
			}
		}
		return result(items.size() > 0 ? 0 : 1, items);
	}

	private Reply presets(String camera) {
		JsonObject channel = camera == null ? null : data.channel(camera);
		if (channel == null) {
			return result(1, new JsonArray());
		}
		JsonObject item = new JsonObject();
		item.addProperty("Uuid", camera);
		item.addProperty("TypeName", "Preset");
		item.addProperty("ParentUuid", StandInData.str(channel, "componentGuid"));
		item.add("ItemList", channel.has("presets") ? channel.get("presets").deepCopy() : new JsonArray());
		JsonArray items = new JsonArray();
		items.add(item);
		return result(0, items);
	}

	/** pantilt, zoom, focus and preset: recorded; ResCode 0 when the camera can do it. */
	private Reply cameraCommand(Map<String, String> q, String valueKey) {
		String camera = q.get("uuid");
		String command = q.get("msubmenu");
		String value = q.get(valueKey);
		commands.add(new CameraCommand(camera, command, value));
		JsonObject channel = camera == null ? null : data.channel(camera);
		boolean can = channel != null && StandInData.num(channel, "ptzCap", 0) != 0;
		if (can && command.equals("preset")) {
			can = false;
			for (JsonObject preset : listOf(channel, "presets")) {
				can |= String.valueOf(StandInData.num(preset, "Index", -1)).equals(value);
			}
		}
		return result(can ? 0 : 1, null);
	}

	private static List<JsonObject> listOf(JsonObject o, String key) {
		List<JsonObject> out = new ArrayList<>();
		if (o != null && o.has(key)) {
			o.getAsJsonArray(key).forEach(e -> out.add(e.getAsJsonObject()));
		}
		return out;
	}

	/** The channel of a calendar/timeline request, when the component uuid fits it. */
	private JsonObject searchedChannel(Map<String, String> q) {
		JsonObject channel = data.channel(q.get("camerauuid"));
		String component = q.get("componentuuid");
		boolean fits = channel != null && (String.valueOf(component).equals(StandInData.str(channel, "componentGuid"))
				|| String.valueOf(component).equals(StandInData.str(channel, "guid")));
		return fits ? channel : null;
	}

	/** False when the channel has extra passwords and pw1..pw3 are missing or do not match them. */
	private static boolean passwordsGiven(JsonObject channel, Map<String, String> q) {
		List<String> wanted = StandInData.strings(channel, "extraPasswords");
		if (wanted.isEmpty()) {
			return true;
		}
		for (int i = 0; i < 3; i++) {
			String given = q.get("pw" + (i + 1));
			if (given == null || !given.equals(i < wanted.size() ? wanted.get(i) : "")) {
				return false;
			}
		}
		return true;
	}

	private Reply calendar(Map<String, String> q) {
		JsonObject channel = searchedChannel(q);
		if (channel == null) {
			return result(1, new JsonArray());
		}
		if (!passwordsGiven(channel, q)) {
			return result(NEED_PASSWORDS, new JsonArray());
		}
		YearMonth month = YearMonth.of(Integer.parseInt(q.get("year")), Integer.parseInt(q.get("mon")));
		List<String> camera = List.of(StandInData.str(channel, "guid"));
		StringBuilder days = new StringBuilder();
		for (int d = 1; d <= month.lengthOfMonth(); d++) {
			days.append(data.recordings(camera, month.atDay(d)).isEmpty() ? '0' : '1');
		}
		JsonObject item = new JsonObject();
		item.addProperty("Calendar", days.toString());
		JsonArray items = new JsonArray();
		items.add(item);
		return result(0, items);
	}

	private Reply overlap(Map<String, String> q) {
		List<String> cameras = cameras(q.get("componentuuid"));
		if (cameras.isEmpty() || q.get("date") == null) {
			return result(1, new JsonArray());
		}
		Set<Integer> tracks = new TreeSet<>();
		for (JsonObject r : data.recordings(cameras, LocalDate.parse(q.get("date"), StandInData.DAY))) {
			tracks.add(StandInData.num(r, "track", 0));
		}
		JsonArray list = new JsonArray();
		tracks.forEach(list::add);
		JsonObject item = new JsonObject();
		item.add("TrackIDList", list);
		JsonArray items = new JsonArray();
		items.add(item);
		return result(0, items);
	}

	/** The recordings of the camera on the day and track (overlap), cut to stime..etime ("HHmmss", "Z" = in DST). */
	private Reply timeline(Map<String, String> q) {
		JsonObject channel = searchedChannel(q);
		if (channel == null || q.get("date") == null) {
			return result(1, new JsonArray());
		}
		if (!passwordsGiven(channel, q)) {
			return result(NEED_PASSWORDS, new JsonArray());
		}
		LocalDate day = LocalDate.parse(q.get("date"), StandInData.DAY);
		int from = seconds(q.getOrDefault("stime", "000000"));
		int to = seconds(q.getOrDefault("etime", "235959"));
		int track = Integer.parseInt(q.getOrDefault("overlap", "0").isEmpty() ? "0" : q.get("overlap"));
		JsonArray list = new JsonArray();
		for (JsonObject r : data.recordings(List.of(StandInData.str(channel, "guid")), day)) {
			int start = Math.max(from, seconds(StandInData.str(r, "start")));
			int end = Math.min(to, seconds(StandInData.str(r, "end")));
			if (StandInData.num(r, "track", 0) == track && start <= end) {
				JsonObject rec = new JsonObject();
				// "dst" marks both ends as in DST; "startDst"/"endDst" mark one end (a recording across a DST change)
				rec.add("StartTime", time(day, start, StandInData.num(r, "startDst", StandInData.num(r, "dst", 0))));
				rec.add("EndTime", time(day, end, StandInData.num(r, "endDst", StandInData.num(r, "dst", 0))));
				rec.addProperty("RecType", StandInData.num(r, "recType", 16));
				list.add(rec);
			}
		}
		JsonObject item = new JsonObject();
		item.add("RecDataList", list);
		JsonArray items = new JsonArray();
		items.add(item);
		return result(0, items);
	}

	private static int seconds(String hhmmss) {
		String t = hhmmss.endsWith("Z") ? hhmmss.substring(0, hhmmss.length() - 1) : hhmmss;
		return Integer.parseInt(t.substring(0, 2)) * 3600 + Integer.parseInt(t.substring(2, 4)) * 60
				+ Integer.parseInt(t.substring(4, 6));
	}

	private static JsonObject time(LocalDate day, int seconds, int dst) {
		JsonObject t = new JsonObject();
		t.addProperty("wYear", day.getYear());
		t.addProperty("wMonth", day.getMonthValue());
		t.addProperty("wDay", day.getDayOfMonth());
		t.addProperty("wHour", seconds / 3600);
		t.addProperty("wMinute", seconds / 60 % 60);
		t.addProperty("wSecond", seconds % 60);
		t.addProperty("bDST", dst);
		return t;
	}

	private Reply playbackInfo(String camera) {
		JsonObject channel = camera == null ? null : data.channel(camera);
		if (channel == null) {
			return result(1, new JsonArray());
		}
		JsonObject item = new JsonObject();
		item.addProperty("Uuid", camera);
		item.addProperty("TypeName", "Camera");
		item.addProperty("ParentUuid", StandInData.str(channel, "componentGuid"));
		item.addProperty("PlayCap", 1);
		item.addProperty("SlowSpeedCap", 0);
		item.addProperty("SpeedCap", StandInData.num(channel, "speedCap", 15));
		JsonArray items = new JsonArray();
		items.add(item);
		return result(0, items);
	}
}
