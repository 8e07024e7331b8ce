/*
 * Shows a list of photos full-screen in a ViewPager, loading each page's bitmap in the background:
 * from files on the phone, or, when CLOUD is set, over HTTP into temp folders. A page selection
 * runs processSelectItem, which reads the item's State code and has queryBitmap start a ReadTask,
 * prefetches the neighbour in the swipe direction and clears the view two pages behind. Tasks put
 * decoded bitmaps into the static soft-reference cache bpMap, keyed by Path, and post to
 * MainHandler. The handler sets State and fills the page's ImageView; for a preview it starts an
 * 800 ms polling check that runs GetRealTask for the full image. A long press offers saving a
 * CLOUD photo to the local folder through DownloadTask or deleting a local file; both report back
 * through MainHandler using the shared DownloadInfo record.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ViewPagerShow extends Activity{
	private ViewPager viewpager;
	/**
	 * Direction holds the last swipe: 1 after moving to a higher page, -1 after moving to a lower
	 * one, 0 otherwise. It picks which neighbour is prefetched and which page two away is cleared.
	 */
	private int curPosition, Direction = 0, ShowWidth, rowHeight;
	private int asyncPosition;
	private ReadTask ReadBitmapTask;
	private ArrayList<Constants.FileItem> PhotoItem = null;
	private int ScreenW, ScreenH;
	private String LoacalFilePath, TempFilePath, TempThumbnailPath;
	private Bitmap bpPhoto, bpTemp;
	/**
	 * Static, so it outlives one activity instance; onCreate clears it and Back recycles and
	 * clears it. ReadTask and GetRealTask write to it from background threads, keyed by the
	 * photo's Path.
	 */
	private static LocalBitmapSoftReference bpMap =new LocalBitmapSoftReference(null, 0);
	/**
	 * AsyncTaskActive and RealTaskActive are raised while a ReadTask or a GetRealTask is inside
	 * doInBackground. The polling check reads them to decide whether a full-image fetch may start.
	 */
	private Boolean CLOUD, AsyncTaskActive = false, RealTaskActive = false;
	private Boolean AsyncLoopActive =false, DownloadTaskActive=false;
	private LinearLayout ll;
	ViewPagerAdapter adapter;
	private GetRealTask pollingRealTask ;
	private Runnable pollingPost;
	private ProgressDialog downloadDialog;
	private Common.CustomProgressDialog processDialog;
	/**
	 * One record is reused by every save and delete, so each TriggerDownload or TriggerDelete
	 * overwrites the fields of the previous one; DownloadTask reads them when it runs.
	 */
	private Constants.DownloadProject DownloadInfo = new Constants.DownloadProject();
	private DownloadTask HttpDownload;
	/**
	 * Created on the UI thread with the activity, so the polling runnables it posts run there and
	 * may touch views and State.
	 */
	private Handler pollingTimer = new Handler();

	
/**
 * Sizes come from the display. On a 1080x1920 screen ShowWidth is 540 and rowHeight is 160, unless
 * ydpi*150/254 pixels is smaller; at 320 dpi that cap is 188, so 160 stays. The intent must carry
 * "position", "PhotoList" and "cloud"; with no extras at all, bundle.getInt throws.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);	
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    ScreenW = dm.widthPixels;
    ScreenH = dm.heightPixels;
    rowHeight = ScreenH/12;
    if (ScreenW>ScreenH) ShowWidth=ScreenH/2;
    else ShowWidth=ScreenW/2; 
    if(rowHeight > dm.ydpi*150/254) rowHeight=((int)dm.ydpi)*150/254;	
    LoacalFilePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath()+"/SkyShareSD";
    TempFilePath=Environment.getExternalStorageDirectory()
		        .getAbsolutePath()+"/Android/data/"+getApplicationContext().getPackageName()+"/temp/";
    TempThumbnailPath=Environment.getExternalStorageDirectory()
    		        .getAbsolutePath()+"/Android/data/"+getApplicationContext().getPackageName()+"/thumbnail/";
    bpPhoto =  Common.decodeResource(this,R.drawable.icon_photo, ShowWidth, ShowWidth);
    setContentView(R.layout.viewpager_show);
    Intent intent=this.getIntent();	
	Bundle bundle=intent.getExtras();
	curPosition =bundle.getInt("position");
	PhotoItem = bundle.getParcelableArrayList("PhotoList");	
	CLOUD = bundle.getBoolean("cloud");

    downloadDialog = Common.progressDialog(this, R.string.Download,
    		new BitmapDrawable(Common.decodeResource(this,R.drawable.wifi_sd, rowHeight, rowHeight)),
    	    		true, MainHandler, 24, -1);  
    processDialog = Common.ProcessDialog(this, 0, null, 0, rowHeight*3/2);
    
    
	// bpMap is static, so bitmaps left by an earlier viewer are dropped before any page is built.
	bpMap.clear();
	viewpager=(ViewPager)findViewById(R.id.ViewPager);
	ll =(LinearLayout)findViewById(R.id.ViewPagerLayout);
    adapter= new ViewPagerAdapter(this);    
    viewpager.setAdapter(adapter);
    viewpager.setOnPageChangeListener(viewpagerListener);
    viewpager.setOnLongClickListener(viewpagerLongListener);
    // For a non-zero position the pager reports the change through onPageSelected, which loads the
    // page. Page 0 is already current, so no callback comes and its load is started directly.
    viewpager.setCurrentItem(curPosition);
    if (curPosition==0) processSelectItem(curPosition);    
}

/**
 * State codes used here: ReadTask sets 1 to 4 and 8 to the read type it runs. MainHandler sets 6
 * or 10 when a preview or full image arrives, and 5 or 12 when one fails. States 1 to 4 and 8 only
 * show the spinner while that read is in flight; 12 and unknown codes do nothing.
 */
