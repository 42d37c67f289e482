// Stand-in for the Dranobex platform and chat servers: answers the REST, image and chat paths the SDK posts to over https on port 443, keeping users, coins, points, rooms and files in memory.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The code's hosts (service.example, api.service.example, imgup.service.example,
 * api.chat-service.example, imgup.chat-service.example) reach this server through the test JVM's
 * hosts file (-Djdk.net.hosts.file); its certificate comes from javax.net.ssl.keyStore, which the
 * JVM also trusts. Tests call {@link #start()}, register users with {@link #addUser} and read what
 * was posted in {@link #requests}.
 */
public final class PlatformServer {

	/** One request as received: host, path, form fields, and uploaded files by field name. */
	public static final class Request {
		public final String host;
		public final String path;
		public final Map<String, String> params = new HashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();

		Request(String host, String path) {
			this.host = host;
			this.path = path;
		}
	}

	/** A chat room: name, owner and members (user ids), posts in order. */
	public static final class Room {
		public String name;
		public String ownerId;
		public final LinkedHashSet<String> members = new LinkedHashSet<String>();
		public final List<JSONObject> posts = new ArrayList<JSONObject>();
	}

	public static final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** accessToken -> user id */
	public static final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<String, String>());
	/** user id -> profile fields (id, nickname, any more) */
	public static final Map<String, Map<String, String>> people = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
	/** user id -> coin balance */
	public static final Map<String, Integer> coins = Collections.synchronizedMap(new HashMap<String, Integer>());
	/** user id -> (pointId -> count) */
	public static final Map<String, Map<String, Integer>> points = Collections.synchronizedMap(new HashMap<String, Map<String, Integer>>());
	/** user id -> penalty level; a level above 0 is refused a one-time hash */
	public static final Map<String, Integer> penalties = Collections.synchronizedMap(new HashMap<String, Integer>());
	/** prueId -> ad html */
	public static final Map<String, String> ads = Collections.synchronizedMap(new HashMap<String, String>());
	/** user id -> avatar image */
	public static final Map<String, byte[]> avatars = Collections.synchronizedMap(new HashMap<String, byte[]>());
	/** uploaded images by name, served under /image/get/ */
	public static final Map<String, byte[]> images = Collections.synchronizedMap(new HashMap<String, byte[]>());
	public static final Map<String, Room> rooms = Collections.synchronizedMap(new HashMap<String, Room>());

	private static final String SERVER_KEY = "standin.server.PlatformServer";
	private static final SimpleDateFormat DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static HttpsServer sServer;
	private static long sNextId = 1;

	private PlatformServer() {
	}

	/** Starts the server on port 443 of service.example's address (once; later calls keep it running). */
	public static synchronized void start() throws Exception {
		if (sServer != null) {
			return;
		}
		// A server left by another class loader (another Robolectric sandbox) holds the port.
		Object left = System.getProperties().remove(SERVER_KEY);
		if (left instanceof HttpServer) {
			((HttpServer) left).stop(0);
		}
		// Bound to the address the hosts file gives the code's hosts, so runs with other hosts files
		// (other loopback addresses) can run side by side.
		sServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("service.example"), 443), 0);
		sServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		sServer.createContext("/", PlatformServer::handle);
		sServer.start();
		System.getProperties().put(SERVER_KEY, sServer);
	}

	/** Not under the class lock: stop waits for a request in progress, which takes that lock. */
	public static void stop() {
		HttpsServer server;
		synchronized (PlatformServer.class) {
			server = sServer;
			sServer = null;
			System.getProperties().remove(SERVER_KEY);
		}
		if (server != null) {
			server.stop(0);
		}
	}

	/** Forgets every user, token, room, file and request. */
	public static void reset() {
		for (Map<?, ?> map : new Map<?, ?>[] { tokens, people, coins, points, penalties, ads, avatars, images, rooms }) {
			map.clear();
		}
		requests.clear();
	}

	/** Registers a user reachable by accessToken; returns the profile to add more fields to. */
	public static Map<String, String> addUser(String token, String id, String nickname) {
		Map<String, String> person = Collections.synchronizedMap(new LinkedHashMap<String, String>());
		person.put("id", id);
		person.put("nickname", nickname);
		people.put(id, person);
		tokens.put(token, id);
		return person;
	}

	/** Creates a chat room owned by the first member. */
	public static Room addRoom(String roomId, String name, String... memberIds) {
		Room room = new Room();
		room.name = name;
		room.ownerId = memberIds[0];
		Collections.addAll(room.members, memberIds);
		rooms.put(roomId, room);
		return room;
	}

	/** The last request to a path (e.g. "/rest/wapi/feed/"), or null. */
	public static Request lastRequest(String path) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				if (requests.get(i).path.equals(path)) {
					return requests.get(i);
				}
			}
		}
		return null;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		Request req = new Request(host == null ? "" : host.replaceFirst(":.*", ""), ex.getRequestURI().getPath());
		try {
			readParams(ex, req);
			requests.add(req);
			Object answer;
			synchronized (PlatformServer.class) {
				answer = answer(req);
			}
			if (answer instanceof Integer) {
				send(ex, (Integer) answer, "application/json", new JSONObject().put("error", "HTTP " + answer).toString().getBytes(StandardCharsets.UTF_8));
			} else if (answer instanceof byte[]) {
				send(ex, 200, "application/octet-stream", (byte[]) answer);
			} else {
				send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Returns a JSONObject, the bytes of a file, or an HTTP error status. */
	private static Object answer(Request req) throws JSONException, ParseException {
		String path = req.path;
		Map<String, String> p = req.params;
		if (path.startsWith("/image/get/")) {
			byte[] image = images.get(path.substring("/image/get/".length()));
			return image != null ? image : (Object) 404;
		}
		if (path.startsWith("/image/avatar/")) {
			byte[] image = avatars.get(URLDecoder.decode(path.substring("/image/avatar/".length()), StandardCharsets.UTF_8));
			return image != null ? image : (Object) 404;
		}
		String token = p.get("accessToken");
		String me = token == null ? null : tokens.get(token);
		if (token != null && me == null) {
			return 401;
		}
		if (path.equals("/rest/wapi/install/@issue/")) {
			return new JSONObject().put("installKey", UUID.randomUUID().toString());
		}
		if (path.equals("/rest/wapi/ad/@get/")) {
			String html = ads.get(p.get("prueId"));
			return html == null ? (Object) 404 : new JSONObject().put("html", html).put("linkUrl", "https://service.example/ad/" + p.get("prueId"));
		}
		if (path.equals("/rest/wapi/avatar/@get/")) {
			JSONArray entry = new JSONArray();
			if (avatars.containsKey(p.get("userId"))) {
				entry.put(new JSONObject().put("userId", p.get("userId"))
						.put("url", "https://imgup.service.example/image/avatar/" + URLEncoder.encode(p.get("userId"), StandardCharsets.UTF_8)));
			}
			return new JSONObject().put("entry", entry).put("totalResults", entry.length());
		}
		if (path.startsWith("/rest/wapi/person/") && !path.startsWith("/rest/wapi/person/@me/")) {
			return person(path.split("/")[4], path.split("/")[5], p.get("fields"));
		}
		if (me == null) {
			return 401;
		}
		if (path.startsWith("/rest/wapi/person/@me/")) {
			return person(me, path.split("/")[5], p.get("fields"));
		}
		if (path.equals("/rest/wapi/coin/@ref/")) {
			return new JSONObject().put("id", me).put("coin", balance(me));
		}
		if (path.equals("/rest/wapi/coin/@spend/")) {
			int spend = p.containsKey("coin") ? Integer.parseInt(p.get("coin")) : 0;
			if (spend > balance(me)) {
				return 400;
			}
			coins.put(me, balance(me) - spend);
			return new JSONObject().put("rid", p.get("rid")).put("coin", spend).put("balance", balance(me));
		}
		if (path.equals("/rest/wapi/chara_point/@put/")) {
			Map<String, Integer> mine = myPoints(me);
			Integer count = mine.get(p.get("pointId"));
			mine.put(p.get("pointId"), count == null ? 1 : count + 1);
			return new JSONObject().put("pointId", p.get("pointId")).put("point", mine.get(p.get("pointId")));
		}
		if (path.equals("/rest/wapi/chara_point/@get/")) {
			JSONArray entry = new JSONArray();
			for (Map.Entry<String, Integer> point : myPoints(me).entrySet()) {
				if ("all".equals(p.get("reqType")) || point.getKey().equals(p.get("reqType"))) {
					entry.put(new JSONObject().put("pointId", point.getKey()).put("point", point.getValue()));
				}
			}
			return new JSONObject().put("entry", entry).put("totalResults", entry.length());
		}
		if (path.equals("/rest/wapi/feed/") || path.equals("/rest/wapi/timeline/@post/")) {
			return new JSONObject().put("result", p.containsKey("feedMsg") || p.containsKey("message"));
		}
		if (path.equals("/rest/wapi/app_use/@regist/")) {
			return new JSONObject().put("id", me).put("option", p.get("option")).put("installKey", p.get("installKey"));
		}
		if (path.startsWith("/image/regist/")) {
			byte[] image = req.files.get("imageFile");
			String type = req.params.get("imageFile.type");
			if (image == null || type == null || !type.startsWith("image/")) {
				return new JSONObject().put("error", "imageFile must be an image");
			}
			String name = (sNextId++) + "." + type.substring("image/".length());
			images.put(name, image);
			return new JSONObject().put("linkUrl", "https://" + req.host + "/image/get/" + name);
		}
		if (path.equals("/rest/wapi_device/reg_device_token/")) {
			return new JSONObject().put("ret", 0).put("device_token", p.get("device_token"));
		}
		if (path.equals("/rest/wapi_chat/issue_one_time_hash/")) {
			Integer level = penalties.get(me);
			return level != null && level > 0 ? new JSONObject().put("error", "penalty level " + level)
					: new JSONObject().put("one_time_hash", UUID.randomUUID().toString().replace("-", ""));
		}
		if (path.equals("/rest/wapi_chat/get_penalty_info/")) {
			Integer level = penalties.get(me);
			return new JSONObject().put("ret", 0).put("penalty_lv", level == null ? 0 : level);
		}
		if (path.startsWith("/rest/wapi_chat/")) {
			return chat(path.substring("/rest/wapi_chat/".length()), me, p);
		}
		return 404;
	}

	private static Object person(String id, String part, String fields) throws JSONException {
		Map<String, String> person = people.get(id);
		if (person == null) {
			return 404;
		}
		JSONObject entry = new JSONObject();
		synchronized (person) {
			for (Map.Entry<String, String> field : person.entrySet()) {
				boolean basic = field.getKey().equals("id") || field.getKey().equals("nickname");
				boolean wanted = fields == null || field.getKey().equals("id") || ("," + fields + ",").contains("," + field.getKey() + ",");
				if (wanted && (part.equals("@self") || basic == part.equals("@basic") || field.getKey().equals("id"))) {
					entry.put(field.getKey(), field.getValue());
				}
			}
		}
		return new JSONObject().put("entry", entry);
	}

	private static Object chat(String call, String me, Map<String, String> p) throws JSONException, ParseException {
		if (!p.containsKey("chat_room_id")) {
			return new JSONObject().put("error", "chat_room_id is required");
		}
		Room room = rooms.get(p.get("chat_room_id"));
		if (room == null) {
			return 404;
		}
		if (!room.members.contains(me)) {
			return new JSONObject().put("ret", 400);
		}
		JSONObject ok = new JSONObject().put("ret", 0);
		if (call.equals("get_room_info/")) {
			JSONArray members = new JSONArray();
			for (String id : room.members) {
				members.put(new JSONObject().put("id", id).put("nickname", people.get(id).get("nickname")));
			}
			return ok.put("member_id", me).put("chat_members", members).put("chat_room_info", new JSONObject()
					.put("member_id", room.ownerId).put("room_nm", room.name).put("server_url", "https://api.chat-service.example/"));
		}
		if (call.equals("change_room_name/")) {
			room.name = p.get("room_nm");
			return ok;
		}
		if (call.equals("leave_member/")) {
			room.members.remove(p.get("target_id"));
			return ok;
		}
		if (call.equals("push/")) {
			JSONObject post = new JSONObject().put("id", sNextId++).put("post_type_id", "1").put("member_id", me)
					.put("nickname", people.get(me).get("nickname")).put("message", p.get("message")).put("img_url", JSONObject.NULL)
					.put("created", DATETIME.format(new Date())).put("deleted", JSONObject.NULL).put("shout_flg", 0);
			room.posts.add(post);
			return ok.put("chat_post_id", post.getLong("id"));
		}
		if (call.equals("get_logs/")) {
			String from = p.get("from");
			Date since = from.length() > 10 ? DATETIME.parse(from) : DATETIME.parse(from + " 00:00:00");
			Date until = p.containsKey("to") ? DATETIME.parse(p.get("to")) : null;
			JSONArray posts = new JSONArray();
			for (JSONObject post : room.posts) {
				Date created = DATETIME.parse(post.getString("created"));
				long id = post.getLong("id");
				boolean after = !p.containsKey("chat_post_id") || (until == null ? id > Long.parseLong(p.get("chat_post_id")) : id < Long.parseLong(p.get("chat_post_id")));
				if (!created.before(since) && (until == null || !created.after(until)) && after && posts.length() < Integer.parseInt(p.get("count"))) {
					posts.put(post);
				}
			}
			return ok.put("chat_posts", posts);
		}
		return 404;
	}

	private static int balance(String id) {
		Integer coin = coins.get(id);
		return coin == null ? 0 : coin;
	}

	private static Map<String, Integer> myPoints(String id) {
		if (!points.containsKey(id)) {
			points.put(id, new LinkedHashMap<String, Integer>());
		}
		return points.get(id);
	}

	/** Form fields, or multipart parts (a file part's bytes in files, its type as "<name>.type"). */
	private static void readParams(HttpExchange ex, Request req) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("multipart/form-data")) {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					req.params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			return;
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		// ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int at = text.indexOf(boundary);
		while (at >= 0) {
			int start = at + boundary.length() + 2;
			int next = text.indexOf("\r\n" + boundary, start);
			if (next < 0) {
				break;
			}
			int headEnd = text.indexOf("\r\n\r\n", start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			String name = head.replaceFirst("(?s).*?; name=\"([^\"]*)\".*", "$1");
			byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
			if (head.contains("filename=")) {
				req.files.put(name, value);
				req.params.put(name + ".type", head.replaceFirst("(?s).*Content-Type: *([^\r\n]*).*", "$1"));
			} else {
				req.params.put(name, new String(value, StandardCharsets.UTF_8));
			}
			at = next + 2;
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
