/*
 * Task that runs every readback through ReadbackRunner on the session manager, then reports to the
 * callback with a TransactionNotifier that carries no error.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

/**
 * Runs readbacks, then returns a session for the callback.
 */
public class ReadbackTask implements Task
{
	private final SeosSessionManager store;
	private final MobileKeysCallback callback;

	public ReadbackTask(SeosSessionManager store, MobileKeysCallback callback)
	{
		this.store = store;
		this.callback = callback;
	}

	@Override
	public TaskResult execute()
	{
		// Blocks until all readbacks finish; failures are swallowed, so a session is always
		// returned.
		new ReadbackRunner(store).runReadbacks();
		return new TransactionNotifier(callback);
	}
}