private void processSelectItem(int p){
	Log.i("SkyShareSD#vwxyz", "processs p="+p+" state="+PhotoItem.get(p).State);
	switch(PhotoItem.get(p).State){
	case 0: {
		processDialog.show();
		queryBitmap(p);
	}break;
	case 1:
	case 2:
	case 3: {
		processDialog.show();
	} break;	
	case 4:
	case 8: {
		processDialog.show();
	} break;	
	case 5: 
	case 7: 
	case 11: {
		processDialog.show();
		queryBitmap(p);
	} break;        
	case 6: {		
		// A bitmap that was reclaimed, or dropped by a delete (case 20), is read again.
		if (bpMap.getBitmap(PhotoItem.get(p).Path,p)==null) {
			processDialog.show();		
			queryBitmap(p);
		}
		// While a preview is shown, the next page in the swipe direction is loaded too, and then
		// the full image for this page is polled for.
		if (Direction==1 && p< (PhotoItem.size()-1)){
			queryBitmap(p+1);
		}else if (Direction==-1 && p>0) {			
			queryBitmap(p-1);
		}
		PollingReal(p);
	} break;
	case 10:{	
		if (bpMap.getBitmap(PhotoItem.get(p).Path,p)==null) {
    		processDialog.show();		
			queryBitmap(p);        	
		}
		if (Direction==1 && p< (PhotoItem.size()-1))
			queryBitmap(p+1);
		else if (Direction==-1 && p>0)				
			queryBitmap(p-1);	 	    		
	}break;
	default:break;
	}
    // Memory is freed by clearing the ImageView two pages behind: moving forward to page 5 empties
    // page 3, and moving back to page 5 empties page 7. Only views the adapter has already made
    // are touched.
    if (Direction==1 && p>1 ) {
		if(adapter.ivMap.get(p-2)!=null) adapter.ivMap.get(p-2).setImageBitmap(null); 
    }else if (Direction==-1 && p<(PhotoItem.size()-2) ) {
		if(adapter.ivMap.get(p+2)!=null) adapter.ivMap.get(p+2).setImageBitmap(null); 
    }
	

}

/**
 * Turns a page's State into a ReadTask type. 0 asks decideReadType; 5 and 8 fetch the full file
 * (type 8); 6 and 7 reread the thumbnail (type 2); 10 and 11 read the full image from the temp
 * copy (3) in CLOUD mode or from the file itself (1) otherwise. For 6, 7, 10 and 11 a live cached
 * bitmap skips the read, and 7 and 11 put it straight into the page. Returns true when a read
 * started from state 0, 6, 7, 10 or 11; states 5 and 8 start one but return false.
 */
private Boolean queryBitmap(int p){
	Boolean ret=false;
	switch (PhotoItem.get(p).State){
    case 0: {
    	// State is replaced here, and ReadTask sets it again to the same type value once it runs.
    	PhotoItem.get(p).State=decideReadType(p);
    	TriggerHttpAsync(PhotoItem.get(p).State, p);
    	ret =true;
    }break;			
    case 5: {
    	TriggerHttpAsync(8, p);
    } break;
    case 6: {
    	if (bpMap.bpCache.containsKey(PhotoItem.get(p).Path) && 
    			bpMap.bpCache.get(PhotoItem.get(p).Path).get()!=null){
    		// 已在快取中
    	}else { 
    		TriggerHttpAsync(2, p);  
        	ret=true;
        }
    } break;
    case 7: {
    	if (bpMap.bpCache.containsKey(PhotoItem.get(p).Path) && 
    			bpMap.bpCache.get(PhotoItem.get(p).Path).get()!=null){
    		adapter.ivMap.get(p).setImageBitmap(bpMap.bpCache.get(PhotoItem.get(p).Path).get());
    	}else { 
    		TriggerHttpAsync(2, p);  
        	ret=true;
        }
    } break;
    case 8: {
    	TriggerHttpAsync(8, p);
    } break;
    case 10:{
        if (bpMap.bpCache.containsKey(PhotoItem.get(p).Path) && 
    			bpMap.bpCache.get(PhotoItem.get(p).Path).get()!=null){
        	// 已在快取中
    	}else{
    		if (CLOUD) TriggerHttpAsync(3, p);
    		else TriggerHttpAsync(1, p);	
    		ret=true;
    	}
    }break;
    case 11:{
        if (bpMap.bpCache.containsKey(PhotoItem.get(p).Path) && 
    			bpMap.bpCache.get(PhotoItem.get(p).Path).get()!=null){
        	adapter.ivMap.get(p).setImageBitmap(bpMap.bpCache.get(PhotoItem.get(p).Path).get());
    	}else{
    		if (CLOUD) TriggerHttpAsync(3, p);
    		else TriggerHttpAsync(1, p);	
    		ret=true;
    	}
    }break;
    default:break;
	}
  return ret;
}

