/*
 * The Wi-Fi SD card's stand-in (the card is a device, not rebuilt here): a small HTTP server
 * that serves a folder in place of the card's /www, with the card's CGI interface: wifi_filelist,
 * thumbNail, wifi_download, kcard_save_config.pl and sp_system.pl. The app keeps its URLs
 * (http://192.168.6.1/...) and reaches it through the JVM's proxy setting:
 * http.proxyHost=127.0.0.1 and http.proxyPort=the port given here.
 * Run: java stubs/card/CardStandIn.java <folder> <port>
 * Settings: -Dcard.fw and -Dcard.mac, the firmware and MAC that sp_system.pl reports.
 */
package card;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class CardStandIn implements HttpHandler {
	private static final int THUMBNAIL_SIZE = 160;
	private final File root;

	public CardStandIn(File root) {
		this.root = root;
	}

	public static HttpServer start(File root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new CardStandIn(root));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Card stand-in serving " + args[0] + " as /www on 127.0.0.1:" + args[1]);
	}

	public void handle(HttpExchange exchange) throws IOException {
		// Through the proxy the request line holds the absolute URL; getPath drops the host.
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		try {
			if (path.equals("/cgi-bin/wifi_filelist"))
				fileList(exchange, www(query.get("fn")));
			else if (path.equals("/cgi-bin/thumbNail"))
				thumbnail(exchange, www(query.get("fn")));
			else if (path.equals("/cgi-bin/wifi_download"))
				download(exchange, www(query.get("fd") + "/" + query.get("fn")));
			else if (path.equals("/cgi-bin/kcard_save_config.pl"))
				saveConfig(exchange, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			else if (path.equals("/cgi-bin/sp_system.pl"))
				reply(exchange, 200, ("fw: " + System.getProperty("card.fw", "stand-in 1.0") + "\n"
						+ "mac: " + System.getProperty("card.mac", "02:00:00:00:00:01") + "\n"
						+ "total: " + root.getTotalSpace() + "\n"
						+ "free: " + root.getUsableSpace() + "\n").getBytes(StandardCharsets.UTF_8));
			else
				reply(exchange, 404, new byte[0]);
		} catch (IOException e) {
			reply(exchange, 404, new byte[0]);
		}
	}

	private static Map<String, String> form(String text) {
		Map<String, String> fields = new HashMap<String, String>();
		if (text != null)
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return fields;
	}

	/**
	 * The file for a card path that starts with /www; none outside the served folder.
	 */
	private File www(String cardPath) throws IOException {
		if (cardPath == null || !cardPath.startsWith("/www"))
			throw new IOException("not under /www: " + cardPath);
		File file = new File(root, cardPath.substring(4));
		String base = root.getCanonicalPath();
		String target = file.getCanonicalPath();
		if (!target.equals(base) && !target.startsWith(base + File.separator))
			throw new IOException("outside the card: " + cardPath);
		return file;
	}

	private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private void fileList(HttpExchange exchange, File folder) throws IOException {
		File[] files = folder.listFiles();
		if (files == null)
			throw new IOException("no folder " + folder);
		StringBuilder list = new StringBuilder();
		for (File file : files) {
			String type = Files.isSymbolicLink(file.toPath()) ? "3" : file.isDirectory() ? "1" : "0";
			list.append(file.getName()).append('\t').append(type).append('\t')
					.append(file.length()).append('\t').append(file.lastModified()).append('\n');
		}
		reply(exchange, 200, list.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void thumbnail(HttpExchange exchange, File photo) throws IOException {
		BufferedImage image = photo.isFile() ? ImageIO.read(photo) : null;
		if (image == null)
			throw new IOException("no photo " + photo);
		double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
		int w = Math.max(1, (int) (image.getWidth() * scale));
		int h = Math.max(1, (int) (image.getHeight() * scale));
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(small, "jpg", jpeg);
		reply(exchange, 200, jpeg.toByteArray());
	}

	private void download(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile())
			throw new IOException("no file " + file);
		exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
		InputStream in = new FileInputStream(file);
		OutputStream out = exchange.getResponseBody();
		in.transferTo(out);
		in.close();
		out.close();
	}

	/**
	 * Rewrites wsd.conf so that it reads back as sent; its other lines stay.
	 */
	private void saveConfig(HttpExchange exchange, Map<String, String> fields) throws IOException {
		File wsd = new File(root, "mtd/config/wsd.conf");
		boolean protect = !fields.getOrDefault("ctr", "").isEmpty();
		Map<String, String> values = new HashMap<String, String>();
		values.put("WIFISSID", fields.getOrDefault("WIFI_SSID", ""));
		values.put("Host WPA2 Switch", protect ? fields.get("ctr") : "");
		values.put("Host WPA2 Key", protect ? fields.getOrDefault("Host_WPA_KEY", "") : "");
		if (protect)
			values.put("Host WPA2 Key Backup", fields.getOrDefault("Host_WPA_KEY", ""));
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(wsd.toPath(), StandardCharsets.UTF_8)) {
			int colon = line.indexOf(':');
			String key = colon < 0 ? line.trim() : line.substring(0, colon).trim();
			lines.add(values.containsKey(key) ? (key + ": " + values.get(key)).trim() : line);
		}
		Files.write(wsd.toPath(), lines, StandardCharsets.UTF_8);
		reply(exchange, 200, "OK\n".getBytes(StandardCharsets.UTF_8));
	}
}
