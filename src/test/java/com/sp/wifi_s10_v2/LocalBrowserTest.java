/*
 * Robolectric tests of the browser that Main's Local button opens over the copies kept on the
 * phone. setUp routes AsyncTasks through a paused executor, so thumbnail reads run only when a
 * test calls runAll. It writes two folders, a real JPEG, a .jpg holding no image, a video and a
 * text file, then opens the browser in grid mode. The tests check ordering, filters, thumbnails,
 * list rows, deletion, select mode and the video player intent.
 */
package com.sp.wifi_s10_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The copies kept on the phone, as Main's Local button opens them. */
@RunWith(RobolectricTestRunner.class)
public class LocalBrowserTest {
	private LocalBrowser browser;
	private GridView grid;
	private GridAdapter la;
	/** Runs the browser's thumbnail tasks only when the test says so. */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUp() throws Exception {
		// Must precede opening the browser, so that its first thumbnail tasks are already held
		// back.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Writing the inner file also creates b_dir.
		Phone.write(Phone.local("b_dir/inner.jpg"), Phone.jpeg(0x00ff00));
		Phone.local("A_dir").mkdirs();
		Phone.write(Phone.local("z.jpg"), Phone.jpeg(0xff0000));
		// Named as a photo but not decodable, so decodeFile returns null for it.
		Phone.write(Phone.local("bad.jpg"), "no image".getBytes());
		Phone.write(Phone.local("c.mp4"), "video".getBytes());
		Phone.write(Phone.local("B.txt"), "text".getBytes());
		Main main = Phone.main();
		Phone.click(main, R.id.ivLocal);
		browser = Phone.next(main, LocalBrowser.class);
		grid = browser.findViewById(R.id.grid);
		la = (GridAdapter) grid.getAdapter();
		// ivShow toggles between grid and list, so this ensures the tests start in the grid.
		if (grid.getVisibility() != View.VISIBLE)
			Phone.click(browser, R.id.ivShow);
	}

	@Test
	public void browseFoldersFirstEnterAndClimbBack() {
		// Folders come first; the files follow in case-insensitive order, and "B.txt" precedes
		// "bad.jpg" because '.' sorts before 'a'.
		assertEquals(List.of("A_dir", "b_dir", "B.txt", "bad.jpg", "c.mp4", "z.jpg"), Phone.names(browser));
		assertEquals("Local", Phone.text(browser, R.id.BrowserTitle));

		Phone.tap(browser, "b_dir");
		assertEquals("Local/b_dir", Phone.text(browser, R.id.BrowserTitle));
		assertEquals(List.of("inner.jpg"), Phone.names(browser));

		Phone.back(browser);
		assertEquals("Local", Phone.text(browser, R.id.BrowserTitle));
		// The first back only climbs out of b_dir and must not finish the browser.
		assertFalse(browser.isFinishing());
		Phone.back(browser);
		assertTrue(browser.isFinishing());
	}

	@Test
	public void filtersKeepTheFoldersAndPhotosGetThumbnails() {
		Phone.click(browser, R.id.ivVideo);
		// Every filter keeps the folders and adds only the matching files.
		assertEquals(List.of("A_dir", "b_dir", "c.mp4"), Phone.names(browser));
		Phone.click(browser, R.id.ivOther);
		assertEquals(List.of("A_dir", "b_dir", "B.txt"), Phone.names(browser));
		Phone.click(browser, R.id.ivAll);
		assertEquals(6, la.getCount());
		Phone.click(browser, R.id.ivPhoto);
		// bad.jpg counts as a photo by its extension alone.
		assertEquals(List.of("A_dir", "b_dir", "bad.jpg", "z.jpg"), Phone.names(browser));

		String photo = Phone.local("z.jpg").getPath();
		// The thumbnail tasks run, one a turn, until z.jpg's has come in.
		Phone.waitFor(() -> la.Thumbnail.bpCache.containsKey(photo) || background.runAll() < 0);
		Bitmap thumbnail = la.Thumbnail.bpCache.get(photo).get();
		ImageView icon = grid.getChildAt(Phone.names(browser).indexOf("z.jpg") - grid.getFirstVisiblePosition()).findViewById(R.id.icon);
		// The grid cell must show the very bitmap held in the cache.
		assertSame(thumbnail, ((BitmapDrawable) icon.getDrawable()).getBitmap());
		// The undecodable photo never gets a cached bitmap.
		assertNull(la.Thumbnail.getBitmap(Phone.local("bad.jpg").getPath(), Phone.names(browser).indexOf("bad.jpg")));
	}

