package renterio.schedulenew.component;

import org.eclipse.draw2d.geometry.Rectangle;

import renterio.awt.CustomComponent;
import renterio.schedulenew.axis.Axis;

/**
 * Base for components whose bounds follow from the schedule's x and y axes.
 */
public abstract class CustomScheduleComponent extends CustomComponent {

	/**
	 * Get the bounds of the schedule component.
	 * @param xAxis
	 * @param yAxis
	 * @return The bounds of the schedule component.
	 */
	public abstract Rectangle getScheduleBounds(Axis xAxis, Axis yAxis);
	
}
