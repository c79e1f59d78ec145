/*
 * Declares one method that accepts a Runnable task to run.
 */
package common;

public interface Consumer {
	void run(Runnable task);
}
