/*
 * Watches a remote photo store over HTTP and shows each newly appeared photo full-screen, with an
 * offer to save it locally on long press. A worker thread first lists the directories under
 * /sd/DCIM and records the photo names and sizes in each one. When that succeeds, MainHandler
 * starts a 2-second polling loop whose AsyncTask compares fresh listings against that snapshot.
 * The first new photo found is downloaded to a fixed temp file, and download progress reaches
 * MainHandler as message 15. Pausing, the save dialog and the back key stop polling, and
 * TriggerPolling resumes it.
 */
package com.sp.wifi_s10_v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Shutter extends Activity 
{
	/**
	 * LoacalFilePath is the SkyShareSD folder where saved photos are copied; TempFilePath is the
	 * app folder holding the single downloaded file named "shutter".
	 */
	private String LoacalFilePath,TempFilePath;
	private int ScreenWidth,ScreenHeight;
	/**
	 * One twelfth of the screen height, used to size dialogs and their icon; for example, a height
	 * of 1920 gives 160.
	 */
	private int rowHeight;
	
	// PollingTask
	public Handler pollingTimer = new Handler();
	private PollingTask pollingTask;
	/**
	 * Snapshot with one entry per watched directory, each holding its path and the photo names and
	 * lengths last seen there; checkFolder updates entries in place.
	 */
	private List<Constants.CloudFolder> PollingObject = new ArrayList<Constants.CloudFolder>();
	
	/**
	 * Its 8 characters are what SaveDialog strips with substring(8) when mapping a remote
	 * directory to a local one.
	 */
	private String CloudRootPath = "/sd/DCIM";
	/**
	 * Gates both the start of each PollingTask and its rescheduling, so clearing it lets a running
	 * task finish its pass without posting another.
	 */
	private Boolean Polling_Enable = false;
	private Boolean Polling_Active = false;

	/**
	 * Written by the background task before each download and read by MainHandler while progress
	 * messages arrive; it only ever describes the latest download.
	 */
	private Constants.DownloadProject DownloadInfo = new Constants.DownloadProject();
	
	Bitmap bp = null;
	private ProgressDialog downloadDialog;
	private ImageView iv;
	private Boolean pause =false;
	
  	/**
  	 * Once set, later polls watch only this folder for new files, because PollingTask never resets
  	 * it to null.
  	 */
  	private Constants.CloudFolder newFolder = null;
  	private Common.CustomProgressDialog processDialog;
  	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
        
	    //GET디스플레이 길이	
	    DisplayMetrics dm = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        ScreenWidth = dm.widthPixels;             
        ScreenHeight = dm.heightPixels;     
        rowHeight = ScreenHeight/12;
    	     
	    LoacalFilePath = new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath())
									  	    .append("/SkyShareSD").toString();
	    TempFilePath = new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath())
			    						  .append("/Android/data/")
				 						  .append(getApplicationContext().getPackageName())
	    								  .append("/temp/").toString();
        // The dialog stays up until the directory listing reports back as message 9.
        processDialog = Common.ProcessDialog(Shutter.this,0,null,0,rowHeight*3/2);
        setContentView(R.layout.shutter);
    	processDialog.show();
        
	    iv = (ImageView)findViewById(R.id.ivShutter);
    	iv.setOnLongClickListener(ivLongListener);
    	// "null" keeps the long-press save off until a finished download sets the tag to "used".
    	iv.setTag("null");
    		
        // Decodes the shutter graphic as a square sized to the shorter screen side; for example, a
        // 1080x1920 screen gives 1080x1080.
        if(ScreenWidth<ScreenHeight) 
    	    iv.setImageBitmap(Common.decodeResource(Shutter.this,R.drawable.shutter_up,ScreenWidth,ScreenWidth));
        else 
    	    iv.setImageBitmap(Common.decodeResource(Shutter.this,R.drawable.shutter_up,ScreenHeight,ScreenHeight));
        
        
    	// Polling
	    getCloudDirThread(CloudRootPath);
	    
	}

	/**
	 * Pauses polling while asking whether to copy the last downloaded photo locally; every path
	 * out of the dialog ends in TriggerPolling, so polling restarts 2 seconds later.
	 */
	private void SaveDialog()
	{
		StopPolling(false);
		new AlertDialog.Builder(Shutter.this)
			.setMessage(getResources().getText(R.string.save_picture))
			.setCancelable(false)
			.setPositiveButton(getResources().getText(R.string.ok_message), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();										        	
					
					File srcFile = new File(DownloadInfo.downloadFile);
					// Maps the remote path onto the local folder; for example, "/sd/DCIM/100X"
					// with "a.jpg" becomes LoacalFilePath + "/100X/a.jpg".
					File dstFile = new File(new StringBuilder().append(LoacalFilePath)
														 .append(DownloadInfo.downloadPath.substring(8))
														 .append("/")
							    					 			 .append(DownloadInfo.downloadName).toString());
					// If the name contains ".." or similar parts that resolve outside
					// LoacalFilePath, nothing is copied and polling simply resumes.
					if(!isWithinFolder(new File(LoacalFilePath),dstFile))
					{
						TriggerPolling();
						return;
					}
					Common.copyFile(srcFile,dstFile);
					 
					 try
					 {					 
						 // Asks the media scanner to index the copy; if the broadcast throws,
						 // MediaScannerConnection scans the same path instead.
						 Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							 		   				 Uri.parse("file://"+dstFile.getPath()));
						 sendBroadcast(intent);
					 }catch(Exception e)
					 {
						 MediaScannerConnection.scanFile(Shutter.this,
								                         new String[]{new StringBuilder().append(LoacalFilePath)
																						  .append(DownloadInfo.downloadPath.substring(8))
																						  .append("/")
								    					 			 	 	  .append(DownloadInfo.downloadName)
								    					 				  .toString()}, 
								                         null,
								                         null);
					 }
					TriggerPolling();
				}
			})
			.setNegativeButton(getResources().getText(R.string.cancel_message),new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.dismiss();
					TriggerPolling();
				}
			}).show();		
	}

	/**
	 * Needs the target's canonical path to start with the base plus a separator, so
	 * "/x/SkyShareSDb" does not match "/x/SkyShareSD" and the base itself does not count; an
	 * IOException counts as outside.
	 */
	private static boolean isWithinFolder(File base, File target)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		}catch(IOException e)
		{
			return false;
		}
	}

	/**
	 * Removing pending callbacks first means repeated calls still leave only one run, 2 seconds
	 * out.
	 */
	public void TriggerPolling()
	{
		Log.i("SkyShareSD#vwxyz","TriggerPolling");
		
		Polling_Enable = true;
        pollingTimer.removeCallbacks(pollingNewPhoto);
        pollingTimer.postDelayed(pollingNewPhoto,2000);
	}

	public void ContinuePolling()
	{
		// This is called from the background task. Posting through pollingTimer, created on the
		// main thread, runs the next pollingNewPhoto there, in place of any run still pending.
		if(Polling_Enable)
		{
			pollingTimer.removeCallbacks(pollingNewPhoto);
			pollingTimer.postDelayed(pollingNewPhoto,2000);
		}
	}
	
	/**
	 * Removes the pending run, but a task already inside doInBackground finishes its pass. With
	 * All set, it also redraws the shutter graphic at full screen size.
	 */
	private void StopPolling(Boolean All)
	{
		Polling_Enable = false;		
        pollingTimer.removeCallbacks(pollingNewPhoto);

    	if(All)
    	{
    		bp=null;
        	System.gc();

    		iv.setImageBitmap(Common.decodeResource(Shutter.this,R.drawable.shutter_up,ScreenWidth,ScreenHeight));
    	}
	}

	/**
	 * Used when leaving the screen: stops polling and clears the image entirely instead of showing
	 * the shutter graphic.
	 */
	private void EndPolling()
	{
		Polling_Enable = false;		
        pollingTimer.removeCallbacks(pollingNewPhoto);
    	bp=null;
    	iv.setImageBitmap(null);
    	System.gc();
	}
    
	/**
	 * Re-lists one folder and downloads only the first name missing from its snapshot. It returns
	 * that folder with its snapshot refreshed, or null when nothing is new, including when the
	 * listing fails and comes back empty.
	 */
	public Constants.CloudFolder checkFolder(Constants.CloudFolder check)
	{
		Constants.CloudFolder ret = null;
		Constants.CloudElement current = getDirContent(check.Path);

		if(current != null)
		{
			// Foler內的檔案 有增加
			for(String files : current.name)
			{
				if(!check.Element.name.contains(files)) // 新檔名
				{
					Log.i("SkyShareSD#vwxyz","NewPhoto found");

					DownloadInfo.downloadName = files;
					// Names and lengths are parallel lists built by getDirContent, so the index of
					// the name picks its size.
					DownloadInfo.FileSize = current.length.get(current.name.indexOf(files));
					// Always the same temp file, so each download overwrites the previous one.
					DownloadInfo.downloadFile = new StringBuilder().append(TempFilePath).append("shutter").toString();
					DownloadInfo.downloadPath = check.Path;
					File downloadFile = new File(DownloadInfo.downloadFile);
					// HTTPclass reports start, progress, end or cancel to MainHandler under
					// message id 15.
					HTTPclass.HttpGet(new StringBuilder().append("http://192.168.6.1/")
							   .append("cgi-bin/wifi_download?fn=")
							   .append(DownloadInfo.downloadName)
							   .append("&fd=/www").append(DownloadInfo.downloadPath).toString(),
				   			  downloadFile,
				   			  MainHandler,
				   			  15);
					
					ret = check;
					// Taking the whole new listing absorbs any other new names, so only one photo
					// per folder is fetched per poll; check is the instance held in PollingObject,
					// so the snapshot changes too.
					ret.Element = current;

					break;
				}
			}
		}

		return ret;
	}
	
    /**
     * Lists the root on a new thread and posts message 9 on success or 10 on failure to
     * MainHandler.
     */
    public void getCloudDirThread(final String filePath)
	{
    	class RunTask implements Runnable
    	{
    		String path;

			RunTask(String p)
			{
				path = p;
			}

			public void run()
			{
				Message msg = new Message();
				
				if(CloudDir(path))
				  	msg.what = 9;
			  	else
				  	msg.what = 10;
				
				MainHandler.sendMessage(msg);
			}
		}
	    	
	    Thread mThread  = new Thread(new RunTask(filePath));
	    mThread.start();
	}
	    			
	/**
	 * Runs on the worker thread; on a failed listing it returns false and leaves PollingObject
	 * untouched.
	 */
	private Boolean CloudDir(String path)
	{
		Boolean ret = false;
		
		Log.i("SkyShareSD#vwxyz","CloudDir 0");
		List<Constants.FileItem> CloudDir = HTTPclass.getCloudDir(path,Constants.CLOUD_DIR_DIRECTORY);
		Log.i("SkyShareSD#vwxyz","CloudDir 1");
		
		if(CloudDir!=null)
        {
			// This rebuilds the snapshot that later polls compare against. Each entry holds its
			// path (this path + "/" + name) and its file names and lengths.
			PollingObject.clear();
			for(Constants.FileItem item : CloudDir)
			{
				// Directories named 198_WIFI and 199_WIFI are never watched.
				if(item.Type==Constants.TYPE_DIRECTORY && !item.Name.equals("198_WIFI") && !item.Name.equals("199_WIFI"))
				{
					// Each directory costs one more listing request, so startup makes 1 + N
					// requests for N directories.
					PollingObject.add(new Constants.CloudFolder(new StringBuilder().append(path)
							  							                .append("/")
							  							                .append(item.Name).toString(),
													  					 getDirContent(new StringBuilder().append(path)
													  							 						  .append("/")
													  							 						  .append(item.Name).toString())));
				}
			}
			ret = true;
        }
		 
		return ret;
	}
	
	/**
	 * Returns the first root directory not yet in PollingObject, adding it at once so it is
	 * reported only once; returns null when there is none or the listing fails.
	 */
	private Constants.CloudFolder checkCloudDir(String path)
	{
		List<Constants.FileItem> CloudDir = null;
		Constants.CloudFolder ret = null;
		
		Log.i("SkyShareSD#vwxyz","checkCloudDir");
		CloudDir = HTTPclass.getCloudDir(path,Constants.CLOUD_DIR_DIRECTORY);
		
		if(CloudDir!=null)
        {
			for(Constants.FileItem item : CloudDir)
			{
				if(item.Type==Constants.TYPE_DIRECTORY && !item.Name.equals("198_WIFI") && !item.Name.equals("199_WIFI"))
				{
					Boolean find = false;
					
					for(Constants.CloudFolder search:PollingObject)
					{
						if(search.Path.equals(new StringBuilder().append(path)
							     .append("/")
							     .append(item.Name).toString()))
						{
							find = true;
						}
					}
					
					if(find==false)
					{
						ret = new Constants.CloudFolder(new StringBuilder().append(path)
				     															.append("/")
				     															.append(item.Name).toString(),
				     								   getDirContent(new StringBuilder().append(path)
				     									     						 .append("/")
				     									     						 .append(item.Name).toString()));
						
						PollingObject.add(ret);
						break;
					}
				}
			}
        }

		return ret;
	}
	
	/**
	 * Keeps only TYPE_PHOTO entries; a failed listing yields empty lists rather than null.
	 */
	private Constants.CloudElement getDirContent(String fp)
	{
		List<String>  	name = new ArrayList<String>();
		List<Long> 	length = new ArrayList<Long>();

		List<Constants.FileItem> CloudDir = HTTPclass.getCloudDir(fp,Constants.CLOUD_DIR_FILE);
		
		if(CloudDir!=null)
        {
			for(Constants.FileItem item : CloudDir)
			{
				if(item.Type==Constants.TYPE_PHOTO)
				{
					name.add(item.Name);
					length.add(Long.valueOf(item.Length));
				}
			}
        }

		return new Constants.CloudElement(name,length);
	}
    
    private View.OnLongClickListener ivLongListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			// Saving is offered only once a downloaded photo has been displayed.
			if(v==iv && iv.getTag().equals("used"))
			{
				SaveDialog();
			}
			return true;
		}
	};

	/**
	 * Builds a new PollingTask each run, since an AsyncTask instance can be executed only once.
	 */
	public Runnable pollingNewPhoto = new Runnable()
    {   
       public void run() 
       {    
	       Log.i("SkyShareSD#vwxyz","pollingNewPhoto");
	       pollingTask = new PollingTask();     
	       pollingTask.execute(new String[]{null});
       }    
    }; 
    
    class PollingTask extends AsyncTask<String, Integer, Integer> 
    {
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		protected Integer doInBackground(String... title) 
		{
			if(Polling_Enable==false)
				return 0;
			
			Polling_Active = true;
			
			// Without a good connection, the pass does nothing but is still rescheduled below.
			if(Common.checkNetwork(Shutter.this) == Constants.CONNECT_GOOD) 
			{
				if(newFolder!=null)
				{
					Log.i("SkyShareSD#vwxyz","Polling 0");				
					Constants.CloudFolder check = checkFolder(newFolder);

        			if(check!=null)
        				newFolder = check;
				}
				else
				{
					newFolder = checkCloudDir(CloudRootPath);

					// A new but empty folder falls through to scanning every known folder,
					// including the one just added, whose empty snapshot lets its first photo
					// register later.
					if(newFolder==null || newFolder.Element.name.isEmpty())
					{
						Log.i("SkyShareSD#vwxyz","Polling 1");
						// 搜尋每個Folder 找出新檔案
						for(Constants.CloudFolder folder : PollingObject)
						{
							Constants.CloudFolder check = checkFolder(folder); 
	        	        
							// Assigned on every pass of the loop, so newFolder ends up null unless
							// some folder had a new file.
							newFolder = check;
							
							if(check!=null)
								break;
						}
					}
					else
					{
						Log.i("SkyShareSD#vwxyz","NewFolder found");

						// download the first file of the newly created folder
						DownloadInfo.downloadName = newFolder.Element.name.get(0);
						DownloadInfo.FileSize = newFolder.Element.length.get(0);
						DownloadInfo.downloadFile = new StringBuilder().append(TempFilePath).append("shutter").toString();
						DownloadInfo.downloadPath = newFolder.Path;
						File downloadFile = new File(DownloadInfo.downloadFile);
						HTTPclass.HttpGet(new StringBuilder().append("http://192.168.6.1/")
								   .append("cgi-bin/wifi_download?fn=")
								   .append(DownloadInfo.downloadName)
								   .append("&fd=/www").append(DownloadInfo.downloadPath).toString(),
					   			  downloadFile,
					   			  MainHandler,
					   			  15);
					}
				}
			}
			
			// Re-checked because onPause or the save dialog may have cleared the flag during the
			// network calls.
			if(Polling_Enable)
				ContinuePolling();
			
			Polling_Active = false;
			
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) 
		{	
			super.onPostExecute(result);
		}
    }
	@SuppressWarnings("deprecation")
	private Handler MainHandler = new Handler()
	{
		public void handleMessage(Message msg)
	    { 
			Bundle bundle = msg.getData(); 

			switch(msg.what)
			{
			  	case 9:
			  		Log.i("SkyShareSD#vwxyz","dir OK");
					processDialog.dismiss();				
			  		
					// Polling; left before the listing came, the screen starts it at onResume
		        	if(!pause)
		        		TriggerPolling();
			  		break;

			  	case 15:
			  		// The download reports type 0 to start, 1 for progress, 2 when finished and 3
			  		// when cancelled.
			  		switch(bundle.getInt("type"))
			  		{
			  			case 0: // download started

			  				// Cancelling this dialog sends message 24 back to this handler.
			  				downloadDialog = Common.progressDialog(Shutter.this,R.string.Download,new BitmapDrawable(Common.decodeResource(Shutter.this,R.drawable.wifi_sd,rowHeight,rowHeight)),true,MainHandler,24,-1);
							downloadDialog.setTitle(DownloadInfo.downloadName);
							
							// The maximum is the file size in bytes cast to int, matching the
							// summed progress below.
							downloadDialog.setMax((int)DownloadInfo.FileSize);
							DownloadInfo.TransferedSize = 0;
							downloadDialog.setProgress(0);
							downloadDialog.show();
			  				break;
			  				
			  			case 1: // download progress
			  				// Progress values arrive as increments and are summed here.
			  				DownloadInfo.TransferedSize +=bundle.getLong("progress");
			  				downloadDialog.setProgress((int)DownloadInfo.TransferedSize);
			  				break;
			  				
			  			case 2: // download finished
			  				bp=null;
				        	System.gc();
				        	
				    		// Drops the old bitmap before decoding the new file at screen size;
				    		// setting the tag to "used" enables the long-press save.
				    		bp = Common.decodeFile(Shutter.this,false,DownloadInfo.downloadFile,ScreenWidth,ScreenHeight);
							iv.setImageBitmap(bp);
							iv.setTag("used");
							
			  				downloadDialog.dismiss();			  				
			  				break;
			  				  				
			  			case 3: // download cancelled
			  				downloadDialog.dismiss();
			  				break;
			  		}
			  		break;

			  	case 24: // ProgressDialog Cancel
			  		// Sets the flag HTTPclass reads to stop the transfer in progress.
			  		HTTPclass.Http_Cancel = true;
			  		break;

			}
	    }
	};	

	/**
	 * Builds a message with what set to x, and "position" and "path" in its data bundle; x is used
	 * only as the message id.
	 */
	private Message message(int x,int y,String path)
    {
    	Message msg = new Message();
        Bundle bundle = new Bundle();
      	
       	bundle.putInt("position", y);
       	bundle.putString("path", path);
       	msg.setData(bundle);
       	msg.what = x;
       	
       	return msg;
    }
	
	@Override
    protected void onPause() 
	{
        super.onPause();
        
        // While set, a late directory result does not start polling; onResume starts it instead.
        pause = true;
        
    	StopPolling(false);
        	
    	Log.i("SkyShareSD#vwxyz","onPause");
    }

    @Override
    protected void onStop() 
    {         
       super.onStop();
       
       Log.i("SkyShareSD#vwxyz","onStop");       
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();

        // Only a resume after a pause restarts polling; the first resume after onCreate is skipped
        // because message 9 starts it.
        if(pause)
        {
        	TriggerPolling();
        }
        pause = false;

    	Log.i("SkyShareSD#vwxyz","onResume");
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        boolean bKeyProcessed = false;

        if( keyCode == KeyEvent.KEYCODE_BACK) 
        {
        	// Stops polling before finish so no further pollingNewPhoto run is left pending.
        	EndPolling();
        	bKeyProcessed = super.onKeyDown(keyCode, event);    		
    		finish();
        } 
        else if( keyCode == KeyEvent.KEYCODE_HOME) 
        {
			bKeyProcessed = super.onKeyDown(keyCode, event);
        }
        else if( keyCode == KeyEvent.KEYCODE_MENU) 
        {
			bKeyProcessed = super.onKeyDown(keyCode, event);
        }
      
       return bKeyProcessed;
    }
}
