// A plain stand-in on this machine for the video management server, not the real server: it
// commands no camera. This file reads its data file (stubs/server/data.json) and looks things up
// in it; the objects there already have the key names of the JSON the client reads.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class StandInData {
	/** Keys of the data file that only the stand-in reads; they are left out of the answers. */
	private static final Set<String> PRIVATE_KEYS = Set.of("channels", "profiles", "presets", "extraPasswords",
			"speedCap", "userGroup", "password");
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

	final JsonObject root;

	StandInData(File file, String host, int port, int sslPort) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
				.replace("\"${port}\"", String.valueOf(port))
				.replace("\"${sslport}\"", String.valueOf(sslPort))
				.replace("${host}", host);
		root = JsonParser.parseString(text).getAsJsonObject();
	}

	String text(String key, String fallback) {
		return root.has(key) ? root.get(key).getAsString() : fallback;
	}

	int number(String key, int fallback) {
		return root.has(key) ? root.get(key).getAsInt() : fallback;
	}

	List<JsonObject> list(String key) {
		List<JsonObject> out = new ArrayList<>();
		if (root.has(key)) {
			for (JsonElement e : root.getAsJsonArray(key)) {
				out.add(e.getAsJsonObject());
			}
		}
		return out;
	}

	/** The first object of list key whose field equals value, or null. */
	JsonObject find(String key, String field, String value) {
		for (JsonObject o : list(key)) {
			if (value != null && value.equals(str(o, field))) {
				return o;
			}
		}
		return null;
	}

	static String str(JsonObject o, String field) {
		return o != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
	}

	static int num(JsonObject o, String field, int fallback) {
		return o != null && o.has(field) ? o.get(field).getAsInt() : fallback;
	}

	static List<String> strings(JsonObject o, String field) {
		List<String> out = new ArrayList<>();
		if (o != null && o.has(field)) {
			for (JsonElement e : o.getAsJsonArray(field)) {
				out.add(e.getAsString());
			}
		}
		return out;
	}

	/** A copy of o without the stand-in's own keys, ready to be answered. */
	static JsonObject publicCopy(JsonObject o) {
		JsonObject copy = new JsonObject();
		for (String key : o.keySet()) {
			if (!PRIVATE_KEYS.contains(key)) {
				copy.add(key, o.get(key).deepCopy());
			}
		}
		return copy;
	}

	JsonObject channel(String guid) {
		return find("channels", "guid", guid);
	}

	JsonObject component(String guid) {
		return find("components", "guid", guid);
	}

	JsonObject serverOf(JsonObject channelOrComponent) {
		JsonObject component = channelOrComponent.has("componentGuid")
				? component(str(channelOrComponent, "componentGuid")) : channelOrComponent;
		return find("servers", "guid", str(component, "serverGuid"));
	}

	/** The site whose "channels" list holds the channel, or null. */
	JsonObject siteOf(String channelGuid) {
		for (JsonObject site : list("sites")) {
			if (strings(site, "channels").contains(channelGuid)) {
				return site;
			}
		}
		return null;
	}

	/** The day of a recording: "day" is an offset from today or a date "yyyyMMdd". */
	static LocalDate dayOf(JsonObject recording) {
		JsonElement day = recording.get("day");
		String text = day.getAsString();
		return text.length() == 8 ? LocalDate.parse(text, DAY) : LocalDate.now().plusDays(day.getAsInt());
	}

	/** Recordings of the cameras on the day (any day when day is null). */
	List<JsonObject> recordings(List<String> cameras, LocalDate day) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject r : list("recordings")) {
			if (cameras.contains(str(r, "camera")) && (day == null || day.equals(dayOf(r)))) {
				out.add(r);
			}
		}
		return out;
	}

	List<String> channelsOfComponent(String componentGuid) {
		List<String> out = new ArrayList<>();
		for (JsonObject c : list("channels")) {
			if (componentGuid.equals(str(c, "componentGuid"))) {
				out.add(str(c, "guid"));
			}
		}
		return out;
	}

	static JsonArray array(List<JsonObject> items) {
		JsonArray out = new JsonArray();
		items.forEach(out::add);
		return out;
	}
}
