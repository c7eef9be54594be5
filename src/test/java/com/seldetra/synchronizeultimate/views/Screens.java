/*
 * Drives the app's screens under Robolectric the way a user would: launch, pass the start's terms,
 * permission and SD card prompts, tap a main menu item, then open whatever activity the app asked
 * to start. Robolectric only records the screens the app starts, so next() builds the recorded
 * intent's activity itself and idles the main looper. texts() flattens a window's visible text
 * into one '|'-separated string that tests search with contains. until() runs the looper while
 * work on other threads catches up.
 */
package com.seldetra.synchronizeultimate.views;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.synchronizeultimate.AppLauncher;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.viewStart1;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Walks the app's screens the way a user reaches them from the start. */
public class Screens {

	/** Launches the app and taps the main menu item with this tag; returns the screen it starts. */
	public static AppCompatActivity menu(String tag) throws Exception {
		return menu(AppLauncher.launch(), tag);
	}

	/**
	 * Used by tests that add data to AppLauncher.service after launching and before the menu
	 * screen is built.
	 */
	public static AppCompatActivity menu(viewStart1 start, String tag) throws Exception {
		pastTheChecks(start);
		ListView list = ((androidx.fragment.app.ListFragment) start.getSupportFragmentManager().findFragmentByTag("Start")).getListView();
		// Clears earlier recorded starts so that next() returns the screen this tap starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// Every row with the tag is tapped; with unique tags that is one row.
		for (int i = 0; i < list.getCount(); i++)
			if (((DataOther) list.getItemAtPosition(i))._start_tag1.equals(tag))
				list.performItemClick(null, i, i);
		return next();
	}

	/**
	 * The start's checks, passed as a user passes them: accept the terms, allow storage in the
	 * system's permission prompt, cancel the SD card folder prompt.
	 */
	public static void pastTheChecks(viewStart1 start) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the permission request that follows the accepted terms run.
		shadowOf(Looper.getMainLooper()).idle();
		String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		// The shadow records the request without answering it, so the callback is called directly.
		// A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
		// permission is reported as granted.
		int[] granted = new int[asked.length];
		start.onRequestPermissionsResult(shadowOf(start).getLastRequestedPermission().requestCode, asked, granted);
		// The next prompt is the SD card folder prompt, and its negative button cancels it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the activity the app last started (the system's part), as far as it shows. */
	public static AppCompatActivity next() throws Exception {
		return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	public static AppCompatActivity open(Intent intent) throws Exception {
		// The intent must name an explicit component; its class is loaded by name and must be an
		// Activity.
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// The result is cast to AppCompatActivity, so only such screens can be opened this way.
		AppCompatActivity a = (AppCompatActivity) Robolectric.buildActivity(c, intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return a;
	}

	/** The texts the window shows, joined by '|'. */
	public static String texts(View v) {
		StringBuilder b = new StringBuilder();
		// Hidden views are left out; buttons, checkboxes and edit fields are TextViews too, so
		// their texts are included.
		if (v instanceof TextView && v.isShown())
			b.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	public static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** The first view under root of this class that passes the test. */
	public static <T extends View> T find(View root, Class<T> cls, java.util.function.Predicate<T> test) {
		// Searches depth-first in pre-order: root itself is tested first, then its children in
		// order; returns null when nothing matches.
		if (cls.isInstance(root) && test.test(cls.cast(root)))
			return cls.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T t = find(((ViewGroup) root).getChildAt(i), cls, test);
				if (t != null)
					return t;
			}
		return null;
	}

	/** The row that shows this text: the nearest ancestor of the text that takes taps. */
	public static View row(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), TextView.class, t -> t.getText().toString().equals(text));
		// Climbs from the text through its parents until one has a click listener or takes long
		// clicks; the text must be on screen, or find returns null.
		while (!v.hasOnClickListeners() && !v.isLongClickable())
			v = (View) v.getParent();
		return v;
	}

	/** Runs the main looper until the condition holds (work on other threads posts back to it). */
	public static void until(BooleanSupplier done) throws Exception {
		// Stops after 20 s of real time without failing, so the caller's next assertion then fails
		// with the window's texts. Each round advances the looper 20 ms and sleeps 20 ms so that
		// other threads can post back.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
