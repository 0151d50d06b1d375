package com.prilelix.framework;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import com.prilelix.bstory.BStory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

// class to persistantly store various data
public class Storage
{
	private	BStory 						app;
	/**
	 * Base of the server endpoint in connect(), and the publisher page used without Play Services.
	 */
	private static final String			HOME_URL                               = "https://www.gamestudio.example";
	private static final String			DEFAULT_PUBLISHER                      = "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID";
	private static final String			DEFAULT_PUBLISHER_TV                   = "https://play.google.com/store/apps/details?id=YOUR_APP_ID";
	private static final String			DEFAULT_DOWNLOAD_URL                   = "https://www.gamestudio.example/gameofthedayad/game.apk";
	private static final String			DEFAULT_AD_URL                         = "https://www.gamestudio.example/generalad/";
	private static final String			DEFAULT_NO_PLAY_AD_URL                 = "https://www.gamestudio.example/gameofthedayad/";
	private static final String			DEFAULT_TARGET_URL                     = "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID";					
	private static final String			DEFAULT_TARGET_URL_TV                  = "https://play.google.com/store/apps/details?id=YOUR_APP_ID";					
	public	String						adUrl, targetUrl, downloadUrl;					
	public	String						publisher;
	public	boolean						playServicesAvailable, browserAvailable;
	/**
	 * Capacity of each request array; only the first varCount entries are sent.
	 */
	private int							maxVariables                           = 30;
	private int							varCount1, varCount2, varCount3;
	private String[]					varName1, varContent1;
	private String[]					varName2, varContent2;
	private String[]					varName3, varContent3;
	/**
	 * Stays -1 until the server or preferences supply a version. Installed version codes are
	 * positive, so -1 never triggers the update dialog.
	 */
	public	int							version                                = -1;
	public	int							adSplit                                = 0;
	
	public Storage(BStory app, boolean playServicesAvailable, boolean browserAvailable)
	{
		this.app                   = app;
		this.playServicesAvailable = playServicesAvailable;
		this.browserAvailable      = browserAvailable;
		varCount1 = 0;
		varCount2 = 0;
		varCount3 = 0;
	}
	
	/**
	 * Play Services with a browser gives the developer page. Play Services without a browser, a
	 * TV, gives the app details page. No Play Services gives the home site.
	 */
	public String getDefaultPublisher()
	{
		if(playServicesAvailable == true)
		{
			if(browserAvailable)
				// a full Google Play Services environment
				return DEFAULT_PUBLISHER;
			else
				// we have a TV of some sort
				return DEFAULT_PUBLISHER_TV;
		}
		else
			return HOME_URL;
	}
	
	public String getDefaultTargetURL()
	{
		if(playServicesAvailable == true)
		{
			if(browserAvailable)
				// a full Google Play Services environment
				return DEFAULT_TARGET_URL;
			else
				// we have a TV of some sort
				return DEFAULT_TARGET_URL_TV;
		}
		else
			return DEFAULT_DOWNLOAD_URL;
	}
	
	public String getDefaultAdURL()
	{
		if(playServicesAvailable == true)
			return DEFAULT_AD_URL;
		else
			return DEFAULT_NO_PLAY_AD_URL;
	}
	
	/**
	 * A null bundle resets both availability flags to false.
	 */
	public void restoreState(Bundle state)
	{
		if(state != null)
		{
			// availability attributes
			playServicesAvailable = state.getBoolean("playServicesAvailable", false);
			browserAvailable      = state.getBoolean("browserAvailable", false);
		}
		else
		{
			playServicesAvailable = false;
			browserAvailable      = false;
		}
	}
	
