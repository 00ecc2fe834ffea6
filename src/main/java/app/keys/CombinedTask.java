package app.keys;

import java.util.Iterator;
import java.util.List;

public class CombinedTask implements Task {
    private final List<Task> subTasks;

    public CombinedTask(List<Task> subTasks) {
        // Rejects an empty list, so execute always returns a result from at least one
        // sub-task.
        if (subTasks.isEmpty()) {
            throw new IllegalStateException("Combined task bust have at least one sub-task");
        }
        this.subTasks = subTasks;
    }

    @Override
    public TaskResult execute() {
        TaskResult result = null;
        Iterator<Task> iterator = subTasks.iterator();
        // Runs sub-tasks in order, stopping at the first result whose isSuccess is false, or after
        // the last.
        while (iterator.hasNext() && (result = iterator.next().execute()).isSuccess()) {
        }
        return result;
    }
}
