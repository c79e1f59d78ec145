/*
 * Shows a grid of arenas across and time down for one day, limited either to the arenas used by a
 * chosen category's matches or to the arenas of a chosen area. setCategory and setArea each clear
 * the other choice, then call refreshCategory with the start of the current axis span.
 * refreshCategory picks the arena list, pushes it to the location axis and retitles the header
 * label. clear and refresh then redraw the grid. refreshCategory relies on lac and label, which
 * createXAxis and createControls assign.
 */
package renterio.schedulenew.bundle.referee;

import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.sort.WeightUtil;

import db.Query;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Category;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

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
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.LocationAxisComponent;
import renterio.schedulenew.axis.TimeAxisComposite;
import renterio.schedulenew.control.Schedule;
import renterio.util.GUI;

public class RefereeOverviewSchedule extends Schedule
{
	/**
	 * Query loading arenas used by matches of a category in an edition and subcup on a given day
	 */
	@Cached( {Taints.schedule, Taints.general})
	private static final Query getLocationsByCategory = new Query(RefereeOverviewSchedule.class, 1, "SELECT DISTINCT a.* FROM sched.entityView_arenas AS a," +
			"			     sched.scheduleEntities AS se," +
			"				 cm.matches AS m," +
			"				 cm.rounds AS r," +
			"				 cm.divisions AS d" +
			"		WHERE a.id = se.locationId AND" +
			"			  se.entityId = m.id AND" +
			"		      m.roundId = r.id AND" +
			"			  r.divisionId = d.id AND" +
			"			  d.categoryId = %d AND" +
			"			  d.editionId = %d AND" +
			"			  d.subcupId = %d AND" +
			"			  get_dayId(se.startTime/1000) = get_dayId(%tQ / 1000)" +
			"		ORDER BY lft");
	

	/**
	 * Location axis component built in createXAxis; refreshCategory replaces the arena list on its
	 * axis.
	 */
	private LocationAxisComponent lac;
	private CLabel label;
	/**
	 * category and area are never both kept by the setters: each nulls the other, and
	 * refreshCategory branches on category being null.
	 */
	private Category category;
	private Location area;

	public RefereeOverviewSchedule(ScheduleViewer sv, int timeline)
	{
		super(sv, timeline);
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
		
		// Initial header text, shown until refreshCategory sets the label from the current
		// selection.
		label.setText("Boys 16");
		
		return controls;
	}
	
	@Override
	protected Figure createSchedule(Composite parent)
	{
		parent.setLayout(new FillLayout());
		
		// Paints background and border first, then the grid lines, and children last, so the
		// schedule entries sit above the grid.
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
					// Each divider is drawn twice at the same x: white at width Math.round(2.3f) =
					// 2, then light gray at width 1, leaving a gray line edged in white.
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
			}
		};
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
		
		// Assigns lac, which refreshCategory dereferences, and shares the schedule's selection
		// handler with the axis.
		lac = new LocationAxisComponent(parent, 8, this);
		lac.setSelectionHandler(sh);
		
		return lac.getAxis();
	}
	
	@Override
	public Axis createYAxis(Composite parent)
	{
		// Create component, pass parent handle
		parent.setLayout(new FillLayout());
		
		TimeAxisComposite axisComposite = new TimeAxisComposite(parent, SWT.NONE);
		// The time axis is locked.
		axisComposite.setLocked(true);
		return axisComposite.getAxis();
	}
	
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed)
	{
		Point p = super.computeSize(wHint, hHint, changed);
		// Keeps the computed width but reports an unbounded height whatever hHint is.
		return new Point(p.x, Integer.MAX_VALUE);
	}

	public void setCategory(Category category)
	{
		this.category = category;
		this.area = null;
		
		// Only the day of this start time matters, because the query compares day ids.
		refreshCategory((Calendar)getAxisSpan().get(AxisSpan.SpanType.startTime));
		clear();
		refresh();
	}
	
	public void setArea(Location area)
	{
		this.category = null;
		this.area = area;
		
		refreshCategory((Calendar)getAxisSpan().get(AxisSpan.SpanType.startTime));
		clear();
		refresh();
	}
	
	public Category getCategory()
	{
		return category;
	}
	
	/**
	 * Chooses the arenas for the grid: a single arena, every arena of the edition, the arenas of
	 * one area, or the arenas the category plays on that day.
	 */
	public void refreshCategory(Calendar startTime)
	{
		getAxisSpan();
		
		List<Location> arenas = null;
		if (category == null)
		{
			if (area instanceof Arena)
			{
				// An arena chosen as the area is the only column.
				arenas = Collections.singletonList(area);
				GUI.setText(label, T.T("Spelplan:"));
			}
			else if (area.equals(LocationImpl.getEarth()))
			{
				// The earth location stands for every area, so the arenas of all areas in the
				// edition are flattened into one list.
				arenas = Util.convertList(ArenaImpl.getAreaArenas(sh.getEdition()).flatValues());
				GUI.setText(label, T.T("Alla planer"));
			}
			else
			{
				// Otherwise the arenas listed under this area in the edition's area map are used.
				arenas = Util.convertList(ArenaImpl.getAreaArenas(sh.getEdition()).get(area));
				GUI.setText(label, area.getName().get("name"));
			}
		}
		else
		{
			// Fills the query's three %d slots with category, edition and subcup, and its %tQ slot
			// with startTime as epoch milliseconds, which the SQL divides by 1000 before
			// get_dayId.
			List<Arena> _arenas = getLocationsByCategory.getEntities(Arena.class, category, sh.getEdition(), sh.getSubCup(), startTime);
			// Re-sorts by weight, so the SQL order by lft does not decide the column order.
			WeightUtil.sortArenas(_arenas);
			arenas = Util.convertList(_arenas);
			GUI.setText(label, category.getName().get("name"));
		}
	
		// Replaces the columns only; the setters call clear and refresh afterwards to redraw the
		// entries.
		lac.getAxis().setLocations(arenas);
	}
}
