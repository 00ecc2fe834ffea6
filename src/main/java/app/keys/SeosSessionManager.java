package app.keys;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SeosConnection;
import com.assaabloy.seos.access.SeosOfflineScriptExecutor;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens Seos and reader sessions over a {@link SecureElementConnection}.
 *  
 */
public class SeosSessionManager {

	/**
	 * Default delay between attempts to open the secure element connection.
	 */
	private final static int RETRY_DELAY_MS = 20;
	
	/**
	 * Default overall time for attempts to open the secure element connection.
	 */
	private final static int CONNECT_TIMEOUT_MS = 2000;

	/** The Constant LOG. */
	private static final Logger LOG = LoggerFactory.getLogger(SeosSessionManager.class);

	/**
	 * The underlying secure element connection.
	 */
	private final SecureElementConnection connection;
	
	/**
	 * {@link SeosConnection} on top of the secure element connection.
	 */
	private final SeosConnection seosConnection;
	
	/**
	 * Retry delay in ms, in case secure element is occupied
	 */
	private int retryDelayMs = RETRY_DELAY_MS;

	/**
	 * Overall time in ms spent on retries, in case secure element is occupied
	 */
	private int connectTimeoutMs = CONNECT_TIMEOUT_MS;

	/**
	 * Constructor - assigns secure element connection to {@link SeosConnection} object 
	 *
	 * @param pSecureElementConnection the secure element connection
	 */
	public SeosSessionManager(SecureElementConnection pSecureElementConnection) {
		connection = pSecureElementConnection;
		seosConnection = new SeosConnection(connection);
	}

	/**
	 * Gets the seos applet AID.
	 *
	 * @return the seos applet AID
	 */
	public byte[] getSeosAppletAid() {
		return SeosConstants.getSeosAppletAid();
	}
	
    /**
     * Opens a concrete {@link Session} via {@link SeosConnection} 
     *
     * @param pSessionParams the session params are used for session factory
     * @return the {@link Session} instance
     * @throws SessionException the {@link SessionException}
     */
    public Session openSession(SessionParameters pSessionParams) throws SessionException {
    	
		// The connection must be open before the applet select and session setup.
		openConnectionWithRetry(connection, connectTimeoutMs, retryDelayMs);
		boolean established = false;
        try {
            // The Seos applet is selected before the session is established on it.
            connection.select(getSeosAppletAid(), false);

            // The session is wrapped together with the connection that carries it.
            GuardedSession guardedSession = new GuardedSession(connection, seosConnection.establishSession(pSessionParams));
            established = true;
            return guardedSession;
        } catch (IOException e) {
            // IOException is rethrown as SecureElementConnectionException.
            throw new SecureElementConnectionException("Failed to open seos session", e);
        } finally {
            if (!established) {
                connection.close();
            }
        }
    }
	
   
    /**
     * Opens a {@link ReaderSession} over the secure element connection.
     *
     */
    public ReaderSession openReaderSession(final byte[] appletAid, boolean forceSelect) {
    	try {	
    	    openConnectionWithRetry(connection, connectTimeoutMs, retryDelayMs);
    	    return new SecureElementSession(connection, appletAid, forceSelect);
        } catch (IOException e) {
            connection.close();
            throw new SecureElementConnectionException("Failed to open reader session", e);
        }
    }
    
    
    public ApduSequenceResult executeOfflineScript(final ApduCommandList cmdList) {
    	// Opened outside the try, so a busy failure skips the finally and does not close another
    	// holder's connection.
    	openConnectionWithRetry(connection, connectTimeoutMs, retryDelayMs);
    	try {
    		connection.select(getSeosAppletAid(), false);
    		return new ApduSequenceResult (new SeosOfflineScriptExecutor(connection).execute(cmdList.getCommands()));
    		
    	} catch (IOException e) {
			throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e, "Failed to execute server script");
		} finally {
			// Closes the connection whether the script succeeds or fails, since the result is
			// already complete.
			connection.close();
		}
    	
    }
        
    public SecureElementConnection.UninstallResult uninstall(AsynchronousUninstallParameters params) {
    	try {
    		return connection.uninstall(params);
    	} catch (Exception e) {
    		return SecureElementConnection.UninstallResult.FAILED;
    	}
    }
    
    public boolean removeVault() {
    	return connection.removeVault();
    }
        
    /**
     * Opens the connection to secure element via retries. 
     * In case secure element is occupied, it will throw an ApiException (SDK busy) exception.
     *
     * @param pConnection the {@link SecureElementConnection} object
     * @param pTimeoutMs the overall time for retries
     * @param pDelayMs the time step for retry
     */
    public void openConnectionWithRetry(final SecureElementConnection pConnection, int pTimeoutMs, int pDelayMs) {

        // With the defaults 2000 ms and 20 ms, the loop tries at most 100 times before giving up.
        do {
            // Locks on the connection so the open check and open() run as one step against other
            // callers.
            synchronized(pConnection) {
                if (!pConnection.isConnectionOpen()) {
                    // establish new connection to the SE
                    pConnection.open();
                    
                    return;
                }
            }
            try {
                // An interrupt only shortens this wait; the loop continues and the interrupt flag
                // is not restored.
                Thread.sleep(pDelayMs);
            } catch (InterruptedException e) {
            }
        } while ((pTimeoutMs -= pDelayMs) > 0);

        // in case secure element is locked
        throw new ApiException(InternalErrorCode.SDK_BUSY, "Failed to open secure element connection");
    }
    
   
    /**
     * Modifies default connection retry policy.
     * 
     * @param pDelay
     *     time between retries
     * @param pTimeout
     *     overall time for retries
     */
    public void setRetryPolicy(int pDelay, int pTimeout) {
        // Values are not checked; a delay of 0 or less keeps the countdown from falling and can
        // loop without end.
        retryDelayMs = pDelay;
        connectTimeoutMs = pTimeout;
    }

}
