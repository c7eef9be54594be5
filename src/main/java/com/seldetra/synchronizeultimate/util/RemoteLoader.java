/*
 * Forwards to WebRequests: setParameters goes to setParams, and load goes to fetchLocation, whose
 * WebResponse is returned as is.
 */
package com.seldetra.synchronizeultimate.util;

import android.content.Context;

import java.util.HashMap;

// WebRequests under the names the help editor uses.
public class RemoteLoader extends WebRequests {

    public RemoteLoader(Context c) {
        super(c);
    }

    public void setParameters(HashMap<String,String> params) {
        setParams(params);
    }

    public WebResponse load(String location) {
        return fetchLocation(location);
    }
}
