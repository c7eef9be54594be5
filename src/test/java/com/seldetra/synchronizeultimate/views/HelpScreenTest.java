/*
 * Starts VendorServer over a temp folder whose subfolders are the help categories, and points the
 * platform's trust settings at HttpsStandIn's certificate. It then opens the help screen, sends a
 * question through its add form and reopens the category to see the question listed. The three
 * javax.net.ssl properties are global to the JVM, so the finally block restores their previous
 * values and also deletes the temp files.
 */
package com.seldetra.synchronizeultimate.views;

import static com.seldetra.synchronizeultimate.views.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.seldetra.synchronizeultimate.AppLauncher;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.views.general.viewStart2;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.HttpsStandIn;
import standin.VendorServer;

/** Help, through the maker's server (its stand-in): the list it serves, a question sent through viewHelpAdd. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {

	@Test
	public void helpListsTheServedCategoriesAndKeepsAQuestion() throws Exception {
		// root holds one folder per category; store receives the PKCS12 trust store written below.
		File root = Files.createTempDirectory("help").toFile(), store = File.createTempFile("trust", ".p12");
		new File(root, "Remote accounts").mkdir();
		new File(root, "Synchronizing").mkdir();
		new VendorServer(root);
		// WebRequests checks certificates against the platform's trust store: for this test it holds the stand-in's
		KeyStore trust = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty store that can then take the certificate entry.
		trust.load(null, null);
		trust.setCertificateEntry("standin", HttpsStandIn.certificate);
		try (FileOutputStream out = new FileOutputStream(store)) {
			trust.store(out, "standin".toCharArray());
		}
		String[] keys = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword"}, was = new String[3];
		String[] set = {store.getPath(), "PKCS12", "standin"};
		// setProperty returns the previous value, or null when the property was unset, and the
		// finally block needs that value.
		for (int i = 0; i < 3; i++)
			was[i] = System.setProperty(keys[i], set[i]);
		try {
			AppLauncher.launch();
			AppCompatActivity help = Screens.open(new Intent(RuntimeEnvironment.getApplication(), viewStart2.class).putExtra("_start_what", "help"));
			// The list arrives over the network on another thread, so the looper runs until the
			// category names show.
			Screens.until(() -> texts(help).contains("Synchronizing|"));
			assertTrue(texts(help), texts(help).contains("Remote accounts|"));

			shadowOf(help).clickMenuItem(1); // Add help
			AppCompatActivity add = Screens.next();
			// The first Spinner in the layout is the category; selection 1 puts the question in
			// the Synchronizing folder, as the file checked below shows.
			Spinner category = Screens.find(add.getWindow().getDecorView(), Spinner.class, s -> true);
			category.setSelection(1);
			Screens.find(add.getWindow().getDecorView(), Spinner.class, s -> s != category).setSelection(2); // Hard
			// Each round picks the first EditText that is still empty, and setting text makes it
			// non-empty, so the strings fill the empty fields in layout order.
			for (String text : new String[]{"Ann", "Sync stops at night", "Profile with a wifi rule", "It stops when the screen is off."})
				Screens.find(add.getWindow().getDecorView(), EditText.class, e -> e.getText().length() == 0).setText(text);
			shadowOf(add).clickMenuItem(1);
			// Sending asks for confirmation, and the screen finishes only after the positive
			// button is pressed.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Screens.until(add::isFinishing);
			assertEquals("Thank you, your question was added.", ShadowToast.getTextOfLatestToast());
			// The server writes the question as q1.json inside the chosen category's folder.
			JSONObject kept = new JSONObject(Files.readString(new File(root, "Synchronizing/q1.json").toPath()));
			assertEquals("Sync stops at night|Ann|It stops when the screen is off.", kept.get("title") + "|" + kept.get("name") + "|" + kept.get("text"));
			assertEquals("hard", kept.get("level"));

			// Tapping the category row loads its questions, including the one just sent.
			ListView list = ((ListFragment) help.getSupportFragmentManager().findFragmentByTag("help")).getListView();
			for (int i = 0; i < list.getCount(); i++)
				if (((DataOther) list.getItemAtPosition(i))._start_txt1.equals("Synchronizing"))
					list.performItemClick(null, i, i);
			Screens.until(() -> texts(help).contains("Sync stops at night|"));
			assertTrue(texts(help), texts(help).contains("Profile with a wifi rule|"));
			help.finish();
		} finally {
			// setProperty rejects a null value, so properties that were unset before are cleared
			// instead.
			for (int i = 0; i < 3; i++)
				if (was[i] == null)
					System.clearProperty(keys[i]);
				else
					System.setProperty(keys[i], was[i]);
			store.delete();
			// Sorting by path length, longest first, deletes every file before the folder that
			// holds it, because File.delete does not remove a non-empty folder.
			for (File f : Files.walk(root.toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> b.getPath().length() - a.getPath().length()).toArray(File[]::new))
				f.delete();
		}
	}
}
