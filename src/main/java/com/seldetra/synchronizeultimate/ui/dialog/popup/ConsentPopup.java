/*
 * Shows a two-page ad-consent dialog built on DialogPopup. show fills the HTML texts of both pages
 * and wires a toggle that reveals a partner list whose row buttons open each partner's link. It
 * also puts the three buttons and the custom view on the builder. create then builds the dialog
 * and re-hooks the negative button, which moves from page 1 to page 2 on its first click and
 * reports to negativeListener only on page 2. Call setListItems before show, because the adapter
 * takes the list reference at that point.
 */
package com.seldetra.synchronizeultimate.ui.dialog.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ConsentPopup extends DialogPopup {

	View popupView = null;

	LinearLayout page1Layout = null;
	LinearLayout page2Layout = null;

	/**
	 * The page shown now, 1 or 2; it decides what the negative button does.
	 */
	int currentPage = 1;
	
	/**
	 * Each row map needs "line1" for the label and "url" for the link button.
	 */
	ArrayList<HashMap<String,Object>> listItems = new ArrayList<HashMap<String,Object>>();

	@SuppressWarnings("deprecation")
	public ConsentPopup(Context c) {
		super(c);

		new PreferenceStore(c,"popup_consent");
		
		// Inflated once here, so show can fill the child views before the dialog exists.
		popupView = LayoutInflater.from(c).inflate(R.layout.popup_consent, null, false);

		page1Layout = (LinearLayout) popupView.findViewById(R.id.ll_popup1);
		page2Layout = (LinearLayout) popupView.findViewById(R.id.ll_popup2);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void show(){
		super.show();

		String msg = context.getString(R.string.care_about_privacy_security)+" ";
		msg += context.getString(R.string.keep_app_free_ads);
		msg += "<br /><br /><br />";
		msg += "<b>"+context.getString(R.string.can_we_continue_tailor_ads)+"</b>";
		msg += "<br /><br /><br />";
		msg += context.getString(R.string.change_choice_anytime_menu)+" ";
		msg += context.getString(R.string.partners_collect_data_show_ads);

		// Html.fromHtml with a mode flag exists only from API 24 (N); older devices use the
		// one-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			((TextView) popupView.findViewById(R.id.tv_popup1)).setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
		}else{
			((TextView) popupView.findViewById(R.id.tv_popup1)).setText(Html.fromHtml(msg));
		}
		
		msg = "";
		msg += context.getString(R.string.change_choice_anytime_menu);
		msg += " ";
		msg += context.getString(R.string.learn_partners_collect_use_data);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			((TextView) popupView.findViewById(R.id.tv_popup2)).setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
		}else{
			((TextView) popupView.findViewById(R.id.tv_popup2)).setText(Html.fromHtml(msg));
		}
		
		((Button) popupView.findViewById(R.id.bttn_popup2)).setText(R.string.partners);
		
		((Button) popupView.findViewById(R.id.bttn_popup2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the partner list, and switches the button label between partners and
				// hide.
				if(((LinearLayout) popupView.findViewById(R.id.ll_popup2_lv)).getVisibility() == View.VISIBLE){
					((Button) popupView.findViewById(R.id.bttn_popup2)).setText(R.string.partners);
					((LinearLayout) popupView.findViewById(R.id.ll_popup2_lv)).setVisibility(View.GONE);
				} else {
					((Button) popupView.findViewById(R.id.bttn_popup2)).setText(R.string.hide);
					((LinearLayout) popupView.findViewById(R.id.ll_popup2_lv)).setVisibility(View.VISIBLE);
				}
			}
		});
		
		
		((ListView) popupView.findViewById(R.id.lv_popup2)).setCacheColorHint(0x00000000);
		// Binds the list object current at this moment; a later setListItems call does not reach
		// this adapter.
		SimpleAdapter arrayAdapter = new SimpleAdapter(context, listItems,
																	R.layout.popup_consent_list_item1,
																	new String[] {"line1"},
																	new int[] {R.id.tv_1}){
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);

				((ImageButton) row.findViewById(R.id.ib_1)).setColorFilter(ThemeHelper.getThemeColor(context));
				
				((ImageButton) row.findViewById(R.id.ib_1)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// Any failure here, such as a missing "url" key or no app able to open
							// the link, is swallowed, so the dialog stays up.
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( listItems.get(position).get("url").toString() ));
							// Needed because the context may not be an Activity, and starting an
							// activity from a non-Activity context requires a new task.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
							
						} catch (Exception e) {
						}
					}
				});
				
				return row;
			}
		};
		((ListView) popupView.findViewById(R.id.lv_popup2)).setAdapter(arrayAdapter);
		((ListView) popupView.findViewById(R.id.lv_popup2)).setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		
		// The positive and neutral buttons are added even without listeners; a click then only
		// closes the dialog.
		positiveText = context.getString(R.string.yes_continue_relevant_ads);
		addPositiveButton();

		negativeText = context.getString(R.string.more_information);
		// Replaces any negative button that super.show added, so the page-aware listener is the
		// one used.
		addNegativeButton();

		neutralText = context.getString(R.string.pay_for_ad_free_version);
		addNeutralButton();

		// Builder settings only take effect in a dialog built afterwards; DialogPopup.create calls
		// this show before it builds.
		builder.setView(popupView);
	}

	public void setPage(int page){
		currentPage = page;
		if(page==1){
			page1Layout.setVisibility(View.VISIBLE);
			page2Layout.setVisibility(View.GONE);

		} else if(page==2){
			// Relies on dialog being built, so setPage may only be called after create.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(context.getString(R.string.no_see_ads_less_relevant));
			
			page2Layout.setVisibility(View.VISIBLE);
			page1Layout.setVisibility(View.GONE);
			
		}
	}

	@Override
	public void create(){
		super.create();
		
		// AlertDialog closes itself after a builder button listener runs; replacing the button's
		// own click listener keeps the dialog open, so page 1 can move to page 2 without
		// dismissing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if(currentPage==1){
						setPage(2);
					} else {
						if(negativeListener!=null) negativeListener.onResult(null);
					}
				} catch (Exception e) { }
			}
		});
	}

	@Override
	public void addNegativeButton(){
		builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if(currentPage==1){
						setPage(2);
					} else {
						if(negativeListener!=null) negativeListener.onResult(null);
					}
				} catch (Exception e) { }
			}
		});
	}
	
	public void setListItems(ArrayList<HashMap<String,Object>> t){
		listItems = t;
	}


}