// 依本地暫存檔決定讀取方式
private int decideReadType(int p){ 
	// Local photos always read the file at its own Path (1). In CLOUD mode a full copy already in
	// the temp folder wins (3), then a thumbnail in the thumbnail folder (2); with neither, the
	// thumbnail is fetched over HTTP (4).
	int ret=0;
	File downloadRealFile;
	String downloadName = PhotoItem.get(p).Name;
	File downloadThumbnailFile = new File (TempThumbnailPath + downloadName );
	downloadRealFile = new File (TempFilePath + downloadName );
	if (CLOUD==false)
	{  ret =1;}
	else{
	   if (downloadRealFile.exists()) ret =3;
	   else if (downloadThumbnailFile.exists()) ret =2;
       else ret =4;
	}	
    return ret;	
}

/**
 * True when file's canonical path lies inside base. The separator is appended so that a base of
 * /x/temp does not accept /x/temp2/a.jpg. A name holding "../" that resolves outside gives false,
 * and so does an IOException; callers then skip the transfer.
 */
private static boolean isWithin(File base, File file){
	try {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	} catch (IOException e) {
		return false;
	}
}

/**
 * The cancel flag is raised only while a GetRealTask runs. HttpGet lowers it once that fetch
 * has stopped on it, and the task lowers it as it ends.
 */
private void TriggerHttpAsync(int type, int p){
	if (RealTaskActive && pollingRealTask!=null)
		HTTPclass.Http_Cancel=true;
	 // Each call builds a new ReadTask, since an AsyncTask instance runs only once. The type and
	 // position travel as strings and are parsed back in doInBackground.
	 ReadBitmapTask=new ReadTask() ; 
	 ReadBitmapTask.execute(String.valueOf(type), String.valueOf(p));
}

/**
 * The runnable is bound to one page and acts only while that page is still current and in State 6.
 * Leaving the page, or the state moving to 10 or 12, ends the chain, because nothing is posted
 * again.
 */
private Runnable pollingRunnable(final int idx){
	return new Runnable(){
		@Override
        public void run(){
			if (idx==curPosition ){		 	
			 if (PhotoItem.get(idx).State==6&& !AsyncTaskActive ){
			   if (RealTaskActive&& pollingRealTask!=null &&  
				   (pollingRealTask.position!=idx)) {
				   Log.i("SkyShareSD#vwxyz", "Abort="+idx); 
				   // Another page's full-image request is running. The cancel flag is raised and this
				   // check comes back in 800 ms, until RealTaskActive drops; the UI thread never waits.
				   // That task clears the flag as it ends.
				   HTTPclass.Http_Cancel=true;
				   PollingReal(idx);
				   return;
			   }
			   // A GetRealTask already running for this page is left alone, so repeated checks do
			   // not start a second fetch of the same file.
			   if (!RealTaskActive || (pollingRealTask==null) ||
					(pollingRealTask.position!=idx) ){
		    	       pollingRealTask = new GetRealTask();
	 	               pollingRealTask.execute(String.valueOf(idx));		       	
			   }			
			 }else if (PhotoItem.get(idx).State==6) PollingReal(idx);
		    }	
		}
};
}

public void PollingReal(int idx){
	// Removing the pending check first keeps at most one in the queue: swiping from page 3 to page
	// 4 drops page 3's check and posts page 4's.
	pollingTimer.removeCallbacks(pollingPost);
	// Checks again every 800 ms, in place of the check pending, while the page holds a preview
	// (State 6) and a ReadTask is active. Then the full image is fetched.
	pollingPost=pollingRunnable(idx);
	pollingTimer.postDelayed(pollingPost, 800);
}

