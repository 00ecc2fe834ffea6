/*
 * Wraps a Seos session together with the secure element connection it runs on. Command, reselect
 * and selection-result calls throw an API_SESSION_CLOSED ApiException once this wrapper or the
 * inner session is closed. close() closes the session before the connection.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.SessionBase;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuardedSession
		implements
		SessionBase, com.assaabloy.seos.access.Session
{
	private static final Logger LOG = LoggerFactory.getLogger(GuardedSession.class);

	private final SecureElementConnection connection;
	private final com.assaabloy.seos.access.Session session;

	/**
	 * Set true at construction and cleared only by close(); isSessionOpen() also needs the inner
	 * session to report open.
	 */
	private boolean open;

	public GuardedSession(final SecureElementConnection connection, final Session session)
	{
		this.connection = connection;
		this.session = session;

		this.open = true;
	}

	@Override
	public <T> CommandResult<T> execute(Command<T> command)
	{
		assertOpen();
		return session.execute(command);
	}

	@Override
	public void reSelect(SessionParameters sessionParameters) throws SessionException
	{
		assertOpen();
		session.reSelect(sessionParameters);
	}

	@Override
	public SelectionResult selectionResult()
	{
		assertOpen();
		return session.selectionResult();
	}

	@Override
	public void close()
	{
		// The flag turns repeated close() calls into no-ops, so the session and connection are
		// each closed at most once.
		if (open) {
			open = false;
			session.close();
			connection.close();
		}
	}

	@Override
	public boolean isOpen()
	{
		return isSessionOpen();
	}

	@Override
	public boolean isSessionOpen()
	{
		return open && session.isOpen();
	}

	private void assertOpen()
	{
		if (!isSessionOpen()) {
			throw new ApiException(InternalErrorCode.API_SESSION_CLOSED);
		}
	}
}
