/*
 * Builds the contents of the app's option dialogs in code and keeps the widgets it creates in
 * fields, so the caller can read the user's choices once the dialog closes. Each builder method
 * stacks rows into a vertical layout, wraps it in a scroll view, sets that as the view of a new
 * AlertDialog.Builder and returns it with no buttons, leaving buttons and showing to the caller.
 * Every call reassigns the fields it uses, so values read afterwards come from the latest call of
 * that method. Setting lists map readable labels to stored strings through pairs of arrays that
 * share indexes, and applyFilemanagerSettings reads the settings form back into its settings
 * object, so it must follow filemanagerSettingsDialog on the same instance. The permissions dialog
 * keeps twelve check boxes, a numeric code and a symbolic string in step through one shared
 * listener.
 */
package com.seldetra.synchronizeultimate.classes.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.views.general.FileManagerSettingsFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * One instance holds a single Context and ViewFactory for every dialog it builds. The widget
 * fields are shared state: a dialog method fills only the fields it needs, and a second call of
 * the same method replaces them, so the widgets of an earlier dialog are no longer reachable
 * through this object.
 */
public class DialogBuilder {
    /**
     * Set by touchDialog together with modificationTimeCheck and createdTimeCheck; all three start
     * checked.
     */
    public CheckBox accessTimeCheck;
    /**
     * Readable labels for newFileDialog's type spinner, at the same indexes as fileTypeNames, so
     * one selected position names both the label and the template name.
     */
    public String[] fileTypeLabels;
    /**
     * Stored strings for the list data type setting; each entry belongs to the label at the same
     * index in listDataTypeLabels.
     */
    String[] listDataTypeValues;
    /**
     * Supplies the layouts, text views, edit fields, check boxes and buttons that every builder
     * method assembles.
     */
    ViewFactory helper;
    String[] multiselectValues;
    String[] itemLongClickValues;
    String[] sortValues;
    String[] pathLongClickLabels;
    String[] sortLabels;
    CheckBox ownerReadCheck;
    /**
     * Filled by historyTextDialog with the preset text; picking a history entry overwrites it.
     */
    public EditText historyTextEdit = null;
    public View ownerOnlyIfRow;
    /**
     * Created by splitDialog below the split type spinner and read by the caller afterwards.
     */
    public EditText splitSizeEdit = null;
    Spinner hiddenFilesSpinner;
    String[] tabLongClickLabels;
    EditText listDataLine1RightEdit;
    public CheckBox wipeRecursiveCheck;
    String[] selectedTabClickValues;
    EditText listDataLine2LeftEdit;
    EditText listDataLine3RightEdit;
    Spinner itemLongClickSpinner;
    public Spinner fileTypeSpinner;
    public CheckBox forwardLockCheck;
    Spinner listGridSpinner;
    CheckBox setgidCheck;
    CheckBox stickyBitCheck;
    String[] listDataTypeLabels;
    EditText permissionCodeEdit;
    public CheckBox recursivePermissionsCheck;
    TextView permissionReadableText;
    public Spinner groupSpinner;
    Spinner listDataTypeSpinner;
    CheckBox groupExecCheck;
    String[] itemClickValues;
    CheckBox groupReadCheck;
    CheckBox groupWriteCheck;
    /**
     * Ids behind the owner and group spinners. ownershipDialog replaces this list with one that
     * has an empty id at index 0, so spinner position i maps to element i here, the dash entry
     * included.
     */
    public ArrayList<String> userIds = new ArrayList<String>();
    public EditText groupEdit;
    /**
     * Used for every view, string lookup and dialog builder; set once by the constructor.
     */
    Context context = null;
    public EditText sessionNameEdit = null;
    EditText listDataLine4LeftEdit;
    public CheckBox reinstallKeepDataCheck;
    public CheckBox touchRecursiveCheck;
    public EditText touchTimeEdit = null;
    EditText listDataLine3LeftEdit;
    /**
     * Stored install location strings at the same indexes as locationLabels, so locationSpinner's
     * position picks the value.
     */
    public String[] locationValues;
    Spinner sortFoldersSpinner;
    /**
     * Formats the current time for the touch dialog's prefilled field as year-month-day
     * hour:minute:second, zero-padded, with a 24-hour clock.
     */
    public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String[] multiselectLabels;
    String[] listGridLabels;
    public CheckBox wipeQuickCheck;
    EditText listDataLine1LeftEdit;
    public Spinner locationSpinner;
    public EditText newFileNameEdit = null;
    String[] locationLabels;
    public CheckBox keepDataCheck;
    public EditText fileNameEdit = null;
    EditText listDataLine4RightEdit;
    EditText listDataLine2RightEdit;
    public View groupOnlyIfRow;
    Spinner sortSpinner;
    LinearLayout listDataContainer;
    public CheckBox installerPackageCheck;
    CheckBox setuidCheck;
    String[] itemClickLabels;
    public CheckBox applyOnlyIfEqualsCheck;
    public EditText installerPackageEdit;
    public CheckBox allowDowngradeCheck;
    CheckBox othersReadCheck;
    /**
     * Template names matched against newFileDialog's default type; each sits at the same index as
     * its label in fileTypeLabels.
     */
    public String[] fileTypeNames;
    Spinner pathLongClickSpinner;
    public Spinner ownerOnlyIfSpinner;
    CheckBox othersExecuteCheck;
    public CheckBox applyRecursivelyOwnerCheck;
    CheckBox ownerExecCheck;
    String[] tabLongClickValues;
    public EditText ownerEdit;
    public Spinner ownerSpinner;
    public Spinner groupOnlyIfSpinner;
    String[] hiddenFilesLabels;
    String[] hiddenFilesValues;
    CheckBox ownerWriteCheck;
    public CheckBox modificationTimeCheck;
    CheckBox othersWriteCheck;
    public Spinner splitTypeSpinner;
    String[] sortFoldersLabels;
    String[] sortFoldersValues;
    String[] listGridValues;
    public CheckBox allowTestApksCheck;
    public CheckBox createdTimeCheck;
    Spinner tabLongClickSpinner;
    Spinner multiselectSpinner;
    Spinner selectedTabClickSpinner;
    String[] selectedTabClickLabels;
    String[] pathLongClickValues;
    Spinner itemClickSpinner;
    String[] itemLongClickLabels;

    /**
     * Only stores the context and a new ViewFactory; no views exist until one of the builder
     * methods runs.
     */
    public DialogBuilder(Context context) {
        this.helper = new ViewFactory();
        this.context = context;
    }

