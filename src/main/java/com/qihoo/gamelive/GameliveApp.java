/*
 * Process-wide singleton holding the application context, a list of open activities, and helpers
 * for preferences, a hashed device id and network state. setContext must be called before
 * getAppPreferences, getAppMid or isNetworkOnline, since they all use the stored context.
 * Activities register with pushActivity and popActivity, so that finishAllActivity can close them
 * all at once.
 */
package com.qihoo.gamelive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class GameliveApp {
	private static GameliveApp mApp;
	private Context mContext = null;
	private ArrayList<Activity> mActivityArray = new ArrayList<Activity>();
	private static final String GAMELIVE_APP_PREF = "_game_live_";
	
	static public GameliveApp getInstance() {
		if (mApp == null) {
			mApp = new GameliveApp();
		}
		return mApp;
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	public void pushActivity(Activity activity) {
		mActivityArray.add(activity);
	}
	
	public void popActivity(Activity activity) {
		mActivityArray.remove(activity);
	}
	
	/**
	 * Finishes every tracked activity in insertion order, then empties the list.
	 */
	public void finishAllActivity() {
		for (int i = 0; i < mActivityArray.size(); i++) {
			mActivityArray.get(i).finish();
		}
		mActivityArray.clear();
	}

	public SharedPreferences getAppPreferences() {
		return mContext.getSharedPreferences(GAMELIVE_APP_PREF, Context.MODE_PRIVATE);
	}
	
	// device id: MD5 of IMEI plus the first hardware address, cached in preferences
	public String getAppMid() {
		SharedPreferences midPref = getAppPreferences();
		// An empty stored value means the id has not been computed yet. The result is stored under
		// "_mid_", so it is computed once per install.
		String strMid = midPref.getString("_mid_", "");
		if (strMid.length() <= 0) {
			try {
			    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			    String IMEI = "";
			    try {
			    	IMEI = tm.getDeviceId();
			    } catch (SecurityException e) {
			    	// No right to read it: the hardware address or the fallback text stands alone.
			    }
			    
				String strMac = "";
				Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
				// Only the first interface that reports a hardware address contributes, each byte
				// written as two uppercase hex digits.
				for (NetworkInterface netif : Collections.list(nics)) {
				    byte[] buf = netif.getHardwareAddress();
				    if (buf == null) {
				    	continue;
				    }
				    for (int i=0; i<buf.length; i++) {
						strMac += String.format("%02X", buf[i]);
					}
				    break;
				}
				String strSrc = IMEI+strMac;
				// If neither identifier is available, a fixed text is hashed, so such devices
				// share one id.
				if (strSrc.length() == 0) {
					strSrc = "Mid2Failed";
				}
		        MessageDigest md = MessageDigest.getInstance("MD5");
		        byte[] thedigest = md.digest(strSrc.getBytes());
		        
		        // MD5 gives 16 bytes, so the id is 32 uppercase hex characters.
		        strMid = "";
		        for (int i=0; i<thedigest.length; i++) {
					strMid += String.format("%02X", thedigest[i]);
				}
		        if (strMid.length() > 0) {
		        	midPref.edit().putString("_mid_", strMid).commit();
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return strMid;
	}
	
	/**
	 * Reports true if the mobile network is connected, else checks Wi-Fi; any exception gives
	 * false.
	 */
	public boolean isNetworkOnline() {
    	boolean status=false;  
        try
        {     
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);    
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) { 
            	status = true;
			} else { 
				networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) { 
		        	status = true;
				}
			}
		} catch (Exception e) { 
            e.printStackTrace();
		}
		return status;
	}
}
