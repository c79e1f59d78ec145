/*
 * A text position owned by the WikiObject it bounds. Wiki keeps these markers in one list, sorts
 * them by index and shifts them as the text changes.
 */
package renterio.wiki;

public class IndexMarker implements Comparable<IndexMarker> {

	private int index;
	private WikiObject object;
	
	public IndexMarker(WikiObject object, int index) {
		this.index = index;
		this.object = object;
	}
	
	public int getIndex() {
		return index;
	}
	
	public WikiObject getObject() {
		return object;
	}
	
	@Override
	public int compareTo(IndexMarker other) {
		// Orders markers by index only, so two markers at the same position compare equal.
		return this.index - other.index;
	}

	@Override
	public String toString() {
		return ""+index;
	}
	
	public void translate(int diff) {
		index += diff;
	}
	
	public boolean isWithin(int start, int end) {
		// Both bounds are inclusive.
		return index >= start && index <=end;
	}
}
