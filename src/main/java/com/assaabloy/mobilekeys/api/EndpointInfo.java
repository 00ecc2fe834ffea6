/*
 * Combines chip parameters, the selection result, server metadata and reader settings into one
 * read-only snapshot of the endpoint, filled once in the constructor and read through getters. The
 * constructor splits on whether server metadata is present. If it is, the endpoint counts as
 * personalized and keeps its identifier and environment. Otherwise the id is the fixed
 * unpersonalized value and the environment-based getters return null. The inherited sync state is
 * filled from the environment code and from the last sync time stored for the id, and equality is
 * defined by the toString text.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.api.util.InputValidator;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.SelectionResult;

import java.util.Date;

import app.keys.ReaderSettings;
import app.keys.ServerMetadata;
import app.keys.SyncState;

/**
 * Information about the endpoint.
 * This is basically a combination of data from the SEOS chip and the TSM.
 *
 */
public class EndpointInfo extends SyncState {

    /**
     * Id given to every endpoint that has no server metadata. It is also the key for the last sync
     * time lookup in the reader settings, so all unpersonalized endpoints share one stored sync
     * time.
     */
    public static final String UNPERSONALIZED_ENDPOINT_ID = "0";

    private final boolean personalized;
    private final String seosId;
    private final String username;

    private final String mobileKeysAPIVersion;
    private final String endpointAppVersion;
    private final String toolsVersion;
    private final String fileSystemVersion;
    private final String javaCardVersion;
    private final String allocatedFileSystemSize;
    private final String currentTopOfFileSystem;
    private final String remainingSpaceInEPROM;
    private final String availableTransientObjectSpace;

    // Chip settings
    private final EndpointOptionFlags optionFlags;
    private final HashAlgorithm hashAlgorithm;
    private final EncryptionAlgorithm encryptionAlgorithm;
    private final Environment environment;

    public EndpointInfo(ServerMetadata serverMetadata, Environment environment, EndpointParameters parameters, SelectionResult selectResult, String mobileKeysAPIVersion, ReaderSettings settings) {
        this.mobileKeysAPIVersion = mobileKeysAPIVersion;
        this.allocatedFileSystemSize = InputValidator.nullSafeToString(parameters.allocatedFileSystemSize());
        this.availableTransientObjectSpace = InputValidator.nullSafeToString(parameters.remainingTransientObjectSpace());
        this.currentTopOfFileSystem = InputValidator.nullSafeToString(parameters.currentTopOfFileSystem());
        this.endpointAppVersion = parameters.seosAppletVersion();
        this.fileSystemVersion = parameters.fileSystemAppletVersion();
        this.javaCardVersion = parameters.javaCardVersion();
        // The hex flag text is expanded to bits right away. A character that is not a hex digit
        // makes EndpointOptionFlags throw NumberFormatException, so building this object fails as
        // well.
        this.optionFlags = new EndpointOptionFlags(parameters.optionFlags());
        this.remainingSpaceInEPROM = InputValidator.nullSafeToString(parameters.remainingEpromSize());
        this.toolsVersion = parameters.toolsAppletVersion();
        this.hashAlgorithm = selectResult.hashAlgorithm();
        this.encryptionAlgorithm = selectResult.encryptionAlgorithm();
        // Only the presence of server metadata decides personalization. The environment passed in
        // is kept, and its code recorded as server version, only in this branch. getServer and
        // getDirectDownloadURL therefore return null for an unpersonalized endpoint even when an
        // environment was supplied.
        if (serverMetadata.isPresent()) {
            this.personalized = true;
            seosId = serverMetadata.getIdentifier();
            this.environment = environment;
            this.setServerVersion(environment.code());
            username = null;
        } else {
            this.personalized = false;
            this.environment = null;
            seosId = UNPERSONALIZED_ENDPOINT_ID;
            username = null;
        }
        // Runs after the branch because it needs the final seosId; an unpersonalized endpoint
        // reads the sync time stored under the unpersonalized id.
        this.setLastServerSyncTime(settings.getLastSyncTime(seosId));

    }


    public String getMobileKeysAPIVersion() {
        return mobileKeysAPIVersion;
    }

    /**
     * The null check is needed because environment is null whenever the endpoint is
     * unpersonalized.
     */
    public String getServer() {
        if (environment != null) {
            return environment.displayName();
        } else {
            return null;
        }
    }

    /**
     * The seosId of the endpoint if personalized, otherwise {@link #UNPERSONALIZED_ENDPOINT_ID}.
     * @return the seosId of the endpoint
     */
    @Deprecated
    public String getEndpointId() {
        return seosId;
    }

    public String getSeosId() {
        return seosId;
    }

    public String getEndpointAppVersion() {
        return endpointAppVersion;
    }

    public boolean isPersonalized() {
        return personalized;
    }

    public String getUsername() {
        return username;
    }

    public String getDirectDownloadURL() {
        if (environment != null) {
            return environment.url();
        } else {
            return null;
        }
    }

    public String getToolsVersion() {
        return toolsVersion;
    }

    public String getFileSystemVersion() {
        return fileSystemVersion;
    }

    public String getJavaCardVersion() {
        return javaCardVersion;
    }

    public String getAllocatedFileSystemSize() {
        return allocatedFileSystemSize;
    }

    public String getCurrentTopOfFileSystem() {
        return currentTopOfFileSystem;
    }

    public String getRemainingSpaceInEPROM() {
        return remainingSpaceInEPROM;
    }

    public String getAvailableTransientObjectSpace() {
        return availableTransientObjectSpace;
    }

    public EndpointOptionFlags getOptionFlags() {
        return optionFlags;
    }

    public HashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public EncryptionAlgorithm getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    @Override
    public Date getLastServerSyncDate() {
        return super.getLastServerSyncDate();
    }

    @Override
    public String toString() {
        // Prints the environment's display name and url rather than the environment object, and
        // expands the option flags into both forms. Equals compares this text, so any field left
        // out here is ignored by equality.
        return "EndpointInfo{" +
                "mobileKeysAPIVersion='" + mobileKeysAPIVersion + '\'' +
                ", server='" + (environment != null ? environment.displayName() : "null") + '\'' +
                ", seosId='" + seosId + '\'' +
                ", endpointAppVersion='" + endpointAppVersion + '\'' +
                ", personalized=" + personalized +
                ", username='" + username + '\'' +
                ", directDownloadURL='" + (environment != null ? environment.url() : "null") + '\'' +
                ", toolsVersion='" + toolsVersion + '\'' +
                ", fileSystemVersion='" + fileSystemVersion + '\'' +
                ", javaCardVersion='" + javaCardVersion + '\'' +
                ", allocatedFileSystemSize='" + allocatedFileSystemSize + '\'' +
                ", currentTopOfFileSystem='" + currentTopOfFileSystem + '\'' +
                ", remainingSpaceInEPROM='" + remainingSpaceInEPROM + '\'' +
                ", availableTransientObjectSpace='" + availableTransientObjectSpace + '\'' +
                ", optionFlags=" + optionFlags.toString() +
                ", hashAlgorithm=" + hashAlgorithm +
                ", encryptionAlgorithm=" + encryptionAlgorithm +
                '}';
    }

    /**
     * Null is never equal. Otherwise two objects are equal when their toString texts match,
     * whatever the class of the other object.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        return toString().equals(o.toString());
    }
}
