/*
 * Builds the child overlays that explain one selected match on the schedule. These are timed bands
 * and connection lines to its related matches, plus bands for each team's arrivals and departures.
 * setMatch clears the composite and rebuilds it from the MatchConnections.Connections that
 * ScheduleChanges reports for the match in the selection handler's current edition. Each related
 * list goes through showMatchShapes, showMatchDowns or showMatchUps, which read match times and
 * lengths from the same ScheduleChanges. Painting and rebuilding both depend on the enabled flag,
 * and the last selected match is kept so setEnabled can rebuild for it.
 */
package renterio.schedulenew.overlay;

import common.HashListMap;
import common.Tuple;
import common.Util;
import common.context.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import modules.cup.iface.Match;
import modules.cup.iface.Team;
import modules.regman.impl.ArrivalMethod;

import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.bundle.cupmanager.MatchConnections;
import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;
import renterio.schedulenew.component.match.ScheduleMatch;
import renterio.schedulenew.component.round.ScheduleRound;
import renterio.schedulenew.control.Schedule;
import renterio.util.GUI;

/**
 * An overlay viewing the actual match display, when a match is currently
 * selected
 */
public class ScheduleComponentOverlay extends CompositeOverlay {

	/**
	 * Gates both paint and the rebuild in setMatch; it starts false, so nothing is built or drawn
	 * until setEnabled(true).
	 */
	private boolean enabled;
	private ScheduleChanges changes;

	public ScheduleComponentOverlay(ScheduleViewer viewer, ScheduleChanges changes) {
		super(viewer);
		this.changes = changes;
	}

	public void paint(Schedule  schedule, Axis xaxis, Axis yaxis, Graphics g) {
		
		if (enabled)
			super.paint(schedule, xaxis, yaxis, g);
	}

	/**
	 * Remembered even while disabled, so setEnabled can replay setMatch for it later; null until
	 * the first setMatch call.
	 */
	private ScheduleMatch selected;
	
	public void setMatch(ScheduleMatch match) {
		selected = match;

		// Returning here leaves any earlier child overlays in place, but paint draws none of them
		// while disabled.
		if (!enabled)
			return;

		// The clear and all following additions run in one block synchronized on this overlay, so
		// other code that locks this overlay sees either the old set or the complete new one.
		synchronized (this) {
			clear();
	
			MatchConnections.Connections c = changes.getConnections(match.getEntity(), viewer.getSelectionHandler().getEdition());

			// Matches linked through relations share one green tone at connection position 0.25.
			// Conference home matches are red at 0.25 and away matches blue at 0.75, so home and
			// away links sit apart.
			showMatchShapes(c.playerRelationMatches, match.getEntity(), GUI.SWTColor(new RGB(170, 250, 100)), 0.25f);
			showMatchShapes(c.leaderRelationMatches, match.getEntity(), GUI.SWTColor(new RGB(170, 250, 100)), 0.25f);
			showMatchShapes(c.otherRelationMatches,  match.getEntity(), GUI.SWTColor(new RGB(170, 250, 100)), 0.25f);
			
			showMatchShapes(c.conferenceMatchesHome, match.getEntity(), GUI.SWTColor(new RGB(180, 0, 0)),  0.25f);
			showMatchShapes(c.conferenceMatchesAway, match.getEntity(), GUI.SWTColor(new RGB(0, 0, 180)),  0.75f);
			
			// A down is a band ending when the other match ends; an up is a band starting when it
			// begins. The boolean only picks round-style or division-style wording for the label.
			showMatchDowns(c.playoffMatchesDown, true, match.getEntity());
			showMatchUps(c.playoffMatchesUp, true, match.getEntity());

			showMatchDowns(c.conferenceToPlayoffMatchesDown, false, match.getEntity());
			showMatchUps(c.conferenceToPlayoffMatchesUp, true, match.getEntity());

			showMatchDowns(c.conferenceToConferenceMatchesDown, false, match.getEntity());
			showMatchUps(c.conferenceToConferenceMatchesUp, false, match.getEntity());


			showMatchDowns(c.stagePlayoffMatchesDown, false, match.getEntity());
			showMatchUps(c.stagePlayoffMatchesUp, true, match.getEntity());

			showMatchDowns(c.stageConferenceMatchesDown, false, match.getEntity());
			showMatchUps(c.stageConferenceMatchesUp, false, match.getEntity());


			showMatchDowns(c.matchPlayoffMatchesDown, true, match.getEntity());
			showMatchUps(c.matchPlayoffMatchesUp, true, match.getEntity());

			showMatchDowns(c.matchConferenceMatchesDown, true, match.getEntity());
			showMatchUps(c.matchConferenceMatchesUp, false, match.getEntity());

			// Each arrival becomes a band with no start, so TimeSpanOverlayImpl falls back to the
			// top of the axis and the band ends at the arrival time. Example label: "14:30 05/06:
			// <team name> ankommer via <method>", with the via part dropped for
			// ArrivalMethod.None.
			HashListMap<Team, ScheduleMatch.Arrival> arrivals = match.getArrival();
			for (Team team : arrivals.keySet()) {
				for (ScheduleMatch.Arrival arrival : arrivals.get(team)) {
					String description = new SimpleDateFormat("HH:mm dd/MM").format(new Date(arrival.date)) + ": " +  team.getName().get("name") + " ankommer";
					if (arrival.method != ArrivalMethod.None)
						description += " via " + arrival.method;
				    addOverlay(new TimeSpanOverlayImpl(viewer, description, null, Util.createFromMillis(arrival.date)));
				}
			}
			
			// Departures are the mirror case: the band starts at the departure time and, having no
			// end, runs down to the 3000 pixel limit.
			HashListMap<Team, ScheduleMatch.Departure> departures = match.getDeparture();
			for (Team team : departures.keySet()) {
				for (ScheduleMatch.Departure departure : departures.get(team)) {
					String description = new SimpleDateFormat("HH:mm dd/MM").format(new Date(departure.date)) + ": " +  team.getName().get("name") + " avreser";
					if (departure.method != ArrivalMethod.None)
						description += " via " + departure.method;
					addOverlay(new TimeSpanOverlayImpl(viewer, description, Util.createFromMillis(departure.date), null));
				}
			}
		}
	}

