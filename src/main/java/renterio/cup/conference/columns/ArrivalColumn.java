/*
 * Builds a one-cell arrival summary for a team. When the club's form asks for arrival information
 * per team, it merges the methods and times of the team's non-removed arrival sub-posts; otherwise
 * it reads one method and one time from the club post. Method labels come from nameMethod, and
 * non-team rows give an empty string.
 */
package renterio.cup.conference.columns;

import common.T;
import common.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Team;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;

import renterio.regman.manager.column.Column;

public class ArrivalColumn extends Column<Object>{

	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public Object getObject(Object object) {
		if(object instanceof Team) {
			RegClubPostWrapper rcpw = ((Team)object).getRegClub().getPostWrapped();
			if(rcpw.getForm().arrivalInformationPerTeam().isTrue()) {
				// Linked sets drop duplicate methods and times but keep first-seen order, so two
				// arrivals by bus yield one bus entry.
				Set<ArrivalMethod> methods = new LinkedHashSet<ArrivalMethod>();
				Set<Long> times = new LinkedHashSet<Long>();
				for (TeamArrivalSubPostWrapper taspw : ((Team)object).getSubPostWrapper().getArrivals().without("removed")) {
					ArrivalMethod m = taspw.getArrivalMethod();
					if (m != null && m != ArrivalMethod.None)
						methods.add(m);
					long t = taspw.getArrivalTime();
					// Times up to one hour (3,600,000 ms) past the epoch, such as an unset 0, are
					// skipped as no real time.
					if (t > 60L * 60L * 1000L)
						times.add(t);
				}
				if (methods.isEmpty() && times.isEmpty()) {
					return "";
				}
				List<String> methodNames = Util.convertList(methods, new Util.Converter<ArrivalMethod, String>() {
					public String convert(ArrivalMethod s) {
						return nameMethod(s);
					}
				});
				String methodString = Util.join(methodNames, "/");
				String timeString = "";
				// A single time prints full weekday, day and hour; with several, only the earliest
				// and latest after sorting are shown.
				if (times.size() == 1) {
					Long l = times.iterator().next();
					timeString = new SimpleDateFormat("EEEE dd 'kl.' HH").format(new Date(l));
				}
				else if (times.size() > 1) {
					List<Long> timeList = new ArrayList<Long>(times);
					Collections.sort(timeList);
					Long l1 = timeList.get(0);
					Long l2 = timeList.get(timeList.size()-1);
					String day1 = new SimpleDateFormat("EEE").format(new Date(l1));
					String day2 = new SimpleDateFormat("EEE").format(new Date(l2));
					// When both weekday names match, the range shows the first full date and only
					// the last hour, e.g. arrivals at 10 and 14 on one day give the weekday, day,
					// kl. 10, then -14; otherwise both ends use the short weekday form.
					if (day1.equals(day2))
						timeString = new SimpleDateFormat("EEEE dd 'kl.' HH").format(new Date(l1)) + '-' + new SimpleDateFormat("HH").format(new Date(l2));
					else
						timeString = new SimpleDateFormat("EEE dd 'kl.' HH").format(new Date(l1)) + '-' + new SimpleDateFormat("EEE dd 'kl.' HH").format(new Date(l2));
				}
				if (methodString.isEmpty() && timeString.isEmpty())
					return "";
				if (methodString.isEmpty())
					return timeString;
				if (timeString.isEmpty())
					return methodString;
				// With both parts present the cell reads the method labels joined by slashes, a
				// comma, then the time text.
				return methodString + ", " + timeString;
			}
			else{
			// Club-level fallback: the method defaults to ArrivalMethod.None and a zero time
			// prints as a dash, so a club with neither shows "- -".
			ArrivalMethod method = Util.toEnum(rcpw.getPost().getValue(RegClubFormImpl.RegClubFields.ArrivalMethod).get(), ArrivalMethod.None);
			long time = Util.toLong(rcpw.getPost().getValue(RegClubFormImpl.RegClubFields.ArrivalTime).get());
			
			String timeString = null;
			if(time == 0){
				timeString = "-";
			}else{
				timeString = new SimpleDateFormat("dd/MM 'kl.' HH").format(new Date(time));
			}
			
			String methodString = nameMethod(method);
			
			return methodString + " " + timeString;
			}
		}
		return "";
	}

	/**
	 * Maps each ArrivalMethod constant to its display label; None maps to a plain dash.
	 */
	public String nameMethod(ArrivalMethod method) {
		String methodString = null;
		
		switch (method) {
		case Airplane:
			methodString = T.T("Flyg");
			break;
		case Bus:
			methodString = T.T("Buss");
			break;
		case Boat:
			methodString = T.T("Båt");
			break;
		case Car:
			methodString = T.T("Bil");
			break;
		case None:
			methodString = "-";
			break;
		case Train:
			methodString = T.T("Tåg");
			break;	
		}
		return methodString;
	}
	@Override
	public String getTitle() {
		return T.T("Ankomstinfo");
	}

}
