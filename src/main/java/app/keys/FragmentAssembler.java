/*
 * Joins the bodies of ordered fragments into one buffer, checking each fragment's type and counter
 * against the expected position. An INITIAL fragment sets the total count and starts PROCESSING,
 * INTERMEDIATE ones must carry the number of fragments still to come, and a FINAL or STAND_ALONE
 * fragment must be the last one expected. Once isComplete is true, takeBuffer hands out the result
 * and resets for the next message. A failed check throws MobileKeysRuntimeException before any
 * field changes, leaving earlier progress in place.
 */
package app.keys;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;

public class FragmentAssembler {
    private int totalFragments = 1;
    private int fragmentIndex = 0;
    private AssemblyState state;
    private byte[] buffer;

    public FragmentAssembler() {
        this.state = FragmentAssembler.AssemblyState.EMPTY;
        this.buffer = new byte[0];
    }

    public void addFragment(ProfileFragment fragment) {
        switch(fragment.getType()) {
            case STAND_ALONE:
            case FINAL:
                this.handleFinal(fragment);
                break;
            case INTERMEDIATE:
                this.handleIntermediate(fragment);
                break;
            case INITIAL:
                this.handleInitial(fragment);
                break;
            default:
                throw new MobileKeysRuntimeException("Fragment type not handled: " + fragment.getType(), true);
        }

    }

    /**
     * Starts false, since index 0 differs from total 1.
     */
    public boolean isComplete() {
        return this.fragmentIndex == this.totalFragments;
    }

    public int getFragmentIndex() {
        return this.fragmentIndex;
    }

    private int nextIndex() {
        return this.fragmentIndex + 1;
    }

    public byte[] takeBuffer() {
        byte[] copy = ArrayUtils.copy(this.buffer);
        this.state = FragmentAssembler.AssemblyState.EMPTY;
        this.totalFragments = 1;
        this.fragmentIndex = 0;
        this.buffer = new byte[0];
        return copy;
    }

    public void reset() {
        this.state = FragmentAssembler.AssemblyState.EMPTY;
        this.totalFragments = 1;
        this.fragmentIndex = 0;
        this.buffer = new byte[0];
    }

    private void handleInitial(ProfileFragment fragment) {
        if (this.state != FragmentAssembler.AssemblyState.EMPTY) {
            throw new MobileKeysRuntimeException("Received initial fragment when buffer was not empty");
        } else {
            // The counter is the number of fragments after this one: a counter of 2 gives total 3
            // and index 1.
            this.totalFragments = fragment.getCounter() + 1;
            this.fragmentIndex = 1;
            this.buffer = fragment.getBody();
            this.state = FragmentAssembler.AssemblyState.PROCESSING;
        }
    }

    private void handleFinal(ProfileFragment fragment) {
        // A STAND_ALONE fragment on an empty assembler passes both checks, since nextIndex 1
        // equals total 1, and completes at once. State is not changed here, so a finished message
        // must be taken or reset before the next INITIAL, or that INITIAL throws.
        if (this.state == FragmentAssembler.AssemblyState.EMPTY && fragment.getType() != ProfileFragment.FragmentType.STAND_ALONE) {
            throw new MobileKeysRuntimeException("Lost initial APDU fragment", true);
        } else if (this.nextIndex() != this.totalFragments) {
            throw new MobileKeysRuntimeException("Missing fragment detected, index: " + this.fragmentIndex, true);
        } else {
            this.buffer = ByteUtils.join(this.buffer, fragment.getBody());
            ++this.fragmentIndex;
        }
    }

    private void handleIntermediate(ProfileFragment fragment) {
        if (this.state == FragmentAssembler.AssemblyState.EMPTY) {
            throw new MobileKeysRuntimeException("Lost initial APDU fragment", true);
        } else if (this.totalFragments - this.nextIndex() != fragment.getCounter()) {
            throw new MobileKeysRuntimeException("Missing fragment detected, index: " + this.fragmentIndex, true);
        } else {
            this.buffer = ByteUtils.join(this.buffer, fragment.getBody());
            ++this.fragmentIndex;
        }
    }

    public static enum AssemblyState {
        EMPTY,
        PROCESSING;

        private AssemblyState() {
        }

        public static FragmentAssembler.AssemblyState fromName(String name) {
            return valueOf(FragmentAssembler.AssemblyState.class, name);
        }
    }
}
