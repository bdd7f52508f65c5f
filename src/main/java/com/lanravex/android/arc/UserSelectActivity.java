/*
 * Lists waiting remote-control entries fetched from the web server and starts a control session
 * for the entry the user taps. The module loader callbacks show a checking dialog, and
 * proceedToLoad then requests the list. Each HTTP response, UDP answer and loader status is posted
 * to one handler and routed by dispatchMessage. A tapped entry either goes to the core service,
 * whose virtual display result returns through a local broadcast, or goes through startControl.
 * Both paths end in requestControlStart, whose pre-processing response stores the relay server and
 * starts control.
 */
package com.lanravex.android.arc;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravex.android.arc.core.global.ControlBean;
import com.lanravex.android.arc.core.message.UdpSender;
import com.lanravex.android.arc.ui.AppDialog;
import com.lanravex.android.arc.util.BraceUtils;
import com.lanravex.android.arc.util.DisplayUtils;
import com.lanravex.android.arc.util.HttpHelper;
import com.lanravex.android.arc.util.PrefsHelper;
import com.lanravex.android.arc.util.ScreenHelper;
import com.lanravex.android.arc.util.SignatureVerifier;
import com.lanravex.android.arc.util.UiMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserSelectActivity extends FragmentActivity implements ModuleLoader.ModuleCallback {

	private static final Logger LOG = Logger.getLogger(UserSelectActivity.class);

	private static final String TAG = UserSelectActivity.class.getSimpleName();

	RemoteControlApplication arcApp;

	ModuleLoader moduleLoader;

	Handler handler;

	List<ControlBean> controlBeans;

	LocalVdResultReceiver localReceiver;

	Toast toast;

	ProgressDialog progressDialog, loaderDialog;

	LinearLayout resultLayout;

	Button refreshBtn, closeBtn;

	Button testBtn, changeResolutionBtn;

	boolean resolutionToggled;

	View testView;

	String agreementString;

	ScreenHelper instrumentationHelper;

	/**
	 * Receives the virtual display result that follows startCoreService in populateControlButtons.
	 * Success continues with requestControlStart. Failure code 2 stops remote control before
	 * showing its dialog. Any other code, including -1 when no result extra is sent, shows the
	 * generic permission dialog.
	 */
	private class LocalVdResultReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			LOG.debug("local receiver action >> " + intent.getAction());

			if (intent.getAction().equals(
					"com.lanravex.android.arc.ACTION_LOCAL_VD_RESULT")) {
				Bundle bundle = intent.getExtras();
				boolean success = bundle.getBoolean("success");
				ControlBean bean = bundle.getParcelable("bean");
				int failCode = bundle.getInt("result", -1);
				// Only beans tagged with this activity's TAG, which is set before
				// startCoreService, are handled; results sent on the same action for other tags
				// are ignored.
				if (!bean.getTag().equals(TAG)) {
					LOG.warn("not matche request tag >> " + bean.getTag());
					return;
				}
				LOG.debug("vd result >> " + success + " param >> " + bean);
				
				if (success) {
					requestControlStart(bean);
				} else {
					if(failCode == 2){
						LOG.error("failed create vd >> stop remote control.");
						arcApp.stopRemoteControl();
						UiMessages.showDialog(UserSelectActivity.this, getString(R.string.failed_vd_permisison_result_create_Vd) + "<br/><br/>[Failed. CVD]");
					} else {
						UiMessages.showDialog(UserSelectActivity.this, getString(R.string.failed_vd_permisison));
					}								
				}
			}
		}
	}

	/**
	 * In a non-executable build, control starts only when the configured manufacturer is samsung
	 * on API 17 or newer, a controller package exists, the Knox resource flag is set, or the
	 * module package is signed by the system. Otherwise a dialog explains why. In an executable
	 * build the UDP ISRUNNING query decides instead, and its answer reaches dispatchMessage as
	 * message 102.
	 */
	private void startControl(final ControlBean controlBean) {

		if (!arcApp.getConfig().isBuildExecutable()) {

			boolean isUseKnoxSdk = getResources().getBoolean(
					R.bool.use_force_knox_sdk);
			LOG.debug("app.isUseVirtualDisplay():" + arcApp.hasControllerPackage());

			if (!((arcApp.getConfig().getManufacturer() != null && arcApp.getConfig().getManufacturer().equals("samsung") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1))
					&& !arcApp.hasControllerPackage() 
					&& !isUseKnoxSdk
					&& !SignatureVerifier.isSignedBySystem(this, ModuleLoader.resolveModulePackage(this))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.message);
				String msg = PrefsHelper.getDefaultPrefs(this).getString(
						"keyManufacturer", null);

				 msg = String.format(
						 getString(R.string.not_signature_system_core_app), msg);
				builder.setMessage(Html.fromHtml( msg ));
				builder.setCancelable(false);
				builder.setPositiveButton(android.R.string.ok, null);
				AlertDialog dialog = builder.create();
				if (!isFinishing()) {
					dialog.show();
				}
			} else {
				// If the core service is already running, only a toast appears and no second
				// session is requested.
				if (arcApp.coreService != null && arcApp.coreService.isRunning()) {
					toast = UiMessages.showToast(this, "이미 실행되어 있습니다.",
							toast);
				} else {
					requestControlStart(controlBean);
				}
			}
		} else {

			UdpSender.sendWithCallback("ISRUNNING", new UdpSender.ResponseCallback() {
				
				@Override
				public void onResponse(String result) {
					LOG.debug("running result => " + result);
					// Posting through the handler moves the UDP answer onto the handler's thread.
					// It carries the reply and the bean as an Object array, which dispatchMessage
					// unpacks in that order.
					Message msg = handler.obtainMessage(102);
					msg.obj = new Object[] { result, controlBean };
					msg.sendToTarget();
					
				}
			});
		}
	}

	/**
	 * Handles the preProcRemoteStart response. A nonzero license reason or a false isControlWait
	 * ends with a dialog. Otherwise the session flags, the optional lock-app list and the relay
	 * server are stored on the application before startControl. A missing key throws
	 * JSONException, which is logged and skips every later step, so control does not start.
	 */
	private void handlePreProcResponse(JSONObject responseObject) {

		try {

			moduleLoader.initialize();

			if (responseObject.has("invalidAspSolutionLicense")) {
				int reasonCode = responseObject.getInt("invalidAspSolutionLicense");
				if (reasonCode != 0) {
					UiMessages.showDialog(this, getString(R.string.invalid_license_message, reasonCode));
					return;
				}
			}

			boolean isControlWait = responseObject.getBoolean("isControlWait");
			if (!isControlWait) {
				UiMessages.showDialog(this,
						"상담원이 대기중이 아닙니다. 다시 시도하여 주세요.");
			} else {

				// Set only once per application. The controller package path uses a fixed
				// directory; otherwise the path comes from the module loader's core application
				// info.
				if (arcApp.nativeLibraryDir == null) {
					if (arcApp.hasControllerPackage()) {
						arcApp.setNativeLibraryDir("/virtual_display");
					} else {
						ModuleLoader.applyNativeLibraryPath(arcApp, moduleLoader.coreApplicationInfo);
					}
				}
				LOG.debug("nativeLibraryDir ===========> " + arcApp.nativeLibraryDir);

				String controlWaitSystemId = BraceUtils.stripBraces(responseObject.getString("controlWaitSystemId"));
				boolean lockApp = responseObject.getBoolean("isLockApplication");
				boolean isSatisfaction = responseObject.getBoolean("isSatisfaction");
				arcApp.lockAppEnabled = lockApp;
				arcApp.satisfactionEnabled = isSatisfaction;
				arcApp.silentShutdown = false;
				arcApp.chatSuppressed = false;

				if (lockApp) {
					// get returns the raw JSON value, and toString turns it into JSON text for the
					// lock app manager.
					String json = responseObject.get("lockAppOtherwiseList").toString();
					LOG.warn("lockAppOtherwiseList json ==>> " + json);
					arcApp.lockAppManager.setOtherwiseList(json);
				}
				
				String relayServerHost = responseObject.getString("relayServerHost");
				int relayServerPort = responseObject.getInt("relayServerPort");
				
				// The relay host and port are stored through setRelayHost and setRelayPort before
				// startControl is called.
				arcApp.getConfig().setRelayHost(relayServerHost);
				arcApp.getConfig().setRelayPort(relayServerPort);
				arcApp.startControl(controlWaitSystemId);
			}
		} catch (Exception e) {
			LOG.error(e);
		}
	}

	/**
	 * The response arrives later on the handler as KEY_SUCCESS with request type
	 * preProcRemoteStart. Cancelling the progress dialog aborts this request and then clears the
	 * listener.
	 */
	private void requestControlStart(ControlBean bean) {

		final HttpRequestBase request = arcApp.requestPreProcStart(handler, bean);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						request.abort();
						progressDialog.setOnCancelListener(null);
					}
				});

	}

	/**
	 * Rebuilds controlBeans from a getControlList response. A nonzero license reason returns
	 * before any buttons are added, and an empty clist adds a text line instead. If an entry lacks
	 * a key, the beans parsed before it are kept and still get buttons, because
	 * populateControlButtons runs after the catch.
	 */
	private void displayControlWaitList(JSONObject responseObject) {
		controlBeans.clear();
		try {

			if (responseObject.has("invalidAspSolutionLicense")) {
				int reasonCode = responseObject.getInt("invalidAspSolutionLicense");
				if (reasonCode != 0) {
					UiMessages.showDialog(this, getString(R.string.invalid_license_message, reasonCode));
					return;
				}
			}
			
			// A missing agreementString throws before clist is read, which leaves the list empty.
			agreementString = responseObject.getString("agreementString");

			JSONArray jsonArray = responseObject.getJSONArray("clist");

			if (jsonArray.length() == 0) {

				TextView tv = new TextView(this);
				tv.setText("empty list.");
				resultLayout.addView(tv);
			} else {

				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject jObject = jsonArray.getJSONObject(i);
					LOG.debug(jObject.toString());
					ControlBean bean = new ControlBean();
					bean.setCpCode(jObject.getString("cpCode"));
					bean.setCpCodeEncrypt(jObject.getString("cpCodeEncrypt"));
					bean.setUserId(jObject.getString("userId"));
					bean.setUserIdEncrypt(jObject.getString("userIdEncrypt"));
					bean.setControlWaitSystemId(jObject.getString("controlSystemId"));
					bean.setControlWaitSystemIdEncrypt(jObject.getString("controlWaitSystemIdEncrypt"));
					bean.setUserName(jObject.getString("userName"));
					bean.setAcceptNum(jObject.getString("acceptNum"));
					
					controlBeans.add(bean);
				}

			}
		} catch (Exception e) {
			LOG.error(e);
		}
		populateControlButtons();

	}

	/**
	 * Registered with LocalBroadcastManager, so only broadcasts from inside this process reach the
	 * receiver; onDestroy unregisters it.
	 */
	private void registerLocalReceiver() {
		localReceiver = new LocalVdResultReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction("com.lanravex.android.arc.ACTION_LOCAL_VD_RESULT");
		LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, filter);
		LOG.debug("registed broadcast receiver !!");
	}

	private void logDisplayInches() {
		double inches = DisplayUtils.getScreenDiagonalInches(this);
		// The second value is rounded to one decimal. For example, 5.47 inches gives round(54.7) =
		// 55, logged as 5.5.
		LOG.debug("display inche:" + inches + " / " + ((double) Math.round(inches * 10) / 10));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		arcApp = (RemoteControlApplication) getApplicationContext();
		if (arcApp.getConfig().isSingleSession()) {
			// Keep the window out of screenshots and non-secure displays.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.connect_select);

		instrumentationHelper = new ScreenHelper(this, new Instrumentation());

		// Created on the main thread in onCreate, so every HTTP result, UDP answer and loader
		// status posted to it runs dispatchMessage on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				UserSelectActivity.this.dispatchMessage(msg);
			}
		};

		registerLocalReceiver();

		controlBeans = new ArrayList<ControlBean>();
		resultLayout = (LinearLayout) findViewById(R.id.resultLayout);
		progressDialog = new ProgressDialog(this);
		loaderDialog = new ProgressDialog(this);

		refreshBtn = (Button) findViewById(R.id.refreshBtn);
		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				requestControlList();
			}
		});

		closeBtn = (Button) findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the back key, which only finishes the activity, the close button also
				// shuts the application down.
				arcApp.forceShutdown();
				finish();
			}
		});

		changeResolutionBtn = (Button) findViewById(R.id.changeResolutionBtn);
		changeResolutionBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Alternates the remote pixel size between two fixed sizes: 400 x 822 on the first
				// press and 449 x 924 on the next.
				if(!resolutionToggled){
					arcApp.setRemotePixelSize(400, 822);
					resolutionToggled = true;
				} else {
					arcApp.setRemotePixelSize(449, 924);
					resolutionToggled = false;
				}
				
			}
		});
		
		testBtn = (Button) findViewById(R.id.testBtn);
		testBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DisplayMetrics bm = DisplayUtils.getDisplayMetrics(arcApp);
				LOG.debug("display >>>>>>>> " + bm.widthPixels + "x" + bm.heightPixels);
				
			}
		});
				
		testView = findViewById(R.id.testView);
		

		// Receives the handler created above; dispatchMessage passes the Integer payload of
		// message 103 back to this loader's handleStatus.
		moduleLoader = new ModuleLoader(arcApp, this, handler);
		moduleLoader.initModule();

		LOG.debug("model [" + android.os.Build.MODEL + "] ");

		logDisplayInches();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main, menu);

		return true;
	}

	/**
	 * Dismisses the progress dialog for every message before branching on msg.what. HTTP successes
	 * go to displayControlWaitList or handlePreProcResponse by request type, and failures are only
	 * logged. Message 102 carries the UDP running check and 103 a module status. Any exception is
	 * logged so one bad message does not end the activity.
	 */
	private void dispatchMessage(Message msg) {
		
		if (!isFinishing()) {
			progressDialog.dismiss();
		}

		try {

			if (msg.what == HttpHelper.KEY_SUCCESS) {
				HttpHelper.Result result = (HttpHelper.Result) msg.obj;
				if (result.requestType == HttpHelper.RequestType.getControlList) {
					JSONObject jObject = (JSONObject) result.data;
					displayControlWaitList(jObject);

				} else if (result.requestType == HttpHelper.RequestType.preProcRemoteStart) {
					JSONObject jObject = (JSONObject) result.data;
					handlePreProcResponse(jObject);
				}
			} else if (msg.what == HttpHelper.KEY_FAILURE) {
				HttpHelper.Result result = (HttpHelper.Result) msg.obj;
				LOG.error("# HTTP REQUEST FAILED " + result.requestType);

			} else if (msg.what == 102) {
				Object[] results = (Object[]) msg.obj;
				String result = (String) results[0];
				ControlBean bean = (ControlBean) results[1];
				// Only the exact reply RUNNING shows the toast; a null or any other reply
				// continues with requestControlStart.
				if (result != null && result.equals("RUNNING")) {
					toast = UiMessages.showToast(this,
							R.string.is_running_message, toast);
				} else {
					requestControlStart(bean);
				}

			} else if (msg.what == 103) {
				LOG.debug("module loader check result !!" + msg.obj);
				moduleLoader.handleStatus(this, (Integer) msg.obj);
			} else if (msg.what == 103) {
				Random rnd = new Random();
				int color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256),
						rnd.nextInt(256));
				testView.setBackgroundColor(color);

			}
		} catch (Exception e) {
			LOG.error(e);
		}
	}

	@Override
	public void requestInstall(final int appType, final String path, String fileName) {

	}

	@Override
	public void requestInstall(int appType, int storeType) {

	}
	
	@Override
	public void showChecking() {
		// Shows the loader dialog unless the activity is finishing; proceedToLoad depends on it
		// being visible.
		if (!isFinishing()) {
			loaderDialog.setMessage("start module loader ...");
			loaderDialog.show();
		}
	}

	@Override
	public void proceedToLoad() {
		// The list is requested only while the loader dialog is visible, so a call after it was
		// dismissed, or when it was never shown, does nothing.
		if (loaderDialog.isShowing()) {
			loaderDialog.dismiss();
			requestControlList();
		}
	}

	@Override
	public void showDialog(AppDialog dialog, int appType) {

	}

	@Override
	public void dismiss() {

	}

	/**
	 * Clears the old buttons, shows the progress dialog, and sends the getControlList request with
	 * the fixed cpCode nspro to getUserInfoList.do on the configured web server. The JSON result
	 * reaches displayControlWaitList through the handler, and cancelling the dialog aborts the
	 * request.
	 */
	private void requestControlList() {

		resultLayout.removeAllViews();
		progressDialog.setMessage("get list plz wait");
		if (!isFinishing()) {
			progressDialog.show();
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cpCode", "nspro"));
		
		final HttpRequestBase request = HttpHelper.createRequest(arcApp, handler, 
				HttpHelper.RequestType.getControlList, HttpHelper.ResponseFormat.JSON, arcApp.getConfig().getWebServer(this) +
				"/external/getUserInfoList.do", params, true);
		
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						request.abort();
						progressDialog.setOnCancelListener(null);
					}
				});
		
	}

	/**
	 * Adds one button per bean, labelled with the user name followed by the wait system id in
	 * parentheses.
	 */
	private void populateControlButtons() {

		for (int i = 0; i < controlBeans.size(); i++) {

			final ControlBean bean = controlBeans.get(i);
			Button btn = new Button(this);
			btn.setText(bean.getUserName() + "("+ bean.getControlWaitSystemId() + ")");
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// With a controller package, the bean is tagged so LocalVdResultReceiver
					// accepts its result, and the core service is started; otherwise startControl
					// decides whether control may start.
					if(arcApp.hasControllerPackage()){
						bean.setTag(TAG);
						arcApp.startCoreService(bean);
					} else {
						startControl(bean);
					}
				}
			});

			LOG.debug("displayControlWaitList ==> "	+ bean.getUserId());
			resultLayout.addView(btn);
		}

	}

	@Override
	public void onDestroy() {
		if (localReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		finish();
	}
}
