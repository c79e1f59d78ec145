/*
 * Callback taking one argument; noop gives one that ignores it.
 */
package common;

public abstract class Runnable1<T> {

	public abstract void run(T argument);
	
	public static <T> Runnable1<T> noop() {
		return new Runnable1<T>() {
			@Override
			public void run(T argument) { }
		};
	}
}
