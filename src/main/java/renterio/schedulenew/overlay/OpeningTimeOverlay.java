/*
 * Covers the stretch of an edition day from its beginning until the arena opens, offset for that
 * arena and drawn in dark gray, using TimeSpanOverlayImpl for the span handling. isActive reports
 * a flag that setActive can switch off.
 */
package renterio.schedulenew.overlay;

import java.util.Calendar;

import modules.cup.iface.EditionDay;
import modules.schedule.iface.Arena;

import renterio.schedulenew.ScheduleViewer;
import renterio.util.GUI;

public class OpeningTimeOverlay extends TimeSpanOverlayImpl
{

	private Arena arena;

	public OpeningTimeOverlay(ScheduleViewer viewer, Arena arena, EditionDay day)
	{
		super(viewer);
		this.day = day;
		this.arena = arena;
		this.viewer = viewer;
		// getBeginningOfDay is called again for setFrom, so the add here changes only the end
		// calendar; the opening time in milliseconds is cast to int.
		Calendar to = day.getBeginningOfDay();
		to.add(Calendar.MILLISECOND, (int) arena.getOpeningHours().getOpeningTimeInMillis(day));
		setFrom(day.getBeginningOfDay());
		setTo(to);
		setOffset(arena);
		setColor(GUI.SWTColor(GUI.RGB_GRAY_DARK));
	}
	
	@Override
	public boolean isActive() 
	{
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	private EditionDay day;
	private boolean active = true;

}
