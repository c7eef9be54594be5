/*
 * Builds the app's picker dialogs as unshown AlertDialog.Builder objects: text input, message with
 * a "don't show again" box, date and time, plain or two-column lists, a grid-position chooser, a
 * multi-select list, a local file browser, a Wi-Fi scan list and an mDNS (Bonjour) service list.
 * Each create method stores its context and widgets in fields of this one object, so the caller
 * reads the result from those public fields (inputField, listView, positionSpinner, ssidList,
 * bonjourItems and so on) after the dialog closes. File browsing runs listDirectory then
 * showDirectoryListing, which fills parallel lists that map a clicked row back to its path. Wi-Fi
 * and Bonjour results come in later, from a broadcast or a background thread, and replace the
 * list's adapter. Because the fields are shared, one instance serves only the dialog built last.
 */
package com.seldetra.synchronizeultimate.classes.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.callbacks.ChooserCallback;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.adapters.SelectableListAdapter;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.library.dataserializable.DataList;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveServers;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Holds the widgets and lists of the dialog built most recently, because every create method
 * overwrites context, listView, listItems and related fields. Build a second dialog from a
 * separate instance if the first one must stay usable.
 */
public class PickerDialogs {

    /**
     * new Handler() binds to the Looper of the constructing thread, so the Bonjour search posts
     * its UI update back to that thread. If that thread has no Looper the exception is swallowed
     * and handler stays null.
     */
    public PickerDialogs() {
        try {
            handler = new Handler();
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the folder being browsed and is updated by showDirectoryListing only after a listing
     * succeeds.
     */
    TextView pathLabel;
    TextView statusLabel;
    /**
     * Filled by createInputDialog; the caller reads its text from a button listener after the
     * dialog closes.
     */
    public EditText inputField = null;
    public EditText fileNameField = null;
    /**
     * Set by createMessageDialog; requestStoragePermission reads isChecked() from its OK button to
     * store the "don't show again" choice.
     */
    public CheckBox dontShowAgainBox = null;
    /**
     * Only set when the position grid is not a single row of at most six cells. Its selected index
     * indexes xyValues.
     */
    public Spinner positionSpinner = null;
    String[] xLabels = null;
    /**
     * Machine values for the spinner rows, parallel to xLabels: "x<column>y<row>" with both
     * counting from 1, row-major, so xyValues[positionSpinner.getSelectedItemPosition()] gives the
     * chosen cell.
     */
    public String[] xyValues = null;
    /**
     * Holds the list of the latest dialog, or the left column in two-column mode. Adapters are
     * swapped on it later by showDirectoryListing, showWifiResults and the Bonjour search.
     */
    public ListView listView = null;
    /**
     * Right column of a two-column list; exists only while a two-column dialog is shown, and the
     * left column's listeners write to it.
     */
    ListView secondListView = null;
    // column whose touch events are mirrored to the other column
    View activeView;
    /**
     * Column that started the current gesture; null between gestures. Only the owner forwards its
     * events, which stops the other column from echoing the copied events back.
     */
    View touchOwner;
    TextView searchingLabel = null;
    Thread searchThread = null;
    Thread stopThread = null;
    ViewFactory viewBuilder = new ViewFactory();
    Context context = null;
    DataSaveServers servers = null;
    /**
     * Kept in a field because the scan receiver asks it for results each time a scan finishes.
     */
    public WifiManager wifiManager = null;
    /**
     * Registered with the dialog's context by createWifiDialog; this class only unregisters it at
     * the start of the next createWifiDialog call.
     */
    public BroadcastReceiver wifiScanReceiver = null;
    LinearLayout mainLayout;
    /**
     * File paths parallel to fileItems and the shown rows; kept as a fallback source of the path
     * for a clicked row.
     */
    public List<String> folderPaths = null;
    /**
     * Listing entries in row order, so fileItems.get(position) is the entry behind a clicked row;
     * the "../" row maps to the folder info entry, whose path is the parent folder.
     */
    public List<DataOther> fileItems = null;
    public String basePath = "/";
    /**
     * Set at the start of every listDirectory call, even when the listing then fails, while
     * displayPath changes only on success.
     */
    public String currentPath = "/";
    public String displayPath = "/";
    /**
     * Filename suffixes a file needs to be listed; null lists every file, and folders are listed
     * regardless.
     */
    String[] extensionFilters = null;
    /**
     * Row maps with keys "line1", "line2" and "img" that back the SimpleAdapter of the file, Wi-Fi
     * and Bonjour lists.
     */
    List<Map<String, Object>> listItems = null;
    String sortOrder = "";
    /**
     * SSIDs parallel to the rows of the Wi-Fi list, rebuilt on every scan result; bssidList holds
     * the matching BSSIDs.
     */
    public List<String> ssidList = null;
    public List<String> bssidList = null;
    /**
     * Wider of the two measured column widths in two-column mode; 0 means measuring gave nothing
     * and the columns fall back to WRAP_CONTENT.
     */
    public int itemWidth = 0;
    /**
     * The six radio buttons are created only up to the requested column count; those not rebuilt
     * keep the buttons from an earlier dialog, so the caller checks only as many as it asked for.
     */
    public RadioButton radioButton1 = null;
    public RadioButton radioButton2 = null;
    public RadioButton radioButton3 = null;
    public RadioButton radioButton4 = null;
    public RadioButton radioButton5 = null;
    public RadioButton radioButton6 = null;

    /**
     * Input dialog with one EditText input field.
     */
    public AlertDialog.Builder createInputDialog(final Context contextx, String titlex, String messagex) {
        context = contextx;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titlex);
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        // The field, not a local, so the caller can read the entered text once the builder's
        // buttons fire.
        inputField = viewBuilder.createEditText(context, messagex);
        ll.addView(inputField);
        builder.setView(ll);
        return builder;
    }

    /**
     * Position of multiple choices.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public AlertDialog.Builder createPositionDialog(Context contextx, String titlex, View viewx, boolean fulllist, ArrayList<Map<String, Object>> listitems, int ipx, int ipy, final int numberx, final int numbery, final ChooserCallback callback) {
        context = contextx;
        // Any theme setting other than "dark", including the "light" default, counts as light.
        boolean dark = new PreferenceStore(context).getString("settings_themetype", "light").equals("dark");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titlex == null || titlex.equals("")) {
        } else {
            builder.setTitle(titlex);
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10), 0);
        // An optional header view goes above the chooser with a divider under it that is as tall
        // as the drawable's intrinsic height.
        if (viewx == null) {
        } else {
            layout.addView(viewx);

            View dividerView = new View(context);
            Drawable divider;
            if (dark) {
                divider = context.getResources().getDrawable(R.drawable.list_divider_holo_light);
            } else {
                divider = context.getResources().getDrawable(R.drawable.list_divider_holo_light);
            }
            // setBackground exists only from API 16, so older devices use the deprecated
            // setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT < 16) {
                dividerView.setBackgroundDrawable(divider);
            } else {
                dividerView.setBackground(divider);
            }
            int size = divider.getIntrinsicHeight();
            dividerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            layout.addView(dividerView);
        }
        RadioGroup radiogroup;
        // A single row of at most six columns becomes horizontal radio buttons labelled
        // 1..numberx; any other grid becomes a spinner listing every cell.
        if (numbery == 1 && numberx <= 6) {
            radiogroup = new RadioGroup(context);
            radiogroup.setOrientation(LinearLayout.HORIZONTAL);
            radiogroup.setLayoutParams(
                    new RadioGroup.LayoutParams(
                            RadioGroup.LayoutParams.WRAP_CONTENT,
                            RadioGroup.LayoutParams.WRAP_CONTENT
                    )
            );
            if (numberx > 0) {
                radioButton1 = new RadioButton(context);
                radioButton1.setText("1");
                radiogroup.addView(radioButton1);
            }
            if (numberx > 1) {
                radioButton2 = new RadioButton(context);
                radioButton2.setText("2");
                radiogroup.addView(radioButton2);
            }
            if (numberx > 2) {
                radioButton3 = new RadioButton(context);
                radioButton3.setText("3");
                radiogroup.addView(radioButton3);
            }
            if (numberx > 3) {
                radioButton4 = new RadioButton(context);
                radioButton4.setText("4");
                radiogroup.addView(radioButton4);
            }
            if (numberx > 4) {
                radioButton5 = new RadioButton(context);
                radioButton5.setText("5");
                radiogroup.addView(radioButton5);
            }
            if (numberx > 5) {
                radioButton6 = new RadioButton(context);
                radioButton6.setText("6");
                radiogroup.addView(radioButton6);
            }
            // ipx is 1-based. An ipx outside 1..numberx, for example 0 or 7, falls back to the
            // first button, so one button is always checked.
            if (ipx == 1 && numberx > 0) {
                radioButton1.setChecked(true);
            } else if (ipx == 2 && numberx > 1) {
                radioButton2.setChecked(true);
            } else if (ipx == 3 && numberx > 2) {
                radioButton3.setChecked(true);
            } else if (ipx == 4 && numberx > 3) {
                radioButton4.setChecked(true);
            } else if (ipx == 5 && numberx > 4) {
                radioButton5.setChecked(true);
            } else if (ipx == 6 && numberx > 5) {
                radioButton6.setChecked(true);
            } else {
                radioButton1.setChecked(true);
            }
            // A grid of exactly two columns in one row shows left/right labels instead of numbers.
            if (numberx == 2 && numbery == 1) {
                radioButton1.setText(R.string.left);
                radioButton2.setText(R.string.right);
            }
        } else {
            positionSpinner = new Spinner(context);
            ArrayList<String> spinnerArray1 = new ArrayList<String>();
            ArrayList<String> spinnerArray2 = new ArrayList<String>();
            // Rows are the outer loop, so cells are ordered row by row: numberx=3, numbery=2 gives
            // x1y1, x2y1, x3y1, x1y2, x2y2, x3y2.
            for (int ni = 1; ni <= numbery; ni++) {
                for (int ni2 = 1; ni2 <= numberx; ni2++) {
                    spinnerArray1.add("X:" + ni2 + " - Y:" + ni);
                    spinnerArray2.add("x" + ni2 + "y" + ni);
                }
            }
            xLabels = spinnerArray1.toArray(new String[0]);
            xyValues = spinnerArray2.toArray(new String[0]);
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, xLabels);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            positionSpinner.setAdapter(spinnerArrayAdapter);
            radiogroup = null;
        }
        // A 1x1 grid shows no chooser at all, although its radio button is still built and
        // checked.
        if (numberx == 1 && numbery == 1) {
        } else if (numbery == 1 && numberx <= 6) {
            layout.addView(radiogroup);
        } else {
            layout.addView(positionSpinner);
            // Selects the spinner row matching the initial cell: with the 3x2 grid above, ipx=2
            // and ipy=2 match "x2y2" at index 4. With no match the spinner keeps its first row.
            for (int ni = 0; ni < xyValues.length; ni++) {
                if (xyValues[ni].equals("x" + ipx + "y" + ipy)) {
                    positionSpinner.setSelection(ni);
                    break;
                }
            }
        }
        // In full-list mode the items are split across two side-by-side columns that scroll and
        // react to touch together; otherwise one ListView shows them all.
        if (fulllist) {
            // divider between the position chooser and the list
            View dividerView = new View(context);
            Drawable divider;
            if (dark) {
                divider = context.getResources().getDrawable(R.drawable.list_divider_holo_light);
            } else {
                divider = context.getResources().getDrawable(R.drawable.list_divider_holo_light);
            }
            if (android.os.Build.VERSION.SDK_INT < 16) {
                dividerView.setBackgroundDrawable(divider);
            } else {
                dividerView.setBackground(divider);
            }
            int size = divider.getIntrinsicHeight();
            dividerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            layout.addView(dividerView);
            ArrayList<Map<String, Object>> left = new ArrayList<Map<String, Object>>();
            ArrayList<Map<String, Object>> right = new ArrayList<Map<String, Object>>();
            int i_left = 0, i_right = 0;
            // Items alternate between columns: left takes indices 0, 2, 4 … and right takes 1, 3,
            // 5 …, so with 5 items left has 3 and right has 2. The click handlers undo this with
            // position*2 and position*2+1.
            for (Map<String, Object> listitemx : listitems) {
                if (i_left <= i_right) {
                    left.add(listitemx);
                    i_left++;
                } else {
                    right.add(listitemx);
                    i_right++;
                }
            }
            LinearLayout myLL2 = new LinearLayout(context, null);
            // 2 is LinearLayout.SHOW_DIVIDER_MIDDLE, which draws the theme divider only between
            // the two columns.
            myLL2.setShowDividers(2);
            myLL2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            myLL2.setOrientation(LinearLayout.HORIZONTAL);
            if (dark) {
                myLL2.setDividerDrawable(context.getResources().getDrawable(R.drawable.list_divider_holo_dark));
            } else {
                myLL2.setDividerDrawable(context.getResources().getDrawable(R.drawable.list_divider_holo_light));
            }
            // Hides the first or second text row when its value is null or empty, so a one-line
            // item does not keep a blank row. Any failure while doing so is swallowed and the row
            // stays as SimpleAdapter bound it.
            SimpleAdapter simpleAdapter = new SimpleAdapter(context, left,
                    R.layout.list_item1, new String[]{"line1", "line2", "img"},
                    new int[]{R.id.text1, R.id.text2, R.id.image1}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    try {
                        String item = (String) left.get(position).get("line1");
                        if (item == null || item.equals("")) {
                            if (view.findViewById(R.id.text1) != null) {
                                view.findViewById(R.id.text1).setVisibility(View.GONE);
                                ((TextView) view.findViewById(R.id.text1)).setText("");
                            }
                        } else {
                            if (view.findViewById(R.id.text1) != null) {
                                view.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                                ((TextView) view.findViewById(R.id.text1)).setText(item);
                            }
                        }
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    try {
                        String item2 = (String) left.get(position).get("line2");
                        if (item2 == null || item2.equals("")) {
                            if (view.findViewById(R.id.text2) != null) {
                                view.findViewById(R.id.text2).setVisibility(View.GONE);
                                ((TextView) view.findViewById(R.id.text2)).setText("");
                            }
                        } else {
                            if (view.findViewById(R.id.text2) != null) {
                                view.findViewById(R.id.text2).setVisibility(View.VISIBLE);
                                ((TextView) view.findViewById(R.id.text2)).setText(item2);
                            }
                        }
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    return view;
                }
            };

            // A null value hides the target view, which covers items without an icon. A Drawable
            // is set directly on an ImageView. Returning false hands other values, such as strings
            // or resource ids, to SimpleAdapter's own binding.
            simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    if (data == null) {
                        view.setVisibility(View.GONE);
                        return true;
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                    if ((view instanceof ImageView) && (data instanceof Drawable)) {
                        ImageView iv = (ImageView) view;
                        Drawable drawable = (Drawable) data;
                        iv.setImageDrawable(drawable);
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            SimpleAdapter simpleAdapter2 = new SimpleAdapter(context, right,
                    R.layout.list_item1, new String[]{"line1", "line2", "img"},
                    new int[]{R.id.text1, R.id.text2, R.id.image1}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    try {
                        String item = (String) right.get(position).get("line1");
                        if (item == null || item.equals("")) {
                            if (view.findViewById(R.id.text1) != null) {
                                view.findViewById(R.id.text1).setVisibility(View.GONE);
                                ((TextView) view.findViewById(R.id.text1)).setText("");
                            }
                        } else {
                            if (view.findViewById(R.id.text1) != null) {
                                view.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                                ((TextView) view.findViewById(R.id.text1)).setText(item);
                            }
                        }
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    try {
                        String item2 = (String) right.get(position).get("line2");
                        if (item2 == null || item2.equals("")) {
                            if (view.findViewById(R.id.text2) != null) {
                                view.findViewById(R.id.text2).setVisibility(View.GONE);
                                ((TextView) view.findViewById(R.id.text2)).setText("");
                            }
                        } else {
                            if (view.findViewById(R.id.text2) != null) {
                                view.findViewById(R.id.text2).setVisibility(View.VISIBLE);
                                ((TextView) view.findViewById(R.id.text2)).setText(item2);
                            }
                        }
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    return view;
                }
            };

            simpleAdapter2.setViewBinder(new SimpleAdapter.ViewBinder() {
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    if (data == null) {
                        view.setVisibility(View.GONE);
                        return true;
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                    if ((view instanceof ImageView) && (data instanceof Drawable)) {
                        ImageView iv = (ImageView) view;
                        Drawable drawable = (Drawable) data;
                        iv.setImageDrawable(drawable);
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // Both columns get the same width, the wider measurement plus 5%: a measured 200 px
            // becomes 210 px.
            itemWidth = Math.max(AppUtils.measureAdapterWidth(context, simpleAdapter), AppUtils.measureAdapterWidth(context, simpleAdapter2));

            LinearLayout l1 = viewBuilder.createLinearLayout(context);
            LinearLayout.LayoutParams params;
            if (itemWidth != 0) {
                params = new LinearLayout.LayoutParams(((int) (itemWidth * 1.05)), ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            params.weight = 1.0f;
            l1.setLayoutParams(params);
            l1.setOrientation(LinearLayout.VERTICAL);

            listView = new ListView(context);
            listView.setFastScrollEnabled(false);
            listView.setVerticalScrollBarEnabled(false);
            // Transparent cache colour hint so the list does not paint a solid colour behind rows
            // while scrolling.
            listView.setCacheColorHint(0x00000000);
            listView.setAdapter(simpleAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            LinearLayout.LayoutParams params1;
            params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            listView.setLayoutParams(params1);
            l1.addView(listView);
            myLL2.addView(l1);

            // Copies each touch event of the owning column to the other column so both scroll and
            // highlight together. On ACTION_UP the column becomes activeView and ownership is
            // released. Returning false lets the list handle the event as usual.
            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (touchOwner == null) {
                        touchOwner = view;
                    }
                    if (view == touchOwner) {
                        secondListView.dispatchTouchEvent(event);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            activeView = view;
                            touchOwner = null;
                        }
                    }
                    return false;
                }
            });

            // Both columns see the same gesture, so both report a click; only the column in
            // activeView, set on ACTION_UP before the list handles the event, reports to the
            // callback. Row 3 of the left column reports index 6.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    if (callback != null) {
                        if (parent == activeView) {
                            callback.onChosen(position * 2);
                        }
                    }
                }
            });

            // Only the column the user last touched drives scrolling, so the copied scroll on the
            // other column does not feed back into this one.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (view == activeView) {
                        // Puts the other column at the same first visible row and pixel offset,
                        // keeping rows side by side.
                        secondListView.setSelectionFromTop(firstVisibleItem, view.getChildAt(0).getTop() + 0);
                    }
                }
            });

            LinearLayout l2 = viewBuilder.createLinearLayout(context);
            if (itemWidth != 0) {
                params = new LinearLayout.LayoutParams(((int) (itemWidth * 1.05)), ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            params.weight = 1.0f;
            l2.setLayoutParams(params);
            l2.setWeightSum(1);
            l2.setOrientation(LinearLayout.VERTICAL);

            secondListView = new ListView(context);
            // Only the right column shows a fast-scroll handle; the left has its scroll bar turned
            // off so the pair looks like one list.
            secondListView.setFastScrollEnabled(true);
            secondListView.setCacheColorHint(0x00000000);
            secondListView.setAdapter(simpleAdapter2);
            secondListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            LinearLayout.LayoutParams params2;
            params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            secondListView.setLayoutParams(params2);
            l2.addView(secondListView);
            myLL2.addView(l2);

            secondListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (touchOwner == null) {
                        touchOwner = view;
                    }
                    if (view == touchOwner) {
                        listView.dispatchTouchEvent(event);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            activeView = view;
                            touchOwner = null;
                        }
                    }
                    return false;
                }
            });

            // Right-column rows hold the odd items, so row 0 reports index 1 and row 2 reports
            // index 5.
            secondListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    if (callback != null) {
                        if (parent == activeView) {
                            callback.onChosen((position * 2) + 1);
                        }
                    }
                }
            });

            secondListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (view == activeView) {
                        listView.setSelectionFromTop(firstVisibleItem, view.getChildAt(0).getTop() + 0);
                    }
                }
            });

            layout.addView(myLL2);
        } else {
            // Single-column mode keeps the caller's list order, and the callback gets the row
            // position unchanged.
            listView = new ListView(context);
            listView.setFastScrollEnabled(true);
            listView.setCacheColorHint(0x00000000);
            SimpleAdapter simpleAdapter = new SimpleAdapter(context, listitems,
                    R.layout.list_item1, new String[]{"line1", "line2", "img"},
                    new int[]{R.id.text1, R.id.text2, R.id.image1}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    try {
                        String item = (String) listitems.get(position).get("line1");
                        if (item == null || item.equals("")) {
                            if (view.findViewById(R.id.text1) != null) {
                                view.findViewById(R.id.text1).setVisibility(View.GONE);
                                ((TextView) view.findViewById(R.id.text1)).setText("");
                            }
                        } else {
                            if (view.findViewById(R.id.text1) != null) {
                                view.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                                ((TextView) view.findViewById(R.id.text1)).setText(item);
                            }
                        }
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    try {
                        String item2 = (String) listitems.get(position).get("line2");
                        if (item2 == null || item2.equals("")) {
                            if (view.findViewById(R.id.text2) != null) {
                                view.findViewById(R.id.text2).setVisibility(View.GONE);
                                ((TextView) view.findViewById(R.id.text2)).setText("");
                            }
                        } else {
                            if (view.findViewById(R.id.text2) != null) {
                                view.findViewById(R.id.text2).setVisibility(View.VISIBLE);
                                ((TextView) view.findViewById(R.id.text2)).setText(item2);
                            }
                        }
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    return view;
                }

            };

            simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    if (data == null) {
                        view.setVisibility(View.GONE);
                        return true;
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                    if ((view instanceof ImageView) && (data instanceof Drawable)) {
                        ImageView iv = (ImageView) view;
                        Drawable drawable = (Drawable) data;
                        iv.setImageDrawable(drawable);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            listView.setAdapter(simpleAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            layout.addView(listView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    if (callback != null) {
                        callback.onChosen(position);
                    }
                }
            });
        }
        builder.setView(layout);
        return builder;
    }

    /**
     * A scroll view with a message and a "don't show again" checkbox.
     */
    public AlertDialog.Builder createMessageDialog(Context context, String titlex, String messagex) {
        // The caller adds buttons and reads dontShowAgainBox when one is pressed.
        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(titlex);
        LinearLayout layoutx = new LinearLayout(this.context);
        layoutx.setOrientation(LinearLayout.VERTICAL);
        LinearLayout ll2 = new LinearLayout(this.context);
        ll2.setOrientation(LinearLayout.VERTICAL);

        ScrollView sv = new ScrollView(this.context);

        TextView tv = new TextView(this.context);
        // The custom text style is applied only for the light theme; the dark theme keeps the
        // platform default.
        if (!new PreferenceStore(context).getString("settings_themetype", "light").equals("dark")) {
            tv.setTextAppearance(context, R.style.AlertDialogCustom);
        }
        tv.setText(messagex);
        layoutx.addView(tv);
        dontShowAgainBox = viewBuilder.createCheckBox(this.context, context.getString(R.string.dont_show_again), false);
        if (!new PreferenceStore(context).getString("settings_themetype", "light").equals("dark")) {
            dontShowAgainBox.setTextAppearance(context, R.style.AlertDialogCustom);
        }
        layoutx.addView(dontShowAgainBox);
        // Text and checkbox scroll together, so a long message never pushes the checkbox out of
        // the dialog.
        sv.addView(layoutx);
        ll2.addView(sv);
        ll2.setPadding(AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10), 0);
        builder.setView(ll2);

        return builder;
    }

