/*
 * Binds AppItem objects to AppItemView rows. A row is created only when no view is offered for
 * reuse, and every call rebinds the label, icon, checked colour and the item's activity
 * references. Each created row's icon view is tracked weakly, so clear() can hand those views to
 * ResourceRecycler when the list is emptied.
 */
package com.lanravex.android.arc.locker.transfer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lanravex.android.arc.R;
import com.lanravex.android.arc.util.DensityUtil;
import com.lanravex.android.arc.util.ResourceRecycler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends ArrayAdapter<AppItem> 
{
	int layoutRes;
	Context context;
	int thumbWidth = 42;
    int thumbHeight = 42;
    /**
     * These are weak references, so this list does not keep discarded rows alive. An entry may
     * already be empty when clear() walks it.
     */
    List<WeakReference<View>> recycledViews;
	
	@SuppressWarnings("unchecked")
	public AppListAdapter(Context context, int layoutRes,
			ArrayList<AppItem> objects) {
		super(context, layoutRes, objects);
		this.context = context;
		this.layoutRes = layoutRes;
		this.recycledViews = new ArrayList<WeakReference<View>>();
		// Replaces the 42 defaults with the pixel size of 30 dp for this context. These are the
		// sizes given to showReferences for each row.
		thumbWidth = DensityUtil.dpToPx(context, 30);
	    thumbHeight = DensityUtil.dpToPx(context, 30);
	}
	
	@Override
	public void clear()
	{
		super.clear();
		
		for(WeakReference<View> iconView : recycledViews)
		{
			ResourceRecycler.recycleView(iconView.get());
		}

		recycledViews.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		AppItemView view;
		
		if(convertView == null) 
		{
			view = new AppItemView(context, layoutRes, getItem(position));
			recycledViews.add(new WeakReference<View>(view.iconView));
		}
		else 
		{
			// A reused view is cast without a check, so every view this ListView offers back must
			// be an AppItemView made here.
			view = (AppItemView)convertView;
		}
		
		AppItem item = getItem(position);
		view.setNameText(item.getLabel());
		view.setImage(item.getIcon());
		// Checked rows use the selected colour and the others use black. The same colour goes to
		// both the references and the name text.
		int textColor = item.isChecked() ? context.getResources().getColor(R.color.default_list_item_selected_color) :  
			context.getResources().getColor(android.R.color.black);
		// Runs on every bind, including reused rows, before this item's activities are shown.
		view.clearViews();
		view.showReferences(textColor, item.getActivities(), thumbWidth, thumbHeight);
		view.setChecked(item.isChecked());
		view.setTextColor(textColor);
		return view;
	}
	
}
