/*
 * Draws a red span, always on the side, for each arena and edition day that
 * OpeningHoursImpl.getClosedArenas returns for the viewer's current edition. refresh loads that
 * list in the task's runTask. It then clears and rebuilds the child overlays and repaints in
 * updateGUI. paint draws the children only while the overlay is enabled.
 */
package renterio.schedulenew.overlay;

import common.T;
import common.Tuple;

import java.util.List;

import modules.cup.iface.EditionDay;
import modules.schedule.iface.Arena;
import modules.schedule.impl.OpeningHoursImpl;

import org.eclipse.draw2d.Graphics;

import org.eclipse.swt.SWT;

import renterio.async.AsyncTask;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.control.Schedule;
import renterio.util.GUI;

public class ArenasOverlay extends CompositeOverlay {

	private boolean enabled = true;

	public ArenasOverlay(ScheduleViewer viewer) {
		super(viewer);
	}

	public void refresh() {
		new AsyncTask() {

			private List<Tuple<Arena, EditionDay>> list;

			@Override
			protected void updateGUI() {
				// The old spans are cleared before the new list is added, so a refresh replaces
				// them instead of duplicating them.
				clear();
				for (Tuple<Arena, EditionDay> tuple : list) {
					TimeSpanOverlayImpl overlay = new TimeSpanOverlayImpl(viewer,
							T.T("St\u00e4ngt f\u00f6r dagen"),
							tuple.getSecond().getBeginningOfDay(),
							tuple.getSecond().getEndOfDay());
					overlay.setOffset(tuple.getFirst());
					overlay.setColor(GUI.SWTColor(SWT.COLOR_RED));
					overlay.setAlwaysOnSide(true);
					addOverlay(overlay);
				}

				viewer.repaint();
			}

			@Override
			protected void runTask() {
				list = OpeningHoursImpl.getClosedArenas(viewer
						.getSelectionHandler().getEdition());
			}
		}.start();
	}
	
	@Override
	public void paint(Schedule schedule, Axis xaxis, Axis yaxis, Graphics g) {
		if (enabled) {
			super.paint(schedule, xaxis, yaxis, g);
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
