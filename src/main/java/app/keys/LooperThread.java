/*
 * Runs a named thread with its own Android message loop and acts as a task queue that posts to
 * that loop's handler. startNew starts the thread and does not return until the handler exists.
 * onCancelled posts a task that quits the looper, so work already queued ahead of it still runs
 * first.
 */
package app.keys;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LooperThread extends HandlerTaskQueue {

    private static final Logger LOG = LoggerFactory.getLogger(LooperThread.class);

    private final Thread thread;
    private final Semaphore startSignal;

    public LooperThread(String name) {
        thread = new Thread() {
            @Override
            public void run() {
                // Looper.prepare must come before creating the Handler, which binds to the calling
                // thread's looper; the release then signals the starting thread.
                Looper.prepare();
                handler = new Handler();
                startSignal.release();
                Looper.loop();
            }
        };
        thread.setName(name);
        startSignal = new Semaphore(0);
    }

    public static final TaskQueue startNew(String threadName) {
        return new LooperThread(threadName).startAndWait();
    }

    public boolean isAlive() {
        return thread.isAlive();
    }

    @Override
    public void onCancelled() {
        handler.post(new QuitLooperTask());
    }

    private TaskQueue startAndWait() {
        thread.start();
        //Waits until the thread has created its handler
        while (handler == null) {
            startSignal.tryAcquire();
        }
        return this;
    }

    private class QuitLooperTask implements Runnable {

        @Override
        public void run() {
            try {
                // Any exception from quitting is swallowed, so the cancel task never throws on the
                // loop thread.
                handler.getLooper().quit();
            } catch (Exception ignored) {
            }
        }
    }
}
