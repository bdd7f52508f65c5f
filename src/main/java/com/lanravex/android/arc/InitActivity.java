/*
 * Decides where the app goes on start. If a core is already running it jumps to ChatActivity.
 * Otherwise the user picks a configured web server, the server is asked whether a newer main
 * binary exists, and startup then branches by device: it either takes server settings from a
 * signed caller, hands off to the getSamsungMainPackage() package, or goes straight on. Every
 * route ends in proceedNormally, which starts RegDeviceService and then the main activity. Handler
 * messages 1 to 5 run each step on the main thread. The forced server fields, selectedServer,
 * coreVersion and pendingInstallPackage carry state between dialog callbacks, the HTTP callback
 * and onResume.
 */
package com.lanravex.android.arc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravex.android.arc.service.regdevice.DeviceRegistry;
import com.lanravex.android.arc.service.regdevice.RegDeviceServer;
import com.lanravex.android.arc.service.regdevice.RegDeviceService;
import com.lanravex.android.arc.util.ConnectionConfig;
import com.lanravex.android.arc.util.DisplayUtils;
import com.lanravex.android.arc.util.FileUtils;
import com.lanravex.android.arc.util.HttpHelper;
import com.lanravex.android.arc.util.PackageIntents;
import com.lanravex.android.arc.util.PrefsHelper;
import com.lanravex.android.arc.util.SignatureVerifier;
import com.lanravex.android.arc.core.message.UdpSender;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class InitActivity extends Activity {

    private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(InitActivity.class);

    RemoteControlApplication app;

    LinearLayout defaultLayout;
    ProgressBar progressBar;

    Context context;
    Handler handler;

    long startTime;

    /**
     * URI of the web server picked in chooseWebServer; null when no server list is configured, in
     * which case every reader falls back to getWebServerUri.
     */
    String forcedWebServer;
    /**
     * host:port built from the picked entry's reg device server, with the same null fallback to
     * the configured RegDeviceServer in launchSamsungMain.
     */
    String forcedRegDeviceServer;
    /**
     * Picked list entry, read by saveSelectedServer to write the web server settings prefs just
     * before proceeding.
     */
    ServerItem selectedServer;
    /**
     * Set once proceedNormally has run, so onConfigurationChanged, which reinflates the layout,
     * restores the start background instead of leaving the progress bar showing.
     */
    boolean normalFlowStarted;

    /**
     * Package whose install was handed to another screen; onResume checks its installed version
     * when the user comes back and either resumes routing or ends the activity.
     */
    String pendingInstallPackage;

    /**
     * Value of coreBean.vd from the update response; routeByDevice drops its first character and
     * parses the rest as a minimum API level.
     */
    String coreVersion;

    /**
     * Renders ServerItem rows for the server choice dialog: server name, URI, and a check mark on
     * the entry chosen on an earlier launch.
     */
    private class WebServerAdapter extends ArrayAdapter<ServerItem> {

        private class RowHolder {
            private TextView nameView;
            private TextView subView;
            private ImageView checkView;
        }

        private int rowLayout;

        public WebServerAdapter(Context context, int resource,
                ServerItem[] items) {
            super(context, resource, items);
            this.rowLayout = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RowHolder holder = null;
            // A row is inflated only when no recycled view is offered; the holder kept in the
            // view's tag saves repeated findViewById calls on reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
                holder = new RowHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.nameText);
                holder.subView = (TextView) convertView.findViewById(R.id.subText);
                holder.checkView = (ImageView) convertView.findViewById(R.id.checkImage);
                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }

            ServerItem item = getItem(position);
            if (item != null) {
                holder.nameView.setText(item.server.getWebServer().getName());
                holder.subView.setText(item.server.getWebServer().getUri());

                // INVISIBLE rather than GONE keeps the check mark's space, so the text does not
                // shift between checked and unchecked rows.
                if (item.selected) {
                    holder.checkView.setVisibility(View.VISIBLE);
                } else {
                    holder.checkView.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }
    }

    /**
     * Pairs a ConnectionConfig with whether its web server URI equals the lastForceExtWebServerUri
     * pref.
     */
    private class ServerItem {
        public ConnectionConfig server;
        public boolean selected;
    }

    /**
     * Left empty without calling super, so the back key does nothing here; the screen is left only
     * through dialog buttons or finish().
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * When a configuration change is delivered here instead of recreating the activity, the layout
     * is inflated again and the old view fields are replaced. The background set by
     * showDefaultBackground must then be applied again once the normal flow has begun.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initViews();
        if (normalFlowStarted) {
            showDefaultBackground();
        }
    }

    /**
     * Launch extras. Close-up means stop a running core and quit. Start-up carries an accept
     * number that is forwarded to the main activity and kept in prefs across an install.
     */
    boolean simpleAutoCloseUp;
    boolean simpleAutoStartUp;
    String simpleAutoStartAcceptNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.info("start activity - " + new Date());

        simpleAutoCloseUp = getIntent().getBooleanExtra("simpleAutoCloseUpControl", false);
        simpleAutoStartUp = getIntent().getBooleanExtra("simpleAutoStartUpControl", false);
        if (simpleAutoStartUp) {
            simpleAutoStartAcceptNum = getIntent().getStringExtra("simpleAutoStartUpControlAcceptNum");
            log.debug("simple auto startup accept num >> " + simpleAutoStartAcceptNum);
            DisplayUtils.lockCurrentOrientation(this);
        }

        app = (RemoteControlApplication) getApplicationContext();
        context = this;

        // FLAG_SECURE keeps this window out of screenshots and non-secure displays.
        if (app.getConfig().isSecureScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Reference time for proceedNormally, which holds the splash until at least 1000 ms after
        // this point.
        startTime = System.currentTimeMillis();

        log.info("BuildConfig.DEBUG? false");
        // Reset on every launch; installFromPrivateFile and the market path in installMain set
        // these before finishing.
        PrefsHelper.putDefaultPref(this, "installedMonitorMainPackage", false);
        PrefsHelper.putDefaultPref(this, "installedMonitorCorePackage", false);
        PrefsHelper.putDefaultPref(this, "restartSimpleAutoStartupAcceptNum", null);

        // Main-thread dispatcher. 1 starts the main activity. 2 jumps to ChatActivity when a core
        // is already running. 3 routes by device. 4 shows an HTML message dialog whose buttons
        // either finish or open settings. 5 offers the main update. Callbacks post here, so UI
        // work runs on the thread that created this handler.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    startMainActivity();

                } else if (msg.what == 2) {
                    // Drops a pending delayed 1 so the splash timer set by proceedNormally cannot
                    // also start the main activity after the chat screen has opened.
                    handler.removeMessages(1);
                    Intent intent = new Intent(InitActivity.this,
                            ChatActivity.class);
                    startActivity(intent);
                    InitActivity.this.finish();
                } else if (msg.what == 3) {
                    routeByDevice();
                } else if (msg.what == 4) {
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setCancelable(false)
                            .setMessage(Html.fromHtml((String) msg.obj))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setNeutralButton(R.string.shortcut_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(context, SettingsActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .create();

                    // The message can arrive after finish() has been called; the dialog is skipped
                    // then, since the window may already be going away.
                    if (!isFinishing()) {
                        dialog.show();
                    }

                } else if (msg.what == 5) {
                    // Offers this app's own package, fetched as file arc_main.apk under type
                    // "public".
                    installMain(getString(R.string.update_main_apk), getPackageName(), "public", "arc_main.apk");
                }
            }
        };

        // With an external core, a UDP ISRUNNING probe decides: a RUNNING reply posts 2. The
        // checks below start anyway and are cut short if that reply arrives.
        if (app.getConfig().isExternalCore()) {

            UdpSender.ResponseCallback cb = new UdpSender.ResponseCallback() {
                @Override
                public void onResponse(String result) {
                    log.debug("running result => " + result);
                    if (result != null && result.equals("RUNNING")) {
                        handler.sendEmptyMessage(2);
                    }
                }
            };

            UdpSender.sendWithCallback("ISRUNNING", cb);
        } else {
            // Close-up request: stop a running in-process core and leave without showing anything.
            if (simpleAutoCloseUp) {
                if (app.coreService != null && app.coreService.isRunning()) {
                    app.coreService.stop();
                }
                finish();
                return;
                
            } else {

                // A running in-process core means a session is live, so go straight to the chat
                // screen.
                if (app.coreService != null && app.coreService.isRunning()) {
                    startActivity(new Intent(this, ChatActivity.class));
                    finish();
                    return;
                }

                app.forceShutdown();
            }
        }

        // Layout first, then the server choice; every later step continues from a dialog, HTTP or
        // handler callback.
        initViews();
        checkWebServers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.debug("onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
    }

    /**
     * Copies a file from the private files dir into ModuleLoader's app data path, hands it to
     * ModuleLoader for install, records which package was installed (type 1 main, otherwise core)
     * and finishes. Only the last segment of path is used, since openFileInput takes a bare name
     * inside getFilesDir. Any file other than arc_main.apk marks the getSamsungMainPackage()
     * package as pending.
     */
    public void installFromPrivateFile(final int type, String path, String fileName) {

        log.debug("path:" + path + " fileName:" + fileName);

        if (!fileName.equals("arc_main.apk")) {
            this.pendingInstallPackage = app.getConfig().getSamsungMainPackage();
        }

        Toast toast = UserAcceptNumActivity.showToast(this, getString(R.string.install_update_message), null);

        File installFile = null;

        try {
            installFile = new File(ModuleLoader.getAppDataPath(this) + File.separator + fileName);
            // An old copy is removed first. A copy error is only printed; the size test below
            // catches a failed or empty copy.
            if (installFile.exists()) {
                installFile.delete();
            }
            FileUtils.copyStream(openFileInput(new File(path).getName()), new FileOutputStream(installFile));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing or zero-length file counts as failure: the progress toast is cancelled, the
        // failure toast is shown and the activity quits.
        if (!installFile.exists() || installFile.length() == 0) {
            if (toast != null) {
                toast.cancel();
            }

            UserAcceptNumActivity.showToast(this, getString(R.string.manual_direct_install_failed), toast);
            finish();
            return;

        }

        ModuleLoader.installFromFile(this, installFile);

        if (type == 1) {
            PrefsHelper.putDefaultPref(this, "installedMonitorMainPackage", true);
        } else {
            PrefsHelper.putDefaultPref(this, "installedMonitorCorePackage", true);
        }

        // Keeps the accept number under restartSimpleAutoStartupAcceptNum, which onCreate
        // otherwise resets to null on the next launch.
        if (simpleAutoStartUp) {
            PrefsHelper.putDefaultPref(this, "restartSimpleAutoStartupAcceptNum", simpleAutoStartAcceptNum);
        }

        finish();
        return;
    }

    /**
     * With no configured server list, the update check goes to the default web server URI;
     * otherwise the user picks a server first.
     */
    private void checkWebServers() {
        ConnectionConfig[] items = app.getConfig().getWebServers(this);
        if (items == null || items.length == 0) {
            checkMainAppUpdate(app.getConfig().getWebServerUri(context));
            return;
        }

        chooseWebServer();
    }

    /**
     * Builds one ServerItem per configured server and marks the one whose URI equals
     * lastForceExtWebServerUri. For example, if prefs hold the second server's URI, only row two
     * shows a check. Picking a row stores it in fields and prefs, then runs the update check
     * against that server; cancel ends the activity.
     */
    private void chooseWebServer() {
        ConnectionConfig[] itemServers = app.getConfig().getWebServers(this);
        String forcedExtWebServerUri = PrefsHelper.getDefaultPrefs(this).getString(
                "lastForceExtWebServerUri", null);

        ServerItem[] items = new ServerItem[itemServers.length];
        for (int i = 0; i < itemServers.length; i++) {
            ConnectionConfig config = itemServers[i];
            items[i] = new ServerItem();
            items[i].server = config;
            if (forcedExtWebServerUri != null
                    && config.getWebServer().getUri().equals(forcedExtWebServerUri)) {
                items[i].selected = true;
            }
        }

        final WebServerAdapter adapter = new WebServerAdapter(this,
                R.layout.webservers_list_row, items);

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.select_connected_servers)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                finish();
                            }
                        })
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ServerItem item = adapter.getItem(which);
                        selectedServer = item;
                        forcedWebServer = item.server.getWebServer().getUri();
                        forcedRegDeviceServer = item.server.getRegDeviceServer().host + ":" + item.server.getRegDeviceServer().port;
                        // Remembered so the next launch marks this row as checked.
                        PrefsHelper.putDefaultPref(context, "lastForceExtWebServerUri",
                                forcedWebServer);

                        // When isSamsungDevice() is false, the choice is written to the settings
                        // prefs right away. Otherwise saveSelectedServer writes it later, and only
                        // on the routeByDevice branches that continue in this app.
                        if (!ModuleLoader.isSamsungDevice()) {
                            PrefsHelper.putDefaultPref(context, "settingsWebServerSsl", item.server.getWebServer().getScheme().equals("https"));
                            PrefsHelper.putDefaultPref(context, "settingsWebServerHost", item.server.getWebServer().getHost());
                            PrefsHelper.putDefaultPref(context, "settingsWebServerPort", String.valueOf(item.server.getWebServer().getPort()));
                            PrefsHelper.putDefaultPref(context, "webServerHostAndPort", forcedWebServer);
                            PrefsHelper.putDefaultPref(context, "settingsRegDeviceServerHostAndPort", forcedRegDeviceServer);
                        }

                        checkMainAppUpdate(forcedWebServer);
                    }
                }).create().show();
    }

    void installMain(final String message, final String packageName, String type, final String fileName) {
        log.info("install main >>>>>>>>>>>>> " + packageName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        int useInstallWay = app.getConfig().getInstallType();
        if (type != null && type.equals("samsung")) {
            useInstallWay = app.getConfig().getSamsungInstallType();
        }

        if (useInstallWay == 2) {

            // Stored before the dialog is shown, so the accept number survives if the user leaves
            // for the store.
            if (simpleAutoStartUp) {
                PrefsHelper.putDefaultPref(this, "restartSimpleAutoStartupAcceptNum", simpleAutoStartAcceptNum);
            }

            builder.setPositiveButton(R.string.google_play_install, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Remembers the getSamsungMainPackage() package so onResume re-checks its
                    // version when the user returns from the store.
                    if (packageName.equals(app.getConfig().getSamsungMainPackage())) {
                        pendingInstallPackage = packageName;
                    }

                    Uri marketUri = Uri.parse(String.format(
                            "market://details?id=%s", packageName));
                    log.info("get play sotre => " + marketUri.getQuery());
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                            marketUri);
                    startActivity(marketIntent);

                    UserAcceptNumActivity.showToast(context, getString(R.string.install_update_message), null).show();
                    // For the monitor main package the install is marked and the activity ends.
                    // For other packages it stays open to be resumed.
                    if (packageName.equals(app.getConfig().getMonitorMainPackage())) {
                        PrefsHelper.putDefaultPref(context, "installedMonitorMainPackage", true);
                        if (simpleAutoStartUp) {
                            PrefsHelper.putDefaultPref(context, "restartSimpleAutoStartupAcceptNum", simpleAutoStartAcceptNum);
                        }
                        finish();
                    }
                }
            });
        } else {
            builder.setPositiveButton(R.string.manual_install, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {

                        // A UUID without dashes gives 32 hex characters, so each download gets a
                        // distinct name in getFilesDir(), such as <32 hex>_arc_main.apk. The final
                        // copy goes to desPath under the plain fileName.
                        String tempKey = UUID.randomUUID().toString()
                                .replaceAll("-", "");

                        String downPath = getFilesDir().getPath()
                                + File.separator + tempKey + "_" + fileName;
                        String desPath = ModuleLoader.getAppDataPath(context)
                                + File.separator + fileName;

                        // Horizontal determinate progress; cancelling it stops the downloader and
                        // leaves the activity.
                        ProgressDialog pd = new ProgressDialog(context);
                        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        pd.setMessage(getString(R.string.application_download));
                        pd.setIndeterminate(false);

                        final ApkDownloader downloader = new ApkDownloader(context,
                                pd, 1, downPath, desPath, fileName);

                        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                downloader.cancel();
                                finish();
                            }
                        });

                        String host =
                                forcedWebServer == null ? app
                                .getConfig().getWebServerUri(context) : forcedWebServer;

                        downloader.execute(String.format(
                                "%s/download/mobile_binary/android/%s/%s",
                                host, type, fileName));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        builder.create().show();
    }

    /**
     * Decodes a drawable and re-encodes it as PNG bytes so it can be stored in
     * ExtensionIntentLazyArgs; the quality argument has no effect on lossless PNG. decodeResource
     * returns the density-scaled bitmap, which is the size the log line reports.
     */
    private byte[] loadResourcePng(int resId) {
        Bitmap bm = BitmapFactory.decodeResource(getResources(), resId);
        log.info("load background[" + DisplayUtils.getDensityName(this) + "] : " + bm.getWidth() + "x" + bm.getHeight());

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, bao);
        byte[] ret = bao.toByteArray();

        try {
            bao.close();
        } catch (IOException ignore) {}

        return ret;
    }

    /**
     * Builds, off the main thread, an explicit intent to InitActivity inside the
     * getSamsungMainPackage() package. The intent carries the server settings, app name and flags
     * that routeByDevice's first branch reads on the other side. Result 3 asks for an install; 4
     * carries the ready intent.
     */
    private void launchSamsungMain(final PackageInfo info) {
        AsyncTask<Void, Void, LaunchResult> task = new AsyncTask<Void, Void, LaunchResult>() {

            @Override
            protected LaunchResult doInBackground(Void... params) {
                LaunchResult ret;

                long st = System.currentTimeMillis();

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(app.getConfig().getSamsungMainPackage(), "com.lanravex.android.arc.InitActivity"));

                RegDeviceServer rds = app.getConfig().getRegDeviceServer(context);

                // Both server extras fall back to the configured defaults when no list choice was
                // made.
                intent.putExtra("extWebServer", forcedWebServer == null ? app.getConfig().getWebServerUri(context) : forcedWebServer);
                intent.putExtra("extRegDeviceServer", forcedRegDeviceServer == null ?
                        rds.host + ":" + rds.port : forcedRegDeviceServer);
                intent.putExtra("extAppName", getString(app.getAppNameRes()));
                intent.putExtra("extSolution", app.getConfig().isSolution());
                intent.putExtra("extRegDeviceEnabled", getResources().getBoolean(R.bool.reg_device_enabled));

                log.info("samsung intent >> " + intent);

                // Uses the same versionCode threshold as onResume: 99 or below leads to the
                // install prompt instead of a launch.
                if (info.versionCode <= 99) {
                    ret = new LaunchResult(3);

                } else {

                    // This package sends no image args. Every other package passes its own icons
                    // and backgrounds through the lazy args file.
                    if (getPackageName().equals("com.lanravex.android.arc.asp")) {
                        log.info("samsung [asp main]");

                    } else {

                        log.info("samsung [other main]");

                        String extMd5 = PrefsHelper.getDefaultPrefs(context).getString("extMd5", null);
                        // Images are re-encoded and serialized again only when the stored extMd5
                        // differs from getExtImagesKey(); otherwise the file path already kept in
                        // prefs is sent.
                        if (extMd5 == null || !extMd5.equals(app.getExtImagesKey())) {

                            log.debug("load extension resource ~ [new]");

                            ExtensionIntentLazyArgs lazyArgs = new ExtensionIntentLazyArgs();
                            lazyArgs.setExtIconLauncher(loadResourcePng(app.getExtIconLauncherRes()));
                            lazyArgs.setExtIconConnected(loadResourcePng(app.getExtIconConnectedRes()));
                            lazyArgs.setExtIconDisconnected(loadResourcePng(app.getExtIconDisconnectedRes()));
                            lazyArgs.setExtBgPortrait(loadResourcePng(app.getExtBgPortraitRes()));
                            lazyArgs.setExtBgLandscape(loadResourcePng(app.getExtBgLandscapeRes()));

                            // save args object
                            try {
                                // Any earlier args files are deleted so the directory holds a
                                // single one, named by nanoTime.
                                File checkDir = new File(ModuleLoader.getAppDataPath(context), "ext-lazy-args");
                                if (checkDir.exists()) {
                                    File[] listFiles = checkDir.listFiles();
                                    for (File f : listFiles) {
                                        f.delete();
                                    }
                                } else {
                                    checkDir.mkdirs();
                                }

                                File file = new File(checkDir, String.valueOf(System.nanoTime()));
                                // try-with-resources closes the stream even when writeObject
                                // throws.
                                try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
                                    oos.writeObject(lazyArgs);
                                }

                                // The key and path prefs are updated only after a successful
                                // write, so a failed write is retried on the next launch.
                                PrefsHelper.putDefaultPref(context, "extMd5", app.getExtImagesKey());
                                PrefsHelper.putDefaultPref(context, "extLazyArgsFilePath", file.getPath());

                            } catch (Exception e) {
                                log.debug("", e);
                            }

                        }

                        intent.putExtra("extLazyArgsFilePath",
                                PrefsHelper.getDefaultPrefs(context).getString("extLazyArgsFilePath", null));

                    }

                    // Sent alongside getCallingPackage(), which the receiving side checks through
                    // startActivityForResult.
                    intent.putExtra("callingPackageName", getPackageName());

                    log.info("start samsung main activity. duration:" + (System.currentTimeMillis() - st));

                    ret = new LaunchResult(4, intent);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(LaunchResult result) {
                // Runs on the main thread, so the dialog and startActivity calls are allowed here.
                // Because this activity finishes right after launching, onActivityResult only
                // logs.
                if (result.resultCode == 3) {
                    // install
                    installMain(getString(R.string.install_or_update_samsung_main), app.getConfig().getSamsungMainPackage(), "samsung", "arc_main_samsung.apk");

                } else if (result.resultCode == 4) {
                    // launch
                    Intent intent = result.intent;
                    startActivityForResult(intent, 0);
                    finish();
                }
            }
        };

        task.execute();
    }


    /**
     * Skips the check and routes at once when running as the getSamsungMainPackage() package or
     * when an update check override is set. Otherwise it posts fixed parameters to
     * url/external/getMobileBinary.do. A higher mainBean.appVersionCode than installed posts 5
     * (offer update), anything else posts 3 (route). Refusals, parse errors and network failures
     * post 4 with a matching message.
     */
    private void checkMainAppUpdate(String url) {
        log.debug("check update main app >> " + url);

        if (getPackageName().equals(app.getConfig().getSamsungMainPackage()) || app.getConfig().getUpdateCheckOverride() != null) {
            handler.sendEmptyMessage(3);
            return;
        }

        // Installed versionCode of this app, compared against the server's appVersionCode below.
        final PackageInfo info = PackageIntents.getPackageInfo(this, getPackageName());

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("os", "android"));
        params.add(new BasicNameValuePair("integration", String.valueOf(false)));
        params.add(new BasicNameValuePair("model", "main_knox"));
        params.add(new BasicNameValuePair("version", String.valueOf(Build.VERSION.SDK_INT)));
        params.add(new BasicNameValuePair("deviceModel", Build.MODEL));
        params.add(new BasicNameValuePair("manufacturers", "samsung"));

        // The signing certificate SHA-1 is sent only when fingerprint checking is configured; a
        // mismatch comes back as notMatchFingerPrint.
        if (app.getConfig().isFingerPrintCheck()) {
            params.add(new BasicNameValuePair("fingerPrint", SignatureVerifier.getSignatureSha1(context)));
        }

        for (NameValuePair nvp : params) {
            log.debug("[http parameter >> k:[" + nvp.getName() + "] v:[" + nvp.getValue() + "]");
        }

        HttpHelper.createRequest(
                this,
                null,
                HttpHelper.RequestType.getMobleBinaryCore,
                HttpHelper.ResponseFormat.JSON,
                url + "/external/getMobileBinary.do",
                params,
                true, 30000, "utf-8",
                new HttpHelper.ResultCallback() {
                    @Override
                    public void onSuccess(HttpHelper.Result result) {
                        JSONObject json = (JSONObject) result.data;

                        try {
                            String resultString = json.getString("result");
                            log.debug("[http response] >> " + json.toString());
                            log.debug("result:" + resultString);

                            if (resultString.equals("success")) {

                                JSONObject appInfo = json.getJSONObject("mainBean");

                                // coreVersion is kept only when coreBean exists and vd is
                                // non-empty, so routeByDevice's substring(1) never sees null or an
                                // empty string.
                                if (!json.isNull("coreBean")) {
                                    JSONObject coreBean = json.getJSONObject("coreBean");
                                    String coreVersion = coreBean.optString("vd");
                                    if (!coreBean.isNull("vd") && !TextUtils.isEmpty(coreVersion)) {
                                        InitActivity.this.coreVersion = coreVersion;
                                    }
                                }

                                log.debug("main app verson : " + appInfo.getInt("appVersionCode") + " / " + info.versionCode);

                                // For example, server 120 against installed 118 posts 5; equal or
                                // lower server versions continue routing.
                                if (appInfo.getInt("appVersionCode") > info.versionCode) {
                                    log.debug("update available");
                                    Message msg = handler.obtainMessage(5);
                                    msg.obj = appInfo;
                                    msg.sendToTarget();

                                } else {
                                    handler.sendEmptyMessage(3);
                                }

                            } else if (resultString.equals("notSupportManufacturers")) {
                                Message msg = handler.obtainMessage(4);
                                msg.obj = String.format(getString(R.string.not_support_manufacturers), "");
                                msg.sendToTarget();

                            } else if (resultString.equals("notMatchFingerPrint")) {
                                Message msg = handler.obtainMessage(4);
                                msg.obj = getString(R.string.not_match_finger_print);
                                msg.sendToTarget();

                            }else if (resultString.equals("failed")) {
                                Message msg = handler.obtainMessage(4);
                                msg.obj = getString(R.string.mobule_check_error);
                                msg.sendToTarget();

                            }
                        } catch (Exception e) {
                            log.debug("failed", e);
                            e.printStackTrace();
                            Message msg = handler.obtainMessage(4);
                            msg.obj = getString(R.string.mobule_check_error);
                            msg.sendToTarget();
                        }
                    }

                    @Override
                    public void onFailure(HttpHelper.Result result) {
                        log.error("onFailed");
                        ConnectivityManager connManager = (ConnectivityManager) app.getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo net = connManager.getActiveNetworkInfo();
                        if (net != null && net.isConnected()) {
                            Message msg = handler.obtainMessage(4);
                            msg.obj = getString(R.string.reg_device_not_connected_message);
                            msg.sendToTarget();

                        } else {
                            Message msg = handler.obtainMessage(4);
                            msg.obj = getString(R.string.network_not_connected);
                            msg.sendToTarget();
                        }
                    }
                },
                null);
    }

    /**
     * Inflates the init layout again and rebinds the view fields; in auto start mode autoLayout is
     * shown in place of the default layout.
     */
    private void initViews() {
        setContentView(R.layout.init);
        this.defaultLayout = (LinearLayout) findViewById(R.id.defaultLayout);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        if (simpleAutoStartUp) {
            LinearLayout autoLayout = (LinearLayout) findViewById(R.id.autoLayout);
            defaultLayout.setVisibility(View.GONE);
            autoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the spinner and shows the app's start background on the default layout.
     */
    private void showDefaultBackground() {
        progressBar.setVisibility(View.GONE);
        defaultLayout.setBackgroundResource(app.getStartBackgroundRes());
    }

    /**
     * Targets UserSelectActivity when user selection is both supported and enabled, else the app's
     * main activity class. The auto start extras are forwarded, and the fade transition applies to
     * this activity's exit.
     */
    private void startMainActivity() {
        Class<?> activityCls = app.getMainActivityClass();
        if (app.getConfig().isUserSelectSupported() && app.getConfig().isUserSelectEnabled()) {
            activityCls = UserSelectActivity.class;
        }

        log.info("starting... main activity : " + activityCls);

        Intent intent = new Intent(this, activityCls);
        intent.putExtra("simpleAutoStartUpControl", simpleAutoStartUp);
        intent.putExtra("simpleAutoStartUpControlAcceptNum", simpleAutoStartAcceptNum);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Final step of every route: mark the flow as started, show the background, start
     * RegDeviceService if the device is registered, then start the main activity no earlier than
     * 1000 ms after onCreate.
     */
    private void proceedNormally() {

        log.info("go normal.");

        normalFlowStarted = true;

        showDefaultBackground();

        boolean serviceStarted = false;

        if (DeviceRegistry.isRegistered(this)) {
            // Running as the getSamsungMainPackage() package with the service alive, a changed reg
            // device host:port sends the service a remove request, and that request takes the
            // place of the plain start below.
            if (getPackageName().equals(app.getConfig().getSamsungMainPackage())) {
                if (PackageIntents.isServiceRunning(this, RegDeviceService.class.getName())) {
                    String lastRegDeviceHostAndPort = PrefsHelper.getDefaultPrefs(this).getString("lastRegDeviceHostAndPort", null);
                    RegDeviceServer regDeviceServer = app.getConfig().getRegDeviceServer(this);
                    String currentRegDeviceHostAndPort = regDeviceServer.host + ":" + regDeviceServer.port;
                    log.info("check reg device host and port >> " +  currentRegDeviceHostAndPort + " = " + lastRegDeviceHostAndPort);
                    // A null last value means nothing was recorded yet, so no remove is sent.
                    if (lastRegDeviceHostAndPort != null &&
                            !currentRegDeviceHostAndPort.equals(lastRegDeviceHostAndPort)) {
                        Intent intent = new Intent(this, RegDeviceService.class);
                        intent.putExtra("remove", true);
                        android.support.v4.content.ContextCompat.startForegroundService(this, intent);

                        serviceStarted = true;
                    }
                }
            }

            if (!serviceStarted) {
                // ContextCompat uses startForegroundService on Android 8 and later and
                // startService before, so the service must call startForeground promptly on newer
                // versions.
                android.support.v4.content.ContextCompat.startForegroundService(this, new Intent(this, RegDeviceService.class));
            }
        }

        // For example, 350 ms after onCreate gives a delay of 650 ms; past 1000 ms the message is
        // sent at once.
        long delay = 1000 - (System.currentTimeMillis() - startTime);
        log.debug("delay : " + delay);
        if (delay > 0) {
            handler.sendEmptyMessageDelayed(1, delay);
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Runs after the update check (message 3) and again from onResume once a pending install is in
     * place.
     */
    private void routeByDevice() {
        if (ModuleLoader.isSamsungDevice()) {

            log.info("samsung device.");

            // Running as the package that launchSamsungMain targets: the caller's extras replace
            // the local server and branding settings.
            if (getPackageName().equals(app.getConfig().getSamsungMainPackage())) {

                // Only a package signed as this one, started with startActivityForResult so that the
                // system names it, may hand on its servers and its lazy args file.
                String callerPackageName = getCallingPackage();
                if (callerPackageName == null || getPackageManager().checkSignatures(getPackageName(), callerPackageName) != PackageManager.SIGNATURE_MATCH) {
                    proceedNormally();
                    return;
                }
                String extWebServer = getIntent().getStringExtra("extWebServer");
                boolean extRegDeviceEnabled = getIntent().getBooleanExtra("extRegDeviceEnabled", false);
                String extRegDeviceServer = getIntent().getStringExtra("extRegDeviceServer");
                boolean extSolution = getIntent().getBooleanExtra("extSolution", false);

                log.info("samsung main apk has been executed. caller[" + callerPackageName + "]");
                log.info("extWebServer:[" + extWebServer + "] extRegDeviceServer:" + extRegDeviceServer + " / " + extRegDeviceEnabled);

                PrefsHelper.putDefaultPref(this, "extRegDeviceDisabled", !extRegDeviceEnabled);
                PrefsHelper.putDefaultPref(this, "extLastCallingPackageName", callerPackageName);
                PrefsHelper.putDefaultPref(this, "extSolution", extSolution);

                if (getIntent().hasExtra("extAppName")) {
                    PrefsHelper.putDefaultPref(this, "extAppName", getIntent().getStringExtra("extAppName"));
                    log.debug("ext app name: " + getIntent().getStringExtra("extAppName"));
                } else {
                    PrefsHelper.getDefaultPrefs(this).edit().remove("extAppName").commit();
                }

                // Lazy args are cleared when the extra is absent or the file cannot be loaded, so
                // stale branding from an earlier caller is not kept.
                if (getIntent().hasExtra("extLazyArgsFilePath")) {
                    File argsObjFile = new File(getIntent().getStringExtra("extLazyArgsFilePath"));
                    if (!app.loadLazyArgs(argsObjFile)) {
                        app.setLazyArgs(null);
                    }

                } else {
                    app.setLazyArgs(null);
                }

                Uri uri = Uri.parse(extWebServer);
                boolean ssl = uri.getScheme().startsWith("https");
                String port = uri.getPort() != -1 ? String.valueOf(uri.getPort()) : (ssl ? "443" : "80");

                PrefsHelper.putDefaultPref(this, "settingsWebServerSsl", ssl);
                PrefsHelper.putDefaultPref(this, "settingsWebServerHost", uri.getHost());
                PrefsHelper.putDefaultPref(this, "settingsWebServerPort", port);
                PrefsHelper.putDefaultPref(this, "webServerHostAndPort", extWebServer);
                PrefsHelper.putDefaultPref(this, "settingsRegDeviceServerHostAndPort", extRegDeviceServer);

                proceedNormally();

            } else {

                // Acting as the launching side: record this app's solution flag, then choose
                // between continuing here and delegating.
                PrefsHelper.putDefaultPref(this, "extSolution", app.getConfig().isSolution());

                // A configured bypass for any manufacturer other than "samsung" continues here
                // directly.
                if (app.getConfig().isManufacturerBypass() && app.getConfig().getBypassManufacturer() != null && !app.getConfig().getBypassManufacturer().equals("samsung")) {
                    proceedNormally();

                } else {

                    // compare api level
                    int nkApi = Integer.MAX_VALUE;
                    // Without a usable coreVersion, nkApi stays Integer.MAX_VALUE, so the SDK test
                    // fails unless forced. For example, a vd of "A26" parses to 26, and a
                    // non-numeric rest is only logged.
                    if (coreVersion != null) {
                        String apiLevel = coreVersion.substring(1);
                        try {
                            nkApi = Integer.parseInt(apiLevel);
                        } catch (NumberFormatException ignore) {
                            log.debug("", ignore);
                        }
                    }

                    // Meeting the minimum API, or the use_force_knox_sdk resource being true, sets
                    // useInnerKnoxSdk and continues here with the chosen server saved.
                    if (Build.VERSION.SDK_INT >= nkApi || getResources().getBoolean(R.bool.use_force_knox_sdk)) {
                        log.info("using inner knox sdk. min api[" + nkApi + "] level = " + Build.VERSION.SDK_INT + (getResources().getBoolean(R.bool.use_force_knox_sdk) ? " force using knox sdk." : ""));

                        PrefsHelper.putDefaultPref(this, "useInnerKnoxSdk", true);
                        saveSelectedServer();
                        proceedNormally();

                    } else {
                        // From Android N on, the flow continues here with useInnerKnoxSdk false,
                        // as the log line describes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            log.info("check is performed in the following binary stage. min api[" + nkApi + "] level = " + Build.VERSION.SDK_INT);
                            PrefsHelper.putDefaultPref(this, "useInnerKnoxSdk", false);
                            saveSelectedServer();
                            proceedNormally();
                        } else {
                            // Below N, startup is delegated to the getSamsungMainPackage()
                            // package: install it when absent, else launch it.
                            PrefsHelper.putDefaultPref(this, "useInnerKnoxSdk", false);
                            PackageInfo info = PackageIntents.getPackageInfo(this, app.getConfig().getSamsungMainPackage());
                            if (info == null) {
                                installMain(getString(R.string.install_or_update_samsung_main), app.getConfig().getSamsungMainPackage(), "samsung", "arc_main_samsung.apk");
                            } else {
                                log.info("samsung main apk is installed. [v=" + info.versionCode + "]");
                                launchSamsungMain(info);
                            }
                        }
                    }
                }

            }

        } else {

            PrefsHelper.putDefaultPref(this, "extSolution", app.getConfig().isSolution());

            log.info("not samsung device.");
            proceedNormally();
        }
    }

    /**
     * Writes the chosen server into the settings prefs, as chooseWebServer does directly on other
     * devices; does nothing when no list choice was made.
     */
    private void saveSelectedServer() {
        if (this.selectedServer != null) {
            PrefsHelper.putDefaultPref(context, "settingsWebServerSsl", selectedServer.server.getWebServer().getScheme().equals("https"));
            PrefsHelper.putDefaultPref(context, "settingsWebServerHost", selectedServer.server.getWebServer().getHost());
            PrefsHelper.putDefaultPref(context, "settingsWebServerPort", String.valueOf(selectedServer.server.getWebServer().getPort()));
            PrefsHelper.putDefaultPref(context, "webServerHostAndPort", forcedWebServer);
            PrefsHelper.putDefaultPref(context, "settingsRegDeviceServerHostAndPort", forcedRegDeviceServer);
        }
    }

    /**
     * When the user returns after an install of the getSamsungMainPackage() package, a versionCode
     * above 99 resumes routing; anything else shows a dialog that ends the activity. On a first
     * start pendingInstallPackage is null and nothing happens.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (pendingInstallPackage != null && pendingInstallPackage.equals(app.getConfig().getSamsungMainPackage())) {
            PackageInfo info = PackageIntents.getPackageInfo(this, pendingInstallPackage);
            if (info != null && info.versionCode > 99) {
                pendingInstallPackage = null;
                routeByDevice();
            } else {
                new AlertDialog.Builder(this).setCancelable(false)
                        .setMessage(getString(R.string.update_not_installed_samsung_main))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create().show();
            }
        }
    }

    /**
     * Outcome of preparing the samsung main launch: 3 = install needed, 4 = launch intent ready.
     */
    class LaunchResult {

        int resultCode;
        /**
         * Set only for result 4; null for 3.
         */
        Intent intent;

        LaunchResult(int resultCode) {
            this(resultCode, null);
        }

        LaunchResult(int resultCode, Intent intent) {
            this.resultCode = resultCode;
            this.intent = intent;
        }
    }
}
