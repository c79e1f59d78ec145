/*
 * Turns ProgressListener calls made inside a running task into small serializable
 * ProgressTaskResult commands, sent through the task's TaskListener. On the receiving side
 * ClientTaskProgressListener calls apply, which replays each command on a local ProgressListener.
 * Notify failures are logged and swallowed, so progress reporting does not interrupt the task.
 * confirm is never forwarded and returns -1.
 */
package common.task;

import common.ProgressListener;
import common.log.Logga;

import java.io.Serializable;

public class TaskProgressListener implements ProgressListener {

	private TaskListener listener;

	public TaskProgressListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	public int confirm(String question, String... choices) {
		Logga.Debug("TaskProgressListener", "Confirmed not allowed in remote tasks, returning -1");
		// The question is never sent to the listener, so no choice can be made remotely.
		return -1;
	}

	@Override
	public void begin(String name, String description, int expectedLength) {
		try {
			// Every progress method wraps its values in a matching command and sends it with
			// notify.
			listener.notify(new BeginTaskResult(name, description, expectedLength));
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	@Override
	public void work(int length) {
		try {
			listener.notify(new WorkTaskResult(length));
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	@Override
	public void end(String optionalName) {
		try {
			listener.notify(new EndTaskResult(optionalName));
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	@Override
	public void set(String name, String value) {
		try {
			listener.notify(new SetStringTaskResult(name, value));
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	@Override
	public void set(String name, int value) {
		try {
			listener.notify(new SetIntTaskResult(name, value));
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	@Override
	public void increase(String name, int value) {
		try {
			listener.notify(new IncreaseIntTaskResult(name, value));
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	@Override
	public void message(String group, ProgressPriority priority, String message,
						Serializable value) {
		try {
			listener.notify(new MessageTaskResult(group, priority, message, value));
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	// -- Commands ----------------------------------------------------------

	public static abstract class ProgressTaskResult extends TaskResult {

		private static final long serialVersionUID = -471827512322960396L;

		/**
		 * Called on the receiving side with its local listener; each subclass replays the one call
		 * that produced it.
		 */
		public abstract void apply(ProgressListener listener);
	}


	/**
	 * Replays set(name, value) with a string value.
	 */
	private static class SetStringTaskResult extends ProgressTaskResult {

		private static final long serialVersionUID = -6050333926588668039L;

		private String name;
		private String value;

		public SetStringTaskResult(String name, String value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public void apply(ProgressListener listener) {
			listener.set(name, value);
		}
	}


	/**
	 * Int variant of set; as a separate class, apply calls the int overload of set.
	 */
	private static class SetIntTaskResult extends ProgressTaskResult {

		private static final long serialVersionUID = -6050326588668039L;

		private String name;
		private int value;

		public SetIntTaskResult(String name, int value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public void apply(ProgressListener listener) {
			listener.set(name, value);
		}
	}


	/**
	 * Replays increase(name, value) rather than set.
	 */
	private static class IncreaseIntTaskResult extends ProgressTaskResult {

		private static final long serialVersionUID = -6050326588668039L;

		private String name;
		private int value;

		public IncreaseIntTaskResult(String name, int value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public void apply(ProgressListener listener) {
			listener.increase(name, value);
		}
	}


	/**
	 * Carries the group, priority, message text and a Serializable value, which must itself
	 * serialize for the command to be sent.
	 */
	private static class MessageTaskResult extends ProgressTaskResult {

		private static final long serialVersionUID = -6050326588668039L;

		private String group;
		private ProgressPriority priority;
		private String message;
		private Serializable value;

		public MessageTaskResult(String group,
								 ProgressPriority priority, String message, Serializable value) {
			this.group = group;
			this.priority = priority;
			this.message = message;
			this.value = value;
		}

		@Override
		public void apply(ProgressListener listener) {
			listener.message(group, priority, message, value);
		}
	}


	/**
	 * Replays begin with the name, description and expected length of the original call.
	 */
	private static class BeginTaskResult extends ProgressTaskResult {

		private static final long serialVersionUID = 8424690874461003090L;

		private String name;
		private String description;
		private int expectedLength;

		public BeginTaskResult(String name, String description, int expectedLength) {
			this.name = name;
			this.description = description;
			this.expectedLength = expectedLength;
		}

		@Override
		public void apply(ProgressListener listener) {
			listener.begin(name, description, expectedLength);
		}
	}


	/**
	 * Replays end with the name passed to it, which may be null.
	 */
	private static class EndTaskResult extends ProgressTaskResult {

		private static final long serialVersionUID = 3553085597743630790L;

		private String name;

		public EndTaskResult(String name) {
			this.name = name;
		}

		@Override
		public void apply(ProgressListener listener) {
			listener.end(name);
		}
	}


	/**
	 * Replays work with the reported length.
	 */
	private static class WorkTaskResult extends ProgressTaskResult {

		private static final long serialVersionUID = -5391731754254930473L;

		private int length;

		public WorkTaskResult(int length) {
			this.length = length;
		}

		@Override
		public void apply(ProgressListener listener) {
			listener.work(length);
		}
	}
}
