/*
 * Base for every styled interval or symbol in the wiki. It holds the interval and a priority.
 * Wiki.push asks the three string hooks how boundary markers move when text is inserted, and
 * Wiki.refresh calls modifyStyleRange in priority order.
 */
package renterio.wiki;

import org.eclipse.swt.custom.StyleRange;

public abstract class WikiObject implements Comparable<WikiObject> {

	protected IntervalMarker interval;

	public WikiObject(Priorities priority, IntervalMarker interval) {
		this.priority = priority;
		this.interval = interval;
	}
	
	public enum Priorities {
		/**
		 * Declaration order sets priority: custom sorts first and none last.
		 */
		custom, text, none;
	}
	
	/**
	 * Called by push with the inserted string, for this object's end marker, to give how far that
	 * marker moves.
	 */
	public abstract int stringEnd(String string);
	public abstract boolean stringInternal(int index, String string);
	public abstract int stringStart(String string);
	/**
	 * Returning false stops later, lower-priority objects from styling the same range.
	 */
	public abstract boolean modifyStyleRange(StyleRange style);
	
	private Priorities priority;
	
	@Override
	public int compareTo(WikiObject other) {
		// Compares by priority only, so objects of equal priority have no defined order in the
		// queue.
		return this.priority.compareTo(other.priority);
	}
}
