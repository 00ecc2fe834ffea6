/*
 * The task runs on the calling thread; only its result, wrapped in DelegatingTask, goes to the
 * executor.
 */
package app.keys;

import java.util.concurrent.Executor;

/**
 * One-shot wrapper: run executes the task once and hands the result to the executor.
 */
public class TaskRunner implements Runnable {
   private Task task;
   private final Executor executor;
   private boolean completed = false;

   public TaskRunner(Task task, Executor executor) {
      this.task = task;
      this.executor = executor;
   }

   public void run() {
      if(this.completed) {
         throw new IllegalStateException("Task has already completed!");
      } else {
         TaskResult result = this.task.execute();
         // This is set only after execute returns, so an exception from the task leaves the runner
         // able to run again.
         this.completed = true;
         this.executor.execute(new DelegatingTask(result));
         // Drops the task reference once the result has been handed off.
         this.task = null;
      }
   }

   public boolean isCompleted() {
      return this.completed;
   }
}
