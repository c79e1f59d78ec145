/*
 * Shared contract for timed match events: the owning match, a period, and absolute and
 * period-relative times.
 */
package modules.cup.results.iface;

import java.util.Date;

import modules.common.iface.Entity;
import modules.cup.iface.Match;

public interface BaseEvent extends Entity {
	
	int getMatchId();
	
	Match getMatch();
	
	int getPeriod();
	
	void setPeriod(int period);
	
	void setTime(Date time);
	
	Date getTime();
	
	Date getRelativeTime();
	
	void setRelativeTime(Date relativeTime);
}
