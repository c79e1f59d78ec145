/*
 * Property bag keyed by SpanType, where each value can be set, locked as final, and checked for
 * whether it is specified.
 */
package renterio.schedulenew.axis;

public interface AxisSpan {

	public enum SpanType {
		location,
		startTime,
		timeSpan,
		matches,
		referees,
		pause
	}

	Object get(SpanType property);
	
	void set(SpanType property, Object value, boolean locked);

	boolean isFinal(SpanType property);

	boolean specifies(SpanType type);
	
	boolean isChanged();
	
	void clear();	

	void manifest();

	boolean isSame(SpanType startTime, Object time);
	
}
