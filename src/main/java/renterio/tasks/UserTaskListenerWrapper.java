/*
 * Runs a UserTask asynchronously in reaction to an SWT event. handleEvent makes fresh parameters,
 * hands them to the task, asks the subclass for a progress listener and then starts. runTask calls
 * prepare, run and finish in that order. The parameters field first holds the supplier's object
 * and is replaced by the task result after run.
 */
package renterio.tasks;

import com.google.common.base.Supplier;

import common.ProgressAdapter;
import common.ProgressListener;
import common.Util;
import common.task.ClientTaskProgressListener;
import common.task.TaskManager;
import common.task.UserTask;
import common.task.UserTaskResult;

import java.io.Serializable;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import renterio.async.AsyncTask;

public abstract class UserTaskListenerWrapper<Parameters extends Serializable> extends AsyncTask implements Listener {
	protected ProgressListener pl;
	protected UserTask<Parameters> task;
	protected Parameters parameters;
	private Supplier<Parameters> parametersSupplier;

	public UserTaskListenerWrapper(Class<? extends UserTask<Parameters>> taskClass, Supplier<Parameters> parametersSupplier) {
		try {
			// One task instance is created per wrapper and reused by every event.
			this.task = taskClass.newInstance();
			this.parametersSupplier = parametersSupplier;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected abstract ProgressListener prepareGUI();

	protected void prepare() {
		task.prepare();
	}

	protected void run(ProgressListener pl) {
		UserTaskResult results = (UserTaskResult) TaskManager.me().run(task, new ClientTaskProgressListener(pl));
		// The result must be a UserTaskResult, else ClassCastException; the cast to Parameters is
		// unchecked.
		this.parameters = (Parameters) results.getResult();
	}
	
	protected void finish(Exception e) {
		task.finish(e);
	}
	
	@Override
	protected abstract void updateGUI();

	@Override
	protected void runTask() {
		prepare();
		ProgressListener listener = Util.coalesce(pl, new ProgressAdapter());
		// finish receives the exception from run or, on success, null; an exception thrown by
		// prepare bypasses finish.
		try {
			run(listener);
		} catch (Exception e) {
			finish(e);
			return;
		}
		
		finish(null);
	}

	public Parameters initParameters() {
		return parametersSupplier.get();
	}

	@Override
	public void handleEvent(Event event) {
		parameters = initParameters();
		task.setParameters(parameters);
		task.setParameters(parameters);
		pl = prepareGUI();
		start();
	}
}
