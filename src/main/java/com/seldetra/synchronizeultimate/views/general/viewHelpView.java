/*
 * Shows a help item, fetched from the server, in a WebView, and lets the user vote on it or e-mail
 * its content. onCreate reads the item id and URL from the intent extras and builds the WebView.
 * It then starts a background request whose HTML is loaded on the UI thread. Each finished page
 * load runs a script that copies the page markup into htmlContent through HtmlGrabber, and the
 * e-mail action later reads it. Voting runs on its own thread and records a per-item preference
 * flag so the same item cannot be voted on twice.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.util.WebRequests;

import java.util.HashMap;

public class viewHelpView extends AppCompatActivity {
	/**
	 * Created in onCreate before anything else uses it; the page-load thread and the vote thread
	 * each call setParams and then fetchLocation on this one instance.
	 */
	WebRequests serverClient = null;

	WebView wv;
	
	ViewFactory layoutB = new ViewFactory();

	DataSaveSettings ds = null;
	
	PreferenceStore prefs;
	
	/**
	 * Item id from the "_uniqueid" extra, set to "" when absent; it is sent as load_what_data and
	 * is part of the vote preference key.
	 */
	String checksum = "";
	String url = "";

	/**
	 * Stays "" until the first page finishes loading, so an e-mail sent earlier has an empty body.
	 */
	String htmlContent = "";
	
	Thread th = null;

	/**
	 * Written on a background thread just before posting the UI runnable that reads it; every
	 * alert and toast in vote shares it.
	 */
	String message = "";

	/**
	 * Checks the per-item flag first and alerts if it is set; otherwise it posts the vote off the
	 * UI thread and reports the outcome through an alert or a toast.
	 */
	public void vote(String what) {
		type = what;
		try {
			// The flag is written only after a successful response, so a failed vote can be
			// retried.
			if (prefs.getBoolean("helplikedislike1_" + checksum, false)) {
				runOnUiThread(new Runnable() {
	                public void run() {
	                    try {
	                    	setSupportProgressBarIndeterminateVisibility(false);
	                		AppUtils.showAlert(viewHelpView.this, getString(R.string.error), getString(R.string.already_voted));
	                    }catch (Exception e) {}
	                }
				});
				return;
			}
		}catch (Exception e) {}
		try {
			setSupportProgressBarIndeterminateVisibility(true);
			th = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HashMap<String, String> params = new HashMap<>(2);
						
						if (type.equals("dislike")) {
							params.put("data_likes_add", "0");
							params.put("data_dislikes_add", "1");
							params.put("data_likedislike", "dislike");
						}else{
							params.put("data_likes_add", "1");
							params.put("data_dislikes_add", "0");
							params.put("data_likedislike", "like");
						}
						
						params.put("load_what", "addlikedislike");
						params.put("load_what_data", checksum);
						
						serverClient.setParams(params);
						WebRequests.WebResponse jp = serverClient.fetchLocation("help.all");
						// On failure, a response that cannot be parsed as JSON gets a fixed text;
						// otherwise the server's own message is shown.
						if (!jp.isSuccess()) {
							if (jp.parseJson() == null) {
								message = "Error loading, please try again later";
								runOnUiThread(new Runnable() {
					                public void run() {
					                    try {
					                    	setSupportProgressBarIndeterminateVisibility(false);
					                		AppUtils.showAlert(viewHelpView.this, "Error", message);
					                    }catch (Exception e) {}
					                }
								});
								return;
							}
							message = jp.getMessage();
							runOnUiThread(new Runnable() {
			                    public void run() {
			                        try {
			                        	setSupportProgressBarIndeterminateVisibility(false);
			                    		AppUtils.showAlert(viewHelpView.this, "Error", message);
			                        }catch (Exception e) {}
			                    }
							});
							return;
						}
						
						try {
							// Marks the item as voted so later calls stop at the check above.
							prefs.putBoolean("helplikedislike1_" + checksum, true);
						}catch (Exception e) {}
						
						message = jp.getMessage();
						runOnUiThread(new Runnable() {
		                    public void run() {
		                        try {
		                        	setSupportProgressBarIndeterminateVisibility(false);
		                    		Toast.makeText(viewHelpView.this, message, Toast.LENGTH_LONG).show();
		                        }catch (Exception e) {}
		                    }
						});
					}catch(Exception e) {
						try {
							// The error_ string holds a %message% placeholder that is replaced
							// with the exception text.
							message = getString(R.string.error_).replace("%message%", e.getMessage());
							runOnUiThread(new Runnable() {
			                    public void run() {
			                        try {
			                        	setSupportProgressBarIndeterminateVisibility(false);
			                    		AppUtils.showAlert(viewHelpView.this, getString(R.string.error), message);
			                        }catch (Exception e) {}
			                    }
							});
						}catch (Exception e2) {}
					}
				}
			});
			th.start();
		}catch (Exception e) {
			try {
        		AppUtils.showAlert(this, getString(R.string.error), getString(R.string.error_).replace("%message%", e.getMessage()));
            }catch (Exception e2) {}
		}
	}

	/**
	 * Set by vote before its thread starts. "dislike" sends 0 likes and 1 dislike; any other value
	 * is counted as a like.
	 */
	String type = "";
	
	
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		ThemeHelper.applyTheme(this);
		serverClient = new WebRequests(this);
        super.onCreate(savedInstanceState);
        
        prefs = new PreferenceStore(this);

		try {
			if (this.getIntent().getExtras()!=null) {
	    		// Extras are read first; a saved instance state then overrides ds, while checksum
	    		// and url come only from the extras.
	    		ds = (DataSaveSettings)this.getIntent().getExtras().getSerializable("_DataSaveSettings");
	    		checksum = this.getIntent().getExtras().getString("_uniqueid");
	    		url = this.getIntent().getExtras().getString("_url");
			}
		}catch (Exception e) {}
		
		try {
			if (savedInstanceState!=null) {
				ds = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			}
		}catch (Exception e) {}
		
		// Missing values become defaults so that later concatenation and the vote key never see
		// null.
		if (ds==null)
			ds = new DataSaveSettings();

		if (checksum==null)
			checksum = "";
		
		if (url==null)
			url = "";
		
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + getString(R.string.help));
		setSupportProgressBarIndeterminateVisibility(false);
        
    	LinearLayout ly = layoutB.createVerticalLayout(this);
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    	ly.setLayoutParams(lp);
    	
    	wv = new WebView(this);
    	lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    	wv.setLayoutParams(lp);
    	ly.addView(wv);
    	
    	WebSettings webSettings = wv.getSettings();
    	// JavaScript is needed for the capture script injected in onPageFinished.
    	webSettings.setJavaScriptEnabled(true);
        // Exposes HtmlGrabber to page scripts as window.HTMLOUT.
        wv.addJavascriptInterface(new HtmlGrabber(), "HTMLOUT");
    	wv.setWebViewClient(new WebViewClient() {
    		@Override
    		public void onPageFinished(WebView view, String url) {
    			// Hand the rendered page back to the app so it can be e-mailed
    			wv.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
    		}
    		
    			@Override
    			public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			// Every link is handed to an external app through a chooser, and returning true
    			// keeps the WebView on the help page; failures are ignored.
    			try {
    			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			startActivity(Intent.createChooser(i, getString(R.string.send)));
    			} catch (Exception e) {
    			}
    			return true;
    			}
    		});
    	
        setContentView(ly);
        
		// Sends the device info plus "getitem" for this checksum; any failure is swallowed and
		// leaves the WebView blank.
		new Thread(new Runnable() {
    		@Override
	    	public void run() {
	            try {
	        		HashMap<String, String> paramsT = AppUtils.collectDeviceInfo(viewHelpView.this);
	        		
	        		paramsT.put("load_what", "getitem");
	        		paramsT.put("load_what_data", checksum);
	        		
	        		serverClient.setParams(paramsT);
	        		final WebRequests.WebResponse jp = serverClient.fetchLocation("help.all");
	        		
					runOnUiThread(new Runnable() {
	                    public void run() {
	                        try {
	                        	// Loading the response data triggers onPageFinished, which
	                        	// refreshes htmlContent.
	                        	wv.loadData(jp.getData(), "text/html", "");
	                    		wv.setBackgroundColor(Color.TRANSPARENT);
	                        }catch (Exception e) {}
	                    }
					});
	            }catch (Exception e) {}
	    	}
		}).start();
    }

    
    /**
     * processHTML receives the markup from the injected script and replaces htmlContent with it.
     */
    class HtmlGrabber {
        @JavascriptInterface
        public void processHTML(String html) {
        	htmlContent = html;
        }
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 5 combines SHOW_AS_ACTION_IF_ROOM (1) and SHOW_AS_ACTION_WITH_TEXT (4); ids 1–3 are
        // matched in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, getString(R.string.email)).setIcon(R.drawable.ic_action_email_dark), 5);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, R.string.like).setIcon(R.drawable.ic_action_good_dark), 5);
        MenuItemCompat.setShowAsAction(menu.add(0, 3, 0, R.string.dislike).setIcon(R.drawable.ic_action_bad_dark), 5);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 2) {
        	vote("like");
        }else if (item.getItemId() == 3) {
        	vote("dislike");
        }else if (item.getItemId() == 1) {
        	try {
        		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        		intent.putExtra(Intent.EXTRA_SUBJECT , AppFlavor.getAppName(this, "current") + " - " + getString(R.string.help));
        		// Html.fromHtml turns the captured markup into styled text for the mail body.
        		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlContent));
        		intent.setType("text/html");
        		startActivity(Intent.createChooser(intent, getString(R.string.send)));
            } catch (Exception e) { }
        }else if (item.getItemId()==android.R.id.home) {
            // Home simply closes the activity instead of navigating to a parent.
            finish();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }
    
}
