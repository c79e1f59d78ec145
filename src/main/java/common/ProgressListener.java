package common;

import java.io.Serializable;

public interface ProgressListener {


	void begin(String name, String operation, int amount);

	void work(int i);

	void end(String name);

	void set(String key, String value);

	void set(String key, int value);

	void increase(String key, int value);

	public enum ProgressPriority {Error, Warning, Information, Message};

	/**
	 * 
	 * @param key
	 * @param priority
	 * @param message
	 * @param value optional
	 */
	void message(String key, ProgressPriority priority, String message, Serializable value);

	/**
	 * Asks user a question. Blocks while waiting for the answer.
	 * 
	 * @param question
	 * @param alternatives
	 * @return The number of the alternative the user picked. 0 for outside contraints, like no user at all
	 */
	int confirm(String question, String ... alternatives);

	public static ProgressListener NOOP = new ProgressListener() {
		
		@Override public void work(int count) {}
		
		@Override public void message(String key, ProgressPriority priority, String message, Serializable value) {}
		
		@Override public void increase(String key, int value) {}
		
		@Override public void set(String key, int value) {}
		
		@Override public void set(String key, String value) {}
		
		@Override public void end(String name) {}
		
		@Override public void begin(String name, String operation, int amount) {}
		
		@Override public int confirm(String question, String ... alternatives) {return 0;}
	};

}
