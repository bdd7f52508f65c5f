package com.lanravex.android.arc.locker.transfer;

import static com.lanravex.android.arc.testing.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;


import com.lanravex.android.arc.R;
import com.lanravex.android.arc.RemoteControlApplication;
import com.lanravex.android.arc.SessionTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ApplicationListActivityTest {

    @Rule
    public final SessionTestSupport.Web server = new SessionTestSupport.Web();
    private final RemoteControlApplication app = (RemoteControlApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Only Phone gets an extra ACTION_DIAL filter; the upload test expects it to be reported
        // as default entry 1, labelled Dialer.
        install(pm, "com.example.dialer", "Phone", Intent.ACTION_DIAL);
        install(pm, "com.example.notes", "Notes", null);
        install(pm, "com.example.maps", "Maps", null);
    }

    /**
     * Builds a package with one launcher activity, version 7 / 1.7, and an adaptive icon
     * registered under that activity's icon id; extraAction adds a second intent filter to the
     * same activity.
     */
    private static void install(ShadowPackageManager pm, String pkg, String label, String extraAction) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 7;
        info.versionName = "1.7";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.applicationInfo = info.applicationInfo;
        activity.icon = 0x7f7f0001;
        // Both the package and its activity are registered, and the intent filters below are tied
        // to the activity's component name.
        pm.installPackage(info);
        pm.addOrUpdateActivity(activity);
        // an adaptive icon, as usual since Android 8
        pm.addDrawableResolution(pkg, activity.icon, new AdaptiveIconDrawable(null, new BitmapDrawable(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))));
        ComponentName main = new ComponentName(pkg, activity.name);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        if (extraAction != null) {
            pm.addIntentFilterForActivity(main, new IntentFilter(extraAction));
        }
    }


    /** Opens the list for cpCode, ticks the rows with the given labels, saves and confirms the upload. */
    private ApplicationListActivity tickSaveAndUpload(String cpCode, String... labels) throws Exception {
        // The value after q= is the cpCode the upload is filed under.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("arclocker://list?q=" + cpCode));
        ApplicationListActivity activity = Robolectric.buildActivity(ApplicationListActivity.class, intent).setup().get();
        // Three rows, one for each package from setUp.
        until(() -> activity.appItems.size() == 3);
        ListView list = activity.findViewById(R.id.listView);
        for (String label : labels) {
            for (int i = 0; i < activity.appItems.size(); i++) {
                // Clicks every row whose label starts with the given text, passing the row index
                // as both position and id.
                if (activity.appItems.get(i).getLabel().startsWith(label)) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        // The title shows the tick count in parentheses, for example (2) for Phone and Notes; this
        // assumes each label matched exactly one row.
        assertEquals(app.getString(R.string.app_list_title, "(" + labels.length + ")"),
                ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        activity.findViewById(R.id.saveBtn).performClick();
        // ProgressDialog is itself an AlertDialog, so it is ruled out here to reach the
        // confirmation dialog.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return activity;
    }

    @Test
    public void tickedAppsAreSavedAndUploaded() throws Exception {
        ApplicationListActivity activity = tickSaveAndUpload("nspro", "Phone", "Notes");
        // Uploads are stored by cpCode as the raw request body, which is parsed here as JSON
        // holding an apps array.
        until(() -> server.web.locker.uploads.containsKey("nspro"));
        JSONArray apps = new JSONObject(new String(server.web.locker.uploads.get("nspro"), StandardCharsets.UTF_8)).getJSONArray("apps");
        assertEquals(2, apps.length());
        String listed = apps.toString();
        // Phone is expected as default entry 1 labelled Dialer, Notes with its package name and
        // version, Maps left out, and icon data present.
        assertTrue(listed, listed.contains("\"lockerDefaultSeq\":1") && listed.contains("\"lockerDefaultLabel\":\"Dialer\""));
        assertTrue(listed, listed.contains("\"packageName\":\"com.example.notes\"") && listed.contains("\"versionName\":\"1.7\""));
        assertTrue(listed, !listed.contains("com.example.maps") && listed.contains("iconData"));
        until(() -> app.getString(R.string.success_upload).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the finish that follows the success dialog take effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownCpCodeShowsItsDialog() throws Exception {
        tickSaveAndUpload("nobody", "Maps");
        // An unknown code ends at the invaild_cpcode message, and nothing is stored.
        until(() -> app.getString(R.string.invaild_cpcode).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(server.web.locker.uploads.isEmpty());
    }

    @Test
    public void updatedSystemAppIsLeftOut() throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        install(pm, "com.example.store", "Store", null);
        // Marked as a system app that has been updated; the list must stay at the three setUp
        // packages.
        pm.getInternalMutablePackageInfo("com.example.store").applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        ApplicationListActivity activity = Robolectric.buildActivity(ApplicationListActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("arclocker://list?q=nspro"))).setup().get();
        // Waits for at least three rows, then requires exactly three, so a fourth row fails the
        // assertion instead of the wait.
        until(() -> activity.appItems.size() >= 3);
        assertEquals(3, activity.appItems.size());
    }

    @Test
    public void cancelBeforeTheUploadStartsSendsNothing() throws Exception {
        // AsyncTask work is queued on a paused executor, so the upload cannot begin before the
        // dialog is cancelled.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ApplicationListActivity activity = tickSaveAndUpload("nspro", "Maps");
        activity.uploadDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The queued background work runs only after the cancel has been handled on the main
        // looper, and it must then send nothing.
        background.runAll();
        assertTrue(server.web.locker.uploads.isEmpty());
    }
}
