/*
 * A concrete TimeSpanOverlay holding a description, start and end calendars, an optional location
 * and an optional color, each converted to pixels through the given Axis. A null start, end,
 * location or color falls back to TimeSpanOverlay's default. So a band with only an end runs from
 * the top, and one with only a start runs down to 3000.
 */
package renterio.schedulenew.overlay;

import common.Util;

import java.util.Calendar;

import modules.common.iface.Location;

import org.eclipse.swt.graphics.Color;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpanImp;

/**
 * An implementation for painting a single time span in the schedule viewer
 */
public class TimeSpanOverlayImpl extends TimeSpanOverlay {

	private String description;
	private Calendar from, to;
	private Color color;
	private Location offset;

	public TimeSpanOverlayImpl(ScheduleViewer viewer, String description, Calendar from, Calendar to) {
		super(viewer);
		this.description = description;
		this.from = from;
		this.to = to;
	}

	/**
	 * The end is the start time plus the span's timeSpan in milliseconds; for example, start 09:00
	 * and timeSpan 3600000 give an end of 10:00.
	 */
	public TimeSpanOverlayImpl(ScheduleViewer viewer, String description, AxisSpan axisSpan) {
		this(viewer, description, (Calendar)axisSpan.get(AxisSpan.SpanType.startTime), null);
		this.to = Util.createFromMillis(((Calendar)axisSpan.get(AxisSpan.SpanType.startTime)).getTimeInMillis() + (Long)axisSpan.get(AxisSpan.SpanType.timeSpan));
	}

	public TimeSpanOverlayImpl(ScheduleViewer viewer, String description, AxisSpan axisSpan, Color color) {
		this(viewer, description, axisSpan);
		this.color = color;
	}

	/**
	 * Both ends are at epoch 0 and the description is empty until the setters change them.
	 */
	public TimeSpanOverlayImpl(ScheduleViewer viewer) {
		super(viewer);
		description = "";
		from = Util.createFromMillis(0L);
		to = Util.createFromMillis(0L);
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getFrom(Axis axis) {
		if (from == null)
			return super.getFrom(axis);

		// A zero-length span at the start time is placed on the axis, and the result is clamped to
		// 0..3000; for example, -40 becomes 0 and 3200 becomes 3000.
		AxisSpanImp axisSpan = new AxisSpanImp();
		axisSpan.set(AxisSpan.SpanType.startTime, from, true);
		axisSpan.set(AxisSpan.SpanType.timeSpan, 0l, true);
		return Math.min(Math.max(0, axis.getPosition(axisSpan).getPosition()), 3000);
	}
		
	public int getTo(Axis axis) {
		if (to == null)
			return super.getTo(axis);

		AxisSpanImp axisSpan = new AxisSpanImp();
		axisSpan.set(AxisSpan.SpanType.startTime, to, true);
		axisSpan.set(AxisSpan.SpanType.timeSpan, 0l, true);
		// Only the upper 3000 clamp applies here, so an end before the axis start can come out
		// negative.
		return Math.min(axis.getPosition(axisSpan).getPosition(), 3000);
	}
	
	public int getOffset(Axis axis) {
		if (offset == null)
			return super.getOffset(axis);
		
		// Offset and width are the position and length of a span holding only the location.
		AxisSpanImp axisSpan = new AxisSpanImp();
		axisSpan.set(AxisSpan.SpanType.location, offset, true);
		return axis.getPosition(axisSpan).getPosition();
	}

	public int getWidth(Axis axis) {
		if (offset == null)
			return super.getWidth(axis);
		
		AxisSpanImp axisSpan = new AxisSpanImp();
		axisSpan.set(AxisSpan.SpanType.location, offset, true);
		return axis.getPosition(axisSpan).getLength();
	}

	public Color getColor() {
		if (color == null)
			return super.getColor();

		return color;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setFrom(Calendar from) {
		this.from = from;
	}
	
	public void setTo(Calendar to) {
		this.to = to;
	}
	
	public void setColor(Color color) {
		this.color = color;
	}
	
	public void setOffset(Location offset) {
		this.offset = offset;
	}
}
