package com.seldetra.synchronizeultimate.views.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Placeholder fragment. Its view is a bare, empty LinearLayout.
 */
public class EmptyFragment extends Fragment {

    public EmptyFragment() {
        
    }
    
    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	LinearLayout ly_main_vert = new LinearLayout(f());
        
        return ly_main_vert;
    }
}
