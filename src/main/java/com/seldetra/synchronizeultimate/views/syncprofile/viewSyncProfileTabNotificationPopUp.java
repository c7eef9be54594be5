/*
 * Screen for editing one notification entry of a sync profile: the user picks whether it fires
 * when a sync started or stopped, which rule delivers it (email, notification, vibrate, toast or
 * sound), and the texts or sound path that rule uses. The entry arrives as a serializable intent
 * extra, or is created with the profile's sync type, and onCreate builds every section from its
 * fields before setting the initial visibility. Spinner listeners then toggle the status rows and
 * at most one rule section, and the sound picker fills the path through onActivityResult. Saving
 * validates only the visible sections, copies every widget back into the same object and returns
 * it with RESULT_OK. Leaving with changes asks first, and cancelling returns RESULT_CANCELED.
 */
package com.seldetra.synchronizeultimate.views.syncprofile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesNotification;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

/**
 * Results go back through setResult before finish: RESULT_OK carries the edited object, and
 * RESULT_CANCELED carries no data.
 */
public class viewSyncProfileTabNotificationPopUp extends AppCompatActivity
{
	//pick sound request code
	static int pickSoundRequestCode=1002;

	//main layout
	LinearLayout mainContainer;
	PickerDialogs pickerDialogs = new PickerDialogs();
	ViewFactory layoutFactory = new ViewFactory();
			
	//type
	public static final String[] typeLabels = {
        "Started",
        "Stopped",
    };
	/**
	 * Parallel to typeLabels: the spinner position picks both the label shown and the value
	 * stored, so position 1 shows "Stopped" and saves "stopped". Both arrays must keep the same
	 * length and order.
	 */
	public static final String[] typeValues = {
        "started",
        "stopped",
    };

    //rules
    public static final String[] ruleLabels = {
        "Email",
        "Notification",
        "Vibrate",
        "Toast",
        "Sound",
    };
    /**
     * Parallel to ruleLabels in the same way, so position 3 is "Toast" and "toast". "vibrate" has
     * no input section, so choosing it leaves every rule section hidden in showRuleSection.
     */
    public static final String[] ruleValues = {
        "email",
        "notification",
        "vibrate",
        "toast",
        "sound",
    };
	
	//choice
	String[] choiceLabels;
	/**
	 * Filled in onCreate before any builder runs. Index 0 pairs "-" with the empty string, so a
	 * stored "" selects "-", and saving with "-" selected writes "".
	 */
	String[] choiceValues;
	
	//Data
	DataSyncprofiles syncProfile = null;
	DataSaveSettings saveSettings = null;
	/**
	 * The object being edited: every builder reads its fields to fill widgets, and saveAndFinish
	 * writes them back before returning this same instance.
	 */
	DataSyncprofilesNotification notificationSettings = null;
		
	//Items
	Spinner typeSpinner;
	Spinner ruleSpinner;
	EditText emailToField;
	EditText emailSubjectField;
	EditText emailBodyField;
	EditText notifLine1Field;
	EditText notifLine2Field;
	EditText toastTextField;
	EditText soundPathField;
	
	/**
	 * These spinners sit inside statusRows, which is visible only for the "stopped" type, but
	 * their values are compared and saved whatever the type.
	 */
	Spinner errorSpinner;
	Spinner cancelledSpinner;
	Spinner didSomethingSpinner;
	Spinner allowedToRunSpinner;
	
	//Linear layouts
	LinearLayout emailSection;
	LinearLayout smsSection;
	LinearLayout notificationSection;
	LinearLayout toastSection;
	LinearLayout soundSection;

	/**
	 * statusSection wraps statusRows. showStatusSection makes the wrapper visible for either type
	 * and shows the rows only for "stopped".
	 */
	LinearLayout statusSection;
	LinearLayout statusRows;
	
	//already inits
	int typeInitialized = 0;
	/**
	 * Each counter lets its spinner listener ignore exactly one callback, the one for the initial
	 * selection, because onCreate already shows the sections for the stored values. After that the
	 * counter stays at 1 and every callback is handled.
	 */
	int ruleInitialized = 0;
	
