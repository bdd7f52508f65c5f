/*
 * Shows the app's settings screen: it applies the secure-screen flag, makes sure the lazy args are
 * loaded, brands the action bar with a stored app name and launcher icon bytes, then places a
 * SettingsFragment in the content area. The fragment is kept in a field so onDestroy can call its
 * unregisterListener.
 */
package com.lanravex.android.arc;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import com.lanravex.android.arc.util.PrefsHelper;

public class SettingsActivity extends FragmentActivity {
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(SettingsActivity.class);
    
    RemoteControlApplication application;
    SettingsFragment settingsFragment;
    
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (RemoteControlApplication) this.getApplicationContext();
        
        logger.debug("# onCreate");

        if (application.getConfig().isSecureScreen()) getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Lazy args must be loaded before the icon check below reads them.
        if(application.getLazyArgs() == null) application.loadLazyArgsFromPackage(this);
        
        SharedPreferences prefs = PrefsHelper.getDefaultPrefs(this);
		// A stored "extAppName" replaces the action bar title; when it is absent the default title
		// stays.
		String deviceName = prefs.getString("extAppName", null);
		if(deviceName != null) {
            getActionBar().setTitle(deviceName);
		}
        
        // 장치 아이콘 설정
        if(application.getLazyArgs() != null && application.getLazyArgs().getExtIconLauncher() != null) {
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // The icon bytes are decoded from the full array each time the screen is created,
                // and only on API 14 and up.
                getActionBar().setIcon(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(application.getLazyArgs().getExtIconLauncher(), 0, application.getLazyArgs().getExtIconLauncher().length)));
        	}
        }
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setSubtitle(R.string.menu_settings);
        
        // getFragmentManager is the framework manager, not the support one, so SettingsFragment
        // must be a framework fragment for this replace to compile.
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment = new SettingsFragment()).commit();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Called after super.onDestroy, and only if the fragment was created.
        if(settingsFragment != null) settingsFragment.unregisterListener();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Home is the only item handled here; everything else returns false.
            case android.R.id.home:
                this.finish();
                result = true;
                break;
        }
        return result;
    }
}
