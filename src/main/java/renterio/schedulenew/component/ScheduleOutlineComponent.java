/*
 * Marks where a schedule entity sits without painting anything itself: every draw hook is empty,
 * and the bounds come from a span taken from the entity when the component is built.
 */
package renterio.schedulenew.component;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.axis.AxisPosition;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpanImp;

/**
 * Schedule component for the outline of a schedule entity
 */
public class ScheduleOutlineComponent extends CustomScheduleComponent {


	private AxisSpan span;

	public ScheduleOutlineComponent(ScheduleEntity<?> entity) {
		// The fresh AxisSpanImp is combined with the entity's span once, in the constructor, and
		// the bounds are always worked out from this stored result.
		span = AxisSpanImp.combine(new AxisSpanImp(), entity.getAxisSpan());
	}

	@Override
	public Rectangle getScheduleBounds(Axis xAxis, Axis yAxis) {
		AxisPosition x = xAxis.getPosition(span);
		AxisPosition y = yAxis.getPosition(span);
		// Each axis gives a position and length along its own direction: x supplies the left edge
		// and width, y the top edge and height.
		return new Rectangle(x.getPosition(), y.getPosition(), x.getLength(), y.getLength());
	}

	@Override
	public boolean isSimple() {
		return true;
	}

	@Override
	protected void drawBodyBg(Graphics g) {
	}
	@Override
	protected void drawHeaderBg(Graphics g) {
	}

	@Override
	protected void drawHeaderFg(Graphics g) {
	}
	@Override
	protected void drawFooterBg(Graphics g) {
	}

	@Override
	protected void drawFooterFg(Graphics g) {

	}

	@Override
	protected void drawBodyFg(Graphics g) {

	}


	@Override
	protected void drawHoover(Graphics g) {
	}

	@Override
	protected void drawSelectedNotHoover(Graphics g) {
	}

	@Override
	protected void drawSelected(Graphics g) {

	}



}
