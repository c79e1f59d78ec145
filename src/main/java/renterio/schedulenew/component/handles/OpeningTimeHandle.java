/*
 * Draggable marker for one arena's opening time on one edition day, drawn as a 40 by 20 box ending
 * at the time line with its label above. While dragTo holds a span, bounds and getTime follow that
 * span. drop saves the span's start as the new opening time, repaints the parent and clears the
 * span.
 */
package renterio.schedulenew.component.handles;

import common.Util;

import java.util.Calendar;

import modules.cup.iface.EditionDay;
import modules.schedule.iface.Arena;
import modules.schedule.iface.OpeningHours;

import org.eclipse.draw2d.geometry.Rectangle;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.axis.AxisPosition;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpan.SpanType;
import renterio.schedulenew.axis.AxisSpanImp;

public class OpeningTimeHandle extends ScheduleHandle {

	private Arena arena;
	private EditionDay day;
	private OpeningHours oo;
	private AxisSpan span;
	
	public OpeningTimeHandle(ScheduleViewer v, Arena a, EditionDay d) {
		super(v);
		arena = a;
		day = d;
		oo = a.getOpeningHours();
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof OpeningTimeHandle) {
			OpeningTimeHandle o = (OpeningTimeHandle) obj;
			return Util.equals(o.arena, arena) && Util.equals(o.day, day);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return arena.hashCode()*17 + day.hashCode();
	}

	@Override
	public Rectangle getScheduleBounds(Axis xAxis, Axis yAxis) {
		AxisSpan as = span;
		if (as == null) {
			as = new AxisSpanImp();
			Calendar time = oo.getOpeningCalendar(day);
			as.set(SpanType.startTime, time, false);
		}
		as.set(SpanType.location, arena, false);
		// The marker is a point in time, so the span has zero length and only its start positions
		// it.
		as.set(SpanType.timeSpan, 0l, false);
		
		AxisPosition x = xAxis.getPosition(as);
		AxisPosition y = yAxis.getPosition(as);
		
		if(x.getMiddle() == 0)
			return new Rectangle(0,0,0,0);
		
		// The box is shifted up by its own 20-pixel height so its lower edge sits on the opening
		// time; for example, a y position of 300 gives a top of 280.
		return new Rectangle(x.getMiddle() - 20, y.getPosition() - 20, 40, 20);
	}
	
	public void dragTo(AxisSpan span) {
		this.span = span;
		getParent().getLayoutManager().layout(this);
	}

	public void drop() {
		// Requires an earlier dragTo. Clearing span afterwards makes later bounds read the saved
		// opening time again.
		Calendar c = (Calendar) span.get(SpanType.startTime);
		oo.setOpeningCalendar(day, c);
		getParent().repaint();
		span = null;
	}

	public Calendar getTime() {
		if(span == null)
			return oo.getOpeningCalendar(day);
		else
			return (Calendar) span.get(SpanType.startTime);
	}

	@Override
	public void startDrag() {
		getParent().repaint();
	}


}
