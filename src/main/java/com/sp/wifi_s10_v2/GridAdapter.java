/*
 * Supplies item views for both a list and a grid over a caller-owned list of FileItem. When filter
 * is not FILETR_ALL, only directories and items whose Type equals filter are shown. Each public
 * position is mapped to an index in the full list by getRealPosition, which walks the list from
 * the start on every call. getView picks a row layout or a bare ImageView by checking the parent's
 * tag. It shows photos through the Thumbnail cache and falls back to fixed icons, which are
 * decoded once in the constructor at IconSize. Selection state lives in each FileItem's Check
 * field, so it is shared with any other holder of the same items.
 */
package com.sp.wifi_s10_v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sp.wifi_s10_v2.Constants.FileItem;
import com.sp.wifi_s10_v2.Constants.SelectItem;
import com.sp.wifi_s10_v2.Constants.bitmapReference;

import java.util.ArrayList;
import java.util.List;

public class GridAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<FileItem> items;
	private Context context;
	private Handler pHandler;
	private int whatMessage;
	
	private Bitmap mIconPhoto, mIconVideo, mIconOther, mIconFolder;
	public LocalBitmapSoftReference Thumbnail;
	public int IconSize = 0;
	
	public Boolean SelectMode = false;
	public int filter = 0;

	public GridAdapter(Context c, List<FileItem> item, int size, int type, Handler pH, int MSG) {
		items = item;
		context = c;
		IconSize = size;
		filter = type;
		pHandler = pH;
		whatMessage = MSG;
		mInflater = LayoutInflater.from(c);
		
		mIconPhoto = new bitmapReference(context, R.drawable.icon_photo, IconSize, IconSize).getBitmap();
		mIconVideo = new bitmapReference(context, R.drawable.icon_video, IconSize, IconSize).getBitmap();
		mIconOther = new bitmapReference(context, R.drawable.icon_other, IconSize, IconSize).getBitmap();
		mIconFolder = new bitmapReference(context, R.drawable.icon_folder, IconSize, IconSize).getBitmap();
		
		Thumbnail = new LocalBitmapSoftReference(pHandler, whatMessage);
	}
	
	// Maps a position in the filtered view (directories plus items of the filter type) to an index in items.
	private int getRealPosition(int position) {
		int RealPosition = -1;
		
		if (filter == Constants.FILETR_ALL) {
			return position;
		}
		else {
			// A position beyond the filtered count returns 0 rather than -1.
			if (position < getCount()) {
				// Each pass advances to the next directory or matching item. For example, with
				// [photo, video, dir, photo] and filter FILETR_PHOTO, position 0 gives 0, and
				// position 1 steps past the video at 1 and stops at the directory at 2.
				for (int i = 0; i <= position; i++) {
					RealPosition++;
					while (items.get(RealPosition).Type != Constants.TYPE_DIRECTORY) {
						if (items.get(RealPosition).Type == filter)
							break;
						else
							RealPosition++;
					}
				}
			}
			else
				return 0;
		}
		
		return RealPosition;
	}
	
	/**
	 * Returns the filtered position of the item with this path, or -1 if none matches. Because
	 * getRealPosition only lands on directories or matching items, index rises with position. An
	 * empty view returns 0.
	 */
	public int indexPathPosition(String path) {
		int position = 0;
		int index = 0;
		
		while (position < getCount()) {
			if (TextUtils.equals(items.get(getRealPosition(position)).Path, path))
				return index;
			
			if (items.get(getRealPosition(position)).Type == Constants.TYPE_DIRECTORY || filter == Constants.FILETR_ALL || items.get(getRealPosition(position)).Type == filter)
				index++;
			
			position++;
			
			if (position >= getCount())
				index = -1;
		}
		
		return index;
	}

	/**
	 * Recounts the whole list on each call, so loops that call it per step are quadratic in the
	 * list size.
	 */
	public int getCount() {
		if (filter == Constants.FILETR_ALL) {
			return items.size();
		}
		else {
			int ItemSize = 0;
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).Type == Constants.TYPE_DIRECTORY || items.get(i).Type == filter)
					ItemSize++;
			}
			return ItemSize;
		}
	}
	
	public int getPhotoCount() {
		int ItemSize = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).Type == Constants.TYPE_PHOTO)
				ItemSize++;
		}
		return ItemSize;
	}
	
	public Boolean anySelect() {
		Boolean ret = false;
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).Check) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Directories are left unchecked. This is the only method here that skips them.
	 */
	public void allSelect() {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).Type != Constants.TYPE_DIRECTORY)
				getItem(i).Check = true;
		}
	}
	
	public void clearSelect() {
		for (int i = 0; i < getCount(); i++)
			getItem(i).Check = false;
	}
	
	/**
	 * Takes a filtered position and removes the entry from the list shared with the caller.
	 */
	public void deleteItem(int position) {
		items.remove(getRealPosition(position));
	}
	
	public ArrayList<SelectItem> getSelectItems() {
		ArrayList<SelectItem> item = new ArrayList<SelectItem>();
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).Check) {
				 // Position records the filtered index, not the index in the full list.
				 item.add(new SelectItem(i, getItem(i).Name, getItem(i).Path, getItem(i).Type, getItem(i).Length));
			}
		}
		return item;
	}
	
	/**
	 * Ignores filter and returns the same FileItem objects rather than copies.
	 */
	public ArrayList<FileItem> getPhotoItem() {
		ArrayList<FileItem> item = new ArrayList<FileItem>();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).Type == Constants.TYPE_PHOTO) {
				 item.add(items.get(i));
			}
		}
		return item;
	}

	public FileItem getItem(int position) {
		return items.get(getRealPosition(position));
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		Log.i(Constants.ACTIVITY_TAG,"getView position=" + position);
		ImageView iv;	
		// The parent's tag selects the layout. In grid mode the recycled view is itself the
		// ImageView with id icon, so findViewById on it returns the view itself.
		Boolean list = Constants.LISTVIEW.equals(parent.getTag());
		if (view == null && list) {
			view = mInflater.inflate(R.layout.file_row, parent, false);
			iv = (ImageView) view.findViewById(R.id.icon);
			iv.setLayoutParams(new LinearLayout.LayoutParams(IconSize,IconSize));
		} else if (view == null) {
			iv = new ImageView(context);
			iv.setId(R.id.icon);
			iv.setLayoutParams(new AbsListView.LayoutParams(IconSize,IconSize));
			view = iv;
		} else 
			iv = (ImageView) view.findViewById(R.id.icon);
		
		if (list) {
			FileItem item = getItem(position);
			((TextView) view.findViewById(R.id.tvName)).setText(item.Name);
			((TextView) view.findViewById(R.id.tvSize)).setText(item.Size);
			((TextView) view.findViewById(R.id.tvDate)).setText(item.Date);
		}
		
		switch(items.get(getRealPosition(position)).Type)
		{
		case Constants.TYPE_PHOTO:
			// The thumbnail lookup is keyed by path and given the filtered position. When it
			// returns null, the photo placeholder is shown instead.
			Bitmap bp = Thumbnail.getBitmap(items.get(getRealPosition(position)).Path, position);
			
			if (bp != null)
				iv.setImageBitmap(bp);
			else
				iv.setImageBitmap(mIconPhoto);
			
			break;
		case Constants.TYPE_VIDEO:
			iv.setImageBitmap(mIconVideo);
			break;
		case Constants.TYPE_DIRECTORY:
			iv.setImageBitmap(mIconFolder);
			break;
		default:
			iv.setImageBitmap(mIconOther);
			break;
		}
		
		return view;
		
	}

}
