/*
 * Builds, in code, a form for adding a help entry with a category, a level, an optional name, a
 * title, a subtitle and a multi-line text, and sends it to a server. The back button, the up arrow
 * and the save menu item all go through confirmSave, which asks whether to save or disregard.
 * Saving runs validateInput and then a worker thread, which posts the fields through RemoteLoader.
 * The worker then hands back to the UI thread to show the result and, on success, close the
 * screen. The saving flag is shared by both threads and blocks a second request while one is
 * running.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.util.DialogHelper;
import com.seldetra.synchronizeultimate.util.RemoteLoader;
import com.seldetra.synchronizeultimate.util.WebRequests;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.util.HashMap;

public class viewHelpAdd extends AppCompatActivity {
    ViewFactory layouts = new ViewFactory();
    RemoteLoader loader = null;
    DataSaveSettings settings = null;
    /**
     * The category arrays are parallel. categoriesIn holds the spinner labels and categoriesOut
     * the values that are sent, and the selected position indexes both. If categoriesOut is
     * shorter, or both are empty (the spinner then reports position -1), the lookup in save throws
     * and ends in the worker's error alert.
     */
    String[] categoriesIn = null;
    String[] categoriesOut = null;
    EditText nameInput;
    EditText titleInput;
    EditText subtitleInput;
    EditText textInput;
    Spinner categorySpinner;
    Spinner levelSpinner;
    String levelLabels[] = null;
    String levelValues[] = null;
    CheckBox rootCheck;

    @Override
    public void onBackPressed() {
        // Does not call super here, so back never closes the screen directly. It closes only
        // through the dialog's disregard button or after a successful save.
        confirmSave();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);

        loader = new RemoteLoader(this);

        super.onCreate(savedInstanceState);

        // Any failure reading the extras, such as a wrong cast, is swallowed, and the fields stay
        // null until the defaults below fill them.
        try { if (getIntent().getExtras()!=null) {
            settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
            categoriesIn = getIntent().getExtras().getStringArray("_data_categories_items_in");
            categoriesOut = getIntent().getExtras().getStringArray("_data_categories_items_out");
        }} catch (Exception e) {
        }
        // On recreation, the saved-state value replaces the intent's settings even when it is
        // null, because getSerializable returns null for a missing key. The null check below then
        // makes a fresh default.
        if (savedInstanceState!=null) {
            try { settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings"); } catch (Exception e) {  }
        }
        if (settings==null) {
            settings = new DataSaveSettings();
        }
        // Empty arrays keep the spinner and the index lookup in save from seeing null.
        if (categoriesIn==null) categoriesIn = new String[]{};
        if (categoriesOut==null) categoriesOut = new String[]{};

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + getString(R.string.add));
        setSupportProgressBarIndeterminateVisibility(false);

        LinearLayout ll = layouts.createLinearLayout(this);

        ScrollView layoutScrollViewParent = layouts.createScrollView(this);
        LinearLayout mainLL = layouts.createLinearLayout(this);
        layoutScrollViewParent.addView(mainLL);
        ll.addView(layoutScrollViewParent);

        // Adds 10dp of horizontal padding on each side and none vertically.
        mainLL.setPadding(DialogHelper.dpToPx(this, 10), 0, DialogHelper.dpToPx(this, 10), 0);

        mainLL.addView(layouts.createTextView(this, getString(R.string.help_add_info)));

        mainLL.addView(layouts.createDivider(this));
        mainLL.addView(layouts.createHeader(this, getString(R.string.category)));
        categorySpinner = layouts.createSpinner(this, categoriesIn);
        mainLL.addView(categorySpinner);

        // Shown labels and the values sent to the server, by position
        levelLabels = new String[]{getString(R.string.easy),getString(R.string.medium),getString(R.string.hard)};
        // Must keep the same length and order as levelLabels. For example, picking the second
        // label sends "medium" because save reads levelValues[1].
        levelValues = new String[]{"easy","medium","hard"};
        levelSpinner = layouts.createSpinner(this, levelLabels);
        mainLL.addView(levelSpinner);

        mainLL.addView(layouts.createDivider(this));
        mainLL.addView(layouts.createHeader(this, getString(R.string.your_name)));
        mainLL.addView(layouts.createTextView(this, getString(R.string.optional)));
        nameInput = layouts.createEditText(this, "");
        mainLL.addView(nameInput);

        mainLL.addView(layouts.createDivider(this));
        mainLL.addView(layouts.createHeader(this, getString(R.string.title)));
        titleInput = layouts.createEditText(this, "");
        mainLL.addView(titleInput);

        mainLL.addView(layouts.createDivider(this));
        mainLL.addView(layouts.createHeader(this, getString(R.string.subtitle)));
        subtitleInput = layouts.createEditText(this, "");
        mainLL.addView(subtitleInput);

        mainLL.addView(layouts.createDivider(this));
        mainLL.addView(layouts.createHeader(this, getString(R.string.help)));
        textInput = layouts.createMultiLineEditText(this, "", 10);
        mainLL.addView(textInput);

        // Created but not added to the layout
        rootCheck = layouts.createCheckBox(this, getString(R.string.root_required), false);

        // ll is the root, holding the scroll view that wraps every field.
        setContentView(ll);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the value onOptionsItemSelected matches. The flag 5 combines the
        // show-if-room and with-text action bar flags.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, getString(R.string.add)).setIcon(R.drawable.ic_action_save_dark), 5);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save item and the home arrow both lead to the same confirmation, and both return
        // true to mark the event handled.
        if ( item.getItemId()==1 ) {
            confirmSave();
        } else if ( item.getItemId()==android.R.id.home ) {
            confirmSave();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;    // Consume the event
    }

    /**
     * Returns true when the input is invalid, after showing an alert, so callers save only on
     * false. Title, subtitle and text are checked in that order, and only the first empty one is
     * reported. Whitespace-only text counts as empty because of trim. The name field is optional
     * and is not checked.
     */
    public boolean validateInput() {
        try {
            if (titleInput.getText().toString().trim().equals("")) {
                DialogHelper.showAlert(this, getString(R.string.error), getString(R.string.please_fill_in_value));
                return true;
            }
            if (subtitleInput.getText().toString().trim().equals("")) {
                DialogHelper.showAlert(this, getString(R.string.error), getString(R.string.please_fill_in_value));
                return true;
            }
            if (textInput.getText().toString().trim().equals("")) {
                DialogHelper.showAlert(this, getString(R.string.error), getString(R.string.please_fill_in_value));
                return true;
            }
        } catch (Exception e) {
            DialogHelper.showAlert(this, getString(R.string.error), getString(R.string.error_occured_during_validation) + " " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * resultMessage is written on the worker thread just before it posts a UI runnable, and that
     * runnable reads the value back for display.
     */
    Thread saveThread = null;
    String resultMessage = "";
    public void save() {
        try {
            // saving is set before the thread starts, so a back press during the request only
            // shows the "saving" toast.
            setSupportProgressBarIndeterminateVisibility(true);
            saving = true;
            saveThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("data_name_created", nameInput.getText().toString().trim());
                        map.put("data_title", titleInput.getText().toString().trim());
                        map.put("data_subtitle", subtitleInput.getText().toString().trim());
                        map.put("data_text", textInput.getText().toString().trim());
                        // The root flag travels as the strings "1" or "0".
                        if (rootCheck.isChecked()) map.put("data_rootneeded", "1");
                        else map.put("data_rootneeded", "0");

                        // Spinner positions index the value arrays. For example, category position
                        // 2 sends categoriesOut[2], not the shown label.
                        map.put("data_level", levelValues[levelSpinner.getSelectedItemPosition()]);
                        map.put("data_category", categoriesOut[categorySpinner.getSelectedItemPosition()]);

                        // Both request keys carry "adddata". loader.load returns the response
                        // directly, so the request completes on this worker thread.
                        map.put("load_what", "adddata");
                        map.put("load_what_data", "adddata");
                        loader.setParameters(map);
                        WebRequests.WebResponse rr = loader.load("help.all");
                        // On a server-side failure, the error is shown and the screen stays open.
                        // saving is cleared so the user can try again.
                        if (!rr.isSuccess()) {
                            resultMessage = rr.getErrorMessage();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        saving = false;
                                        setSupportProgressBarIndeterminateVisibility(false);
                                        DialogHelper.showAlert(viewHelpAdd.this, "Error", resultMessage);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            return;
                        }

                        // On success, the server's message is shown as a toast. The call to
                        // super.onBackPressed then bypasses this class's override, so the
                        // confirmation dialog is not shown again while the activity closes.
                        resultMessage = rr.getMessage();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    saving = false;
                                    setSupportProgressBarIndeterminateVisibility(false);
                                    try {
                                        Toast.makeText(viewHelpAdd.this, resultMessage, Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                    }
                                    viewHelpAdd.super.onBackPressed();
                                } catch (Exception e) {
                                }
                            }
                        });

                    } catch (Exception e) {
                        try {
                            // Catches everything in the worker, including the array index lookups.
                            // String.valueOf turns a null message into the text "null" before it
                            // is substituted for the %message% placeholder.
                            resultMessage = getString(R.string.error_).replace("%message%", String.valueOf(e.getMessage()));
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        saving = false;
                                        setSupportProgressBarIndeterminateVisibility(false);
                                        DialogHelper.showAlert(viewHelpAdd.this, getString(R.string.error), resultMessage);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } catch (Exception e2) {
                        }
                    }
                }
            });
            saveThread.start();
        } catch (Exception e) {
            // Reached only if building or starting the thread throws on the UI thread.
            DialogHelper.showAlert(viewHelpAdd.this, getString(R.string.error), getString(R.string.error_).replace("%message%", e.getMessage()));
        }
    }

    boolean saving = false;
    public void confirmSave() {
        // While a request is running, every exit attempt gets only a short toast and the dialog is
        // not shown.
        if (saving) {
            try {
                Toast.makeText(viewHelpAdd.this, getString(R.string.saving)+"...", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
            return;
        }
        // "Save" validates and then sends. "Disregard" returns RESULT_CANCELED and finishes
        // without sending anything. Because the dialog is cancelable, dismissing it leaves the
        // form open and unchanged.
        new AlertDialog.Builder(viewHelpAdd.this)
                .setTitle(getString(R.string.save))
                .setMessage(getString(R.string.save_made_changes))
                .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // validateInput already showed its alert when it returns true, so nothing
                        // more happens here in that case.
                        if (!validateInput()) save();
                    }
                })
                .setNegativeButton(getString(R.string.disregard), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes no result data, so the caller sees only the cancel code.
                        setResult(RESULT_CANCELED, null);
                        finish();
                    }
                })
                .setCancelable(true)
                .create().show();
    }
}
