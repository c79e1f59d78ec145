/*
 * Draws a connector between two axis spans on the schedule, either as a straight line with end
 * markers or as a pair of curved arrows. paint picks the arrow form when arrows are on; otherwise
 * it draws the line form, but only while DNDManager reports no drag. Both drawing methods are
 * static, so other overlays such as PlayoffOverlay call drawLine directly with their own settings.
 * In both forms the to end takes its x from the to span only when that span specifies a location,
 * and from the from span otherwise. The pen width is set to 2 while drawing and put back to 1
 * afterwards.
 */
package renterio.schedulenew.overlay;

import common.Tuple;

import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.widgets.Display;

import renterio.DNDManager;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpan.SpanType;
import renterio.schedulenew.control.Schedule;
import renterio.util.GUI;

public class ConnectionOverlay extends Overlay 
{

	private AxisSpan from,	to;
	private boolean hasDirection = true;
	private boolean hasArrows = false;
	private Color color;
	/**
	 * Fraction passed to the x axis position's getPosition when placing the to end of a line;
	 * drawArrows ignores it and uses getMiddle.
	 */
	private float position = 0.5f;
	
	public ConnectionOverlay(ScheduleViewer viewer, AxisSpan from, AxisSpan to)
	{
		super(viewer);
		this.from = from;
		this.to = to;
		// Black until setColor replaces it; the gray used for spans without a location ignores
		// this field.
		color = GUI.SWTColor(GUI.RGB_BLACK);
	}

	public void setArrows(boolean arrows) {
		this.hasArrows = arrows;
	}

	public ConnectionOverlay(ScheduleViewer viewer, Tuple<AxisSpan, AxisSpan> span)
	{
		this(viewer, span.getFirst(), span.getSecond());
	}
	
	public ConnectionOverlay(ScheduleViewer viewer, Tuple<AxisSpan, AxisSpan> span, boolean hasDirection)
	{
		this(viewer, span.getFirst(), span.getSecond());
		// Decides which marker drawLine puts at the to end.
		this.hasDirection = hasDirection;
	}

	@Override
	public void paint(Schedule schedule, Axis xaxis, Axis yaxis, Graphics g) 
	{
		// Arrows take precedence and are drawn even during a drag.
		if(hasArrows)
		{
			drawArrows(g, from, to, xaxis, yaxis, color);
		}
		else if(!DNDManager.hasDrag())
		{
			drawLine(g, from, to, xaxis, yaxis, true, hasDirection, color, position);
		}
	}
	
	public static void drawLine(Graphics g, AxisSpan fromSpan, AxisSpan toSpan, Axis xaxis, Axis yaxis, boolean hasSelection, boolean hasDirection, Color color, float position)
	{
		// Without a location on the to span, both x values come from the from span, so only the y
		// value differs between the ends.
		int x1 = toSpan.specifies(SpanType.location) ? xaxis.getPosition(toSpan).getPosition(position) : xaxis.getPosition(fromSpan).getPosition(position);
		int y1 = yaxis.getPosition(toSpan).getMiddle();
		
		int x2 = xaxis.getPosition(fromSpan).getMiddle();
		int y2 = yaxis.getPosition(fromSpan).getMiddle();
		
		// Nothing is drawn when both x values are 0; when only one is 0, that end gets a filled
		// triangle at the left edge instead of its marker.
		if(x1 != 0 || x2 != 0)
		{
			g.setLineWidth(2);
			// Callers that pass hasSelection true always get the given colour; otherwise gray is
			// used unless the to span has a location.
			if(toSpan.specifies(SpanType.location) || hasSelection)
			{
				g.setForegroundColor(color);
				g.setBackgroundColor(color);
			}
			else
			{
				g.setForegroundColor(GUI.SWTColor(GUI.RGB_GRAY));
				g.setBackgroundColor(GUI.SWTColor(GUI.RGB_GRAY));
			}
			// Clamping to 2 keeps an end at x 0 just inside the left edge, next to the triangle
			// tip at x 1.
			g.drawLine(Math.max(x1, 2), y1, Math.max(x2, 2), y2);
			
			// The from end gets a filled 8-pixel dot centred on its point.
			if(x2 != 0)
			{
				g.fillOval(x2-4, y2-4, 8, 8);
			}
			else
			{
				Path path = new Path(Display.getDefault());
				path.moveTo(1, y1);
				path.lineTo(10, y1+6);
				path.lineTo(10, y1-6);
				path.lineTo(1, y1);
				g.fillPath(path);
				path.dispose();
			}
			
			if(x1 != 0)
			{
				// With direction, the to end is a 16-pixel ring with a 2-pixel dot in its centre;
				// without direction, it is a plain 8-pixel ring.
				if(hasDirection)
				{
					g.drawOval(x1-8, y1-8, 16, 16);
					g.drawOval(x1-1, y1-1, 2, 2);
				}
				else
				{
					g.drawOval(x1-4, y1-4, 8, 8);
				}
			}
			else
			{
				// This triangle is slightly larger than the one for the from end: 11 pixels wide
				// and 14 pixels tall instead of 9 by 12.
				Path path = new Path(Display.getDefault());
				path.moveTo(1, y1);
				path.lineTo(12, y1+7);
				path.lineTo(12, y1-7);
				path.lineTo(1, y1);
				g.fillPath(path);
				path.dispose();
			}
			g.setLineWidth(1);
		}
	}
	
