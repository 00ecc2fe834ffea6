/*
 * A single step run before a session; a false result or an ApiException means the step did not
 * succeed.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * A step that PreconditionChecker runs before a session: it brings stored data up to date, or
 * checks a setting, and tells whether that worked.
 */
public interface Precondition {
    boolean isSatisfied() throws ApiException;
}
