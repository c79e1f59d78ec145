/*
 * Holds pending schedule edits for matches, rounds and schedule items in an in-memory map keyed by
 * entity, and writes them to the database with the insert and delete scheduling queries, either
 * one by one as they arrive (auto-save) or all at once in manifestChanges. Every edit goes through
 * put, which decides per change whether to write, queue or discard it. The read methods (times,
 * locations, lengths) lay a pending change over the stored schedule, and a match with no slot of
 * its own falls back to its round's start plus an offset from its rank. Registered viewers and
 * buttons are refreshed only after setRefresh(true), and conflict checks go to MatchConnections
 * with rest intervals turned into milliseconds.
 */
package renterio.schedulenew.bundle.cupmanager;

import com.google.common.base.Predicate;

import common.HashListMap;
import common.ProgressListener;
import common.T;
import common.Util;
import common.Util.Converter;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.EditionSettings;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.Round;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.impl.EditionSettingsImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.wrap.MatchTimeWrapper;
import modules.cup.wrap.RoundTimeWrapper;
import modules.cup.wrap.ScheduleItemTimeWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.iface.ScheduleItem;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Button;

import renterio.CheckboxCombo;
import renterio.async.ASyncRunnable;
import renterio.providers.label.NameableLabelProvider;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpan.SpanType;
import renterio.schedulenew.bundle.cupmanager.MatchConnections.Connections;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.component.ScheduleEntityProvider;

public class ScheduleChanges {

	/**
	 * Matches of one round that have no row of their own in scheduleEntities, that is, the matches
	 * whose time and place come from their round; getMatchesInRound and refreshRoundMatches read
	 * it to work out a match's slot inside the round.
	 */
	@Cached(value = {Taints.schedule, Taints.general})
	private final static Query getMatches = new Query(ScheduleChanges.class, 323984792, "SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r\n" +
																		   "WHERE m.id NOT IN (SELECT entityId FROM cm.scheduleEntities WHERE entityId = m.id) \n" +
																		   "	AND m.roundId = r.id AND r.id = %d\n");

	/**
	 * Placeholders are filled in the order location, entity, start and duration; %tQ formats the
	 * Calendar as milliseconds since the epoch, so start times are stored as epoch millis and
	 * compared as such by the day-bounded deletes below.
	 */
	@Taint(value = {Taints.schedule, Taints.referee})
	private final static Query schedule = new Query(ScheduleChanges.class, 0, "SELECT cm.insert_scheduleEntities(0,%d,%d,%tQ,%d)\n");

	@Taint(value = {Taints.schedule, Taints.referee})
	private final static Query unschedule = new Query(ScheduleChanges.class, 1, "SELECT cm.delete_scheduleEntities(0, %d)\n");
	
	/**
	 * Removes the schedule entry of every match in the given edition and subcup by calling the
	 * delete function once per joined row; the rounds query below does the same for round entries.
	 */
	@Taint(value = {Taints.schedule, Taints.referee})
	private final static Query unschedule_all_matches = new Query(ScheduleChanges.class, 11235, "SELECT cm.delete_scheduleEntities(0, m.id) " +
	"FROM cm.scheduleEntities AS se, cm.matches AS m, cm.rounds AS r, cm.divisions AS d " +
	"		WHERE d.editionId = %d AND d.subcupId = %d AND d.id = r.divisionId AND m.roundId = r.id AND m.id = se.entityId");
	
	@Taint(value = {Taints.schedule, Taints.referee})
	private final static Query unschedule_all_rounds = new Query(ScheduleChanges.class, 11235324, "SELECT cm.delete_scheduleEntities(0, r.id) " +
			"FROM cm.scheduleEntities AS se, cm.rounds AS r, cm.divisions AS d " +
			"		WHERE d.editionId = %d AND d.subcupId = %d AND d.id = r.divisionId AND r.id = se.entityId");

	/**
	 * Only entries whose start lies strictly between the two bounds are removed, because both
	 * comparisons are exclusive; clearSchedule passes the day's beginning and end in epoch millis.
	 */
	@Taint(value = {Taints.schedule, Taints.referee})
	private final static Query unschedule_all_matches_during_day = new Query(ScheduleChanges.class, 135, "SELECT cm.delete_scheduleEntities(0, m.id) " +
			"FROM cm.scheduleEntities AS se, cm.matches AS m, cm.rounds AS r, cm.divisions AS d " +
			"		WHERE d.editionId = %d AND d.subcupId = %d AND d.id = r.divisionId AND m.roundId = r.id AND m.id = se.entityId" +
			"			AND se.startTime > %d AND se.startTime < %d");

	@Taint(value = {Taints.schedule, Taints.general})
	private final static Query unschedule_all_rounds_during_day = new Query(ScheduleChanges.class, 112324, "SELECT cm.delete_scheduleEntities(0, r.id) " +
			"FROM cm.scheduleEntities AS se, cm.rounds AS r, cm.divisions AS d " +
			"		WHERE d.editionId = %d AND d.subcupId = %d AND d.id = r.divisionId AND r.id = se.entityId" +
			"			AND se.startTime > %d AND se.startTime < %d");
	
	/**
	 * Same removal as above, limited to divisions of one category; the rounds variant follows.
	 */
	@Taint(value = {Taints.schedule, Taints.referee})
	private final static Query unschedule_all_matches_in_category = new Query(ScheduleChanges.class, 13225, "SELECT cm.delete_scheduleEntities(0, m.id) " +
			"FROM cm.scheduleEntities AS se, cm.matches AS m, cm.rounds AS r, cm.divisions AS d " +
			"		WHERE d.editionId = %d AND d.subcupId = %d AND d.id = r.divisionId AND m.roundId = r.id AND m.id = se.entityId" +
			"			AND d.categoryId = %d");

	@Taint(value = {Taints.schedule, Taints.general})
	private final static Query unschedule_all_rounds_in_category = new Query(ScheduleChanges.class, 11231124, "SELECT cm.delete_scheduleEntities(0, r.id) " +
			"FROM cm.scheduleEntities AS se, cm.rounds AS r, cm.divisions AS d " +
			"		WHERE d.editionId = %d AND d.subcupId = %d AND d.id = r.divisionId AND r.id = se.entityId" +
			"			AND d.categoryId = %d");

	/**
	 * Stored (not pending) scheduled matches of an edition and subcup, used by clearSchedule when
	 * it queues removals instead of deleting at once.
	 */
	@Cached(value = {Taints.schedule, Taints.general})
	private final static Query getAllScheduledMatches = new Query(ScheduleChanges.class, 54, "SELECT m.* FROM cm.scheduleEntities AS se, cm.entityView_matches AS m, cm.rounds AS r, cm.divisions AS d" +
			"	WHERE d.editionId = %d AND d.subcupId = %d AND d.id = r.divisionId AND m.roundId = r.id AND se.entityId = m.id");
	
	@Cached(value = {Taints.schedule, Taints.general})
	private final static Query getAllScheduledRounds = new Query(ScheduleChanges.class, 154, "SELECT r.* FROM cm.scheduleEntities AS se, cm.entityView_rounds AS r, cm.divisions AS d" +
			"	WHERE d.editionId = %d AND d.subcupId = %d AND d.id = r.divisionId AND se.entityId = r.id");
	
	/**
	 * Despite the name, this returns the id of every match and every round in the edition,
	 * scheduled or not; the edition is passed twice, once for each half of the UNION.
	 */
	private final static Query getAllScheduledEntityIds = new Query(ScheduleChanges.class, 13712, "SELECT m.id FROM cm.matches AS m, cm.rounds AS r, cm.divisions AS d " +
			"	WHERE m.roundId = r.id AND r.divisionId = d.id AND d.editionId = %d " +
			"UNION " +
			"SELECT r.id FROM cm.rounds AS r, cm.divisions AS d " +
			"	WHERE r.divisionId = d.id AND d.editionId = %d");

