package com.sp.wifi_s10_v2;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps kept softly by path. A path with no live bitmap is asked of the handler, until
 * bpSkip, the count of its failed loads, reaches MAX_SKIP.
 */
public class LocalBitmapSoftReference {
	private static final int MAX_SKIP = 3;

	public Map<String, SoftReference<Bitmap>> bpCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	public Map<String, Integer> bpSkip = Collections.synchronizedMap(new HashMap<String, Integer>());

	private Handler handler;
	private int what;

	public LocalBitmapSoftReference(Handler h, int w) {
		handler = h;
		what = w;
	}

	/**
	 * The cached bitmap, or null after asking the handler, by what with "path" and "position",
	 * to load it.
	 */
	public Bitmap getBitmap(String path, int position) {
		SoftReference<Bitmap> ref = bpCache.get(path);
		Bitmap bp = (ref == null) ? null : ref.get();
		if (bp != null || handler == null)
			return bp;

		Integer skip = bpSkip.get(path);
		if (skip == null)
			bpSkip.put(path, 0);
		if (skip == null || skip < MAX_SKIP) {
			Message msg = handler.obtainMessage(what);
			Bundle bundle = new Bundle();
			bundle.putString("path", path);
			bundle.putInt("position", position);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
		return null;
	}

	public void clear() {
		bpCache.clear();
		bpSkip.clear();
	}
}
