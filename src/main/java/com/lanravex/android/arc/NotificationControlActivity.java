/*
 * Turns an incoming intent into one short-lived dialog or screen hop, chosen by the integer "type"
 * extra, and closes the activity once that dialog is answered, cancelled or dismissed. Both
 * onCreate and onNewIntent lead into handleIntent, so an instance that is already running reacts
 * to the newest intent. Each show method reads its inputs from getIntent(), builds a dialog with
 * the AppTheme style, and shows it only while the activity is not finishing. The reconnecting case
 * keeps state across intents: one broadcast receiver and one progress dialog held in fields, with
 * the receiver released in onDestroy.
 */
package com.lanravex.android.arc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanravex.android.arc.common.FileTransferLogBean;
import com.lanravex.android.arc.relay.ControlConnection;
import com.lanravex.android.arc.service.regdevice.DeviceRegistry;
import com.lanravex.android.arc.util.DateUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Has no layout of its own; whatever it shows is a dialog or another activity started from here.
 */
public class NotificationControlActivity extends Activity {
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(NotificationControlActivity.class);

    RemoteControlApplication application;
    NotificationManager notificationManager;
    /**
     * Created on the first reconnecting intent and reused by later ones, so repeated type 5
     * intents update one dialog instead of stacking new ones.
     */
    ProgressDialog progressDialog;
    /**
     * Non-null exactly when showReconnectingDialog has registered it, which is what lets onDestroy
     * unregister it once and only when needed.
     */
    BroadcastReceiver connectedReceiver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        application = (RemoteControlApplication) this.getApplicationContext();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // FLAG_SECURE stops screenshots and display on non-secure screens while this window is in
        // front, and is applied only when the config asks for it.
        if (application.getConfig().isSecureScreen()) getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        
        handleIntent();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
		// handleIntent reads getIntent(), so without setIntent it would keep acting on the intent
		// that first created the activity and ignore the new extras.
		setIntent(intent);
		
