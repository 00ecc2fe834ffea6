package app.keys;

public interface SessionFactory2
{
	/**
	 * Returns a new session each time it is called.
	 */
	Cancellable openSession();
}
