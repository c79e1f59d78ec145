/*
 * Groups child overlays and paints them in insertion order with the same schedule, axes and
 * graphics.
 */
package renterio.schedulenew.overlay;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Graphics;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.control.Schedule;

public class CompositeOverlay extends Overlay {

	protected List<Overlay> overlays; 
	
	public CompositeOverlay(ScheduleViewer viewer) {
		super(viewer);
		overlays = new ArrayList<Overlay>();
	}

	@Override
	public void paint(Schedule schedule, Axis xaxis, Axis yaxis, Graphics g) {
		// Iterating over a copy lets addOverlay or clear run during painting without disturbing
		// this loop.
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.paint(schedule, xaxis, yaxis, g);
	}

	public void addOverlay(Overlay overlay) {
		overlays.add(overlay);
	}

	public void clear() {
		overlays.clear();
	}

}
