/*
 * Draws lines that link each playoff match to any match that fills its home or away slot. Each
 * line's spans are built from the times, locations and lengths in ScheduleChanges for the viewer's
 * selected edition. A private Monitor builds them per schedule round or match, and once a result
 * changes it wraps a viewer repaint in an ASyncRunnable. paint shows the lines for every entity on
 * the schedule, or only for the entity passed to select.
 */
package renterio.schedulenew.overlay;

import common.Tuple;
import common.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;

import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.SWT;

import renterio.async.ASyncRunnable;
import renterio.async.Monitor;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpan.SpanType;
import renterio.schedulenew.axis.AxisSpanImp;
import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.component.match.ScheduleMatch;
import renterio.schedulenew.component.round.ScheduleRound;
import renterio.schedulenew.control.Schedule;
import renterio.util.GUI;

public class PlayoffOverlay extends Overlay
{

	private ScheduleChanges changes;
	/**
	 * paint reads line lists through retrieve; create builds them, and finish is told whether the
	 * result changed.
	 */
	private OverlayMonitor monitor = new OverlayMonitor();
	private ScheduleEntity<?> selection;
	
	private class OverlayMonitor extends Monitor<List<Tuple<AxisSpan, AxisSpan>>>
	{
		public OverlayMonitor()
		{
			// The initial value is an empty list.
			super(new ArrayList<Tuple<AxisSpan, AxisSpan>>());
		}
		
		@Override
		protected List<Tuple<AxisSpan, AxisSpan>> create(Object object) 
		{
			List<Tuple<AxisSpan, AxisSpan>> lines = new ArrayList<Tuple<AxisSpan, AxisSpan>>();
			// A round contributes the lines of all its matches; any object that is neither a round
			// nor a match gives an empty list.
			if(object instanceof ScheduleRound)
			{
				ScheduleRound round = (ScheduleRound) object;
				for(Match match : round.getMatches())
				{
					lines.addAll(createTuples(match, changes, viewer.getSelectionHandler().getEdition()));
				}
			}
			else if(object instanceof ScheduleMatch)
			{
				ScheduleMatch match = (ScheduleMatch) object;
				lines.addAll(createTuples(match.getEntity(), changes, viewer.getSelectionHandler().getEdition()));
			}
			return lines;
		}
		
		@Override
		protected void finish(boolean changed) 
		{
			if(changed)
			{
				new ASyncRunnable()
				{
					@Override
					public void run()
					{
						viewer.repaint();
					}
				};
			}
		}
		
	}
	
	public PlayoffOverlay(ScheduleViewer viewer, ScheduleChanges changes)
	{
		super(viewer);
		this.changes = changes;
	}
	
	/**
	 * Passing null returns to showing the lines of every entity.
	 */
	public void select(ScheduleEntity<?> selection) 
	{
		this.selection = selection;
		viewer.repaint();
	}
	
	@Override
	public void paint(Schedule schedule, Axis xaxis, Axis yaxis, Graphics g) 
	{
		// Antialiasing and the colours set by drawLine are undone by popState, so they do not
		// carry over to other painting.
		g.pushState();
		g.setAntialias(SWT.ON);
		List<ScheduleEntity> entities = schedule.getEntities();
		if(selection == null)
		{
			for(ScheduleEntity<?> se : entities) 
			{
				for(Tuple<AxisSpan, AxisSpan> tuple : monitor.retrieve(se))
				{
					// selection is null in this branch, so hasSelection is false and a line is
					// black only when its to span has a location; otherwise it is gray.
					ConnectionOverlay.drawLine(g, tuple.getFirst(), tuple.getSecond(), xaxis, yaxis, selection != null, true, GUI.SWTColor(GUI.RGB_BLACK), 0.5f);
				}
			}
		}
		else
		{
			for(Tuple<AxisSpan, AxisSpan> tuple : monitor.retrieve(selection))
			{
				// Here hasSelection is true, so every line for the selected entity is black.
				ConnectionOverlay.drawLine(g, tuple.getFirst(), tuple.getSecond(), xaxis, yaxis, selection != null, true, GUI.SWTColor(GUI.RGB_BLACK), 0.5f);
			}
		}
		g.popState();
	}
	
