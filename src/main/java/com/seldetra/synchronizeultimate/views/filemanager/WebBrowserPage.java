/*
 * Shows a web browser as a tab of the file manager, with a URL bar made of a favicon and history
 * button, an address field and a clear button, a progress indicator, and a WebView below them.
 * Browser state is mirrored into shared fileManager fields: current URL, URL and user-agent
 * history, and the JavaScript and zoom flags. Navigation runs through BrowserViewClient, which
 * updates the address field, history and progress, and through BrowserChromeClient, which overlays
 * favicons. The options menu built in onLoad toggles settings or asks for the page source. Page
 * script passes that source back to HtmlSourceInterface, which writes it to a temporary file and
 * opens it.
 */
package com.seldetra.synchronizeultimate.views.filemanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.callbacks.ChooserCallback;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.ImageUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.serviceAll;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Browser tab fragment. The view fields are assigned in onCreateView, and the listeners, clients
 * and menu methods below read them, so they only work once the view has been created.
 */
public class WebBrowserPage extends FileManagerTabFragment {

	WebView webView;
	LinearLayout urlBarLayout;

	ImageView iconView;
	EditText urlEditText;
	/**
	 * Bitmap rendered from the account-type drawable in onCreateView. It is shown while a page has
	 * no favicon and is the base image that iconFor draws favicons onto.
	 */
	Bitmap defaultIcon;



	public WebBrowserPage() {
		super();
		new ArrayList<>();
		new ArrayList<>();
	}


	/**
	 * Most recently shown list dialog, either history or options. The callbacks and Close buttons
	 * dismiss through this field, so showing a new dialog replaces the reference to the previous
	 * one.
	 */
	AlertDialog currentDialog = null;

	/**
	 * Bound in onCreate and unbound in onDestroy. It stores the bound service in the inherited
	 * field service and clears it on disconnect, so onCreate binds only while that field is null.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((com.seldetra.synchronizeultimate.LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};



	/**
	 * Each teardown step has its own try, so a failure in one step does not skip the others.
	 * Examples are a WebView that was never created or a service that was never bound.
	 * super.onDestroy therefore still runs.
	 */
	@Override
	public void onDestroy() {

		try {
			webView.stopLoading();
		} catch (Exception e2) {}
		try {
			webView.destroy();
		} catch (Exception e2) {}

		try {
			getActivity().unbindService(serviceConnection);
		} catch (Exception e2) {}

		super.onDestroy();
		
	}



	/**
	 * A null favicon yields the plain default icon. Otherwise ImageUtils.overlayBitmap draws the
	 * favicon centred over defaultIcon, which must already be set by onCreateView.
	 */
	public Bitmap iconFor(Bitmap favIcon) {
		if (favIcon == null) {
			return defaultIcon;
		}

		Bitmap result = ImageUtils.overlayBitmap(getActivity(), "center", defaultIcon, favIcon);
		return result;
	}



	/**
	 * Builds a vertical stack: a spacer, a relative layout with the URL bar and the progress bar
	 * pinned over its right edge, another spacer, and the WebView filling the rest.
	 */
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



		progressHelper.log("View: loading.");



        FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
        LinearLayout mainLinear = layoutFactory.createLinearLayout(getActivity());
		mainLinear.setLayoutParams(mainParams);
		
		urlBarLayout = layoutFactory.createHorizontalLayout(getActivity());
		
        iconView = new ImageView(getActivity());
		FrameLayout.LayoutParams iconViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		iconView.setLayoutParams(iconViewParams);
		iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		Drawable d = AccountIcons.getAccountTypeIconById(getActivity(),fileManager._DataRemoteAccountsTypes._remoteaccount_type1);
        // The drawable is rasterised at its intrinsic width and height into an ARGB bitmap, so the
        // default icon keeps the drawable's own size.
        defaultIcon = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(defaultIcon);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
		iconView.setImageBitmap(defaultIcon);

		

		
		
