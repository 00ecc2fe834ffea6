/*
 * Runs each applet manager operation on one worker thread and blocks the caller until that
 * operation finishes. Each public method wraps its work in a Callable and passes it to
 * runOnExecutor. runOnExecutor waits on the Future and turns any failure into a SystemException
 * with a single reason code. Creating an applet registers its installer and installs it inside the
 * same task.
 */
package app.keys;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javacard.framework.AID;
import javacard.framework.Applet;
import javacard.framework.SystemException;

/**
 * Single-thread executor facade for applet runtime operations.
 */
public class KeyExecutor implements AppletManagerApi {

    /**
     * A single worker thread, so submitted tasks run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService executor;

    public KeyExecutor() {
        // The runtime is initialized on the calling thread before the executor exists, so it is
        // ready before any task runs.
        AppletRuntime.initialize();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public AID createAppletWithParams(
        final AID aid,
        final AppletInstaller handler,
        final byte[] data,
        final short offset,
        final byte length
    ) throws SystemException {
        Callable<AID> task = new Callable<AID>() {
            @Override
            public AID call() throws Exception {
                // Registration has to come first, because installApplet looks up the installer by
                // AID and fails if none is registered.
                registerAppletInternal(KeyExecutor.this, aid, handler);
                return installAppletInternal(KeyExecutor.this, aid, data, offset, length);
            }
        };
        return runOnExecutor(executor, task);
    }

    @Override
    public AID createApplet(
        final AID aid,
        final AppletInstaller handler
    ) throws SystemException {
        // Passes an empty buffer with zero offset and zero length, so the installer receives no
        // install parameters.
        return createAppletWithParams(aid, handler, new byte[0], (short) 0, (byte) 0);
    }

    /**
     * Rejects a null installer with ILLEGAL_VALUE before anything is registered. Otherwise it
     * registers the handler under the given AID and returns that same AID.
     */
    private AID registerApplet(AID aid, AppletInstaller dataHandler) throws SystemException {
        if (dataHandler == null) {
            SystemException.throwIt(SystemException.ILLEGAL_VALUE);
        }
        AppletRuntime.getDispatcher().registerHandler(aid, dataHandler);
        return aid;
    }

    private AID installApplet(AID aid, byte[] data, short offset, byte length) throws SystemException {
        // The previous AID is saved so that the finally block can restore it, whether or not the
        // install succeeds.
        AID previousAid = AppletRuntime.getDispatcher().getCurrentAid();
        try {
            AppletRuntime.getDispatcher().setCurrentAid(aid);
            AppletInstaller handler = AppletRuntime.getDispatcher().getHandlerByAid(aid);
            if (handler == null) {
                SystemException.throwIt(SystemException.ILLEGAL_AID);
            }
            handler.install(data, offset, length);
        } catch (Exception e) {
            // Any failure here, including the ILLEGAL_AID thrown just above, is replaced by reason
            // code 25668.
            SystemException.throwIt((short) 25668);
        } finally {
            AppletRuntime.getDispatcher().setCurrentAid(previousAid);
        }
        return aid;
    }

    @Override
    public AppletState selectApplet(final AID aid) throws SystemException {
        Callable<AppletState> task = new Callable<AppletState>() {
            @Override
            public AppletState call() throws Exception {
                return AppletRuntime.selectApplet(aid);
            }
        };
        return runOnExecutor(executor, task);
    }

    @Override
    public AppletState sendCommand(final AppletSelector reference) {
        Callable<AppletState> task = new Callable<AppletState>() {
            @Override
            public AppletState call() throws Exception {
                return AppletRuntime.sendCommand(reference);
            }
        };
        return runOnExecutor(executor, task);
    }

    @Override
    public AppletState sendCommandOrThrow(final AppletSelector reference) throws SystemException {
        Callable<AppletState> task = new Callable<AppletState>() {
            @Override
            public AppletState call() throws Exception {
                return AppletRuntime.sendCommandOrThrow(reference);
            }
        };
        return runOnExecutor(executor, task);
    }

    @Override
    public void deselectAll() {
        Callable<Void> task = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                AppletRuntime.getDispatcher().clearTransientState();
                return null;
            }
        };
        runOnExecutor(executor, task);
    }

    @Override
    public void shutdown() {
        // Clears transient state as its own task before the reset task, so the two run in this
        // order on the worker thread.
        deselectAll();
        Callable<Void> task = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                AppletRuntime.getDispatcher().resetAll();
                return null;
            }
        };
        runOnExecutor(executor, task);
    }

    @Override
    public AID lookupAid(final byte[] aidBytes, final short offset, final byte length) {
        Callable<AID> task = new Callable<AID>() {
            @Override
            public AID call() throws Exception {
                return AppletRuntime.lookupAid(aidBytes, offset, length);
            }
        };
        return runOnExecutor(executor, task);
    }

    @Override
    public Applet getApplet(final AID aid) {
        Callable<Applet> task = new Callable<Applet>() {
            @Override
            public Applet call() throws Exception {
                return AppletRuntime.getDispatcher().getAppletByAid(aid);
            }
        };
        return runOnExecutor(executor, task);
    }

    @Override
    public void setState(final byte scope) {
        Callable<Void> task = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                AppletRuntime.setState(scope);
                return null;
            }
        };
        runOnExecutor(executor, task);
    }

    /**
     * Blocks until the task completes. Both failure paths throw 28416, so a reason code raised
     * inside a task, such as ILLEGAL_VALUE or 25668, never reaches the caller.
     */
    public <T> T runOnExecutor(ExecutorService executor, Callable<T> task) {
        Future<T> future = executor.submit(task);
        try {
            return future.get();
        } catch (InterruptedException e) {
            throw new SystemException((short) 28416);
        } catch (ExecutionException e) {
            throw new SystemException((short) 28416);
        }
    }

    /**
     * These static bridges let the anonymous Callable in createAppletWithParams call the private
     * register and install methods on a given instance.
     */
    public static AID registerAppletInternal(KeyExecutor keyExecutor, AID aid, AppletInstaller dataHandler) throws SystemException {
        return keyExecutor.registerApplet(aid, dataHandler);
    }

    public static AID installAppletInternal(KeyExecutor keyExecutor, AID aid, byte[] data, short offset, byte length) throws SystemException {
        return keyExecutor.installApplet(aid, data, offset, length);
    }
}
