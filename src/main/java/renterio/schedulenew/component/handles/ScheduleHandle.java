/*
 * Shared drawing and drag contract for the time handles: a box whose height is split into a
 * 12-pixel strip for the time text and a shaded body. textAbove decides which end holds the strip.
 * Subclasses supply the time and the drag steps, and may recolour the background. Header, footer
 * and selection hooks are left empty, so only the body, the label and the hover outline are drawn.
 */
package renterio.schedulenew.component.handles;

import common.Util;

import java.util.Calendar;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.component.CustomScheduleComponent;
import renterio.schedulenew.component.dnd.ScheduleHandleDragSourceListener;
import renterio.util.GUI;

public abstract class ScheduleHandle extends CustomScheduleComponent{

	protected boolean textAbove = true;
	public ScheduleHandle(ScheduleViewer v) {
		super();
		dragSourceListener = new ScheduleHandleDragSourceListener(v);
	}
	
	public abstract Calendar getTime();

	public abstract void startDrag();

	public abstract void dragTo(AxisSpan span);

	public abstract void drop();
	
	protected RGB getBackground() {
		return GUI.RGB_GRAY_DARK;
	}

	@Override
	protected void drawBodyBg(Graphics g) {
		// Vertical gradient from the background colour at y 12 to a lighter shade at the bottom.
		// The pattern is disposed after use because SWT patterns hold native resources.
		Pattern p = new Pattern(Display.getCurrent(), 0, 12, 0, getSize().height, GUI.SWTColor(getBackground()), GUI.SWTColor(GUI.lighten(getBackground())));
		g.setBackgroundPattern(p);
		g.setForegroundColor(GUI.SWTColor(GUI.RGB_GRAY_DARK));
		if(textAbove) {
			g.fillRectangle(new Rectangle(0, 12, getSize().width, getSize().height-12));
			// Width minus one keeps the right border inside the figure; for example, a 40-pixel
			// box is outlined from x 0 to 39.
			g.drawRectangle(new Rectangle(0, 12, getSize().width-1, getSize().height-12));
		} else {
			g.fillRectangle(new Rectangle(0, 0, getSize().width, getSize().height-12));
			g.drawRectangle(new Rectangle(0, 0, getSize().width-1, getSize().height-12));
		}
		p.dispose();
	}

	@Override
	protected void drawHeaderBg(Graphics g) {
	}
	
	protected void drawHeaderFg(Graphics g) {
		GUI.setFontSize(g, GUI.isWindows() ? 8 : 11);
		g.setForegroundColor(GUI.SWTColor(SWT.COLOR_BLACK));
		// The label goes in the 12-pixel strip, which is at the top or the bottom to match the
		// body layout in drawBodyBg.
		if(textAbove)
			g.drawString(Util.formatTime(getTime()), 6, 0);
		else 
			g.drawString(Util.formatTime(getTime()), 6, getSize().height - 12);
	}

	@Override
	protected void drawFooterBg(Graphics g) {
	}

	@Override
	protected void drawFooterFg(Graphics g) {
	}

	@Override
	protected void drawBodyFg(Graphics g) {

	}

	@Override
	protected void drawHoover(Graphics g) {
		g.setForegroundColor(GUI.SWTColor(GUI.RGB_ORANGE));
		if(textAbove)
			g.drawRectangle(new Rectangle(0, 12, getSize().width-1, getSize().height-12));
		else
			g.drawRectangle(new Rectangle(0, 0, getSize().width-1, getSize().height-12));
	}

	@Override
	protected void drawSelectedNotHoover(Graphics g) {

	}

	@Override
	protected void drawSelected(Graphics g) {

	}

	/**
	 * Half the height, with the sign set by where the label sits; for example, a height of 20
	 * gives 10 when the label is above and -10 when it is below.
	 */
	public int getDragOffset() {
		if(textAbove)
			return getSize().height/2;
		else
			return -getSize().height/2;
	}

}
