/*
 * Hides a floating action button while its CoordinatorLayout content scrolls down and shows it
 * again on scrolling up. Only vertical nested scrolls are taken; onNestedScroll looks at
 * dyConsumed, the button's visibility and the animating flag to choose hideFab or showFab. Hiding
 * shrinks and fades the button to nothing and makes it INVISIBLE at the end; showing makes it
 * VISIBLE first and grows and fades it back to full size. On API 14 and up the view's property
 * animator is used; below that, the fab_open and fab_close animation resources with a 200 ms
 * duration.
 */
package com.seldetra.synchronizeultimate.classes.layout;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.seldetra.synchronizeultimate.R;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

	private static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();
	/**
	 * True from the start to the end or cancel of a hide, so further downward scrolls do not
	 * restart it.
	 */
	private boolean animating = false;

	/**
	 * CoordinatorLayout builds behaviors named in layout XML through this two-argument
	 * constructor, so it must stay public with this signature.
	 */
	public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
	        super();
	    }
	    

	private void showFab(final FloatingActionButton fab) {
	    try {
	    	// Made visible first, so the grow-and-fade-in can be seen on a button left INVISIBLE
	    	// by a hide.
	    	fab.setVisibility(View.VISIBLE);
	    } catch (Exception | Error ex) {}
	    if (Build.VERSION.SDK_INT >= 14) {
	        ViewPropertyAnimatorCompat viewPropertyAnimatorCompat = ViewCompat.animate(fab);
	        viewPropertyAnimatorCompat.scaleX(1f);
	        viewPropertyAnimatorCompat.scaleY(1f);
	        viewPropertyAnimatorCompat.alpha(1f);
	        viewPropertyAnimatorCompat.setInterpolator(INTERPOLATOR);
	        viewPropertyAnimatorCompat.withLayer();
	        // Replaces any listener hideFab set on this view's animator, so the hide's end
	        // callback does not make the button INVISIBLE after this show.
	        viewPropertyAnimatorCompat.setListener((ViewPropertyAnimatorListener) null);
	        viewPropertyAnimatorCompat.start();
	    } else {
	        Animation anim = AnimationUtils.loadAnimation(fab.getContext(),
	                R.anim.fab_open);
	        anim.setDuration(200);
	        anim.setInterpolator(INTERPOLATOR);
	        fab.startAnimation(anim);
	    }

	}

	private void hideFab(final FloatingActionButton fab) {
	    if (Build.VERSION.SDK_INT >= 14) {
	        ViewPropertyAnimatorCompat viewPropertyAnimatorCompat = ViewCompat.animate(fab);
	        viewPropertyAnimatorCompat.scaleX(0f);
	        viewPropertyAnimatorCompat.scaleY(0f);
	        viewPropertyAnimatorCompat.alpha(0f);
	        viewPropertyAnimatorCompat.setInterpolator(INTERPOLATOR);
	        viewPropertyAnimatorCompat.withLayer();
	        // These callbacks keep animating in step with the hide. Only the one that sets INVISIBLE
	        // changes visibility, so the button stays VISIBLE until the hide finishes.
	        viewPropertyAnimatorCompat.setListener(new ViewPropertyAnimatorListener() {
                
                @Override
                public void onAnimationStart(View view) {
                    animating = true;
                }
                
                @Override
                public void onAnimationEnd(View view) {
                    animating = false;
                    view.setVisibility(View.INVISIBLE);
                }
                
                @Override
                public void onAnimationCancel(View view) {
                    animating = false;
                }
            });
	        viewPropertyAnimatorCompat.start();
	    } else {
	        Animation anim = AnimationUtils.loadAnimation(fab.getContext(),
	                R.anim.fab_close);
	        anim.setInterpolator(INTERPOLATOR);
	        anim.setDuration(200);
	        anim.setAnimationListener(new Animation.AnimationListener() {

	            public void onAnimationStart(Animation anim) {
	                animating = true;
	            }

	            public void onAnimationRepeat(Animation anim) {

	            }

	            // INVISIBLE at the end lets onNestedScroll show the button again on the next upward
	            // scroll.
	            public void onAnimationEnd(Animation anim) {
	                animating = false;
	                try {
	                	fab.setVisibility(View.INVISIBLE);
	                } catch (Exception | Error ex) {}
	            }
	        });
	        fab.startAnimation(anim);
	    }

	}

	@Override
	public void onNestedScroll(CoordinatorLayout coordinatorLayout,
	        FloatingActionButton child, View target, int dxConsumed,
	        int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
	    super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
	    // With dyConsumed 12 on a VISIBLE button and no hide running, hideFab starts; with
	    // dyConsumed -12 on a hidden button, showFab runs; 0 does neither.
	    if (dyConsumed > 0 && !this.animating && child.getVisibility() == View.VISIBLE) {
	        hideFab(child);
	    } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
	        showFab(child);
	    }
	}

	@Override
	public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
	        FloatingActionButton child, View directTargetChild, View target,
	        int nestedScrollAxes) {
	    // Accepts only the pure vertical axis; a scroll reporting both axes has no exact match and
	    // is left to the superclass.
	    return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL
	            || super.onStartNestedScroll(coordinatorLayout, child,
	                    directTargetChild, target, nestedScrollAxes);
	}

}
