/*
 * Runs the chat screen for a remote-control session: a message list backed by MessageAdapter, an
 * input box that sends text through the application object, and buttons that end, force-end or
 * screen-block the session. Start and end reach startRemoteControl or endRemoteControl from
 * broadcasts received between onStart and onStop, from the running check in onCreate, or from the
 * "closed" intent extra. While a session runs, a single-thread scheduler fires TickTask every
 * second, which posts message 1 to the main-thread handler to refresh the elapsed-time text. Flags
 * such as startMessageShown and controlClosed keep the start and end notices from being added
 * twice and keep the timer stopped after the end.
 */
package com.lanravex.android.arc;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravex.android.arc.core.message.UdpSender;
import com.lanravex.android.arc.relay.ControlConnection;
import com.lanravex.android.arc.util.DateUtils;
import com.lanravex.android.arc.util.PrefsHelper;
import com.lanravex.android.arc.util.TextFilters;
import com.lanravex.android.arc.ui.ChatListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChatActivity extends FragmentActivity {

    /**
     * Keeps the outer messages list in step with the adapter's own items: add and addMessage
     * append to both, and clear empties both. The view fields hold the views of the row bound most
     * recently and are overwritten on every getView call.
     */
    private class MessageAdapter extends ArrayAdapter {
        int layoutRes;
        LinearLayout wrapperLayout;
        LinearLayout bubbleLayout;
        TextView messageText;
        TextView timeText;
        TextView peerText;

        int undeliveredColor = Color.parseColor("#008000");

        public MessageAdapter(Context context, int layoutRes) {
            super(context, layoutRes);
            this.layoutRes = layoutRes;
        }

        public void addMessage(ChatMessage message) {
            messages.add(message);
            super.add(message);
        }

        @Override
        public void add(Object object) {
            addMessage((ChatMessage) object);
        }

        @Override
        public void clear() {
            messages.clear();
            super.clear();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so a view is inflated only when none is passed in; every setting
            // below is applied on each call because a recycled row still carries the previous
            // message's state.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutRes, parent, false);
            }

            ChatMessage chatMessage = (ChatMessage) getItem(position);
            wrapperLayout = (LinearLayout) convertView.findViewById(R.id.wrapperLayout);
            bubbleLayout = (LinearLayout) convertView.findViewById(R.id.messageLayout);
            messageText = (TextView) convertView.findViewById(R.id.messageText);
            peerText = (TextView) convertView.findViewById(R.id.peerText);
            timeText = (TextView) convertView.findViewById(R.id.timeText);
            peerText.setText(chatMessage.getSenderName());
            messageText.setText(chatMessage.text);
            timeText.setText(DateUtils.formatDateWithPattern("a h:mm", chatMessage.getTime()));

            // Messages with isLocal true get the yellow bubble and left alignment; all others get
            // the green bubble and right alignment.
            messageText.setBackgroundResource(chatMessage.isLocal() ? R.drawable.bubble_yellow : R.drawable.bubble_green);
            wrapperLayout.setGravity(chatMessage.isLocal() ? Gravity.LEFT : Gravity.RIGHT);
            setViewGravity(peerText, chatMessage.isLocal() ? Gravity.LEFT : Gravity.RIGHT);

            // The time label is removed and re-added rather than only inserted, since a recycled
            // row already holds it at one end: it goes first for messages that are not local and
            // last for local ones.
            if (!chatMessage.isLocal()) {
                bubbleLayout.removeView(timeText);
                bubbleLayout.addView(timeText, 0);
            } else {
                bubbleLayout.removeView(timeText);
                bubbleLayout.addView(timeText, bubbleLayout.getChildCount());
            }

            // Only a non-local message that was not marked delivered shows its time in
            // undeliveredColor; every other message uses gray.
            if (chatMessage.isLocal() || chatMessage.isDelivered()) {
                timeText.setTextColor(Color.GRAY);
            } else {
                timeText.setTextColor(undeliveredColor);
            }

            messageText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

            return convertView;
        }
    }

    /**
     * The sender name is copied from myName or peerName when the message is built or setLocal is
     * called, so both names must be assigned before any message is created, and a later change to
     * either name leaves existing messages as they are.
     */
    public class ChatMessage {
        private boolean local;
        private Date time;
        private String text;
        private String senderName;
        private boolean delivered;

        public ChatMessage(Date time, boolean local, String text) {
            this.time = time;
            this.text = text;
            setLocal(local);
        }

        private void setSenderName(String name) {
            this.senderName = name;
        }

        public String getSenderName() {
            return senderName;
        }

        public void setLocal(boolean local) {
            this.local = local;
            setSenderName(local ? myName : peerName);
        }

        public void setDelivered(boolean delivered) {
            this.delivered = delivered;
        }

        public boolean isLocal() {
            return local;
        }

        public Date getTime() {
            return time;
        }

        public boolean isDelivered() {
            return delivered;
        }
    }

    /**
     * Runs on the scheduler's thread, so it only posts message 1, and the timer text is then
     * changed on the thread that created the handler.
     */
    private class TickTask extends TimerTask {

        public TickTask() {
        }

        @Override
        public void run() {
            handler.sendEmptyMessage(1);
        }
    }

    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ChatActivity.class);

    MessageAdapter messageAdapter;
    /**
     * Mirror of the adapter's items, filled only through MessageAdapter.addMessage and emptied by
     * its clear.
     */
    List<ChatMessage> messages;
    ChatListView listView;

    TickTask tickTask;
    Handler handler;
    ScheduledExecutorService scheduler;

    BroadcastReceiver actionReceiver;

    BitmapDrawable connectedIcon;
    BitmapDrawable disconnectedIcon;

    Button sendButton;
    EditText inputText;
    String myName;
    String peerName;

    ImageView iconView;
    ImageView closeButton;
    ImageView shutdownButton;
    ImageView forceShutdownButton;
    ImageView screenBlockButton;
    LinearLayout inputLayout;

    /**
     * startMessageShown and closedMessageShown stop the start and end notices from being added
     * twice, closeDialogShown does the same for EndRemoteDialog, and controlClosed blocks timer
     * updates and restarts after the end until resetState clears it.
     */
    boolean remoteConnected;
    boolean startMessageShown;
    boolean closedMessageShown;
    boolean closeDialogShown;
    boolean controlClosed;

    TextView titleView;
    TextView timerView;

    RemoteControlApplication app;

    // 1: timer tick, 2: remote control started, 3: show the controls
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if (!controlClosed) {
                    // The check keeps a tick already queued before endRemoteControl from replacing
                    // the final duration text with a running one.
                    timerView.setText(DateUtils.formatDuration(app.sessionStartMillis, System.currentTimeMillis()));
                }
                break;
            case 2:
                startRemoteControl();
                break;
            case 3:
                showControls();
                break;
            default:
                break;
        }
    }

    /**
     * Only LinearLayout parameters carry a gravity, so views in other parents are left unchanged;
     * setting the parameters again makes the view lay out with the new value.
     */
    private void setViewGravity(View targetView, int gravity) {
        ViewGroup.LayoutParams params = targetView.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) params;
            lps.gravity = gravity;
            targetView.setLayoutParams(lps);
        }
    }

    private void setLongPressToast(View view, final String string) {
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The toast is placed at the view's left edge, 5 pixels above the y position of
                // its bottom edge within its parent; returning true consumes the long press so no
                // click follows it.
                Toast t = Toast.makeText(app, string, Toast.LENGTH_SHORT);
                t.setGravity(Gravity.TOP | Gravity.LEFT, v.getLeft(), v.getTop() + v.getHeight() - 5);
                t.show();
                return true;
            }
        });
    }

    private void updateIcon(int icon) {
        // When neither custom icon was decoded, the resource id is shown directly; otherwise the
        // id is only compared with the connected icon resource to choose which decoded drawable to
        // show.
        if (connectedIcon == null && disconnectedIcon == null) {
            iconView.setImageResource(icon);
        } else {
            if (icon == app.getConnectedIconRes()) {
                iconView.setImageDrawable(connectedIcon);
            } else {
                iconView.setImageDrawable(disconnectedIcon);
            }
        }
    }

    private void startRemoteControl() {
        // Can run more than once per session, from a broadcast, the running check or onCreate:
        // controls are shown each time, the start notice is added once, the TickTask is created
        // once and reused, and the scheduler is restarted.
        remoteConnected = true;
        showControls();
        if (!startMessageShown) {
            startMessageShown = true;
            // The notice is dated with the session start kept by the application, not the moment
            // this line runs.
            messageAdapter.addMessage(new ChatMessage(new Date(app.sessionStartMillis), true, getString(R.string.start_remote_conotrol)));
        }
        if (tickTask == null) {
            tickTask = new TickTask();
        }
        startScheduler();
        updateIcon(app.getConnectedIconRes());
    }

    private void endRemoteControl() {
        // controlClosed is set before the end text is written, so a tick still queued in the
        // handler leaves that text alone, and startScheduler does nothing from then on.
        remoteConnected = false;
        controlClosed = true;
        hideControls();
        timerView.setText(getString(R.string.end) + " : " + DateUtils.formatDuration(app.sessionStartMillis, app.sessionEndMillis));
        if (!closedMessageShown) {
            closedMessageShown = true;
            messageAdapter.addMessage(new ChatMessage(new Date(app.sessionEndMillis), true, getString(R.string.remote_control_closed_msg)));
        }
        stopScheduler();
        updateIcon(app.getDisconnectedIconRes());
    }

    /**
     * showControls and hideControls swap the shutdown and force-shutdown buttons and the input
     * row. The screen-block button is touched only when the config enables it, and the close
     * button is hidden in hideControls but not shown again here.
     */
    private void showControls() {
        shutdownButton.setVisibility(View.VISIBLE);
        forceShutdownButton.setVisibility(View.GONE);
        inputLayout.setVisibility(View.VISIBLE);
        inputText.requestFocus();
        if (app.getConfig().isScreenBlockEnabled()) {
            screenBlockButton.setVisibility(View.VISIBLE);
        }
    }

    private void hideControls() {
        shutdownButton.setVisibility(View.GONE);
        forceShutdownButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);
        // INVISIBLE keeps the input row's space in the layout, unlike the GONE used for the
        // buttons.
        inputLayout.setVisibility(View.INVISIBLE);
        if (app.getConfig().isScreenBlockEnabled()) {
            screenBlockButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onCreate and again on every configuration change: it sets the layout and rebinds
     * all views and listeners. The adapter, the message list and the session flags persist across
     * calls, so the conversation survives a rebuild.
     */
    private void setUpViews() {
        setContentView(R.layout.chat);

        titleView = (TextView) findViewById(R.id.titleView);
        timerView = (TextView) findViewById(R.id.timerView);

        String name = PrefsHelper.getDefaultPrefs(this).getString("extAppName", null);

        if (name != null) {
            // Line breaks in the stored name become spaces in the title.
            titleView.setText(name.replaceAll("\n", " "));
        }

        iconView = (ImageView) findViewById(R.id.iconView);
        inputLayout = (LinearLayout) findViewById(R.id.inputLayout);

        listView = (ChatListView) findViewById(R.id.listView);
        listView.setAdapter(messageAdapter);

        inputText = (EditText) findViewById(R.id.inputText);
        inputText.setFilters(new InputFilter[]{new TextFilters.ByteLengthFilter(1024)});

        // The icon is chosen from the stored remoteConnected flag because the newly bound views
        // carry no state of their own.
        if (remoteConnected) {
            updateIcon(app.getConnectedIconRes());
        } else {
            updateIcon(app.getDisconnectedIconRes());
        }

        sendButton = (Button) findViewById(R.id.sendBtn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = inputText.getText().toString();
                // Input made only of whitespace is ignored. Otherwise the message is always added
                // to the list and marked delivered only when sendChatMessage returns true, and the
                // text box is cleared in either case.
                if (message.trim().length() > 0) {
                    ChatMessage chatMessage = new ChatMessage(new Date(), false, message);
                    boolean delivered = app.sendChatMessage(message);
                    if (delivered) {
                        chatMessage.setDelivered(true);
                    }
                    messageAdapter.addMessage(chatMessage);
                    inputText.setText(null);
                }
            }
        });

        screenBlockButton = (ImageView) findViewById(R.id.scBtn);
        if (!app.getConfig().isScreenBlockEnabled()) {
            screenBlockButton.setVisibility(View.GONE);
        }

        // Screen status 4 shows the block icon with the release hint, and status 3 shows the
        // non-block icon with the block hint; any other value keeps the layout's image and sets no
        // long-press toast.
        if (app.getScreenStatus() == 4) {
            setLongPressToast(screenBlockButton, getString(R.string.sc_block_release));
            screenBlockButton.setImageResource(R.drawable.ic_block);
        } else if (app.getScreenStatus() == 3) {
            setLongPressToast(screenBlockButton, getString(R.string.sc_block));
            screenBlockButton.setImageResource(R.drawable.ic_none_block);
        }

        screenBlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ChatActivity.this, DirectScreenBlockUnblockActivity.class);
                // The extra follows the same two values: status 4 sends "on" as false, status 3
                // sends it as true, and any other status starts the activity with no extra.
                if (app.getScreenStatus() == 4) {
                    i.putExtra("on", false);
                } else if (app.getScreenStatus() == 3) {
                    i.putExtra("on", true);
                }
                startActivity(i);
            }
        });

        forceShutdownButton = (ImageView) findViewById(R.id.forceShutdownBtn);
        setLongPressToast(forceShutdownButton, getString(R.string.force_end));
        forceShutdownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.forceShutdown();
                finish();
            }
        });

        shutdownButton = (ImageView) findViewById(R.id.shutdownBtn);
        setLongPressToast(shutdownButton, getString(R.string.remote_control_closed_short_msg));
        shutdownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);

                builder.setTitle(getString(R.string.remote_control_closed_short_msg));
                View viewMessage = LayoutInflater.from(ChatActivity.this).inflate(R.layout.dialog_basic_image_text, null);

                ImageView imageView = (ImageView) viewMessage.findViewById(R.id.imageView);
                TextView textView = (TextView) viewMessage.findViewById(R.id.textView);

                imageView.setImageResource(R.drawable.image_remote_control_end);
                textView.setText(Html.fromHtml(getString(R.string.remote_control_close_confirm_msg)));

                builder.setView(viewMessage);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // With an external core, a connection that is not closed is asked to
                        // disconnect by sending DISCONNECT over the control channel, and a closed
                        // one makes the application stop remote control itself; without an
                        // external core, the connection is closed directly when present.
                        if (app.getConfig().isExternalCore()) {
                            if (app.connection.getState() != ControlConnection.STATE_CLOSED) {
                                app.controlChannel.send("DISCONNECT");
                            } else {
                                app.stopRemoteControl();
                            }
                        } else {
                            if (app.connection != null) {
                                app.connection.close();
                            }
                        }

                    }
                });

                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });

                AlertDialog dialog = builder.create();

                // The dialog is skipped when the activity is finishing, so no window is attached
                // to an activity that is being torn down.
                if (!ChatActivity.this.isFinishing()) {
                    dialog.show();
                }
            }
        });

        closeButton = (ImageView) findViewById(R.id.closeBtn);

        setLongPressToast(closeButton, getString(R.string.close));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeChat();
            }
        });

        if (app.getConfig().isExternalCore()) {
            // A RUNNING reply is routed through the handler as message 3, so showControls runs on
            // the handler's thread. Controls appear only when the reply is RUNNING and the
            // application also reports remote control running.
            UdpSender.sendWithCallback("ISRUNNING", new UdpSender.ResponseCallback() {

                @Override
                public void onResponse(String result) {
                    logger.debug("running result => " + result);
                    if (result != null) {
                        if (result.equals("RUNNING")) {
                            if (app.remoteControlRunning) {
                                handler.sendEmptyMessage(3);
                            }
                        }
                    }
                }
            });
        } else {
            if (app.remoteControlRunning) {
                showControls();
            }
        }

    }

    private void stopScheduler() {
        if (scheduler != null) {
            // shutdownNow interrupts a tick in progress. An executor cannot be restarted once shut
            // down, so the field is cleared and startScheduler builds a new one.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    private void startScheduler() {
        // Does nothing after the session ended or before startRemoteControl created the task; any
        // running scheduler is stopped first, so onStart and repeated starts never leave two tick
        // streams.
        if (!controlClosed && tickTask != null) {
            stopScheduler();
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // An initial delay of 0 updates the timer at once, then each tick starts one second
            // after the previous one finished.
            scheduler.scheduleWithFixedDelay(tickTask, 0, 1, TimeUnit.SECONDS);
        }
    }

    private void closeChat() {
        // After the end, the activity finishes and its state is reset; while a session runs, the
        // whole task moves to the background instead, keeping the activity and its messages for
        // when it returns.
        if (controlClosed) {
            finish();
            resetState();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Returns the flags and the list to their first-start values, so the next session adds fresh
     * start and end notices.
     */
    private void resetState() {
        startMessageShown = false;
        closedMessageShown = false;
        controlClosed = false;
        closeDialogShown = false;
        messageAdapter.clear();
        timerView.setText(null);
    }

    /**
     * A closed intent shows EndRemoteDialog once, fills an empty list with both notices and runs
     * endRemoteControl; any other intent only appends its "message" extra, dated now.
     */
    private void handleIntent() {
        boolean close = getIntent().getBooleanExtra("closed", false);

        if (close) {
            if (!closeDialogShown) {
                closeDialogShown = true;
                android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                EndRemoteDialog fragment = new EndRemoteDialog();
                Bundle b = new Bundle();
                fragment.setArguments(b);
                fragment.show(fragmentManager, fragment.getClass().getName());
            }

            // An empty list means this instance saw no part of the session, for example when it
            // was just created from the closed intent. Both notices are added with the stored
            // start and end times and both flags are set, so endRemoteControl adds no second end
            // notice.
            if (messageAdapter.getCount() == 0) {
                messageAdapter.addMessage(new ChatMessage(new Date(app.sessionStartMillis), true, getString(R.string.start_remote_conotrol)));
                messageAdapter.addMessage(new ChatMessage(new Date(app.sessionEndMillis), true, getString(R.string.remote_control_closed_msg)));
                startMessageShown = true;
                closedMessageShown = true;
            }

            controlClosed = true;
            endRemoteControl();

        } else {
            String message = getIntent().getStringExtra("message");

            if (message != null) {
                messageAdapter.addMessage(new ChatMessage(new Date(), true, message));
            }
        }
    }

    @Override
    public void onBackPressed() {
        closeChat();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The views are rebuilt for the new configuration; the adapter and session flags carry
        // over unchanged.
        setUpViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (RemoteControlApplication) getApplicationContext();

        if (app.getConfig().isSecureScreen()) {
            // FLAG_SECURE keeps the window's content out of screenshots and off non-secure
            // displays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.chat);
        // The names are set before any ChatMessage is created because each message copies one of
        // them when built.
        myName = getString(R.string.chat_user_name);
        peerName = "";
        // Created on the main thread without a looper argument, so it handles tick, start and show
        // messages on that thread.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                ChatActivity.this.dispatchMessage(msg);
            }
        };

        // The list must exist before the adapter, whose addMessage writes into it.
        messages = new ArrayList<ChatMessage>();
        messageAdapter = new MessageAdapter(getApplicationContext(), R.layout.chat_list_item);

        messageAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (listView.getCount() > 0) {
                }
            }
        });

        // The lazy arguments are loaded from the package on first use. If they are still missing,
        // both drawables stay null and updateIcon falls back to resource ids.
        if (app.getLazyArgs() == null) {
            app.loadLazyArgsFromPackage(this);
        }

        connectedIcon = app.getLazyArgs() == null ? null : new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(app.getLazyArgs().getExtIconConnected(), 0, app.getLazyArgs().getExtIconConnected().length));
        disconnectedIcon = app.getLazyArgs() == null ? null : new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(app.getLazyArgs().getExtIconDisconnected(), 0, app.getLazyArgs().getExtIconDisconnected().length));

        // Runs after the icons are decoded and the handler exists, because it calls updateIcon and
        // may post to the handler.
        setUpViews();

        if (app.getConfig().isExternalCore()) {
            // Same check as in setUpViews, but a RUNNING reply posts message 2, so the full
            // startRemoteControl path runs, including the start notice and the timer.
            UdpSender.sendWithCallback("ISRUNNING", new UdpSender.ResponseCallback() {

                @Override
                public void onResponse(String result) {
                    logger.debug("running result => " + result);
                    if (result != null) {
                        if (result.equals("RUNNING")) {
                            if (app.remoteControlRunning) {
                                handler.sendEmptyMessage(2);
                            }
                        }
                    }
                }
            });
        } else {
            if (app.remoteControlRunning) {
                startRemoteControl();
            }
        }

        // Runs last, so a closed or message extra is applied on top of the state set above.
        handleIntent();
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy()");

        // The image view drops its drawable before the bitmaps are recycled, so it never draws a
        // recycled bitmap.
        if (connectedIcon != null || disconnectedIcon != null) {
            iconView.setImageDrawable(null);
            if (connectedIcon != null) {
                connectedIcon.getBitmap().recycle();
                connectedIcon = null;
            }

            if (disconnectedIcon != null) {
                disconnectedIcon.getBitmap().recycle();
                disconnectedIcon = null;
            }
        }

        super.onDestroy();
        stopScheduler();
        messageAdapter.clear();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent in handleIntent read the new extras instead of the ones that
        // created the activity.
        setIntent(intent);
        handleIntent();
    }

    @Override
    public void onResume() {
        super.onResume();
        titleView.requestFocus();
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.debug("###### onStart");
        // Restarts the timer stopped in onStop; this does nothing before a session starts or after
        // it ends.
        startScheduler();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanravex.android.arc.ACTION_REMOTE_CONTROL_CONNECTED");
        filter.addAction("com.lanravex.android.arc.ACTION_REMOTE_CONTROL_DISCONNECTED");
        filter.addAction("com.lanravex.android.arc.ACTION_CHANGE_SCREEN_STATUS");
        // A new receiver is registered on each start and unregistered in onStop. Registered this
        // way, its onReceive runs on the main thread, so it can change views directly.
        actionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                logger.debug("action : " + action);
                if (action.equals("com.lanravex.android.arc.ACTION_REMOTE_CONTROL_CONNECTED")) {
                    startRemoteControl();
                } else if (action.equals("com.lanravex.android.arc.ACTION_REMOTE_CONTROL_DISCONNECTED")) {
                    endRemoteControl();
                } else if (action.equals("com.lanravex.android.arc.ACTION_CHANGE_SCREEN_STATUS")) {
                    // A missing status gives -1, which, like any value other than 3 or 4, changes
                    // nothing.
                    int status = intent.getIntExtra("status", -1);
                    switch (status) {
                        case 4:
                            screenBlockButton.setImageResource(R.drawable.ic_block);
                            setLongPressToast(screenBlockButton, getString(R.string.sc_block_release));
                            break;
                        case 3:
                            screenBlockButton.setImageResource(R.drawable.ic_none_block);
                            setLongPressToast(screenBlockButton, getString(R.string.sc_block));
                            break;

                        default:
                            break;
                    }
                }
            }
        };
        registerReceiver(actionReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ticks and broadcasts stop while the activity is not visible; onStart restores both.
        stopScheduler();

        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
        }
    }
}
