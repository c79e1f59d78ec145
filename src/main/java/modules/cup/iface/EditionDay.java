/*
 * One calendar day of an edition, ordered against other days through Comparable, with its index,
 * date parts and name, steps to neighbouring days, start and end Calendars, its matches and
 * separate publish flags for schedule and referees.
 */
package modules.cup.iface;

import common.name.Name;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Language;

public interface EditionDay extends Entity, Comparable<EditionDay>
{
	boolean isPlayday();
	void setPlayday(boolean value);

	Edition getEdition();

	int getIndex();
	int getMonth();
	int getDay();
	int getYear();
	Date getDate();
	Name getName();

	int getDayDiff(EditionDay to);
	List<EditionDay> to(EditionDay to);

	EditionDay next();
	EditionDay previous();
	boolean after(EditionDay day);
	boolean before(EditionDay day);

	Calendar getBeginningOfDay();
	Calendar getEndOfDay();

	List<Match> getMatches();
	boolean hasMatches();
	boolean contains(Calendar date);
	boolean hasMatches(SubCup subCup);

	boolean isSchedulePublished();
	boolean isRefereesPublished();

	void setSchedulePublished(boolean publish);
	void setRefereesPublished(boolean publish);

	String formatDate(Language language, String format);
}