		// Tapping the favicon opens the URL history chooser.
		iconView.setOnClickListener(new HistoryClickListener());
		urlBarLayout.addView(iconView);
		

		urlEditText = new EditText(getActivity());
		urlEditText.setSingleLine();
		urlEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
		LinearLayout.LayoutParams urlEditTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,1);
		urlEditText.setLayoutParams(urlEditTextParams);
		urlEditText.setOnEditorActionListener(new UrlEditorActionListener());
		// A touch selects this tab in the parent viewFileManager by its x/y location. Returning
		// false lets the EditText still handle the touch and take focus.
		urlEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN && getActivity() instanceof viewFileManager)
					((viewFileManager)getActivity()).selectFragment(fileManager._location_is_x,fileManager._location_is_y);
				return false;
			}
		});

		// Prefilled with the scheme, so the user only has to type the rest of the address.
		urlEditText.setText("http://");
		urlEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		urlBarLayout.addView(urlEditText);
		
		
		ImageView clearImg = new ImageView(getActivity());
		FrameLayout.LayoutParams clearImgParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		clearImg.setLayoutParams(clearImgParams);
		clearImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		// Any theme value other than "dark", including the "light" default, gets the light-theme
		// remove icon.
		if (uiHelper.getSetting("settings_themetype", "light").equals("dark")) {
			clearImg.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_action_remove_dark));
		} else {
			clearImg.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_action_remove));
		}

		clearImg.setOnClickListener(new ClearClickListener());
		urlBarLayout.addView(clearImg);
		

		// Starts as a hidden 29dp square. The timer below resizes it, and ReloadClickListener
		// makes a tap stop the current load.
		progressBar = new ProgressBar(getActivity());
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(getActivity(), 29),
				AppUtils.dpToPx(getActivity(), 29));
		progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		progressBar.setLayoutParams(progressBarParams);
		progressBar.setVisibility(View.GONE);
		progressBar.setOnClickListener(new ReloadClickListener());
		
		
		
		
		RelativeLayout rLayout = layoutFactory.createRelativeLayout(getActivity());
		rLayout.addView(urlBarLayout);
		rLayout.addView(progressBar);



		webView = new WebView(getActivity());
		LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(webViewParams);
		
		// Initial WebView settings come from the shared fileManager flags, which the option
		// toggles in onLoad later change and reapply.
		webView.getSettings().setJavaScriptEnabled(fileManager.general_browser_javascript);
		//zoom
		webView.getSettings().setBuiltInZoomControls(fileManager.general_browser_zoom);
		if (android.os.Build.VERSION.SDK_INT >= 11)
			webView.getSettings().setDisplayZoomControls(fileManager.general_browser_zoom);
		webView.getSettings().setSupportZoom(fileManager.general_browser_zoom);

		// An empty stored user agent means the WebView keeps its built-in default.
		if (!fileManager.general_browser_useragent.equals("")) {
			webView.getSettings().setUserAgentString(fileManager.general_browser_useragent);
		}


	    // Exposes HtmlSourceInterface to page script as window.HTMLOUT. The source option in
	    // onLoad calls processHTML through it.
	    webView.addJavascriptInterface(new HtmlSourceInterface(), "HTMLOUT");

		webView.setWebViewClient(new BrowserViewClient());
		webView.setWebChromeClient(new BrowserChromeClient());
		
		
		// The drag listener is attached only on API 11 and later, where View.setOnDragListener
		// exists.
		if (android.os.Build.VERSION.SDK_INT >= 11)
			webView.setOnDragListener(new TabListDragListener());

		// Same as the address field: a touch selects this tab and returns false, so the WebView
		// still receives the event.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN && getActivity() instanceof viewFileManager)
					((viewFileManager)getActivity()).selectFragment(fileManager._location_is_x,fileManager._location_is_y);
				return false;
			}
		});
		
		// resize the progress bar to the height of the url bar once it has been laid out
		Timer t = new Timer();
		// Timer tasks run off the UI thread, so the resize is posted to the UI thread. After one
		// second the progress bar becomes a square as tall as the URL bar, e.g. a 120px bar gives
		// a 120x120 indicator. Exceptions are swallowed, for instance when the fragment is no
		// longer attached and getActivity returns null.
		t.schedule(new TimerTask() {
            public void run() {
            	try { getActivity().runOnUiThread(new Runnable() {
                     public void run() {
                     	try {
                     		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
									urlBarLayout.getHeight(),
									urlBarLayout.getHeight());
                     		progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                			progressBar.setLayoutParams(progressBarParams);
                		} catch (Exception e) { }
                     }
            	}); } catch (Exception e2) { }
            }
        }, 1000);
		
		
		// Only on API level 15, the WebView is switched to a software layer.
		if (android.os.Build.VERSION.SDK_INT == 15)
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// Favicon storage is opened in the app-private "icons" directory.
		WebIconDatabase.getInstance().open(getActivity().getDir("icons", Context.MODE_PRIVATE).getPath());


        mainLinear.addView(layoutFactory.createSpacer(getActivity()));
		mainLinear.addView(rLayout);
        mainLinear.addView(layoutFactory.createSpacer(getActivity()));
		mainLinear.addView(webView);





		progressHelper.log("View: created.");


		
		// Defaults
		if (!fileManager.general_browser_url.equals("")) {
			urlEditText.setText(fileManager.general_browser_url);
			webView.loadUrl(fileManager.general_browser_url);
		}


        
				
		return mainLinear;
	}
	
	/**
	 * Starts a drag whose plain-text clip has the label "location" and text "tab_<x>_<y>_<item>".
	 * For example, tab 1,0 and item 3 give "tab_1_0_3". The clicked view is the local state.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onItemClick2(View view, int myitemint) throws Exception {

		if (android.os.Build.VERSION.SDK_INT >= 11)
			view.startDrag(ClipData.newPlainText("location", "tab_" + fileManager._location_is_x + "_" + fileManager._location_is_y + "_" + myitemint),
					new View.DragShadowBuilder(view), view, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// taskRunner is created with the shared remote accounts before any view is built.
		taskRunner = new RemoteClient(getActivity(),progressHelper,fileManager._DataRemoteaccounts);



		//start/bind service
		if (service==null) { 
			try {
				getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
			}
		}



	}

	/**
	 * Removes every existing copy of url, then inserts it at index 0, so the list runs newest
	 * first without duplicates. For example, [b, a, c] with a added becomes [a, b, c].
	 */
	public void addToHistory(String url) {
		Iterator<String> iterator = fileManager.general_history_urls.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().equals(url)) {
				iterator.remove();
			}
		}
		fileManager.general_history_urls.add(0, url);
	}
	
	/**
	 * Selects this tab, stops the current load and hides the progress bar. It does not reload.
	 */
	final class ReloadClickListener implements View.OnClickListener { 
        public void onClick(View view) {
        	if (getActivity() instanceof viewFileManager)
	        	((viewFileManager)getActivity()).selectFragment(fileManager._location_is_x,fileManager._location_is_y);
        	webView.stopLoading();
        	hideProgress();
        } 
	}


	/**
	 * Does nothing beyond selecting the tab when history is empty. A chosen entry is only put into
	 * the address field and general_browser_url, and nothing loads until the user submits the
	 * field.
	 */
	final class HistoryClickListener implements View.OnClickListener { 
        public void onClick(View view) {
        	if (getActivity() instanceof viewFileManager)
	    		((viewFileManager)getActivity()).selectFragment(fileManager._location_is_x,fileManager._location_is_y);
        	


        	if (fileManager.general_history_urls.size()==0)
        		return;
        	
        	
			ChooserCallback callBack = new ChooserCallback() {
    			@Override
    			public void onResult(Object o) {
    				try {
    					String selectedItem = (String)o;
    					
    					progressHelper.log("History selected: '"+selectedItem+"'.");
    					
    					// fill the value
    					
						fileManager.general_browser_url = selectedItem;
						urlEditText.setText(fileManager.general_browser_url);
						
						
    				    
						
    				} catch (Exception e) {
    					progressHelper.logError("History click error 2: "+e.getMessage()+".");
    				}
        			if (currentDialog!=null)
        				currentDialog.dismiss();
    			}
    			
    			@Override
    			public void onChosen(int position) {
    			}

    		};

    		// The history list is passed as both labels and values, so onResult receives the URL
    		// string itself.
    		AlertDialog.Builder alertDialogBuilder = layoutHelper.createListDialog(getActivity(), getString(R.string.history),
					getResources().getConfiguration().orientation == 2, fileManager.general_history_urls,
					fileManager.general_history_urls, callBack);

			alertDialogBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				if (currentDialog!=null)
    					currentDialog.dismiss();
    			}
    		});
    		
    		currentDialog = alertDialogBuilder.show();
			
	    } 
	}
	
	/**
	 * Does two jobs: while the progress bar is visible it stops loading, and otherwise it empties
	 * the stored URL and the address field.
	 */
	final class ClearClickListener implements View.OnClickListener { 
        public void onClick(View view) {
        	if (getActivity() instanceof viewFileManager)
	    		((viewFileManager)getActivity()).selectFragment(fileManager._location_is_x,fileManager._location_is_y);
        	
        	
        	if (progressBar.getVisibility() == View.VISIBLE) {
        		webView.stopLoading();
        		hideProgress();
        	} else{
        		fileManager.general_browser_url = "";
        		urlEditText.setText(fileManager.general_browser_url);
        	}
        	
        }
	}
	
	class UrlEditorActionListener implements TextView.OnEditorActionListener { 
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if ((event!=null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_GO) {
	    		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	    		String url = urlEditText.getText().toString();
	    		if (!url.contains("//"))
	    			url = "http://" + url;
	    	    
	    	    webView.loadUrl(url);
	    	    return true;
	    	}
			return false;
	    }
	}

	class BrowserViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false keeps every link inside this WebView instead of handing it to
			// another app.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favIcon) {
			// At each page start it resets the icon, drops any pending source request so the new
			// page cannot answer it, stores and displays the URL, records it in history and shows
			// progress.
			super.onPageStarted(view, url, favIcon);

			//remove any previous icon to update later
			iconView.setImageBitmap(iconFor(null));

			sourceRequested.set(false);

			fileManager.general_browser_url = url;
			urlEditText.setText(fileManager.general_browser_url);

            addToHistory(url);

			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

            // Stays true once any page has finished, and onLoad offers the Source option only
            // after that.
            pageFinished = true;
			

			hideProgress();

		}
	}

	class BrowserChromeClient extends WebChromeClient {
		@Override
		public void onReceivedIcon(WebView view, Bitmap favIcon) {
			// Replaces the default icon with the favicon drawn over it.
			iconView.setImageBitmap(iconFor(favIcon));
			super.onReceivedIcon(view, favIcon);
		}
	}
	

	/**
	 * Builds parallel label and value lists for the options menu. addMenuItems appends the
	 * inherited items, and onMenuItemSelected gets the first chance at a choice, with the browser
	 * values handled only when it returns false.
	 */
	@Override
	public void onLoad() throws Exception {
		ArrayList<String> newIt = new ArrayList<String>();
		ArrayList<String> newItV = new ArrayList<String>();
		progressHelper.log("Options.");




        if (pageFinished) {
            newIt.add(getString(R.string.source));
            newItV.add("source");
        }
        newIt.add(getString(R.string.user_agent));
        newItV.add("useragent");
		if (fileManager.general_browser_javascript) {
			// Labels come from templates with %item% replaced, e.g. "Javascript" or the zoom
			// string.
			newIt.add(getString(R.string.disable_x).replace("%item%","Javascript"));
			newItV.add("disablejavascript");
		} else {
			newIt.add(getString(R.string.enable_x).replace("%item%","Javascript"));
			newItV.add("enablejavascript");
		}

		if (fileManager.general_browser_zoom) {
			newIt.add(getString(R.string.disable_x).replace("%item%",getString(R.string.zoom)));
			newItV.add("disablezoom");
		} else {
			newIt.add(getString(R.string.enable_x).replace("%item%",getString(R.string.zoom)));
			newItV.add("enablezoom");
		}

		addMenuItems(newIt,newItV);



		ChooserCallback callBack = new ChooserCallback() {
			@Override
			@SuppressLint("NewApi")
			public void onResult(Object o) {
				try {
					String selectedItem = (String)o;

					progressHelper.log("Options selected: '"+selectedItem+"'.");

					if (!onMenuItemSelected(selectedItem)) {

                        if (selectedItem.equals("source")) {
                            // The flag is set before the script runs so that processHTML accepts
                            // this one call. The script sends '<head>' plus the html element's
                            // innerHTML plus '</head>'.
                            sourceRequested.set(true);
                            webView.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                        } else if (selectedItem.equals("useragent")) {
							showUserAgentDialog();
                        } else if (selectedItem.equals("disablejavascript")) {
							// Each toggle writes the shared flag first, then applies it to the
							// live WebView settings.
							fileManager.general_browser_javascript = false;
							webView.getSettings().setJavaScriptEnabled(fileManager.general_browser_javascript);
						} else if (selectedItem.equals("enablejavascript")) {
							fileManager.general_browser_javascript = true;
							webView.getSettings().setJavaScriptEnabled(fileManager.general_browser_javascript);
						} else if (selectedItem.equals("disablezoom")) {
							fileManager.general_browser_zoom = false;
							webView.getSettings().setBuiltInZoomControls(fileManager.general_browser_zoom);
							if (android.os.Build.VERSION.SDK_INT >= 11)
								webView.getSettings().setDisplayZoomControls(fileManager.general_browser_zoom);
							webView.getSettings().setSupportZoom(fileManager.general_browser_zoom);
						} else if (selectedItem.equals("enablezoom")) {
							fileManager.general_browser_zoom = true;
							webView.getSettings().setBuiltInZoomControls(fileManager.general_browser_zoom);
							if (android.os.Build.VERSION.SDK_INT >= 11)
								webView.getSettings().setDisplayZoomControls(fileManager.general_browser_zoom);
							webView.getSettings().setSupportZoom(fileManager.general_browser_zoom);
						}
					}






				} catch (Exception e) {
					progressHelper.logError("Options click error 2: "+e.getMessage()+".");
				}
				if (currentDialog!=null)
					currentDialog.dismiss();
			}

			@Override
			public void onChosen(int position) {
			}

		};


		// Values rather than labels reach onResult, so the branches compare against the fixed
		// value strings.
		AlertDialog.Builder alertDialogBuilder = layoutHelper.createListDialog(getActivity(), getString(R.string.options),
				getResources().getConfiguration().orientation == 2, newIt, newItV, callBack);

		alertDialogBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (currentDialog!=null)
					currentDialog.dismiss();
			}
		});

		currentDialog = alertDialogBuilder.show();



	}

	/**
	 * Refreshing reopens the options menu.
	 */
	@Override
	public void onRefresh() throws Exception {
		onLoad();
	}

    /**
     * When the WebView has back history, it navigates back and returns an empty string. Otherwise
     * it returns null.
     */
    @Override
    public String getTitleText() throws Exception {
        if (webView.canGoBack()) {
            webView.goBack();
            return "";
        }
        return null;
	}


	/**
	 * Prefills the dialog with the custom user agent, or with the WebView's current string when
	 * none is stored. The history passed in is a clone, so later edits to the stored list do not
	 * change the dialog's list.
	 */
	public void showUserAgentDialog() {





		String userAgent = "";
		if (!fileManager.general_browser_useragent.equals("")) {
			userAgent = fileManager.general_browser_useragent;
		} else {
			userAgent = webView.getSettings().getUserAgentString();
		}

        AlertDialog.Builder alertDialogBuilder = dialogBuilder.historyTextDialog((ArrayList<String>) fileManager.general_history_useragents.clone(),
                getString(R.string.user_agent),
                userAgent);
        alertDialogBuilder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Moves the chosen value to the end of the user-agent history, removing it
                    // first so it appears once. That makes this list newest last, unlike URL
                    // history. The value is then stored and applied.
                    String selectedUseragent = dialogBuilder.historyTextEdit.getText().toString();

                    if (fileManager.general_history_useragents.contains(selectedUseragent))
                        fileManager.general_history_useragents.remove(selectedUseragent);
                    fileManager.general_history_useragents.add(selectedUseragent);

                    fileManager.general_browser_useragent = selectedUseragent;

					webView.getSettings().setUserAgentString(fileManager.general_browser_useragent);
                    progressHelper.log("User-agent: "+selectedUseragent);
                } catch (Exception e) {
                    progressHelper.log("User-agent error 1: "+e.getMessage()+".");
                }

                // The keyboard is hidden in its own try, so a failure there still lets the dialog
                // close.
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(dialogBuilder.historyTextEdit.getWindowToken(),0);
                } catch (Exception e) {

                }

                if (userAgentDialog != null)
                    userAgentDialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(dialogBuilder.historyTextEdit.getWindowToken(),0);
                } catch (Exception e) {

                }

                if (userAgentDialog != null)
                    userAgentDialog.dismiss();
            }
        });

        userAgentDialog = alertDialogBuilder.show();

    }



    /**
     * Kept apart from currentDialog, so the user-agent dialog and the list dialogs do not
     * overwrite each other's references.
     */
    AlertDialog userAgentDialog = null;


    boolean pageFinished = false;

    // set when the user asks for the page source; consumed by a single processHTML call
    final AtomicBoolean sourceRequested = new AtomicBoolean(false);








	
	
	class HtmlSourceInterface {
		@JavascriptInterface
		public void processHTML(String html) {
			// getAndSet(false) consumes the request in one atomic step. Only one call is handled
			// per Source choice, and calls a page makes on its own are ignored.
			if (!sourceRequested.getAndSet(false)) {
				return;
			}
			try {
				String filename = "";
				// The path is the temp folder, the unique id, then "/source.html". Any old copy is
				// deleted and parent folders are created before writing.
				filename = filemanagerSettings.settings_filemanager_tempfolder+fileManager.general_uniqueid+"/source.html";
				File destinationFile = new File(filename);
				destinationFile.delete();
				
				destinationFile.getParentFile().mkdirs();
				
				FileUtils.writeTextFile(destinationFile.getPath(), html);
				
				// The file is wrapped as the complete file of a single DataJobPartFile, so
				// serviceHelper.openFiles can open it with ACTION_VIEW.
				ArrayList<DataJobPartFile> open = new ArrayList<DataJobPartFile>();
				DataJobPartFile dataFile = new DataJobPartFile();
				DataRemoteaccountsFiles localFile = new DataRemoteaccountsFiles();
				
				localFile.setPath(destinationFile.getPath());
				localFile.updateFromLocal(destinationFile.getPath());
				
				dataFile._DataRemoteaccountsFiles_file_complete = localFile;
				open.add(dataFile);
				
				
				serviceHelper.openFiles(getActivity(), open, "", Intent.ACTION_VIEW);
				
			} catch (Exception e) {
				// Errors become a short toast built from the error_ template with %message%
				// replaced. The toast is itself guarded, in case the fragment has lost its
				// activity.
				try { Toast.makeText(getActivity(), getString(R.string.error_).replace("%message%", e.getMessage()), Toast.LENGTH_SHORT).show(); 
				} catch (Exception e2) { }
			}
		}
	}



}
