/*
 * Represents a referee registration cup form, stored in regman.cupForms and built from a DataSet
 * row, that turns each post into a LocalRefereePostWrapper. It reaches its partner, time, referee
 * and license sub forms through getSubForm. It reads its options through getSetting with a section
 * and a key, and it loads licenses and questions by its edition and sub cup. Its counting methods
 * walk the non-removed main posts and, under each of them, the non-removed sub referees, so the
 * people added to a registration are counted along with its main referee.
 */
package modules.regman.impl.forms.referee;

import common.Birthdate;
import common.Util;

import db.DataSet;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import modules.common.EntityTable;
import modules.common.iface.EnumSetting;
import modules.common.iface.Setting;
import modules.common.impl.DefaultingSetting;
import modules.common.impl.EnumSettingImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.SubCup;
import modules.referee.iface.License;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeQuestion;
import modules.referee.impl.LicenseImpl;
import modules.referee.impl.RefereeQuestionImpl;
import modules.regman.iface.CupForm;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.LocalRefereeLicenseForm;
import modules.regman.iface.LocalRefereePartnerForm;
import modules.regman.iface.LocalRefereeTimeForm;
import modules.regman.iface.Post;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.referee.LocalRefereeSubPostWrapper;
import modules.regman.wrap.referee.LocalRefereeTimePostWrapper;

@EntityTable("regman.cupForms")
public class LocalRefereeFormImpl extends CupFormImpl<LocalRefereePostWrapper> implements LocalRefereeForm {
	
	/**
	 * Scans the cup forms of the given edition and sub cup and returns the first one that is a
	 * LocalRefereeForm, or null when there is none. Both arguments are dereferenced for their ids,
	 * so neither may be null.
	 */
	public static LocalRefereeForm getForm(Edition e, SubCup sc) {
		for(CupForm cf : CupFormImpl.getCupForms(e.getId(), sc.getId())) {
			if(cf instanceof LocalRefereeForm)
				return (LocalRefereeForm) cf;
		}
		return null;
	}
	
	public LocalRefereeFormImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public LocalRefereePartnerForm getPartnerSubForm() {
		return getSubForm(LocalRefereePartnerFormImpl.class, true);
	}

	@Override
	public LocalRefereeTimeForm getTimeSubForm() {
		return getSubForm(LocalRefereeTimeFormImpl.class, true);
	}
	
	@Override
	public LocalRefereeSubFormImpl getRefereeSubForm() {
		return getSubForm(LocalRefereeSubFormImpl.class, true);
	}
	
	@Override
	public LocalRefereeLicenseForm getLicenseSubForm() {
		return getSubForm(LocalRefereeLicenseFormImpl.class, true);
	}
	
	/**
	 * Both list methods wrap the enum values with Arrays.asList, so the lists are fixed size and
	 * add or remove throws UnsupportedOperationException.
	 */
	@Override
	public List<? extends Enum> getAvailiableFormParts() {
		return Arrays.asList(RefereeFormParts.values());
	}

	@Override
	public List<? extends Enum> getAvailiableFormTasks() {
		return Arrays.asList(RefereeFormTasks.values());
	}

	/**
	 * Enum.valueOf needs the exact constant name: an unknown name throws IllegalArgumentException
	 * and null throws NullPointerException. The same holds for parseFormTask.
	 */
	@Override
	public Enum parseFormPart(final String name) {
		return RefereeFormParts.valueOf(name);
	}

	@Override
	public Enum parseFormTask(String name) {
		return RefereeFormTasks.valueOf(name);
	}

	@Override
	public LocalRefereePostWrapper wrap(Post post) {
		return new LocalRefereePostWrapper(post);
	}
	
	@Override
	public List<License> getLicenses() {
		return LicenseImpl.getLicenses(getEdition(), getSubCup());
	}

	@Override
	public List<RefereeQuestion> getQuestions() {
		return RefereeQuestionImpl.getQuestions(getEdition(), getSubCup());
	}

	@Override
	public List<RefereeQuestion> getAllQuestions() {
		// The regular questions come first and the check-in questions are appended to that same
		// list, so callers see them in that order.
		List<RefereeQuestion> qs = RefereeQuestionImpl.getQuestions(getEdition(), getSubCup());
		qs.addAll(RefereeQuestionImpl.getCheckinQuestions(getEdition(), getSubCup()));
		return qs;
	}
	
	/**
	 * Counts people per birth year, and the TreeMap keeps the years in ascending order. For
	 * example, one main referee born in 1990 with sub referees born in 1990 and 1995 gives
	 * {1990=2, 1995=1}.
	 */
	public Map<Integer, Integer> getAgeCounts() {
		TreeMap<Integer, Integer> map = new TreeMap<>();
		for(LocalRefereePostWrapper lrpw : getFormPosts().without("removed")) {
			int birthyear = new Birthdate(lrpw.getBirthDate()).getBirthYear();
			if(!map.containsKey(birthyear))
				map.put(birthyear, 1);
			else
				map.put(birthyear, map.get(birthyear) + 1);
			
			// Sub referees are only visited under main posts that are not removed, so a removed
			// registration drops all of its people from the counts.
			for(LocalRefereeSubPostWrapper lrspw : lrpw.getSubReferees().without("removed")) {
				birthyear = new Birthdate(lrspw.getBirthDate()).getBirthYear();
				if(!map.containsKey(birthyear))
					map.put(birthyear, 1);
				else
					map.put(birthyear, map.get(birthyear) + 1);
			}
		}
		return map;
	}

