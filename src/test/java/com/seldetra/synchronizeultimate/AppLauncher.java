/*
 * launch() prepares the Robolectric environment the app expects and creates and binds serviceAll
 * through LocalProfiles.start. It then builds the launcher activity through setup and visible and
 * drains the main looper. start() draws that activity's decor view into a bitmap and writes it out
 * as a PNG.
 */
package com.seldetra.synchronizeultimate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's start under Robolectric (its host here): launches the activity the launcher intent
 * names, as a launcher would, and writes a PNG of its window to -Dscreenshot (default
 * target/screen.png). Not named *Test, so plain `mvn test` leaves it out; run it with
 * `mvn -B test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

	/** The service the host created for the last launch. */
	public static serviceAll service;

	/**
	 * Under Robolectric startService only records the intent and bindService hands out no binder, so
	 * the host plays the system's part: it creates serviceAll (onCreate, onStartCommand) and gives its
	 * binder to whoever binds; it holds the battery's sticky broadcast as a device does, and has no
	 * billing service (no store app here). Then it launches the launcher activity. (Spinners call
	 * their selection listener after layout, as on a device: surefire's argLine sets
	 * robolectric.useRealSpinnerSelection, as the screens' onCreate code relies on that order.)
	 */
	public static viewStart1 launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		// get() yields the created service, which is kept in the static field so callers can reach
		// it after the launch.
		service = LocalProfiles.start(new Intent(app, serviceAll.class)).get();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class name comes from the launch intent's component; a package with no launcher
		// activity gives a null intent and fails here. asSubclass below throws if that activity is
		// not a viewStart1.
		Class<?> cls = Class.forName(intent.getComponent().getClassName());
		viewStart1 activity = (viewStart1) Robolectric.buildActivity(cls.asSubclass(viewStart1.class), intent).setup().visible().get();
		// Runs work that the activity posted during setup, so the drawn window is complete.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void start() throws Exception {
		View root = launch().getWindow().getDecorView();
		// createBitmap needs a width and height above zero, which the visible() layout provides;
		// for example, 360 x 640 dp at xhdpi gives 720 x 1280 px.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File(System.getProperty("screenshot", "target/screen.png"));
		// getAbsoluteFile gives a bare file name such as "screen.png" a parent folder to create.
		out.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			// PNG is lossless, so the quality value 100 does not affect the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("Wrote " + out.getAbsolutePath());
	}
}
