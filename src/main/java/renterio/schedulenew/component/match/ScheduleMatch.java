/*
 * Schedule figure for one cup match that also answers travel and conflict questions about it. The
 * constructor fills in match length and pause from the match's round, either at once or in a
 * queued long-running task that refreshes the viewer if the length changed. Arrival and departure
 * checks read the first standard registration form of the selected edition and subcup. They pick a
 * per-team or per-club query from that form, then compare each dated row against the match start
 * held in the axis span. Conflict flags ask the inherited changes tracker, using the viewer's
 * selected edition.
 */
package renterio.schedulenew.component.match;

import common.HashListMap;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;
import common.solidtango.SolidTango;
import common.streamify.Streamify;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import modules.common.iface.Capability;
import modules.cup.iface.Match;
import modules.cup.iface.Round;
import modules.cup.iface.Team;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.impl.forms.club.StandardFormImpl;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpan.SpanType;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.util.GUI;

public class ScheduleMatch extends ScheduleEntity<Match> {

	private static final long serialVersionUID = 7535568857456709042L;
	/**
	 * Capabilities the match needs, joined through the match-capability view. The single
	 * placeholder is the match id.
	 */
	private static final Query getRequirements = new Query(ScheduleMatch.class, 0, "SELECT c.* FROM public.entityView_capabilities AS c,\n" +
			"	cm.view_matchCapabilities AS mc\n" +
			"WHERE c.id = mc.capabilityId\n" +
			"	AND mc.matchId = %d\n");

	/**
	 * Team-level arrival rows: links each match actor team to posts whose parent is attached to
	 * that team, and reads ArrivalTime and ArrivalMethod from the post's lastValues with the ->
	 * operator. The placeholders are form id, edition id and subcup id. The annotations declare a
	 * matchId filter and the regman cache taint.
	 */
	@Filter("matchId=%d")
	@Cached(Taints.regman)
	private static final Query getTeamArrival = new Query(ScheduleMatch.class, 1, 
			"SELECT ma.matchId, t.*, p.lastValues -> 'ArrivalTime' AS arrivalTime, " +
			"p.lastValues -> 'ArrivalMethod' AS arrivalMethod" +
			"	FROM cm.entityView_teams AS t, " +
			"		regman.rel_entityposts ep, " +
			"		regman.posts AS p," +
			"		cash.matchActors AS ma " +
			"	WHERE ma.entityId = t.id AND " +
			"		ep.entityId = t.id " +
			"		AND ep.postId = p.parentId " +
			"		AND p.formId = %d --ArrivalSubForm " +
			"		AND t.editionId = %d " +
			"		AND t.subcupId = %d"); 

	/**
	 * Club-level variant that reaches the post through the team's club registration, so every team
	 * of a club shares that club's values.
	 */
	@Filter("matchId=%d")
	@Cached(Taints.regman)
	private static final Query getClubArrival = new Query(ScheduleMatch.class, 2, "SELECT ma.matchId, t.*, p.lastValues -> " +
			"'ArrivalTime' AS arrivalTime, p.lastValues -> 'ArrivalMethod' AS arrivalMethod" +
			"	FROM cm.entityView_teams AS t, " +
			"		club.registrationClubs AS rc," +
			"		regman.posts AS p," +
			"		cash.matchActors AS ma " +
			"	WHERE ma.entityId = t.id AND " +
			"		t.clubId = rc.id AND" +
			"		rc.postId = p.id" +
			"		AND p.formId = %d --RegCLubForm " +
			"		AND t.editionId = %d " +
			"		AND t.subcupId = %d");
	/**
	 * Same join as getTeamArrival, but reads DepartureTime and DepartureMethod from the arrival
	 * subform's posts.
	 */
	@Filter("matchId=%d")
	@Cached(Taints.regman)
	private static final Query getTeamDeparture = new Query(ScheduleMatch.class, 3, "SELECT ma.matchId, t.*, p.lastValues -> 'DepartureTime' AS departureTime, " +
			"p.lastValues -> 'DepartureMethod' AS departureMethod" +
			"	FROM cm.entityView_teams AS t, " +
			"		regman.rel_entityposts ep, " +
			"		regman.posts AS p," +
			"		cash.matchActors AS ma " +
			"	WHERE ma.entityId = t.id AND " +
			"		ep.entityId = t.id " +
			"		AND ep.postId = p.parentId " +
			"		AND p.formId = %d --ArrivalSubForm " +
			"		AND t.editionId = %d " +
			"		AND t.subcupId = %d");
	
