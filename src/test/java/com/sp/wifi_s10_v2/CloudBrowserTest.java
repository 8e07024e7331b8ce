/*
 * Robolectric tests of the card browser that Main's Cloud button opens. setUp writes two JPEGs, a
 * 300000-byte video and an empty folder under the card folder, and tearDown calls Phone.stopCard.
 * Each test drives the browser through Phone's helpers. It checks the grid's names and items, the
 * copies written under Phone.local, the dialogs shown and the intents started. Several tests use
 * Phone.holdBack with a latch so that they can act while a card request is still pending.
 */
package com.sp.wifi_s10_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;



import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The card's photos and videos, as Main's Cloud button opens them. */
@RunWith(RobolectricTestRunner.class)
public class CloudBrowserTest {
	/**
	 * Root of the card's files; item paths such as "/sd/DCIM/100MEDIA/DSC_0001.JPG" are relative
	 * to it.
	 */
	private File card;
	private LocalBrowser browser;
	private GridAdapter la;

	@Before
	public void setUp() throws Exception {
		card = Phone.card();
		Phone.write(new File(card, "sd/DCIM/100MEDIA/DSC_0001.JPG"), Phone.jpeg(0xff0000));
		Phone.write(new File(card, "sd/DCIM/100MEDIA/DSC_0002.JPG"), Phone.jpeg(0x0000ff));
		Phone.write(new File(card, "sd/DCIM/100MEDIA/MOV_0003.MP4"), new byte[300000]);
		new File(card, "sd/DCIM/101OTHER").mkdirs();
	}

	@After
	public void tearDown() {
		Phone.stopCard();
	}

	/**
	 * Later tests that need the opened browser and its adapter must call this first.
	 */
	private void open() {
		Main main = Phone.main();
		Phone.click(main, R.id.ivCloud);
		browser = Phone.next(main, LocalBrowser.class);
		la = Phone.adapter(browser);
	}

	private void openFolder() {
		open();
		Phone.waitFor(() -> Phone.text(browser, R.id.BrowserTitle).equals("Cloud"));
		Phone.tap(browser, "100MEDIA");
		Phone.waitFor(() -> Phone.text(browser, R.id.BrowserTitle).equals("Cloud/100MEDIA"));
	}

	private void download(String name) {
		Phone.longPress(browser, name);
		assertEquals(browser.getString(R.string.download_file), Phone.alertText());
		Phone.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download is complete once the latest dialog is a progress dialog that is no longer
		// showing.
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
	}

	private byte[] cardBytes(String name) throws Exception {
		return Files.readAllBytes(new File(card, "sd/DCIM/100MEDIA/" + name).toPath());
	}

	@Test
	public void browseListsFoldersAndFilesWithThumbnailsFromTheCard() throws Exception {
		open();
		Phone.waitFor(() -> Phone.text(browser, R.id.BrowserTitle).equals("Cloud"));
		// Folders sort by name, so 100MEDIA comes before 101OTHER, and the empty folder still
		// lists.
		assertEquals(List.of("100MEDIA", "101OTHER"), Phone.names(browser));

		Phone.tap(browser, "100MEDIA");
		Phone.waitFor(() -> Phone.text(browser, R.id.BrowserTitle).equals("Cloud/100MEDIA"));
		assertEquals(List.of("DSC_0001.JPG", "DSC_0002.JPG", "MOV_0003.MP4"), Phone.names(browser));
		assertEquals("/sd/DCIM/100MEDIA/DSC_0001.JPG", la.getItem(0).Path);
		assertEquals(Constants.TYPE_PHOTO, la.getItem(0).Type);
		// The video has 300000 bytes, and 300000 / 1024 is 292.97, which getSizeString prints as
		// "293.0 KB".
		assertEquals("293.0 KB", la.getItem(2).Size);
		// The listing's date must come from the file's modification time in milliseconds,
		// formatted by getDateString.
		assertEquals(HTTPclass.getDateString(new File(card, "sd/DCIM/100MEDIA/MOV_0003.MP4").lastModified()), la.getItem(2).Date);

		Phone.click(browser, R.id.ivPhoto);
		// Each poll that misses the cache asks the handler to load again, up to
		// LocalBitmapSoftReference's skip limit; position 1 is DSC_0002.JPG's place in the list.
		Phone.waitFor(() -> la.Thumbnail.getBitmap("/sd/DCIM/100MEDIA/DSC_0002.JPG", 1) != null);
		File thumbnails = new File(Environment.getExternalStorageDirectory(), "Android/data/com.sp.wifi_s10_v2/thumbnail");
		// The fetched thumbnail is also stored on the phone under the thumbnail folder.
		assertTrue(new File(thumbnails, "DSC_0002.JPG").length() > 0);

		Phone.back(browser);
		Phone.waitFor(() -> Phone.text(browser, R.id.BrowserTitle).equals("Cloud"));
		// The first back climbs from 100MEDIA to the root; the second, at the root, finishes the
		// browser.
		Phone.back(browser);
		assertTrue(browser.isFinishing());
	}