private ViewPager.OnPageChangeListener viewpagerListener =new ViewPager.OnPageChangeListener(){

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int pageIdx) {
        int idx=pageIdx;
        Log.i("SkyShareSD#vwxyz", "PageChange="+idx);
        // A jump of several pages still counts as one step: going from 2 to 6 sets Direction to 1,
        // and reselecting the same page sets 0.
        if (idx>curPosition){
      	   Direction=1;
         }else if (idx<curPosition) {
      	   Direction=-1;
         }else  Direction=0;
         curPosition=idx;     
         processSelectItem(idx);
	}
};

/**
 * Finds the page whose ImageView is the long-pressed view. In CLOUD mode, a loaded bitmap offers
 * saving to the phone; otherwise it offers deleting the file. With no bitmap loaded nothing is
 * offered, and the press is always reported as handled.
 */
private View.OnLongClickListener viewpagerLongListener = new View.OnLongClickListener(){
	@Override
	public boolean onLongClick(View v) {
		Log.i("SkyShareSD#vwxyz", "PageLonChange="); 
		for (Iterator<Map.Entry<Integer, ImageView>> it = adapter.ivMap.entrySet().iterator();it.hasNext();){
			Map.Entry<Integer, ImageView> entry = it.next();
			if (v==entry.getValue()){
			   int idx=entry.getKey();
			   if (CLOUD==true && bpMap.getBitmap(PhotoItem.get(idx).Path,idx)!=null){
				   SaveDialog(idx);
			   }else if (bpMap.getBitmap(PhotoItem.get(idx).Path,idx)!=null) {
				   DeleteDialog(idx);
			   }
			   break;
			}
		}
		return true;
	}
};

/**
 * The dialog cannot be dismissed with Back; only OK, which starts the download, or Cancel closes
 * it.
 */
private void SaveDialog(final int idx){
	   new AlertDialog.Builder(this).setMessage(this.getResources()
               .getText(R.string.download_file))
               .setCancelable(false)
               .setPositiveButton(this.getResources().getText(R.string.ok_message),
               new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                       TriggerDownload(idx);
              }
              })
              .setNegativeButton(this.getResources().getText(R.string.cancel_message),
              new DialogInterface.OnClickListener() { 
              public void onClick(DialogInterface dialog, int whichButton){ 
                       dialog.dismiss(); 
              }
              }).show();	
}

/**
 * Unlike SaveDialog, this one can also be dismissed with Back.
 */
private void DeleteDialog(final int idx){
	   new AlertDialog.Builder(this).setMessage(this.getResources()
          .getText(R.string.delete_file))
          .setPositiveButton(this.getResources().getText(R.string.ok_message),
          new DialogInterface.OnClickListener() {
           @Override
          public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  TriggerDelete(idx);
         }
         })
        .setNegativeButton(this.getResources().getText(R.string.cancel_message),
          new DialogInterface.OnClickListener() { 
          public void onClick(DialogInterface dialog, int whichButton){ 
                   dialog.dismiss(); 
          }
          }).show();	
}

/**
 * messageWhat 15 routes every progress message of DownloadTask to case 15 of MainHandler. The name
 * is the text after the last "/", so /DCIM/A/x.jpg gives x.jpg. messageEnd is not set here, so it
 * keeps whatever value an earlier delete left.
 */
private void TriggerDownload(int p){
    DownloadInfo.handler =MainHandler;
    DownloadInfo.messageWhat=15;
    DownloadInfo.downloadPath =PhotoItem.get(p).Path;
    DownloadInfo.downloadName = 
    		DownloadInfo.downloadPath.substring(PhotoItem.get(p).Path.lastIndexOf("/")+1);
    DownloadInfo.FileSize = PhotoItem.get(p).Length;
    DownloadInfo.position =p;
    HttpDownload = new DownloadTask();
    HttpDownload.execute("file");
}

/**
 * Deletes the photo file at its own Path and reports through case 20 of MainHandler, which drops
 * the page. The message is sent whether or not the file existed, so the page goes either way. A
 * messageEnd of -1 keeps case 15 from forwarding an end message later.
 */
private void TriggerDelete(int p){
    DownloadInfo.handler =MainHandler;
    DownloadInfo.messageWhat=20;
    DownloadInfo.messageEnd=-1;
    DownloadInfo.downloadPath =PhotoItem.get(p).Path;
    DownloadInfo.downloadName = 
    		DownloadInfo.downloadPath.substring(PhotoItem.get(p).Path.lastIndexOf("/")+1);
    DownloadInfo.FileSize = PhotoItem.get(p).Length;
    DownloadInfo.position =p;
    processDialog.show();
    File deleteFile = new File(DownloadInfo.downloadPath);
    if (deleteFile.exists()){
	   deleteFile.delete();
    }     
    DownloadInfo.handler.sendMessage(message(DownloadInfo.messageWhat,p, null, 0, 0));
}

	 /**
	  * Result message of a read. The "dialog" key carries the boolean argument, which the tasks
	  * set true for a full-size image; MainHandler reads it back to choose State 10 or 6.
	  */
	 private Message readMessage(int what, int p, String aDstPath, Boolean dialog ){
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putBoolean("dialog",dialog);
		bundle.putInt("position",p);
		bundle.putString("filename",aDstPath);
		msg.setData(bundle);
		msg.what = what;
		return msg;
	 }
		 
	 /**
	  * Used for the phases of case 15 and for the delete result of case 20. "type" is the phase
	  * MainHandler switches on, and "progress" is the byte count added in phase 1.
	  */
	 private Message message(int what, int p, String aDstPath, int type, int size){
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("position", p);
			bundle.putLong("progress",size);
			bundle.putInt("type",type);
			bundle.putString("path",aDstPath);
			msg.setData(bundle);  
			msg.what = what;
			return msg;
	 }

