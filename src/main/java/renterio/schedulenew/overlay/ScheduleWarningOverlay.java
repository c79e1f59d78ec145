/*
 * Draws undirected warning lines between matches scheduled too tightly: orange for conflicts found
 * by the default check, red for those also found with a zero argument. refresh clears the
 * composite and rebuilds it from ScheduleChanges for the edition last passed to refresh(Edition).
 * The constructor registers a minimal StructuredViewer with ScheduleChanges, so a refresh of that
 * viewer starts an AsyncTask that rebuilds the lines and repaints. The enabled flag only gates
 * paint.
 */
package renterio.schedulenew.overlay;

import common.Tuple;

import java.util.List;
import java.util.Map;

import modules.cup.iface.Edition;
import modules.cup.iface.Match;

import org.eclipse.draw2d.Graphics;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

import renterio.async.AsyncTask;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.bundle.cupmanager.MatchConnections;
import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;
import renterio.schedulenew.control.Schedule;
import renterio.util.GUI;

/**
 * An overlay viewing tight scheduling conflicts between matches
 */
public class ScheduleWarningOverlay extends CompositeOverlay {

	private boolean enabled;
	private ScheduleChanges changes;

	public ScheduleWarningOverlay(ScheduleViewer viewer, ScheduleChanges changes) {
		super(viewer);
		this.changes = changes;
		
		// Every other StructuredViewer method here is empty or returns null; internalRefresh is
		// the one that does work.
		changes.addViewer(new StructuredViewer() {
			public Control getControl() {
				return null;
			}
			protected void doUpdateItem(Widget item, Object element, boolean fullMap) {
			}
			protected Widget doFindItem(Object element) {
				return null;
			}
			protected Widget doFindInputItem(Object element) {
				return null;
			}
			public void reveal(Object element) {
			}
			
			protected void internalRefresh(Object element) {
				// runTask rebuilds the overlays through the outer refresh(), and updateGUI
				// repaints the viewer.
				new AsyncTask(GUI.PRIORITY_NOT_IMPORTANT) {
					protected void updateGUI() {
						viewer.repaint();
					}
					protected void runTask() {
						ScheduleWarningOverlay.this.refresh();
					}
				}.start();
			}
			
			protected List getSelectionFromWidget() {
				return null;
			}
			
			protected void setSelectionToWidget(List l, boolean reveal) {
			}
		});
	}

	public void paint(Schedule schedule, Axis xaxis, Axis yaxis, Graphics g) {
		
		if (enabled)
			super.paint(schedule, xaxis, yaxis, g);
	}

	/**
	 * Null until refresh(Edition) is called; while null, refresh() only clears.
	 */
	private Edition edition;
	
	public void refresh(Edition edition) {
		this.edition = edition;
		refresh();
	}
	
	public void refresh() {
		clear();
		
		if (edition != null) {
			
			Map<Match, MatchConnections.Connections> yellowConflicts = changes.getTightConflicts(edition);
			// The call with 0 gives the red set; the one-argument call gives the orange set.
			Map<Match, MatchConnections.Connections> redConflicts = changes.getTightConflicts(edition, 0);
			
			for (Match m1 : yellowConflicts.keySet()) {
				for (Match m2 : yellowConflicts.get(m1).getAll()) {
					// Pairs also in the red set are skipped so each pair is drawn once, in red by
					// the second loop. For example, with A-B in both maps and A-C only in the
					// first, A-C is orange and A-B red.
					if (redConflicts.containsKey(m1) && redConflicts.get(m1).getAll().contains(m2)) continue;
					
					// Pixel positions come from the selection handler's edition, while the
					// conflicts come from the stored edition field.
					Tuple<AxisSpan, AxisSpan> span = PlayoffOverlay.createTuple(m1, m2, changes, viewer.getSelectionHandler().getEdition());
					if (span != null) {
						WarningConnectionOverlay co = new WarningConnectionOverlay(viewer, span);
						co.setColor(GUI.SWTColor(new RGB(255, 153, 0)));
						co.setHasDirection(false);
						addOverlay(co);
					}

				}
			}
			
			for (Match m1 : redConflicts.keySet()) {
				for (Match m2 : redConflicts.get(m1).getAll()) {
					Tuple<AxisSpan, AxisSpan> span = PlayoffOverlay.createTuple(m1, m2, changes, viewer.getSelectionHandler().getEdition());
					if (span != null) {
						WarningConnectionOverlay co = new WarningConnectionOverlay(viewer, span);
						co.setColor(GUI.SWTColor(new RGB(255, 0, 0)));
						co.setHasDirection(false);
						addOverlay(co);
					}
				}
			}
		}
	}

	/**
	 * Only gates paint; refresh still rebuilds the overlays while disabled.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
