// A plain stand-in on this machine for the video management server, not the real server: it
// commands no camera. One process answers on 127.0.0.1 as the management server (REST under /V1,
// /v2, /v3, /v3.1 over HTTP and HTTPS), the media gateway / recorder CGI (/cgihandle.aspx), the
// DDNS directory server (TCP) and the cameras that answer LAN discovery (UDP), every answer computed
// from its data file and the request. Tests start it in-process; main() starts it with
// stubs/server/data.json and prints its ports.
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.JsonObject;

public final class StandInServer {
	/** One request the stand-in received; status is what it answered. */
	public record Request(String method, String path, String query, String body, int status) {
	}

	/** A session opened by AddSession and not yet ended. */
	public record Session(String sessionId, String uid, String userGroup) {
	}

	/** A camera command of the recorder CGI: pantilt, zoom, focus or preset, with its value. */
	public record CameraCommand(String camera, String command, String value) {
	}

	/** An answer: HTTP status, JSON body and extra headers, sent with their names exactly as given. */
	record Reply(int status, String body, Map<String, String> headers) {
		static Reply json(int status, String body) {
			return new Reply(status, body, Map.of());
		}
	}

	static final String HOST = "127.0.0.1";
	static final Charset EUC_KR = Charset.forName("EUC-KR");
	static final int DISCOVERY_PORT = 9055;

