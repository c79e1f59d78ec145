/*
 * Derives a category's birth-date cut-offs for a cup edition and reads and writes its overage
 * settings. Each limit starts from the year of the edition's first date minus the category age:
 * standard and exception limits fall on January 1, and the August rule falls on August 1 of the
 * year before. The exception maximum can be overridden per team by the same setting key on the
 * team post, and the category value applies when the team has none.
 */
package modules.regman.util;

import com.google.common.base.Optional;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import modules.common.iface.Setting;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class CategoryOverageWrapper {
	private Category category;
	private Edition edition;

	public CategoryOverageWrapper(Edition edition, Category category) {
		this.category = category;
		this.edition = edition;
	}

	/**
	 * Standard born limit for january 1:st 
	 * @return
	 */
	public Date getStandardBornLimit() {
		// With an edition starting in 2024 and age 12 this gives 2012-01-01 at midnight UTC.
		int bornYear = startYear() - category.getAge();
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Resetting to zero first clears the time-of-day and millisecond fields that set(year,
		// month, day) leaves untouched.
		cal.setTimeInMillis(0);
		cal.set(bornYear, 0, 1);
		return cal.getTime();
	}

	/**
	 * August 1:st rule.
	 * @return
	 */
	public Date getAugBornLimit() {
		int bornYear = startYear() - category.getAge();
		// Uses the default time zone, unlike the standard limit, so the limit is local midnight.
		Calendar cal = Calendar.getInstance(); 
		cal.setTimeInMillis(0); 

		// Month index 7 is August; for 2024 and age 12 this gives 2011-08-01.
		cal.set(bornYear-1, 7, 1);
		return cal.getTime();
	}

	/**
	 * Exceptions
	 * @param years
	 * @return
	 */
	public Date getExceptionBornLimit(int years) {
		// Each extra year moves the limit a year earlier: years 1 with 2024 and age 12 gives
		// 2011-01-01.
		int bornYear = startYear() - category.getAge() - years;
		Calendar cal = Calendar.getInstance(); 
		cal.setTimeInMillis(0); 

		cal.set(bornYear, 0, 1);
		return cal.getTime();
	}

	public boolean augustRulesEnabled() {
		return category.getSetting("overage.augustRulesEnabled").isTrue();
	}

	public void setAugustRulesEnabled(boolean state) {
		category.getSetting("overage.augustRulesEnabled").set(state);
	}

	public int getExceptionMax() {
		return category.getSetting("overage.exceptionMax").getInt(); 
	}

	public void setExceptionMax(int max) {
		category.getSetting("overage.exceptionMax").set(max);
	}
	
	public int getExceptionMax(TeamSubPostWrapper tspw) {
		// A value on the team post wins over the category value.
		Setting s = tspw.getPost().getSetting("overage.exceptionMax");
		
		if (s.hasValue()) {
			return s.getInt();
		}
		
		return getExceptionMax(); 
	}
	
	public Optional<Integer> getExceptionMaxForTeam(TeamSubPostWrapper tspw) {
		Setting s = tspw.getPost().getSetting("overage.exceptionMax");
		
		if (s.hasValue()) {
			return Optional.of(s.getInt());
		}
		
		// Absent means the team has no override of its own.
		return Optional.absent(); 
	}
	
	public void setExceptionMax(TeamSubPostWrapper tspw, Optional<Integer> max) {
		Setting setting = tspw.getPost().getSetting("overage.exceptionMax");
		
		if (max.isPresent()) {
			setting.set(max.get().intValue());
		} else {
			// Clearing removes the team override, so getExceptionMax(tspw) falls back to the
			// category.
			setting.clear();
		}
	}

	public boolean mustRequestDispensation() {
		return category.getSetting("overage.mustRequest").isTrue();
	}

	public void setMustRequestDispensation(boolean state) {
		category.getSetting("overage.mustRequest").set(state);
	}
	
	private int startYear() {
		// The year is read in the default time zone.
		Calendar calendar = Calendar.getInstance();
        calendar.setTime(edition.getFirstDate());
        int startYear = calendar.get(Calendar.YEAR);
        return startYear;
	}
}
