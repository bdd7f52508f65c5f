/*
 * Reads the Wi-Fi MAC address on a background AsyncTask. It turns Wi-Fi on if needed and polls
 * once a second until connection info appears, the timeout passes or polling is stopped. If Wi-Fi
 * was off at the start, it is turned off again after success or timeout. The outcome reaches the
 * callback's onMacAddress or onFailure on the main thread.
 */
package com.lanravex.android.arc.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import org.apache.log4j.Logger;

public class WifiMacFetcher {
  private static final Logger logger = Logger.getLogger(WifiMacFetcher.class);
  public interface MacCallback {
    void onMacAddress(String macAddress);
    void onFailure();
  }
  
  /**
   * Default timeout in milliseconds, that is, 30 seconds of polling.
   */
  private static final int WIFI_MAC_TIMEOUT = 30000;
  Context context;
  MacCallback callback;
  String macAddress;
  /**
   * keepPolling is set false whenever the loop ends, so a second fetchMacAddress on the same
   * instance fails at once unless setKeepPolling(true) is called first.
   */
  boolean wifiWasEnabled, keepPolling = true;
  int timeoutMillis;
  
  public WifiMacFetcher(Context context, MacCallback callback) {
    this(context, callback, WIFI_MAC_TIMEOUT);
  }
  
  public WifiMacFetcher(Context context, MacCallback callback, int timeoutMillis) {
    this.context = context;
    this.callback = callback;
    this.timeoutMillis = timeoutMillis;
  }
  
  /**
   * Setting false makes the loop exit before its next pass and report failure, and Wi-Fi is left
   * in whatever state it has reached.
   */
  public void setKeepPolling(boolean keepPolling) {
    this.keepPolling = keepPolling;
  }
  
  public void fetchMacAddress() {
    
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        
        logger.debug("wifiManager >> " + wifiManager);
        
        int timeSpent = 0;
        
        if(wifiManager == null) {
          return false;
        } else {
          
          wifiWasEnabled = wifiManager.isWifiEnabled();
          
          try {
            while(keepPolling) {
              // timeSpent grows by 1000 on each pass, so with the default 30000 the loop gives up
              // once timeSpent reaches 31000, after 31 sleeps.
              if(timeoutMillis < timeSpent) {
                if(!wifiWasEnabled) wifiManager.setWifiEnabled(false);
                return false;
              }
              
              // Enabling takes effect later, so this pass only requests it and a later pass checks
              // again.
              if(!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
              } else {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                logger.debug("wifi connect info >> " + wifiInfo);
                // Any non-null connection info is accepted, and its MAC becomes the result.
                if(wifiInfo != null) {
                  macAddress = wifiInfo.getMacAddress();
                  // Turns Wi-Fi back off only if it was off when the fetch began.
                  if(!wifiWasEnabled) wifiManager.setWifiEnabled(false);
                  return true;
                }
              }
              logger.debug("[wifi catcher] wait...");
              
              Thread.sleep(1000);
              timeSpent += 1000; 
            }
          } catch (Exception e) {
            // An interrupted sleep or any Wi-Fi error ends polling and reports failure without
            // turning Wi-Fi back off.
            logger.debug("", e);
          } finally {
            keepPolling = false;
          }
          return false;
        }
      }
      
      @Override
      protected void onPostExecute(Boolean result) {
        // Runs on the main thread after doInBackground, which returns only true or false.
        if(result)
          callback.onMacAddress(macAddress);
        else
          callback.onFailure();
      }
    }.execute();

    
  }
}
