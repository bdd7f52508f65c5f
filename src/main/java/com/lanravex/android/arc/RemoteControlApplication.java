package com.lanravex.android.arc;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.lanravex.android.arc.core.global.ControlBean;
import com.lanravex.android.arc.util.FileUtils;
import com.lanravex.android.arc.util.HttpHelper;
import com.lanravex.android.arc.util.PrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

/**
 * The application: creates the config and holds the state of the remote session that the screens,
 * the relay connections and the core share.
 */
public class RemoteControlApplication extends Application {

    private static final org.apache.a.l log = org.apache.a.l.a(RemoteControlApplication.class);

    private AppConfig config;
    private ExtensionIntentLazyArgs lazyArgs;

    public Handler uiHandler;

    public volatile boolean remoteControlRunning;
    public long sessionStartMillis;
    public long sessionEndMillis;
    public int screenStatus;

    public ControlBean controlBean;
    public String controlSessionName;
    public boolean vdMode;
    public boolean fbuEnabled;
    public boolean silentShutdown;
    public boolean chatSuppressed;
    public String serverUrl;

    private boolean penVisible;
    private Rect visibleRect;

    @Override
    public void onCreate() {
        super.onCreate();
        config = new ArcConfig(this);
        serverUrl = config.getServerUrl(this);
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleUiMessage(msg);
            }
        };
    }

    void handleUiMessage(Message msg) {
    }

    public AppConfig getConfig() {
        return config;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    public AppConfig getScreenConfig() {
        return config;
    }

    // ---- resources (ids read by the screens) ----

    /** Default background of the start screen. */
    public int getVideoWidth() {
        return R.drawable.bg_portrait;
    }

    /** Background of the accept-number screen. */
    public int getVideoHeight() {
        return R.drawable.bg_portrait;
    }

    /** Logo image. */
    public int getCoreVersion() {
        return R.drawable.logo;
    }

    /** Toast icon. */
    public int getAppVersion() {
        return R.drawable.ic_toast;
    }

    public int getConnectedIconRes() {
        return R.drawable.ic_connected;
    }

    public int getDisconnectedIconRes() {
        return R.drawable.ic_disconnected;
    }

    /** Launcher icon, packed into the lazy args. */
    public int getLocalPort() {
        return R.drawable.ic_launcher;
    }

    /** Connected icon, packed into the lazy args. */
    public int getMaxSize() {
        return R.drawable.ic_connected;
    }

    /** Disconnected icon, packed into the lazy args. */
    public int getPenMode() {
        return R.drawable.ic_disconnected;
    }

    /** Portrait background, packed into the lazy args. */
    public int getVdPort() {
        return R.drawable.bg_portrait;
    }

    /** Landscape background, packed into the lazy args. */
    public int getDisplayLimit() {
        return R.drawable.bg_landscape;
    }

    /** App name handed on as extAppName. */
    public int getRelayPort() {
        return R.string.app_name;
    }

    /** Identifies the set of images packed into the lazy args. */
    public String getAllowedPackage() {
        return getLocalPort() + "-" + getMaxSize() + "-" + getPenMode() + "-" + getVdPort() + "-" + getDisplayLimit();
    }

    // ---- lazy args ----

    public ExtensionIntentLazyArgs getLazyArgs() {
        return lazyArgs;
    }

    public void setLazyArgs(ExtensionIntentLazyArgs lazyArgs) {
        this.lazyArgs = lazyArgs;
    }

    public boolean loadLazyArgs(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            lazyArgs = (ExtensionIntentLazyArgs) in.readObject();
            return true;
        } catch (Exception e) {
            log.a("lazy args not loaded: " + file, e);
            return false;
        }
    }

    /** Loads the lazy args from the file the launching package named, if any. */
    public void loadLazyArgsFromPackage(Context context) {
        String path = PrefsHelper.getDefaultPrefs(context).getString("extLazyArgsFilePath", null);
        if (path != null) {
            loadLazyArgs(new File(path));
        }
    }

    // ---- main screen, controller package ----

    public Class<?> getChatActivityClass() {
        return null;
    }

    public Class<?> getRemoteServiceClass() {
        return null;
    }

    public String getControllerPackageName() {
        return config.getControllerPackageName();
    }

    public boolean hasControllerPackage() {
        return getControllerPackageName() != null;
    }

    public void openFile(File file) {
        FileUtils.openFile(this, file, null);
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
    }

    public void setPenVisible(boolean visible) {
        this.penVisible = visible;
    }

    public boolean isPenVisible() {
        return penVisible;
    }

    public void updatePenVisibility(boolean visible, Rect rect) {
        this.penVisible = visible;
        this.visibleRect = rect;
    }

    public Rect getVisibleRect() {
        return visibleRect;
    }

    public void setControlSessionName(String name) {
        this.controlSessionName = name;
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
        if (bean.getRequestName() != null) {
            params.add(new BasicNameValuePair("requestName", bean.getRequestName()));
        }
        if (bean.getRequestTel() != null) {
            params.add(new BasicNameValuePair("requestTel", bean.getRequestTel()));
        }
        return HttpHelper.createRequest(this, handler, HttpHelper.RequestType.preProcRemoteStart, HttpHelper.ResponseFormat.JSON,
                config.getServerUrl(this) + "/external/preProcRemoteStart.do", params, true);
    }

    // ---- session members (declarations only; the session and media work fill them) ----

    public interface CoreService {
        boolean isRunning();
    }

    public interface LockAppManager {
        void setOtherwiseList(String json);
    }

    public CoreService coreService;
    public LockAppManager lockAppManager;

    public void startControl(String controlWaitSystemId) {
    }

    public void startCoreService(ControlBean bean) {
    }

    public void cancelRemoteControl() {
    }

    public void stopRemoteControl() {
    }

    public void forceShutdown() {
    }

    public void setRemotePixelSize(int width, int height) {
    }
}
