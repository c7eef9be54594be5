/*
 * Shows help content fetched from the server's "help.all" request as a list the user can browse by
 * category. loadData starts a background thread that, while the category lists are empty, first
 * fetches every category into categoryNames and categoryIds for the add-help screen. It then
 * fetches the entries for loadWhat and currentCategoryId, turns each JSON object into a DataOther
 * with an icon chosen by its type, and posts them to the UI thread. Tapping an entry opens an
 * email chooser, enters a category, opens viewHelpView for an item, or returns to the top level
 * for anything else. loaderThread marks the newest load so results from older threads are dropped.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.adapters.ItemAdapter;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.util.WebRequests;
import com.seldetra.synchronizeultimate.util.WebRequests.WebResponse;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpFragment extends ListFragment {
	/**
	 * Created in onActivityCreated and shared by every loader thread; params are set right before
	 * each request.
	 */
	WebRequests dataLoader = null;
	JSONObject helpData = null;

	/**
	 * Sent as "load_what" with the entries request; the shown code only ever sets it to
	 * "getcategory".
	 */
	String loadWhat = "getcategory";
	/**
	 * "" means the top level; goBack and the back entry reset it to "".
	 */
	String currentCategoryId = "";
	/**
	 * Parallel to categoryIds: index i in both lists names the same category.
	 */
	List<String> categoryNames = new ArrayList<String>();
	List<String> categoryIds = new ArrayList<String>();

	/**
	 * Backing list for the adapter; loadData clears it on the caller's thread and the newest
	 * loader thread refills it on the UI thread.
	 */
	ArrayList<DataOther> items = new ArrayList<DataOther>();
	/**
	 * Theme color from ThemeHelper, passed to every DataOther built in loadData.
	 */
	int layoutMode = 0;
	Thread loaderThread = null;
	/**
	 * Shared between a loader thread and the UI runnable it posts; it is set before the post so
	 * the runnable shows that text.
	 */
	String errorMessage = "";

	static HelpFragment newInstance() {
		HelpFragment f = new HelpFragment();
		f.setArguments(new Bundle());
		return f;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItemCompat.setShowAsAction(
				menu.add(0, 1, 0, R.string.add_help)
						.setIcon(R.drawable.ic_action_new_dark),
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(
				menu.add(0, 2, 0, getString(R.string.refresh))
						.setIcon(R.drawable.ic_action_refresh_dark),
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			DataOther item = items.get(position);
			String uniqueid = item._start_tag2;
			String func = item._start_tag1;
			if (func.equals("email")) {
				Intent emailIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { AppFlavor.getContactEmail(getActivity()) });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						AppFlavor.getAppName(getActivity(), "current") + " - " + "Help");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n");
				emailIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(
						emailIntent,
						getString(R.string.send)));
			} else if (func.equals("category")) {
				loadWhat = "getcategory";
				currentCategoryId = uniqueid;
				loadData();
			} else if (func.equals("item")) {
				// Items open only when AppUtils.isInstallValid passes; otherwise an error dialog
				// asks for a reinstall.
				if (!AppUtils.isInstallValid(getActivity())) {
					AppUtils.showDialog(
									getActivity(),
									getString(R.string.error),
									getString(R.string.please_reinstall));
					return;
				}

				Intent i = new Intent(getActivity(),
						viewHelpView.class);
				i.putExtra("_uniqueid", uniqueid);
				try {
					// The help URL is read from helpData's "gethelpdata" key; if that read fails,
					// the extra is omitted and the activity still starts.
					i.putExtra("_url", helpData.getString("gethelpdata"));
				} catch (Exception e) {
				}
				startActivity(i);
			} else {
				loadWhat = "getcategory";
				currentCategoryId = "";
				loadData();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		dataLoader = new WebRequests(getActivity());

		if ((((AppCompatActivity) getActivity()).getSupportActionBar() != null)
				&& (getActivity().findViewById(R.id.fragment_right) == null))
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
					ThemeHelper.getFragmentPadding(this)
							+ "Help");

		layoutMode = ThemeHelper.getThemeColor(getActivity());

		setHasOptionsMenu(true);

		setEmptyText("No help yet");

		loadData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			goBack();
		} else if (item.getItemId() == 1) {
			// Adding help needs the category lists, so if the first category fetch did not succeed
			// an error dialog is shown instead.
			if (categoryNames.size() == 0 || categoryIds.size() == 0) {
				AppUtils.showDialog(getActivity(),
						getString(R.string.error),
						getString(R.string.error_loading_try_again_later));
				return true;
			}

			Intent i = new Intent(getActivity(),
					viewHelpAdd.class);
			i.putExtra("_data_categories_items_in",
					categoryNames.toArray(new String[0]));
			i.putExtra("_data_categories_items_out",
					categoryIds.toArray(new String[0]));
			startActivity(i);
		} else if (item.getItemId() == 2) {
			loadData();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * A new ItemAdapter is built over items each time; setListShown may throw when the list
	 * container is not available, which is ignored.
	 */
	public void showList() {
		ItemAdapter lbap = new ItemAdapter(
				getActivity(), R.layout.list_item1, items);
		setListAdapter(lbap);
		try {
			setListShown(true);
		} catch (Exception e) {
		}
	}

	/**
	 * Inside a category, back reloads the top level; only at the top level does it leave through
	 * the activity.
	 */
	public void goBack() {
		if (!currentCategoryId.equals("")) {
			loadWhat = "getcategory";
			currentCategoryId = "";
			loadData();
		} else {
			getActivity().onBackPressed();
		}
	}

	/**
	 * Each call replaces loaderThread, so a refresh or navigation started during a load makes the
	 * earlier thread's entries be discarded.
	 */
	public void loadData() {
		try {
			// The list is cleared on the calling thread; the loader thread's entries are added
			// back on the UI thread.
			setListShown(false);
			items.clear();
		} catch (Exception e) {
		}

		loaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Captured so the UI runnable can tell whether a newer loadData has started since
				// this thread began.
				final Thread self = Thread.currentThread();
				try {
					// if first layer
					if (categoryNames.size() == 0 || categoryIds.size() == 0) {

						HashMap<String, String> params = new HashMap<String, String>();
						params.put("load_what", "getallcategories");
						params.put("load_what_data", currentCategoryId);

						dataLoader.setParams(params);

						WebResponse response = dataLoader.request("help.all");

						// On failure the server's error message, or a generic one when there is no
						// error object, replaces the empty text, and the entries request is not
						// made.
						if (!response.isSuccess()) {
							if (response.getError() == null) {
								errorMessage = getString(
										R.string.error_loading_try_again_later);

								getActivity().runOnUiThread(
										new Runnable() {
											@Override
											public void run() {
												try {
													setEmptyText(errorMessage);
													setListAdapter((ListAdapter) null);
												} catch (Exception ee) {
												}
											}
										});
							} else {
								errorMessage = response
										.getErrorMessage();

								getActivity().runOnUiThread(
										new Runnable() {
											@Override
											public void run() {
												try {
													setEmptyText(errorMessage);
													setListAdapter((ListAdapter) null);
												} catch (Exception ee) {
												}
											}
										});
							}
							return;
						}
						JSONArray jarData = response.getDataArray();

						final List<String> newNames = new ArrayList<String>();
						final List<String> newIds = new ArrayList<String>();
						for (int i = 0; i < jarData.length(); i++) {
							JSONObject jobj = jarData.getJSONObject(i);
							// "name" and "uniqueid" must be strings; a missing key throws and the
							// outer catch shows the error.
							newNames.add((String) jobj.get("name"));
							newIds.add((String) jobj.get("uniqueid"));
						}
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Checked again on the UI thread so two overlapping loads cannot
								// add the categories twice.
								if (categoryNames.size() == 0 || categoryIds.size() == 0) {
									categoryNames.addAll(newNames);
									categoryIds.addAll(newIds);
								}
							}
						});
					}
					// if first layer

					HashMap<String, String> params = AppUtils
							.collectDeviceInfo(getActivity());
					params.put("load_what", loadWhat);
					params.put("load_what_data", currentCategoryId);

					dataLoader.setParams(params);

					WebResponse response = dataLoader
							.request("help.all");

					if (!response.isSuccess()) {
						if (response.getError() == null) {
							errorMessage = getString(
									R.string.error_loading_try_again_later);
							getActivity().runOnUiThread(
									new Runnable() {
										@Override
										public void run() {
											try {
												setEmptyText(errorMessage);
												setListAdapter((ListAdapter) null);
											} catch (Exception ee) {
											}
										}
									});
						} else {
							errorMessage = response
									.getErrorMessage();

							getActivity().runOnUiThread(
									new Runnable() {
										@Override
										public void run() {
											try {
												setEmptyText(errorMessage);
												setListAdapter((ListAdapter) null);
											} catch (Exception ee) {
											}
										}
									});
						}
						return;
					}
					JSONArray jarData = response.getDataArray();

					final ArrayList<DataOther> newItems = new ArrayList<DataOther>();
					for (int i = 0; i < jarData.length(); i++) {
						JSONObject jobj = jarData.getJSONObject(i);

						// line1, line2, type and uniqueid each fall back to "" when missing or not
						// a string.
						String line1 = "";
						try {
							line1 = (String) jobj.get("line1");
						} catch (Exception e) {
						}
						String line2 = "";
						try {
							line2 = (String) jobj.get("line2");
						} catch (Exception e) {
						}
						String _start_tag2 = "";
						try {
							_start_tag2 = (String) jobj.get("type");
						} catch (Exception e) {
						}
						String _start_tag3 = "";
						try {
							_start_tag3 = (String) jobj.get("uniqueid");
						} catch (Exception e) {
						}
						int imgId = 0;
						// Here "type" is read without a fallback, so an entry lacking it fails the
						// whole load; an unknown type leaves the icon id at 0.
						if (((String) jobj.get("type")).equals("back")) {
							imgId = R.drawable.icon1_arrowleft_white;
						} else if (((String) jobj.get("type"))
								.equals("email")) {
							imgId = R.drawable.icon1_email_white;
						} else if (((String) jobj.get("type"))
								.equals("category")) {
							imgId = R.drawable.icon1_folder_white;
						} else if (((String) jobj.get("type"))
								.equals("item")) {
							imgId = R.drawable.icon1_menu1_white;
						}
						newItems.add(new DataOther(line1,
								line2, _start_tag2, _start_tag3, imgId,
								layoutMode));
					}

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// Results from a thread that is no longer the newest are dropped,
								// so the list shows only the last requested load.
								if (loaderThread != self) {
									return;
								}
								items.addAll(newItems);
								// An empty result shows the "no data" text instead of an empty
								// adapter.
								if (items.size() == 0) {
									// geen items!
									setEmptyText(getString(R.string.no_data_was_found));
									setListAdapter((ListAdapter) null);
								} else {
									showList();
								}
							} catch (Exception ee) {
							}
						}
					});
				} catch (Exception e) {
					try {
						// The exception message replaces "%message%" in the error text, which is
						// then shown as the list's empty text.
						errorMessage = getString(R.string.error_).replace(
								"%message%", e.getMessage());

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									setEmptyText(errorMessage);
									setListAdapter((ListAdapter) null);
								} catch (Exception einner) {
								}
							}
						});
					} catch (Exception ee) {
					}
				}
			}
		});
		loaderThread.start();
	}
}
