/*
 * Keeps the app-wide session state and drives a session's lifecycle on the main thread.
 * startControl opens a ControlConnection. Its callbacks, posted through uiHandler, start the core,
 * the overlay and the notifications on connect, retry a lost link, and send every end through
 * endSession. Each callback first checks that its connection is still the current one, so late
 * callbacks from a replaced or closed connection change nothing. The class also serves resource
 * ids, loads the lazy args from a file, builds the preProcRemoteStart request and manages the pen
 * window.
 */
package com.lanravex.android.arc;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.lanravex.android.arc.common.FileTransferLogBean;
import com.lanravex.android.arc.core.CoreService;
import com.lanravex.android.arc.core.global.ControlBean;
import com.lanravex.android.arc.core.message.PacketCodec;
import com.lanravex.android.arc.core.message.UdpSender;
import com.lanravex.android.arc.core.pointer.WindowTypeUtils;
import com.lanravex.android.arc.monitor.LockAppManager;
import com.lanravex.android.arc.relay.ControlConnection;
import com.lanravex.android.arc.relay.RelayConnection;
import com.lanravex.android.arc.service.DrawView;
import com.lanravex.android.arc.service.OverlayLayout;
import com.lanravex.android.arc.util.CodecUtil;
import com.lanravex.android.arc.util.FileUtils;
import com.lanravex.android.arc.util.HttpHelper;
import com.lanravex.android.arc.util.PrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

/**
 * The application: creates the config and holds the state of the remote session that the screens,
 * the relay connections and the core share.
 */
public class RemoteControlApplication extends Application {

    private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(RemoteControlApplication.class);

    /**
     * Set once in onCreate to an ArcConfig bound to this application.
     */
    private AppConfig config;
    /**
     * Null until setLazyArgs or a successful loadLazyArgs; a failed load keeps the previous value.
     */
    private ExtensionIntentLazyArgs lazyArgs;

    public Handler uiHandler;

    /**
     * Written by onControlConnected and endSession on the main thread; volatile so other threads
     * see the change at once.
     */
    public volatile boolean remoteControlRunning;
    /**
     * Both are set by the connect and end paths. A new connect resets the end time to 0, and
     * endSession puts both times into the use-time notification.
     */
    public long sessionStartMillis;
    public long sessionEndMillis;
    /**
     * Set to 3 when a session connects; otherwise changed only through setScreenStatus.
     */
    public int screenStatus;

    public ControlBean controlBean;
    public String nativeLibraryDir;
    public boolean lockAppEnabled;
    public boolean satisfactionEnabled;
    /**
     * When true, endSession skips the use-time notification.
     */
    public boolean silentShutdown;
    /**
     * When true, neither connect nor end opens ChatActivity.
     */
    public boolean chatSuppressed;

    private boolean penVisible;
    /**
     * Last rectangle given to updatePenVisibility; setPenVisible reuses it.
     */
    private Rect visibleRect;

    // ---- the session: control connection to the relay, core, notifications ----

    private static final String NOTIFICATION_CHANNEL = "session";
    /** Notification ids: the running session (open chat / close), use time, reconnecting. */
    private static final int NOTIFY_SESSION = 3;
    private static final int NOTIFY_USE_TIME = 2;
    private static final int NOTIFY_RECONNECTING = 5;
    /**
     * Next file-transfer notification id. It starts at 100 and only grows, so each file log gets
     * its own notification, and forceShutdown cancels the range from 100 up to it.
     */
    private int fileNotificationId = 100;

    /** The session's control connection to the relay; null when no session runs. */
    public volatile ControlConnection connection;
    /** The relay connections open now (control, file, media); the session's end closes them. */
    public final Set<RelayConnection> relayConnections = ConcurrentHashMap.newKeySet();
    /** The core (screen capture and input); null when no session runs. */
    public volatile CoreService coreService;

    /** Commands to an external core (isExternalCore), such as DISCONNECT, go over UDP. */
    public final ControlChannel controlChannel = new ControlChannel();