	/**
	 * Loads start and duration for all scheduled matches of an edition in one cached result, and
	 * the entityId filter then picks out the single match asked for, so repeated per-match lookups
	 * in getHashedMatchTime reuse one edition-wide query.
	 */
	@Cached(value = {Taints.schedule, Taints.general})
	@Filter("entityId=%d")
	private final static Query isMatchScheduledHashed = new Query(ScheduleChanges.class, 123599, "SELECT entityId, startTime, duration FROM cm.scheduleEntities," +
			"									cm.matches," +
			"									cm.rounds," +
			"									cm.divisions" +
			"		WHERE scheduleEntities.entityId = matches.id AND" +
			"			 rounds.id = matches.roundId AND" +
			"			 divisions.id = rounds.divisionId AND" +
			"			 divisions.editionId = %d");

	@Cached(value = Taints.general)
	private final static Query getAllEditionMatches = new Query(ScheduleChanges.class, 1312399, "SELECT m.* " +
			"		FROM cm.matches AS m," +
			"			 cm.rounds AS r," +
			"			 cm.divisions AS d" +
			"		WHERE m.roundId = r.id AND" +
			"			  r.divisionId = d.id AND" +
			"			  d.editionId = %d");

	/**
	 * For a source playoff match, finds matches in the next round of the same playoff whose
	 * roundRank halved (integer division) equals the source's roundRank; e.g. source roundRank 1
	 * in round rank 0 links to roundRanks 2 and 3 in round rank 1.
	 */
	@Cached(value = Taints.general)
	@Filter("sourceId = %d")
	private final static Query getConnectedPlayoffMatchesDown = new Query(ScheduleChanges.class, 1327199, "SELECT m.*, source.id AS sourceId " +
			"		FROM cm.matches AS m," +
			"			 cm.matches AS source," +
			"			 cm.rounds AS r," +
			"			 cm.rounds AS sr," +
			"			 cm.entityView_playoffs AS d," +
			"			 cm.divisions AS sd" +
			"		WHERE m.roundId = r.id AND" +
			"			  r.divisionId = d.id AND" +
			"			  d.editionId = %d AND" +
			"			  source.roundId = sr.id AND" +
			"			  sr.divisionId = sd.id AND" +
			"			  sd.id = d.id AND" +
			"			  sd.editionId = d.editionId AND" +
			"			  sd.stageId = d.stageId AND" +
			"			  sd.categoryId = d.categoryId AND" +
			"			  sd.subcupId = d.subcupId AND" +
			"		      (r.rank = greatest(sr.rank,0)+1 AND (m.roundRank/2)::integer = source.roundRank)");

	/**
	 * Reverse of the query above: for a source in round rank r+1, finds the match in round rank r
	 * whose roundRank equals the source's roundRank halved; e.g. a source with roundRank 5 in rank
	 * 2 links to roundRank 2 in rank 1.
	 */
	@Cached(value = Taints.general)
	@Filter("sourceId = %d")
	private final static Query getConnectedPlayoffMatchesUp = new Query(ScheduleChanges.class, 1327191239, "SELECT m.*, source.id AS sourceId " +
			"		FROM cm.matches AS m," +
			"			 cm.matches AS source," +
			"			 cm.rounds AS r," +
			"			 cm.rounds AS sr," +
			"			 cm.entityView_playoffs AS d," +
			"			 cm.divisions AS sd" +
			"		WHERE m.roundId = r.id AND" +
			"			  r.divisionId = d.id AND" +
			"			  d.editionId = %d AND" +
			"			  source.roundId = sr.id AND" +
			"			  sr.divisionId = sd.id AND" +
			"			  sd.id = d.id AND" +
			"			  sd.editionId = d.editionId AND" +
			"			  sd.stageId = d.stageId AND" +
			"			  sd.categoryId = d.categoryId AND" +
			"			  sd.subcupId = d.subcupId AND" +
			"		      (greatest(r.rank,0) + 1 = sr.rank AND (source.roundRank/2)::integer = m.roundRank)");

	/**
	 * Other matches in the same division as the source that share at least one team position with
	 * it, home or away on either side.
	 */
	@Cached(value = Taints.general)
	@Filter("sourceId = %d")
	private final static Query getConnectedConferenceMatches = new Query(ScheduleChanges.class, 1299, "SELECT m.*, source.id AS sourceId " +
			"		FROM cm.matches AS m," +
			"			 cm.matches AS source," +
			"			 cm.rounds AS r," +
			"			 cm.rounds AS sr," +
			"			 cm.divisions AS d," +
			"			 cm.matchTeamPositions mtp," +
			"			 cm.matchTeamPositions smtp" +
			"		WHERE source.id != m.id AND" +
			"			  m.roundId = r.id AND" +
			"			  r.divisionId = d.id AND" +
			"			  d.editionId = %d AND" +
			"			  source.roundId = sr.id AND" +
			"			  sr.divisionId = d.id AND" +
			"			  m.id = mtp.matchId AND" +
			"			  source.id = smtp.matchId AND" +
			"			  ((mtp.awayTeamPos = smtp.awayTeamPos OR mtp.awayTeamPos = smtp.homeTeamPos) " +
			"\t\t   OR (mtp.homeTeamPos = smtp.homeTeamPos OR mtp.homeTeamPos = smtp.awayTeamPos))");


	/**
	 * Links a playoff match to matches of the pseudo division that feeds one of its playoff team
	 * slots, where 2^rank + roundRank equals the slot's playoffRank halved; e.g. rank 2 and
	 * roundRank 1 give 5, matching playoffRank 10 or 11.
	 */
	@Cached(value = Taints.general)
	@Filter("sourceId = %d")
	private final static Query getConnectedConferenceToPlayoffMatches = new Query(ScheduleChanges.class, 2342399, "SELECT m.*, source.id AS sourceId " +
			"		FROM cm.matches AS m," +
			"			 cm.matches AS source," +
			"            cm.entityView_pseudoTeams AS pt," +
			"            cm.rel_playoffTeams AS rpt," +
			"			 cm.rounds AS r," +
			"			 cm.rounds AS sr," +
			"			 cm.divisions AS d," +
			"			 cm.divisions AS sd" +
			"		WHERE m.roundId = r.id AND" +
			"			  r.divisionId = d.id AND" +
			"			  d.editionId = %d AND" +
			"			  source.roundId = sr.id AND" +
			"			  sr.divisionId = sd.id AND" +
			"			  sd.editionId = d.editionId AND" +
			"			  sd.categoryId = d.categoryId AND" +
			"			  sd.subcupId = d.subcupId AND" +
			"			  rpt.teamId = pt.id AND" +
			"			  rpt.playoffId = sd.id AND" +
			"			  d.id = pt.pseudoDivisionId AND" +
			"			  ((pow(2,sr.rank) + source.roundRank = rpt.playoffRank/2)) ");

	/**
	 * Same joins as the query above, but it selects source.* and exposes m.id as sourceId, so the
	 * filter key is the conference-side match and the rows returned are the playoff matches it
	 * feeds.
	 */
	@Cached(value = Taints.general)
	@Filter("sourceId = %d")
	private final static Query getConnectedPlayoffToConferenceMatches = new Query(ScheduleChanges.class, 21342399, "SELECT source.*, m.id AS sourceId " +
			"		FROM cm.matches AS m," +
			"			 cm.matches AS source," +
			"            cm.entityView_pseudoTeams AS pt," +
			"            cm.rel_playoffTeams AS rpt," +
			"			 cm.rounds AS r," +
			"			 cm.rounds AS sr," +
			"			 cm.divisions AS d," +
			"			 cm.divisions AS sd" +
			"		WHERE m.roundId = r.id AND" +
			"			  r.divisionId = d.id AND" +
			"			  d.editionId = %d AND" +
			"			  source.roundId = sr.id AND" +
			"			  sr.divisionId = sd.id AND" +
			"			  sd.editionId = d.editionId AND" +
			"			  sd.categoryId = d.categoryId AND" +
			"			  sd.subcupId = d.subcupId AND" +
			"			  rpt.teamId = pt.id AND" +
			"			  rpt.playoffId = sd.id AND" +
			"			  d.id = pt.pseudoDivisionId AND" +
			"			  ((pow(2,sr.rank) + source.roundRank = rpt.playoffRank/2)) ");
	