		handleIntent();
    }
    
    @Override
    public void onDestroy() {
        // Only the reconnecting case registers a receiver, and unregistering one that was never
        // registered throws IllegalArgumentException, hence the null check.
        if (connectedReceiver != null) {
            unregisterReceiver(connectedReceiver);
            connectedReceiver = null;
        }
        super.onDestroy();
    }
    
    private void handleIntent() {
        // A missing or unknown type reads as 0, which matches no case, so no dialog is shown for
        // it.
        int type = this.getIntent().getIntExtra("type", 0);
        logger.debug("type ==> " + type);
        
        switch(type) {
        case 1:
            showFileTransferDialog();
            break;
        case 2:
            showUseTimeDialog();
            break;
        case 3:
            openChat();
            break;
        case 4:
        	showRemoteControlCloseDialog();
        	break;
        case 5:
            showReconnectingDialog();
            break;
        case 6:
            showBoardNotice();
            break;
        }
    }
    
    private void showBoardNotice() {

        try {
            // Any parse failure or missing required key (seq, type, date, title, content) jumps to
            // the catch at the end, which logs it and finishes the activity.
            String data = this.getIntent().getStringExtra("data");
            JSONObject json = new JSONObject(data);
            
            final long seq = json.getLong("seq");
            final String type = json.getString("type");
            
            logger.debug("seq >> " + seq + " type >> " + type);
            // The sequence number is stored before any view is built, so it is kept even if a
            // later step throws.
            DeviceRegistry.saveNoticeSeq(this, seq);
                    
            Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
            builder.setTitle(R.string.board_notice);
            
            LayoutInflater factory = LayoutInflater.from(this);
            View view = factory.inflate(R.layout.board_notice_dialog, null);
            WebView webView = (WebView) view.findViewById(R.id.webView);
            
            TextView linkText = (TextView) view.findViewById(R.id.linkText);
            // The link line appears only for "device_notice" items whose link key is present and
            // not JSON null; a "manager_notice" with a link keeps the text hidden.
            if(type.equals("device_notice") && json.has("link") && !json.isNull("link")) {
                linkText.setText(json.getString("link"));
                linkText.setVisibility(View.VISIBLE);
            }
            
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int newProgress) {
                    logger.debug("newProgress >> " + newProgress);
                    
                    // The bar hides once loading reaches 100 and shows again on any lower value,
                    // so it reappears when a tapped link starts a new load.
                    if (newProgress>=100) {
                    	progressBar.setVisibility(View.GONE);
                    } else if (progressBar.getVisibility() != View.VISIBLE) {
                    	progressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
            
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    logger.debug("load url >> " + url);
                    // Loading the URL here and returning true keeps every navigation inside this
                    // dialog's WebView instead of handing it to another app.
                    view.loadUrl(url);
                    return true;
                }
            });
            
            // The date field must be a 14-digit yyyyMMddHHmmss string; the parsed Calendar is
            // formatted below with a medium date and a short time in the default locale.
            Calendar calendar = DateUtils.parseDate(json.getString("date"), "yyyyMMddHHmmss");
                    
            // The page is built as the bold title, a right-aligned date line, then the content
            // string inserted as HTML as it stands.
            String html = "<div><b>"+json.getString("title")+"</b></div><br/>";
            html +=  "<div align='right'>"+DateUtils.formatDate(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT, calendar.getTime(), Locale.getDefault(), null)+"</div><br/>";
            html +=  json.getString("content");
            
            // A null base URL loads the markup as an in-memory document, encoded as UTF-8.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            
            builder.setView(view);

            builder.setPositiveButton(R.string.board_notice_view, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        Intent intent = new Intent(NotificationControlActivity.this, BoardNoticeActivity.class);
                        
                        // cpCode falls back to an empty string when absent or null, so a manager
                        // notice URL then ends up with an empty cpCode parameter.
                        String cpCode = "";
                        if (json.has("cpCode") && !json.isNull("cpCode")) cpCode = json.getString("cpCode");

                        String baseUrl = application.getConfig().getServerUrl(NotificationControlActivity.this);
                        // Only the two known types add a "url" extra; any other type starts
                        // BoardNoticeActivity without one.
                        if(type.equals("manager_notice")) {
                            intent.putExtra("url", baseUrl+"/board/notice/noticeView.do?cpCode="+cpCode+"&seq="+seq);
                        } else if(type.equals("device_notice")) {
                            intent.putExtra("url", baseUrl+"/board/device/noticeView.do?deviceId="+DeviceRegistry.getRegistDeviceId(NotificationControlActivity.this)+"&seq="+seq);
                        }
        
                        startActivity(intent);
                    } catch (Exception e) {
                        logger.debug("", e);
                    }
                }
            });
                         
            // The OK button has no listener of its own and only closes the dialog; the dismiss
            // listener below then finishes the activity.
            builder.setNegativeButton(android.R.string.ok, null);
            
            AlertDialog alertDialog = builder.create();
            // onDismiss runs however the dialog closes (either button, back or an outside tap), so
            // the activity never stays open behind a closed notice.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    NotificationControlActivity.this.finish();
                }
            });
            
            if (!this.isFinishing()) alertDialog.show();
        } catch(Exception e) {
            logger.debug("", e);
            finish();
        }
    }

    private void showUseTimeDialog() {
        // Both timestamps default to 0 when absent, and formatDuration turns the span between
        // start and end into the text put into the message.
        String useTime = DateUtils.formatDuration(this.getIntent().getLongExtra("startTimeMillis", 0), this.getIntent().getLongExtra("endTimeMillis", 0));
        
        Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        builder.setTitle(R.string.remote_control_closed_short_msg);
        
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.dialog_basic_image_text, null);
        final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        final TextView textView = (TextView) view.findViewById(R.id.textView);

        imageView.setImageResource(R.drawable.image_remote_control_end);
        // The string resource is a format pattern; useTime is substituted first and the result is
        // then parsed as HTML.
        textView.setText(Html.fromHtml(String.format(this.getString(R.string.remote_control_closed_use_time_msg), useTime)));
        
        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                NotificationControlActivity.this.finish();
            }
        });

        // Without this cancel listener, back or an outside tap would close the dialog but leave
        // this activity open with nothing on screen.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                NotificationControlActivity.this.finish();
            }
        });
        
        AlertDialog alertDialog = builder.create();
        if (!this.isFinishing()) alertDialog.show();
    }
    
    private void showRemoteControlCloseDialog() {
    	Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        builder.setTitle(this.getString(R.string.remote_control_closed_short_msg));
        
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.dialog_basic_image_text, null);
        final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        final TextView textView = (TextView) view.findViewById(R.id.textView);

        imageView.setImageResource(R.drawable.image_remote_control_end);
        textView.setText(Html.fromHtml(this.getString(R.string.remote_control_close_confirm_msg)));
        
        builder.setView(view);

        // Yes is handled in one of four ways: with an external core, an open connection gets a
        // "DISCONNECT" message on the control channel and a closed one stops remote control
        // directly; otherwise a running session closes its connection and an idle one is force
        // shut down.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	if(application.getConfig().isExternalCore()) {
            		if(application.connection.getState() != ControlConnection.STATE_CLOSED) {
            			application.controlChannel.send("DISCONNECT");
            		} else {
            			application.stopRemoteControl();
            		}
            	} else {
            		if(application.remoteControlRunning) {
            			application.connection.close();
            		} else {
            			application.forceShutdown();
            		}
            	}
            	
                // Finishing happens after every branch, so the dialog never stays up waiting for
                // the disconnect to finish.
                NotificationControlActivity.this.finish();
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                NotificationControlActivity.this.finish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                NotificationControlActivity.this.finish();
            }
        });
        
        AlertDialog alertDialog = builder.create();
        if (!this.isFinishing()) alertDialog.show();
    }
    
    private void openChat() {
        Intent intent = new Intent(this, ChatActivity.class);
        startActivity(intent);
        
        // Finishing right after the start keeps this activity out of the back stack behind
        // ChatActivity.
        this.finish();
    }

    private void showReconnectingDialog() {
        // Guarded so repeated reconnecting intents delivered through onNewIntent register only one
        // receiver.
        if(connectedReceiver == null) {
            connectedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals("com.lanravex.android.arc.ACTION_REMOTE_CONTROL_CONNECTED")) {
                        // A connected broadcast ends the wait by finishing the activity; onDestroy
                        // then unregisters this receiver.
                        if(!NotificationControlActivity.this.isFinishing()) NotificationControlActivity.this.finish();
                    }
                }
            };
            
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lanravex.android.arc.ACTION_REMOTE_CONTROL_CONNECTED");
            this.registerReceiver(connectedReceiver, intentFilter);
        }
        
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.AppTheme));
        }
        // The message is reset on every call, including when the dialog already exists.
        progressDialog.setMessage(Html.fromHtml(this.getString(R.string.broken_pipe_re_connecting)));
        if (!this.isFinishing()) {
            // Any dismissal of the progress dialog also ends the activity.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    NotificationControlActivity.this.finish();
                }
            });
            progressDialog.show();
        }
    }

    private void showFileTransferDialog() {
        // The bean's saved file path selects the mode: a non-null path is shown as a received file
        // with an open-file button, and a null path as a sent file with only OK.
        final FileTransferLogBean bean = this.getIntent().getParcelableExtra("bean");

        Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        builder.setTitle(R.string.file_infomation);
        
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.dialog_basic_image_text, null);
        final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        final TextView textView = (TextView) view.findViewById(R.id.textView);
        
        textView.setText(Html.fromHtml(bean.getTargetPath()));
        
        int msgIconResId;
        if(bean.getSavedFilePath() != null) {
            msgIconResId = R.drawable.image_file_transfer_receive;
            
            builder.setPositiveButton(R.string.open_file, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The file is opened from its saved path through the application before this
                    // activity finishes.
                    application.openFile(new File(bean.getSavedFilePath()));

                    NotificationControlActivity.this.finish();
                }
            });
            
            builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    NotificationControlActivity.this.finish();
                }
            });
        } else {
            msgIconResId = R.drawable.image_file_transfer_send;
            
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    NotificationControlActivity.this.finish();
                }
            });
        }
        imageView.setImageResource(msgIconResId);
        
        builder.setView(view);
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                NotificationControlActivity.this.finish();
            }
        });

        AlertDialog alertDialog = builder.create();
        
        if (!this.isFinishing()) alertDialog.show();
    }
}
