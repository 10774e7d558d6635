/*
 * Stand-in for the app's backend, which can't be had here. One small HTTP(S) server that answers every endpoint the app
 * calls from a data file it loads (stubs/backend/sample-data.json, or the file given as the first argument) and from
 * what it has received (logins, reports, chat messages, uploaded images). Requests and replies go through the app's own
 * xmpp.MessageCipher where the app uses it. Run: java -cp <app classes>:<gson> stubs/backend/BackendServer.java
 * [data.json] [httpPort] [httpsPort] [keystore.p12]; the app's fixed hosts (api.example, series.example) reach it
 * through the test JVM's -Djdk.net.hosts.file. GET /stub/received lists what it has received, for tests.
 */
import com.galrilio.egyptianseries2.xmpp.MessageCipher;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes each request on its path: user images, the series list and episode text are answered as
 * plain text, sendChatMessage and uploadImage take plain JSON, and any other last path segment
 * goes to answer() as a MessageCipher-decrypted request whose reply is encrypted back, or 404 with
 * an empty body when answer() has no case for it. The handler is shared by the HTTP and HTTPS
 * servers and their thread pools, so it keeps its state in concurrent maps and in received, which
 * is guarded by its own lock. Images stored by uploadImage are later served from /lana/img/users/.
 * The first login for an id creates that user, and later logins must repeat its password. Any
 * exception thrown while handling becomes a 500 with no body.
 */
public class BackendServer implements HttpHandler {
	private final JsonObject data;
	private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
	private final Map<String, byte[]> images = new ConcurrentHashMap<>();
	private final JsonObject received = new JsonObject();

	BackendServer(JsonObject data) {
		this.data = data;
		for (String kind : new String[]{"reportLive", "report", "sendChatMessage", "login"}) {
			received.add(kind, new JsonArray());
		}
	}

