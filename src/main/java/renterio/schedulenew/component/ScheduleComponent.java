/*
 * Abstract Draw2D tile that paints one schedule entry: a gradient body, a 20-pixel header with the
 * start time and status markers in the corner, and a 10-pixel footer with the end time. Subclasses
 * supply the base colour through getBgColor and per-key content through generateContent, and get
 * caches that content. Markings for each entity come from the viewer's MarkingFactory and are
 * cached too. When markings are in use but the entity matches none, the tile is drawn grey. Status
 * flags come from the viewer's monitor, whose update callback asks the viewer to redraw this
 * entry, and refresh() empties both caches so the next paint rebuilds them.
 */
package renterio.schedulenew.component;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Entity;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import renterio.DNDManager;
import renterio.async.Monitor;
import renterio.awt.CustomComponent;
import renterio.awt.StringWidthCache;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpanImp;
import renterio.schedulenew.component.dnd.ScheduleComponentDragSourceListener;
import renterio.schedulenew.control.Schedule;
import renterio.schedulenew.markings.Marking;
import renterio.schedulenew.markings.MarkingFactory;
import renterio.util.GUI;

public abstract class ScheduleComponent<T extends Entity> extends CustomComponent {
	/**
	 * Entry being shown; it supplies the wrapped entity, its axis span (startTime as a Calendar,
	 * timeSpan as a Long) and its change tracking.
	 */
	private ScheduleEntity<? extends T> scheduleEntity;
	protected ScheduleViewer viewer;
	protected Color background;
	protected MarkingFactory markingFactory;
		
	protected enum Sizes {
		 
		ThinLow,
		ThinHigh,
		WideLow,
		WideHigh;		
	}
	
 	/**
 	 * Lazy cache behind get(key); cleared by refresh().
 	 */
 	private Map<Object, Object> content =  Collections.synchronizedMap(new HashMap<Object, Object>());		
	/**
	 * Markings per entity, filled on first lookup by getMarkings(Entity) and cleared by refresh().
	 */
	private Map<Entity, List<Marking>> markings =  Collections.synchronizedMap(new HashMap<Entity, List<Marking>>());		
 	private Schedule schedule;
	private AxisSpan dragStart;
		
	public ScheduleComponent(ScheduleEntity<? extends T> scheduleEntity, ScheduleViewer viewer, Schedule schedule) {
		this.scheduleEntity = scheduleEntity;
		this.viewer = viewer;		
		this.markingFactory = viewer.getMarkingFactory();
		this.schedule = schedule;
	}

	
   /**
    * Shared by every instance; formats times as 24-hour hours and minutes.
    */
   protected static DateFormat dateFormat = new SimpleDateFormat("HH:mm");
   
   public Schedule getSchedule() {
	   return schedule;
   }
   
   /**
    * A bounds with zero width or zero height hides the tile. Any other size shows it again, and
    * setVisible(true) is only called when the tile is currently hidden.
    */
   public void setBounds(Rectangle r) {
	super.setBounds(r);
	if (r.width == 0 || r.height == 0) {
		setVisible(false);
	}
	else {
		if (!isVisible()) setVisible(true);
	}
   }

   protected void removeChange() {
	   scheduleEntity.removeChange();
   }
   
   protected boolean isChanged() {
	   return scheduleEntity.isChanged();
   }

	/**
	 * Unlike the other constructor, this one leaves schedule null and does not read info.
	 */
	public ScheduleComponent(ScheduleEntity<T> scheduleEntity, ScheduleViewer viewer, boolean info) {
		this.scheduleEntity = scheduleEntity;
		this.viewer = viewer;
		this.markingFactory = viewer.getMarkingFactory();
	}

	/**
	 * Keeps the colour in the background field as well as passing it to the superclass.
	 */
	public void setBackgroundColor(Color background) {
		this.background = background;
		super.setBackgroundColor(background);
	}

	/**
	 * Combines the two size thresholds. For example, an 80-wide, 30-high tile is not thin (80 is
	 * not under 60) but is low (30 is under 40), so it gets WideLow.
	 */
	public Sizes getLayoutSize() {
		if (isLow()) {
			if (isThin()) {
				return Sizes.ThinLow;
			}
			else {
				return Sizes.WideLow;				
			}
		}
		else {
			if (isThin()) {
				return Sizes.ThinHigh;
			}
			else {
				return Sizes.WideHigh;								
			}
		}		
	}
 
	protected boolean isLow() {
		return getHeight() < 40;
	}

