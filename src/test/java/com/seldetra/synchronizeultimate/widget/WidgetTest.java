/*
 * Places the large widget through the shadow AppWidgetManager, then runs viewWidgetConfig with the
 * configure intent for that widget id. The test clicks selectbox1, uses menu item 1 and answers
 * the name prompt, then checks the widget's texts. It then taps the widget and hands the started
 * service intent to the serviceAll controller that LocalProfiles.start returned.
 * LocalProfiles.synced then checks that service. Settings from LocalProfiles.data() are saved
 * before the service is started.
 */
package com.seldetra.synchronizeultimate.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seldetra.synchronizeultimate.LocalProfiles;
import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.views.Screens;
import com.seldetra.synchronizeultimate.views.general.viewWidgetConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The home-screen widget: placed and configured as a launcher does it, then tapped. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	static String text(View widget, int id) {
		// Throws ClassCastException if the view with that id is not a TextView.
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void configuredWidgetShowsItsProfilesAndATapRunsThem() throws Exception {
		SettingsStorage.saveAllSettings(RuntimeEnvironment.getApplication(), LocalProfiles.data());
		ServiceController<serviceAll> service = LocalProfiles.start(null);
		AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int id = shadowOf(widgets).createWidget(providerWidget.class, R.layout.widget_layout_large);

		Activity config = Robolectric.buildActivity(viewWidgetConfig.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().visible().get();
		// Runs posted work so the config screen's views are filled before they are clicked.
		ShadowLooper.idleMainLooper();
		config.findViewById(R.id.selectbox1).performClick();
		shadowOf(config).clickMenuItem(1);
		// The latest AlertDialog is the prompt opened by menu item 1. Its first EditText, since
		// the predicate accepts any, receives the name.
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		Screens.find(name.getWindow().getDecorView(), EditText.class, e -> true).setText("Home");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// RESULT_OK shows the config screen finished as a completed configuration.
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		View widget = shadowOf(widgets).getViewFor(id);
		assertEquals("Home", text(widget, R.id.widgettext));
		// 'Home' is the name typed above. 'Stopped' is what the widget shows before any run.
		assertEquals("Stopped", text(widget, R.id.widgettextstartstop));

		// Clears earlier starts, so getNextStartedService returns the service the tap starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		widget.findViewById(R.id.LinearLayout01).performClick();
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The intent is delivered by hand with flags 0 and start id 2, since nothing runs the
		// started service on its own here.
		service.withIntent(started).startCommand(0, 2);
		assertTrue(LocalProfiles.synced(service.get()));
		// The service is destroyed only after the assertion passes.
		service.destroy();
	}
}