	public Bundle saveState()
	{
		Bundle mapState = new Bundle();
		
		// availability attributes
		mapState.putBoolean("playServicesAvailable", playServicesAvailable);
		mapState.putBoolean("browserAvailable", browserAvailable);
		
		return mapState;
	}

/*
 * public void retrievePreferences(SharedPreferences preferences)
 */
	public void retrievePreferences(SharedPreferences	preferences)
	{
		// publisher attributes
		version           = preferences.getInt("VERSION", -1);
		adSplit           = preferences.getInt("ADSPLIT", 0);
		// These defaults depend on the availability flags, so the flags must be set before this
		// call. downloadUrl falls back to one fixed URL whatever the flags are.
		publisher         = preferences.getString("PUBLISHER", getDefaultPublisher());
		// ad attributes
		adUrl             = preferences.getString("adUrl", getDefaultAdURL());
		targetUrl         = preferences.getString("targetUrl", getDefaultTargetURL());
		downloadUrl       = preferences.getString("downloadUrl", DEFAULT_DOWNLOAD_URL);
	}
	
/*
 * public void storePreferences(SharedPreferences.Editor editor)
 */
	public void storePreferences(SharedPreferences.Editor editor)
	{
		// publisher attributes
		editor.putInt("VERSION", version);
		editor.putInt("ADSPLIT", adSplit);
		editor.putString("PUBLISHER", publisher);
		// ad attributes
		editor.putString("adUrl", adUrl);
		editor.putString("targetUrl", targetUrl);
		editor.putString("downloadUrl", downloadUrl);
	}

	public void getVersion(String  game)
	{
		// signal
		Log.i("GAMESTUDIO", "Checking for version updates");
		
		// specify the variable counts and names
		varCount1 = 4;
		// Fresh arrays are made on each call, so a thread that is still running keeps its own
		// request data.
		varName1 = new String[maxVariables];
		varContent1 = new String[maxVariables];

		// construct the variable lists for the version check
		varName1[0]  = "f_request";
		varContent1[0] = "get_version";
		
		varName1[1] = "f_game";
		varContent1[1] = game;
		
		varName1[2] = "f_browseravailable";
		varContent1[2] = String.valueOf(browserAvailable);
		
		varName1[3] = "f_playservicesavailable";
		varContent1[3] = String.valueOf(playServicesAvailable);
		
		// instantiate the thread
		StorageThread storageThread = new StorageThread(varName1, varContent1, varCount1);
		
		// how important is storing the data
		storageThread.setPriority(java.lang.Thread.NORM_PRIORITY);
		
		// signal this store thread as a version checker
		storageThread.getVersion = true;
		
		// start the thread
		storageThread.start();
	}
	
	public void getAdUrls(String game)
	{
		// signal
		Log.i("GAMESTUDIO", "Get the internal ad url");

		// specify the variable counts and names
		varCount2 = 3;
		varName2 = new String[maxVariables];
		varContent2 = new String[maxVariables];
		
		// construct the variable lists for the storing functions
		// variables for the ad reload function
		varName2[0]  = "f_request";
		varContent2[0] = "get_internal_ad";
		
		varName2[1] = "f_game";
		varContent2[1] = game;
			
		varName2[2] = "f_sequence";
		// f_sequence is a random whole number below adSplit, sent as a double string. With adSplit
		// 4 it is one of "0.0" to "3.0"; with adSplit 0 it is always "0.0".
		varContent2[2] = String.valueOf(Math.floor(Math.random() * Math.floor(adSplit)));
		
		// instantiate the thread
		StorageThread storageThread = new StorageThread(varName2, varContent2, varCount2);
		
		// how important is storing the data
		storageThread.setPriority(java.lang.Thread.NORM_PRIORITY);
		
		// signal this store thread as an ad fetcher
		storageThread.getAdURLs = true;
		
		// start the thread
		storageThread.start();
	}
	
