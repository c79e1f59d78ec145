/*
 * Wraps a birth date string in the form yyyyMMdd or yyMMdd, optionally followed by a dash and four
 * digits. Year, month and day are read from substring positions and are 0 when the text is too
 * short. Age first tries a full yyyyMMdd parse and falls back to subtracting years.
 */
package common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Birthdate {
	private String birthdate;

	public Birthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	private String getBirthDate() {
		return birthdate;
	}

	private String getDatePart() {
		String birthDate = getBirthDate();
		if ((birthDate != null) && (birthDate.indexOf('-') > 0)) {
			return birthDate.substring(0, birthDate.indexOf('-'));
		}
		return birthDate;
	}

	public int getBirthYear() {
		String birthDate = getBirthDate();
		// Only characters 1 to 3 are checked for digits; a leading 19 or 20 is read as a century,
		// a smaller prefix gives 20xx and a larger one 19xx, so "850312" gives 1985 and "120312"
		// gives 2012.
		if ((birthDate == null) || (birthDate.length() < 4) || (!Util.isNumeric(birthDate.substring(1, 4)))) {
			return 0;
		} else {
			if (Util.toInt(birthDate.substring(0, 2)) == 19
					|| Util.toInt(birthDate.substring(0, 2)) == 20) {
				birthDate = birthDate.substring(0, 4);
			} else if (Util.toInt(birthDate.substring(0, 2)) < 19) {
				birthDate = "20" + birthDate.substring(0, 2);
			} else {
				birthDate = "19" + birthDate.substring(0, 2);
			}
			return Util.toIntSafe(birthDate);
		}
	}

	public int getAge() {
		return getAge(new Date(System.currentTimeMillis()));
	}

	public int getAge(final Date atDate) {
		try {
			// parse reads from the start and ignores trailing text such as a dash suffix; if
			// parsing fails, the age is the year of atDate minus getBirthYear, with month and day
			// ignored.
			Date date = new SimpleDateFormat("yyyyMMdd").parse(birthdate);
			return Util.getDiffYears(date, atDate);
		} catch (Exception e) {
			int year = Util.createFromDate(atDate).get(Calendar.YEAR);
			return year - getBirthYear();
		}
	}

	public int getBirthMonth() {
		String birthDate = getDatePart();
		if ((birthDate == null) || (birthDate.length() <= 4)) {
			return 0;
		} else {
			// Month and day are read from the last four characters of the date before any dash,
			// so that part must end in MMDD. For example, "19850312" gives month 3.
			return Util.toInt(birthDate.substring(birthDate.length() - 4, birthDate.length() - 2));
		}
	}

	public int getBirthDay() {
		String birthDate = getDatePart();
		if ((birthDate == null) || (birthDate.length() <= 4)) {
			return 0;
		} else {
			return Util.toInt(birthDate.substring(birthDate.length() - 2, birthDate.length()));
		}
	}

	public boolean hasValidYear() {
		// Allows an optional century, then two year digits and anything after; the next check adds
		// month and day digits, and the person-number check also requires exactly a dash and four
		// digits at the end.
		return birthdate.matches("(19|20)?\\d\\d.*");
	}

	public boolean hasValidDate() {
		return birthdate.matches("(19|20)?\\d\\d\\d\\d\\d\\d.*");
	}

	public boolean hasValidPersonNr() {
		return birthdate.matches("(19|20)?\\d\\d\\d\\d\\d\\d-\\d\\d\\d\\d");
	}

}