	/**
	 * Matches of other teams tied to the source's teams through a shared team dependence; the last
	 * three placeholders are added to the players, leaders and others columns of that dependence,
	 * and a row qualifies when any of the three sums equals 2.
	 */
	@Filter("sourceId = %d")
	@Cached(value = {Taints.general, Taints.post_teamDependence})
	private final static Query getConnectedRelationMatches = new Query(ScheduleChanges.class, 1399, "SELECT m.*, source.id AS sourceId " +
			"		FROM cm.matches AS m," +
			"			 cm.matches AS source," +
			"			 cm.rounds AS r," +
			"			 cm.rounds AS sr," +
			"			 cm.divisions AS d," +
			"			 cm.divisions AS sd," +
			"			 cash.matchActors AS ma," +
			"			 cash.matchActors AS sma," +
			"			 regman.rel_teamdependenceTeams AS tdt," +
			"			 regman.rel_teamdependenceTeams AS stdt," +
			"			 regman.teamDependences AS td" +
			"		WHERE source.id != m.id AND" +
			"			  m.roundId = r.id AND" +
			"			  r.divisionId = d.id AND" +
			"			  d.editionId = %d AND" +
			"			  source.roundId = sr.id AND" +
			"			  sr.divisionId = sd.id AND" +
			"			  sd.editionId = d.editionId AND" +
			"			  ma.matchId = m.id AND" +
			"			  sma.matchId = source.id AND" +
			"			  ma.entityId = tdt.teamId AND" +
			"			  sma.entityId = stdt.teamId AND" +
			"			  stdt.dependenceId = tdt.dependenceId AND" +
			"			  td.id = stdt.dependenceId AND" +
			"			  (td.players + %d = 2 OR td.leaders + %d = 2 OR td.others + %d = 2)");


	/**
	 * Labels a collection of changes: the translated "no changes" text when it is empty, otherwise
	 * the element count followed by a fixed untranslated suffix; anything that is not a Collection
	 * gets an empty label.
	 */
	private class ChangesLabelProvider extends NameableLabelProvider {

		public ChangesLabelProvider(StructuredViewer viewer) {
			super("<'name'>", viewer);
		}

		@Override
		public String getText(Object object) {
			if (object instanceof Collection) {
				List<Object> selected = new ArrayList<Object>((List<Object>) object);
				if (selected.isEmpty()) {
					return T.T("Inga förändringar gjorda");
				} else {
					return selected.size() + " st flyttade matcher";
				}
			}
			return "";
		}
	}

	/**
	 * Pending change per entity, at most one each, since a later put replaces the earlier one;
	 * LinkedHashMap keeps insertion order, so manifestChanges writes in the order edits were made,
	 * and iterating callers copy the keys or values first because unschedule and put change the
	 * map while loops run.
	 */
	Map<Entity, ScheduleChange> changes = Collections.synchronizedMap(new LinkedHashMap<Entity, ScheduleChange>());
	/**
	 * Round-to-match index filled whenever a match change is stored; it is only pruned in the
	 * non-auto-save discard branch of put, so getChangedMatches checks each indexed match against
	 * the changes map again.
	 */
	private HashListMap<Round, Match> roundMatches = new HashListMap<Round, Match>();
	private List<StructuredViewer> viewers = new ArrayList<StructuredViewer>();
	private List<Button> buttons = new ArrayList<Button>();
	private List<ScheduleEntityProvider> scheduleEntityProviders = new ArrayList<ScheduleEntityProvider>();
	private MatchConnections connections;
	/**
	 * When true, put writes complete changes to the database right away instead of queueing them.
	 */
	private boolean autoSave = false;
	/**
	 * UI refresh gate; it starts false, so refresh does nothing until setRefresh(true) is called.
	 */
	private boolean refresh;
	private ScheduleChangesAutoSave autoSaver;

	/**
	 * MatchConnections gets a back reference to this object, and the auto-saver is created up
	 * front so that waitUntilFinished, which reads the field directly, finds it set.
	 */
	public ScheduleChanges() {
		connections = new MatchConnections(this);
		getAutoSaver();
	}
	
	public void addViewer(StructuredViewer viewer) {
		viewers.add(viewer);
	}
	
	public void addProvider(ScheduleEntityProvider provider) {
		scheduleEntityProviders.add(provider);
	}

	/**
	 * Lazily creates the auto-saver under the object lock; each mutation path calls setDirty on it
	 * after changing the map.
	 */
	private synchronized ScheduleChangesAutoSave getAutoSaver() {
		if (this.autoSaver == null) {
			this.autoSaver = new ScheduleChangesAutoSave(this);
		}
		return this.autoSaver;
	}

	public void addButton(Button button) {
		buttons.add(button);
	}

	public void removeViewer(StructuredViewer viewer) {
		viewers.remove(viewer);
	}

	public boolean isChanged(Entity entity) {
		return changes.containsKey(entity);
	}

	public void setCheckboxCombo(CheckboxCombo combo) {
	}

	/**
	 * Drops the pending change without touching the database, so the entity shows its stored
	 * schedule again; the roundMatches index is left as is.
	 */
	public void revertChange(Entity entity) {
		if (changes.containsKey(entity)) {
			changes.remove(entity);
			refresh(entity);
			getAutoSaver().setDirty();
		}
	}

	/**
	 * A null entity makes refresh redraw whole viewers rather than one element.
	 */
	public void revertAllChanges() {
		changes.clear();
		refresh((Entity) null);
		getAutoSaver().setDirty();
	}

	/**
	 * Key set copied first because unschedule goes through put and changes the map during the
	 * loop; each pending scheduled change whose start falls on the day becomes a removal marker,
	 * or, under auto-save, an immediate delete.
	 */
	private void revertAllChanges(EditionDay day) {
		Edition edition = day.getEdition();
		Set<Entity> keys = new HashSet<Entity>(this.changes.keySet());
		for (Entity e : keys) {
			ScheduleChange change = changes.get(e);
			if (change.isScheduled() && Util.equals(day, edition.getEditionDay(change.calendar.getTime()))) {
				unschedule(e);
			}
		}
	}

	/**
	 * A match whose round reference is missing is reloaded through EntityFactory before its
	 * category is read; pending changes of matches and rounds in the category are turned into
	 * removals just as in the day variant.
	 */
	private void revertAllChanges(Category category) {
		Set<Entity> keys = new HashSet<Entity>(this.changes.keySet());
		for (Entity e : keys) {
			ScheduleChange change = changes.get(e);
			if (change.isScheduled()) {
				if (e instanceof Match) {
					Match m = (Match)e;
					if (m.getRound() == null) m = EntityFactory.reload(m);
					if (m.getRound().getDivision().getLocalCategory().equals(category)) unschedule(e);
				} else if (e instanceof Round) {
					Round r = (Round)e;
					if (r.getDivision().getLocalCategory().equals(category)) unschedule(e);
				}
			}
		}
	}

