package com.sp.wifi_s10_v2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import card.CardStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The phone's side of the tests: its Wi-Fi, its storage, the card's stand-in reached through the
 * proxy setting, and waiting for the app's background work.
 */
class Phone {
	static final int CARD_GATEWAY = 0x0106A8C0; // 192.168.6.1, first byte lowest

	static HttpServer server;

	static void wifi(boolean on, boolean connected, int gateway) {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(on);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, connected));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = gateway;
		shadowOf(wm).setDhcpInfo(dhcp);
	}

	/** A card holding sd/DCIM and mtd/config/wsd.conf, served by the stand-in; the Wi-Fi on its network. */
	static File card() throws IOException {
		File root = Files.createTempDirectory(new File("target").toPath(), "card").toFile();
		new File(root, "sd/DCIM").mkdirs();
		File config = new File(root, "mtd/config/wsd.conf");
		config.getParentFile().mkdirs();
		Files.writeString(config.toPath(),
				"WIFISSID: CardName1\nHost WPA2 Switch: true\nHost WPA2 Key: secret123\nHost WPA2 Key Backup: secret123\n");
		server = CardStandIn.start(root, 0);
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		wifi(true, true, CARD_GATEWAY);
		return root;
	}

	/** The card answers through the handler, which may hold back or refuse what the stand-in would send. */
	static void serve(HttpHandler handler) throws IOException {
		stopCard();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	/**
	 * The stand-in serves the card, but holds back each request whose address contains the text
	 * until the latch opens (15 s at most). The count tells how many such requests came.
	 */
	static AtomicInteger holdBack(File card, String request, CountDownLatch until) throws IOException {
		AtomicInteger asked = new AtomicInteger();
		CardStandIn stand_in = new CardStandIn(card);
		serve(exchange -> {
			if (exchange.getRequestURI().toString().contains(request)) {
				asked.incrementAndGet();
				try {
					until.await(15, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			stand_in.handle(exchange);
		});
		return asked;
	}

	/** The card stops answering. */
	static void stopCard() {
		if (server != null)
			server.stop(0);
		server = null;
		System.setProperty("http.proxyPort", "9");
	}

	static File local(String path) {
		return new File(Environment.getExternalStorageDirectory(), "SkyShareSD/" + path);
	}

	static File write(File file, byte[] bytes) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		return file;
	}

	/** A small JPEG photo. */
	static byte[] jpeg(int color) throws IOException {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new java.awt.Color(color));
		g.fillRect(8, 8, 48, 32);
		g.dispose();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the activity that the last one asked for, as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("nothing started", intent != null && intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Main, as the launcher starts it. */
	static Main main() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	static AlertDialog alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return (dialog instanceof AlertDialog && dialog.isShowing()) ? (AlertDialog) dialog : null;
	}

	/** The message, or the title where there is none, of the dialog on top. */
	static String alertText() {
		AlertDialog dialog = alert();
		if (dialog == null)
			return null;
		CharSequence text = shadowOf(dialog).getMessage();
		return String.valueOf(text != null ? text : shadowOf(dialog).getTitle());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static GridAdapter adapter(LocalBrowser browser) {
		return (GridAdapter) ((GridView) browser.findViewById(R.id.grid)).getAdapter();
	}

	static List<String> names(LocalBrowser browser) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter(browser).getCount(); i++)
			names.add(adapter(browser).getItem(i).Name);
		return names;
	}

	static void tap(LocalBrowser browser, String name) {
		int p = names(browser).indexOf(name);
		((GridView) browser.findViewById(R.id.grid)).performItemClick(null, p, p);
		idle();
	}

	static void longPress(LocalBrowser browser, String name) {
		int p = names(browser).indexOf(name);
		GridView grid = browser.findViewById(R.id.grid);
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, p, p);
		idle();
	}

	static void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static void ok() {
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		idle();
	}
}