	private void showMatchDowns(List<Match> matches, boolean playoff, Match from) {
		for (Match m : matches) {
			showMatchDown(m, playoff, from);
		}
	}


	/**
	 * A match with no time in ScheduleChanges gets neither band nor connection. The band end is
	 * start plus match length, cast to int milliseconds; for example, start 10:00 and length
	 * 5400000 give an end and label time of 11:30. The connection tuple puts the selected match
	 * first, then the other one.
	 */
	private void showMatchDown(Match match,  boolean playoff, Match from) {
		Date d = changes.getMatchTime(match);
		if (d != null) {
			Calendar c = Util.createFromDate(d);
			c.add(Calendar.MILLISECOND, (int) changes.getMatchLength(match, viewer.getSelectionHandler().getEdition()));
			String description = new SimpleDateFormat("HH:mm dd/MM").format(c.getTime()) + ": ";
			
			String format = null;
			if (playoff) {
				format = Context.getContext().getCup().getFormats().format(
				"<*'round_simple'* format='source(round)'*>en slutar");
			}
			else {
				format = Context.getContext().getCup().getFormats().format(
				"Match i <*'division_simple' format='source(round.division)'*> slutar");
			}
			description += match.getName().format(format);

			addOverlay(new TimeSpanOverlayImpl(viewer, description, null, c));
			
			Tuple<AxisSpan, AxisSpan> span = PlayoffOverlay.createTuple(from, match, changes, viewer.getSelectionHandler().getEdition());
			if (span != null)
				addOverlay(new ConnectionOverlay(viewer, span));
		}
	}

	private void showMatchUps(List<Match> matches, boolean playoff, Match from) {
		for (Match m : matches) {
			showMatchUp(m, playoff, from);
		}		
	}

	/**
	 * Unlike showMatchDown, the label time is the other match's start, and the band runs down from
	 * that start with no end. The connection tuple puts the other match first, then the selected
	 * one.
	 */
	private void showMatchUp(Match match, boolean playoff, Match from) {
		Date d = changes.getMatchTime(match);
		if (d != null) {
			Calendar c = Util.createFromDate(d);
			String description = new SimpleDateFormat("HH:mm dd/MM").format(c.getTime()) + ": ";
			
			String format = null;
			if (playoff) {
				format = Context.getContext().getCup().getFormats().format(
				"<*'round_simple'* format='source(round)'*>en börjar");
			}
			else {
				format = Context.getContext().getCup().getFormats().format(
				"Match i <*'division_simple' format='source(round.division)'*> börjar");
			}
			description += match.getName().format(format);

			addOverlay(new TimeSpanOverlayImpl(viewer, description, c, null));
			
			Tuple<AxisSpan, AxisSpan> span = PlayoffOverlay.createTuple(match, from, changes, viewer.getSelectionHandler().getEdition());
			if (span != null)
				addOverlay(new ConnectionOverlay(viewer, span));
		}

	}


	/**
	 * Each match gets a closed band from its start to start plus length, labelled only with its
	 * start time. It also gets a connection drawn in the given color at the given position.
	 */
	private void showMatchShapes(List<Match> matches, Match from, Color color, float position) {
		for (Match m : matches) {
			showMatchShape(m, from, color, position);
		}
	}

	/**
	 * Defaults to black at the middle position 0.5.
	 */
	private void showMatchShapes(List<Match> matches, Match from) {
		showMatchShapes(matches, from, GUI.SWTColor(GUI.RGB_BLACK), 0.5f);
	}


	private void showMatchShape(Match match, Match from, Color color, float position) {
		// Skips the selected match itself so it is never linked to itself.
		if (Util.equals(match, from))
			return;

		Date d = changes.getMatchTime(match);
		if (d != null) {
			Calendar c = Util.createFromDate(d),
			         c2 = Util.createFromDate(d);
			c2.add(Calendar.MILLISECOND, (int)changes.getMatchLength(match, viewer.getSelectionHandler().getEdition()));
			
			String description = new SimpleDateFormat("HH:mm dd/MM").format(c.getTime());

			addOverlay(new TimeSpanOverlayImpl(viewer, description, c, c2));

			Tuple<AxisSpan, AxisSpan> span = PlayoffOverlay.createTuple(from, match, changes, viewer.getSelectionHandler().getEdition());
			if (span != null) {
				// The extra false argument goes to ConnectionOverlay, unlike the two-argument form
				// used for ups and downs.
				ConnectionOverlay co = new ConnectionOverlay(viewer, span, false);
				co.setColor(color);
				co.setPosition(position);
				addOverlay(co);
			}
		}
	}


	/**
	 * Discards all match overlays without rebuilding, and the round is not read. selected is kept,
	 * so a later setEnabled call rebuilds the previous match.
	 */
	public void setRound(ScheduleRound round) {
		clear();
	}

	/**
	 * Replaying setMatch makes enabling show the current match at once. When disabling, setMatch
	 * returns early and paint hides whatever is there.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		
		if (selected != null)
			setMatch(selected);
	}
}