@Override
protected void onDestroy() {
	super.onDestroy();
	// A pending check would otherwise keep fetching for a closed screen.
	pollingTimer.removeCallbacks(pollingPost);
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back tears the viewer down itself: the adapter is removed so no page holds a bitmap, every
	// cached bitmap is recycled and its reference cleared, and then the activity finishes. Keys
	// other than Back, Home and Menu return false.
	boolean ret=false;
	if (keyCode==KeyEvent.KEYCODE_BACK){
		ret=super.onKeyDown(keyCode, event);
		viewpager.setAdapter(null);
		viewpager.setVisibility(View.GONE);
		// The keys are copied first, so the loop keeps working even if a task adds an entry
		// meanwhile.
		Iterator<String> it = new ArrayList<String>(bpMap.bpCache.keySet()).iterator();
		while (it.hasNext()){
			String path = it.next();
			if (bpMap.bpCache.get(path).get()!=null)
				bpMap.bpCache.get(path).get().recycle();
			bpMap.bpCache.get(path).enqueue();
			bpMap.bpCache.get(path).clear();
		}
		bpMap.clear();
		System.gc();
		finish();
	}else if (keyCode==KeyEvent.KEYCODE_HOME){
		ret=super.onKeyDown(keyCode, event);
	}else if (keyCode==KeyEvent.KEYCODE_MENU){
		ret=super.onKeyDown(keyCode, event);
	}
	return ret;
}

/**
 * Built on the UI thread, so messages sent from the tasks' background threads are handled there,
 * where views and State may be changed.
 */
