/*
 * Drives a ScheduleGrid through JFace's StructuredViewer contract, accepting only a
 * ScheduleEntityProvider as its content provider. Entities added or removed go to the provider
 * first, then to the registered listeners, then to every schedule in the grid. The refresh and
 * repaint variants fan out over a copy of the grid's schedule list. A ColorManager keeps the
 * highlight colours of tagged entities, and the drag calls are forwarded to the wrong-size overlay
 * when one is set.
 */
package renterio.schedulenew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import common.T;

import modules.common.iface.Entity;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

import renterio.SelectionHandler;
import renterio.async.ASyncRunnable;
import renterio.providers.label.NameableLabelProvider;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;
import renterio.schedulenew.component.ScheduleComponent;
import renterio.schedulenew.component.ScheduleComponentMonitor;
import renterio.schedulenew.component.ScheduleComponentProvider;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.component.ScheduleEntityProvider;
import renterio.schedulenew.control.Schedule;
import renterio.schedulenew.markings.MarkingFactory;
import renterio.schedulenew.overlay.CompositeWrongSizeOverlayImpl;
import renterio.schedulenew.snapon.SnapOn;
import renterio.util.ColorManager;

@SuppressWarnings("unchecked")
public class ScheduleViewer extends StructuredViewer {

	private ScheduleGrid							scheduleGrid;
	private ScheduleComponentProvider				componentProvider;
	private HashMap<String, NameableLabelProvider>	externalLabelMap;
	private ScheduleComponentMonitor				monitor;
	private SnapOn									snapon;
	private ScheduleEntityProvider					scheduleEntityProvider;
	private List<ScheduleListener>					listeners;
	private SelectionHandler						selectionHandler;
	private ColorManager<Entity>					tagColors		= new ColorManager<Entity>();
	private MarkingFactory							markingFactory	= new MarkingFactory(this);
	private ScheduleChanges							changes;
	private CompositeWrongSizeOverlayImpl			wrongSizeOverlay;

