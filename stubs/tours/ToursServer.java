// Stand-in for the tours server at www.tours.example, which can't be had here. The MIDlet reaches it
// through http.proxyHost/http.proxyPort. It logs users in, lists cities and their narratives, and
// serves narrative audio, from tours.txt and the audio/ folder in its data folder.
package tours;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ToursServer {
	private final File dataFolder;
	private String currentVersion;
	private final Map<String, String[]> users = new HashMap<String, String[]>();
	private final Map<String, String> cities = new LinkedHashMap<String, String>();
	private final Map<String, String> sessions = new HashMap<String, String>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/tours"));
		System.out.println("Tours server on port " + server.getAddress().getPort());
	}

	public static HttpServer start(int port, File dataFolder) throws IOException {
		final ToursServer tours = new ToursServer(dataFolder);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/mobile/vtgvlattest1.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, 200, tours.answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), exchange.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8));
			}
		});
		HttpHandler audio = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				tours.sendAudio(exchange);
			}
		};
		server.createContext("/mobile/vtgvwav_get_data.php", audio);
		server.createContext("/mobile/vtgvmp3_get_data.php", audio);
		server.start();
		return server;
	}

	ToursServer(File dataFolder) throws IOException {
		this.dataFolder = dataFolder;
		String city = null;
		for (String line : Files.readAllLines(new File(dataFolder, "tours.txt").toPath())) {
			String[] fields = line.split("\\|");
			if (fields[0].equals("version")) {
				currentVersion = fields[1];
			} else if (fields[0].equals("user")) {
				users.put(fields[1], new String[] { fields[2], fields[3] });
			} else if (fields[0].equals("city")) {
				city = fields[1];
				cities.put(city, "");
			} else if (fields[0].equals("narrative")) {
				cities.put(city, cities.get(city) + fields[1] + "#" + fields[2] + "#" + fields[3] + "#");
			}
		}
	}

	synchronized String answer(String body, String cookie) {
		Map<String, String> form = parse(body, "&");
		Map<String, String> session = parse(cookie == null ? "" : cookie, ";");
		if (!form.get("password").isEmpty()) {
			return logIn(form.get("id"), form.get("password"), form.get("version"));
		}
		if (!issued(session.get("userid"), session.get("id_hash"))) {
			return "Your session is not known, please log in again.";
		}
		String narratives = cities.get(form.get("id"));
		if (narratives == null || narratives.isEmpty()) {
			return "There are no narratives for this city yet.";
		}
		return "#" + narratives;
	}

	private String logIn(String id, String password, String version) {
		String[] user = users.get(id);
		if (user == null || !user[0].equals(password)) {
			return "Wrong UserID or Password.";
		}
		String validationCode = UUID.randomUUID().toString().substring(0, 8);
		sessions.put(validationCode, user[1]);
		StringBuilder answer = new StringBuilder("@" + user[1] + "#" + validationCode + "#");
		for (String city : cities.keySet()) {
			answer.append(city).append("#");
		}
		if (!currentVersion.equals(version)) {
			answer.insert(0, "!" + String.format("%-38.38s", "Please update to version " + currentVersion));
		}
		return answer.toString();
	}

	synchronized void sendAudio(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery(), "&");
		File file = new File(dataFolder, "audio/" + query.get("audioid") + ".wav");
		if (!issued(query.get("usercode"), query.get("valcode"))) {
			send(exchange, 403, null);
		} else if (!file.isFile()) {
			send(exchange, 404, null);
		} else {
			exchange.getResponseHeaders().set("Content-Type", query.get("ctype"));
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		}
	}

	private boolean issued(String userCode, String validationCode) {
		String issuedTo = sessions.get(validationCode);
		return issuedTo != null && issuedTo.equals(userCode);
	}

	private static Map<String, String> parse(String text, String separator) {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : text.split(separator)) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				values.put(pair.substring(0, equals).trim(), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
