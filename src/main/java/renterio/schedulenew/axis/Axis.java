/*
 * Abstract base for a scheduling axis that maps an AxisSpan to an AxisPosition and back, and
 * notifies registered AxisListeners. Subclasses supply the mapping, the snapping updates, the
 * dividers and the overlap tests. The base class forwards each lifecycle call to every listener in
 * the order the listeners were added.
 */
package renterio.schedulenew.axis;

import java.util.ArrayList;
import java.util.List;

import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.control.Schedule;
import renterio.schedulenew.snapon.SnapOn;

public abstract class Axis<T extends AxisSpan> {	
	private List<AxisListener> listeners = new ArrayList<AxisListener>();

	public void addListener(AxisListener listener) {
		listeners.add(listener);
	}
	
	public void refresh() {
		for (AxisListener al : listeners)
			al.refresh(getAxisSpan());
	}
	
	/**
	 * Calls each listener's no-argument refresh, unlike refresh(), which passes the current span.
	 */
	public void update() {
		for (AxisListener al : listeners)
			al.refresh();
	}
	
	public void begin() {
		for (AxisListener al : listeners)
			al.begin();
	}
	
	public void end() {
		for (AxisListener al : listeners)
			al.end();
	}

	public void use() {
		for (AxisListener al : listeners)
			al.use(getAxisSpan());
	}

	/**
	 * Accepts every entity by default; subclasses may narrow this.
	 */
	public boolean handles(ScheduleEntity se) {
		return true;
	}

	/**
	 * Delegates to the span-based overload, using the entity's own span.
	 */
	public AxisPosition getPosition(ScheduleEntity se) {
		return getPosition(se.getAxisSpan());
	}

	public abstract AxisPosition getPosition(AxisSpan span);

	public abstract AxisSpan attachSpanValues(AxisSpan span, AxisPosition position);

	public abstract void update(final AxisSpan span, final AxisPosition position, final SnapOn snapOn);

	public abstract boolean update(Schedule schedule, ScheduleEntity se, AxisPosition newPosition, SnapOn snapOn);

	public abstract void show(AxisSpan span);

	public abstract void setOffsets(int offsetStart, int offsetEnd);
	
	public abstract AxisSpan getAxisSpan();

	public abstract List<Integer> getDividers();

	public abstract boolean isOverlapping(AxisSpan schedulable, AxisSpan other, boolean threadSafe);

	
}
