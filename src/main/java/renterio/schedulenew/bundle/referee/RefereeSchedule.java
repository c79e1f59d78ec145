/*
 * Shows a time-by-arena grid for one day, limited to the arenas where the chosen referee has
 * matches. It also dims the time outside that referee's available period. setReferee and show both
 * go through refreshReferee(), which reloads the arena columns for the day at the start of the
 * axis span and then clears and refreshes the entries. The cached query also carries the referee
 * taint, so referee changes can invalidate it.
 */
package renterio.schedulenew.bundle.referee;

import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.util.Calendar;
import java.util.List;

import modules.common.iface.Location;
import modules.referee.iface.Referee;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

import renterio.schedulenew.ScheduleLayout;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.axis.AxisPosition;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpanImp;
import renterio.schedulenew.axis.LocationAxisComponent;
import renterio.schedulenew.axis.TimeAxisComposite;
import renterio.schedulenew.control.Schedule;
import renterio.util.GUI;

public class RefereeSchedule extends Schedule
{
	/**
	 * Query loading arenas where a referee has matches in an edition and subcup on a given day
	 */
	@Cached( {Taints.schedule, Taints.general, Taints.referee})
	public static final Query getLocations = new Query(RefereeSchedule.class, 0, "SELECT DISTINCT a.* FROM sched.entityView_arenas AS a,\t\t\t\t" +
			"  sched.scheduleEntities AS se,\t\t\t\t" +
			"  cm.rel_refereeMatches AS rm,\t\t\t\t" +
			"  cm.matches AS m,\t\t\t\t" +
			"  cm.rounds AS r,\t\t\t\t" +
			"  cm.divisions AS d" +
			"	WHERE a.id = se.locationId AND" +
			"		  se.entityId = m.id AND" +
			"		  m.id = rm.matchId AND" +
			"		  rm.refereeId = %d AND" +
			"		  m.roundId = r.id AND" +
			"		  r.divisionId = d.id AND" +
			"		  d.editionId = %d AND" +
			"		  d.subcupId = %d AND" +
			"		  get_dayId(se.startTime/1000) = get_dayId(%tQ / 1000)" +
			"	ORDER BY a.lft");

	/**
	 * Assigned in createXAxis; refreshReferee sets its axis locations.
	 */
	private LocationAxisComponent lac;
	private CLabel label;
	/**
	 * Null until setReferee; while null, no arenas are loaded and no shading is drawn.
	 */
	private Referee referee;

	public RefereeSchedule(ScheduleViewer sv, Composite parent, int timeline)
	{
		super(sv, parent, timeline);
	}
	
	@Override
	protected Composite createControls(Composite parent)
	{
		Composite controls = new Composite(parent, SWT.NONE);
		FillLayout layout = new FillLayout();
		GUI.highlight(controls);
		layout.marginHeight = 12;
		controls.setLayout(layout);
		
		label = new CLabel(controls, SWT.CENTER);
		GUI.highlight(label);
		GUI.setMedium(label);
		
		// Prompt text that stays until a referee is set.
		label.setText(T.T("-=Välj en domare=-"));
		
		return controls;
	}
	
