/*
 * Serves as the app's start screen. On create it reads the display size, creates three folders on
 * external storage, loads two full-screen background bitmaps and four icon bitmaps through
 * Constants.bitmapReference, places the icons in a two-by-two grid, and empties the temp and
 * thumbnail folders. Tapping an icon opens LocalBrowser in cloud or local mode, Shutter or Setup
 * for a result, with all but the local route gated on Common.CheckNetwork. One touch listener
 * tints whichever icon is pressed, and Back clears the temp folders again before the activity
 * finishes.
 */
package com.sp.wifi_s10_v2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

public class Main extends Activity {

	private int ScreenWidth, ScreenHeight;
	private RelativeLayout MainLayout;
	private Bitmap bpSP0, bpSP1, bpCloud, bpLocal, bpShutter, bpSetup;
	private ImageView ivSP0, ivSP1, ivCloud, ivLocal, ivShutter, ivSetup;

	private String LoacalFilePath, TempFilePath, TempThumbnailPath;
	private int iconSize, rowHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ScreenWidth = dm.widthPixels;
		ScreenHeight = dm.heightPixels;
		// All layout derives from the height: on a 1280-pixel-tall display iconSize is 213 and
		// rowHeight is 106, the latter only passed on to Common.CheckNetwork.
		iconSize = ScreenHeight / 6;
		rowHeight = ScreenHeight / 12;

		LoacalFilePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/SkyShareSD";
		TempFilePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Android/data/"
				+ getApplicationContext().getPackageName() + "/temp/";

		TempThumbnailPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Android/data/"
				+ getApplicationContext().getPackageName() + "/thumbnail/";

		// The folders are created before EmptyTempFolder lists them and before other screens write
		// into them.
		File file = new File(LoacalFilePath);
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(TempFilePath);
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(TempThumbnailPath);
		if (!file.exists()) {
			file.mkdirs();
		}

		bpSP0 = new Constants.bitmapReference(this, R.drawable.sp_background00,
				ScreenWidth, ScreenHeight).getBitmap();
		bpSP1 = new Constants.bitmapReference(this, R.drawable.sp_background11,
				ScreenWidth, ScreenHeight).getBitmap();
		bpCloud = new Constants.bitmapReference(this, R.drawable.wifi_sd, iconSize,
				iconSize).getBitmap();
		bpLocal = new Constants.bitmapReference(this, R.drawable.local_up, iconSize,
				iconSize).getBitmap();
		bpShutter = new Constants.bitmapReference(this, R.drawable.shutter_up, iconSize,
				iconSize).getBitmap();
		bpSetup = new Constants.bitmapReference(this, R.drawable.setup_up, iconSize,
				iconSize).getBitmap();

		ivSP0 = (ImageView) findViewById(R.id.ivSP0);
		ivSP1 = (ImageView) findViewById(R.id.ivSP1);
		ivSP0.setImageBitmap(bpSP0);
		ivSP1.setImageBitmap(bpSP1);

		ivCloud = (ImageView) findViewById(R.id.ivCloud);
		ivCloud.setImageBitmap(bpCloud);
		// The icon is centred on the quarter-width line: with a 720-pixel width and iconSize 213,
		// leftMargin is 180 - 106 = 74, and topMargin is 213 + 53 = 266, so the first row spans
		// 266 to 479.
		ivCloud.getLayoutParams().height = iconSize;
		ivCloud.getLayoutParams().width = iconSize;
		((RelativeLayout.LayoutParams) ivCloud.getLayoutParams()).leftMargin = ScreenWidth
				* 1 / 4 - iconSize / 2;
		((RelativeLayout.LayoutParams) ivCloud.getLayoutParams()).topMargin = iconSize
				+ iconSize / 4;

		// Same row as the cloud icon, centred on the three-quarter line: 540 - 106 = 434 on a
		// 720-pixel width.
		ivLocal = (ImageView) findViewById(R.id.ivLocal);
		ivLocal.setImageBitmap(bpLocal);
		ivLocal.getLayoutParams().height = iconSize;
		ivLocal.getLayoutParams().width = iconSize;
		((RelativeLayout.LayoutParams) ivLocal.getLayoutParams()).leftMargin = ScreenWidth
				* 3 / 4 - iconSize / 2;
		((RelativeLayout.LayoutParams) ivLocal.getLayoutParams()).topMargin = iconSize
				+ iconSize / 4;

		// The second row starts at three icon heights, 639 in the 1280-pixel example, leaving 160
		// pixels below the first row.
		ivShutter = (ImageView) findViewById(R.id.ivShutter);
		ivShutter.setImageBitmap(bpShutter);
		ivShutter.getLayoutParams().height = iconSize;
		ivShutter.getLayoutParams().width = iconSize;
		((RelativeLayout.LayoutParams) ivShutter.getLayoutParams()).leftMargin = ScreenWidth
				* 1 / 4 - iconSize / 2;
		((RelativeLayout.LayoutParams) ivShutter.getLayoutParams()).topMargin = iconSize * 3;

