/*
 * Per-day opening rules of one arena: each EditionDay has an opening and a closing time, a flag
 * fixing the closing time, an optional maximum game count and a closed state.
 */
package modules.schedule.iface;

import java.util.Calendar;

import modules.common.iface.Location;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;

public interface OpeningHours
{
	public long getOpeningTime(EditionDay ed);
	public void setOpeningTime(EditionDay ed, long time);
	public long getClosingTime(EditionDay ed);
	public void setClosingTime(EditionDay ed, long time);
	public boolean isClosingTimeFixed(EditionDay ed);
	public void setClosingTimeFixed(EditionDay ed, boolean fixed);
	public int getMaxGameCount(EditionDay ed);
	public void setMaxGameCount(EditionDay ed, int maxGameCount);
	public void removeMaxGameCount(EditionDay ed);
	public boolean isClosed(EditionDay ed);
	public void cloneTo(EditionDay ed,Location c);
	public void cloneTo(EditionDay ed);
	public void init(Edition ed);
	public Arena getArena();
	
	/**
	 * Calendar forms of the same per-day opening and closing times, next to the long-valued
	 * accessors.
	 */
	public Calendar getOpeningCalendar(EditionDay ed);
	public void setOpeningCalendar(EditionDay ed,Calendar cal);
	public Calendar getClosingCalendar(EditionDay ed);
	public void setClosingCalendar(EditionDay ed,Calendar cal);
	
	public long getOpeningTimeInMillis(EditionDay day);
	public long getClosingTimeInMillis(EditionDay day);
}
