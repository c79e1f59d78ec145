package common;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads named after the given name and a running number, so background executors
 * never keep the JVM alive.
 */
public class DaemonThreadFactory implements ThreadFactory {

	private ThreadFactory factory;

	public DaemonThreadFactory(String name) {
		factory = new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build();
	}

	@Override
	public Thread newThread(Runnable runnable) {
		return factory.newThread(runnable);
	}

}
