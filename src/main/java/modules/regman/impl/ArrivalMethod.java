/*
 * Lists the ways of arriving, each with a fixed default delay.
 */
package modules.regman.impl;

public enum ArrivalMethod {
	None(0), Car(0), Bus(60), Boat(60), Train(60), Airplane(60);

	private int defaultDelay;

	private ArrivalMethod(int defaultDelay) {
		this.defaultDelay = defaultDelay;
	}

	public int defaultDelay() {
		return defaultDelay;
	}

	/**
	 * valueOf throws on null, on unmatched names and on different letter case, and each of these
	 * falls back to None.
	 */
	public static ArrivalMethod parse(String s) {
		try {
			return valueOf(s);
		} catch (Exception e) {
			return None;
		}
	}
}
