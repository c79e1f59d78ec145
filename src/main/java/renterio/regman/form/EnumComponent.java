/*
 * Draws one enum value as a 180×30 tile with a diagonal gradient body, a centred label taken from
 * FormPartSettingsFactory.getLabel and an orange outline on hover; the header, footer and selected
 * hooks draw nothing. Opacity is recomputed after every select or setHoover call: 1 when selected,
 * .5 when hovered, .2 otherwise. EnumDragListener reads getObject and switches the tile's enabled
 * state while it is being dragged.
 */
package renterio.regman.form;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.widgets.Display;

import renterio.awt.CustomComponent;
import renterio.util.GUI;

public class EnumComponent extends CustomComponent {
	private Enum object;
	/**
	 * Start colour of the body gradient, which fades to white toward the opposite corner.
	 */
	private Color color;
	public EnumComponent(Enum object, Color color) {
		this.object = object;
		this.color = color;
		setPreferredSize(new Dimension(180, 30));
		// Starting opacity equals resize's idle case, so the tile looks the same before and after
		// its first state change.
		setAlphaValue(.2f);
		disableZorderCompensation();
	}
	
	@Override
	protected void drawBodyBg(Graphics g) {
		// Disabled tiles skip the body fill and the border, so a tile disabled during a drag shows
		// only its grey label.
		if(isEnabled()){
			Pattern pattern = new Pattern(Display.getDefault(), 0, 0, getSize().width, getSize().height, color, GUI.SWTColor(GUI.RGB_WHITE));
			g.setBackgroundPattern(pattern);
			g.fillRectangle(0, 0, getSize().width, getSize().height);

			// The pattern holds a native SWT resource, so it is released as soon as the fill is
			// done.
			pattern.dispose();
			
			//border
			g.setAlpha(calcAlpha(.3f));
			g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
			// Subtracting 1 keeps the one-pixel border inside the bounds: a 180×30 tile gets a
			// rectangle from 0,0 spanning 179×29.
			g.drawRectangle(0, 0, getBounds().width-1, getBounds().height-1);
		}
	}

	
	@Override
	protected void drawBodyFg(Graphics g) {
		String text = FormPartSettingsFactory.getLabel(object);
		g.setAlpha(calcAlpha(1));
		g.setForegroundColor(isEnabled() ?GUI.SWTColor(GUI.RGB_BLACK) : GUI.SWTColor(GUI.RGB_GRAY));
		int stringWidth = GUI.getStringWidth(g, text);
		int stringHeight = g.getFontMetrics().getHeight();
		// Centres the text: in a 180-wide tile a 60-wide label starts at x = 90 - 30 = 60.
		g.drawString(text, getSize().width/2-stringWidth/2, getSize().height/2-stringHeight/2);
	}
	
	
	@Override
	protected void drawFooterBg(Graphics g) {}

	@Override
	protected void drawFooterFg(Graphics g) {}

	@Override
	protected void drawHeaderBg(Graphics g) {}

	@Override
	protected void drawHeaderFg(Graphics g) {}

	@Override
	protected void drawHoover(Graphics g) {
		if(isEnabled()){
			g.setAlpha(calcAlpha(.4f));
			g.setForegroundColor(GUI.SWTColor(GUI.RGB_ORANGE));
			g.setLineWidth(3);
			// Shrinking by 2 keeps most of the 3-pixel stroke inside the tile.
			g.drawRectangle(0, 0, getSize().width - 2, getSize().height - 2);
		}
	}
	@Override
	protected void drawSelected(Graphics g) {}
	
	@Override
	protected void drawSelectedNotHoover(Graphics g) {}
	
	@Override
	public void select(boolean selected) {
		super.select(selected);
		resize();
	}
	
	/**
	 * Sets only opacity, not size; selection takes precedence over hover.
	 */
	private synchronized void resize(){
		if (isSelected()){
			setAlphaValue(1);
		} else if (isHoover()){
			setAlphaValue(.5f);
		} else {
			setAlphaValue(.2f);
		}
	}
	
	@Override
	public void setHoover(boolean hoover) {
		super.setHoover(hoover);
		resize();
	}
	public Enum getObject() {
		return object;
	}
}
