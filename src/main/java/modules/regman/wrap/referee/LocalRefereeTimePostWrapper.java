/*
 * Holds one referee availability entry, a day of the edition plus from and to times in
 * milliseconds, and writes it as a time slot on the parent post's referee. fromInterval turns a
 * named half-day choice into a from/to pair, and getInterval classifies a stored pair back by
 * testing whether it spans 10:00 and 14:00 on the start day. Manifesting and updating both write
 * the slot with addTime, while removal goes by the day alone.
 */
package modules.regman.wrap.referee;

import common.Tuple;
import common.Util;
import common.name.Name;

import java.util.Calendar;

import modules.common.iface.Entity;
import modules.cup.iface.EditionDay;
import modules.cup.impl.EditionDayImpl;
import modules.referee.iface.Referee;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.SubPostWrapper;

public class LocalRefereeTimePostWrapper extends SubPostWrapper<LocalRefereePostWrapper> {

	public enum RefereeTimeFields {
		EditionDay,
		From,
		To
	}
	
	public enum Intervals {
		am,
		pm,
		all,
		none
	}
	
	public LocalRefereeTimePostWrapper(Post post) {
		super(post);
	}

	public EditionDay getDay() {
		return getEntity(PostImpl.RelationTypes.RefereeTimeDay, EditionDayImpl.class);
	}

	public int getDayIndex() {
		throw new RuntimeException("NOOOO!!");
	}

	/**
	 * The day can be set only once; a second call throws even when given the same day.
	 */
	public void setDay(EditionDay day) {
		if (getDay() != null) {
			throw new IllegalArgumentException("Not possible to change editionDay!");
		}
		relateEntityPost(day, PostImpl.RelationTypes.RefereeTimeDay);
	}

	public long getFrom() {
		return getPost().getValue(RefereeTimeFields.From).getLong();
	}

	public void setFrom(long from) {
		getPost().getValue(RefereeTimeFields.From).set(from);
	}

	public long getTo() {
		return getPost().getValue(RefereeTimeFields.To).getLong();
	}

	public void setTo(long to) {
		getPost().getValue(RefereeTimeFields.To).set(to);
	}


	public boolean coversMorning() {
		Calendar from = Util.createFromMillis(getFrom());
		Calendar to = Util.createFromMillis(getTo());
		// The check point is 10:00 on the start day, keeping the start's minutes and seconds; both
		// comparisons are strict, so a slot starting or ending exactly there does not count.
		Calendar middle = Util.createFromMillis(getFrom());
		middle.set(Calendar.HOUR_OF_DAY, 10);
		return from.before(middle) && to.after(middle);
	}
	

	public boolean coversAfternoon() {
		Calendar from = Util.createFromMillis(getFrom());
		Calendar to = Util.createFromMillis(getTo());
		Calendar middle = Util.createFromMillis(getFrom());
		middle.set(Calendar.HOUR_OF_DAY, 14);
		return from.before(middle) && to.after(middle);
	}

	/**
	 * Example: a slot from 12:00 to the next midnight starts after 10:00 but spans 14:00, so only
	 * coversAfternoon holds and the result is pm.
	 */
	public Intervals getInterval() {
		if (coversAfternoon() && coversMorning()) return Intervals.all;
		if (coversAfternoon()) return Intervals.pm;
		if (coversMorning()) return Intervals.am;
		return Intervals.none;
	}

	public static Tuple<Long, Long> fromInterval(EditionDay day, Intervals interval) {
		Calendar from = Util.createFromDate(day.getDate());
		Calendar to = Util.createFromDate(day.getDate());
		
		// On a lenient Calendar, hour 24 rolls over to midnight at the start of the next day; none
		// gives from equal to to, an empty slot.
		if (interval == Intervals.all) {
			from.set(Calendar.HOUR_OF_DAY, 0);
			to.set(Calendar.HOUR_OF_DAY, 24);
		}
		else if (interval == Intervals.am) {
			from.set(Calendar.HOUR_OF_DAY, 0);
			to.set(Calendar.HOUR_OF_DAY, 12);
		}
		else if (interval == Intervals.pm) {
			from.set(Calendar.HOUR_OF_DAY, 12);
			to.set(Calendar.HOUR_OF_DAY, 24);
		}
		else {
			from.set(Calendar.HOUR_OF_DAY, 0);
			to.set(Calendar.HOUR_OF_DAY, 0);			
		}
		
		return Tuple.create(
				from.getTimeInMillis(),
				to.getTimeInMillis()
		);
	}
	
	public void setInterval(long from, long to) {
		setFrom(from);
		setTo(to);
	}

	@Override
	protected <E extends Entity > E doManifest() {
		// Writes the slot and returns null, as no entity of its own is created.
		updateManifestation();
		return null;
	}

	@Override
	protected void doSetStatus(Revision.Status status, PostRevision clause) {
	}

	@Override
	public Name getName() {
		return null;
	}

	/**
	 * Without a day or a parent referee nothing is removed, as in updateManifestation.
	 */
	@Override
	public void removeManifestation() {
		EditionDay day = getDay();
		if (day == null) return;
		Referee ref = getParent().getReferee();
		if (ref != null) {
			ref.removeTime(day);
		}
	}

	@Override
	public void updateManifestation() {
		EditionDay day = getDay();
		if (day == null) return;

		// Without a day or a parent referee nothing is written.
		Referee ref = getParent().getReferee();
		if (ref != null) {
			ref.addTime(day, getFrom(), getTo());
		}
	}

	@Override
	public LocalRefereePostWrapper getParent() {
		return new LocalRefereePostWrapper(getParentPost());
	}
}
