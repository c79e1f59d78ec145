/*
 * Draggable marker for one arena's closing time on one edition day, drawn as a 40 by 20 box that
 * hangs down from the time's y position with its label underneath. Bounds come from the stored
 * closing time until dragTo supplies a live span. drop writes that span's start into the arena's
 * opening hours and clears the span. A check menu item toggles whether the closing time is fixed,
 * and a fixed time turns the background dark red.
 */
package renterio.schedulenew.component.handles;

import common.T;
import common.Util;

import java.util.Calendar;

import modules.cup.iface.EditionDay;
import modules.schedule.iface.Arena;
import modules.schedule.iface.OpeningHours;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.MenuItem;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.axis.AxisPosition;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpan.SpanType;
import renterio.schedulenew.axis.AxisSpanImp;
import renterio.util.GUI;

public class ClosingTimeHandle extends ScheduleHandle {

	private Arena arena;
	private EditionDay day;
	private OpeningHours oo;
	/**
	 * Cached fixed flag. It is reloaded from the opening hours only in getScheduleBounds while no
	 * drag span is set, and is otherwise changed only by the menu.
	 */
	private boolean isFixed;
	private AxisSpan span;
	
	public ClosingTimeHandle(ScheduleViewer v, Arena a, EditionDay d) {
		super(v);
		arena = a;
		day = d;
		oo = a.getOpeningHours();
		// Closing markers carry their time label below the box, so ScheduleHandle draws the body
		// in the upper part.
		textAbove = false;
	
	}

	@Override
	public void doShowMenu() {
		MenuItem i = createMenuItem(SWT.CHECK, T.T("Förbjud matcher efter stängning"), new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Writes only when the check state differs from the cached flag, so the stored
				// value and isFixed flip together.
				if(((MenuItem)e.widget).getSelection() != isFixed) {
					oo.setClosingTimeFixed(day, !isFixed);
					isFixed = !isFixed;
				}
			}
		});
		i.setSelection(isFixed);
	}
	
	@Override
	public RGB getBackground() {
		if(!isFixed)
			return super.getBackground();
		return GUI.RGB_RED_DARK;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ClosingTimeHandle) {
			ClosingTimeHandle o = (ClosingTimeHandle) obj;
			return Util.equals(o.arena, arena) && Util.equals(o.day, day);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return arena.hashCode()*21 + day.hashCode();
	}

	@Override
	public Rectangle getScheduleBounds(Axis xAxis, Axis yAxis) {
		AxisSpan as = span;
		if (as == null) {
			as = new AxisSpanImp();
			Calendar time = oo.getClosingCalendar(day);
			isFixed = oo.isClosingTimeFixed(day);
			as.set(SpanType.startTime, time, false);
		}
		as.set(SpanType.location, arena, false);
		as.set(SpanType.timeSpan, 0l, false);
		
		AxisPosition x = xAxis.getPosition(as);
		AxisPosition y = yAxis.getPosition(as);
		
		// A middle of 0 is taken as no position on the x axis, which gives an empty box.
		if(x.getMiddle() == 0)
			return new Rectangle(0,0,0,0);
		
		return new Rectangle(x.getMiddle() - 20, y.getPosition(), 40, 20);
	}
	
	public void dragTo(AxisSpan span) {
		this.span = span;
		getParent().getLayoutManager().layout(this);
	}

	public void drop() {
		// Requires an earlier dragTo. Clearing span afterwards makes later bounds read the saved
		// closing time again.
		Calendar c = (Calendar) span.get(SpanType.startTime);
		oo.setClosingCalendar(day, c);
		getParent().repaint();
		span = null;
	}

	public Calendar getTime() {
		if(span == null)
			return oo.getClosingCalendar(day);
		else
			return (Calendar) span.get(SpanType.startTime);
	}

	@Override
	public void startDrag() {
		getParent().repaint();
	}


}