    /**
     * The reply is only logged; send reports nothing back to its caller.
     */
    public static class ControlChannel {
        public void send(String command) {
            UdpSender.sendWithCallback(command, new UdpSender.ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    log.debug("core answered " + response);
                }
            });
        }
    }

    /**
     * Posted to uiHandler so stopRemoteControl runs on the main thread, whichever thread reports
     * the stop.
     */
    private final CoreService.Listener coreListener = new CoreService.Listener() {
        @Override
        public void onCoreStopped() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopRemoteControl();
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        config = new ArcConfig(this);
        // Must exist before any session, because onMediaSessionEnd calls stop on it
        // unconditionally.
        lockAppManager = new LockAppManager(this);
        // Bound to the main looper, so messages 3 and 8 and every runnable posted by connection
        // threads run on the main thread.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleUiMessage(msg);
            }
        };
    }

    /** 3: a file agreement answer {type, hashCode, result}; 8: a file transfer log. */
    void handleUiMessage(Message msg) {
        switch (msg.what) {
            case 3:
                // msg.obj must be an Integer[], or the cast throws ClassCastException.
                RelayConnection.onAgreementResult((Integer[]) msg.obj);
                break;
            case 8:
                Bundle extras = new Bundle();
                extras.putParcelable("bean", (FileTransferLogBean) msg.obj);
                // fileNotificationId++ gives each log a fresh id: the first file is 100, the next
                // 101. Type 1 makes a tap open NotificationControlActivity with the bean in the
                // extras.
                notifySession(1, fileNotificationId++, ((FileTransferLogBean) msg.obj).getFileName(), extras, false);
                break;
            default:
                break;
        }
    }

    public CoreService getCoreService() {
        return coreService;
    }

    /** Opens the control connection to the relay (getRelayHost / getRelayPort) for the session id. */
    public void startControl(String controlWaitSystemId) {
        // Reads whatever relay host and port were set on the config before this call; a port never
        // set is 0.
        RelayConnection.ConnectionConfig relay = new RelayConnection.ConnectionConfig(config.getRelayHost(), config.getRelayPort(), 10000);
        ControlConnection control = new ControlConnection(this, controlWaitSystemId, relay, false);
        // Stored before start so callbacks arriving from the connection thread pass the identity
        // check.
        connection = control;
        control.start();
    }

    /** On the connection's thread: registered with the relay. */
    public void onControlConnected(final ControlConnection control) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // A connection that is no longer current, because it was replaced by a
                // reconnection or dropped by stopRemoteControl, is closed here instead of starting
                // anything.
                if (control != connection) {
                    control.close();
                    return;
                }
                // A reconnection keeps the running session, core and overlay, and only clears the
                // reconnecting notice and re-sends the connected broadcast.
                if (control.reconnect) {
                    cancelNotification(NOTIFY_RECONNECTING);
                    sendAppBroadcast(new Intent("com.lanravex.android.arc.ACTION_REMOTE_CONTROL_CONNECTED"));
                    return;
                }
                sessionStartMillis = System.currentTimeMillis();
                sessionEndMillis = 0;
                remoteControlRunning = true;
                screenStatus = 3;
                // Reuses a core prepared by startCoreService, otherwise creates one.
                if (coreService == null) {
                    coreService = new CoreService(coreListener);
                }
                coreService.start();
                log.debug("core started, version " + coreService.getCoreVersion());
                // Needs coreService created and started, because it hands the capture size to the
                // core.
                onMediaSessionStart();
                sendAppBroadcast(new Intent("com.lanravex.android.arc.REMOTE_CONTROL_CONNECTED"));
                sendAppBroadcast(new Intent("com.lanravex.android.arc.ACTION_REMOTE_CONTROL_CONNECTED"));
                // Type 3 makes the notification ongoing, with the connected icon and a close
                // action.
                notifySession(3, NOTIFY_SESSION, getString(R.string.start_remote_conotrol), null, true);
                if (!chatSuppressed) {
                    startActivity(new Intent(RemoteControlApplication.this, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        });
    }

    /** On the connection's thread: the relay could not be reached or refused the session. */
    public void onControlFailed(final ControlConnection control) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // A failure from a connection that is no longer current is ignored.
                if (control != connection) {
                    return;
                }
                connection = null;
                // A failed reconnection ends the running session. A failed first attempt has no
                // session to end, so only the failure broadcast goes out.
                if (control.reconnect) {
                    endSession();
                } else {
                    sendAppBroadcast(new Intent("com.lanravex.android.arc.ACTION_START_REMOTE_CONTROL_FAILED"));
                }
            }
        });
    }

    /** On the connection's thread: the control connection ended; a lost one is connected again once. */
    public void onControlClosed(final ControlConnection control, final boolean lost) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (control != connection) {
                    return;
                }
                // Only a lost link during a running session is retried. The reconnecting notice is
                // shown, and the new connection becomes current before it starts, so this
                // connection's later callbacks fail the identity check.
                if (lost && remoteControlRunning) {
                    notifySession(5, NOTIFY_RECONNECTING, getString(R.string.broken_pipe_re_connecting), null, true);
                    ControlConnection again = control.reconnection();
                    connection = again;
                    again.start();
                    return;
                }
                // A normal close, or a loss with no session running, clears the connection and
                // ends the session; endSession does nothing when none runs.
                connection = null;
                endSession();
            }
        });
    }

    /** On the connection's thread: a chat text from the viewer. */
    public void onChatReceived(final String text) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // SINGLE_TOP hands the text to a ChatActivity already on top instead of stacking a
                // new one.
                startActivity(new Intent(RemoteControlApplication.this, ChatActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("message", text));
            }
        });
    }

    /** A chat text to the viewer; true when sent. */
    public boolean sendChatMessage(String text) {
        // Read once into a local, because the main thread may null the volatile field between the
        // check and the send.
        ControlConnection control = connection;
        return control != null && control.sendCommand(PacketCodec.CHAT, text.getBytes(StandardCharsets.UTF_8));
    }

    private void endSession() {
        // The guard makes this idempotent. stopRemoteControl, onControlClosed, onControlFailed and
        // the core listener can all reach it for one session, and only the first call does the
        // work.
        if (!remoteControlRunning) {
            return;
        }
        remoteControlRunning = false;
        sessionEndMillis = System.currentTimeMillis();
        // The overlay, pen and app lock are torn down before the relays close and the core stops.
        onMediaSessionEnd();
        for (RelayConnection relay : relayConnections) relay.close();
        // Cleared before stop, with remoteControlRunning already false, so a core-stopped callback
        // that stop triggers ends in the guard above.
        CoreService core = coreService;
        coreService = null;
        if (core != null) {
            core.stop();
        }
        cancelNotification(NOTIFY_SESSION);
        cancelNotification(NOTIFY_RECONNECTING);
        sendAppBroadcast(new Intent("com.lanravex.android.arc.ACTION_REMOTE_CONTROL_DISCONNECTED"));
        if (!chatSuppressed) {
            startActivity(new Intent(this, ChatActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("closed", true));
        }
        if (!silentShutdown) {
            Bundle extras = new Bundle();
            // Example: start 1000 and end 61000 in the extras describe a one-minute session.
            extras.putLong("startTimeMillis", sessionStartMillis);
            extras.putLong("endTimeMillis", sessionEndMillis);
            notifySession(2, NOTIFY_USE_TIME, getString(R.string.remote_control_closed_msg), extras, false);
        }
    }

    /** Ends the session: closes the control connection and stops the core. */
    public void stopRemoteControl() {
        // Cleared before close, so the onControlClosed that close triggers fails the identity
        // check and neither reconnects nor ends the session a second time.
        ControlConnection control = connection;
        connection = null;
        if (control != null) {
            control.close();
        }
        endSession();
    }

    /** Stops a session being started, dropping a core prepared for it. */
    public void cancelRemoteControl() {
        stopRemoteControl();
        // endSession clears coreService only for a running session. A core prepared by
        // startCoreService but never started is dropped here, while a running one stays.
        if (coreService != null && !coreService.isRunning()) {
            coreService = null;
        }
    }

    /** Ends whatever runs, also when nothing does, and clears the session's notifications. */
    public void forceShutdown() {
        cancelRemoteControl();
        for (int id : new int[] { NOTIFY_SESSION, NOTIFY_USE_TIME, NOTIFY_RECONNECTING }) cancelNotification(id);
        // Cancels every file-transfer id handed out so far, e.g. 100 to 102 after three file logs.
        for (int id = 100; id < fileNotificationId; id++) cancelNotification(id);
    }

    /** The core prepares for a controller package's session; the answer comes as ACTION_LOCAL_VD_RESULT. */
    public void startCoreService(ControlBean bean) {
        controlBean = bean;
        // Onto this same core, onControlConnected later calls start.
        if (coreService == null) {
            coreService = new CoreService(coreListener);
        }
        sendControl(bean);
    }

    /** Asks the core for a virtual display; ACTION_LOCAL_VD_RESULT answers (success, or result 2). */
    public void sendControl(ControlBean bean) {
        // Without a stored core, a temporary CoreService answers the request and is not kept.
        CoreService core = coreService != null ? coreService : new CoreService(coreListener);
        boolean success = core.prepareVirtualDisplay();
        Intent result = new Intent("com.lanravex.android.arc.ACTION_LOCAL_VD_RESULT");
        result.putExtra("success", success);
        // ControlBean must be Parcelable, or this cast throws ClassCastException.
        result.putExtra("bean", (Parcelable) bean);
        if (!success) {
            result.putExtra("result", 2);
        }
        // A local broadcast, so only receivers registered in this process get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void sendAppBroadcast(Intent intent) {
        // Restricts delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /** A notification that opens NotificationControlActivity with the given type. */
    private void notifySession(int type, int id, String text, Bundle extras, boolean ongoing) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, notifications need a channel. Creating one whose id already exists
            // only updates its name, so repeating it on every call changes nothing.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(ongoing ? getConnectedIconRes() : getDisconnectedIconRes())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setContentIntent(notificationIntent(type, id, extras));
        // Only the running-session notification (type 3) gets the close button, whose intent
        // carries type 4.
        if (type == 3) {
            builder.addAction(0, getString(R.string.remote_control_closed_short_msg), notificationIntent(4, id, null));
        }
        manager.notify(id, builder.build());
    }

    private PendingIntent notificationIntent(int type, int id, Bundle extras) {
        Intent intent = new Intent(this, NotificationControlActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("type", type);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The request code id*10+type keeps each intent apart. The session notification (id 3)
        // opens with code 33 and its close action uses 34, while a file log with id 100 gets 1001.
        // Equal codes would make FLAG_UPDATE_CURRENT overwrite each other's extras.
        return PendingIntent.getActivity(this, id * 10 + type, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void cancelNotification(int id) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(id);
    }

    public AppConfig getConfig() {
        return config;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    // ---- resources (ids read by the screens) ----

    /** Default background of the start screen. */
    public int getStartBackgroundRes() {
        return R.drawable.bg_portrait;
    }

    /** Background of the accept-number screen. */
    public int getAcceptNumBackgroundRes() {
        return R.drawable.bg_portrait;
    }

    /** Logo image. */
    public int getLogoRes() {
        return R.drawable.logo;
    }

    /** Toast icon. */
    public int getToastIconRes() {
        return R.drawable.ic_toast;
    }

    public int getConnectedIconRes() {
        return R.drawable.ic_connected;
    }

    public int getDisconnectedIconRes() {
        return R.drawable.ic_disconnected;
    }

    /** Launcher icon, packed into the lazy args. */
    public int getExtIconLauncherRes() {
        return R.drawable.ic_launcher;
    }

    /** Connected icon, packed into the lazy args. */
    public int getExtIconConnectedRes() {
        return R.drawable.ic_connected;
    }

    /** Disconnected icon, packed into the lazy args. */
    public int getExtIconDisconnectedRes() {
        return R.drawable.ic_disconnected;
    }

    /** Portrait background, packed into the lazy args. */
    public int getExtBgPortraitRes() {
        return R.drawable.bg_portrait;
    }

    /** Landscape background, packed into the lazy args. */
    public int getExtBgLandscapeRes() {
        return R.drawable.bg_landscape;
    }

    /** App name handed on as extAppName. */
    public int getAppNameRes() {
        return R.string.app_name;
    }

    /** Identifies the set of images packed into the lazy args. */
    public String getExtImagesKey() {
        // Joins the five image resource ids with "-", so the key changes whenever any of them
        // does.
        return getExtIconLauncherRes() + "-" + getExtIconConnectedRes() + "-" + getExtIconDisconnectedRes() + "-" + getExtBgPortraitRes() + "-" + getExtBgLandscapeRes();
    }

    // ---- lazy args ----

    public ExtensionIntentLazyArgs getLazyArgs() {
        return lazyArgs;
    }

    public void setLazyArgs(ExtensionIntentLazyArgs lazyArgs) {
        this.lazyArgs = lazyArgs;
    }

    public boolean loadLazyArgs(File file) {
        // The file holds the lazy args and their images, and nothing else is read from it.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // "[B" is the serialized name of byte[], which the five image fields need. Any
                // other class in the stream throws InvalidClassException before it is loaded, and
                // the catch below turns that into false.
                if (!desc.getName().equals(ExtensionIntentLazyArgs.class.getName()) && !desc.getName().equals("[B")) {
                    throw new InvalidClassException(desc.getName(), "not lazy args");
                }
                return super.resolveClass(desc);
            }
        }) {
            // Assigned only after the whole object is read, so a failed read leaves the earlier
            // value.
            lazyArgs = (ExtensionIntentLazyArgs) in.readObject();
            return true;
        } catch (Exception e) {
            log.debug("lazy args not loaded: " + file, e);
            return false;
        }
    }

    /** Loads the lazy args from the file the launching package named, if any. */
    public void loadLazyArgsFromPackage(Context context) {
        // Without the preference nothing is loaded and the current lazy args stay.
        String path = PrefsHelper.getDefaultPrefs(context).getString("extLazyArgsFilePath", null);
        if (path != null) {
            loadLazyArgs(new File(path));
        }
    }

    // ---- main screen, controller package ----

    public Class<?> getMainActivityClass() {
        return UserAcceptNumActivity.class;
    }

    public Class<?> getRemoteServiceClass() {
        return null;
    }

    public String getControllerPackageName() {
        return config.getControllerPackageName();
    }

    public boolean hasControllerPackage() {
        // True whenever the config names a controller package; ModuleLoader then skips both the
        // missing-module check and the update check.
        return getControllerPackageName() != null;
    }

    public void openFile(File file) {
        FileUtils.openFile(this, file, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    // ---- screen status and pen ----

    public int getScreenStatus() {
        return screenStatus;
    }

    public void setScreenStatus(int screenStatus) {
        this.screenStatus = screenStatus;
    }

    public void sendScreenStatusBroadcast(int status) {
        Intent intent = new Intent("com.lanravex.android.arc.ACTION_CHANGE_SCREEN_STATUS");
        intent.putExtra("status", status);
        sendBroadcast(intent);
        // the viewer is told too (4 blocked)
        ControlConnection control = connection;
        // Status 4 sends byte 1 to the viewer and any other status sends 0. With no connection the
        // viewer is not told, though the broadcast still goes out.
        if (control != null) control.sendCommand(PacketCodec.SCREEN_BLOCK, new byte[] { (byte) (status == 4 ? 1 : 0) });
    }

    public void setPenVisible(boolean visible) {
        this.penVisible = visible;
        // Reuses the last rectangle from updatePenVisibility, which is null if that was never
        // called; with no core, only the flag changes.
        if (coreService != null) coreService.setPenArea(visible, visibleRect);
    }

    public boolean isPenVisible() {
        return penVisible;
    }

    public void updatePenVisibility(boolean visible, Rect rect) {
        this.penVisible = visible;
        this.visibleRect = rect;
        if (coreService != null) coreService.setPenArea(visible, rect);
    }

    public Rect getVisibleRect() {
        return visibleRect;
    }

    public void setNativeLibraryDir(String nativeLibraryDir) {
        this.nativeLibraryDir = nativeLibraryDir;
    }

    // ---- session start ----

    /**
     * Asks the web server to prepare the session the bean names; the reply (wait state, relay
     * address, app lock) comes back to handler as a preProcRemoteStart result.
     */
    public HttpRequestBase requestPreProcStart(Handler handler, ControlBean bean) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cpCode", bean.getCpCode()));
        params.add(new BasicNameValuePair("cpCodeEncrypt", bean.getCpCodeEncrypt()));
        params.add(new BasicNameValuePair("userId", bean.getUserId()));
        params.add(new BasicNameValuePair("userIdEncrypt", bean.getUserIdEncrypt()));
        params.add(new BasicNameValuePair("controlWaitSystemId", bean.getControlWaitSystemId()));
        params.add(new BasicNameValuePair("controlWaitSystemIdEncrypt", bean.getControlWaitSystemIdEncrypt()));
        params.add(new BasicNameValuePair("acceptNum", bean.getAcceptNum()));
        // Optional fields are left out of the request when null rather than sent empty.
        if (bean.getRequestName() != null) {
            params.add(new BasicNameValuePair("requestName", bean.getRequestName()));
        }
        if (bean.getRequestTel() != null) {
            params.add(new BasicNameValuePair("requestTel", bean.getRequestTel()));
        }
        return HttpHelper.createRequest(this, handler, HttpHelper.RequestType.preProcRemoteStart, HttpHelper.ResponseFormat.JSON,
                config.getServerUrl(this) + "/external/preProcRemoteStart.do", params, true);
    }

    // ---- media: capture size, rotation, pen, overlay, application lock ----

    public LockAppManager lockAppManager;

    private int remotePixelWidth;
    private int remotePixelHeight;
    private OverlayLayout overlay;
    private DrawView drawView;

    /** The capture size the core gets at the session's start in place of the computed base size. */
    public void setRemotePixelSize(int width, int height) {
        // A width above 0 makes the next onMediaSessionStart use this size, while 0 lets it
        // compute one.
        remotePixelWidth = width;
        remotePixelHeight = height;
    }

    /** The display rotation index, for the core. */
    public void setCoreRotation(int rotation) {
        CoreService core = coreService;
        // Ignored when no core exists.
        if (core != null) core.setRotation(rotation);
    }

    /** On the main thread once the core started: capture size, overlay and application lock. */
    void onMediaSessionStart() {
        // Without an AVC encoder the core gets no capture size, but the overlay and app lock still
        // start.
        if (CodecUtil.getCodecInfo(MediaFormat.MIMETYPE_VIDEO_AVC) == null) {
            log.warn("no AVC encoder, no capture size for the core");
        } else {
            BasePixel base = new BasePixel(this);
            // Example: setRemotePixelSize(720, 1280) beforehand makes the base 720x1280 instead of
            // the computed size.
            if (remotePixelWidth > 0) {
                base.setBaseSize(remotePixelWidth, remotePixelHeight);
            } else {
                base.computeBaseSize();
            }
            // coreService is set here, because onControlConnected creates and starts it before
            // calling this method.
            coreService.setCaptureSize(base.getBaseMetrics().widthPixels, base.getBaseMetrics().heightPixels);
        }
        overlay = new OverlayLayout(this, uiHandler, R.layout.remote_control_connected, 1);
        overlay.show();
        if (lockAppEnabled) lockAppManager.start();
    }

    /** On the main thread when the session ended. */
    void onMediaSessionEnd() {
        // Stopped even if it was never started, since lockAppEnabled may have been false.
        lockAppManager.stop();
        if (overlay != null) {
            overlay.destroy();
            overlay = null;
        }
        // Removes any pen window the viewer left on screen.
        showPen(null);
    }

    /** The viewer's pen: DrawView over the screen with config; pen type 0 or null takes it away. */
    public void showPen(DrawView.PenConfig config) {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Pen type 0 counts as no pen, the same as null; with no window shown there is nothing to
        // remove.
        if (config == null || config.penType == 0) {
            if (drawView != null) {
                wm.removeView(drawView);
                drawView.release();
                drawView = null;
            }
            return;
        }
        // One DrawView is added once and reused; later configs only update it through setConfig.
        if (drawView == null) {
            drawView = new DrawView(this);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowTypeUtils.getWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // Full-screen and not focusable, so key input stays with the window below while the
            // pen draws on top.
            wm.addView(drawView, params);
        }
        drawView.setConfig(config);
    }
}
