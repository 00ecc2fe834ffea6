package app.keys;

import android.os.Handler;

/**
 * Task queue backed by a Handler.
 */
public class CallbackHandler extends HandlerTaskQueue {

    /**
     * @param handler handler instance for queueing the tasks.
     */
    public CallbackHandler(Handler handler) {
        this.handler = handler;
    }
}
