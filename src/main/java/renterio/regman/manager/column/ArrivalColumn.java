/*
 * Builds one text cell of arrival information for a club registration. If the form asks for
 * arrival per team, it collects distinct methods and times from every non-removed arrival of every
 * non-removed team and joins them as "methods, time span". Otherwise it reads the club-level
 * method and time fields. nameMethod gives the label for a method on both paths.
 */
package renterio.regman.manager.column;

import common.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import modules.regman.iface.Post;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class ArrivalColumn extends Column<Object> {

	@Override
	public String getTitle() {
		return common.T.T("Ankomstinfo");
	}

	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public Object getObject(Object object) {
		RegClubPostWrapper rcpw = (RegClubPostWrapper)((Post)object).wrap();
		if ((rcpw.getForm().arrivalInformationPerTeam().isTrue())) {
			Set<ArrivalMethod> methods = new LinkedHashSet<>();
			// LinkedHashSets drop repeated methods and times but keep first-seen order, so the
			// method labels are joined in the order they are met.
			Set<Long> times = new LinkedHashSet<>();
			for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
				for (TeamArrivalSubPostWrapper taspw : tspw.getArrivals().without("removed")) {
					ArrivalMethod m = taspw.getArrivalMethod();
					if (m != null && m != ArrivalMethod.None) {
						methods.add(m);
					}
					long t = taspw.getArrivalTime();
					// Times of 3,600,000 ms or less are skipped as unset, so an arrival time of 0
					// adds nothing.
					if (t > 3600000L) {
						times.add(t);						
					}
				}
			}
			
			// No team gave a usable method or time, so the cell is empty.
			if (methods.isEmpty() && times.isEmpty()) return "";
	
			//
			// We have something to show.
			//
			
			// Compile a string from the method list.
			List<String> methodNames = Util.convertList(methods, new Util.Converter<ArrivalMethod, String>() {
				@Override
				public String convert(ArrivalMethod arrivalMethod) {
					return nameMethod(arrivalMethod);
				}
			});
			// Two methods, for example, give their two labels separated by "/".
			String methodString = Util.join(methodNames, "/");
			
			String timeString = "";
			
			// Special case if only one time is found.
			if (times.size() == 1) {
				// With one distinct time the cell shows the full weekday, the day of month and the
				// hour.
				Long l = times.iterator().next();
				timeString = new SimpleDateFormat("EEEE dd 'kl.' HH").format(new Date(l));
			}
			else if (times.size() > 1) {
				List<Long> timeList = new ArrayList<>(times);
				// Sorting puts the earliest time first and the latest last; times between them are
				// not shown.
				Collections.sort(timeList);
				
				Long l1 = timeList.get(0);
				Long l2 = timeList.get(timeList.size()-1);
				
				String day1 = new SimpleDateFormat("EEE").format(new Date(l1));
				String day2 = new SimpleDateFormat("EEE").format(new Date(l2));
				
				// Only the abbreviated weekday names are compared, so two times on the same
				// weekday of different weeks also take the one-day form.
				if (day1.equals(day2)) {
					// For example, 09:00 and 15:00 on the same day give the weekday, the date and
					// "kl. 09", then "-15".
					timeString = new SimpleDateFormat("EEEE dd 'kl.' HH").format(new Date(l1)) + "-" + new SimpleDateFormat("HH").format(new Date(l2));
				}
				else {
					timeString = new SimpleDateFormat("EEE dd 'kl.' HH").format(new Date(l1)) + "-" + new SimpleDateFormat("EEE dd 'kl.' HH").format(new Date(l2));
				}
			}
			
			// Picks the join so that a missing part leaves no stray ", ".
			if (methodString.isEmpty() && timeString.isEmpty()) return "";
			if (methodString.isEmpty()) return timeString;
			if (timeString.isEmpty()) return methodString;
			
			return methodString + ", " + timeString;
		}
		else {
			// On the club-level path an unset or unknown method falls back to ArrivalMethod.None,
			// which nameMethod shows as "-".
			ArrivalMethod method = Util.toEnum(rcpw.getPost().getValue(RegClubFormImpl.RegClubFields.ArrivalMethod).get(), ArrivalMethod.None);
			long time = Util.toLong(rcpw.getPost().getValue(RegClubFormImpl.RegClubFields.ArrivalTime).get()); 
			String timeString = null;
			// A time of 0 shows "-", so a club with neither method nor time gets "- -".
			if (time == 0L) {
				timeString = "-";
			}
			else {
				timeString = new SimpleDateFormat("dd/MM 'kl.' HH").format(new Date(time));
			}
			
			String methodString = nameMethod(method);
			return methodString + " " + timeString;
		}
	}

	/**
	 * Maps each listed enum constant to its label; a constant not in the switch gets null.
	 */
	public String nameMethod(ArrivalMethod method) {
		String methodString = null;
		
		switch (method) {
		case Airplane:
			methodString = common.T.T("Flyg");
			break;
		case Bus:
			methodString = common.T.T("Buss");
			break;
		case Boat:
			methodString = common.T.T("Båt");
			break;
		case Car:
			methodString = common.T.T("Bil");
			break;
		case None:
			methodString = "-";
			break;
		case Train:
			methodString = common.T.T("Tåg");
			break;
		default:
			break;
		}
		return methodString;
	}
}
