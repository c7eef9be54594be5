/*
 * Drives a shell tab end to end. A serviceAll built by Robolectric is registered as the answer to
 * bindService through the shadow application. A one-pane session is then opened with
 * FileManagerSessionTest.open, and the pane is polled until its ShellFragment has a terminalView.
 * typeInShellTab sends input and polls the session transcript until it holds the expected text.
 * Every wait drains the main looper every 50 ms for up to 20 s, since the shell starts through
 * posted and threaded work.
 */
package com.seldetra.synchronizeultimate.views.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.KeyEvent;

import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.serviceAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A shell tab starts this machine's shell in a terminal, runs a typed command and shows its output. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FileManagerSessionTest.RealTabHost.class, FileManagerSessionTest.RealTabSpec.class})
public class ShellTabTest {

	@Test
	public void shellTabRunsACommandAndShowsItsOutput() throws Exception {
		serviceAll service = Robolectric.buildService(serviceAll.class).create().get();
		// $((6*7)) is shell arithmetic, so only the command's output holds 'shell42'; the echoed
		// line shows 'shell$((6*7))'. A match therefore proves the command really ran.
		String shown = typeInShellTab(service, internalShell(service), "echo shell$((6*7))\n", "shell42");
		assertTrue(shown, shown.contains("shell42"));
	}

	@Test
	public void enterInTheCommandFieldSendsTheCommandOnce() throws Exception {
		serviceAll service = Robolectric.buildService(serviceAll.class).create().get();
		ShellFragment shell = openShellTab(service, internalShell(service));
		shell.commandInput.setText("echo once$((6*7))");
		// Enter is sent as both key-down and key-up. The history must still hold the command once,
		// so only one of the two events may send it.
		shell.commandInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shell.commandInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		shell.disconnect();
		// Exactly one entry is expected: the text as typed, not its output.
		assertEquals("[echo once$((6*7))]", shell.fileManager.general_history_commands.toString());
	}

	private static DataRemoteaccounts internalShell(serviceAll service) {
		DataRemoteaccounts shell = null;
		// Keeps the last internal account of type 'internalshell1', or returns null if there is
		// none.
		for (DataRemoteaccounts a : AccountIcons.getInternalAccounts(service))
			if (a.general_remoteaccounttype.equals("internalshell1")) shell = a;
		return shell;
	}

	/** Opens a session whose one pane is the account's shell tab and returns the tab once its terminal shows (or null after 20 s). */
	private static ShellFragment openShellTab(serviceAll service, DataRemoteaccounts account) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Makes a bindService call for serviceAll connect to this service's binder, so the
		// activity reaches the same instance the test built.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceAll.class), service.onBind(null));
		viewFileManager activity = FileManagerSessionTest.open(account, null);

		// the shell starts on a timer and a thread, each posting back to the UI thread
		ShellFragment shell = null;
		// shell is read again every round. The cast throws ClassCastException if the pane holds
		// another kind of tab.
		for (long end = System.currentTimeMillis() + 20000; (shell == null || shell.terminalView == null) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			shell = (ShellFragment) FileManagerSessionTest.pane(activity);
		}
		// Returns null on a timeout, or when no terminal appeared.
		return shell == null || shell.terminalView == null ? null : shell;
	}

	/** Opens the account's shell tab, types input once its terminal shows and returns the transcript once it holds expected (or after 20 s). */
	public static String typeInShellTab(serviceAll service, DataRemoteaccounts account, String input, String expected) throws Exception {
		ShellFragment shell = openShellTab(service, account);
		String shown = "";
		// Input is sent only once the terminal shows. With a null shell, the loop below never runs
		// and "" is returned.
		if (shell != null) shell.sendInput(input);
		for (long end = System.currentTimeMillis() + 20000; shell != null && !shown.contains(expected) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			shown = shell.shellSession.getTranscriptText();
		}
		if (shell != null) shell.disconnect(); // an ssh tab's exit watcher notices within 0.5 s and writes a last line
		// The fixed one-second pause outlasts the 0.5 s watcher above. Draining the looper
		// afterwards runs any work it posted before the caller goes on.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		return shown;
	}
}
