/*
 * Edits one include/exclude rule of a sync profile in a scrolling form and hands the edited rule
 * back to the activity that started it. onCreate reads the profile, settings and rule from the
 * intent extras, or creates defaults, then builds the sections in a fixed order: Type, Rule, six
 * hidden value sections, and Condition. updateVisibleFields shows only the value section that fits
 * the chosen rule key, and validateInput checks only the sections that are on screen. The rule
 * object is the shared baseline: the widgets start from its fields, hasChanges compares against
 * them, and saveRule writes every widget back into it. Every way out, whether Save, Up or Back,
 * goes through either validateInput then saveRule, or confirmClose.
 */
package com.seldetra.synchronizeultimate.views.syncprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.util.ActivityHelper;
import com.seldetra.synchronizeultimate.util.DialogHelper;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesInclexcl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Result contract: on save the activity finishes with RESULT_OK and an intent holding the edited
 * rule under "_DataSyncprofilesInclexcl", the same key onCreate reads. On discard it finishes with
 * RESULT_CANCELED and no intent.
 */
public class viewSyncProfileTabInclexclPopUp extends AppCompatActivity {

	ViewFactory layoutBuilder = new ViewFactory();
	/**
	 * This one PickerDialogs instance builds the three date-time dialogs and the WIFI list dialog.
	 * After createWifiDialog has run, its listView, ssidList, bssidList and wifiScanReceiver
	 * fields are read directly.
	 */
	PickerDialogs wifiPicker = new PickerDialogs();
	DataSyncprofiles profile = null;
	DataSaveSettings settings = null;
	/**
	 * The rule being edited, and the baseline for hasChanges. saveRule overwrites its fields in
	 * place and then returns this same object.
	 */
	DataSyncprofilesInclexcl rule = null;

	LinearLayout contentLayout;
	Spinner typeSpinner;
	String[] typeLabels;
	String[] typeValues;
	/**
	 * While this is zero, the next onItemSelected call that reads it only increments it and
	 * returns. Both the type and the rule spinner listeners read and bump this same counter.
	 */
	int typeSkipCount = 0;

	Spinner ruleSpinner;
	LinearLayout textLayout;
	TextView textLabel;
	EditText textInput;
	CheckBox textCaseCheck;
	LinearLayout rangeTextLayout;
	TextView rangeFirstLabel;
	TextView rangeSecondLabel;
	EditText rangeFirstInput;
	EditText rangeSecondInput;
	CheckBox rangeCaseCheck;
	LinearLayout sizeLayout;
	TextView sizeLabel;
	EditText sizeInput;
	LinearLayout sizeRangeLayout;
	TextView sizeFirstLabel;
	TextView sizeSecondLabel;
	EditText sizeFirstInput;
	EditText sizeSecondInput;
	LinearLayout dateLayout;
	TextView dateLabel;
	EditText dateInput;
	/**
	 * The chosen single date in milliseconds. dateInput is disabled and only displays it, so this
	 * long is the value that gets compared and saved.
	 */
	long dateValue;
	LinearLayout dateRangeLayout;
	TextView dateFirstLabel;
	TextView dateSecondLabel;
	EditText dateFirstInput;
	EditText dateSecondInput;
	/**
	 * Start and end of the date range, in milliseconds. Each is set only by its own picker, and
	 * validateInput rejects a start later than the end.
	 */
	long dateFirstValue;
	long dateSecondValue;

	Spinner conditionSpinner;
	String[] conditionLabels;
	String[] conditionValues;
	/**
	 * Makes the condition spinner's listener drop its first callback. buildConditionSection sets
	 * the initial WIFI visibility directly to make up for that skipped call.
	 */
	int conditionSkipCount = 0;
	LinearLayout wifiLayout;
	EditText wifiInput;
	/**
	 * Item labels for the "SSID or BSSID" choice dialog. They are reset and then rewritten with
	 * the tapped network's values on every list tap.
	 */
	String[] wifiLabels = { "SSID", "BSSID" };
	/**
	 * Position of the tapped network. It indexes both ssidList and bssidList, so those two lists
	 * must stay aligned.
	 */
	int selectedWifiIndex = 0;

	/**
	 * The most recently shown picker dialog, shared by the three date pickers and the network
	 * list. Button handlers dismiss and read through this field, so each show() must assign it.
	 */
	AlertDialog pickerDialog;

