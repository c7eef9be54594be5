/*
 * Shows a set of swipeable pages in a dialog with no title bar. Each page is a fragment the caller
 * prepares in a Tab, together with its title and optional arguments. setTabs must be called before
 * the fragment is created, and onCreate dismisses the dialog when no tabs are set. onCreateView
 * hands the list to a TabPagerAdapter backed by the child fragment manager.
 */
package com.seldetra.synchronizeultimate.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.synchronizeultimate.R;

import java.util.List;

public class ViewPagerFragment extends DialogFragment {

    public static class Tab {
        public Fragment fragment = null;
        public String title = "";
        public Bundle args = null;
    }
    public static class EmptyHolder {}

    TabPagerAdapter adapter;
    ViewPager pager;
    List<Tab> tabs = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewpager, container, false);

        // The child fragment manager is used because the pages live inside this fragment rather
        // than in the activity.
        adapter = new TabPagerAdapter(getChildFragmentManager(), tabs);

        pager = (ViewPager) v.findViewById(R.id.pager);
        pager.setAdapter(adapter);

        return v;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If setTabs was never called before creation, there is nothing to show, so the dialog is
		// closed right away.
		if (tabs == null)
			dismiss();
	}
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why it happens as the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * The body is empty, so calling this has no effect unless a subclass overrides it.
     */
    public void onResult(EmptyHolder result) {};


    public void setTabs(List<Tab> tabs) {
        this.tabs = tabs;
    }

    public class TabPagerAdapter extends FragmentStatePagerAdapter {
        public List<Tab> tabs = null;

        public TabPagerAdapter(FragmentManager fragmentManager, List<Tab> fragmentArrayList) {
            super(fragmentManager);
            this.tabs = fragmentArrayList;
        }

        @Override
        public int getCount() {
            // A null list yields zero pages instead of failing.
            if (tabs == null)
                return 0;
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Assumes position is within the list; the pager only asks for positions below
            // getCount.
            return tabs.get(position).title;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment instance stored in the Tab instead of building a new one;
            // arguments are attached only when the Tab carries a bundle.
            Fragment tempFragment = tabs.get(position).fragment;
            Bundle tempBundle = tabs.get(position).args;
            if (tempBundle != null) {
                tempFragment.setArguments(tempBundle);
            }
            return tempFragment;
        }
    }
}
