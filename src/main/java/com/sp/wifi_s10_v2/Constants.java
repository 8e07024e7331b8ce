/*
 * Holds the app's shared constants and small data holders. The HTTP endpoints are built by joining
 * one host string with fixed script paths. Bundle keys, message codes and state codes are plain
 * int or String values that the other classes compare against. The nested classes are only field
 * carriers, apart from FileItem, which can be written to and read back from a Parcel, and
 * bitmapReference, which decodes a drawable lazily. Fields of an interface are implicitly public
 * static final, and nested classes are implicitly public static, so each can be used without an
 * instance.
 */
package com.sp.wifi_s10_v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface Constants {
	public String ServerIP = "192.168.6.1";
	/**
	 * These three pieces are separate literals and are not derived from ServerIP, so editing one
	 * leaves the others unchanged.
	 */
	public String ServerIP0 = "192.168";
	public String ServerIP1 = "6";
	public String ServerIP2 = "1";
	
	//HTTP URL
	public String HTTP_PREFIX = "http://"+ServerIP;
	/**
	 * The file-list and thumbnail prefixes end partway through a query value, so the caller
	 * appends the rest of the path directly after them.
	 */
	public String FILELIST_PREFIX =HTTP_PREFIX+"/cgi-bin/wifi_filelist?fn=/www";
	public String THUMBNAIL_PREFIX =HTTP_PREFIX+"/cgi-bin/thumbNail?fn=/www";
	public String DOWNLOAD_PREFIX = HTTP_PREFIX+"/cgi-bin/wifi_download?";
	public String URL_SET_CONFIG = HTTP_PREFIX+"/cgi-bin/kcard_save_config.pl";
	public String URL_GET_CONFIG = HTTP_PREFIX+"/cgi-bin/kcard_status.pl";
	public String SYSINFO_PREFIX = HTTP_PREFIX+"/cgi-bin/sp_system.pl";
	
	public String ACTIVITY_TAG = "SkyShareSD#vwxyz";
	public String APP_LOCAL = "/SkyShareSD";
	public String APP_TEMP = "/temp/";
	public String APP_THUMBNAIL = "/thumbnail/";
	
	/**
	 * TYPE_DIRECTORY is 8, outside the 1 to 3 range of the file types, so a directory never equals
	 * any FILETR_ filter value.
	 */
	public int TYPE_PHOTO = 1;
	public int TYPE_VIDEO = 2;
	public int TYPE_OTHER = 3;
	public int TYPE_DIRECTORY = 8;
	
	public String LISTVIEW = "LISTVIEW";
	public String GRIDVIEW = "GRIDVIEW";
	
	public String BUNDLE_ORDER = "order";
	public String BUNDLE_POSITION = "position";
	public String BUNDLE_FILENAME = "filename";
	public String BUNDLE_TEXT = "text";
	public String BUNDLE_PERCENT = "percent";
	public String BUNDLE_PATH = "path";
	public String BUNDLE_NAME = "name";
	public String BUNDLE_TYPE = "type";
	public String BUNDLE_CLOUD = "cloud";
	public String BUNDLE_PROGRESS = "progress";
	public String BUNDLE_PHOTOLIST = "PhotoList";
	public String BUNDLE_DIALOG = "dialog";
	public String BUNDLE_VIDEO = "video";
	
	public int MSG_NULL = 0;
	
	/**
	 * The message codes run from 0 to 28 with no repeats, so they can share one message space
	 * without clashing.
	 */
	public int MSG_GET_BITMAP = 1;
	public int MSG_DOWNLOAD_FAIL = 2;
	public int MSG_GET_BITMAP_OK = 3;
	public int MSG_GET_BITMAP_FAIL = 4;
	public int MSG_GET_THUMBNAIL = 5;
	public int MSG_GET_THUMBNAIL_OK = 6;
	public int MSG_GET_THUMBNAIL_EMPTY = 7;	
	public int MSG_GET_THUMBNAIL_FAIL = 8;
	public int MSG_CLOUD_DIR_OK = 9;
	public int MSG_CLOUD_DIR_FAIL = 10;
	public int MSG_RESUME_THUMBNAIL = 11;
	public int MSG_DOWNLOAD_VIDEO_OK = 12;
	public int MSG_DOWNLOAD_VIDEO_FAIL = 13;
	public int MSG_SHUTTER_FILE = 14;
	public int MSG_DOWNLOAD_PROGRESS = 15;
	public int MSG_GET_WSD_OK = 16;
	public int MSG_GET_WSD_FAIL = 17;
	public int MSG_SSID = 18;
	public int MSG_PASSWORD = 19;
	public int MSG_DELETE_FILE = 20;
	public int MSG_SET_WSD_OK = 21;
	public int MSG_SET_WSD_FAIL = 22;
	public int MSG_EXIT = 23;
	public int MSG_ABORT_FTP = 24;
	public int MSG_PLAY_METHOD = 25;
	public int MSG_READTASK_RETURN = 26;
	public int MSG_GET_SYSINFO_OK = 27;
	public int MSG_GET_SYSINFO_FAIL = 28;
	
	public int ORDER_CENTER = 0;
	public int ORDER_LEFT = -1;
	public int ORDER_RIGHT = 1;
	
	public String tempDownloadFile = "ftptmp";
	public String DOWNLOAD_FILE = "file";
	public String DOWNLOAD_CONFIG = "config";
	public String THUMBNAIL_NAME = "thumbnail";
	public String DELETE_FILE = "delete";
	public String SHUTTER_NAME = "shutter";
	public String DOWNLOAD_VIDEO = "video";
	
	public int CLOUD_DIR_FILE = 0;
	public int CLOUD_DIR_DIRECTORY = 1;
	public int CLOUD_DIR_BOTH = 2;
	
	public String CLOUD_TYPE_FILE = "0";
	public String CLOUD_TYPE_DIRECTORY = "1";
	public String CLOUD_TYPE_LINK = "3";
	
	public int PLAY_METHOD_ONLINE = 0;
	public int PLAY_METHOD_DOWNLOAD = 1;
	
	public int READ_PHOTO_FILE = 1;
	public int READ_PHOTO_THUMBNAIL = 2;
	public int READ_PHOTO_REAL = 3;
	
	public int DOWNLOAD_START = 0;
	public int DOWNLOAD_UPDATE = 1;
	public int DOWNLOAD_END = 2;
	public int DOWNLOAD_FAIL = 3;
	
	/**
	 * FileItem.State starts at 0, which equals PHOTO_STATE_EMPTY.
	 */
	public int PHOTO_STATE_EMPTY = 0;
	public int PHOTO_STATE_READING_FILE = 1;
	public int PHOTO_STATE_READING_THUMBNAIL = 2;
	public int PHOTO_STATE_READING_REAL = 3;
	public int PHOTO_STATE_GET_THUMBNAIL = 4;
	public int PHOTO_STATE_GET_THUMBNAIL_FAIL = 5;
	public int PHOTO_STATE_THUMBNAIL = 6;
	public int PHOTO_STATE_THUMBNAIL_CLEAR = 7;
	public int PHOTO_STATE_GET_REAL = 8;
	public int PHOTO_STATE_GET_REAL_FAIL = 9;
	public int PHOTO_STATE_REAL = 10;
	public int PHOTO_STATE_REAL_CLEAR = 11;
	public int PHOTO_STATE_SKIP = 12;
	
	public int IV_DOWNLOAD = 0;
	public int IV_DELETE = 1;
	public int IV_TOTAL = 2;
	public int IV_CLEAR = 3;
	
	public int CLOUD_BROWSER = 1;
	public int LOCAL_BROWSER = 2;
	
	public int SLIDE_CENTER = 0;
	public int SLIDE_LEFT   = -1;
	public int SLIDE_RIGHT  = 1;
	
	public int WIRELESS_DISABLE = 1;
	public int WIRELESS_DISCONNECT = 2;
	public int WRONG_AP = 3;
	public int CONNECT_GOOD = 0;
	
	/**
	 * GridAdapter compares FileItem.Type directly with the filter value, so these must stay equal
	 * to TYPE_PHOTO, TYPE_VIDEO and TYPE_OTHER. FILETR_ALL is 0, matches no type and is handled as
	 * a separate case.
	 */
	public int FILETR_ALL = 0;
	public int FILETR_PHOTO = 1;
	public int FILETR_VIDEO = 2;
	public int FILETR_OTHER = 3;
	
	public int INTENT_ABOUT = 1;
	public int SHUTTER_TRIGGER = 3;
	public int SETUP_INTENT = 4;
	public int GalleryShowIntent = 5;
	public int CloudGalleryShowIntent = 6;
	public int PlayVideoIntent = 7;
	
	public int ALERT_OK = 0;
	public int ALERT_CANCEL = 1;
	
	/**
	 * These share their values with PHOTO_STATE_GET_THUMBNAIL (4) and PHOTO_STATE_GET_REAL (8).
	 */
	public int GET_PHOTO_THUMBNAIL = 4;
	public int GET_PHOTO_REAL = 8;
    
    /**
     * One file or directory entry. The fields are public and mutable, and Check is the selection
     * flag toggled by the adapter.
     */
    public class FileItem implements android.os.Parcelable {
    	public String Name; //名稱
    	public String Path; //路徑
    	public String Size;
    	public String Date;
    	public int Type;
    	public int State = 0;
    	public long Length;
    	public Boolean Check = false;
    	
    	public FileItem(Parcel in) {
            readFromParcel(in);
        }
    	
    	public FileItem(String name, String path, String size, String date, int type,long length) {
    		Name = name;
    		Path = path;
    		Size = size;
    		Date = date;
    		Type = type;
    		Length = length;
    		Check = false;
    	}
    	
    	public int describeContents() {
    		return 0;
    	}

    	/**
    	 * The write order must match readFromParcel exactly: four strings, two ints, one long,
    	 * then one byte for Check. Check must be non-null here because it is unboxed.
    	 */
    	public void writeToParcel(Parcel dest, int flags) {
    		dest.writeString(Name);
    		dest.writeString(Path);
    		dest.writeString(Size);
			dest.writeString(Date);
			dest.writeInt(Type);
			dest.writeInt(State);
    		dest.writeLong(Length);
    		dest.writeByte((byte) (Check ? 1 : 0));
    	}

    	public void readFromParcel(Parcel in) {
    		Name = in.readString();
    		Path = in.readString();
    		Size = in.readString();
			Date = in.readString();
			Type = in.readInt();
			State = in.readInt();
    		Length = in.readLong();
    		// Any byte other than 1 reads back as false.
    		Check = in.readByte() == 1;
    	}

    	/**
    	 * Android's Parcelable contract looks up a static field with exactly this name to rebuild
    	 * FileItem objects and arrays from a Parcel.
    	 */
    	public static final Parcelable.Creator<FileItem> CREATOR
                = new Parcelable.Creator<FileItem>() {
            public FileItem createFromParcel(Parcel in) {
                return new FileItem(in);
            }

            public FileItem[] newArray(int size) {
                return new FileItem[size];
            }
        };
    }
    
    public class ReadFileItem {
    	public int position;
    	public Boolean dialog;
    	
    	public ReadFileItem(int p,Boolean d) {
    		position = p;
    		dialog = d;
    	}

    	/**
    	 * Compares only the position. It takes an int, so it is an overload rather than an
    	 * override, and collection lookups that call equals(Object) will not use it.
    	 */
    	public boolean equals( int position) {
    		return (position == this.position);
    	}

    }
    
    public class CloudElement {
    	public List<String> name = new ArrayList<String>();
    	public List<Long> length = new ArrayList<Long>();
    	
    	/**
    	 * The lists passed in replace the empty ones from the field initialisers. They are stored
    	 * by reference, so later changes by the caller show up here.
    	 */
    	public CloudElement(List<String> n, List<Long> l) {
    		name = n;
    		length = l;
    	}
    }
    
    public class SelectItem {
    	public String Name;
    	public String Path;
    	public int Type;
    	public long Length;
    	public int Position;
    	
    	public SelectItem(int p, String name, String path, int type, long length) {
    		Name = name;
    		Path = path;
    		Type = type;
    		Length = length;
    		Position = p;
    	}
    }
    
    /**
     * Has no constructor. Every field is set directly by its user, and CurrentNum starts at 0.
     */
    public class DownloadProject {
    	public String downloadPath;
    	public String downloadFile;
    	public String downloadName;
    	public int position;
    	public int messageWhat;
    	public int messageEnd;
    	public int CurrentNum = 0;
    	public int TotalNum;
    	public long FileSize;
    	public long TransferedSize;
    	public Handler handler;
    }
    
    /**
     * hit starts false both from the initialiser and again in the constructor.
     */
    public class CloudFolder {
    	public Boolean hit = false;
    	public String Path;
    	public CloudElement Element;
    	
    	public CloudFolder(String path, CloudElement element) {
    		Path = path;
    		Element = element;
    		hit = false;
    	}
    }
    
    /**
     * Decodes a drawable resource at the given size only when asked. It keeps the result through a
     * SoftReference, so the garbage collector may drop the bitmap under memory pressure.
     */
    public class bitmapReference {
    	 public SoftReference<Bitmap> bp;
    	 Context context;
    	 private int ID;
    	 private int width;
    	 private int height;
     	 
    	 public bitmapReference(Context c, int id, int w, int h) {
    		context = c;
    		ID = id;
    		width = w;
    		height = h;
    	 }
    	 
    	 public Bitmap getBitmap() {
    		// Decodes again when no reference exists yet or when the bitmap it held has been
    		// collected.
    		if (bp == null || bp.get() == null) {
    			bp = new SoftReference<Bitmap>(Common.decodeResource(context, ID, width, height));
			}
			
    		return bp.get();
    	 }
    };
    
    public class SysInfoDef {
		public String app;
		public String fw;
		public String mac;
		public String total;
		public String free;
		
		/**
		 * Starts every field as an empty string, so readers never see null before the values are
		 * filled in.
		 */
		public SysInfoDef() {
			app = "";
			fw = "";
			mac = "";
			total = "";
			free = "";
		}
    }
    
    /**
     * Arrays.asList gives fixed-size lists. The entries are lowercase except the last three video
     * extensions.
     */
    public List<String> VideoEXT = Arrays.asList("m4v", "mp4", "3gp", "avi", "mkv", "wmv", "mov", "divx", "xvid", "rmvb","M2T","MTS","M2TS");
	public List<String> PhotoEXT = Arrays.asList("jpg", "png","bmp");
	public List<String> MusicEXT = Arrays.asList("mp3","aac", "wma", "m4a", "wav");
	public List<String> DocumentEXT = Arrays.asList("doc", "xls", "pdf", "ppt");
}
