/*
 * Runs a callback through a TaskQueue, either once or repeatedly. scheduleWith stores the payload,
 * marks the callback pending and posts this runnable. run calls the callback only while pending; a
 * repeating instance then reposts itself with the fixed delay. cancel clears the flag as well as
 * removing the post, so a run that was already queued does nothing.
 */
package app.keys;

public class DelayedCallback<TCallbackObject> implements Runnable {
   private final Callback<TCallbackObject> callback;
   private final TaskQueue scheduler;
   private final long delayMillis;
   private TCallbackObject object;
   private final boolean oneShot;
   /**
    * This flag gates run: it is set by scheduleWith and cleared by cancel or after a one-shot
    * fires.
    */
   private boolean pending;

   public DelayedCallback(TaskQueue scheduler, Callback<TCallbackObject> callback, long delayMillis) {
      this(scheduler, callback, delayMillis, false);
   }

   public DelayedCallback(TaskQueue scheduler, Callback<TCallbackObject> callback, long delayMillis, boolean isOneShot) {
      this.scheduler = scheduler;
      this.delayMillis = delayMillis;
      this.callback = callback;
      this.oneShot = isOneShot;
      this.pending = false;
   }

   public void run() {
      if(this.pending) {
         this.callback.onResult(this.object);
         if(this.oneShot) {
            this.pending = false;
         } else {
            // Reposts always use delayMillis, not the timeout given to scheduleWith; for example,
            // scheduleAfter(100) with a delay of 500 posts with 100 once, then each repost uses
            // 500.
            this.scheduler.postAtTime(this, this.delayMillis);
            this.pending = true;
         }
      }

   }

   public void scheduleWith(TCallbackObject object, long timeout) {
      this.object = object;
      this.pending = true;
      // Calling this again cancels an earlier post of a repeating callback; for a one-shot
      // callback two posts of this runnable can be queued.
      if(!this.oneShot) {
         this.scheduler.cancelTask(this);
      }
      this.scheduler.postAtTime(this, timeout);
   }

   public void schedule(TCallbackObject object) {
      this.scheduleWith(object, this.delayMillis);
   }

   /**
    * Delivers null as the callback's payload.
    */
   public void scheduleDefault() {
      this.scheduleWith(null, this.delayMillis);
   }

   public void scheduleAfter(long timeout) {
      this.scheduleWith(null, timeout);
   }

   public void cancel() {
      this.pending = false;
      this.scheduler.cancelTask(this);
   }

   public boolean isPending() {
      return this.pending;
   }

   public long getDelay() {
      return this.delayMillis;
   }
}
