/*
 * Marks a match whose time, as given by ScheduleChanges, falls before one of its teams has arrived
 * plus a margin of time milliseconds. The arrival is read from the team's registered club post,
 * wrapped as a RegClubPostWrapper. The home team is checked first, so when both teams are late
 * only the home team is named.
 */
package renterio.schedulenew.markings;

import common.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import modules.common.iface.Entity;
import modules.cup.iface.Match;
import modules.cup.iface.Team;
import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

public class LateArrivalMarkingMonitor extends MarkingMonitor<Match> {

	private long time = 0;
	private ScheduleChanges changes;

	public LateArrivalMarkingMonitor(ScheduleChanges changes) {
		this.changes = changes;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	protected Marking createMarking(final Match object) {
		Entity home = object.getHomeTeam();
		Entity away = object.getAwayTeam();
		
		Date d = changes.getMatchTime(object);
		
		// A match with no time in changes has nothing to compare against, so it stays unmarked.
		if (d != null) {
			Calendar date = Util.createFromDate(d);
			
			if (home instanceof Team) {
				final Team team = (Team)home;
				final Calendar arrival = ((RegClubPostWrapper)team.getRegClub().getPost().wrap()).getArrival();
				 // With an arrival at 14:00 and time set to 1800000 (30 minutes), any match
				 // starting before 14:30 is marked; with time 0, only matches before 14:00 are
				 // marked.
				 if (arrival != null && date.getTimeInMillis() < arrival.getTimeInMillis() + time )
					return new Marking(object) {
					@Override
					public String getImage() {
						return "images/silk/eye.png";
					}

					@Override
					public String getText() {
						return team.getName().get("name") + " kommer inte f\u00f6rr\u00e4n " +
							new SimpleDateFormat("dd/MM HH:mm").format(arrival.getTime()) +
							" (" + ((RegClubPostWrapper)team.getRegClub().getPost().wrap()).getArrivalMethod() + ")";
					}
				};
			}
			if (away instanceof Team) {
				final Team team = (Team)away;
				final Calendar arrival = ((RegClubPostWrapper)team.getRegClub().getPost().wrap()).getArrival();
				 if (arrival != null && date.getTimeInMillis() < arrival.getTimeInMillis() + time )
					return new Marking(object) {
					@Override
					public String getImage() {
						return "images/silk/eye.png";
					}

					@Override
					public String getText() {
						return team.getName().get("name") + " kommer inte f\u00f6rr\u00e4n " +
							new SimpleDateFormat("dd/MM HH:mm").format(arrival.getTime());
					}
				};
			}
		}

		return Marking.None;
	}

}
