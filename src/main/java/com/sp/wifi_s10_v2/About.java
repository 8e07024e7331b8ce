/*
 * Shows the app's version and the card's firmware, MAC, total and free space. onCreate reads the
 * app version, shows a busy spinner and starts a worker thread. The worker fetches the card's
 * sysinfo into a temp file with HttpGet and parses it into SysInfo, then posts OK or FAIL to
 * MainHandler. MainHandler runs on the UI thread: it dismisses the spinner and then either fills
 * the text views or shows a dialog whose OK posts MSG_EXIT back to it. SysInfo is written only by
 * the worker, and the handler reads it only after the worker's message arrives.
 */
package com.sp.wifi_s10_v2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The card's status: the app's version and the card's firmware, MAC, total and free space.
 */
public class About extends Activity {

	private TextView tvAppVersion, tvFwVersion, tvMac, tvTotal, tvFree;
	/**
	 * Shared between the worker thread, which fills it, and MainHandler, which reads it only after
	 * the OK message.
	 */
	private Constants.SysInfoDef SysInfo = new Constants.SysInfoDef();
	/**
	 * Ends with a slash so that a file name such as "sysinfo" can be appended directly.
	 */
	private String TempFilePath;
	private int rowHeight;
	private Common.CustomProgressDialog processDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// A twelfth of the screen height, e.g. 1920 pixels gives 160, which sizes the spinner and
		// the dialog icon.
		rowHeight = dm.heightPixels / 12;
		TempFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getApplicationContext().getPackageName() + "/temp/";

		setContentView(R.layout.about);
		tvAppVersion = (TextView) findViewById(R.id.tvAppVersion1);
		tvFwVersion = (TextView) findViewById(R.id.tvFwVersion1);
		tvMac = (TextView) findViewById(R.id.tvMac1);
		tvTotal = (TextView) findViewById(R.id.tvTotal1);
		tvFree = (TextView) findViewById(R.id.tvFree1);

		try {
			// If the package is not found, SysInfo.app keeps whatever value SysInfoDef gave it.
			SysInfo.app = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// The spinner is one and a half rows square: with rowHeight 160 it is 240 pixels.
		processDialog = Common.ProcessDialog(this, 0, null, 0, rowHeight*3/2);
		processDialog.show();
		// The download and the parsing run off the UI thread; only MainHandler touches the views.
		new Thread(new Runnable() {
			public void run() {
				MainHandler.sendEmptyMessage(ReadSysInfo() ? Constants.MSG_GET_SYSINFO_OK : Constants.MSG_GET_SYSINFO_FAIL);
			}
		}).start();
	}

	/**
	 * Reads the card's "key: value" lines; the MAC's own colons stay in its value.
	 */
	private Boolean ReadSysInfo() {
		// On failure HttpGet deletes this file, so a stale copy is never parsed.
		File file = new File(TempFilePath + "sysinfo");
		// A null handler means HttpGet sends no progress messages.
		if (!HTTPclass.HttpGet(Constants.SYSINFO_PREFIX, file, null, 0))
			return false;
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				// Only the first colon splits the line, so "mac: 00:11:22" gives key "mac" and
				// value "00:11:22".
				int colon = line.indexOf(":");
				if (colon < 0)
					continue;
				String key = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				// Unknown keys are skipped; a total or free value that is not a number throws and
				// makes the whole read fail.
				if (key.equals("fw"))
					SysInfo.fw = value;
				else if (key.equals("mac"))
					SysInfo.mac = value;
				else if (key.equals("total"))
					SysInfo.total = HTTPclass.getSizeString(Long.parseLong(value));
				else if (key.equals("free"))
					SysInfo.free = HTTPclass.getSizeString(Long.parseLong(value));
			}
			br.close();
		} catch (IOException | NumberFormatException e) {
			return false;
		}
		return true;
	}

	private Handler MainHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.MSG_GET_SYSINFO_OK:
				processDialog.dismiss();
				tvAppVersion.setText(getText(R.string.app_version) + SysInfo.app);
				tvFwVersion.setText(getText(R.string.fw_version) + SysInfo.fw);
				tvMac.setText(getText(R.string.mac_address) + SysInfo.mac);
				tvTotal.setText(getText(R.string.total_space) + SysInfo.total);
				tvFree.setText(getText(R.string.free_space) + SysInfo.free);
				break;

			case Constants.MSG_GET_SYSINFO_FAIL:
				processDialog.dismiss();
				// OK on this dialog sends MSG_EXIT with arg1 1 to MainHandler, so a failed read
				// always ends the screen.
				Common.MessageDialog(About.this, R.string.wrong_ap, new BitmapDrawable(getResources(), Common.decodeResource(About.this, R.drawable.icon_attention, rowHeight, rowHeight)), R.string.back_main, true, false, MainHandler, Constants.MSG_EXIT, 1, -1);
				break;

			case Constants.MSG_EXIT:	// Setup closes too.
				// The "exit" extra tells the calling screen to close as well.
				setResult(RESULT_OK, new Intent().putExtra("exit", true));
				finish();
				break;
			}
		}
	};
}