	public static void main(String[] args) throws Exception {
		String file = args.length > 0 ? args[0] : "stubs/backend/sample-data.json";
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
		BackendServer backend = new BackendServer(JsonParser.parseString(
				new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject());
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
		http.createContext("/", backend);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		if (args.length > 3) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(args[3])) {
				keys.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", backend);
			https.setExecutor(Executors.newCachedThreadPool());
			https.start();
		}
		System.out.println("backend stand-in up on 127.0.0.1:" + httpPort + (args.length > 3 ? " and :" + httpsPort : "")
				+ " with " + file);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			byte[] body = ex.getRequestBody().readAllBytes();
			String text = new String(body, StandardCharsets.UTF_8);
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (path.contains("/img/users/")) {
				image(ex, path);
			} else if (path.equals("/api/get_series_by_type.php")) {
				JsonElement list = data.getAsJsonObject("series").get(param(query, "country"));
				send(ex, list == null ? 404 : 200, list == null ? "[]" : list.toString());
			} else if (path.equals("/api/get_series.php")) {
				series(ex, param(query, "i"));
			} else if (path.equals("/stub/received")) {
				synchronized (received) {
					send(ex, 200, received.toString());
				}
			} else if (name.equals("sendChatMessage")) {
				// plain JSON text {sender_id, receiver_id, message (URL-encoded message JSON)}
				JsonObject req = JsonParser.parseString(text).getAsJsonObject();
				req.addProperty("message", URLDecoder.decode(req.get("message").getAsString(), "UTF-8"));
				record("sendChatMessage", req);
				send(ex, 200, ok().toString());
			} else if (name.equals("uploadImage")) {
				JsonObject req = JsonParser.parseString(text).getAsJsonObject();
				String type = req.get("type").getAsString().equals("profile") ? "profiles" : "posts";
				images.put("/lana/img/users/" + type + "/" + req.get("name").getAsString() + ".jpg",
						Base64.getMimeDecoder().decode(req.get("image").getAsString()));
				send(ex, 200, ok().toString());
			} else {
				JsonObject req = text.isEmpty() ? new JsonObject() : JsonParser.parseString(MessageCipher.decrypt(text)).getAsJsonObject();
				JsonObject reply = answer(name, req);
				send(ex, reply == null ? 404 : 200, reply == null ? "" : MessageCipher.encrypt(reply.toString()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "");
		}
	}

	private JsonObject answer(String name, JsonObject req) {
		switch (name) {
			case "getSettings": {
				JsonObject reply = ok();
				reply.add("settings", data.get("settings"));
				return reply;
			}
			case "getliveTopics": {
				JsonElement topics = data.getAsJsonObject("live_topics").get(string(req, "type"));
				if (topics == null) return error(1, "No topics of this type");
				JsonObject reply = ok();
				reply.add("live_topics", topics);
				return reply;
			}
			case "getLiveByTopic":
			case "getLiveById": {
				JsonArray live = new JsonArray();
				JsonArray ids = req.has("id") ? req.getAsJsonArray("id") : new JsonArray();
				for (JsonElement e : data.getAsJsonArray("live")) {
					JsonObject l = e.getAsJsonObject();
					boolean match = name.equals("getLiveById")
							? ids.toString().matches(".*[\\[,]\"?" + l.get("id_live").getAsString() + "\"?[,\\]].*")
							: l.get("type").getAsString().equals(string(req, "type")) && l.get("id_topic").getAsString().equals(string(req, "topic"));
					if (match) live.add(l);
				}
				if (live.size() == 0 && name.equals("getLiveByTopic")) return error(2, "No channels in this topic");
				JsonObject reply = ok();
				reply.add("live", live);
				return reply;
			}
			case "reportLive":
			case "report":
				record(name, req);
				return name.equals("report") ? message(ok(), "تم الإبلاغ", "Reported") : ok();
			case "getOurApps": {
				JsonObject reply = ok();
				reply.add("data", data.get("apps"));
				return reply;
			}
			case "login":
				return login(req);
			case "getShowStreamURL": {
				JsonElement url = data.getAsJsonObject("streams").get(string(req, "id"));
				if (url == null) return error(3, "No stream for this episode");
				JsonObject reply = ok();
				reply.add("data", url);
				return reply;
			}
			default:
				return null;
		}
	}

	private JsonObject login(JsonObject req) {
		String id = string(req, "id");
		if (id == null || id.isEmpty() || string(req, "password") == null) return error(4, "Missing id or password");
		record("login", req);
		JsonObject user = users.get(id);
		if (user != null && !user.get("password").getAsString().equals(string(req, "password"))) {
			return error(5, "Wrong password");
		}
		if (user == null) {
			user = new JsonObject();
			user.addProperty("id", id);
			user.addProperty("name", "User " + id);
			user.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			user.addProperty("email", id + "@domainname");
			user.addProperty("gender", "male");
			user.addProperty("password", string(req, "password"));
			user.addProperty("api_key", MessageCipher.encrypt(id).substring(0, 24));
			users.put(id, user);
		}
		JsonObject reply = message(ok(), "تم تسجيل الدخول", "Logged in");
		reply.add("data", user);
		return reply;
	}

	private void series(HttpExchange ex, String id) throws IOException {
		JsonObject episodes = id == null ? null : data.getAsJsonObject("episodes").getAsJsonObject(id);
		if (episodes == null) {
			send(ex, 404, "{}");
			return;
		}
		StringBuilder text = new StringBuilder();
		for (JsonElement u : episodes.getAsJsonArray("urls")) text.append(u.getAsString()).append("\r\n");
		text.append("-----");
		for (JsonElement l : episodes.getAsJsonArray("labels")) text.append("\r\n").append(l.getAsString());
		JsonObject reply = new JsonObject();
		reply.addProperty("episodes", text.toString());
		send(ex, 200, reply.toString());
	}

	private void image(HttpExchange ex, String path) throws IOException {
		byte[] img = images.get(path);
		if (img == null) {
			send(ex, 404, "");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "image/jpeg");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, img.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(img);
		}
	}

	private void record(String kind, JsonObject req) {
		synchronized (received) {
			received.getAsJsonArray(kind).add(req);
		}
	}

	private static JsonObject ok() {
		JsonObject reply = new JsonObject();
		reply.addProperty("result", 0);
		return reply;
	}

	private static JsonObject error(int code, String en) {
		JsonObject reply = new JsonObject();
		reply.addProperty("result", code);
		return message(reply, "خطأ: " + en, en);
	}

	private static JsonObject message(JsonObject reply, String ar, String en) {
		JsonObject message = new JsonObject();
		message.addProperty("ar", ar);
		message.addProperty("en", en);
		reply.add("message", message);
		return reply;
	}

	private static String string(JsonObject req, String key) {
		return req.has(key) && !req.get(key).isJsonNull() ? req.get(key).getAsString() : null;
	}

	private static String param(String query, String key) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return params.get(key);
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
		ex.close();
	}
}
