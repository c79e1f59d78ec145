/*
 * Immutable pair of a start and a length on an axis, compared by value.
 */
package renterio.schedulenew.axis;

public class AxisPosition {
    
	private int length;
	private int position;

	public AxisPosition(int startPosition, int span) {
		length = span;
		position = startPosition;
	}

	public int getLength() {
		return length;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Integer division rounds down: position 10 with length 5 gives 12.
	 */
	public int getMiddle() {
		return position + (length/2);
	}

	/**
	 * Maps a fraction of the length to an absolute coordinate: position 10, length 20 and fraction
	 * 0.5 give 20.
	 */
	public int getPosition(float position) {
		return (int) (this.position + (length * position));
	}
	
	@Override
	public int hashCode() {
		return length + position * 37;
	}
	
	@Override
	public boolean equals(Object object) {
		if (object instanceof AxisPosition) {
			AxisPosition ap = (AxisPosition) object;
			return ap.length == length && ap.position == position;
		}
		return false;
	}
	
	@Override
	public String toString() {
		return "[" + position + "," + length + "]";
	}

}
