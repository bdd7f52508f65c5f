/*
 * Shows a server-hosted group tree in a WebView and passes the user's choice back to the
 * registration page through a listener. The page URL is built from the deviceType, cpCode and
 * activeSeq arguments, so the fragment must be created with those arguments set. The select button
 * runs the page's getActivateNode script; selectedKey, called from page script through the
 * "bridge" object, hands the name and key to the listener and pops the "regDeviceGroup" back stack
 * entry. JavaScript alerts from the page are shown as native dialogs.
 */
package com.lanravex.android.arc;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 장치그룹 선택
 *
 */
public class RegDeviceGroupFragment extends Fragment {
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(RegDeviceGroupFragment.class);
    
    RemoteControlApplication application;
    Context context;
    
    FrameLayout layout;
    WebView webView;
    ProgressBar progressBar;
    Button selectButton;
    
    /**
     * Set only by the one-argument constructor; a fragment rebuilt with the no-argument
     * constructor has a null listener, which selectedKey checks before calling it.
     */
    RegDeviceFragment.GroupSelectListener listener;
    
    public RegDeviceGroupFragment(RegDeviceFragment.GroupSelectListener listener) {
        this.listener = listener;
    }

    /** For the fragment manager's restore, which hands on no listener. */
    public RegDeviceGroupFragment() {
    }
    
    private void bindViews(View rootView) {
        this.layout = (FrameLayout) rootView.findViewById(R.id.layout);
        this.webView = (WebView) rootView.findViewById(R.id.webView);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        this.selectButton = (Button) rootView.findViewById(R.id.selectBtn);
        // The button stays hidden until onPageFinished shows it, so the script runs only against a
        // loaded page.
        this.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the page's own getActivateNode function in the WebView.
                webView.loadUrl("javascript:getActivateNode();");
                logger.debug("javascript:getActivateNode");
            }
        });
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        application = (RemoteControlApplication) getActivity().getApplicationContext();
        context = this.getActivity();
        
        View rootView = inflater.inflate(R.layout.reg_device_group, container, false);
        
        this.bindViews(rootView);
        this.setupWebView();
        
        return rootView;
    }
    
    public void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        // App cache is turned off for this WebView.
        webSettings.setAppCacheEnabled(false);
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);                
                progressBar.setVisibility(View.GONE);
                selectButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Builder build = new AlertDialog.Builder(context);
                build.setTitle(R.string.message).setMessage(message);
                build.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                build.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                AlertDialog alertDialog = build.create();
                // When the activity is finishing no dialog is shown and the result is cancelled at
                // once, so the page is not left waiting.
                if(!getActivity().isFinishing()) alertDialog.show();
                else result.cancel();
                return true;
            }
        });
        
        // The bridge is exposed only on API 17 and up, where only methods marked
        // @JavascriptInterface are reachable from page script; on older versions there is no
        // bridge object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(new WebViewBridge(), "bridge");
        }
        
        // A missing deviceType argument reads as 0, and a missing cpCode or activeSeq is
        // concatenated as the text null.
        String url = application.getConfig().getServerUrl(context)+"/external/regdevice/regDeviceGroupTree.do?"+
                    "deviceType="+getArguments().getInt("deviceType")+
                    "&cpCode="+getArguments().getString("cpCode")+
                    "&activeSeq="+getArguments().getString("activeSeq");
        logger.debug("url:"+url);
        
        webView.loadUrl(url);        
    }
        
    @Override
	public void onResume() {
		super.onResume();
		
    	// The subtitle is set again on each resume, so it returns after another screen has changed
    	// it.
    	getActivity().getActionBar().setSubtitle(R.string.reg_deivce_group_select);
	}
    
	private class WebViewBridge {
        @JavascriptInterface
        public void selectedKey(String key, String name) {
            logger.debug("bridge >> selectedKey " + key + "(" + name + ")");
            // The listener takes the name first and the key second, the reverse of this method's
            // parameters.
            if (listener != null) listener.onGroupSelected(name, key);
            
            // pop the group selection page, inclusive of its back stack entry
            getActivity().getSupportFragmentManager().popBackStack("regDeviceGroup", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        
        @JavascriptInterface
        public void close() {
            // Closes the page without notifying the listener, so the previous group choice stays
            // as it was.
            getActivity().getSupportFragmentManager().popBackStack("regDeviceGroup", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