	/**
	 * Day and category filters exclude each other, and passing both throws. Under auto-save the
	 * bulk delete queries clear the database first and pending entries are then reverted;
	 * otherwise pending entries are reverted first and every stored scheduled match and round in
	 * scope is queued for removal through unschedule.
	 */
	public void clearSchedule(Edition edition, SubCup subcup, EditionDay day, Category category, ProgressListener pl) {
		if (day != null && category != null) throw new IllegalArgumentException("Cannot have both day and category currently");
		// The progress listener is started with a total of 0 in both branches, so no per-item work
		// is reported.
		if (this.autoSave) {
			pl.begin(T.T("Rensar schemat"), T.T("Rensar alla matcher och rundor ur schemat..."), 0);
			if (day == null && category == null) {
				unschedule_all_matches.runQuery(edition, subcup);
				unschedule_all_rounds.runQuery(edition, subcup);
				this.revertAllChanges();
			} else if (day != null) {
				unschedule_all_matches_during_day.runQuery(edition, subcup, day.getBeginningOfDay().getTimeInMillis(), day.getEndOfDay().getTimeInMillis());
				unschedule_all_rounds_during_day.runQuery(edition, subcup, day.getBeginningOfDay().getTimeInMillis(), day.getEndOfDay().getTimeInMillis());
				this.revertAllChanges(day);
			} else {
				unschedule_all_matches_in_category.runQuery(edition, subcup, category);
				unschedule_all_rounds_in_category.runQuery(edition, subcup, category);
				this.revertAllChanges(category);
			}
			pl.end(null);
		} else {
			pl.begin(T.T("Rensar schemat"), T.T("Rensar alla matcher och rundor ur schemat..."), 0);
			if (day == null && category == null) {
				// Clearing the map first leaves no skip checks needed below, so every stored match
				// and round in the edition and subcup becomes a removal marker.
				this.revertAllChanges();
				for (Match m : getAllScheduledMatches.getEntities(Match.class, edition, subcup)) {
					this.unschedule(m);
				}
				for (Round r : getAllScheduledRounds.getEntities(Round.class, edition, subcup)) {
					this.unschedule(r);
				}
			} else if (day != null) {
				this.revertAllChanges(day);
				for (Match m : getAllScheduledMatches.getEntities(Match.class, edition, subcup)) {
					// Entities already handled by revertAllChanges(day) are skipped, so their
					// pending state decides the outcome; the stored start is then mapped to an
					// edition day and compared with the requested one.
					if (isChanged(m)) continue;
					MatchTimeWrapper mtw = new MatchTimeWrapper(m, edition);
					if (Util.equals(day, edition.getEditionDay(mtw.getDate().getTime()))) {
						this.unschedule(m);
					}
				}
				for (Round r : getAllScheduledRounds.getEntities(Round.class, edition, subcup)) {
					if (isChanged(r)) continue;
					RoundTimeWrapper rtw = new RoundTimeWrapper(r);
					if (Util.equals(day, edition.getEditionDay(rtw.getDate().getTime()))) {
						this.unschedule(r);
					}
				}
			} else {
				this.revertAllChanges(category);
				for (Match m : getAllScheduledMatches.getEntities(Match.class, edition, subcup)) {
					// Same skip rule as the day branch; only stored matches whose round's division
					// belongs to the category are queued.
					if (isChanged(m)) continue;
					if (m.getRound().getDivision().getLocalCategory().equals(category)) {
						this.unschedule(m);
					}
				}
				for (Round r : getAllScheduledRounds.getEntities(Round.class, edition, subcup)) {
					if (isChanged(r)) continue;
					if (r.getDivision().getLocalCategory().equals(category)) {
						this.unschedule(r);
					}
				}
			}
			pl.end(null);
		}
	}

	/**
	 * Each change is written on its own. An exception is logged and the loop goes on, and an
	 * entry that could not be written is kept pending after the clear below.
	 */
	public void manifestChanges(ProgressListener pl) {
		// The total given to the listener is the number of pending entries, and one unit of work
		// is reported per entry, whether it succeeded or failed.
		pl.begin(T.T("Sparar schemaändringar till databasen"), T.T("Sparar alla ändringarna till databasen"), changes.size());
		Map<Entity, ScheduleChange> failed = new LinkedHashMap<Entity, ScheduleChange>();
		for (ScheduleChange change : changes.values()) {
			try {
			// A scheduled change is inserted and every provider's axis span is told to manifest;
			// an unscheduled one is deleted, a ScheduleItem entity is removed entirely since it
			// has no existence outside the schedule, and provider spans are cleared.
			if (change.isScheduled()) {
				schedule.runQuery(change.location, change.entity, change.calendar, change.duration );
				saveProviders(change.entity);
			} else {
				unschedule.runQuery(change.entity);
				if (change.entity instanceof ScheduleItem) change.entity.remove();
				clearProviders(change.entity);
			}
			} catch (Exception e) {
				Logga.Crash(e);
				failed.put(change.entity, change);
			}
			pl.work(1);
		}
		changes.clear();
		changes.putAll(failed);
		getAutoSaver().setDirty();
		pl.end(null);
		// A full refresh follows because any number of entries may have left the map.
		refresh((Entity) null);
	}

	/**
	 * Each registered provider gives back its axis span for the entity; clearing or manifesting it
	 * keeps the provider views in step with what was just written.
	 */
	private void clearProviders(Entity entity) {
		for (ScheduleEntityProvider provider : this.scheduleEntityProviders) {
			provider.getAxisSpan(entity).clear();
		}
	}

	private void saveProviders(Entity entity) {
		for (ScheduleEntityProvider provider : this.scheduleEntityProviders) {
			provider.getAxisSpan(entity).manifest();
		}
	}

	public ScheduleChange getChange(Entity entity) {
		return changes.get(entity);
	}

	/**
	 * Moves a match in time while keeping its location: the pending change's location if one
	 * exists, else the stored one. A pending change with an equal time, or a new time equal to the
	 * stored one, creates nothing. A calendar at epoch 0 stands for "no time" and becomes null,
	 * and the duration is taken from the round's match length.
	 */
	public void schedule(Match match, Calendar calendar, boolean updateRound) {
		if (changes.get(match) != null) {
			/*Already scheduled*/
			ScheduleChange old = changes.get(match);
			if (old.calendar == null || !old.calendar.equals(calendar)) {
				ScheduleChange sp = new ScheduleChange(match, old.location, (calendar.getTimeInMillis() == 0 ? null : calendar), match.getRound().getMatchLength());
				// With updateRound set, the match's round siblings are pinned to their current
				// slots before this change is stored, so taking this match out of the round does
				// not renumber them.
				if (updateRound) refreshRoundMatches(match, sp);
				put(match, sp);
			}
		} else {
			if (!calendar.equals(new MatchTimeWrapper(match).getDate())) {
				ScheduleChange sp = new ScheduleChange(match, new MatchTimeWrapper(match).getLocation(), (calendar.getTimeInMillis() == 0 ? null : calendar), match.getRound().getMatchLength());
				if (updateRound) refreshRoundMatches(match, sp);
				put(match, sp);
			}
		}
		refresh(match);
	}

	public void schedule(Match match, Calendar calendar) {
		schedule(match, calendar, true);
	}

	/**
	 * Same as the time overload above, but the caller supplies the duration instead of the round's
	 * match length.
	 */
	public void schedule(Match match, Calendar calendar, long duration, boolean refreshRound) {
		if (changes.get(match) != null) {
			/*Already scheduled*/
			ScheduleChange old = changes.get(match);
			if (old.calendar == null || !old.calendar.equals(calendar)) {
				ScheduleChange sp = new ScheduleChange(match, old.location, (calendar.getTimeInMillis() == 0 ? null : calendar), duration);
				if (refreshRound) refreshRoundMatches(match, sp);
				put(match, sp);
			}
		} else {
			if (!calendar.equals(new MatchTimeWrapper(match).getDate())) {
				ScheduleChange sp = new ScheduleChange(match, new MatchTimeWrapper(match).getLocation(), (calendar.getTimeInMillis() == 0 ? null : calendar), duration);
				if (refreshRound) refreshRoundMatches(match, sp);
				put(match, sp);
			}
		}
		refresh(match);
	}
	
