/*
 * Variant of the task listener that first shows a dialog, made from a class, and starts the task
 * only when the user confirms with OK.
 */
package renterio.tasks;

import com.google.common.base.Supplier;

import common.task.UserTask;

import java.io.Serializable;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Event;

public abstract class UserDialogTaskListenerWrapper<Parameters extends Serializable> extends UserTaskListenerWrapper<Parameters> {

	private Class<? extends UserTaskDialog<Parameters>> dialogClass;

	public UserDialogTaskListenerWrapper(Class<? extends UserTask<Parameters>> taskClass, Class<? extends UserTaskDialog<Parameters>> dialogClass, Supplier<Parameters> parametersSupplier) {
		super(taskClass, parametersSupplier);		
		this.dialogClass = dialogClass;
	}

	@Override
	public void handleEvent(Event event) {
		UserTaskDialog<Parameters> dialog = null;
		try {
			// A new dialog is made for each event through the no-argument constructor.
			dialog = dialogClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		parameters = initParameters();
		task.setParameters(parameters);
		// Task and dialog are handed the same parameters instance.
		dialog.setParameters(parameters);
		// Cancel or close leaves the task unstarted and pl unchanged.
		if (dialog.open() == Dialog.OK) {
			pl = prepareGUI();
			start();
		}
	}
}