	@Filter("matchId=%d")
	@Cached(Taints.regman)
	private static final Query getClubDeparture = new Query(ScheduleMatch.class, 4, "SELECT ma.matchId, t.*, p.lastValues -> 'DepartureTime' AS " +
			"departureTime, p.lastValues -> 'DepartureMethod' AS departureMethod" +
			"	FROM cm.entityView_teams AS t, " +
			"		club.registrationClubs AS rc," +
			"		regman.posts AS p," +
			"		cash.matchActors AS ma " +
			"	WHERE ma.entityId = t.id AND " +
			"		t.clubId = rc.id AND" +
			"		rc.postId = p.id" +
			"		AND p.formId = %d --RegCLubForm " +
			"		AND t.editionId = %d " +
			"		AND t.subcupId = %d");

	public ScheduleMatch(Match entity, ScheduleViewer v) {	
		this(entity, v, false);
	}

	public ScheduleMatch(final Match entity, ScheduleViewer v, boolean synced) {
		super(entity, v);
		if(synced) { 
			getAxisSpan().set(SpanType.timeSpan, entity.getRound().getMatchLength(), true);
			getAxisSpan().set(SpanType.pause, entity.getRound().getPauseLength(), true);
		} else {
			// Otherwise the round is read later on the GUI long-running queue. A null round or a
			// null span leaves the values untouched.
			GUI.rm.queue(GUI.PRIORITY_LONG_RUNNING, new Runnable() {
				public void run() {
					Round round = entity.getRound();
					if(round != null) {
						AxisSpan as = getAxisSpan();
						if(as != null) {
							long timeSpan = round.getMatchLength();
							long pauseLength = round.getPauseLength();
							// Only a changed match length triggers viewer.refresh; a changed pause
							// is stored without one.
							if(!as.isSame(SpanType.timeSpan, timeSpan)) {
								getAxisSpan().set(SpanType.timeSpan, timeSpan, true);
								viewer.refresh(ScheduleMatch.this);
							}
							if(!as.isSame(SpanType.pause, pauseLength)) {
								getAxisSpan().set(SpanType.pause, pauseLength, true);
							}
						}
					}

				}
			});
		}
	}

	@Override
	public Collection<Capability> getRequirements() {
		List<Capability> list = getRequirements.getEntities(Capability.class, getEntity());
		return list;
	}

	@Override
	public boolean hasYellowConflicts() {
		// Yellow uses the default getTightConflicts overload, while red passes an extra 0. Each
		// flag is set when its list is non-empty.
		return !changes.getTightConflicts(viewer.getSelectionHandler().getEdition(), getEntity()).isEmpty();
	}

	@Override
	public boolean hasRedConflicts() {
		return !changes.getTightConflicts(viewer.getSelectionHandler().getEdition(), getEntity(), 0).isEmpty();
	}

	@Override
	public boolean arrivesSameDay() {
		// A null start gives false without running the arrival queries.
		Calendar c = (Calendar) getAxisSpan().get(SpanType.startTime);
		if(c != null) {
			for(Arrival a : getArrival().flatValues()) {
				Calendar ac = Util.createFromMillis(a.date);
				// True at the first arrival from any team that falls on the match's calendar day.
				if(Util.isSameDay(c, ac))
					return true;
				
			}
		}
		return false;
	}
	
	@Override
	public boolean arrivesBeforeMatch() {
		Calendar c = (Calendar) getAxisSpan().get(SpanType.startTime);
		if(c != null) {
			for(Arrival a : getArrival().flatValues()) {
				Calendar ac = Util.createFromMillis(a.date);
				// True when some arrival is later than the match start; for example, a start at
				// 10:00 and an arrival at 11:00 returns true.
				if(c.before(ac))
					return true;
				
			}
		}
		return false;
	}
	
	public static class Arrival {
		public final ArrivalMethod method;
		public final long date;
		
		public Arrival(DataSet ds) {
			// A missing method falls back to ArrivalMethod.None. The time is read as a long and
			// later turned into a Calendar as milliseconds.
			method = ds.getEnum("arrivalMethod", ArrivalMethod.None);
			date = ds.getLong("arrivalTime");
		}
	}
	
	public static class Departure {
		public final ArrivalMethod method;
		public final long date;
		