	@Override
	protected Figure createSchedule(Composite parent)
	{
		parent.setLayout(new FillLayout());
		
		// Painting order: background, border, grid dividers, children, then the availability
		// shading over everything.
		Figure panel = new Figure()
		{
			@Override
			public void repaint()
			{
				super.repaint();
			}
			
			public void paint(Graphics g)
			{
				paintFigure(g);
				paintBorder(g);
				
				// Draw arena dividers
				for (Integer i : getXAxis().getDividers())
				{
					// Every divider is a width-2 white stroke (Math.round(2.3f)) overlaid by a
					// width-1 light gray stroke on the same line.
					g.setForegroundColor(GUI.SWTColor(GUI.RGB_WHITE));
					g.setLineWidth(Math.round(2.3f));
					g.drawLine(i.intValue(), 0, i.intValue(), getSize().height);
					
					g.setForegroundColor(GUI.SWTColor(GUI.RGB_GRAY_LIGHT));
					g.setLineWidth(Math.round(1f));
					g.drawLine(i.intValue(), 0, i.intValue(), getSize().height);
				}
				// Draw time span dividers
				for (Integer i : getYAxis().getDividers())
				{
					g.setForegroundColor(GUI.SWTColor(GUI.RGB_WHITE));
					g.setLineWidth(Math.round(2.3f));
					g.drawLine(0, i.intValue(), getWidth(), i.intValue());
					
					g.setForegroundColor(GUI.SWTColor(GUI.RGB_GRAY_LIGHT));
					g.setLineWidth(Math.round(1f));
					g.drawLine(0, i.intValue(), getWidth(), i.intValue());
					
				}
				
				paintChildren(g);
				
				// Shade the time outside the referee's available period
				if (referee != null && !simple)
				{
					Calendar c = (Calendar)getYAxis().getAxisSpan().get(AxisSpan.SpanType.startTime);
					if (c != null)
					{
						// Looks up the referee's available time for the day shown; with no entry
						// nothing is shaded.
						Referee.RefereeTime time = referee.getTime(c);
						if (time != null)
						{	
							// Builds a span starting at time.from with length time.to - time.from
							// in milliseconds, so the y axis can convert it to pixels.
							AxisSpan span = new AxisSpanImp();
							span.set(AxisSpan.SpanType.startTime, Util.createFromMillis(time.from), false);
							span.set(AxisSpan.SpanType.timeSpan, (time.to-time.from), false);
							
							AxisPosition position = getYAxis().getPosition(span);
							// With alpha 175, white fills the area above the available period and
							// the area below it. Example: position 120 and length 200 on a 500 px
							// panel shade 0–120 and 320–500 (height 180).
							g.setAlpha(175);
							g.setBackgroundColor(GUI.SWTColor(GUI.RGB_WHITE));
							g.fillRectangle(0, 0, getWidth(), position.getPosition());
								
							g.fillRectangle(0, position.getPosition()+position.getLength(), getWidth(), getSize().height - (position.getPosition()+position.getLength()));
							
							// Restores full opacity before drawing the two boundary lines of the
							// available period.
							g.setAlpha(255);
							
							g.drawLine(0, position.getPosition(), getWidth(), position.getPosition());
							g.drawLine(0, position.getPosition() + position.getLength(), getWidth(), position.getPosition() + position.getLength());
						}
					}
				}
			}
		};
		// The panel is hosted on a double-buffered canvas through a LightweightSystem.
		panel.setPreferredSize(new Dimension(100,500));
		Canvas c = new Canvas(parent, SWT.DOUBLE_BUFFERED);
		LightweightSystem lws = new LightweightSystem(c);
		lws.setContents(panel);
		
		// Children are placed by ScheduleLayout from their position on both axes.
		panel.setLayoutManager(new ScheduleLayout(getXAxis(), getYAxis()));
		
		return panel;
	}
	@Override
	public Axis createXAxis(Composite parent)
	{
		// Create component, pass parent handle
		parent.setLayout(new FillLayout());
		
		lac = new LocationAxisComponent(parent, 8, this);
		lac.setSelectionHandler(sh);
		
		return lac.getAxis();
	}
	
	@Override
	public Axis createYAxis(Composite parent)
	{
		// Create component, pass parent handle
		parent.setLayout(new FillLayout());

		TimeAxisComposite composite = new TimeAxisComposite(parent, SWT.NONE);
		// The time axis is locked.
		composite.setLocked(true);
		return composite.getAxis();
	}
	
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed)
	{
		super.computeSize(wHint, hHint, changed);
		// Discards the computed size: the width is fixed at 300 and the height is unbounded.
		return new Point(300, Integer.MAX_VALUE);
	}

	public void setReferee(Referee referee)
	{
		this.referee = referee;

		// Reloads columns and entries right away for the new referee.
		refreshReferee();
	}

	public void refreshReferee()
	{
		// The day comes from the start of the current axis span, so refresh after the span
		// changes.
		refreshReferee((Calendar)getAxisSpan().get(AxisSpan.SpanType.startTime));
		clear();
		refresh();
	}
	@Override
	public void show(AxisSpan span)
	{
		// The parent updates the span first, and the referee arenas are then reloaded for the new
		// day.
		super.show(span);
		refreshReferee();
	}
	public void refreshReferee(Calendar calendar)
	{
		// With no referee the columns and label keep their previous state, though the callers
		// still clear and refresh.
		if (referee == null) return;

		getAxisSpan();

		// Fills the query's %d slots with referee, edition and subcup, and %tQ with the calendar
		// in epoch milliseconds, compared to match start times by day id.
		List<Location> locations = getLocations.getEntities(Location.class, referee, sh.getEdition(), sh.getSubCup(), calendar);

		lac.getAxis().setLocations(locations);

		GUI.setText(label, referee.getName().get("name"));
	}
}
