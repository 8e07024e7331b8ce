/*
 * Browses a folder tree either on local storage or on a remote card reached over HTTP, chosen by
 * the boolean "cloud" intent extra, and shows the entries in a list or a grid that share one
 * adapter. Folder listings go through getDir: local folders are read at once on the UI thread,
 * while remote ones are fetched on a worker thread that reports back to MainHandler. Thumbnails
 * are loaded one path at a time: requests arriving at MainHandler are pushed on ThumbnailStack,
 * and each ReadThumbnailTask pops one path and posts a result that makes the handler start the
 * next task while paths remain. Downloads and deletes treat select_items as a queue, and each
 * finished file raises a handler message that removes it and starts the next. The Boolean flags
 * and DownloadInfo are shared between the UI thread and the background tasks.
 */
package com.sp.wifi_s10_v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class LocalBrowser extends Activity {

	/**
	 * Static, so it outlives one activity instance; onCreate replaces it each time, and both the
	 * list and the grid read the same object.
	 */
	private static GridAdapter la;

	/**
	 * True shows the grid and false shows the list; being static, the chosen mode carries over to
	 * the next instance of this activity.
	 */
	private static Boolean ShowMode = true;
		
	private ListView browser_ListView;
	private GridView browser_GridView;
	private ImageView ivAll,ivPhoto,ivVideo,ivOther;
	private ImageView ivSelect,ivShow;
	private TextView tvTitle;
	private LinearLayout llFilter;

	private ProgressDialog downloadDialog;
	private Common.CustomProgressDialog processDialog; 
	private DownloadTask HttpDownload;
	private ReadThumbnailTask ReadThumbnail;
	
	private String selectPath;
	private int rowHeight,ScreenWidth,ScreenHeight;
	
	private List<Bitmap> FilterButtonImg,FilterButtonImgGray;
	private List<ImageView> FilterButton;
	
	private Bitmap bpDownload,bpDownload_gray,bpSelect;
	private Bitmap bpDelete,bpDelete_gray;
	private Bitmap bpTotal,bpClear,bpReturn;
	
	private Bitmap bpThumbnail,bpList;
	private Bitmap bpAll,bpPhoto,bpVideo,bpOther;
    
	/**
	 * Scratch list used only by getFileDir to sort files apart from folders before they are
	 * appended to folder_items.
	 */
	private List<Constants.FileItem> file_items = new ArrayList<Constants.FileItem>();
	/**
	 * Backing list handed to the adapter: folders first, then files, each group sorted by name.
	 */
	private List<Constants.FileItem> folder_items = new ArrayList<Constants.FileItem>();
	/**
	 * Work queue for batch operations; downloads consume it from the front and deletes from the
	 * back, one handler message per finished item.
	 */
	private List<Constants.SelectItem> select_items = new ArrayList<Constants.SelectItem>();
	
	/**
	 * LoacalFilePath is both the local root and the download destination root; remote paths map
	 * onto it by dropping their first 8 characters, the length of CloudRootPath.
	 */
	private String LoacalFilePath, CloudRootPath = "/sd/DCIM",
			FileRootPath = Environment.getExternalStorageDirectory().toString()+"/StorageCard/temp/",
			TempFilePath, TempFileNamePath, rootPath;
	private String TempThumbnailPath;
	private String file_ext = null;
	
	/**
	 * Last in, first out, so the most recently requested thumbnail is served first; handler case 5
	 * moves a repeated path back to the top.
	 */
	private Stack<String> ThumbnailStack = new Stack<String>();
	/**
	 * AsyncTaskEnable lets a running thumbnail task stop itself, while AsyncLoopActive tells
	 * handler case 5 whether a new thumbnail loop must be started.
	 */
	private Boolean AsyncTaskActive,AsyncTaskEnable,DownloadTaskActive,AsyncLoopActive,CLOUD;
	/**
	 * Holds the state of the current download or delete batch (count, current name, size, bytes so
	 * far), written by the trigger methods and the task and read by MainHandler.
	 */
	private Constants.DownloadProject DownloadInfo;
	/**
	 * Index 0 to 3 into FilterButton; the same value is copied to the adapter's filter field.
	 */
	private int FilterType;

	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		AsyncTaskActive = false;
		AsyncTaskEnable = false;
		AsyncLoopActive = false;
		DownloadTaskActive = false;
		DownloadInfo = new Constants.DownloadProject();
		FilterType = 0;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		ScreenWidth = dm.widthPixels;
		ScreenHeight = dm.heightPixels;
		// One row is a twelfth of the screen height, capped at 130/254 inch of the vertical dpi.
		// Example: 2560 px high at 320 ydpi gives 213, which is above 320*130/254 = 163, so 163 is
		// used.
		rowHeight = ScreenHeight/12;
		if(rowHeight>(dm.ydpi * 130/254)){
			rowHeight = (int) dm.ydpi * 130/254;
			Log.i("SkyShareSD#vwxyz", "rowHeight="+rowHeight);
		}

			
		LoacalFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/SkyShareSD";
		TempFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"
				+getApplicationContext().getPackageName()+"/temp/";
		TempThumbnailPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"
				+getApplicationContext().getPackageName()+"/thumbnail/";
		
		Intent intent = getIntent();
		// The launching intent must carry extras, since getExtras() is dereferenced directly; the
		// flag chooses the root and every remote-or-local branch below.
		CLOUD = intent.getExtras().getBoolean("cloud"); 
		if(CLOUD)
			rootPath = CloudRootPath;
		else
			rootPath = LoacalFilePath;
		
		selectPath = rootPath;
		ThumbnailStack.clear();
		
		setContentView(R.layout.file_browser);
		
		// MainHandler and the code 24 are handed to the dialog; the handler's case 24 aborts the
		// transfer and empties the queue.
		downloadDialog = Common.progressDialog(LocalBrowser.this, 
                R.string.Download, 
                new BitmapDrawable(Common.decodeResource(LocalBrowser.this, R.drawable.wifi_sd, rowHeight, rowHeight)), 
                true,
                MainHandler,
                24,
                -1);
		processDialog = Common.ProcessDialog(LocalBrowser.this,0,null,0,rowHeight*3/2); 
        
		bpAll = new Constants.bitmapReference(LocalBrowser.this,R.drawable.icon_all,rowHeight,rowHeight).getBitmap();
		bpPhoto = new Constants.bitmapReference(LocalBrowser.this,R.drawable.icon_photo,rowHeight,rowHeight).getBitmap();
		bpVideo = new Constants.bitmapReference(LocalBrowser.this,R.drawable.icon_video,rowHeight,rowHeight).getBitmap();
		bpOther = new Constants.bitmapReference(LocalBrowser.this,R.drawable.icon_other,rowHeight,rowHeight).getBitmap();
		
		bpDownload = new Constants.bitmapReference(LocalBrowser.this,R.drawable.icon_download,rowHeight,rowHeight).getBitmap();
		bpDelete = new Constants.bitmapReference(LocalBrowser.this,R.drawable.icon_delete,rowHeight,rowHeight).getBitmap();
		bpTotal = new Constants.bitmapReference(LocalBrowser.this,R.drawable.icon_total,rowHeight,rowHeight).getBitmap();
		
		bpClear = new Constants.bitmapReference(LocalBrowser.this,R.drawable.icon_clear,rowHeight,rowHeight).getBitmap();
		bpList = new Constants.bitmapReference(LocalBrowser.this,R.drawable.icon_list,rowHeight,rowHeight).getBitmap();
		bpThumbnail = new Constants.bitmapReference(LocalBrowser.this,R.drawable.icon_thumbnail,rowHeight,rowHeight).getBitmap();
		bpSelect = new Constants.bitmapReference(LocalBrowser.this,R.drawable.icon_select,rowHeight,rowHeight).getBitmap();
		bpReturn = new Constants.bitmapReference(LocalBrowser.this,R.drawable.icon_up,rowHeight,rowHeight).getBitmap();
		
		bpDownload_gray = new Constants.bitmapReference(LocalBrowser.this,R.drawable.icon_download_gray,rowHeight,rowHeight).getBitmap();
		bpDelete_gray = new Constants.bitmapReference(LocalBrowser.this,R.drawable.icon_delete_gray,rowHeight,rowHeight).getBitmap();
		
		tvTitle = (TextView) findViewById(R.id.BrowserTitle);
		tvTitle.getLayoutParams().height = rowHeight;
		tvTitle.setTextSize(rowHeight/5);
		
		llFilter = (LinearLayout) findViewById(R.id.llFilter);
		llFilter.getLayoutParams().height = rowHeight;
		
		ivAll = (ImageView) findViewById(R.id.ivAll);
		ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
		ivVideo = (ImageView) findViewById(R.id.ivVideo);
		ivOther = (ImageView) findViewById(R.id.ivOther);
		ivSelect = (ImageView) findViewById(R.id.ivSelect);
		ivShow = (ImageView) findViewById(R.id.ivShow);
		
		ivAll.setImageBitmap(bpAll);
		ivPhoto.setImageBitmap(bpPhoto);
		ivVideo.setImageBitmap(bpVideo);
		ivOther.setImageBitmap(bpOther);
		ivSelect.setImageBitmap(bpSelect);
		ivShow.setImageBitmap(bpList);
		
		ivAll.getLayoutParams().height=rowHeight;
		ivPhoto.getLayoutParams().height=rowHeight;
		ivVideo.getLayoutParams().height=rowHeight;
		ivOther.getLayoutParams().height=rowHeight;
		ivSelect.getLayoutParams().height=rowHeight;
		ivShow.getLayoutParams().height=rowHeight;
		
		// List order defines FilterType values. In select mode the same four views act as
		// download, delete, select all and clear.
		FilterButton = Arrays.asList(ivAll,ivPhoto,ivVideo,ivOther);
		FilterButtonImg = Arrays.asList(bpAll,bpPhoto,bpVideo,bpOther);
		// The grayscale copies are kept for inactive filters.
		FilterButtonImgGray = Arrays.asList(Common.toGrayscale(bpAll),Common.toGrayscale(bpPhoto),Common.toGrayscale(bpVideo),Common.toGrayscale(bpOther));
		ShowFilterButton();
		
		ivAll.setOnClickListener(ivListner);
		ivPhoto.setOnClickListener(ivListner);
		ivVideo.setOnClickListener(ivListner);
		ivOther.setOnClickListener(ivListner);
		ivSelect.setOnClickListener(ivListner);
		ivShow.setOnClickListener(ivListner);
		
		
		browser_ListView =(ListView)this.findViewById(R.id.list);
		browser_GridView =(GridView)this.findViewById(R.id.grid);
		
		browser_ListView.setTag(Constants.LISTVIEW);
		browser_GridView.setTag(Constants.GRIDVIEW);
		
		// MainHandler and code 5 are handed to the adapter; handler case 5 expects a "path" string
		// in the bundle and queues it for a thumbnail.
		la = new GridAdapter(this,folder_items,rowHeight,FilterType, MainHandler, 5);
		
		browser_ListView.setAdapter(la);
		browser_GridView.setAdapter(la);
	
		
		browser_ListView.setOnItemClickListener(lvListener);
		browser_ListView.setOnItemLongClickListener(lvLongListener);
		browser_ListView.setOnScrollListener(listview_scroll);
		browser_GridView.setOnItemClickListener(lvListener);
		browser_GridView.setOnItemLongClickListener(lvLongListener);
		browser_GridView.setOnScrollListener(listview_scroll);
		
		// The view mode is applied before the first listing so the right view is visible when data
		// arrives.
		ShowList(ShowMode);
		getDir(selectPath);
        
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Offers Download or Delete for one row. The download entry is queued with position -1, so
	 * download completion does not try to uncheck a row; the delete entry keeps the real position
	 * so case 20 can remove that row.
	 */
	private void LongClickItem(final int position){
		String[] items = {(String) getResources().getText(R.string.Download),
				(String) getResources().getText(R.string.Delete)};
		
		new AlertDialog.Builder(this)
		.setTitle(getResources().getText(R.string.Operation))
		.setItems(items,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
					
					switch(which){
					case 0:
						select_items.clear();
						select_items.add(new Constants.SelectItem(
								-1,
								la.getItem(position).Name,
								la.getItem(position).Path,
								la.getItem(position).Type,
								la.getItem(position).Length));
						// -1 means no follow-up message once the queue is done.
						TriggerDownload(-1); 
						break;
					case 1:
						select_items.clear();
						select_items.add(new Constants.SelectItem(
								position,
								la.getItem(position).Name,
								la.getItem(position).Path,
								la.getItem(position).Type,
								la.getItem(position).Length));
						TriggerDelete();
						break;
					default:
						break;
					}
				}
			})
			.setNegativeButton(getResources().getText(R.string.cancel_message),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
	}
	
	/**
	 * Confirmation for a single download; it queues only the pressed row, replacing any earlier
	 * selection.
	 */
	private void DownloadDialog(final int position){
		new AlertDialog.Builder(this)
		.setMessage(getResources().getText(R.string.download_file))
		.setPositiveButton(getResources().getText(R.string.ok_message),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					select_items.clear();
					select_items.add(new Constants.SelectItem(
							-1,
							la.getItem(position).Name,
							la.getItem(position).Path,
							la.getItem(position).Type,
							la.getItem(position).Length));
					TriggerDownload(-1);
				}
			})
		.setNegativeButton(getResources().getText(R.string.cancel_message),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
	}
	
	/**
	 * Confirmation for a single delete; the real position is kept so the finished delete can
	 * remove that row from the adapter.
	 */
	private void DeleteDialog(final int position){
		new AlertDialog.Builder(this)
		.setMessage(getResources().getText(R.string.delete_file))
		.setPositiveButton(getResources().getText(R.string.ok_message),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					select_items.clear();
					select_items.add(new Constants.SelectItem(
							position,
							la.getItem(position).Name,
							la.getItem(position).Path,
							la.getItem(position).Type,
							la.getItem(position).Length));
					TriggerDelete();
				}
			})
		.setNegativeButton(getResources().getText(R.string.cancel_message),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
	}
	
	/**
	 * Not cancelable by touch; the user must pick a play method or press cancel.
	 */
	private void VideoDialog(final int position) {
		new AlertDialog.Builder(this)
		.setCancelable(false)
		.setTitle(getResources().getText(R.string.play_method))
		.setIcon(new BitmapDrawable(Common.decodeResource(LocalBrowser.this, R.drawable.icon_video, rowHeight, rowHeight)))
		.setItems(getResources().getStringArray(R.array.select_play_method),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
						
						switch(which){
						case 0:
							// Streams the file straight from the device URL without saving it.
							VideoIntent("http://192.168.6.1"+la.getItem(position).Path);
							break;
						case 1:
							select_items.clear();
							select_items.add(new Constants.SelectItem(
									-1,
									la.getItem(position).Name,
									la.getItem(position).Path,
									la.getItem(position).Type,
									la.getItem(position).Length));
							// Code 12 makes the handler send message 12 with the saved file path
							// after the download, and case 12 then plays it.
							TriggerDownload(12);
							break;
						default:
							break;
						}
					}
				})
		.setNegativeButton(getResources().getText(R.string.cancel_message),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
	}
	
	/**
	 * Clears AsyncTaskEnable first so a task between steps stops at its next check, then cancels
	 * with interruption; resetting AsyncLoopActive lets the next request start a new loop.
	 */
	private void StopThumbnail(){
		AsyncTaskEnable = false;
		if(ReadThumbnail!=null)
			ReadThumbnail.cancel(true);
		AsyncLoopActive = false;
	}
	
	/**
	 * Starts one task for the top of ThumbnailStack; the loop continues only through handler cases
	 * 6 and 8. The HTTP cancel flag is cleared because case 24 may have left it set.
	 */
	private void TriggerThumbnail(){
		AsyncLoopActive = true;
		AsyncTaskEnable = true;			
		HTTPclass.Http_Cancel = false;
		ReadThumbnail = new ReadThumbnailTask();
		ReadThumbnail.execute((String) null);
	}
	
	/**
	 * Needs a non-empty select_items, since it reads element 0. Any thumbnail loop is stopped
	 * first. Code 15 routes every progress report from the task to handler case 15.
	 */
	private void TriggerDownload(int messageEnd){
		StopThumbnail();
		
		Log.i("SkyShareSD#vwxyz", "TriggerDownload");
		DownloadInfo.TotalNum = select_items.size();
		DownloadInfo.CurrentNum = 1;
		DownloadInfo.handler = MainHandler;
		DownloadInfo.messageWhat = 15;
		DownloadInfo.messageEnd = messageEnd;
		DownloadInfo.downloadName = select_items.get(0).Name;
		DownloadInfo.downloadPath = select_items.get(0).Path;
		DownloadInfo.FileSize = select_items.get(0).Length;
		DownloadInfo.position = select_items.get(0).Position;
		
		HTTPclass.Http_Cancel = false;
		HttpDownload = new DownloadTask();
		HttpDownload.execute("file");
	}
	
	/**
	 * Called by handler case 15 after the finished front item is removed; the counter feeds the
	 * "n/total" dialog title.
	 */
	private void ContinueDownload(){
		DownloadInfo.CurrentNum++;
		DownloadInfo.downloadName = select_items.get(0).Name;
		DownloadInfo.downloadPath = select_items.get(0).Path;
		DownloadInfo.FileSize = select_items.get(0).Length;
		DownloadInfo.position = select_items.get(0).Position;
		
		HttpDownload = new DownloadTask();
		HttpDownload.execute("file");
	}
	
	/**
	 * Works from the last queued item. When the items are in ascending position order, each
	 * deleteItem call removes a later row first, so the positions still queued stay valid.
	 */
	private void TriggerDelete(){
		StopThumbnail();
		
		DownloadInfo.TotalNum = select_items.size();
		DownloadInfo.CurrentNum = 1;
		DownloadInfo.handler = MainHandler;
		DownloadInfo.messageWhat = 20;
		DownloadInfo.messageEnd = -1;
		DownloadInfo.downloadName = select_items.get(select_items.size()-1).Name;
		DownloadInfo.downloadPath = select_items.get(select_items.size()-1).Path;
		DownloadInfo.FileSize = select_items.get(select_items.size()-1).Length;
		DownloadInfo.position = select_items.get(select_items.size()-1).Position;
		
		// Only local files are deleted here; the message goes straight to case 20, which removes
		// the row and calls ContinueDelete until the queue is empty. In cloud mode nothing is
		// deleted or sent.
		if(!CLOUD){
			File deleteFile  = new File(DownloadInfo.downloadPath);
			if(deleteFile.exists())
				deleteFile.delete();
			DownloadInfo.handler.sendMessage(message(DownloadInfo.messageWhat, 0, null, 0 , 0));
		}
	}
	
	/**
	 * Same step as TriggerDelete for the next item from the back, with the counter advanced.
	 */
	private void ContinueDelete(){
		DownloadInfo.CurrentNum++;
		DownloadInfo.downloadName = select_items.get(select_items.size()-1).Name;
		DownloadInfo.downloadPath = select_items.get(select_items.size()-1).Path;
		DownloadInfo.FileSize = select_items.get(select_items.size()-1).Length;
		DownloadInfo.position = select_items.get(select_items.size()-1).Position;
		
		if(!CLOUD){
			File deleteFile  = new File(DownloadInfo.downloadPath);
			if(deleteFile.exists())
				deleteFile.delete();
			DownloadInfo.handler.sendMessage(message(DownloadInfo.messageWhat, 0, null, 0 , 0));
		}
	}
	
	/**
	 * In cloud mode a remote path such as "/sd/DCIM/100/v.mp4" maps to LoacalFilePath +
	 * "/100/v.mp4". An already downloaded copy is played locally; otherwise the user chooses
	 * between streaming and downloading.
	 */
	private void ProcessVideo(int position){
		if(CLOUD){
			File downloadFile = new File(LoacalFilePath+la.getItem(position).Path.substring(8));
			Log.i("SkyShareSD#vwxyz", "Video="+downloadFile.toString());
			if(downloadFile.exists())
				VideoIntent(downloadFile.toString());
			else
				VideoDialog(position);
		}
		else
			VideoIntent(la.getItem(position).Path);
	}
		
	/**
	 * The request code 7 result reaches onActivityResult, which only calls super; the catch shows
	 * a toast when no installed app handles video.
	 */
	private void VideoIntent(String path){
		Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
       	intent.setDataAndType(Uri.parse(path), "video/*");		
       	Log.i("SkyShareSD#vwxyz", "VideoIntent="+path);

       	try {           
       		startActivityForResult(intent, 7);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.noVideoApplication), Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Translates the adapter position into an index in the photo-only list by matching paths; if
	 * no path matches, the index stays 0. The thumbnail loop is stopped before leaving, and
	 * onResume restarts it when paths remain.
	 */
	private void GalleryIntent(int position){
		ArrayList<Constants.FileItem> PhotoList = la.getPhotoItem();
		int realPosition = 0;
		for(int i=0;i<PhotoList.size();i++)
			if(PhotoList.get(i).Path.equals(la.getItem(position).Path))
				realPosition = i;
		
		Intent intent = new Intent();
		intent.setClass(LocalBrowser.this, ViewPagerShow.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("cloud", CLOUD);
        bundle.putInt("position", realPosition );
        bundle.putParcelableArrayList( "PhotoList", PhotoList );
        intent.putExtras(bundle);
        
        StopThumbnail();
        startActivityForResult(intent, 5);
	}
	
	/**
	 * Entering select mode turns ivSelect into a return icon, ivVideo into select all and ivOther
	 * into clear, and DisplayOptionIcon sets ivAll and ivPhoto to download and delete. Leaving
	 * restores the filter icons and unchecks every row.
	 */
	private void ToggleSelect(){
		if(la.SelectMode){//ToUnSelect
			ivSelect.setImageBitmap(bpSelect);
			ShowFilterButton();
			la.clearSelect();
			la.SelectMode = false;			
		}
		else{//ToSelect
			ivSelect.setImageBitmap(bpReturn);
			
			ivVideo.setImageBitmap(bpTotal);
			ivOther.setImageBitmap(bpClear);			
			
			la.SelectMode = true;
			DisplayOptionIcon();
		}
	}
	
	/**
	 * true shows the grid and hides the list; the icon shows the mode a tap on ivShow switches to.
	 */
	private void ShowList(Boolean mode){
		if(mode){
			browser_ListView.setVisibility(View.GONE);
			browser_GridView.setVisibility(View.VISIBLE);
			ivShow.setImageBitmap(bpList);
		}
		else{
			browser_ListView.setVisibility(View.VISIBLE);
			browser_GridView.setVisibility(View.GONE);
			ivShow.setImageBitmap(bpThumbnail);
		}
			
		la.notifyDataSetChanged();
	}
	
	private void ToggleShow(){
		ShowMode = !ShowMode;
		ShowList(ShowMode);
	}
	
	/**
	 * Only the active filter shows in color; the other three get grayscale copies.
	 */
	private void ShowFilterButton(){
		for(int i=0;i<4;i++){
			if(i==FilterType)
				FilterButton.get(i).setImageBitmap(FilterButtonImg.get(i));
			else
				FilterButton.get(i).setImageBitmap(Common.toGrayscale(FilterButtonImg.get(i)));
		}
	}
	
	/**
	 * Download is active only in cloud mode and delete only in local mode, and each only while at
	 * least one row is checked. Outside select mode the filter icons are shown again.
	 */
	private void DisplayOptionIcon(){
		if(la.SelectMode){//Select
			if(la.anySelect()){
				if(CLOUD){					
					ivAll.setImageBitmap(bpDownload);
					ivPhoto.setImageBitmap(bpDelete_gray);
				}
				else{
					ivAll.setImageBitmap(bpDownload_gray);
					ivPhoto.setImageBitmap(bpDelete);
				}
			}
			else{
				ivAll.setImageBitmap(bpDownload_gray);
				ivPhoto.setImageBitmap(bpDelete_gray);
			}
			
			
		}
		else{
			ShowFilterButton();			
		}
	}
		
	/**
	 * Resumes thumbnail loading that was stopped when another activity opened, but only if
	 * requests are still pending.
	 */
	@Override
	protected void onResume() { 
		super.onResume();
		if(!ThumbnailStack.isEmpty())
			TriggerThumbnail();
		
    }  
     
	
	private AdapterView.OnItemClickListener lvListener = new AdapterView.OnItemClickListener() {			

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// In select mode, tapping a file toggles its check; tapping a folder in select mode
			// does nothing.
			if(la.SelectMode && la.getItem(position).Type!=Constants.TYPE_DIRECTORY){//SelectMode
				la.getItem(position).Check = la.getItem(position).Check ? false : true;
				DisplayOptionIcon();
				la.notifyDataSetChanged();
			}
			else if(!la.SelectMode && la.getItem(position).Type==Constants.TYPE_DIRECTORY){//Not SelectMode, Folder
				// The stack is cleared because the queued paths belong to the folder being left.
				StopThumbnail();
				ThumbnailStack.clear();				
				file_ext = null;
				selectPath = la.getItem(position).Path; 
				getDir(selectPath);
			}
			else if(!la.SelectMode && la.getItem(position).Type==Constants.TYPE_PHOTO){
				GalleryIntent(position);
			}
			else if(!la.SelectMode && la.getItem(position).Type==Constants.TYPE_VIDEO){
				ProcessVideo(position);
			}
			
		}
		
	};
	
	/**
	 * Returns true in every case, so a long press never also fires a click. Folders are ignored;
	 * files get download in cloud mode and delete in local mode.
	 */
	private AdapterView.OnItemLongClickListener lvLongListener = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if(CLOUD && la.getItem(position).Type!=Constants.TYPE_DIRECTORY)//CLOUD && not FOLDER
				DownloadDialog(position);
			else if(!CLOUD && la.getItem(position).Type!=Constants.TYPE_DIRECTORY)//Not CLOUD && not FOLDER
				DeleteDialog(position);								
			return true;
		}
		
	};
	
	private AbsListView.OnScrollListener listview_scroll = new AbsListView.OnScrollListener() {

        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        	

        }
        
        public void onScrollStateChanged(AbsListView view, int scrollState) {
         	
        }
    };




	/**
	 * ivShow and ivSelect are checked first. The four filter views then act as batch actions in
	 * select mode, or as filters otherwise, using their index in FilterButton.
	 */
	private View.OnClickListener ivListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v==ivShow)
				ToggleShow();
			else if(v==ivSelect){
				ToggleSelect();
				la.notifyDataSetChanged();
			}
			else if(la.SelectMode){
				switch(FilterButton.indexOf(v)){
				case 0:
					if(CLOUD){
						// The adapter's current selection replaces the queue; nothing starts when
						// no row is checked.
						select_items = la.getSelectItems();
						if(select_items.size()>0)
							TriggerDownload(-1); //-1 for Not Specific action after download
					}
					break;
				case 1:
					if(!CLOUD){
						select_items = la.getSelectItems();
						if(select_items.size()>0)
							TriggerDelete();
					}
					break;
				case 2:
					la.allSelect();
					DisplayOptionIcon();
					la.notifyDataSetChanged();
					break;
				case 3:
					la.clearSelect();
					DisplayOptionIcon();
					la.notifyDataSetChanged();
					break;
				}
			}
			else{
				// Only the four filter views reach here, so the index is 0 to 3.
				FilterType = FilterButton.indexOf(v);				
				ShowFilterButton();
				la.filter = FilterType;
				la.notifyDataSetChanged();
				
				// Choosing the photo filter starts a thumbnail pass for the queued paths.
				if(v==ivPhoto)
					TriggerThumbnail();
			}
		}	
	};
	
	/**
	 * Back first leaves select mode, then climbs one folder, and only at the root finishes the
	 * activity. Home and Menu go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret=false;
    	
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		if(la.SelectMode){
    			ToggleSelect();
        		la.notifyDataSetChanged();
    			ret = true;
    		}
    		else if(!selectPath.equals(rootPath)){//selectPath is not root
    			// Cuts at the last slash: "/sd/DCIM/100" becomes "/sd/DCIM", which equals
    			// CloudRootPath, so the next Back exits.
    			selectPath = selectPath.substring(0, selectPath.lastIndexOf("/"));
    			StopThumbnail();
    			ThumbnailStack.clear();    			
    			file_ext = null;
    			getDir(selectPath);
    			ret = true;
    		}
    		else{
	    		ret = super.onKeyDown(keyCode, event);
	    		exitProcess();
    		}
    	}
    	else if(keyCode == KeyEvent.KEYCODE_HOME){
    		ret = super.onKeyDown(keyCode, event);
    	}
    	else if(keyCode == KeyEvent.KEYCODE_MENU){
    		ret = super.onKeyDown(keyCode, event);
    	}
    	
    	return ret;
    }
	
	/**
	 * Stops the thumbnail loop and empties the adapter's bitmap cache before finishing.
	 */
	public void exitProcess(){
		StopThumbnail();
		browser_ListView.setAdapter(null);
		browser_ListView.setVisibility(View.GONE);
		la.Thumbnail.bpCache.clear();
		System.gc();		
		finish();
	}
	

	/**
	 * Created while the activity is built, so it runs on the UI thread; background tasks and the
	 * listing thread change views only through these cases.
	 */
	private Handler MainHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int position;
			Bundle bundle = msg.getData(); 
			
			switch(msg.what){
			case 5:
				String path = bundle.getString("path");
				// Removing and pushing again moves a repeated path to the top. A new loop starts
				// only if none is running and, in cloud mode, only while the network check reports
				// a good connection.
				if(ThumbnailStack.contains(path)){
					ThumbnailStack.remove(path);
				}
				ThumbnailStack.push(path);
				if(!AsyncLoopActive && (!CLOUD || Common.checkNetwork(LocalBrowser.this)==Constants.CONNECT_GOOD))
					TriggerThumbnail();
				break;
			case 12:
				path = bundle.getString("path");
				VideoIntent(path);
				break;
			case 6:
				path = bundle.getString("path");
				position = bundle.getInt("position");
				
				// The image is set only if the row is on screen in the current view and the
				// adapter still holds the same path there, since the list may have changed after
				// the request. Example: first visible 20 and position 23 gives child 3.
				if(ShowMode && position>=browser_GridView.getFirstVisiblePosition() && position<=browser_GridView.getLastVisiblePosition()){//GridView
																					
					if(position<la.getCount() && path.equals(la.getItem(position).Path)){
						View v = browser_GridView.getChildAt(position-browser_GridView.getFirstVisiblePosition());
						ImageView iv = (ImageView) v.findViewById(R.id.icon);
						iv.setImageBitmap(la.Thumbnail.getBitmap(path,position));
					}					
				}
				else if(!ShowMode && position>=browser_ListView.getFirstVisiblePosition() && position<=browser_ListView.getLastVisiblePosition()){
					//ListView
					
					if(position<la.getCount() && path.equals(la.getItem(position).Path)){
						View v = browser_ListView.getChildAt(position-browser_ListView.getFirstVisiblePosition());
						ImageView iv = (ImageView) v.findViewById(R.id.icon);
						iv.setImageBitmap(la.Thumbnail.getBitmap(path,position));
					}
				}
				
				// Continues with the next queued path, or ends the loop when the stack is empty or
				// the cloud connection is lost.
				if(ThumbnailStack.isEmpty() || (CLOUD && Common.checkNetwork(LocalBrowser.this)!=Constants.CONNECT_GOOD)){
					AsyncLoopActive = false;
				}
				else
					TriggerThumbnail();
				break;
			// A task ended without a result, so the next request may start a new loop.
			case 7:
				AsyncLoopActive = false;
				break;
			// Decoding failed for one path; the loop moves on under the same conditions as case 6.
			case 8:
				if(ThumbnailStack.isEmpty() || (CLOUD && Common.checkNetwork(LocalBrowser.this)!=Constants.CONNECT_GOOD)){
					AsyncLoopActive = false;
				}
				else
					TriggerThumbnail();
				break;
			case 15:
				// The bundle's "type" marks the step: 0 begin file, 1 add bytes, 2 file done, 3
				// failure.
				switch(bundle.getInt("type")){
				case 0:
					downloadDialog.setTitle(""+DownloadInfo.CurrentNum+"/"+DownloadInfo.TotalNum+"  "+DownloadInfo.downloadName);  
					
					// The dialog maximum is the file size narrowed to int.
					downloadDialog.setMax((int) DownloadInfo.FileSize);
					DownloadInfo.TransferedSize = 0;
					downloadDialog.show();
					downloadDialog.setProgress(0);
					break;
				case 1:
					// "progress" is added to the running total, so it is read as the size of each
					// chunk.
					DownloadInfo.TransferedSize += bundle.getLong("progress");
					downloadDialog.setProgress((int) DownloadInfo.TransferedSize);
					break;
				case 2:
					// Unchecks the finished row unless it was queued with position -1.
					if(select_items.get(0).Position>=0){
						la.getItem(select_items.get(0).Position).Check = false;
						la.notifyDataSetChanged();
					}
//					--Scan Media File--
					try{
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+DownloadInfo.downloadFile)));
		            }catch(Exception e){
		            	MediaScannerConnection.scanFile(LocalBrowser.this, new String[] { LoacalFilePath+DownloadInfo.downloadPath.substring(8)+"/"+DownloadInfo.downloadName }, null, null);				        
		            }
					// The finished item leaves the front of the queue. When it was the last,
					// messageEnd, if not negative, triggers a follow-up message carrying the saved
					// file path.
					select_items.remove(0);
					if(select_items.size()>0)
						ContinueDownload();
					else{
						DisplayOptionIcon();
						downloadDialog.dismiss();
						if(DownloadInfo.messageEnd>=0)
							DownloadInfo.handler.sendMessage(
									message(DownloadInfo.messageEnd, 0, DownloadInfo.downloadFile, 0 , 0));
					}
					break;
				case 3:
					// The failed item stays queued and no further download starts.
					downloadDialog.dismiss();
					Common.MessageDialog(LocalBrowser.this, 
				                R.string.attention, 
				                new BitmapDrawable(Common.decodeResource(LocalBrowser.this, R.drawable.icon_attention, rowHeight, rowHeight)), 
				                R.string.download_fail, 
				                true,
				                false,
				                null,
				                -1,
				                -1,
				                -1);
					break;
				default:
					break;
				}
				break;
			case 20:
				// Removes the row recorded by TriggerDelete or ContinueDelete, then drops the last
				// queue item and continues until the queue is empty.
				la.deleteItem(DownloadInfo.position);
				la.notifyDataSetChanged();
				select_items.remove(select_items.size()-1);
				la.notifyDataSetChanged();
				if(select_items.size()>0)
					ContinueDelete();
				else{
					DisplayOptionIcon();
					processDialog.dismiss();
				}
				break;
			// The remote listing succeeded; the title shows the path after its first 8 characters,
			// and the pending thumbnails of the old folder are dropped.
			case 9:
				processDialog.dismiss();
				tvTitle.setText("Cloud"+selectPath.substring(8));						   
				la.notifyDataSetChanged();
				ThumbnailStack.clear();
				break;
				
			// Also reached when the remote folder is empty, because getCloudDir reports false for
			// an empty list. MainHandler and 23 go to the dialog, and case 23 exits.
			case 10:
				Log.i("SkyShareSD#vwxyz", "FTP_DIR_FAIL");
				processDialog.dismiss();
				Common.MessageDialog(LocalBrowser.this, 
		                R.string.wrong_ap, 
		                new BitmapDrawable(Common.decodeResource(LocalBrowser.this, R.drawable.icon_attention, rowHeight, rowHeight)), 
		                R.string.back_main, 
		                true,
		                false,
		                MainHandler,
		                23,
		                1,
		                -1);
				break;
			// Case 24 raises the HTTP cancel flag and empties the queue, so no ContinueDownload
			// follows.
			case 24:
				Log.i("SkyShareSD#vwxyz", "ABORT_FTP");
				HTTPclass.Http_Cancel = true;
				select_items.clear();
				DisplayOptionIcon();
				break;
			case 23:
				exitProcess();
				break;
			default:
				break;
			}
		}
		
	};	
	
	/**
	 * Downloads the single file described by DownloadInfo; moving to the next file is left to
	 * MainHandler case 15.
	 */
	class DownloadTask extends AsyncTask<String, Integer, Integer> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String ... params) {
			DownloadTaskActive = true;
			
			// Builds the local target from the remote folder: "/sd/DCIM/100/a.jpg" gives folder
			// "/sd/DCIM/100" and dstPath LoacalFilePath + "/100/".
			String downloadPath = DownloadInfo.downloadPath.substring(0, DownloadInfo.downloadPath.lastIndexOf("/"));
			String downloadName = DownloadInfo.downloadName; 
			File downloadFile = null;
			
			String dstPath = LoacalFilePath+downloadPath.substring(8)+"/";
			DownloadInfo.downloadFile = dstPath+downloadName;
			
			downloadFile = new File(dstPath+downloadName);
			// Rejects a target that resolves outside the local root, for example through ".." in
			// the name, and reports it as a failure (type 3).
			if(!isInsideFolder(new File(LoacalFilePath), downloadFile)){
				DownloadInfo.handler.sendMessage(
						message(DownloadInfo.messageWhat, 0, null, 3 , 0));
				DownloadTaskActive = false;
				return 0;
			}
			if(!new File(dstPath).exists())
				new File(dstPath).mkdirs();
			
			Log.i("SkyShareSD#vwxyz", "downloadPath="+downloadPath);
			Log.i("SkyShareSD#vwxyz", "downloadname="+downloadName);
			
			Log.i("SkyShareSD#vwxyz", "dstPath="+dstPath);

			if(!downloadFile.exists()){	
				Log.i("SkyShareSD#vwxyz", "before HTTP get");
				// The handler and code 15 are passed on so transfer reports can reach case 15.
				HTTPclass.HttpGet("http://192.168.6.1/cgi-bin/wifi_download?fn="+downloadName+"&fd=/www"+downloadPath, downloadFile, DownloadInfo.handler, DownloadInfo.messageWhat);
			}
			else{			
				// An existing local copy is not fetched again; sending begin, full size and done
				// makes the handler advance the queue as if the file had just been downloaded.
				DownloadInfo.handler.sendMessage(
						message(DownloadInfo.messageWhat, 0, null, 0 , 0));
				DownloadInfo.handler.sendMessage(
						message(DownloadInfo.messageWhat, 0, null, 1 , (int) DownloadInfo.FileSize));
				DownloadInfo.handler.sendMessage(
						message(DownloadInfo.messageWhat, 0, null, 2 , (int) DownloadInfo.FileSize));
				
			}
			
			DownloadTaskActive = false;
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Integer ... progress) {
			super.onProgressUpdate(progress);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Each run handles one path from ThumbnailStack and ends by posting 6, 7 or 8, and MainHandler
	 * decides whether to start the next run.
	 */
	class ReadThumbnailTask extends AsyncTask<String, Integer, Integer> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String ... params) {
			// Checked before any work: a disabled, cancelled or empty loop reports 7 and clears
			// the loop flag.
			if(!AsyncTaskEnable || ThumbnailStack.empty() || isCancelled()){
				MainHandler.sendMessage(message(7, 0 , null, 0 , 0));
				AsyncLoopActive = false;
				return 0;
			}
							
			int position;
			Bitmap bp = null;
			AsyncTaskActive = true;
			String path = ThumbnailStack.pop();
			position = la.indexPathPosition(path);//Confirm position

			// A path no longer in the adapter (negative position) or one whose cached bitmap is
			// still alive needs no decoding; message 6 lets the loop continue.
			if(position<0 || (la.Thumbnail.bpCache.containsKey(path)&&la.Thumbnail.bpCache.get(path).get()!=null)){
				MainHandler.sendMessage(message(6, position, path, 0 , 0));
				AsyncTaskActive = false;
				return 0;
			}
				
			// Tries, in order: cached thumbnail file, cached full file, downloaded thumbnail,
			// downloaded full file. A file that fails to decode is deleted so a later pass does
			// not read it from disk again.
			if(CLOUD){
				String downloadName = path.substring(path.lastIndexOf("/")+1);
				String downloadPath = path.substring(0, path.lastIndexOf("/"));
				
				File downloadThumbnailFile = new File(TempThumbnailPath+downloadName);
				File downloadRealFile = new File(TempFilePath+downloadName);
				
				if(downloadThumbnailFile.exists()){
					bp = Common.decodeFile(LocalBrowser.this,true,TempThumbnailPath+downloadName,rowHeight,rowHeight);				
					if(bp==null)
						downloadThumbnailFile.delete();
				}
				
				if(bp==null && downloadRealFile.exists()){
					bp = Common.decodeFile(LocalBrowser.this,true,TempFilePath+downloadName,rowHeight,rowHeight);				
					if(bp==null)
						downloadRealFile.delete();
				}
				
				if(bp==null && HTTPclass.HttpGet("http://192.168.6.1/cgi-bin/thumbNail?fn=/www"+path, downloadThumbnailFile, null, 0)){
					if(downloadThumbnailFile.canRead()){
						bp = Common.decodeFile(LocalBrowser.this,true,
								TempThumbnailPath+downloadName, 									
								rowHeight,rowHeight);				
						if(bp==null)
							downloadThumbnailFile.delete();
					}
				}
				
				if(bp==null && HTTPclass.HttpGet("http://192.168.6.1/cgi-bin/wifi_download?fn="+downloadName+"&fd=/www"+downloadPath,
							downloadRealFile, null, 0)){
					if(downloadRealFile.canRead()){
						bp =  Common.decodeFile(LocalBrowser.this,true,
								TempFilePath+downloadName, 									
								rowHeight,rowHeight);				
						if(bp==null)
							downloadRealFile.delete();
					}
				}
				
				// A stop during the network steps puts the path back on the stack, so a later loop
				// retries it.
				if(!AsyncTaskEnable || isCancelled()){
					ThumbnailStack.push(path);
					AsyncLoopActive = false;
					AsyncTaskActive = false;
					MainHandler.sendMessage(message(7, 0 , null, 0 , 0));
					return 0;
				}
								
			}
			else{
				bp = Common.decodeFile(LocalBrowser.this,true,		
						path, 				
						rowHeight,rowHeight);
			}
			
			if(bp!=null){
				// Bitmaps are cached through SoftReference, so the system may free them under
				// memory pressure; a success clears any skip count for the path.
				la.Thumbnail.bpCache.put(path, new SoftReference<Bitmap>(bp));
				if(la.Thumbnail.bpSkip.containsKey(path))
					la.Thumbnail.bpSkip.remove(path);
			}
			else{
				// The failure count is raised only for paths that already have an entry in bpSkip.
				if(la.Thumbnail.bpSkip.containsKey(path))
					la.Thumbnail.bpSkip.put(path, (la.Thumbnail.bpSkip.get(path)+1));
			}	
			
			if(bp!=null && !isCancelled()){
				MainHandler.sendMessage(
						message(6, position, path, 0 , 0));
					
			}
			else if(bp==null && !isCancelled()){
				MainHandler.sendMessage(
						message(8, position, path, 0 , 0));
			}
			else if(isCancelled()){
				MainHandler.sendMessage(
						message(7, 0 , null, 0 , 0));
				// A cancelled path is pushed back so it is retried once the loop restarts.
				ThumbnailStack.push(path);
				AsyncLoopActive = false;
			}
			
			AsyncTaskActive = false;
			
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Integer ... progress) {
			super.onProgressUpdate(progress);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Compares canonical paths, with a separator added to the base, so "/a/bc/x" is not taken as
	 * inside "/a/b". Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file){
		try{
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		}catch(IOException e){
			return false;
		}
	}
	
	/**
	 * Every message carries all four keys, so the handler cases can read them without checking;
	 * path may be null.
	 */
	private Message message(int what,int position,String path,int type, long progress){
		Message msg = new Message();
		Bundle bundle = new Bundle();								
		bundle.putInt("position", position);
		bundle.putLong("progress", progress);
		bundle.putInt("type", type);
		bundle.putString("path", path);
		msg.setData(bundle);
		msg.what = what;
		
		return msg;
	}
	
	/**
	 * Shows the busy dialog, then lists the folder on a new thread; handler case 9 or 10 dismisses
	 * it.
	 */
	public void getCloudDirThread(final String filePath){
		processDialog.show();
		
		class RunTask implements Runnable {
			String path;

			public RunTask(String pa) {
				path = pa;    	
			}

			public void run() {
				Message msg = new Message();
				if(getCloudDir(path))
					msg.what = 9;
				else
					msg.what = 10;
				MainHandler.sendMessage(msg);
			}
		}
		Thread mThread = new Thread(new RunTask(filePath));
		mThread.start();
	}
	
	/**
	 * Runs on the worker thread.
	 */
	private Boolean getCloudDir(String path){
		Boolean ret = false;

		final List<Constants.FileItem> items = HTTPclass.getCloudDir(path,Constants.CLOUD_DIR_BOTH);
		// The adapter's list is refilled on the UI thread, where the views read it.
		MainHandler.post(new Runnable() {
			public void run() {
				folder_items.clear();
				folder_items.addAll(items);
				la.notifyDataSetChanged();
			}
		});
		// The result is judged from the fetched list, not from folder_items, because the posted
		// swap may not have run yet.
		if(items.size()>0)
			ret = true;

		return ret;
	}	

	/**
	 * Remote folders load asynchronously and local ones synchronously; either way folder_items is
	 * refilled and the adapter notified.
	 */
	private void getDir(String filePath){
		if(CLOUD)
			getCloudDirThread(filePath);
		else
			getFileDir(filePath);
	}
	
	private void getFileDir(String filePath){
		File f = new File(filePath);
		
		File[] files = f.listFiles();
		// listFiles returns null for a path that is not a readable directory; the current listing
		// and title then stay unchanged.
		if(files != null){
			// The title shows the path relative to the root, so the root itself shows only
			// "Local".
			tvTitle.setText("Local"+filePath.substring(rootPath.length()));
							
			folder_items.clear();
			file_items.clear();
				
			for(int i=0; i < files.length; i++)
			{
	        	File file = files[i];
	        	if(file.isDirectory())
	        		folder_items.add(new Constants.FileItem(
	        				file.getName(),
	        				file.getPath(),
	            			"",
	        				HTTPclass.getDateString(file.lastModified()),
	            			Constants.TYPE_DIRECTORY,
	            			0L));
	        	else
	        		file_items.add(new Constants.FileItem(
	        				file.getName(),
	        				file.getPath(),
	            			HTTPclass.getSizeString(file.length()),
	            			HTTPclass.getDateString(file.lastModified()),
	            			HTTPclass.getTypeInt(file.getName()),
	            			file.length()));
	        	
			}
				
			// Names are compared in upper case, so "b.jpg" sorts after "A.jpg".
			Comparator<Constants.FileItem> comperator = new Comparator<Constants.FileItem>() { 				
				public int compare(Constants.FileItem object1, Constants.FileItem object2) {
					return object1.Name.equals("!@#$%")?1:(object1.Name.toUpperCase()).compareTo(object2.Name.toUpperCase());
				}
        	};
        	
			Collections.sort(folder_items, comperator);
			Collections.sort(file_items, comperator);
			// Folders are sorted apart from files and stay ahead of them in the merged list.
			folder_items.addAll(file_items);
			
			la.notifyDataSetChanged();
			// Queued thumbnail paths belong to the previous listing and are dropped.
			ThumbnailStack.clear();
		}
   	}
}