	@Test
	public void thumbnailOfTheFolderLeftIsNotPutInTheNextOne() throws Exception {
		Phone.write(Phone.local("A_dir/p.jpg"), Phone.jpeg(0x0000ff));
		Phone.local("A_dir/sub").mkdirs();
		Phone.tap(browser, "A_dir");
		assertEquals(List.of("sub", "p.jpg"), Phone.names(browser));
		// p.jpg's thumbnail is read, and comes in after the next folder has been tapped.
		background.runAll();
		Phone.tap(browser, "sub");
		assertEquals("Local/A_dir/sub", Phone.text(browser, R.id.BrowserTitle));
		// A late thumbnail from A_dir must not add an item to the empty sub folder.
		assertEquals(List.of(), Phone.names(browser));
	}

	@Test
	public void listRowsShowIconNameSizeAndDate() {
		Phone.click(browser, R.id.ivShow);
		ListView list = browser.findViewById(R.id.list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		// The list is measured and laid out at 320 x 470 so that it creates its row views.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 470);

		View row = list.getChildAt(Phone.names(browser).indexOf("B.txt"));
		assertEquals("B.txt", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
		// "text" has 4 bytes, under 1024, so it shows in bytes.
		assertEquals("4 B", ((TextView) row.findViewById(R.id.tvSize)).getText().toString());
		assertEquals(HTTPclass.getDateString(Phone.local("B.txt").lastModified()),
				((TextView) row.findViewById(R.id.tvDate)).getText().toString());
		assertNotNull(row.findViewById(R.id.icon));
		// Switches back to the grid view.
		Phone.click(browser, R.id.ivShow);
	}

	@Test
	public void longPressDeletesTheFileFromStorageAndList() {
		Phone.click(browser, R.id.ivVideo);
		Phone.longPress(browser, "A_dir");
		// A folder's long press shows no alert.
		assertNull(Phone.alert());

		Phone.longPress(browser, "c.mp4");
		assertEquals(browser.getString(R.string.delete_file), Phone.alertText());
		Phone.ok();
		assertFalse(Phone.local("c.mp4").exists());
		// The deleted file also leaves the list, which keeps the video filter.
		assertEquals(List.of("A_dir", "b_dir"), Phone.names(browser));
	}

	@Test
	public void selectModeChecksSelectsAllClearsAndDeletes() {
		Phone.click(browser, R.id.ivSelect);
		assertTrue(la.SelectMode);

		// Nothing checked: delete removes nothing.
		Phone.click(browser, R.id.ivPhoto);
		// With nothing checked, delete leaves all six items.
		assertEquals(6, la.getCount());

		Phone.click(browser, R.id.ivVideo); // select all
		// Select all picks only the four files, not the two folders.
		assertEquals(4, la.getSelectItems().size());
		Phone.click(browser, R.id.ivOther); // clear
		assertFalse(la.anySelect());

		Phone.tap(browser, "A_dir");
		Phone.tap(browser, "B.txt");
		Phone.tap(browser, "z.jpg");
		Phone.tap(browser, "c.mp4");
		Phone.tap(browser, "c.mp4");
		// A_dir is not counted and c.mp4's two taps cancel out, leaving B.txt and z.jpg.
		assertEquals(2, la.getSelectItems().size());
		Phone.click(browser, R.id.ivAll); // download: nothing here
		// Local copies have nothing to download, so the selection stays.
		assertEquals(2, la.getSelectItems().size());

		Phone.click(browser, R.id.ivPhoto); // delete the checked ones
		assertFalse(Phone.local("B.txt").exists());
		assertFalse(Phone.local("z.jpg").exists());
		assertTrue(Phone.local("c.mp4").exists());
		// After the delete the filter is all items again, minus the two removed files.
		assertEquals(List.of("A_dir", "b_dir", "bad.jpg", "c.mp4"), Phone.names(browser));

		Phone.back(browser);
		// In select mode back leaves select mode instead of finishing.
		assertFalse(la.SelectMode);
		assertFalse(browser.isFinishing());
	}

	@Test
	public void videoOpensAPlayerOrSaysThereIsNone() {
		Phone.tap(browser, "c.mp4");
		Intent play = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals(Phone.local("c.mp4").getPath(), play.getData().toString());

		// With activity checking on, an intent that nothing resolves fails, and the browser then
		// shows the noVideoApplication toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Phone.tap(browser, "c.mp4");
		assertEquals(browser.getString(R.string.noVideoApplication), ShadowToast.getTextOfLatestToast());
	}
}
