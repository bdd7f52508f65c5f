/*
 * Holds what one row of the transfer list shows and what gets saved for it. AppListAdapter reads
 * the label, icon, checked state and activities to draw the row. ApplicationListActivity flips the
 * checked flag on each tap and reads the package, version and locker-default data when it writes
 * the transfer file. The class only stores values, with no checks or derived state.
 */
package com.lanravex.android.arc.locker.transfer;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;

import java.util.List;

public class AppItem 
{
	private String label;
	private String packageName;
	private String activityName;
	/**
	 * Only items with this flag set are written by saveAppList, and the activity keeps its
	 * selectedCount in step with it on every tap.
	 */
	private boolean checked;
	private boolean systemApp;
	private int versionCode;
	/**
	 * For items that are not locker defaults, saveAppList casts this to BitmapDrawable to encode
	 * it as PNG, so it must be a BitmapDrawable for those items.
	 */
	private Drawable icon;
	private String iconPath; 
	private String versionName;
	/**
	 * When true, saveAppList writes the server default's seq and label, looked up in defaultInfos
	 * by packageName, instead of icon and version data.
	 */
	private boolean lockerDefault;
	private List<ActivityInfo> activities;
	private int index;
	
	public String getLabel() 
	{ 
		return label; 
	}
	
	public void setIndex(int index)
    {
        this.index = index;
    }
	
	public void setIcon(Drawable icon)
    {
        this.icon = icon;
    }
	
	public void setLabel(String label) 
	{
		this.label = label;
	}

	public void setActivities(List<ActivityInfo> activities)
	{
	    this.activities = activities;
	}
	
	public void setChecked(boolean checked) 
	{ 
		this.checked = checked; 
	}

	public Drawable getIcon() 
	{ 
		return icon; 
	}

	public void setVersionCode(int versionCode) 
	{ 
		this.versionCode = versionCode;
	}
    
	public void setIconPath(String iconPath) 
	{ 
		this.iconPath = iconPath;
	}
    
	public void setSystemApp(boolean systemApp) 
	{ 
		this.systemApp = systemApp; 
	}
	
	public void setPackageName(String packageName) 
	{ 
		this.packageName = packageName;
	}
	
	public void setLockerDefault(boolean isLockerDefault) 
	{ 
		this.lockerDefault = isLockerDefault; 
	}
    
	public boolean isChecked() { 
		return checked; 
	}
	
	public String getPackageName() { 
        return packageName; 
    }
	
	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

    public List<ActivityInfo> getActivities()
    {
        return activities;
    }

    public void setVersionName(String versionName) { 
        this.versionName = versionName; 
    }
    
    public boolean isSystemApp() { 
        return systemApp; 
    }
    
    public int getVersionCode() { 
        return versionCode; 
    }
    
    public String getVersionName() { 
        return versionName; 
    }
    
    public boolean isLockerDefault() { 
        return lockerDefault; 
    }
}
