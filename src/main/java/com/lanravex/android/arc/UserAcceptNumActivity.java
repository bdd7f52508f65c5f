/*
 * Runs the screen where a user keys in an accept number and starts a remote-control session. A tap
 * on connect checks runtime permissions, then the overlay permission, then builds a ModuleLoader,
 * whose callbacks lead into connect. connect checks the installed components and the network, then
 * sends a server lookup. The reply comes back through the shared handler into dispatchMessage, and
 * handleControlList checks it, fills controlBean and goes on through launchAfterLicense and
 * continueFlow to an agreement dialog or straight to startRemoteControl. The pre-start reply then
 * passes through handleLockResponse to startConsult, and the broadcast receivers finish or reset
 * the screen when the session connects or fails.
 */
package com.lanravex.android.arc;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravex.android.arc.core.global.ControlBean;
import com.lanravex.android.arc.core.message.UdpSender;
import com.lanravex.android.arc.core.pointer.WindowTypeUtils;
import com.lanravex.android.arc.ui.AppDialog;
import com.lanravex.android.arc.ui.AppProgressDialog;
import com.lanravex.android.arc.ui.DialogFactory;
import com.lanravex.android.arc.util.BraceUtils;
import com.lanravex.android.arc.util.DisplayUtils;
import com.lanravex.android.arc.util.FileUtils;
import com.lanravex.android.arc.util.HttpHelper;
import com.lanravex.android.arc.util.HttpHelper.RequestType;
import com.lanravex.android.arc.util.HttpHelper.ResponseFormat;
import com.lanravex.android.arc.util.PackageIntents;
import com.lanravex.android.arc.util.PermissionChecker;
import com.lanravex.android.arc.util.PrefsHelper;
import com.lanravex.android.arc.util.RootDetector;
import com.lanravex.android.arc.util.SignatureVerifier;
import com.lanravex.android.arc.util.SystemInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAcceptNumActivity extends FragmentActivity implements ModuleLoader.ModuleCallback, RequestInfoDialog.RequestInfoListener {
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(UserAcceptNumActivity.class);
	private static final String simpleClassName = UserAcceptNumActivity.class.getSimpleName();
	/**
	 * checkPermissions checks these on Android 6.0 and later, and asks for this whole array under
	 * request code 4 when any of them is not granted.
	 */
	private static final String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * Handles the ACTION_LOCAL_VD_RESULT local broadcast registered in registerReceivers. It acts
	 * only on beans whose tag equals this class's simple name, which continueFlow sets before
	 * calling startCoreService, so results meant for other screens are ignored.
	 */
	private class LocalVdResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			logger.debug("local receiver action >> " + intent.getAction());
			if (intent.getAction().equals("com.lanravex.android.arc.ACTION_LOCAL_VD_RESULT")) {
				final Bundle bundle = intent.getExtras();
				final boolean vdResult = bundle.getBoolean("success");
				final ControlBean bean = bundle.getParcelable("bean");
				// A missing "result" extra gives -1, which takes the generic failure message
				// below.
				final int failCode = bundle.getInt("result", -1);

				if (!bean.getTag().equals(simpleClassName)) {
					logger.warn("not matche request tag >> " + bean.getTag());
					return;
				}
				logger.debug("vd result >> " + vdResult + " param >> " + bean);

				if (vdResult) {
					// On success the agreement dialog comes first unless it was turned off or the
					// lookup said direct consult; otherwise the pre-start request goes out at
					// once.
					if (showAgreementDialog && !directConsult) {
						showAgreement();
					} else {
						startRemoteControl(bean);
					}
				} else {
					// Only code 2 cancels the control already started and unlocks the form before
					// the error. Any other code, including a missing one, only shows the generic
					// message.
					if (failCode == 2) {
						logger.error("failed create vd >> stop remote control.");
						app.cancelRemoteControl();

						resetConnectState();

						showErrorMessage(getString(R.string.failed_vd_permisison_result_create_Vd) + "<br/><br/>[Failed. CVD]");
					} else {
						showErrorMessage(getString(R.string.failed_vd_permisison));
					}
				}
			}
		}
		
	} 

	/**
	 * Records which action started the permission chain, so proceedAfterPermissions knows whether
	 * to load modules or open device registration.
	 */
	static enum ConnectMode {
		ConnectBtn,
		RegDeviceBtn,
	}

	RemoteControlApplication app;
	Context context;
	FrameLayout rootLayout;
	TextView statusText;
	BroadcastReceiver controlReceiver;
	LocalVdResultReceiver localReceiver;
	BitmapDrawable portraitBackground;            //portrait bitmap
	BitmapDrawable landscapeBackground;            //landscape bitmap
	InputMethodManager inputMethodManager;
	ConnectivityManager connectivityManager;
	ModuleLoader installer;
	ApkDownloader downloader;
	ProgressDialog downloadDialog;
	Toast toast;
	AppProgressDialog searchIndicator;
	AppProgressDialog updateIndicator;
	Handler handler;
	/**
	 * Holds the pre-start reply while the user is away in the usage access settings.
	 * onActivityResult consumes it for request code 3.
	 */
	JSONObject pendingJson;
	/**
	 * Agreement text and the request-info flag come from the last control-list reply and are
	 * handed to RequestInfoDialog as its arguments.
	 */
	String agreementText;
	ControlBean controlBean;
	ImageView logoView;
	EditText acceptNumInput;
	Button key1Button;
	Button key2Button;
	Button key3Button;
	Button key4Button;
	Button key5Button;
	Button key6Button;
	Button key7Button;
	Button key8Button;
	Button key9Button;
	Button key0Button;
	ImageView backspaceView;
	Button connectButton;
	ProgressBar loadingProgress;
	ImageView moreButton;
	boolean requireRequestInfo;
	/**
	 * Set once startConsult has started control and cleared by resetConnectState. While it is set,
	 * the back button is ignored.
	 */
	boolean controlInProgress;
	ConnectMode connectMode;
	/**
	 * handleControlList resets this on every lookup and sets it from the reply's isDirectConsult.
	 * It decides whether the agreement step is skipped.
	 */
	boolean directConsult = false;
	/**
	 * Starts true. It is overwritten by the remote service activity's result or by the integration
	 * branch in launchAfterLicense.
	 */
	boolean showAgreementDialog = true;

    /**
     * Read from the launching intent in onCreate. When set, the screen fills in simpleAcceptNum,
     * clicks connect by itself and closes after any alert is dismissed.
     */
    boolean simpleAutoStart;
    String simpleAcceptNum;

	boolean permissionRejected;

	/**
	 * Single entry point for every message posted to handler: HTTP replies, the UDP running check,
	 * module status and the delayed timeout. Every reply ends the wait, so searchIndicator is
	 * dismissed first. Any exception, such as a ClassCastException from an unexpected msg.obj, is
	 * logged and the message dropped.
	 */
	private void dispatchMessage(Message msg) {
		if (!isFinishing())
			searchIndicator.dismiss();

		try {
			// What 103 carries is an Integer status, and it goes back into the module loader
			// through handleStatus.
			if (msg.what == 103) {
				installer.handleStatus(this, (Integer) msg.obj);
			} else if (msg.what == HttpHelper.KEY_SUCCESS) {
				HttpHelper.Result res = (HttpHelper.Result) msg.obj;
				if (res.requestType == RequestType.getControlList) {
					handleControlList((JSONObject) res.data);
				} else if (res.requestType == RequestType.preProcRemoteStart) {
					handleLockResponse((JSONObject) res.data);
				}
			} else if (msg.what == HttpHelper.KEY_FAILURE) {
				HttpHelper.Result res = (HttpHelper.Result) msg.obj;

				// Only a failed pre-start request unlocks the form. A failed lookup needs no reset
				// because requestControlList never locked it.
				if (res.requestType == RequestType.preProcRemoteStart)
					resetConnectState();

				logger.error("[http] request failed. :" + res.requestType);
			} else if (msg.what == 104) {
				resetConnectState();
			} else if (msg.what == 102) {
				Object[] args = (Object[]) msg.obj;
				String response = (String) args[0];
				ControlBean bean = (ControlBean) args[1];

				if (response != null && response.equals("RUNNING")) {
					showAlert(getString(R.string.of_remote_control), getString(R.string.of_remote_control_msg));

				} else if (bean == null) {
					requestControlList(acceptNumInput.getText().toString().trim());
				} else {
					startRemoteControl(bean);
				}
			}
		} catch (Exception e) {
			logger.debug("", e);
		}
	}

	/**
	 * Non-executable builds run the signature check synchronously, and its result is not used
	 * here. Executable builds ask over UDP whether a session is running, and the callback posts
	 * the answer to handler as message 102 so it is handled on the main thread.
	 */
	private void startRunningCheck(final ControlBean bean) {
		if (!app.getConfig().isBuildExecutable()) {
			checkSignature();
		} else {
			UdpSender.sendWithCallback("ISRUNNING", new UdpSender.ResponseCallback() {
				@Override
				public void onResponse(String response) {
					logger.debug("running result => " + response);
					Message msg = handler.obtainMessage(102);
					msg.obj = new Object[]{response, bean};
					msg.sendToTarget();
				}
			});
		}
	}

	/**
	 * Locks the form, swaps the status text for the spinner and hides the keyboard, then sends the
	 * pre-start request through the application. Its reply returns to dispatchMessage as request
	 * type preProcRemoteStart.
	 */
	private void startRemoteControl(ControlBean bean) {
		acceptNumInput.setEnabled(false);
		connectButton.setEnabled(false);
		statusText.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.VISIBLE);

		inputMethodManager.hideSoftInputFromWindow(acceptNumInput.getApplicationWindowToken(), 0);
		final  HttpRequestBase request = app.requestPreProcStart(handler, bean);

		// Cancelling the indicator aborts this request. The listener then removes itself, so a
		// later cancel does not abort a request that has already finished.
		searchIndicator.setCancelListener(new AppProgressDialog.CancelListener() {

			@Override
			public void onCancel() {
				request.abort();
				searchIndicator.setCancelListener(null);
			}
		});
	}

	/**
	 * "backspace" is a sentinel from the backspace view; any other string is appended. For
	 * example, "1234" becomes "123" with the cursor at 3, and an empty field is left as it is.
	 */
	private void onKeyPressed(String number) {
		if (number.equals("backspace")) {
			int len = acceptNumInput.getText().length();
			if (len > 0) {
				acceptNumInput.setText(acceptNumInput.getText().subSequence(0, len - 1));
				acceptNumInput.setSelection(len - 1);
			}
		} else {
			acceptNumInput.append(number);
		}
	}

	/**
	 * proceedToLoad calls this with true so the mobile network check runs. The Yes button in that
	 * check calls it again with false to skip the check. installer must already exist, because it
	 * is initialized first.
	 */
	private void connect(boolean useMobileNetwork) {
		boolean innerKnox = PrefsHelper.getDefaultPrefs(this).getBoolean("useInnerKnoxSdk", false);
		installer.initialize();

		// Without the controller package or the inner SDK preference, the core module's package
		// and application info must both be found; otherwise the user is offered an install and
		// nothing is sent.
		if (!app.hasControllerPackage() && !innerKnox && (installer.corePackageInfo == null || installer.coreApplicationInfo == null)) {

			AppDialog dialog = DialogFactory.createDialog(this);
			dialog.setTitle(getString(R.string.message));
			dialog.setMessage(getString(R.string.not_installed_core_app));
			dialog.setCancelable(false);
			dialog.setPositiveButton(getString(R.string.install), new AppDialog.ButtonClickListener() {
				public void onClick() {
					installer.requestMobileBinary();
				}
			});
			dialog.setNegativeButton(getString(android.R.string.no), null);
			dialog.show();

		} else {
			final String acceptNum = acceptNumInput.getText().toString();

			// An empty number only shows a toast, and no request is made.
			if (acceptNum.length() == 0) {
				toast = UserAcceptNumActivity.showToast(this, getString(R.string.enter_accept_number), toast);
			} else if (useMobileNetwork && checkMobileNetwork()) {
				return;
			} else {
				// The native library path is set only while the application has no controlBean
				// yet. It points into the core module, or to "/virtual_display" when the
				// controller package or inner SDK is used.
				if (app.controlBean == null) {
					if (!app.hasControllerPackage() && !innerKnox) {
						ModuleLoader.applyNativeLibraryPath(app, installer.coreApplicationInfo);
					} else {
						app.setNativeLibraryDir("/virtual_display");
					}
				}

				// Non-executable builds look the number up right after the signature check passes.
				// Executable builds first ask whether a session is running, with a null bean, so
				// message 102 then leads to requestControlList.
				if (!app.getConfig().isBuildExecutable()) {
					if (checkSignature()) {
						requestControlList(acceptNum);
					}
				} else {
					startRunningCheck(null);
				}
			}
		}
	}

	/**
	 * Both title and message are parsed as HTML, so markup such as the "<br/>" added in
	 * showErrorMessage renders as a line break. In auto-start mode, dismissing the alert closes
	 * the screen, because there is no keypad flow to go back to.
	 */
	private void showAlert(String title, String message) {
		AppDialog dialog = DialogFactory.createDialog(this);
		if (title != null)
			dialog.setTitle(Html.fromHtml(title));
		dialog.setMessage(Html.fromHtml(message));
		dialog.setPositiveButton(getString(android.R.string.ok), null);
		if(simpleAutoStart) {
			dialog.setDismissListener(new AppDialog.DismissListener() {
				@Override
				public void onDismiss() {
					if(!isFinishing()) finish();
				}
			});
		}
		dialog.show();
	}

	/**
	 * A reply with isControlWait false shows an empty-user alert, with a different text for a
	 * duplicate wait system id, and unlocks the form. Otherwise the reply's flags are copied onto
	 * the application object, the relay host and port go into the config, control starts, and a
	 * 30-second timeout (message 104) is armed. Any missing key throws, and the catch unlocks the
	 * form.
	 */
	private void startConsult(JSONObject json) {
		logger.debug("starting consult");
		try {
			if (!json.getBoolean("isControlWait")) {
				String title = getString(R.string.empty_user);
				String content = getString(R.string.empty_user_try_again);

				if (!json.isNull("duplicateControlWaitSystemId") && json.getBoolean("duplicateControlWaitSystemId")) {
					content = getString(R.string.duplicate_control_wait_systemid);
				}

				showAlert(title, content);
				resetConnectState();
			} else {
				String controlWaitSystemId = BraceUtils.stripBraces(json.getString("controlWaitSystemId"));
				boolean lockApplication = json.getBoolean("isLockApplication");
				// The lock_application_disabled resource overrides the server: when it is true,
				// application locking is off whatever the reply says.
				boolean lockSetup = getResources().getBoolean(R.bool.lock_application_disabled);

				if (lockSetup) {
					lockApplication = false;
				}

				boolean satisfactionEnabled = json.getBoolean("isSatisfaction");
				app.lockAppEnabled = lockApplication;
				app.satisfactionEnabled = satisfactionEnabled;
				app.silentShutdown = false;
				// Chat is suppressed exactly when the screen runs in auto-start mode.
				app.chatSuppressed = simpleAutoStart;

				if (lockApplication) {
					String temp = json.get("lockAppOtherwiseList").toString();
					logger.debug("lockAppOtherwiseList json ==>> " + temp);
					app.lockAppManager.setOtherwiseList(temp);
				}

				String relayHost = json.getString("relayServerHost");
				int relayPort = json.getInt("relayServerPort");

				app.getConfig().setRelayHost(relayHost);
				app.getConfig().setRelayPort(relayPort);
				app.startControl(controlWaitSystemId);

				controlInProgress = true;
				// If no connected broadcast finishes the screen within 30 seconds, message 104
				// unlocks the form.
				handler.sendEmptyMessageDelayed(104, 30 * 1000);
			}
		} catch (Exception e) {
			logger.debug("", e);
			resetConnectState();
		}
	}

	private void showErrorMessage(String msg) {
		showAlert(null, msg);
	}

	/**
	 * Checks the lookup reply in a fixed order: network type denied, license code, missing data,
	 * holiday or working hours, license expiry, mobile support. Each failure shows an alert and
	 * returns before controlBean is built. A JSON error returns silently, and the form was never
	 * locked.
	 */
	private void handleControlList(JSONObject json) {
		directConsult = false;
		try {
			// The denial alert appears only when the config denies this network and the server
			// also sent a non-null deniedAccessNetworkType.
			if (app.getConfig().isNetworkDenied(UserAcceptNumActivity.this) && json.isNull("deniedAccessNetworkType") == false) {
				showAlert(getString(R.string.access_network_type_error_title), getString(R.string.access_network_type_error_message));
				return;
			}

			if (json.has("invalidAspSolutionLicense")) {
				int invalidLicenseCode = json.getInt("invalidAspSolutionLicense");
				// A code of 0 passes. Any other value is shown inside the alert message.
				if (invalidLicenseCode != 0) {
					showAlert(getString(R.string.invalid_license_title), getString(R.string.invalid_license_message, invalidLicenseCode));
					return;
				}
			}

			// Null data means no user matches the number, so the field is cleared for a new entry.
			if (json.isNull("data")) {
				showAlert(getString(R.string.empty_user), getString(R.string.enter_accept_number_empty_user));
				acceptNumInput.setText(null);
				return;
			}

			logger.debug("json ==> " + json.toString());

			if (!json.isNull("isDirectConsult"))
				directConsult = json.getBoolean("isDirectConsult");

			if (!json.isNull("workTimeStatus")) {
				JSONObject workTime = json.getJSONObject("workTimeStatus");

				if (workTime.getBoolean("holiday")) {
					showAlert(getString(R.string.work_time_closed), getString(R.string.today_is_holiday));
					return;
				} else if (!workTime.getBoolean("workTime")) {
					// Each part is padded to two digits. For example, start 9:5 and end 18:0
					// format as "09:05 ~ 18:00".
					int startHour = workTime.getInt("startHour");
					int startMinute = workTime.getInt("startMinute");
					int endHour = workTime.getInt("endHour");
					int endMinute = workTime.getInt("endMinute");

					String startHourText, startMinuteText, endHourText, endMinuteText;
					startHourText = startHour < 10 ? "0" + startHour : String.valueOf(startHour);
					startMinuteText = startMinute < 10 ? "0" + startMinute : String.valueOf(startMinute);
					endHourText = endHour < 10 ? "0" + endHour : String.valueOf(endHour);
					endMinuteText = endMinute < 10 ? "0" + endMinute : String.valueOf(endMinute);

					String workHours = String.format("%s:%s ~ %s:%s", startHourText, startMinuteText, endHourText, endMinuteText);
					showAlert(getString(R.string.work_time_closed), String.format(getString(R.string.work_time_closed_msg), workHours));
					return;
				}
			}

			// Any non-null isLicenseExpire counts as expired; its value is never read.
			if (!json.isNull("isLicenseExpire")) {
				showAlert(getString(R.string.expire_license), getString(R.string.expire_license_msg));
				return;
			}

			JSONObject data = json.getJSONObject("data");

			if (!data.getBoolean("mobileEnable")) {
				showAlert(getString(R.string.error_license), getString(R.string.license_mobile_pack_disabled));
				return;
			}

			// A new bean is built on every lookup. All eight fields are required, and a missing
			// key throws, so launchAfterLicense is never reached.
			controlBean = new ControlBean();
			controlBean.setCpCode(data.getString("cpCode"));
			controlBean.setCpCodeEncrypt(data.getString("cpCodeEncrypt"));
			controlBean.setUserId(data.getString("userId"));
			controlBean.setUserIdEncrypt(data.getString("userIdEncrypt"));
			controlBean.setControlWaitSystemId(data.getString("controlSystemId"));
			controlBean.setControlWaitSystemIdEncrypt(data.getString("controlWaitSystemIdEncrypt"));
			controlBean.setUserName(data.getString("userName"));
			controlBean.setAcceptNum(data.getString("acceptNum"));

			agreementText = json.getString("agreementString");
			requireRequestInfo = json.getBoolean("isRequiredRequestInfo");

		} catch (Exception e) {
			logger.debug("", e);
			return;
		}

		launchAfterLicense();
	}

	/**
	 * The connected and failed actions use a global receiver. The result of the local virtual
	 * display check arrives on a LocalBroadcastManager receiver. onDestroy unregisters both.
	 */
	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lanravex.android.arc.REMOTE_CONTROL_CONNECTED");
		intentFilter.addAction("com.lanravex.android.arc.ACTION_START_REMOTE_CONTROL_FAILED");

		controlReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("com.lanravex.android.arc.REMOTE_CONTROL_CONNECTED")) {
					// Calling super.finish bypasses this class's finish override, so no
					// FixOrientationActivity is started when a session connects.
					UserAcceptNumActivity.super.finish();
				} else if (action.equals("com.lanravex.android.arc.ACTION_START_REMOTE_CONTROL_FAILED")) {
					resetConnectState();
				}
			}
		};

		registerReceiver(controlReceiver, intentFilter);

		localReceiver = new LocalVdResultReceiver();
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		localIntentFilter.addAction("com.lanravex.android.arc.ACTION_LOCAL_VD_RESULT");
		LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, localIntentFilter);
		logger.debug("registed broadcast receiver !!");
	}

	/**
	 * The orientation extra is added only when the remote control settings give a value other than
	 * -1. finish reads the missing extra as -1 and then skips the launch.
	 */
	private Intent createOrientationIntent() {
		Intent intent = new Intent(this, FixOrientationActivity.class);

		if (app.getConfig().getRemoteControlSettings() != null && app.getConfig().getRemoteControlSettings().orientation != -1) {
			intent.putExtra("orientation", app.getConfig().getRemoteControlSettings().orientation);
		}

		return intent;
	}

	/**
	 * Undoes what startRemoteControl did to the form and clears controlInProgress, so back works
	 * again.
	 */
	private void resetConnectState() {
		controlInProgress = false;
		acceptNumInput.setEnabled(true);
		connectButton.setEnabled(true);
		statusText.setVisibility(View.VISIBLE);
		loadingProgress.setVisibility(View.GONE);
	}

	/**
	 * The module loader is rebuilt here and replaces the one made in onCreate. initModule then
	 * reports back through showChecking, proceedToLoad, showDialog, requestInstall or dismiss.
	 */
	private void proceedAfterPermissions() {
		if (connectMode == ConnectMode.ConnectBtn) {
			installer = new ModuleLoader(app, this, handler);
			installer.initModule();
		} else {
			openRegisterDevice();
		}	
	}

	/**
	 * Before Android 6.0 there is nothing to request, so the chain goes straight to the overlay
	 * check. Permissions the user refused earlier and ones never asked for are both added to the
	 * request list.
	 */
	private void checkPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> reqPermissions = new ArrayList<String>();
			for (String permission : REQUIRED_PERMISSIONS) {
				if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, permission)) {
					logger.debug("granted permission >> " + permission);
				} else {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
						logger.debug("reject permision >> " + permission);
						reqPermissions.add(permission);
						permissionRejected = true;
					} else {
						reqPermissions.add(permission);
						logger.debug("not granted permission = " + permission);
					}
				}
			}
			if (reqPermissions.isEmpty()) {
				checkOverlayPermission();
			} else {
				String[] missingPermissions = new String[reqPermissions.size()];
				reqPermissions.toArray(missingPermissions);
				showPermissionRationale(REQUIRED_PERMISSIONS);
			}
		} else {
			logger.debug("Under Android 6.0 No required permission grant.");
			checkOverlayPermission();
		}
	}

	/**
	 * The system request is issued when the explanation dialog is dismissed, however it is closed.
	 * The answer arrives in onRequestPermissionsResult with request code 4.
	 */
	private void showPermissionRationale(final String [] permissions) {
        AlertDialog mAlertDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.permission_info_req_title)
        .setMessage(R.string.permission_info_req_message)
        .setPositiveButton(android.R.string.ok, null)
        .create();
        
        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
            	ActivityCompat.requestPermissions(UserAcceptNumActivity.this, permissions, 4);
            }
        });
        if(!isFinishing()) mAlertDialog.show();
    }

	/**
	 * HttpHelper.createRequest posts the reply to handler, and dispatchMessage handles it as
	 * getControlList. The indicator stays up until a reply arrives or the user cancels it, which
	 * aborts the request.
	 */
	private void requestControlList(String acceptNum) {
		searchIndicator.setMessage(getString(R.string.searching_please_wait));
		if (!isFinishing()) {
			searchIndicator.show();
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("acceptNum", acceptNum));

		final HttpRequestBase request = HttpHelper.createRequest(context, handler, RequestType.getControlList, ResponseFormat.JSON,
				app.getConfig().getServerUrl(this) + "/external/getUserInfoByAcceptNum.do", params, true);

		searchIndicator.setCancelListener(new AppProgressDialog.CancelListener() {

			@Override
			public void onCancel() {
				if (request != null) request.abort();
				searchIndicator.setCancelListener(null);
			}
		});
	}

	/**
	 * Uses the configured connect layout if there is one, otherwise the default. Decoded
	 * background bitmaps are kept in fields so onDestroy can detach and recycle them.
	 */
	private void initViews() {
		if (app.getConfig().getRemoteControlSettings() != null && app.getConfig().getRemoteControlSettings().connectLayout != null)
			setContentView(app.getConfig().getRemoteControlSettings().connectLayout.layoutId);
		else
			setContentView(R.layout.connect_number);

        rootLayout = (FrameLayout) findViewById(R.id.mainLayout);

        // Auto-start mode hides the normal layout and shows the automatic one, before the number
        // is filled in and connect is clicked below.
        if(simpleAutoStart) {
            LinearLayout autoLayout = (LinearLayout)findViewById(R.id.autoLayout);
            LinearLayout defaultLayout = (LinearLayout)findViewById(R.id.defaultLayout);

            defaultLayout.setVisibility(View.GONE);
            autoLayout.setVisibility(View.VISIBLE);
        }

		logger.debug("app.getExtArgs():" + app.getLazyArgs());
		// Only the portrait background is checked for null; the orientation at creation time then
		// picks which byte array is decoded.
		if (app.getLazyArgs() != null && app.getLazyArgs().getExtBgPortrait() != null) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				byte[] portrait = app.getLazyArgs().getExtBgPortrait();
				this.portraitBackground = new BitmapDrawable(getResources(),
						BitmapFactory.decodeByteArray(portrait, 0, portrait.length));
				SystemInfo.setViewBackground(this.rootLayout, this.portraitBackground);
			} else {
				byte[] landscape = app.getLazyArgs().getExtBgLandscape();
				this.landscapeBackground = new BitmapDrawable(getResources(),
						BitmapFactory.decodeByteArray(landscape, 0, landscape.length));
				SystemInfo.setViewBackground(this.rootLayout, this.landscapeBackground);
			}
		} else {
			this.rootLayout.setBackgroundResource(app.getAcceptNumBackgroundRes());
		}

		this.moreButton = (ImageView) findViewById(R.id.moreBtn);
		moreButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				logger.debug(" moreBtn clicked!");
				openOptionsMenu();
			}
		});

		logoView = (ImageView) findViewById(R.id.logoImage);
		logoView.setImageResource(app.getLogoRes());
		statusText = (TextView) findViewById(R.id.statusText);
		loadingProgress = (ProgressBar) findViewById(R.id.loadingProcess);
		acceptNumInput = (EditText) findViewById(R.id.acceptNumInput);
		key0Button = (Button) findViewById(R.id.key0);
		key1Button = (Button) findViewById(R.id.key1);
		key2Button = (Button) findViewById(R.id.key2);
		key3Button = (Button) findViewById(R.id.key3);
		key4Button = (Button) findViewById(R.id.key4);
		key5Button = (Button) findViewById(R.id.key5);
		key6Button = (Button) findViewById(R.id.key6);
		key7Button = (Button) findViewById(R.id.key7);
		key8Button = (Button) findViewById(R.id.key8);
		key9Button = (Button) findViewById(R.id.key9);
		backspaceView = (ImageView) findViewById(R.id.keyback);

		// Every digit key appends its own label, so the typed digit is whatever text the button
		// shows.
		key0Button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				onKeyPressed(((Button) v).getText().toString());
			}
		});

		key1Button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				onKeyPressed(((Button) v).getText().toString());
			}
		});

		key2Button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				onKeyPressed(((Button) v).getText().toString());
			}
		});

		key3Button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				onKeyPressed(((Button) v).getText().toString());
			}
		});

		key4Button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				onKeyPressed(((Button) v).getText().toString());
			}
		});

		key5Button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				onKeyPressed(((Button) v).getText().toString());
			}
		});

		key6Button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				onKeyPressed(((Button) v).getText().toString());
			}
		});

		key7Button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				onKeyPressed(((Button) v).getText().toString());
			}
		});

		key8Button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				onKeyPressed(((Button) v).getText().toString());
			}
		});

		key9Button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				onKeyPressed(((Button) v).getText().toString());
			}
		});

		backspaceView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				onKeyPressed("backspace");
			}
		});

		// Returning false leaves the long press unconsumed, so the click listener may still run;
		// after the clear that backspace does nothing.
		backspaceView.setOnLongClickListener(new OnLongClickListener() {

			public boolean onLongClick(View v) {
				acceptNumInput.setText(null);
				return false;
			}
		});

		connectButton = (Button) findViewById(R.id.connectBtn);
		connectButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				connectMode = ConnectMode.ConnectBtn;
				checkPermissions();
			}
		});

		// Auto-start fills in the number and clicks connect in code, so it goes through the same
		// permission chain as a real tap.
		if(simpleAutoStart) {
            acceptNumInput.setText(simpleAcceptNum);
			connectButton.performClick();
		}
	}

	/**
	 * Stops remote control before asking the system to uninstall this app's own package.
	 */
	private void showUninstallDialog() {
		AppDialog dialog = DialogFactory.createDialog(this);
		dialog.setMessage(getString(R.string.uninstall_app_message));
		dialog.setPositiveButton(getString(android.R.string.yes), new AppDialog.ButtonClickListener() {
			public void onClick() {
				app.stopRemoteControl();
				PackageIntents.uninstallPackage(UserAcceptNumActivity.this, getPackageName());
			}
		});
		dialog.setNegativeButton(getString(android.R.string.no), null);
		dialog.show();

	}

	/**
	 * Returns true only when it has shown the confirmation dialog: the preference to always allow
	 * mobile data is off, and a mobile network is available and connected. Yes saves the
	 * preference if the box is ticked and resumes with connect(false). No leaves the user on the
	 * keypad.
	 */
	private boolean checkMobileNetwork() {
		final NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean useMobileNetwork = PrefsHelper.getDefaultPrefs(this).getBoolean("useMobileNetwork", false);

		if (!useMobileNetwork && mobile != null && mobile.isAvailable() && mobile.isConnected()) {

			AppDialog dialog = DialogFactory.createDialog(UserAcceptNumActivity.this);
			dialog.setTitle(getString(R.string.use_mobile_network_title));
			dialog.setMessage(Html.fromHtml(getString(R.string.use_mobile_network_message)));

			LinearLayout defaultView = new LinearLayout(this);
			defaultView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			LinearLayout.LayoutParams fsParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			final CheckBox checkBox = new CheckBox(this);
			checkBox.setLayoutParams(fsParams);
			checkBox.setText(R.string.use_mobile_network_dont_show);
			defaultView.addView(checkBox);

			dialog.setCustomView(defaultView);
			dialog.setCancelable(false);
			dialog.setPositiveButton(getString(android.R.string.yes), new AppDialog.ButtonClickListener() {
				public void onClick() {
					if (checkBox.isChecked()) {
						PrefsHelper.putDefaultPref(UserAcceptNumActivity.this, "useMobileNetwork", true);
					}

					connect(false);
				}
			});
			dialog.setNegativeButton(getString(android.R.string.no), null);
			dialog.show();

			return true;
		}

		return false;
	}

	/**
	 * Auto-start mode skips the agreement and sends the pre-start request at once. Otherwise
	 * RequestInfoDialog is added with the agreement text and flag, and its answer returns through
	 * submitRequestInfo or onRequestInfoCancelled. commitAllowingStateLoss lets the dialog be
	 * added even after the activity state has been saved.
	 */
	private void showAgreement() {
		if (simpleAutoStart) {
			logger.debug("simple auto startup enabled. skip remote control cconfirm.");
			startRemoteControl(controlBean);
		} else {
			FragmentManager manager = getSupportFragmentManager();
			RequestInfoDialog requestInfoDialog = new RequestInfoDialog();

			Bundle arguments = new Bundle();
			arguments.putString("agreementString", agreementText);
			arguments.putBoolean("isRequiredRequestInfo", requireRequestInfo);

			requestInfoDialog.setArguments(arguments);

			FragmentTransaction transaction = manager.beginTransaction();

			transaction.add(requestInfoDialog, requestInfoDialog.getClass().getName());
			transaction.commitAllowingStateLoss();
		}
	}

	private void openRegisterDevice() {
		Intent i = new Intent(this, RegDeviceActivity.class);
		startActivity(i);
	}

	/**
	 * Passes only when the inner SDK preference, the controller package, a system-signed core
	 * module or the hard-coded integration cpCode applies, and no core service is already running.
	 * Each failure shows its own alert and returns false. The signature message includes the
	 * device manufacturer, model and whether integration is on.
	 */
	private boolean checkSignature() {
		boolean innerKnox = PrefsHelper.getDefaultPrefs(context).getBoolean("useInnerKnoxSdk", false);

		if (innerKnox || app.hasControllerPackage() || SignatureVerifier.isSignedBySystem(this, ModuleLoader.resolveModulePackage(this)) || (app.getConfig().isIntegration() && app.getConfig().getCpCode() != null && app.getConfig().getCpCode().equals("samsung"))) {
			if (app.coreService != null && app.coreService.isRunning()) {
				showAlert(getString(R.string.of_remote_control), getString(R.string.of_remote_control_msg));
				return false;
			}
		} else {
			AppDialog dialog = DialogFactory.createDialog(this);
			dialog.setTitle(getString(R.string.message));
			dialog.setMessage(Html.fromHtml(String.format(getString(R.string.not_signature_system_core_app), String.format("%s[%s]<br>integration:%s", Build.MANUFACTURER, Build.MODEL, app.getConfig().isIntegration() ? "Yes" : "No"))));
			dialog.setCancelable(false);
			dialog.setPositiveButton(getString(android.R.string.ok), null);
			if (!isFinishing()) dialog.show();

			return false;
		}

		return true;
	}

	/**
	 * When a remote service class is configured, that activity normally runs first with request
	 * code 2, and onActivityResult resumes with continueFlow. On the hard-coded integration cpCode
	 * below API 17, the activity is skipped and the agreement is shown only for lookups that are
	 * not direct consult.
	 */
	private void launchAfterLicense() {
		if (app.getRemoteServiceClass() != null) {
			if (app.getConfig().isIntegration() && app.getConfig().getCpCode() != null && app.getConfig().getCpCode().equals("samsung") && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				showAgreementDialog = !directConsult;
				continueFlow();
			} else {
				startActivityForResult(new Intent(this, app.getRemoteServiceClass()), 2);
			}
			return;
		}

		continueFlow();
	}

	/**
	 * With the controller package, the bean is tagged and the core service started; its answer
	 * comes back through LocalVdResultReceiver. In the integration case, showAgreementDialog
	 * decides the next step. Other lookups that are not direct consult always show the agreement,
	 * and direct consult starts at once.
	 */
	private void continueFlow() {
		if (app.hasControllerPackage()) {
			controlBean.setTag(simpleClassName);
			app.startCoreService(controlBean);
		} else if (!directConsult) {
			if (app.getConfig().isIntegration() && app.getConfig().getCpCode() != null && app.getConfig().getCpCode().equals("samsung")) {
				if (showAgreementDialog) {
					showAgreement();
				} else {
					startRemoteControl(controlBean);
				}
			} else {
				showAgreement();
			}
		} else {
			startRemoteControl(controlBean);
		}
	}

	// interface
	@Override
	public void showDialog(AppDialog dialog, int appType) {
		logger.debug("# moduleResultShowAlertMessage >> " + appType);
		if (!isFinishing()) {
			if (updateIndicator.isShowing())
				updateIndicator.dismiss();

			dialog.show();
		}
	}

	/**
	 * Store type 2 opens a market page and closes the screen. Any other type downloads the binary
	 * from the server into private storage with a horizontal progress dialog.
	 */
	@Override
	public void requestInstall(int appType, int storeType) {
		logger.debug("# moduleResultInstall >> appType:" + appType + " storeType:" + storeType);
		if (!isFinishing()) {
			if (updateIndicator.isShowing())
				updateIndicator.dismiss();

			if (storeType == 2) {
				UserAcceptNumActivity.showToast(this, getString(R.string.install_update_message), null);

				Uri uri = null;
				boolean monitorPackage = false, monitorCorePackage = false;

				// Core modules record the core package for monitoring. Types 1 and 3 record the
				// main package, using the integration package for the hard-coded cpCode. Types 4
				// and 5 open fixed pages and record nothing. An unmatched type leaves uri null.
				switch (appType) {
					case ModuleLoader.APP_TYPE_CORE:
						uri = Uri.parse(String.format("market://details?id=%s", ModuleLoader.resolveModulePackage(this)));
						monitorCorePackage = true;
						break;
					case 1:
					case 3:
						String packageName;
						if (app.getConfig().isIntegration() && app.getConfig().getCpCode() != null && app.getConfig().getCpCode().equals("samsung")) {
							packageName = app.getConfig().getIntegrationPackageName();
						} else {
							packageName = app.getConfig().getLocalPackageName();
						}

						uri = Uri.parse(String.format("market://details?id=%s", packageName));
						monitorPackage = true;
						break;
					case 4:
						uri = Uri.parse(String.format("market://details?id=%s", app.getConfig().getIntegrationPackageName()));
						break;
					case 5:
						uri = Uri.parse(String.format("market://details?id=%s", "com.lanravex.android.arc.asp.integration.samsung"));
						break;
				}

				logger.debug("market uri:" + uri);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);

				if (monitorPackage) {
					PrefsHelper.putDefaultPref(this, "installedMonitorMainPackage", true);
				} else if (monitorCorePackage)
					PrefsHelper.putDefaultPref(this, "installedMonitorCorePackage", true);

				// Saves the auto-start number in the preferences before the screen closes for the
				// install.
				if(simpleAutoStart) {
					PrefsHelper.putDefaultPref(this, "restartSimpleAutoStartupAcceptNum", simpleAcceptNum);
				}

				finish();
			} else {
				// The download dialog is created once and reused. Cancelling it cancels the
				// download and closes the screen.
				if (downloadDialog == null) {
					downloadDialog = new ProgressDialog(this);
				}

				downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downloadDialog.setMessage(getString(R.string.application_download));
				downloadDialog.setIndeterminate(false);
				downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						downloader.cancel();
						finish();
					}
				});

				try {
                    // Both file names from the update JSON go through resolveInDirectory. The
                    // private copy is prefixed with the md5, for example "abc_core.apk", and the
                    // second path uses the bare file name in the app data directory.
                    String path = resolveInDirectory(getFilesDir().getPath(), installer.updateJson.getString("md5") + "_" + installer.updateJson.getString("fileName")).getPath();
                    String recent = resolveInDirectory(ModuleLoader.getAppDataPath(this), installer.updateJson.getString("fileName")).getPath();

					downloader = new ApkDownloader(this, downloadDialog, appType, path, recent, installer.updateJson.getString("fileName"));
					// The URL ends with the current System.nanoTime value as t, so each download
					// request has a different URL.
					downloader.execute(String.format("%s/download/mobile_binary/android/%s/%s?t=" + System.nanoTime(), app.getConfig().getServerUrl(this), installer.updateJson.getString("manufacturers"), installer.updateJson.getString("fileName")));

                } catch (Exception e) {
                    e.printStackTrace();
                    toast = UserAcceptNumActivity.showToast(this, getString(R.string.manual_direct_install_failed), toast);
                }
			}
		}
	}

	/**
	 * Copies the downloaded file, opened by name from private storage, to the app data directory
	 * under fileName, replacing any older copy. It then installs it, or shows a failure toast if
	 * the copy is missing or empty. The screen closes either way.
	 */
	@Override
	public void requestInstall(int appType, String path, String fileName) {
		toast = UserAcceptNumActivity.showToast(this, getString(R.string.install_update_message), toast);

		logger.debug("path:" + path + " fileName:" + fileName);
		File installFile = null;
		try {
			installFile = resolveInDirectory(ModuleLoader.getAppDataPath(this), fileName);

			if (installFile.exists()) {
				installFile.delete();
			}
			
			FileUtils.copyStream(openFileInput(new File(path).getName()), new FileOutputStream(installFile));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (installFile == null || !installFile.exists() || installFile.length() == 0) {

			if (toast != null)
				toast.cancel();

			toast = UserAcceptNumActivity.showToast(this, getString(R.string.manual_direct_install_failed), toast);

			finish();
		} else {
			ModuleLoader.installFromFile(this, installFile);
			PrefsHelper.putDefaultPref(this, "installedMonitorCorePackage", true);
			if(simpleAutoStart) {
				PrefsHelper.putDefaultPref(this, "restartSimpleAutoStartupAcceptNum", simpleAcceptNum);
			}
			finish();
		}
	}

	/**
	 * Builds baseDir/name and throws when its canonical path is outside baseDir. For example, base
	 * "/data/files" and name "../x.apk" resolve to "/data/x.apk", which does not start with
	 * "/data/files/". The trailing separator stops a sibling such as "/data/files2" from matching.
	 */
	private static File resolveInDirectory(String baseDir, String name) throws IOException {
		File dir = new File(baseDir);
		File file = new File(dir, name);
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(dirPath)) {
			throw new IOException("invalid file name: " + name);
		}
		return file;
	}

	@Override
	public void onRequestInfoCancelled() {
	}

	/**
	 * Empty strings leave the bean's request fields unset. A null bean means no lookup has
	 * succeeded, so nothing starts.
	 */
	@Override
	public void submitRequestInfo(String requestName, String requestTel) {
		if (controlBean != null) {
			if (requestName.length() > 0) {
				controlBean.setRequestName(requestName);
			}

			if (requestTel.length() > 0) {
				controlBean.setRequestTel(requestTel);
			}

			startRemoteControl(controlBean);
		}
	}

	@Override
	public void dismiss() {
		logger.debug("# moduleResultFinish");
		if (updateIndicator.isShowing())
			updateIndicator.dismiss();

		finish();
	}

	/**
	 * The module check passed, so connecting begins with the mobile network check turned on.
	 */
	@Override
	public void proceedToLoad() {
		logger.debug("# moduleResultNormal");
		if (updateIndicator.isShowing())
			updateIndicator.dismiss();

		connect(true);
	}

	@Override
	public void showChecking() {
		logger.debug("# prepareUpdateCheck");
		if (!isFinishing()) {
			updateIndicator.setMessage(getString(R.string.searching_please_wait));
			updateIndicator.show();
		}
	}

	/**
	 * Before closing, starts FixOrientationActivity with duration 100 when an orientation is
	 * configured. Every finish call in this class goes through here, except the one in the
	 * connected receiver.
	 */
	@Override
	public void finish() {
		Intent intent = createOrientationIntent();

		if (intent.getIntExtra("orientation", -1) != -1) {
			intent.putExtra("duration", 100);
			startActivity(intent);
		}

		super.finish();
	}

	/**
	 * pendingJson is cleared first so an older reply cannot be replayed. A bad JSON field leaves
	 * locking off and the flow goes on. A nonzero license code stops here after its alert.
	 */
	private void handleLockResponse(JSONObject json) {
		pendingJson = null;
		boolean useLockApplication = false;
		try {
			if (json.has("invalidAspSolutionLicense")) {
				int invalidLicenseCode = json.getInt("invalidAspSolutionLicense");
				if (invalidLicenseCode != 0) {
					showAlert(getString(R.string.invalid_license_title), getString(R.string.invalid_license_message, invalidLicenseCode));
					return;
				}
			}
			useLockApplication = json.getBoolean("isLockApplication");
		} catch (JSONException e) {
			logger.debug("", e);
		}

		boolean lockSetup = getResources().getBoolean(R.bool.lock_application_disabled);
		if (lockSetup) {
			useLockApplication = false;
		}

		SharedPreferences prefs = PrefsHelper.getDefaultPrefs(context);
		boolean showUsageAccessSettings;
		boolean isLockApplication = useLockApplication;
		boolean doNotShowUsageAccess = prefs.getBoolean("doNotShowUsageAccessSettings", false);
		boolean isGrantedUsageAccessSettings = PermissionChecker.hasUsageAccess(context);
		// The settings prompt appears only when locking is on, usage access is not granted and the
		// user has not asked to hide the prompt.
		showUsageAccessSettings = isLockApplication && !isGrantedUsageAccessSettings && !doNotShowUsageAccess;

		logger.debug("usage access settings values >> isLockApplication[" + isLockApplication + "]" +
				" doNotShowUsageAccess[" + doNotShowUsageAccess + "]" +
				" isGrantedUsageAccessSettings[" + isGrantedUsageAccessSettings + "]");

		if (showUsageAccessSettings) {
			LinearLayout defaultView = new LinearLayout(context);
			defaultView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT
					, LayoutParams.WRAP_CONTENT));
			final CheckBox checkBox = new CheckBox(context);
			checkBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT
					, LayoutParams.WRAP_CONTENT));

			checkBox.setText(R.string.useracceptnum_dont_show_again);
			defaultView.addView(checkBox);
			final JSONObject temp = json;
			String appName = getString(R.string.app_name);

			AlertDialog alert = new AlertDialog.Builder(context)
					.setCancelable(false)
					.setTitle(R.string.settings_granted_alert_usage_access_title)
					.setMessage(String.format(getString(R.string.settings_granted_alert_usage_access_msg)
							, appName, getString(R.string.app_name)))
					.setPositiveButton(R.string.settings_granted_usage_access_positive,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The reply waits in pendingJson until the settings screen
									// returns with request code 3. If that screen cannot be
									// opened, the consult starts at once.
									pendingJson = temp;
									PrefsHelper.putDefaultPref(UserAcceptNumActivity.this.context, "doNotShowUsageAccessSettings", checkBox.isChecked());
									Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
									try {
										startActivityForResult(intent, 3);
									} catch (Exception e) {
										logger.debug("", e);
										startConsult(temp);
									}
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancel saves the checkbox choice as well and goes on without
									// usage access.
									PrefsHelper.putDefaultPref(UserAcceptNumActivity.this.context, "doNotShowUsageAccessSettings", checkBox.isChecked());
									startConsult(temp);
								}
							})
					.setView(defaultView)
					.create();
			alert.show();
		} else {
			startConsult(json);
		}
	}

	/**
	 * Code 2 is the remote service activity: a RESULT_OK with result true continues, and a result
	 * of false shows its message; any other result code does nothing. Code 3 is the usage access
	 * settings. Code 5 is the overlay settings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);

		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				if (data.getBooleanExtra("result", false)) {
					showAgreementDialog = data.getBooleanExtra("forceShowAgreementDialog", false);

					continueFlow();
				} else {
					String message = data.getStringExtra("message");
					showErrorMessage(message);
				}
			}
        } else if(requestCode == 3) {
			// pendingJson is cleared before startConsult so a second result cannot start the same
			// consult twice.
			if(pendingJson != null) {
				JSONObject tmpJson = pendingJson;
				pendingJson = null;
				startConsult(tmpJson);
			}
		} else if (requestCode == 5) {
			// If overlay permission is still missing, the prompt is shown again; the chain goes on
			// only once it is granted.
			if (!PermissionChecker.canDrawOverlays(this)) {
				checkOverlayPermission();
			} else {
				proceedAfterPermissions();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// While control is starting, back does nothing, so the screen stays up for the connected
		// broadcast.
		if (!controlInProgress)
			finish();
	}

	/**
	 * Refusing the overlay prompt closes the screen. Accepting opens the system setting with
	 * request code 5, handled in onActivityResult.
	 */
	private void checkOverlayPermission() {
		if (!PermissionChecker.canDrawOverlays(this)) {
			AlertDialog alert = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(R.string.permission_info_req_title)
					.setMessage(R.string.permission_draw_overlay_req_message)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							PermissionChecker.requestOverlayPermission(UserAcceptNumActivity.this, 5);
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					})
					.create();
			if(!isFinishing()) alert.show();
		} else {
			proceedAfterPermissions();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (RemoteControlApplication) getApplicationContext();
		context = this;

		logger.debug("# onCreate");

		if (app.getConfig().isSecureScreen()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		// A rooted device gets a blocking alert, and onCreate returns before the handler,
		// receivers and views exist. onDestroy null-checks them for this case.
		if(app.getConfig().isRootCheckEnabled()) {
			if(RootDetector.isRooted() == true) {
				logger.warn("device is rooted.");

				AlertDialog alert = new AlertDialog.Builder(this)
						.setCancelable(false)
						.setMessage(R.string.verify_rooted_failed)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.create();
				if(!isFinishing()) alert.show();
				return;
			}
		}

		simpleAutoStart = getIntent().getBooleanExtra("simpleAutoStartUpControl", false);
		if(simpleAutoStart) {
			simpleAcceptNum = getIntent().getStringExtra("simpleAutoStartUpControlAcceptNum");
			logger.debug("simple auto startup accept num >> " + simpleAcceptNum);
			DisplayUtils.lockCurrentOrientation(this);
		}

		// The handler is created before registerReceivers and the module loader because both post
		// to it. Created on the main thread, it handles all messages there.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				UserAcceptNumActivity.this.dispatchMessage(msg);
			}
		};

		registerReceivers();
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		searchIndicator = DialogFactory.createProgressDialog(this);

		updateIndicator = DialogFactory.createProgressDialog(this);
		updateIndicator.setCancelable(false);

		installer = new ModuleLoader(app, this, handler);
		// Modules are checked before initViews because in auto-start mode initViews clicks connect
		// right away.
		installer.checkModules();
		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		logger.debug("# onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.main, menu);

		boolean isExtRegDeviceDisabled = PrefsHelper.getDefaultPrefs(this).getBoolean("extRegDeviceDisabled", false);
		boolean useInnerKnox = PrefsHelper.getDefaultPrefs(this).getBoolean("useInnerKnoxSdk", false);

		if (isExtRegDeviceDisabled) {
			menu.findItem(R.id.registDeviceBtn).setVisible(false);
		}

		// The uninstall item is shown only with the inner SDK preference or when the toolbar
		// visibility is set to Show.
		if(useInnerKnox || app.getConfig().getToolbarVisibility() == AppConfig.ToolbarVisibility.Show) {
			menu.findItem(R.id.uninstallBtn).setVisible(true);
		}

		return true;
	}

	@Override
	public void onDestroy() {
		// Removing pending messages keeps the 30-second message 104 from reaching views of a
		// destroyed screen.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

		if (controlReceiver != null) {
			unregisterReceiver(controlReceiver);
		}

		if (localReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
		}

		// The background is detached from the view before its bitmaps are recycled, so the view
		// never draws a recycled bitmap.
		if (this.portraitBackground != null|| this.landscapeBackground != null) {
			SystemInfo.setViewBackground(rootLayout, null);
			if(this.portraitBackground != null) {
				portraitBackground.getBitmap().recycle();
				portraitBackground = null;
			}

			if(this.landscapeBackground != null) {
				landscapeBackground.getBitmap().recycle();
				landscapeBackground = null;
			}
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.registDeviceBtn) {
			// Device registration goes through the same permission and overlay chain, then opens
			// RegDeviceActivity.
			connectMode = ConnectMode.RegDeviceBtn;
			checkPermissions();
			return true;
		} else if (item.getItemId() == R.id.knoxSdkTestVersionBtn) {
			LinearLayout defaultView = new LinearLayout(this);
			defaultView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			final EditText edittext= new EditText(this);

			edittext.setSingleLine();
			edittext.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			defaultView.addView(edittext);
			
			// The entry must split on "|" into exactly two parts; the default "10,12,16|7,8" gives
			// "10,12,16" and "7,8". The saved preference is shown when it differs from this
			// default.
			String defValues = "10,12,16|7,8";
			String edmValues = PrefsHelper.getDefaultPrefs(app)
					.getString("samsungEdmSetUpSdkVersion", null);

			logger.debug("edmValues : " + edmValues);
			logger.debug("defValues : " + defValues);
			
			if (edmValues == null || edmValues.equals(defValues)) {
				edittext.setText(defValues);
			} else {
				edittext.setText(edmValues);
			}
			
			final AlertDialog alertDialog = 
				new AlertDialog.Builder(this)
						.setMessage(Html.fromHtml(String.format(getString(
								R.string.useracceptnum_test_knox_pointer_msg),  defValues)))
						.setPositiveButton(android.R.string.yes, null)
						.setNegativeButton(android.R.string.no, null)
						.setView(defaultView)
						.create();
			
			alertDialog.getWindow().setType(WindowTypeUtils.getWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
			alertDialog.show();
			
			Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			// The positive button's listener is replaced after show, so bad input shows a hint
			// toast and keeps the dialog open instead of dismissing it.
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String text = edittext.getText().toString().trim();
					String[] str = text.split("\\|");
					if (str.length != 2) {
						Toast.makeText(context, "ex) DefaultPointers|NotScaledPointers", Toast.LENGTH_LONG).show();
					} else {
						PrefsHelper.putDefaultPref(app, "samsungEdmSetUpSdkVersion", text);
						alertDialog.dismiss();
					}
					
				}
				
			});
			return true;
		} else if (item.getItemId() == R.id.uninstallBtn) {
			showUninstallDialog();
		} else if (item.getItemId() == R.id.settingsBtn) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.boardNoticeBtn) {
			Intent intent = new Intent(this, BoardNoticeActivity.class);

			// The notice URL extra is added when the network is denied, or when a notice cpCode is
			// set and is not "nspro"; otherwise the activity opens without it.
			if(app.getConfig().isNetworkDenied(this) || (app.getConfig().isNetworkDenied(this) == false && app.getConfig().getNoticeCpCode() != null && app.getConfig().getNoticeCpCode().equals("nspro") == false)) {
				intent.putExtra("url", app.getConfig().getServerUrl(this) + "/notice/noticeList.do?cpCode=" + app.getConfig().getNoticeCpCode());
			}
			startActivity(intent);
		}

		return false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		if (requestCode == 4) {
			logger.debug("req >> " + grantResults);
			int grantsCnt = 0;
			// Counts the granted results. An empty result array, as when the request is
			// interrupted, counts as none granted.
			if (grantResults.length > 0) {
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
						grantsCnt++;
				}
			}

			if (permissions.length == grantsCnt) {
				logger.debug("all permission grated.");
				checkOverlayPermission();
			} else if (permissions.length != grantsCnt) {
				// Without every permission, OK opens this app's details settings and closes the
				// screen, and Cancel only closes it.
				AlertDialog alert = new AlertDialog.Builder(this)
						.setCancelable(false)
						.setTitle("권한필요")
						.setMessage("원격제어를 위해서는 반드시 권한이 필요합니다.")
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();
										intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
										Uri uri = Uri.fromParts("package", getPackageName(), null);
										intent.setData(uri);
										startActivity(intent);
										finish();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).create();
				if(!isFinishing()) alert.show();
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (rootLayout != null) {
			rootLayout.requestFocus();
		}
	}

	/**
	 * On screens larger than LARGE, such as XLARGE, the shared configuration reports LARGE while
	 * the menu opens, and its original value is restored right after.
	 */
	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}
	
	/**
	 * The message is parsed as HTML into the configured or default toast layout. The previous
	 * toast passed in is cancelled first, and the caller keeps the returned toast so its next call
	 * can cancel it. The toast shows centered for LENGTH_LONG.
	 */
	static Toast showToast(Context context, final String message, Toast toast) {
		RemoteControlApplication app = (RemoteControlApplication) context.getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout;
		
		if (app.getConfig().getRemoteControlSettings() != null 
				&& app.getConfig().getRemoteControlSettings().toastLayout != null) {
			layout = inflater.inflate(app.getConfig().getRemoteControlSettings().toastLayout.layoutId,
					null);
		} else {
			layout = inflater.inflate(R.layout.default_t_message, null);
		}
		
		ImageView image = (ImageView) layout.findViewById(R.id.imageView);
		image.setImageResource(app.getToastIconRes());
		
		TextView text = (TextView) layout.findViewById(R.id.message);
		text.setText(Html.fromHtml(message));

		if (toast != null) {
			toast.cancel();
		}

		Toast t =  new Toast(context);
		t.setDuration(Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.setView(layout);
		t.show();
		
		return t;
	}
}
