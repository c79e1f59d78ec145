package renterio.schedulenew.component.round;

import common.cache.Cached;
import common.cache.Taints;

import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Capability;
import modules.common.iface.Entity;
import modules.cup.iface.Match;
import modules.cup.iface.Round;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.AxisSpan.SpanType;
import renterio.schedulenew.bundle.cupmanager.ScheduleChange;
import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.util.GUI;

/**
 * Responsible for managing a round.
 */
public class ScheduleRound extends ScheduleEntity<Round> {
	
	private static final long serialVersionUID = -8602082534461057146L;

	private ScheduleViewer viewer;
	
	@Cached(value={Taints.schedule, Taints.general})
	@Filter("rid=%d")
	private static final Query getMatches = new Query(ScheduleRound.class, 2, 
			"SELECT m.*, m.roundId AS rid FROM cm.entityView_matches AS m, cm.rounds AS r\n" +
			"WHERE m.id NOT IN (SELECT entityId FROM cm.scheduleEntities WHERE entityId = m.id) \n" +
			"\tAND m.roundId = r.id AND r.divisionId = %d\n");
	
	private static final Query getRequirements = new Query(ScheduleRound.class, 1,
			"SELECT c.* FROM public.entityView_capabilities AS c,\n" +
			"\tcm.view_matchCapabilities AS mc\n" +
			"WHERE mc.roundId = %d AND\n" +
			"\tmc.capabilityId = c.id\n");
	
	/**
	 * Construct a ScheduleRound from a Round instance. Will also load
	 * the Matches of the Round.
	 * @param entity
	 * 		The Round this will represent.
	 * @param parent
	 * 		The schedule viewer in which this entity is situated.
	 */
	public ScheduleRound(Round entity, ScheduleViewer parent) {
		this(entity, parent, false);
	}
	
	/**
	 * Construct a ScheduleRound from a Round instance. Will also load
	 * the Matches of the Round unless it is synced.
	 * @param entity
	 * 		The Round this will represent.
	 * @param parent
	 * 		The schedule viewer in which this entity is situated.
	 * @param synced
	 * 		If true, the matches are not loaded on construction.
	 */
	public ScheduleRound(Round entity, ScheduleViewer parent, boolean synced) {
		super(entity, parent);
		this.viewer = parent;
		
		if (!synced && changes != null) {
			getAxisSpan().set(SpanType.matches, new ArrayList<Match>(), false);
			// Runs later on the GUI queue at priority -5. The empty list set just above keeps
			// setChanges from loading the matches a second time in the meantime.
			GUI.rm.queue(GUI.PRIORITY_MEDIUM, new Runnable() {
				public void run() {
					createMatches();
					viewer.refresh(ScheduleRound.this);
				}
			});
		}
	}
	
	/**
	 * Fetch new unscheduled matches.
	 */
	@Override
	public void refresh() {
		// Reloads on the GUI queue, then redraws this round once the matches are set.
		GUI.rm.queue(GUI.PRIORITY_MEDIUM, new Runnable() {
			public void run() {
				createMatches();
				viewer.refresh(ScheduleRound.this);
			}
		});
	}

	@Override
	public void setChanges(ScheduleChanges changes) {
		super.setChanges(changes);
		
		// Loads only when no match list exists yet, as happens for a synced round.
		if (getAxisSpan().get(SpanType.matches) == null)
			createMatches();
	}



	/**
	 * Fetches matches from the database.
	 */
	public void createMatches() {
		// Forget it if the division has not been set yet.
		try {
			// Any exception while reading the division counts as no division, so nothing is
			// loaded.
			if (getEntity().getDivision() == null)
				return;
		} catch (Exception e) {
			return;
		}
		
		
		// Fetch the unscheduled matches from the database.
		Set<Match> matches = new HashSet<Match>(getMatches.getEntities(Match.class, getEntity().getId(), getEntity().getDivision()));
				
		// Add or remove planned changes.
		List<ScheduleChange> matchChanges = changes.getChangedMatches(getEntity());
		// A change marked scheduled takes its match out of the unscheduled set, and any other
		// change puts it back. The set keeps a match from appearing twice.
		for (ScheduleChange change : matchChanges) {
			if (change.isScheduled())
				matches.remove(change.entity);
			else
				matches.add((Match) change.entity);
		}
		
		// Sort the matches
		List<Match> matchList = new ArrayList<Match>(matches);
		Collections.sort(matchList, new Comparator<Match>(){
			public int compare(Match o1, Match o2) {
				// Sorts ascending by round rank.
				return o1.getRoundRank() - o2.getRoundRank();
			}
		});
		
		// Set the new timespan and set matches in the axisspan
		boolean hasValue = getAxisSpan().specifies(SpanType.timeSpan);
		long oldTimeSpan = hasValue? (Long) getAxisSpan().get(SpanType.timeSpan) : 0;
		// Pauses fall only between matches, e.g. 3 matches of 20 with pause 5 give 3*25-5 = 70.
		// With no matches the result is minus one pause.
		long newTimeSpan = matchList.size() * matchLength() - getEntity().getPauseLength();
		
		// The final flag is true only when this round has no pending match changes.
		getAxisSpan().set(SpanType.timeSpan, (matchList.size() * matchLength()) - getEntity().getPauseLength(), changes.getChangedMatches(getEntity()).isEmpty());
		
		getAxisSpan().set(SpanType.pause, getEntity().getPauseLength(), true);
		
		getAxisSpan().set(SpanType.matches, matchList, true);
		
		// A round with pending match changes is handed back to the changes to be scheduled again.
		if (changes != null && !changes.getChangedMatches(getEntity()).isEmpty())
			changes.schedule(this);
	}
	
