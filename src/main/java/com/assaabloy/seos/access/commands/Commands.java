package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.TerminalAkeParameters;
import com.assaabloy.seos.access.domain.Adf;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.WritableSeosObject;

import java.util.Map;

/**
 * Factory class for all {@link Command}s.
 * <p>
 * Helpful to create all commands available in a structured way.
 */
public final class Commands {

    /**
     * Factory constructor
     */
    private Commands() {}


    /**
     * Get data
     * @param object The seos object
     * @return The command defining the get data operation.
     */
    public static <T extends SeosObject> Command<T> getSeosObject(SeosObjects<T> object) {
        // The result can be null when the response holds no object with the expected tag.
        return new GetSeosObjectCommand<>(object);
    }


    /**
     * Put data
     * @param seosObject The seos object
     * @return The command defining the put data
     */
    public static Command<Void> putSeosObject(WritableSeosObject seosObject) {
        return new PutData(seosObject);
    }


    /**
     * Creates an application management request.
     *
     * @param adf       Object containing new adf description.
     * @return          The command defining the amr command
     */
    public static Command<Void> applicationManagementRequest(Adf adf) {
        return new AmrCommand(adf);
    }

    /**
     * Removes an application
     * @param oid Application to remove
     * @return The command defining the remove command
     */
    public static Command<Void> removeApplication(Oid oid) {
        return new RemoveApplicationCommand(oid);
    }

    /**
     * Activates or deactivates an ADF
     * @param adfOid Oid of target application
     * @param enable Set to true if application shall be activated
     * @return The command defining the enable disable multiple applet command.
     */
    public static Command<Void> enableDisableAdf(Oid adfOid, boolean enable) {
        return new EnableDisableADFCommand(adfOid, enable);
    }

    /**
     * Enables/Disables global selection
     * @param wantedState Enable disable state for the global selection
     * @return The command defining the global enable disable multiple applet command.
     */
    public static Command<Void> globalEnableDisableAdfSelection(Oid.State wantedState) {
        // Each state maps to a distinct command; one-use enabling has its own APDU rather than a
        // flag.
        switch (wantedState) {
            case ENABLED_ONE_USE:
                return new GlobalEnableOnceCommand();
            case ENABLED:
                return new GlobalEnableDisableCommand(true);
            case DISABLED:
                return new GlobalEnableDisableCommand(false);
            default:
                // Only reached if new enum values are added without a matching case.
                throw new IllegalArgumentException("Unknown Oid.State: " + wantedState);
        }
    }

    /**
     * Gets a list of all applications available on the card
     * @param includeMetadata Determines whether ADF metadata is returned or not
     * @param onlyChangedAdfs Determines whether only changed ADFs are listed
     * @return The command defining the list adf command.
     */
    public static Command<Map<Oid, Metadata>> listAdf(boolean includeMetadata, boolean onlyChangedAdfs) {
        // SELECT_ALL_OID is an empty OID, which selects all applications.
        return new ListADFCommand(ListADFCommand.SELECT_ALL_OID, includeMetadata, onlyChangedAdfs);
    }

    /**
     * Gets a list of a subset of applications available on the card
     *
     * @param oidSelector     Selects the applications to list; an empty Oid selects all.
     * @param includeMetadata Determines whether ADF metadata is returned or not
     * @param onlyChangedAdfs Determines whether only changed ADFs are listed
     * @return The command defining the list adf command.
     */
    public static Command<Map<Oid, Metadata>> listAdfSubset(Oid oidSelector, boolean includeMetadata, boolean onlyChangedAdfs) {
        return new ListADFCommand(oidSelector, includeMetadata, onlyChangedAdfs);
    }

    /**
     * Authenticated key exchange in terminal mode.
     *
     * @param parameters The mutual authentication information
     * @return The command returning the session
     */
    public static Command<Session> authenticatedKeyExchangeInTerminalMode(TerminalAkeParameters parameters) {
        return new AkeInTerminalModeCommand(parameters);
    }

    /**
     * Reset file system to default.
     * @return The command defining main file system resets command.
     */
    public static Command<Void> resetFilesystem() {
        return new ResetFilesystemCommand();
    }
}
