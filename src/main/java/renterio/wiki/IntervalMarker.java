/*
 * Pairs a start and an end IndexMarker for one WikiObject. Both markers live in the Wiki's shared
 * marker list. setInterval must be called before any other method here, because start and end are
 * null until then.
 */
package renterio.wiki;

public class IntervalMarker {
	
	private Wiki wiki;
	private IndexMarker start;
	private IndexMarker end;
	
	public IntervalMarker(Wiki wiki) {
		this.wiki = wiki;
	}
	
	public void setInterval(WikiObject object, int start, int end) {
		// Each call registers two new markers in the Wiki. Markers from earlier calls stay in the
		// list.
		this.start = wiki.marker(object, start);
		this.end = wiki.marker(object, end);
	}
	
	public IndexMarker getStart() {
		return start;
	}

	public IndexMarker getEnd() {
		return end;
	}
	
	public boolean isWithin(int start, int end) {
		return this.start.isWithin(start, end) && this.end.isWithin(start, end);
	}

	public boolean contains(int index) {
		// Inclusive at both ends, so an empty interval at 5 still contains 5.
		return start.getIndex() <= index && end.getIndex() >= index;
	}
	
	public String getText() {
		return wiki.getText(start.getIndex(), end.getIndex());
	}
}
