/*
 * A task whose execute() refreshes root detection through the reader settings and then calls
 * onReset() on the card listener. It returns a TransactionNotifier built from the supplied
 * callback as its result.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSessionFactory implements Task
{
	private static final Logger LOG = LoggerFactory.getLogger(DefaultSessionFactory.class);

	private final MobileKeysCallback callback;
	private final CardEventListener initializer;
	private final ReaderSettings deviceInfo;

	public DefaultSessionFactory(MobileKeysCallback callback, CardEventListener initializer, ReaderSettings deviceInfo)
	{
		this.callback = callback;
		this.initializer = initializer;
		this.deviceInfo = deviceInfo;
	}

	@Override
	public TaskResult execute()
	{
		deviceInfo.detectRoot();
		initializer.onReset();

		return new TransactionNotifier(callback);
	}
}
