package com.seldetra.synchronizeultimate.views;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.seldetra.synchronizeultimate.AppLauncher;
import com.seldetra.synchronizeultimate.viewStart1;
import com.seldetra.synchronizeultimate.views.general.*;
import com.seldetra.synchronizeultimate.ui.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = com.seldetra.synchronizeultimate.FrameworkSpinner.class)
public class ZzDiscoverTest {
	static String texts(View v) {
		StringBuilder b = new StringBuilder();
		if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}
	static AppCompatActivity go(Activity from, String what) {
		Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("GO " + what + " -> " + in);
		if (in == null) return null;
		try {
			Class<? extends Activity> c = Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class);
			AppCompatActivity a = (AppCompatActivity) Robolectric.buildActivity(c, in).setup().visible().get();
			ShadowLooper.idleMainLooper();
			System.out.println("OK " + what + " finishing=" + a.isFinishing() + " title=" + a.getSupportActionBar().getTitle() + " TEXT " + texts(a.getWindow().getDecorView()).replace("\n", " ").substring(0, Math.min(400, texts(a.getWindow().getDecorView()).length())));
			return a;
		} catch (Throwable t) {
			System.out.println("FAIL " + what);
			t.printStackTrace(System.out);
			return null;
		}
	}
	static void step(String what, Runnable r) {
		try { r.run(); ShadowLooper.idleMainLooper(); } catch (Throwable t) { System.out.println("FAIL " + what); t.printStackTrace(System.out); }
	}
	@Test
	public void all() throws Exception {
		viewStart1 a = AppLauncher.launch();
		MainFragment m = (MainFragment) a.getSupportFragmentManager().findFragmentByTag("Start");
		String[] tags = {"overview", "syncprofiles", "remoteaccounts", "filemanager", "log", "settings", "about"};
		for (int i = 0; i < 7; i++) {
			shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
			final int k = i;
			step("menu" + i, () -> m.selectItem(k, false));
			AppCompatActivity s = go(a, tags[i]);
			if (s == null) continue;
			if (tags[i].equals("syncprofiles")) {
				step("sp add", () -> shadowOf(s).clickMenuItem(1));
				AppCompatActivity ed = go(s, "editor");
				if (ed != null) for (int t = 0; t < ed.getSupportActionBar().getTabCount(); t++) {
					final int tt = t;
					step("tab" + t, () -> ed.getSupportActionBar().selectTab(ed.getSupportActionBar().getTabAt(tt)));
					System.out.println("TAB " + t + " " + ed.getSupportActionBar().getTabAt(t).getText() + " TEXT " + texts(ed.getWindow().getDecorView()).replace("\n"," "));
					shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
					step("tabadd" + t, () -> shadowOf(ed).clickMenuItem(1));
					Intent p = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
					if (p != null) go(ed, "popup" + t);
				}
				step("sp wizard", () -> shadowOf(s).clickMenuItem(2));
				go(s, "wizard");
			}
			if (tags[i].equals("remoteaccounts")) {
				step("ra add", () -> shadowOf(s).clickMenuItem(1));
				Fragment pf = s.getSupportFragmentManager().findFragmentByTag("dialog_view_pager");
				System.out.println("PICKER " + pf + " " + (pf == null ? "" : texts(pf.getView())));
				android.widget.GridView g = (android.widget.GridView) pf.getChildFragmentManager().getFragments().get(0).getView().findViewById(com.seldetra.synchronizeultimate.R.id.gridview);
				System.out.println("GRID " + g.getCount());
				for (int n = 0; n < g.getCount(); n++) {
					shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
					final int nn = n;
					step("grid" + n, () -> g.performItemClick(null, nn, 0));
					if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) { AppCompatActivity ed = go(s, "editor" + n); if (ed != null) ed.finish(); }
					else {
						Fragment sub = s.getSupportFragmentManager().findFragmentByTag("dialog_view_grid");
						if (sub == null) { System.out.println("NOTHING " + n); continue; }
						android.widget.GridView g2 = (android.widget.GridView) sub.getView().findViewById(com.seldetra.synchronizeultimate.R.id.gridview);
						System.out.println("SUBGRID " + n + " " + g2.getCount());
						for (int q = 0; q < g2.getCount(); q++) {
							shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
							final int qq = q;
							step("sub" + q, () -> g2.performItemClick(null, qq, 0));
							AppCompatActivity ed = go(s, "subeditor" + n + "_" + q); if (ed != null) ed.finish();
						}
						((androidx.fragment.app.DialogFragment) sub).dismiss(); ShadowLooper.idleMainLooper();
					}
				}
			}
			if (tags[i].equals("filemanager")) {
				step("fm add", () -> shadowOf(s).clickMenuItem(1));
				go(s, "fmadd");
			}
		}
	}
}
