package renterio.schedulenew.markings;

import java.util.ArrayList;
import java.util.List;

import renterio.async.Monitor;

/**
 * Creates markings for entities
 *
 * @param <T> The type of entity to create markings for
 */
public abstract class MarkingMonitor<T> extends Monitor<Marking> {

	public MarkingMonitor() {
		super(Marking.None);
	}

	/**
	 * Will call actual creation method and make sure objects are correct type.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected final Marking create(Object object) {
		// The cast to T is unchecked after erasure, so any ClassCastException raised inside
		// createMarking, not only a wrong type, yields Marking.None.
		try {
			return createMarking((T)object);
		} catch (ClassCastException e) {
			return Marking.None;
		}
	}

	/**
	 * Creates marking for the entity object.
	 */
	protected abstract Marking createMarking(T object);

	/**
	 * Subclass should implement to repaint any changes.
	 */
	@Override
	protected void finish(boolean changed) {		
	}
	
	/**
	 * List of done or undone entities
	 */
	public List<T> getObjects() {
		return new ArrayList<T>();
	}
}
