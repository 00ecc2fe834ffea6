/*
 * Reads one Seos object from the card. createCommand sends a get data APDU for the tag bytes of
 * the object description. parseResponse reads the object with that same tag from the response and
 * casts it to the requested type. This command asks for secure messaging.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;

/**
 * Returns a Seos object (see {@link SeosObject})
 * @param <T> The type of Seos object
 */
class GetSeosObjectCommand<T extends SeosObject> implements Command<T>{

    private final SeosObjects<T> objectDescription;

    GetSeosObjectCommand(SeosObjects<T> objectDescription) {
        this.objectDescription = objectDescription;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        return SeosApduFactory.getDataCommand(objectDescription.tagDescriptor().asBytes());
    }

    @Override
    public T parseResponse(byte[] data) {
        try {
            SeosInputStream inputStream = new SeosInputStream(data);
            SeosObject seosObject = inputStream.readObject(objectDescription.tagDescriptor().tag());

            // When readObject yields null, null is returned, so callers must handle a missing
            // object.
            if(seosObject != null) {
                return (T)seosObject;
            }

            return null;
        } catch (ClassCastException e) {
            throw new SeosException("Invalid Seos object class", e);
        } catch (IOException e) {
            throw new SeosException("Failed to read command result", e);
        }
    }

    @Override
    public boolean supportsSecureMessaging() {
        return true;
    }

    @Override
    public String toString() {
        return "Get Data {" +
                "tag=" + objectDescription.tagDescriptor().tag().toHexString() +
                '}';
    }
}
