/*
 * Checks Main, the first screen, under Robolectric. Starting it must show a bitmap on each button,
 * create the SkyShareSD folder and empty the app's temp and thumbnail folders, and Back must empty
 * temp again and finish the screen. The second test puts Phone.wifi through three wrong network
 * states and expects each card button to show the matching alert and start nothing. Local must
 * open LocalBrowser with cloud false on any network, and Cloud on the card's gateway must open it
 * with cloud true.
 */
package com.sp.wifi_s10_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, and the network gate in front of the card's screens. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * This is the app's folder on Robolectric's external storage; files are placed under it before
	 * Main starts, so that the start has something to remove.
	 */
	private final String data = Environment.getExternalStorageDirectory() + "/Android/data/com.sp.wifi_s10_v2";

	@Test
	public void startShowsTheFourButtonsAndEmptiesTheTempFolders() throws Exception {
		// One byte is enough, because only whether the files still exist is checked.
		File temp = Phone.write(new File(data, "temp/ftptmp"), new byte[] {1});
		File thumbnail = Phone.write(new File(data, "thumbnail/a.JPG"), new byte[] {1});

		Main main = Phone.main();

		// If one of these five views had no drawable, the cast and getBitmap would throw, so the
		// test stops with an exception rather than an assertion.
		for (int id : new int[] {R.id.ivCloud, R.id.ivLocal, R.id.ivShutter, R.id.ivSetup, R.id.ivSP0}) {
			ImageView button = main.findViewById(id);
			assertNotNull(((BitmapDrawable) button.getDrawable()).getBitmap());
		}
		// Phone.local("") is the SkyShareSD root itself, which the start must have created.
		assertTrue(Phone.local("").isDirectory());
		assertFalse(temp.exists());
		assertFalse(thumbnail.exists());

		// The temp file is written again after the start, so the check below shows that Back
		// empties it, and not only the start.
		Phone.write(temp, new byte[] {1});
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(temp.exists());
		assertTrue(main.isFinishing());
	}

	@Test
	public void cardScreensOpenOnlyOnTheCardsNetwork() {
		Main main = Phone.main();
		int[] buttons = {R.id.ivCloud, R.id.ivShutter, R.id.ivSetup};
		// Each row holds Wi-Fi enabled, connected, the DHCP gateway and the message expected.
		// Wi-Fi off gives enable_wireless, on but not connected gives disconnect_wireless, and
		// connected to a gateway other than CARD_GATEWAY gives wrong_ap.
		Object[][] states = {
				{false, false, Phone.CARD_GATEWAY, R.string.enable_wireless},
				{true, false, Phone.CARD_GATEWAY, R.string.disconnect_wireless},
				{true, true, 0x0101A8C0, R.string.wrong_ap}};
		for (Object[] state : states) {
			Phone.wifi((Boolean) state[0], (Boolean) state[1], (Integer) state[2]);
			for (int button : buttons) {
				Phone.click(main, button);
				assertEquals(main.getString((Integer) state[3]), Phone.alertText());
				// Phone.alert returns the latest dialog only while it is showing, so it is
				// dismissed before the next click.
				Phone.alert().dismiss();
				// Null means the network check stopped the button before any intent was queued.
				assertNull(shadowOf(main).getNextStartedActivity());
			}
		}

		// Local needs no network.
		Phone.click(main, R.id.ivLocal);
		// This takes the intent off Robolectric's queue, so the Cloud check below sees only
		// Cloud's intent.
		Intent local = shadowOf(main).getNextStartedActivity();
		assertEquals(LocalBrowser.class.getName(), local.getComponent().getClassName());
		// The default of true makes this fail when the extra is absent, so Local must send
		// cloud=false explicitly; the Cloud check uses the opposite default.
		assertFalse(local.getBooleanExtra("cloud", true));

		Phone.wifi(true, true, Phone.CARD_GATEWAY);
		Phone.click(main, R.id.ivCloud);
		Intent cloud = shadowOf(main).getNextStartedActivity();
		assertEquals(LocalBrowser.class.getName(), cloud.getComponent().getClassName());
		assertTrue(cloud.getBooleanExtra("cloud", false));
		assertNull(Phone.alert());
	}
}
