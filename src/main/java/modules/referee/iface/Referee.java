/*
 * Describes a referee registered for a cup edition and sub-cup: contact and bank details,
 * licences, match assignments with several conflict queries, partner and sub-referee links, and
 * the days and hours they can work. The nested RefereeTime reads one availability span from a
 * DataSet's fromTime and toTime columns and answers day, coverage and morning or afternoon
 * questions about it; getTime and getTimes hand these spans out. RefereePositions names each role
 * a referee can fill, and licences, costs, changes and reviews all refer to it.
 */
package modules.referee.iface;

import common.Util;
import common.name.Name;
import common.translation.TranslationContext;

import db.DataSet;

import java.util.Calendar;
import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.District;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.referee.LocalRefereeTimePostWrapper;

public interface Referee extends Entity {

	/**
	 * Unknown is declared first, so it holds ordinal 0; the remaining sizes run from largest to
	 * smallest.
	 */
	public enum RefereeShirtSizes {
		Unknown,
		
		XXL,
		XL,
		L,
		M,
		S
	}

	/**
	 * Each constant carries a long and a short label, both passed through common.T.T when the enum
	 * is initialized; None is a position with its own labels, not the absence of one.
	 */
	@TranslationContext("Referee Positions")
	public enum RefereePositions {
		
		MainJudge(common.T.T("Huvuddomare"), common.T.T("HD")),
		MainJudge2(common.T.T("Huvuddomare 2"), common.T.T("HD2")),
		AssistingJudge(common.T.T("Assisterande 1"), common.T.T("Ass 1")),
		AssistingJudge2(common.T.T("Assisterande 2"), common.T.T("Ass 2")),
		Functionary(common.T.T("Funktionär"), common.T.T("Funk.")),
		None(common.T.T("Domare (Övriga)"), common.T.T("Domare")),
		Coach(common.T.T("Domarcoach"), common.T.T("Coach")),
		FourthReferee(common.T.T("Fjärdedomare"), common.T.T("4-Dom"));
		
		private final String desc, shortDesc;
		RefereePositions(String desc, String shortDesc) {
			this.desc = desc;
			this.shortDesc = shortDesc;
		}
		public String description() {
			return desc;
		}
		public String shortDescription() {
			return shortDesc;
		}
		
	}
	
	/**
	 * An immutable span whose ends are epoch milliseconds, read once in the constructor and
	 * compared against Calendar.getTimeInMillis in covers.
	 */
	public static class RefereeTime {
		
		public final long from, to;
		
		/**
		 * Nothing here checks that to lies after from, so hasTime is where callers learn whether
		 * the span is usable.
		 */
		public RefereeTime(DataSet ds) {
			this.from = ds.getLong("fromTime");
			this.to = ds.getLong("toTime");
		}
		
		/**
		 * Compares only the start instant with c, by year and day-of-year, so a span running past
		 * midnight still counts as the day it starts on.
		 */
		public boolean isSameDay(Calendar c) {
			Calendar c2 = Util.createFromMillis(from);
			return c2.get(Calendar.YEAR) == c.get(Calendar.YEAR) && c2.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
		}
		
		/**
		 * A zero-length or reversed span, with to equal to or before from, counts as having no
		 * time.
		 */
		public boolean hasTime() {
			return to > from;
		}
		
		/**
		 * Builds a checkpoint at hour 10 on the start day, keeping the start's minutes, seconds
		 * and milliseconds, and needs from strictly before and to strictly after it. Example:
		 * 08:30 to 12:00 gives a checkpoint of 10:30, so true; a span starting at exactly 10:30
		 * gives false.
		 */
		public boolean coversMorning() {
			Calendar c1 = Util.createFromMillis(from);
			Calendar c2 = Util.createFromMillis(to);
			Calendar c3 = Util.createFromMillis(from);
			c3.set(Calendar.HOUR_OF_DAY, 10);
			return c1.before(c3) && c2.after(c3);
		}
		
		/**
		 * Same test as coversMorning with the checkpoint at hour 14; for 13:00 to 16:00 the
		 * checkpoint is 14:00, which lies inside, so true.
		 */
		public boolean coversAfternoon() {
			Calendar c1 = Util.createFromMillis(from);
			Calendar c2 = Util.createFromMillis(to);
			Calendar c3 = Util.createFromMillis(from);
			c3.set(Calendar.HOUR_OF_DAY, 14);
			return c1.before(c3) && c2.after(c3);
			
		}
		
