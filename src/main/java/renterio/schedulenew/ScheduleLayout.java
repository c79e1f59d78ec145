/*
 * Positions schedule figures in a draw2d layout by asking the x and y axes where each entity
 * belongs. A ScheduleComponent gets its bounds from the two axis positions of its entity. A
 * CustomScheduleComponent computes its own bounds from the axes. Any other figure is treated as a
 * container, and its children are laid out recursively.
 */
package renterio.schedulenew;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;

import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.component.CustomScheduleComponent;
import renterio.schedulenew.component.ScheduleComponent;

public class ScheduleLayout extends AbstractLayout {

	private Axis<?>	xAxis;
	private Axis<?>	yAxis;

	public ScheduleLayout(Axis<?> xAxis, Axis<?> yAxis) {
		this.xAxis = xAxis;
		this.yAxis = yAxis;
	}

	@Override
	public void layout(IFigure figure) {
		if (figure == null) {
			return;
		}
		if (figure instanceof ScheduleComponent) {
			((ScheduleComponent<?>) figure).setBounds(new SchedulePosition(xAxis.getPosition(((ScheduleComponent<?>) figure)
					.getScheduleEntity()), yAxis.getPosition(((ScheduleComponent<?>) figure).getScheduleEntity())));
		} else
			if (figure instanceof CustomScheduleComponent) {
			figure.setBounds(((CustomScheduleComponent) figure).getScheduleBounds(xAxis, yAxis));
		} else {
			// Iterates over a copy, so the loop is not disturbed if the child list changes while
			// the children are laid out.
			List<IFigure> figures = new ArrayList<IFigure>(figure.getChildren());
			for (IFigure child : figures) {
				layout(child);
			}
		}
	}

	@Override
	protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
		// Always asks for the largest size, 32767 by 32767, whatever the hints are.
		return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
	}
}