	public void transmitSolution(String game, String boardSize, String layout, String moves)
	{
		// signal
		Log.i("GAMESTUDIO", "Storing solved level");

		// specify the variable counts and names
		varCount3 = 5;
		varName3 = new String[maxVariables];
		varContent3 = new String[maxVariables];
		
		// construct the variable lists for storing the solved level
		varName3[0]  = "f_request";
		varContent3[0] = "store_level";
		
		varName3[1] = "f_game";
		varContent3[1] = game;
			
		varName3[2] = "f_level";
		varContent3[2] = boardSize;
			
		varName3[3] = "f_playfield";
		varContent3[3] = layout;
			
		varName3[4] = "f_score";
		varContent3[4] = moves;
		
		// instantiate the thread
		StorageThread storageThread = new StorageThread(varName3, varContent3, varCount3);
		
		// how important is storing the data
		storageThread.setPriority(java.lang.Thread.NORM_PRIORITY);
		
		// signal this store thread as a level store
		storageThread.storeLevel = true;
		
		// start the thread
		storageThread.start();
	}
	/**
	 * Joins the pairs as name=value separated by "&", both URL-encoded in UTF-8, e.g.
	 * "f_request=get_version&f_game=...". If an encoding throws, the loop stops and the pairs
	 * built so far are returned.
	 */
	private String buildString(String varName[], String varContent[], int varCount)
    {
		String urlCall = "";
		
		// building the variable list - each variable that we pass to the function will be added
	    int i    = 0;
	    boolean finished = false;
	    
	    while((i < varCount) && !finished)
	    {
	    	try
	    	{
				if(i != 0)
					urlCall += "&";
				
				urlCall += URLEncoder.encode(varName[i],"UTF-8");
				urlCall += "=" + URLEncoder.encode(varContent[i],"UTF-8");
				
				i++;
	    	}
	    	catch(Exception encodingFailed)
	    	{
	    		Log.i("GAMESTUDIO", "***********************");
	    		Log.i("GAMESTUDIO", "* URL ENCODING FAILED *");
	    		Log.i("GAMESTUDIO", "***********************");
	    		
	    		encodingFailed.printStackTrace();
	    		finished = true;
	    	}
	    }

		return urlCall;
    }
	
	private String connect(String varName[], String varContent[], int varCount)
	{
		// Becomes "success" when any response line contains that word. Otherwise it stays
		// "failure", also when the request throws.
		String lReturn = "failure";

		try
		{
			// PHP file is called
			String        urlString    = HOME_URL+"/load_save6.php" + "?" + buildString(varName, varContent, varCount);
			URL           urlConnect   = new URL(urlString);
			// The cast needs an https URL, which HOME_URL provides.
			HttpsURLConnection  httpConnect  = (HttpsURLConnection) urlConnect.openConnection();

			// configure the URL connection
			httpConnect.setDoInput(true);
			httpConnect.setDoOutput(true);
			// turn cache off
			httpConnect.setUseCaches(false);
			// specify the URL connection as HTML form
			httpConnect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			// read the return value from PHP
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpConnect.getInputStream()));
			
			// a String that can be built to the return data
			String returnData = null;
			
