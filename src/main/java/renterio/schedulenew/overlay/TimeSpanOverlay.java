/*
 * Paints a translucent band across the schedule between the pixel positions from getFrom and
 * getTo, with edge lines and a rounded text label from getDescription. Subclasses override the
 * defaults for positions, offset, width, color and activity. Those defaults give a pink band from
 * 0 to 3000 across the full schedule width. When isHorizontal is true, paint reads from and to on
 * the y axis and offset and width on the x axis, skips the band when it misses the clip, and saves
 * and restores the graphics state around drawing.
 */
package renterio.schedulenew.overlay;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

import renterio.awt.StringWidthCache;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.axis.AxisPosition;
import renterio.schedulenew.control.Schedule;
import renterio.util.GUI;

/**
 * A way of painting lines in the schedule display, describing either a certain time, certain
 * resources, or other things.
 */
public abstract class TimeSpanOverlay extends Overlay {

	public TimeSpanOverlay(ScheduleViewer viewer) {
		super(viewer);
	}
	
	/**
	 * When alwaysOnSide is true, the label is always drawn rotated at the x offset, centred on the
	 * visible y range, instead of at the band edges.
	 */
	private boolean alwaysOnSide = false;
	private boolean alwaysInMiddle = false;
	
	public void setAlwaysOnSide(boolean b) {
		this.alwaysOnSide = b;
	}

	public void setAlwaysInMiddle(boolean b) {
		this.alwaysInMiddle = b;
	}
	
	private StringWidthCache descriptionWidthCache = new StringWidthCache();
	
	public void paint(Schedule  schedule, Axis xaxis, Axis yaxis, Graphics g) {

		if (isActive()) {
			int from = getFrom(isHorizontal() ? yaxis : xaxis),
			         to = getTo(isHorizontal() ? yaxis : xaxis),
			         offset = getOffset(!isHorizontal() ? yaxis : xaxis),
			         width  = getWidth(!isHorizontal() ? yaxis : xaxis);
			
			// Only paint if its going to be inside view
			Rectangle r = g.getClip(Rectangle.SINGLETON);
			
			// The test rectangle is one pixel wider and taller than the band so its edge lines
			// count; a width of -1 means the schedule's full width.
			if (r.intersects(new Rectangle(offset, from, width > -1 ? width + 1 : schedule.getWidth(), to - from + 1))) {
				
				// This pushState pairs with the popState below, so clip, colors, alpha, font and
				// rotation set for this band don't carry over to later overlays.
				g.pushState();
				
				String description = getDescription();
				g.setForegroundColor(getColor());
				g.setBackgroundColor(getColor());

				if (isHorizontal()) {
					width = width > -1 ? width : schedule.getWidth();
					g.setClip(new Rectangle(offset, from, width + 1, to - from + 1));
					
					// The fill at alpha 15 keeps the schedule readable under the band; the two
					// edge lines at alpha 175 mark from and to.
					g.setAlpha(15);
					g.fillRectangle(offset, from, width, to - from);
	
					g.setAlpha(175);
					g.drawLine(offset, from, offset + width, from);
					g.drawLine(offset, to, offset + width, to);
	
					GUI.setFontSize(g, 9);
					
					int stringHeight = g.getFontMetrics().getHeight();
					int stringWidth  = descriptionWidthCache.getWidth(g, description);

					// position is the y-axis extent of the axis's own span. It decides whether
					// edge labels apply and where the side label is centred.
					AxisPosition position = yaxis.getPosition(yaxis.getAxisSpan());
					
					if (!description.isEmpty()) {
						if (!alwaysOnSide && (from >=  position.getPosition() || to <=  position.getPosition() + position.getLength())) {
							// Bands under 100 pixels get one label: at the bottom edge when from
							// is 0, otherwise at the top edge. Taller bands get a top label when
							// from is above 0 and always a bottom label. For example, from 0 and
							// to 60 give one label ending at y 60.
							if (to - from < 100) {
								if (from == 0) {
									g.setAlpha(160);
									// The rounded box spans x -10 to stringWidth + 18, and the
									// plain rectangle squares off its half facing the band edge.
									// Text starting at x 5 leaves a 13 pixel right margin.
									g.fillRoundRectangle(new Rectangle(-10, to - stringHeight, stringWidth + 28, stringHeight), 10, 10);
									g.fillRectangle(-10, to - stringHeight / 2, stringWidth + 28, stringHeight / 2);
									g.setForegroundColor(GUI.SWTColor(GUI.RGB_WHITE));
									g.setAlpha(255);
									g.drawString(description, 5, to - 3 - 10);
								}
								else {
									g.setAlpha(160);
									g.fillRoundRectangle(new Rectangle(-10, from, stringWidth + 28, stringHeight), 10, 10);
									g.fillRectangle(-10, from, stringWidth + 28, stringHeight / 2);
									g.setForegroundColor(GUI.SWTColor(GUI.RGB_WHITE));
									g.setAlpha(255);
									g.drawString(description, 5, from + 10 - 10);
								}
							}
							else {
								if (from > 0) {
									g.setAlpha(160);
									g.fillRoundRectangle(new Rectangle(-10, from, stringWidth + 28, stringHeight), 10, 10);
									g.fillRectangle(-10, from, stringWidth + 28, stringHeight / 2);
									g.setForegroundColor(GUI.SWTColor(GUI.RGB_WHITE));
									g.setAlpha(255);
									g.drawString(description, 5, from + 10 - 10);
								}
								
								g.setAlpha(160);
								g.fillRoundRectangle(new Rectangle(-10, to - stringHeight, stringWidth + 28, stringHeight), 10, 10);
								g.fillRectangle(-10, to - stringHeight / 2, stringWidth + 28, stringHeight / 2);
								g.setForegroundColor(GUI.SWTColor(GUI.RGB_WHITE));
								g.setAlpha(255);
								g.drawString(description, 5, to - 3 - 10);
							}
						}
						else {
							// Side label: the box is sized with height and width swapped, and the
							// string is drawn after a 90 degree rotation, so drawString's
							// coordinates are in the rotated frame.
							int xoffset = getOffset(xaxis);
							g.setAlpha(160);
							g.fillRoundRectangle(new Rectangle(-10 + xoffset, position.getMiddle() - stringWidth / 2 - 2, stringHeight + 10, stringWidth + 14), 10, 10);
							g.fillRectangle(-10 + xoffset, position.getMiddle() / 2 - stringWidth / 2 - 2, stringHeight / 2, stringWidth + 4);
							g.setAlpha(255);
							g.setForegroundColor(GUI.SWTColor(GUI.RGB_WHITE));
							g.setBackgroundColor(GUI.SWTColor(GUI.RGB_WHITE));
							
							g.rotate(90f);

							g.drawString(description, position.getMiddle() - stringWidth / 2 + 2, -13 - xoffset);
						}
					}
				}
				
				g.popState();
			}
		}
	}

	public boolean isActive() {
		return true;
	}
	
	public boolean isHorizontal() {
		return true;
	}

	public int getFrom(Axis axis) {
		return 0;
	}

	public int getTo(Axis axis) {
		return 3000;
	}
	
	public int getOffset(Axis axis) {
		return 0;
	}

	public int getWidth(Axis axis) {
		return -1;
	}

	public abstract String getDescription();
	
	public Color getColor() {
		return GUI.SWTColor(GUI.RGB_PINK);
	}
}