	/**
	 * Loads the input objects, fills in defaults for any that are missing, builds the whole view
	 * tree, and reveals the value section for the stored rule key.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and before any view is built, so every view
		// created below uses it.
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		new ActivityHelper(this);

		// Extras are read inside a catch-all. A failed cast stops the reads at that point, but any
		// field already assigned keeps its value, and the null checks below replace whatever is
		// still null.
		try {
			if (getIntent().getExtras() != null) {
				profile = (DataSyncprofiles) getIntent().getExtras().getSerializable("_DataSyncprofiles");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
				rule = (DataSyncprofilesInclexcl) getIntent().getExtras().getSerializable("_DataSyncprofilesInclexcl");
			}
		} catch (Exception e) {
		}

		if (profile == null)
			profile = new DataSyncprofiles();

		if (settings == null)
			settings = new DataSaveSettings();

		// A new rule takes the profile's sync type, and all three date fields start at the current
		// time, so the pickers open on "now". The date fields later copy these same values, so an
		// untouched new rule does not count as changed.
		if (rule == null) {
			rule = new DataSyncprofilesInclexcl();
			rule.general_synctype = profile.general_synctype;
			rule.general_date_1_1 = new Date().getTime();
			rule.general_date_2_1 = new Date().getTime();
			rule.general_date_2_2 = new Date().getTime();
		}

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		// The title is "Add Rule" whether the rule came from the extras or was just created,
		// prefixed by ThemeHelper's subtitle padding.
		getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + "Add Rule");

		// View tree: linMain holds a ScrollView, which holds contentLayout. Every section is
		// appended to contentLayout, which gets 10 dp of padding on the left and right.
		LinearLayout linMain = layoutBuilder.createVerticalLayout(this);
		ScrollView ScrollView01 = layoutBuilder.createScrollView(this);
		contentLayout = layoutBuilder.createVerticalLayout(this);
		ScrollView01.addView(contentLayout);
		linMain.addView(ScrollView01);
		contentLayout.setPadding(DialogHelper.dpToPx(this, 10), 0, DialogHelper.dpToPx(this, 10), 0);

		// The section containers must exist before the build methods run, because each build
		// method fills its own container and updateVisibleFields later toggles them all.
		textLayout = layoutBuilder.createVerticalLayout(this);
		rangeTextLayout = layoutBuilder.createVerticalLayout(this);
		sizeLayout = layoutBuilder.createVerticalLayout(this);
		sizeRangeLayout = layoutBuilder.createVerticalLayout(this);
		dateLayout = layoutBuilder.createVerticalLayout(this);
		dateRangeLayout = layoutBuilder.createVerticalLayout(this);
		wifiLayout = layoutBuilder.createVerticalLayout(this);

		// Call order fixes the on-screen order. updateVisibleFields must run after these calls,
		// because it touches every value layout and label they create.
		buildTypeSection();
		buildRuleSection();
		buildTextSection();
		buildRangeTextSection();
		buildSizeSection();
		buildSizeRangeSection();
		buildDateSection();
		buildDateRangeSection();
		buildConditionSection();

		// Picks the visible section from the stored key. The preselection made in buildRuleSection
		// points at the same key, so the spinner and the visible section agree when the form
		// opens.
		updateVisibleFields(rule.general_rule);

		// The content view is set only after the whole tree is built and the visibility has been
		// fixed.
		setContentView(linMain);
	}

	/**
	 * Builds two parallel lists: display labels and stored rule keys, where index i of one matches
	 * index i of the other. There are 63 pairs: 33 for files, 24 for folders and 6 for paths.
	 * Spinner positions index both arrays, so any entry must be added to both lists at the same
	 * spot. New arrays are built on every call, and the method is static, so it needs no instance.
	 */
	public static Object[] getRuleOptions() {
		ArrayList<String> rvl = new ArrayList<String>();
		ArrayList<String> rvv = new ArrayList<String>();

		rvl.add("File extension contains");
		rvv.add("file_extension_contains");

		rvl.add("File extension equals");
		rvv.add("file_extension_equals");

		rvl.add("File extension starts with");
		rvv.add("file_extension_starts_with");

		rvl.add("File extension ends with");
		rvv.add("file_extension_ends_with");

		rvl.add("File extension starts and ends with");
		rvv.add("file_extension_starts_ends_with");

		rvl.add("File extension regex");
		rvv.add("file_extension_regex");

		rvl.add("File name contains");
		rvv.add("file_name_contains");

		rvl.add("File name equals");
		rvv.add("file_name_equals");

		rvl.add("File name starts with");
		rvv.add("file_name_starts_with");

		rvl.add("File name ends with");
		rvv.add("file_name_ends_with");

		rvl.add("File name starts and ends with");
		rvv.add("file_name_starts_ends_with");

		rvl.add("File name regex");
		rvv.add("file_name_regex");

		rvl.add("File size larger than");
		rvv.add("file_size_larger_than");

		rvl.add("File size smaller than");
		rvv.add("file_size_smaller_than");

		rvl.add("File size between");
		rvv.add("file_size_between");

		rvl.add("File created before");
		rvv.add("file_created_before");

		rvl.add("File created after");
		rvv.add("file_created_after");

		rvl.add("File created between");
		rvv.add("file_created_between");

		rvl.add("File edited before");
		rvv.add("file_edited_before");

		rvl.add("File edited after");
		rvv.add("file_edited_after");

		rvl.add("File edited between");
		rvv.add("file_edited_between");

		rvl.add("File created age older than");
		rvv.add("file_created_age_older_than");

		rvl.add("File created age newer than");
		rvv.add("file_created_age_newer_than");

		rvl.add("File created age between");
		rvv.add("file_created_age_between");

		rvl.add("File edited age older than");
		rvv.add("file_edited_age_older_than");

		rvl.add("File edited age newer than");
		rvv.add("file_edited_age_newer_than");

		rvl.add("File edited age between");
		rvv.add("file_edited_age_between");

		rvl.add("File hidden");
		rvv.add("file_hidden");

		rvl.add("File not hidden");
		rvv.add("file_not_hidden");

		rvl.add("File writable");
		rvv.add("file_writable");

		rvl.add("File not writable");
		rvv.add("file_not_writable");

		rvl.add("File readable");
		rvv.add("file_readable");

		rvl.add("File not readable");
		rvv.add("file_not_readable");

		rvl.add("Folder name contains");
		rvv.add("folder_name_contains");

		rvl.add("Folder name equals");
		rvv.add("folder_name_equals");

		rvl.add("Folder name starts with");
		rvv.add("folder_name_starts_with");

		rvl.add("Folder name ends with");
		rvv.add("folder_name_ends_with");

		rvl.add("Folder name starts and ends with");
		rvv.add("folder_name_starts_ends_with");

		rvl.add("Folder name regex");
		rvv.add("folder_name_regex");

		rvl.add("Folder created before");
		rvv.add("folder_created_before");

		rvl.add("Folder created after");
		rvv.add("folder_created_after");

		rvl.add("Folder created between");
		rvv.add("folder_created_between");

		rvl.add("Folder edited before");
		rvv.add("folder_edited_before");

		rvl.add("Folder edited after");
		rvv.add("folder_edited_after");

		rvl.add("Folder edited between");
		rvv.add("folder_edited_between");

		rvl.add("Folder created age older than");
		rvv.add("folder_created_age_older_than");

		rvl.add("Folder created age newer than");
		rvv.add("folder_created_age_newer_than");

		rvl.add("Folder created age between");
		rvv.add("folder_created_age_between");

		rvl.add("Folder edited age older than");
		rvv.add("folder_edited_age_older_than");

		rvl.add("Folder edited age newer than");
		rvv.add("folder_edited_age_newer_than");

		rvl.add("Folder edited age between");
		rvv.add("folder_edited_age_between");

		rvl.add("Folder hidden");
		rvv.add("folder_hidden");

		rvl.add("Folder not hidden");
		rvv.add("folder_not_hidden");

		rvl.add("Folder writable");
		rvv.add("folder_writable");

		rvl.add("Folder not writable");
		rvv.add("folder_not_writable");

		rvl.add("Folder readable");
		rvv.add("folder_readable");

		rvl.add("Folder not readable");
		rvv.add("folder_not_readable");

		rvl.add("Path contains");
		rvv.add("path_contains");

		rvl.add("Path equals");
		rvv.add("path_equals");

		rvl.add("Path starts with");
		rvv.add("path_starts_with");

		rvl.add("Path ends with");
		rvv.add("path_ends_with");

		rvl.add("Path starts and ends with");
		rvv.add("path_starts_ends_with");

		rvl.add("Path regex");
		rvv.add("path_regex");

		// Slot 0 holds the labels and slot 1 holds the keys, both as String[]. Callers cast the
		// slot they need.
		Object[] rvo = new Object[2];
		rvo[0] = rvl.toArray(new String[0]);
		rvo[1] = rvv.toArray(new String[0]);

		return rvo;
	}

