/*
 * Holds the last server sync date and the server version.
 */
package app.keys;

import java.util.Date;

public class SyncState {
    private Date lastServerSync;
    private int serverVersion;

    public void setLastServerSyncTime(long lastServerSync) {
        // A value of -1 is ignored, so any earlier date stays in place.
        if (lastServerSync != -1) {
            this.lastServerSync = new Date(lastServerSync);
        }
    }

    public Date getLastServerSyncDate() {
        // Returns a defensive copy, or null if no time other than -1 was ever set.
        return lastServerSync != null ? new Date(lastServerSync.getTime()) : null;
    }

    public void setServerVersion(int serverVersion) {
        this.serverVersion = serverVersion;
    }

    public int getServerVersion() {
        return serverVersion;
    }
}
