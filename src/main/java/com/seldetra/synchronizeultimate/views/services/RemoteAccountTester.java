/*
 * Tests a stored remote account's connection in the background and reports the outcome in alert
 * dialogs. Each public method prepares a progress dialog, shows it on the UI thread, then starts a
 * worker thread that connects, posts a success or error alert back to the UI thread, and finally
 * hides and dismisses the dialog there. The dialog object is shared between the calling thread and
 * the worker through the final local the anonymous runnables capture. Calls to the dialog and to
 * alerts are each wrapped in their own try so that a failing UI call does not interrupt the
 * worker's sequence.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.classes.layout.ProgressDialogHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.views.filemanager.ShellFragment;
import com.jcraft.jsch.Channel;

public class RemoteAccountTester {

    /**
     * Builds a client for the account's type, initializes it and, when requiresAuthentication is
     * true, lists the files to report their count; otherwise a successful initialize alone counts
     * as success.
     */
    public static void testConnection(final AppCompatActivity _activity, final DataSaveSettings SaveSettings, final DataRemoteaccounts RemoteAccount) {
        final ProgressDialogHelper _progress = new ProgressDialogHelper(_activity, true);
        try {
            // The message is set before the dialog is posted for showing, so it appears with the
            // text already in place.
            _progress.setMessage("Testing...");
        } catch (Exception | Error e) {
        }
        try {
            // Dialog operations must run on Android's main thread, so showing is handed to
            // runOnUiThread, which runs at once when already on that thread and queues otherwise.
            _activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        _progress.showDialog();
                    } catch (Exception | Error e) {
                    }
                }
            });
        } catch (Exception e) {
        }

        // Network work happens on this separate thread because Android rejects network access on
        // the main thread.
        new Thread(
                new Runnable() {
                    public void run() {
                        try {
                            // The logger's tag is "viewRemoteaccount" followed by the account's
                            // type value.
                            EventLogger Logger = new EventLogger(_activity, SaveSettings, "viewRemoteaccount" + RemoteAccount.general_remoteaccounttype, "", RemoteAccount);
                            RemoteClient RemoteInfo = AccountIcons.createRemoteAccount(_activity, Logger, RemoteAccount);
                            RemoteInfo.initialize();
                            if (RemoteInfo.requiresAuthentication()) {
                                // The count is taken on the worker thread and stored in a final
                                // local so the UI runnable can capture it; if listFiles throws,
                                // the error branch reports instead.
                                final int Size = RemoteInfo.listFiles().size();
                                _activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            AppUtils.showAlert(_activity, "Information", "The connection was succesfull! Files found: " + Size);
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            } else {
                                _activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            AppUtils.showAlert(_activity, "Information", "The connection was succesfull!");
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                            // Reached only when nothing above threw; the alert was only queued, so
                            // it may appear after shutdown has already run.
                            RemoteInfo.shutdown();
                        } catch (Exception _e) {
                            // The full stack trace goes to the log, while the user only sees the
                            // exception message.
                            Log.e("doTest", "exception", _e);
                            try {
                                // Plain string concatenation turns a null message into the text
                                // "null", so an exception without a message shows "An error
                                // occured while connecting:" followed by a blank line and "null".
                                final String Message = "An error occured while connecting:\n\n" + _e.getMessage();
                                _activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            AppUtils.showAlert(_activity, "Error", Message);
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                        // Runs after either the success path or a caught exception, so the dialog
                        // is cleared in both cases; hide and dismiss sit in separate try blocks so
                        // a failing hide does not skip dismiss.
                        try {
                            _activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        _progress.hideDialog();
                                    } catch (Exception | Error e) {
                                    }
                                    try {
                                        _progress.dismissDialog();
                                    } catch (Exception | Error e) {
                                    }
                                }
                            });
                        } catch (Exception | Error e) {
                        }
                    }
                }
        ).start();
    }

    /**
     * Opens an SSH channel via ShellFragment.connectSsh instead of a full client, then reports
     * success and disconnects.
     */
    public static void testChannelConnection(final AppCompatActivity _activity, final DataSaveSettings SaveSettings, final DataRemoteaccounts RemoteAccount) {
        final ProgressDialogHelper _progress = new ProgressDialogHelper(_activity, true);
        try {
            // Same preparation as testConnection: message first, then showing queued on the UI
            // thread.
            _progress.setMessage("Testing...");
        } catch (Exception | Error e) {
        }
        try {
            _activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        _progress.showDialog();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }

        new Thread(
                new Runnable() {
                    public void run() {
                        try {
                            Channel RemoteInfo = null;
                            // Any exception from connectSsh skips the success alert and lands in
                            // the error branch below.
                            RemoteInfo = ShellFragment.connectSsh(RemoteAccount);
                            _activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // The success alert is queued before the null check, so a
                                        // null channel returned without an exception is still
                                        // reported as a successful connection.
                                        AppUtils.showAlert(_activity, "Information", "The connection was succesfull!");
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            if (RemoteInfo != null) {
                                // a failing disconnect is ignored, the test already succeeded
                                try {
                                    RemoteInfo.disconnect();
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception _e) {
                            Log.e("doTest", "exception", _e);
                            try {
                                // The same message format as testConnection, with "null" shown
                                // when the exception carries no message.
                                final String Message = "An error occured while connecting:\n\n" + _e.getMessage();
                                _activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            AppUtils.showAlert(_activity, "Error", Message);
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                        // Cleanup mirrors testConnection, hiding and then dismissing the dialog on
                        // the UI thread after either outcome.
                        try {
                            _activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        _progress.hideDialog();
                                    } catch (Exception e) {
                                    }
                                    try {
                                        _progress.dismissDialog();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }
        ).start();
    }

}
