/*
 * Shows schedule entities on an SWT composite arranged around an x axis, a y axis, subclass-made
 * controls and a draw2d figure that holds one component per entity. The map from entity to
 * component and the figure's children are updated together by the add, remove and refresh methods.
 * Axis changes arrive through an inner listener, which refreshes through the viewer unless a drag
 * is pending. During drag and drop, dragEnter makes a gray preview component, dragOver moves it
 * along the axes and tests it with acceptDND, and drop removes the preview and asks the entity to
 * schedule itself. acceptDND relies on a cached list of x-overlapping entities, which is reset to
 * null whenever the entity set or the dragged x position changes.
 */
package renterio.schedulenew.control;

import common.Util;
import common.log.Logga;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Entity;
import modules.common.iface.Location;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

import renterio.DNDManager;
import renterio.SelectionHandler;
import renterio.SyncRunnable;
import renterio.async.ASyncRunnable;
import renterio.awt.CustomComponent;
import renterio.schedulenew.ScheduleLayout;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.axis.AxisListener;
import renterio.schedulenew.axis.AxisPosition;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpan.SpanType;
import renterio.schedulenew.axis.AxisSpanImp;
import renterio.schedulenew.component.GrayComponent;
import renterio.schedulenew.component.ScheduleComponent;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.component.ScheduleOutlineComponent;
import renterio.schedulenew.component.handles.ScheduleHandle;
import renterio.schedulenew.overlay.Overlay;
import renterio.schedulenew.snapon.SnapOn;
import renterio.util.GUI;

/**
 * An {@code Schedule} is a Composite that accepts
 * {@link ScheduleEntity}s for display in its {@link Axis} context.
 * 
 */
public abstract class Schedule extends Composite {

	/**
	 * Listens to both axes; the start time is compared, after Util.cleanSmallTimes, with the last
	 * one seen, so a change asks for a full refresh while an unchanged value only lays out the
	 * frame again.
	 */
	private class AListener implements AxisListener {
		/**
		 * Starts at 0, so the first span carrying a start time is almost always treated as a
		 * change.
		 */
		private long lastStartTime = 0;
		private Object lastLocation = null;
		
		@Override
		public void refresh(AxisSpan span) {
			new SyncRunnable<Object>() {
				@Override
				public Object run() {
					
					boolean refreshed = false;
					if (span.specifies(SpanType.startTime)) {
						// Cloned so that cleaning the small time fields does not alter the
						// calendar held by the span.
						Calendar c = (Calendar)((Calendar)span.get(SpanType.startTime)).clone();
						Util.cleanSmallTimes(c);
						if (lastStartTime != c.getTimeInMillis()) {
							refreshed = true;
							// The full refresh is skipped while DNDManager has a drag pending, yet
							// lastStartTime below is still updated, so that change will not
							// trigger a refresh later.
							if (DNDManager.peekDrag() == null)
								Schedule.this.refresh();
						} else {
							scheduleFrame.getLayoutManager().layout(scheduleFrame);
						}
						lastStartTime = c.getTimeInMillis();
					}
					
					// Unlike the start time, any span that specifies a location triggers a
					// refresh, even if the location is unchanged.
					if (span.specifies(SpanType.location)) {
						if (DNDManager.peekDrag() == null)
							Schedule.this.refresh();
						refreshed = true;
						lastLocation = span.get(SpanType.location);
					}
					
					return null;
				}
			}.start();
			
		}
		
		public void use(AxisSpan span) {
			scheduleViewer.show(span);
		}
		
		/**
		 * The no-argument refresh only repaints; it makes no request to the viewer.
		 */
		public void refresh() {
			scheduleFrame.repaint();
		}
		
		/**
		 * begin and end switch every component into and out of simple mode around an axis
		 * operation, repainting each time.
		 */
		public void begin() {
			setSimple(true);
			scheduleFrame.repaint();
		}
		
		public void end() {
			setSimple(false);
			scheduleFrame.repaint();
		}
		
	}
	
	/**
	 * Kept in step with the frame's children by addScheduleHandle and removeScheduleHandle.
	 */
	private List<ScheduleHandle> handles = new ArrayList<ScheduleHandle>();
	/**
	 * addOverlay keeps this list free of duplicates; getOverlay searches it in insertion order.
	 */
	protected List<Overlay> overlays = new ArrayList<Overlay>();