		/**
		 * Both checkpoints inside gives all, otherwise afternoon alone gives pm, morning alone am,
		 * and neither none. Example: 09:00 to 12:00 covers 10:00 but not 14:00, so am; 09:00 to
		 * 15:00 gives all.
		 */
		public LocalRefereeTimePostWrapper.Intervals getInterval() {
			if (coversAfternoon() && coversMorning())
				return LocalRefereeTimePostWrapper.Intervals.all;
			else if (coversAfternoon()) {
				return LocalRefereeTimePostWrapper.Intervals.pm;
			} else if (coversMorning()) {
				return LocalRefereeTimePostWrapper.Intervals.am;
			} else {
				return LocalRefereeTimePostWrapper.Intervals.none;
			}
		}
		
		public Calendar getCalendar() {
			Calendar c = Util.createFromMillis(from);
			return c;
		}
		
		public Calendar getTo() {
			Calendar c = Util.createFromMillis(to);
			return c;
		}
		
		/**
		 * Strict at both ends: an instant equal to from or to is not covered.
		 */
		public boolean covers(Calendar date) {
			return from < date.getTimeInMillis() && to > date.getTimeInMillis();
		}
		
	}

	public void setRefereeNr(String refereeNr);
	public String getRefereeNr();

	public void setGroupNr(String groupNr);
	public String getGroupNr();

	public void assignMatch(Match match, RefereePositions pos);
	
	public boolean isAssigned(Match match);
	/**
	 * Two removal forms exist, one given only the match and one also given a position, matching
	 * assignMatch, which always takes a position.
	 */
	public void unAssignMatch(Match match);
	public void unAssignMatch(Match match, RefereePositions pos);

	public List<Match> getMatches();

	public List<Match> getConflicts(long minutesBuffer);
	public List<Match> getNationConflicts();
	public List<Match> getClubConflicts();
	public List<Match> getTimeConflicts();
	public List<Match> getCheckinConflicts();
	public List<Match> getLicenseConflicts();

	public RefereePositions getPosition(Match match, RefereePositions referee);

	public void validate(Match match);
	public boolean isValidated(Match match);

	public Name getName();

	public void addLicense(License license);
	public List<License> getLicenses();
	public List<License> getLicenses(Referee.RefereePositions refereePos);
	public void removeLicense(License license);
	public boolean isQualifiedFor(License l);

	/**
	 * Registers that the referee can referee from 'from' to 'to'
	 * @param from
	 * @param to
	 */
	public void addTime(EditionDay date, long from, long to);
	/**
	 * Times are added and removed per EditionDay, while getTime can also look one up by a
	 * Calendar.
	 */
	public void removeTime(EditionDay date);
	public List<RefereeTime> getTimes();
	public RefereeTime getTime(EditionDay date);
	public RefereeTime getTime(Calendar date);

	/**
	 * Registers a partner to this referee
	 * @param partner
	 */
	public void addPartner(Referee partner);
	public void removePartner(Referee partner);
	public List<Referee> getPartners();

	/**
	 * Returns a list of sub-referees for this upper referee
	 * @return
	 */
	public List<Referee> getSubReferees();
	public Referee getSuperReferee();
	public void addSubReferee(Referee referee);
	public void removeSubReferee(Referee referee);
	public boolean hasSubReferees();

	public String getRefereeScheduleURL();

	public void setName(String name);
	public void setPhone(String phone);
	public void setEmail(String email);
	public void setBirthDate(String birthDate);
	public void setPersonNrSuffix(String personNrSuffix);
	public void setShirtSize(RefereeShirtSizes shirtSize);

	public void setBank(String bank);
	public void setBankAccount(String account);
	public void setBankClearing(String clearing);
	public void setBankBIC(String bank);
	public void setBankIBAN(String iban);

	public String getNameString();

	public String getPhone();
	public String getEmail();
	
	public String getBirthDate();
	public String getPersonNrSuffix();

	
	public RefereeShirtSizes getShirtSize();
	
	public String getBank();
	public String getBankAccount();
	public String getBankClearing();
	public String getBankBIC();
	public String getBankIBAN();

	public Edition getEdition();
	public SubCup getSubCup();

	public boolean isAssignedEdition(Edition e, SubCup c);

	public LocalRefereeForm.RefereeRole getRefereeRole();
	
	public void setRefereeRole(LocalRefereeForm.RefereeRole role);
	
	public String getDistrictCode();
	public District getDistrict();
	
	public void setDistrictCode(String districtCode);
	
	public String getRefereeClub();
	public void setRefereeClub(String club);
	
	public LocalRefereePostWrapper getLocalRefereePostWrapper();
	public LocalRefereePostWrapper getLocalRefereePostWrapperBulk();

	/**
	 * Per-match checks against one match: qualification for a position, available time, and shared
	 * club or nation.
	 */
	public boolean isQualifiedFor(Match m, RefereePositions refereePos);
	public boolean hasTimeFor(Match m);
	public boolean isSameClub(Match m);
	public boolean isSameNation(Match m);

	public boolean isPublic();
	public void setIsPublic(boolean isPublic);

	
}
