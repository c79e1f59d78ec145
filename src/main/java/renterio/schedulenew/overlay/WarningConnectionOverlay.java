/*
 * Paints a two-pixel line between two spans placed on the schedule's x and y axes. The line is
 * drawn either in a color that can be set (black by default) or in gray. The instance's paint
 * hands its spans to the static drawLine with hasSelection fixed to true, so the gray branch is
 * reached only through other callers of drawLine. The Tuple constructors read the tuple's first
 * element as the start span and its second as the end span.
 */
package renterio.schedulenew.overlay;

import common.Tuple;

import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.graphics.Color;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.axis.AxisPosition;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.control.Schedule;
import renterio.util.GUI;

/**
 * Draws a line between two axis positions. 
 */
public class WarningConnectionOverlay extends Overlay {
    private AxisSpan from;

    private AxisSpan to;
    private boolean hasDirection = true;
    private Color color;
    
    public WarningConnectionOverlay(ScheduleViewer viewer, AxisSpan from, AxisSpan to) {
        super(viewer);
        this.from = from;
        this.to = to;
        this.color = GUI.SWTColor(GUI.RGB_BLACK);
    }
    
    public WarningConnectionOverlay(ScheduleViewer viewer, Tuple<AxisSpan, AxisSpan> span) {
    	this(viewer, span.getFirst(), span.getSecond());
    }

    public WarningConnectionOverlay(ScheduleViewer viewer, Tuple<AxisSpan, AxisSpan> span, boolean hasDirection) {
    	this(viewer, span.getFirst(), span.getSecond());
        this.hasDirection = hasDirection;
    }

    @Override
	public void paint(Schedule schedule, Axis xaxis, Axis yaxis, Graphics g) {
        drawLine(g, from, to, xaxis, yaxis, true, hasDirection, color);
	}
    
    /**
     * Draws the line. It is drawn in gray when the target has no location
     * and nothing is selected.
     * 
     * @param color color of the line
     */
    public static void drawLine(Graphics g, AxisSpan fromSpan, 
            AxisSpan toSpan,
            Axis xaxis,
            Axis yaxis, 
            boolean hasSelection,
            boolean hasDirection,
            Color color) {
        int x1, x2, y1, y2;
        // The end point's x comes from the target span only when that span specifies a location;
        // otherwise it falls back to the source span's x, so both ends share one column.
        AxisPosition to = toSpan.specifies(AxisSpan.SpanType.location) ? 
                xaxis.getPosition(toSpan) : xaxis.getPosition(fromSpan);
        // Each endpoint sits 6 pixels left of its x span's right edge and 6 pixels below its y
        // span's top; for example, position 100 and length 40 give x = 134.
        x1 = to.getPosition()+
            to.getLength() - 6;
        y1 = yaxis.getPosition(toSpan).getPosition() + 6;
        x2 = xaxis.getPosition(fromSpan).getPosition() +
            xaxis.getPosition(fromSpan).getLength() - 6;
        y2 = yaxis.getPosition(fromSpan).getPosition() + 6;
        // Nothing is painted when both x coordinates are zero.
        if(x1 != 0 || x2 != 0) {
        	g.setLineWidth(2);
	        if(!toSpan.specifies(AxisSpan.SpanType.location) && !hasSelection) {
	        	g.setForegroundColor(GUI.SWTColor(GUI.RGB_GRAY));
	        	g.setBackgroundColor(GUI.SWTColor(GUI.RGB_GRAY));
	        } else {
	        	g.setForegroundColor(color);
	        	g.setBackgroundColor(color);
	        }
	        g.drawLine(x1, y1, x2, y2);
	        // The width goes back to 1 so that later drawing with the same Graphics is not left at
	        // width 2.
	        g.setLineWidth(1);
        }
    }

    public void setColor(Color color) {
        this.color = color;
    }

	public void setHasDirection(boolean hasDirection) {
		this.hasDirection = hasDirection;
	}
}
