/*
 * Base for serializable units of work. The constructor stamps a random id and the current
 * context's user, cup, language and bulk-read flag, so these values travel with the task.
 * Annotations on the subclass decide whether it may or must run locally and whether LongRunning
 * raises its timeout.
 */
package common.task;

import common.cache.CacheClientListener;
import common.client.ClientTaskListener;
import common.context.Context;

import java.io.Serializable;

public abstract class Task implements Serializable {

	private static final long serialVersionUID = 2731141327477745841L;

	public static TaskResult KEEP_OPEN = new NullResult();
	public static final int TIMEOUT = 100000;
	private static final int MAX_FAIL_COUNT = 5;

	public int id;
	public int userId;
	public int cupId;
	public int languageId;
	public boolean readInBulk;

	public Task() {
		// Picks a random id in [0, Integer.MAX_VALUE); ids are not checked for uniqueness.
		id = (int) (Math.random() * Integer.MAX_VALUE);
		userId = Context.getContext().getUserId();
		cupId = Context.getContext().getCupId();
		languageId = Context.getContext().getLanguageId();
		readInBulk = Context.getContext().readInBulk();
	}

	abstract public TaskResult run(TaskListener listener) throws Exception;

	/**
	 * The default {@link ClientTaskListener}.
	 *
	 * @see ClientTaskListener
	 */
	public ClientTaskListener getDefaultListener() {
		return new CacheClientListener();
	}

	public int getMaxFailCount() {
		return MAX_FAIL_COUNT;
	}

	@Override
	public String toString() {
		return getClass().getName() + ":" + id;
	}

	public boolean canRunLocally() {
		// Any of the three local annotations permits local running.
		return getClass().isAnnotationPresent(Local.class)
				|| getClass().isAnnotationPresent(AlwaysLocal.class)
				|| getClass().isAnnotationPresent(LocalWhenDeveloping.class);
	}

	public boolean shouldRunLocally() {
		// LocalWhenDeveloping counts here only in a developer context, and Local alone never
		// forces local running.
		return getClass().isAnnotationPresent(AlwaysLocal.class)
				|| (getClass().isAnnotationPresent(LocalWhenDeveloping.class) && Context.getContext().isDeveloperContext());
	}

	public long getTimeout() {
		getClass().getAnnotations();
		// Without LongRunning the timeout is TIMEOUT, which is 100000.
		LongRunning longRunning = getClass().getAnnotation(LongRunning.class);
		if (longRunning == null)
			return TIMEOUT;
		return longRunning.value();
	}

}
