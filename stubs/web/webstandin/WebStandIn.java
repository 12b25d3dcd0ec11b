package webstandin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the web services the player calls by name, which can't be had here: YouTube's
 * search feed and thumbnails, the lyrics API and the feedback server. It is an HTTP proxy for the
 * app (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT) and answers by host and path from the
 * data set in stubs/web/data: videos.tsv (id, title, description) and lyrics.tsv (artist, song,
 * lyrics; "\n" stands for a line break). Feedback is decoded and appended to feedback.log.
 *
 * Run alone: java stubs/web/webstandin/WebStandIn.java [port [data folder]]
 */
public class WebStandIn {
	private final ServerSocket server;
	private final File data;
	private final List<String[]> videos;
	private final List<String[]> lyrics;
	private final Thread accepting;

	public WebStandIn(int port, File data) throws IOException {
		this.data = data;
		videos = read("videos.tsv");
		lyrics = read("lyrics.tsv");
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		accepting = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket client = server.accept()) {
					answer(client);
				} catch (IOException e) {
					// a closed server or a dropped client; the next request is served anew
				}
			}
		}, "web stand-in");
		accepting.setDaemon(true);
		accepting.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Returns once the port is shut: an accept still under way holds it open until it ends. */
	public void stop() throws IOException {
		server.close();
		try {
			accepting.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public File feedbackLog() {
		return new File(data, "feedback.log");
	}

	private List<String[]> read(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.replace("\\n", "\n").split("\t"));
			}
		}
		return rows;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return params;
	}

	private static String decode(String s) {
		return s == null ? "" : URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Reads one proxied request ("GET http://host/path?query HTTP/1.1") and answers it. The request
	 * line is read as it comes: the app's URLs may hold characters, such as quotes, that a URI
	 * parser refuses.
	 */
	private void answer(Socket client) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
		String[] request = String.valueOf(in.readLine()).split(" ");
		String host = "";
		for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
			if (header.toLowerCase(Locale.ROOT).startsWith("host:")) {
				host = header.substring(5).trim().split(":")[0];
			}
		}
		String target = request.length > 1 ? request[1].replaceFirst("^http://[^/]*", "") : "/";
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> params = query(q < 0 ? null : target.substring(q + 1));
		OutputStream exchange = client.getOutputStream();
		try {
			if ("gdata.youtube.com".equals(host) && path.equals("/feeds/api/videos")) {
				send(exchange, 200, "application/json", search(decode(params.get("q")),
						Integer.parseInt(params.getOrDefault("max-results", "25"))).getBytes(StandardCharsets.UTF_8));
			} else if ("i.ytimg.com".equals(host) && path.startsWith("/vi/") && findVideo(path.split("/")[2]) != null) {
				send(exchange, 200, "image/png", thumbnail(path.split("/")[2]));
			} else if ("lyrics.wikia.com".equals(host) && path.equals("/api.php")) {
				send(exchange, 200, "text/plain", song(decode(params.get("artist")), decode(params.get("song")))
						.getBytes(StandardCharsets.UTF_8));
			} else if ("feedback.example".equals(host) && path.equals("/feedback.php")) {
				feedback(params);
				send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c == '\n') {
				b.append("\\n");
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}

	private static boolean hasAllWords(String text, String words) {
		String lower = text.toLowerCase(Locale.ROOT);
		for (String word : words.toLowerCase(Locale.ROOT).split("\\s+")) {
			if (!word.isEmpty() && !lower.contains(word)) {
				return false;
			}
		}
		return true;
	}

	/** YouTube's JSON-C answer: the videos whose title has every word of the query. */
	private String search(String q, int max) {
		StringBuilder items = new StringBuilder();
		int count = 0;
		for (String[] v : videos) {
			if (count < max && hasAllWords(v[1], q)) {
				items.append(count++ == 0 ? "" : ",").append("{\"id\":").append(quote(v[0])).append(",\"title\":")
						.append(quote(v[1])).append(",\"description\":").append(quote(v[2]))
						.append(",\"thumbnail\":{\"sqDefault\":").append(quote("http://i.ytimg.com/vi/" + v[0] + "/default.jpg"))
						.append("}}");
			}
		}
		return "{\"apiVersion\":\"2.1\",\"data\":{\"totalItems\":" + count
				+ (count == 0 ? "" : ",\"items\":[" + items + "]") + "}}";
	}

	private String[] findVideo(String id) {
		for (String[] v : videos) {
			if (v[0].equals(id)) {
				return v;
			}
		}
		return null;
	}

	/** A plain picture in a colour of the video's own. */
	private static byte[] thumbnail(String id) throws IOException {
		BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		Color colour = new Color(id.hashCode() & 0xFFFFFF);
		for (int x = 0; x < 120; x++) {
			for (int y = 0; y < 90; y++) {
				image.setRGB(x, y, colour.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The lyrics API's "song = {...}" answer; its lyrics are "Not found" for an unknown song. */
	private String song(String artist, String name) {
		String text = "Not found";
		for (String[] l : lyrics) {
			if (l[0].equalsIgnoreCase(artist) && l[1].equalsIgnoreCase(name)) {
				text = l[2];
			}
		}
		return "song = {'artist':" + quote(artist) + ",'song':" + quote(name) + ",'lyrics':" + quote(text)
				+ ",'url':" + quote("http://lyrics.wikia.com/" + artist.replace(' ', '_') + ":" + name.replace(' ', '_'))
				+ "}";
	}

	private synchronized void feedback(Map<String, String> params) throws IOException {
		String message = decode(params.get("message")).replace("\"", "");
		String text = new String(Base64.getDecoder().decode(message), StandardCharsets.UTF_8);
		try (PrintWriter log = new PrintWriter(new FileWriter(feedbackLog(), StandardCharsets.UTF_8, true))) {
			log.println("program=" + params.get("program") + " type=" + decode(params.get("type")));
			log.println(text);
			log.println();
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		WebStandIn standIn = new WebStandIn(port, new File(args.length > 1 ? args[1] : "stubs/web/data"));
		System.out.println("web stand-in on 127.0.0.1:" + standIn.port()
				+ "; start the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + standIn.port());
		Thread.sleep(Long.MAX_VALUE);
	}
}
