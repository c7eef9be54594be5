/*
 * Receives an OAuth redirect carrying a URI and rebroadcasts that URI, restricted to this app's
 * own package, under the action <package_name>.oauth. The broadcast also carries the send time and
 * the sender class, and the activity closes at once.
 */
package com.seldetra.synchronizeultimate.receivers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.synchronizeultimate.R;

import java.util.Date;

public class receiverOauth extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri uri = getIntent().getData();

		if (uri!=null) {
			String runonce = "data >" + uri.toString() + "<";
            Intent s_intent = new Intent(getString(R.string.package_name) + ".oauth");
            s_intent.setPackage(getPackageName());
            s_intent.putExtra("time", new Date().getTime());
            s_intent.putExtra("from", receiverOauth.class.getName());
			s_intent.putExtra("data_type", "uri");
            s_intent.putExtra("data", uri);
            sendBroadcast(s_intent);
		}

		// finish runs whether or not data arrived, so the activity never stays open.
		finish();
	}
}
