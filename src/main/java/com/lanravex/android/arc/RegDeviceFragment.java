/*
 * Runs a device registration screen. On first creation it gets a device id, reading the Wi-Fi MAC
 * first when none is stored, then asks the server for this device's record and fills the form in
 * either unregistered mode or registered (modify or delete) mode. Button presses go through
 * submit, which checks the inputs. On a first registration it may run a module check whose status
 * comes back as handler message 103; otherwise it asks for confirmation and posts the regDevice
 * request. Every HTTP reply comes through the fragment's Handler into dispatchMessage, which
 * passes it to handleDeviceInfo or handleRegisterResult; these share fields such as registered,
 * cpCode, groupSeq and originalName.
 */
package com.lanravex.android.arc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravex.android.arc.core.global.ControlBean;
import com.lanravex.android.arc.service.regdevice.DeviceRegistry;
import com.lanravex.android.arc.service.regdevice.RegDeviceService;
import com.lanravex.android.arc.ui.AppDialog;
import com.lanravex.android.arc.util.DateUtils;
import com.lanravex.android.arc.util.HttpHelper;
import com.lanravex.android.arc.util.PackageIntents;
import com.lanravex.android.arc.util.PermissionChecker;
import com.lanravex.android.arc.util.PrefsHelper;
import com.lanravex.android.arc.util.StorageUtils;
import com.lanravex.android.arc.util.SystemInfo;
import com.lanravex.android.arc.util.UiMessages;
import com.lanravex.android.arc.util.WifiMacFetcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Implements TextWatcher itself, so one instance watches both nameEdit and userIdEdit and drives
 * the register button's enabled state through onTextChanged.
 */
public class RegDeviceFragment extends android.support.v4.app.Fragment implements TextWatcher {
	private final static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(RegDeviceFragment.class);

	/**
	 * Loading shows waitLayout and hides contentLayout, Finish does the reverse, and Failed leaves
	 * visibility alone and posts a dialog that cannot be cancelled.
	 */
	enum LoadState {
		Loading, Finish, Failed
	};

	// view holders
	LinearLayout waitLayout;
	LinearLayout contentLayout;
	LinearLayout groupLayout;
	TextView deviceIdText;
	TextView agreementText;
	TextView registDateText;

	EditText cpCodeEdit;
	EditText userIdEdit;
	EditText nameEdit;

	CheckBox agreementCheck;
	Button registButton;
	Button deleteButton;

	Button groupSelectButton;
	TextView groupSelectedName;

	// variables
	boolean registered;
	/**
	 * Stays null until DeviceRegistry yields an id; submit refuses to build a request while it is
	 * null.
	 */
	String deviceId;
	/**
	 * Server-side cp code, set only in handleDeviceInfo on a "success" record; submit and the
	 * group picker use it instead of the typed field once registered is true.
	 */
	String cpCode;
	String groupName;
	/**
	 * Set from the server record or by the group picker's listener, and sent as the groupSeq
	 * parameter; it can still be null when an unregistered user never picks a group.
	 */
	String groupSeq;
	/**
	 * Baseline for change detection: the saved name, with the user id appended when
	 * userIdRequired, which onTextChanged compares against the current fields.
	 */
	String originalName;
	/**
	 * Starts as "" so the equals call in the back stack listener works before any record loads;
	 * handleDeviceInfo copies the server's groupSeq into it.
	 */
	String lastGroupSeq = "";

	JSONObject response;
	ProgressDialog progressDialog;
	android.support.v4.app.FragmentManager.OnBackStackChangedListener backStackListener;

	RemoteControlApplication app;
	RegDeviceActivity activity;
	Handler handler;
	/**
	 * Set at the start of initialize so that a later onCreateView on the same instance only
	 * rebinds views and does not repeat the id lookup and server request.
	 */
	private boolean initialized;

	ModuleLoader moduleChecker;
	WifiMacFetcher macFetcher;

	/**
	 * Read from a resource flag in bindViews; it decides whether the user id field is shown,
	 * checked in submit, sent as a parameter and included in the name comparison.
	 */
	boolean userIdRequired;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.debug("onCreateView");
		// The casts mean the fragment must be hosted by RegDeviceActivity inside a
		// RemoteControlApplication, or a ClassCastException is thrown here.
		activity = (RegDeviceActivity) getActivity();
		app = (RemoteControlApplication) getActivity().getApplicationContext();

