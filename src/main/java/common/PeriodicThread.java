/*
 * A daemon thread that wakes every sleep milliseconds and runs at most one pending task. pullTodo
 * hands the task over and clears it, so a later setTodo replaces a task that hasn't run yet.
 * Runtime exceptions and interrupts are printed, and the loop keeps going.
 */
package common;

public class PeriodicThread extends Thread 
{
	private Runnable todo;
	private long sleep;
	
	public PeriodicThread(long sleep)
	{
		setDaemon(true);
		this.sleep = sleep;
	}
	
	public synchronized void setTodo(Runnable todo) 
	{
		this.todo=todo;
	}
	
	public synchronized Runnable pullTodo() 
	{
		Runnable t = todo;
		todo = null;
		return t;
	}
	
	@Override
	public void run()
	{
		while (true) 
		{
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			Runnable dothis = pullTodo();
			if (dothis != null)
			{
				try {
					dothis.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
