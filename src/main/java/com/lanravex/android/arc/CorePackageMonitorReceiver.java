/*
 * Restarts the app when a broadcast's data URI names the core module package and the
 * installedMonitorCorePackage preference is on. restartApp looks up the running tasks on an
 * AsyncTask, waits for the answer and turns it into a launch: nothing when the app is already in
 * front, a relaunch of its existing task when it sits in the background, or a new task otherwise.
 */
package com.lanravex.android.arc;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.lanravex.android.arc.util.PrefsHelper;

import java.util.List;

public class CorePackageMonitorReceiver extends BroadcastReceiver {

    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(CorePackageMonitorReceiver.class);

    private static class RunningTaskLookupTask extends AsyncTask<Context, Void, Object> {

        // -1 when the app's task is already on top, its base activity when it runs in the
        // background, otherwise the flag for starting a new task
        private Object findRunningTask(Context targetContext) {
            ActivityManager man = (ActivityManager) targetContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Tasks are listed most recent first, so finding the package at index 0 means its task
            // is in front; only the first task whose base activity belongs to this package is
            // considered.
            List<ActivityManager.RunningTaskInfo> taskList = man.getRunningTasks(Integer.MAX_VALUE);
            if (taskList != null) {
                String packageName = targetContext.getPackageName();
                for (int i = 0; i < taskList.size(); i++) {
                    ActivityManager.RunningTaskInfo info = taskList.get(i);
                    if (info.baseActivity.getPackageName().equals(packageName)) {
                        if (i == 0) {
                            return -1;
                        }
                        return info.baseActivity;
                    }
                }
                return Intent.FLAG_ACTIVITY_NEW_TASK;
            }

            // A null task list is treated like being in front, so no restart follows.
            return -1;
        }

        @Override
        protected Object doInBackground(Context... params) {
            return findRunningTask(params[0].getApplicationContext());
        }

    }

    public static void restartApp(Context context) {
        Intent restartIntent = null;
        try {
            // get blocks the caller until the background lookup returns; an interruption or
            // failure lands in the catch below, and no restart happens.
            Object rettask = new RunningTaskLookupTask().execute(context).get();
            logger.debug("launch task result >>  [" + rettask + "]");
            if (rettask instanceof Integer) {
                int newTaskFlags = (Integer) rettask;
                // Only FLAG_ACTIVITY_NEW_TASK gets past this check and is used as the intent
                // flags. A stored restartSimpleAutoStartupAcceptNum value selects an explicit
                // start of SimpleAutoStartUpControlActivity carrying it as acceptNum; otherwise
                // the package's launch intent is used.
                if (newTaskFlags != -1) {
                    String restartSimpleAutoStartupAcceptNum = PrefsHelper.getDefaultPrefs(context).getString("restartSimpleAutoStartupAcceptNum", null);
                    if (restartSimpleAutoStartupAcceptNum != null) {
                        restartIntent = new Intent();
                        ComponentName cn = new ComponentName(context.getPackageName(), "com.lanravex.android.arc.SimpleAutoStartUpControlActivity");
                        restartIntent.putExtra("acceptNum", restartSimpleAutoStartupAcceptNum);
                        restartIntent.setComponent(cn);
                        restartIntent.setFlags(newTaskFlags);
                    } else {
                        restartIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        restartIntent.setFlags(newTaskFlags);
                    }
                }
            } else if (rettask instanceof ComponentName) {
                ComponentName cn = (ComponentName) rettask;
                // makeRestartActivityTask needs Honeycomb or later; on older versions the
                // background case starts nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    restartIntent = Intent.makeRestartActivityTask(cn);
                }
            }

            if (restartIntent != null) {
                context.startActivity(restartIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getData() != null) {
            // For package broadcasts, the scheme-specific part of a package: URI is the package
            // name compared below.
            String packageName = intent.getData().getSchemeSpecificPart();
            if (packageName != null) {
                String coreModulePackage = ModuleLoader.resolveModulePackage(context);
                if (coreModulePackage != null) {
                    if (packageName.equals(coreModulePackage)) {
                        if (PrefsHelper.getDefaultPrefs(context).getBoolean("installedMonitorCorePackage", false)) {
                            logger.debug("[core-package-monitor] installed or replaced. action > " + intent.getAction() + " corePackageName[" + coreModulePackage + "]");
                            restartApp(context);
                        }
                    }
                }
            }
        }

    }
}
