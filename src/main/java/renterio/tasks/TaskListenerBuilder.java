/*
 * Assembles an SWT listener that runs a UserTask, optionally behind a parameter dialog. The static
 * run call starts a chain whose with-methods record the dialog class and how to make parameters.
 * build turns these into a supplier and returns a wrapper whose GUI callbacks forward to the given
 * UserTaskListener. Each supplier call makes a fresh parameters object and writes the recorded
 * field values into it.
 */
package renterio.tasks;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import common.FieldObject;
import common.ProgressListener;
import common.task.UserTask;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class TaskListenerBuilder<Parameters extends Serializable> {
	
	public static <P extends Serializable> TaskListenerBuilder<P> run(Class<? extends UserTask<P>> taskClass) {
		return new TaskListenerBuilder<P>(taskClass);
	}

	private Class<? extends UserTask<Parameters>> taskClass;
	private Class<? extends UserTaskDialog<Parameters>> dialogClass;
	private Supplier<Parameters> initialParameters;
	private Map<String, Supplier<?>> initialFieldValues = new HashMap<String, Supplier<?>>();

	private TaskListenerBuilder(Class<? extends UserTask<Parameters>> taskClass) {
		this.taskClass = taskClass;
	}

	public TaskListenerBuilder<Parameters> withDialog(Class<? extends UserTaskDialog<Parameters>> dialogClass) {
		this.dialogClass = dialogClass;
		return this;
	}

	public TaskListenerBuilder<Parameters> withParams(Supplier<Parameters> initialParameters) {
		this.initialParameters = initialParameters;
		return this;
	}

	/**
	 * The supplier builds a new instance with the no-argument constructor on each call, so
	 * reflection failures surface as RuntimeException then rather than here.
	 */
	public TaskListenerBuilder<Parameters> withParamClass(final Class<Parameters> parametersClass) {
		this.initialParameters = new Supplier<Parameters>() {
			@Override
			public Parameters get() {
				try {
					return parametersClass.newInstance();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		return this;
	}

	public TaskListenerBuilder<Parameters> withParamValue(final String fieldName, Supplier<?> supplier) {
		initialFieldValues.put(fieldName, supplier);
		return this;
	}

	/**
	 * Every run receives this same object.
	 */
	public TaskListenerBuilder<Parameters> withParamValue(final String fieldName, Object value) {
		return withParamValue(fieldName, Suppliers.ofInstance(value));
	}

	public UserTaskListenerWrapper<Parameters> build(final UserTaskListener<Parameters> listener) {
		Supplier<Parameters> supplier = new Supplier<Parameters>() {
			@Override
			public Parameters get() {
				// withParams or withParamClass must have been called first, because
				// initialParameters is otherwise null.
				Parameters p = initialParameters.get();
				// Fields are set in HashMap key order, which is unspecified, and each value
				// supplier is asked again on every run.
				for (String fieldName : initialFieldValues.keySet()) {
					Field field = FieldObject.getFieldByName(p.getClass(), fieldName);
					field.setAccessible(true);
					try {
						field.set(p, initialFieldValues.get(fieldName).get());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
				return p;
			}
		};
		// parameters below is the wrapper's field: it holds the supplier's object after
		// handleEvent and the task result after run.
		if (dialogClass == null) {
			return new UserTaskListenerWrapper<Parameters>(taskClass, supplier) {
				@Override
				protected ProgressListener prepareGUI() {
					return listener.prepareGUI(parameters);
				}
				@Override
				protected void updateGUI() {
					listener.updateGUI(parameters);
				}
			};
		}
		
		return new UserDialogTaskListenerWrapper<Parameters>(taskClass, dialogClass, supplier) {
			@Override
			protected ProgressListener prepareGUI() {
				return listener.prepareGUI(parameters);
			}
			@Override
			protected void updateGUI() {
				listener.updateGUI(parameters);
			}
		};
	}

}