	public static void drawArrows(Graphics g, AxisSpan fromSpan, AxisSpan toSpan, Axis xaxis, Axis yaxis, Color color)
	{
		// Same endpoint rule as drawLine, except that both x values use the middle of the
		// position.
		int x1 = toSpan.specifies(SpanType.location) ? xaxis.getPosition(toSpan).getMiddle() : xaxis.getPosition(fromSpan).getMiddle();
		int y1 = yaxis.getPosition(toSpan).getMiddle();
		
		int x2 = xaxis.getPosition(fromSpan).getMiddle();
		int y2 = yaxis.getPosition(fromSpan).getMiddle();
		
		if(x1 != 0 || x2 != 0)
		{
			g.setLineWidth(2);
			if(toSpan.specifies(SpanType.location))
			{
				g.setForegroundColor(color);
				g.setBackgroundColor(color);
			}
			else
			{
				g.setForegroundColor(GUI.SWTColor(GUI.RGB_GRAY));
				g.setBackgroundColor(GUI.SWTColor(GUI.RGB_GRAY));
			}
			
			int dx = x1-x2;
			// The angle is taken against abs(dx), so it stays within -π/2..π/2, and signX carries
			// the left or right direction. When dx is 0, dy divided by 0.0 is ±infinity and atan
			// gives ±π/2.
			double signX = dx == 0 ? 1 : Math.signum(dx);
			int dy = y1-y2;
			double angle = Math.atan(1.0*dy/Math.abs(dx));
			// Along the perpendicular pangle, the two curves are pushed 5 pixels apart at their
			// ends and 20 pixels at their control point, so they bow away from each other.
			// Example: from (0,0) to (100,0) gives angle 0, ds 100, and curves (10,5)→ctrl
			// (50,20)→(90,5) and (10,-5)→ctrl (50,-20)→(90,-5).
			double pangle = angle+Math.PI/2;
			float ds = (float) (Math.sqrt( Math.pow(dx, 2) + Math.pow(dy, 2)));
			float x_offset_start = (float) (signX*Math.cos(pangle) * 5);
			float x_offset_middle = (float) (signX*Math.cos(pangle) * 20);
			float y_offset_start = (float) Math.sin(pangle) * 5;
			float y_offset_middle = (float) Math.sin(pangle) * 20;
			// Each curve stops 10 pixels short of both centres, which leaves room for the
			// arrowheads.
			float offset = 10;
			float x_start = (float) (x2+ signX*Math.cos(angle)*offset);
			float x_middle = (float) (x2+ signX*(Math.cos(angle)*(ds*.5) ));
			float x_end = (float) (x2+ signX*(Math.cos(angle)*(ds-offset) ));
			float y_start = (float) (y2+ Math.sin(angle)*offset);
			float y_middle = (float) (y2+ (Math.sin(angle)*(ds*.5) ));
			float y_end = (float) (y2+ Math.sin(angle)*(ds-offset));
			
			Path path = new Path(Display.getDefault());
			path.moveTo(x_start+x_offset_start, y_start+y_offset_start);
			path.quadTo(x_middle+x_offset_middle, y_middle+y_offset_middle, x_end+x_offset_start, y_end+y_offset_start);
			g.drawPath(path);
			path.dispose();
			path = new Path(Display.getDefault());
			path.moveTo(x_start-x_offset_start, y_start-y_offset_start);
			path.quadTo(x_middle-x_offset_middle, y_middle-y_offset_middle, x_end-x_offset_start, y_end-y_offset_start);
			g.drawPath(path);
			path.dispose();
			
			// The first head sits on the second curve's end and points toward the to end. The
			// second sits on the first curve's start and points back toward the from end. In the
			// example above, the tips land at (100,-5) and (0,5).
			drawArrowHead(g, x_end-x_offset_start, y_end-y_offset_start, angle-Math.PI/2, signX);
			drawArrowHead(g, x_start+x_offset_start, y_start+y_offset_start, angle+Math.PI-Math.PI/2, signX);
			g.setLineWidth(1);
		}
	}
	
	/**
	 * Fills a triangle whose 10-pixel base is centred on (x,y) along angle, with its tip 10 pixels
	 * away along angle+π/2; xSign mirrors every x component.
	 */
	public static void drawArrowHead(Graphics g, double x, double y, double angle, double xSign)
	{
		Path path = new Path(Display.getDefault());
		path.moveTo((float)x, (float)y);
		float cos = (float) (Math.cos(angle)*xSign);
		float sin = (float) Math.sin(angle);
		float cos2 = (float) (Math.cos(angle+Math.PI/2)*xSign);
		float sin2 = (float) Math.sin(angle+Math.PI/2);
		
		path.lineTo((float)x+cos*5, (float)y+sin*5);
		path.lineTo((float)x+cos2*10, (float)y+sin2*10);
		path.lineTo((float)x-cos*5, (float)y-sin*5);
		// close returns the path to the first base corner at (x+cos*5, y+sin*5), because the path
		// starts at (x,y) and lineTo draws the first base side from there.
		path.close();
		g.fillPath(path);
		path.dispose();
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setHasDirection(boolean hasDirection) {
		this.hasDirection = hasDirection;
	}

	public void setPosition(float position) {
		this.position = position;		
	}
	
}
