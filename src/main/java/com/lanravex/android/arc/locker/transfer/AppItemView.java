/*
 * Builds one row of an app list. The constructor inflates a caller-chosen layout into this
 * LinearLayout and finds the name, icon, checkbox and reference container by id, so that layout
 * must define all four ids. The setters then fill the row. showReferences appends one indented
 * icon-and-label line per given activity, using the PackageManager taken from the context.
 * clearViews empties that container so showReferences can build it again.
 */
package com.lanravex.android.arc.locker.transfer;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravex.android.arc.R;
import com.lanravex.android.arc.util.DensityUtil;

import java.util.List;

public class AppItemView extends LinearLayout {
    TextView nameView;
    ImageView iconView;
    CheckBox checkBox;
    LinearLayout referenceLayout;

    PackageManager packageManager;

    AppItem entry;

    Context context;

    public AppItemView(Context context, int entryLayout, AppItem entry) {
        super(context);

        this.context = context;
        this.entry = entry;

        packageManager = context.getPackageManager();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated root as a child of this view, which is why the
        // findViewById calls below can resolve the layout's ids.
        inflater.inflate(entryLayout, this, true);

        nameView = (TextView) findViewById(R.id.applicationName);
        iconView = (ImageView) findViewById(R.id.applicationImage);
        checkBox = (CheckBox) findViewById(R.id.applicationCheck);
        referenceLayout = (LinearLayout) findViewById(R.id.applicationReferenceLayout);
    }

    public void clearViews() {
        referenceLayout.removeAllViews();
    }

    public void showReferences(int textColor, List<ActivityInfo> activities, int imageWidth, int imageHeight) {
        if(activities == null || activities.size() == 0) return;

        if(referenceLayout.getChildCount() > 0) return;

        for(int i = 0 ; i < activities.size() ; i++) {
            final ActivityInfo info = activities.get(i);
            LinearLayout layout = new LinearLayout(context);

            LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = DensityUtil.dpToPx(context, 30);
            layout.setLayoutParams(layoutParams);
            layout.setOrientation(HORIZONTAL);

            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new LayoutParams(imageWidth, imageHeight));
			// Icon and label are loaded from this activity's own info through the PackageManager,
			// so each line can differ from the row's app-level name and icon.
			imageView.setImageDrawable(info.loadIcon(packageManager));

            TextView textView = new TextView(context);
            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;

            textView.setLayoutParams(params);
			textView.setText(info.loadLabel(packageManager));
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            textView.setTextSize(10f);
            textView.setTextColor(textColor);

            layout.addView(imageView);
            layout.addView(textView);

            referenceLayout.addView(layout);
        }
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public void setImage(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    public void setNameText( String text ) {
        nameView.setText(text);
    }

    public void setTextColor( int color ) {
        nameView.setTextColor(color);
    }
}
