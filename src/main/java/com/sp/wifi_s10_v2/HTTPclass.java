package com.sp.wifi_s10_v2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

/**
 * The card's HTTP interface.
 */
public class HTTPclass {

	/**
	 * Raised to stop the transfer under way: HttpGet then removes its file, lowers the flag and fails.
	 */
	public static volatile boolean Http_Cancel = false;

	private static final int TIMEOUT = 10000;

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static void send(Handler handler, int what, int type, long progress) {
		if (handler == null)
			return;
		Message msg = handler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putLong("progress", progress);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Fetches url into file; true when all of it came. The handler gets DOWNLOAD_START, then
	 * DOWNLOAD_UPDATE with the bytes since the last update, then DOWNLOAD_END, or DOWNLOAD_FAIL.
	 */
	public static boolean HttpGet(String url, File file, Handler handler, int what) {
		boolean ok = false;
		long total = 0, step = 0;
		send(handler, what, Constants.DOWNLOAD_START, 0);
		try {
			HttpURLConnection conn = open(url);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				long length = conn.getContentLengthLong();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int n;
				try {
					while (!Http_Cancel && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						total += n;
						step += n;
						if (step >= 65536) {
							send(handler, what, Constants.DOWNLOAD_UPDATE, step);
							step = 0;
						}
					}
				} finally {
					out.close();
					in.close();
				}
				ok = length < 0 || total == length;
			}
			conn.disconnect();
		} catch (IOException e) {
			ok = false;
		}
		// A cancel stops one transfer: once obeyed, the flag drops so later ones go ahead.
		if (Http_Cancel) {
			Http_Cancel = false;
			ok = false;
		}
		if (!ok) {
			file.delete();
			send(handler, what, Constants.DOWNLOAD_FAIL, 0);
			return false;
		}
		if (step > 0)
			send(handler, what, Constants.DOWNLOAD_UPDATE, step);
		send(handler, what, Constants.DOWNLOAD_END, total);
		return true;
	}

	/**
	 * Posts the params as a form; true when the card answers 200.
	 */
	public static boolean HttpPost(String url, List<BasicNameValuePair> params, Handler handler, int what) {
		StringBuilder body = new StringBuilder();
		try {
			for (BasicNameValuePair param : params) {
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = open(url);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			boolean ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			conn.disconnect();
			return ok;
		} catch (IOException e) {
			return false;
		}
	}

	private static Comparator<Constants.FileItem> byName = new Comparator<Constants.FileItem>() {
		public int compare(Constants.FileItem object1, Constants.FileItem object2) {
			return object1.Name.compareToIgnoreCase(object2.Name);
		}
	};

	/**
	 * The card's folder at path: its files (CLOUD_DIR_FILE), folders (CLOUD_DIR_DIRECTORY) or both,
	 * folders first, each by name. Empty when the card does not answer.
	 */
	public static List<Constants.FileItem> getCloudDir(String path, int mode) {
		List<Constants.FileItem> folders = new ArrayList<Constants.FileItem>();
		List<Constants.FileItem> files = new ArrayList<Constants.FileItem>();
		try {
			HttpURLConnection conn = open(Constants.FILELIST_PREFIX + path);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line;
				// Each line is name, type, size in bytes and modified time in ms, split by tabs.
				while ((line = br.readLine()) != null) {
					String[] field = line.split("\t");
					if (field.length < 4)
						continue;
					boolean folder = field[1].equals(Constants.CLOUD_TYPE_DIRECTORY);
					if (folder ? mode == Constants.CLOUD_DIR_FILE : mode == Constants.CLOUD_DIR_DIRECTORY)
						continue;
					long length = Long.parseLong(field[2].trim());
					(folder ? folders : files).add(new Constants.FileItem(
							field[0],
							path + "/" + field[0],
							getSizeString(length),
							getDateString(Long.parseLong(field[3].trim())),
							folder ? Constants.TYPE_DIRECTORY : getTypeInt(field[0]),
							length));
				}
				br.close();
			}
			conn.disconnect();
		} catch (IOException | NumberFormatException e) {
			folders.clear();
			files.clear();
		}
		Collections.sort(folders, byName);
		Collections.sort(files, byName);
		folders.addAll(files);
		return folders;
	}

	/**
	 * %tD gives month/day/two-digit year and %tR gives 24-hour hours:minutes.
	 */
	public static String getDateString(long time) {
		return String.format("%tD", time) + "  " + String.format("%tR", time);
	}

	public static String getSizeString(long size) {
		if (size < 1024)
			return size + " B";
		if (size < 1024 * 1024)
			return String.format(Locale.US, "%.1f KB", size / 1024.0);
		if (size < 1024L * 1024 * 1024)
			return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024));
		return String.format(Locale.US, "%.1f GB", size / (1024.0 * 1024 * 1024));
	}

	/**
	 * TYPE_PHOTO or TYPE_VIDEO by the extension as written or in lower case, else TYPE_OTHER.
	 */
	public static int getTypeInt(String name) {
		String ext = name.substring(name.lastIndexOf(".") + 1);
		String lower = ext.toLowerCase(Locale.US);
		if (Constants.PhotoEXT.contains(ext) || Constants.PhotoEXT.contains(lower))
			return Constants.TYPE_PHOTO;
		if (Constants.VideoEXT.contains(ext) || Constants.VideoEXT.contains(lower))
			return Constants.TYPE_VIDEO;
		return Constants.TYPE_OTHER;
	}
}