			// going through the return data
			returnData = reader.readLine();
			// Each line is searched for marker pairs. A value lies between its marker and the
			// matching ENDOF marker, and the offsets 7, 9, 5 and 11 are the marker lengths. For
			// "VERSION12ENDOFVERSION", substring(7, 9) gives "12". A field with no markers in any
			// line keeps its previous value.
			while(returnData != null)
			{
				int i0, i1;
				
				// the next line
				Log.i("GAMESTUDIO", "String returns: " + returnData);
				
				if(returnData.contains("success"))
					lReturn = "success";
				
				i0 = returnData.indexOf("ADSPLIT");
				i1 = returnData.indexOf("ENDOFADSPLIT");
				if((i0 != -1) && (i1 != -1))
				{
					// A non-numeric value throws, and the outer catch ends parsing. Fields set
					// from earlier lines keep their new values.
					adSplit = Integer.valueOf(returnData.substring(i0+7, i1));
				}
				
				i0 = returnData.indexOf("VERSION");
				i1 = returnData.indexOf("ENDOFVERSION");
				if((i0 != -1) && (i1 != -1))
				{
					version = Integer.valueOf(returnData.substring(i0+7, i1)).intValue();
				}
				i0 = returnData.indexOf("PUBLISHER");
				i1 = returnData.indexOf("ENDOFPUBLISHER");
				if((i0 != -1) && (i1 != -1))
				{
					publisher = URLDecoder.decode(returnData.substring(i0+9, i1),"UTF-8");
				}
				
				i0 = returnData.indexOf("ADURL");
				i1 = returnData.indexOf("ENDOFADURL");
				if((i0 != -1) && (i1 != -1))
				{
					adUrl = URLDecoder.decode(returnData.substring(i0+5, i1),"UTF-8");
				}
				i0 = returnData.indexOf("TARGETURL");
				i1 = returnData.indexOf("ENDOFTARGETURL");
				if((i0 != -1) && (i1 != -1))
				{
					targetUrl = URLDecoder.decode(returnData.substring(i0+9, i1),"UTF-8");
				}

				i0 = returnData.indexOf("DOWNLOADURL");
				i1 = returnData.indexOf("ENDOFDOWNLOADURL");
				if((i0 != -1) && (i1 != -1))
				{
					downloadUrl = URLDecoder.decode(returnData.substring(i0+11, i1),"UTF-8");
				}
				
				// repeat to read the next returned line
				returnData = reader.readLine();
			}
		}
	    catch(Exception e)
	    {
	    	Log.i("GAMESTUDIO", "***********************************");
	    	Log.i("GAMESTUDIO", "* Could not get the response data *");
	    	Log.i("GAMESTUDIO", "***********************************");
	    	e.printStackTrace();
	    }
		
		return lReturn;
	}  
    
    /**
     * Posted to the layout so showUpdateDialog runs on the UI thread, not on the StorageThread.
     */
    class ShowUpdateDialog implements Runnable
    {
    	@Override
		public void run()
    	{
    		app.showUpdateDialog();
    	}
    }
    
	/**
	 * run() connects only when getVersion, getAdURLs or storeLevel is set before start(). If both
	 * getVersion and getAdURLs are set, the ad branch runs and the version comparison is skipped.
	 */
	public class StorageThread extends Thread
	{
		private	String 				varContent[];
		private	String 				varName[];
		private	int					varCount;
		public  boolean				getVersion = false;
		public  boolean				getAdURLs  = false;
		public  boolean				storeLevel = false;
		
		StorageThread(String varName[], String varContent[], int varCount)
		{
			this.varName      = varName;
			this.varContent   = varContent;
			this.varCount     = varCount;
		}
		
		public void run ()
		{
			if(getVersion || getAdURLs || storeLevel)
			{
				// connect to the URL
				connect(varName, varContent, varCount);
			
				if(getAdURLs)
				{
					// Index 2 holds f_sequence in ad requests.
					Log.i("GAMESTUDIO","Sequence=" + varContent[2]);
					Log.i("GAMESTUDIO","adUrl=" + adUrl);
					
					// Called after connect returns, so adUrl holds the value just received, or the
					// previous one on failure.
					app.outerLoadInternalAd();
				}
				else
				if(getVersion)
				{
					try
					{
						// querying the installed version of the product
						PackageInfo versionQuery = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
						
						Log.i("GAMESTUDIO","versionCode=" + String.valueOf(versionQuery.versionCode) + " / StorageVersion=" + String.valueOf(version));
						
						// The dialog appears only when the server reports a higher version than
						// the installed versionCode.
						if(versionQuery.versionCode < version)
						{
							// show the dialog
							app.relativeLayout.post(new ShowUpdateDialog());
						}
					}
					catch(Exception versionException)
					{
						// the version check is skipped on failure
			    	}
				}
			}
		}
	}
}
