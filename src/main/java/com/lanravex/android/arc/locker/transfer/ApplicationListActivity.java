/*
 * Lets the user pick installed apps and uploads the picks to the server under a code taken from
 * the launching URI. onCreate resolves launcher and dial activities and then asks the server for
 * its locker-default list. The reply reaches dispatchMessage, where parseDefaultApps maps local
 * packages to server entries and starts AppListLoader. The loader's item list comes back as
 * message 112 and fills the adapter. Save writes the checked items to a JSON file on a worker
 * thread, which posts 239293. confirmUpload then asks the user and runs UploadTask, whose result
 * string comes back as 239292. All hand-offs go through the single handler, and appItems,
 * uploadFile and uploadRequest are shared between the UI and worker threads.
 */
package com.lanravex.android.arc.locker.transfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.JsonWriter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanravex.android.arc.R;
import com.lanravex.android.arc.RemoteControlApplication;
import com.lanravex.android.arc.util.HttpHelper;
import com.lanravex.android.arc.util.ResourceRecycler;
import com.lanravex.android.arc.util.UiMessages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationListActivity extends Activity 
{
	private static final Logger logger = Logger.getLogger(ApplicationListActivity.class);
	Drawable defaultIcon;
	
	LinearLayout loadingLayout;
	ListView listView;
	TextView titleView;
	RemoteControlApplication app;
	ArrayList<AppItem> appItems;
	ArrayAdapter<AppItem> adapter;
	AppListLoader loaderThread;
	/**
	 * Maps a local package name to the server default entry that claimed it. parseDefaultApps
	 * fills it, and saveAppList reads it for locker-default items.
	 */
	Map<String, LockerDefaultInfo> defaultInfos;
	/**
	 * Maps a package name to its extra launcher or dial activities, meaning those beyond the first
	 * one recorded in resolvedActivities.
	 */
	Map<String, List<ActivityInfo>> dialActivities;
	Map<String, String> launcherActivities;
	Map<String, String> resolvedActivities;
	TextView loadingText;
	Button saveButton;
	Button closeButton;
	ProgressDialog loadingDialog;
	ProgressDialog uploadDialog;
	TextView emptyView;
	boolean reload;
	/**
	 * Mirrors the number of checked items. Only the item click listener changes it, and
	 * updateTitle clamps it at zero.
	 */
	int selectedCount;
	/**
	 * The "q" query parameter of the launching intent's data URI. It is sent as the cpCode part of
	 * the upload.
	 */
	String cpCode;
	/**
	 * UploadTask sets this on its worker thread. The dialog cancel listener reads it on the UI
	 * thread to abort the POST.
	 */
	HttpPost uploadRequest;
	UploadTask uploadTask;
	File uploadFile;
	boolean uploading;
	/**
	 * The multipart entity's total length. It is the progress bar maximum and the right side of
	 * the "sent / total" text.
	 */
	long uploadLength;
	
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.app = (RemoteControlApplication)this.getApplicationContext();
        
        // FLAG_SECURE keeps this window out of screenshots and non-secure displays when the config
        // asks for it.
        if(app.getConfig().isSecureScreen())
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        
        setContentView(R.layout.application_list);
        defaultIcon = getPackageManager().getDefaultActivityIcon();
        defaultInfos = new HashMap<String, LockerDefaultInfo>();
        dialActivities = new HashMap<String, List<ActivityInfo>>();
        // The activity must be started with a data URI, since getData() is dereferenced here.
        cpCode = getIntent().getData().getQueryParameter("q");
        
        this.loadingLayout = (LinearLayout)this.findViewById(R.id.loadingLayout);
        this.listView = (ListView)this.findViewById(R.id.listView);
        this.loadingText = (TextView)this.findViewById(R.id.loadingTextView);
        this.saveButton = (Button)this.findViewById(R.id.saveBtn);
        this.closeButton = (Button)this.findViewById(R.id.closeBtn);
        this.titleView = (TextView)this.findViewById(R.id.titleView);
        this.emptyView = (TextView)this.findViewById(R.id.emptyView);
        loadingDialog = new ProgressDialog(this);
	    loadingDialog.setMessage(getString(R.string.please_wait));
	    
	    uploadDialog = new ProgressDialog(this);
	    uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    uploadDialog.setTitle(R.string.file_upload);
	    uploadDialog.setIndeterminate(false);
	    uploadDialog.setProgress(0);
	    // Cancelling the progress dialog aborts the POST, once the task has created it, so the
	    // blocked execute() returns, then cancels the task.
	    uploadDialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				// The null check covers a cancel that happens before doInBackground has built the
				// request.
				if(uploadRequest != null) uploadRequest.abort();
				uploadTask.cancel(true);
			}
		});
	    
	    loadingText.setText(Html.fromHtml(getString(R.string.search_app_list_msg)));
	    saveButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				saveAppList();
				
			}
		});
	    closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
	    
        appItems = new ArrayList<AppItem>();
        adapter = new AppListAdapter(this, R.layout.application_list_row, appItems);
	    listView.setAdapter(adapter);
	    listView.setFastScrollEnabled(true);
	    listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Tapping toggles the item and adjusts selectedCount by one. notifyDataSetChanged
				// then redraws the row in its new colour.
				AppItem item =  appItems.get(position);
				if(item.isChecked())
				{
					item.setChecked(false);
					selectedCount--;
				}
				else
				{
					item.setChecked(true);
					selectedCount++;
				}
				
				updateTitle();
				adapter.notifyDataSetChanged();
			}
		});
	    
	    // Runs before the server request, so the package-to-activity maps exist before any list
	    // loading starts.
	    this.refreshResolvedActivities();
	    
	    // The reply arrives on handler as KEY_SUCCESS or KEY_FAILURE. In this class list loading
	    // is started only from parseDefaultApps, after a successful reply.
	    HttpHelper.createRequest(app, handler, HttpHelper.RequestType.lockerDefaultLoad, HttpHelper.ResponseFormat.JSON,
        		app.getConfig().getServerUrl(this) + "/external/lockerDefaultLoad.do", null, true);
    }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
        // Flags any running loader as cancelled before the list and adapter are emptied below.
        if(loaderThread != null) {
        	loaderThread.setCancelled(true);
        	loaderThread = null;
        }
        
        ResourceRecycler.recycleTransferItems(appItems);
        
        if(appItems != null)
        	appItems.clear();
        
        if(adapter != null)
        	adapter.clear();
        
        if(dialActivities != null)
        	dialActivities.clear();
        
        if(resolvedActivities != null)
        	resolvedActivities.clear();
	}

	/**
	 * The handler is created while the activity is constructed, so it uses that thread's looper.
	 * Messages from the loader, the save thread and UploadTask are handled there and can touch
	 * views.
	 */
	Handler handler = new Handler() {
		
		@SuppressWarnings("unchecked")
		public void handleMessage(Message message)
		{
			ApplicationListActivity.this.dispatchMessage(message);
		}
	};
	
	/**
	 * Routes by message.what. HttpHelper.KEY_SUCCESS and KEY_FAILURE carry an HttpHelper.Result, and the second
	 * only logs. 112 carries a new item list. 239292 carries the upload result string. 239293
	 * means the save file has been written.
	 */
	@SuppressWarnings("unchecked")
	private void dispatchMessage(Message message) 
	{
		
		if(message.what == HttpHelper.KEY_SUCCESS)
		{
			HttpHelper.Result result = (HttpHelper.Result)message.obj;
			
			if(result.requestType == HttpHelper.RequestType.lockerDefaultLoad)
			{
				JSONObject jsonObject = (JSONObject)result.data;
				parseDefaultApps(jsonObject);
			}
        }
		else if(message.what == HttpHelper.KEY_FAILURE)
		{
			HttpHelper.Result result = (HttpHelper.Result)message.obj;
			
			if(result.requestType == HttpHelper.RequestType.lockerDefaultLoad)
			{
				
			}
			
			logger.error((Object)("# HTTP REQUEST FAILED " + result.requestType));
		}
		else if(message.what == 112)
		{
			ArrayList<AppItem> items = (ArrayList<AppItem>)message.obj;
	        updateAppList(items);
		}
		else if(message.what == 239292)
		{
			String result = (String)message.obj;
	    	logger.debug("result:" + result);
	    	// The server's "result" value, or "failed" from UploadTask's own error path. Any
	    	// string not matched here shows no dialog, but the progress dialog is still dismissed
	    	// below.
	    	if(result.equals("isNotMultipartRequest"))
	    	{
				UiMessages.showDialog(this, this.getString(R.string.not_multipart_request));
	    	}
	    	else if(result.equals("fileNotFound"))
	    	{
	    		UiMessages.showDialog(this, this.getString(R.string.file_not_found));
	    	}
	    	else if(result.equals("NotSupportFileExtension"))
	    	{
	    		UiMessages.showDialog(this, this.getString(R.string.not_support_file_extension));
	    	}
	    	else if(result.equals("sizeError"))
	    	{
	    		UiMessages.showDialog(this, this.getString(R.string.max_file_size_over));
	    	}
	    	else if(result.equals("invalidCpCode"))
	    	{
	    		UiMessages.showDialog(this, this.getString(R.string.invaild_cpcode));
	    	}
	    	else if(result.equals("failed"))
	    	{
	    		UiMessages.showDialog(this, this.getString(R.string.failed_upload));
	    	}
	    	else if(result.equals("success"))
	    	{
	    		AlertDialog.Builder adb = new AlertDialog.Builder(ApplicationListActivity.this);
				adb.setTitle(R.string.success_upload);
				adb.setMessage(Html.fromHtml(getString(R.string.app_list_success_upload_msg)));
				adb.setCancelable(false);
				adb.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
			       @Override
			       public void onClick(DialogInterface dialog, int which){
			    	   ApplicationListActivity.this.finish();
			       }
			    });
				
			   AlertDialog d = adb.create();
			   // The dialog is skipped if the activity is already finishing, since it could not be
			   // shown on a closing window.
			   if(!isFinishing()) d.show();
	    	}
	    	
	    	uploadDialog.dismiss();
		}
		else if(message.what == 239293)
		{
			confirmUpload();
		}
	}

	@SuppressWarnings("unchecked")
	private void updateAppList(ArrayList<AppItem> items)
	{
		// Detaches the old icons from their views before the items are dropped.
		for(int i=0;i<appItems.size();i++)
    	{
    		Drawable icon = appItems.get(i).getIcon();
    		if(icon != null) icon.setCallback(null);
    	}
        
    	appItems.clear();
    	adapter.clear();
    	adapter.notifyDataSetChanged();
    	// Shows the empty view when the loader found no apps. The list and save button are still
    	// made visible below.
    	if(items.size() == 0) emptyView.setVisibility(View.VISIBLE);
    	appendItems(appItems, items);
        adapter.notifyDataSetChanged();
        // The finished loader is forgotten, so a later startLoading or onDestroy does not try to
        // cancel it.
        loaderThread = null;
        setLoadingVisible(false);
	}
	
	private void parseDefaultApps(JSONObject jsonObject)
	{
		try 
		{
			// Each server entry becomes an Intent. An action, data URI and pipe-separated
			// categories are each added only when non-empty, so "a|b" adds categories a and b.
			// Each package that resolves the intent is mapped to that entry.
			JSONArray lockerArray = jsonObject.getJSONArray("lockerDefaultJsonArray");
	    	for(int i=0;i<lockerArray.length();i++)
	    	{
    	  		JSONObject packageInfo = (JSONObject) lockerArray.get(i);
    	  		LockerDefaultInfo defaultInfo = new LockerDefaultInfo();
    	  		defaultInfo.seq = packageInfo.getLong("seq");
    	  		defaultInfo.label = packageInfo.getString("packageLabel");
    	  		
    	  		Intent checkIntent = new Intent();
    	  		
    	  		if(!packageInfo.getString("intentAction").equals("")) 
    	  		{
    	  			checkIntent.setAction(packageInfo.getString("intentAction"));
    	  		}
    	  		
    	  		if(!packageInfo.getString("intentUri").equals("")) 
    	  		{
    	  			checkIntent.setData(Uri.parse(packageInfo.getString("intentUri")));
    	  		}
    	  		
    	  		if(!packageInfo.getString("intentCategory").equals("")) 
    	  		{
    	  			String[] categories = packageInfo.getString("intentCategory").split("\\|");

    	  			for(String category : categories)
    	  			{
    	  				checkIntent.addCategory(category);
    	  			}
    	  		}

    	  		PackageManager pm = app.getPackageManager();
    	  		List<ResolveInfo> foundInfos = pm.queryIntentActivities(checkIntent, 0);
    	  				
    	  		for(ResolveInfo info : foundInfos)
    	  		{
    	  			String packageName = info.activityInfo.packageName;
    	  			logger.warn("local ==> " + defaultInfo.label + " ==> packageName:" + packageName);
    	  			// The first entry that resolves to a package keeps it. Later entries matching
    	  			// the same package are ignored, and one entry can claim several packages.
    	  			if(defaultInfos.containsKey(packageName)) continue;
    	  			defaultInfos.put(packageName, defaultInfo);
    	  		}
	    	}
			
		} 
		catch (Exception e) 
		{
			// A missing key or bad JSON ends parsing here, but entries already read stay mapped
			// and loading still starts below.
			e.printStackTrace();
		}
		
		startLoading(reload);
	}
	
	private void startLoading(boolean reload)
	{
		// Cancels any loader still running, so only the newest loader fills the list.
		if(loaderThread != null) {
        	loaderThread.setCancelled(true);
        	loaderThread = null;
        }
		
		// Hides the list and save button while loading, so Save cannot be tapped on a partial
		// list.
		setLoadingVisible(true);
        appItems.clear();
        adapter.clear();
    	adapter.notifyDataSetChanged();
		// The new loader reports back through handler with message 112.
		loaderThread = new AppListLoader(this, handler, launcherActivities, defaultIcon, reload);
		loaderThread.start();
	}
	
	private void setLoadingVisible(boolean visible)
	{
		if(visible)
		{
			loadingLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
		}
		else
		{
			loadingLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void confirmUpload()
	{
		// hide() rather than dismiss() keeps the same dialog instance for the next save.
		loadingDialog.hide();
		
		// The file is missing when the save thread failed and deleted it.
		if(uploadFile.exists())
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.upload_file_info_title);
		    adb.setMessage(String.format(getString(R.string.upload_file_info_msg), Formatter.formatFileSize(this, uploadFile.length())));
		    adb.setCancelable(false);
		    adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
		    		uploadDialog.show();
	    			uploadTask = new UploadTask();
			    	// The URL and charset name become params[0] and params[1] in doInBackground.
			    	uploadTask.execute(app.getConfig().getServerUrl(app) + "/external/lockerTransferUpload.do", "utf-8");
		        }
		    });
		    
		    // Declining leaves the saved file in place. The next save overwrites it.
		    adb.setNegativeButton(android.R.string.no, null);
		    
		    AlertDialog d = adb.create();
		    if(!isFinishing()) d.show();
		}
		else
		{
			UiMessages.showDialog(this, getString(R.string.file_not_found));
		}
	}
	
	private class UploadTask extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground(Object... params) 
		{
			logger.debug("# doInBackground");
			uploading = true;
			String urlAddress = (String)params[0];
			String charset = (String)params[1];
			Message message = handler.obtainMessage(239292);
			
			try
			{
				HttpClient httpClient = HttpHelper.createHttpClient(urlAddress, app.getConfig().isAllowSelfSignedSsl());
				HttpParams httpParams = httpClient.getParams();
				// Both the connect and socket-read timeouts are 30 s, so a stalled upload fails
				// into the catch block below.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				HttpConnectionParams.setSoTimeout(httpParams, 30000);

				uploadRequest = new HttpPost(urlAddress);
				
				ProgressMultipartEntity reqEntity = new ProgressMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, 
						Charset.forName(charset), new ProgressMultipartEntity.ProgressListener() {
					
					@Override
					public void onProgress(long transferred) 
					{
						// The value from onProgress is narrowed to int, matching the int maximum
						// set from uploadLength.
						publishProgress((int)transferred);
					}
				});
			   
               	FileBody fileBody = new FileBody(uploadFile);
               	StringBody cpCodeBody = new StringBody(cpCode);
               	reqEntity.addPart("cpCode", cpCodeBody);
               	reqEntity.addPart("file", fileBody);
               	
               	uploadLength = reqEntity.getContentLength();
               	uploadDialog.setIndeterminate(false);
               	// The maximum is set here on the worker thread, before execute starts sending
               	// data.
               	uploadDialog.setMax((int)uploadLength);
               	
               	uploadRequest.setEntity(reqEntity);
			   
			   	HttpResponse response = httpClient.execute(uploadRequest);
			   	HttpEntity resEntity = response.getEntity();
			   	String responseString = EntityUtils.toString(resEntity).trim();
			   	JSONObject json = new JSONObject(responseString);
			   	// Only the "result" field of the JSON reply is passed on. dispatchMessage maps it
			   	// to a dialog.
			   	message.obj = json.getString("result");
			}
			catch(Exception e)
			{
				uploadRequest.abort();
				logger.error(e);
				// Any failure, including a cancel that aborts the request, is reported as
				// "failed".
				message.obj = "failed";
			}
			finally
			{
				message.sendToTarget();
				// The file is deleted after every attempt, whether it succeeded or failed, so
				// another upload needs a new save first.
				if(uploadFile.exists()) uploadFile.delete();
			}
			
			return null;
		}
		
		protected void onPostExecute(Object result)
		{
			uploading = false;
		}
		
		protected void onProgressUpdate(Object... values)
		{
			int progress = ((Integer)values[0]).intValue();
			// Shows sizes as human-readable text, for example 1.5 MB out of 3.0 MB.
			uploadDialog.setProgressNumberFormat(Formatter.formatFileSize(getBaseContext(), progress) + " / " +
					Formatter.formatFileSize(getBaseContext(), uploadLength));
			uploadDialog.incrementProgressBy(progress);
			uploadDialog.setProgress(progress);
		}
	}
	
	/**
	 * Writes the checked items to locker_transfer.dat on a background thread, overwriting any
	 * earlier file. 239293 is posted after a complete write. On any exception the partial file is
	 * deleted and 239293 is posted too, so confirmUpload closes the loading dialog and reports the
	 * missing file.
	 */
	@SuppressWarnings("unchecked")
	private void saveAppList()
	{
		loadingDialog.show();
		new Thread(){
			
			public void run()
			{
				JsonWriter writer = null;
				
				try 
				{
					// openFileOutput writes into getFilesDir(), so writing by the file's name
					// alone reaches this same path.
					uploadFile = new File(getFilesDir().getPath() + File.separator + "locker_transfer.dat");
					// MODE_PRIVATE replaces any earlier contents. The result looks like
					// {"apps":[{...},{...}]}, with one object per checked item.
					writer = new JsonWriter(new PrintWriter(openFileOutput(uploadFile.getName(), MODE_PRIVATE)));
					writer.beginObject();
					writer.name("apps");
					writer.beginArray();
					
					for(int i=0;i<appItems.size();i++)
					{
						AppItem item = appItems.get(i);
						if(!item.isChecked()) continue;
						writer.beginObject();
						
						// Server-default items are sent by seq and label only, so their package
						// must have an entry in defaultInfos. Other items carry a base64 PNG icon
						// plus package and version details. Their icon is the BitmapDrawable that
						// AppListLoader drew.
						if(item.isLockerDefault())
						{
							LockerDefaultInfo defaultInfo = defaultInfos.get(item.getPackageName());
							writer.name("lockerDefaultSeq").value(defaultInfo.seq);
							writer.name("lockerDefaultLabel").value(defaultInfo.label);
						}
						else
						{
							Bitmap bitmap = ((BitmapDrawable)item.getIcon()).getBitmap();
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							// PNG is lossless, so the quality argument of 100 has no effect on the
							// output.
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
							byte[] pngBytes = stream.toByteArray();
							// Base64.DEFAULT inserts line breaks. JsonWriter escapes them inside
							// the string value.
							String imageStr = Base64.encodeToString(pngBytes, Base64.DEFAULT);
							writer.name("iconData").value(imageStr);
							writer.name("label").value(item.getLabel());
							writer.name("packageName").value(item.getPackageName());
							writer.name("versionCode").value(item.getVersionCode());
							writer.name("versionName").value(item.getVersionName());
						}
						
						writer.endObject();
					}
					
					writer.endArray();
					writer.endObject();
					writer.close();
					// Clearing the writer stops the finally block from closing it a second time.
					writer = null;
					// The message is posted only after close, so confirmUpload sees a complete
					// file.
					handler.sendEmptyMessage(239293);
				} 
				catch (Exception e) 
				{
					logger.error(e);
					if(uploadFile != null) uploadFile.delete();
					handler.sendEmptyMessage(239293);
				}
				finally
				{
					if(writer != null)
					{
						try {
							writer.close();
						} catch (IOException e) {}
					}
				}
				
			}
			
		}.start();
	}
	
	/**
	 * Returns package name to activity name for the first matching activity of each package, first
	 * over MAIN/LAUNCHER activities and then over DIAL handlers. When dialActivities is given,
	 * later activities of an already-recorded package are appended to its list in that map, and an
	 * entry whose name is already in the list is skipped. For example, a package with launcher
	 * activities A and B gives resolved[pkg]=A and dialActivities[pkg]=[B]; a dial activity C in
	 * that package then makes the list [B, C]. With a null dialActivities, each match overwrites
	 * the entry, so the last one wins.
	 */
	public Map<String, String> resolveLauncherActivities(Context context, Map<String, List<ActivityInfo>> dialActivities)
	{
		Map<String, String> resolvedActivities = new HashMap<String, String>();
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null); 
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
		
		if(apps != null)
		{
	        final int count = apps.size();
	        ActivityInfo activityInfo;
	        
	        for(int i=0;i<count;i++)
	        {
	            ResolveInfo info = apps.get(i);
	            activityInfo = info.activityInfo;
	            if(dialActivities != null && resolvedActivities.containsKey(activityInfo.packageName))
	            {
	            	logger.debug(activityInfo.loadLabel(pm) + " / " + activityInfo.packageName + " / " + activityInfo.name);
	            	if(dialActivities.containsKey(activityInfo.packageName))
	            	{
	            		List<ActivityInfo> infos = dialActivities.get(activityInfo.packageName);
	            		boolean possible = true;
	            		
	            		for(ActivityInfo ai : infos)
	            		{
	            			if(ai.name.equals(activityInfo.name))
	            			{
	            				possible = false;
	            				break;
	            			} 
	            		}
	            		
	            		if(possible)
	            			infos.add(activityInfo);
	            	}
	            	else
	            	{
	            		List<ActivityInfo> infos = new ArrayList<ActivityInfo>();
	            		infos.add(activityInfo);
	            		dialActivities.put(activityInfo.packageName, infos);
	            	}
	            }
	            else
	            {
	            	resolvedActivities.put(activityInfo.packageName, activityInfo.name);
	            }
	            
	        }
		}
		
		// GET_META_DATA loads each dial activity's meta-data with the query.
		List<ResolveInfo> dialApps = pm.queryIntentActivities(new Intent(Intent.ACTION_DIAL, null), PackageManager.GET_META_DATA);
		
		for(ResolveInfo info : dialApps)
    	{
    		ActivityInfo activityInfo = info.activityInfo;
    		
    		if(dialActivities != null && resolvedActivities.containsKey(activityInfo.packageName))
            {
    			logger.debug(activityInfo.loadLabel(pm) + " / " + activityInfo.packageName + " / " + activityInfo.name);
    			if(dialActivities.containsKey(activityInfo.packageName))
    			{
    				List<ActivityInfo> infos = dialActivities.get(activityInfo.packageName);
    				boolean possible = true;
            		
            		for(ActivityInfo ai : infos)
            		{
            			if(ai.name.equals(activityInfo.name))
            			{
            				possible = false;
            				break;
            			} 
            		}
            		
            		if(possible)
                		infos.add(activityInfo);
    			}
    			else
    			{
    				List<ActivityInfo> infos = new ArrayList<ActivityInfo>();
    				infos.add(activityInfo);
    				dialActivities.put(activityInfo.packageName, infos);
    			}
    		}
    		else
    		{
    			resolvedActivities.put(activityInfo.packageName, activityInfo.name);
    		}
    	}
		
		return resolvedActivities;
    }
	
	public void updateTitle()
	{
		// Clamps a negative count to zero and shows no count. Three checked items, for example,
		// put "(3)" into the title format.
		if(selectedCount <= 0) 
		{
			selectedCount = 0;
			titleView.setText(String.format(getString(R.string.app_list_title), ""));
		}
		else
			titleView.setText(String.format(getString(R.string.app_list_title), "(" + selectedCount + ")"));
	}
	
	/**
	 * Copies the added items onto the end of original in order, leaving added unchanged.
	 */
	public void appendItems(List<AppItem> original, List<AppItem> added)
    {
    	for(int i=0;i<added.size();i++) {
    		original.add(added.get(i));
    	}
    }
	
	public void refreshResolvedActivities()
	{
		if(resolvedActivities != null)
			resolvedActivities.clear();
		
		resolvedActivities = null;
		// dialActivities is not cleared here, so repeated calls add to the existing lists. The
		// name check in resolveLauncherActivities keeps those lists free of duplicates.
		resolvedActivities = resolveLauncherActivities(this, dialActivities);
	}
	
	/**
	 * One server default entry, holding the seq and label that saveAppList writes for
	 * locker-default items. Several packages can share one instance.
	 */
	public static class LockerDefaultInfo
    {
    	public long seq;
    	public String label;
    }
}
