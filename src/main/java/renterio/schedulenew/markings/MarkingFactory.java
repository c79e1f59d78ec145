/*
 * Collects markings for entities in a StructuredViewer from a list of MarkingMonitor instances.
 * While a highlight is set, it returns only that highlight, and only for the highlighted entities.
 * Monitors are queried through retreive with a Callback that refreshes the entity in the viewer
 * when a monitor reports an update. Adding or removing a monitor drops any highlight.
 */
package renterio.schedulenew.markings;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Entity;

import org.eclipse.jface.viewers.StructuredViewer;

import renterio.async.ASyncRunnable;
import renterio.async.Monitor;
import renterio.schedulenew.ScheduleViewer;

public class MarkingFactory {
	
	
	private class Callback implements Monitor.MonitorCallback<Marking> {

		@Override
		public void handleUpdate(final Object o, Marking value) {
			if (!viewer.getControl().isDisposed())
				if (viewer instanceof ScheduleViewer) {
					viewer.refresh((Entity)o);
				}
				else {
					new ASyncRunnable() {
						@Override
						public void run() {
							viewer.refresh((Entity)o);
						}
					};
				}
		}
		
	}
	
	private List<MarkingMonitor<?>> monitors = new ArrayList<MarkingMonitor<?>>();
	private Marking highlight;
	private List<? extends Entity> highlighted;
	private StructuredViewer viewer;
	private Callback callback;
	
	public MarkingFactory(StructuredViewer viewer) {
		this.viewer = viewer;
		callback = new Callback();
	}

	public void addMonitor(MarkingMonitor<?> monitor) {
		removeHighlight();
		monitors.add(monitor);
	}
	
	public void removeMonitor(MarkingMonitor<?> monitor) {
		removeHighlight();
		monitors.remove(monitor);
	}
	
	public List<Marking> getMarkings(Entity e) {
		List<Marking> markings = new ArrayList<Marking>();
		// A highlight replaces all monitor markings, so no monitor is queried while one is set.
		if (highlight != null) {
			if (highlighted.contains(e))
				markings.add(highlight);
		}
		else
			for (Monitor<Marking> factory : monitors) {
				Marking m = factory.retreive(e, callback);
				if (m != Marking.None)
					markings.add(m);
			}
		
		return markings;
	}

	public boolean hasMarkings() {
		return !monitors.isEmpty();
	}

	public void highligh(Marking marking, List<? extends Entity> highlighted) {
		this.highlight = marking;
		this.highlighted = highlighted;
	}

	public void removeHighlight() {
		this.highlight = null;
		this.highlighted = null;
	}

	public boolean hasHighlight() {
		return highlight != null;
	}
	
}
