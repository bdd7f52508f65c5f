/*
 * Handles device-registration intents on the IntentService worker thread. Either of two
 * service-available actions builds a DeviceNoticeFetcher and runs it with the intent's "args"
 * bundle, and the wakeful-broadcast wake lock is then released for every intent.
 */
package com.lanravex.android.arc.service.regdevice;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * 디바이스 등록 관련 인텐트를 처리한다.
 *
 */
public class RegDeviceIntentService extends IntentService {

	private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(RegDeviceIntentService.class);
	
	public RegDeviceIntentService() {
		// The simple class name becomes the name of the IntentService worker thread.
		super(RegDeviceIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

        RegDeviceTask task	= null;
        
        String action	= intent.getAction();
        if(action.equals("com.lanravex.android.arc.service.regdevic.ACTION_SERVICE_AVAILABLE")
        		|| action.equals("com.lanravex.android.arc.service.regdevic.ACTION_PRIVATE_SERVICE_AVAILABLE")) {
        	task	= new DeviceNoticeFetcher(this);
        }

		// Any other action leaves task null, so nothing runs, but the wake lock below is still
		// released.
		if(task != null) {
			
			LOG.debug("onHandleIntent >>>>>>>>>>>>>> task:" + task);
	
			// When "args" is absent, an empty Bundle is passed, so execute never gets null from
			// here.
			Bundle args = intent.hasExtra("args") ? intent.getBundleExtra("args") : new Bundle();
			task.execute(args);
			
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		android.support.v4.content.WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}
	
}