private Handler MainHandler = new Handler(){		
	
    @Override
    public void handleMessage(Message msg){
	 Bundle bundle = msg.getData();
	 int p;	
     switch(msg.what){
         case Constants.MSG_GET_BITMAP_OK: {
        	 p = bundle.getInt("position");
        	 // A preview sets State 6 and a full image sets State 10.
        	 Boolean REAL = bundle.getBoolean("dialog");
        	 Log.i("SkyShareSD#vwxyz", "MSG_READ_OK="+p +" "+REAL); 
        	 if (REAL) PhotoItem.get(p).State=10;
        	 else  PhotoItem.get(p).State=6 ;        	
        	 if(p==curPosition ){        		
        		if (adapter.ivMap.containsKey(p)){ 
        	      adapter.ivMap.get(p).setImageBitmap(bpMap.bpCache.get(PhotoItem.get(p).Path).get());
        	        viewpager.requestLayout();
        	        ll.invalidate();
        	      adapter.notifyDataSetChanged();
        	    } 
        	    else adapter.notifyDataSetChanged();
        	    processDialog.dismiss();
        	    // The neighbour in the swipe direction is loaded if it was never read or its path
        	    // has no cache entry. An entry whose bitmap was reclaimed still counts as present
        	    // here.
        	    if (Direction==1 &&  p< (PhotoItem.size()-1) && 
   			    ((PhotoItem.get(p+1).State==0) || 
   				bpMap.bpCache.get(PhotoItem.get(p+1).Path)==null ))
        	        queryBitmap(p+1);
        	    else if (Direction==-1 && p>0 &&
	      		    ((PhotoItem.get(p-1).State==0) || 
	      			bpMap.bpCache.get(PhotoItem.get(p-1).Path)==null ))
        		        queryBitmap(p-1);
        	    // Only a preview starts polling, which later fetches the full image.
        	    if (REAL==false) PollingReal(p);
           }else{
        	  // A page that is not current gets its bitmap only if its view exists; otherwise the
        	  // bitmap is held in bpTemp.
        	  if (adapter.ivMap.containsKey(p)){ 
        	      adapter.ivMap.get(p).setImageBitmap(bpMap.bpCache.get(PhotoItem.get(p).Path).get());
        	      viewpager.requestLayout();
        	      ll.invalidate();
        	  }
        	  else
           	    bpTemp =bpMap.bpCache.get(PhotoItem.get(p).Path).get();
           }
        }break;
        case Constants.MSG_GET_BITMAP_FAIL:{
        	 p=bundle.getInt("position");
        	 Boolean REAL = bundle.getBoolean("dialog");
        	 Log.i("SkyShareSD#vwxyz", "MSG_READ_FAIL="+p +" "+REAL); 
       		 // After a failed full read the page stays at 12, which processSelectItem leaves
       		 // alone. After a failed preview it moves to 5, and if it is current, queryBitmap
       		 // fetches the full file instead and the spinner is shown again.
       		 if(p==curPosition ) processDialog.dismiss();
       		 if (REAL) PhotoItem.get(p).State=12;
       		 else { PhotoItem.get(p).State=5 ;        		          		 
       		       if (p==curPosition ) {
       		    	 queryBitmap(p);
          		     processDialog.show();
       		       }    		  
       		 }
        }break;
        case 20:{
        	p=bundle.getInt("position");
        	Log.i("SkyShareSD#vwxyz", "message delete="+p);
        	// All views and cached bitmaps are dropped because positions shift after the removal;
        	// since getItemPosition returns POSITION_NONE, every page is rebuilt. Deleting the
        	// last page steps back one: with three photos, deleting p=2 leaves two, shows p=1 and
        	// moves curPosition from 2 to 1.
        	PhotoItem.remove(p);
        	adapter.ivMap.clear();
        	bpMap.clear();
   	        if (p>(PhotoItem.size()-1)){
   	    	    p=p-1;
   	    	    curPosition=curPosition-1;
   	        }
         	adapter.notifyDataSetChanged();
         	// With the only photo deleted there is no page left to show.
         	if (p>=0) processSelectItem(p);
         	processDialog.dismiss();
         }
        break;
        case 15:             	     
       	    // Phase 0 opens the dialog sized to the file length. Phase 1 adds the bytes in
       	    // "progress" to the running total, so each message carries a delta. Phase 2 closes the
       	    // dialog, and phase 3 closes it and shows a failure notice.
       	    switch(bundle.getInt("type")){
       	    case 0:
             	downloadDialog.setTitle(DownloadInfo.downloadName);
      	        downloadDialog.setMax((int)DownloadInfo.FileSize);
      	        DownloadInfo.TransferedSize=0;
      	        downloadDialog.show();
      	        downloadDialog.setProgress(0);
       	        break;
       	    case 1:
       	        DownloadInfo.TransferedSize= DownloadInfo.TransferedSize + bundle.getLong("progress");
           	    downloadDialog.setProgress((int)DownloadInfo.TransferedSize);
                break;           	 
       	    case 2:               
      	        downloadDialog.dismiss();
      	        downloadDialog.setProgress(0);
      		    // The media-mounted broadcast for the download folder prompts the media scanner to
      		    // index the new file.
      		    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
     				    Uri.parse("file://"+LoacalFilePath)));
      		    // messageEnd is forwarded only when it is 0 or above; TriggerDelete sets it to -1.
      		    if(DownloadInfo.messageEnd >= 0){
      			   DownloadInfo.handler.sendMessage(message(DownloadInfo.messageEnd,0, 
      					   DownloadInfo.downloadFile, 0, 0));
      		    }
                break; 
       	    case 3:            
      	        downloadDialog.dismiss();
      	        downloadDialog.setProgress(0);
      	        Common.MessageDialog(ViewPagerShow.this, R.string.attention,
      			   	   	   new BitmapDrawable(Common.decodeResource(ViewPagerShow.this, R.drawable.icon_attention, rowHeight, rowHeight)),
      			   	   	   R.string.download_fail, true, false, null, -1, -1, -1);      	              	
       	    }
            break;  
         default: break;
     }
  }
};

/**
 * 此task讀取圖片,必要時以http get下載
 */
