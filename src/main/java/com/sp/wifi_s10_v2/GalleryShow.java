/*
 * Full-screen photo browser: a Gallery shows one item per entry of the list passed in the
 * launching intent, and each selected item is read by a background ReadTask into the static
 * soft-reference cache bpMap. The task reports success or failure to MainHandler, which updates
 * the item's numeric State and pushes the bitmap into the ImageView recorded by GalleryAdapter.
 * While the current item shows a thumbnail (state 6), PollingReal posts a check every 800 ms that
 * starts a GetRealTask to fetch the full image. Selection changes set Direction, which drives
 * prefetching of the next item and releasing the view two steps back. A long press saves the image
 * through DownloadTask in cloud mode, or deletes the local file otherwise.
 */
package com.sp.wifi_s10_v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GalleryShow extends Activity{
	private Gallery gallery;
	/**
	 * Shown while the current item is loading; MainHandler dismisses it when that item's result
	 * arrives.
	 */
	private Common.CustomProgressDialog processDialog;
	/**
	 * bpPhoto is the placeholder for items with no cached bitmap; bpTemp keeps the last bitmap
	 * loaded for an item that has no recorded view yet.
	 */
	private Bitmap bpPhoto,bpTemp;
	/**
	 * Direction is 1 after moving to a higher index, -1 after moving to a lower one and 0
	 * otherwise; it picks which neighbour is prefetched and which view is released.
	 */
	private int ScreenW,ScreenH,ShowWidth,asyncPosition,Direction=0;
	/**
	 * Each entry's State holds the read type last started for it or the outcome of its last read,
	 * and processSelectItem and queryBitmap switch on it.
	 */
	private ArrayList<Constants.FileItem> PhotoItem;
	private int curPosition,rowHeight;
	private Handler pollingTimer=new Handler();
	private GetRealTask	pollingRealTask;
	private Runnable pollingPost;
	/**
	 * Background tasks set these at the start of doInBackground and clear them at the end.
	 * AsyncTaskActive marks a running ReadTask and RealTaskActive a running GetRealTask; the
	 * polling runnable checks both.
	 */
	private Boolean AsyncTaskActive=false,RealTaskActive=false,AsyncLoopActive=false,DownloadTaskActive=false;
	private ProgressDialog downloadDialog;
	private String LoacalFilePath,TempFilePath,TempThumbnailPath;
	/**
	 * Shared record for the save or delete in progress: TriggerDownload or TriggerDelete fills it,
	 * and DownloadTask and MainHandler case 15 read it.
	 */
	private Constants.DownloadProject DownloadInfo=new Constants.DownloadProject();
	/**
	 * From the "cloud" extra; when false, images are decoded straight from each item's Path
	 * instead of being fetched into the temp folders.
	 */
	private Boolean CLOUD;
	private LinearLayout	ll;
	GalleryAdapter adapter;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			ScreenW = dm.widthPixels;
			ScreenH = dm.heightPixels;
			rowHeight=ScreenH/12;
			// Half the shorter screen side sizes the placeholder; for a 1080x1920 screen this
			// gives 540.
			if(ScreenW>ScreenH) ShowWidth=ScreenH/2;
			else ShowWidth=ScreenW/2;
			// ydpi*150/254 is the pixel count of 15 mm; at 480 dpi the cap is 283, so a
			// 1920-pixel-high screen keeps 1920/12 = 160.
			if(rowHeight>(dm.ydpi*150/254)) rowHeight=(int)dm.ydpi*150/254;
			
			// Root under which DownloadTask saves files; the temp and thumbnail paths below end in
			// a separator, so item names are appended directly.
			LoacalFilePath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/SkyShareSD";
			TempFilePath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+getApplicationContext().getPackageName()+"/temp/";
			TempThumbnailPath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+getApplicationContext().getPackageName()+"/thumbnail/";
			
			bpPhoto=Common.decodeResource(this, R.drawable.icon_photo, ShowWidth, ShowWidth);
			this.setContentView(R.layout.gallery_show);
			
			final Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			 
			// The activity expects three extras: "position", "PhotoList" and "cloud".
			curPosition=bundle.getInt("position");
			PhotoItem=bundle.getParcelableArrayList("PhotoList");
			CLOUD=bundle.getBoolean("cloud");
			// MainHandler is a field initializer, so it already exists when onCreate passes it
			// here.
			downloadDialog=Common.progressDialog(this, R.string.Download,new BitmapDrawable( Common.decodeResource(this, R.drawable.wifi_sd,rowHeight,rowHeight)),true, MainHandler,24,-1);
			processDialog=Common.ProcessDialog(this, 0, null, 0,rowHeight*3/2);
			
			// bpMap is static and outlives the activity, so entries from an earlier instance are
			// dropped first.
			bpMap.clear();
	    	gallery = (Gallery) findViewById(R.id.Gallery01);
	    	ll = (LinearLayout) findViewById(R.id.GalleryLayout);
	    	adapter = new GalleryAdapter(this);
	    	gallery.setAdapter(adapter);
	    	gallery.setOnItemSelectedListener(galleryListener);
	    	gallery.setOnItemLongClickListener(galleryLongListener);
	    	// Loading of the starting item begins when the Gallery reports this selection to
	    	// galleryListener.
	    	gallery.setSelection(curPosition);
		}
		
		/**
		 * Items are just their positions. Views are recorded in ivMap so MainHandler can set a
		 * bitmap into the on-screen view once a read finishes.
		 */
		class GalleryAdapter extends BaseAdapter {
			private Context mContext;
			public HashMap<Integer,ImageView>	ivMap=new HashMap<Integer,ImageView>();
			
			public GalleryAdapter(Context c) {
				mContext = c;
				ivMap.clear();
			}
			
			public int getCount() {
				return PhotoItem.size();
			}
			
			public Object getItem(int position) {
				return position;
			}
			
			public long getItemId(int position) {
				return position;
			}
			
			/**
			 * convertView is not reused: each call builds a new ImageView holding the cached
			 * bitmap or the placeholder.
			 */
			public View getView(final int position, View convertView, ViewGroup parent) {
				ImageView iv = new ImageView(mContext);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, 
		                Gallery.LayoutParams.FILL_PARENT));
				Bitmap bp=bpMap.getBitmap(PhotoItem.get(position).Path,position);
				if(bp!=null)
					iv.setImageBitmap(bp);
				else
					iv.setImageBitmap(bpPhoto);

				// Only the first view built for a position is recorded, so later bitmap updates go
				// to that view.
				if(!ivMap.containsKey(position))
					ivMap.put(position,iv);
				
				return iv;
			}
			
		}
		
		/**
		 * Runs on the main thread and receives results from ReadTask and GetRealTask, download
		 * progress from DownloadTask, and the delete notice from TriggerDelete.
		 */
		private Handler MainHandler=new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				Bundle	Param=msg.getData();
				switch(msg.what)
				{
					// The "dialog" flag is true for full-image reads. A failed full read sets
					// state 12. A failed thumbnail read sets state 5; for the current item,
					// queryBitmap then starts a type-8 full download as a fallback, and other
					// items retry when they are selected.
					case Constants.MSG_GET_BITMAP_FAIL:
						int p=Param.getInt("position");
						Boolean REAL=Param.getBoolean("dialog");
						Log.i("SkyShareSD#vwxyz", "MSG_READ_FAIL="+p+" "+REAL);
						if(p==curPosition)
							processDialog.dismiss();
						
						if(REAL)
							PhotoItem.get(p).State=12;
						else if(p==curPosition){
							PhotoItem.get(p).State=5;
							queryBitmap(p);
							processDialog.show();
						}
						else{
							PhotoItem.get(p).State=5;
						}
						
						break;
					// A full image leaves the item at 10 and a thumbnail at 6; processSelectItem
					// and queryBitmap use these values to skip work or reread the cache.
					case Constants.MSG_GET_BITMAP_OK:
						int pos=Param.getInt("position");
						Boolean real=Param.getBoolean("dialog");
						
						if(real)
							PhotoItem.get(pos).State=10;
						else
							PhotoItem.get(pos).State=6;
						if(pos==curPosition){
							if(adapter.ivMap.containsKey(pos)){
								adapter.ivMap.get(pos).setImageBitmap(bpMap.bpCache.get(PhotoItem.get(pos).Path).get());
								gallery.requestLayout();
								ll.invalidate();
								adapter.notifyDataSetChanged();
							}
							else
								adapter.notifyDataSetChanged();
							processDialog.dismiss();
							
							// prefetch the neighbour in the scrolling direction
							if(Direction==1 && pos<(PhotoItem.size()-1) && (PhotoItem.get(pos+1).State==0||bpMap.bpCache.get(PhotoItem.get(pos+1).Path)==null)){
								queryBitmap(pos+1);
							}
							else if(Direction==-1 && pos>0 && (PhotoItem.get(pos-1).State==0||bpMap.bpCache.get(PhotoItem.get(pos-1).Path)==null)){
								queryBitmap(pos-1);
							}
							// Only a thumbnail is on screen, so polling begins for the full image.
							if(!real)
								PollingReal(pos);
						}
						else{
							if(adapter.ivMap.containsKey(pos)){
								adapter.ivMap.get(pos).setImageBitmap(bpMap.bpCache.get(PhotoItem.get(pos).Path).get());
								gallery.requestLayout();
								ll.invalidate();
							}else{
								bpTemp=bpMap.bpCache.get(PhotoItem.get(pos).Path).get();
							}
						}

						break;
					// The "type" key selects the phase: 0 opens the dialog with the file size as
					// maximum, 1 adds a chunk, 2 is completion and 3 is failure. For example,
					// chunks of 4096 and 1000 bytes move the bar to 5096.
					case 15://download progress
						int type=Param.getInt("type");
						
						switch(type){
							case 0:
								downloadDialog.setTitle(DownloadInfo.downloadName);
								downloadDialog.setMax((int) DownloadInfo.FileSize); 
								DownloadInfo.TransferedSize=0;
								downloadDialog.show();
								downloadDialog.setProgress(0);
								break;
							case 1:
								DownloadInfo.TransferedSize+=Param.getLong("progress");
								downloadDialog.setProgress((int) DownloadInfo.TransferedSize);
								break;
							case 2://ok
								downloadDialog.dismiss();
								downloadDialog.setProgress(0);
								// The completion message carrying the saved file path is forwarded
								// only when messageEnd is zero or more.
								if(DownloadInfo.messageEnd>=0)
									DownloadInfo.handler.sendMessage(message(DownloadInfo.messageEnd,0,DownloadInfo.downloadFile,0,0));
								break;
							case 3://fail
								downloadDialog.dismiss();
								downloadDialog.setProgress(0);
								Common.MessageDialog(GalleryShow.this, R.string.attention, new BitmapDrawable( Common.decodeResource(GalleryShow.this,R.drawable.icon_attention,rowHeight,rowHeight)),R.string.download_fail,true,false,null,-1,-1,-1);
								break;
						}
						break;
					case 20://file deleted
						int p2=Param.getInt("position");
						// Removing the entry shifts every later item down by one index, so the
						// views recorded by position are dropped.
						PhotoItem.remove(p2);
						adapter.ivMap.clear();
						adapter.notifyDataSetChanged();
						// Closes the dialog opened by TriggerDelete.
						processDialog.dismiss();
						break;
						
				}
			}
		};
		
		private AdapterView.OnItemSelectedListener galleryListener = new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Direction is computed before curPosition is overwritten, since it compares the
				// old and new index.
				if(position>curPosition) Direction=1;
				else if(position<curPosition) Direction=-1;
				else Direction=0;
				curPosition=position;
				processSelectItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}

			
		};
		private AdapterView.OnItemLongClickListener galleryLongListener=new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Acts only on items whose image is cached. In cloud mode it offers saving;
				// otherwise it offers deleting the local file. Returning true consumes the press.
				if(CLOUD && bpMap.getBitmap(PhotoItem.get(position).Path,position)!=null)
					SaveDialog(position);
				else if(bpMap.getBitmap(PhotoItem.get(position).Path,position)!=null)
					DeleteDialog(position);
				
				return true;
			}
			
		};
		/**
		 * States 1–4 and 8 mean a read is already running, so only the dialog is shown and the
		 * handler finishes the job. States 0, 5, 7 and 11 start a read. States 6 and 10 reuse the
		 * cache and prefetch a neighbour. Other values, such as 12, do nothing.
		 */
		private void processSelectItem(final int p){
			Log.i("SkyShareSD#vwxyz", "processs p="+p+" state="+PhotoItem.get(p).State);
			switch(PhotoItem.get(p).State){
			
				case 0:
					processDialog.show();
					queryBitmap(p);
					break;
				case 1:
				case 2:
				case 3:
					processDialog.show();
					break;
				case 4:
				case 8:
					processDialog.show();
					break;
				case 5:
				case 7:
				case 11:
					processDialog.show();
					queryBitmap(p);
					break;
				case 6:
					if(bpMap.bpCache.get(PhotoItem.get(p).Path).get()==null){
						processDialog.show();
						queryBitmap(p);
					}
					// This prefetch is unconditional; queryBitmap's switch on the neighbour's
					// state decides whether anything is read. For example, a neighbour at 6 with a
					// live cached bitmap causes no read.
					if(Direction==1 && p<(PhotoItem.size()-1)){
						queryBitmap(p+1);
					}
					else if(Direction==-1 && p>0){
						queryBitmap(p-1);
					}
					// The thumbnail is on screen, so polling for the full image starts or restarts
					// for this item.
					PollingReal(p);
					break;
				case 10:
					if(bpMap.bpCache.get(PhotoItem.get(p).Path).get()==null){
						processDialog.show();
						queryBitmap(p);
					}
					if(Direction==1 && p<(PhotoItem.size()-1)){
						queryBitmap(p+1);
					}
					else if(Direction==-1 && p>0){
						queryBitmap(p-1);
					}
					break;
			}
			// release the image two steps behind the scrolling direction
			if(Direction==1 && p>1 && adapter.ivMap.get(p-2)!=null){
				adapter.ivMap.get(p-2).setImageBitmap(null);
			}
			else if(Direction==-1 && p<(PhotoItem.size()-2) && adapter.ivMap.get(p+2)!=null){
				adapter.ivMap.get(p+2).setImageBitmap(null);
			}
					
			
		}
		/**
		 * Starts the read that matches the item's state. It returns true when state 0 is resolved
		 * or when a cache miss in states 6, 7, 10 or 11 starts a read. States 5 and 8 start a
		 * download but return false. The calls shown here ignore the result.
		 */
		private Boolean queryBitmap(int p){
			ImageView s;
			Boolean GET=false;
			switch(PhotoItem.get(p).State){
				case 0:
					// The state is set before the task starts, so reselecting the item while it
					// runs lands in processSelectItem's waiting cases.
					PhotoItem.get(p).State=decideReadType(p);
					TriggerHttpAsync(PhotoItem.get(p).State,p);
					GET=true;
					break;
				case 5:
					// After a failed thumbnail, the full image is downloaded into the temp folder
					// (type 8).
					TriggerHttpAsync(8,p);
					break;
				case 6:
					if(!(bpMap.bpCache.containsKey(PhotoItem.get(p).Path) && (bpMap.bpCache.get(PhotoItem.get(p).Path).get()!=null)))
					{
						// A thumbnail whose soft reference was cleared is decoded again from the
						// thumbnail folder (type 2).
						TriggerHttpAsync(2,p);
						GET=true;
					}
					break;
				case 7:
					if(bpMap.bpCache.containsKey(PhotoItem.get(p).Path) && (bpMap.bpCache.get(PhotoItem.get(p).Path).get()!=null)){
						s=adapter.ivMap.get(p);
						s.setImageBitmap(bpMap.bpCache.get(PhotoItem.get(p).Path).get());
					}
					else
					{
						TriggerHttpAsync(2,p);
						GET=true;
					}
					break;
				case 8:
					TriggerHttpAsync(8,p);
					break;
				// A full image missing from the cache is decoded again from the item's path (type
				// 1) or, in cloud mode, from the temp copy (type 3).
				case 10:
					if(!(bpMap.bpCache.containsKey(PhotoItem.get(p).Path) && (bpMap.bpCache.get(PhotoItem.get(p).Path).get()!=null)))
					{
						if(CLOUD)
							TriggerHttpAsync(3,p);
						else
							TriggerHttpAsync(1,p);
						GET=true;
					}
					break;
				case 11:
					if(bpMap.bpCache.containsKey(PhotoItem.get(p).Path) && (bpMap.bpCache.get(PhotoItem.get(p).Path).get()!=null)){
						s=adapter.ivMap.get(p);
						s.setImageBitmap(bpMap.bpCache.get(PhotoItem.get(p).Path).get());
					}
					else
					{
						if(CLOUD)
							TriggerHttpAsync(3,p);
						else
							TriggerHttpAsync(1,p);
						GET=true;
					}
					break;
			
			}
			return GET;
		}
		
		
		// 1: local file, 3: cached full image, 2: cached thumbnail, 4: thumbnail must be fetched
		private int decideReadType(int position)
		{
			// Outside cloud mode the result is 1. In cloud mode a full temp copy wins over a
			// thumbnail, and 4 means nothing is stored yet; for example, with only the thumbnail
			// on disk the result is 2.
			int state=0;
			File	downloadThumbnailFile;
			File	downloadRealFile;
			
			String		downloadName=PhotoItem.get(position).Name;
			downloadThumbnailFile=new File(TempThumbnailPath+downloadName);
			downloadRealFile=new File(TempFilePath+downloadName);

			if(!CLOUD)
				state=1;
			else if(isWithin(TempFilePath, downloadRealFile) && downloadRealFile.exists())
				state=3;
			else if(isWithin(TempThumbnailPath, downloadThumbnailFile) && downloadThumbnailFile.exists())	
				state=2;
			else
				state=4;
		
			return state;
		}
		
		/**
		 * Canonical paths resolve ".." and links, so a name like "../x" under /a/temp/ becomes
		 * /a/x and gives false. The added separator stops /a/temp2 from matching /a/temp. An
		 * IOException also gives false.
		 */
		private static boolean isWithin(String basePath, File file)
		{
			try{
				String base=new File(basePath).getCanonicalPath();
				String target=file.getCanonicalPath();
				return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base+File.separator);
			}catch(IOException e){
				return false;
			}
		}
		
		
	    private ReadTask	ReadBitmapTask;

	    /**
	     * params[0] is the read type and params[1] the position. The item's State is set to the
	     * type, the bitmap is decoded to screen size and cached under the item's Path, and an OK
	     * or FAIL message follows. Its "dialog" flag marks full-image reads (types 1, 3 and 8).
	     */
	    class ReadTask extends AsyncTask<String, Integer, Integer> {
	         protected void onPreExecute() {
	             super.onPreExecute();
	         }
	         
	         @Override     
	        protected Integer doInBackground(String... params) {
	        	 AsyncTaskActive=true;
	        	 Bitmap bp=null;
	        	 File	downloadThumbnailFile=null;
	        	 File	downloadRealFile=null;
				Boolean bpReal=false;
				Log.i("SkyShareSD#vwxyz", "async FTP start="+params[1]+"/"+params[0]);
	        	 int p=Integer.valueOf(params[1]);
	        	 String downloadPath=PhotoItem.get(p).Path;
	        	 String downloadName=PhotoItem.get(p).Name;
	        	 // Directory part of the item's path: "/x/DCIM/a.jpg" gives "/x/DCIM", which the
	        	 // download request sends as the folder.
	        	 String thumbnailPath=downloadPath.substring(0,downloadPath.lastIndexOf("/"));
	        	 downloadThumbnailFile=new File(TempThumbnailPath+downloadName);
        	 	 downloadRealFile=new File(TempFilePath+downloadName);
	        	 switch(Integer.valueOf(params[0]))
	        	 {
	        	 
		        	 case 2:
		        		PhotoItem.get(p).State=2;
		        		 if(isWithin(TempThumbnailPath, downloadThumbnailFile))
		        			 bp=Common.decodeFile(GalleryShow.this, false, downloadThumbnailFile.toString(),ScreenW,ScreenH);
		        		 break;
		        	 case 1://local
		        		PhotoItem.get(p).State=1;
		        		 bpReal=true;
		         		 bp=Common.decodeFile(GalleryShow.this, false, downloadPath,ScreenW,ScreenH);
		        		 break;
		        	 case 3:
		        		PhotoItem.get(p).State=3;
		        		 bpReal=true;
		        		 if(isWithin(TempFilePath, downloadRealFile))
		        			 bp=Common.decodeFile(GalleryShow.this, false, downloadRealFile.toString(),ScreenW,ScreenH);
		        		 break;
		        	case 4:{
		        		PhotoItem.get(p).State=4;
			        	 // Fetches the thumbnail over HTTP into the thumbnail folder, then decodes
			        	 // it if the file is readable.
			        	 if(isWithin(TempThumbnailPath, downloadThumbnailFile) && HTTPclass.HttpGet("http://192.168.6.1/cgi-bin/thumbNail?fn=/www"+downloadPath, downloadThumbnailFile, null,0)){
							 if(downloadThumbnailFile.canRead()){
								 bp=Common.decodeFile(GalleryShow.this, false,downloadThumbnailFile.toString(),ScreenW,ScreenH);
							 }
						 }
		        		// An undecodable thumbnail is deleted, because decideReadType tests only
		        		// exists() and would otherwise choose state 2 for it next time.
		        		if(bp==null && isWithin(TempThumbnailPath, downloadThumbnailFile) && downloadThumbnailFile.exists())	downloadThumbnailFile.delete();
						break;
		        	}
		        	case 8:{
		        		PhotoItem.get(p).State=8;
			        	 if(isWithin(TempFilePath, downloadRealFile) && HTTPclass.HttpGet("http://192.168.6.1/cgi-bin/wifi_download?fn="+downloadName+"&fd=/www"+thumbnailPath, downloadRealFile, null,0)){
							 if(downloadRealFile.canRead()){
								 bp=Common.decodeFile(GalleryShow.this, false,downloadRealFile.toString(),ScreenW,ScreenH);
							 }
						 }
		        		// An undecodable temp file is deleted for the same reason, so
		        		// decideReadType does not return 3 for it.
		        		if(bp==null && isWithin(TempFilePath, downloadRealFile) && downloadRealFile.exists())	downloadRealFile.delete();
		        		// Set even when the download failed, so a failure here is handled as a
		        		// full-image failure (state 12).
		        		bpReal=true;
						break;
		        	 }
	        	 }
				if(bp!=null){
					System.gc();
					// Cached under the item's Path; MainHandler reads it back through that key.
					bpMap.bpCache.put(downloadPath, new SoftReference<Bitmap>(bp));
					MainHandler.sendMessage(readMessage(Constants.MSG_GET_BITMAP_OK, p, null,bpReal));
				}
				else
					MainHandler.sendMessage(readMessage(Constants.MSG_GET_BITMAP_FAIL, p, null,bpReal));
				
				AsyncTaskActive=false;
	        	return 0;
	        }          
	         
	         @Override
	         protected void onProgressUpdate(Integer... progress) {
	        	 super.onProgressUpdate(progress);
	         };
	          
	         @Override
	         protected void onPostExecute(Integer result) {
	        	 super.onPostExecute(result);
	         };
	    }
	    
	    /**
	     * A running GetRealTask is asked to stop through the shared Http_Cancel flag, which it
	     * clears when it ends, and then a new ReadTask starts for the requested type.
	     */
	    private void TriggerHttpAsync(int state,int p)
	    {
		 	if(RealTaskActive)
			{
				if(pollingRealTask!=null)
					HTTPclass.Http_Cancel=true;
			}
			ReadBitmapTask=new ReadTask();
			ReadBitmapTask.execute(String.valueOf(state),String.valueOf(p));
	    }
	    
	    // while the thumbnail of the current item is shown, start fetching the full image once no other read is running
	    private Runnable pollingRunnable(final int p){
				return new Runnable(){
				
				// Runs on the main thread. While the current item still shows only its thumbnail
				// (state 6) and no ReadTask is running, this starts a full-image fetch. While a
				// ReadTask runs it reposts itself through PollingReal. It stops once the selection
				// moves away or the item leaves state 6.
				public void run(){
					if(p==curPosition){
					if((PhotoItem.get(p).State==6) && !AsyncTaskActive)
					{
							// A full-image fetch for another item is cancelled first. This check comes
							// back in 800 ms until that task clears RealTaskActive, so the main thread
							// never waits; the task resets Http_Cancel as it ends.
							if(RealTaskActive && pollingRealTask!=null && pollingRealTask.position!=p){
								Log.i("SkyShareSD#vwxyz", "Abort="+p);
								HTTPclass.Http_Cancel=true;
								PollingReal(p);
								return;
							}
							// Starts a fetch unless one for this same item is already running.
							if(!RealTaskActive || pollingRealTask==null || pollingRealTask.position!=p){
								pollingRealTask=new GetRealTask();
								pollingRealTask.execute(String.valueOf(p));
							}
					}
					else if(PhotoItem.get(p).State==6)
							PollingReal(p);
					}
				}
			};
		}
		/**
		 * Schedules the polling check 800 ms after each call, in place of the one pending.
		 */
		public void PollingReal(int p){
			pollingTimer.removeCallbacks(pollingPost);
			// Each call binds the position passed in, so only the item given in the latest call is
			// polled.
			pollingPost=pollingRunnable(p);
			pollingTimer.postDelayed(pollingPost,800);			
		}
	    /**
	     * Downloads the full image into the temp folder. On success it caches the image and sends
	     * OK with the full flag, moving the item to state 10. On failure no message is sent, so
	     * the item stays at 6 until processSelectItem calls PollingReal for it again.
	     */
	    class GetRealTask extends AsyncTask<String, Integer, Integer> {
	         /**
	          * Written in doInBackground; the polling runnable reads it to tell which item is
	          * being fetched.
	          */
	         public int position;
	        
			protected void onPreExecute() {
	             super.onPreExecute();
	         }
	         
	         @Override     
	        protected Integer doInBackground(String... params) {
	        	 RealTaskActive=true;
	        	 Bitmap bp=null;
	     
					Log.i("SkyShareSD#vwxyz", "Real-async="+params[0]);
	        	 position=Integer.valueOf(params[0]);
        		 String downloadPath=PhotoItem.get(position).Path;
	        	 String downloadName=PhotoItem.get(position).Name;
	        	 String thumbnailPath=downloadPath.substring(0,downloadPath.lastIndexOf("/"));
        		 File	downloadRealFile=new File(TempFilePath+downloadName);
        		 boolean insideTemp=isWithin(TempFilePath, downloadRealFile);
        		 
        		 if(insideTemp && HTTPclass.HttpGet("http://192.168.6.1/cgi-bin/wifi_download?fn="+downloadName+"&fd=/www"+thumbnailPath, downloadRealFile, null,0)){
    				if(downloadRealFile.canRead()){
    					bp=Common.decodeFile(GalleryShow.this, false,downloadRealFile.toString(),ScreenW,ScreenH);
    				}
    			}
        		// A temp file that failed to decode is removed, so decideReadType will not pick
        		// it.
        		if(bp==null && insideTemp && downloadRealFile.exists())	downloadRealFile.delete();
				if(bp!=null){
					System.gc();
					bpMap.bpCache.put(downloadPath, new SoftReference<Bitmap>(bp));
					MainHandler.sendMessage(readMessage(Constants.MSG_GET_BITMAP_OK, position,null, true));
				}
				
				// A cancel raised for this fetch after its transfer ended would stop the next one.
				HTTPclass.Http_Cancel=false;
				RealTaskActive=false;
	        	return 0;
	        }          
	         
	         @Override
	         protected void onProgressUpdate(Integer... progress) {
	        	 super.onProgressUpdate(progress);
	         };
	          
	         @Override
	         protected void onPostExecute(Integer result) {
	        	 super.onPostExecute(result);
	         };
	    }
		/**
		 * setCancelable(false) means only the two buttons close the dialog.
		 */
		private void SaveDialog(final int position) {
			new AlertDialog.Builder(this)
				.setMessage(getResources().getText(R.string.download_file))
				.setCancelable(false)
				.setPositiveButton(getResources().getText(R.string.ok_message),new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						TriggerDownload(position);
				}})
				
				.setNegativeButton(getResources().getText(R.string.cancel_message),new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int whichButton) {
						dialog.dismiss();
				}}).show();
		}
		private void DeleteDialog(final int position) {
			new AlertDialog.Builder(this)
				.setMessage(getResources().getText(R.string.delete_file))
				.setPositiveButton(getResources().getText(R.string.ok_message),new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						TriggerDelete(position);
				}})
				.setNegativeButton(getResources().getText(R.string.cancel_message),new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int whichButton) {
						dialog.dismiss();
				}}).show();
		}
		/**
		 * messageWhat 15 routes progress to MainHandler's download case. The name is the last path
		 * segment: "/a/b/c.jpg" gives "c.jpg".
		 */
		private void TriggerDownload(int p){
			DownloadInfo.handler=MainHandler;
			DownloadInfo.messageWhat=15;
			DownloadInfo.downloadPath=PhotoItem.get(p).Path;
			DownloadInfo.downloadName=PhotoItem.get(p).Path.substring(PhotoItem.get(p).Path.lastIndexOf("/")+1);
			DownloadInfo.FileSize=PhotoItem.get(p).Length;
			DownloadInfo.position=p;
			HttpDownload=new DownloadTask();
			HttpDownload.execute("file");
		}
		/**
		 * Deletes the file at the item's own Path and then sends message 20, whatever the delete
		 * returned, so MainHandler removes the entry and closes the dialog.
		 */
		private void TriggerDelete(int p){
			DownloadInfo.handler=MainHandler;
			DownloadInfo.messageWhat=20;
			DownloadInfo.messageEnd=-1;
			DownloadInfo.downloadPath=PhotoItem.get(p).Path;
			DownloadInfo.downloadName=PhotoItem.get(p).Path.substring(PhotoItem.get(p).Path.lastIndexOf("/")+1);
			DownloadInfo.FileSize=PhotoItem.get(p).Length;
			DownloadInfo.position=p;
			processDialog.show();
			
			File dstPath=new File(DownloadInfo.downloadPath);
			
			if(dstPath.exists())	dstPath.delete();
			DownloadInfo.handler.sendMessage(message(DownloadInfo.messageWhat,p,null,0,0));
		}
		private DownloadTask HttpDownload;
		/**
		 * Works only from DownloadInfo; the string argument is not read.
		 */
		class DownloadTask extends AsyncTask<String, Integer, Integer> {
			
			protected void onPreExecute() {
			     super.onPreExecute();
			}
			       
			protected Integer doInBackground(String... params) {
				DownloadTaskActive=true;
				String subFilePath=DownloadInfo.downloadPath.substring(0,DownloadInfo.downloadPath.lastIndexOf("/"));
				String downloadName=DownloadInfo.downloadName;
				// The first 8 characters of the directory are dropped before it is joined to the
				// save root; for example, "/abcdefg/DCIM" becomes root + "/DCIM/".
				String dstPath=LoacalFilePath+subFilePath.substring(8)+"/";
				DownloadInfo.downloadFile=dstPath+downloadName;
				 File dstFile=new File(dstPath+downloadName);
				 File dstTempPath=new File(dstPath);
				 // A destination that resolves outside the save root is reported as failure type 3
				 // and nothing is written.
				 if(!isWithin(LoacalFilePath, dstTempPath) || !isWithin(LoacalFilePath, dstFile)){
					DownloadInfo.handler.sendMessage(message(DownloadInfo.messageWhat,0,null,3,0));
					DownloadTaskActive=false;
					return 0;
				 }
				 if(!dstTempPath.exists())	dstTempPath.mkdirs();
				 // HttpGet receives the handler and code 15 along with the destination file.
				 if(!dstFile.exists())
					HTTPclass.HttpGet("http://192.168.6.1/cgi-bin/wifi_download?fn="+downloadName+"&fd=/www"+subFilePath, dstFile, DownloadInfo.handler,DownloadInfo.messageWhat);
				else{
					// already downloaded: report start, full progress and completion at once
					DownloadInfo.handler.sendMessage(message(DownloadInfo.messageWhat,0,null,0,0));
					// Full progress is the file size cast to int.
					DownloadInfo.handler.sendMessage(message(DownloadInfo.messageWhat,0,null,1,(int)DownloadInfo.FileSize));
					DownloadInfo.handler.sendMessage(message(DownloadInfo.messageWhat,0,null,2,(int)DownloadInfo.FileSize));
				}
				DownloadTaskActive=false;
				return 0;
			}    

			protected void onProgressUpdate(Integer... progress) {
				 super.onProgressUpdate(progress);
			};
			          
			protected void onPostExecute(Integer result) {
				 super.onPostExecute(result);
			};
		};		
	    /**
	     * Builds result messages for ReadTask and GetRealTask; MainHandler reads the "position"
	     * and "dialog" keys.
	     */
	    private Message readMessage(int what,int position,String path,Boolean dialog){
			Message result = new Message();
			Bundle param=new Bundle();
			param.putBoolean("dialog", dialog);
			param.putInt("position", position);
			param.putString("filename", path);
			result.setData(param);
			result.what=what;
			return result;
		}	
		/**
		 * Builds download and delete messages; "progress" is stored as a long because case 1 reads
		 * it with getLong.
		 */
		private Message message(int what,int position,String path,int type,int transfer){
			Message result = new Message();
			Bundle param=new Bundle();
			param.putInt("position", position);
			param.putLong("progress", transfer);
			param.putInt("type", type);
			param.putString("path", path);
			result.setData(param);
			result.what=what;
			return result;
		}
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// A pending check would otherwise keep fetching for a closed screen.
			pollingTimer.removeCallbacks(pollingPost);
		}
		@Override
		public boolean onKeyDown(int keyCode,KeyEvent event) {
			boolean result = false;
			if(keyCode==KeyEvent.KEYCODE_BACK){
				result = super.onKeyDown(keyCode,event);
				// The adapter is detached first so no getView call can show a bitmap recycled
				// below.
				gallery.setAdapter(null);
				gallery.setVisibility(View.GONE);
				// The keys are copied first so the loop can work on entries while it walks the key
				// list.
				Iterator<String> it=new ArrayList<String>(bpMap.bpCache.keySet()).iterator();
				String key;
				while(it.hasNext()){
					key=it.next();
					if(bpMap.bpCache.get(key).get()!=null)
						bpMap.bpCache.get(key).get().recycle();
					bpMap.bpCache.get(key).enqueue();
					bpMap.bpCache.get(key).clear();
				}
				bpMap.clear();
				System.gc();
				this.finish();
			}else if(keyCode==KeyEvent.KEYCODE_HOME){
				result = super.onKeyDown(keyCode,event);
			}else if(keyCode==KeyEvent.KEYCODE_MENU){
				result = super.onKeyDown(keyCode,event);
			}
			return result;
		}
	    /**
	     * Static, so it is shared by every instance of this activity; that is why onCreate and the
	     * back key clear it.
	     */
	    private static LocalBitmapSoftReference bpMap = new LocalBitmapSoftReference(null,0);
}
