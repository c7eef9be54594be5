/*
 * Runs AdManager.checkConsent against the Robolectric application and waits on a one-slot blocking
 * queue for whichever callback fires first. Each callback puts a tagged array into the queue, so
 * the assertions can tell which path ran. The test expects onProvidersLoadedWithStatus with an
 * empty provider list and ads still enabled.
 */
package com.seldetra.synchronizeultimate.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The consent flow with the Consent SDK stand-in (ads never load in this flavor: AppFlavor.isPaid()). */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void anUnknownConsentStatusDeliversNoProvidersAndKeepsAdsAllowed() throws Exception {
		// Capacity 1 means the first callback fills the queue. A second add would throw
		// IllegalStateException in that callback, so exactly one callback is expected.
		final ArrayBlockingQueue<Object[]> result = new ArrayBlockingQueue<>(1);
		new AdManager(app).checkConsent(new AdManager.ConsentCallback() {
			@Override public void onConsentResult(boolean isPersonalized) { result.add(new Object[]{"result"}); }
			@Override public void onProvidersLoaded(ArrayList<HashMap<String, Object>> providers) { result.add(new Object[]{"providers"}); }
			@Override public void onProvidersLoadedWithStatus(ArrayList<HashMap<String, Object>> providers, boolean adsEnabled) { result.add(new Object[]{providers, adsEnabled}); }
			@Override public void onConsentFailed(String errorMessage) { result.add(new Object[]{"failed"}); }
		});
		// Waits up to ten seconds because the callback may arrive on another thread. On timeout
		// poll returns null and assertNotNull fails. Only the status callback puts a list at index
		// 0, so any other callback fails the cast below with ClassCastException.
		Object[] got = result.poll(10, TimeUnit.SECONDS);
		assertNotNull(got);
		assertTrue(((ArrayList<?>) got[0]).isEmpty());
		assertEquals(true, got[1]);
	}
}
