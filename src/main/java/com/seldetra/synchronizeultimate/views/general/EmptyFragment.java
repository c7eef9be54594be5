/*
 * Supplies a fragment whose view is a new, empty LinearLayout with no children, built in code
 * without a layout resource.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class EmptyFragment extends Fragment {

    public EmptyFragment() {
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// A fresh empty layout is created from the host activity each time the view is built. The
    	// container and saved state are not used.
    	LinearLayout ly_main_vert = new LinearLayout(getActivity());
        
        return ly_main_vert;
    }
}
