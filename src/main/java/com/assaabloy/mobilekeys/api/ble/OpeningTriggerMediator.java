/*
 * Combines a list of child opening triggers into one trigger by forwarding this trigger's
 * lifecycle and scan callbacks to each child while holding a lock on the list. A trigger added
 * later is caught up: it is created if this mediator is already created, and started if it is
 * enabled and started. A scan yields the first child OPEN action in list order, otherwise the
 * superclass result. Removing a child destroys it.
 */
package com.assaabloy.mobilekeys.api.ble;

import java.util.ArrayList;
import java.util.List;

public class OpeningTriggerMediator extends ManualOpeningTrigger {

    private final List<OpeningTrigger> openingTriggers = new ArrayList<>();

    public void add(OpeningTrigger openingTrigger) {
        synchronized (openingTriggers) {
            // Removing first keeps the list free of duplicates and moves a re-added trigger to the
            // end, which lowers its priority in onScanReceived.
            openingTriggers.remove(openingTrigger);
            openingTriggers.add(openingTrigger);
            if (isCreated()) {
                openingTrigger.create(getBleScanner());
            }
            if (isEnabled() && isStarted()) {
                openingTrigger.start();
            }
        }
    }

    /**
     * Each add takes the lock on its own, so other threads may see a partly added batch.
     */
    public void addAll(List<OpeningTrigger> openingTriggers) {
        for (OpeningTrigger openingTrigger : openingTriggers) {
            add(openingTrigger);
        }
    }

    public void remove(OpeningTrigger openingTrigger) {
        synchronized (openingTriggers) {
            if (openingTriggers.remove(openingTrigger)) {
                // Only a trigger that was actually in the list is destroyed.
                openingTrigger.destroy();
            }
        }
    }

    public void removeAll(List<OpeningTrigger> openingTriggers) {
        for (OpeningTrigger openingTrigger : openingTriggers) {
            remove(openingTrigger);
        }
    }

    public void clear() {
        // Works on a copy because removeAll iterates its argument; passing the live list would
        // modify it during iteration.
        List<OpeningTrigger> triggers = getOpeningTriggers();
        removeAll(triggers);
    }

    public List<OpeningTrigger> getOpeningTriggers() {
        synchronized (openingTriggers) {
            // A copy lets callers iterate without holding the lock.
            return new ArrayList<>(openingTriggers);
        }
    }

    @Override
    public OpeningTriggerAction onScanReceived(Reader reader) {
        synchronized (openingTriggers) {
            // Return actions from any OpeningTrigger that indicates opening
            for(OpeningTrigger trigger : openingTriggers) {
                // Children are asked in order until one opens. With A returning no opening and B
                // returning OPEN, B's action is returned, and triggers after B are not asked about
                // this scan.
                OpeningTriggerAction action = trigger.scanReceived(reader);
                if (action.action() == OpeningTriggerAction.OpeningAction.OPEN) {
                    return action;
                }
            }
        }

        // If none of the above indicates opening, return default action from super
        return super.onScanReceived(reader);
    }

    @Override
    public void onSessionFinished(String readerAddress, OpeningStatus result, OpeningType openingType) {
        synchronized (openingTriggers) {
            for (OpeningTrigger trigger : openingTriggers) {
                trigger.sessionFinished(readerAddress, result, openingType);
            }
        }
    }

    @Override
    public void onNoReadersInRange() {
        synchronized (openingTriggers) {
            for (OpeningTrigger trigger : openingTriggers) {
                trigger.noReadersInRange();
            }
        }
    }

    @Override
    public void onReadersInRange() {
        synchronized (openingTriggers) {
            for (OpeningTrigger trigger : openingTriggers) {
                trigger.readersInRange();
            }
        }
    }

    @Override
    public void onCreate() {
        // The scanner is read once, and every child gets the same instance.
        BleScanner bleScanner = getBleScanner();
        synchronized (openingTriggers) {
            for (OpeningTrigger trigger : openingTriggers) {
                trigger.create(bleScanner);
            }
        }
    }

    @Override
    public void onStart() {
        synchronized (openingTriggers) {
            for (OpeningTrigger trigger : openingTriggers) {
                trigger.start();
            }
        }
    }

    @Override
    public void onStop() {
        synchronized (openingTriggers) {
            for (OpeningTrigger trigger : openingTriggers) {
                trigger.stop();
            }
        }
    }

    @Override
    public void onDestroy() {
        synchronized (openingTriggers) {
            for (OpeningTrigger trigger : openingTriggers) {
                trigger.destroy();
            }
        }
    }

}
