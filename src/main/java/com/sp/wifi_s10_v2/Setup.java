/*
 * Reads the device's Wi-Fi settings, lets the user edit them, and posts the changes back. onCreate
 * sizes every view from rowHeight and calls DownloadWsd, whose HttpGetTask saves the config file
 * under TempFilePath and posts message 16 or 17 to MainHandler. On 16, ParseWSD reads ssid,
 * password and pswEnable, and copies them into the new_* fields that the SSID, password and toggle
 * listeners edit. Text dialogs return edits to MainHandler as messages 18 and 19. The OK button
 * compares old and new values and either finishes or calls SetWsd, whose HttpPostTask reports 21
 * or 22. The edit listeners and isWsdChange read the new_* fields, so they depend on message 16
 * having arrived first.
 */
package com.sp.wifi_s10_v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class Setup extends Activity {
	
	private LinearLayout ssidLayout;
	private RelativeLayout pswLayout;
	private RelativeLayout rl;
	private TextView tvTitle;
	private TextView tvSSIDTitle;
	private static TextView tvSSID;
	private TextView tvPswTitle;
	private TextView tvPsw;
	private ToggleButton tgbtnPsw;
	private TextView tvStatus;
	private Button btnOk;
	
	/**
	 * Every raw line of the downloaded file, in file order, so CreateWSD can write unrelated lines
	 * back unchanged.
	 */
	private List<String> wsd_line = new ArrayList<String>();
	
	private int ScreenWidth;
	private int ScreenHeight;
	/**
	 * Base unit for all sizes, paddings and text sizes on this screen.
	 */
	private int rowHeight;
	
	private String TempFilePath;
	
	/**
	 * Device folder sent as the fd query parameter; wsdName is both the remote file name and the
	 * local temp file name.
	 */
	private String wsdPath = "/www/mtd/config";
	private String apdName = "hostapd.conf";
	private String wsdName = "wsd.conf";
	private String wsdNameBackup = "wsd_backup.conf";
	/**
	 * ssid, password and pswEnable keep the values as parsed; the new_* fields hold the user's
	 * edits and are compared against them by isWsdChange.
	 */
	private String ssid = "";
	private String password = "";
	private String new_ssid;
	private String new_password;
	private Boolean pswEnable = true;
	private Boolean new_pswEnable;
	
	private HttpGetTask HttpGet;
	private HttpPostTask HttpPost;
	
	/**
	 * Rebuilt by SetWsd, then read by HttpPostTask on its background thread.
	 */
	private List<BasicNameValuePair> PostParams = new ArrayList<BasicNameValuePair>();
	
	private AlertDialog p_dialog;
	private Common.CustomProgressDialog processDialog;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ScreenWidth = dm.widthPixels;
		ScreenHeight = dm.heightPixels;
		// rowHeight is a twelfth of the screen height, capped at 130*ydpi/254 pixels (13 mm). For
		// example, a 1920-pixel-high screen gives 160; at ydpi 254 the cap is 130, so 130 is used.
		rowHeight = ScreenHeight / 12;
		if( rowHeight > 130*dm.ydpi/254 )	{
			rowHeight = 130*(int)dm.ydpi/254;
			Log.i("SkyShareSD#vwxyz","rowHeight="+rowHeight);
		}
		processDialog = Common.ProcessDialog(this, 0, null, 0, rowHeight*3/2);
		
		// Download target folder under external storage; HttpGetTask writes here and case 16 reads
		// the same path.
		TempFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getApplicationContext().getPackageName() + "/temp/";
		
		setContentView(R.layout.setup);
		
		rl = (RelativeLayout) findViewById(R.id.rl);
		rl.setPadding(0, 0, 0, rowHeight/5);
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.getLayoutParams().height = rowHeight;
		tvTitle.setTextSize(rowHeight/4);
		
		ssidLayout = (LinearLayout) findViewById(R.id.ssidLayout);
		ssidLayout.setPadding(rowHeight/5, rowHeight/5, 0, rowHeight/5);
		tvSSIDTitle = (TextView) findViewById(R.id.tvSSIDTitle);
		tvSSIDTitle.setTextSize(rowHeight/4);
		tvSSIDTitle.setText(getText(R.string.SSID));
		tvSSIDTitle.setPadding(0, 0, 0, rowHeight/6);
		tvSSID = (TextView) findViewById(R.id.tvSSID);
		tvSSID.setTextSize(rowHeight/5);
		pswLayout = (RelativeLayout) findViewById(R.id.pswLayout);
		pswLayout.setPadding(rowHeight/5, rowHeight/5, 0, rowHeight/5);
		tvPswTitle = (TextView) findViewById(R.id.tvPswTitle);
		tvPswTitle.setTextSize(rowHeight/4);
		tvPswTitle.setPadding(0, 0, 0, rowHeight/6);
		tvPsw = (TextView) findViewById(R.id.tvPsw);
		tvPsw.setTextSize(rowHeight/5);
		tgbtnPsw = (ToggleButton) findViewById(R.id.tgbtnPsw);
		tgbtnPsw.getLayoutParams().height = rowHeight;
		tgbtnPsw.getLayoutParams().width = rowHeight;
		tgbtnPsw.setOnCheckedChangeListener(tgbtnListener);
		
		ssidLayout.setOnClickListener(llListner);
		pswLayout.setOnClickListener(rlListner);
		
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		tvStatus.setTextSize(rowHeight/4);
		tvStatus.getLayoutParams().height = rowHeight*4/3;
		tvStatus.setPadding(rowHeight/5, 0, 0, 0);
		tvStatus.setOnClickListener(tvListner);
		
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.getLayoutParams().height = rowHeight;
		btnOk.getLayoutParams().width = rowHeight*3;
		btnOk.setTextSize(rowHeight/5);
		btnOk.setOnClickListener(btnListner);
		
		// Starts the load; the edit fields stay unset until MainHandler handles 16.
		DownloadWsd(wsdPath,wsdName);
	}
	
	/**
	 * Returns true if any of SSID, password or switch differs from the parsed values; OK uses this
	 * to skip the POST when nothing changed.
	 */
	private Boolean isWsdChange()	{
		Boolean ret = false;
		if( !ssid.equals(new_ssid) || !password.equals(new_password) || !pswEnable.equals(new_pswEnable) )	{
			ret = true;
		}
		else	{
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * setChecked calls tgbtnListener only if the checked state actually changes. If that turns the
	 * toggle on while new_password is empty, the password dialog opens.
	 */
	private void UpdateConfig()	{
		tvSSID.setText(new_ssid);
		tvPsw.setText(new_password);
		tgbtnPsw.setChecked(new_pswEnable);
		TogglePassword(new_pswEnable);
	}
	
	/**
	 * Greys out the password title and value when the password is disabled.
	 */
	private void TogglePassword(Boolean b)	{
		if(b)	{
			tvPswTitle.setTextColor(0xff000000);
			tvPsw.setTextColor(0xff303030);
		}
		else	{
			tvPswTitle.setTextColor(0xffa0a0a0);
			tvPsw.setTextColor(0xffa0a0a0);
		}
	}
	
	private View.OnClickListener tvListner = new View.OnClickListener() {

		public void onClick(View v) {
			// The About screen opens only when Common.CheckNetwork returns true.
			if(v==tvStatus && Common.CheckNetwork(Setup.this,rowHeight))	{
				AboutIntent();
			}
		}
	};
	
	private View.OnClickListener llListner = new View.OnClickListener() {
		
		public void onClick(View v) {
			if(v==ssidLayout)	{	
				// The dialog reports back through MainHandler with what=18.
				p_dialog = Common.textDialog(Setup.this, R.string.SSID, new_ssid, MainHandler, 18, true, true);
				p_dialog.show();
			}
		}
	};
	
	private View.OnClickListener rlListner = new View.OnClickListener() {
		
		public void onClick(View v) {
			if(v==pswLayout)	{
				// The password can only be edited while it is enabled; the result comes back as
				// what=19.
				if( new_pswEnable )	{
					p_dialog = Common.textDialog(Setup.this, R.string.password, new_password, MainHandler, 19, true, true);
					p_dialog.show();
				}
			}
		}
	};
	
	private View.OnClickListener btnListner = new View.OnClickListener() {
		
		public void onClick(View v) {
			if(v==btnOk)	{
				// If nothing changed, the screen closes without any network request.
				if(isWsdChange())	{
					SetWsd();
				}
				else	{
					finish();
				}
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener tgbtnListener = new CompoundButton.OnCheckedChangeListener() {
		
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Log.i("SkyShareSD#vwxyz","isChecked="+isChecked);
			// Turning the toggle on with no password opens the password dialog instead, and
			// new_pswEnable stays unchanged until case 19 accepts a password. Turning it off takes
			// effect immediately.
			if (isChecked && new_password.equals(""))	{
				p_dialog = Common.textDialog(Setup.this, R.string.password, new_password, MainHandler, 19, true, true);
				p_dialog.show();
			}
			else	{
				new_pswEnable = isChecked;
				TogglePassword(new_pswEnable);
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case 1:
			// Request 1 is the About screen; if it returns exit=true, this screen closes too.
			if(data != null && data.getBooleanExtra("exit", false))	{
				finish();
			}
			break;
		}
	}
	
	private void AboutIntent()	{
		Intent intent = new Intent();
        intent.setClass(Setup.this, About.class);
        startActivityForResult(intent,1);
	}
	
	/**
	 * Runs on the UI thread. The AsyncTasks and the Common dialogs post their results here by
	 * code.
	 */
	private Handler MainHandler = new Handler()	{
		public void handleMessage(Message msg)	{
			Bundle bundle = msg.getData();
			
			switch(msg.what)	{
			// Sent when a result dialog is confirmed. Every success and failure dialog below uses
			// 23, so confirming one closes the screen.
			case 23:	//OK
				finish();
				break;
				
			case 21:	//Set wsd ok
				Log.i("SkyShareSD#vwxyz","MSG_SET_WSD_OK");
				processDialog.dismiss();
				// The save succeeded; a reboot notice is shown, and confirming it closes the
				// screen.
				Common.MessageDialog(Setup.this, R.string.attention, new BitmapDrawable(Common.decodeResource(Setup.this,R.drawable.icon_attention,rowHeight,rowHeight)), R.string.reboot, true, false, MainHandler, 23, 1, -1);
				break;
				
			case 22:	//Set wsd fail
				Log.i("SkyShareSD#vwxyz","MSG_SET_WSD_Fail");
				processDialog.dismiss();
				Common.MessageDialog(Setup.this, R.string.wrong_ap, new BitmapDrawable(Common.decodeResource(Setup.this,R.drawable.icon_attention,rowHeight,rowHeight)), R.string.back_main, true, false, MainHandler, 23, 1, -1);
				break;
			
			case 16:	//MSG_DOWNLOAD_WSD_Finish
				// Load the parsed values into the new_* fields so that isWsdChange returns false
				// until the user edits something.
				ParseWSD(TempFilePath+wsdName);
				new_ssid = ssid;
				new_password = password;
				new_pswEnable = pswEnable;
				UpdateConfig();
				processDialog.dismiss();
				break;
				
			case 17:	//MSG_DOWNLOAD_WSD_Fail
				processDialog.dismiss();
				Common.MessageDialog(Setup.this, R.string.wrong_ap, new BitmapDrawable(Common.decodeResource(Setup.this,R.drawable.icon_attention,rowHeight,rowHeight)), R.string.back_main, true, false, MainHandler, 23, 1, -1);
				break;
				
			case 18:
				// Type 0 is an accepted entry, type 1 a cancel. The length must be 8 to 31
				// characters: "MyNet" (5) is rejected, 31 characters are accepted, 32 are
				// rejected.
				if(bundle.getInt("type")==0)	{
					if(bundle.getString("text").length()<8)	{
						Common.MessageDialog(Setup.this, R.string.attention, new BitmapDrawable(Common.decodeResource(Setup.this,R.drawable.icon_attention,rowHeight,rowHeight)), R.string.minimum8words, true, false, null, 0, 1, -1);
					}
					else if(bundle.getString("text").length()>31)	{
						Common.MessageDialog(Setup.this, R.string.attention, new BitmapDrawable(Common.decodeResource(Setup.this,R.drawable.icon_attention,rowHeight,rowHeight)), R.string.maximum31words, true, false, null, 0, 1, -1);
					}
					else	{
						new_ssid = bundle.getString("text");
						tvSSID.setText(new_ssid);
					}
				}
				break;
			
			case 19:
				if(bundle.getInt("type")==0)	{
					if(bundle.getString("text").length()<8)	{
						Common.MessageDialog(Setup.this, R.string.attention, new BitmapDrawable(Common.decodeResource(Setup.this,R.drawable.icon_attention,rowHeight,rowHeight)), R.string.minimum8words, true, false, null, 0, 1, -1);
						// Rejected entries reset the toggle to new_pswEnable, which undoes a check
						// made by tgbtnListener when the password was empty.
						tgbtnPsw.setChecked(new_pswEnable);
					}
					else if(bundle.getString("text").length()>31)	{
						Common.MessageDialog(Setup.this, R.string.attention, new BitmapDrawable(Common.decodeResource(Setup.this,R.drawable.icon_attention,rowHeight,rowHeight)), R.string.maximum31words, true, false, null, 0, 1, -1);
						tgbtnPsw.setChecked(new_pswEnable);
					}
					else	{
						new_password = bundle.getString("text");
						tvPsw.setText(new_password);
						
						// Accepting a valid password always enables it, even if the dialog was
						// opened from the toggle.
						new_pswEnable = true;
						TogglePassword(new_pswEnable);
					}
				}
				else if(bundle.getInt("type")==1)	{	//cancel
					// A cancel also reverts the toggle.
					tgbtnPsw.setChecked(new_pswEnable);
				}
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Deletes any existing file at path, then writes back each line of wsd_line. The WIFISSID
	 * value becomes new_ssid, the Host WPA2 Key and Host WPA2 Switch lines become empty, and Host
	 * WPA2 Key Backup takes new_password.
	 */
	private void CreateWSD(String path)	{
		File wsd_f = new File(path);
		
		if (wsd_f.exists())	{
			wsd_f.delete();
		}
		
		try	{
			BufferedWriter bw = new BufferedWriter(new FileWriter(wsd_f));
			String line;
			for(int i=0; i<wsd_line.size(); i++)	{
				line = wsd_line.get(i);
				String array[] = line.split(":");
				// Keys are matched exactly after trimming, so "Host WPA2 Key Backup" never matches
				// the "Host WPA2 Key" branch.
				if( array[0].trim().equals("WIFISSID") )	{
					line = array[0] + ": " + new_ssid;
				}
				else if( array[0].trim().equals("Host WPA2 Key") )	{
					line = array[0] + ":";
				}
				else if( array[0].trim().equals("Host WPA2 Switch") )	{
					line = array[0] + ":";
				}
				else if( array[0].trim().equals("Host WPA2 Key Backup") )	{
					line = array[0] + ": " + new_password;
				}
				
				bw.write(line + System.getProperty("line.separator"));
			}
			
			bw.close();
		}
		catch(IOException ex)	{
			
		}
	}
	
	/**
	 * Fills wsd_line and the three parsed fields by splitting each line at ":" and trimming the
	 * key and value.
	 */
	private void ParseWSD(String path)	{
		File wsd_f = new File(path);
		
		// Clearing first prevents a second parse from duplicating lines.
		wsd_line.clear();
		
		try	{
			BufferedReader br = new BufferedReader(new FileReader(wsd_f));
			String line;
			while(true)	{
				line = br.readLine();
				if( line == null )	{
					break;
				}
				wsd_line.add(line);
				String array[] = line.split(":");
				if( array[0].trim().equals("WIFISSID") && array.length>1 )	{
					ssid = array[1].trim();
				}
				else if( array[0].trim().equals("Host WPA2 Key") && array.length>1 )	{
					password = array[1].trim();
				}
				else if( array[0].trim().equals("Host WPA2 Switch") )	{
					if( array.length<2 || array[1].trim().equals("") )	{
						pswEnable = false;
					}
				}
				else if( array[0].trim().equals("Host WPA2 Key Backup") )	{
					// The backup key is used only if no non-empty Host WPA2 Key was read before
					// it. A Key line that comes later still overwrites it.
					if( password.equals("") && array.length>1 )	{
						password = array[1].trim();
					}
				}
			}
			
			br.close();
		}
		catch(IOException ex)	{
			
		}
	}
	
	/**
	 * Shows the progress dialog, which MainHandler dismisses on 21 or 22.
	 */
	private void SetWsd()	{
		processDialog.show();
		PostParams.clear();
		PostParams.add(new BasicNameValuePair("Auto_WIFI", "Yes"));
		PostParams.add(new BasicNameValuePair("WIFI_SSID", new_ssid));
		// Enabled sends ctr=true with the key; disabled sends both as empty strings.
		if( new_pswEnable )	{
			Log.i("SkyShareSD#vwxyz","password set");
			PostParams.add(new BasicNameValuePair("ctr", "true"));
			PostParams.add(new BasicNameValuePair("Host_WPA_KEY", new_password));
		}
		else	{
			PostParams.add(new BasicNameValuePair("ctr", ""));
			PostParams.add(new BasicNameValuePair("Host_WPA_KEY", ""));
		}
		// The remaining fields are sent with the same values on every save.
		PostParams.add(new BasicNameValuePair("Local_IP1", "6"));
		PostParams.add(new BasicNameValuePair("Local_IP2", "1"));
		PostParams.add(new BasicNameValuePair("Sender_IP1", "6"));
		PostParams.add(new BasicNameValuePair("Sender_IP2", "1"));
		PostParams.add(new BasicNameValuePair("Channel_Num", "auto"));
		
		HttpPost = new HttpPostTask();
		HttpPost.execute(new String[] { "http://192.168.6.1/cgi-bin/kcard_save_config.pl" });
	}
	
	/**
	 * The dialog shown here is dismissed by MainHandler on 16 or 17.
	 */
	private void DownloadWsd(String dPath, String dName)	{
		processDialog.show();
		HttpGet = new HttpGetTask();
		HttpGet.execute(new String[] { dPath, dName });
	}
	
	/**
	 * The keys "type" and "text" match the ones MainHandler reads for codes 18 and 19.
	 */
	private Message message(int what, String string, int type)	{
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putString("text", string);
		msg.setData(bundle);
		msg.what = what;
		return msg;
	}
	
	/**
	 * Results reach the UI only through MainHandler messages. The returned status is always 0, and
	 * onPostExecute adds nothing.
	 */
	class HttpGetTask extends AsyncTask<String, Integer, Integer> {
		 
	    @Override
	    protected void onPreExecute() {
	      super.onPreExecute();
	    }
	 
	    @Override
	    protected Integer doInBackground(String... params) {
	      Integer status = 0;
	      String downloadPath = params[0];
	      String downloadName = params[1];
	      File downloadTempFile = new File(TempFilePath + downloadName);
	      // Resets HTTPclass's shared cancel flag before each download.
	      HTTPclass.Http_Cancel = false;
	      // fn names the remote file and fd its folder. The body is saved to downloadTempFile, the
	      // path case 16 parses.
	      Boolean response = HTTPclass.HttpGet("http://192.168.6.1/cgi-bin/wifi_download?" +
	    		  "fn=" + downloadName + "&fd=" + downloadPath, downloadTempFile, null, 0);
	      if(response)	{
	    	  MainHandler.sendMessage(message(16, null, 0));
	      }
	      else	{
	    	  MainHandler.sendMessage(message(17, null, 0));
	      }
	      return status;
	    }
	 
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	      super.onProgressUpdate(values);
	    }
	 
	    @Override
	    protected void onPostExecute(Integer result) {
	      super.onPostExecute(result);
	    }
	}
	
	/**
	 * Sends PostParams to the URL passed to execute and reports 21 or 22. SetWsd finishes filling
	 * PostParams before it calls execute.
	 */
	class HttpPostTask extends AsyncTask<String, Integer, Integer> {
		 
	    @Override
	    protected void onPreExecute() {
	      super.onPreExecute();
	    }
	 
	    @Override
	    protected Integer doInBackground(String... params) {
	      Integer status = 0;
	      Boolean response = HTTPclass.HttpPost(params[0],PostParams,null,-1);
	      if(response)	{
	    	  MainHandler.sendMessage(message(21, null, 0));	//Set wsd ok
	      }
	      else	{
	    	  MainHandler.sendMessage(message(22, null, 0));	//Set wsd fail
	      }
	      return status;
	    }
	 
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	      super.onProgressUpdate(values);
	    }
	 
	    @Override
	    protected void onPostExecute(Integer result) {
	      super.onPostExecute(result);
	    }
	}
	
	@Override
	protected void onResume() {
	      super.onResume();
	}
	
	/**
	 * Back closes the screen. Home and Menu get the default handling, and all other keys return
	 * false.
	 */
	public boolean onKeyDown(int KeyCode, KeyEvent event)	{
		boolean ret = false;
		
		if (KeyCode == KeyEvent.KEYCODE_BACK)	{
			ret = super.onKeyDown(KeyCode, event);
			finish();
		}
		else if (KeyCode == KeyEvent.KEYCODE_HOME)	{
			ret = super.onKeyDown(KeyCode, event);
		}
		else if (KeyCode == KeyEvent.KEYCODE_MENU)	{
		    ret = super.onKeyDown(KeyCode, event);
		}
		return ret;
	}
}
