/*
 * A unit of work whose execute does the job and returns its outcome as a TaskResult.
 */
package app.keys;

public interface Task
{
	/**
	 * Returns a new session each time it is called.
	 */
	TaskResult execute();
}
