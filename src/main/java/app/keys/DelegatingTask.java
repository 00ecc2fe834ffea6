package app.keys;

public class DelegatingTask implements Runnable {

    private final Cancellable delegate;

    public DelegatingTask(Cancellable delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        delegate.reset();
    }
}