    /**
     * Builds the file manager settings form from ds, one spinner per setting plus the optional
     * list data line editors. Each spinner is preselected by searching its value array for the
     * stored string and stopping at the first match; a value that matches nothing, null included,
     * leaves the spinner at position 0, which is auto in every list here. The spinners, edit
     * fields and value arrays created here are exactly what applyFilemanagerSettings reads, so
     * this must run first.
     */
    public AlertDialog.Builder filemanagerSettingsDialog(DataFilemanagerSettings ds) {
        // Each labels array and its values array are kept index for index; adding an option means
        // inserting into both at the same position, or every later position will save the wrong
        // stored value.
        multiselectLabels = new String[]{context.getString(R.string.auto), context.getString(R.string.multiple), context.getString(R.string.single)};
        multiselectValues = new String[]{"auto", "multiple", "single"};

        hiddenFilesLabels = new String[]{context.getString(R.string.auto), context.getString(R.string.show), context.getString(R.string.hide)};
        hiddenFilesValues = new String[]{"auto", "show", "hide"};

        listGridLabels = new String[]{context.getString(R.string.auto), context.getString(R.string.list), context.getString(R.string.grid)};
        listGridValues = new String[]{"auto", "list", "grid"};

        // Each sort label puts a field name into the ascending or descending template by replacing
        // %item%. The seven labels pair with the seven values below; for example index 3 shows the
        // ascending template with the edited word and stores editedasc.
        sortLabels = new String[]{context.getString(R.string.auto),
                context.getString(R.string.asc_x).replace("%item%", context.getString(R.string.name)),
                context.getString(R.string.desc_x).replace("%item%", context.getString(R.string.name)),
                context.getString(R.string.asc_x).replace("%item%", context.getString(R.string.edited)),
                context.getString(R.string.desc_x).replace("%item%", context.getString(R.string.edited)),
                context.getString(R.string.asc_x).replace("%item%", context.getString(R.string.size)),
                context.getString(R.string.desc_x).replace("%item%", context.getString(R.string.size)),};
        sortValues = new String[]{"auto", "nameasc", "namedesc", "editedasc", "editeddesc", "sizeasc", "sizedesc"};

        sortFoldersLabels = new String[]{context.getString(R.string.auto), context.getString(R.string.nothing), context.getString(R.string.first), context.getString(R.string.last)};
        sortFoldersValues = new String[]{"auto", "nothing", "first", "last"};


        itemClickLabels = new String[]{context.getString(R.string.auto), context.getString(R.string.nothing), context.getString(R.string.open), context.getString(R.string.open_as), context.getString(R.string.edit), context.getString(R.string.edit_as), context.getString(R.string.show_information), context.getString(R.string.show_options_list), context.getString(R.string.remove)};
        itemClickValues = new String[]{"auto", "nothing", "open", "openas", "edit", "editas", "showinformation", "optionslist", "remove"};
        // Long click offers every item click option plus drag, so it has ten entries against item
        // click's nine, with drag last at index 9.
        itemLongClickLabels = new String[]{context.getString(R.string.auto), context.getString(R.string.nothing), context.getString(R.string.open), context.getString(R.string.open_as), context.getString(R.string.edit), context.getString(R.string.edit_as), context.getString(R.string.show_information), context.getString(R.string.show_options_list), context.getString(R.string.remove), context.getString(R.string.drag)};
        itemLongClickValues = new String[]{"auto", "nothing", "open", "openas", "edit", "editas", "showinformation", "optionslist", "remove", "drag"};
        // Selected tab click, tab long click and path long click use the same thirteen options in
        // the same order, each with its own pair of arrays.
        selectedTabClickLabels = new String[]{context.getString(R.string.auto), context.getString(R.string.nothing), context.getString(R.string.folder_up_), context.getString(R.string.show_options), context.getString(R.string.toggle_hidden_files), context.getString(R.string.toggle_grid_list), context.getString(R.string.toggle_select_multiple), context.getString(R.string.manual_change_path), context.getString(R.string.sort), context.getString(R.string.server_status), context.getString(R.string.show_information), context.getString(R.string.refresh), context.getString(R.string.delete_tab)};
        selectedTabClickValues = new String[]{"auto", "nothing", "folderup", "optionslist", "togglehiddenfiles", "togglegridlist", "toggleselectmultiple", "manualchangepath", "sort", "serverstatus", "showinformation", "refresh", "deletetab"};
        tabLongClickLabels = new String[]{context.getString(R.string.auto), context.getString(R.string.nothing), context.getString(R.string.folder_up_), context.getString(R.string.show_options), context.getString(R.string.toggle_hidden_files), context.getString(R.string.toggle_grid_list), context.getString(R.string.toggle_select_multiple), context.getString(R.string.manual_change_path), context.getString(R.string.sort), context.getString(R.string.server_status), context.getString(R.string.show_information), context.getString(R.string.refresh), context.getString(R.string.delete_tab)};
        tabLongClickValues = new String[]{"auto", "nothing", "folderup", "optionslist", "togglehiddenfiles", "togglegridlist", "toggleselectmultiple", "manualchangepath", "sort", "serverstatus", "showinformation", "refresh", "deletetab"};
        pathLongClickLabels = new String[]{context.getString(R.string.auto), context.getString(R.string.nothing), context.getString(R.string.folder_up_), context.getString(R.string.show_options), context.getString(R.string.toggle_hidden_files), context.getString(R.string.toggle_grid_list), context.getString(R.string.toggle_select_multiple), context.getString(R.string.manual_change_path), context.getString(R.string.sort), context.getString(R.string.server_status), context.getString(R.string.show_information), context.getString(R.string.refresh), context.getString(R.string.delete_tab)};
        pathLongClickValues = new String[]{"auto", "nothing", "folderup", "optionslist", "togglehiddenfiles", "togglegridlist", "toggleselectmultiple", "manualchangepath", "sort", "serverstatus", "showinformation", "refresh", "deletetab"};

        // Of these four choices only custom reveals the per-line editors built further down.
        listDataTypeLabels = new String[]{context.getString(R.string.auto), context.getString(R.string.simple), context.getString(R.string.advanced), context.getString(R.string.custom)};
        listDataTypeValues = new String[]{"auto", "simple", "advanced", "custom"};


        // The form lives in layoutMain, which scrolls inside layoutMainSub; layoutMainSub is the
        // view handed to the dialog.
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        LinearLayout layoutMain = helper.createVerticalLayout(context);
        LinearLayout layoutMainSub = helper.createVerticalLayout(context);
        ScrollView scroll = helper.createScrollView(context);
        scroll.addView(layoutMain);
        layoutMainSub.addView(scroll);

        LinearLayout layout;

        layout = layoutMain;
        // Each setting gets a separator title, then its spinner, then a spacer before the next
        // title.
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.select_multiple)));
        multiselectSpinner = new Spinner(context);
        ArrayAdapter<String> adapter10 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, multiselectLabels);
        adapter10.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        multiselectSpinner.setAdapter(adapter10);
        layout.addView(multiselectSpinner);
        // Finds the stored value's index, with break keeping the first match. For a stored value
        // of single the loop stops at i = 2 and the spinner shows the single label; for an unknown
        // value the loop ends without a match and position 0 stays.
        for (int i = 0; i < multiselectValues.length; i++) {
            if (multiselectValues[i].equals(ds.settings_filemanager_multiselect)) {
                multiselectSpinner.setSelection(i);
                break;
            }
        }

        layout.addView(helper.createSpacerTextView(context));

        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.hidden_files)));
        hiddenFilesSpinner = new Spinner(context);
        ArrayAdapter<String> adapter12 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, hiddenFilesLabels);
        adapter12.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hiddenFilesSpinner.setAdapter(adapter12);
        layout.addView(hiddenFilesSpinner);
        // Same lookup for the hidden files setting: show selects position 1, hide position 2.
        for (int i = 0; i < hiddenFilesValues.length; i++) {
            if (hiddenFilesValues[i].equals(ds.settings_filemanager_hiddenfiles)) {
                hiddenFilesSpinner.setSelection(i);
                break;
            }
        }

        // The layout spinner is created and preselected on every API level so
        // applyFilemanagerSettings can always read it, even when it is never shown.
        listGridSpinner = new Spinner(context);
        ArrayAdapter<String> adapter13 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, listGridLabels);
        adapter13.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listGridSpinner.setAdapter(adapter13);
        for (int i = 0; i < listGridValues.length; i++) {
            if (listGridValues[i].equals(ds.settings_filemanager_listgrid)) {
                listGridSpinner.setSelection(i);
                break;
            }
        }
        // Below API level 11 the spinner is not added to the form, so saving writes back whatever
        // it was preselected with, or auto when the stored value matched nothing.
        if (Build.VERSION.SDK_INT >= 11) {
            layout.addView(helper.createSpacerTextView(context));
            layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.layout_type)));
            layout.addView(listGridSpinner);
        }

        layout.addView(helper.createSpacerTextView(context));
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.sort)));
        sortSpinner = new Spinner(context);
        ArrayAdapter<String> adapter15 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, sortLabels);
        adapter15.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter15);
        layout.addView(sortSpinner);
        // Sort lookup over seven values; a stored sizedesc selects position 6.
        for (int i = 0; i < sortValues.length; i++) {
            if (sortValues[i].equals(ds.settings_filemanager_sort)) {
                sortSpinner.setSelection(i);
                break;
            }
        }

        layout.addView(helper.createSpacerTextView(context));
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.sort_folders)));
        sortFoldersSpinner = new Spinner(context);
        ArrayAdapter<String> adapter17 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, sortFoldersLabels);
        adapter17.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortFoldersSpinner.setAdapter(adapter17);
        layout.addView(sortFoldersSpinner);
        // Folder sorting lookup; first selects position 2 and last position 3.
        for (int i = 0; i < sortFoldersValues.length; i++) {
            if (sortFoldersValues[i].equals(ds.settings_filemanager_sort_folders)) {
                sortFoldersSpinner.setSelection(i);
                break;
            }
        }

        layout.addView(helper.createSpacerTextView(context));
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.item_click)));
        itemClickSpinner = new Spinner(context);
        ArrayAdapter<String> adapter19 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, itemClickLabels);
        adapter19.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        itemClickSpinner.setAdapter(adapter19);
        layout.addView(itemClickSpinner);
        // Item click lookup over nine values; a stored drag matches nothing here and leaves auto,
        // since drag exists only in the long click list.
        for (int i = 0; i < itemClickValues.length; i++) {
            if (itemClickValues[i].equals(ds.settings_filemanager_item_click)) {
                itemClickSpinner.setSelection(i);
                break;
            }
        }

        layout.addView(helper.createSpacerTextView(context));
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.item_long_click)));
        itemLongClickSpinner = new Spinner(context);
        ArrayAdapter<String> adapter21 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, itemLongClickLabels);
        adapter21.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        itemLongClickSpinner.setAdapter(adapter21);
        layout.addView(itemLongClickSpinner);
        for (int i = 0; i < itemLongClickValues.length; i++) {
            if (itemLongClickValues[i].equals(ds.settings_filemanager_item_longclick)) {
                itemLongClickSpinner.setSelection(i);
                break;
            }
        }

        layout.addView(helper.createSpacerTextView(context));
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.selected_tab_click)));
        selectedTabClickSpinner = new Spinner(context);
        ArrayAdapter<String> adapter21b = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, selectedTabClickLabels);
        adapter21b.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectedTabClickSpinner.setAdapter(adapter21b);
        layout.addView(selectedTabClickSpinner);
        // The three tab and path lookups below each search their own values array, so the same
        // stored string may land on the same position in all three.
        for (int i = 0; i < selectedTabClickValues.length; i++) {
            if (selectedTabClickValues[i].equals(ds.settings_filemanager_selected_tab_click)) {
                selectedTabClickSpinner.setSelection(i);
                break;
            }
        }

        layout.addView(helper.createSpacerTextView(context));
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.tab_long_click)));
        tabLongClickSpinner = new Spinner(context);
        ArrayAdapter<String> adapter22b = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, tabLongClickLabels);
        adapter22b.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tabLongClickSpinner.setAdapter(adapter22b);
        layout.addView(tabLongClickSpinner);
        for (int i = 0; i < tabLongClickValues.length; i++) {
            if (tabLongClickValues[i].equals(ds.settings_filemanager_tab_longclick)) {
                tabLongClickSpinner.setSelection(i);
                break;
            }
        }

        layout.addView(helper.createSpacerTextView(context));
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.path_long_click)));
        pathLongClickSpinner = new Spinner(context);
        ArrayAdapter<String> adapte23b = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, pathLongClickLabels);
        adapte23b.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pathLongClickSpinner.setAdapter(adapte23b);
        layout.addView(pathLongClickSpinner);
        for (int i = 0; i < pathLongClickValues.length; i++) {
            if (pathLongClickValues[i].equals(ds.settings_filemanager_path_longclick)) {
                pathLongClickSpinner.setSelection(i);
                break;
            }
        }

        // Created before the type spinner's listener is attached, since that listener shows or
        // hides this container.
        listDataContainer = helper.createVerticalLayout(context);
        layout.addView(helper.createSpacerTextView(context));
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.list_data)));
        listDataTypeSpinner = new Spinner(context);
        ArrayAdapter<String> adapte24b = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, listDataTypeLabels);
        adapte24b.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listDataTypeSpinner.setAdapter(adapte24b);
        // Shows the line editors only while custom is chosen; pos indexes listDataTypeValues
        // because both arrays share an order, so position 3 shows the editors and positions 0 to 2
        // hide them. Any exception inside is swallowed, leaving the visibility as it was.
        listDataTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    if (listDataTypeValues[pos].equals("custom"))
                        listDataContainer.setVisibility(View.VISIBLE);
                    else
                        listDataContainer.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        layout.addView(listDataTypeSpinner);
        // Selecting the stored type here also makes the listener run once the spinner reports its
        // selection, which sets the container's visibility again to the same result.
        for (int i = 0; i < listDataTypeValues.length; i++) {
            if (listDataTypeValues[i].equals(ds.settings_filemanager_listdata_type)) {
                listDataTypeSpinner.setSelection(i);
                break;
            }
        }
        // Each line row is inflated from the same two-field layout; passing layout with
        // attachToRoot false gives the row layout parameters without attaching it, and it is added
        // to listDataContainer instead. The row's label replaces %number% with the line number, 1
        // to 4, and its two edit fields become that line's left and right editors.
        View view27_00 = LayoutInflater.from(context).inflate(R.layout.part_textviewedittext2, layout, false);
        ((TextView) view27_00.findViewById(R.id.TextView01)).setText(context.getString(R.string.line_number).replace("%number%", "1"));
        listDataLine1LeftEdit = ((EditText) view27_00.findViewById(R.id.EditText01));
        listDataLine1RightEdit = ((EditText) view27_00.findViewById(R.id.EditText02));
        listDataContainer.addView(view27_00);
        View view27_01 = LayoutInflater.from(context).inflate(R.layout.part_textviewedittext2, layout, false);
        ((TextView) view27_01.findViewById(R.id.TextView01)).setText(context.getString(R.string.line_number).replace("%number%", "2"));
        listDataLine2LeftEdit = ((EditText) view27_01.findViewById(R.id.EditText01));
        listDataLine2RightEdit = ((EditText) view27_01.findViewById(R.id.EditText02));
        listDataContainer.addView(view27_01);
        View view27_02 = LayoutInflater.from(context).inflate(R.layout.part_textviewedittext2, layout, false);
        ((TextView) view27_02.findViewById(R.id.TextView01)).setText(context.getString(R.string.line_number).replace("%number%", "3"));
        listDataLine3LeftEdit = ((EditText) view27_02.findViewById(R.id.EditText01));
        listDataLine3RightEdit = ((EditText) view27_02.findViewById(R.id.EditText02));
        listDataContainer.addView(view27_02);
        View view27_03 = LayoutInflater.from(context).inflate(R.layout.part_textviewedittext2, layout, false);
        ((TextView) view27_03.findViewById(R.id.TextView01)).setText(context.getString(R.string.line_number).replace("%number%", "4"));
        listDataLine4LeftEdit = ((EditText) view27_03.findViewById(R.id.EditText01));
        listDataLine4RightEdit = ((EditText) view27_03.findViewById(R.id.EditText02));
        listDataContainer.addView(view27_03);

        listDataLine1RightEdit.setVisibility(View.GONE);

        // Loads all eight stored line texts whether or not custom is selected, so switching to
        // custom shows the saved lines rather than empty fields.
        listDataLine1LeftEdit.setText(ds.settings_filemanager_listdata_line1_left);
        listDataLine1RightEdit.setText(ds.settings_filemanager_listdata_line1_right);
        listDataLine2LeftEdit.setText(ds.settings_filemanager_listdata_line2_left);
        listDataLine2RightEdit.setText(ds.settings_filemanager_listdata_line2_right);
        listDataLine3LeftEdit.setText(ds.settings_filemanager_listdata_line3_left);
        listDataLine3RightEdit.setText(ds.settings_filemanager_listdata_line3_right);
        listDataLine4LeftEdit.setText(ds.settings_filemanager_listdata_line4_left);
        listDataLine4RightEdit.setText(ds.settings_filemanager_listdata_line4_right);
        // Shows the FileManagerSettingsFragment.listDataVariables text in an alert; the button
        // sits inside the container, so it is hidden together with the line editors.
        Button button27 = helper.inflateButton(context);
        button27.setText(R.string.variables);
        button27.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.showAlert(context, context.getString(R.string.variables), FileManagerSettingsFragment.listDataVariables);
            }
        });
        listDataContainer.addView(button27);
        layout.addView(listDataContainer);
        // Hides the container at once when the stored type is not custom, so the editors are not
        // visible before the spinner listener first runs.
        if (!ds.settings_filemanager_listdata_type.equals("custom"))
            listDataContainer.setVisibility(View.GONE);


        // No title and no buttons are set here; the caller adds them before showing the dialog.
        alBuilder.setView(layoutMainSub);

        return alBuilder;
    }

    /**
     * Builds a font preview titled with di's name: an empty edit field and a block of sample
     * characters, both drawn with the typeface loaded from the file at di's path.
     */
    public AlertDialog.Builder filePreviewDialog(DataRemoteaccountsFiles di) {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        alBuilder.setTitle(di.getName());

        //layout

        LinearLayout layoutMain = helper.createVerticalLayout(context);
        LinearLayout layoutMainSub = helper.createVerticalLayout(context);
        ScrollView scroll = helper.createScrollView(context);
        scroll.addView(layoutMain);
        layoutMainSub.addView(scroll);

        LinearLayout layout;

        layout = layoutMain;
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.preview)));
        // The field starts empty so the user can type any text and see it in the loaded font.
        EditText edittext12 = helper.createEditText(context, "");
        edittext12.setTypeface(Typeface.createFromFile(di.getPath()));
        layout.addView(edittext12);

        layout.addView(helper.createSpacerTextView(context));
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.characters)));
        // Collects every defined, visible character from code point 0 through 2000 inclusive into
        // one string, in code point order.
        String chars = "";
        for (int i = 0; i <= 2000; i++) {
            // Skips code points with no assigned character; 65, for example, is defined and adds
            // A.
            if (Character.isDefined(i)) {
                try {
                    String s1 = new String(Character.toChars(i));

                    // trim drops characters up to U+0020, so space (32), tab (9) and the other
                    // control characters give an empty string and are left out, while letters and
                    // punctuation are appended.
                    if (!s1.trim().equals("")) {
                        chars += s1;
                    }
                } catch (Exception e) {
                }
            }
        }
        // Shows the whole collected string in the same typeface as the preview field.
        TextView textview29market = helper.createTextView(context, chars);
        textview29market.setTypeface(Typeface.createFromFile(di.getPath()));
        layout.addView(textview29market);

        // Adds 10 dp of side padding, converted to pixels for the device; top and bottom stay 0.
        layoutMainSub.setPadding(AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10), 0);
        alBuilder.setView(layoutMainSub);

        return alBuilder;
    }

    /**
     * Builds the new file form: a type spinner preselected by deftype and a name field filled with
     * defname. The caller reads fileTypeSpinner's position, the public label and name arrays and
     * newFileNameEdit afterwards.
     */
    public AlertDialog.Builder newFileDialog(String deftype, String defname) {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        alBuilder.setTitle(R.string.new_file);

        //layout

        LinearLayout layoutMain = helper.createVerticalLayout(context);
        LinearLayout layoutMainSub = helper.createVerticalLayout(context);
        ScrollView scroll = helper.createScrollView(context);
        scroll.addView(layoutMain);
        layoutMainSub.addView(scroll);

        LinearLayout layout;

        layout = layoutMain;
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.type)));
        fileTypeSpinner = new Spinner(context);
        // 53 labels in category order; each pairs with the name at the same index in
        // fileTypeNames, so both arrays must keep the same length and order.
        fileTypeLabels = new String[]{
                context.getString(R.string.archive) + " - 7Z",
                context.getString(R.string.archive) + " - BZ2",
                context.getString(R.string.archive) + " - GZ",
                context.getString(R.string.archive) + " - ZIP",
                context.getString(R.string.audio) + " - AAC",
                context.getString(R.string.audio) + " - AIFF",
                context.getString(R.string.audio) + " - FLAC",
                context.getString(R.string.audio) + " - M4A",
                context.getString(R.string.audio) + " - MP3",
                context.getString(R.string.audio) + " - OGG",
                context.getString(R.string.audio) + " - OPUS",
                context.getString(R.string.audio) + " - WAV",
                context.getString(R.string.audio) + " - WMA",
                context.getString(R.string.audio) + " - WMV",

                context.getString(R.string.code) + " - CSS",
                context.getString(R.string.code) + " - HTML",
                context.getString(R.string.code) + " - JS",
                context.getString(R.string.code) + " - PHP",
                context.getString(R.string.code) + " - TXT",

                context.getString(R.string.document) + " - DOC",
                context.getString(R.string.document) + " - DOCX",
                context.getString(R.string.document) + " - PDF",
                context.getString(R.string.document) + " - PPT",
                context.getString(R.string.document) + " - PPTX",
                context.getString(R.string.document) + " - XLS",
                context.getString(R.string.document) + " - XLSX",

                context.getString(R.string.image) + " - BMP",
                context.getString(R.string.image) + " - EPS",
                context.getString(R.string.image) + " - GIF",
                context.getString(R.string.image) + " - ICO",
                context.getString(R.string.image) + " - JPG",
                context.getString(R.string.image) + " - PCX",
                context.getString(R.string.image) + " - PNG",
                context.getString(R.string.image) + " - PSD",
                context.getString(R.string.image) + " - SVG",
                context.getString(R.string.image) + " - TGA",
                context.getString(R.string.image) + " - TIFF",
                context.getString(R.string.image) + " - WBMP",
                context.getString(R.string.image) + " - WebP",

                context.getString(R.string.other) + " - Contact",
                context.getString(R.string.other) + " - Journal",
                context.getString(R.string.other) + " - Publisher",

                context.getString(R.string.video) + " - 3G2",
                context.getString(R.string.video) + " - 3GP",
                context.getString(R.string.video) + " - AVI",
                context.getString(R.string.video) + " - FLV",
                context.getString(R.string.video) + " - MKV",
                context.getString(R.string.video) + " - MOV",
                context.getString(R.string.video) + " - MP4",
                context.getString(R.string.video) + " - MPEG",
                context.getString(R.string.video) + " - OGG",
                context.getString(R.string.video) + " - WEBM",
                context.getString(R.string.video) + " - WMV",
        };
        // Names do not always repeat the label's suffix: TIFF pairs with file.tif, MPEG with
        // file.mpg and the video OGG entry with file.ogv, while audio OGG pairs with file.ogg.
        fileTypeNames = new String[]{
                "file.7z",
                "file.bz2",
                "file.gz",
                "file.zip",

                "file.aac",
                "file.aiff",
                "file.flac",
                "file.m4a",
                "file.mp3",
                "file.ogg",
                "file.opus",
                "file.wav",
                "file.wma",
                "file.wmv",

                "file.css",
                "file.html",
                "file.js",
                "file.php",
                "file.txt",

                "file.doc",
                "file.docx",
                "file.pdf",
                "file.ppt",
                "file.pptx",
                "file.xls",
                "file.xlsx",

                "file.bmp",
                "file.eps",
                "file.gif",
                "file.ico",
                "file.jpg",
                "file.pcx",
                "file.png",
                "file.psd",
                "file.svg",
                "file.tga",
                "file.tif",
                "file.wbmp",
                "file.webp",

                "file.contact",
                "file.jnt",
                "file.pub",

                "file.3g2",
                "file.3gp",
                "file.avi",
                "file.flv",
                "file.mkv",
                "file.mov",
                "file.mp4",
                "file.mpg",
                "file.ogv",
                "file.webm",
                "file.wmv",
        };

        ArrayAdapter<String> adapter24 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, fileTypeLabels);
        adapter24.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fileTypeSpinner.setAdapter(adapter24);
        layout.addView(fileTypeSpinner);
        // Selects the first name equal to deftype. file.wmv is listed under both audio and video,
        // so it selects the audio entry at index 13; a deftype that matches nothing leaves
        // position 0, the 7Z archive entry.
        for (int i = 0; i < fileTypeNames.length; i++) {
            if (fileTypeNames[i].equals(deftype)) {
                fileTypeSpinner.setSelection(i);
                break;
            }
        }

        layout.addView(helper.createSpacerTextView(context));
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.name)));
        // The name row uses a shared edit-plus-button layout; its button is turned into a help
        // button.
        View viewedittextbutton = LayoutInflater.from(context).inflate(R.layout.part_edittextbutton1, layout, false);
        newFileNameEdit = ((EditText) viewedittextbutton.findViewById(R.id.EditText01));
        newFileNameEdit.setText(defname);
        ((Button) viewedittextbutton.findViewById(R.id.Button01)).setText(context.getString(R.string.help));
        ((Button) viewedittextbutton.findViewById(R.id.Button01)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only shows the list of placeholder names in an alert; nothing in this method
                // replaces them in the typed name.
                AppUtils.showAlert(context, context.getString(R.string.information), context.getString(R.string.following_vars_will_be_replaced).replace("%variables%", "\n\n%ext%\n%year%\n%month%\n%day%\n%hour%\n%minute%\n%second%\n%dayofyear%\n%millisecond%\n%weekofyear%\n%incrementalcounter%\n%android_id%\n%unique_id_user_generated%"));
            }
        });
        layout.addView(viewedittextbutton);

        layoutMainSub.setPadding(AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10), 0);
        alBuilder.setView(layoutMainSub);

        return alBuilder;
    }

    /**
     * Builds the touch form: an optional history picker, a time field prefilled with the current
     * time, three time kind check boxes that start checked and a recursive box that starts
     * unchecked.
     */
    public AlertDialog.Builder touchDialog(final ArrayList<String> history) {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        alBuilder.setTitle(R.string.touch);

        //layout

        LinearLayout layoutMain = helper.createVerticalLayout(context);
        LinearLayout layoutMainSub = helper.createVerticalLayout(context);
        ScrollView scroll = helper.createScrollView(context);
        scroll.addView(layoutMain);
        layoutMainSub.addView(scroll);

        LinearLayout layout;

        layout = layoutMain;
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.time)));
        // A null history skips the picker. A non-null list is changed in place, reversed and then
        // given the history heading at index 0, so pass a fresh list each time; reusing one would
        // reverse it back and add a second heading.
        if (history != null) {
            Collections.reverse(history);
            history.add(0, context.getString(R.string.history));

            Spinner spinnerlist = new Spinner(context);
            // The adapter gets an array copy of the list as it stands after the heading is added,
            // so positions in the spinner match indexes in history.
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, history.toArray(new String[0]));
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerlist.setAdapter(adapter2);
            layout.addView(spinnerlist);
            // Position 0 is the heading, and the pos > 0 check keeps it from being copied into the
            // field, including when the spinner reports its first selection. For history [a, b, c]
            // the spinner shows the heading, c, b, a, and picking position 1 writes c.
            // touchTimeEdit is reached through its field, which is assigned a few lines below.
            spinnerlist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    try {
                        if (pos > 0) {
                            touchTimeEdit.setText(history.get(pos));
                        }
                    } catch (Exception e) {
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // The default is the current time formatted with dateFormat.
        Calendar cal = Calendar.getInstance();
        String datetime = dateFormat.format(cal.getTime());
        touchTimeEdit = helper.createEditText(context, datetime);
        layout.addView(touchTimeEdit);

        layout.addView(helper.createSpacerTextView(context));
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.options)));
        // Each label fills the change template's %item% with one time kind; all three boxes start
        // checked, so by default every time kind is selected.
        accessTimeCheck = helper.createCheckBox(context, context.getString(R.string.change_x).replace("%item%", context.getString(R.string.access_time)), true);
        layout.addView(accessTimeCheck);
        modificationTimeCheck = helper.createCheckBox(context, context.getString(R.string.change_x).replace("%item%", context.getString(R.string.modification_time)), true);
        layout.addView(modificationTimeCheck);
        createdTimeCheck = helper.createCheckBox(context, context.getString(R.string.change_x).replace("%item%", context.getString(R.string.created_time)), true);
        layout.addView(createdTimeCheck);

        // Recursion starts off.
        touchRecursiveCheck = helper.createCheckBox(context, context.getString(R.string.apply_recursively), false);
        layout.addView(touchRecursiveCheck);

        alBuilder.setView(layoutMainSub);
        layoutMainSub.setPadding(AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10), 0);

        return alBuilder;
    }

    /**
     * Same history picker pattern as touchDialog, with a title given by the caller and an edit
     * field prefilled with pred; picking an entry replaces the field's text.
     */
    public AlertDialog.Builder historyTextDialog(final ArrayList<String> history, String title, String pred) {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        alBuilder.setTitle(title);

        //layout

        LinearLayout layoutMain = helper.createVerticalLayout(context);
        LinearLayout layoutMainSub = helper.createVerticalLayout(context);
        ScrollView scroll = helper.createScrollView(context);
        scroll.addView(layoutMain);
        layoutMainSub.addView(scroll);

        LinearLayout layout;

        layout = layoutMain;
        // A non-null history is reversed and gets the heading at index 0 in place, exactly as in
        // touchDialog, so the caller's list is changed.
        if (history != null) {
            Collections.reverse(history);
            history.add(0, context.getString(R.string.history));

            Spinner spinnerlist = new Spinner(context);
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, history.toArray(new String[0]));
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerlist.setAdapter(adapter2);
            layout.addView(spinnerlist);
            spinnerlist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    try {
                        // Skips the heading at position 0 so only real entries reach
                        // historyTextEdit.
                        if (pos > 0) {
                            historyTextEdit.setText(history.get(pos));
                        }
                    } catch (Exception e) {
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // Created after the picker, so the field sits below it; the listener reads it through the
        // field.
        historyTextEdit = helper.createEditText(context, pred);
        layout.addView(historyTextEdit);

        alBuilder.setView(layoutMainSub);
        layoutMainSub.setPadding(AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10), 0);

        return alBuilder;
    }

    /**
     * Builds the wipe options: recursive starts checked and quick starts unchecked; the caller
     * reads both public check boxes.
     */
    public AlertDialog.Builder wipeDialog() {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        alBuilder.setTitle(R.string.wipe);

        //layout

        LinearLayout layoutMain = helper.createVerticalLayout(context);
        LinearLayout layoutMainSub = helper.createVerticalLayout(context);
        ScrollView scroll = helper.createScrollView(context);
        scroll.addView(layoutMain);
        layoutMainSub.addView(scroll);

        LinearLayout layout;

        layout = layoutMain;
        wipeRecursiveCheck = helper.createCheckBox(context, context.getString(R.string.apply_recursively), true);
        layout.addView(wipeRecursiveCheck);
        wipeQuickCheck = helper.createCheckBox(context, context.getString(R.string.quick), false);
        layout.addView(wipeQuickCheck);

        alBuilder.setView(layoutMainSub);
        layoutMainSub.setPadding(AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10), 0);

        return alBuilder;
    }

    /**
     * Builds a one-field form whose text starts as sessionname; the caller reads sessionNameEdit.
     */
    public AlertDialog.Builder sessionNameDialog(String sessionname) {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        alBuilder.setTitle(context.getString(R.string.session));

        //layout

        LinearLayout layoutMain = helper.createVerticalLayout(context);
        LinearLayout layoutMainSub = helper.createVerticalLayout(context);
        ScrollView scroll = helper.createScrollView(context);
        scroll.addView(layoutMain);
        layoutMainSub.addView(scroll);

        LinearLayout layout;

        layout = layoutMain;
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.name)));
        sessionNameEdit = helper.createEditText(context, sessionname);
        layout.addView(sessionNameEdit);

        layoutMainSub.setPadding(AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10), 0);
        alBuilder.setView(layoutMainSub);

        return alBuilder;
    }

    /**
     * Builds owner and group pickers, each a spinner beside an edit field, plus a recursive check
     * box. Choosing a spinner entry copies its id into the paired field, and the spinners are
     * preselected by matching the owner and group strings against the id list.
     */
    public AlertDialog.Builder ownershipDialog(String owner, String group) {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        alBuilder.setTitle(R.string.ownership);

        //layout

        LinearLayout layoutMain = helper.createVerticalLayout(context);
        LinearLayout layoutMainSub = helper.createVerticalLayout(context);
        ScrollView scroll = helper.createScrollView(context);
        scroll.addView(layoutMain);
        layoutMainSub.addView(scroll);

        LinearLayout layout;

        layout = layoutMain;

        // Both rows use the same label, edit field and spinner layout; viewtextviewspinner is
        // reused for the second row after the first has been added.
        View viewtextviewspinner = LayoutInflater.from(context).inflate(R.layout.part_textviewedittextpinner1, layout, false);
        ((TextView) viewtextviewspinner.findViewById(R.id.TextView01)).setText(R.string.owner);
        ownerSpinner = (Spinner) viewtextviewspinner.findViewById(R.id.Spinner01);
        ownerEdit = (EditText) viewtextviewspinner.findViewById(R.id.EditText01);
        layout.addView(viewtextviewspinner);
        // pos indexes userIds, which is replaced further down with a list holding an empty id at
        // 0, so the dash entry clears the field. Any failure, such as a position past the end of
        // the list, is swallowed and leaves the text unchanged.
        ownerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    ownerEdit.setText(userIds.get(pos));
                } catch (Exception e) {
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        viewtextviewspinner = LayoutInflater.from(context).inflate(R.layout.part_textviewedittextpinner1, layout, false);
        ((TextView) viewtextviewspinner.findViewById(R.id.TextView01)).setText(R.string.group);
        groupSpinner = (Spinner) viewtextviewspinner.findViewById(R.id.Spinner01);
        groupEdit = (EditText) viewtextviewspinner.findViewById(R.id.EditText01);
        layout.addView(viewtextviewspinner);
        // Same copy from userIds into the group field.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    groupEdit.setText(userIds.get(pos));
                } catch (Exception e) {
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The "apply only if equals" check and its owner/group rows are built but not added to the layout
        applyOnlyIfEqualsCheck = helper.createCheckBox(context, context.getString(R.string.apply_only_if_equals), false);
        // The two rows touched here are assigned just below; the listener runs only when the check
        // state changes later, by which time both exist.
        applyOnlyIfEqualsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean ischecked) {
                if (ischecked) {
                    ownerOnlyIfRow.setVisibility(View.VISIBLE);
                    groupOnlyIfRow.setVisibility(View.VISIBLE);
                } else {
                    ownerOnlyIfRow.setVisibility(View.GONE);
                    groupOnlyIfRow.setVisibility(View.GONE);
                }
            }
        });

        // Each conditional row pairs a label with a spinner that gets the shared owner and group
        // adapter further down.
        ownerOnlyIfRow = LayoutInflater.from(context).inflate(R.layout.part_textviewspinner1, layout, false);
        ((TextView) ownerOnlyIfRow.findViewById(R.id.TextView01)).setText(context.getString(R.string.owner));
        ownerOnlyIfSpinner = (Spinner) ownerOnlyIfRow.findViewById(R.id.Spinner01);

        groupOnlyIfRow = LayoutInflater.from(context).inflate(R.layout.part_textviewspinner1, layout, false);
        ((TextView) groupOnlyIfRow.findViewById(R.id.TextView01)).setText(context.getString(R.string.group));
        groupOnlyIfSpinner = (Spinner) groupOnlyIfRow.findViewById(R.id.Spinner01);

        // Both conditional rows start hidden, matching the check box's unchecked start.
        ownerOnlyIfRow.setVisibility(View.GONE);
        groupOnlyIfRow.setVisibility(View.GONE);

        // The recursive box starts unchecked and is the only option added after the two picker
        // rows.
        applyRecursivelyOwnerCheck = helper.createCheckBox(context, context.getString(R.string.apply_recursively), false);
        layout.addView(applyRecursivelyOwnerCheck);

        layoutMainSub.setPadding(AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10), 0);

        // Ids and names come from two calls and are paired by index; each name is rewritten as id,
        // colon, space, name. With ids [0, 1000] and names [x, y] the labels become 0: x and 1000:
        // y.
        ArrayList<String> tempuserids = AccountIcons.getAndroidIdNames("id");
        ArrayList<String> tempusernamesids = AccountIcons.getAndroidIdNames("name");
        for (int i = 0; i < tempusernamesids.size(); i++) {
            tempusernamesids.set(i, tempuserids.get(i) + ": " + tempusernamesids.get(i));
        }
        // userIds now points at the same list as tempuserids, so the empty id added next also
        // lands in userIds, keeping it aligned with the labels once the dash is added at 0. In the
        // example userIds becomes an empty string, 0, 1000 and the labels become -, 0: x, 1000: y.
        userIds = tempuserids;
        tempuserids.add(0, "");
        tempusernamesids.add(0, "-");

        // One adapter serves all four spinners, so they list the same entries in the same order
        // and share positions with userIds.
        ArrayAdapter<String> adapter34 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, tempusernamesids.toArray(new String[0]));
        adapter34.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ownerSpinner.setAdapter(adapter34);
        groupSpinner.setAdapter(adapter34);
        ownerOnlyIfSpinner.setAdapter(adapter34);
        groupOnlyIfSpinner.setAdapter(adapter34);

        // Selects the first id equal to owner in both the owner spinner and its conditional
        // spinner; in the example an owner of 1000 selects position 2. An owner that matches
        // nothing leaves position 0, the dash.
        for (int i = 0; i < tempuserids.size(); i++) {
            if (tempuserids.get(i).equals(owner)) {
                ownerSpinner.setSelection(i);
                ownerOnlyIfSpinner.setSelection(i);
                break;
            }
        }
        // Same lookup for group, setting the group spinner and its conditional spinner together.
        for (int i = 0; i < tempuserids.size(); i++) {
            if (tempuserids.get(i).equals(group)) {
                groupSpinner.setSelection(i);
                groupOnlyIfSpinner.setSelection(i);
                break;
            }
        }

        alBuilder.setView(layoutMainSub);

        return alBuilder;
    }

    /**
     * Builds a file name form: an optional history picker above an edit field prefilled with name,
     * plus a help button listing placeholders.
     */
    public AlertDialog.Builder fileNameDialog(final ArrayList<String> history, String title, String name) {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        alBuilder.setTitle(title);

        //layout

        LinearLayout layoutMain = helper.createVerticalLayout(context);
        LinearLayout layoutMainSub = helper.createVerticalLayout(context);
        ScrollView scroll = helper.createScrollView(context);
        scroll.addView(layoutMain);
        layoutMainSub.addView(scroll);

        LinearLayout layout;

        layout = layoutMain;
        // A non-null history is reversed and gets the heading at index 0 in place, as in the other
        // history dialogs.
        if (history != null) {
            Collections.reverse(history);
            history.add(0, context.getString(R.string.history));

            Spinner spinnerlist = new Spinner(context);
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, history.toArray(new String[0]));
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerlist.setAdapter(adapter2);
            layout.addView(spinnerlist);
            spinnerlist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    try {
                        // Position 0 is the heading and never replaces the typed name.
                        if (pos > 0) {
                            fileNameEdit.setText(history.get(pos));
                        }
                    } catch (Exception e) {
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        View viewedittextbutton = LayoutInflater.from(context).inflate(R.layout.part_edittextbutton1, layout, false);
        fileNameEdit = ((EditText) viewedittextbutton.findViewById(R.id.EditText01));
        fileNameEdit.setText(name);

        ((Button) viewedittextbutton.findViewById(R.id.Button01)).setText(R.string.help);
        ((Button) viewedittextbutton.findViewById(R.id.Button01)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Lists the same placeholders as the new file help plus %namefull% and
                // %namewithoutext%; the alert only displays them.
                AppUtils.showAlert(context, context.getString(R.string.information), context.getString(R.string.following_vars_will_be_replaced).replace("%variables%", "\n\n%namefull%\n%namewithoutext%\n%ext%\n%year%\n%month%\n%day%\n%hour%\n%minute%\n%second%\n%dayofyear%\n%millisecond%\n%weekofyear%\n%incrementalcounter%\n%android_id%\n%unique_id_user_generated%"));
            }
        });

        layout.addView(viewedittextbutton);

        layoutMainSub.setPadding(AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10), 0);
        alBuilder.setView(layoutMainSub);

        return alBuilder;
    }

    /**
     * Copies the settings form's current choices into ds and returns the same object. Each spinner
     * position becomes its stored string through the value array built alongside its labels; sort
     * position 4, for example, gives editeddesc. Requires filemanagerSettingsDialog to have run on
     * this instance, since the spinners, edit fields and value arrays are created there.
     */
    public DataFilemanagerSettings applyFilemanagerSettings(DataFilemanagerSettings ds) {
        ds.settings_filemanager_multiselect = multiselectValues[multiselectSpinner.getSelectedItemPosition()];
        ds.settings_filemanager_hiddenfiles = hiddenFilesValues[hiddenFilesSpinner.getSelectedItemPosition()];
        ds.settings_filemanager_listgrid = listGridValues[listGridSpinner.getSelectedItemPosition()];
        ds.settings_filemanager_sort = sortValues[sortSpinner.getSelectedItemPosition()];
        ds.settings_filemanager_sort_folders = sortFoldersValues[sortFoldersSpinner.getSelectedItemPosition()];
        ds.settings_filemanager_item_click = itemClickValues[itemClickSpinner.getSelectedItemPosition()];
        ds.settings_filemanager_item_longclick = itemLongClickValues[itemLongClickSpinner.getSelectedItemPosition()];
        ds.settings_filemanager_tab_longclick = tabLongClickValues[tabLongClickSpinner.getSelectedItemPosition()];
        ds.settings_filemanager_selected_tab_click = selectedTabClickValues[selectedTabClickSpinner.getSelectedItemPosition()];
        ds.settings_filemanager_path_longclick = pathLongClickValues[pathLongClickSpinner.getSelectedItemPosition()];

        // The list data type is saved from the spinner even when the line editors are hidden.
        ds.settings_filemanager_listdata_type = listDataTypeValues[listDataTypeSpinner.getSelectedItemPosition()];
        ds.settings_filemanager_listdata_line1_left = listDataLine1LeftEdit.getText().toString();
        ds.settings_filemanager_listdata_line1_right = listDataLine1RightEdit.getText().toString();
        ds.settings_filemanager_listdata_line2_left = listDataLine2LeftEdit.getText().toString();
        ds.settings_filemanager_listdata_line2_right = listDataLine2RightEdit.getText().toString();
        ds.settings_filemanager_listdata_line3_left = listDataLine3LeftEdit.getText().toString();
        ds.settings_filemanager_listdata_line3_right = listDataLine3RightEdit.getText().toString();
        ds.settings_filemanager_listdata_line4_left = listDataLine4LeftEdit.getText().toString();
        ds.settings_filemanager_listdata_line4_right = listDataLine4RightEdit.getText().toString();

        return ds;
    }

    /**
     * Builds a single keep data check box, unchecked at first; the caller reads keepDataCheck.
     */
    public AlertDialog.Builder uninstallDialog() {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        alBuilder.setTitle(R.string.uninstall);

        //layout

        LinearLayout layoutMain = helper.createVerticalLayout(context);
        LinearLayout layoutMainSub = helper.createVerticalLayout(context);
        ScrollView scroll = helper.createScrollView(context);
        scroll.addView(layoutMain);
        layoutMainSub.addView(scroll);

        LinearLayout layout;

        layout = layoutMain;
        keepDataCheck = helper.createCheckBox(context, context.getString(R.string.keep_data), false);
        layout.addView(keepDataCheck);

        layoutMainSub.setPadding(AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10), 0);
        alBuilder.setView(layoutMainSub);

        return alBuilder;
    }

    /**
     * Builds the permission editor from an inflated layout, wires each of the twelve permission
     * boxes to a listener that refreshes the code and symbol views, then applies mode to the
     * boxes. mode is a three or four digit octal string such as 755 or 4755.
     */
    public AlertDialog.Builder permissionsDialog(String mode) {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        alBuilder.setTitle(R.string.permissions);

        //layout

        LinearLayout layoutMain = helper.createVerticalLayout(context);
        LinearLayout layoutMainSub = helper.createVerticalLayout(context);
        ScrollView scroll = helper.createScrollView(context);
        scroll.addView(layoutMain);
        layoutMainSub.addView(scroll);

        LinearLayout layout;

        layout = layoutMain;

        View view_permissionscontainer = LayoutInflater.from(context).inflate(R.layout.part_permissions1, layout, false);

        // Nine boxes cover read, write and exec for owner, group and others; the next three are
        // the special bits.
        ownerReadCheck = (CheckBox) view_permissionscontainer.findViewById(R.id.CheckBox_owner_read);
        ownerWriteCheck = (CheckBox) view_permissionscontainer.findViewById(R.id.CheckBox_owner_write);
        ownerExecCheck = (CheckBox) view_permissionscontainer.findViewById(R.id.CheckBox_owner_exec);
        groupReadCheck = (CheckBox) view_permissionscontainer.findViewById(R.id.CheckBox_group_read);
        groupWriteCheck = (CheckBox) view_permissionscontainer.findViewById(R.id.CheckBox_group_write);
        groupExecCheck = (CheckBox) view_permissionscontainer.findViewById(R.id.CheckBox_group_exec);
        othersReadCheck = (CheckBox) view_permissionscontainer.findViewById(R.id.CheckBox_others_read);
        othersWriteCheck = (CheckBox) view_permissionscontainer.findViewById(R.id.CheckBox_others_write);
        othersExecuteCheck = (CheckBox) view_permissionscontainer.findViewById(R.id.CheckBox_others_execute);
        setuidCheck = (CheckBox) view_permissionscontainer.findViewById(R.id.CheckBox_special_setuid);
        setgidCheck = (CheckBox) view_permissionscontainer.findViewById(R.id.CheckBox_special_setgid);
        stickyBitCheck = (CheckBox) view_permissionscontainer.findViewById(R.id.checkBox_special_sticky);
        permissionCodeEdit = (EditText) view_permissionscontainer.findViewById(R.id.editText_code);
        permissionReadableText = (TextView) view_permissionscontainer.findViewById(R.id.textView_readable);
        permissionReadableText.setFocusable(true);
        permissionReadableText.setFocusableInTouchMode(true);
        // The recursive box gets no permission listener, so it never changes the code or the
        // symbols.
        recursivePermissionsCheck = (CheckBox) view_permissionscontainer.findViewById(R.id.checkBox_recurive);

        // Each box gets its own listener instance, but every instance recomputes the code and
        // symbols from all twelve boxes, not only the one that changed.
        ownerReadCheck.setOnCheckedChangeListener(new PermissionCheckListener());
        ownerWriteCheck.setOnCheckedChangeListener(new PermissionCheckListener());
        ownerExecCheck.setOnCheckedChangeListener(new PermissionCheckListener());
        groupReadCheck.setOnCheckedChangeListener(new PermissionCheckListener());
        groupWriteCheck.setOnCheckedChangeListener(new PermissionCheckListener());
        groupExecCheck.setOnCheckedChangeListener(new PermissionCheckListener());
        othersReadCheck.setOnCheckedChangeListener(new PermissionCheckListener());
        othersWriteCheck.setOnCheckedChangeListener(new PermissionCheckListener());
        othersExecuteCheck.setOnCheckedChangeListener(new PermissionCheckListener());
        setuidCheck.setOnCheckedChangeListener(new PermissionCheckListener());
        setgidCheck.setOnCheckedChangeListener(new PermissionCheckListener());
        stickyBitCheck.setOnCheckedChangeListener(new PermissionCheckListener());
        // The code field is display only: disabled and with no input type, so its text changes
        // only through the boxes.
        permissionCodeEdit.setEnabled(false);
        permissionCodeEdit.setInputType(InputType.TYPE_NULL);

        layout.addView(view_permissionscontainer);


        layoutMainSub.setPadding(AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10), 0);
        alBuilder.setView(layoutMainSub);

        // Applied after the listeners are attached, so each box whose state setChecked changes
        // triggers a refresh of the code field and the symbols text.
        applyPermissionCode(mode);

        return alBuilder;
    }

    /**
     * Builds the split options: a type spinner whose positions 0, 1 and 2 show the size, lines and
     * chunks labels, and a numeric field from the view factory. The caller reads
     * splitTypeSpinner's position and splitSizeEdit.
     */
    public AlertDialog.Builder splitDialog() {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        alBuilder.setTitle(R.string.split);

        //layout

        LinearLayout layoutMain = helper.createVerticalLayout(context);
        LinearLayout layoutMainSub = helper.createVerticalLayout(context);
        ScrollView scroll = helper.createScrollView(context);
        scroll.addView(layoutMain);
        layoutMainSub.addView(scroll);

        LinearLayout layout;

        layout = layoutMain;
        splitTypeSpinner = new Spinner(context);
        ArrayAdapter<String> adapter32 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, new String[]{context.getString(R.string.size_), context.getString(R.string.lines), context.getString(R.string.chunks)});
        adapter32.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        splitTypeSpinner.setAdapter(adapter32);
        layout.addView(splitTypeSpinner);
        splitSizeEdit = helper.createFloatEditText(context, 1, 1, 100000000000000000000000000000f);
        layout.addView(splitSizeEdit);

        alBuilder.setView(layoutMainSub);
        layoutMainSub.setPadding(AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10), 0);

        return alBuilder;
    }

    /**
     * Builds install options: four general check boxes, of which only allow test APKs starts
     * checked, a location spinner and an optional installer package name field prefilled with
     * installer.
     */
    public AlertDialog.Builder installDialog(String installer) {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
        alBuilder.setTitle(R.string.install);

        //layout

        LinearLayout layoutMain = helper.createVerticalLayout(context);
        LinearLayout layoutMainSub = helper.createVerticalLayout(context);
        ScrollView scroll = helper.createScrollView(context);
        scroll.addView(layoutMain);
        layoutMainSub.addView(scroll);

        LinearLayout layout;

        layout = layoutMain;

        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.general)));
        forwardLockCheck = helper.createCheckBox(context, context.getString(R.string.forward_lock), false);
        layout.addView(forwardLockCheck);
        reinstallKeepDataCheck = helper.createCheckBox(context, context.getString(R.string.reinstall_existing_keeping_data), false);
        layout.addView(reinstallKeepDataCheck);
        allowTestApksCheck = helper.createCheckBox(context, context.getString(R.string.allow_test_apks), true);
        layout.addView(allowTestApksCheck);
        allowDowngradeCheck = helper.createCheckBox(context, context.getString(R.string.allow_version_downgrade), false);
        layout.addView(allowDowngradeCheck);


        layout.addView(helper.createSpacerTextView(context));
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.location)));
        locationSpinner = new Spinner(context);
        // Labels and locationValues share indexes; with no preselection the spinner starts on
        // auto, and the caller maps its position through locationValues.
        locationLabels = new String[]{context.getString(R.string.auto), context.getString(R.string.shared_mass_storage), context.getString(R.string.internal_system_memory)};
        locationValues = new String[]{"auto", "sharedmassstorage", "internalsystemmemory"};
        ArrayAdapter<String> adapter24 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, locationLabels);
        adapter24.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(adapter24);
        layout.addView(locationSpinner);

        layout.addView(helper.createSpacerTextView(context));
        layout.addView(helper.createSeparatorTextView(context, context.getString(R.string.installer)));
        installerPackageCheck = helper.createCheckBox(context, context.getString(R.string.specify_installer_package_name), false);
        layout.addView(installerPackageCheck);
        // The listener reaches installerPackageEdit through its field, which is assigned just
        // below; it runs only when the check state changes.
        installerPackageCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked == true)
                    installerPackageEdit.setVisibility(View.VISIBLE);
                else
                    installerPackageEdit.setVisibility(View.GONE);
            }
        });
        installerPackageEdit = helper.createEditText(context, installer);
        layout.addView(installerPackageEdit);
        // Hidden until the box is checked, matching the box's unchecked start.
        installerPackageEdit.setVisibility(View.GONE);

        layoutMainSub.setPadding(AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10), 0);
        alBuilder.setView(layoutMainSub);

        return alBuilder;
    }

    /**
     * Sets the twelve permission boxes from an octal mode string. Three digits are owner, group
     * and others with no special bits; four digits put setuid, setgid and sticky in front. Any
     * other length returns without touching the boxes.
     */
    public void applyPermissionCode(String permissions) {
        if (!(permissions.length() == 3 || permissions.length() == 4))
            return;

        int special = 0;
        int owner = 0;
        int group = 0;
        int others = 0;

        // A non-digit stops parsing at that point: digits already read keep their values and the
        // rest stay 0, so 7x5 sets owner to 7 and leaves group and others at 0.
        try {
            if (permissions.length() == 3) {
                owner = Integer.parseInt(permissions.substring(0, 1));
                group = Integer.parseInt(permissions.substring(1, 2));
                others = Integer.parseInt(permissions.substring(2, 3));
            } else if (permissions.length() == 4) {
                special = Integer.parseInt(permissions.substring(0, 1));
                owner = Integer.parseInt(permissions.substring(1, 2));
                group = Integer.parseInt(permissions.substring(2, 3));
                others = Integer.parseInt(permissions.substring(3, 4));
            }
        } catch (Exception ex) {
        }

        // Each digit is split into bits by testing and subtracting 4, then 2, then 1, with left as
        // the zero threshold. Special 4 from 4755: 4-4=0 sets setuid and leaves 0; 0-2 and 0-1 are
        // negative, so setgid and sticky stay clear.
        int left = 0;
        setuidCheck.setChecked((special - 4 >= left));
        special = special - 4 >= left ? special - 4 : special;
        setgidCheck.setChecked((special - 2 >= left));
        special = special - 2 >= left ? special - 2 : special;
        stickyBitCheck.setChecked((special - 1 >= left));

        // Owner 7: 7-4=3 sets read and leaves 3; 3-2=1 sets write and leaves 1; 1-1=0 sets exec.
        ownerReadCheck.setChecked((owner - 4 >= left));
        owner = owner - 4 >= left ? owner - 4 : owner;
        ownerWriteCheck.setChecked((owner - 2 >= left));
        owner = owner - 2 >= left ? owner - 2 : owner;
        ownerExecCheck.setChecked((owner - 1 >= left));

        // Group 5: 5-4=1 sets read; 1-2 is negative, so write stays clear and 1 remains; 1-1=0
        // sets exec.
        groupReadCheck.setChecked((group - 4 >= left));
        group = group - 4 >= left ? group - 4 : group;
        groupWriteCheck.setChecked((group - 2 >= left));
        group = group - 2 >= left ? group - 2 : group;
        groupExecCheck.setChecked((group - 1 >= left));

        // Others uses the same steps; a digit of 4 sets only read, and 0 clears all three.
        othersReadCheck.setChecked((others - 4 >= left));
        others = others - 4 >= left ? others - 4 : others;
        othersWriteCheck.setChecked((others - 2 >= left));
        others = others - 2 >= left ? others - 2 : others;
        othersExecuteCheck.setChecked((others - 1 >= left));
    }

    /**
     * Renders the boxes as the nine-character ls-style string, three characters each for owner,
     * group and others. The exec slot folds in a special bit: s when exec and setuid are both set,
     * S for setuid without exec, x for exec alone and a dash for neither; group does the same with
     * setgid, and others uses t and T for sticky. For 4755 the result is rwsr-xr-x.
     */
    public String getPermissionSymbols() {

        String symbols = "";
        if (ownerReadCheck.isChecked()) symbols += "r";
        else symbols += "-";
        if (ownerWriteCheck.isChecked()) symbols += "w";
        else symbols += "-";
        // The combined case is tested first; testing exec alone first would print x and hide the
        // setuid bit.
        if (ownerExecCheck.isChecked() && setuidCheck.isChecked()) symbols += "s";
        else if (setuidCheck.isChecked()) symbols += "S";
        else if (ownerExecCheck.isChecked()) symbols += "x";
        else symbols += "-";
        if (groupReadCheck.isChecked()) symbols += "r";
        else symbols += "-";
        if (groupWriteCheck.isChecked()) symbols += "w";
        else symbols += "-";
        if (groupExecCheck.isChecked() && setgidCheck.isChecked()) symbols += "s";
        else if (setgidCheck.isChecked()) symbols += "S";
        else if (groupExecCheck.isChecked()) symbols += "x";
        else symbols += "-";
        if (othersReadCheck.isChecked()) symbols += "r";
        else symbols += "-";
        if (othersWriteCheck.isChecked()) symbols += "w";
        else symbols += "-";
        // Sticky shows as t or T in the others exec slot, in the same order of tests as the other
        // two slots.
        if (othersExecuteCheck.isChecked() && stickyBitCheck.isChecked()) symbols += "t";
        else if (stickyBitCheck.isChecked()) symbols += "T";
        else if (othersExecuteCheck.isChecked()) symbols += "x";
        else symbols += "-";

        return symbols;
    }

    /**
     * Rebuilds the mode from the boxes by adding 4, 2 and 1 per set box in each group and joining
     * the four digits, special first. Read, write and exec for owner with read and exec for group
     * and others gives 0755, so the result always has four digits.
     */
    public String getPermissionCode() {

        int special = 0;
        int owner = 0;
        int group = 0;
        int others = 0;

        if (setuidCheck.isChecked()) special += 4;
        if (setgidCheck.isChecked()) special += 2;
        if (stickyBitCheck.isChecked()) special += 1;
        if (ownerReadCheck.isChecked()) owner += 4;
        if (ownerWriteCheck.isChecked()) owner += 2;
        if (ownerExecCheck.isChecked()) owner += 1;
        if (groupReadCheck.isChecked()) group += 4;
        if (groupWriteCheck.isChecked()) group += 2;
        if (groupExecCheck.isChecked()) group += 1;
        if (othersReadCheck.isChecked()) others += 4;
        if (othersWriteCheck.isChecked()) others += 2;
        if (othersExecuteCheck.isChecked()) others += 1;

        // The empty strings turn the expression into string joining; without them the four ints
        // would be added as numbers, giving 17 for 0755.
        return special + "" + owner + "" + group + "" + others;
    }

    /**
     * Shared by all twelve permission boxes; any change recomputes both views from the full set of
     * boxes, so the code and the symbols describe every box, not only the one that changed.
     */
    final class PermissionCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            String code = getPermissionCode();
            String symbols = getPermissionSymbols();

            permissionCodeEdit.setText(code);
            permissionReadableText.setText(symbols);
        }

    }
}
