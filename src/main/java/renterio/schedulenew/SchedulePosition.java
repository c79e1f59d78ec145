/*
 * A draw2d rectangle whose x and y come from the two axis positions, and whose width and height
 * come from their lengths.
 */
package renterio.schedulenew;

import org.eclipse.draw2d.geometry.Rectangle;

import renterio.schedulenew.axis.AxisPosition;

public class SchedulePosition extends Rectangle {

	public SchedulePosition(AxisPosition xAxisPosition, AxisPosition yAxisPosition) {
		super(xAxisPosition.getPosition(), yAxisPosition.getPosition(), xAxisPosition
				.getLength(), yAxisPosition.getLength());
	}
}