	protected ScheduleViewer scheduleViewer;
	/**
	 * Holds one component per entity; its key set is the schedule's list of entities.
	 */
	private Map<ScheduleEntity, ScheduleComponent> scheduleItems;
	private Location location;
	
	protected Figure scheduleFrame;
	protected Axis xAxis;
	protected Axis yAxis;
	protected SelectionHandler sh;
	/**
	 * Last value passed to setSimple; components receive the same flag.
	 */
	protected boolean simple;
	
	
	/**
	 * Unlike the three-argument constructor, this one does not register the schedule with the
	 * viewer through addSchedule.
	 */
	public Schedule(ScheduleViewer parent, int style) {
		super(parent.getControl(), style);
		scheduleViewer = parent;
		sh = parent.getSelectionHandler();
		scheduleItems = new HashMap<ScheduleEntity, ScheduleComponent>();
		// createContents runs inside the constructor, so subclass overrides of createXAxis,
		// createYAxis, createControls and createSchedule are called before the subclass's own
		// fields are initialized.
		createContents(this);
	}
	
	public Schedule(ScheduleViewer parent, Composite composite, int style) {
		super(composite, style);
		scheduleViewer = parent;
		sh = parent.getSelectionHandler();
		scheduleItems = new HashMap<ScheduleEntity, ScheduleComponent>();
		createContents(this);
		parent.addSchedule(this);
	}
	
	protected void createContents(Composite parent) {
		
		parent.setLayout(new FormLayout());
		
		final Composite composite = new Composite(parent, SWT.BORDER);
		composite.setLayout(new FormLayout());
		
		// Create Controls
		final Composite xac = new Composite(composite, SWT.NONE);
		xAxis = createXAxis(xac);
		xAxis.addListener(new AListener());
		
		Composite yac = new Composite(parent, SWT.NONE);		
		yAxis = createYAxis(yac);
		yAxis.addListener(new AListener());
		
		Composite controls = createControls(composite);
		controls.pack();
		// pack must come before this call, because the packed height of the controls is handed to
		// the y axis as its first offset.
		yAxis.setOffsets(controls.getBounds().height, 30); 
			
		Composite schedule = new Composite(parent, SWT.BORDER);
		schedule.setBackground(GUI.SWTColor(new RGB(0xFF,0xFF,0xFF)));
		scheduleFrame = createSchedule(schedule);
		
		// Arrange
		FormData data;
		
		data = new FormData();
		data.top		= new FormAttachment(controls, 0);
		data.left		= new FormAttachment(0, 0);
		data.right		= new FormAttachment(100, 0);
		// The x axis strip sits directly below the controls, with a fixed height of 70 pixels and
		// the full width of the bordered composite.
		data.height	= 70;

		xac.setLayoutData(data);
		
		data = new FormData();
		data.top		= new FormAttachment(0, 0);
		data.left		= new FormAttachment(0, 0);
		data.bottom	= new FormAttachment(100, 0);

		// The y axis composite spans the full height on the left edge; both the bordered composite
		// and the schedule area are attached 6 pixels to its right.
		yac.setLayoutData(data);
		
		
		data = new FormData();
		data.top		= new FormAttachment(0, 0);
		data.left	= new FormAttachment(yac, 6);
		data.right	= new FormAttachment(100, 0);

		composite.setLayoutData(data);
		
		data = new FormData();
		data.top		= new FormAttachment(0, 0);
		data.left	= new FormAttachment(yac, 6);
		data.bottom	= new FormAttachment(100, 0);
		data.right	= new FormAttachment(100, 0);

		schedule.setLayoutData(data);
		
		data = new FormData();
		data.top		= new FormAttachment(0, 0);
		data.left	= new FormAttachment(0, 0);
		data.right	= new FormAttachment(100, 0);
		
		controls.setLayoutData(data);
		
		controls.moveAbove(schedule);
		
	}
	
	protected abstract Composite createControls(Composite composite);

	protected abstract Figure createSchedule(Composite composite);

	public abstract Axis createXAxis(Composite contents);
	public abstract Axis createYAxis(Composite contents);
	
	public ScheduleViewer getScheduleViewer() {
		return scheduleViewer;
	}
	
	/**
	 * Only the Composite's own toDisplay conversion is applied; no offset of the figure inside the
	 * composite is added.
	 */
	public Point toDisplayFromFigure(Point start) {
		start = toDisplay(start);
		return start;
	}
	
