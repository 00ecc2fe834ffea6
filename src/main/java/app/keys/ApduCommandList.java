/*
 * Collects APDU commands in insertion order and exposes them only as a read-only view.
 * fromHexStrings builds a list by parsing each hex string in turn.
 */
package app.keys;

import com.assaabloy.seos.access.apdu.ApduCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApduCommandList {
    private final List<ApduCommand> commands = new ArrayList<>();

    public void add(ApduCommand command) {
        commands.add(command);
    }

    public List<ApduCommand> getCommands() {
        // The returned view wraps the live list rather than a copy, so later add and clear calls
        // show through it.
        return Collections.unmodifiableList(commands);
    }

    public static ApduCommandList fromHexStrings(List<String> hexStrings) {
        ApduCommandList commandList = new ApduCommandList();

        for (String hexCommand : hexStrings) {
            commandList.add(ApduCommand.parseHexString(hexCommand));
        }
        return commandList;
    }

    public boolean isEmpty() {
        return commands.isEmpty();
    }

    public void clear() {
        commands.clear();
    }
}
