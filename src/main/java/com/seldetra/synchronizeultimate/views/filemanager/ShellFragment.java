/*
 * Hosts an interactive terminal inside a file-manager tab, backed either by a local shell process
 * started through the native Exec library or by an SSH shell channel opened with JSch.
 * onCreateView builds the layout, with an optional command bar and a placeholder text, and one
 * second later a timer creates a fresh TermSession through createShellCallbacks and runs doConnect
 * on a background thread. doConnect picks startLocalShell, or connectSsh followed by startSession,
 * from the account type. Both paths wire the session's streams, start a daemon watcher thread that
 * waits for the shell to end, and post applyTerminalSettings to the UI thread, which builds the
 * EmulatorView and swaps it in for the placeholder. The connected flag, shellSession, sshChannel,
 * ptyFileDescriptor and processId are shared by the UI thread, the connect thread and the watcher
 * threads. Text typed in the bar, chosen in the command dialog or pasted from the clipboard
 * reaches the shell through sendInput.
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
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ase.Exec;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.callbacks.ChooserCallback;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ArchiveUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataStatic;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.serviceAll;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;

import jackpal.androidterm.emulatorview.ColorScheme;
import jackpal.androidterm.emulatorview.EmulatorView;
import jackpal.androidterm.emulatorview.TermSession;
import jackpal.androidterm.emulatorview.compat.ClipboardManagerCompatFactory;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ShellFragment extends FileManagerTabFragment {
	
	/**
	 * Horizontal bar holding the history icon, the command field and the clear toggle; after
	 * layout its measured height also sets the size of the square progress indicator.
	 */
	LinearLayout topBarLayout;
	/**
	 * Single-line command field. Enter or the IME Go action sends its text plus a newline through
	 * SendCommandListener, and getTitleText cycles it through the history list.
	 */
	EditText commandInput;
	
	LinearLayout containerLayout;
	/**
	 * Its color and text size also serve as defaults for the terminal's theme and font, and
	 * doConnect writes the exception text into it when connecting fails.
	 */
	TextView loadingText;//replace text for the terminalView
	/**
	 * Stays null until applyTerminalSettings runs, so onLoad offers the selection-mode entry only
	 * once it exists.
	 */
	EmulatorView terminalView;

	/**
	 * Pseudo-terminal descriptor returned by Exec.createSubprocess. It is used only in local-shell
	 * mode, both for the session streams and for window-size updates.
	 */
	FileDescriptor ptyFileDescriptor;
	/**
	 * Filled from the out-array of createSubprocess; the watcher thread waits on it and
	 * killLocalShell signals it.
	 */
	private int processId;
	/**
	 * Edit field of the most recently opened command dialog. Each showCommandDialog call replaces
	 * it, and both spinners write into it.
	 */
	EditText commandEdit;

	/**
	 * Shared by the options menu and the history chooser, so dismiss calls always act on whichever
	 * of the two was shown last.
	 */
	AlertDialog optionsDialog = null;

	ArrayList<String> menu_title = new ArrayList<String>();
	ArrayList<String> menu_command = new ArrayList<String>();
	
	/**
	 * Set to true when the device reports a QWERTY hardware keyboard that is not hidden; while it
	 * is true, a tap on the terminal does not force the soft keyboard up.
	 */
	boolean keyboardHidden = false;
	
	/**
	 * Set true once the session streams are wired. disconnect, killLocalShell and cancelTask clear
	 * it, as does each restart. The SSH exit watcher polls it every 500 ms.
	 */
	boolean connected = false;	
	
    /**
     * Stores the service obtained from the LocalBinder; onCreate binds it when none is set and
     * onDestroy unbinds it.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) { service = ((com.seldetra.synchronizeultimate.LocalBinder) binder).getService(); }

		@Override
		public void onServiceDisconnected(ComponentName name) { service = null; }
    };

	/**
	 * Remains null in local-shell mode. doConnect assigns it before startSession reads its
	 * streams.
	 */
	ChannelShell sshChannel = null;
	AlertDialog commandDialog = null;
	
	/**
	 * unbindService throws if the connection was never bound, for example when binding failed in
	 * onCreate, so the exception is swallowed.
	 */
	@Override
	public void onDestroy() {
		try { getActivity().unbindService(serviceConnection); } catch (Exception e) {  }
		super.onDestroy();
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		progressHelper.log("View: loading.");
	    
		// Root vertical layout. It gets the optional divider and command bar, then a divider and
		// the terminal container.
		LinearLayout l = layoutFactory.createLayout(getActivity());
		l.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		// A relative wrapper lets the progress bar sit over the right edge of the command bar
		// instead of taking its own row.
		RelativeLayout topBarLayout2 = layoutFactory.createRelativeLayout(getActivity());
		
		topBarLayout = layoutFactory.createHorizontalLayout(getActivity());
		
		ImageView history = new ImageView(getActivity());
		history.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		history.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The icon is picked by account type, and tapping it opens the history chooser.
		history.setImageDrawable(AccountIcons.getAccountTypeIconById(getActivity(), fileManager._DataRemoteAccountsTypes._remoteaccount_type1));
		history.setOnClickListener(new HistoryClickListener());
		topBarLayout.addView(history);
		
		commandInput = new EditText(getActivity());
		commandInput.setText(fileManager.general_shell_command);
		commandInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		commandInput.setSingleLine();
		commandInput.setImeOptions(EditorInfo.IME_ACTION_GO);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		commandInput.setLayoutParams(params);
		commandInput.setOnEditorActionListener(new SendCommandListener());
		// Returning false lets the EditText still take focus and input after the tap has made this
		// tab the selected fragment.
		commandInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
			        if(getActivity() instanceof viewFileManager) {
					    ((viewFileManager) getActivity()).selectFragment(fileManager._location_is_x, fileManager._location_is_y);
			        }		        
				}
				return false;            
			}
		});	    
		topBarLayout.addView(commandInput);
		
		// If the progress indicator is visible this button hides it; otherwise it clears the
		// stored command and the field.
		ImageView buttonToggle = new ImageView(getActivity());
		buttonToggle.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		buttonToggle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		if(uiHelper.getString("settings_themetype","light").equals("dark"))
			buttonToggle.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_action_remove_dark));
		else
			buttonToggle.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_action_remove));
		buttonToggle.setOnClickListener(new ToggleBarClickListener());
		topBarLayout.addView(buttonToggle);
		
		// Starts as a hidden 29 dp square. The delayed task below resizes it to match the bar
		// height, and tapping it hides it through ShowOptionsClickListener.
		progressBar = new ProgressBar(getActivity());
		RelativeLayout.LayoutParams paramsb = new RelativeLayout.LayoutParams(AppUtils.dpToPx(getActivity(), 29), AppUtils.dpToPx(getActivity(), 29));
		paramsb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		progressBar.setLayoutParams(paramsb);
		progressBar.setVisibility(View.GONE);
		progressBar.setOnClickListener(new ShowOptionsClickListener());
		
		topBarLayout2.addView(topBarLayout);
		topBarLayout2.addView(progressBar);
		
		containerLayout = layoutFactory.createVerticalLayout(getActivity());
		containerLayout.setGravity(Gravity.CENTER);
		
		loadingText = layoutFactory.createTextView(getActivity(),getString(R.string.loading));
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingText.setLayoutParams(params1);
		containerLayout.addView(loadingText);
		
		containerLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
			        if(getActivity() instanceof viewFileManager) {
					    ((viewFileManager) getActivity()).selectFragment(fileManager._location_is_x, fileManager._location_is_y);
			        }		        
				}
				return false;            
			}
		});
		
		// The command bar views are always created, so commandInput and the listeners are never
		// null, but they are attached only when the account enables the bar.
		if(fileManager._DataRemoteaccounts._shell_command_bar) {
			l.addView(layoutFactory.createDivider(getActivity()));
			l.addView(topBarLayout2);
		}
		l.addView(layoutFactory.createDivider(getActivity()));	
		l.addView(containerLayout);
		
		progressHelper.log("View: created.");
		
		// Start the session once the layout has been measured
    	new java.util.Timer().schedule(
    			new java.util.TimerTask() {
    	            @Override
    	            public void run() {
    	            	// If the fragment was detached during the one-second delay, getActivity()
    	            	// returns null and the exception is swallowed here, so no connection
    	            	// starts.
    	            	try {
		    	        	getActivity().runOnUiThread(new Runnable() { public void run() {
			    	            try {
			        				try {
			        			        // Uses the bar's measured height for both sides so the
			        			        // indicator is a square as tall as the bar; on any failure
			        			        // the earlier 29 dp size stays.
			        			        RelativeLayout.LayoutParams paramsb2 = new RelativeLayout.LayoutParams(topBarLayout.getHeight(), topBarLayout.getHeight());
			        					paramsb2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			        					progressBar.setLayoutParams(paramsb2);
			        				} catch (Exception e) {  }
			        				
			        				connected = false;
			        				// True only for a QWERTY hardware keyboard reported as not
			        				// hidden.
			        				keyboardHidden = (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY && getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
			        				
			            			// Finishing the old session also kills the local process or
			            			// disconnects SSH through the overridden finish, so a reload
			            			// never leaves the previous backend running.
			            			if(shellSession!=null) {shellSession.finish();shellSession = null;}
			        				// Must run before doConnect, because startLocalShell and
			        				// startSession both write the new session's streams into
			        				// shellSession.
			        				createShellCallbacks();
						    		final Runnable r = new Runnable() {
					    				public void run() {
							    			try {
							    				doConnect();
							    			} catch(Exception e) { }
					    				}
					    			};						    	

							    	// Spawning a process or opening an SSH connection blocks, and
							    	// Android forbids network work on the main thread, so
							    	// doConnect runs on its own thread and posts UI work back
							    	// itself.
							    	new Thread(r).start();
			        				
			    	            } catch (Exception e) {  } }}); 
    	            } catch (Exception e) {  } }}, 
    	            1000);
    	
		return l;
	}
	
	/**
	 * Starts a drag whose plain-text clip encodes this tab's grid position and the item index; for
	 * example, a tab at x=1, y=0 with index 3 yields "tab_1_0_3".
	 */
	@Override
	@SuppressLint("NewApi")
	public void onItemClick2(View v, int index) throws Exception {
		// View.startDrag and ClipData need API level 11, so older devices do nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return;
		
		ClipData data = android.content.ClipData.newPlainText("location", "tab_"+fileManager._location_is_x+"_"+fileManager._location_is_y+"_"+index);
		View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
		v.startDrag( data, shadowBuilder, v, 0 ); 
	}
			
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// taskRunner is created from the account here, before onCreateView schedules the
		// connection.
		taskRunner = new RemoteClient(getActivity(), progressHelper, fileManager._DataRemoteaccounts);
		
		if(service==null)
			try { getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE); } catch(Exception e) { 
			}		
	}	
    
	/**
	 * Removes every entry equal to the input, then inserts it at the front, so the list stays
	 * newest-first without a duplicate of that command. For example, [ls, pwd] plus "pwd" gives
	 * [pwd, ls].
	 */
	public void addToHistory(String input) {
		//replace the input (if exist) with new input
		Iterator<String> i = fileManager.general_history_commands.iterator();
		while (i.hasNext()) {
			String element = i.next();
			if(element.equals(input))
				i.remove();
		}
		//re-add the input
		fileManager.general_history_commands.add(0, input);		
	}
	
	/**
	 * Writes the text into the current session, which sends it to the pty or the SSH channel.
	 * Nothing happens while no session exists.
	 */
	public void sendInput(String input) throws Exception {
        if (shellSession != null)
            shellSession.write(input);
	}	
	
	/**
	 * Writes the string's bytes through the same session write path as sendInput, using the
	 * platform default charset. Used for the exit notice after the shell ends.
	 */
	public void writeOutput(String input) {
		if (shellSession != null)
			shellSession.write(input.getBytes(), 0, input.getBytes().length);
	}	

	@Override
	public String getTitleText() throws Exception {
		
		// Advances the command field to the next history entry and wraps around. With history [a,
		// b, c], field "b" gives index 2 and sets "c"; field "c" gives 3, which wraps to 0 and
		// sets "a"; text not in the list also sets "a".
		String current = commandInput.getText().toString();
		int index = fileManager.general_history_commands.indexOf(current);
		if(index<0)
			index = 0;
		else
			index++;
		
		if(index >= fileManager.general_history_commands.size())
			index = 0;
		
		// Returns null for an empty history and "" otherwise; the string itself carries no title,
		// and the effect is the field change.
		if(fileManager.general_history_commands.size()==0)
			return null;
		else {
			commandInput.setText(fileManager.general_history_commands.get(index));
			return "";
		}
	}

	@Override
	public void onRefresh() throws Exception {
		// Refreshing this tab reopens the options menu instead of reloading the shell.
		onLoad();
	}
	
	@Override
	public void cancelTask() { connected = false; super.cancelTask(); }	
	
	@Override
	public void onLoad() throws Exception {
		// titles and options are parallel lists: the entry at each index is shown as the title and
		// handed back to onResult as the key.
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<String> options = new ArrayList<String>();
		progressHelper.log("Options.");
		
		titles.add(getString(R.string.send_x_key).replace("%key%", getString(R.string.command)));
		options.add("sendcommandkey");
		
		titles.add(getString(R.string.send_x_key).replace("%key%", getString(R.string.control)));
		options.add("sendcontrolkey");

		titles.add(getString(R.string.send_x_key).replace("%key%", "FN"));
		options.add("sendfnkey");		
		
		// Exactly one selection-mode entry appears, chosen from the view's current state, and
		// neither appears before the terminal view exists.
		if(terminalView!=null && terminalView.getSelectingText()) {
			titles.add(getString(R.string.disable_x).replace("%item%", getString(R.string.selection_mode)));
			options.add("disableselectionmode");			
		} else if(terminalView!=null) {
			titles.add(getString(R.string.enable_x).replace("%item%", getString(R.string.selection_mode)));
			options.add("enableselectionmode");		
		}
		
		titles.add(getString(R.string.clear));
		options.add("clear");
		
		// Paste is offered only when the clipboard currently holds text.
		if(hasClipboardText()) {
			titles.add(getString(R.string.paste));
			options.add("paste");			
		}

		titles.add(getString(R.string.copy_all));
		options.add("copy");
		
		titles.add(getString(R.string.send_all));
		options.add("send");		
		
		// Both lists go to addMenuItems before the dialog is built; onMenuItemSelected below gets
		// the first chance to handle a chosen key.
		addMenuItems(titles, options);
		ChooserCallback dialogCallback = new ChooserCallback() { @Override public void onChosen(int i) {} @Override @SuppressLint("NewApi") public void onResult(Object option) { try {
            progressHelper.log("Options selected: '"+option+"'.");
			
			// When onMenuItemSelected returns true the option is handled there, and all built-in
			// branches are skipped.
			if(onMenuItemSelected((String)option)) {
			} else if(((String)option).equals("clear")) {
                if (shellSession != null)
                    shellSession.reset();
			} else if(((String)option).equals("copy")) {
                if (shellSession == null)
                    return;
                // Before API 11 only the text-based clipboard manager exists; newer devices get a
                // ClipData labelled "SHELL" holding the full transcript.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(shellSession.getTranscriptText());
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(android.content.ClipData.newPlainText("SHELL", shellSession.getTranscriptText()));
                }
                try {
                    Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
			} else if(((String)option).equals("send")) {
                if (shellSession == null)
                    return;
                try {
                    // The message/rfc822 type steers the chooser toward mail apps. The subject
                    // combines the app name with the session title, which applyTerminalSettings
                    // sets to the tab name.
                    Intent emailintent = new Intent(android.content.Intent.ACTION_SEND);
                    emailintent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                    emailintent.putExtra(android.content.Intent.EXTRA_SUBJECT, AppFlavor.getAppName(getActivity(), "current") + " - " + shellSession.getTitle());
                    emailintent.putExtra(Intent.EXTRA_TEXT, shellSession.getTranscriptText());
                    emailintent.setType("message/rfc822");
                    startActivity(Intent.createChooser(emailintent, getString(R.string.send)));
                } catch (Exception e) {
                }
			} else if(((String)option).equals("disableselectionmode")) {
                // Both selection-mode options call the same toggle; the menu labelled it from the
                // state at build time.
                if (terminalView!= null)
                	terminalView.toggleSelectingText();
			} else if(((String)option).equals("enableselectionmode")) {
                if (terminalView != null)
                	terminalView.toggleSelectingText();
			} else if(((String)option).equals("paste")) {
                pasteClipboard();
			} else if(((String)option).equals("sendcontrolkey")) {
				sendControlKey();
			} else if(((String)option).equals("sendfnkey")) {
				sendFnKey();	
			} else if(((String)option).equals("sendcommandkey")) {
				showCommandDialog();	
			}
		
		} catch (Exception e) { progressHelper.logError("Options click error 2: "+e.getMessage()+"."); }
		// Runs after any handled option, including one whose exception was caught and logged
		// above, so the menu closes.
		if(optionsDialog!=null) optionsDialog.dismiss(); } };
		// Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE, passed as the landscape flag
		// for the list dialog's layout.
		AlertDialog.Builder dialog = layoutHelper.createListDialog(getActivity(), getString(R.string.options), getResources().getConfiguration().orientation==2, titles, options, dialogCallback);
		
	    dialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int which) { if(optionsDialog!=null) optionsDialog.dismiss(); }});
	    optionsDialog = dialog.show();		
	}
	
	/**
	 * Asks the compatibility clipboard wrapper, built on the application context, whether the
	 * clipboard holds text; it gates both the paste menu entry and pasteClipboard.
	 */
	private boolean hasClipboardText() {
		if(ClipboardManagerCompatFactory.getManager(getActivity().getApplicationContext()).hasText())
			return true;
		return false;
	}	
	
	/**
	 * Sends the clipboard text as typed input. The UTF-8 getBytes call only checks that the
	 * charset exists; the text itself goes unchanged through sendInput, and send errors are
	 * swallowed.
	 */
	private void pasteClipboard() {
		if(!hasClipboardText())
			return;
		String text = "";
		
		text = ClipboardManagerCompatFactory.getManager(getActivity().getApplicationContext()).getText().toString();
		
		try {
			text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("utf-8", "UTF-8 encoding not found.");
			return;
		}
		
		try {
			sendInput(text);
		} catch (Exception e) { }
	}
	
	/**
	 * terminalView is dereferenced directly; when this is reached from the options menu before the
	 * terminal exists, the menu handler catches the exception and logs it.
	 */
	private void sendControlKey() {
		terminalView.sendControlKey();
	}

	private void sendFnKey() {
		terminalView.sendFnKey();
	}
	
	/**
	 * toggleSoftInput flips the current state, so with SHOW_FORCED it shows the keyboard when
	 * hidden and hides it when already shown.
	 */
	private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}	
	
	/**
	 * Recreated by createShellCallbacks on every start; sendInput and writeOutput check it for
	 * null because it is unset until the first delayed start.
	 */
	TermSession shellSession;
	
	// Attaches the terminal session to the connected SSH shell channel
	public boolean startSession(DataRemoteaccounts account) throws Exception {

		// Requires a connected sshChannel and a session from createShellCallbacks: the session
		// writes keystrokes to the channel's output stream and reads remote output from its input
		// stream.
		shellSession.setTermOut(sshChannel.getOutputStream());    
		shellSession.setTermIn(sshChannel.getInputStream());
      	
    	// Set before the watcher starts, so its loop does not see a false flag and exit at once.
    	connected = true;
    	
        // Polls every 500 ms until the flag is cleared or the channel drops, then closes the
        // channel and session and writes the exit notice through the session.
        Runnable watchForExit = new Runnable() { public void run() {
        	try {
				while(connected && sshChannel.isConnected())
	        	try { Thread.sleep(500); } catch (Exception e) {}
				disconnect();
                writeOutput("\nTerminal exited.");
			} catch (Exception ex) {  }
        }};
        Thread thread = new Thread(watchForExit);
        thread.setName("LocalExitWatcher");
        // As a daemon thread it does not keep the process alive while it sleeps.
        thread.setDaemon(true);
        thread.start();

		// applyTerminalSettings creates and attaches views, so it must run on the UI thread, not
		// on this connect thread.
		getActivity().runOnUiThread(new Runnable() { public void run() {
			try {
				applyTerminalSettings();
	        } catch ( Exception tie) { }
		}});

		return true;
	}
	
	/**
	 * Builds and installs the EmulatorView for the current session, applying the account's colors,
	 * font, keys and IME mode on both the session and the view.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	public void applyTerminalSettings() {
		
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// From API 17 the metrics come from the display the container is on; if the container is
		// not attached, getDisplay returns null, the exception is swallowed, and the default
		// display's metrics stay.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
			try {
				containerLayout.getDisplay().getMetrics(metrics);
			} catch(Exception e) {}
		
		// Width and height are replaced by the container's size so the emulator computes columns
		// and rows from the tab area, not the whole screen; density stays that of the display.
		metrics.widthPixels = containerLayout.getWidth();
		metrics.heightPixels = containerLayout.getHeight();
		
        shellSession.setTitle(fileManager.general_tab_name);
        
        try {
        	// Custom colors are stored as decimal strings and parsed into a two-entry array of
        	// foreground and background. A parse failure jumps to the catch, leaving the session's
        	// existing scheme in place.
        	if(fileManager._DataRemoteaccounts._shell_color_custom) {
        		int[] values = {Integer.parseInt(fileManager._DataRemoteaccounts._shell_color_font), Integer.parseInt(fileManager._DataRemoteaccounts._shell_color_background)}; 
        		shellSession.setColorScheme(new ColorScheme(values));	
        	} else {            
		        if(uiHelper.getString("settings_themetype","light").equals("dark")) {
		        	if(loadingText!=null) {
			        	// In the dark theme the placeholder's text color sits on a fully
			        	// transparent background (0), so the tab's own background shows through.
			        	int[] theme2 = {loadingText.getCurrentTextColor(), 0};
				        shellSession.setColorScheme(new ColorScheme(theme2));
		        	} else {
				        // -1 is 0xFFFFFFFF, opaque white, used when no placeholder color is
				        // available.
				        int[] theme2 = {-1, 0};
				        shellSession.setColorScheme(new ColorScheme(theme2));   
		        	}
		        } else {
		        	if(loadingText!=null) {
			        	// 0x00FFFFFF is white with zero alpha, so the background stays transparent
			        	// in the light theme as well.
			        	int[] theme2 = {loadingText.getCurrentTextColor(), 0x00FFFFFF};
				        shellSession.setColorScheme(new ColorScheme(theme2));	
		        	} else {
		        		int[] theme2 = {0xFF000000, 0x00FFFFFF};
		        		shellSession.setColorScheme(new ColorScheme(theme2));
		        	}		        	
		        }
        	}
        } catch (Exception e) { }
        shellSession.setDefaultUTF8Mode(fileManager._DataRemoteaccounts._shell_key_useutf8);
        
        terminalView = new EmulatorView(getActivity(), shellSession, metrics);
        terminalView.setExtGestureListener(new ShellGestureListener(terminalView));
        terminalView.setOnKeyListener(new ShellKeyListener());
        terminalView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
			        if(getActivity() instanceof viewFileManager) {
					    ((viewFileManager) getActivity()).selectFragment(fileManager._location_is_x, fileManager._location_is_y);
			        }		        
				}
				return false;            
			}
		});
        terminalView.setVerticalScrollBarEnabled(true);
        
        // A font size of 0 means default: the placeholder's pixel size is divided by density. For
        // example, 42 px at density 3.0 gives 14; without a placeholder the emulator's own size
        // stays.
        if (fileManager._DataRemoteaccounts._shell_font_size == 0) {
            // Default.
            if(loadingText!=null)
            	terminalView.setTextSize((int) (loadingText.getTextSize() / metrics.density));
        } else {
        	terminalView.setTextSize(fileManager._DataRemoteaccounts._shell_font_size);
        }
        
        terminalView.setAltSendsEsc(fileManager._DataRemoteaccounts._shell_key_altsendesc);
        terminalView.setTermType(fileManager._DataRemoteaccounts._shell_terminal_type);
        terminalView.setMouseTracking(fileManager._DataRemoteaccounts._shell_key_sendmouseevents);

        if (fileManager._DataRemoteaccounts._shell_cursor_blink) {
            terminalView.setCursorStyle(0, 1);
        }
        
        // Only the value "word" turns on cooked IME input; any other value turns it off.
        if(fileManager._DataRemoteaccounts._shell_key_ime.equals("word")) {
            terminalView.setUseCookedIME(true);
        } else
            terminalView.setUseCookedIME(false);            
        
        // The view gets its own scheme, separate from the session's: opaque white on transparent
        // black in the dark theme, opaque black on transparent white in the light one, or the same
        // parsed custom pair.
        try {
        	if(fileManager._DataRemoteaccounts._shell_color_custom) {
        		int[] values = {Integer.parseInt(fileManager._DataRemoteaccounts._shell_color_font), Integer.parseInt(fileManager._DataRemoteaccounts._shell_color_background)}; 
        		terminalView.setColorScheme(new ColorScheme(values));	
        	} else {
		        if(uiHelper.getString("settings_themetype","light").equals("dark")) {
			        int[] theme2 = {0xFFFFFFFF, 0x00000000};
			        terminalView.setColorScheme(new ColorScheme(theme2));   
		        } else {
		        	terminalView.setColorScheme(new ColorScheme(new int[]{0xFF000000, 0x00FFFFFF}));
		        }
        	}
        } catch (Exception e) { }
	        
        // Only numeric settings reach setBackKeyCharacter. Keywords such as "nothing" or "pageup"
        // fail to parse and leave -1, and ShellKeyListener handles them instead.
        int backPressSends = -1;
        try { backPressSends = Integer.parseInt(fileManager._DataRemoteaccounts._shell_key_backpress_sends); } catch (Exception e) { }
        if(backPressSends>0)
            terminalView.setBackKeyCharacter(backPressSends);
        
		// Empty strings skip the control and Fn key overrides, and non-numeric values are ignored
		// by the catch.
		if (!fileManager._DataRemoteaccounts._shell_key_control.equals(""))
			try { terminalView.setControlKeyCode(Integer.parseInt(fileManager._DataRemoteaccounts._shell_key_control)); } catch (Exception e) {  }
		
		if (!fileManager._DataRemoteaccounts._shell_key_fn.equals(""))
			try { terminalView.setFnKeyCode(Integer.parseInt(fileManager._DataRemoteaccounts._shell_key_fn)); } catch (Exception e) {  }		
        
        // From API 11 the view is drawn with a software layer instead of hardware acceleration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        	terminalView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        // Removing the placeholder detaches it, but the loadingText field keeps its reference, so
        // later calls still read its color and size.
        containerLayout.removeAllViews();
        containerLayout.addView(terminalView);
	}	
	
    /**
     * Runs before EmulatorView handles a key. It consumes the back key according to the account
     * setting and Ctrl+Shift+V as paste; anything else returns false, so the terminal processes it
     * normally.
     */
    private class ShellKeyListener implements View.OnKeyListener {

        /**
         * Acts only on key-down. Each keyword maps to a fixed action: "nothing" just consumes the
         * key, "topbarhistory" cycles the command bar, "exit" sends "exit" plus a newline, and the
         * others send a key sequence. An unrecognized value returns false, so back keeps its
         * normal effect.
         */
        private boolean handleBackKey(int keyCode, KeyEvent e) {
            if (e.getAction() != KeyEvent.ACTION_DOWN)
                return false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
            	if(fileManager._DataRemoteaccounts._shell_key_backpress_sends.equals("nothing"))
            		return true;
                else if(fileManager._DataRemoteaccounts._shell_key_backpress_sends.equals("topbarhistory")) {
                	try {
                		getTitleText();
                	} catch (Exception e1) {  }
                	return true;
                } else if(fileManager._DataRemoteaccounts._shell_key_backpress_sends.equals("exit")) {
                	try {
                		sendInput("exit"+"\n");
                	} catch (Exception e1) {  }
                	return true;
                } else if(fileManager._DataRemoteaccounts._shell_key_backpress_sends.equals("auto")) {
                	try {
                		sendInput("\033[5~");
                	} catch (Exception e1) {  }
                	return true;
                } else if(fileManager._DataRemoteaccounts._shell_key_backpress_sends.equals("pageup")) {
                	try {
                		sendInput("\033[5~");
                	} catch (Exception e1) {  }
                	return true;
                } else if(fileManager._DataRemoteaccounts._shell_key_backpress_sends.equals("pagedown")) {
                	try {
                		sendInput("\033[6~");
                	} catch (Exception e1) {  }
                	return true;
                }
                return false;
            }

            return false;
        }

        private boolean handleShortcutKey(int keyCode, KeyEvent e) {
            if (e.getAction() != KeyEvent.ACTION_DOWN)
                return false;
            // Control and Shift are read from the meta-state bit mask, so both must be held
            // together with V for paste.
            boolean isCtrlPressed = (e.getMetaState() & KeyEvent.META_CTRL_ON) != 0;
            boolean isShiftPressed = (e.getMetaState() & KeyEvent.META_SHIFT_ON) != 0;
            if (keyCode == KeyEvent.KEYCODE_V && isCtrlPressed && isShiftPressed) { // paste
            	pasteClipboard();
                return true;
            } else
                return false;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent e) {
        	// The back-key handling is tried before the paste shortcut; the first handler to
        	// consume the event ends dispatch.
        	if(handleBackKey(keyCode, e)) {
        		return true;
        	} else if(handleShortcutKey(keyCode, e)) {
        		return true;
        	}
        	
            return false;
        }
    }
    
    /**
     * Handles single taps on the terminal: it opens a URL under the tap if there is one, otherwise
     * it raises the soft keyboard.
     */
    private class ShellGestureListener extends GestureDetector.SimpleOnGestureListener {
            private EmulatorView terminal;

            public ShellGestureListener(EmulatorView terminal) {
                    this.terminal = terminal;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                    // While the remote program tracks the mouse, returning false leaves the tap
                    // for the terminal to report instead of handling it here.
                    if(terminal.isMouseTrackingActive())
                            return false;

                    String url = terminal.getURLat(e.getX(), e.getY());
                    if(url != null)
                            openLink(url);
                    else if(!keyboardHidden)
        				showSoftKeyboard();
                    return true;
            }
    }
	
	/**
	 * Runs on the background thread started by onCreateView. Any failure is logged and its text is
	 * posted to the placeholder on the UI thread, so the tab shows the error instead of "loading".
	 */
	public void doConnect() {
		try {
			// The account type "internalshell1" selects the local process; every other type is
			// treated as SSH.
			if(fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalshell1")) {
				startLocalShell();	
			} else {
				sshChannel = connectSsh(fileManager._DataRemoteaccounts);
				startSession(fileManager._DataRemoteaccounts);
			}
       	} catch(Exception upe) { 
       		Log.e("doConnect","doConnect", upe); 
       		final String message = upe.toString();
       		try {
       			getActivity().runOnUiThread(new Runnable() { public void run() {
       				if(loadingText!=null) loadingText.setText(message);
       			}});
       		} catch (Exception e) {  }
       	}
	}
	
	/**
	 * Clears the flag first so the SSH watcher loop exits, then closes the channel and its
	 * session. Each step is guarded on its own, so a failure on the channel still lets the session
	 * close.
	 */
	public void disconnect() throws Exception {
		connected = false;
		try { if(sshChannel!=null) sshChannel.disconnect(); } catch (Exception e) {  }
		try { if(sshChannel!=null) sshChannel.getSession().disconnect(); } catch (Exception e) {  }
	}

	// Starts a local shell process through the native exec library
	public boolean startLocalShell() throws Exception {
		// The native libraries live in an "execlibs" folder beside the app's files directory. They
		// are extracted from a raw archive whenever the folder or a marker file named by
		// DataStatic._version_sshexeclibs is missing.
		String libsPath = getActivity().getFilesDir().getParent() + "/execlibs/";
		if (!new File(libsPath).exists() || !new File(libsPath + DataStatic._version_sshexeclibs).exists()) {
			ArchiveUtils.extractRawArchive(getActivity(), R.raw.dataexeclibs, "execlibs", DataStatic._version_sshexeclibs);
		}
		// Candidates are tried in list order, and the first one that Exec.load accepts wins; the
		// remaining ones cover devices whose reported ABI does not load its matching build.
		ArrayList<String> libraries = new ArrayList<String>();
		libraries.add("libcom_google_ase_Exec_arm64_v8a.so");
		libraries.add("libcom_google_ase_Exec_armeabi.so");
		libraries.add("libcom_google_ase_Exec_armeabi_v7a.so");
		libraries.add("libcom_google_ase_Exec_mips.so");
		libraries.add("libcom_google_ase_Exec_mips64.so");
		libraries.add("libcom_google_ase_Exec_x86.so");
		libraries.add("libcom_google_ase_Exec_x86_64.so");
		libraries.add("libcom_google_ase_Exec_arm_OLD1.so");
		libraries.add("libcom_google_ase_Exec_arm_OLD2.so");
		libraries.add("libcom_google_ase_Exec_armeabi_v7a_OLD1.so");
		libraries.add("libcom_google_ase_Exec_arm64_v8a_OLD1.so");
		libraries.add("libcom_google_ase_Exec_x86_64_OLD1.so");
		libraries.add("libcom_google_ase_Exec_x86_OLD1.so");
		libraries.add("libcom_google_ase_Exec_x86_OLD2.so");
		String abiMarker = ">" + Build.CPU_ABI + "<";
		String shellInfo = "Your shell '" + Build.CPU_ABI + "'.";
		// Try the library matching the device ABI first
		if (Build.CPU_ABI.toLowerCase().contains("arm64")) {
			libraries.add(0, "libcom_google_ase_Exec_arm64_v8a.so");
		} else if (Build.CPU_ABI.toLowerCase().contains("v7")) {
			libraries.add(0, "libcom_google_ase_Exec_armeabi_v7a.so");
		} else if (Build.CPU_ABI.toLowerCase().contains("armeabi")) {
			libraries.add(0, "libcom_google_ase_Exec_armeabi.so");
		} else if (Build.CPU_ABI.toLowerCase().contains("mips") && Build.CPU_ABI.toLowerCase().contains("64")) {
			libraries.add(0, "libcom_google_ase_Exec_mips64.so");
		} else if (Build.CPU_ABI.toLowerCase().contains("mips")) {
			libraries.add(0, "libcom_google_ase_Exec_mips.so");
		} else if (Build.CPU_ABI.toLowerCase().contains("x86") && Build.CPU_ABI.toLowerCase().contains("64")) {
			libraries.add(0, "libcom_google_ase_Exec_x86_64.so");
		} else if (Build.CPU_ABI.toLowerCase().contains("x86")) {
			libraries.add(0, "libcom_google_ase_Exec_x86.so");
		}
		Iterator<String> iterator = libraries.iterator();
		boolean loaded = false;
		while (iterator.hasNext()) {
			if (Exec.load(libsPath + iterator.next())) {
				loaded = true;
				break;
			}
		}
		// If no library loads, doConnect catches this exception and shows its message in the
		// placeholder.
		if (!loaded) {
			throw new Exception("Couldn't load shell: " + Build.CPU_ABI);
		}
		// A one-element array serves as the out-parameter through which createSubprocess returns
		// the process id.
		int[] processIds = new int[1];
		DataRemoteaccounts account = fileManager._DataRemoteaccounts;
		if (account._shell_command_custom) {
			// The argument string is split on single spaces. With two or more tokens only the
			// first two are passed, so "-c ls -la" becomes "-c" and "ls"; with fewer the whole
			// string is passed as one argument.
			String[] arguments = account._shell_command_arguments.split(" ");
			if (arguments.length >= 2) {
				ptyFileDescriptor = Exec.createSubprocess(fileManager._DataRemoteaccounts._shell_command_main, arguments[0], arguments[1], processIds);
			} else {
				DataRemoteaccounts customAccount = fileManager._DataRemoteaccounts;
				ptyFileDescriptor = Exec.createSubprocess(customAccount._shell_command_main, customAccount._shell_command_arguments, null, processIds);
			}
		} else {
			// Without a custom command, an interactive system shell is started.
			ptyFileDescriptor = Exec.createSubprocess("/system/bin/sh", "-i", null, processIds);
		}
		processId = processIds[0];
		connected = true;
		// Blocks in Exec.waitFor until the process ends, then makes sure it is killed and writes
		// the exit notice.
		Runnable watchForExit = new Runnable() { public void run() {
			try {
				Exec.waitFor(processId);
				killLocalShell();
				writeOutput("\nTerminal exited.");
			} catch (Exception e) {  }
		}};
		Thread thread = new Thread(watchForExit);
		thread.setName("LocalExitWatcher");
		thread.setDaemon(true);
		thread.start();
		// Input and output both use the same pty descriptor, so keystrokes go to the shell and its
		// output comes back through one terminal device.
		shellSession.setTermOut(new FileOutputStream(ptyFileDescriptor));
		shellSession.setTermIn(new FileInputStream(ptyFileDescriptor));
		getActivity().runOnUiThread(new Runnable() { public void run() {
			try {
				applyTerminalSettings();
			} catch (Exception e) { }
		}});
		return true;
	}

	/**
	 * Clears the flag, then sends SIGKILL and calls killProcess on the stored id; each call is
	 * guarded on its own so either may fail harmlessly.
	 */
	public void killLocalShell() throws Exception {
		connected = false;
		try { android.os.Process.sendSignal(processId, android.os.Process.SIGNAL_KILL); } catch (Exception e) {  }
		try { android.os.Process.killProcess(processId); } catch (Exception e) {  }
	}
	
	//connect here to start a ssh connection
	public static ChannelShell connectSsh(DataRemoteaccounts account) throws Exception {

	    // A fresh JSch instance per call means identities and settings never carry over between
	    // connections.
	    JSch jsch = new JSch();
	    
	    // The key pair is loaded from file paths, and the passphrase is passed as bytes in the
	    // platform default charset.
	    if(account._login_key_enabled)
	    	jsch.addIdentity(account._login_key_privatekeyloc, account._login_key_publickeyloc, account._login_key_passphrase.getBytes());
	    
	    Session sshSession;
	    // Anonymous login uses the fixed user name "anonymous" instead of the stored one.
	    if(account._login_anonymous)
	    	sshSession = jsch.getSession("anonymous", account._dest_host, account._dest_port1);
	    else
	    	sshSession = jsch.getSession(account._login_username, account._dest_host, account._dest_port1);
	    
		// Only the three listed proxy types are applied; any other value connects directly. Proxy
		// credentials are set only when the proxy login is not anonymous.
		if(account._proxy_type.equals("httptunnel")) {
			ProxyHTTP proxy =  new ProxyHTTP(account._proxy_host, account._proxy_port);
            if (!account._proxy_login_anonymous)
                proxy.setUserPasswd(account._proxy_username, account._proxy_password);
            sshSession.setProxy(proxy);
		} else if(account._proxy_type.equals("socks4")) {
			ProxySOCKS4 proxy =  new ProxySOCKS4(account._proxy_host, account._proxy_port);
            if (!account._proxy_login_anonymous)
            	proxy.setUserPasswd(account._proxy_username, account._proxy_password);
            sshSession.setProxy(proxy);
		} else if(account._proxy_type.equals("socks5")) {
			ProxySOCKS5 proxy =  new ProxySOCKS5(account._proxy_host, account._proxy_port);
            if (!account._proxy_login_anonymous)
            	proxy.setUserPasswd(account._proxy_username, account._proxy_password);
            sshSession.setProxy(proxy);
		}
	    
        // With checking off, JSch accepts a host key that is not in known_hosts instead of
        // refusing the connection.
        if(!account._login_key_stricthostkeychecking)
        	sshSession.setConfig("StrictHostKeyChecking", "no");    
        if(account._login_password_enabled)
        	sshSession.setPassword(account._login_password);	    
        
        // Offers zlib compression in both directions at the highest level, 9, falling back to none
        // if the server declines.
        if(account._compression_enabled) {
        	sshSession.setConfig("compression.s2c", "zlib@openssh.com,zlib,none");
        	sshSession.setConfig("compression.c2s", "zlib@openssh.com,zlib,none");
        	sshSession.setConfig("compression_level", "9"); 
        }

        // Each mode sets the cipher preference lists in both directions, and "auto" and "aes" also
        // limit which ciphers JSch checks. Any other value keeps JSch's defaults.
        if (account._ssh_cipher_type.equals("auto")) {
        	sshSession.setConfig("cipher.s2c", "aes128-cbc,aes128-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc");
        	sshSession.setConfig("cipher.c2s", "aes128-cbc,aes128-ctr,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc");
        	sshSession.setConfig("CheckCiphers", "aes256-cbc,aes192-cbc,aes128-cbc");     
        } else if(account._ssh_cipher_type.equals("none")) {
        	sshSession.setConfig("cipher.s2c", "none,aes128-cbc,3des-cbc,blowfish-cbc");
        	sshSession.setConfig("cipher.c2s", "none,aes128-cbc,3des-cbc,blowfish-cbc");
        } else if(account._ssh_cipher_type.equals("aes")) {
        	sshSession.setConfig("cipher.s2c", "aes128-cbc,3des-cbc,blowfish-cbc");
        	sshSession.setConfig("cipher.c2s", "aes128-cbc,3des-cbc,blowfish-cbc");
        	sshSession.setConfig("CheckCiphers", "aes128-cbc");    
        }       
		
        // The timeout string is read as milliseconds for the connect call; any exception from
        // parsing or connecting is caught here.
        if(!account._ssh_connect_timeout_string.equals("")) {
        	try { sshSession.connect(Integer.parseInt(account._ssh_connect_timeout_string)); } catch (Exception e) {  }
        } else
        	sshSession.connect();
        
        // In "none" mode a key exchange is run again after connecting.
        if(account._ssh_cipher_type.equals("none"))
        	sshSession.rekey();
        
        // The client version and the keep-alive settings are applied after connecting; a value of
        // 0 or an empty string keeps JSch's default.
        if(!account._ssh_client_version.equals(""))
            sshSession.setClientVersion(account._ssh_client_version);
        
        if(account._ssh_server_alivecountmax!=0)
        	sshSession.setServerAliveCountMax(account._ssh_server_alivecountmax);
        
        if(account._ssh_server_aliveinterval!=0)
        	sshSession.setServerAliveInterval(account._ssh_server_aliveinterval);
        
        // Socket read timeout in milliseconds; a non-numeric string throws out of connectSsh, and
        // doConnect reports it.
        if(!account._ssh_connection_timeout_string.equals(""))
        	sshSession.setTimeout(Integer.parseInt(account._ssh_connection_timeout_string));
        
        // X11 host, port and cookie are set only when X11 is enabled; a port of 0 or an empty
        // cookie keeps the defaults.
        if(account._ssh_x11_enable) {
	        sshSession.setX11Host(account._ssh_x11_host);
	        if(account._ssh_x11_port!=0)
	        	sshSession.setX11Port(account._ssh_x11_port);
	        if(!account._ssh_x11_cookie.equals(""))
	        	sshSession.setX11Cookie(account._ssh_x11_cookie);
        }
	
    	// Forwarding flags are set on the channel before connect, and the channel is returned
    	// already connected so startSession can take its streams at once.
    	Channel c = sshSession.openChannel("shell");
    	((ChannelShell) c).setAgentForwarding(account._ssh_agentforwarding_enable);
    	((ChannelShell) c).setXForwarding(account._ssh_xforwarding_enable);
        c.connect();
        
        return (ChannelShell) c;
	}	
	
    /**
     * Starts the view intent only when some installed app can handle it, which avoids
     * ActivityNotFoundException for links no app supports.
     */
    private void openLink(String link) {
	    Uri webpage = Uri.parse(link);
	    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
	    PackageManager packageManager = getActivity().getPackageManager();
	    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
	    if(activities.size() > 0)
	    	startActivity(intent);
    }

	@SuppressWarnings("unchecked")
	public void showCommandDialog() {
		// Works on a clone, so reversing it and inserting the header do not change the shared
		// history list.
		final ArrayList<String> history = (ArrayList<String>) fileManager.general_history_commands.clone();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.command));
		LinearLayout layout = layoutFactory.createLayout(getActivity());
		LinearLayout outerLayout = layoutFactory.createLayout(getActivity());
		ScrollView scrollView = layoutFactory.createScrollView(getActivity());
		scrollView.addView(layout);
		outerLayout.addView(scrollView);
		layout.addView(layoutFactory.createHeader(getActivity(), getString(R.string.command)));
		if (history != null) {
			// Newest first, with a header entry at position 0
			Collections.reverse(history);
			history.add(0, getString(R.string.history));
			Spinner historySpinner = new Spinner(getActivity());
			ArrayAdapter<String> historyAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, history.toArray(new String[0]));
			historyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			historySpinner.setAdapter(historyAdapter);
			layout.addView(historySpinner);
			historySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 is the inserted header, which the spinner also reports as its
					// initial selection, so it is ignored; other positions index the same local
					// list the adapter shows.
					if (position > 0) {
						try {
							commandEdit.setText(history.get(position));
						} catch (Exception e) {  }
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}
		// Created after the spinner listeners are attached; they read the field only when an item
		// is chosen, by which time it is set.
		commandEdit = layoutFactory.createEditText(getActivity(), "");
		layout.addView(commandEdit);
		layout.addView(layoutFactory.createSpacer(getActivity()));
		layout.addView(layoutFactory.createHeader(getActivity(), getString(R.string.codes)));
		// codeNames and codeValues are parallel lists: choosing the name at an index puts the
		// escape text at the same index into the edit field, which Send then writes to the shell.
		ArrayList<String> codeNames = new ArrayList<String>();
		final ArrayList<String> codeValues = new ArrayList<String>();
		codeNames.add("SHIFT | DPAD_LEFT");
		codeValues.add("\u001b[1;2D");
		codeNames.add("ALT | DPAD_LEFT");
		codeValues.add("\u001b[1;3D");
		codeNames.add("ALT | SHIFT | DPAD_LEFT");
		codeValues.add("\u001b[1;4D");
		codeNames.add("CTRL | DPAD_LEFT");
		codeValues.add("\u001b[1;5D");
		codeNames.add("CTRL | SHIFT | DPAD_LEFT");
		codeValues.add("\u001b[1;6D");
		codeNames.add("CTRL | ALT | DPAD_LEFT");
		codeValues.add("\u001b[1;7D");
		codeNames.add("CTRL | ALT | SHIFT | DPAD_LEFT");
		codeValues.add("\u001b[1;8D");
		codeNames.add("SHIFT | DPAD_RIGHT");
		codeValues.add("\u001b[1;2C");
		codeNames.add("ALT | DPAD_RIGHT");
		codeValues.add("\u001b[1;3C");
		codeNames.add("ALT | SHIFT | DPAD_RIGHT");
		codeValues.add("\u001b[1;4C");
		codeNames.add("CTRL | DPAD_RIGHT");
		codeValues.add("\u001b[1;5C");
		codeNames.add("CTRL | SHIFT | DPAD_RIGHT");
		codeValues.add("\u001b[1;6C");
		codeNames.add("CTRL | ALT | DPAD_RIGHT");
		codeValues.add("\u001b[1;7C");
		codeNames.add("CTRL | ALT | SHIFT | DPAD_RIGHT");
		codeValues.add("\u001b[1;8C");
		codeNames.add("SHIFT | DPAD_UP");
		codeValues.add("\u001b[1;2A");
		codeNames.add("ALT | DPAD_UP");
		codeValues.add("\u001b[1;3A");
		codeNames.add("ALT | SHIFT | DPAD_UP");
		codeValues.add("\u001b[1;4A");
		codeNames.add("CTRL | DPAD_UP");
		codeValues.add("\u001b[1;5A");
		codeNames.add("CTRL | SHIFT | DPAD_UP");
		codeValues.add("\u001b[1;6A");
		codeNames.add("CTRL | ALT | DPAD_UP");
		codeValues.add("\u001b[1;7A");
		codeNames.add("CTRL | ALT | SHIFT | DPAD_UP");
		codeValues.add("\u001b[1;8A");
		codeNames.add("SHIFT | DPAD_DOWN");
		codeValues.add("\u001b[1;2B");
		codeNames.add("ALT | DPAD_DOWN");
		codeValues.add("\u001b[1;3B");
		codeNames.add("ALT | SHIFT | DPAD_DOWN");
		codeValues.add("\u001b[1;4B");
		codeNames.add("CTRL | DPAD_DOWN");
		codeValues.add("\u001b[1;5B");
		codeNames.add("CTRL | SHIFT | DPAD_DOWN");
		codeValues.add("\u001b[1;6B");
		codeNames.add("CTRL | ALT | DPAD_DOWN");
		codeValues.add("\u001b[1;7B");
		codeNames.add("CTRL | ALT | SHIFT | DPAD_DOWN");
		codeValues.add("\u001b[1;8B");
		codeNames.add("SHIFT | FORWARD_DEL");
		codeValues.add("\u001b[3;2~");
		codeNames.add("ALT | FORWARD_DEL");
		codeValues.add("\u001b[3;3~");
		codeNames.add("CTRL | FORWARD_DEL");
		codeValues.add("\u001b[3;5~");
		codeNames.add("SHIFT | INSERT");
		codeValues.add("\u001b[2;2~");
		codeNames.add("ALT | INSERT");
		codeValues.add("\u001b[2;3~");
		codeNames.add("CTRL | INSERT");
		codeValues.add("\u001b[2;5~");
		codeNames.add("CTRL | MOVE_HOME");
		codeValues.add("\u001b[1;5H");
		codeNames.add("CTRL | MOVE_END");
		codeValues.add("\u001b[1;5F");
		codeNames.add("ALT | ENTER");
		codeValues.add("\u001b\r");
		codeNames.add("CTRL | ENTER");
		codeValues.add("\n");
		codeNames.add("CTRL | SPACE");
		codeValues.add("\0");
		codeNames.add("SHIFT | F1");
		codeValues.add("\u001b[1;2P");
		codeNames.add("SHIFT | F2");
		codeValues.add("\u001b[1;2Q");
		codeNames.add("SHIFT | F3");
		codeValues.add("\u001b[1;2R");
		codeNames.add("SHIFT | F4");
		codeValues.add("\u001b[1;2S");
		codeNames.add("SHIFT | F5");
		codeValues.add("\u001b[15;2~");
		codeNames.add("SHIFT | F6");
		codeValues.add("\u001b[17;2~");
		codeNames.add("SHIFT | F7");
		codeValues.add("\u001b[18;2~");
		codeNames.add("SHIFT | F8");
		codeValues.add("\u001b[19;2~");
		codeNames.add("SHIFT | F9");
		codeValues.add("\u001b[20;2~");
		codeNames.add("SHIFT | F10");
		codeValues.add("\u001b[21;2~");
		codeNames.add("DPAD_CENTER");
		codeValues.add("\r");
		codeNames.add("DPAD_UP");
		codeValues.add("\u001b[A");
		codeNames.add("DPAD_DOWN");
		codeValues.add("\u001b[B");
		codeNames.add("DPAD_RIGHT");
		codeValues.add("\u001b[C");
		codeNames.add("DPAD_LEFT");
		codeValues.add("\u001b[D");
		codeNames.add("SYSRQ");
		codeValues.add("\u001b[32~");
		codeNames.add("BREAK");
		codeValues.add("\u001b[34~");
		codeNames.add("TAB");
		codeValues.add("\t");
		codeNames.add("ENTER");
		codeValues.add("\r");
		codeNames.add("ESCAPE");
		codeValues.add("\u001b");
		codeNames.add("INSERT");
		codeValues.add("\u001b[2~");
		codeNames.add("FORWARD_DEL");
		codeValues.add("\u001b[3~");
		codeNames.add("PAGE_UP");
		codeValues.add("\u001b[5~");
		codeNames.add("PAGE_DOWN");
		codeValues.add("\u001b[6~");
		codeNames.add("DEL");
		codeValues.add("\u007f");
		codeNames.add("NUM_LOCK");
		codeValues.add("\u001bOP");
		codeNames.add("NUMPAD_DIVIDE");
		codeValues.add("\u001bOo");
		codeNames.add("NUMPAD_MULTIPLY");
		codeValues.add("\u001bOj");
		codeNames.add("NUMPAD_SUBTRACT");
		codeValues.add("\u001bOm");
		codeNames.add("NUMPAD_ADD");
		codeValues.add("\u001bOk");
		codeNames.add("NUMPAD_ENTER");
		codeValues.add("\u001bOM");
		codeNames.add("NUMPAD_EQUALS");
		codeValues.add("\u001bOX");
		codeNames.add("NUMPAD_DOT");
		codeValues.add("\u001bOn");
		codeNames.add("NUMPAD_COMMA");
		codeValues.add("\u001bOl");
		codeNames.add("NUMPAD_0");
		codeValues.add("\u001bOp");
		codeNames.add("NUMPAD_1");
		codeValues.add("\u001bOq");
		codeNames.add("NUMPAD_2");
		codeValues.add("\u001bOr");
		codeNames.add("NUMPAD_3");
		codeValues.add("\u001bOs");
		codeNames.add("NUMPAD_4");
		codeValues.add("\u001bOt");
		codeNames.add("NUMPAD_5");
		codeValues.add("\u001bOu");
		codeNames.add("NUMPAD_6");
		codeValues.add("\u001bOv");
		codeNames.add("NUMPAD_7");
		codeValues.add("\u001bOw");
		codeNames.add("NUMPAD_8");
		codeValues.add("\u001bOx");
		codeNames.add("NUMPAD_9");
		codeValues.add("\u001bOy");
		Spinner codesSpinner = new Spinner(getActivity());
		ArrayAdapter<String> codesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, codeNames.toArray(new String[0]));
		codesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		codesSpinner.setAdapter(codesAdapter);
		layout.addView(codesSpinner);
		codesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position > 0) {
					try {
						commandEdit.setText(codeValues.get(position));
					} catch (Exception e) {  }
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		builder.setView(outerLayout);
		// Removes one equal entry and appends the command at the end, unlike addToHistory, which
		// inserts at the front. The text is sent as is, with no newline added, so key sequences
		// arrive exactly as listed.
		builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				try {
					String command = commandEdit.getText().toString();
					if (fileManager.general_history_commands.contains(command)) {
						fileManager.general_history_commands.remove(command);
					}
					fileManager.general_history_commands.add(command);
					progressHelper.log("Command / key: " + command);
					sendInput(command);
				} catch (Exception e) {
					progressHelper.log("Command / key 1: " + e.getMessage() + ".");
				}
				// The soft keyboard is hidden through the edit field's window token before the
				// dialog closes.
				try {
					((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commandEdit.getWindowToken(), 0);
				} catch (Exception e) {  }
				if (commandDialog != null)
					commandDialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				try {
					((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commandEdit.getWindowToken(), 0);
				} catch (Exception e) {  }
				if (commandDialog != null)
					commandDialog.dismiss();
			}
		});
		// Kept so both buttons can dismiss the dialog they belong to.
		commandDialog = builder.show();
	}
    
	/**
	 * Creates the session as an anonymous TermSession subclass whose overrides tie its lifecycle
	 * and size to the active backend, so it must be called before either connect path writes
	 * streams into it.
	 */
	public void createShellCallbacks() {
        shellSession = new TermSession() {

            @Override
            public void finish() {
            	// Tears down the backend matching the account type before the session's own
            	// cleanup; errors are swallowed so super.finish always runs.
            	try {
	            	if(fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalshell1")) {
	            		killLocalShell();
	            	} else {
	            		disconnect();
	            	}
            	} catch (Exception e) {  }
            	
                super.finish();
            }

            @Override
            public void initializeEmulator(int cols, int rows) {
                super.initializeEmulator(cols, rows);
            }

            @Override
            public void updateSize(int cols, int rows) {
            	// Only the local pty receives the new window size, with rows before columns in the
            	// Exec call; SSH mode passes the size only to the emulator.
            	if(fileManager._DataRemoteaccounts.general_remoteaccounttype.equals("internalshell1"))
            		Exec.setPtyWindowSize(ptyFileDescriptor, rows, cols, 0, 0);
                super.updateSize(cols, rows);
            }
        };	
	}
	
	/**
	 * Sends the command bar's text plus a newline and records it in history, triggered by a
	 * hardware Enter key or the IME Go action.
	 */
	class SendCommandListener implements TextView.OnEditorActionListener {
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
	                (actionId == EditorInfo.IME_ACTION_GO)) {
	            // A non-down key event is consumed without sending, so a hardware Enter press
	            // sends once instead of on both down and up.
	            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
	            	return true;
	            try {
	            	addToHistory(commandInput.getText().toString());
	            	sendInput(commandInput.getText().toString()+"\n");
	        		
	        		String message = "send text done:"+commandInput.getText().toString();
	        		// The field is cleared only when the account asks for it; otherwise the
	        		// command stays for editing or resending.
	        		if(fileManager._DataRemoteaccounts._shell_topbar_clearcommand) {
	        			commandInput.setText("");
	        		}
	            } catch (Exception e) { Log.e("editTextKeys","editTextKeyserr", e); }
	            return true;
	        }
 	        return false;
	    }
	}	
	
	/**
	 * Opens a chooser over the shared history list, using each entry as both title and value. The
	 * chosen command is stored and placed in the command bar but not sent.
	 */
	final class HistoryClickListener implements View.OnClickListener {
		 @Override
		 public void onClick(View v) {
	        if(getActivity() instanceof viewFileManager) {
			    ((viewFileManager) getActivity()).selectFragment(fileManager._location_is_x, fileManager._location_is_y);
	        }
	
			// With an empty history no dialog is shown.
			if(fileManager.general_history_commands.size()==0)
	 			return;
			
		 	ChooserCallback dialogCallback = new ChooserCallback() { @Override public void onChosen(int i) {} @Override public void onResult(Object option) { try {
	            progressHelper.log("History selected: '"+option+"'.");
				fileManager.general_shell_command = (String)option;	
				commandInput.setText(fileManager.general_shell_command);
			} catch (Exception e) { progressHelper.logError("History click error 2: "+e.getMessage()+"."); }
			if(optionsDialog!=null) optionsDialog.dismiss(); } };
		    AlertDialog.Builder dialog = layoutHelper.createListDialog(getActivity(), getString(R.string.history), getResources().getConfiguration().orientation==2, fileManager.general_history_commands, fileManager.general_history_commands, dialogCallback);
		
		    dialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int which) { if(optionsDialog!=null) optionsDialog.dismiss(); }});
		    optionsDialog = dialog.show();
		 }
	}

	/**
	 * Tapping the progress indicator makes this tab the selected fragment, then hides the bar and
	 * the progress indicator.
	 */
	final class ShowOptionsClickListener implements View.OnClickListener {
	    @Override
	    public void onClick(View v) {
	    	
	        if(getActivity() instanceof viewFileManager) {
			    ((viewFileManager) getActivity()).selectFragment(fileManager._location_is_x, fileManager._location_is_y);
	        }
			
	        hideBar();
	        hideProgress();
	    }
	}
		
	/**
	 * Acts as a two-way button: while progress is visible it hides it, otherwise it clears the
	 * stored command and the field.
	 */
	final class ToggleBarClickListener implements View.OnClickListener {
	    @Override
	    public void onClick(View v) {
	    	
	        if(getActivity() instanceof viewFileManager) {
			    ((viewFileManager) getActivity()).selectFragment(fileManager._location_is_x, fileManager._location_is_y);
	        }
	        
	        if(progressBar.getVisibility()==View.VISIBLE) {
	        	hideBar();
	        	hideProgress();
	        } else {
				fileManager.general_shell_command = "";	
				commandInput.setText(fileManager.general_shell_command);
	        }
	    }
	}	
	
	public void hideBar() {
	}	
	
}
