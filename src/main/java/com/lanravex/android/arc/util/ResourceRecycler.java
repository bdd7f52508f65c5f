/*
 * Frees image memory and detaches views before screens or lists are discarded. recycleView walks a
 * view tree depth first, clearing backgrounds, emptying groups and dropping image drawables.
 * recycleDrawable recycles the bitmap behind a BitmapDrawable, and recycleTransferItems applies it
 * to app icons. A recycled bitmap can't be drawn again, so nothing may still display one
 * afterward.
 */
package com.lanravex.android.arc.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lanravex.android.arc.locker.transfer.AppItem;

import java.util.List;

public class ResourceRecycler {


	public static void recycleBitmap(Bitmap bmp) {
		if(bmp != null) {
			bmp.recycle();
		}
	}


	public static void recycleDrawable(Drawable drawable) {
		if(drawable != null) {
			// Clearing the callback drops the drawable's reference back to its view.
			drawable.setCallback(null);
			if(drawable instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable)drawable;
				Bitmap bmp = bd.getBitmap();
				bmp.recycle();
			}
		}
	}
	
	public static void recycleView(View view) {
		if(view == null)
			return;

		view.setBackgroundDrawable(null);

		boolean isGroup = false;
		if(view instanceof ViewGroup) {
			isGroup = true;		
			ViewGroup vg = (ViewGroup)view;
			for(int i = 0, count = vg.getChildCount(); i < count; i++) {
				View v = vg.getChildAt(i);
				// Children are recycled before the parent is emptied; after removeAllViews the
				// group no longer reaches them.
				recycleView(v);
			}
		}
		
		// AdapterView throws on removeAllViews, so adapter-backed lists are skipped and keep their
		// children.
		if(isGroup && !(view instanceof AdapterView)) {
			try {
				((ViewGroup)view).removeAllViews();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		if(view instanceof ImageView) {
			ImageView imgView = (ImageView)view;
			if(imgView != null) {
				imgView.setImageDrawable(null);
			}
		}
	}
	
	/**
	 * 시스템 앱이 아닌 항목의 아이콘을 recycle 한다.
	 */
	public static void recycleTransferItems(List<AppItem> items) {
		if (items != null) {
			// Locks on the list itself, so code synchronizing on the same list can't change it
			// during the loop. Icons of system apps are left untouched.
			synchronized (items) {
				for (int i = 0; i < items.size(); i++) {
					AppItem item = items.get(i);
					
					if(!item.isSystemApp()) { 
						recycleDrawable(item.getIcon());
					}
				}
				
			}
		}
	}
}