    /**
     * Presets the date and time pickers of the dialog_datetime layout from a millisecond timestamp
     * in the device's default time zone; the caller finds the pickers in the dialog's view.
     */
    public AlertDialog.Builder createDateTimeDialog(Context contextx, long timex) {
        context = contextx;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.picker);
        // Falls back to LayoutInflater.from if asking for the inflater service throws. If both
        // fail, inflater stays null and inflate below throws.
        LayoutInflater inflater = null;
        try {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } catch (Exception e) {
            try {
                inflater = LayoutInflater.from(context);
            } catch (Exception e2) {
            }
        }
        View viewfinal = inflater.inflate(R.layout.dialog_datetime, null);
        TimePicker timePicker = (TimePicker) viewfinal.findViewById(R.id.timePicker1);
        DatePicker datePicker = (DatePicker) viewfinal.findViewById(R.id.datePicker1);

        // Calendar months run 0–11, the same range DatePicker.init expects, so the month passes
        // through unchanged.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timex);
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        builder.setView(viewfinal);
        return builder;
    }

    @SuppressLint("NewApi")
    public AlertDialog.Builder createListDialog(Context contextx, String titlex, boolean fulllist, Object itemsx, final Object tagx, final ChooserCallback callback) {
        context = contextx;
        // Clears leftover gesture state from an earlier two-column dialog built on this instance,
        // so the first touch can claim ownership.
        touchOwner = null;
        activeView = null;
        // Items may come as a String[] or an ArrayList of strings; any other type gives an empty
        // list.
        String[] listitems = new String[0];
        if (itemsx instanceof String[]) {
            listitems = (String[]) itemsx;
        } else if (itemsx instanceof ArrayList) {
            listitems = ((ArrayList<String>) itemsx).toArray(new String[0]);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titlex);
        if (fulllist) {
            // Column sizes match the alternating split: 7 items give ceil(3.5)=4 left and
            // floor(3.5)=3 right, so every slot is filled.
            final String[] left = new String[(int) Math.ceil((double) listitems.length / 2)];
            final String[] right = new String[(int) Math.floor((double) listitems.length / 2)];
            int i_left = 0, i_right = 0;
            for (String listitemx : listitems) {
                if (i_left <= i_right) {
                    left[i_left] = listitemx;
                    i_left++;
                } else {
                    right[i_right] = listitemx;
                    i_right++;
                }
            }
            LinearLayout myLL2 = new LinearLayout(context, null);
            myLL2.setShowDividers(2);
            myLL2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            myLL2.setOrientation(LinearLayout.HORIZONTAL);
            if (new PreferenceStore(context).getString("settings_themetype", "light").equals("dark")) {
                myLL2.setDividerDrawable(context.getResources().getDrawable(R.drawable.list_divider_holo_dark));
            } else {
                myLL2.setDividerDrawable(context.getResources().getDrawable(R.drawable.list_divider_holo_light));
            }
            ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, left);
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, right);
            // Both columns use the wider measured width plus 5%, or WRAP_CONTENT if measuring
            // returned 0.
            itemWidth = Math.max(AppUtils.measureAdapterWidth(context, adapter1), AppUtils.measureAdapterWidth(context, adapter2));
            LinearLayout l1 = viewBuilder.createLinearLayout(context);
            LinearLayout.LayoutParams params;
            if (itemWidth != 0) {
                params = new LinearLayout.LayoutParams(((int) (itemWidth * 1.05)), ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            params.weight = 1.0f;
            l1.setLayoutParams(params);
            l1.setOrientation(LinearLayout.VERTICAL);
            listView = new ListView(context);
            listView.setFastScrollEnabled(true);
            listView.setVerticalScrollBarEnabled(false);
            listView.setCacheColorHint(0x00000000);
            listView.setAdapter(adapter1);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            LinearLayout.LayoutParams params1;
            params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            listView.setLayoutParams(params1);
            l1.addView(listView);
            myLL2.addView(l1);

            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (touchOwner == null) {
                        touchOwner = view;
                    }
                    if (view == touchOwner) {
                        secondListView.dispatchTouchEvent(event);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            activeView = view;
                            touchOwner = null;
                        }
                    }
                    return false;
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    if (callback != null) {
                        if (parent == activeView) {
                            callback.onChosen(position * 2);
                            // tagx is a parallel array or list of values in the original item
                            // order, so it is indexed with the restored index position*2. String[]
                            // and int[] entries are passed on, an int boxed; ArrayList entries are
                            // passed only when they are strings.
                            if (tagx instanceof String[]) {
                                callback.onResult(((String[]) tagx)[position * 2]);
                            } else if (tagx instanceof int[]) {
                                callback.onResult(Integer.valueOf(((int[]) tagx)[position * 2]));
                            } else if (tagx instanceof ArrayList) {
                                Object t2 = ((ArrayList<Object>) tagx).get(position * 2);
                                if (t2 instanceof String) {
                                    callback.onResult((String) t2);
                                }
                            }
                        }
                    }
                }
            });

            LinearLayout l2 = viewBuilder.createLinearLayout(context);
            if (itemWidth != 0) {
                params = new LinearLayout.LayoutParams(((int) (itemWidth * 1.05)), ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            params.weight = 1.0f;
            l2.setLayoutParams(params);
            l2.setWeightSum(1);
            l2.setOrientation(LinearLayout.VERTICAL);

            secondListView = new ListView(context);
            secondListView.setFastScrollEnabled(true);
            secondListView.setCacheColorHint(0x00000000);
            secondListView.setAdapter(adapter2);
            secondListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            LinearLayout.LayoutParams params2;
            params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            secondListView.setLayoutParams(params2);
            l2.addView(secondListView);
            myLL2.addView(l2);

            secondListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (touchOwner == null) {
                        touchOwner = view;
                    }
                    if (view == touchOwner) {
                        listView.dispatchTouchEvent(event);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            activeView = view;
                            touchOwner = null;
                        }
                    }
                    return false;
                }
            });

            secondListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    if (callback != null) {
                        if (parent == activeView) {
                            // Restores the original odd index of a right-column item before
                            // looking up its tag value.
                            callback.onChosen((position * 2) + 1);
                            if (tagx instanceof String[]) {
                                callback.onResult(((String[]) tagx)[(position * 2) + 1]);
                            } else if (tagx instanceof int[]) {
                                callback.onResult(Integer.valueOf(((int[]) tagx)[(position * 2) + 1]));
                            } else if (tagx instanceof ArrayList) {
                                Object t2 = ((ArrayList<Object>) tagx).get((position * 2) + 1);
                                if (t2 instanceof String) {
                                    callback.onResult((String) t2);
                                }
                            }
                        }
                    }
                }
            });

            builder.setView(myLL2);
        } else {
            // Single-column mode: a "nothing yet" label is added as the list's empty view and
            // shows only while the adapter has no rows.
            LinearLayout layoutx = new LinearLayout(context);
            layoutx.setOrientation(LinearLayout.VERTICAL);
            layoutx.setGravity(Gravity.CENTER);
            TextView loading = viewBuilder.createTextView(context, context.getString(R.string.nothing_yet));
            layoutx.addView(loading);
            listView = new ListView(context);
            listView.setCacheColorHint(0x00000000);
            listView.setEmptyView(loading);
            listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, listitems));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    if (callback != null) {
                        // onChosen always comes before onResult, and onResult is skipped when tagx
                        // is null or of another type.
                        callback.onChosen(position);
                        if (tagx instanceof String[]) {
                            callback.onResult(((String[]) tagx)[position]);
                        } else if (tagx instanceof int[]) {
                            callback.onResult(Integer.valueOf(((int[]) tagx)[position]));
                        } else if (tagx instanceof ArrayList) {
                            Object t = ((ArrayList<Object>) tagx).get(position);
                            if (t instanceof String) {
                                callback.onResult((String) t);
                            }
                        }
                    }
                }
            });
            layoutx.addView(listView);
            builder.setView(layoutx);
        }
        return builder;
    }

    public AlertDialog.Builder createFileBrowserDialog(Context contextx, String titlex, String[] extensionsx, String basepathx, final DataSaveServers serversx) {
        context = contextx;
        // Without a start path the browser starts at the external storage root when storage is
        // mounted, even read-only, and at "/" otherwise.
        try {
            if (basepathx == null || basepathx.equals("")) {
                if (servers == null) {
                    String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                        basepathx = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                    } else {
                        basepathx = "/";
                    }
                } else {
                    basepathx = "/";
                }
            }
        } catch (Exception e) {
            basepathx = "/";
        }
        extensionFilters = extensionsx;
        basePath = basepathx;
        servers = serversx;
        try {
            // A start path that does not exist, or any server set, resets browsing to "/". A path
            // naming a file is replaced by its parent folder, so the browser opens where that file
            // lives.
            if (!FileUtils.exists2(basePath) || servers != null) {
                basePath = "/";
            } else {
                if (new File(basePath).isFile()) {
                    basePath = new File(basePath).getParent();
                }
            }
        } catch (Exception e) {
            basePath = "/";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titlex);
        mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        pathLabel = new TextView(context);
        if (!new PreferenceStore(context).getString("settings_themetype", "light").equals("dark")) {
            pathLabel.setTextAppearance(context, R.style.AlertDialogCustom);
        }
        pathLabel.setText(basePath);
        mainLayout.addView(pathLabel);
        statusLabel = new TextView(context);
        if (!new PreferenceStore(context).getString("settings_themetype", "light").equals("dark")) {
            statusLabel.setTextAppearance(context, R.style.AlertDialogCustom);
        }
        statusLabel.setId(1001);
        listView = new ListView(context);
        listView.setCacheColorHint(0x00000000);
        // Tapping a folder row, including "../", lists that folder; file rows do nothing here. If
        // reading the entry's path throws, the parallel folderPaths entry is used.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                DataOther item = fileItems.get(position);
                if (item._filelist_file_isfile == false) {
                    try {
                        listDirectory(item._filelist_file_path);
                    } catch (Exception e) {
                        listDirectory(folderPaths.get(position));
                    }
                }
            }
        });
        mainLayout.addView(listView);
        // listView must exist before this call, because showDirectoryListing sets its adapter
        // immediately.
        listDirectory(basePath);
        builder.setView(mainLayout);
        return builder;
    }

    public void doNothing() {
    }

    /**
     * Lists a local folder into DataOther entries: one info entry first, with the parent path, a
     * root flag and a read error, then one entry per child, sorted by name. It passes them to
     * showDirectoryListing. When servers is set, nothing is listed.
     */
    public void listDirectory(String path) {
        currentPath = path;
        if (servers == null) {
            File file = new File(currentPath);
            final ArrayList<DataOther> listFiles = new ArrayList<DataOther>();
            // first entry carries the folder info
            DataOther item = new DataOther();
            item._filelist_generaltype = "info";
            item._filelist_file_isfile = false;
            item._filelist_file_canberead = true;
            item._filelist_file_canbewritten = true;
            // Only the literal path "/" counts as the top folder; all other paths get a "../" row.
            if (!currentPath.equals("/")) {
                item._filelist_info_istopfolder = false;
            } else {
                item._filelist_info_istopfolder = true;
            }
            item._filelist_info_topfolder = file.getParent();
            item._filelist_file_path = file.getParent();
            // An unreadable folder is flagged here, and showDirectoryListing then shows the error
            // instead of replacing the listing.
            if (file.isDirectory()) {
                if (!file.canRead()) {
                    item._filelist_info_loadingerror = true;
                    item._filelist_info_loadingerrormssg = context.getString(R.string.error_).replace("%message%", file.getName());
                } else {
                    item._filelist_info_loadingerror = false;
                }
            } else {
                item._filelist_info_loadingerror = false;
                item._filelist_info_loadingerrormssg = "";
            }
            listFiles.add(item);
            try {
                // sortOrder is set to "nameasc" right before sorting, so children are ordered by
                // name, ignoring case. If listFiles returns null, Arrays.sort throws and the catch
                // leaves only the info entry.
                File[] files = file.listFiles();
                sortOrder = "nameasc";
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File object1, File object2) {
                        if (sortOrder.equals("dateasc")) {
                            return String.valueOf(object1.lastModified()).compareTo(String.valueOf(object2.lastModified()));
                        }
                        if (sortOrder.equals("datedesc")) {
                            return String.valueOf(object2.lastModified()).compareTo(String.valueOf(object1.lastModified()));
                        }
                        if (sortOrder.equals("nameasc")) {
                            return String.valueOf(object1.getName()).compareToIgnoreCase(String.valueOf(object2.getName()));
                        }
                        if (sortOrder.equals("namedesc")) {
                            return String.valueOf(object2.getName()).compareToIgnoreCase(String.valueOf(object1.getName()));
                        }
                        return String.valueOf(object2.lastModified()).compareTo(String.valueOf(object1.lastModified()));
                    }
                });
                for (File fileloop : files) {
                    item = new DataOther();
                    item._filelist_generaltype = "file";
                    item._filelist_file_name = fileloop.getName();
                    item._filelist_file_path = fileloop.getPath();
                    item._filelist_file_lastmodified = fileloop.lastModified();
                    if (fileloop.isDirectory()) {
                        item._filelist_file_isfile = false;
                        try {
                            // A folder's child count comes from listing it; if that throws, for
                            // example because listFiles returned null, the folder is marked
                            // unreadable and its row shows "-" instead of a count.
                            item._filelist_file_containsamountfiles = (new File(fileloop.getPath())).listFiles().length;
                            item._filelist_file_canberead = true;
                        } catch (Exception e) {
                            item._filelist_file_canberead = false;
                        }
                        item._filelist_file_canbewritten = fileloop.canWrite();
                    } else {
                        item._filelist_file_isfile = true;
                        item._filelist_file_size = fileloop.length();
                        item._filelist_file_containsamountfiles = 0;
                        item._filelist_file_canberead = fileloop.canRead();
                        item._filelist_file_canbewritten = fileloop.canWrite();
                    }
                    listFiles.add(item);
                }
            } catch (Exception e) {
            }
            showDirectoryListing(listFiles);
        } else {
            doNothing();
        }
    }

    /**
     * Turns listDirectory's entries into rows: an optional "../" row, then folders and matching
     * files in their given order. It fills fileItems, folderPaths and listItems in step, so one
     * row position indexes all three, and then installs a themed adapter on listView.
     */
    public void showDirectoryListing(ArrayList<DataOther> listFiles) {
        // An empty list, which listDirectory never passes since it always adds the info entry,
        // shows a retry message and leaves the current listing.
        if (listFiles.size() == 0) {
            AppUtils.showMessage(context, context.getString(R.string.error), context.getString(R.string.please_try_again));
            return;
        }
        DataOther info = listFiles.get(0);
        // On a read error the message is shown and the old rows and path label stay. currentPath
        // has already moved to the failed folder.
        if (info._filelist_info_loadingerror) {
            AppUtils.showMessage(context, context.getString(R.string.error), context.getString(R.string.error_).replace("%message%", info._filelist_info_loadingerrormssg));
            return;
        }
        displayPath = currentPath;
        try {
            pathLabel.setText(displayPath);
        } catch (Exception e) {
        }
        folderPaths = new ArrayList<String>();
        fileItems = new ArrayList<DataOther>();
        listItems = new ArrayList<Map<String, Object>>();
        // The "../" row maps to the info entry, whose path is the parent folder, so the click
        // handler walks up one level.
        if (!info._filelist_info_istopfolder) {
            folderPaths.add(info._filelist_info_topfolder);
            currentItem = new HashMap<String, Object>();
            currentItem.put("line1", "../");
            currentItem.put("line2", context.getString(R.string.go_up));
            currentItem.put("img", android.R.drawable.ic_menu_revert);
            listItems.add(currentItem);
            fileItems.add(info);
        }
        for (DataOther item : listFiles) {
            // Skips the info entry; only child entries become rows below.
            if (!item._filelist_generaltype.equals("file")) {
                continue;
            }
            if (!item._filelist_file_isfile) {
                folderPaths.add(item._filelist_file_path);
                fileItems.add(item);
                currentItem = new HashMap<String, Object>();
                currentItem.put("line1", item._filelist_file_name + "/");
                // Row text for a folder: "docs/" over "3 files (yyyy-MM-dd)", with the date in the
                // device's default time zone.
                String date = " (" + new SimpleDateFormat("yyyy-MM-dd").format(Long.valueOf(item._filelist_file_lastmodified)) + ")";
                String amount;
                if (item._filelist_file_canberead) {
                    // Exactly 1 gives "1 file"; 0 or more than 1 gives "files", such as "0 files".
                    if (item._filelist_file_containsamountfiles == 1) {
                        amount = item._filelist_file_containsamountfiles + " file";
                    } else {
                        amount = item._filelist_file_containsamountfiles + " files";
                    }
                } else {
                    amount = "-";
                }
                currentItem.put("line2", amount + date);
                currentItem.put("img", AccountIcons.getFileIconId("folder"));
                listItems.add(currentItem);
                continue;
            }
            String name = item._filelist_file_name;
            if (extensionFilters == null) {
                fileItems.add(item);
                folderPaths.add(item._filelist_file_path);
                currentItem = new HashMap<String, Object>();
                currentItem.put("line1", name);
                String date = " (" + new SimpleDateFormat("yyyy-MM-dd").format(Long.valueOf(item._filelist_file_lastmodified)) + ")";
                currentItem.put("line2", FileUtils.formatFileSize(item._filelist_file_size) + date);
                currentItem.put("img", AccountIcons.getFileIconId(name));
                listItems.add(currentItem);
                continue;
            }
            // A file is listed if its name ends with any filter, matched case-sensitively. With
            // filters {".txt", ".csv"}, "a.txt" is listed and "a.TXT" is not. break adds a file
            // only once even if several filters match.
            for (int i = 0; i < extensionFilters.length; i++) {
                if (name.endsWith(extensionFilters[i])) {
                    fileItems.add(item);
                    folderPaths.add(item._filelist_file_path);
                    currentItem = new HashMap<String, Object>();
                    currentItem.put("line1", name);
                    String date = " (" + new SimpleDateFormat("yyyy-MM-dd").format(Long.valueOf(item._filelist_file_lastmodified)) + ")";
                    currentItem.put("line2", FileUtils.formatFileSize(item._filelist_file_size) + date);
                    currentItem.put("img", AccountIcons.getFileIconId(name));
                    listItems.add(currentItem);
                    break;
                }
            }
        }

        SimpleAdapter simpleAdapter;
        // The light theme uses the list_item1_popup row layout and the dark theme list_item1; both
        // bind the same keys.
        if (!new PreferenceStore(context).getString("settings_themetype", "light").equals("dark")) {
            simpleAdapter = new SimpleAdapter(
                    context,
                    listItems,
                    R.layout.list_item1_popup,
                    new String[]{"line1", "line2", "img"},
                    new int[]{R.id.text1, R.id.text2, R.id.image1}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    try {
                        String item = (String) listItems.get(position).get("line1");
                        if (item == null || item.equals("")) {
                            if (view.findViewById(R.id.text1) != null) {
                                view.findViewById(R.id.text1).setVisibility(View.GONE);
                                ((TextView) view.findViewById(R.id.text1)).setText("");
                            }
                        } else {
                            if (view.findViewById(R.id.text1) != null) {
                                view.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                                ((TextView) view.findViewById(R.id.text1)).setText(item);
                            }
                        }
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    try {
                        String item2 = (String) listItems.get(position).get("line2");
                        if (item2 == null || item2.equals("")) {
                            if (view.findViewById(R.id.text2) != null) {
                                view.findViewById(R.id.text2).setVisibility(View.GONE);
                                ((TextView) view.findViewById(R.id.text2)).setText("");
                            }
                        } else {
                            if (view.findViewById(R.id.text2) != null) {
                                view.findViewById(R.id.text2).setVisibility(View.VISIBLE);
                                ((TextView) view.findViewById(R.id.text2)).setText(item2);
                            }
                        }
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    return view;
                }

            };
        } else {
            simpleAdapter = new SimpleAdapter(
                    context,
                    listItems,
                    R.layout.list_item1,
                    new String[]{"line1", "line2", "img"},
                    new int[]{R.id.text1, R.id.text2, R.id.image1}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    try {
                        String item = (String) listItems.get(position).get("line1");
                        if (item == null || item.equals("")) {
                            if (view.findViewById(R.id.text1) != null) {
                                view.findViewById(R.id.text1).setVisibility(View.GONE);
                                ((TextView) view.findViewById(R.id.text1)).setText("");
                            }
                        } else {
                            if (view.findViewById(R.id.text1) != null) {
                                view.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                                ((TextView) view.findViewById(R.id.text1)).setText(item);
                            }
                        }
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    try {
                        String item2 = (String) listItems.get(position).get("line2");
                        if (item2 == null || item2.equals("")) {
                            if (view.findViewById(R.id.text2) != null) {
                                view.findViewById(R.id.text2).setVisibility(View.GONE);
                                ((TextView) view.findViewById(R.id.text2)).setText("");
                            }
                        } else {
                            if (view.findViewById(R.id.text2) != null) {
                                view.findViewById(R.id.text2).setVisibility(View.VISIBLE);
                                ((TextView) view.findViewById(R.id.text2)).setText(item2);
                            }
                        }
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    return view;
                }

            };
        }

        // Only Bitmap images are bound here. The "img" values in these rows are resource ids, so
        // the binder returns false and SimpleAdapter sets them as image resources itself.
        simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if ((view instanceof ImageView) & (data instanceof Bitmap)) {
                    ImageView iv = (ImageView) view;
                    Bitmap bm = (Bitmap) data;
                    iv.setImageBitmap(bm);
                    return true;
                }
                return false;
            }
        });
        listView.setAdapter(simpleAdapter);
    }

    /**
     * Scratch row map reused by every row builder; each row gets a new map, so rows already added
     * are not changed.
     */
    Map<String, Object> currentItem;

    /**
     * File save dialog with a file name field and a folder browser.
     */
    public AlertDialog.Builder createFileSaveDialog(Context contextx, String titlex, String nameproposedx, String[] extensionsx, String basepathx, DataSaveServers serversx) {
        // Same folder browser as createFileBrowserDialog, with a file name field above it. Folder
        // taps navigate, and the caller joins currentPath with fileNameField's text.
        context = contextx;
        try {
            if (basepathx == null || basepathx.equals("")) {
                // Without a start path this dialog starts at whatever FileUtils.getStoragePath
                // returns, unlike the open and browse dialogs, which ask Environment directly.
                if (servers == null) {
                    basepathx = FileUtils.getStoragePath(context);
                } else {
                    basepathx = "/";
                }
            }
        } catch (Exception e) {
            basepathx = "/";
        }
        extensionFilters = extensionsx;
        basePath = basepathx;
        defaultFileName = nameproposedx;
        servers = serversx;
        try {
            if (!FileUtils.exists2(basePath) || servers != null) {
                basePath = "/";
            } else {
                if (new File(basePath).isFile()) {
                    basePath = new File(basePath).getParent();
                }
            }
        } catch (Exception e) {
            basePath = "/";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titlex);
        mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        TextView infoLabel = new TextView(context);
        if (!new PreferenceStore(context).getString("settings_themetype", "light").equals("dark")) {
            infoLabel.setTextAppearance(context, R.style.AlertDialogCustom);
        }
        infoLabel.setText(R.string.filename);
        mainLayout.addView(infoLabel);
        fileNameField = new EditText(context);
        // Pre-filled with the proposed name; the caller reads the final name from fileNameField.
        fileNameField.setText(defaultFileName);
        fileNameField.setImeOptions(18);
        fileNameField.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        mainLayout.addView(fileNameField);
        pathLabel = new TextView(context);
        if (!new PreferenceStore(context).getString("settings_themetype", "light").equals("dark")) {
            pathLabel.setTextAppearance(context, R.style.AlertDialogCustom);
        }
        pathLabel.setText(basePath);
        mainLayout.addView(pathLabel);
        statusLabel = new TextView(context);
        if (!new PreferenceStore(context).getString("settings_themetype", "light").equals("dark")) {
            statusLabel.setTextAppearance(context, R.style.AlertDialogCustom);
        }
        statusLabel.setId(1001);
        listView = new ListView(context);
        listView.setCacheColorHint(0x00000000);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                DataOther item = fileItems.get(position);
                if (item._filelist_file_isfile == false) {
                    try {
                        listDirectory(item._filelist_file_path);
                    } catch (Exception e) {
                        listDirectory(folderPaths.get(position));
                    }
                }
            }
        });
        mainLayout.addView(listView);
        // Fills the list at once, so the dialog opens on basePath's contents.
        listDirectory(basePath);
        builder.setView(mainLayout);
        return builder;
    }

    /**
     * Same start-path rules and listing as createFileBrowserDialog, but no item click listener is
     * attached here, so row taps act only if the caller sets one on listView.
     */
    public AlertDialog.Builder createFileOpenDialog(Context contextx, String titlex, String[] extensionsx, String basepathx, DataSaveServers serversx) {
        context = contextx;
        try {
            if (basepathx == null || basepathx.equals("")) {
                if (servers == null) {
                    String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                        basepathx = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                    } else {
                        basepathx = "/";
                    }
                } else {
                    basepathx = "/";
                }
            }
        } catch (Exception e) {
            basepathx = "/";
        }
        extensionFilters = extensionsx;
        basePath = basepathx;
        servers = serversx;
        try {
            if (!FileUtils.exists2(basePath) || servers != null) {
                basePath = "/";
            } else {
                if (new File(basePath).isFile()) {
                    basePath = new File(basePath).getParent();
                }
            }
        } catch (Exception e) {
            basePath = "/";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titlex);
        mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        pathLabel = new TextView(context);
        if (!new PreferenceStore(context).getString("settings_themetype", "light").equals("dark")) {
            pathLabel.setTextAppearance(context, R.style.AlertDialogCustom);
        }
        pathLabel.setText(basePath);
        mainLayout.addView(pathLabel);
        statusLabel = new TextView(context);
        if (!new PreferenceStore(context).getString("settings_themetype", "light").equals("dark")) {
            statusLabel.setTextAppearance(context, R.style.AlertDialogCustom);
        }
        statusLabel.setId(1001);
        listView = new ListView(context);
        listView.setCacheColorHint(0x00000000);
        mainLayout.addView(listView);
        listDirectory(basePath);
        builder.setView(mainLayout);
        return builder;
    }

    /**
     * Shows nearby Wi-Fi networks: it registers a receiver for scan results, turns Wi-Fi on if it
     * is off, and starts a scan. The list fills when the first results broadcast arrives and is
     * rebuilt on each later one.
     */
    public AlertDialog.Builder createWifiDialog(Context contextx, DataSaveServers serversx, String titlex) {
        context = contextx;
        servers = serversx;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titlex);

        mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        statusLabel = new TextView(context);
        if (!new PreferenceStore(context).getString("settings_themetype", "light").equals("dark")) {
            statusLabel.setTextAppearance(context, R.style.AlertDialogCustom);
        }
        statusLabel.setId(1001);
        listView = new ListView(context);
        listView.setCacheColorHint(0x00000000);
        listView.setEmptyView(viewBuilder.createTextView(context, context.getString(R.string.nothing_yet)));
        mainLayout.addView(listView);

        ssidList = new ArrayList<String>();
        bssidList = new ArrayList<String>();
        listItems = new ArrayList<Map<String, Object>>();
        try {
            // Runs on the main thread for every scan-results broadcast, turns each ScanResult into
            // a DataOther and hands the list to showWifiResults. Errors are only logged, so a
            // failed update leaves the previous rows.
            wifiScanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    try {
                        List<ScanResult> mScanResults = wifiManager.getScanResults();
                        ArrayList<DataOther> listItemsx = new ArrayList<DataOther>();
                        DataOther listItemxo;
                        WifiInfo info = wifiManager.getConnectionInfo();
                        for (ScanResult scanResult : mScanResults) {
                            String Log = "list:" + scanResult.SSID;

                            listItemxo = new DataOther();
                            listItemxo._wifilist_bssid = scanResult.BSSID;
                            listItemxo._wifilist_ssid = scanResult.SSID;
                            listItemxo._wifilist_level = scanResult.level;
                            listItemxo._wifilist_frequency = scanResult.frequency;
                            // The network whose BSSID equals the current connection's BSSID is
                            // flagged; a null connection info or BSSID flags none.
                            if (info != null && info.getBSSID() != null && scanResult.BSSID.equals(info.getBSSID())) {
                                listItemxo._wifilist_isconnected = true;
                            }
                            listItemsx.add(listItemxo);
                        }
                        showWifiResults(listItemsx);
                    } catch (Exception e) {
                        Log.e("WIFIPicker1", "error1", e);
                    }
                }
            };
        } catch (Exception e) {
            Log.e("WIFIPicker1", "error2", e);
        }
        // The application context's Wi-Fi service is used, so the manager does not hold on to the
        // dialog's context.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled() == false) {
            try {
                Toast.makeText(context, context.getString(R.string.enabling_item).replace("%item%", "WIFI"), Toast.LENGTH_SHORT).show();
                wifiManager.setWifiEnabled(true);
            } catch (Exception e) {
            }
        }
        // Removes a receiver left from an earlier call, so repeated calls do not stack
        // registrations. The first call throws because nothing is registered yet, and that is only
        // logged.
        try {
            context.unregisterReceiver(wifiScanReceiver);
        } catch (Exception e) {
            Log.e("WIFIPicker3a", "error", e);
        }
        try {
            context.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        } catch (Exception e) {
            Log.e("WIFIPicker3b", "error", e);
        }
        // Scanning starts only after the receiver is registered, so the results broadcast is not
        // missed.
        wifiManager.startScan();

        builder.setView(mainLayout);
        return builder;
    }

    /**
     * Rebuilds the Wi-Fi rows in place and keeps ssidList and bssidList in the same order, so
     * position n of a click gives the SSID and BSSID of row n.
     */
    public void showWifiResults(ArrayList<DataOther> listInfo) {
        listItems.clear();
        ssidList.clear();
        bssidList.clear();
        for (DataOther item : listInfo) {
            // First line reads like "HomeNet (-55dBm)", with " *" added for the connected network;
            // the second reads like "aa:bb:cc:dd:ee:ff (freq: 2437)".
            String line1 = item._wifilist_ssid + " (" + item._wifilist_level + "dBm)";
            if (item._wifilist_isconnected) {
                line1 += " *";
            }
            currentItem = new HashMap<String, Object>();
            currentItem.put("line1", line1);
            currentItem.put("line2", item._wifilist_bssid + " (freq: " + item._wifilist_frequency + ")");
            currentItem.put("img", R.drawable.icon_color_wifi);
            listItems.add(currentItem);
            ssidList.add(item._wifilist_ssid);
            bssidList.add(item._wifilist_bssid);
        }

        SimpleAdapter simpleAdapter;
        if (!new PreferenceStore(context).getString("settings_themetype", "light").equals("dark")) {
            simpleAdapter = new SimpleAdapter(
                    context,
                    listItems,
                    R.layout.list_item1_popup,
                    new String[]{"line1", "line2", "img"},
                    new int[]{R.id.text1, R.id.text2, R.id.image1}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    try {
                        String item = (String) listItems.get(position).get("line1");
                        if (item == null || item.equals("")) {
                            if (view.findViewById(R.id.text1) != null) {
                                view.findViewById(R.id.text1).setVisibility(View.GONE);
                                ((TextView) view.findViewById(R.id.text1)).setText("");
                            }
                        } else {
                            if (view.findViewById(R.id.text1) != null) {
                                view.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                                ((TextView) view.findViewById(R.id.text1)).setText(item);
                            }
                        }
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    try {
                        String item2 = (String) listItems.get(position).get("line2");
                        if (item2 == null || item2.equals("")) {
                            if (view.findViewById(R.id.text2) != null) {
                                view.findViewById(R.id.text2).setVisibility(View.GONE);
                                ((TextView) view.findViewById(R.id.text2)).setText("");
                            }
                        } else {
                            if (view.findViewById(R.id.text2) != null) {
                                view.findViewById(R.id.text2).setVisibility(View.VISIBLE);
                                ((TextView) view.findViewById(R.id.text2)).setText(item2);
                            }
                        }
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    return view;
                }

            };
        } else {
            simpleAdapter = new SimpleAdapter(
                    context,
                    listItems,
                    R.layout.list_item1,
                    new String[]{"line1", "line2", "img"},
                    new int[]{R.id.text1, R.id.text2, R.id.image1}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    try {
                        String item = (String) listItems.get(position).get("line1");
                        if (item == null || item.equals("")) {
                            if (view.findViewById(R.id.text1) != null) {
                                view.findViewById(R.id.text1).setVisibility(View.GONE);
                                ((TextView) view.findViewById(R.id.text1)).setText("");
                            }
                        } else {
                            if (view.findViewById(R.id.text1) != null) {
                                view.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                                ((TextView) view.findViewById(R.id.text1)).setText(item);
                            }
                        }
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    try {
                        String item2 = (String) listItems.get(position).get("line2");
                        if (item2 == null || item2.equals("")) {
                            if (view.findViewById(R.id.text2) != null) {
                                view.findViewById(R.id.text2).setVisibility(View.GONE);
                                ((TextView) view.findViewById(R.id.text2)).setText("");
                            }
                        } else {
                            if (view.findViewById(R.id.text2) != null) {
                                view.findViewById(R.id.text2).setVisibility(View.VISIBLE);
                                ((TextView) view.findViewById(R.id.text2)).setText(item2);
                            }
                        }
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    return view;
                }

            };
        }

        // Same binder as the file list: the Wi-Fi icon is a resource id, so it falls through to
        // SimpleAdapter's own image binding.
        simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if ((view instanceof ImageView) & (data instanceof Bitmap)) {
                    ImageView iv = (ImageView) view;
                    Bitmap bm = (Bitmap) data;
                    iv.setImageBitmap(bm);
                    return true;
                }
                return false;
            }
        });
        listView.setAdapter(simpleAdapter);
    }

    /**
     * Proposed name shown in the save dialog's name field.
     */
    String defaultFileName;
    /**
     * Adapter of the multi-select list; the caller reads the checked items from it.
     */
    public SelectableListAdapter pickerAdapter = null;

    /**
     * Position chooser with a multi-select list below it.
     */
    public AlertDialog.Builder createMultiSelectDialog(Context contextx, String titlex, ArrayList<DataList> listitems, int ipx, int ipy, int numberx, int numbery) {
        // Builds the same position chooser as createPositionDialog, without header or divider,
        // above a list whose rows are drawn by SelectableListAdapter with the list_item1_check
        // layout.
        context = contextx;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titlex);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        RadioGroup radiogroup;
        if (numbery == 1 && numberx <= 6) {
            radiogroup = new RadioGroup(context);
            radiogroup.setOrientation(LinearLayout.HORIZONTAL);
            radiogroup.setLayoutParams(
                    new RadioGroup.LayoutParams(
                            RadioGroup.LayoutParams.WRAP_CONTENT,
                            RadioGroup.LayoutParams.WRAP_CONTENT
                    )
            );
            if (numberx > 0) {
                radioButton1 = new RadioButton(context);
                radioButton1.setText("1");
                radiogroup.addView(radioButton1);
            }
            if (numberx > 1) {
                radioButton2 = new RadioButton(context);
                radioButton2.setText("2");
                radiogroup.addView(radioButton2);
            }
            if (numberx > 2) {
                radioButton3 = new RadioButton(context);
                radioButton3.setText("3");
                radiogroup.addView(radioButton3);
            }
            if (numberx > 3) {
                radioButton4 = new RadioButton(context);
                radioButton4.setText("4");
                radiogroup.addView(radioButton4);
            }
            if (numberx > 4) {
                radioButton5 = new RadioButton(context);
                radioButton5.setText("5");
                radiogroup.addView(radioButton5);
            }
            if (numberx > 5) {
                radioButton6 = new RadioButton(context);
                radioButton6.setText("6");
                radiogroup.addView(radioButton6);
            }
            if (ipx == 1 && numberx > 0) {
                radioButton1.setChecked(true);
            } else if (ipx == 2 && numberx > 1) {
                radioButton2.setChecked(true);
            } else if (ipx == 3 && numberx > 2) {
                radioButton3.setChecked(true);
            } else if (ipx == 4 && numberx > 3) {
                radioButton4.setChecked(true);
            } else if (ipx == 5 && numberx > 4) {
                radioButton5.setChecked(true);
            } else if (ipx == 6 && numberx > 5) {
                radioButton6.setChecked(true);
            } else {
                radioButton1.setChecked(true);
            }
            if (numberx == 2 && numbery == 1) {
                radioButton1.setText(R.string.left);
                radioButton2.setText(R.string.right);
            }
        } else {
            positionSpinner = new Spinner(context);
            ArrayList<String> spinnerArray1 = new ArrayList<String>();
            ArrayList<String> spinnerArray2 = new ArrayList<String>();
            for (int ni = 1; ni <= numbery; ni++) {
                for (int ni2 = 1; ni2 <= numberx; ni2++) {
                    spinnerArray1.add("X:" + ni2 + " - Y:" + ni);
                    spinnerArray2.add("x" + ni2 + "y" + ni);
                }
            }
            xLabels = spinnerArray1.toArray(new String[0]);
            xyValues = spinnerArray2.toArray(new String[0]);
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, xLabels);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            positionSpinner.setAdapter(spinnerArrayAdapter);
            radiogroup = null;
        }
        listView = new ListView(context);
        listView.setCacheColorHint(0x00000000);
        listView.setEmptyView(viewBuilder.createTextView(context, context.getString(R.string.nothing_yet)));
        // The string argument is passed to SelectableListAdapter, where it selects the list mode.
        pickerAdapter = new SelectableListAdapter(context, R.layout.list_item1_check, listitems, "getPickLeftRightMultiSelectList");
        listView.setAdapter(pickerAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // As in createPositionDialog, a 1x1 grid adds no chooser, a single row of up to six adds
        // the radio group, and anything else adds the spinner preselected on "x<ipx>y<ipy>".
        if (numberx == 1 && numbery == 1) {
        } else if (numbery == 1 && numberx <= 6) {
            layout.addView(radiogroup);
        } else {
            layout.addView(positionSpinner);
            for (int ni = 0; ni < xyValues.length; ni++) {
                if (xyValues[ni].equals("x" + ipx + "y" + ipy)) {
                    positionSpinner.setSelection(ni);
                    break;
                }
            }
        }
        layout.addView(listView);
        builder.setView(layout);
        return builder;
    }

    /**
     * Discovery state shared by the search thread and stopDiscovery: the JmDNS instance and the
     * multicast lock taken for the search.
     */
    JmDNS jmdns = null;
    /**
     * Service type to browse; set by createBonjourDialog before the search thread starts.
     */
    String serviceType = "_http._tcp.local.";
    WifiManager.MulticastLock multicastLock = null;
    /**
     * One DataOther per listed service, in the same order as listItems, so row n of the Bonjour
     * list is bonjourItems.get(n).
     */
    public ArrayList<DataOther> bonjourItems = new ArrayList<DataOther>();

    /**
     * Ends a search: releases the multicast lock at once, then unregisters and closes JmDNS on a
     * new thread, so the caller does not wait for them. Failures are ignored, including a jmdns
     * that was never created.
     */
    public void stopDiscovery() {
        if (multicastLock != null) {
            try {
                multicastLock.release();
            } catch (Exception e) {
            }
        }
        stopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    jmdns.unregisterAllServices();
                } catch (Exception e) {
                }
                try {
                    jmdns.close();
                } catch (Exception e) {
                }
            }
        });
        stopThread.start();
    }

    /**
     * Posts results from the search thread back to the thread that constructed this object.
     */
    public Handler handler;

    /**
     * Starts an mDNS search on a background thread and returns at once. The dialog shows
     * "searching" until the thread posts an adapter over listItems to the handler; if nothing was
     * found the label changes to "nothing found".
     */
    public AlertDialog.Builder createBonjourDialog(final Context contextx, String titlex, String typex) {
        context = contextx;
        serviceType = typex;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titlex);

        mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        statusLabel = new TextView(context);
        if (!new PreferenceStore(context).getString("settings_themetype", "light").equals("dark")) {
            statusLabel.setTextAppearance(context, R.style.AlertDialogCustom);
        }
        statusLabel.setId(1001);
        // The searching label is both shown in the layout and set as the list's empty view, so it
        // disappears once rows arrive.
        searchingLabel = viewBuilder.createTextView(context, context.getString(R.string.searching));
        mainLayout.addView(searchingLabel);
        listView = new ListView(context);
        listView.setCacheColorHint(0x00000000);
        listView.setEmptyView(searchingLabel);
        mainLayout.addView(listView);

        // Results of a previous search are dropped before the new search starts filling both
        // parallel lists.
        listItems = new ArrayList<Map<String, Object>>();
        listItems.clear();
        bonjourItems.clear();

        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
                    // Multicast packets are filtered on Android unless a multicast lock is held,
                    // so the lock is taken before JmDNS starts listening.
                    multicastLock = wifi.createMulticastLock("SeldeTraMulticastLock");
                    try {
                        multicastLock.setReferenceCounted(true);
                    } catch (Exception e) {
                    }
                    try {
                        multicastLock.acquire();
                    } catch (Exception e) {
                    }
                    // WifiInfo gives the IPv4 address as an int with the first octet in the low
                    // byte. Taking bytes from low to high restores network order, so octets 192,
                    // 168, 1 and 20 from low to high give 192.168.1.20. Without a connection the
                    // int is 0, which gives 0.0.0.0.
                    int intaddr = wifi.getConnectionInfo().getIpAddress();
                    byte[] byteaddr = new byte[]{(byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff)};
                    InetAddress inetAddress = InetAddress.getByAddress(byteaddr);
                    jmdns = JmDNS.create(inetAddress);
                    // Some types widen the search: WebDAV also lists plain HTTP services, SFTP
                    // also lists sftp-ssh and ssh, and any type starting "_tftp." lists both TCP
                    // and UDP TFTP. Each list call waits up to 2 seconds; any other type is
                    // searched alone for up to 4 seconds.
                    if (serviceType.equals("_webdav._tcp.local.")) {
                        ServiceInfo[] serviceInfos = jmdns.list("_webdav._tcp.local.", 2000);
                        for (int i = 0; i < serviceInfos.length; i++) {
                            addBonjourService(serviceInfos[i]);
                        }
                        serviceInfos = jmdns.list("_http._tcp.local.", 2000);
                        for (int i = 0; i < serviceInfos.length; i++) {
                            addBonjourService(serviceInfos[i]);
                        }
                    } else if (serviceType.equals("_sftp._tcp.local.")) {
                        ServiceInfo[] serviceInfos = jmdns.list("_sftp._tcp.local.", 2000);
                        for (int i = 0; i < serviceInfos.length; i++) {
                            addBonjourService(serviceInfos[i]);
                        }
                        serviceInfos = jmdns.list("_sftp-ssh._tcp.local.", 2000);
                        for (int i = 0; i < serviceInfos.length; i++) {
                            addBonjourService(serviceInfos[i]);
                        }
                        serviceInfos = jmdns.list("_ssh._tcp.local.", 2000);
                        for (int i = 0; i < serviceInfos.length; i++) {
                            addBonjourService(serviceInfos[i]);
                        }
                    } else if (serviceType.startsWith("_tftp.")) {
                        ServiceInfo[] serviceInfos = jmdns.list("_tftp._tcp.local.", 2000);
                        for (int i = 0; i < serviceInfos.length; i++) {
                            addBonjourService(serviceInfos[i]);
                        }
                        serviceInfos = jmdns.list("_tftp._udp.local.", 2000);
                        for (int i = 0; i < serviceInfos.length; i++) {
                            addBonjourService(serviceInfos[i]);
                        }
                    } else {
                        ServiceInfo[] serviceInfos = jmdns.list(serviceType, 4000);
                        for (int i = 0; i < serviceInfos.length; i++) {
                            addBonjourService(serviceInfos[i]);
                        }
                    }
                    // Discovery ends once all lists return, before the UI update, so the lock is
                    // not kept while the user picks.
                    stopDiscovery();
                    // The adapter is built on the handler's thread, because views may only be
                    // touched from the thread that owns them.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SimpleAdapter simpleAdapter;
                            if (!new PreferenceStore(context).getString("settings_themetype", "light").equals("dark")) {
                                simpleAdapter = new SimpleAdapter(
                                        context,
                                        listItems,
                                        R.layout.list_item1_popup,
                                        new String[]{"line1", "line2", "img"},
                                        new int[]{R.id.text1, R.id.text2, R.id.image1}) {
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        View view = super.getView(position, convertView, parent);
                                        try {
                                            String item = (String) listItems.get(position).get("line1");
                                            if (item == null || item.equals("")) {
                                                if (view.findViewById(R.id.text1) != null) {
                                                    view.findViewById(R.id.text1).setVisibility(View.GONE);
                                                    ((TextView) view.findViewById(R.id.text1)).setText("");
                                                }
                                            } else {
                                                if (view.findViewById(R.id.text1) != null) {
                                                    view.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                                                    ((TextView) view.findViewById(R.id.text1)).setText(item);
                                                }
                                            }
                                        } catch (Exception e) {
                                        } catch (Error e) {
                                        }
                                        try {
                                            String item2 = (String) listItems.get(position).get("line2");
                                            if (item2 == null || item2.equals("")) {
                                                if (view.findViewById(R.id.text2) != null) {
                                                    view.findViewById(R.id.text2).setVisibility(View.GONE);
                                                    ((TextView) view.findViewById(R.id.text2)).setText("");
                                                }
                                            } else {
                                                if (view.findViewById(R.id.text2) != null) {
                                                    view.findViewById(R.id.text2).setVisibility(View.VISIBLE);
                                                    ((TextView) view.findViewById(R.id.text2)).setText(item2);
                                                }
                                            }
                                        } catch (Exception e) {
                                        } catch (Error e) {
                                        }
                                        return view;
                                    }

                                };
                            } else {
                                simpleAdapter = new SimpleAdapter(
                                        context,
                                        listItems,
                                        R.layout.list_item1,
                                        new String[]{"line1", "line2", "img"},
                                        new int[]{R.id.text1, R.id.text2, R.id.image1}) {
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        View view = super.getView(position, convertView, parent);
                                        try {
                                            String item = (String) listItems.get(position).get("line1");
                                            if (item == null || item.equals("")) {
                                                if (view.findViewById(R.id.text1) != null) {
                                                    view.findViewById(R.id.text1).setVisibility(View.GONE);
                                                    ((TextView) view.findViewById(R.id.text1)).setText("");
                                                }
                                            } else {
                                                if (view.findViewById(R.id.text1) != null) {
                                                    view.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                                                    ((TextView) view.findViewById(R.id.text1)).setText(item);
                                                }
                                            }
                                        } catch (Exception e) {
                                        } catch (Error e) {
                                        }
                                        try {
                                            String item2 = (String) listItems.get(position).get("line2");
                                            if (item2 == null || item2.equals("")) {
                                                if (view.findViewById(R.id.text2) != null) {
                                                    view.findViewById(R.id.text2).setVisibility(View.GONE);
                                                    ((TextView) view.findViewById(R.id.text2)).setText("");
                                                }
                                            } else {
                                                if (view.findViewById(R.id.text2) != null) {
                                                    view.findViewById(R.id.text2).setVisibility(View.VISIBLE);
                                                    ((TextView) view.findViewById(R.id.text2)).setText(item2);
                                                }
                                            }
                                        } catch (Exception e) {
                                        } catch (Error e) {
                                        }
                                        return view;
                                    }

                                };
                            }

                            simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                                public boolean setViewValue(View view, Object data, String textRepresentation) {
                                    if ((view instanceof ImageView) & (data instanceof Bitmap)) {
                                        ImageView iv = (ImageView) view;
                                        Bitmap bm = (Bitmap) data;
                                        iv.setImageBitmap(bm);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            listView.setAdapter(simpleAdapter);
                            // Only an empty result changes the label's text; with rows the label
                            // is hidden as the empty view.
                            if (listItems.size() == 0) {
                                searchingLabel.setText(R.string.nothing_found);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("Error bonjour", "Error bonjour", e);
                }
            }
        });

        searchThread.start();

        builder.setView(mainLayout);
        return builder;
    }

    /**
     * Turns one discovered service into a row and a DataOther at matching positions. Null fields
     * become empty values so later reads need no null checks. Services without any host address
     * are skipped.
     */
    public void addBonjourService(ServiceInfo serviceInfo) {
        String line1 = "Service : " + serviceInfo.getName();
        String name = serviceInfo.getName();
        String qualifiedName = serviceInfo.getQualifiedName();
        String nicetext = serviceInfo.getNiceTextString();
        String servicetype = serviceInfo.getType();
        String subtype = serviceInfo.getSubtype();
        String typeWithSubtype = serviceInfo.getTypeWithSubtype();
        String domain = serviceInfo.getDomain();
        String[] urls = serviceInfo.getURLs();
        String[] hostaddresses = serviceInfo.getHostAddresses();
        String server = serviceInfo.getServer();
        int port = serviceInfo.getPort();
        String protocol = serviceInfo.getProtocol();
        String application = serviceInfo.getApplication();
        // A service without a name is shown as "No name".
        if (name == null) {
            name = "No name";
        }
        if (qualifiedName == null) {
            qualifiedName = "";
        }
        if (nicetext == null) {
            nicetext = "";
        }
        if (servicetype == null) {
            servicetype = "";
        }
        if (subtype == null) {
            subtype = "";
        }
        if (typeWithSubtype == null) {
            typeWithSubtype = "";
        }
        if (domain == null) {
            domain = "";
        }
        if (urls == null) {
            urls = new String[0];
        }
        if (hostaddresses == null) {
            hostaddresses = new String[0];
        }
        if (server == null) {
            server = "";
        }
        if (protocol == null) {
            protocol = "";
        }
        if (application == null) {
            application = "";
        }
        // Only the first URL is kept as the main one; all of them stay in _bonjourlist_urls.
        String url = "";
        if (urls.length > 0) {
            url = urls[0];
        }
        // prefer an IPv4 address, else take the first one
        String hostaddress = "";
        if (hostaddresses.length > 0) {
            for (String addr : hostaddresses) {
                if (addr.contains(".")) {
                    hostaddress = addr;
                    break;
                }
            }
            if (hostaddress.equals("")) {
                hostaddress = hostaddresses[0];
            }
        }
        if (hostaddress.equals("")) {
            return;
        }
        currentItem = new HashMap<String, Object>();
        currentItem.put("line1", name);
        currentItem.put("line2", hostaddress + ":" + port + " (" + application + ")");
        currentItem.put("img", R.drawable.icon_color_wifi);
        listItems.add(currentItem);
        DataOther listo = new DataOther();
        listo._bonjourlist_name = name;
        listo._bonjourlist_qualifiedname = qualifiedName;
        listo._bonjourlist_nicetext = nicetext;
        listo._bonjourlist_servicetype = servicetype;
        listo._bonjourlist_subtype = subtype;
        listo._bonjourlist_typewithsubtype = typeWithSubtype;
        listo._bonjourlist_domain = domain;
        listo._bonjourlist_urls = urls;
        listo._bonjourlist_hostaddresses = hostaddresses;
        listo._bonjourlist_server = server;
        listo._bonjourlist_port = port;
        listo._bonjourlist_protocol = protocol;
        listo._bonjourlist_application = application;
        listo._bonjourlist_url = url;
        listo._bonjourlist_hostaddress = hostaddress;
        bonjourItems.add(listo);
    }

    /**
     * Between Lollipop and Marshmallow, when FileUtils.isStorageEmpty() is false and the stored
     * flag is unset, it shows an information dialog about storage write permission. From
     * Marshmallow on, it requests storage read and write permissions if write is not yet granted.
     * Below Lollipop nothing happens.
     */
    public void requestStoragePermission(String permission, final Activity activityx) {
        final PreferenceStore prefs = new PreferenceStore(activityx);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M && !FileUtils.isStorageEmpty() && prefs.getBoolean("sdcardwrite1_fj943h7t4", false) == false) {
            if (prefs.getBoolean("sdcardwrite1_fj943h7t4", false) == false) {
                // The dialog is built on the activity's UI thread, so this method may be called
                // from any thread.
                activityx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AlertDialog.Builder b = createMessageDialog(activityx, activityx.getString(R.string.information), activityx.getString(R.string.able_write_sdcard_give_permission).replace("%account%", activityx.getString(R.string.storage_permission)));
                            // Relies on createMessageDialog having just run: it set context to the
                            // activity and created dontShowAgainBox, which this button reads.
                            b.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    boolean bw = dontShowAgainBox.isChecked();
                                    try {
                                        // The checkbox state is stored under the same key tested
                                        // above, so a ticked box stops this dialog from appearing
                                        // again.
                                        prefs.putBoolean("sdcardwrite1_fj943h7t4", bw);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            b.show();
                        } catch (Exception e) {
                        } catch (Error e) {
                        }
                    }
                });
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                if (androidx.core.content.ContextCompat.checkSelfPermission(activityx, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    ArrayList<String> mPerms = new ArrayList<String>();
                    // Always true on the Marshmallow-and-later branch, so READ_EXTERNAL_STORAGE is
                    // always requested together with write.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mPerms.add("android.permission.READ_EXTERNAL_STORAGE");
                    }
                    mPerms.add("android.permission.WRITE_EXTERNAL_STORAGE");
                    // Request code 9 identifies this request in the activity's
                    // onRequestPermissionsResult; the answer is not handled in this class.
                    androidx.core.app.ActivityCompat.requestPermissions(activityx, mPerms.toArray(new String[0]), 9);
                }
            } catch (Exception e) {
            }
        }
    }
}
