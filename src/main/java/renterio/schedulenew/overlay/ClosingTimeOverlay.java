/*
 * Shades in dark gray a span for one arena on one edition day. The span runs between the day's end
 * and the arena's closing time, counted from the start of the day, and setActive switches it on
 * and off.
 */
package renterio.schedulenew.overlay;

import java.util.Calendar;

import modules.cup.iface.EditionDay;
import modules.schedule.iface.Arena;

import renterio.schedulenew.ScheduleViewer;
import renterio.util.GUI;

public class ClosingTimeOverlay extends TimeSpanOverlayImpl {
	
	private EditionDay day;
	private Arena arena;
	private boolean active = true;

	public ClosingTimeOverlay(ScheduleViewer viewer, Arena arena, EditionDay day) {
		super(viewer);
		this.day = day; 
		this.arena = arena;
		this.viewer = viewer;
		Calendar from = day.getBeginningOfDay();
		from.add(Calendar.MILLISECOND, getClosingTime());
		
		setFrom(day.getEndOfDay());
		setTo(from);
		setOffset(arena);
		setColor(GUI.SWTColor(GUI.RGB_GRAY_DARK));
	}
	
	private int getClosingTime() {
		int time = (int)arena.getOpeningHours().getClosingTimeInMillis(day);
		
		// A closing time of 0 is read as the end of the day: 86400000 ms is added, so the span
		// ends 24 hours after the beginning of the day.
		if (time == 0)
			time += 3600*24*1000;
		
		return time;
	}
	
	@Override
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}

}
