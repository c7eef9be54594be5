/*
 * Builds single Android views in code with preset layout params, orientation, text and input
 * settings, for screens assembled without XML. The row builders chain together: createLabeledRow
 * makes the value text, createLabelRow adds a bold label on its left, and createPairRow puts both
 * in one horizontal row. Numeric fields narrow input through input type and key listener, and the
 * float field adds FloatRangeFilter. The layout params type chosen for each view matches the kind
 * of parent it is meant to join, and the caller adds the result to that parent.
 */
package com.seldetra.synchronizeultimate.classes.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.util.ActivityHelper;

public class LayoutFactory { 
	
	public LayoutFactory() {
		
	}

    /**
     * Both row children are FILL_PARENT with weights, so LinearLayout removes the overflow in
     * proportion to weight. In a 1000px row the 0.60 label ends up 400px wide and this 0.40 value
     * 600px.
     */
    public LinearLayout createLabeledRow(Context cCon, String value1, String value2) {
    	TextView tRight = createTextView(cCon,value2);
    	tRight.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,0.40f));
    	return createLabelRow(cCon,value1,tRight);
    }
    
    /**
     * Inflating with a null root drops the XML root's layout attributes, so RelativeLayout params
     * are set here and the button suits a RelativeLayout parent.
     */
    public Button inflateButton(Context cCon) {
		LayoutInflater inflater = LayoutInflater.from(cCon);
		View prefsView = inflater.inflate(R.layout.part_button1, null, false);
 		Button button = (Button)prefsView.findViewById(R.id.Button01);
		button.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    	return button;
    }
    
    @SuppressLint("NewApi")
	public View createDivider(Context cCon) {
		//Get theme
	    View addView = new View(cCon);
	    Drawable drawab;
		ActivityHelper cActivityHelper = new ActivityHelper(cCon);
		if(cActivityHelper.getSetting("settings_themetype","light").equals("dark")) {
			drawab = cCon.getResources().getDrawable(R.drawable.list_divider_holo_light);
		} else {
			drawab = cCon.getResources().getDrawable(R.drawable.list_divider_holo_light);
		}	
	    // setBackground only exists from API 16; older devices use setBackgroundDrawable.
	    if (Build.VERSION.SDK_INT < 16) {
	    	addView.setBackgroundDrawable(drawab);
	    } else {
	    	addView.setBackground(drawab);
	    }
	    // The height is the divider image's own height, so the view is one divider line tall.
	    // Plain ViewGroup params let it join any parent.
	    addView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,drawab.getIntrinsicHeight()));
	    return addView;
    }
	
    public FrameLayout createFrameLayout(Context cCon) {
    	FrameLayout cFrameLayout = new FrameLayout(cCon);
    	// Weight 1 in a LinearLayout parent makes the frame take whatever space its siblings
    	// leave.
    	cFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT, 1));
    	return cFrameLayout;

    }
    
    public HorizontalScrollView createHorizontalScrollView(Context cCon) {
    	HorizontalScrollView a1=new HorizontalScrollView(cCon);
    	// FrameLayout params, so this and the image view suit a FrameLayout parent such as a
    	// ScrollView.
    	a1.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
    	return a1;

    }
    
    public ImageView createImageView(Context cCon) {
    	ImageView cImageView = new ImageView(cCon);
    	cImageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
    	cImageView.setScaleType(ScaleType.CENTER_INSIDE);
    	return cImageView;

    }
    
    /**
     * No layout params are set, so the parent's defaults apply when it is added.
     */
    public LinearLayout createVerticalLayout(Context cCon) {
    	LinearLayout pLayout = new LinearLayout(cCon);
    	pLayout.setOrientation(LinearLayout.VERTICAL);
    	return pLayout;

    }
    
    public LinearLayout createHorizontalLayout(Context cCon) {
    	LinearLayout pLayout = new LinearLayout(cCon);
    	pLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
    	pLayout.setOrientation(LinearLayout.HORIZONTAL);
    	return pLayout;

    }
    
    public LinearLayout createWrapHorizontalLayout(Context cCon) {
    	LinearLayout pLayout = new LinearLayout(cCon);
    	pLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
    	pLayout.setOrientation(LinearLayout.HORIZONTAL);
    	return pLayout;

    }
    
    public LinearLayout createWeightedVerticalLayout(Context cCon) {
    	LinearLayout pLayout = new LinearLayout(cCon);
    	pLayout.setOrientation(LinearLayout.VERTICAL);
    	pLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT, 1));
    	return pLayout;

    }
    
    public RelativeLayout createRelativeLayout(Context cCon) {
    	RelativeLayout rl = new RelativeLayout(cCon);
    	rl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
    	return rl;
    }
    
    public ScrollView createScrollView(Context cCon) {
    	ScrollView sv = new ScrollView(cCon);
    	return sv;
    }
    
    /**
     * A single space gives the view one line of text height.
     */
    public TextView createSpacer(Context cCon) {
    	TextView tView = new TextView(cCon);
    	tView.setText(" ");
    	return tView;

    }
    
    public TextView createSectionHeader(Context cCon,String value) {
        TextView v = new TextView(cCon, null, android.R.attr.listSeparatorTextViewStyle);
        
        int textColor=Color.parseColor("#949494");
        v.setTextColor(textColor);
        
        
        // TextView has no all-caps attribute before API 14, so older versions uppercase the header
        // in code (default locale); newer ones show value as given.
        if (Build.VERSION.SDK_INT < 14) {
            v.setText(value.toUpperCase());
        } else {
            v.setText(value);
        }
        
        return v;
    }

    public LinearLayout createLabelRow(Context cCon, String value, TextView right) {
    	TextView tLeft = createTextView(cCon,value);
    	tLeft.setTypeface(null, Typeface.BOLD);
    	tLeft.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT, 0.60f));
    	return createPairRow(cCon,tLeft,right);
    }
    
    public TextView createTextView(Context cCon, String value) {
    	TextView tView = new TextView(cCon);
    	tView.setText(value);
    	return tView;
    }
    
    public TextView createRedTextView(Context cCon, String value) {
    	TextView tView = new TextView(cCon);
    	tView.setTextColor(0xFFFF0D00);
    	tView.setText(value);
    	return tView;
    	
    }
    
    /**
     * 
     * @param context - context to activity calling
     * @param left - left TextView label of "Label  Text" pair
     * @param right - TextView containing the text data
     * @return the horizontal row holding both views
     */
    public LinearLayout createPairRow (Context context, TextView left, TextView right) {
        LinearLayout layoutRow = new LinearLayout(context); //Left Container
        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
        layoutRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));

        layoutRow.addView(left); //Label
        layoutRow.addView(right); //Text
        
        return layoutRow;
    }
    
    public Spinner createSpinner(Context cCon, String[] values) {
    	Spinner s1 = new Spinner(cCon);
		// The closed spinner shows items with simple_spinner_item and the open list uses the
		// dropdown layout; an empty array gives an empty spinner.
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(cCon, android.R.layout.simple_spinner_item, values);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		s1.setAdapter(adapter1);

	    return s1;
    }
    
    public Button createWeightedButton(Context cCon) {
		LayoutInflater inflater = LayoutInflater.from(cCon);
		View prefsView = inflater.inflate(R.layout.part_button1, null, false);
 		Button button = (Button)prefsView.findViewById(R.id.Button01);
		// With WRAP_CONTENT and weight 1, buttons in one row first wrap their text and then share
		// the leftover width equally.
		button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1.0f));
    	return button;
    }
    
    public EditText createIntEditText(Context cCon, int value, int minValue, int maxValue) {
    	EditText text1=new EditText(cCon);
    	text1.setText(""+value);
        text1.setSingleLine();
        text1.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The key listener accepts only 0-9, so no sign or decimal point can be typed; the long
        // field below works the same way.
        text1.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
    	
    	return text1;
    	
    }
    
    public EditText createFloatEditText(Context cCon, float value, float minValue, float maxValue) {
    	EditText text1=new EditText(cCon);
    	// Concatenation gives Float.toString output, e.g. 1f shows as "1.0" and 1e7f as "1.0E7",
    	// both of which parseFloat reads back.
    	text1.setText(""+value);
        text1.setSingleLine();
        // These flags let the keyboard offer '-' and '.', but the range filter refuses any text
        // that does not yet parse, such as a lone "-".
        text1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        text1.getBackground().setAlpha(255);
        // The filter is added after setText, so the initial value is shown even if it lies outside
        // the range; set first, it would filter that text too.
        text1.setFilters(new InputFilter[]{new FloatRangeFilter(minValue, maxValue)});
        return text1;
    	
    }

    public EditText createLongEditText(Context cCon, long value, long minValue, long maxValue) {
    	EditText text1=new EditText(cCon);
    	text1.setText(""+value);
        text1.setSingleLine();
        text1.setInputType(InputType.TYPE_CLASS_NUMBER);
        text1.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
    	
    	return text1;
    	
    }

    public EditText createEditText(Context cCon, String value) {
    	EditText text1=new EditText(cCon);
    	// A null value shows as "null", since string concatenation converts it.
    	text1.setText(""+value);
        text1.setSingleLine();
        text1.getBackground().setAlpha(255);
        return text1;
    	
    }

    public EditText createMultiLineEditText(Context cCon, String value, int line_amount) {
    	EditText text1=new EditText(cCon);
    	text1.setText(""+value);
    	// setLines fixes the height to line_amount lines, and text starts at the top left instead
    	// of centered in that height.
    	text1.setGravity(Gravity.LEFT | Gravity.TOP);
    	text1.setLines(line_amount);
        text1.getBackground().setAlpha(255);
    	return text1;
    	
    }

    public CheckBox createCheckBox(Context cCon, String value, boolean set_true_false) {
    	CheckBox c1=new CheckBox(cCon);
    	c1.setText(value);
    	c1.setChecked(set_true_false);
    	return c1;
    	
    }

}