	/**
	 * Adds a single Save action with item id 1. onOptionsItemSelected matches on that id, so the
	 * two must stay in sync.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mm0 = menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark);
		MenuItemCompat.setShowAsAction(mm0, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId_ = item.getItemId();
		if (itemId_ == 1) {
			// validateInput returns true after it has shown an error dialog, so saving happens
			// only when it returns false.
			if (!validateInput())
				saveRule();
		} else if (itemId_ == android.R.id.home) {
			// The Up arrow takes the same confirm-or-close path as the Back key, so unsaved edits
			// are never dropped silently by either.
			confirmClose();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Back does not finish the activity directly. confirmClose decides whether to ask first, save,
	 * or cancel.
	 */
	@Override
	public void onBackPressed() {
		confirmClose();
	}

	public void buildTypeSection() {
		// Parallel arrays. The value at the selected position is what gets stored in
		// general_inclexcl.
		typeLabels = new String[] { "Exclude", "Include" };
		typeValues = new String[] { "exclude", "include" };

		contentLayout.addView(layoutBuilder.createSectionHeader(this, "Type"));

		typeSpinner = new Spinner(this);
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeLabels);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(aa);
		contentLayout.addView(typeSpinner);

		typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The first call that finds the shared counter at zero is swallowed. Later calls
				// fall through to the Include warning.
				if (typeSkipCount == 0) {
					typeSkipCount++;
					return;
				}