	/**
	 * Set's the axis to view the range of {@code se}
	 * @param se the ScheduleEntity
	 * @return boolean representing whether or not it was possible to show the ScheduleEntity
	 */
	public synchronized boolean show(ScheduleEntity se) {
		// Both axes are given the same span, and the result is true whatever the axes do with it.
		xAxis.show(se.getAxisSpan());
		yAxis.show(se.getAxisSpan());
		return true;
	}

	public void show(AxisSpan span) {
		xAxis.show(span);
		yAxis.show(span);
		
	}
	
	public void addOverlay(Overlay overlay) {
		// Repaints only when the overlay is new, whereas removeOverlay repaints even when nothing
		// was removed.
		if (!overlays.contains(overlay)) {
			overlays.add(overlay);
			repaint();
		}
	}
	
	public void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
		repaint();
	}
	
	/**
	 * Add this entity to the Schedule
	 * @param se
	 */
	public synchronized void add(ScheduleEntity se) {
		// The component is created before the duplicate check, so re-adding an entity replaces its
		// old component in both the map and the figure.
		ScheduleComponent sc = scheduleViewer.createComponent(se, this);
		if(scheduleItems.containsKey(se)) {
			scheduleFrame.remove(scheduleItems.remove(se));
		}
		scheduleItems.put(se, sc);
		// Index 0 puts the component first in the child list, which draw2d paints first, so it
		// lies under later children.
		scheduleFrame.add(sc, 0);
		
		scheduleFrame.validate();
		// The entity set has changed, so the overlap cache is marked stale.
		xOverlapping = null;
	}
	
	protected void layoutPanel() {
		scheduleFrame.validate();
	}

	
	/**
	 * Returns false and repaints nothing when the entity is not registered; otherwise only the old
	 * bounds of the component are repainted.
	 */
	public synchronized boolean remove(ScheduleEntity se) {
		if(scheduleItems.containsKey(se)) {
			ScheduleComponent sc = scheduleItems.remove(se);
			Rectangle r = sc.getBounds();
			scheduleFrame.remove(sc);
			scheduleFrame.repaint(r);
			return true;
		}
		return false;
	}
	
	public void clear() {
		// The keys are copied because remove changes the map, which would break iteration over the
		// live key set.
		List<ScheduleEntity> ses = new ArrayList<ScheduleEntity>(scheduleItems.keySet());
		for(ScheduleEntity se : ses) {
			remove(se);
		}
	}

	public void setSimple(boolean simple) {
		this.simple = simple;
		for(ScheduleComponent<?> sc : scheduleItems.values()) {
			sc.setSimple(simple);
		}
	}
	
	/**
	 * Syncs the map with the given list. For example, if the map holds A and B and the list is B
	 * and C, A is removed, B gets se.refresh, and C gets a new component appended at the end of
	 * the children.
	 */
	public synchronized void refresh(List<ScheduleEntity<?>> ses) {
		ArrayList<ScheduleEntity> deathRow = new ArrayList<ScheduleEntity>(scheduleItems.keySet());
		deathRow.removeAll(ses);
		
		for(ScheduleEntity se : deathRow) {
			if(scheduleItems.containsKey(se)){
				ScheduleComponent sc = scheduleItems.remove(se);				
				// A component is detached only while the frame is still its parent, because
				// draw2d's Figure.remove rejects a figure that is not a child.
				if(sc.getParent() == scheduleFrame) {
					scheduleFrame.remove(sc);
				}
			}
		}
		
		for(ScheduleEntity se : ses) {
			if(!scheduleItems.containsKey(se)) {
				ScheduleComponent sc = scheduleViewer.createComponent(se, this);
				scheduleItems.put(se, sc);
				scheduleFrame.add(sc);
			}
			else {
				se.refresh();
			}
		}

		scheduleFrame.validate();
		scheduleFrame.repaint();
	}
	
	public void refresh() {
		// A full refresh is delegated to the viewer's makeRequest; nothing in this schedule
		// changes directly.
		scheduleViewer.makeRequest(this);

	}
	
	public void refresh(boolean shallow) {
		// A shallow refresh updates the existing components in place; otherwise the request goes
		// to the viewer.
		if(shallow) {
			for(ScheduleComponent<?> sc : scheduleItems.values()) {
				sc.refresh();
			}
			this.repaint();
		}
		else {
			refresh();
		}
	}
	
	public void repaint() {
		scheduleFrame.repaint();
	}
	
	public synchronized void refresh(ScheduleEntity entity) {
		// Every registered entity that contains the given one is laid out, refreshed and repainted
		// synchronously; the cast requires the frame's layout manager to be a ScheduleLayout.
		for (ScheduleEntity se : scheduleItems.keySet()) {
			if (se.contains(entity)) {
				((ScheduleLayout)scheduleFrame.getLayoutManager()).layout(scheduleItems.get(se));
				scheduleItems.get(se).refresh();
				scheduleItems.get(se).repaint();
			}
		}
	}
	
	/**
	 * Does the same work as refresh(ScheduleEntity), but inside ASyncRunnable instances.
	 */
	public synchronized void refreshAsync(ScheduleEntity entity) {
		for (final ScheduleEntity se : scheduleItems.keySet()) {
			if (se.contains(entity)) {
				new ASyncRunnable() {
					@Override
					public void run() {
						// Checked again inside the runnable, because the entity may have been
						// removed by the time it runs.
						if (scheduleItems.containsKey(se)) {
							((ScheduleLayout)scheduleFrame.getLayoutManager()).layout(scheduleItems.get(se));
							scheduleItems.get(se).refresh();
							scheduleItems.get(se).repaint();
						}
					}
				};
			}
		}
	}
	
	/**
	 * @return the xAxis
	 */
	public Axis<?> getXAxis() {
		return xAxis;
	}

	/**
	 * @return the yAxis
	 */
	public Axis<?> getYAxis() {
		return yAxis;
	}

	public AxisSpan getAxisSpan() {
		// Joins the spans of the two axes into one span describing the visible region.
		return AxisSpanImp.combine(xAxis.getAxisSpan(), yAxis.getAxisSpan());
	}
	
	public void doLayout() {
		scheduleFrame.getLayoutManager().layout(scheduleFrame);
		scheduleFrame.repaint();
	}

	/**
	 * Clears the overlap cache and builds a gray preview for the entity DNDManager is dragging.
	 * The preview is returned even when it is rejected, and in that case it is not added to the
	 * frame.
	 */
	public ScheduleComponent dragEnter(DropTargetEvent event) {
		xOverlapping = null;
		
		ScheduleEntity se = (ScheduleEntity)DNDManager.peekDrag();
		ScheduleComponent sc = new GrayComponent((ScheduleEntity)DNDManager.peekDrag(), this.getScheduleViewer(), this);
		// Covers the case where the original position fixes the start time but not the time span.
		// The y position stays at the entity's current position, the distance to the pointer
		// becomes the second value, and the snap-on resets any computed calendar to the entity's
		// existing start time. Overlap is then tested without moveToFit.
		if (DNDManager.peekOriginalPosition() != null && ((AxisSpan)DNDManager.peekOriginalPosition()).isFinal(SpanType.startTime) && !((AxisSpan)DNDManager.peekOriginalPosition()).isFinal(SpanType.timeSpan)) {

			AxisPosition p = this.getYAxis().getPosition(se);
			AxisPosition apy = new AxisPosition(p.getPosition(), event.y - p.getPosition());
			final Calendar calendar = (Calendar)se.getAxisSpan().get(SpanType.startTime);
			this.getYAxis().update(this, sc.getScheduleEntity(), apy, new SnapOn() {
				@Override
				public int getSnapOn() {
					return 1;
				}

				@Override
				public void snapOn(Schedule schedule, ScheduleEntity se, Calendar c, Axis xAxis) {
					c.setTime(calendar.getTime());
				}
			});
			
			this.getScheduleViewer().getComponentProvider().entitySelected(se, this);
			if(acceptDND(se, false)) {
				add(sc);
				// & binds tighter than |, so the result keeps whichever of COPY and MOVE the
				// source offers; if operations is COPY|MOVE, both bits are set.
				event.detail = DND.DROP_COPY & event.operations | DND.DROP_MOVE & event.operations;	
			}
			else {
				Logga.Debug("ScheduleDND", "acceptDND == false in dragEnter!");
			}
		} else {
			// In the general case both axes take the pointer position with the viewer's snap-on,
			// and acceptDND is called with moveToFit true.
			AxisPosition apx = new AxisPosition(event.x,0);
			AxisPosition apy = new AxisPosition(event.y,0);
			this.getXAxis().update(this, se, apx, scheduleViewer.getSnapon());
			this.getYAxis().update(this, se, apy, scheduleViewer.getSnapon());
			
			this.getScheduleViewer().getComponentProvider().entitySelected(se, this);
			if(acceptDND(se)) {
				add(sc);
				event.detail = DND.DROP_COPY & event.operations | DND.DROP_MOVE & event.operations;	
			}
			else {
				Logga.Debug("ScheduleDND", "acceptDND == false in dragEnter!");
			}
		}
		return sc;
	}
	
	/**
	 * The cache ignores which entity it was built for: once filled, it is reused for any entity
	 * until something sets it back to null, so callers must reset it whenever the dragged entity
	 * or its x span changes.
	 */
	private void updateXOverlapping(ScheduleEntity se) {
		if(xOverlapping == null) {
			xOverlapping = new ArrayList<ScheduleEntity>();
			for(ScheduleEntity entity : scheduleItems.keySet()) {
				if(!entity.equals(se) && this.getXAxis().isOverlapping(se.getAxisSpan(), entity.getAxisSpan(), false)) {
					xOverlapping.add(entity);
				}
			}
		}
	}
	
	//There are three different concepts of time being used here.  The Java timestamp system (System.currentTimeMillis()),
	//the Calendar event spans (se.getAxisSpan()), and the next two are shared between the former and the latter, 
	//but are all in Java timestamp.  lastTime is the time, in Java Timestamp format, at which it was last worked on
	//something.  lastDuration is the time it took to do the last thing, in Java Timestamp format.  lastTime can be used
	//in conjunction with System.currentTimeMillis() to tell if a certain amount of time has passed.
	private long lastTime = 0;
	/**
	 * During a drag this first holds the start timestamp of a pass, and then the elapsed
	 * milliseconds of that pass.
	 */
	private long lastDuration = 0;
	/**
	 * Detail from the last full pass, returned again for events that arrive while dragOver is
	 * throttled.
	 */
	private int lastDetail;
	
	public void dragOver(ScheduleComponent sc, DropTargetEvent event) {
		// Throttles drag handling. If the last pass took 20 ms and ended at 1000, any event before
		// 1030 reuses lastDetail. Only the general branch updates lastTime, so the fixed-start
		// branch is throttled only by earlier general passes.
		if ( System.currentTimeMillis() < lastTime + lastDuration * 1.5  ) {
			event.detail = lastDetail;
			return;
		}
		
		if (DNDManager.peekOriginalPosition() != null && ((AxisSpan)DNDManager.peekOriginalPosition()).isFinal(SpanType.startTime) && !((AxisSpan)DNDManager.peekOriginalPosition()).isFinal(SpanType.timeSpan)) {
			
			AxisPosition p = this.getYAxis().getPosition(sc.getScheduleEntity());
			AxisPosition apy = new AxisPosition(p.getPosition(), event.y - p.getPosition());
			final Calendar calendar = (Calendar)sc.getScheduleEntity().getAxisSpan().get(SpanType.startTime);
			this.getYAxis().update(this, sc.getScheduleEntity(), apy, new SnapOn() {
				@Override
				public int getSnapOn() {
					return 1;
				}
				
				@Override
				public void snapOn(Schedule schedule, ScheduleEntity se, Calendar c, Axis xAxis) {
					c.setTime(calendar.getTime());
				}
			});
			
			
			// The time span is rounded down to whole multiples of the snap-on in minutes. With a
			// snap-on of 15, the step is 900000 ms, so 2000000 becomes 2 steps, or 1800000. A
			// snap-on of 0 would divide by zero here.
			long timeSpan = (Long)sc.getScheduleEntity().getAxisSpan().get(SpanType.timeSpan);
			timeSpan = ((timeSpan/(scheduleViewer.getSnapon().getSnapOn()*60*1000))*scheduleViewer.getSnapon().getSnapOn()*60*1000);
			sc.getScheduleEntity().getAxisSpan().set(SpanType.timeSpan, timeSpan, false);

			if(acceptDND(sc.getScheduleEntity(), false)) {
				addOrLayout(sc);
				event.detail = DND.DROP_COPY & event.operations | DND.DROP_MOVE & event.operations;
			}
			else {
				// A rejected preview is taken off the frame and the drop is refused; addOrLayout
				// brings it back once a later pass accepts it.
				remove(sc);
				event.detail = DND.DROP_NONE;
			}
		} else {
			lastDuration = System.currentTimeMillis();
			
			AxisPosition apx = new AxisPosition(event.x,0);
			// Half the component's height is subtracted so the pointer sits at the preview's
			// vertical middle.
			AxisPosition apy = new AxisPosition(event.y-sc.getHeight()/2,0);

			boolean changed = this.getXAxis().update(this, sc.getScheduleEntity(), apx, scheduleViewer.getSnapon());
			// Overlaps on x depend on the x span, so the cache is cleared only when the x update
			// reports a change.
			if (changed)
				xOverlapping = null;
			
			this.getYAxis().update(this, sc.getScheduleEntity(), apy, scheduleViewer.getSnapon());
			if(acceptDND(sc.getScheduleEntity())) {
				addOrLayout(sc);
				event.detail = DND.DROP_COPY & event.operations | DND.DROP_MOVE & event.operations;
			}
			else {
				remove(sc);
				event.detail = DND.DROP_NONE;
			}
			lastDetail = event.detail;
			lastTime = System.currentTimeMillis();
			lastDuration = System.currentTimeMillis() - lastDuration;
		}
	}
	
	/**
	 * Resize handles move only along y: a fresh span is computed from the pointer plus the
	 * handle's drag offset, handed to the handle, and always accepted.
	 */
	public void dragOver(ScheduleHandle drag, DropTargetEvent event) {
		
		AxisPosition apy = new AxisPosition(event.y + drag.getDragOffset(),0);
		AxisSpan span = new AxisSpanImp();
		this.getYAxis().update(span, apy, scheduleViewer.getSnapon());
		drag.dragTo(span);
		event.detail = DND.DROP_COPY & event.operations | DND.DROP_MOVE & event.operations;
		
	}

	/**
	 * null means the cache is stale and will be rebuilt by the next updateXOverlapping.
	 */
	private List<ScheduleEntity> xOverlapping = null;
	
	public synchronized boolean acceptDND(ScheduleEntity se) {
		return acceptDND(se, true);
	}
	
	/**
	 * Skips entities equal to or contained by se. If any cached entity clashes on y with moveToFit
	 * passed through, every cached entity is tested again with moveToFit false, and the first
	 * remaining clash rejects. Otherwise both axes must report that they handle se.
	 */
	public synchronized boolean acceptDND(ScheduleEntity se, boolean moveToFit) {
		updateXOverlapping(se);
		
		for(ScheduleEntity entity : xOverlapping) {
			if(!entity.equals(se) && !se.contains(entity) && this.getYAxis().isOverlapping(se.getAxisSpan(), entity.getAxisSpan(), moveToFit)) {
				for(ScheduleEntity e : xOverlapping) {
					if(!e.equals(se) && !se.contains(e) && this.getYAxis().isOverlapping(se.getAxisSpan(), e.getAxisSpan(), false)) {
						return false;
					}
				}
			}
		}
		return this.getXAxis().handles(se) && this.getYAxis().handles(se);
		
	}
	
	public void dropAccept(ScheduleComponent sc, DropTargetEvent event) {
		// A rejected drop clears the cache and takes the preview off the frame.
		if(!acceptDND(sc.getScheduleEntity())) {
			event.detail = DND.DROP_NONE;
			xOverlapping = null;
			remove(sc);
		}
	}

	public void drop(ScheduleComponent sc, DropTargetEvent event) {
		// The preview is removed first in every case; because of short-circuit evaluation,
		// schedule() is called only when acceptDND passes.
		remove(sc);

		if (!acceptDND(sc.getScheduleEntity()) || sc.getScheduleEntity().schedule() == false) {
			xOverlapping = null;
			event.detail = DND.DROP_NONE;
		} else {
			// On success, the components of registered entities that contain the dropped one are
			// laid out and refreshed.
			refresh(sc.getScheduleEntity());
			this.repaint();
			event.detail = DND.DROP_MOVE;
			xOverlapping = null;
		}
	}
	
	
	public void remove(ScheduleComponent sc) {
		// The bounds are read before removal so the vacated area can be repainted; nothing happens
		// when sc is not a child.
		Rectangle r = sc.getBounds();
		if(scheduleFrame.getChildren().contains(sc)) {
			scheduleFrame.remove(sc);
			scheduleFrame.repaint(r);
		}
	}
	
	public void add(ScheduleComponent sc) {
		// Added with a plain Object as its constraint, then moved to the front of the live child
		// list so it is painted under the other components.
		scheduleFrame.add(sc, new Object());
		scheduleFrame.getChildren().remove(sc);
		scheduleFrame.getChildren().add(0, sc);
	}
	
	public void layout(ScheduleComponent sc) {
		scheduleFrame.getLayoutManager().layout(sc);
	}
	
	public void addOrLayout(ScheduleComponent sc) {
		// A preview already in the frame is only laid out again; otherwise it is inserted exactly
		// as add(ScheduleComponent) does.
		if(scheduleFrame.getChildren().contains(sc)) {
			scheduleFrame.getLayoutManager().layout(sc);
		}
		else {
			scheduleFrame.add(sc, new Object());
			scheduleFrame.getChildren().remove(sc);
			scheduleFrame.getChildren().add(0, sc);
		}
	}

	public synchronized void refresh(Entity entity) {
		for (ScheduleEntity se : scheduleItems.keySet()) {
			if (se.contains(entity)) {
				// The refresh is synchronous while the repaint is deferred; the null check covers
				// the entity being removed before the runnable runs.
				scheduleItems.get(se).refresh();
				new ASyncRunnable() {
					@Override
					public void run() {
						if (scheduleItems.get(se) != null) {
							scheduleItems.get(se).repaint();
						}
					}
				};
			}
		}
	}

	public List<ScheduleEntity> getEntities() {
		// Returns a copy, so callers can change the list without touching the map.
		return new ArrayList<ScheduleEntity>(scheduleItems.keySet());
	}
	
	public List<ScheduleEntity> getXOverlapping(ScheduleEntity se) {
		// The copy shields the cache from callers; the content may still come from a cache built
		// for another entity, as described at updateXOverlapping.
		updateXOverlapping(se);
		return new ArrayList<ScheduleEntity>(xOverlapping);
	}

	public int getWidth() {
		return scheduleFrame.getSize().width;
	}

	public void addScheduleHandle(ScheduleHandle handle) {
		handles.add(handle);
		scheduleFrame.add(handle);
	}
	
	public void addOutline(ScheduleOutlineComponent outline) {
		scheduleFrame.add(outline);
	}
	
	public void removeOutline(ScheduleOutlineComponent outline) {
		scheduleFrame.remove(outline);
	}

	@SuppressWarnings("unchecked")
	public <T extends ScheduleHandle> T removeScheduleHandle(T handle) {
		// Returns null when the handle is not registered. Removing by index returns the stored
		// instance, and that instance is what leaves the figure.
		if (handles.contains(handle)) {
			ScheduleHandle removed = handles.remove(handles.indexOf(handle));
			scheduleFrame.remove(removed);
			return (T)removed;
		} else {
			return null;
		}
	}

	public void unselectAll() {
		for (ScheduleComponent sc : scheduleItems.values()) {
			sc.select(false);
		}
	}

	public boolean testDND(ScheduleEntity<?> se) {
		// The cache is cleared before and after the test, so the test neither reads nor leaves
		// behind a list for another entity; moveToFit is off.
		xOverlapping = null;
		boolean accept = acceptDND(se, false);
		xOverlapping = null;
		return accept;
		
	}

	/**
	 * The component or handle of this schedule whose drags go through the given listener, or null.
	 */
	public synchronized CustomComponent getDragSource(DragSourceListener listener) {
		// Entity components are searched before handles, and the first match on the same listener
		// instance wins.
		for (ScheduleComponent sc : scheduleItems.values()) {
			if (sc.dragSourceListener == listener)
				return sc;
		}
		for (ScheduleHandle handle : handles) {
			if (handle.dragSourceListener == listener)
				return handle;
		}
		return null;
	}

	public boolean hasHandle(ScheduleHandle handle) {
		return handles.contains(handle);
	}

	@SuppressWarnings("unchecked")
	public <T extends Overlay> T getOverlay(Class<T> overlayClass) {
		// Returns the first overlay, in insertion order, that is an instance of the class,
		// subclasses included.
		for (Overlay overlay : overlays) {
			if (overlayClass.isInstance(overlay)) {
				return (T)overlay;
			}
		}
		
		return null;
		
	}
	
}
