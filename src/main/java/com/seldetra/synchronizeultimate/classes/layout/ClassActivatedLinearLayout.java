/*
 * LinearLayout that can be checked: the flag is reported as the platform's checked drawable state,
 * so state-list backgrounds and list choice modes can show it.
 */
package com.seldetra.synchronizeultimate.classes.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class ClassActivatedLinearLayout extends LinearLayout implements Checkable{
	public ClassActivatedLinearLayout(Context context) {
		super(context);
	}

	public ClassActivatedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private boolean checked;
	
	@Override
	public boolean isChecked() {
		return checked;
	}

    public final static int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };
	
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested because mergeDrawableStates writes the checked state into
        // the free space after the parent's states.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
	
	
	@Override
	public void setChecked(boolean checked) {
        this.checked = checked;
		// refreshDrawableState makes the view call onCreateDrawableState again, so the new flag
		// shows at once.
		this.refreshDrawableState();
	}

	@Override
	public void toggle() {
        this.checked = !checked;
		this.refreshDrawableState();
	}

}
