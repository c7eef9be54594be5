/*
 * Builds Android views and widgets in code, each method returning a view with preset orientation,
 * layout params, text or input rules for the caller to attach. Composite builders call the simpler
 * ones: createLabeledTextRow makes a value TextView, createLabeledRow adds a bold label in front
 * of it, and createRowLayout puts both in a horizontal row. The factory keeps no fields, so its
 * methods can be called in any order and from any screen. The short-named methods at the end only
 * forward to these builders.
 */
package com.seldetra.synchronizeultimate.classes.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.util.PreferenceStore;

public class ViewFactory {

	// Views


	public RelativeLayout createRelativeLayout(Context context) {
		RelativeLayout layout = new RelativeLayout(context);
		// The params are LinearLayout params, so this layout is sized for a LinearLayout parent:
		// full width and as tall as its children.
		LinearLayout.LayoutParams layoutParams =
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			);
		layout.setLayoutParams(layoutParams);
		return layout;
	}

	/**
	 * Returned without layout params, so the parent's defaults apply when it is added.
	 */
	public ScrollView createScrollView(Context context) {
		ScrollView layout = new ScrollView(context);
		return layout;
	}

	public LinearLayout createVerticalLayout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	public LinearLayout createHorizontalLayout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(
			new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			)
		);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		return layout;
	}

	public LinearLayout createWrapHorizontalLayout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(
			new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			)
		);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		return layout;
	}

	public LinearLayout createWeightedVerticalLayout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Weight 1 makes this layout share a LinearLayout parent's leftover space with its
		// siblings in proportion to their weights; alone it takes all of it.
		layout.setLayoutParams(
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT,
				1.0f
			)
		);
		return layout;
	}

	public FrameLayout createFrameLayout(Context context) {
		FrameLayout layout = new FrameLayout(context);
		// LinearLayout params with weight 1, so the frame fills leftover space when placed in a
		// LinearLayout, like the weighted vertical layout.
		layout.setLayoutParams(
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT,
				1.0f)
		);
		return layout;
	}

	public LinearLayout createRowLayout(Context context, TextView labelView, TextView valueView) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT
				)
		);

		// Order sets the on-screen order: the label first, then the value.
		layout.addView(labelView);
		layout.addView(valueView);
		return layout;
	}

	public LinearLayout createLabeledRow(Context context, String labelString, TextView valueView) {
		TextView labelView = createTextView(context, labelString);
		labelView.setTypeface(null, Typeface.BOLD);
		// The label's 0.6 weight divides the row's width against the value view's weight, for
		// example the 0.4 set by createLabeledTextRow.
		labelView.setLayoutParams(
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				0.6f
			)
		);

		return createRowLayout(context, labelView, valueView);
	}

	public LinearLayout createLabeledTextRow(Context context, String labelString, String valueString) {
		TextView valueView = createTextView(context, valueString);
		valueView.setLayoutParams(
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				0.4f
			)
		);

		return createLabeledRow(context, labelString, valueView);
	}

	public TextView createSeparatorTextView(Context context, String text) {
		TextView txt = new TextView(
				context, null,
				android.R.attr.listSeparatorTextViewStyle
		);
		txt.setTextColor(Color.parseColor("#949494"));
		// Before Ice Cream Sandwich the header text is upper-cased here; from that version on it
		// is shown as given.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			txt.setText(text.toUpperCase());
		} else {
			txt.setText(text);
		}
		return txt;
	}

	public TextView createSpacerTextView(Context context) {
		TextView txt = new TextView(context);
		// A single space gives the view one line of text height, so it adds vertical space without
		// visible content.
		txt.setText(" ");
		return txt;
	}

    public HorizontalScrollView createHorizontalScrollView(Context context) {
        HorizontalScrollView view = new HorizontalScrollView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    public ImageView createImageView(Context context) {
        ImageView view = new ImageView(context);

        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // CENTER_INSIDE scales an image down to fit the view but never scales it up.
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        return view;
    }

	public TextView createTextView(Context context, String text) {
		TextView txt = new TextView(context);
		txt.setText(text);
		return txt;
	}

	public TextView createRedTextView(Context context, String text) {
		TextView txt = new TextView(context);
		txt.setTextColor(0xFFFF0D00);
		txt.setText(text);
		return txt;
	}

	@SuppressLint("NewApi")
	public View createDivider(Context con) {
		View view = new View(con);
		Drawable dividerDrawable = null;
		PreferenceStore settings = new PreferenceStore(con);
		// The theme comes from the saved "settings_themetype" setting, with "light" used when it
		// is unset.
		String theme = settings.getString("settings_themetype", "light");
		if (theme.equals("dark"))
			dividerDrawable = con.getResources().getDrawable(R.drawable.list_divider_holo_light);
		else
			dividerDrawable = con.getResources().getDrawable(R.drawable.list_divider_holo_light);

		// setBackground exists only from Jelly Bean, so older platforms use setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
			view.setBackgroundDrawable(dividerDrawable);
		else
			view.setBackground(dividerDrawable);
		// The divider is full width and exactly as tall as the drawable's intrinsic height.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				dividerDrawable.getIntrinsicHeight()
		);
		view.setLayoutParams(layoutParams);
		return view;
	}

	public EditText createEditText(Context context, String text) {

		EditText editText = new EditText(context);
		// String concatenation turns a null text into the four letters "null" in the field.
		editText.setText("" + text);

		editText.setSingleLine();

		// Sets the background drawable to full opacity (255 of 255).
		editText.getBackground().setAlpha(255);

		return editText;
	}

	public EditText createMultiLineEditText(Context context, String text, int lines) {

		EditText editText = new EditText(context);
		editText.setText("" + text);
		editText.setGravity(Gravity.LEFT | Gravity.TOP);
		editText.setLines(lines);

		editText.getBackground().setAlpha(255);

		return editText;
	}

	public EditText createFloatEditText(Context context, float value, float min, float max) {
		EditText editText = new EditText(context);
		// The initial value is set before the filter is installed, so it is not checked against
		// the range.
		editText.setText("" + value);
		editText.setSingleLine();
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_NORMAL);
		editText.getBackground().setAlpha(255);
		// Each edit is spliced into the current text and kept only if the result parses as a float
		// within min and max, in either order. With range 0 to 10 and text "5", typing "0" gives
		// "50" and is dropped. A deletion's replacement is already empty, so deletions always take
		// effect.
		editText.setFilters(new InputFilter[] { new RangeInputFilter(min, max)});
		return editText;
	}

	public EditText createIntEditText(Context context, int value, int min, int max) {
		EditText editText = new EditText(context);
		editText.setText("" + value);
		editText.setSingleLine();
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Only the digits 0 to 9 are accepted, so no minus sign or decimal point can be typed.
		editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		return editText;
	}

	public EditText createLongEditText(Context context, long value, long min, long max) {
		EditText editText = new EditText(context);
		editText.setText("" + value);
		editText.setSingleLine();
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Same digit-only input as createIntEditText, for long values.
		editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		return editText;
	}

	public CheckBox createCheckBox(Context context, String text, boolean checked) {
		CheckBox checkBox = new CheckBox(context);
		checkBox.setText(text);
		checkBox.setChecked(checked);
		return checkBox;
	}

	public Spinner createSpinner(Context context, String stringArrayResourceId[]) {
		Spinner spinner = new Spinner(context);

		// The spinner shows the given strings in array order, with the platform's simple item and
		// dropdown layouts.
		ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, stringArrayResourceId);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);

		return spinner;
	}

	public Button createRelativeButton(Context context) {
		LayoutInflater inf = LayoutInflater.from(context);
		// Inflated with no root, and Button01 is taken from the result; its layout params are then
		// replaced with RelativeLayout wrap-content params.
		View button1View = inf.inflate(R.layout.part_button1, null, false);
		Button button1 = (Button) button1View.findViewById(R.id.Button01);
		RelativeLayout.LayoutParams button1Params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		button1.setLayoutParams(button1Params);
		return button1;
	}

	public Button inflateButton(Context context) {
		LayoutInflater inf = LayoutInflater.from(context);
		View button1View = inf.inflate(R.layout.part_button1, null, false);
		Button button1 = (Button) button1View.findViewById(R.id.Button01);
		// Weight 1 lets several such buttons in one horizontal LinearLayout share its width
		// equally.
		LinearLayout.LayoutParams button1Params = new LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0F);
		button1.setLayoutParams(button1Params);
		return button1;
	}

	// The names most screens call these builders by.
	public TextView createSpacer(Context context) {
		return createSpacerTextView(context);
	}
	public TextView createLabel(Context context, String text) {
		return createTextView(context, text);
	}
	public TextView createText(Context context, String text) {
		return createTextView(context, text);
	}
	/**
	 * This and the next three names all return the same separator-styled TextView from
	 * createSeparatorTextView.
	 */
	public TextView createHeader(Context context, String text) {
		return createSeparatorTextView(context, text);
	}
	public TextView createTitle(Context context, String text) {
		return createSeparatorTextView(context, text);
	}
	public TextView createSectionTitle(Context context, String text) {
		return createSeparatorTextView(context, text);
	}
	public TextView createSectionHeader(Context context, String text) {
		return createSeparatorTextView(context, text);
	}
	public LinearLayout createLinearLayout(Context context) {
		return createVerticalLayout(context);
	}
	public LinearLayout createLayout(Context context) {
		return createVerticalLayout(context);
	}
	public View createSeparator(Context context) {
		return createDivider(context);
	}
	public Button createButton(Context context) {
		return inflateButton(context);
	}
	/**
	 * Forwards to createIntEditText, so the field accepts digits only.
	 */
	public EditText createNumberEditText(Context context, int value, int min, int max) {
		return createIntEditText(context, value, min, max);
	}
}
