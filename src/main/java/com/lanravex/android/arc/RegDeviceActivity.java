/*
 * Hosts device registration: it places a RegDeviceFragment tagged "fragment" in the content area
 * and sends results back to it. Three paths lead to that fragment's submit("regist"): a local
 * broadcast reporting a successful VD step tagged "RegDevice", a result for request 1 whose data
 * holds result true, and a return from request 2 once battery optimizations are ignored.
 * setDeviceId stores the id and refreshes the options menu, so the notice button shows only once
 * an id is known. The result receiver is registered with LocalBroadcastManager in onCreate and
 * removed in onDestroy.
 */
package com.lanravex.android.arc;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.lanravex.android.arc.core.global.ControlBean;
import com.lanravex.android.arc.util.PermissionChecker;
import com.lanravex.android.arc.util.PrefsHelper;
import com.lanravex.android.arc.util.UiMessages;

public class RegDeviceActivity extends FragmentActivity {
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(RegDeviceActivity.class);
    RemoteControlApplication application;
    
    BroadcastReceiver vdResultReceiver;
    
    /**
     * Stays null until setDeviceId is called; onPrepareOptionsMenu uses null to hide the notice
     * button.
     */
    String deviceId;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        application = (RemoteControlApplication) this.getApplicationContext();
        
        if (application.getConfig().isSecureScreen()) getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.reg_device_main);
        
        // Lazy args are loaded from the package only when the application has none yet, so
        // reopening the screen does not reload them.
        if(application.getLazyArgs() == null) {
            application.loadLazyArgsFromPackage(this);
        }
        
        vdResultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(action.equals("com.lanravex.android.arc.ACTION_LOCAL_VD_RESULT")) {
					Bundle data = intent.getExtras();
					boolean success = data.getBoolean("success");
					ControlBean param = data.getParcelable("bean");
					
					// Results carrying any other tag belong to other requests and are ignored
					// here.
					if(!param.getTag().equals("RegDevice")) {
						logger.warn("not matche request tag >> " + param.getTag());
						return;
					}
					
					logger.debug("vd result >> "+success + " param >> " + param);
					if(success) {
					    // The success flag is written to the default prefs under
					    // "registVdInfomation" before registration is resubmitted.
					    PrefsHelper.putDefaultPref(RegDeviceActivity.this, "registVdInfomation", true);
			
					    Fragment f = getSupportFragmentManager().findFragmentByTag("fragment");
			            // The fragment is looked up again on each result; if the fragment tagged
			            // "fragment" is not a RegDeviceFragment, the result is dropped.
			            if(f instanceof RegDeviceFragment) {
			            	((RegDeviceFragment)f).submit("regist");
			            }
					} else {
						UiMessages.showDialog(RegDeviceActivity.this, RegDeviceActivity.this.getString(R.string.failed_vd_permisison));
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanravex.android.arc.ACTION_LOCAL_VD_RESULT");
		// Registering with LocalBroadcastManager means only broadcasts sent inside this app's
		// process reach the receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(vdResultReceiver, filter);
        
        /**
         * 장치등록 페이지
         */
        RegDeviceFragment f = new RegDeviceFragment();
        // The entry is pushed with back stack name "regDevice", but onBackPressed never pops it
        // and finishes the activity instead.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f, "fragment").addToBackStack("regDevice").commit();
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        // Invalidating the menu makes onPrepareOptionsMenu run again, which shows the notice
        // button now that an id may be set.
        this.invalidateOptionsMenu();
    }
    
    /**
     * 공지사항 화면 열기
     */
    void openBoardNotice() {
        Intent intent = new Intent(this, BoardNoticeActivity.class);
        // The list URL is the configured server URL plus the board path with deviceId appended as
        // given.
        intent.putExtra("url", application.getConfig().getServerUrl(this)+"/board/device/noticeList.do?deviceId="+deviceId);
        startActivity(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug("onActivityResult requestCode:"+requestCode + " resultCode:"+resultCode);
        
        // Request 1 only acts on RESULT_OK; a false "result" shows the returned "message" text in
        // a dialog instead of submitting.
        if(requestCode == 1) {
            if(resultCode == RESULT_OK) {
                if(data.getBooleanExtra("result", false)) {
                    Fragment f = getSupportFragmentManager().findFragmentByTag("fragment");
                    if(f instanceof RegDeviceFragment) {
                    	((RegDeviceFragment)f).submit("regist");
                    }
                } else {
                    UiMessages.showDialog(this, data.getStringExtra("message"));
                }
            }
        } else if(requestCode == 2) {
        	// Request 2 rechecks the battery optimization exemption on return; if it is still
        	// missing, a non-cancelable notice is shown and registration is not submitted.
        	if(!PermissionChecker.isIgnoringBatteryOptimizations(this, this.getPackageName())) {
        		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
	    		.setCancelable(false)
	    		.setTitle(R.string.permission_info_req_title)
	    		.setMessage(R.string.permission_ignoring_battery_optimizations)
	    		.setPositiveButton(android.R.string.ok, null);
	    		AlertDialog infoDialog = alertBuilder.create();
	    		if(!isFinishing()) infoDialog.show();
        	} else {
        		Fragment f = getSupportFragmentManager().findFragmentByTag("fragment");
                if(f instanceof RegDeviceFragment) {
                	((RegDeviceFragment)f).submit("regist");
                }
        	}
        }
    }
    
    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("fragment");
        logger.debug("currentFragment:"+f);
        
        // super.onBackPressed is never called, so back from the registration page finishes the
        // activity rather than popping the "regDevice" entry; any other fragment type makes back
        // do nothing.
        if(f instanceof RegDeviceFragment) {
            this.finish();
        } else if(f instanceof RegDeviceGroupFragment) {
            // pop the group selection page, inclusive of its back stack entry
            getSupportFragmentManager().popBackStack("regDeviceGroup", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
    
    @Override
    public void onDestroy() {
    	if(vdResultReceiver != null) {
        	// Unregistering here keeps the local broadcast manager from holding this activity
        	// after it is destroyed.
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(vdResultReceiver);
        }
    	super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regdevice_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem menuItem = menu.findItem(R.id.boardNoticeBtn);
    	// The notice button is visible only while a device id is set.
    	if(deviceId != null) {
    		menuItem.setVisible(true);
    	} else {
    		menuItem.setVisible(false);
    	}
    	
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Only home reports the item as handled.
            case android.R.id.home:
                this.finish();
                result = true;
                break;
            case R.id.boardNoticeBtn:
            	openBoardNotice();
            	break;
        }
        return result;
    }
}
