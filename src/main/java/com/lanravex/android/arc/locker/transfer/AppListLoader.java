/*
 * Scans installed apps on a background thread and hands a name-sorted list of AppItem rows to the
 * handler as message 112. Between runs, labels and version codes are kept as a serialized map in
 * app_info_cache.dat, and icons as PNG files under files/icons. A cached entry is reused only when
 * its stored versionCode matches the installed one. run reads the cache, filters packages, builds
 * items, sends the message, then rewrites the cache if any entry was rebuilt. The context must be
 * an ApplicationListActivity, whose resolvedActivities, dialActivities and defaultInfos are read.
 */
package com.lanravex.android.arc.locker.transfer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.lanravex.android.arc.util.AppInfoUtils;
import com.lanravex.android.arc.util.PrefsHelper;
import com.lanravex.android.arc.util.ResourceRecycler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AppListLoader extends Thread {
    private static final Logger logger = Logger.getLogger(AppListLoader.class);

    boolean showAll;
    Context context;
    PackageManager packageManager;
    Handler handler;
    /**
     * Package names to leave out of the scan; only the keys are checked, the values are never
     * read.
     */
    Map<String, String> excluded;
    Drawable defaultIcon;
    /**
     * volatile because setCancelled is called from a thread other than the scanner; run reads it
     * once per package.
     */
    volatile boolean cancelled;
    /**
     * Entries built during this run, keyed by package name. It also marks packages already
     * handled, is what writeCache saves, and is cleared in run's finally block.
     */
    Map<String, CacheEntry> newCache;

    /**
     * Per-package marker that loadIcon sets when the icon had to be redrawn or replaced by the
     * default icon.
     */
    private class IconFlag {
        boolean changed;
    }

    /**
     * Orders items by label ignoring case by comparing lowercased strings, so "apple" sorts before
     * "Banana".
     */
    private class NameComparator implements Comparator<AppItem> {
        @Override
        public int compare(AppItem o1, AppItem o2) {
            return compareNames(o1, o2);
        }

        public int compareNames(AppItem item1, AppItem item2) {
            String name1 = item1.getLabel();
            String name2 = item2.getLabel();
            return name1.toLowerCase().compareTo(name2.toLowerCase());
        }
    }

    /**
     * Serialized form of one cached app. label and versionCode are reused while the installed
     * versionCode still matches. run stores iconPath as null for each new entry.
     */
    public static class CacheEntry implements Serializable {
        private String packageName;

        private int versionCode;

        private String label;

        private String iconPath;

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getIconPath() {
            return iconPath;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }
    }

    public AppListLoader(Context context, Handler handler, Map<String, String> excluded, Drawable defaultIcon, boolean showAll) {
        this.context = context;
        this.handler = handler;
        this.excluded = excluded;
        this.defaultIcon = defaultIcon;
        this.showAll = showAll;
        this.packageManager = context.getPackageManager();
        newCache = new HashMap<>();
    }

    /**
     * Returns the icon for an app and keeps a copy in files/icons/<package>.png. With useCache
     * false, or with no file, it draws the app icon into a bitmap, writes it as PNG, returns it as
     * a BitmapDrawable and sets the flag. A cached file is decoded at half size, so a 192x192 PNG
     * comes back as 96x96. If decoding fails, the default icon is used and the flag is set.
     */
    private Drawable loadIcon(List<ResolveInfo> activities, ApplicationInfo appInfo, boolean useCache, IconFlag iconFlag) {
        // Creates files/icons on first use so the PNG write below has a directory to write into.
        String dataDirectory = context.getFilesDir().getPath() + File.separator + "icons";
        File dataDirectoryFile = new File(dataDirectory);
        if (!dataDirectoryFile.exists()) {
            dataDirectoryFile.mkdirs();
        }

        String pngFileName = dataDirectoryFile.getPath() + File.separator + appInfo.packageName
                + ".png";
        File pngFile = new File(pngFileName);

        Drawable iconDrawable = null;

        if (!pngFile.exists() || !useCache) {
            iconDrawable = AppInfoUtils.getAppIcon(context, appInfo, activities);
            iconFlag.changed = true;

            Bitmap bitmap = null;
            FileOutputStream stream = null;
            try {
                // A 144x144 drawable gives a 144x144 bitmap. A drawable with no intrinsic size
                // reports -1, which makes createBitmap throw; that is logged and the unconverted
                // drawable from getAppIcon is returned.
                bitmap = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(),
                        iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(),
                        iconDrawable.getIntrinsicHeight());
                iconDrawable.draw(canvas);
                iconDrawable = new BitmapDrawable(bitmap);

                // The PNG is written even when a file already exists, so a call with useCache
                // false replaces the old icon after an app update.
                stream = new FileOutputStream(pngFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
            } catch( Exception e ) {
                logger.debug("",e);
            } finally {
                if( stream != null) try {
                    stream.close();
                } catch( Exception e1) {
                    logger.debug("",e1);
                }
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;

            Bitmap bitmap = BitmapFactory.decodeFile(pngFile.getPath(), options);
            if (bitmap != null) {
                iconDrawable = new BitmapDrawable(bitmap);
            } else {
                iconDrawable = defaultIcon;
                iconFlag.changed = true;
            }
        }

        return iconDrawable;
    }

    // 알고 있는 모든 캐시들을 여기에 읽어드린다.
    @SuppressWarnings("unchecked")
    private Map<String, CacheEntry> readCache() {
        // Stays null when no file exists or reading fails, and run treats null as an empty cache.
        Map<String, CacheEntry> cache = null;

        String filePath = context.getFilesDir().getPath() + File.separator + "app_info_cache.dat";
        File file = new File(filePath);

        if(file.exists()) {
            ObjectInputStream input = null;
            try {
                input = new ObjectInputStream(new FileInputStream(file));
                cache = (Map<String, CacheEntry>) input.readObject();
            } catch( Exception e ) {
                logger.debug("",e);

                // Deleting a file that cannot be deserialized means later runs rebuild every entry
                // instead of hitting the same error each time.
                file.delete();
            } finally {
                if( input != null) try {
                    input.close();
                } catch( Exception e1) {
                }
            }
        }

        return cache;
    }

    private void writeCache(Map<String, CacheEntry> cache, int changedCount) {
        File filesDir = context.getFilesDir();
        if( !filesDir.exists()) filesDir.mkdirs();

        String filePath = filesDir.getPath() + File.separator + "app_info_cache.dat";
        File file = new File(filePath);

        // Skipped when no entry was rebuilt, leaving the old file as it is. With, say, 3 new or
        // updated packages, the whole map is written and replaces the file.
        if(changedCount > 0) {
            ObjectOutputStream out = null;

            try {
                out = new ObjectOutputStream(new FileOutputStream(file));
                out.writeObject(cache);
                out.flush();
            } catch( Exception e ) {
                logger.debug("",e);
            } finally {
                if( out != null) try {
                    out.close();
                } catch( Exception e1) {
                }
            }
        }
    }

    /**
     * Linear scan of the home-screen activities; with a null list no package counts as a home app.
     */
    private boolean isHomePackage(final List<ResolveInfo> homeActivitiesList, String packageName) {
        if (homeActivitiesList != null) {
            for (final Iterator<ResolveInfo> iterHomeActivities = homeActivitiesList.iterator(); iterHomeActivities.hasNext(); ) {
                final ResolveInfo homeActivity = iterHomeActivities.next();
                if(homeActivity.activityInfo.packageName.equals(packageName)) return true;
            }
        }
        return false;
    }

    /**
     * Resolves every activity that can serve as the home screen (MAIN with HOME and DEFAULT), so
     * that launcher apps can be dropped from the list.
     */
    private List<ResolveInfo> queryHomeActivities() {
        final Intent activitiesIntent = new Intent(Intent.ACTION_MAIN, null);
        activitiesIntent.addCategory(Intent.CATEGORY_HOME);
        activitiesIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return context.getPackageManager().queryIntentActivities(activitiesIntent, 0);
    }

    /**
     * Counts activities matching MAIN/LAUNCHER across all packages, and returns 0 if the query
     * gives null.
     */
    public int countLauncherApps(Context context) {
        final PackageManager pm = context.getPackageManager();
        final Intent intentToResolve = new Intent(Intent.ACTION_MAIN, null);
        intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> availableActivities = pm.queryIntentActivities(intentToResolve, 0);
        return availableActivities != null ? availableActivities.size() : 0;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public void run() {
        List<ResolveInfo> homeActivitiesList = queryHomeActivities();
        Map<String, CacheEntry> currentCacheMap = null;

        SharedPreferences sharedPreferences = PrefsHelper.getAppPrefs(context);
        // The first run only sets the flag to 1 and leaves currentCacheMap null, so every package
        // is rebuilt and then saved. Later runs read the saved file.
        int appCacheInit = sharedPreferences.getInt("appListCacheInit", 0);
        if(appCacheInit < 1) {
            PrefsHelper.putAppPref(context, "appListCacheInit", 1);
        } else {
            // 그 동안 파일에 기록해뒀던 캐시들을 읽어드려야 함
            currentCacheMap = readCache();
        }

        try {
            List<AppItem> itemList = new ArrayList<AppItem>();
            List<ApplicationInfo> packageList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            IconFlag iconFlag;
            // The cast requires the context to be an ApplicationListActivity. Any other context
            // throws ClassCastException, which is caught below and logged, and no message is sent.
            ApplicationListActivity applicationListActivity = (ApplicationListActivity) context;

            if (applicationListActivity.resolvedActivities.size() < countLauncherApps(context)) {
            }

            logger.debug("## Starting....Application Scanner " + packageList.size() + " allView:" + showAll);

            int changedCount = 0;
            int index = 0;

            for (int i = 0, size = packageList.size(); i < size; i++) {
                // Checked before each package. On cancel, the items built so far are recycled and
                // run returns without sending a message or writing the cache; the finally block
                // still clears the maps.
                if (cancelled) {
                    ResourceRecycler.recycleTransferItems(itemList);
                    return;
                }

                ApplicationInfo appInfo = packageList.get(i);
                if (appInfo == null ||
                        (excluded != null && excluded.containsKey(appInfo.packageName))) {
                    continue;
                }

                // 이미 처리한 패키지는 건너뛴다.
                if (newCache.containsKey(appInfo.packageName))
                    continue;

                // 자기 자신은 읽지 않는다.
                if (context.getPackageName().equals(appInfo.packageName))
                    continue;

                // showAll 이 아니면 실행 인텐트가 있는 앱만 포함
                if (!showAll) {
                    Intent launch = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                    if (launch == null) {
                        continue;
                    }
                }

                // 홈앱은 제외
                if(isHomePackage(homeActivitiesList, appInfo.packageName)) {
                    continue;
                }

                // Any package with FLAG_UPDATED_SYSTEM_APP set is left out, even when it has a
                // launch intent.
                final boolean updatedSystemApp = ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
                if(updatedSystemApp) continue;

                // A fresh flag for each package keeps one app's icon change from marking the next
                // app.
                iconFlag = new IconFlag();

                // A package that disappears during the scan is skipped.
                PackageInfo packageInfo;
                try {
                    packageInfo = packageManager.getPackageInfo(appInfo.packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                List<ResolveInfo> activities = AppInfoUtils.queryLauncherActivities(context, appInfo.packageName);

                String packageName = appInfo.packageName;
                String label = null;
                String activityName = null;

                Drawable iconDrawable = null;

                CacheEntry cacheEntry = null;

                // A cache hit needs the same versionCode. For example, cached 41 and installed 41
                // reuses the label and the PNG, while installed 42 drops the entry and rebuilds it
                // below.
                if(currentCacheMap != null && currentCacheMap.containsKey(packageName)) {
                    cacheEntry = currentCacheMap.get(packageName);

                    // versionCode가 같다면 기 만들었던 라벨과 이미지를 그대로 사용한다.
                    if(cacheEntry.getVersionCode() == packageInfo.versionCode) {
                        label = cacheEntry.getLabel();
                        activityName = cacheEntry.getIconPath();

                        iconDrawable = loadIcon(activities, appInfo, true, iconFlag);
                    } else {
                        cacheEntry = null;
                    }
                }

                // Both a missing entry and a version mismatch land here: the label is computed
                // again and the icon is redrawn and its PNG overwritten.
                if(cacheEntry == null) {
                    // 새로운 객체 생성
                    changedCount++;
                    cacheEntry = new CacheEntry();
                    label = AppInfoUtils.getAppLabel(context, appInfo, activities);

                    cacheEntry.setLabel(label);
                    cacheEntry.setPackageName(packageName);
                    cacheEntry.setIconPath(null);
                    cacheEntry.setVersionCode(packageInfo == null ? -1 : packageInfo.versionCode);

                    iconDrawable = loadIcon(activities, appInfo, false, iconFlag);
                }

                List<ActivityInfo> dialActivities = null;
                if (applicationListActivity.dialActivities.containsKey(appInfo.packageName)) {
                    dialActivities = applicationListActivity.dialActivities.get(appInfo.packageName);
                    // Packages with dial activities show the count in the label, so "Phone" with 2
                    // becomes "Phone (2)". The cache keeps the plain label, because cacheEntry was
                    // filled before this point.
                    label += " (" + dialActivities.size() + ")";
                }

                AppItem appItem = new AppItem();
                // index follows scan order, so after the sort below it no longer matches each
                // item's list position.
                appItem.setIndex(index);
                appItem.setLabel(label);
                appItem.setIconPath(label);
                appItem.setIcon(iconDrawable);
                appItem.setPackageName(packageName);
                appItem.setActivityName(activityName);
                appItem.setActivities(dialActivities);
                appItem.setSystemApp(iconFlag.changed);

                // Only packages that pass every filter are recorded, so filtered ones never reach
                // the saved cache.
                newCache.put(packageName, cacheEntry);

                appItem.setVersionCode(packageInfo.versionCode);
                appItem.setVersionName(packageInfo.versionName);
                appItem.setLockerDefault(applicationListActivity.defaultInfos.containsKey(appInfo.packageName));

                itemList.add(appItem);
                index++;
            }

            Collections.sort(itemList, new NameComparator());

            // Message 112 carries the sorted list in obj to the handler's thread. The cache is
            // written only after the list has been sent, so the write does not hold up delivery.
            Message message = handler.obtainMessage(112);
            message.obj = itemList;

            message.sendToTarget();

            writeCache(newCache, changedCount);

        } catch (Exception exception) {
            logger.debug("", exception);
        } finally {
            // Runs after success, cancel and failure alike; newCache is cleared only after
            // writeCache has already saved it.
            if(homeActivitiesList != null) homeActivitiesList.clear();
            if (newCache != null) newCache.clear();
            if (currentCacheMap != null) currentCacheMap.clear();
        }
    }
}
