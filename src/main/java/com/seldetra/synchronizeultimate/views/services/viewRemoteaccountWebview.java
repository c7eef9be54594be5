/*
 * Runs a sign-in page in an embedded WebView and hands the final redirect back to the calling
 * activity. onCreate reads the page address, the callback prefix, the values to mask and the
 * account data from the intent extras, then wipes the cache and cookies before loading the page.
 * Each navigation goes through shouldOverrideUrlLoading: a URL starting with the callback prefix
 * ends the activity with RESULT_OK via finishWithUrl, and any other URL is shown in the title
 * strip by showUrl, which also records it in history for the Back menu item. Home and the system
 * back key both end with RESULT_CANCELED.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.net.URLDecoder;
import java.util.ArrayList;

public class viewRemoteaccountWebview extends AppCompatActivity {
	
	ViewFactory viewFactory = new ViewFactory();

	WebView webView;
	
	/**
	 * Substrings masked in the displayed URL; onCreate replaces a null from the intent with an
	 * empty array so showUrl's loop never sees null.
	 */
	String[] hiddenValues = new String[]{};
	String authUrl = "";
	String callbackUrl = "";
	
	DataRemoteaccounts remoteAccount;
	DataSaveSettings saveSettings;
	ArrayList<DataRemoteaccounts> remoteAccountsArray;
	
	/**
	 * Every URL passed to showUrl, in order and undecoded; the Back menu item walks it backwards.
	 */
	ArrayList<String> history;
	TextView titleView;

	ProgressBar progressBar;
	FrameLayout progressContainer;
	
	/**
	 * Removes all WebView cookies, using flush() on API 22 and later and the CookieSyncManager
	 * start/remove/stop/sync sequence on older releases.
	 */
	public static void clearCookies(Context context) {
	    if (Build.VERSION.SDK_INT >= 22) {
	        String message = "Using clearCookies code for API >=" + String.valueOf(android.os.Build.VERSION_CODES.LOLLIPOP_MR1);
		        CookieManager.getInstance().removeAllCookies(null);
		        CookieManager.getInstance().flush();
	    } else {
	        String message = "Using clearCookies code for API <" + String.valueOf(android.os.Build.VERSION_CODES.LOLLIPOP_MR1);
		        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
		        cookieSyncManager.startSync();
		        CookieManager cookieManager = CookieManager.getInstance();
		        cookieManager.removeAllCookie();
		        cookieManager.removeSessionCookie();
		        cookieSyncManager.stopSync();
		        cookieSyncManager.sync();
	    }
	}

	/**
	 * The caller receives the full callback URL, query included, under the "_rough_url" extra.
	 */
	public void finishWithUrl(String url) {
		Intent intent = new Intent();
		intent.putExtra("_rough_url", url);
	    
	    setResult(RESULT_OK, intent);
	    finish();
	}
	
	/**
	 * The raw URL goes into history before decoding, so Back reloads the real address, while the
	 * title shows the decoded and masked form; a decoding failure keeps the raw string.
	 */
	public void showUrl(String url) {
		history.add(url);
		try {
			url = URLDecoder.decode(url, "UTF-8");
		} catch(Exception e) {}
		
		// Mask sensitive values before displaying the URL
		for(String val : hiddenValues) {
			// Each hidden value is matched against the decoded text, so a value that shows up
			// percent-encoded in the raw URL is still caught.
			url = url.replace(val, "hidden");
		}
		
		titleView.setText(url);
	}
	
	@Override
	public void finish() {
		// Any Exception or Error from detaching the window's views is ignored, so super.finish()
		// is still reached.
		try {
			((ViewGroup) getWindow().getDecorView()).removeAllViews();
		} catch (Exception e) {
		} catch (Error e) {
		}
		
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		// The system back key cancels the whole flow instead of stepping back in the WebView.
		setResult(RESULT_CANCELED, null);
		finish();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the window is built with it.
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		try {
			if(getIntent().getExtras()!=null) {
				hiddenValues = getIntent().getExtras().getStringArray("_invisible");
				authUrl = getIntent().getExtras().getString("_url_auth");
				callbackUrl = getIntent().getExtras().getString("_url_callback");
				
				remoteAccount = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
				remoteAccountsArray = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
				saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch(Exception e) {}
		
		// Each missing or unreadable extra falls back to an empty default, so the action bar title
		// and later lookups like general_remoteaccounttype work on a plain new object.
		if(hiddenValues==null)
			hiddenValues = new String[]{};
		
		if(remoteAccount==null)
			remoteAccount = new DataRemoteaccounts();
		
		if(saveSettings==null)
			saveSettings = new DataSaveSettings();
		
		if(remoteAccountsArray==null)
			remoteAccountsArray = new ArrayList<DataRemoteaccounts>();
		
		history = new ArrayList<String>();
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(remoteAccount.general_name);
		
		LinearLayoutCompat layout = new LinearLayoutCompat(this, null);
		layout.setShowDividers(LinearLayoutCompat.SHOW_DIVIDER_MIDDLE);
		if(new PreferenceStore(this).getString("settings_themetype", "light").equals("dark"))
			layout.setDividerDrawable(getResources().getDrawable(R.drawable.list_divider_holo_dark));
		else
			layout.setDividerDrawable(getResources().getDrawable(R.drawable.list_divider_holo_light));
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(lp);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		HorizontalScrollView tmpPartScroll = new HorizontalScrollView(this);
		tmpPartScroll.setVerticalScrollBarEnabled(false);
		tmpPartScroll.setHorizontalScrollBarEnabled(false);

		titleView = viewFactory.createTextView(this, "loading...");
		titleView.setSingleLine(true);
		// Shows the starting address and makes it the first history entry.
		showUrl(authUrl);
		tmpPartScroll.addView(titleView);
		
		layout.addView(tmpPartScroll);
		
        // Progress bar
		progressContainer = new FrameLayout(this, null);
        // Height is fixed at 4dp; the bar is hidden again once a page reaches 100 percent.
        LinearLayout.LayoutParams progressLpar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this, 4), 1f);
        progressContainer.setLayoutParams(progressLpar);
        
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        FrameLayout.LayoutParams progressMainpar = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressMainpar.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressMainpar);
        progressBar.setMax(100);
        progressContainer.addView(progressBar);
        layout.addView(progressContainer);
        
		//create webview
		webView = new WebView(this);
		LinearLayout.LayoutParams newlp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT,
				1.0f);
		webView.setLayoutParams(newlp);
		// Cache, history and cookies are wiped before the first load so an earlier session cannot
		// sign the page in automatically.
		webView.clearCache(true);
		webView.clearHistory();
		
		// Clear cookies
        if (Build.VERSION.SDK_INT >= 22) {
	        CookieManager.getInstance().removeAllCookies(null);
	        CookieManager.getInstance().flush();
        } else {
	        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
	        cookieSyncManager.startSync();
	        CookieManager cookieManager = CookieManager.getInstance();
	        cookieManager.removeAllCookie();
	        cookieManager.removeSessionCookie();
	        cookieSyncManager.stopSync();
	        cookieSyncManager.sync();
        }
        
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= 11) {
        	webView.getSettings().setDisplayZoomControls(true);
        }

		// Stops the WebView from storing form input or passwords typed on the sign-in page.
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);

		webView.setWebViewClient(new WebViewClient() {
		    @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	// Matching is case-insensitive and by prefix, so any query string after the
		    	// callback address still matches.
		    	String tmpCallbackUrl = callbackUrl.toLowerCase();
		    	
		    	if(remoteAccount.general_remoteaccounttype.equals("weiyun1") && !tmpCallbackUrl.startsWith("http"))
		    		tmpCallbackUrl = "http://" + tmpCallbackUrl;
		    	
		    	if(url.toLowerCase().startsWith(tmpCallbackUrl)) {
		    		// Returning true keeps the WebView from loading the callback address itself.
		    		finishWithUrl(url);
		    		return true;
		    	} else {
		    		showUrl(url);
			        return super.shouldOverrideUrlLoading(view, url);
		    	}
			}
		});
		
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                // At 100 the whole container is collapsed, and it reappears as soon as the next
                // load reports less.
                if (progress == 100) {
                	progressContainer.setVisibility(View.GONE);
                } else {
                	progressContainer.setVisibility(View.VISIBLE);
                }
            }
        });
		clearCookies(getApplicationContext());
		webView.loadUrl(authUrl);
		
		layout.addView(webView);
		setContentView(layout);
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 are the ones onOptionsItemSelected checks for Refresh and Back.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Refresh").setIcon(R.drawable.ic_action_refresh_dark), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Back").setIcon(R.drawable.ic_action_back_dark), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow cancels the flow like the back key.
		if(item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED, null);
	        finish();
		} else if (item.getItemId()==1) {
			webView.reload();
		} else if (item.getItemId()==2) {
			try {
				// Go back to the previously shown URL
				if(history.size()>1) {
					String newUrl = history.get(history.size()-2);
					history.remove(history.size()-1);
					history.remove(history.size()-1);
					
					webView.loadUrl(newUrl);
				}
			} catch(Exception e) {}
		} else {
	        return super.onOptionsItemSelected(item);
	    }
		return true;
	}
	
}