	public ScheduleViewer(Composite parent, int type) {
		scheduleGrid = new ScheduleGrid(parent, type);
		listeners = new ArrayList<ScheduleListener>();
		// The viewer is set at once, so schedules created later through the grid receive it.
		scheduleGrid.setViewer(this);
		externalLabelMap = new HashMap<String, NameableLabelProvider>();

		// The content provider is disposed together with the grid, if one is set.
		scheduleGrid.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent arg0) {
				if (getContentProvider() != null) {
					getContentProvider().dispose();
				}
			}
		});
	}

	public void setSelectionHandler(SelectionHandler selectionHandler) {
		this.selectionHandler = selectionHandler;
	}

	public void addListener(ScheduleListener listener) {
		listeners.add(listener);
	}

	public <T extends Entity> ScheduleComponent<T> createComponent(ScheduleEntity<T> entity, Schedule schedule) {
		return componentProvider.createComponent(entity, this, schedule);
	}

	public void show(AxisSpan span) {
		scheduleGrid.show(span);
	}

	@Override
	protected Widget doFindInputItem(Object arg0) {
		// Item widget lookup is not supported by this viewer, and the call throws.
		throw new RuntimeException(T.T("Det här gick inte!"));
	}

	@Override
	protected Widget doFindItem(Object arg0) {
		throw new RuntimeException(T.T("Det här gick inte!"));
	}

	@Override
	protected void doUpdateItem(Widget arg0, Object arg1, boolean arg2) {
		throw new RuntimeException(T.T("Det här gick inte!"));
	}

	@Override
	protected List getSelectionFromWidget() {
		throw new RuntimeException(T.T("Det här gick inte!"));
	}

	@Override
	protected void internalRefresh(Object object) {
		refresh(object);
	}

	@Override
	public void refresh(Object object, boolean arg1) {
		refresh(object);
	}

	@Override
	public void refresh(Object object) {
		// ScheduleEntity is tested first, so it goes to the asynchronous per-entity refresh.
		// Objects of any other type are ignored.
		if (object instanceof ScheduleEntity) {
			refresh((ScheduleEntity) object);
		} else
			if (object instanceof Entity) {
			refresh((Entity) object);
		}
	}

	@Override
	public void reveal(Object object) {
		throw new RuntimeException(T.T("Det här gick inte!"));
	}

	@Override
	protected void setSelectionToWidget(List list, boolean arg1) {
	}

	@Override
	public ScheduleGrid getControl() {
		return this.scheduleGrid;
	}

	@Override
	public void setContentProvider(IContentProvider contentProvider) {
		// Rejecting every other provider type keeps the cast in getContentProvider valid.
		if (contentProvider instanceof ScheduleEntityProvider) {
			super.setContentProvider(contentProvider);
		} else {
			throw new IllegalArgumentException("ScheduleViewer can only use ScheduleEntityProviders!");
		}
	}

	@Override
	public ScheduleEntityProvider getContentProvider() {
		return (ScheduleEntityProvider) super.getContentProvider();
	}

	/**
	 * One label provider is created per path on first use and then cached. It takes the selection
	 * handler set at that moment, so a later setSelectionHandler does not reach providers already
	 * cached.
	 */
	public ILabelProvider getLabelProvider(String path) {
		if (this.externalLabelMap.get(path) == null) {
			this.externalLabelMap.put(path, new NameableLabelProvider(path, this, selectionHandler));
		}
		return this.externalLabelMap.get(path);
	}

	public void makeRequest(final Schedule schedule) {
		new ASyncRunnable() {
			@Override
			public void run() {
				// Asks the content provider for this schedule's elements and hands them to the
				// schedule as a list.
				schedule.refresh(Arrays.asList((ScheduleEntity[]) ((IStructuredContentProvider) getContentProvider())
						.getElements(schedule)));
			}
		};
	}

	public void remove(ScheduleEntity se) {
		// The provider is updated before the listeners and the schedules are told, so they see the
		// new state when they query it.
		getContentProvider().remove(se);
		for (ScheduleListener sl : listeners) {
			sl.scheduleEntityRemoved(se);
		}
		for (Schedule s : scheduleGrid.getSchedules()) {
			s.remove(se);
		}
	}

	public void add(ScheduleEntity se) {
		getContentProvider().add(se);
		for (ScheduleListener sl : listeners) {
			sl.scheduleEntityAdded(se);
		}
		for (Schedule s : scheduleGrid.getSchedules()) {
			s.add(se);
		}
	}

	public void refresh(ScheduleEntity se) {
		// Iterating a copy keeps the loop safe if a schedule is added or removed during the
		// refresh.
		for (Schedule s : new ArrayList<Schedule>(scheduleGrid.getSchedules())) {
			s.refreshAsync(se);
		}
	}

	public void refresh(Entity e) {
		for (Schedule s : new ArrayList<Schedule>(scheduleGrid.getSchedules())) {
			s.refresh(e);
		}
	}

	@Override
	public void refresh() {
		for (Schedule s : new ArrayList<Schedule>(scheduleGrid.getSchedules())) {
			s.refresh();
		}
	}
	
	@Override
	public void refresh(boolean arg0) {
		for (Schedule s : new ArrayList<Schedule>(scheduleGrid.getSchedules())) {
			s.refresh(arg0);
		}
	}

	public void repaint() {

		for (Schedule s : new ArrayList<Schedule>(scheduleGrid.getSchedules())) {
			s.repaint();
		}
	}

	public void unselectAll() {
		for (Schedule s : new ArrayList<Schedule>(scheduleGrid.getSchedules())) {
			s.unselectAll();
			// The component provider is told about each schedule once that schedule's selection is
			// cleared.
			componentProvider.entityUnselected(s);
		}
	}

	public ScheduleComponentProvider getComponentProvider() {
		return componentProvider;
	}

	public void setComponentProvider(ScheduleComponentProvider componentProvider) {
		this.componentProvider = componentProvider;
	}

	public void setSnapon(SnapOn snapon) {
		this.snapon = snapon;
	}

	public SnapOn getSnapon() {
		return snapon;
	}

	public SelectionHandler getSelectionHandler() {
		return selectionHandler;
	}

	public void highlight(Entity... tags) {
		// With no arguments, the schedules are repainted and then every tag colour is cleared.
		// With arguments, only entities that are not yet tagged get a new colour, so a duplicate
		// keeps the colour it has.
		if (tags.length == 0) {
			repaint();
			tagColors.clear();
		} else {
			for (Entity e : tags) {
				if (!tagColors.hasColor(e)) {
					tagColors.add(e);
				}
			}
		}
	}

	public void downlight(Entity... tags) {
		// Untagged entities are skipped, so passing them has no effect.
		for (Entity e : tags) {
			if (tagColors.hasColor(e)) {
				tagColors.remove(e);
			}
		}
	}

	public boolean isTagged(Entity e) {
		return tagColors.hasColor(e);
	}

	public boolean hasTaggedEntities() {
		return !tagColors.isEmpty();
	}

	public boolean hasTaggedEntities(Class<? extends Entity> clazz) {
		return tagColors.hasColor(clazz);
	}

	public Color[] getTagColor(Entity e) {
		return tagColors.getColors(e);
	}

	public MarkingFactory getMarkingFactory() {
		return markingFactory;
	}

	public void addSchedule(Schedule schedule) {
		scheduleGrid.addSchedule(schedule);
	}

	public Control getScheduleGrid() {
		return scheduleGrid;
	}

	public List<ScheduleEntity> getScheduleEntities() {
		// Reads the entities from the first schedule only. An empty grid throws
		// IndexOutOfBoundsException.
		return scheduleGrid.getSchedules().get(0).getEntities();
	}

	public void clearTags() {
		tagColors.clear();
	}

	public Color getInverseTagColor(Object c) {
		return tagColors.getInverseTagColor(c);
	}

	public void setScheduleChanges(ScheduleChanges changes) {
		this.changes = changes;
		// Each call replaces the monitor with a new one, and getMonitor returns null until the
		// first call.
		monitor = new ScheduleComponentMonitor();
	}

	public ScheduleComponentMonitor getMonitor() {
		return monitor;
	}

	public ScheduleChanges getChanges() {
		return changes;
	}

	public void startDrag(ScheduleEntity<?> entity) {
		// Without an overlay, starting and ending a drag do nothing.
		if (wrongSizeOverlay != null) {
			wrongSizeOverlay.startDrag(entity);
		}
	}

	public void endDrag() {
		if (wrongSizeOverlay != null) {
			wrongSizeOverlay.endDrag();
		}
	}

	public void setWrongSizeOverlay(CompositeWrongSizeOverlayImpl wrongSizeOverlay) {
		this.wrongSizeOverlay = wrongSizeOverlay;
	}
}