	public int getHeight() {
		return getSize().height;
	}	
	
	public int getWidth() {
		return getSize().width;
	}

	protected boolean isThin() {
		return getWidth() < 60;
	}
	
	/**
	 * Assigns the inherited dragSourceListener field, bound to this viewer.
	 */
	public void initDND() {
		dragSourceListener = new ScheduleComponentDragSourceListener(viewer);
	}
	
	/**
	 * Asks the factory once per entity and reuses the list until refresh(). A null result is
	 * stored too, and containsKey then stops it from being recomputed.
	 */
	protected List<Marking> getMarkings(Entity entity) {
		if (!markings.containsKey(entity)) {
			markings.put(entity, markingFactory.getMarkings(entity));
		}
		return markings.get(entity);
	}
	
	/**
	 * Returns false when the factory has no markings at all, so a tile is greyed only when
	 * markings are in use and this entity matches none.
	 */
	protected boolean withoutMarkings(Entity entity) {
		if (!markingFactory.hasMarkings()) return false;
		return getMarkings(entity).isEmpty();
	}
	
	/**
	 * True only when every entity lacks markings, and an empty list gives true. The method's own
	 * type parameter T hides the class's T.
	 */
	protected <T extends Entity> boolean withoutMarkings(List<T> entities) {
		for (T e : entities) {
			if (!withoutMarkings(e)) return false;
		}
		return true;
	}
	
	protected List<Marking> getMarkings() {
		return getMarkings(scheduleEntity.getEntity());
	}
	
	protected boolean withoutMarkings() {
		if (!markingFactory.hasMarkings()) return false;
		return getMarkings().isEmpty();
	}
	
	public ScheduleEntity<? extends T> getScheduleEntity() {
		return scheduleEntity;
	}
	
	public ScheduleViewer getScheduleViewer() {
		return viewer;
	}
	
    /**
     * Casts the span's startTime to Calendar and formats its instant, e.g. 09:30.
     */
    protected String getStartTimeString() {
        return dateFormat.format(new Date(((Calendar)scheduleEntity.getAxisSpan().get(AxisSpan.SpanType.startTime)).getTimeInMillis()));
    }

    /**
     * End is the start in milliseconds plus the timeSpan Long, so a 09:30 start with a span of
     * 5400000 ms gives 11:00.
     */
    protected String getEndTimeString() {
        return dateFormat.format(new Date(((Calendar)scheduleEntity.getAxisSpan().get(AxisSpan.SpanType.startTime)).getTimeInMillis() + (Long)scheduleEntity.getAxisSpan().get(AxisSpan.SpanType.timeSpan)));
    }
    
    //cache the string widths
    private StringWidthCache endTimeStringWidth = new StringWidthCache();

