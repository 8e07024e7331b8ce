package com.sp.wifi_s10_v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap, file, network and dialog helpers shared by the screens.
 */
public class Common {

	/**
	 * The busy dialog: a spinner of the given size with no title.
	 */
	public static class CustomProgressDialog extends Dialog {
		public CustomProgressDialog(Context context, int size) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(new ProgressBar(context), new ViewGroup.LayoutParams(size, size));
		}
	}

	/**
	 * The largest power of two that keeps the decoded bitmap at least w x h.
	 */
	private static int sampleSize(BitmapFactory.Options opts, int w, int h) {
		int size = 1;
		while (opts.outWidth / (size * 2) >= w && opts.outHeight / (size * 2) >= h)
			size *= 2;
		return size;
	}

	/**
	 * A drawable scaled to exactly w x h.
	 */
	public static Bitmap decodeResource(Context context, int id, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), id, opts);
		opts.inSampleSize = sampleSize(opts, w, h);
		opts.inJustDecodeBounds = false;
		Bitmap bp = BitmapFactory.decodeResource(context.getResources(), id, opts);
		return (bp == null) ? null : Bitmap.createScaledBitmap(bp, w, h, true);
	}

	/**
	 * A photo file decoded for a w x h view, or null when the file is no image. A thumbnail is
	 * scaled down to fit w x h; otherwise only the sample size keeps the bitmap small.
	 */
	public static Bitmap decodeFile(Context context, boolean thumbnail, String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;
		opts.inSampleSize = sampleSize(opts, w, h);
		opts.inJustDecodeBounds = false;
		Bitmap bp = BitmapFactory.decodeFile(path, opts);
		if (bp == null || !thumbnail)
			return bp;
		float scale = Math.min((float) w / bp.getWidth(), (float) h / bp.getHeight());
		return Bitmap.createScaledBitmap(bp, Math.max(1, (int) (bp.getWidth() * scale)),
				Math.max(1, (int) (bp.getHeight() * scale)), true);
	}

	public static Bitmap toGrayscale(Bitmap bp) {
		Bitmap gray = Bitmap.createBitmap(bp.getWidth(), bp.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		new Canvas(gray).drawBitmap(bp, 0, 0, paint);
		return gray;
	}

	/**
	 * Copies src to dst, making dst's folder when it is missing.
	 */
	public static void copyFile(File src, File dst) {
		dst.getParentFile().mkdirs();
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			out.close();
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * CONNECT_GOOD only when Wi-Fi is on, connected, and its DHCP gateway is the card.
	 */
	public static int checkNetwork(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (wm == null || !wm.isWifiEnabled())
			return Constants.WIRELESS_DISABLE;
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo active = cm.getActiveNetworkInfo();
		if ((wifi == null || !wifi.isConnected())
				&& (active == null || active.getType() != ConnectivityManager.TYPE_WIFI || !active.isConnected()))
			return Constants.WIRELESS_DISCONNECT;
		DhcpInfo dhcp = wm.getDhcpInfo();
		// The gateway is stored with its first byte lowest.
		int g = (dhcp == null) ? 0 : dhcp.gateway;
		String gateway = (g & 0xff) + "." + ((g >> 8) & 0xff) + "." + ((g >> 16) & 0xff) + "." + ((g >> 24) & 0xff);
		return gateway.equals(Constants.ServerIP) ? Constants.CONNECT_GOOD : Constants.WRONG_AP;
	}

	/**
	 * True when the card can be reached; otherwise the dialog that says why shows.
	 */
	public static boolean CheckNetwork(Context context, int rowHeight) {
		int state = checkNetwork(context);
		if (state == Constants.CONNECT_GOOD)
			return true;
		int message = R.string.wrong_ap;
		if (state == Constants.WIRELESS_DISABLE)
			message = R.string.enable_wireless;
		else if (state == Constants.WIRELESS_DISCONNECT)
			message = R.string.disconnect_wireless;
		MessageDialog(context, R.string.attention,
				new BitmapDrawable(context.getResources(), decodeResource(context, R.drawable.icon_attention, rowHeight, rowHeight)),
				message, true, false, null, -1, -1, -1);
		return false;
	}

	/**
	 * Shows a message. OK sends what, with arg1 and arg2, to the handler when there is one.
	 */
	public static AlertDialog MessageDialog(Context context, int title, Drawable icon, int message, boolean ok,
			boolean cancel, final Handler handler, final int what, final int arg1, final int arg2) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setIcon(icon)
				.setMessage(message)
				.setCancelable(false);
		if (ok)
			builder.setPositiveButton(R.string.ok_message, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (handler != null)
						handler.sendMessage(handler.obtainMessage(what, arg1, arg2));
				}
			});
		if (cancel)
			builder.setNegativeButton(R.string.cancel_message, null);
		return builder.show();
	}

	private static void sendText(Handler handler, int what, int type, String text) {
		Message msg = handler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putString("text", text);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * A text editor. OK sends what with "type" ALERT_OK and the "text"; Cancel sends ALERT_CANCEL.
	 */
	public static AlertDialog textDialog(Context context, int title, String text, final Handler handler,
			final int what, boolean ok, boolean cancel) {
		final EditText et = (EditText) LayoutInflater.from(context).inflate(R.layout.edittext, null);
		et.setText(text);
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(et)
				.setCancelable(false);
		if (ok)
			builder.setPositiveButton(R.string.ok_message, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sendText(handler, what, Constants.ALERT_OK, et.getText().toString());
				}
			});
		if (cancel)
			builder.setNegativeButton(R.string.cancel_message, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sendText(handler, what, Constants.ALERT_CANCEL, null);
				}
			});
		return builder.create();
	}

	/**
	 * A transfer's progress bar. Its Cancel sends what, with arg, to the handler.
	 */
	public static ProgressDialog progressDialog(Context context, int title, Drawable icon, boolean cancel,
			final Handler handler, final int what, final int arg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setTitle(title);
		dialog.setIcon(icon);
		dialog.setCancelable(false);
		if (cancel)
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel_message),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							handler.sendMessage(handler.obtainMessage(what, arg, 0));
						}
					});
		return dialog;
	}

	public static CustomProgressDialog ProcessDialog(Context context, int title, String message, int style, int size) {
		return new CustomProgressDialog(context, size);
	}
}