	private long matchLength() {
		return getEntity().getMatchLength() + getEntity().getPauseLength();
	}
	
	/**
	 * Adds a match to this round. This method will not verify any information on the
	 * match, but it will add the match to the round in the AxisSpan and expand the timespan.
	 * It will not change any information on the match.
	 * @param match
	 * 		The match to add.
	 */
	public void addMatch(Match match) {
		getMatches().add(match);
		// Each match adds one match length plus one pause, the same step createMatches uses.
		increaseTimeSpan(getEntity().getMatchLength() + getEntity().getPauseLength());
		// Re-sorts so the list stays in round-rank order after an insertion.
		Collections.sort(getMatches(), new Comparator<Match>() {
			public int compare(Match o1, Match o2) {
				return o1.getRoundRank() - o2.getRoundRank();
			}
		});
		
		viewer.refresh(this);
	}
	
	/**
	 * Removes a match from this round. This method will not clean up any information
	 * regarding the match, but it will reduce the round's timespan.
	 * It will not change any information on the match.
	 * @param match
	 * 		The match to remove.
	 */
	public void removeMatch(Match match) {
		// Removal keeps the existing order, so no re-sort is needed.
		getMatches().remove(match);
		decreaseTimeSpan(getEntity().getMatchLength() + getEntity().getPauseLength());
		viewer.refresh(this);
	}
	
	/**
	 * Fetches the list of matches from the axisspan, returning a new empty list
	 * if none is set yet.
	 * @return
	 * 		The matches of this round.
	 */
	@SuppressWarnings("unchecked")
	public List<Match> getMatches() {
		// When no list is stored, the returned list is a fresh one, and adding to or removing from
		// it changes nothing stored.
		List<Match> matches = (List<Match>) getAxisSpan().get(SpanType.matches);
		if (matches == null)
			return new ArrayList<Match>();
		return matches;
	}
	
	/**
	 * Decreases the timespan by the given number.
	 * @param time
	 * 		The time to decrease by.
	 */
	private void decreaseTimeSpan(long time) {
		// The timespan must already hold a Long, or unboxing fails.
		getAxisSpan().set(SpanType.timeSpan, ((Long) getAxisSpan().get(SpanType.timeSpan)) - time, false);
	}
	
	/**
	 * Increases the timespan by the given number.
	 * @param time
	 * 		The time to increase by.
	 */
	private void increaseTimeSpan(long time) {
		getAxisSpan().set(SpanType.timeSpan, ((Long) getAxisSpan().get(SpanType.timeSpan)) + time, false);
	}

	@Override
	public boolean contains(Entity entity) {
		if (super.contains(entity))
			return true;
		
		// Besides the round itself, any of its listed matches counts as contained.
		for (Match m : getMatches()) {
			if (m.equals(entity))
				return true;
		}
		
		return false;
	}

	@Override
	public Collection<Capability> getRequirements() {
		return getRequirements.getEntities(Capability.class, getEntity());
	}

	@Override
	public boolean hasYellowConflicts() {
		for (Match m : getMatches()) {
			if (!changes.getTightConflicts(viewer.getSelectionHandler().getEdition(), m).isEmpty())
				return true;
		}
		return false;
	}

	@Override
	public boolean hasRedConflicts() {
		for (Match m : getMatches()) {
			// This differs from the yellow check only by the extra 0 argument.
			if (!changes.getTightConflicts(viewer.getSelectionHandler().getEdition(), m, 0).isEmpty())
				return true;
		}
		return false;
	}

	@Override
	public boolean arrivesSameDay() {
		for (Match m : getMatches()) {
			
		}
		return false;
	}

	@Override
	public boolean arrivesBeforeMatch() {
		for (Match m : getMatches()) {
			
		}
		return false;
	}

	@Override
	public boolean departsSameDay() {
		for (Match m : getMatches()) {
			
		}
		return false;
	}

	@Override
	public boolean departsBeforeMatch() {
		for (Match m : getMatches()) {
			
		}
		return false;
	}
	
	public String getColorString() {
		// Throws if the round has no division.
		return getEntity().getDivision().getLocalCategory().getColorString();
	}
}
