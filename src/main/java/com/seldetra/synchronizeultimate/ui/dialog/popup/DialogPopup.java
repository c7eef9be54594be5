/*
 * Wraps an AlertDialog.Builder: callers set a title, a message and up to three buttons with
 * ResultCallbacks, then call create. create applies those settings through show and then builds
 * and displays the dialog. Subclasses override show to add views and buttons before the build.
 * Each builder step swallows its own exceptions, so a failed step just leaves that part out.
 */
package com.seldetra.synchronizeultimate.ui.dialog.popup;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.seldetra.synchronizeultimate.util.PreferenceStore;

import java.util.HashMap;

public class DialogPopup {

	Context context;
	/**
	 * Null until create runs; isShowing and dismiss cope with that.
	 */
	AlertDialog dialog;
	AlertDialog.Builder builder;

	String message="";
	String title="";

	boolean cancelable=true;

	String positiveText=null;
	ResultCallback positiveListener=null;

	String negativeText=null;
	ResultCallback negativeListener=null;

	String neutralText=null;
	ResultCallback neutralListener=null;
	
	public DialogPopup(Context c){		
		context = c;
		
		builder = new AlertDialog.Builder(context);
		new PreferenceStore(context);
	}


	public void show(){
		// Only configures the builder; nothing appears on screen until create.
		try { builder.setCancelable(cancelable); } catch (Exception e) { }
		try { if(message!=null && !message.equals("")) builder.setMessage(message); } catch (Exception e) { }
		try { if(title!=null && !title.equals("")) builder.setTitle(title); } catch (Exception e) { }

		// A button is added only when both its text and its callback are set.
		try { if(positiveText!=null && positiveListener!=null) addPositiveButton(); } catch (Exception e) { }
		// In this class addNegativeButton throws and this catch swallows it, so only subclasses
		// that override it get a negative button.
		try { if(negativeText!=null && negativeListener!=null) addNegativeButton(); } catch (Exception e) { }
		try { if(neutralText!=null && neutralListener!=null) addNeutralButton(); } catch (Exception e) { }
	}

	public void setMessage(String s){
		message = s;
	}

	public void setTitle(String s){
		title = s;
	}

	public void setNeutralButton(String text, ResultCallback listener){
		neutralText=text;
		neutralListener=listener;
	}

	public void setNegativeButton(String text, ResultCallback listener){
		negativeText=text;
		negativeListener=listener;
	}

	public void setPositiveButton(String text, ResultCallback listener){
		positiveText=text;
		positiveListener=listener;
	}

	public void create(){
		show();
		// builder.show both creates and displays the dialog; the result is kept for isShowing,
		// dismiss and subclasses.
		try { dialog = getBuilder().show(); } catch (Exception e) { }
	}

	public void dismiss(){
		if(isShowing()){
			try { dialog.cancel(); } catch (Exception e) { }
		}
	}

	public boolean isShowing(){
		// Returns false while dialog is null, that is, before create.
		try { return dialog.isShowing(); } catch (Exception e) { } return false;
	}
	
	public void addNeutralButton(){
		builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				try { if(neutralListener!=null) neutralListener.onResult(null); } catch (Exception e) { }

			}
		});
	}

	public void addNegativeButton(){
		// not available in the base popup; subclasses override this
		throw new NullPointerException();
	}

	public void addPositiveButton(){
		builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				try { if(positiveListener!=null) positiveListener.onResult(null); } catch (Exception e) { }

			}
		});
	}
	
	public AlertDialog.Builder getBuilder(){
		return builder;
	}
	
	public interface ResultCallback{
		/**
		 * Every button listener shown here passes null for values.
		 */
		public void onResult(HashMap<String,Object> values);
	}
	
}