	private final List<Request> requests = new CopyOnWriteArrayList<>();
	private final List<CameraCommand> cameraCommands = new CopyOnWriteArrayList<>();
	private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin-worker");
		t.setDaemon(true);
		return t;
	});
	private ServerSocket http;
	private ServerSocket https;
	private ServerSocket directory;
	private DatagramSocket discovery;
	private StandInData data;
	private ManagementApi api;
	private RecorderCgi cgi;
	private volatile boolean running = true;
	/** While true the media gateway / recorder CGI answers 503: the client finds the server unavailable. */
	private volatile boolean gatewayDown;

	private StandInServer() {
	}

	/**
	 * Binds every port on 127.0.0.1 (free ports; UDP 9055, the port the client sends to, on the first
	 * loopback address 127.0.0.n where it is free), reads the data file, starts answering.
	 */
	public static StandInServer start(File dataFile) throws Exception {
		StandInServer s = new StandInServer();
		InetAddress loopback = InetAddress.getByName(HOST);
		s.http = new ServerSocket(0, 50, loopback);
		s.https = StandInCrypto.serverTls().getServerSocketFactory().createServerSocket(0, 50, loopback);
		s.directory = new ServerSocket(0, 50, loopback);
		for (int n = 1; s.discovery == null; n++) {
			try {
				s.discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0." + n), DISCOVERY_PORT));
			} catch (BindException e) {
				if (n == 254) {
					s.discovery = new DatagramSocket(new InetSocketAddress(loopback, 0));
				}
			}
		}
		s.data = new StandInData(dataFile, HOST, s.port(), s.sslPort());
		s.api = new ManagementApi(s.data, s.sslPort());
		s.cgi = new RecorderCgi(s.data, s.cameraCommands);
		s.loop("standin-http", () -> s.accept(s.http));
		s.loop("standin-https", () -> s.accept(s.https));
		s.loop("standin-ddns", () -> s.accept(s.directory));
		s.loop("standin-discovery", s::answerDiscovery);
		return s;
	}

	public String host() {
		return HOST;
	}

	/** The HTTP port: CheckStatus, the recorder CGI and (like HTTPS) every management path. */
	public int port() {
		return http.getLocalPort();
	}

	/** The HTTPS port, sent as the "sslport" header of CheckStatus. */
	public int sslPort() {
		return https.getLocalPort();
	}

	public int ddnsPort() {
		return directory.getLocalPort();
	}

	/** The loopback address the discovery responder listens on: the client's discovery address. */
	public String discoveryHost() {
		return discovery.getLocalAddress().getHostAddress();
	}

	public int discoveryPort() {
		return discovery.getLocalPort();
	}

	/** Every request received so far, oldest first (DDNS and discovery too, as methods "DDNS" and "DISCOVERY"). */
	public List<Request> requests() {
		return new ArrayList<>(requests);
	}

	public void clearRequests() {
		requests.clear();
	}

	public List<Session> sessions() {
		return api.sessions();
	}

	/** Heartbeat PUTs answered 200, over all sessions. */
	public int heartbeats() {
		return api.heartbeats();
	}

	/** Takes the media gateway / recorder CGI down (503 to every request) or brings it back. */
	public void setGatewayDown(boolean down) {
		gatewayDown = down;
	}

	public List<CameraCommand> cameraCommands() {
		return Collections.unmodifiableList(new ArrayList<>(cameraCommands));
	}

	public void stop() {
		running = false;
		for (AutoCloseable c : new AutoCloseable[] { http, https, directory, discovery }) {
			try {
				c.close();
			} catch (Exception ignored) {
				// already closed
			}
		}
		workers.shutdownNow();
	}

	private void loop(String name, Runnable body) {
		Thread t = new Thread(body, name);
		t.setDaemon(true);
		t.start();
	}

	private void accept(ServerSocket socket) {
		while (running) {
			try {
				Socket client = socket.accept();
				workers.execute(() -> {
					if (socket == directory) {
						answerDirectory(client);
					} else {
						answerHttp(client);
					}
				});
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	// ---- HTTP: one request per connection, answered with "Connection: close" ----

	private void answerHttp(Socket socket) {
		try (socket) {
			socket.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty()) {
				return;
			}
			String[] parts = requestLine.split(" ");
			Map<String, String> headers = new LinkedHashMap<>();
			for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
			int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
			String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
			String target = parts[1];
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			String query = q < 0 ? null : target.substring(q + 1);
			Reply reply;
			try {
				reply = path.equals("/cgihandle.aspx") ? (gatewayDown ? Reply.json(503, ManagementApi.error("HTTP-503", "gateway down"))
						: cgi.handle(parts[0], query, headers))
						: api.handle(parts[0], path, target, query, headers, body);
			} catch (Exception e) {
				reply = Reply.json(500, ManagementApi.error("HTTP-500", String.valueOf(e)));
			}
			requests.add(new Request(parts[0], path, query, body, reply.status()));
			byte[] out = reply.body().getBytes(StandardCharsets.UTF_8);
			StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status()).append(' ')
					.append(reason(reply.status())).append("\r\n");
			head.append("Content-Type: application/json; charset=utf-8\r\n");
			head.append("Content-Length: ").append(out.length).append("\r\n");
			head.append("Connection: close\r\n");
			reply.headers().forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
			head.append("\r\n");
			OutputStream os = socket.getOutputStream();
			os.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			os.write(out);
			os.flush();
		} catch (IOException | RuntimeException e) {
			// the client went away or sent no HTTP
		}
	}

	/** name=value pairs of a query string, values URL-decoded; empty for null. */
	static Map<String, String> queryOf(String query) {
		Map<String, String> out = new LinkedHashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				out.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return out;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			line.write(b);
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		String text = line.toString(StandardCharsets.ISO_8859_1);
		return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
	}

	private static String reason(int status) {
		switch (status) {
			case 200: return "OK";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			default: return "Error";
		}
	}

	// ---- DDNS directory: "DIRGETSVRINFO BMSP/0.3", "ID:<id>", blank line (EUC-KR) ----

	private void answerDirectory(Socket socket) {
		try (socket) {
			socket.setSoTimeout(15000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), EUC_KR));
			String first = in.readLine();
			String id = null;
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				if (line.startsWith("ID:")) {
					id = line.substring(3).trim();
				}
			}
			JsonObject entry = data.find("ddns", "id", id);
			String reply;
			int status;
			if (!"DIRGETSVRINFO BMSP/0.3".equals(first)) {
				status = 400;
				reply = "BMSP/0.3 400 Bad Request\r\n\r\n";
			} else if (entry == null) {
				status = 404;
				reply = "BMSP/0.3 404 No ID Exist\r\n\r\n";
			} else {
				status = 200;
				reply = "BMSP/0.3 200 OK\r\nIP: " + StandInData.str(entry, "host") + "\r\nWEB_PORT: "
						+ StandInData.str(entry, "webPort") + "\r\nSTREAM_PORT: " + StandInData.str(entry, "streamPort")
						+ "\r\n\r\n";
			}
			requests.add(new Request("DDNS", first, "ID=" + id, null, status));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), EUC_KR);
			out.write(reply);
			out.flush();
			socket.shutdownOutput();
			// read what the client still sends (its last blank line) so closing sends no reset
			socket.setSoTimeout(2000);
			while (socket.getInputStream().read() != -1) {
				// drain
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	// ---- LAN discovery: 114-byte request with byte 1 = 0x10; one 114-byte reply per device ----

	private void answerDiscovery() {
		byte[] buf = new byte[114];
		while (running) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				discovery.receive(packet);
				if (packet.getLength() < 2 || buf[1] != 0x10) {
					continue;
				}
				JsonObject settings = data.root.getAsJsonObject("discovery");
				int replyPort = StandInData.num(settings, "replyPort", 9065);
				List<JsonObject> devices = new ArrayList<>();
				settings.getAsJsonArray("devices").forEach(e -> devices.add(e.getAsJsonObject()));
				requests.add(new Request("DISCOVERY", "udp", null, null, devices.size()));
				for (JsonObject device : devices) {
					byte[] reply = new byte[114];
					put(reply, 4, 18, StandInData.str(device, "name"));
					put(reply, 22, 16, StandInData.str(device, "address"));
					ByteBuffer.wrap(reply, 70, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(StandInData.num(device, "code", 0));
					discovery.send(new DatagramPacket(reply, reply.length, packet.getAddress(), replyPort));
				}
			} catch (IOException e) {
				// closed by stop(), or the reply could not be sent
			}
		}
	}

	private static void put(byte[] packet, int offset, int size, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(bytes, 0, packet, offset, Math.min(size, bytes.length));
	}

	/** Starts the stand-in with stubs/server/data.json (or the file given) and prints its ports. */
	public static void main(String[] args) throws Exception {
		StandInServer s = start(new File(args.length > 0 ? args[0] : "stubs/server/data.json"));
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("stand-in server on " + HOST + ": http " + s.port() + ", https " + s.sslPort()
				+ ", ddns " + s.ddnsPort() + ", discovery " + s.discoveryHost() + ":" + s.discoveryPort());
		Thread.currentThread().join();
	}
}
