/*
 * Broadcast receiver that, for every broadcast it receives, checks for a logged-in user and, if
 * Wi-Fi is switched off, sends the app's WIFI broadcast restricted to receivers holding the app's
 * BROADCAST permission. Two static helpers report connectivity: one reports only whether the Wi-Fi
 * radio is enabled, and the other reports whether a mobile or Wi-Fi network is actually connected.
 */
package com.melvolor.autobud.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.melvolor.autobud.Manifest;

public class WifiListener extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		getWifiDialog(context);
	}
	
	/**
	 * Nothing is sent when UserHelper returns no user, or when Wi-Fi is already enabled.
	 */
	private static void getWifiDialog(Context context) {
		if(UserHelper.getUser(context) != null) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if(wifiManager.isWifiEnabled() == false) {
				Intent intent = new Intent("com.sentilant.autobud.WIFI");
				context.sendBroadcast(intent, Manifest.permission.BROADCAST);
			}
		}
	}
	
	/**
	 * True whenever Wi-Fi is enabled, even if no network is joined; for a real connection use
	 * isNetworkOnline.
	 */
	public static boolean isNetworkConnected(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return (wifiManager.isWifiEnabled());
	}
	
	/**
	 * Mobile is checked first and Wi-Fi only if mobile is not CONNECTED. A null
	 * ConnectivityManager gives false, and any exception is printed and also gives false.
	 */
	public static boolean isNetworkOnline(Context context) {
	    boolean status=false;
	    try{
	        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        if (cm != null) {
	            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	            if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
	                status= true;
	            } else {
	                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	                if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
	                    status= true;
	                }
	            }
	        }
	    } catch(Exception e){
	        e.printStackTrace();
	        return false;
	    }
	    return status;
	}
}