	//The actual creation of the GUI
	protected void onCreate(Bundle savedInstanceState) {	
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		//Set the choices
		choiceLabels = new String[] {
		        "-",
		        "Yes",
		        "No",
		    };
		choiceValues = new String[] {
		        "",
		        "yes",
		        "no",
		    };
		
		//make sure we have data
		new PreferenceStore(this);
		// Any failure while reading or casting the extras is swallowed and leaves the field null,
		// so the defaults below replace it. The notification key is the same one saveAndFinish
		// writes its result under.
		try	{
			if(getIntent().getExtras() != null)	{
		        syncProfile = (DataSyncprofiles) this.getIntent().getExtras().getSerializable("_DataSyncprofiles");
		        saveSettings = (DataSaveSettings) this.getIntent().getExtras().getSerializable("_DataSaveSettings");
		        notificationSettings = (DataSyncprofilesNotification) this.getIntent().getExtras().getSerializable("_DataSyncprofilesNotification");
		    } 
		} catch (Exception e) {}

        //check the data
        if (syncProfile == null) syncProfile = new DataSyncprofiles();
        if (saveSettings == null) saveSettings = new DataSaveSettings();
        // A new entry copies general_synctype from the profile, which is itself a fresh default
        // when no profile was passed.
        if (notificationSettings == null) {
            notificationSettings = new DataSyncprofilesNotification();
            notificationSettings.general_synctype = syncProfile.general_synctype;
        }
				
		//title
		getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this)+"Add Notification");


        //main container
        LinearLayout superContainer = layoutFactory.createLinearLayout(this);
        ScrollView scrollContainer = layoutFactory.createScrollView(this);
        mainContainer = layoutFactory.createLinearLayout(this);
        scrollContainer.addView(mainContainer);
        superContainer.addView(scrollContainer);
        // 10 dp of horizontal padding on each side, converted to pixels for this display; there is
        // no vertical padding.
        mainContainer.setPadding(
                AppUtils.dpToPx(this, 10),
                0,
                AppUtils.dpToPx(this, 10),
                0
        );

        //linear layouts
		statusSection = layoutFactory.createLinearLayout(this);
		statusRows = layoutFactory.createLinearLayout(this);
        emailSection = layoutFactory.createLinearLayout(this);
        smsSection = layoutFactory.createLinearLayout(this);
        notificationSection = layoutFactory.createLinearLayout(this);
        toastSection = layoutFactory.createLinearLayout(this);
        soundSection = layoutFactory.createLinearLayout(this);

        // This order fixes the on-screen order: type, status rows, rule, then the email,
        // notification, toast and sound sections, each added to mainContainer by its builder.
        // Every widget field must be assigned here before the show calls, validation, the change
        // check or saving read it.
        buildTypeSection();
        buildStatusSection();
        buildRuleSection();
        buildEmailSection();
        buildNotificationSection();
        buildToastSection();
        buildSoundSection();
        // Initial visibility is set directly from the stored values because the spinner listeners
        // skip their first callback. For example, general_type "stopped" with general_rule "toast"
        // shows statusRows and toastSection only.
        showStatusSection(notificationSettings.general_type);
        showRuleSection(notificationSettings.general_rule);
		
		setContentView(superContainer);
	}
	
	/**
	 * Adds the "Type" title and spinner to mainContainer, wires selection changes to
	 * showStatusSection, then preselects the stored type.
	 */
	public void buildTypeSection() {
        //Add the row
        mainContainer.addView(layoutFactory.createTitle(this, "Type"));

        //Type section
        typeSpinner = new Spinner(this);
        //Fill the spinner
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, typeLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        //Add the spinner to the main container
        mainContainer.addView(typeSpinner);

        //Add listener to spinner
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // After the skipped first call, the position maps through typeValues, so choosing
                // row 0 calls showStatusSection with "started".
                if (typeInitialized == 0) {
                    typeInitialized++;
                    return;
                }

                //show the matching section
                showStatusSection(typeValues[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //nothing
            }
        });

        //check for the right option to select
        for(int i=0; i<typeValues.length; i++) {
            // Linear search for the stored type. If nothing matches, for example a null or unknown
            // value, no selection is made and the spinner keeps its first row, "Started", which
            // saveAndFinish would then store.
            if(typeValues[i].equals(notificationSettings.general_type)) {
                typeSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * All five containers are hidden first, so at most one is visible afterwards. A rule that
     * matches no branch, such as "vibrate", leaves them all hidden.
     */
    public void showRuleSection(String rule) {
        emailSection.setVisibility(View.GONE);
        smsSection.setVisibility(View.GONE);
        notificationSection.setVisibility(View.GONE);
        toastSection.setVisibility(View.GONE);
        soundSection.setVisibility(View.GONE);

        if (rule.equals("email")) {
            //if rule is email
            emailSection.setVisibility(View.VISIBLE);
        } else if (rule.equals("sms")) {
            //if rule is sms
            smsSection.setVisibility(View.VISIBLE);

            //check if we have the rights
            try {
                // SEND_SMS is checked at runtime only from API 23 (M) on, and is requested with
                // request code 29 only when not yet granted. Any exception from the check or the
                // request is ignored and the section stays shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                        this, Manifest.permission.SEND_SMS
                ) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            this, new String[]{Manifest.permission.SEND_SMS}, 29
                    );
                }
            } catch (Exception e) {
                //nothing
            }
        } else if (rule.equals("notification")) {
            //if rule is notification
            notificationSection.setVisibility(View.VISIBLE);
        } else if (rule.equals("toast")) {
            //if rule is toast
            toastSection.setVisibility(View.VISIBLE);
        } else if (rule.equals("sound")) {
            //if rule is sound
            soundSection.setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Example: "started" makes the wrapper VISIBLE and statusRows GONE, and "stopped" shows both.
	 * Any other type hides the wrapper and leaves statusRows as it was.
	 */
	public void showStatusSection(String type) {
        statusSection.setVisibility(View.GONE);

        if (type.equals("stopped") || type.equals("started")) {
            statusSection.setVisibility(View.VISIBLE);

            //but which row needs to show...
            if (type.equals("stopped")) {
                statusRows.setVisibility(View.VISIBLE);
            } else {
                statusRows.setVisibility(View.GONE);
            }
        }
    }
	
	/**
	 * Handles only the sound picker's reply, without checking the result code. A reply with null
	 * data returns early, keeps the current path and skips the superclass call.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			//sound picker
			if (requestCode == pickSoundRequestCode) {
				if (data == null) {
					return;
			    }
				
				Uri uri = data.getData();
				// The field gets whatever AppUtils.getFilePath returns for the picked Uri.
				// validateInput later checks that text with FileUtils.exists2.
				soundPathField.setText(AppUtils.getFilePath(this, uri));
				return;
			}
			
		} catch(Exception | Error E) {}
		// Other request codes, and picker replies that threw above, fall through to the
		// superclass. Both stages swallow Exception and Error alike.
		try {
			super.onActivityResult(requestCode, resultCode, data);
		} catch(Exception | Error E) {}
	}

    /**
     * Opens the system audio picker with pickSoundRequestCode so the reply reaches
     * onActivityResult. It browses external media audio when external storage is mounted, and
     * internal media audio otherwise.
     */
    final class SoundPickClickListener implements View.OnClickListener {

        public void onClick(View v) {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, pickSoundRequestCode);
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
                startActivityForResult(intent, pickSoundRequestCode);
            }
        }
    }
	
	//menu
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Save item's id is Menu.FIRST, which onOptionsItemSelected matches. The icon and the
        // show-as-action flags affect only how the item is displayed.
        MenuItemCompat.setShowAsAction(menu.add(0, Menu.FIRST, 0, "Save")
                .setIcon(R.drawable.ic_action_save_dark),
        	5);
    	
    	return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the up arrow and the back key (through onBackPressed) go through confirmClose, so
        // leaving always checks for unsaved changes first.
        switch (item.getItemId()) {
		case android.R.id.home:
			confirmClose();
			return true;

        // validateInput returns true for invalid input and has already shown an alert in that
        // case, so saving happens only on false. The item is consumed either way.
        case Menu.FIRST:
        	//save
        	if(!validateInput())
            	saveAndFinish();
        	return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    
    //returns true when the input is not valid
    public boolean validateInput() {
    	// Only sections for which isShown is true are checked, and that also requires every
    	// ancestor to be visible, so text in hidden sections is never validated. The checks stop
    	// at the first failure with a single alert.
    	try {

            //email
            if (emailSection.isShown() && emailToField.getText().toString().trim().equals("")) {
                // Only an empty or whitespace-only "To" field fails; the address format is not
                // tested.
                AppUtils.showAlert(this, "Error", "You need to fill in at least one email.");
                return true;
            }

            //notification
            if (notificationSection.isShown() && (notifLine1Field.getText().toString().trim().equals("")
                    || notifLine2Field.getText().toString().trim().equals(""))) {
                AppUtils.showAlert(this, "Error", "You need to fill in at least some text.");
                return true;
            }

            //toast
            if (toastSection.isShown() && toastTextField.getText().toString().trim().equals("")) {
                AppUtils.showAlert(this, "Error", "You need to fill in at least some text.");
                return true;
            }

            //sound
            if (soundSection.isShown() && (soundPathField.getText().toString().trim().equals("")
                    || !FileUtils.exists2(soundPathField.getText().toString().trim()))) {
                // The trimmed path must be non-empty and must pass FileUtils.exists2; either
                // failure gives the same message.
                AppUtils.showAlert(this, "Error", "You need to fill in valid sound path.");
                return true;
            }
    		
    	} catch(Exception e) {
    		// Any exception counts as invalid input, so saving is blocked and the exception
    		// message is shown instead.
    		AppUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
    		return true;
    	}
    	
    	return false;
    }

    /**
     * Compares every widget with its stored field, in the same trimmed form saveAndFinish writes,
     * and returns true at the first difference; hidden sections count too. A stored null never
     * equals the widget text, so it always reads as a change. Any exception yields false, which
     * lets confirmClose finish without asking.
     */
    public boolean hasUnsavedChanges() {
        try {

            if (!typeValues[typeSpinner.getSelectedItemPosition()].equals(notificationSettings.general_type)) return true;
            if (!ruleValues[ruleSpinner.getSelectedItemPosition()].equals(notificationSettings.general_rule)) return true;

            if (!emailToField.getText().toString().trim().equals(notificationSettings.general_email_to)) return true;
            if (!emailSubjectField.getText().toString().trim().equals(notificationSettings.general_email_subject)) return true;
            if (!emailBodyField.getText().toString().trim().equals(notificationSettings.general_email_body)) return true;

            if (!notifLine1Field.getText().toString().trim().equals(notificationSettings.general_notif_line1)) return true;
            if (!notifLine2Field.getText().toString().trim().equals(notificationSettings.general_notif_line2)) return true;

            if (!toastTextField.getText().toString().trim().equals(notificationSettings.general_toast_text)) return true;

            if (!soundPathField.getText().toString().trim().equals(notificationSettings.general_path)) return true;

            // The choice spinners compare by value, so a stored "" matches row 0 ("-"), and a
            // stored "yes" matches only row 1.
            if (!choiceValues[errorSpinner.getSelectedItemPosition()].equals(notificationSettings.general_syncprofile_did_error)) return true;
            if (!choiceValues[cancelledSpinner.getSelectedItemPosition()].equals(notificationSettings.general_syncprofile_did_cancelled)) return true;
            if (!choiceValues[didSomethingSpinner.getSelectedItemPosition()].equals(notificationSettings.general_syncprofile_did_something)) return true;
            if (!choiceValues[allowedToRunSpinner.getSelectedItemPosition()].equals(notificationSettings.general_syncprofile_did_allowedtorun)) return true;

        } catch (Exception e) {
            //nothing
        }

        return false;
    }
    
    /**
     * Copies every widget into notificationSettings, including hidden sections, so text typed
     * under another rule is kept as well.
     */
    public void saveAndFinish() {
    	try {

            //set all the values from the objects
            notificationSettings.general_type = typeValues[typeSpinner.getSelectedItemPosition()];
            notificationSettings.general_rule = ruleValues[ruleSpinner.getSelectedItemPosition()];

            notificationSettings.general_email_to = emailToField.getText().toString().trim();
            notificationSettings.general_email_subject = emailSubjectField.getText().toString().trim();
            notificationSettings.general_email_body = emailBodyField.getText().toString().trim();

            notificationSettings.general_notif_line1 = notifLine1Field.getText().toString().trim();
            notificationSettings.general_notif_line2 = notifLine2Field.getText().toString().trim();

            notificationSettings.general_toast_text = toastTextField.getText().toString().trim();

            notificationSettings.general_path = soundPathField.getText().toString().trim();

            notificationSettings.general_syncprofile_did_error = choiceValues[errorSpinner.getSelectedItemPosition()];
            notificationSettings.general_syncprofile_did_cancelled = choiceValues[cancelledSpinner.getSelectedItemPosition()];
            notificationSettings.general_syncprofile_did_something = choiceValues[didSomethingSpinner.getSelectedItemPosition()];
            notificationSettings.general_syncprofile_did_allowedtorun = choiceValues[allowedToRunSpinner.getSelectedItemPosition()];
    		
    		//return the items to the previous listview
    		Intent i = new Intent();
    		i.putExtra("_DataSyncprofilesNotification", notificationSettings);
    		// Returns the edited object under the same key onCreate reads, with RESULT_OK, then
    		// closes. If any step above throws, the alert is shown and the activity stays open,
    		// while fields assigned before the failure keep their new values in
    		// notificationSettings.
    		setResult(RESULT_OK, i);
    		this.finish();
    		
    	} catch(Exception e) {
    		AppUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
    	}
    }

    //list of the variables that can be used in the texts
    public String getHelpText() {
        // Fixed text shown by the Help buttons of the email, notification and toast sections. It
        // only lists the %name% placeholders and performs no substitution itself.
        return "You can use the following variables:\n%year%\n%month%\n%day%\n%hour%\n%minute%\n%second%\n%dayofyear%\n%millisecond%\n%weekofyear%\n%syncprofile_name%\n%syncprofile_uniqueid%\n%syncprofile_startedtimes%\n%syncprofile_created%\n%syncprofile_edited%\n%syncprofile_runningtimetotal%\n%sync_started_time%\n%sync_stopped_time%\n%sync_running_time%\n%sync_total%\n%sync_total_error%\n%sync_total_copied%\n%sync_total_deleted%\n%sync_total_skipped%\n%sync_files_error%\n%sync_files_copied%\n%sync_files_deleted%\n%sync_files_skipped%\n%sync_folders_error%\n%sync_folders_copied%\n%sync_folders_deleted%\n%sync_folders_skipped%\n%sync_total_size%\n%sync_total_error_size%\n%sync_total_copied_size%\n%sync_total_deleted_size%\n%sync_total_skipped_size%\n%sync_uploaded_size%\n%sync_uploaded_speed%\n%sync_downloaded_size%\n%sync_downloaded_speed%\n%sync_text_error%\n%sync_text_copied_lr%\n%sync_text_copied_rl%\n%sync_text_deleted_l%\n%sync_text_deleted_r%\n%sync_text_skipped%\n%android_id%\n%unique_id_user_generated%";
    }

    /**
     * With no unsaved changes it closes at once with RESULT_CANCELED. Otherwise a cancelable
     * dialog offers to save or discard, and dismissing the dialog keeps the activity open.
     */
    public void confirmClose() {
        if(hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Uses the same validate-then-save path as the menu item. If
                            // validation fails, its alert shows and the activity stays open.
                            if (!validateInput()) saveAndFinish();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Discarding returns RESULT_CANCELED with no intent, so the caller
                            // receives no data.
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through confirmClose instead of the default finish, so unsaved edits get
        // the dialog.
        confirmClose();
    }

    /**
     * Follows the same pattern as buildTypeSection, with a spacer before the title. Picking a rule
     * calls showRuleSection with ruleValues[position].
     */
    public void buildRuleSection() {
        //Add padding (empty row)
        mainContainer.addView(layoutFactory.createSpacer(this));

        //Add the row
        mainContainer.addView(layoutFactory.createTitle(this, "Rule"));

        //Rule section
        ruleSpinner = new Spinner(this);
        //Fill the spinner
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, ruleLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ruleSpinner.setAdapter(adapter);
        //Add the spinner to the main container
        mainContainer.addView(ruleSpinner);

        //Add listener to spinner
        ruleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (ruleInitialized == 0) {
                    ruleInitialized++;
                    return;
                }

                //show the matching section
                showRuleSection(ruleValues[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //nothing
            }
        });

        //check for the right option to select
        for(int i=0; i<ruleValues.length; i++) {
            // If the stored rule matches no entry, no selection is made and the spinner keeps its
            // first row, "Email", which is what saveAndFinish then stores.
            if(ruleValues[i].equals(notificationSettings.general_rule)) {
                ruleSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Builds To, Subject and Body fields prefilled from the stored values, plus a Help button. The
     * section starts GONE and only showRuleSection makes it visible.
     */
    public void buildEmailSection() {
        //Padding
        emailSection.addView(layoutFactory.createSpacer(this));

        //To (label + text field)
        emailSection.addView(layoutFactory.createLabel(this, "To"));
        emailToField = layoutFactory.createEditText(this, notificationSettings.general_email_to);
        emailSection.addView(emailToField);

        //Padding
        emailSection.addView(layoutFactory.createSpacer(this));

        //Subject (label + text field)
        emailSection.addView(layoutFactory.createLabel(this, "Subject"));
        emailSubjectField = layoutFactory.createEditText(this, notificationSettings.general_email_subject);
        emailSection.addView(emailSubjectField);

        //Padding
        emailSection.addView(layoutFactory.createSpacer(this));

        //Body (label + text field)
        emailSection.addView(layoutFactory.createLabel(this, "Body"));
        emailBodyField = layoutFactory.createEditText(this, notificationSettings.general_email_body);
        emailSection.addView(emailBodyField);

        //Padding
        emailSection.addView(layoutFactory.createSpacer(this));

        //Help button
        Button button_help = layoutFactory.createButton(this);
        button_help.setText("Help");
        button_help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The outer activity is named explicitly because inside onClick, this refers to
                // the anonymous listener.
                AppUtils.showAlert(viewSyncProfileTabNotificationPopUp.this, "Information", getHelpText());
            }
        });
        emailSection.addView(button_help);

        //make sure to hide
        emailSection.setVisibility(View.GONE);

        //Add the table rows to the main container
        mainContainer.addView(emailSection);
    }

    /**
     * Two line fields, both required by validateInput while this section is shown, plus the same
     * Help button. The section starts hidden.
     */
    public void buildNotificationSection() {
        //Padding
        notificationSection.addView(layoutFactory.createSpacer(this));

        //Line 1 (label + text field)
        notificationSection.addView(layoutFactory.createLabel(this, "Line 1"));
        notifLine1Field = layoutFactory.createEditText(this, notificationSettings.general_notif_line1);
        notificationSection.addView(notifLine1Field);

        //Padding
        notificationSection.addView(layoutFactory.createSpacer(this));

        //Line 2 (label + text field)
        notificationSection.addView(layoutFactory.createLabel(this, "Line 2"));
        notifLine2Field = layoutFactory.createEditText(this, notificationSettings.general_notif_line2);
        notificationSection.addView(notifLine2Field);

        //Padding
        notificationSection.addView(layoutFactory.createSpacer(this));

        //Help button
        Button button_help = layoutFactory.createButton(this);
        button_help.setText("Help");
        button_help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.showAlert(viewSyncProfileTabNotificationPopUp.this, "Information", getHelpText());
            }
        });
        notificationSection.addView(button_help);

        //make sure to hide
        notificationSection.setVisibility(View.GONE);

        //Add the table rows to the main container
        mainContainer.addView(notificationSection);
    }

    /**
     * Uses the inflated part_edittextbutton1 layout for a path field with a Browse button beside
     * it. That layout must contain views with the ids EditText01 and Button01.
     */
    public void buildSoundSection() {
        //Padding
        soundSection.addView(layoutFactory.createSpacer(this));

        //Path (label + text field)
        soundSection.addView(layoutFactory.createLabel(this, "Path"));
        // Inflated with no parent and without attaching, then added to soundSection by hand
        // further down.
        View ll = LayoutInflater.from(this).inflate(R.layout.part_edittextbutton1, null, false);

        //the textfield
        soundPathField = (EditText) ll.findViewById(R.id.EditText01);
        // This is the field onActivityResult writes the picked path into, and the one
        // validateInput, hasUnsavedChanges and saveAndFinish read.
        soundPathField.setText(notificationSettings.general_path);

        //the button for the sound picker
        ((Button) ll.findViewById(R.id.Button01)).setText("Browse");
        ((Button) ll.findViewById(R.id.Button01)).setOnClickListener(new SoundPickClickListener());
        soundSection.addView(ll);

        //make sure to hide
        soundSection.setVisibility(View.GONE);

        //Add the table rows to the main container
        mainContainer.addView(soundSection);
    }
	
	/**
	 * Builds four spinners offering "-", "Yes" and "No", each with its own adapter over
	 * choiceLabels and each preselected from its stored value. statusRows then goes into
	 * statusSection, which starts GONE.
	 */
	public void buildStatusSection() {
        //Padding
        statusRows.addView(layoutFactory.createSpacer(this));

        //1
        statusRows.addView(layoutFactory.createLabel(this, "Gave an error"));
        errorSpinner = new Spinner(this);
        //Fill the spinner
        ArrayAdapter<CharSequence> adapter1 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, choiceLabels);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        errorSpinner.setAdapter(adapter1);
        //Add the spinner to the rows
        statusRows.addView(errorSpinner);

        //check for the right option
        for(int i=0; i<choiceValues.length; i++) {
            // Example: a stored "no" matches index 2 and selects "No". A null value matches
            // nothing, so row 0 ("-") stays selected and is later saved as "".
            if(choiceValues[i].equals(notificationSettings.general_syncprofile_did_error)) {
                errorSpinner.setSelection(i);
                break;
            }
        }

        //Padding
        statusRows.addView(layoutFactory.createSpacer(this));

        //2
        statusRows.addView(layoutFactory.createLabel(this, "Was cancelled"));
        cancelledSpinner = new Spinner(this);
        //Fill the spinner
        ArrayAdapter<CharSequence> adapter2 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, choiceLabels);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cancelledSpinner.setAdapter(adapter2);
        //Add the spinner to the rows
        statusRows.addView(cancelledSpinner);

        //check for the right option
        for(int i=0; i<choiceValues.length; i++) {
            if(choiceValues[i].equals(notificationSettings.general_syncprofile_did_cancelled)) {
                cancelledSpinner.setSelection(i);
                break;
            }
        }

        //Padding
        statusRows.addView(layoutFactory.createSpacer(this));

        //3
        statusRows.addView(layoutFactory.createLabel(this, "Did something"));
        didSomethingSpinner = new Spinner(this);
        //Fill the spinner
        ArrayAdapter<CharSequence> adapter3 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, choiceLabels);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        didSomethingSpinner.setAdapter(adapter3);
        //Add the spinner to the rows
        statusRows.addView(didSomethingSpinner);

        //check for the right option
        for(int i=0; i<choiceValues.length; i++) {
            if(choiceValues[i].equals(notificationSettings.general_syncprofile_did_something)) {
                didSomethingSpinner.setSelection(i);
                break;
            }
        }

        //Padding
        statusRows.addView(layoutFactory.createSpacer(this));

        //4
        statusRows.addView(layoutFactory.createLabel(this, "Was allowed to run"));
        allowedToRunSpinner = new Spinner(this);
        //Fill the spinner
        ArrayAdapter<CharSequence> adapter4 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, choiceLabels);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        allowedToRunSpinner.setAdapter(adapter4);
        //Add the spinner to the rows
        statusRows.addView(allowedToRunSpinner);

        //check for the right option
        for(int i=0; i<choiceValues.length; i++) {
            if(choiceValues[i].equals(notificationSettings.general_syncprofile_did_allowedtorun)) {
                allowedToRunSpinner.setSelection(i);
                break;
            }
        }

        //add the rows to the content
        statusSection.addView(statusRows);

        //hide the status values
        statusSection.setVisibility(View.GONE);

        //Add the table rows to the main container
        mainContainer.addView(statusSection);
    }

    /**
     * One text field plus the Help button. The section starts hidden and is added to mainContainer
     * after the notification section and before the sound section.
     */
    public void buildToastSection() {
        //Padding
        toastSection.addView(layoutFactory.createSpacer(this));

        //Text (label + text field)
        toastSection.addView(layoutFactory.createLabel(this, "Text"));
        toastTextField = layoutFactory.createEditText(this, notificationSettings.general_toast_text);
        toastSection.addView(toastTextField);

        //Padding
        toastSection.addView(layoutFactory.createSpacer(this));

        //Help button
        Button button_help = layoutFactory.createButton(this);
        button_help.setText("Help");
        button_help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.showAlert(viewSyncProfileTabNotificationPopUp.this, "Information", getHelpText());
            }
        });
        toastSection.addView(button_help);

        //make sure to hide
        toastSection.setVisibility(View.GONE);

        //Add the table rows to the main container
        mainContainer.addView(toastSection);
    }
}
