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
	
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public RegDeviceIntentService() {
		super(RegDeviceIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

        RegDeviceTask handle	= null;
        
        String action	= intent.getAction();
        // Only these two actions create a task; any other action just releases the wake lock.
        if(action.equals("com.lanravex.android.arc.service.regdevic.ACTION_SERVICE_AVAILABLE")
        		|| action.equals("com.lanravex.android.arc.service.regdevic.ACTION_PRIVATE_SERVICE_AVAILABLE")) {
        	handle	= new DeviceNoticeFetcher(this);
        }

		if(handle != null) {
			
			LOG.debug("onHandleIntent >>>>>>>>>>>>>> handle:" + handle);
	
			// A missing "args" extra is replaced by an empty Bundle.
			Bundle args = intent.hasExtra("args") ? intent.getBundleExtra("args") : new Bundle();
			handle.execute(args);
			
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		android.support.v4.content.WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}
	
}
