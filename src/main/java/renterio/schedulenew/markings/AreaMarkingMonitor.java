/*
 * Marks a match with an eye icon when its home or away team, wrapped in a TeamAreaWrapper, reports
 * an area equal by Util.equals to the area given to setArea. Until setArea is called with a
 * non-null location, every match gets Marking.None, so callers set the area before markings are
 * retrieved.
 */
package renterio.schedulenew.markings;

import common.Util;

import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.schedule.impl.TeamAreaWrapper;

public class AreaMarkingMonitor extends MarkingMonitor<Match> {

	private long time = 0;
	private Object area;

	public AreaMarkingMonitor(Edition edition) {
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	protected Marking createMarking(final Match object) {
		// With no area chosen there is nothing to compare against, so no match is marked.
		if (area == null)
			return Marking.None;
		
		Entity home = object.getHomeTeam();
		Entity away = object.getAwayTeam();
				
		// Only BaseTeam entities can be wrapped for their area; any other entity type falls
		// through to the away check.
		if (home instanceof BaseTeam) {
			TeamAreaWrapper taw = new TeamAreaWrapper((BaseTeam)home);
			 if (Util.equals(taw.getArea(), area))
				return new Marking(object) {
				@Override
				public String getImage() {
					return "images/silk/eye.png";
				}

				@Override
				public String getText() {
					return "";
				}
			};
		}
			
		if (away instanceof BaseTeam) {
			TeamAreaWrapper taw = new TeamAreaWrapper((BaseTeam)away);
			 if (Util.equals(taw.getArea(), area))
					return new Marking(object) {
					@Override
					public String getImage() {
						return "images/silk/eye.png";
					}

					@Override
					public String getText() {
						return "";
					}
				};
		}
			
		return Marking.None;
	}

	public void setArea(Location area) {
		this.area = area;
	}

}
