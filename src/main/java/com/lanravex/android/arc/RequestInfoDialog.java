/*
 * Builds the dialog that collects a requester's name and phone number before a connection is made,
 * along with agreement text passed in the "agreementString" argument. When the app config supplies
 * a request-info layout, that layout is inflated into a bare, title-less Dialog with its own
 * buttons. Otherwise an AlertDialog is built from pre_connect, with the phone field filled from
 * the device's line number. Both forms report to the hosting activity, which must implement
 * RequestInfoListener, and then dismiss the fragment.
 */
package com.lanravex.android.arc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravex.android.arc.R.id;
import com.lanravex.android.arc.R.layout;
import com.lanravex.android.arc.R.string;

public class RequestInfoDialog extends DialogFragment {

    /**
     * Implemented by the host activity, which receives the trimmed name and phone on confirm or a
     * notice on cancel; the fragment casts getActivity() to it at click time.
     */
    public interface RequestInfoListener {
        void submitRequestInfo(final String requestName, final String requestPhone);
        void onRequestInfoCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog;
        // 동의 문구 출력을 위한 작업
        RemoteControlApplication application = (RemoteControlApplication) getActivity().getApplicationContext();
        // The custom form is used only when both the request info and its layout are non-null; if
        // either is missing, the standard AlertDialog is built instead.
        if (application.getConfig().getRequestInfo() != null && application.getConfig().getRequestInfo().layout != null) {
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // The custom layout must contain views with the requestNameInput, requestPhoneInput,
            // agreementText, positiveBtn and cancelBtn ids, since each is used without a null
            // check.
            View view = LayoutInflater.from(getActivity()).inflate(application.getConfig().getRequestInfo().layout.layoutId, null);
            final EditText nameInput = (EditText) view.findViewById(id.requestNameInput);
            final EditText phoneInput = (EditText) view.findViewById(id.requestPhoneInput);
            final TextView agreementText = (TextView)view.findViewById(id.agreementText);
            final Button positiveButton = (Button)view.findViewById(id.positiveBtn);
            Button cancelButton = (Button)view.findViewById(id.cancelBtn);

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Whitespace is trimmed from both fields, so an entry of only spaces is
                    // submitted as an empty string; no other check is made here.
                    final String requestName = nameInput.getText().toString().trim();
                    final String requestPhone = phoneInput.getText().toString().trim();
                    ((RequestInfoListener)getActivity()).submitRequestInfo(requestName, requestPhone);
                    RequestInfoDialog.this.dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ((RequestInfoListener)getActivity()).onRequestInfoCancelled();
                    RequestInfoDialog.this.dismiss();
                }
            });

            // Arguments must be set before the dialog is created, because getArguments() is used
            // directly here and in the fallback branch.
            agreementText.setText(getArguments().getString("agreementString"));

            dialog.setContentView(view);
        } else {
            View view = LayoutInflater.from(getActivity()).inflate(layout.pre_connect, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(string.remote_control_connect);

            boolean isRequiredRequestInfo = getArguments().getBoolean("isRequiredRequestInfo");

            final EditText nameInput = (EditText) view.findViewById(id.requestNameInput);
            final EditText phoneInput = (EditText) view.findViewById(id.requestPhoneInput);
            final TextView agreementText = (TextView)view.findViewById(id.agreementText);

            String agreementString = getArguments().getString("agreementString");
            agreementText.setText(agreementString);

            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number can return null or an empty string, which leaves the phone field
            // empty.
            String lineNumber = tm.getLine1Number();

            phoneInput.setText(lineNumber);
            // The field is locked only when the device reported a number, so a reported number
            // cannot be replaced by hand.
            if (lineNumber != null && !lineNumber.isEmpty()) {
                phoneInput.setEnabled(false);
            }

            builder.setView(view);
            builder.setPositiveButton(string.use_service_agreement_connect_btn,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String requestName = nameInput.getText().toString().trim();
                            String requestPhone = phoneInput.getText().toString().trim();
                            ((RequestInfoListener)getActivity()).submitRequestInfo(requestName, requestPhone);
                            RequestInfoDialog.this.dismiss();
                        }
                    });
            builder.setNegativeButton(android.R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((RequestInfoListener)getActivity()).onRequestInfoCancelled();
                            RequestInfoDialog.this.dismiss();
                        }
                    });

            // Cancelling the dialog, for example with the back key, only dismisses it; unlike the
            // negative button, it does not call onRequestInfoCancelled.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    RequestInfoDialog.this.dismiss();
                }
            });

            dialog = builder.create();
        }
        return dialog;
    }
}