	@Override
	protected void drawFooterFg(Graphics g) {
		// Skips the end time when the tile is shorter than header plus footer (20 + 10 = 30
		// pixels).
		if (getHeight() < getHeaderHeight() + getFooterHeight()) {
			return;
		}
		g.setAlpha(calcAlpha(1));
		// Font size 8 on Windows, 10 elsewhere.
		GUI.setFontSize(g, GUI.isWindows() ? 8 : 10);
        g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));		
        if (isThin()) {
        	String timeString = getEndTimeString();
        	// A thin tile centres the string: a tile 50 wide with text 30 wide gives x = 10. The
        	// text baseline area starts 13 pixels above the bottom edge.
        	int width = endTimeStringWidth.getWidth(g, timeString);
        	g.drawString(timeString, ((getWidth() - width) / 2), getHeight() - 13);
        }
        else {
        	// A wide tile places the end time at a fixed 27 pixels from the right edge.
        	g.drawString(getEndTimeString(), getWidth() - 27, getHeight() - 13);
        }
	}

	@Override
	protected void drawFooterBg(Graphics g) {
		   // The gradient runs from the footer colour, or grey when markings apply but none match,
		   // to white across the whole tile, but is filled only into the bottom 10 pixels. The
		   // Pattern holds a native resource and is disposed right after the fill.
		   Color color = withoutMarkings() ?  GUI.SWTColor(GUI.RGB_GRAY_LIGHT) : getFooterColor();
		   Pattern p = new Pattern(Display.getCurrent(), 0, 0, getSize().width, getSize().height, color, GUI.SWTColor(GUI.RGB_WHITE));
		   g.setBackgroundPattern(p);
		   g.fillRectangle(0, getHeight() - 10, getWidth(), 10);
		   p.dispose();

			g.setAlpha(calcAlpha(0.3f));
			g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
			g.drawRectangle(0, getHeight() - 10, getWidth() - 1, 9);
	}

	@Override
	protected void drawHeaderBg(Graphics g) {
		// The viewer's monitor supplies the status flags and calls back viewer.refresh for this
		// entry when they change.
		ScheduleComponentMonitorItem mi = getMonitorItem();
		   Color color = withoutMarkings() ?  GUI.SWTColor(GUI.RGB_GRAY_LIGHT) : getHeaderColor();
		   // Vertical gradient limited to the first 20 pixels, or to the tile height if that is
		   // smaller.
		   Pattern p = new Pattern(Display.getCurrent(), getWidth() / 2, 0, getWidth() / 2, Math.min(getHeight(), 20), color, GUI.SWTColor(GUI.RGB_WHITE));
		   g.setBackgroundPattern(p);
		   g.fillRectangle(0, 0, getWidth(), Math.min(getHeight(), 20));
		   p.dispose();
		   
			g.setAlpha(calcAlpha(0.3f));
			g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
			g.drawRectangle(0, 0, getWidth() - 1, 20);
			// The stream flag draws a green triangle with legs up to 22 pixels plus a white arrow.
			// After that, at most one of the following flags draws a triangle with legs up to 20
			// pixels over it. Their priority is red conflicts, arrives-after-match,
			// depart-before-match, yellow conflicts, then same-day arrival or departure.
			if (mi.hasSolidTangoStream) {
				   Path path = new Path(Display.getCurrent());
					 g.setBackgroundColor(GUI.SWTColor(new RGB(80, 220, 80)));
				   // The triangle spans the top-right corner with legs of min(height, 22), so a
				   // tile 15 high gets 15-pixel legs.
				   path.moveTo(getWidth() - Math.min(getHeight(), 22), 0);
				   path.lineTo(getWidth(), 0);
				   path.lineTo(getWidth(), Math.min(getHeight(), 22));
				   g.setAlpha(calcAlpha(1.0f));
				   g.fillPath(path);
				   path.dispose();
					g.setAlpha(calcAlpha(0.3f));
					g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
					g.drawLine(new org.eclipse.draw2d.geometry.Point(getWidth() - Math.min(getHeight(), 22), 0),	new org.eclipse.draw2d.geometry.Point(getWidth(), Math.min(getHeight(), 22)));				
					g.setBackgroundColor(GUI.SWTColor(new RGB(255, 255, 255)));		
					g.setAlpha(calcAlpha(1.0f));
					path = new Path(Display.getCurrent());
					// Small white arrow pointing right. With a full 20-pixel header its points are
					// (w-7, 3), (w-2, 7) and (w-7, 11).
					path.moveTo(getWidth() - 7, 3);
					path.lineTo(getWidth() - 2, Math.min(getHeight(), 20) / 2 - 3);
					path.lineTo(getWidth() - 7, Math.min(getHeight(), 20) - 9);
					g.setAlpha(calcAlpha(1.0f));	
					g.fillPath(path);
					path.dispose();
			
				
			}
			if (mi.hasRedConflicts) {
				   Path path = new Path(Display.getCurrent());
					 g.setBackgroundColor(GUI.SWTColor(new RGB(255, 0, 0)));
				   path.moveTo(getWidth() - Math.min(getHeight(), 20), 0);
				   path.lineTo(getWidth(), 0);
				   path.lineTo(getWidth(), Math.min(getHeight(), 20));
				   g.setAlpha(calcAlpha(1.0f));
				   g.fillPath(path);
				   path.dispose();
				   
					g.setAlpha(calcAlpha(0.3f));
					g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
					g.drawLine(new org.eclipse.draw2d.geometry.Point(getWidth() - Math.min(getHeight(), 20), 0),	new org.eclipse.draw2d.geometry.Point(getWidth(), Math.min(getHeight(), 20)));
				
			}
			else if (mi.arrivesAfterMatch) {
				   Path path = new Path(Display.getCurrent());
					 g.setBackgroundColor(GUI.SWTColor(new RGB(80, 80, 220)));
				   path.moveTo(getWidth() - Math.min(getHeight(), 20), 0);
				   path.lineTo(getWidth(), 0);
				   path.lineTo(getWidth(), Math.min(getHeight(), 20));
				   g.setAlpha(calcAlpha(1.0f));
				   g.fillPath(path);
				   path.dispose();
				   
					g.setAlpha(calcAlpha(0.3f));
					g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
					g.drawLine(new org.eclipse.draw2d.geometry.Point(getWidth() - Math.min(getHeight(), 20), 0),	new org.eclipse.draw2d.geometry.Point(getWidth(), Math.min(getHeight(), 20)));
                
					g.setBackgroundColor(GUI.SWTColor(new RGB(255, 0, 0)));
					g.setAlpha(calcAlpha(1.0f));
					// The two match-timing cases add a red 8-pixel dot near the top-right corner,
					// on top of the blue triangle.
					g.fillOval(getWidth() - 10, 2, 8, 8);
			
				
			}
			else if (mi.departBeforeMatch) {
				   Path path = new Path(Display.getCurrent());
					 g.setBackgroundColor(GUI.SWTColor(new RGB(80, 80, 220)));
				   path.moveTo(getWidth() - Math.min(getHeight(), 20), 0);
				   path.lineTo(getWidth(), 0);
				   path.lineTo(getWidth(), Math.min(getHeight(), 20));
				   g.setAlpha(calcAlpha(1.0f));
				   g.fillPath(path);
				   path.dispose();
				   
					g.setAlpha(calcAlpha(0.3f));
					g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
					g.drawLine(new org.eclipse.draw2d.geometry.Point(getWidth() - Math.min(getHeight(), 20), 0),	new org.eclipse.draw2d.geometry.Point(getWidth(), Math.min(getHeight(), 20)));
                 
					g.setBackgroundColor(GUI.SWTColor(new RGB(255, 0, 0)));
					g.setAlpha(calcAlpha(1.0f));
					g.fillOval(getWidth() - 10, 2, 8, 8);
							
				
			}
			else if (mi.hasYellowConflicts) {
				   Path path = new Path(Display.getCurrent());
					 g.setBackgroundColor(GUI.SWTColor(new RGB(255, 153, 0)));
				   path.moveTo(getWidth() - Math.min(getHeight(), 20), 0);
				   path.lineTo(getWidth(), 0);
				   path.lineTo(getWidth(), Math.min(getHeight(), 20));
				   g.setAlpha(calcAlpha(1.0f));
				   g.fillPath(path);
				   path.dispose();
				   
					g.setAlpha(calcAlpha(0.3f));
					g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
					g.drawLine(new org.eclipse.draw2d.geometry.Point(getWidth() - Math.min(getHeight(), 20), 0),	new org.eclipse.draw2d.geometry.Point(getWidth(), Math.min(getHeight(), 20)));
				
			}
			else if (mi.arrivesSameDay || mi.departsSameDay) {
				   Path path = new Path(Display.getCurrent());
					 g.setBackgroundColor(GUI.SWTColor(new RGB(80, 80, 220)));
				   path.moveTo(getWidth() - Math.min(getHeight(), 20), 0);
				   path.lineTo(getWidth(), 0);
				   path.lineTo(getWidth(), Math.min(getHeight(), 20));
				   g.setAlpha(calcAlpha(1.0f));
				   g.fillPath(path);
				   path.dispose();
				   
					g.setAlpha(calcAlpha(0.3f));
					g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
					g.drawLine(new org.eclipse.draw2d.geometry.Point(getWidth() - Math.min(getHeight(), 20), 0),	new org.eclipse.draw2d.geometry.Point(getWidth(), Math.min(getHeight(), 20)));
                    
			}
	}

	@Override
	public int getFooterHeight() {
		return 10;
	}

	@Override
	public int getHeaderHeight() {
		return 20;
	}

	/**
	 * Base colour of the tile; the header and footer use a lightened version of it.
	 */
	protected abstract Color getBgColor();
	
	protected Color getFooterColor() {
		Color c = getBgColor();
		return GUI.SWTColor(GUI.lighten(c.getRGB()));
		}

	protected Color getHeaderColor() {
		Color c = getBgColor();
		return GUI.SWTColor(GUI.lighten(c.getRGB()));
	}

	//cache the string widths
    private StringWidthCache startTimeStringWidth = new StringWidthCache();

	@Override
	protected void drawHeaderFg(Graphics g) {
		g.setAlpha(calcAlpha(1));
		GUI.setFontSize(g, GUI.isWindows() ? 8 : 10);
        g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));		
        // The start time normally sits 3 pixels down. In a tile shorter than the 20-pixel header
        // it is centred instead, so a height of 16 gives y = 1.
        int y = 3;
        if (getHeight() < getHeaderHeight()) {
        	y = getHeight() / 2 - 7;
        }
        if (isThin()) {
        	String timeString = getStartTimeString();
        	int width = startTimeStringWidth.getWidth(g, timeString);
        	g.drawString(timeString, ((getWidth() - width) / 2), y);
        }
        else {
        	g.drawString(getStartTimeString(), 5, y);
        }
	}

	@Override
	protected void drawBodyBg(Graphics g) {
		// Gradient from the base colour, or grey when markings apply but none match, to white,
		// followed by a faint one-pixel border.
		Color color = withoutMarkings() ? GUI.SWTColor(GUI.RGB_GRAY_LIGHT) : getBgColor();
		Pattern p = new Pattern(Display.getCurrent(), 0, 0, getSize().width, getSize().height, color, GUI.SWTColor(GUI.RGB_WHITE));
		g.setBackgroundPattern(p);
		g.fillRectangle(0, 0, getWidth(), getHeight());
		p.dispose();
	
		g.setAlpha(calcAlpha(0.3f));
		g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
		g.drawRectangle(0, 0, getWidth() - 1, getHeight() - 1);
	}

	/**
	 * Dark-blue frame drawn with 3-pixel lines, inset by one pixel.
	 */
	@Override
	public void drawHoover(Graphics g) {
			g.setAlpha(calcAlpha(0.7f));
			g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLUE_DARK));
			g.setLineWidth(Math.round(3f));
			g.drawRectangle(1, 1, getWidth() - 3, getHeight() - 3);
		
	}


	/**
	 * Same frame in orange. The hovered-and-selected state uses 0.3 here, while
	 * drawSelectedNotHoover uses 0.8.
	 */
	@Override
	public void drawSelected(Graphics g) {
			g.setAlpha(calcAlpha(0.3f));
			g.setForegroundColor(GUI.SWTColor(GUI.RGB_ORANGE));
			g.setLineWidth(Math.round(3f));
			g.drawRectangle(1, 1, getWidth() - 3, getHeight() - 3);
	}

	@Override
	public void drawSelectedNotHoover(Graphics g) {
			g.setAlpha(calcAlpha(0.8f));
			g.setForegroundColor(GUI.SWTColor(GUI.RGB_ORANGE));
			g.setLineWidth(Math.round(3f));
			g.drawRectangle(1, 1, getWidth() - 3, getHeight() - 3);
	}

   public void drawBodyFg(Graphics g) {
	}
    
   /**
    * Drops cached content and markings, so the next get and getMarkings calls rebuild them.
    */
   public void refresh() {
	   content.clear();
	   markings.clear();
   }
      
	@Override
	public boolean isSimple() {
		// Treated as simple when the superclass says so, or when the tile is greyed out by
		// markings and not hovered.
		return super.isSimple() || (withoutMarkings() && !isHoover());
	}


	/**
	 * Called by get on a cache miss; subclasses build the value for the key.
	 */
	public abstract Object generateContent(Object key);
	   
	/**
	 * A null from generateContent is cached too, because containsKey is true after the put.
	 */
	public Object get(Object key) {
		if (!content.containsKey(key)) {
			content.put(key, generateContent(key));
		}
		return content.get(key);
	}

	/**
	 * Removes the entry from the viewer, then registers it with DNDManager along with its schedule
	 * and AxisSpanImp.clone of its current span.
	 */
	public void startDrag(DragSourceEvent event, ScheduleViewer viewer) {
		viewer.remove(getScheduleEntity());
		DNDManager.setDrag(getScheduleEntity(), schedule, AxisSpanImp.clone(getScheduleEntity().getAxisSpan()));
	}

	public AxisSpan getDragStart() {
		return dragStart;
	}
	
	public void endDrag(DragSourceEvent event, ScheduleViewer viewer) {
		// When no drop took place, the viewer is refreshed, since startDrag already removed the
		// entry from it.
		if (event.detail == DND.DROP_NONE) {
			viewer.refresh();
		}
	}
	
	
	public ScheduleComponentMonitorItem getMonitorItem() {
		// The callback runs when the monitor reports a value for this entry and asks the viewer to
		// redraw only that entry.
		return viewer.getMonitor().retreive(getScheduleEntity(), new Monitor.MonitorCallback<ScheduleComponentMonitorItem>() {
			public void handleUpdate(Object o, ScheduleComponentMonitorItem value) {
				viewer.refresh(getScheduleEntity());				
			}});
	}		


}
