/*
 * Runs a subclass's run method synchronously inside start. Afterwards, result, finished and
 * exception record whether run succeeded or how it failed. A static counter, read by taskRunning,
 * tracks how many start calls are in progress across all tasks.
 */
package common;

import common.log.Logga;

/**
 * En uppgift som körs lokalt; fel loggas och sparas så att resultatet kan läsas efteråt.
 */
public abstract class LocalTask
{
	/**
	 * Static and unsynchronized; it is raised before run and lowered in the finally block on every
	 * exit.
	 */
	private static int		runningCount	= 0;
	private boolean			result;
	private boolean			finished;
	private RuntimeException	exception;
	private boolean			finishOnExit;
	
	public LocalTask()
	{
		finishOnExit = true;
	}

	public LocalTask(boolean finishOnExit)
	{
		this.finishOnExit = finishOnExit;
	}

	public void start(ProgressListener pl)
	{
		runningCount++;
		try
		{
			run(pl);
		}
		catch (RuntimeException e)
		{
			Logga.Crash(e);
			this.result = false;
			this.finished = true;
			this.exception = e;
			return;
		}
		catch (Exception e)
		{
			Logga.Crash(e);
			this.result = false;
			this.finished = true;
			// Other exceptions are wrapped, so getException can always return a RuntimeException.
			this.exception = new RuntimeException(e.getMessage(), e);
			return;
		}
		catch (OutOfMemoryError e)
		{
			throw e;
		}
		catch (Error e)
		{
			Logga.Crash(e);
			this.result = false;
			this.finished = true;
			this.exception = new RuntimeException(e.getMessage(), e);
			// Other errors are logged and recorded, then rethrown to the caller.
			throw e;
		}
		finally
		{
			runningCount--;
		}
		// This is reached only when run returns normally; with finishOnExit false, finished stays
		// false until setFinished is called.
		this.result = true;
		if (finishOnExit)
		{
			this.finished = true;
		}
	}

	public RuntimeException getException()
	{
		return exception;
	}

	public static boolean taskRunning()
	{
		return runningCount > 0;
	}

	public boolean getResult()
	{
		return result;
	}

	public boolean isFinished()
	{
		return finished;
	}

	/**
	 * Själva arbetet. Om finishOnExit är falskt måste setFinished anropas för att markera uppgiften som klar.
	 */
	public abstract void run(ProgressListener pl);

	public void setFinished()
	{
		finished = true;
	}
}
