// A plain stand-in on this machine for the video management server, not the real server: it
// commands no camera. This file answers the REST paths (/V1, /v2, /v3, /v3.1): it checks the
// request signature ("x-ssm-date" and "Authorization: TSM base64(uid:signature)"), keeps the
// sessions, and computes each answer from the data file in the JSON shapes the client reads.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.StandInServer.Reply;
import standin.StandInServer.Session;

final class ManagementApi {
	private final StandInData data;
	private final int sslPort;
	/** Open sessions by user UID (the id the client signs with). */
	private final Map<String, Session> sessions = new LinkedHashMap<>();
	private final Map<String, Integer> failures = new HashMap<>();
	private final Map<String, Long> lockedUntil = new HashMap<>();
	private int heartbeats;

	ManagementApi(StandInData data, int sslPort) {
		this.data = data;
		this.sslPort = sslPort;
	}

	synchronized List<Session> sessions() {
		return new ArrayList<>(sessions.values());
	}

	synchronized int heartbeats() {
		return heartbeats;
	}

	static String error(String code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("version", "1.0");
		o.addProperty("code", code);
		o.addProperty("description", message);
		o.addProperty("message", message);
		return o.toString();
	}

	private static Reply fail(int status, String code, String message) {
		return Reply.json(status, error(code, message));
	}

	private static Reply ok(JsonElement body) {
		return Reply.json(200, body.toString());
	}