		public Departure(DataSet ds) {
			method = ds.getEnum("departureMethod", ArrivalMethod.None);
			date = ds.getLong("departureTime");
		}
	}
	
	public HashListMap<Team, Arrival> getArrival() {
		//TODO There can be more! IF there are more, we need to make sure the arrival is available for each of the teams..
		StandardFormImpl form = Util.first(CupFormImpl.getCupForms(viewer.getSelectionHandler().getEdition().getId(), viewer.getSelectionHandler().getSubCup().getId(), StandardFormImpl.class));
		// No standard form for the selected edition and subcup yields an empty map.
		if(form != null) {
			DataSet ds = null;
			// The form's per-team flag decides whether arrival data comes from the team arrival
			// subform or from the club registration form.
			if(form.arrivalInformationPerTeam().isTrue())
				ds = getTeamArrival.runQuery(getEntity(), form.getTeamSubForm().getTeamArrivalSubForm(), viewer.getSelectionHandler().getEdition(), viewer.getSelectionHandler().getSubCup());
			else
				ds = getClubArrival.runQuery(getEntity(), form, viewer.getSelectionHandler().getEdition(), viewer.getSelectionHandler().getSubCup());

			HashListMap<Team, Arrival> arrivals = new HashListMap<>();
			while (ds.next()) {
				Arrival a = new Arrival(ds);
				// Rows with a time of 0 or less are dropped, so teams with no stated arrival add
				// nothing, while a team may hold several arrivals.
				if(a.date > 0) {
					Team team = (Team) ds.getEntity();
					arrivals.add(team, a);
				}
			}
			return arrivals;
		}
		return new HashListMap<>();
	}
	
	public HashListMap<Team, Departure> getDeparture() {
		//TODO There can be more! IF there are more, we need to make sure the departure is available for each of the teams..
		StandardFormImpl form = Util.first(CupFormImpl.getCupForms(viewer.getSelectionHandler().getEdition().getId(), viewer.getSelectionHandler().getSubCup().getId(), StandardFormImpl.class));
		if(form != null) {
			DataSet ds = null;
			if(form.arrivalInformationPerTeam().isTrue())
				ds = getTeamDeparture.runQuery(getEntity(), form.getTeamSubForm().getTeamArrivalSubForm(), viewer.getSelectionHandler().getEdition(), viewer.getSelectionHandler().getSubCup());
			else
				ds = getClubDeparture.runQuery(getEntity(), form, viewer.getSelectionHandler().getEdition(), viewer.getSelectionHandler().getSubCup());

			// Collects Departure rows per team, with the same filter on non-positive times as
			// getArrival.
			HashListMap<Team, Departure> arrivals = new HashListMap<>();
			while (ds.next()) {
				Departure a = new Departure(ds);
				if(a.date > 0) {
					Team team = (Team) ds.getEntity();
					arrivals.add(team, a);
				}
			}
			return arrivals;
		}
		return new HashListMap<>();
	}

	public boolean hasSolidTangoStream() {
		// SolidTango is checked first, so Streamify is asked only when SolidTango is inactive for
		// the context's cup. If neither is active, the result is false.
		if(SolidTango.isActiveFor(Context.getContext().getCup()))
			return SolidTango.matchHasPublishedLivestream(getEntity());
		else if(Streamify.isActiveFor(Context.getContext().getCup()))
			return Streamify.matchHasBroadCast(getEntity());
		return false;
	}

	public String getColorString() {
		// The colour comes from the local category of the match's division, reached through its
		// round.
		return getEntity().getRound().getDivision().getLocalCategory().getColorString();
	}

	@Override
	public boolean departsBeforeMatch() {
		Calendar c = (Calendar) getAxisSpan().get(SpanType.startTime);
		if(c != null) {
			for(Departure a : getDeparture().flatValues()) {
				Calendar ac = Util.createFromMillis(a.date);
				// True when the match starts after some departure; for example, a departure at
				// 09:00 and a start at 10:00 returns true.
				if(c.after(ac))
					return true;
				
			}
		}
		return false;
	}
	
	@Override
	public boolean departsSameDay() {
		Calendar c = (Calendar) getAxisSpan().get(SpanType.startTime);
		if(c != null) {
			for(Departure a : getDeparture().flatValues()) {
				Calendar ac = Util.createFromMillis(a.date);
				// True when any team's departure falls on the match's calendar day.
				if(Util.isSameDay(c, ac))
					return true;
				
			}
		}
		return false;
	}

}