		ivSetup = (ImageView) findViewById(R.id.ivSetup);
		ivSetup.setImageBitmap(bpSetup);
		ivSetup.getLayoutParams().height = iconSize;
		ivSetup.getLayoutParams().width = iconSize;
		((RelativeLayout.LayoutParams) ivSetup.getLayoutParams()).leftMargin = ScreenWidth
				* 3 / 4 - iconSize / 2;
		((RelativeLayout.LayoutParams) ivSetup.getLayoutParams()).topMargin = iconSize * 3;

		// One listener serves all four icons and tells them apart by view identity.
		ivCloud.setOnClickListener(ivListner);
		ivLocal.setOnClickListener(ivListner);
		ivShutter.setOnClickListener(ivListner);
		ivSetup.setOnClickListener(ivListner);

		ivCloud.setOnTouchListener(ivTouchListener);
		ivLocal.setOnTouchListener(ivTouchListener);
		ivShutter.setOnTouchListener(ivTouchListener);
		ivSetup.setOnTouchListener(ivTouchListener);

		EmptyTempFolder();
	}

	/**
	 * %tD yields month/day/year and %tR yields 24-hour hours:minutes, joined by two spaces.
	 */
	private String getDateString(long time) {
		return String.format("%tD", time) + "  "
				+ String.format("%tR", time);
	}

	private View.OnClickListener ivListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == ivCloud) {
				// CheckNetwork is given the activity and rowHeight; the screen only opens when it
				// returns true, while LocalIntent opens without this check.
				if (Common.CheckNetwork(Main.this, rowHeight))
					CloudIntent();
			} else if (v == ivLocal) {
				LocalIntent();
			} else if (v == ivShutter) {
				if (Common.CheckNetwork(Main.this, rowHeight))
					ShutterIntent();
			} else if (v == ivSetup) {
				if (Common.CheckNetwork(Main.this, rowHeight))
					SetupIntent();
			}
		}
	};

	private View.OnTouchListener ivTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v == ivCloud || v == ivLocal || v == ivShutter || v == ivSetup) {
				// While a finger is down the icon's drawable is multiplied by opaque cyan, which
				// drops its red channel; lifting the finger clears the filter.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).getDrawable().setColorFilter(0xFF00FFFF,
							PorterDuff.Mode.MULTIPLY);
					((ImageView) v).invalidate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).getDrawable().clearColorFilter();
					((ImageView) v).invalidate();
				}
			}
			// Returning false leaves the event unconsumed, so the click listener still receives
			// the tap after the tint is applied.
			return false;
		}
	};

	/**
	 * Request codes 1 to 4 identify which screen was opened, and the "cloud" flag is the only
	 * thing that separates this LocalBrowser launch from LocalIntent's.
	 */
	private void CloudIntent() {
		Intent intent = new Intent();
		intent.setClass(this, LocalBrowser.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("cloud", true);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}

	/**
	 * The bundle stays empty, so Shutter receives no extras.
	 */
	private void ShutterIntent() {
		Intent intent = new Intent();
		intent.setClass(this, Shutter.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		startActivityForResult(intent, 3);
	}

	private void LocalIntent() {
		Intent intent = new Intent();
		intent.setClass(this, LocalBrowser.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("cloud", false);
		intent.putExtras(bundle);
		startActivityForResult(intent, 2);
	}

	private void SetupIntent() {
		Intent intent = new Intent();
		intent.setClass(this, Setup.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		startActivityForResult(intent, 4);
	}

	/**
	 * Deletes only the direct entries of each folder, because File.delete does not recurse, so a
	 * subfolder that still holds files stays.
	 */
	private void EmptyTempFolder() {
		File file = new File(TempFilePath);
		String[] Name = file.list();

		// list() returns null when the folder could not be created or read
		if (Name != null) {
			for (int i = 0; i < Name.length; i++) {
				new File(file, Name[i]).delete();
			}
		}

		file = new File(TempThumbnailPath);
		Name = file.list();

		if (Name != null) {
			for (int i = 0; i < Name.length; i++) {
				new File(file, Name[i]).delete();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added, so the options menu stays empty even though it is reported as shown.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than Back, Home and Menu return false and are left unhandled.
		boolean ret = false;

		// The temp folders are emptied before the activity is finished, so files left by other
		// screens do not outlive it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			EmptyTempFolder();
			ret = super.onKeyDown(keyCode, event);
			this.finish();
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			ret = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
