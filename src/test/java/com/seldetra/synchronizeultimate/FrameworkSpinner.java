package com.seldetra.synchronizeultimate;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Host: lets AbsSpinner.setSelection run as the framework's own code does. Robolectric's shadow also
 * calls the selection listener at once, inside setSelection; a device calls it after layout, which
 * the screens' onCreate code relies on (their listeners touch views built after the call).
 */
@Implements(AbsSpinner.class)
public class FrameworkSpinner extends ShadowAdapterView<SpinnerAdapter> {
}