		View view = inflater.inflate(R.layout.reg_device, container, false);
		// Created on the thread that runs onCreateView. HTTP results and module status (103) are all
		// delivered through it.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				RegDeviceFragment.this.dispatchMessage(msg);
			}
		};
		// Views are bound before initialize because initialize and its MAC callbacks write into
		// deviceIdText and the layouts.
		bindViews(view);
		if (!initialized) initialize();
		return view;
	}

	interface GroupSelectListener {
		public void onGroupSelected(String name, String seq);
	}

	private void bindViews(View view) {
		// A new ProgressDialog is built on every bind; it is later shown and dismissed only by the
		// module check callback in dispatchMessage.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.searching_please_wait));

		// A stored extAppName preference replaces the action bar title; when absent, the title is
		// left as is.
		String title = PrefsHelper.getDefaultPrefs(getActivity()).getString("extAppName", null);
		if (title != null) getActivity().getActionBar().setTitle(title);

		// The launcher icon bytes are decoded into a bitmap for the action bar icon only when lazy
		// args carry them and the API level is at least ICE_CREAM_SANDWICH.
		if (app.getLazyArgs() != null && app.getLazyArgs().getExtIconLauncher() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) getActivity().getActionBar()
				.setIcon(
						new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(app
								.getLazyArgs().getExtIconLauncher(), 0, app
								.getLazyArgs().getExtIconLauncher().length)));

		waitLayout = (LinearLayout) view.findViewById(R.id.waitLayout);
		contentLayout = (LinearLayout) view.findViewById(R.id.contentLayout);
		groupLayout = (LinearLayout) view.findViewById(R.id.groupLayout);
		deviceIdText = (TextView) view.findViewById(R.id.deviceIdText);
		agreementText = (TextView) view.findViewById(R.id.agreementText);
		registDateText = (TextView) view.findViewById(R.id.registDateText);

		if (!activity.getResources().getBoolean(R.bool.reg_device_show_group_tree)) {
			groupLayout.setVisibility(View.GONE);
		}

		cpCodeEdit = (EditText) view.findViewById(R.id.cpCodeEdit);
		// The cp code field is hidden and prefilled when config fixes the code, or when a
		// configured code exists and is not "nspro". For example, a configured "abc" hides the
		// field with "abc" in it, so submit reads "abc"; "nspro" leaves the field visible and
		// empty for the user.
		if (app.getConfig().isCpCodeFixed(getActivity()) || (!app.getConfig().isCpCodeFixed(getActivity()) && app.getConfig().getCpCode() != null && !app.getConfig().getCpCode().equals("nspro"))) {
			cpCodeEdit.setVisibility(View.GONE);
			cpCodeEdit.setText(app.getConfig().getCpCode());
		}

		userIdEdit = (EditText) view.findViewById(R.id.userIdEdit);
		userIdRequired = activity.getResources().getBoolean(R.bool.reg_device_required_input_userid);
		if (userIdRequired) userIdEdit.setVisibility(View.VISIBLE);

		nameEdit = (EditText) view.findViewById(R.id.nameEdit);
		agreementCheck = (CheckBox) view.findViewById(R.id.agreementCheck);

		registButton = (Button) view.findViewById(R.id.registBtn);
		registButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With a remote service class on API 17 or later, the click opens that class with
				// request code 1 instead of calling submit here.
				if (app.getRemoteServiceClass() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					Intent intent = new Intent(getActivity(), app.getRemoteServiceClass());
					getActivity().startActivityForResult(intent, 1);
				} else
					RegDeviceFragment.this.submit("regist");
			}
		});

		deleteButton = (Button) view.findViewById(R.id.deleteBtn);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RegDeviceFragment.this.submit("delete");
			}
		});

		// This may show null at first; onMacAddress sets the text again once an id exists.
		deviceIdText.setText(DeviceRegistry.getRegistDeviceId(activity));

		String agreement = getString(R.string.regist_device_agreement);
		// CRLF pairs become <br> because Html.fromHtml collapses raw line breaks into spaces.
		agreementText.setText(Html.fromHtml(agreement.replaceAll("\r\n",
				"<br>")));

		groupSelectedName = (TextView) view
				.findViewById(R.id.groupSelectedName);

		groupSelectButton = (Button) view.findViewById(R.id.groupSelectBtn);
		// The group picker is hidden below API 17, so groupSeq stays at its loaded value there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) groupSelectButton.setVisibility(View.GONE);
		groupSelectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String cpCodeInfo = null;
				// Registered devices use the server's cp code; otherwise the typed code must be
				// non-empty before the picker opens, the same rule submit applies.
				if (registered) {
					cpCodeInfo = cpCode;
				} else {
					cpCodeInfo = cpCodeEdit.getText().toString();
					if (cpCodeInfo.isEmpty()) {
						UiMessages.showDialog(getActivity(),
								getString(R.string.reg_deivce_input_cpcode));
						return;
					}
				}

				// The listener only stores the choice; the labels and button state are updated
				// later by the back stack listener.
				GroupSelectListener listener = new GroupSelectListener() {
					public void onGroupSelected(String name, String seq) {
						groupName = name;
						groupSeq = seq;
					}
				};

				// The picker gets device type 1, the current groupSeq as activeSeq and the chosen
				// cp code. It is added over android.R.id.content under back stack name
				// "regDeviceGroup", so Back returns here.
				RegDeviceGroupFragment f = new RegDeviceGroupFragment(listener);
				f.setArguments(new Bundle());
				f.getArguments().putInt("deviceType", 1);
				f.getArguments().putString("activeSeq", groupSeq);
				f.getArguments().putString("cpCode", cpCodeInfo);

				getActivity().getSupportFragmentManager().beginTransaction()
						.add(android.R.id.content, f, "fragment")
						.addToBackStack("regDeviceGroup").commit();
				// Any earlier listener is removed first, so opening the picker repeatedly keeps a
				// single listener attached.
				if (backStackListener != null) {
					getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
					backStackListener = null;
				}

				getActivity().getSupportFragmentManager()
						.addOnBackStackChangedListener(backStackListener = new android.support.v4.app.FragmentManager.OnBackStackChangedListener() {
							public void onBackStackChanged() {
								// Runs on every back stack change, push or pop. When registered,
								// the button is enabled only if the chosen group differs from
								// lastGroupSeq: with lastGroupSeq "12", picking "15" enables it
								// and picking "12" disables it. This can override the name-based
								// state, and unregistered screens are left untouched.
								groupSelectedName.setText(groupName);

								if (registered
										&& !lastGroupSeq.equals(groupSeq)) {
									setRegisterEnabled(true);
								} else if (registered) {
									setRegisterEnabled(false);
								}

								// The registration subtitle is set only when exactly one back
								// stack entry exists.
								if (getActivity().getSupportFragmentManager()
										.getBackStackEntryCount() == 1) {
									getActivity().getActionBar()
											.setSubtitle(
													R.string.device_registration);
								}
							}
						});
			}
		});
	}

	private void showState(LoadState state) {
		if (state == LoadState.Loading) {
			waitLayout.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
		} else if (state == LoadState.Finish) {
			waitLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
		} else if (state == LoadState.Failed) {
			// The Failed dialog is posted rather than shown directly. getActivity() is checked again when it
			// runs, because the screen may be finishing by then. Its OK finishes via getActivity().
			handler.post(new Runnable() {
				public void run() {
					// The dialog is built against the stored activity, but its OK button uses
					// getActivity().
					AlertDialog dialog = new AlertDialog.Builder(activity)
							.setMessage(R.string.mobule_check_error)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											getActivity().finish();
										}
									}).setCancelable(false).create();

					if (getActivity() != null && !getActivity().isFinishing()) dialog.show();
				}
			});
		}
	}

	private void initialize() {
		// The flag is set before any work so that a re-entrant onCreateView cannot start a second
		// lookup.
		initialized = true;
		showState(LoadState.Loading);

		deviceId = DeviceRegistry.getRegistDeviceId(activity);

		// With no stored id, the MAC is fetched asynchronously; onMacAddress saves it, calls
		// initDeviceId, and reads the id back before deciding what to show.
		if (deviceId == null) {
			macFetcher = new WifiMacFetcher(activity,
					new WifiMacFetcher.MacCallback() {
						public void onFailure() {
							// Callbacks can arrive after the screen has closed, so they stop early
							// when there is no live activity.
							if (getActivity() == null || getActivity().isFinishing()) return;

							logger.debug("mac address failed");
							showState(LoadState.Failed);
						}

						public void onMacAddress(String macAddress) {
							if (getActivity() == null || getActivity().isFinishing()) return;

							logger.debug("mac address >> " + macAddress);
							DeviceRegistry
									.saveWifiMacAddress(activity, macAddress);
							DeviceRegistry.initDeviceId(activity);

							deviceId = DeviceRegistry
									.getRegistDeviceId(activity);
							deviceIdText.setText(deviceId);
							// If initDeviceId still yields no id, the screen fails, and Failed's
							// dialog ends the activity.
							if (deviceId == null) {
								showState(LoadState.Failed);
							} else {
								// The config flag chooses between loading the server record and
								// showing the blank form at once.
								if (app.getConfig().isDeviceInfoRequestEnabled()) {
									// 단말 등록 정보를 서버로부터 요청함
									requestDeviceInfo();
								} else {
									showState(LoadState.Finish);
								}
							}
						}
					});
			macFetcher.fetchMacAddress();
		} else if (!DeviceRegistry.isRegistered(activity)) {
			logger.info("registed? false.");
			if (app.getConfig().isDeviceInfoRequestEnabled()) {
				// 단말 등록 정보를 서버로부터 요청함
				requestDeviceInfo();
			} else {
				showState(LoadState.Finish);
			}
		} else {
			// 단말 등록 정보를 서버로부터 요청함
			requestDeviceInfo();
		}
	}

	private void dispatchMessage(Message msg) {
		// Only three message codes are acted on: KEY_SUCCESS, KEY_FAILURE and 103; any other value
		// is only logged.
		logger.debug("[regdevice] handle >> " + msg.what);
		if (msg.what == HttpHelper.KEY_SUCCESS) { // HTTP request succeeded
			HttpHelper.Result result = (HttpHelper.Result) msg.obj;
			// The request type picks the handler, and result.data is cast to JSONObject because
			// both requests ask for the JSON response format.
			if (result.requestType == HttpHelper.RequestType.getRegistDeviceInfo) {
				handleDeviceInfo((JSONObject) result.data);
			} else if (result.requestType == HttpHelper.RequestType.registDeivce) {
				handleRegisterResult((JSONObject) result.data);
			}

		} else if (msg.what == HttpHelper.KEY_FAILURE) { // HTTP request failed
			HttpHelper.Result result = (HttpHelper.Result) msg.obj;
			logger.error("# HTTP REQUEST FAILED " + result.requestType);

			// Any failed request, of either type, gets the same not-connected dialog, and its OK
			// finishes the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.reg_device_error_title);
			builder.setMessage(R.string.reg_device_not_connected_message);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
						}
					});
			AlertDialog dialog = builder.create();
			if (getActivity() != null && !getActivity().isFinishing()) dialog.show();
		} else if (msg.what == 103) { // module check
			// For 103, msg.obj carries an Integer status that ModuleLoader interprets through this
			// callback; any exception is logged at debug level and dropped.
			try {
				moduleChecker.handleStatus(new ModuleLoader.ModuleCallback() {
					// Dismisses only when showing, so each callback path can call it without
					// checking first.
					private void dismissProgressDialog() {
						if (progressDialog.isShowing())
							progressDialog.dismiss();
					}

					public void showChecking() {
						if (getActivity().isFinishing()) return;
						progressDialog
								.setMessage(getString(R.string.searching_please_wait));
						progressDialog.show();
					}

					// With a controller package, the user is shown an agreement whose text depends
					// on API level (Q or later versus earlier), and OK sends a ControlBean tagged
					// "RegDevice". Without one, the registVdInfomation preference is set to true
					// and submit("regist") runs again; this time submit skips the module check and
					// goes to the confirmation dialog.
					public void proceedToLoad() {
						dismissProgressDialog();
						logger.debug("module use virtual display ?"
								+ app.hasControllerPackage());

						if (app.hasControllerPackage()) {

							Spanned agree = null;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
								agree = Html.fromHtml(getString(R.string.android_10_grant_vd_permission_message));
							else
								agree = Html.fromHtml(getString(R.string.screencapture_agreement_message));

							AlertDialog dialog = new AlertDialog.Builder(
									activity)
									.setTitle(R.string.device_registration)
									.setMessage(agree)
									.setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													ControlBean control = new ControlBean();
													control.setTag("RegDevice");
													app.sendControl(control);
												}
											})
									.setNegativeButton(android.R.string.no,
											null).setCancelable(false).create();

							if (!getActivity()
									.isFinishing()) {
								dialog.show();
							}
						} else {
							PrefsHelper.putDefaultPref(getActivity(),
									"registVdInfomation", true);
							RegDeviceFragment.this.submit("regist");
						}
					}

					public void dismiss() {
						dismissProgressDialog();
					}

					// Both install requests only close the progress dialog; nothing is installed
					// from here.
					public void requestInstall(int appType, int storeType) {
						dismissProgressDialog();
					}

					public void requestInstall(int appType, String path, String fileName) {
						dismissProgressDialog();
					}

					public void showDialog(AppDialog appDialog, int appType) {
						if (getActivity().isFinishing()) return;

						dismissProgressDialog();
						// Only a dialog about the core module continues, through proceedToLoad. Any
						// other shows a dialog that cannot be cancelled, and its OK finishes via
						// getActivity().
						if (appType != ModuleLoader.APP_TYPE_CORE) {
							AlertDialog dialog = new AlertDialog.Builder(
									activity)
									.setTitle(R.string.device_registration)
									.setMessage(
											Html.fromHtml(getString(R.string.screencapture_module_check_failed_message)))
									.setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													getActivity().finish();
												}
											}).setCancelable(false).create();
							if (!getActivity().isFinishing()) {
								dialog.show();
							}
						} else {
							proceedToLoad();
						}
					}
				}, (Integer) msg.obj);
			} catch (Exception e) {
				logger.debug("", e);
			}
		}
	}

	private void sendRegisterRequest(List<NameValuePair> params) {
		// The reply comes back to handler with request type registDeivce and is routed to
		// handleRegisterResult.
		String url = app.getConfig().getServerUrl(activity)
				+ "/external/regdevice/regDevice.do";
		HttpHelper.createRequest(activity, handler,
				HttpHelper.RequestType.registDeivce,
				HttpHelper.ResponseFormat.JSON, url, params, true);
	}

	private void handleDeviceInfo(JSONObject data) {
		// The whole reply is kept in response before parsing, even when parsing later fails.
		response = data;
		try {
			logger.debug("response >> " + data.toString());
			String result = data.getString("result");
			// "success" switches the form to registered (modify) mode, "empty" applies only the
			// notice setting, and any other result leaves the form as it is.
			if (result.equals("success")) {
				registered = true;
				cpCodeEdit.setVisibility(View.GONE);
				registButton.setText(R.string.reg_deivce_modify_btn);

				String userIdInfo;

				JSONObject device = data.getJSONObject("data");
				this.cpCode = device.getString("cpCode");
				this.groupName = device.getString("groupName");
				// groupSeq is read as a long and stored as text, for example 42 becomes "42", and
				// copied to lastGroupSeq so that group changes can be detected.
				this.groupSeq = String.valueOf(device.getLong("groupSeq"));
				lastGroupSeq = this.groupSeq;
				nameEdit.setText(device.getString("name"));

				// The registration line starts with the user id only when it is required and
				// present in the record; otherwise it starts with the cp code, giving "abc / "
				// followed by the regDate time formatted as yyyy-MM-dd HH:mm.
				if (userIdRequired && device.has("userId")) {
					userIdEdit.setText(device.getString("userId"));
					userIdInfo = userIdEdit.getText().toString();
				} else {
					userIdInfo = this.cpCode;
				}

				String regDateInfo = userIdInfo
						+ " / "
						+ DateUtils.formatDateWithPattern("yyyy-MM-dd HH:mm",
								new Date(device.getJSONObject("regDate")
										.getLong("time")));
				// Watch edit text change
				String watchText = nameEdit.getText().toString();

				if (userIdRequired) {
					watchText += userIdEdit.getText().toString();
				}

				watchNameChanges(watchText);

				deleteButton.setVisibility(View.VISIBLE);
				registDateText.setText(regDateInfo);
				registDateText.setVisibility(View.VISIBLE);

				groupSelectedName.setText(this.groupName);
				applyNoticeSetting(data);

				// The subtitle changes to modify mode; onResume sets it back to device
				// registration on every resume.
				getActivity().getActionBar().setSubtitle(
						R.string.reg_deivce_modify);
			} else if (result.equals("empty")) {
				if (!DeviceRegistry.isRegistered(activity)) {
					applyNoticeSetting(data);
					showState(LoadState.Finish);
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}

		// Reached after every branch and after an exception, so the wait view never stays up once
		// a reply has arrived.
		showState(LoadState.Finish);
	}

	private void setRegisterEnabled(boolean enable) {
		if (enable) {
			registButton.setEnabled(true);
			// Background alpha 255 or 50 makes the enabled state visible, because a disabled
			// button otherwise keeps its full look.
			registButton.getBackground().setAlpha(255);
		} else {
			registButton.setEnabled(false);
			registButton.getBackground().setAlpha(50);
		}
	}

	private void applyNoticeSetting(JSONObject data) {
		try {
			// The preference is written only when the key is present, whatever its value; the
			// activity receives the device id only when the value is true.
			if (data.has("deviceNoticeEnabled")) {
				boolean enabled = data.getBoolean("deviceNoticeEnabled");
				if (enabled)
					activity.setDeviceId(DeviceRegistry.getRegistDeviceId(activity));
				PrefsHelper.putDefaultPref(getActivity(), "deviceNoticeEnabled", enabled);
			}
		} catch (Exception e) {
			logger.debug("", e);
		}
	}

	private void requestDeviceInfo() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The deviceId parameter is sent only once the device is marked registered locally;
		// otherwise the request has no parameters.
		if (DeviceRegistry.isRegistered(activity)) {
			params.add(new BasicNameValuePair("deviceId", deviceId));
		}
		logger.debug("deviceId:" + deviceId);
		String url = app.getConfig().getServerUrl(activity) + "/external/regdevice/getDeviceInfo.do";
		HttpHelper.createRequest(app, handler,
				HttpHelper.RequestType.getRegistDeviceInfo,
				HttpHelper.ResponseFormat.JSON, url, params, false);
	}

	private void handleRegisterResult(JSONObject data) {
		try {
			logger.debug("response >> " + data.toString());
			// Each branch fills one shared builder, and a single dialog is shown at the end.
			// Success branches do not call showState(Finish), because the requestDeviceInfo that
			// follows does that, or, for delete, the activity finishes.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			String result = data.getString("result");
			if (result.equals("success")) {
				String type = data.getString("type");
				// A token is stored whenever the reply carries one, whatever the type.
				if (data.has("token")) {
					String token = data.getString("token");
					DeviceRegistry.saveDeviceToken(activity, token);
				}
				// On insert, the device is marked registered, the id is saved and RegDeviceService
				// is started in the foreground, with reLogin set when it is already running. The
				// baseline is set from the returned name, and then the record is reloaded, which
				// sets the baseline again including the user id.
				if (type.equals("insert")) {
					DeviceRegistry.saveRegistered(activity, true);
					DeviceRegistry.saveDeviceId(activity, deviceId);
					Intent intent = new Intent(activity, RegDeviceService.class);
					if (PackageIntents.isServiceRunning(activity,
							RegDeviceService.class.getName()))
						intent.putExtra("reLogin", true);
					android.support.v4.content.ContextCompat.startForegroundService(activity, intent);
					builder.setMessage(R.string.reg_deivce_completed_reg_message);
					builder.setPositiveButton(android.R.string.ok, null);
					watchNameChanges(data.getString("name"));
					requestDeviceInfo();
				} else if (type.equals("update")) {
					DeviceRegistry.saveRegistered(activity, true);
					DeviceRegistry.saveDeviceId(activity, deviceId);
					Intent intent = new Intent(activity, RegDeviceService.class);
					android.support.v4.content.ContextCompat.startForegroundService(activity, intent);
					builder.setMessage(R.string.reg_deivce_completed_modify_message);
					builder.setPositiveButton(android.R.string.ok, null);
					requestDeviceInfo();

				} else if (type.equals("delete")) {
					// Local registration is cleared before the ACTION_PRIVATE_FINISH intent is
					// passed on. The dialog's OK then finishes via getActivity().
					DeviceRegistry.clearRegistration(activity);
					Intent intent = new Intent("com.lanravex.android.arc.service.regdevic.ACTION_PRIVATE_FINISH");
					android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
					builder.setMessage(R.string.reg_deivce_completed_delete_message);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									getActivity().finish();
								}
							});
				}
			} else if (result.equals("invalidCpCode")) {
				builder.setMessage(R.string.reg_deivce_alert_invalid_cpcode);
				builder.setPositiveButton(android.R.string.ok, null);
				showState(LoadState.Finish);
			} else if (result.equals("invalidUserId")) {
				builder.setMessage(R.string.reg_deivce_alert_invalid_userid);
				builder.setPositiveButton(android.R.string.ok, null);
				showState(LoadState.Finish);
			} else if (result.equals("invalidGroupSeq")) {
				builder.setMessage(R.string.reg_deivce_alert_invalid_groupseq);
				builder.setPositiveButton(android.R.string.ok, null);
				showState(LoadState.Finish);
			} else if (result.equals("isLicenseExpire")) {
				// With no resultExt, the generic expired license text is shown; with resultExt
				// "deviceQuantityLimitExceeded", the quantity limit text is shown instead.
				if (!data.isNull("resultExt")) {
					String ext = data.getString("resultExt");
					if (ext.equals("deviceQuantityLimitExceeded")) {
						builder.setTitle(R.string.reg_device_error_title);
						builder.setMessage(Html
								.fromHtml(getString(R.string.reg_deivce_quantity_limit_exceeded)));
						builder.setPositiveButton(android.R.string.ok, null);
						showState(LoadState.Finish);
					}
				} else {
					builder.setTitle(getString(R.string.expire_license));
					builder.setMessage(getString(R.string.expire_license_msg));
					builder.setPositiveButton(android.R.string.ok, null);
					showState(LoadState.Finish);
				}
			} else if (result.equals("regDeviceDisabled")) {
				builder.setTitle(R.string.reg_device_error_title);
				builder.setMessage(Html.fromHtml(getString(R.string.reg_deivce_alert_disabled_function)));
				builder.setPositiveButton(android.R.string.ok, null);
				showState(LoadState.Finish);
			} else if (result.equals("deviceQuantityLimitExceeded")) {
				builder.setTitle(R.string.reg_device_error_title);
				builder.setMessage(Html
						.fromHtml(getString(R.string.reg_deivce_quantity_limit_exceeded)));
				builder.setPositiveButton(android.R.string.ok, null);
				showState(LoadState.Finish);
			} else if (result.equals("failed")) {
				builder.setMessage(R.string.reg_deivce_alert_failed_error);
				builder.setPositiveButton(android.R.string.ok, null);
				showState(LoadState.Finish);
			} else if (result.equals("invalidAspSolutionLicense")) {
				// The integer flags value is passed as a format argument into the invalid license
				// message, which is then rendered as HTML.
				int flags = data.getInt("flags");

				builder.setTitle(R.string.invalid_license_title);
				String message = getString(R.string.invalid_license_message, flags);
				builder.setMessage(Html.fromHtml(message));
				builder.setPositiveButton(android.R.string.ok, null);
				showState(LoadState.Finish);
			}

			AlertDialog dialog = builder.create();
			if (!getActivity().isFinishing()) dialog.show();
		} catch (Exception e) {
			logger.error(e);
		}
	}

	private boolean checkPermission() {
		// On API 23 and later, the battery optimization check is delegated with request code 2,
		// and submit stops when it returns false; older versions always pass.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // is android 6.0
			return PermissionChecker.requestIgnoreBatteryOptimizations(getActivity(), // Activity
					getActivity().getPackageName(), // Package Name
					2); // Request Code
		}
		return true;
	}

	private void startModuleCheck() {
		// The handler is passed in so that ModuleLoader's status messages (what 103) return to
		// dispatchMessage; updates are turned off for this check.
		moduleChecker = new ModuleLoader(app, activity, handler);
		moduleChecker.setUpdateEnabled(false);
		moduleChecker.initModule();
	}

	public void submit(String type) {
		// The checks run in order: permission, device id, cp code, and then, except for delete,
		// user id, name, name length and agreement. The first one that fails shows its message and
		// returns.
		if (!checkPermission()) return;

		if (deviceId == null) {
			UiMessages.showDialog(getActivity(),
					getString(R.string.reg_deivce_not_found_deviceid));
		} else {
			String cpCodeInfo = null;
			String userId = null;
			if (registered) {
				cpCodeInfo = cpCode;
			} else {
				cpCodeInfo = cpCodeEdit.getText().toString();
				if (cpCodeInfo.isEmpty()) {
					UiMessages.showDialog(getActivity(),
							getString(R.string.reg_deivce_input_cpcode));
					return;
				}
			}

			String name = null;
			if (!type.equals("delete")) {
				if (userIdRequired) {
					userId = userIdEdit.getText().toString().trim();
					if (userId.isEmpty()) {
						UiMessages.showDialog(getActivity(),
								getString(R.string.reg_deivce_input_userid));
						return;
					}
				}

				name = nameEdit.getText().toString().trim();
				if (name.isEmpty()) {
					UiMessages.showDialog(getActivity(),
							getString(R.string.reg_deivce_input_devicename));
					return;
				}

				// Length is checked after trimming, so " A " becomes "A" with length 1 and is
				// rejected; at least two characters are needed.
				if (name.length() <= 1) {
					UiMessages
							.showDialog(
									getActivity(),
									getString(R.string.reg_deivce_input_min_length_device_name));
					return;
				}

				if (!agreementCheck.isChecked()) {
					UiMessages.showDialog(getActivity(),
							getString(R.string.reg_deivce_input_agree));
					return;
				}
			}

			// An unregistered device without the registVdInfomation preference runs the module
			// check instead of sending anything; proceedToLoad later sets the preference and calls
			// submit("regist") again.
			if (!registered
					&& !PrefsHelper.getDefaultPrefs(getActivity()).getBoolean("registVdInfomation", false)) {
				startModuleCheck();
			} else {

				// Every type sends type, deviceId, cpCode and groupSeq, plus userId when it is
				// required.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", type));
				params.add(new BasicNameValuePair("deviceId", deviceId));
				params.add(new BasicNameValuePair("cpCode", cpCodeInfo));
				params.add(new BasicNameValuePair("groupSeq", this.groupSeq));
				if (userIdRequired)
					params.add(new BasicNameValuePair("userId", userId));

				// report device info
				if (type.equals("regist")) {
					long ramSize = SystemInfo.getMemorySnapshot(activity).totalMemory;
					long totalStorage = 0L;
					long freeStorage = 0L;
					for (StorageUtils.StorageInfo si : StorageUtils.listStorages(app)) {
						if (si.primary) {
							totalStorage = si.totalBytes;
							freeStorage = si.freeBytes;
						}
					}
						DisplayMetrics real = SystemInfo.getRealDisplayMetrics(activity);
					params.add(new BasicNameValuePair("deviceType", String
							.valueOf(1)));
					params.add(new BasicNameValuePair("name", name));
					params.add(new BasicNameValuePair("os", String.format("Android %s",
							Build.VERSION.RELEASE)));
					params.add(new BasicNameValuePair("cpu", Build.CPU_ABI));
					params.add(new BasicNameValuePair("model", Build.MODEL));
					params.add(new BasicNameValuePair("ram", Formatter
							.formatFileSize(activity, ramSize)));
					// The storage value has the form "Internal <total>(<free>)", with both sizes
					// formatted for the device's locale by Formatter.formatFileSize.
					params.add(new BasicNameValuePair("storage", String.format(
							"Internal %s(%s)",
							Formatter.formatFileSize(activity,
									totalStorage),
							Formatter.formatFileSize(activity,
									freeStorage))));
					params.add(new BasicNameValuePair("display",
							real.widthPixels + " x " + real.heightPixels));
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// The title and message depend on the type and on whether this is a first
				// registration or a change.
				if (type.equals("regist") && !registered) {
					builder.setTitle(R.string.device_registration);
					builder.setMessage(R.string.reg_deivce_reg_message);
				} else if (type.equals("regist") && registered) {
					builder.setTitle(R.string.reg_deivce_modify);
					builder.setMessage(R.string.reg_deivce_modify_message);
				} else if (type.equals("delete")) {
					builder.setTitle(R.string.reg_deivce_delete);
					builder.setMessage(R.string.reg_deivce_delete_message);
				}
				builder.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// The wait view appears only after the user confirms. The reply
								// comes back through handler as message HttpHelper.KEY_SUCCESS or KEY_FAILURE.
								showState(LoadState.Loading);
								// SEND REGIST REQ
								sendRegisterRequest(params);
							}
						});

				builder.setNegativeButton(android.R.string.no, null);

				AlertDialog dialog = builder.create();
				// No request is made unless the user confirms, and the dialog is skipped entirely
				// while the activity is finishing.
				if (!getActivity().isFinishing()) dialog.show();
			}

		}
	}

	private void watchNameChanges(String originalName) {
		// The baseline is stored, this watcher is attached, and onTextChanged is called once so
		// the button reflects the current text at once; the arguments are unused.
		this.originalName = originalName;
		nameEdit.addTextChangedListener(this);
		if (userIdRequired)
			userIdEdit.addTextChangedListener(this);

		onTextChanged(null, 0, 0, 0);
	}

	@Override
	public void afterTextChanged(Editable editable) {
	}

	@Override
	public void beforeTextChanged(CharSequence s,
			int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Names of one character or fewer disable the button. Otherwise name plus user id (when
		// required) is compared with originalName: with baseline "Lobbyu1", typing "Lobby2" gives
		// "Lobby2u1" and enables it. The name is not trimmed here, unlike in submit.
		String name = nameEdit.getText().toString();
		if (name.length() <= 1) setRegisterEnabled(false);
		else {
			String compare = name;
			if (userIdRequired)
				compare += userIdEdit.getText().toString();
			if (compare.equals(originalName))
				setRegisterEnabled(false);
			else
				setRegisterEnabled(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Polling is turned off so MAC callbacks stop once onDestroy() runs.
		if (macFetcher != null)
			macFetcher.setKeepPolling(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The subtitle is reset on every resume; a later "success" in handleDeviceInfo replaces it
		// with the modify subtitle.
		getActivity().getActionBar().setSubtitle(
				R.string.device_registration);

	}
}