	/** target is the path with its query as sent: the text the client signed. */
	synchronized Reply handle(String method, String path, String target, String query, Map<String, String> headers,
			String body) throws Exception {
		if (path.equals("/V1/report/status")) {
			if (!method.equals("GET")) {
				return fail(405, "HTTP-405", method + " " + path);
			}
			JsonObject status = new JsonObject();
			status.addProperty("ServerStatus", 0);
			status.addProperty("sslport", sslPort);
			return new Reply(200, status.toString(), Map.of("sslport", String.valueOf(sslPort),
					"ServerVersion", data.text("serverVersion", "2.10.8")));
		}
		if (path.equals("/V1/Session") && method.equals("POST")) {
			return addSession(target, headers, body);
		}
		Session session = authenticate(target, headers);
		if (session == null) {
			return fail(401, "TSM-ERROR-601", "session check failed");
		}
		Map<String, String> args = StandInServer.queryOf(query);
		String[] m;
		if (path.equals("/V1/Session")) {
			if (method.equals("PUT")) {
				heartbeats++;
				return ok(new JsonObject());
			}
			if (method.equals("DELETE")) {
				sessions.remove(session.uid());
				return ok(new JsonObject());
			}
			return fail(405, "HTTP-405", method + " " + path);
		}
		if (path.equals("/v3.1/channels") && method.equals("POST")) {
			return channelsInfo(body);
		}
		if (!method.equals("GET")) {
			return fail(405, "HTTP-405", method + " " + path);
		}
		if ((m = match("/V1/Domain/UserGroup/([^/]+)", path)) != null) {
			JsonObject group = data.find("userGroups", "UID", m[0]);
			if (group == null) {
				return fail(404, "HTTP-404", "no user group " + m[0]);
			}
			JsonObject out = new JsonObject();
			out.add("USERGROUP", StandInData.array(List.of(group)));
			return ok(out);
		}
		if (path.equals("/v2/federation/sites")) {
			JsonArray out = new JsonArray();
			for (JsonObject site : data.list("federationSites")) {
				JsonObject copy = StandInData.publicCopy(site);
				copy.addProperty("password", StandInCrypto.encrypt(StandInCrypto.BUILT_IN_KEY, StandInData.str(site, "password")));
				out.add(copy);
			}
			return ok(out);
		}
		if (path.equals("/v3/servers")) {
			List<JsonObject> out = new ArrayList<>();
			data.list("servers").forEach(s -> out.add(StandInData.publicCopy(s)));
			return ok(StandInData.array(out));
		}
		if ((m = match("/v3/servers/([^/]+)", path)) != null) {
			JsonObject server = data.find("servers", "guid", m[0]);
			return server == null ? fail(404, "HTTP-404", "no server " + m[0]) : ok(StandInData.publicCopy(server));
		}
		if ((m = match("/v3/servers/([^/]+)/components", path)) != null) {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject c : data.list("components")) {
				if (m[0].equals(StandInData.str(c, "serverGuid"))) {
					out.add(component(c));
				}
			}
			return ok(StandInData.array(out));
		}
		if ((m = match("/v3/components/([^/]+)", path)) != null) {
			JsonObject c = data.component(m[0]);
			return c == null ? fail(404, "HTTP-404", "no component " + m[0]) : ok(component(c));
		}
		if ((m = match("/v3/components/([^/]+)/channels", path)) != null) {
			List<JsonObject> out = new ArrayList<>();
			for (String guid : data.channelsOfComponent(m[0])) {
				JsonObject channel = content(data.channel(guid));
				channel.add("entities", new JsonArray());
				out.add(channel);
			}
			return ok(StandInData.array(out));
		}
		if ((m = match("/v3/channels/([^/]+)", path)) != null) {
			JsonObject c = data.channel(m[0]);
			return c == null ? fail(404, "HTTP-404", "no channel " + m[0]) : ok(content(c));
		}
		if (path.equals("/V1/Domain/Site")) {
			List<JsonObject> out = new ArrayList<>();
			data.list("sites").forEach(s -> out.add(StandInData.publicCopy(s)));
			return ok(StandInData.array(out));
		}
		if (path.equals("/v3.1/sites") && args.containsKey("parent")) {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject site : data.list("sites")) {
				if (args.get("parent").equals(StandInData.str(site, "parentGuid"))) {
					out.add(StandInData.publicCopy(site));
				}
			}
			return ok(StandInData.array(out));
		}
		if (path.equals("/v3.1/channels") && args.containsKey("site")) {
			return ok(page(StandInData.strings(data.find("sites", "guid", args.get("site")), "channels")));
		}
		if (path.equals("/v3.1/channels") && args.containsKey("component")) {
			return ok(page(data.channelsOfComponent(args.get("component"))));
		}
		if ((m = match("/V1/Management/Preference/Layout/UserGroup/([^/]+)", path)) != null) {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject layout : data.list("layouts")) {
				if (m[0].equals(StandInData.str(layout, "userGroup"))) {
					out.add(StandInData.publicCopy(layout));
				}
			}
			JsonObject o = new JsonObject();
			o.add("LAYOUTINFO", StandInData.array(out));
			return ok(o);
		}
		return fail(404, "HTTP-404", "no such path " + path);
	}

	// ---- AddSession, the sessions and the signature ----

	private Reply addSession(String target, Map<String, String> headers, String body) throws Exception {
		JsonObject req = JsonParser.parseString(body).getAsJsonObject();
		String id = StandInData.str(req, "id");
		JsonObject user = data.find("users", "id", id);
		if (user == null && id != null) {
			// a newer server version gets the id encrypted like the password
			user = data.find("users", "id", StandInCrypto.decryptOrNull(StandInCrypto.BUILT_IN_KEY, id));
		}
		if (user == null) {
			return fail(401, "TSM-ERROR-700", "no such id");
		}
		String userId = StandInData.str(user, "id");
		long now = System.currentTimeMillis();
		long until = lockedUntil.getOrDefault(userId, 0L);
		if (until > now) {
			return new Reply(401, error("TSM-ERROR-705", "user already locked"),
					Map.of("LockTime", String.valueOf((until - now + 999) / 1000)));
		}
		String password = StandInCrypto.decryptOrNull(StandInCrypto.BUILT_IN_KEY, String.valueOf(StandInData.str(req, "password")));
		if (!StandInData.str(user, "password").equals(password)) {
			int count = failures.merge(userId, 1, Integer::sum);
			if (count >= data.number("lockAfterFailures", 5)) {
				failures.remove(userId);
				int seconds = data.number("lockSeconds", 30);
				lockedUntil.put(userId, now + seconds * 1000L);
				return new Reply(401, error("TSM-ERROR-704", "user locked"), Map.of("LockTime", String.valueOf(seconds)));
			}
			return fail(401, "TSM-ERROR-701", "wrong password");
		}
		String[] auth = tsm(headers);
		if (auth == null || !"null".equals(auth[0]) || !signedBy(target, headers, auth[1], password)) {
			return fail(401, "TSM-ERROR-600", "session create failed: bad signature");
		}
		failures.remove(userId);
		String uid = StandInData.str(user, "UID");
		Session session = new Session(UUID.randomUUID().toString(), uid, StandInData.str(user, "userGroup"));
		sessions.put(uid, session);
		JsonObject out = new JsonObject();
		out.addProperty("SessionId", session.sessionId());
		out.addProperty("UID", uid);
		out.addProperty("UserGroupUID", session.userGroup());
		out.addProperty("ServerType", 0);
		out.addProperty("userStatus", 0);
		out.addProperty("HeartbeatInterval", data.number("heartbeatIntervalSeconds", 30));
		out.addProperty("PasswordChangePeriod", 0);
		out.addProperty("LockTime", 0);
		return ok(out);
	}

	/** The open session of the signing user, or null when the header, date or signature is wrong. */
	private Session authenticate(String target, Map<String, String> headers) throws Exception {
		String[] auth = tsm(headers);
		Session session = auth == null ? null : sessions.get(auth[0]);
		JsonObject user = session == null ? null : data.find("users", "UID", session.uid());
		return user != null && signedBy(target, headers, auth[1], StandInData.str(user, "password")) ? session : null;
	}

	/** {user part, signature} of "Authorization: TSM base64(user:signature)", or null. */
	private static String[] tsm(Map<String, String> headers) {
		String auth = headers.get("authorization");
		if (auth == null || !auth.startsWith("TSM ")) {
			return null;
		}
		try {
			String plain = new String(Base64.getDecoder().decode(auth.substring(4).trim()), StandardCharsets.UTF_8);
			int colon = plain.lastIndexOf(':');
			return colon < 0 ? null : new String[] { plain.substring(0, colon), plain.substring(colon + 1) };
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** signature == base64(HmacSHA256(password, target + ":" + x-ssm-date)), the date within the allowed skew. */
	private boolean signedBy(String target, Map<String, String> headers, String signature, String password)
			throws Exception {
		String date = headers.get("x-ssm-date");
		if (date == null || !date.matches("\\d+")
				|| Math.abs(System.currentTimeMillis() - Long.parseLong(date)) > data.number("dateSkewSeconds", 900) * 1000L) {
			return false;
		}
		return StandInCrypto.sign(target + ":" + date, password).equals(signature);
	}

	// ---- answers built from the data ----

	/** A component with the network info of its server. */
	private JsonObject component(JsonObject c) {
		JsonObject out = StandInData.publicCopy(c);
		JsonObject server = data.serverOf(c);
		if (server != null && server.has("networkInfo")) {
			out.add("networkInfo", server.get("networkInfo").deepCopy());
		}
		return out;
	}

	/** A channel (ContentModel): its data plus type, server, site and the network info of its server. */
	private JsonObject content(JsonObject c) {
		JsonObject out = StandInData.publicCopy(c);
		if (!out.has("type")) {
			out.addProperty("type", 8192);
		}
		JsonObject server = data.serverOf(c);
		if (server != null) {
			out.addProperty("serverGuid", StandInData.str(server, "guid"));
			out.addProperty("domainGuid", StandInData.str(server, "domainGuid"));
			out.add("networkInfo", server.get("networkInfo").deepCopy());
		}
		JsonObject site = data.siteOf(StandInData.str(c, "guid"));
		if (site != null) {
			out.addProperty("siteGuid", StandInData.str(site, "guid"));
		}
		return out;
	}

	/** POST /v3.1/channels: body is a JSON array of channel guids; unknown guids are left out. */
	private Reply channelsInfo(String body) {
		JsonArray out = new JsonArray();
		for (JsonElement guid : JsonParser.parseString(body).getAsJsonArray()) {
			JsonObject c = data.channel(guid.getAsString());
			if (c != null) {
				out.add(content(c));
			}
		}
		return ok(out);
	}

	/** One page (ComponentChannelModel) of the channels' identity fields. */
	private JsonObject page(List<String> guids) {
		JsonArray content = new JsonArray();
		for (String guid : guids) {
			JsonObject c = data.channel(guid);
			if (c != null) {
				JsonObject item = new JsonObject();
				item.addProperty("oid", guid);
				item.addProperty("externalId", guid);
				item.addProperty("name", StandInData.str(c, "name"));
				item.addProperty("type", StandInData.num(c, "type", 8192));
				item.addProperty("guid", guid);
				item.add("createTime", c.get("createTime"));
				content.add(item);
			}
		}
		JsonObject sort = new JsonObject();
		sort.addProperty("sorted", false);
		sort.addProperty("unsorted", true);
		JsonObject pageable = new JsonObject();
		pageable.add("sort", sort.deepCopy());
		pageable.addProperty("unpaged", false);
		pageable.addProperty("paged", true);
		pageable.addProperty("pageNumber", 0);
		pageable.addProperty("offset", 0);
		pageable.addProperty("pageSize", Math.max(content.size(), 20));
		JsonObject out = new JsonObject();
		out.add("content", content);
		out.addProperty("last", true);
		out.addProperty("totalPages", 1);
		out.addProperty("totalElements", content.size());
		out.addProperty("first", true);
		out.addProperty("size", Math.max(content.size(), 20));
		out.addProperty("number", 0);
		out.addProperty("numberOfElements", content.size());
		out.add("sort", sort);
		out.add("pageable", pageable);
		return out;
	}

	/** The groups of regex when it matches the whole path, else null. */
	private static String[] match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		if (!m.matches()) {
			return null;
		}
		String[] groups = new String[m.groupCount()];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = m.group(i + 1);
		}
		return groups;
	}
}