				// The warning is only informational and shows again on each later pick of Include.
				// The selection itself is read later by hasChanges and saveRule.
				if (typeValues[pos].equals("include"))
					DialogHelper.showDialog(viewSyncProfileTabInclexclPopUp.this, "Warning",
							"Setting the type to \"Include\" means that all files that don't match this set rule will be automatically excluded.");
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// nothing
			}
		});

		// Preselects the stored value. If nothing matches, for example on a fresh rule with no
		// stored type, the spinner stays at position 0, Exclude.
		for (int tn = 0; tn < typeValues.length; tn++) {
			if (typeValues[tn].equals(rule.general_inclexcl)) {
				typeSpinner.setSelection(tn);
				break;
			}
		}
	}

	public void buildRuleSection() {
		contentLayout.addView(layoutBuilder.createSpacer(this));
		contentLayout.addView(layoutBuilder.createSectionHeader(this, "Rule"));

		ruleSpinner = new Spinner(this);
		// The spinner shows the labels from slot 0. Its positions map one-to-one onto the keys in
		// slot 1.
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				(String[]) getRuleOptions()[0]);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ruleSpinner.setAdapter(aa);
		contentLayout.addView(ruleSpinner);

		ruleSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (typeSkipCount == 0) {
					typeSkipCount++;
					return;
				}

				// Converts the position to its key through the parallel key array and re-lays out
				// the value sections. For example, position 14 is "file_size_between", which shows
				// the size range section.
				updateVisibleFields(((String[]) getRuleOptions()[1])[pos]);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// nothing
			}
		});

		// Preselects the stored key. If it is unknown or absent, the spinner stays on the first
		// entry, "file_extension_contains".
		for (int tn = 0; tn < ((String[]) getRuleOptions()[1]).length; tn++) {
			if (((String[]) getRuleOptions()[1])[tn].equals(rule.general_rule)) {
				ruleSpinner.setSelection(tn);
				break;
			}
		}
	}

	/**
	 * Single text value plus a case-insensitivity flag. It is used by the contains, equals, starts
	 * with, ends with and regex rules for extensions, names and paths. The section starts hidden.
	 */
	public void buildTextSection() {
		textLayout.addView(layoutBuilder.createSpacer(this));
		// "Loading..." is a placeholder. updateVisibleFields replaces it with the label for the
		// current rule before the section becomes visible.
		textLabel = layoutBuilder.createTextView(this, "Loading...");
		textLayout.addView(textLabel);
		textInput = layoutBuilder.createEditText(this, rule.general_text_1_1);
		textLayout.addView(textInput);
		textLayout.addView(layoutBuilder.createSpacer(this));
		textCaseCheck = layoutBuilder.createCheckBox(this, "Disregard uppercase",
				rule.general_text_1_disregarduppercase);
		textLayout.addView(textCaseCheck);
		textLayout.setVisibility(View.GONE);
		contentLayout.addView(textLayout);
	}

	/**
	 * Two text values plus their own case flag, used only by the "starts and ends with" rules.
	 * These fields are separate from the single text section, and both sets are saved.
	 */
	public void buildRangeTextSection() {
		rangeTextLayout.addView(layoutBuilder.createSpacer(this));
		rangeFirstLabel = layoutBuilder.createTextView(this, "Loading...");
		rangeTextLayout.addView(rangeFirstLabel);
		rangeFirstInput = layoutBuilder.createEditText(this, rule.general_text_2_1);
		rangeTextLayout.addView(rangeFirstInput);
		rangeTextLayout.addView(layoutBuilder.createSpacer(this));
		rangeSecondLabel = layoutBuilder.createTextView(this, "Loading...");
		rangeTextLayout.addView(rangeSecondLabel);
		rangeSecondInput = layoutBuilder.createEditText(this, rule.general_text_2_2);
		rangeTextLayout.addView(rangeSecondInput);
		rangeTextLayout.addView(layoutBuilder.createSpacer(this));
		rangeCaseCheck = layoutBuilder.createCheckBox(this, "Disregard uppercase",
				rule.general_text_2_disregarduppercase);
		rangeTextLayout.addView(rangeCaseCheck);
		rangeTextLayout.setVisibility(View.GONE);
		contentLayout.addView(rangeTextLayout);
	}

	/**
	 * Single number field. It holds bytes for the size rules and hours for the age rules; only the
	 * label set in updateVisibleFields tells which. It is created with the stored number and the
	 * bounds 0 and 999999999.
	 */
	public void buildSizeSection() {
		sizeLayout.addView(layoutBuilder.createSpacer(this));
		sizeLabel = layoutBuilder.createTextView(this, "Loading...");
		sizeLayout.addView(sizeLabel);
		sizeInput = layoutBuilder.createLongEditText(this, rule.general_numb_1_1, 0L, 999999999L);
		sizeLayout.addView(sizeInput);
		sizeLayout.setVisibility(View.GONE);
		contentLayout.addView(sizeLayout);
	}

	/**
	 * Number pair used by size-between and age-between. validateInput requires the first value to
	 * be at most the second.
	 */
	public void buildSizeRangeSection() {
		sizeRangeLayout.addView(layoutBuilder.createSpacer(this));
		sizeFirstLabel = layoutBuilder.createTextView(this, "Loading...");
		sizeRangeLayout.addView(sizeFirstLabel);
		sizeFirstInput = layoutBuilder.createLongEditText(this, rule.general_numb_2_1, 0L, 999999999L);
		sizeRangeLayout.addView(sizeFirstInput);
		sizeRangeLayout.addView(layoutBuilder.createSpacer(this));
		sizeSecondLabel = layoutBuilder.createTextView(this, "Loading...");
		sizeRangeLayout.addView(sizeSecondLabel);
		sizeSecondInput = layoutBuilder.createLongEditText(this, rule.general_numb_2_2, 0L, 999999999L);
		sizeRangeLayout.addView(sizeSecondInput);
		sizeRangeLayout.setVisibility(View.GONE);
		contentLayout.addView(sizeRangeLayout);
	}

	/**
	 * The date text box is disabled, so the only way to change the date is the button's picker.
	 * Its text is always formatted from dateValue.
	 */
	public void buildDateSection() {
		dateLayout.addView(layoutBuilder.createSpacer(this));
		dateLabel = layoutBuilder.createTextView(this, "Loading...");
		dateLayout.addView(dateLabel);
		dateValue = rule.general_date_1_1;
		dateInput = layoutBuilder.createEditText(this, DialogHelper.formatDate(dateValue));
		dateLayout.addView(dateInput);
		dateInput.setEnabled(false);
		Button mb1 = layoutBuilder.inflateButton(this);
		mb1.setText("Pick date");
		mb1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker opens seeded with the current dateValue, so a second visit starts
				// from the last pick rather than from the saved rule.
				AlertDialog.Builder builder = wifiPicker.createDateTimeDialog(viewSyncProfileTabInclexclPopUp.this,
						dateValue);
				builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (pickerDialog != null)
							pickerDialog.dismiss();
						// The date and time widgets are read back through pickerDialog, which
						// holds this dialog once builder.show() has returned.
						TimePicker timePicker1 = (TimePicker) pickerDialog.findViewById(R.id.timePicker1);
						DatePicker datePicker1 = (DatePicker) pickerDialog.findViewById(R.id.datePicker1);
						// The calendar starts at the current moment and then has every field
						// overwritten down to the minute, with seconds and milliseconds set to
						// zero. A pick of 14:30 therefore stores exactly 14:30:00.000 in the
						// device time zone.
						final Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, datePicker1.getYear());
						calendar.set(Calendar.MONTH, datePicker1.getMonth());
						calendar.set(Calendar.DAY_OF_MONTH, datePicker1.getDayOfMonth());
						calendar.set(Calendar.HOUR_OF_DAY, timePicker1.getCurrentHour());
						calendar.set(Calendar.MINUTE, timePicker1.getCurrentMinute());
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						// Only the field and its display change here. The rule itself is updated
						// only by saveRule.
						dateValue = calendar.getTime().getTime();
						dateInput.setText(DialogHelper.formatDate(dateValue));
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (pickerDialog != null)
							pickerDialog.dismiss();
					}
				});
				// The dialog must be stored here, because both button handlers dismiss it and Save
				// reads its pickers through this field.
				pickerDialog = builder.show();
			}
		});
		dateLayout.addView(mb1);
		dateLayout.setVisibility(View.GONE);
		contentLayout.addView(dateLayout);
	}

	/**
	 * Two independent date pickers, one for the range start and one for the range end. Each
	 * follows the same seed, read and minute-rounding steps as the single date picker, but writes
	 * only its own value.
	 */
	public void buildDateRangeSection() {
		dateRangeLayout.addView(layoutBuilder.createSpacer(this));
		dateFirstLabel = layoutBuilder.createTextView(this, "Loading...");
		dateRangeLayout.addView(dateFirstLabel);
		dateFirstValue = rule.general_date_2_1;
		dateFirstInput = layoutBuilder.createEditText(this, DialogHelper.formatDate(dateFirstValue));
		dateRangeLayout.addView(dateFirstInput);
		dateFirstInput.setEnabled(false);
		Button mb1 = layoutBuilder.inflateButton(this);
		mb1.setText("Pick date");
		mb1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Seeded with the range start, so the picker reopens on the last chosen start.
				AlertDialog.Builder builder = wifiPicker.createDateTimeDialog(viewSyncProfileTabInclexclPopUp.this,
						dateFirstValue);
				builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (pickerDialog != null)
							pickerDialog.dismiss();
						TimePicker timePicker1 = (TimePicker) pickerDialog.findViewById(R.id.timePicker1);
						DatePicker datePicker1 = (DatePicker) pickerDialog.findViewById(R.id.datePicker1);
						final Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, datePicker1.getYear());
						calendar.set(Calendar.MONTH, datePicker1.getMonth());
						calendar.set(Calendar.DAY_OF_MONTH, datePicker1.getDayOfMonth());
						calendar.set(Calendar.HOUR_OF_DAY, timePicker1.getCurrentHour());
						calendar.set(Calendar.MINUTE, timePicker1.getCurrentMinute());
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						// Updates only the start of the range. The end is left alone, even if the
						// new start is now later than it; validateInput catches that on save.
						dateFirstValue = calendar.getTime().getTime();
						dateFirstInput.setText(DialogHelper.formatDate(dateFirstValue));
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (pickerDialog != null)
							pickerDialog.dismiss();
					}
				});
				pickerDialog = builder.show();
			}
		});
		dateRangeLayout.addView(mb1);
		dateRangeLayout.addView(layoutBuilder.createSpacer(this));
		dateSecondLabel = layoutBuilder.createTextView(this, "Loading...");
		dateRangeLayout.addView(dateSecondLabel);
		dateSecondValue = rule.general_date_2_2;
		dateSecondInput = layoutBuilder.createEditText(this, DialogHelper.formatDate(dateSecondValue));
		dateRangeLayout.addView(dateSecondInput);
		dateSecondInput.setEnabled(false);
		Button mb12 = layoutBuilder.inflateButton(this);
		mb12.setText("Pick date");
		mb12.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Seeded with the range end.
				AlertDialog.Builder builder = wifiPicker.createDateTimeDialog(viewSyncProfileTabInclexclPopUp.this,
						dateSecondValue);
				builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (pickerDialog != null)
							pickerDialog.dismiss();
						TimePicker timePicker1 = (TimePicker) pickerDialog.findViewById(R.id.timePicker1);
						DatePicker datePicker1 = (DatePicker) pickerDialog.findViewById(R.id.datePicker1);
						final Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, datePicker1.getYear());
						calendar.set(Calendar.MONTH, datePicker1.getMonth());
						calendar.set(Calendar.DAY_OF_MONTH, datePicker1.getDayOfMonth());
						calendar.set(Calendar.HOUR_OF_DAY, timePicker1.getCurrentHour());
						calendar.set(Calendar.MINUTE, timePicker1.getCurrentMinute());
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						// Updates only the end of the range. A start that is now later than this
						// end is rejected by validateInput.
						dateSecondValue = calendar.getTime().getTime();
						dateSecondInput.setText(DialogHelper.formatDate(dateSecondValue));
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (pickerDialog != null)
							pickerDialog.dismiss();
					}
				});
				pickerDialog = builder.show();
			}
		});
		dateRangeLayout.addView(mb12);
		dateRangeLayout.setVisibility(View.GONE);
		contentLayout.addView(dateRangeLayout);
	}

	public void buildConditionSection() {
		// 17 parallel label and value pairs. The value at the selected position is stored in
		// general_condition.
		conditionLabels = new String[] { "Always", "WIFI connected", "WIFI disconnected", "WIFI network connected",
				"WIFI network disconnected", "2G/3G connected", "2G/3G disconnected", "4G connected", "4G disconnected",
				"Ethernet connected", "Ethernet disconnected", "Roaming", "No roaming", "Charging", "Not charging",
				"Dock connected", "Dock disconnected" };
		conditionValues = new String[] { "always", "wifi_connected", "wifi_disconnected", "wifi_network_connected",
				"wifi_network_disconnected", "2g3g_connected", "2g3g_disconnected", "4g_connected", "4g_disconnected",
				"ethernet_connected", "ethernet_disconnected", "roaming", "no_roaming", "charging", "not_charging",
				"dock_connected", "dock_disconnected" };

		contentLayout.addView(layoutBuilder.createSpacer(this));
		contentLayout.addView(layoutBuilder.createSectionHeader(this, "Condition"));
		contentLayout.addView(
				layoutBuilder.createTextView(this, "Select on what conditions the rule should be applied."));

		conditionSpinner = new Spinner(this);
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, conditionLabels);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		conditionSpinner.setAdapter(aa);
		conditionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The first callback is dropped. The visibility check at the end of this method
				// covers the initial state instead.
				if (conditionSkipCount == 0) {
					conditionSkipCount++;
					return;
				}

				// Only the two "WIFI network" conditions need a network name, so only they reveal
				// the WIFI input. All other conditions hide it.
				if (conditionValues[pos].equals("wifi_network_connected")
						|| conditionValues[pos].equals("wifi_network_disconnected")) {
					wifiLayout.setVisibility(View.VISIBLE);
				} else {
					wifiLayout.setVisibility(View.GONE);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// nothing
			}
		});

		contentLayout.addView(conditionSpinner);
		// Preselects the stored condition. If nothing matches, the spinner stays on "Always".
		for (int tn = 0; tn < conditionValues.length; tn++) {
			if (conditionValues[tn].equals(rule.general_condition)) {
				conditionSpinner.setSelection(tn);
				break;
			}
		}

		wifiLayout.addView(layoutBuilder.createSpacer(this));
		wifiLayout.addView(layoutBuilder.createTextView(this, "Fill in the WIFI BSSID or SSID."));
		// The layout is inflated with wifiLayout supplying layout params but not attached (false),
		// then added explicitly on the next lines.
		View predefdatesview = LayoutInflater.from(this).inflate(R.layout.part_edittextbutton1,
				wifiLayout, false);
		wifiInput = (EditText) predefdatesview.findViewById(R.id.EditText01);
		// Prefills the stored SSID or BSSID. hasChanges compares a trimmed copy of this text
		// against the stored value.
		wifiInput.setText(rule.general_condition_text_1);
		((Button) predefdatesview.findViewById(R.id.Button01)).setText("Select network");
		((Button) predefdatesview.findViewById(R.id.Button01)).setOnClickListener(new SelectNetworkClickListener());
		wifiLayout.addView(predefdatesview);

		// Sets the initial visibility here, because the listener's first callback is skipped and
		// so never applies it.
		if (conditionValues[conditionSpinner.getSelectedItemPosition()].equals("wifi_network_connected")
				|| conditionValues[conditionSpinner.getSelectedItemPosition()].equals("wifi_network_disconnected")) {
			wifiLayout.setVisibility(View.VISIBLE);
		} else {
			wifiLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * First hides all six value sections, then shows at most one and sets its labels for the given
	 * key. For example, "file_created_age_between" shows the size range pair labelled "Newer than
	 * (hours)" and "Older than (hours)". The hidden, writable and readable keys have empty
	 * branches, and unknown keys match nothing, so in those cases every section stays hidden and
	 * validateInput checks no value. The parameter shadows the rule field.
	 */
	public void updateVisibleFields(String rule) {
		textLayout.setVisibility(View.GONE);
		rangeTextLayout.setVisibility(View.GONE);
		sizeLayout.setVisibility(View.GONE);
		sizeRangeLayout.setVisibility(View.GONE);
		dateLayout.setVisibility(View.GONE);
		dateRangeLayout.setVisibility(View.GONE);

		if (rule.equals("file_extension_contains")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Contains");
		} else if (rule.equals("file_extension_equals")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Equals");
		} else if (rule.equals("file_extension_starts_with")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Starts with");
		} else if (rule.equals("file_extension_ends_with")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Ends with");
		} else if (rule.equals("file_extension_starts_ends_with")) {
			rangeTextLayout.setVisibility(View.VISIBLE);
			rangeFirstLabel.setText("Starts with");
			rangeSecondLabel.setText("Ends with");
		} else if (rule.equals("file_extension_regex")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Regex");
		} else if (rule.equals("file_name_contains")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Contains");
		} else if (rule.equals("file_name_equals")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Equals");
		} else if (rule.equals("file_name_starts_with")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Starts with");
		} else if (rule.equals("file_name_ends_with")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Ends with");
		} else if (rule.equals("file_name_starts_ends_with")) {
			rangeTextLayout.setVisibility(View.VISIBLE);
			rangeFirstLabel.setText("Starts with");
			rangeSecondLabel.setText("Ends with");
		} else if (rule.equals("file_name_regex")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Regex");
		} else if (rule.equals("file_size_larger_than")) {
			sizeLayout.setVisibility(View.VISIBLE);
			sizeLabel.setText("Larger than (bytes)");
		} else if (rule.equals("file_size_smaller_than")) {
			sizeLayout.setVisibility(View.VISIBLE);
			sizeLabel.setText("Smaller than (bytes)");
		} else if (rule.equals("file_size_between")) {
			sizeRangeLayout.setVisibility(View.VISIBLE);
			sizeFirstLabel.setText("Minimum size (bytes)");
			sizeSecondLabel.setText("Maximum size (bytes)");
		} else if (rule.equals("file_created_before")) {
			dateLayout.setVisibility(View.VISIBLE);
			dateLabel.setText("Created before");
		} else if (rule.equals("file_created_after")) {
			dateLayout.setVisibility(View.VISIBLE);
			dateLabel.setText("Created after");
		} else if (rule.equals("file_created_between")) {
			dateRangeLayout.setVisibility(View.VISIBLE);
			dateFirstLabel.setText("Created after");
			dateSecondLabel.setText("Created before");
		} else if (rule.equals("file_edited_before")) {
			dateLayout.setVisibility(View.VISIBLE);
			dateLabel.setText("Edited before");
		} else if (rule.equals("file_edited_after")) {
			dateLayout.setVisibility(View.VISIBLE);
			dateLabel.setText("Edited after");
		} else if (rule.equals("file_edited_between")) {
			dateRangeLayout.setVisibility(View.VISIBLE);
			dateFirstLabel.setText("Edited after");
			dateSecondLabel.setText("Edited before");
		} else if (rule.equals("file_created_age_older_than")) {
			sizeLayout.setVisibility(View.VISIBLE);
			sizeLabel.setText("Older than (hours)");
		} else if (rule.equals("file_created_age_newer_than")) {
			sizeLayout.setVisibility(View.VISIBLE);
			sizeLabel.setText("Newer than (hours)");
		} else if (rule.equals("file_created_age_between")) {
			sizeRangeLayout.setVisibility(View.VISIBLE);
			sizeFirstLabel.setText("Newer than (hours)");
			sizeSecondLabel.setText("Older than (hours)");
		} else if (rule.equals("file_edited_age_older_than")) {
			sizeLayout.setVisibility(View.VISIBLE);
			sizeLabel.setText("Older than (hours)");
		} else if (rule.equals("file_edited_age_newer_than")) {
			sizeLayout.setVisibility(View.VISIBLE);
			sizeLabel.setText("Newer than (hours)");
		} else if (rule.equals("file_edited_age_between")) {
			sizeRangeLayout.setVisibility(View.VISIBLE);
			sizeFirstLabel.setText("Newer than (hours)");
			sizeSecondLabel.setText("Older than (hours)");
		} else if (rule.equals("file_hidden")) {
		} else if (rule.equals("file_not_hidden")) {
		} else if (rule.equals("file_writable")) {
		} else if (rule.equals("file_not_writable")) {
		} else if (rule.equals("file_readable")) {
		} else if (rule.equals("file_not_readable")) {
		} else if (rule.equals("folder_name_contains")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Contains");
		} else if (rule.equals("folder_name_equals")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Equals");
		} else if (rule.equals("folder_name_starts_with")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Starts with");
		} else if (rule.equals("folder_name_ends_with")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Ends with");
		} else if (rule.equals("folder_name_starts_ends_with")) {
			rangeTextLayout.setVisibility(View.VISIBLE);
			rangeFirstLabel.setText("Starts with");
			rangeSecondLabel.setText("Ends with");
		} else if (rule.equals("folder_name_regex")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Regex");
		} else if (rule.equals("folder_created_before")) {
			dateLayout.setVisibility(View.VISIBLE);
			dateLabel.setText("Created before");
		} else if (rule.equals("folder_created_after")) {
			dateLayout.setVisibility(View.VISIBLE);
			dateLabel.setText("Created after");
		} else if (rule.equals("folder_created_between")) {
			dateRangeLayout.setVisibility(View.VISIBLE);
			dateFirstLabel.setText("Created after");
			dateSecondLabel.setText("Created before");
		} else if (rule.equals("folder_edited_before")) {
			dateLayout.setVisibility(View.VISIBLE);
			dateLabel.setText("Edited before");
		} else if (rule.equals("folder_edited_after")) {
			dateLayout.setVisibility(View.VISIBLE);
			dateLabel.setText("Edited after");
		} else if (rule.equals("folder_edited_between")) {
			dateRangeLayout.setVisibility(View.VISIBLE);
			dateFirstLabel.setText("Edited after");
			dateSecondLabel.setText("Edited before");
		} else if (rule.equals("folder_created_age_older_than")) {
			sizeLayout.setVisibility(View.VISIBLE);
			sizeLabel.setText("Older than (hours)");
		} else if (rule.equals("folder_created_age_newer_than")) {
			sizeLayout.setVisibility(View.VISIBLE);
			sizeLabel.setText("Newer than (hours)");
		} else if (rule.equals("folder_created_age_between")) {
			sizeRangeLayout.setVisibility(View.VISIBLE);
			sizeFirstLabel.setText("Newer than (hours)");
			sizeSecondLabel.setText("Older than (hours)");
		} else if (rule.equals("folder_edited_age_older_than")) {
			sizeLayout.setVisibility(View.VISIBLE);
			sizeLabel.setText("Older than (hours)");
		} else if (rule.equals("folder_edited_age_newer_than")) {
			sizeLayout.setVisibility(View.VISIBLE);
			sizeLabel.setText("Newer than (hours)");
		} else if (rule.equals("folder_edited_age_between")) {
			sizeRangeLayout.setVisibility(View.VISIBLE);
			sizeFirstLabel.setText("Newer than (hours)");
			sizeSecondLabel.setText("Older than (hours)");
		} else if (rule.equals("folder_hidden")) {
		} else if (rule.equals("folder_not_hidden")) {
		} else if (rule.equals("folder_writable")) {
		} else if (rule.equals("folder_not_writable")) {
		} else if (rule.equals("folder_readable")) {
		} else if (rule.equals("folder_not_readable")) {
		} else if (rule.equals("path_contains")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Contains");
		} else if (rule.equals("path_equals")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Equals");
		} else if (rule.equals("path_starts_with")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Starts with");
		} else if (rule.equals("path_ends_with")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Ends with");
		} else if (rule.equals("path_starts_ends_with")) {
			rangeTextLayout.setVisibility(View.VISIBLE);
			rangeFirstLabel.setText("Starts with");
			rangeSecondLabel.setText("Ends with");
		} else if (rule.equals("path_regex")) {
			textLayout.setVisibility(View.VISIBLE);
			textLabel.setText("Regex");
		}
	}

	/**
	 * Inner class, so it can call the activity's own permission method when the "Select network"
	 * button is tapped.
	 */
	final class SelectNetworkClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			requestWifiPermission();
		}
	}

	/**
	 * On API 23 and up, without coarse location permission, this asks for it with request code 19
	 * and returns. The scan then starts from onRequestPermissionsResult. Below API 23, or once the
	 * permission is granted, it scans right away.
	 */
	public void requestWifiPermission() {
		if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// we don't have permission
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION },
					19);
		} else {
			// we have permission
			scanWifiNetworks();
		}
	}

	/**
	 * Opens the network list built by wifiPicker. Tapping a network opens a second dialog that
	 * asks whether to copy its SSID or its BSSID into wifiInput. If WIFI is switched off, it only
	 * shows a message and returns.
	 */
	public void scanWifiNetworks() {
		WifiManager wifii = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!wifii.isWifiEnabled()) {
			DialogHelper.showDialog(this, "Information",
					"It looks like your WIFI is disabled. Please enable it and try again.");
			return;
		}

		AlertDialog.Builder alert = wifiPicker.createWifiDialog(this, null,
				"Select a WIFI network");
		// The listener is attached only after createWifiDialog, because that call is what sets up
		// wifiPicker.listView.
		wifiPicker.listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, View itemView, final int position, final long id) {
				// Stored in a field so the nested choice dialog's handler can read which network
				// was tapped.
				selectedWifiIndex = position;

				// The labels are reset first, so if either list lookup throws, the choice dialog
				// still offers plain "SSID" and "BSSID".
				wifiLabels[0] = "SSID";
				wifiLabels[1] = "BSSID";
				try {
					wifiLabels[0] = "SSID (" + wifiPicker.ssidList.get(selectedWifiIndex) + ")";
					wifiLabels[1] = "BSSID (" + wifiPicker.bssidList.get(selectedWifiIndex) + ")";
				} catch (Exception e) {
				}

				AlertDialog.Builder b = new AlertDialog.Builder(viewSyncProfileTabInclexclPopUp.this);
				b.setItems(wifiLabels, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Item 0 copies the SSID and item 1 copies the BSSID. A failed lookup
							// leaves wifiInput unchanged.
							if (which == 0)
								wifiInput.setText(wifiPicker.ssidList.get(selectedWifiIndex));
							else if (which == 1)
								wifiInput.setText(wifiPicker.bssidList.get(selectedWifiIndex));
						} catch (Exception e1) {
						}
						try {
							// The scan receiver is unregistered inside a try, because
							// unregisterReceiver throws on a receiver that is not registered. The
							// choice, Close and cancel paths each attempt it.
							unregisterReceiver(wifiPicker.wifiScanReceiver);
						} catch (Exception e) {
						}
						// Closes the network list after a choice is made. The small choice dialog
						// closes by itself once an item is picked.
						if (pickerDialog != null)
							pickerDialog.dismiss();
					}
				});
				final AlertDialog alert = b.create();
				alert.show();
			}
		});

		// Refresh dismisses the list and runs the permission check again, which leads back here
		// and builds a fresh list dialog.
		alert.setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (pickerDialog != null)
					pickerDialog.dismiss();
				requestWifiPermission();
			}
		});

		alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					unregisterReceiver(wifiPicker.wifiScanReceiver);
				} catch (Exception e) {

				}
				if (pickerDialog != null)
					pickerDialog.dismiss();
				return;
			}
		});

		// Cancelling with Back or a tap outside also unregisters the receiver, matching what the
		// Close button does.
		alert.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				try {
					unregisterReceiver(wifiPicker.wifiScanReceiver);
				} catch (Exception e) {
				}
			}
		});

		// pickerDialog now refers to the network list, which is what the choice, Refresh and Close
		// handlers dismiss.
		pickerDialog = alert.show();
	}

	/**
	 * Handles only request code 19, the code used by requestWifiPermission. The scan starts only
	 * if the first result is granted; a denial does nothing.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 19: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				scanWifiNetworks();
			}
		}
		}
	}

	/**
	 * Returns true after showing an error dialog, and false when the input is acceptable. Only
	 * sections for which isShown() is true are checked, and the first failure wins. Text must not
	 * be exactly empty, so whitespace passes, while the WIFI text is trimmed first. Any exception
	 * during validation is reported in a dialog and counts as a failure.
	 */
	public boolean validateInput() {
		try {
			if (textLayout.isShown() && textInput.getText().toString().equals("")) {
				DialogHelper.showDialog(this, "Error", "You need to fill in a value.");
				return true;
			} else if (rangeTextLayout.isShown()
					&& (rangeFirstInput.getText().toString().equals("") || rangeSecondInput.getText().toString().equals(""))) {
				DialogHelper.showDialog(this, "Error", "You need to fill in a value.");
				return true;
			} else if (sizeLayout.isShown() && sizeInput.getText().toString().equals("")) {
				DialogHelper.showDialog(this, "Error", "You need to fill in a value.");
				return true;
			} else if (sizeRangeLayout.isShown()
					&& (sizeFirstInput.getText().toString().equals("") || sizeSecondInput.getText().toString().equals(""))) {
				DialogHelper.showDialog(this, "Error", "You need to fill in a value.");
				return true;
			}
			if (sizeRangeLayout.isShown()) {
				// An unparsable number falls back to the stored value. With a first value of 500
				// and a second of 100 the check fails; equal values such as 100 and 100 pass.
				long rz1 = rule.general_numb_2_1;
				try {
					rz1 = Long.parseLong(sizeFirstInput.getText().toString());
				} catch (Exception e) {
				}
				long rz2 = rule.general_numb_2_2;
				try {
					rz2 = Long.parseLong(sizeSecondInput.getText().toString());
				} catch (Exception e) {
				}
				if (rz1 > rz2) {
					DialogHelper.showDialog(this, "Error", "The second number needs to be larger than the first one.");
					return true;
				}
			}
			// The date range may have equal ends, and only a start later than the end is rejected.
			// The WIFI name is required only when one of the two network conditions is selected.
			if (dateRangeLayout.isShown() && dateFirstValue > dateSecondValue) {
				DialogHelper.showDialog(this, "Error", "The second date needs to be later than the first one.");
				return true;
			} else if ((conditionValues[conditionSpinner.getSelectedItemPosition()].equals("wifi_network_connected")
					|| conditionValues[conditionSpinner.getSelectedItemPosition()]
							.equals("wifi_network_disconnected"))
					&& wifiInput.getText().toString().trim().equals("")) {
				DialogHelper.showDialog(this, "Error", "Please enter a WIFI SSID or BSSID.");
				return true;
			}
		} catch (Exception e) {
			DialogHelper.showDialog(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}

		return false;
	}

	/**
	 * Reports whether any widget differs from the stored rule, including widgets in hidden
	 * sections. Numbers that fail to parse, such as an emptied field, fall back to the stored
	 * value and so do not count as changes. If anything throws, the method returns false, and
	 * confirmClose then closes without asking.
	 */
	public boolean hasChanges() {
		try {

			long rz1 = rule.general_numb_1_1;
			try {
				rz1 = Long.parseLong(sizeInput.getText().toString());
			} catch (Exception e) {
			}
			long rz2 = rule.general_numb_2_1;
			try {
				rz2 = Long.parseLong(sizeFirstInput.getText().toString());
			} catch (Exception e) {
			}
			long rz3 = rule.general_numb_2_2;
			try {
				rz3 = Long.parseLong(sizeSecondInput.getText().toString());
			} catch (Exception e) {
			}

			// Spinner positions are turned back into stored values through the same parallel
			// arrays used for display. The WIFI text is trimmed here and in saveRule, so
			// surrounding spaces alone never count as a change.
			if (!typeValues[typeSpinner.getSelectedItemPosition()].equals(rule.general_inclexcl)
					|| !((String[]) getRuleOptions()[1])[ruleSpinner.getSelectedItemPosition()]
							.equals(rule.general_rule)
					|| !textInput.getText().toString().equals(rule.general_text_1_1)
					|| !rangeFirstInput.getText().toString().equals(rule.general_text_2_1)
					|| !rangeSecondInput.getText().toString().equals(rule.general_text_2_2)
					|| textCaseCheck.isChecked() != rule.general_text_1_disregarduppercase
					|| rangeCaseCheck.isChecked() != rule.general_text_2_disregarduppercase
					|| rz1 != rule.general_numb_1_1 || rz2 != rule.general_numb_2_1
					|| rz3 != rule.general_numb_2_2 || dateValue != rule.general_date_1_1
					|| dateFirstValue != rule.general_date_2_1 || dateSecondValue != rule.general_date_2_2
					|| !conditionValues[conditionSpinner.getSelectedItemPosition()].equals(rule.general_condition)
					|| !wifiInput.getText().toString().trim().equals(rule.general_condition_text_1)) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Writes every widget into the rule, including hidden sections, so values typed for another
	 * rule type are kept too. It then returns the rule with RESULT_OK and finishes. Unparsable
	 * numbers keep their stored values, as in hasChanges. On an exception, an error dialog is
	 * shown and the activity stays open.
	 */
	public void saveRule() {
		try {
			long rz1 = rule.general_numb_1_1;
			try {
				rz1 = Long.parseLong(sizeInput.getText().toString());
			} catch (Exception e) {
			}
			long rz2 = rule.general_numb_2_1;
			try {
				rz2 = Long.parseLong(sizeFirstInput.getText().toString());
			} catch (Exception e) {
			}
			long rz3 = rule.general_numb_2_2;
			try {
				rz3 = Long.parseLong(sizeSecondInput.getText().toString());
			} catch (Exception e) {
			}

			// Each spinner position is mapped to its stored key or value through the matching
			// parallel array.
			rule.general_inclexcl = typeValues[typeSpinner.getSelectedItemPosition()];
			rule.general_rule = ((String[]) getRuleOptions()[1])[ruleSpinner.getSelectedItemPosition()];
			rule.general_text_1_1 = textInput.getText().toString();
			rule.general_text_1_disregarduppercase = textCaseCheck.isChecked();
			rule.general_text_2_1 = rangeFirstInput.getText().toString();
			rule.general_text_2_2 = rangeSecondInput.getText().toString();
			rule.general_text_2_disregarduppercase = rangeCaseCheck.isChecked();
			rule.general_numb_1_1 = rz1;
			rule.general_numb_2_1 = rz2;
			rule.general_numb_2_2 = rz3;
			// The dates come from the long fields set by the pickers, not from the disabled text
			// boxes.
			rule.general_date_1_1 = dateValue;
			rule.general_date_2_1 = dateFirstValue;
			rule.general_date_2_2 = dateSecondValue;
			rule.general_condition = conditionValues[conditionSpinner.getSelectedItemPosition()];
			rule.general_condition_text_1 = wifiInput.getText().toString().trim();

			// The same key onCreate reads, so the caller gets back the same kind of extra it
			// passed in.
			Intent intent = new Intent();
			intent.putExtra("_DataSyncprofilesInclexcl", rule);
			setResult(Activity.RESULT_OK, intent);
			finish();

		} catch (Exception e) {
			DialogHelper.showDialog(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}

	/**
	 * With changes, this asks whether to save or discard. With no changes, it finishes as
	 * cancelled right away.
	 */
	public void confirmClose() {
		if (hasChanges()) {
			new AlertDialog.Builder(this).setTitle("Save")
					.setMessage("Do you want to save or disregard all the made changes and close?")
					.setPositiveButton("Save", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Save follows the same validate-then-save path as the menu action. If
							// validation fails, the error dialog shows and the activity stays
							// open.
							if (!validateInput())
								saveRule();
						}
					}).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Discarding returns RESULT_CANCELED with no intent, and the rule
							// object is left as it was.
							setResult(Activity.RESULT_CANCELED, null);
							finish();
						}
					}).setCancelable(true).create().show();
		} else {
			// Nothing differs from the stored rule, so the activity closes at once without asking.
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}
}
