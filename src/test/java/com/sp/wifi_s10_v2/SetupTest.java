/*
 * Tests the Setup screen against a CardStandIn server, which Phone.card starts before each test
 * and Phone.stopCard stops after it. It covers reading the SSID, the key and the WPA2 switch from
 * wsd.conf, editing them through dialogs and posting them back, and the 8 to 31 character limits.
 * It also covers turning protection off and on, a card that does not answer, and the About status
 * screen with its failure path. open() is the common entry: it clicks Setup on Main, builds the
 * activity that was asked for and waits until the busy dialog has gone, so that each test starts
 * with the card's settings loaded.
 */
package com.sp.wifi_s10_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The card's Wi-Fi settings and its status, as Main's Setup button opens them. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	/**
	 * This is the temporary card root from Phone.card; wsd() reads its config so that tests can
	 * see what Setup posted.
	 */
	private File card;
	private Main main;

	@Before
	public void setUp() throws Exception {
		card = Phone.card();
		main = Phone.main();
	}

	@After
	public void tearDown() {
		Phone.stopCard();
	}

	private Setup open() {
		Phone.click(main, R.id.ivSetup);
		Setup setup = Phone.next(main, Setup.class);
		// The wait relies on a dialog having been shown by this point; the latest dialog is the
		// one shown while the settings are read.
		Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return setup;
	}

	private String wsd() throws Exception {
		return Files.readString(new File(card, "mtd/config/wsd.conf").toPath());
	}

	/** Taps the row, types the text into the dialog and presses OK. */
	private static void edit(Activity setup, int row, String text) {
		Phone.click(setup, row);
		((EditText) Phone.alert().findViewById(R.id.et)).setText(text);
		// The OK press is where Setup checks the length; a refusal shows its own alert, which
		// callers must dismiss.
		Phone.ok();
	}

	@Test
	public void editedSettingsArePostedAndReadBackThenTheCardRestarts() throws Exception {
		Setup setup = open();
		// These values come from the wsd.conf written by Phone.card: WIFISSID CardName1, key
		// secret123 and switch true, so the toggle is checked.
		assertEquals("CardName1", Phone.text(setup, R.id.tvSSID));
		assertEquals("secret123", Phone.text(setup, R.id.tvPsw));
		assertTrue(((ToggleButton) setup.findViewById(R.id.tgbtnPsw)).isChecked());

		edit(setup, R.id.ssidLayout, "NewCard12");
		edit(setup, R.id.pswLayout, "password99");
		assertEquals("NewCard12", Phone.text(setup, R.id.tvSSID));
		// OK posts the edited values; the file is read only after the reboot alert appears.
		Phone.click(setup, R.id.btnOk);
		Phone.waitFor(() -> setup.getString(R.string.reboot).equals(Phone.alertText()));
		assertTrue(wsd().contains("WIFISSID: NewCard12\n"));
		assertTrue(wsd().contains("Host WPA2 Key: password99\n"));
		// The switch stays true because only the two texts were edited.
		assertTrue(wsd().contains("Host WPA2 Switch: true\n"));
		Phone.ok();
		assertTrue(setup.isFinishing());

		// A new Setup reads the card again, so these values must come back from the file and not
		// from the first screen.
		Setup again = open();
		assertEquals("NewCard12", Phone.text(again, R.id.tvSSID));
		assertEquals("password99", Phone.text(again, R.id.tvPsw));
		// Nothing was edited, so OK finishes the screen at once, without any wait.
		Phone.click(again, R.id.btnOk);
		assertTrue(again.isFinishing());
	}

	@Test
	public void textsOf8To31CharactersAreTaken() throws Exception {
		Setup setup = open();
		// Both rows have the same limits. 7 characters gets minimum8words and 32 gets
		// maximum31words, and each refusal leaves the shown text as it was. 31 and 8 characters
		// are taken and shown.
		for (int row : new int[] {R.id.ssidLayout, R.id.pswLayout}) {
			int shown = row == R.id.ssidLayout ? R.id.tvSSID : R.id.tvPsw;
			String before = Phone.text(setup, shown);
			edit(setup, row, "1234567");
			assertEquals(setup.getString(R.string.minimum8words), Phone.alertText());
			Phone.ok();
			// This string is 32 characters long, one over the limit.
			edit(setup, row, "12345678901234567890123456789012");
			assertEquals(setup.getString(R.string.maximum31words), Phone.alertText());
			Phone.ok();
			assertFalse(setup.isFinishing());
			assertEquals(before, Phone.text(setup, shown));

			edit(setup, row, "1234567890123456789012345678901");
			assertEquals("1234567890123456789012345678901", Phone.text(setup, shown));
			edit(setup, row, "12345678");
			assertEquals("12345678", Phone.text(setup, shown));
		}
	}

	@Test
	public void protectionSwitchedOffSendsNoKeyAndOnWithoutPasswordAsksForOne() throws Exception {
		Setup setup = open();
		ToggleButton protect = setup.findViewById(R.id.tgbtnPsw);
		// With protection switched off, the post leaves both the switch and the key empty in the
		// file.
		protect.performClick();
		Phone.click(setup, R.id.btnOk);
		Phone.waitFor(() -> setup.getString(R.string.reboot).equals(Phone.alertText()));
		assertTrue(wsd().contains("Host WPA2 Switch:\n"));
		assertTrue(wsd().contains("Host WPA2 Key:\n"));

		// The config is rewritten as an open card, so the next Setup starts with the toggle off
		// and no key.
		Files.writeString(new File(card, "mtd/config/wsd.conf").toPath(), "WIFISSID: Open12345\nHost WPA2 Switch:\nHost WPA2 Key:\n");
		Setup open = open();
		ToggleButton off = open.findViewById(R.id.tgbtnPsw);
		assertFalse(off.isChecked());
		// Turning protection on with no key opens the password dialog, and Cancel must leave the
		// toggle off.
		off.performClick();
		Phone.idle();
		assertEquals(open.getString(R.string.password), shadowOf(Phone.alert()).getTitle().toString());
		Phone.alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.idle();
		assertFalse(off.isChecked());
	}

	@Test
	public void unreachableCardSaysSo() {
		// stopCard points the proxy at port 9, and the Wi-Fi is set on the card's gateway again,
		// so the network check passes and only the card's reply is missing.
		Phone.stopCard();
		Phone.wifi(true, true, Phone.CARD_GATEWAY);
		Phone.click(main, R.id.ivSetup);
		Setup setup = Phone.next(main, Setup.class);
		Phone.waitFor(() -> Phone.alert() != null);
		assertEquals(setup.getString(R.string.wrong_ap), shadowOf(Phone.alert()).getTitle().toString());
		Phone.ok();
		assertTrue(setup.isFinishing());
	}

	@Test
	public void statusShowsTheAppVersionAndTheCardsState() {
		// About's firmware line is expected to end with this card.fw text.
		System.setProperty("card.fw", "FW-7.1");
		Setup setup = open();
		Phone.click(setup, R.id.tvStatus);
		About about = Phone.next(setup, About.class);
		Phone.waitFor(() -> Phone.text(about, R.id.tvFwVersion1).endsWith("FW-7.1"));
		assertEquals("App version: 1.0", Phone.text(about, R.id.tvAppVersion1));
		assertEquals(setup.getString(R.string.mac_address) + "02:00:00:00:00:01", Phone.text(about, R.id.tvMac1));
		// Total space is compared exactly, formatted by HTTPclass.getSizeString, for the disk
		// holding the card folder. Free space is checked only by its label, since its value can
		// change while the test runs.
		assertEquals(setup.getString(R.string.total_space) + HTTPclass.getSizeString(card.getTotalSpace()), Phone.text(about, R.id.tvTotal1));
		assertTrue(Phone.text(about, R.id.tvFree1).startsWith(setup.getString(R.string.free_space)));
		System.clearProperty("card.fw");
	}

	@Test
	public void statusFailureClosesAboutAndSetup() {
		Setup setup = open();
		Phone.click(setup, R.id.tvStatus);
		// The intent is taken before About is built, so the card can be stopped first and About's
		// own read gets no answer.
		Intent intent = shadowOf(setup).getNextStartedActivity();
		Phone.stopCard();
		Phone.wifi(true, true, Phone.CARD_GATEWAY);
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		Phone.waitFor(() -> Phone.alert() != null);
		assertEquals(setup.getString(R.string.wrong_ap), shadowOf(Phone.alert()).getTitle().toString());
		Phone.ok();
		assertTrue(about.isFinishing());
		// Robolectric does not pass results back by itself, so receiveResult hands About's result
		// to Setup, which must then finish too.
		shadowOf(setup).receiveResult(intent, shadowOf(about).getResultCode(), shadowOf(about).getResultIntent());
		assertTrue(setup.isFinishing());
	}
}
