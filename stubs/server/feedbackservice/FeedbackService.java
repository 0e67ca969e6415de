/*
 * Stand-in for the feedback service at http://feedback-service.example/feedbackp, which this
 * machine can't reach. It takes what SendFeedbackActivity.transmit sends: a POST to /feedbackp
 * with a form-encoded body of key and payload. Each one is printed, appended to a file and
 * answered with 201 Created; a body without a key gets 400.
 *
 * Run: java stubs/server/feedbackservice/FeedbackService.java [port] [file]   (8085, feedback.log)
 * The app reaches it through the JVM's http.proxyHost / http.proxyPort properties (README).
 */
package feedbackservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens only on the loopback address. Each POST is decoded as a form, and a non-empty key is
 * kept in memory and appended to the file under one lock. getReceived takes the same lock and
 * returns a copy. Other methods get 405, and no reply has a body.
 */
public class FeedbackService {
	/** One piece of feedback as it arrived. */
	public static final class Feedback {
		public final String key;
		public final String payload;

		Feedback(String key, String payload) {
			this.key = key;
			this.payload = payload;
		}
	}

	private final HttpServer _server;
	private final Path _file;
	private final List<Feedback> _received = new ArrayList<>();

	/** Starts the service on this machine; port 0 takes a free one. */
	public FeedbackService(int port, Path file) throws IOException {
		_file = file;
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/feedbackp", this::handle);
		_server.start();
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	public synchronized List<Feedback> getReceived() {
		return new ArrayList<>(_received);
	}

	public void stop() {
		_server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status;
		if (!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
		} else {
			final Map<String, String> form = decodeForm(readBody(exchange.getRequestBody()));
			final String key = form.get("key");
			if (key == null || key.isEmpty()) {
				status = 400;
			} else {
				keep(new Feedback(key, form.getOrDefault("payload", "")));
				status = 201;
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private synchronized void keep(Feedback feedback) throws IOException {
		_received.add(feedback);
		final String entry = "key: " + feedback.key + "\npayload: " + feedback.payload + "\n\n";
		System.out.print(entry);
		Files.write(_file, entry.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static String readBody(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
	}

	static Map<String, String> decodeForm(String body) {
		final Map<String, String> form = new HashMap<>();
		for (String field : body.split("&")) {
			final int equals = field.indexOf('=');
			if (equals > 0)
				form.put(URLDecoder.decode(field.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	public static void main(String[] args) throws IOException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
		final Path file = Paths.get(args.length > 1 ? args[1] : "feedback.log");
		final FeedbackService service = new FeedbackService(port, file);
		System.out.println("Feedback service on 127.0.0.1:" + service.getPort() + ", keeping feedback in " + file);
	}
}
