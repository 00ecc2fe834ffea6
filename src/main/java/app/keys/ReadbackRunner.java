/*
 * Lists every mobile key through the session manager, and for each key with a non-empty readback
 * URL runs a readback exchange using that key's external id and identifier.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.MobileKey;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadbackRunner
{
	private static final Logger LOG = LoggerFactory.getLogger(ReadbackRunner.class);
	private final SeosSessionManager store;

	public ReadbackRunner(SeosSessionManager store)
	{
		this.store = store;
	}

	/**
	 * Synchronized so runs on one instance never overlap; a failure while listing keys ends the
	 * run silently.
	 */
	public synchronized void runReadbacks()
	{
		try {
			SessionKeyLister lister = new SessionKeyLister(store);
			List<MobileKey> keys = lister.listAllKeys();

			readbackKeys(keys);
		} catch (Exception ignored) {}
	}

	private void readbackKeys(List<MobileKey> keys)
	{
		for (MobileKey key : keys) {
			// Catching per key lets the remaining keys still get their readbacks.
			try {
				String readbackURL = key.getReadbackURL();

				if (readbackURL != null && readbackURL.length() > 0) {
					new ReadbackExchanger(store, key.getExternalId(), key.getIdentifier().value()).runReadback(readbackURL);
				}
			} catch (Exception ignored) {
				key.getIdentifier().value();
			}
		}
	}
}