	@Test
	public void folderListingReachesTheGridOnTheUiThreadOnly() throws Exception {
		CountDownLatch listed = new CountDownLatch(1);
		// The card's listing of 100MEDIA waits for the latch; asked counts the requests that
		// reached it.
		AtomicInteger asked = Phone.holdBack(card, "wifi_filelist?fn=/www/sd/DCIM/100MEDIA", listed);
		open();
		Phone.waitFor(() -> Phone.text(browser, R.id.BrowserTitle).equals("Cloud"));
		Phone.tap(browser, "100MEDIA");
		Phone.waitFor(() -> asked.get() > 0);
		listed.countDown();
		// The listing comes back while the UI thread does not run: the grid's list stays as it was.
		for (long end = System.currentTimeMillis() + 15000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		// The main looper stays idle in the loop above, so the grid must still show the root's
		// folders.
		assertEquals(List.of("100MEDIA", "101OTHER"), Phone.names(browser));
		// Only after the queued UI work runs may the new listing replace the grid's items.
		Phone.idle();
		assertEquals(List.of("DSC_0001.JPG", "DSC_0002.JPG", "MOV_0003.MP4"), Phone.names(browser));
	}

	@Test
	public void unreachableCardSaysSoAndCloses() {
		// With the card stopped before the browser opens, the first listing fails.
		Phone.stopCard();
		open();
		Phone.waitFor(() -> Phone.alert() != null);
		assertEquals(browser.getString(R.string.wrong_ap), shadowOf(Phone.alert()).getTitle().toString());
		// OK on the wrong_ap alert must finish the browser.
		Phone.ok();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void longPressDownloadsOnceAndSelectModeDownloadsEveryCheckedFile() throws Exception {
		openFolder();
		download("DSC_0001.JPG");
		File copy = Phone.local("100MEDIA/DSC_0001.JPG");
		assertArrayEquals(cardBytes("DSC_0001.JPG"), Files.readAllBytes(copy.toPath()));

		// A copy that exists is not fetched again.
		Phone.write(copy, "kept".getBytes());
		download("DSC_0001.JPG");
		// The second long press must skip the download, so the local bytes stay "kept".
		assertEquals("kept", new String(Files.readAllBytes(copy.toPath())));

		// In select mode ivAll downloads every checked file, one after another.
		Phone.click(browser, R.id.ivSelect);
		Phone.tap(browser, "DSC_0002.JPG");
		Phone.tap(browser, "MOV_0003.MP4");
		Phone.click(browser, R.id.ivAll);
		// Done once the selection has been cleared and the last progress dialog has closed.
		Phone.waitFor(() -> !la.anySelect() && !ShadowDialog.getLatestDialog().isShowing());
		assertArrayEquals(cardBytes("DSC_0002.JPG"), Files.readAllBytes(Phone.local("100MEDIA/DSC_0002.JPG").toPath()));
		assertArrayEquals(cardBytes("MOV_0003.MP4"), Files.readAllBytes(Phone.local("100MEDIA/MOV_0003.MP4").toPath()));
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
		// The card holds back the video until Cancel has been pressed.
		CountDownLatch cancelled = new CountDownLatch(1);
		// Only the video's download request is held back; the photo's goes through.
		Phone.holdBack(card, "wifi_download?fn=MOV_0003.MP4", cancelled);
		openFolder();
		// The photo downloads first so that the video's bar could wrongly start from its byte
		// count.
		download("DSC_0001.JPG");
		Phone.longPress(browser, "MOV_0003.MP4");
		Phone.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		// The bar starts from nothing, not from the last download's bytes.
		assertEquals(0, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());

		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the cancel click's work before the card answers, so HttpGet sees the raised flag.
		Phone.idle();
		cancelled.countDown();
		Phone.waitFor(() -> browser.getString(R.string.download_fail).equals(Phone.alertText()));
		// HttpGet deletes its file when a transfer is cancelled or fails.
		assertFalse(Phone.local("100MEDIA/MOV_0003.MP4").exists());

		// That cancel does not stop the photo screen's fetch of the full image.
		Phone.tap(browser, "DSC_0001.JPG");
		Phone.next(browser, ViewPagerShow.class);
		Phone.waitFor(() -> new File(Environment.getExternalStorageDirectory(), "Android/data/com.sp.wifi_s10_v2/temp/DSC_0001.JPG").exists());
	}

	@Test
	public void videoPlaysOnlineOrDownloadedOrFromTheLocalCopy() throws Exception {
		openFolder();
		Phone.tap(browser, "MOV_0003.MP4");
		assertEquals(browser.getString(R.string.play_method), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Item 0 streams from the card: the URL is the card's address followed by the item's path.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Phone.idle();
		Intent online = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, online.getAction());
		assertEquals("http://192.168.6.1/sd/DCIM/100MEDIA/MOV_0003.MP4", online.getData().toString());

		Phone.tap(browser, "MOV_0003.MP4");
		// Item 1 downloads the video and then plays the local copy.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		String copy = Phone.local("100MEDIA/MOV_0003.MP4").getPath();
		Intent[] played = new Intent[1];
		Phone.waitFor(() -> (played[0] = shadowOf(browser).getNextStartedActivity()) != null);
		assertEquals(copy, played[0].getData().toString());
		assertEquals("video/*", played[0].getType());
		assertArrayEquals(cardBytes("MOV_0003.MP4"), Files.readAllBytes(new File(copy).toPath()));

		// With the copy there, it plays at once.
		Dialog before = ShadowDialog.getLatestDialog();
		Phone.tap(browser, "MOV_0003.MP4");
		// No new dialog appears when the copy exists.
		assertEquals(before, ShadowDialog.getLatestDialog());
		assertEquals(copy, shadowOf(browser).getNextStartedActivity().getData().toString());
		// Exactly one activity is started for that tap.
		assertNull(shadowOf(browser).getNextStartedActivity());
	}
}