	/**
	 * Gives zero, one or two lines, one for each team slot that holds a match, and skips any slot
	 * whose createTuple returned null.
	 */
	public static List<Tuple<AxisSpan, AxisSpan>> createTuples(Match match, ScheduleChanges changes, Edition edition)
	{
		List<Tuple<AxisSpan, AxisSpan>> lines = new ArrayList<Tuple<AxisSpan, AxisSpan>>();
		Entity homeTeam = match.getHomeTeam();
		Entity awayTeam = match.getAwayTeam();
		if(homeTeam instanceof Match)
		{
			Tuple<AxisSpan, AxisSpan> line = createTuple(match, (Match) homeTeam, changes, edition);
			if(line!=null) lines.add(line);
		}
		if(awayTeam instanceof Match)
		{
			Tuple<AxisSpan, AxisSpan> line = createTuple(match, (Match) awayTeam, changes, edition);
			if(line!=null) lines.add(line);
		}
		return lines;
	}
	
	/**
	 * The first span describes the match passed as from, and the second describes the match
	 * filling its slot. The result is null when either time or location is missing, when the two
	 * are the same match, or when they fall on different days.
	 */
	public static Tuple<AxisSpan, AxisSpan> createTuple(Match from, Match to, ScheduleChanges changes, Edition edition)
	{
		Date dateFrom = changes.getHashedMatchTime(from, edition);
		Date dateTo = changes.getHashedMatchTime(to, edition);
		if(dateFrom!=null && dateTo != null && !Util.equals(from, to))
		{
			Calendar calendarFrom = Util.createFromDate(dateFrom);
			Calendar calendarTo = Util.createFromDate(dateTo);
			
			// both times are shifted back five hours before comparing their days
			Calendar fromTmp = Util.createFromDate(calendarFrom.getTime());
			Calendar toTmp = Util.createFromDate(calendarTo.getTime());
			// Example: 01:00 on one day and 22:00 the day before become 20:00 and 17:00 on the
			// same day, so the line is kept.
			fromTmp.add(Calendar.HOUR, -5);
			toTmp.add(Calendar.HOUR, -5);
			if(fromTmp.get(Calendar.DAY_OF_YEAR) != toTmp.get(Calendar.DAY_OF_YEAR))
			{
				return null;
			}
			
			Location locationFrom = changes.getHashedMatchLocation(from, edition);
			Location locationTo = changes.getHashedMatchLocation(to, edition);
			long lengthFrom = changes.getMatchLength(from, edition);
			long lengthTo = changes.getMatchLength(to, edition);
			
			if(locationFrom != null && locationTo != null)
			{
				AxisSpanImp fromSpan = new AxisSpanImp();
				// Only the from span always carries a location, together with its start time and
				// length.
				fromSpan.set(SpanType.location, locationFrom, true);
				fromSpan.set(SpanType.startTime, calendarFrom, true);
				fromSpan.set(SpanType.timeSpan, lengthFrom, true);
				
				AxisSpanImp toSpan = new AxisSpanImp();
				toSpan.set(SpanType.startTime, calendarTo, true);
				toSpan.set(SpanType.timeSpan, lengthTo, true);
				
				toSpan.get(SpanType.location);
				// When both matches share a location, the to span gets none. drawLine then takes
				// both x values from the from span and, without a selection, draws the line gray.
				if(!locationFrom.equals(locationTo))
				{
					toSpan.set(SpanType.location, locationTo, true);
				}
				
				return Tuple.create(fromSpan, toSpan);
			}
		}
		return null;
	}
	
}
