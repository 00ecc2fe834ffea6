/*
 * A Runnable template: run() calls runInBackground() on the calling thread, then sends a message
 * to one shared main-looper handler, which later calls onMainThread() on the main thread.
 */
package app.keys;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Use to perform a background task followed by work in the main thread.
 */
public abstract class MainThreadTask implements Runnable {

    private static final MainHandler HANDLER = new MainHandler();

    private static class MainHandler extends Handler {

        private static final int MSG_RUN = 0;

        public MainHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            final Object obj = msg.obj;

            // Messages whose obj is not a MainThreadTask, or whose what is not MSG_RUN, are
            // ignored.
            if (obj instanceof MainThreadTask) {
                final MainThreadTask mainThreadTask = (MainThreadTask) obj;

                switch (msg.what) {
                    case MSG_RUN:
                        mainThreadTask.onMainThread();
                        break;
                }
            }
        }
    }

    /**
     * If runInBackground() throws, no message is sent and onMainThread() never runs.
     */
    @Override
    public final void run() {
        // Run task.
        runInBackground();
        // Notification handled in main thread.
        HANDLER.sendMessage(HANDLER.obtainMessage(MainHandler.MSG_RUN, this));
    }

    public abstract void runInBackground();

    public abstract void onMainThread();
}
