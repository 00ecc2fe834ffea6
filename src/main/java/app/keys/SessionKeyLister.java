/*
 * Lists the keys held on the secure element. It opens an admin session from the session manager,
 * runs a list-ADF command and turns each returned OID and metadata pair into a MobileKey. listKeys
 * and listAllKeys differ only in the extended flag sent with the command. Command failures surface
 * as SecureElementException or ApiException.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SessionKeyLister {

    private final SeosSessionManager sessionSource;

    public SessionKeyLister(SeosSessionManager sessionSource) {
        this.sessionSource = sessionSource;
    }

    public List<MobileKey> listKeys() throws SessionException {
        return fetchKeys(false);
    }

    public List<MobileKey> listAllKeys() throws SessionException {
        return fetchKeys(true);
    }

    private List<MobileKey> fetchKeys(boolean extended) throws SessionException {
        Session session = null;
        try {
            session = sessionSource.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
            return toMobileKeys(listAdf(session, extended));
        } finally {
            // The session is null only if openSession itself threw; once opened, it is closed on
            // both success and failure.
            if (session != null) {
                session.close();
            }
        }
    }

    private Map<Oid, Metadata> listAdf(Session s, boolean extended) {
        try {
            CommandResult result = s.execute(Commands.listAdf(true, extended));
            // The result is checked before its data is read.
            ResultChecker.check(result, "List keys");
            // The unchecked cast only checks that the data is a Map. A non-Map response throws
            // ClassCastException, which the generic handler wraps, and wrong element types show up
            // only while iterating.
            return (Map<Oid, Metadata>) result.responseData();
        } catch (SeosException e) {
            throw new SecureElementException("Failed to list ADF", e);
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.UNKNOWN_ERROR, e);
        }
    }

    private List<MobileKey> toMobileKeys(Map<Oid, Metadata> aids) {
        // Keeps the iteration order of the map returned by the command.
        List<MobileKey> keys = new LinkedList<>();
        for (Map.Entry<Oid, Metadata> e : aids.entrySet()) {
            keys.add(new MobileKey(e.getKey(), e.getValue()));
        }
        return keys;
    }
}