class ReadTask extends AsyncTask<String, Integer, Integer> {
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * params[0] is the read type and params[1] the position. State is set to the type as soon as
	 * the read starts, so processSelectItem only waits while it runs. Type 1 decodes the photo's
	 * own Path, 3 the temp full copy and 2 the temp thumbnail; 4 fetches the thumbnail over HTTP
	 * and 8 the full file. Types 1, 3 and 8 mark the result as full-size.
	 */
	@Override
	protected Integer doInBackground(String... params) {
		AsyncTaskActive=true;
		Boolean bpReal = false;
		File dstFile;
		Bitmap bp=null;
        String httpPath;		
		Log.i("SkyShareSD#vwxyz", "async FTP start="+params[1]+"/"+params[0]); 
		int p=Integer.valueOf(params[1]);
		String Path = PhotoItem.get(p).Path;
		String filename = PhotoItem.get(p).Name;
		// Directory part of Path, used as the fd argument of the download request: /DCIM/A/x.jpg
		// gives /DCIM/A. A Path without "/" makes substring throw.
		String cname = Path.substring(0, Path.lastIndexOf("/"));
		File downloadThumbnailFile = new File (TempThumbnailPath + filename );
		File downloadRealFile = new File (TempFilePath + filename );
		switch (Integer.valueOf(params[0]).intValue()){
		case 1:
			httpPath=Path;
			PhotoItem.get(p).State=1;	
			bp = Common.decodeFile(ViewPagerShow.this, false, httpPath,
				 ScreenW, ScreenH);
			bpReal=true;
			break;
		case 2:	
		    PhotoItem.get(p).State=2;	
			bp = Common.decodeFile(ViewPagerShow.this, false, downloadThumbnailFile.toString(),
		    	 ScreenW, ScreenH);
		    break;
		case 3:
			httpPath=downloadRealFile.toString();
			PhotoItem.get(p).State=3;	
			bp = Common.decodeFile(ViewPagerShow.this, false, httpPath,
			 ScreenW, ScreenH);
			bpReal=true;
			break;	
		case 4:
			PhotoItem.get(p).State=4;
	        httpPath= "http://192.168.6.1/cgi-bin/thumbNail?fn=/www"+Path;
	        dstFile = downloadThumbnailFile;
	        // A name that resolves outside the thumbnail folder skips the fetch; bp stays null and
	        // a failure is reported.
	        if (!isWithin(new File(TempThumbnailPath), dstFile)) break;
	        if(HTTPclass.HttpGet(httpPath, dstFile, null, 0))
             	if (dstFile.canRead())
		           bp = Common.decodeFile(ViewPagerShow.this, false, dstFile.toString(),
        			   ScreenW, ScreenH);
           // A failed decode deletes the file, since decideReadType treats any file present as
           // usable.
           if (bp==null){
        	  if (dstFile.exists()) 
        		  dstFile.delete();
           }                      
			break;
		case 8:
			PhotoItem.get(p).State=8;			
			httpPath= "http://192.168.6.1/cgi-bin/wifi_download?fn="+filename+"&fd="+"/www"+cname;
	        dstFile = downloadRealFile;
	        bpReal=true;
	        if (!isWithin(new File(TempFilePath), dstFile)) break;
	        if(HTTPclass.HttpGet(httpPath, dstFile, null, 0))
               	if (dstFile.canRead())
	               bp = Common.decodeFile(ViewPagerShow.this, false, dstFile.toString(),
        			  ScreenW, ScreenH);
           if (bp==null){
        	  if (dstFile.exists()) 
        		  dstFile.delete();
           }
           bpReal=true;
		   break;
		default:;
		}
		// The bitmap goes into the shared cache under its Path before MainHandler is told, so the
		// handler finds it there. AsyncTaskActive drops only after the message is sent.
		if (bp!=null){  
		    System.gc();
			bpMap.bpCache.put(Path, new SoftReference<Bitmap>(bp));
			MainHandler.sendMessage(readMessage(Constants.MSG_GET_BITMAP_OK, p, null, bpReal));
		}
		else MainHandler.sendMessage(readMessage(Constants.MSG_GET_BITMAP_FAIL, p, null, bpReal));        
		AsyncTaskActive=false;
		return 0;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Integer integer) {
		super.onPostExecute(integer);

	}
}

/**
 * Fetches the full file for one page into the temp folder and decodes it. position is set at the
 * start of doInBackground and read by the polling check to tell which page the running fetch is
 * for. A failed fetch sends no message, so the page keeps State 6 and its preview.
 */
class GetRealTask extends AsyncTask<String, Integer, Integer> {
	public int  position;
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... params) {
		RealTaskActive = true;
		Bitmap bp=null;
		String httpPath;
	    Log.i("SkyShareSD#vwxyz", "Real-async="+params[0]);
		File downloadRealFile;
		position = Integer.valueOf(params[0]);
		String Path = PhotoItem.get(position).Path;
		String filename = PhotoItem.get(position).Name;
		String cname = Path.substring(0, Path.lastIndexOf("/"));
		downloadRealFile = new File (TempFilePath + filename );		
		boolean inTemp = isWithin(new File(TempFilePath), downloadRealFile);
		httpPath="http://192.168.6.1/cgi-bin/wifi_download?fn="+filename+"&fd="+"/www"+cname;
        // The fetch runs only when the target lies inside the temp folder. A failed transfer
        // leaves bp null, and the partial file is then removed.
        if(inTemp && HTTPclass.HttpGet(httpPath, downloadRealFile, null, 0))
        	if (downloadRealFile.canRead())
	          bp = Common.decodeFile(ViewPagerShow.this, false, downloadRealFile.toString(),
        	  ScreenW, ScreenH);
        if (bp==null && inTemp){
        	if (downloadRealFile.exists()) 
        		downloadRealFile.delete();
        } 
		if (bp!=null){ 
		    System.gc();
			bpMap.bpCache.put(Path, new SoftReference<Bitmap>(bp));
			MainHandler.sendMessage(readMessage(Constants.MSG_GET_BITMAP_OK, position, null, true));
		}
		// A cancel raised for this fetch after its transfer ended would stop the next one.
		HTTPclass.Http_Cancel=false;
		RealTaskActive = false;
		return 0;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Integer integer) {
		super.onPostExecute(integer);

	}
}