	/**
	 * The one gate for storing a change. Under auto-save, a change with no location, no time and
	 * duration 0 is deleted in the database; both location and time set means an immediate insert
	 * and no pending entry; exactly one set cannot be written and stays pending. No location, no
	 * time and a non-zero duration is ignored under auto-save.
	 */
	private void put(Entity entity, ScheduleChange change) {
		if (autoSave) {
			if (change.calendar == null && change.location == null) {
				if (change.duration == 0) {
					unschedule.runQuery(entity);
					if (change.entity instanceof ScheduleItem) change.entity.remove();
					clearProviders(entity);
					this.changes.remove(entity);
					getAutoSaver().setDirty();
				}
			} else {
				if (change.calendar != null && change.location != null) {
					schedule.runQuery(change.location, change.entity, change.calendar, change.duration);
					this.changes.remove(entity);
					getAutoSaver().setDirty();
					saveProviders(entity);
				} else {
					if (entity instanceof Match) {
						Match match = (Match) entity;
						this.roundMatches.add(match.getRound(), match);
					}
					this.changes.put(entity, change);
					getAutoSaver().setDirty();
				}
			}
		} else {
			// Without auto-save, no location, no time and a non-zero duration discards the pending
			// change, while the removal marker built by unschedule, which has duration 0, is
			// stored; e.g. (null, null, 0) queues a removal, but (null, null, 3600000) just drops
			// the entry.
			if (change.calendar == null && change.location == null && change.duration != 0) {
				if (entity instanceof Match) {
					Match match = (Match) entity;
					this.roundMatches.remove(match.getRound(), match);
				}
				this.changes.remove(entity);
				getAutoSaver().setDirty();
			} else {
				if (entity instanceof Match) {
					Match match = (Match) entity;
					this.roundMatches.add(match.getRound(), match);
				}
				this.changes.put(entity, change);
				getAutoSaver().setDirty();
			}
		}
	}

	/**
	 * Turning auto-save on flushes everything pending through manifestChanges at once; turning it
	 * off only stops immediate writes and leaves the map untouched.
	 */
	public void setAutoSave(boolean autoSave, ProgressListener pl) {
		this.autoSave  = autoSave;
		if (autoSave) manifestChanges(pl);
	}

	/**
	 * Resolution order: a pending match change that is scheduled and has a location, then the
	 * stored match location, then the round's location (pending, then stored); null when none of
	 * these gives a place.
	 */
	public Location getMatchLocation(Match match) {
		MatchTimeWrapper mtw = new MatchTimeWrapper(match);
		if (isChanged(match)) {
			if (getChange(match).isScheduled() && getChange(match).location != null) {
				return getChange(match).location;
			} else {
				return getRoundLocation(match, match.getRound(), null);
			}
		} else {
			if (mtw.isMatchScheduled()) {
				return mtw.getLocation();
			} else {
				return getRoundLocation(match, match.getRound(), null);
			}
		}
	}

	/**
	 * Edition-aware variant: a pending location is used even if the change is not marked
	 * scheduled, and stored values come from the wrapper's hashed lookups built with the edition.
	 */
	public Location getHashedMatchLocation(Match match, Edition edition) {
		MatchTimeWrapper mtw = new MatchTimeWrapper(match, edition);
		if (isChanged(match)) {
			if (getChange(match).location != null) {
				return getChange(match).location;
			} else {
				return getRoundLocation(match, match.getRound(), edition);
			}
		} else {
			if (mtw.isMatchScheduled()) {
				return mtw.getHashedLocation();
			} else {
				return getRoundLocation(match, match.getRound(), edition);
			}
		}
	}

	/**
	 * Round fallback for match locations: a pending round change wins when it is scheduled and has
	 * a location; otherwise the stored round location is read, through the hashed lookup when an
	 * edition is given and the plain one when it is null.
	 */
	private Location getRoundLocation(Match match, Round round, Edition edition) {
		if (isChanged(round)) {
			if (getChange(round).isScheduled() && getChange(round).location != null) {
				return getChange(round).location;
			} else {
				return null;
			}
		} else {
			RoundTimeWrapper rtw = new RoundTimeWrapper(round, edition);
			if (rtw.isScheduled()) {
				return (edition == null ? rtw.getLocation() : rtw.getHashedLocation());
			} else {
				return null;
			}
		}
	}

