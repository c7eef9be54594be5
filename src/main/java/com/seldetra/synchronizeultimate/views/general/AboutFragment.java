/*
 * Builds the About screen in code as a scrolling column with the app name and version, a changelog
 * button, a contact button, a purchase section for unpaid builds, credits and a privacy notice,
 * plus an ad banner below the scroll area in single-pane layouts. onCreate sets up the purchase
 * manager and, when the host is viewStart1 or viewStart2, swaps in the host's activityHelper.
 * onCreateView then builds the views, fills infoLayout through updateInfo and starts a timer that
 * polls the purchase state every four seconds. onDestroy cancels that timer.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.accounts.AdManager;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.accounts.ChangelogDialog;
import com.seldetra.synchronizeultimate.accounts.PurchaseManager;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataPersonal;
import com.seldetra.synchronizeultimate.viewStart1;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class AboutFragment extends Fragment {
	/**
	 * Source of allowed-item counts and unlock codes; created in onCreate and replaced there by
	 * the host's activityHelper when the host is viewStart1 or viewStart2.
	 */
	PurchaseManager purchases;
	/**
	 * Taken from the "_url_data_string" argument in onCreate and reset to "" when absent, so it is
	 * non-null after onCreate.
	 */
	String urlData = "";
	/**
	 * Rebuilt from scratch by each updateInfo call; it is placed on screen only for builds where
	 * AppFlavor.isPaid() is false.
	 */
	LinearLayout infoLayout;

	ViewFactory layoutFactory = new ViewFactory();
	/**
	 * Holds at most one polling timer: onCreateView cancels any previous one before creating the
	 * next, and onDestroy cancels the last.
	 */
	Timer refreshTimer = null;
	/**
	 * Last purchases.lastUpdateTime applied by the timer; -1 means nothing has been applied yet.
	 */
	long lastSeenCount = -1;
	AdManager adManager;

	/**
	 * An empty arguments bundle makes getArguments() non-null, so onCreate reads a missing key and
	 * urlData falls back to "".
	 */
	static AboutFragment newInstance() {
		AboutFragment f = new AboutFragment();
		f.setArguments(new Bundle());
		return f;
	}

	@Override
	public void onDestroy() {
		if (refreshTimer != null) {
			try {
				refreshTimer.cancel();
			} catch (Exception e) {
			}
			try {
				refreshTimer = null;
			} catch (Exception e) {
			}
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCreate normally creates adManager already; this only covers the case where it is still
		// null.
		if (adManager==null)
			adManager = new AdManager(getActivity());
		// A new infoLayout is made for each view, so updateInfo always fills the layout that is
		// currently attached.
		infoLayout = layoutFactory.createLinearLayout(getActivity());

		LinearLayout mainLayout = layoutFactory.createLinearLayout(getActivity());
		mainLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		ScrollView sv1 = layoutFactory.createScrollView(getActivity());
		// Zero height with weight 1 lets the scroll view take all height left over after the
		// banner below it.
		sv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				0, 1));
		LinearLayout mLayout = layoutFactory.createLinearLayout(getActivity());
		mLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

		sv1.addView(mLayout);
		mainLayout.addView(sv1);

		// ad banner
		LinearLayout banLayout = new LinearLayout(getActivity());
		banLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		try {
			// The banner is loaded only when the activity has no fragment_right view; any failure
			// is ignored and leaves banLayout empty.
			if (getActivity().findViewById(R.id.fragment_right) == null) {
				adManager.loadBanner(getActivity(), banLayout, "banner_top_about");
				adManager.refreshBanner();
			}
		} catch (Exception e) {
		}
		mainLayout.addView(banLayout);

		mLayout.addView(layoutFactory.createTitle(getActivity(), AppFlavor.getAppName(getActivity(), "current")));
	
		// Version name and code fall back to "" and 0 when the package lookup fails.
		String current_version = "";
		try {
			current_version = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0).versionName;
		} catch (Exception e1) {
		}
		int current_version_code = 0;
		try {
			current_version_code = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0).versionCode;

		} catch (Exception e1) {
		}

		// With version name 1.2 and code 34, "%version%" becomes "1.2 (34)" including the quotes,
		// followed by a space and the changelog hint.
		mLayout.addView(layoutFactory.createText(
				getActivity(),
				getString(R.string.current_version_is)
						.replace(
								"%version%",
								"\"" + current_version + " ("
										+ current_version_code + ")\"")
						+ " "
						+ getString(R.string.have_look_at_changelog)));
		Button bChangelog = layoutFactory.createButton(
				getActivity());
		bChangelog.setText(getString(R.string.changelog));
		bChangelog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ChangelogDialog cd = new ChangelogDialog(getActivity());
				cd.create().show();
			}
		});
		mLayout.addView(bChangelog);

		mLayout.addView(layoutFactory.createDivider(getActivity()));

		mLayout.addView(layoutFactory.createTitle(getActivity(), getString(R.string.contact)));
		mLayout.addView(layoutFactory.createText(
				getActivity(),
				getString(R.string.cant_get_work_not_explained_contact)));
		Button bContanct = layoutFactory.createButton(getActivity());
		bContanct.setText(getString(R.string.contact));
		// Opens a chooser for an ACTION_SEND message of type message/rfc822 addressed to the
		// flavor's contact email; exceptions are swallowed, so a failed launch does nothing
		// visible.
		bContanct.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(
							android.content.Intent.EXTRA_EMAIL,
							new String[] { AppFlavor.getContactEmail(getActivity()) });
					emailIntent.putExtra(
							android.content.Intent.EXTRA_SUBJECT,
							AppFlavor.getAppName(getActivity(), "current") + " - "
									+ getString(R.string.help));
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							"\n\n");
					emailIntent.setType("message/rfc822");
					startActivity(Intent
							.createChooser(emailIntent,
									getString(R.string.send)));
				} catch (Exception e) {
				}
			}
		});
		mLayout.addView(bContanct);

		// The purchase section appears only in unpaid builds, and its explanation text differs
		// between store and non-store builds.
		if (!AppFlavor.isPaid()) {
			mLayout.addView(layoutFactory.createDivider(getActivity()));

			mLayout.addView(layoutFactory.createTitle(getActivity(), getString(R.string.buy)));
			if (!AppFlavor.isStoreBuild()) {
				mLayout.addView(layoutFactory.createText(
						getActivity(),
						getString(R.string.paid_version_contains_buy)));
			} else {
				mLayout.addView(layoutFactory.createText(
						getActivity(),
						getString(R.string.use_unlock_or_purchase)));
			}
			
			mLayout.addView(infoLayout);

			// Fills infoLayout right away so the section is not empty until the first timer tick
			// four seconds later.
			updateInfo();
			
			Button buyButton = layoutFactory.createButton(getActivity());
			if (!AppFlavor.isStoreBuild()) {
				buyButton.setText("Buy");
			} else {
				buyButton.setText("In-app");
			}
			// Asks the purchase manager to refresh with true; any exception is dropped, and the
			// info updates later through the timer once lastUpdateTime changes.
			buyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						purchases.refreshPurchases(true);
					} catch (Exception e) {
					}
				}
			});
			mLayout.addView(buyButton);
		}
		
		mLayout.addView(layoutFactory.createDivider(getActivity()));

		mLayout.addView(layoutFactory.createTitle(getActivity(), getString(R.string.credits)));
		mLayout.addView(layoutFactory.createText(getActivity(), getString(R.string.for_more_info_go_to)));
		TextView textView1 = new TextView(getActivity());
		textView1.setText(Html
				.fromHtml("<a href=\"https://www.northwind.example\">www.northwind.example</a>"));
		// LinkMovementMethod makes the HTML anchor tappable; without it the link would render as
		// plain text.
		textView1.setMovementMethod(LinkMovementMethod.getInstance());
		mLayout.addView(textView1);
		mLayout.addView(layoutFactory.createText(getActivity(), ""));
		// The end year comes from the device clock at the moment the view is built.
		mLayout.addView(layoutFactory.createText(getActivity(),
				"Copyright 2010-" + Calendar.getInstance().get(Calendar.YEAR)));
		mLayout.addView(layoutFactory.createText(getActivity(), "Northwind Studio"));
		mLayout.addView(layoutFactory.createText(getActivity(), ""));
		mLayout.addView(layoutFactory.createText(getActivity(),
				"Design & help by pixel_wanderer (xda)"));

		mLayout.addView(layoutFactory.createText(getActivity(), ""));
		mLayout.addView(layoutFactory.createText(getActivity(), getString(R.string.privacy)));
		mLayout.addView(layoutFactory.createText(getActivity(), getString(R.string.privacy_notice_1)));

		// refresh the purchase info whenever its state changes
		if (refreshTimer != null) {
			try {
				refreshTimer.cancel();
			} catch (Exception e) {
			}
		}
		refreshTimer = new Timer();
		// First tick after 4000 ms and then every 4000 ms; TimerTask runs on the timer's own
		// thread, so view changes are posted to the UI thread.
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// updateInfo runs only when purchases.lastUpdateTime differs from the last
						// value seen. lastSeenCount starts at -1, so if lastUpdateTime is 0 at the
						// first tick, the info is rebuilt once and then only after later changes.
						if (lastSeenCount != purchases.lastUpdateTime) {
							lastSeenCount = purchases.lastUpdateTime;
							updateInfo();
						}
					}
				});
			}
		}, 4000, 4000);
		
		return mainLayout;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Every activity result is handed to the purchase manager; its return value does not
	    // change what happens here.
	    if (!purchases.onActivityResult(requestCode, resultCode, data)) {
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		purchases = new PurchaseManager(getActivity(), getActivity());
		if (adManager==null)
			adManager = new AdManager(getActivity());

		try {
			if (getArguments() != null)
				urlData = getArguments().getString("_url_data_string");
		} catch (Exception e) {
		}

		if (urlData == null)
			urlData = "";

		// The title is set only in single-pane layouts, prefixed by the padding ThemeHelper
		// returns for this fragment.
		if ((((AppCompatActivity) getActivity()).getSupportActionBar() != null)
				&& (getActivity().findViewById(R.id.fragment_right) == null))
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
					ThemeHelper.getFragmentPadding(this)
							+ getString(R.string.about));

		// Using the host's activityHelper makes this screen show the same purchase state as the
		// activity; other hosts keep the local manager.
		if (getActivity() instanceof viewStart1) {
			purchases = ((viewStart1) getActivity()).activityHelper;
		} else if (getActivity() instanceof viewStart2) {
			purchases = ((viewStart2) getActivity()).activityHelper;
		}
	}

	/**
	 * Clears infoLayout and adds a blank spacer, the allowed-item count, any unlock codes and the
	 * device's ANDROID_ID, in that order. It is called from onCreateView and from the timer
	 * whenever lastUpdateTime changes, and it looks up purchases from the host if it is still
	 * null.
	 */
	public void updateInfo() {
		if (purchases==null) {
			if (getActivity() instanceof viewStart1) {
				purchases = ((viewStart1) getActivity()).activityHelper;
			} else if (getActivity() instanceof viewStart2) {
				purchases = ((viewStart2) getActivity()).activityHelper;
			}
		}

		infoLayout.removeAllViews();
		infoLayout.addView(layoutFactory.createText(getActivity(), ""));
		// -1 stands for no limit; any other value is shown as is, so 5 gives ": 5".
		if (purchases.getAllowedItems() == -1) {
			infoLayout.addView(layoutFactory.createText(
					getActivity(),
					getString(R.string.allowed_items)
							+ ": " + getString(R.string.unlimited)));
		} else {
			infoLayout.addView(layoutFactory.createText(
					getActivity(),
					getString(R.string.allowed_items) + ": "
							+ purchases.getAllowedItems()));
		}
		String result = "";
		// Only entries whose _type is "unlockcode" count; codes A and B produce "A\nB\n", and with
		// none the section is left out.
		for (DataPersonal cp : purchases.purchases) {
			if (!cp._type.equals("unlockcode"))
				continue;
			result += cp._code + "\n";
		}
		if (!result.equals("")) {
			infoLayout.addView(layoutFactory.createText(
					getActivity(),
					getString(R.string.unlock_codes) + ":\n"
							+ result));
		}
		// ANDROID_ID is read from Settings.Secure on each rebuild.
		infoLayout.addView(layoutFactory.createText(
				getActivity(),
				getString(R.string._id) + ": "
						+ Settings.Secure.getString(
								getActivity().getContentResolver(),
								Settings.Secure.ANDROID_ID)));
	}
}