/**
 * 此task以http下載檔案至本地
 */
class DownloadTask extends AsyncTask<String, Integer, Integer> {

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Saves a CLOUD photo into the local download folder, keeping its directory: the first eight
	 * characters of the directory are dropped and the rest is appended to the folder. A directory
	 * shorter than eight characters makes substring throw. A target outside that folder reports
	 * phase 3 and stops.
	 */
	@Override
	protected Integer doInBackground(String... params) {
		DownloadTaskActive=true;
        Boolean STATS = true;		
		String httpPath, serverFile, dstPath;					
		serverFile = DownloadInfo.downloadPath;
		String filename = DownloadInfo.downloadName;
		String cname = serverFile.substring(0, serverFile.lastIndexOf("/"));
		dstPath = LoacalFilePath + cname.substring(8)+"/";
	    DownloadInfo.downloadFile = dstPath +filename;
		File file = new File(dstPath+filename);
		if (!isWithin(new File(LoacalFilePath), file)) {
		    DownloadInfo.handler.sendMessage(message(DownloadInfo.messageWhat, 0, null, 3, 0));
		    DownloadTaskActive=false;
		    return 0;
		}
		if (!new File(dstPath).exists()) new File(dstPath).mkdirs();
		// An existing file is not fetched again. Instead the three phase messages are sent at
		// once, so the dialog opens, fills and closes as it would after a real transfer.
		if (!file.exists()){		
	       httpPath="http://192.168.6.1/cgi-bin/wifi_download?fn="+filename+"&fd="+"/www"+cname;
	       STATS= HTTPclass.HttpGet(httpPath, file, DownloadInfo.handler, 
                   DownloadInfo.messageWhat);		   
		} else{
		    DownloadInfo.handler.sendMessage(message(DownloadInfo.messageWhat, 0, null, 0, 0));		       
		    DownloadInfo.handler.sendMessage(message(DownloadInfo.messageWhat, 0, null, 1, (int) DownloadInfo.FileSize));		
		    DownloadInfo.handler.sendMessage(message(DownloadInfo.messageWhat, 0, null, 2, (int) DownloadInfo.FileSize));
		}
		DownloadTaskActive=false;
		return 0;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Integer integer) {
		super.onPostExecute(integer);

	}
}

/**
 * Keeps one ImageView per position in ivMap and reuses it; a view is added to the pager only when
 * it is first made. destroyItem only clears its bitmap and leaves it attached, so MainHandler and
 * processSelectItem can reach any page made so far through ivMap.
 */
class ViewPagerAdapter extends PagerAdapter {
	private Context mContext;
	public HashMap<Integer, ImageView> ivMap =new HashMap<Integer, ImageView>();
    
    public ViewPagerAdapter(Context c) {
    	mContext=c;
    	ivMap.clear();
    }
    
    @Override
    public void finishUpdate(View v) {
    }

    @Override
    public int getCount() {
    	return PhotoItem.size();
    }
    
    /**釋放此頁imageview的圖片*/
    @Override
    public void destroyItem(View container, int position, Object object) {
    	((ImageView)object).setImageBitmap(null);
    }

    /**
     * Shows the cached bitmap, or the placeholder made in onCreate when there is none. The
     * long-press listener repeats the pager's choice: save in CLOUD mode, delete otherwise, and
     * only when a bitmap is loaded. It returns false, so the press is not consumed.
     */
    @Override
    public Object instantiateItem(View container, final int position) {    
    	Bitmap bp = bpMap.getBitmap(PhotoItem.get(position).Path,position);
    	if (bp ==null) bp = bpPhoto;
        ImageView iv;
    	if (ivMap.containsKey(position))
   		        iv = ivMap.get(position);
        else {
             iv=new ImageView(mContext);
		     ivMap.put(position, iv);
		     ((ViewPager) container).addView(iv);
             iv.setOnLongClickListener(new View.OnLongClickListener(){
			          public boolean onLongClick(final View v){ 
			       	      if (CLOUD==true && bpMap.getBitmap(PhotoItem.get(position).Path,position)!=null)
			 	          SaveDialog(position);
			       	      else if (bpMap.getBitmap(PhotoItem.get(position).Path,position)!=null)
				 	      	DeleteDialog(position);
				 	      return false;
			          }            	 
		           });
		} 
    	iv.setImageBitmap(bp);
     	return iv;
    }

    /** Every page is made again on a change, so that after a delete each shows its new photo. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View v) {
    }
}  
}
