/*
 * Tests Shutter, which keeps checking the card's DCIM folders and shows each new photo. setUp puts
 * one red photo on the card first, opens Shutter from Main and waits for the first listing, so
 * that photo counts as already there and the image view's tag reads "null". A shown photo sets the
 * tag to "used" and is recognised by the colour at its middle. A long-press asks whether to save
 * the photo, and the positive button copies it under SkyShareSD at the same path below DCIM.
 */
package com.sp.wifi_s10_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The remote shutter, as Main's Shutter button opens it. */
@RunWith(RobolectricTestRunner.class)
public class ShutterTest {
	private File card;
	private ActivityController<Shutter> controller;
	private Shutter shutter;
	private ImageView iv;

	@Before
	public void setUp() throws Exception {
		card = Phone.card();
		Phone.write(new File(card, "sd/DCIM/100MEDIA/DSC_0001.JPG"), Phone.jpeg(0xff0000));
		Main main = Phone.main();
		Phone.click(main, R.id.ivShutter);
		// The controller is kept so that a test can pause and resume the activity.
		controller = Robolectric.buildActivity(Shutter.class, shadowOf(main).getNextStartedActivity()).setup();
		shutter = controller.get();
		iv = shutter.findViewById(R.id.ivShutter);
		// The card's folders are listed, then the busy dialog goes.
		Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@After
	public void tearDown() {
		Phone.stopCard();
	}

	private File photo(String path, int colour) throws Exception {
		return Phone.write(new File(card, "sd/DCIM/" + path), Phone.jpeg(colour));
	}

	private int shownColour() {
		Bitmap bitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		// OR-ing 0xff000000 forces full alpha, so only the colour bytes matter.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) | 0xff000000;
	}

	private void waitForPhoto(int colour) {
		// Only the red and blue bytes are compared, each within 64, because JPEG shifts exact
		// values. For green 0xff00ff00 both must be near 0, which a red or blue photo is not.
		Phone.waitFor(() -> iv.getTag().equals("used") && Math.abs((shownColour() & 0xff) - (colour & 0xff)) < 64
				&& Math.abs(((shownColour() >> 16) & 0xff) - ((colour >> 16) & 0xff)) < 64);
	}

	/** Two polls go by. */
	private void twoPolls() throws Exception {
		for (int i = 0; i < 2; i++) {
			// Each round moves the main looper 2.1 s forward, gives the app's real threads 300 ms,
			// then runs what they posted.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
			Thread.sleep(300);
			Phone.idle();
		}
	}

	private void longPressAnd(int button) {
		iv.performLongClick();
		Phone.idle();
		assertEquals(shutter.getString(R.string.save_picture), Phone.alertText());
		Phone.alert().getButton(button).performClick();
		Phone.idle();
	}

	@Test
	public void newPhotoIsDownloadedShownAndSaved() throws Exception {
		assertEquals("null", iv.getTag());
		File photo = photo("100MEDIA/DSC_0002.JPG", 0x00ff00);
		waitForPhoto(0xff00ff00);
		// A progress dialog must have appeared during the download.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));

		longPressAnd(DialogInterface.BUTTON_POSITIVE);
		// The copy keeps the card's path below DCIM, 100MEDIA/DSC_0002.JPG, and every byte.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(Phone.local("100MEDIA/DSC_0002.JPG").toPath()));

		// Polling goes on.
		photo("100MEDIA/DSC_0003.JPG", 0x0000ff);
		waitForPhoto(0xff0000ff);
	}

	@Test
	public void newFolderWithAPhotoIsShownButNotTheCardsOwnFolders() throws Exception {
		photo("199_WIFI/DSC_0009.JPG", 0x0000ff);
		new File(card, "sd/DCIM/101EMPTY").mkdirs();
		// Neither 199_WIFI with a photo nor 101EMPTY without one gets shown.
		twoPolls();
		assertEquals("null", iv.getTag());

		photo("102NEW/DSC_0100.JPG", 0x00ff00);
		waitForPhoto(0xff00ff00);

		// A negative answer saves nothing, and the next photo in the same folder is still picked
		// up.
		longPressAnd(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(Phone.local("102NEW/DSC_0100.JPG").exists());
		photo("102NEW/DSC_0101.JPG", 0x0000ff);
		waitForPhoto(0xff0000ff);
	}

	@Test
	public void pauseStopsPollingResumeRestartsAndBackCloses() throws Exception {
		controller.pause();
		photo("100MEDIA/DSC_0002.JPG", 0x00ff00);
		// While the screen is paused, a new photo stays unshown across two rounds; resume finds
		// it.
		twoPolls();
		assertEquals("null", iv.getTag());
		controller.resume();
		waitForPhoto(0xff00ff00);

		shutter.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shutter.isFinishing());
		photo("100MEDIA/DSC_0003.JPG", 0x0000ff);
		twoPolls();
		// After Back, a later photo is not shown and the view holds no bitmap.
		assertNull(((BitmapDrawable) iv.getDrawable()).getBitmap());
	}
}