	/**
	 * Items have no round fallback, so null means unplaced; a pending change counts only when it
	 * is scheduled and has a location.
	 */
	public Location getItemLocation(ScheduleItem item, Edition edition) {
		if (isChanged(item)) {
			if (getChange(item).isScheduled() && getChange(item).location != null) {
				return getChange(item).location;
			} else {
				return null;
			}
		} else {
			ScheduleItemTimeWrapper rtw = new ScheduleItemTimeWrapper(item, edition);
			if (rtw.isScheduled()) {
				return rtw.getLocation();
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns 0 for an unplaced item; the pending duration is used under the same
	 * scheduled-with-location condition as getItemLocation.
	 */
	public long getItemDuration(ScheduleItem item, Edition edition) {
		if (isChanged(item)) {
			if (getChange(item).isScheduled() && getChange(item).location != null) {
				return getChange(item).duration;
			} else {
				return 0;
			}
		} else {
			ScheduleItemTimeWrapper rtw = new ScheduleItemTimeWrapper(item, edition);
			if (rtw.isScheduled()) {
				return rtw.getLength();
			} else {
				return 0;
			}
		}
	}

	/**
	 * Same precedence as getMatchLocation, but for the start time; the round fallback adds the
	 * match's offset within the round.
	 */
	public Date getMatchTime(Match match) {
		MatchTimeWrapper mtw = new MatchTimeWrapper(match);
		if (isChanged(match)) {
			if (getChange(match).isScheduled() && getChange(match).calendar != null) {
				return getChange(match).calendar.getTime();
			} else {
				return getRoundTime(match, match.getRound(), null);
			}
		} else {
			if (mtw.isMatchScheduled()) {
				return mtw.getDate().getTime();
			} else {
				return getRoundTime(match, match.getRound(), null);
			}
		}
	}

	/**
	 * Dispatches by entity type; any other type gets the current time, which is where such
	 * entities land when getEntities sorts by time.
	 */
	public Date getTime(Entity entity, Edition edition) {
		if (entity instanceof Match) {
			return getHashedMatchTime((Match)entity, edition);
		} else if (entity instanceof Round) {
			return getRoundTime((Round)entity, edition);
		} else if (entity instanceof ScheduleItem) {
			return getItemTime((ScheduleItem)entity, edition);
		}
		return new Date();
	}

	/**
	 * A pending calendar wins even if the change is not marked scheduled; otherwise the stored
	 * start comes from the edition-wide cached query, and a match without its own row falls back
	 * to its round's time plus offset.
	 */
	public Date getHashedMatchTime(Match match, Edition edition) {
		if (isChanged(match)) {
			if (getChange(match).calendar != null) {
				return getChange(match).calendar.getTime();
			} else {
				Round r = match.getRound();
				return getRoundTime(match, r, edition);
			}
		} else {
			DataSet ds = isMatchScheduledHashed.runQuery(match, edition);
			if (ds.next()) {
				return new Date(ds.getLong("startTime"));
			} else {
				Round r = match.getRound();
				return getRoundTime(match, r, edition);
			}
		}
	}

	/**
	 * Round start plus the match's slot: index × (match length + pause length). E.g. a round at
	 * 10:00 with 1,200,000 ms matches and 300,000 ms pauses puts the match at index 2 at 10:00 +
	 * 3,000,000 ms = 10:50. Returns null when the round itself is unscheduled, pending or stored.
	 */
	private Date getRoundTime(Match match, Round round, Edition edition) {
		long time = 0;
		if (isChanged(round)) {
			if (getChange(round).isScheduled() && getChange(round).calendar != null) {
				time = getChange(round).calendar.getTimeInMillis();
			} else {
				return null;
			}
		} else {
			RoundTimeWrapper rtw = new RoundTimeWrapper(round, edition);
			if (rtw.isScheduled()) {
				time = rtw.getDate().getTimeInMillis();
			} else {
				return null;
			}
		}
		time += indexOfMatch(match, round) * (round.getMatchLength() + round.getPauseLength());
		return new Date(time);
	}

	/**
	 * Round start only, with no per-match offset; used by getTime for rounds.
	 */
	private Date getRoundTime(Round round, Edition edition) {
		long time = 0;
		if (isChanged(round)) {
			if (getChange(round).isScheduled() && getChange(round).calendar != null) {
				time = getChange(round).calendar.getTimeInMillis();
			} else {
				return null;
			}
		} else {
			RoundTimeWrapper rtw = new RoundTimeWrapper(round, edition);
			if (rtw.isScheduled()) {
				time = rtw.getDate().getTimeInMillis();
			} else {
				return null;
			}
		}
		return new Date(time);
	}

	public Date getItemTime(ScheduleItem item, Edition edition) {
		if (isChanged(item)) {
			if (getChange(item).isScheduled() && getChange(item).calendar != null) {
				return getChange(item).calendar.getTime();
			} else {
				return null;
			}
		} else {
			ScheduleItemTimeWrapper rtw = new ScheduleItemTimeWrapper(item, edition);
			if (rtw.isScheduled()) {
				return rtw.getDate().getTime();
			} else {
				return null;
			}
		}
	}

	/**
	 * Length counts only for a scheduled match: the pending duration when the pending change is
	 * scheduled with a time, the stored length from the wrapper otherwise, and 0 in all other
	 * cases.
	 */
	public long getMatchLength(Match match, Edition edition) {
		if (isChanged(match)) {
			if (getChange(match).isScheduled() && getChange(match).calendar != null) {
				return getChange(match).duration;
			}
		} else {
			MatchTimeWrapper mtw = new MatchTimeWrapper(match, edition);
			if (mtw.isScheduled()) {
				return mtw.getLength();
			}
		}
		return 0;
	}

	/**
	 * Position of the match among its round's round-placed matches, ordered by ascending
	 * roundRank, so the offset in getRoundTime follows rank order, not list order.
	 */
	private int indexOfMatch(Match match, Round round) {
		List<Match> matchList = new ArrayList<Match>(getMatchesInRound(round));
		Collections.sort(matchList, new Comparator<Match>() {
			@Override
			public int compare(Match o1, Match o2) {
				return o1.getRoundRank() - o2.getRoundRank();
			}});
		return matchList.indexOf(match);
	}

	/**
	 * Starts from the stored round-placed matches and applies pending changes: a match with a
	 * pending scheduled change has its own slot and leaves the set, while one with a pending
	 * removal falls back to the round and joins it.
	 */
	private Set<Match> getMatchesInRound(Round round) {
		Set<Match> matches = new HashSet<Match>(getMatches.getEntities(Match.class, round, round.getDivision()));
		List<ScheduleChange> matchChanges = getChangedMatches(round);
		for (ScheduleChange change : matchChanges) {
			if (change.isScheduled()) {
				matches.remove(change.entity);
			} else {
				matches.add((Match) change.entity);
			}
		}
		return matches;
	}

	/**
	 * False as soon as any match is unplaced, by its pending change or, lacking one, by its stored
	 * state; a pending round removal only counts for matches without a change of their own, and an
	 * empty round gives true.
	 */
	public boolean isMatchesScheduled(Round round) {
		List<Match> matches = round.getMatches();
		for (Match match : matches) {
			MatchTimeWrapper mtw = new MatchTimeWrapper(match);
			if (isChanged(match)) {
				if (!getChange(match).isScheduled()) {
					return false;
				}
			} else {
				if (!mtw.isScheduled()) {
					return false;
				}
				if (isChanged(round) && !getChange(round).isScheduled()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Moves a match to another location and keeps its time; for a match with no pending change the
	 * new location is compared with the stored hashed location, and the stored date is carried
	 * into the new change.
	 */
	public void schedule(Match match, Location location, boolean updateRound) {
		if (changes.get(match) != null) {
			/*Already scheduled*/
			ScheduleChange old = changes.get(match);
			if (old.location == null || !old.location.equals(location)) {
				ScheduleChange sp = new ScheduleChange(match, location, old.calendar, match.getRound().getMatchLength());
				if (updateRound) refreshRoundMatches(match, sp);
				put(match, sp);
			}
		} else {
			if (!location.equals(new MatchTimeWrapper(match).getHashedLocation())) {
				ScheduleChange sp = new ScheduleChange(match, location, new MatchTimeWrapper(match).getDate(), match.getRound().getMatchLength());
				if (updateRound) refreshRoundMatches(match, sp);
				put(match, sp);
			}
		}
		refresh(match);
	}

	public void schedule(Match match, Location location) {
		schedule(match, location, true);
	}
	
	/**
	 * Only acts when the round has no pending change and the moved match is one of the
	 * round-placed matches. Each other such match that is not yet changed and is scheduled is
	 * pinned to its current location, time and length, because the moved match leaving the set
	 * would otherwise shift their computed offsets by one slot; under auto-save these pins are
	 * written immediately.
	 */
	private void refreshRoundMatches(Match match, ScheduleChange change) {
		List<Match> matches = getMatches.getEntities(Match.class, match.getRound());
		if (!isChanged(match.getRound()) && matches.remove(match)) {
			for (Match m : matches) {
				if (isChanged(m)) continue;
				MatchTimeWrapper mtw = new MatchTimeWrapper(m);
				if (mtw.isScheduled()) {
					ScheduleChange sc = new ScheduleChange(m, mtw.getLocation(), mtw.getDate(), mtw.getLength());
					put(m, sc);
				}
			}
		}
	}

	public void schedule(Round round, Calendar calendar) {
		refresh(round);
	}

	public void schedule(Round round, Location location) {
		refresh(round);
	}

	/**
	 * Refreshes the given Entity.
	 * (Only the UI objects)
	 * @param element
	 */
	void refresh(final Entity element) {
		// While refresh is off, edits stay in the map but nothing is redrawn; setRefresh(true)
		// catches up with one full refresh.
		if (refresh) {
			// A null element redraws each viewer completely, any other only refreshes that
			// element; in both cases buttons are enabled exactly when changes are pending at the
			// time the runnable executes.
			if (element == null) {
				new ASyncRunnable() {
					@Override public void run() {
						for (StructuredViewer viewer : viewers) {
							viewer.refresh();
						}
						for (Button b : buttons) {
							b.setEnabled(hasChanges());
						}
					}
				};				
			} else {
				new ASyncRunnable() {
					@Override public void run() {
						for (StructuredViewer viewer : viewers) {
							viewer.refresh(element);
						}
						for (Button b : buttons) {
							b.setEnabled(hasChanges());
						}
					}

				};
			}
		}
	}

	/**
	 * Should GUI be refreshed.
	 * @param refresh
	 */
	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
		// A full refresh on enabling covers every edit made while refreshing was off.
		if (refresh) {
			refresh((Entity) null);
		}
	}
	
	/**
	 * When the axis span differs from its stored values, a change is built from its location,
	 * start and time span; when it matches them again, the pending entry is dropped because the
	 * stored schedule already says the same.
	 */
	public void schedule(ScheduleEntity se) {
		AxisSpan as = se.getAxisSpan();
		if (as.isChanged()) {
			put(se.getEntity(), new ScheduleChange(se.getEntity(), 
					(Location) as.get(SpanType.location),
					(Calendar) as.get(SpanType.startTime),
					(Long) as.get(SpanType.timeSpan)));
		} else {
			this.changes.remove(se.getEntity());
			getAutoSaver().setDirty();
		}
		refresh(se.getEntity());
	}
	
	/**
	 * Location and start are cleared on the span; if the span then differs from the stored
	 * schedule, a removal marker is queued, otherwise the entity was not stored as scheduled and
	 * only its pending entry is dropped.
	 */
	public void unschedule(ScheduleEntity se) {
		se.getAxisSpan().set(SpanType.location, null, false);
		se.getAxisSpan().set(SpanType.startTime, null, false);
		if (se.getAxisSpan().isChanged()) {
			put(se.getEntity(), new ScheduleChange(se.getEntity(), null, null, 0l));
		} else {
			this.changes.remove(se.getEntity());
			getAutoSaver().setDirty();
		}
		refresh(se.getEntity());
	}
	
	/**
	 * Always queues a removal marker (null location and time, duration 0), which put stores as
	 * pending or, under auto-save, deletes at once.
	 */
	public void unschedule(Entity e) {
		put(e, new ScheduleChange(e, null, null, 0l));
		refresh(e);
	}

	/**
	 * Ids of every match and round in the edition; the getChanged and count methods use it to
	 * leave out pending changes that belong to another edition.
	 */
	private Set<Integer> getAliveIds(Edition edition) {
		Set<Integer> ids = new HashSet<Integer>();
		DataSet ds = getAllScheduledEntityIds.runQuery(edition, edition);
		while (ds.next()) {
			ids.add(ds.getInteger());
		}
		return ids;
	}

	public <T extends Entity> Collection<T> getChanged(Class<T> clazz, Edition edition) {
		Set<Integer> ids = getAliveIds(edition);
		List<T> ts = new ArrayList<T>();
		// Keys are copied first so the loop does not iterate the synchronized map while other code
		// changes it.
		for (Entity e : new ArrayList<Entity>(this.changes.keySet())) {
			if (clazz.isInstance(e) && ids.contains(e.getId())) {
				ts.add((T) e);
			}
		}
		return ts;
	}
	
	/**
	 * The time window is exclusive at both ends (after and before), a null area accepts any
	 * location, and changes lacking a time or a location are skipped.
	 */
	public <T extends Entity> Collection<T> getChanged(Class<T> clazz, Edition edition, Calendar from, Calendar to, Location area) {
		Set<Integer> ids = getAliveIds(edition);
		List<T> ts = new ArrayList<T>();
		for (Entity e : new ArrayList<Entity>(this.changes.keySet())) {
			if (clazz.isInstance(e) && ids.contains(e.getId())) {
				ScheduleChange change = this.changes.get(e);
				if (change.calendar == null) continue;
				if (change.location == null) continue;
				if (change.calendar.after(from) && change.calendar.before(to) && (area == null || area.contains(change.location))) {
					ts.add((T) e);
				}
			}
		}
		return ts;
	}

	/**
	 * Uses the roundMatches index and keeps only matches that still have a pending change, since
	 * the index can outlive an entry.
	 */
	public List<ScheduleChange> getChangedMatches(Round round) {
		List<ScheduleChange> matchChanges = new ArrayList<ScheduleChange>();
		for (Match match : roundMatches.get(round)) {
			if (changes.containsKey(match)) {
				matchChanges.add(changes.get(match));
			}
		}
		return matchChanges;
	}

	public boolean hasChanges() {
		return !changes.isEmpty();
	}
	
	/**
	 * Returns the net change in the number of placed matches caused by pending edits, not a total.
	 * A pending match removal counts −1, a pending placement of a match that is not stored as
	 * scheduled counts +1, and a move between slots counts 0; a pending round change compares
	 * stored and effective placement for each of its unchanged matches. E.g. two removals and one
	 * new placement give −1.
	 */
	public int getScheduledMatchCount(Edition edition, Predicate<Match> matchPredicate, Predicate<Round> roundPredicate) {
		int count = 0;
		List<ScheduleChange> changes = null;
		// A synchronized map has to be locked by hand while it is copied, so the values are
		// snapshotted under its lock and the slower database checks run outside it.
		synchronized (this.changes) {
			changes = new ArrayList<ScheduleChange>(this.changes.values());
		}
		Set<Integer> ids = getAliveIds(edition);
		for (ScheduleChange change : changes) {
			if (ids.contains(change.entity.getId())) {
				if (change.entity instanceof Match) {
					Match match = (Match) change.entity;
					if (matchPredicate.apply(match)) {
						if (!change.isScheduled()) count--;
						if (change.isScheduled() && !new MatchTimeWrapper(match).isScheduled()) count++;
					}
				} else {
					// Any alive id that is not a match is taken as a round here, since getAliveIds
					// returns only match and round ids.
					Round round = (Round) change.entity;
					if (roundPredicate.apply(round)) {
						for (Match match : round.getMatches()) {
							if (!isChanged(match)) {
								boolean wasScheduled = new MatchTimeWrapper(match).isScheduled();
								boolean isScheduled = (getMatchLocation(match) != null);
								if (wasScheduled && !isScheduled) count--;
								if (!wasScheduled && isScheduled) count++;
							}
						}
					}
				}
			}
		}
		return count;
	}

	/**
	 * In the match predicate an exception while resolving round or division counts as "not in the
	 * division", so such matches are left out of the count; the round predicate has no such guard.
	 */
	public int getScheduledMatchCount(final Division division) {
		return getScheduledMatchCount(division.getEdition(), new Predicate<Match>() {
			@Override
			public boolean apply(Match match) {
				try {
					return match.getRound().getDivision().equals(division);
				} catch (Exception e) {
					return false;
				}
			}
		}, new Predicate<Round>() {
			public boolean apply(Round round) {
				return round.getDivision().equals(division);
			}
		});
	}

	/**
	 * Counts only entities whose local category equals the category and whose stage equals the
	 * stage; the match side again treats lookup failures as false.
	 */
	public int getScheduledMatchCount(Edition edition, final Category category, final Stage stage) {
		return getScheduledMatchCount(edition, new Predicate<Match>() {
			@Override
			public boolean apply(Match match) {
				try {
					LocalCategory c = match.getRound().getDivision().getLocalCategory();
					return c.equals(category) && c.getStage().equals(stage);
				} catch (Exception e) {
					return false;
				}
			}
		}, new Predicate<Round>() {
			public boolean apply(Round round) {
				LocalCategory c = round.getDivision().getLocalCategory();
				return c.equals(category) && c.getStage().equals(stage);
			}
		});
	}
	
	public int getScheduledMatchCount(Edition edition, final Stage stage) {
		return getScheduledMatchCount(edition, new Predicate<Match>() {
			@Override
			public boolean apply(Match match) {
				try {
					return match.getRound().getDivision().getStage().equals(stage);
				} catch (Exception e) {
					return false;
				}
			}
		}, new Predicate<Round>() {
			public boolean apply(Round round) {
				return round.getDivision().getStage().equals(stage);
			}
		});
	}

	public int getScheduledMatchCount(Edition edition, final Category category) {
		return getScheduledMatchCount(edition, new Predicate<Match>() {
			@Override
			public boolean apply(Match match) {
				try {
					return match.getRound().getDivision().getLocalCategory().equals(category);
				} catch (Exception e) {
					return false;
				}
			}
		}, new Predicate<Round>() {
			public boolean apply(Round round) {
				return round.getDivision().getLocalCategory().equals(category);
			}
		});
	}

	/**
	 * Both predicates accept everything, giving the net change for the whole edition.
	 */
	public int getScheduledMatchCount(Edition edition) {
		return getScheduledMatchCount(edition, new Predicate<Match>() {
			@Override
			public boolean apply(Match input) {
				return true;
			}
		}, new Predicate<Round>() {
			public boolean apply(Round input) {
				return true;
			}
		});
	}

	/**
	 * Returns matches planned to be on the given arena
	 * on the given day.
	 * @param arena 
	 * @param day
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Match> getMatches(final Arena arena, final EditionDay day) {
		// Stored matches of that arena and day form the base; the converter keeps those with no
		// pending change or whose pending change stays on this arena and day, and returns null for
		// the rest.
		List<Match> matches = MatchImpl.byDayAndArena(day, arena);
		matches = Util.filterList(matches, new Converter<Match, Match>() {
		
			@Override
			public Match convert(Match s) {
				ScheduleChange change = getChange(s);
				if (change == null) return s;
				if (Util.equals(change.location, arena) && day.contains(change.calendar)) {
					return s;
				} else {
					return null;
				}
			}
			
		});
		// Adds pending matches moved onto this arena and day, and, for each pending round placed
		// here, every match of that round whose effective location and time also fall here,
		// avoiding duplicates.
		for (Entity e : changes.keySet()) {
			ScheduleChange change = changes.get(e);
			if (Util.equals(change.location, arena) && day.contains(change.calendar)) {
				if (e instanceof Match) {
					if (!matches.contains(e)) {
						matches.add((Match) e);
					}
				} else if (e instanceof Round) {
					Round r = (Round) e;
					for(Match m : r.getMatches()) {
						Location l = getHashedMatchLocation(m, day.getEdition());
						Date time = getHashedMatchTime(m, day.getEdition());
						if (Util.equals(l, arena) && day.contains(Util.createFromDate(time)) && !matches.contains(m)) {
							matches.add(m);
						}
					}
				}
			}
		}
		// Ordered by effective start time, pending or stored, as resolved by getHashedMatchTime.
		Collections.sort(matches, new Comparator<Match>() {
			@Override
			public int compare(Match m1, Match m2) {
				return getHashedMatchTime(m1, day.getEdition()).compareTo(getHashedMatchTime(m2, day.getEdition()));
			}
		});
		return matches;
	}
	
	/**
	 * Returns changed entities planned to be on the given arena
	 * on the given day.
	 * @param arena 
	 * @param day
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<? extends Entity> getEntities(final Arena arena, final EditionDay day) {
		List<Entity> entities = new ArrayList<Entity>();
		entities = Util.filterList(entities, new Converter<Entity, Entity>() {
		
			@Override
			public Entity convert(Entity s) {
				ScheduleChange change = getChange(s);
				if (change == null) return s;
				if (Util.equals(change.location, arena) && day.contains(change.calendar)) {
					return s;
				} else {
					return null;
				}
			}
			
		});
		// Collects every changed entity whose pending location is this arena and whose pending
		// start falls on the day, with no duplicates.
		for (Entity e : changes.keySet()) {
			ScheduleChange change = changes.get(e);
			if (Util.equals(change.location, arena) && day.contains(change.calendar)) {
				if (!entities.contains(e)) {
						entities.add(e);
				}
			} 
		}
		// getTime picks the time lookup per entity type, so matches, rounds and items can share
		// one ordering.
		Collections.sort(entities, new Comparator<Entity>() {
			@Override
			public int compare(Entity m1, Entity m2) {
				return getTime(m1, day.getEdition()).compareTo(getTime(m2, day.getEdition()));
			}
		});
		return entities;
	}
	
	/**
	 * The single gap is used for all six rest kinds; it is passed unchanged, so it must be in the
	 * same unit as the millisecond rests the other overload gives to filter.
	 */
	public Connections getTightConflicts(Edition edition, Match match, final int time) {
		Date date = getHashedMatchTime(match, edition);
		int duration = (int) getMatchLength(match, edition);
		return connections.getConnections(match, edition).filter(edition, date, duration, time, time, time, time, time, time);
	}

	/**
	 * Rests are read in minutes from the match's rule template and the edition settings and
	 * converted to milliseconds for filter. A value of 9 or less is scaled by the slot length in
	 * whole minutes; e.g. duration 1,200,000 ms and pause 300,000 ms give 25, so a group rest of 2
	 * becomes 50 minutes, i.e. 3,000,000 ms.
	 */
	public Connections getTightConflicts(Edition edition, Match match) {
		EditionSettings es = (EditionSettings) EditionSettingsImpl.byEdition.getEntity(edition);
		Date date = getHashedMatchTime(match, edition);
		int duration = (int) getMatchLength(match, edition);
		RuleTemplate rt = match.getRuleTemplate();
		int pauseLength = rt.getPauseLength();
		int conferenceRest = rt.getGroupRest();
		int interStageRest = rt.getInterStageRest();
		int playoffRest = rt.getPlayoffRest();
		
		//Interpret rests < 10 as multiples of the match-length
		if (conferenceRest <= 9) conferenceRest *= (duration+pauseLength)/60000;
		if (interStageRest <= 9) interStageRest *= (duration+pauseLength)/60000;
		if (playoffRest <= 9) playoffRest *= (duration+pauseLength)/60000;
		int playerRest = es.getPlayerTeamDependencyRest();
		int leaderRest = es.getLeaderTeamDependencyRest();
		int otherRest = es.getOtherTeamDependencyRest();
		//Interpret rests < 10 as multiples of the match-length
		if (playerRest <= 9) playerRest *= (duration+pauseLength)/60000;
		if (leaderRest <= 9) leaderRest *= (duration+pauseLength)/60000;
		if (otherRest <= 9) otherRest *= (duration+pauseLength)/60000;
		
		return connections.getConnections(match, edition).filter(edition, date, duration, 
				conferenceRest * 60000, playoffRest * 60000, interStageRest * 60000,
				playerRest * 60000, leaderRest * 60000, otherRest * 60000);
	}
	
	private enum Direction {
		up,
		down,
		distance
	}
	
	/**
	 * Runs the rule-based conflict check for each match of the edition and keeps only matches with
	 * at least one conflicting connection; this means one connection lookup per match.
	 */
	public Map<Match, Connections> getTightConflicts(Edition edition) {
		Map<Match, Connections> allConflicts = new HashMap<Match, Connections>();
		List<Match> matches = getAllEditionMatches.getEntities(Match.class, edition);
		for (Match match : matches) {
			Connections conflicts = getTightConflicts(edition, match);
			if (!conflicts.isEmpty()) {
				allConflicts.put(match, conflicts);
			}
		}
		
		return allConflicts;
	}
	
	/**
	 * Same sweep as above, with one uniform gap for all rest kinds instead of the configured
	 * rests.
	 */
	public Map<Match, Connections> getTightConflicts(Edition edition, int distance) {
		Map<Match, Connections> allConflicts = new HashMap<Match, Connections>();
		List<Match> matches = getAllEditionMatches.getEntities(Match.class, edition);
		for (Match match : matches) {
			Connections conflicts = getTightConflicts(edition, match, distance);
			if (!conflicts.isEmpty()) {
				allConflicts.put(match, conflicts);
			}
		}
		
		return allConflicts;
	}
	
	public Connections getConnections(Match match, Edition edition) {
		return connections.getConnections(match, edition);
	}
	
	/**
	 * Blocks until the auto-saver's work has finished; the field is always set because the
	 * constructor creates it.
	 */
	public void waitUntilFinished() {
		autoSaver.waitUntilFinished();
	}
}
