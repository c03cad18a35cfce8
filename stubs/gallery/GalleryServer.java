/*
 * Stand-in for the game's gallery server, which is not rebuilt here. It answers the three calls
 * that eldavan.pam.GlobalGallery makes under /pam/ (limits.php, rank.php and uploader.php) from
 * what it holds in memory: the best GALLERY_SIZE uploads of each mission, each a JPEG with its
 * fields. A mission's limit is the lowest score of its full gallery, else 0.
 * Start it as root with `java stubs/gallery/GalleryServer.java`: it serves 127.0.0.1 port 80, and
 * stubs/hosts, given to the JVM as jdk.net.hosts.file, points gallery.example there.
 */
package gallery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryServer {

	static final int MISSIONS = 40;
	static final int GALLERY_SIZE = 10;

	public static class Upload {
		public final Map<String, String> fields;
		public final byte[] jpeg;

		Upload(Map<String, String> fields, byte[] jpeg) {
			this.fields = fields;
			this.jpeg = jpeg;
		}

		int score() {
			return Integer.parseInt(fields.get("score"));
		}
	}

	final List<List<Upload>> galleries = new ArrayList<>();
	HttpServer server;

	public GalleryServer() {
		for (int m = 0; m < MISSIONS; m++)
			galleries.add(new ArrayList<>());
	}

	public synchronized int limit(int mission) {
		List<Upload> gallery = galleries.get(mission);
		return gallery.size() < GALLERY_SIZE ? 0 : gallery.get(GALLERY_SIZE - 1).score();
	}

	/** The 0-based rank that the score takes in the mission's gallery, or -1 when it does not qualify. */
	public synchronized int rank(int mission, int score) {
		if (score <= limit(mission))
			return -1;
		int rank = 0;
		for (Upload u : galleries.get(mission))
			if (u.score() >= score)
				rank++;
		return rank;
	}

	public synchronized List<Upload> uploads(int mission) {
		return new ArrayList<>(galleries.get(mission));
	}

	synchronized boolean add(Upload upload) {
		int mission = Integer.parseInt(upload.fields.get("mission"));
		int rank = rank(mission, upload.score());
		if (rank < 0)
			return false;
		List<Upload> gallery = galleries.get(mission);
		gallery.add(rank, upload);
		if (gallery.size() > GALLERY_SIZE)
			gallery.remove(GALLERY_SIZE);
		return true;
	}

	public GalleryServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/pam/limits.php", ex -> {
			StringBuilder page = new StringBuilder();
			for (int m = 0; m < MISSIONS; m++)
				page.append(m).append(' ').append(limit(m)).append('\n');
			answer(ex, page.toString());
		});
		server.createContext("/pam/rank.php", ex -> {
			Map<String, String> q = query(ex);
			int mission = Integer.parseInt(q.get("mission"));
			answer(ex, rank(mission, Integer.parseInt(q.get("score"))) + "\n" + limit(mission) + "\n");
		});
		server.createContext("/pam/uploader.php", ex -> {
			byte[] jpeg = filePart(ex);
			answer(ex, jpeg != null && add(new Upload(query(ex), jpeg)) ? "OK\n" : "FAILED\n");
		});
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return q;
	}

	/** The bytes of the one part of a multipart/form-data body, or null when there is none. */
	static byte[] filePart(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		if (type == null || !type.contains("boundary="))
			return null;
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n");
		int end = text.lastIndexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9) + "--");
		if (start < 0 || end < start + 4)
			return null;
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		part.write(body, start + 4, end - start - 4);
		return part.toByteArray();
	}

	static void answer(HttpExchange ex, String page) throws IOException {
		byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		new GalleryServer().start();
		System.out.println("Gallery stand-in serving http://127.0.0.1/pam/");
	}
}