	/**
	 * Uses the same walk as getAgeCounts, keyed by shirt size; an enum key in a TreeMap sorts in
	 * declaration order.
	 */
	public Map<Referee.RefereeShirtSizes, Integer> getShirtSizeCounts() {
		TreeMap<Referee.RefereeShirtSizes, Integer> map = new TreeMap<>();
		for(LocalRefereePostWrapper lrpw : getFormPosts().without("removed")) {
			// Unknown is the fallback passed to coalesce, so a post without a size still lands in
			// the map instead of becoming a null key, which a TreeMap with natural ordering
			// rejects.
			Referee.RefereeShirtSizes size = Util.coalesce(lrpw.getShirtSize(), Referee.RefereeShirtSizes.Unknown);
			if(!map.containsKey(size))
				map.put(size, 1);
			else
				map.put(size, map.get(size) + 1);
			
			for(LocalRefereeSubPostWrapper lrspw : lrpw.getSubReferees().without("removed")) {
				size = Util.coalesce(lrspw.getShirtSize(), Referee.RefereeShirtSizes.Unknown);
				if(!map.containsKey(size))
					map.put(size, 1);
				else
					map.put(size, map.get(size) + 1);
			}
		}
		return map;
	}

	/**
	 * Returns how many people are present at the given hour, 0 to 23, of the given day by checking
	 * each non-removed time slot of each non-removed main post.
	 */
	public int getAvailiableReferees(EditionDay day, int hour) {
		int count = 0;
		for(LocalRefereePostWrapper lrpw : getFormPosts().without("removed")) {
			for(LocalRefereeTimePostWrapper lrtpw : lrpw.getTimePosts().without("removed")) {
				// getDay is checked for null first, so slots without a day are skipped instead of
				// throwing.
				if(lrtpw.getDay() != null && lrtpw.getDay().equals(day)) {
					Calendar from = Util.createFromMillis(lrtpw.getFrom());
					Calendar to = Util.createFromMillis(lrtpw.getTo());
					// A slot whose start and end are the same instant has no length and is
					// ignored.
					if(from.equals(to))
						continue;
					int fromHour = from.get(Calendar.HOUR_OF_DAY);
					int toHour = to.get(Calendar.HOUR_OF_DAY);
					// Only whole hours are compared. When start and end fall in the same hour but
					// at different times, the slot is stretched to the end of the day: 14:00 to
					// 14:30 gives fromHour 14 and toHour 24, which matches hours 14 through 23.
					toHour = toHour == fromHour ? 24 : toHour;
					
					// The end hour is exclusive, so a 9:00 to 17:00 slot matches hours 9 to 16 but
					// not 17. If the end hour is earlier than the start hour, no hour matches.
					if(fromHour <= hour && toHour > hour) {
						count++;
						// A matching slot adds one for the main referee plus one for each
						// non-removed sub referee; the loop variable is only used for counting.
						for(LocalRefereeSubPostWrapper lrspw : lrpw.getSubReferees().without("removed")) {
							count++;
						}
					}

				}
			}
		}
		return count;
	}
	
	public Setting mustHaveAccomodation() {
		return getSetting("Accomodation", "requirement");
	}

	@Override
	public Setting shouldEnterBankingInfo() {
		return getSetting("BankAccount", "requirement");
	}

	@Override
	public Setting mustEnterBankingInfo() {
		return getSetting("BankAccount", "requirement_must");
	}

	@Override
	public Setting offersShirt() {
		return getSetting("Shirt", "offersShirt");
	}

	/**
	 * Unlike the other settings here, this one and askIfFirstTime are wrapped in a
	 * DefaultingSetting given "true".
	 */
	@Override
	public Setting offersAccommodation() {
		return new DefaultingSetting(getSetting("Accommodation", "offersAccommodation"), "true");
	}

	/**
	 * The setting is read through EnumSettingImpl as a BirthDateInfo, with BirthDate passed as its
	 * second argument.
	 */
	@Override
	public EnumSetting<BirthDateInfo> birthDateInfo() {
		return new EnumSettingImpl<>(getSetting("Settings", "BirthDateInfo"), BirthDateInfo.BirthDate);
	}

	@Override
	public Setting shouldAskForDepartureInformation() {
		return getSetting("General", "askForDepartureInformation");
	}

	@Override
	public Setting shouldAskForRefereeNr() {
		return getSetting("General", "askForRefereeNr");
	}

	@Override
	public Setting mayOnlyRegisterFromRegister() {
		return getSetting("General", "mayOnlyRegisterFromRegister");
	}

	@Override
	public Setting shouldAskForRefereeRole() {
		return getSetting("General", "shouldAskForRefereeRole");
	}

	@Override
	public Setting shouldAskForExtraEmails() {
		return getSetting("General", "shouldAskForExtraEmails");
	}
	
	/**
	 * The roles are stored as one comma-joined string, and toEnumListStrict reads back the format
	 * that setAvailableRefereeRoles writes with Util.join.
	 */
	@Override
	public List<RefereeRole> getAvailableRefereeRoles() {
		return Util.toEnumListStrict(getSetting("General", "availableRefereeRoles").get(), RefereeRole.class);
	}
	
	/**
	 * Overwrites the whole stored list, so the separator must stay the same as the one
	 * getAvailableRefereeRoles splits on.
	 */
	@Override
	public void setAvailableRefereeRoles(List<RefereeRole> roles) {
		getSetting("General", "availableRefereeRoles").set(Util.join(roles, ","));
	}

	@Override
	public Setting shouldSendApproval() {
		return getSetting("General", "shouldSendApproval");
	}

	@Override
	public Setting askIfFirstTime() {
		return new DefaultingSetting(getSetting("General", "askIfFirstTime"), "true");
	}
}
