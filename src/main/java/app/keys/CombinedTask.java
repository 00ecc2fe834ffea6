package app.keys;

import java.util.Iterator;
import java.util.List;

public class CombinedTask implements SessionFactory2 {
    private final List<SessionFactory2> subTasks;

    public CombinedTask(List<SessionFactory2> subTasks) {
        // Rejects an empty list, so openSession always returns a result from at least one
        // sub-task.
        if (subTasks.isEmpty()) {
            throw new IllegalStateException("Combined task bust have at least one sub-task");
        }
        this.subTasks = subTasks;
    }

    @Override
    public Cancellable openSession() {
        Cancellable cancellable = null;
        Iterator<SessionFactory2> iterator = subTasks.iterator();
        // Runs sub-tasks in order, stopping at the first result whose isEnabled is false, or after
        // the last.
        while (iterator.hasNext() && (cancellable = iterator.next().openSession()).isEnabled()) {
        }
        return cancellable;
    }
}
