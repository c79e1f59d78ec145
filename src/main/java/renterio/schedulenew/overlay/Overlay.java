/*
 * Base for everything painted over a schedule: each overlay keeps the viewer it was given and
 * draws itself with both axes in paint; isSimple is false unless overridden.
 */
package renterio.schedulenew.overlay;

import org.eclipse.draw2d.Graphics;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.control.Schedule;

public abstract class Overlay 
{
	protected ScheduleViewer viewer;

	public Overlay(ScheduleViewer viewer)
	{
		this.viewer = viewer;
	}

	public abstract void paint(Schedule schedule, Axis xaxis, Axis yaxis, Graphics g);
	
	public boolean isSimple() {
		return false;
	}
	
}
