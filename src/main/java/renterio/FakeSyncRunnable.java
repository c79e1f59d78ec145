/*
 * Runs run() on the default display's UI thread via asyncExec and makes the calling thread wait
 * for the outcome. The task stores its return value or runtime exception under this object's
 * monitor and notifies. getResult waits until one is set, rethrows a stored exception, and keeps
 * waiting after an interrupt.
 */
package renterio;

import org.eclipse.swt.widgets.Display;

public abstract class FakeSyncRunnable<T> {
	private T result;
	private RuntimeException failure;
	
	private class RunnableImpl implements Runnable {
		@Override public void run() {
			Display.getCurrent().wake();
			try {
				setResult(FakeSyncRunnable.this.run());
			} catch (RuntimeException e) {
				setFailure(e);
				// Rethrown after storing so the display thread sees the failure too.
				throw e;
			}
		}
	}
	
	/**
	 * Invoked inside the runnables run-method. Override to make changes
	 * @return the result.
	 */
	public abstract T run();
	
	/**
	 * Starts the instance
	 * @return T
	 */
	public T start() {
		Display.getDefault().asyncExec(new RunnableImpl());
		return getResult();
	}
	
	public synchronized T getResult() {
		while(this.result == null && this.failure == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (this.failure != null) {
			throw this.failure;
		}
		return this.result;		
	}
	
	private synchronized void setFailure(RuntimeException failure) {
		this.failure = failure;
		notifyAll();
	}
	
	public synchronized void setResult(T result) {
		this.result = result;
		notifyAll();
	}
}
