/*
 * Tests the two photo screens, ViewPagerShow and GalleryShow, opened from LocalBrowser as a user
 * would. For local photos they cover showing, swiping, deleting and a file that is not an image.
 * Card photos come from the CardStandIn server: a thumbnail is shown first, the full image
 * replaces it, and a long-press saves the file. Some tests replace the server with a handler that
 * refuses or holds back wifi_download requests. These check what a screen does when a full-image
 * fetch fails or is still running while the user moves. Bitmaps are told apart by width: 64 for
 * the test JPEGs, 160 and then 640 for the large card photo. Colour is read at the middle of the
 * bitmap, and quiet() checks that no callback of the screen's own class is still queued.
 */
package com.sp.wifi_s10_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.widget.Gallery;
import android.widget.ImageView;


import card.CardStandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The photo screens, as the browser opens them. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	/**
	 * These are opaque pure colours, so colour() can return them exactly.
	 */
	private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

	@After
	public void tearDown() {
		Phone.stopCard();
	}

	/** The browser on the given folder, opened from Main as a user does. */
	private LocalBrowser browse(boolean cloud, String folder) {
		Main main = Phone.main();
		Phone.click(main, cloud ? R.id.ivCloud : R.id.ivLocal);
		LocalBrowser browser = Phone.next(main, LocalBrowser.class);
		// The card's listing arrives in the background, so the test waits for the "Cloud" title
		// before tapping a folder.
		if (cloud)
			Phone.waitFor(() -> Phone.text(browser, R.id.BrowserTitle).equals("Cloud"));
		Phone.tap(browser, folder);
		Phone.waitFor(() -> Phone.text(browser, R.id.BrowserTitle).endsWith("/" + folder));
		return browser;
	}

	/** A while later, no check of the screen's own is left posting itself on its thread. */
	private static void quiet(Activity screen) {
		// Two seconds of looper time lets any check that reposts itself run again. The queue is
		// then walked through its private mMessages list and each message's next link. A callback
		// whose class name starts with the screen's class, such as its inner or anonymous classes,
		// fails the test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
			assertFalse("a check keeps posting itself", m.getCallback() != null && m.getCallback().getClass().getName().startsWith(screen.getClass().getName()));
	}

	private static Bitmap shown(ImageView view) {
		return view == null || view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** The colour at the middle of the shown bitmap, from the photos that the tests make. */
	private static int colour(ImageView view) {
		Bitmap bitmap = shown(view);
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		// Each channel becomes 0 or 255 by its top bit, so JPEG noise does not matter. For
		// example, 0xffef1208 has red 0xef, green 0x12 and blue 0x08; only red has its top bit
		// set, so the result is 0xffff0000, which is RED.
		return 0xff000000 | ((pixel & 0x800000) != 0 ? 0xff0000 : 0) | ((pixel & 0x8000) != 0 ? 0xff00 : 0) | ((pixel & 0x80) != 0 ? 0xff : 0);
	}

	@Test
	public void localPhotoShowsSwipesAndLongPressDeletes() throws Exception {
		Phone.write(Phone.local("p/a.jpg"), Phone.jpeg(RED));
		Phone.write(Phone.local("p/b.jpg"), Phone.jpeg(GREEN));
		Phone.write(Phone.local("p/c.jpg"), Phone.jpeg(BLUE));
		Phone.write(Phone.local("p/notes.txt"), "text".getBytes());
		LocalBrowser browser = browse(false, "p");
		Phone.tap(browser, "a.jpg");
		ViewPagerShow viewer = Phone.next(browser, ViewPagerShow.class);
		ViewPager pager = viewer.findViewById(R.id.ViewPager);
		// The wait is for the decoded 64-pixel photo, not a placeholder.
		Phone.waitFor(() -> viewer.adapter.ivMap.containsKey(0) && shown(viewer.adapter.ivMap.get(0)).getWidth() == 64);
		assertEquals(RED, colour(viewer.adapter.ivMap.get(0)));
		assertTrue(pager.performLongClick());

		pager.setCurrentItem(1);
		Phone.waitFor(() -> shown(viewer.adapter.ivMap.get(1)).getWidth() == 64);
		assertEquals(GREEN, colour(viewer.adapter.ivMap.get(1)));

		viewer.adapter.ivMap.get(1).performLongClick();
		Phone.idle();
		assertEquals(viewer.getString(R.string.delete_file), Phone.alertText());
		Phone.ok();
		assertFalse(Phone.local("p/b.jpg").exists());
		// Three .jpg files less the deleted one makes two pages; notes.txt was never a page.
		assertEquals(2, pager.getAdapter().getCount());
		// After the delete, c.jpg moves to index 1 and must be loaded there, with the pager still
		// on item 1.
		Phone.waitFor(() -> viewer.adapter.ivMap.get(1) != null && shown(viewer.adapter.ivMap.get(1)) != null
				&& shown(viewer.adapter.ivMap.get(1)).getWidth() == 64);
		assertEquals(BLUE, colour(viewer.adapter.ivMap.get(1)));
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void deletingTheOnlyPhotoLeavesNoPage() throws Exception {
		Phone.write(Phone.local("one/a.jpg"), Phone.jpeg(RED));
		LocalBrowser browser = browse(false, "one");
		Phone.tap(browser, "a.jpg");
		ViewPagerShow viewer = Phone.next(browser, ViewPagerShow.class);
		Phone.waitFor(() -> viewer.adapter.ivMap.containsKey(0) && shown(viewer.adapter.ivMap.get(0)).getWidth() == 64);
		viewer.adapter.ivMap.get(0).performLongClick();
		Phone.idle();
		Phone.ok();
		assertFalse(Phone.local("one/a.jpg").exists());
		assertEquals(0, ((ViewPager) viewer.findViewById(R.id.ViewPager)).getAdapter().getCount());
	}

	@Test
	public void localFileThatIsNoImageKeepsThePlaceholder() throws Exception {
		// These bytes do not decode as an image. The page keeps its placeholder, a long-press
		// opens no dialog, and the file stays.
		Phone.write(Phone.local("q/bad.jpg"), "no image".getBytes());
		LocalBrowser browser = browse(false, "q");
		Phone.tap(browser, "bad.jpg");
		ViewPagerShow viewer = Phone.next(browser, ViewPagerShow.class);
		Intent intent = viewer.getIntent();
		ArrayList<Constants.FileItem> photos = intent.getParcelableArrayListExtra("PhotoList");
		Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		Bitmap placeholder = shown(viewer.adapter.ivMap.get(0));
		assertEquals(1, photos.size());
		viewer.adapter.ivMap.get(0).performLongClick();
		Phone.idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Phone.local("q/bad.jpg").exists());
		assertEquals(placeholder, shown(viewer.adapter.ivMap.get(0)));
	}

	/**
	 * Makes a green DSC_0002 of width × width*3/4, for example 640 × 480, and a 64-pixel red
	 * DSC_0001. DSC_0001 is page 0 and DSC_0002 is page 1.
	 */
	private File card(int width) throws Exception {
		File card = Phone.card();
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, width * 3 / 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.GREEN);
		g.fillRect(0, 0, width, width);
		File photo = new File(card, "sd/DCIM/100MEDIA/DSC_0002.JPG");
		photo.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(image, "jpg", photo);
		Phone.write(new File(card, "sd/DCIM/100MEDIA/DSC_0001.JPG"), Phone.jpeg(RED));
		return card;
	}

	/** The long-press offers to save the card's photo, and the whole file lands on the phone. */
	private void saves(Activity screen, Runnable longPress, File card, String name) throws Exception {
		longPress.run();
		Phone.idle();
		assertEquals(screen.getString(R.string.download_file), Phone.alertText());
		Phone.ok();
		File copy = Phone.local("100MEDIA/" + name);
		// Comparing every byte with the card's file shows that the whole photo was saved, not the
		// thumbnail.
		Phone.waitFor(() -> copy.exists() && !ShadowDialog.getLatestDialog().isShowing());
		assertArrayEquals(Files.readAllBytes(new File(card, "sd/DCIM/100MEDIA/" + name).toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void cloudPhotoShowsThumbnailThenFullImageAndLongPressSaves() throws Exception {
		File card = card(640);
		LocalBrowser browser = browse(true, "100MEDIA");
		Phone.tap(browser, "DSC_0002.JPG");
		ViewPagerShow viewer = Phone.next(browser, ViewPagerShow.class);
		// First the 160-pixel thumbnail shows, then the 640-pixel full image.
		Phone.waitFor(() -> shown(viewer.adapter.ivMap.get(1)) != null && shown(viewer.adapter.ivMap.get(1)).getWidth() == 160);
		Phone.waitFor(() -> shown(viewer.adapter.ivMap.get(1)).getWidth() == 640);
		assertEquals(GREEN, colour(viewer.adapter.ivMap.get(1)));

		saves(viewer, () -> viewer.adapter.ivMap.get(1).performLongClick(), card, "DSC_0002.JPG");
	}

	@Test
	public void failedFullImageKeepsTheThumbnail() throws Exception {
		File card = card(640);
		// The card lists and makes thumbnails, but sends no file.
		AtomicInteger refused = new AtomicInteger();
		CardStandIn stand_in = new CardStandIn(card);
		Phone.serve(exchange -> {
			// Only downloads get an empty 404; listings and thumbnails go through CardStandIn.
			if (exchange.getRequestURI().getPath().endsWith("wifi_download")) {
				refused.incrementAndGet();
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			} else
				stand_in.handle(exchange);
		});
		LocalBrowser browser = browse(true, "100MEDIA");
		Phone.tap(browser, "DSC_0002.JPG");
		ViewPagerShow viewer = Phone.next(browser, ViewPagerShow.class);
		Phone.waitFor(() -> refused.get() > 0);
		Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// After the refused download, the page still shows the 160-pixel thumbnail.
		assertEquals(160, shown(viewer.adapter.ivMap.get(1)).getWidth());
	}

	@Test
	public void swipeDuringAFullImageFetchLeavesTheNextPageSaving() throws Exception {
		File card = card(640);
		// The card holds back the full image of the first page until the user has swiped away.
		CountDownLatch swiped = new CountDownLatch(1);
		// DSC_0002's full image is held until swiped counts down; asked shows that the request has
		// arrived.
		AtomicInteger asked = Phone.holdBack(card, "wifi_download?fn=DSC_0002.JPG", swiped);
		LocalBrowser browser = browse(true, "100MEDIA");
		Phone.tap(browser, "DSC_0002.JPG");
		ViewPagerShow viewer = Phone.next(browser, ViewPagerShow.class);
		Phone.waitFor(() -> asked.get() > 0);
		((ViewPager) viewer.findViewById(R.id.ViewPager)).setCurrentItem(0);
		swiped.countDown();
		Phone.waitFor(() -> shown(viewer.adapter.ivMap.get(0)) != null && !ShadowDialog.getLatestDialog().isShowing());

		saves(viewer, () -> viewer.adapter.ivMap.get(0).performLongClick(), card, "DSC_0001.JPG");
	}

	/** The gallery or the pager, opened on DSC_0002. */
	private Activity onDSC_0002(LocalBrowser browser, boolean gallery) {
		if (gallery)
			return gallery(browser, "DSC_0002.JPG");
		Phone.tap(browser, "DSC_0002.JPG");
		return Phone.next(browser, ViewPagerShow.class);
	}

	/** Moves the screen to a photo, as a swipe or a tap on the gallery does. */
	private static IntConsumer select(Activity screen) {
		// The gallery moves by setSelection and the pager by setCurrentItem; both take a position,
		// so one test can drive either screen.
		if (screen instanceof GalleryShow)
			return ((Gallery) screen.findViewById(R.id.Gallery01))::setSelection;
		return ((ViewPager) screen.findViewById(R.id.ViewPager))::setCurrentItem;
	}

	/**
	 * The card refuses DSC_0002's full image and holds back DSC_0001's. The screen opens on DSC_0002,
	 * the user goes to DSC_0001 and, while its full image is fetched, back: the screen's thread goes
	 * on at once, and DSC_0002's is asked again once the other fetch has stopped.
	 */
	private void backDuringAnotherPhotosFetch(boolean gallery) throws Exception {
		File card = card(640);
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger refused = new AtomicInteger(), held = new AtomicInteger();
		CardStandIn stand_in = new CardStandIn(card);
		Phone.serve(exchange -> {
			String request = exchange.getRequestURI().toString();
			if (request.contains("wifi_download?fn=DSC_0002")) {
				refused.incrementAndGet();
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			if (request.contains("wifi_download?fn=DSC_0001")) {
				held.incrementAndGet();
				try {
					release.await(15, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			stand_in.handle(exchange);
		});
		IntConsumer select = select(onDSC_0002(browse(true, "100MEDIA"), gallery));
		// Trace: the screen opens on page 1 and DSC_0002 is refused once; page 0 starts DSC_0001's
		// fetch, which is held; the user returns to page 1 while it waits.
		Phone.waitFor(() -> refused.get() == 1);
		select.accept(0);
		Phone.waitFor(() -> held.get() == 1);
		select.accept(1);
		long start = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// A main thread waiting on the held fetch could stay blocked for up to the latch's 15 s; 5
		// s of real time allows the two looper seconds and no such wait.
		assertTrue("the screen waited on the other fetch", System.currentTimeMillis() - start < 5000);
		release.countDown();
		// After the release, DSC_0002 must be asked for a second time.
		Phone.waitFor(() -> refused.get() == 2);
	}

	@Test
	public void backDuringAnotherPhotosFetchKeepsThePagerGoing() throws Exception {
		backDuringAnotherPhotosFetch(false);
	}

	@Test
	public void backDuringAnotherPhotosFetchKeepsTheGalleryGoing() throws Exception {
		backDuringAnotherPhotosFetch(true);
	}

	/** GalleryShow with the extras that the browser gives ViewPagerShow. */
	private GalleryShow gallery(LocalBrowser browser, String photo) {
		Phone.tap(browser, photo);
		Intent intent = shadowOf(browser).getNextStartedActivity();
		// setClass reuses the browser's intent, extras included, for GalleryShow.
		intent.setClass(browser, GalleryShow.class);
		return Robolectric.buildActivity(GalleryShow.class, intent).setup().get();
	}

	private void longPress(Activity screen, int position) {
		Gallery gallery = screen.findViewById(R.id.Gallery01);
		// Calls the listener directly with a null view, the same way Phone.longPress does for the
		// grid.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, position, position);
		Phone.idle();
	}

	@Test
	public void galleryShowsLocalPhotosAndLongPressDeletes() throws Exception {
		Phone.write(Phone.local("g/a.jpg"), Phone.jpeg(RED));
		Phone.write(Phone.local("g/b.jpg"), Phone.jpeg(BLUE));
		GalleryShow show = gallery(browse(false, "g"), "b.jpg");
		Phone.waitFor(() -> show.adapter.ivMap.containsKey(1) && shown(show.adapter.ivMap.get(1)).getWidth() == 64);
		assertEquals(BLUE, colour(show.adapter.ivMap.get(1)));

		longPress(show, 1);
		assertEquals(show.getString(R.string.delete_file), Phone.alertText());
		Phone.ok();
		assertFalse(Phone.local("g/b.jpg").exists());
		assertEquals(1, show.adapter.getCount());
	}

	@Test
	public void galleryLongPressSavesACloudPhoto() throws Exception {
		File card = card(64);
		// The wait is for a 64-pixel bitmap, the width of the red DSC_0001 file.
		GalleryShow show = gallery(browse(true, "100MEDIA"), "DSC_0001.JPG");
		Phone.waitFor(() -> show.adapter.ivMap.containsKey(0) && shown(show.adapter.ivMap.get(0)).getWidth() == 64);
		assertEquals(RED, colour(show.adapter.ivMap.get(0)));

		saves(show, () -> longPress(show, 0), card, "DSC_0001.JPG");
	}

	/**
	 * The user leaves DSC_0002 and comes back while its thumbnail is shown: once before its full
	 * image is asked for, once while that is on its way. The card is asked for it once, and no check
	 * is left posting itself when it is shown.
	 */
	private void selectedAgainWhileTheThumbnailShows(boolean gallery) throws Exception {
		File card = card(640);
		// A latch of zero lets await return at once, so holdBack here only counts requests for
		// DSC_0002's full image.
		AtomicInteger fetched = Phone.holdBack(card, "wifi_download?fn=DSC_0002", new CountDownLatch(0));
		LocalBrowser browser = browse(true, "100MEDIA");
		// The screen's reads run only when the test says.
		PausedExecutorService background = new PausedExecutorService();
		// AsyncTasks now wait in this executor and run only at each runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
		Activity screen = onDSC_0002(browser, gallery);
		IntConsumer select = select(screen);
		background.runAll();
		Phone.idle();
		for (int round = 0; round < 2; round++) {
			select.accept(0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			select.accept(1);
			// Round 0 stays on DSC_0002 for 1000 ms of looper time and round 1 for only 100 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(round == 0 ? 1000 : 100));
		}
		background.runAll();
		Phone.idle();
		// One full-image request in all, whatever the returns to the page.
		assertEquals(1, fetched.get());
		quiet(screen);
	}

	@Test
	public void pagerSelectedAgainAsksOnceAndStopsChecking() throws Exception {
		selectedAgainWhileTheThumbnailShows(false);
	}

	@Test
	public void gallerySelectedAgainAsksOnceAndStopsChecking() throws Exception {
		selectedAgainWhileTheThumbnailShows(true);
	}
}
