/*
 * Builds the end-of-session dialog from a custom image-and-text layout: the end picture, plus the
 * closed message parsed as HTML so its markup is rendered. The OK button has no listener, so
 * tapping it only closes the dialog.
 */
package com.lanravex.android.arc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** Tells the user, once, in the chat that the remote session has ended. */
public class EndRemoteDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_basic_image_text, null);
        ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.image_remote_control_end);
        ((TextView) view.findViewById(R.id.textView)).setText(Html.fromHtml(getString(R.string.remote_control_closed_msg)));
        // The ContextThemeWrapper applies AppTheme to the dialog whatever theme the hosting
        // activity uses.
        return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AppTheme))
                .setTitle(R.string.remote_control_closed_short_msg)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
