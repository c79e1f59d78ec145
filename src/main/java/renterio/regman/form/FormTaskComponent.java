/*
 * Draws one form task as a 180×30 tile with a diagonal gradient body in the second colour of
 * GUI.getSystemTriade, a darker header strip holding the task's label, and 3-pixel outlines for
 * hover and for selected-but-not-hovered. Body foreground drawing is handed to
 * FormPartSettingsFactory.paint with the stored form. Opacity is recomputed after every select or
 * setHoover call: 1 when selected, .7 when hovered, .5 otherwise, while the constructor starts at
 * .8.
 */
package renterio.regman.form;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.widgets.Display;

import renterio.awt.CustomComponent;
import renterio.regman.manager.SWTFormWrapper;
import renterio.util.GUI;

public class FormTaskComponent extends CustomComponent {
	private Enum formTask;
	/**
	 * Passed only to FormPartSettingsFactory.paint; FormTaskComposite creates tiles with null
	 * here.
	 */
	private SWTFormWrapper form;
	
	public FormTaskComponent(Enum formTask, SWTFormWrapper form) {
		this.formTask = formTask;
		this.form = form;
		setPreferredSize(new Dimension(180, 30));
		setAlphaValue(.8f);
	}

	@Override
	protected void drawBodyBg(Graphics g) {
		if(isEnabled()){
			Pattern p = new Pattern(Display.getDefault(), 0, 0, getSize().width, getSize().height, GUI.getSystemTriade()[1], GUI.SWTColor(GUI.RGB_WHITE));
			g.setBackgroundPattern(p);
			g.fillRectangle(new Rectangle(0, 0, getSize().width, getSize().height));
			p.dispose();
			
			//border
			g.setAlpha(calcAlpha(.3f));
			// No foreground colour is set here, so the border uses whatever colour the Graphics
			// already holds.
			g.drawRectangle(new Rectangle(0, 0, getBounds().width-1, getBounds().height-1));
		}
	}

	@Override
	protected void drawBodyFg(Graphics g) {
		FormPartSettingsFactory.paint(form, formTask, g);
	}
	
	@Override
	protected void drawFooterBg(Graphics g) {}

	@Override
	protected void drawFooterFg(Graphics g) {}

	@Override
	protected void drawHeaderBg(Graphics g) {
		// The gradient runs vertically at the centre x, down to at most 24 px, while the fill
		// stops at 20 px: on a 30-px tile the header covers rows 0 to 19.
		Pattern p = new Pattern(Display.getDefault(), getSize().width/2, 0, getSize().width/2, Math.min(getSize().height, 24), GUI.SWTColor(GUI.darken(GUI.getSystemTriade()[1].getRGB())), GUI.SWTColor(GUI.RGB_WHITE));
		g.setBackgroundPattern(p);
		g.fillRectangle(0, 0, getSize().width, Math.min(getSize().height, 20));
		p.dispose();
		
		//border
		g.setAlpha(calcAlpha(.3f));
		g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
		// The header border is a fixed 20 px tall whatever the tile height.
		g.drawRectangle(0, 0, getSize().width-1, 20);
	}

	@Override
	protected void drawHeaderFg(Graphics g) {
		g.setAlpha(calcAlpha(1));
		g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
		g.drawString(FormPartSettingsFactory.getLabel(formTask), 5, 15);
	}

	@Override
	protected void drawHoover(Graphics g) {
		g.setAlpha(calcAlpha(.4f));
		g.setForegroundColor(GUI.SWTColor(GUI.RGB_ORANGE));
		g.setLineWidth(3);
		g.drawRectangle(new Rectangle(0, 0, getSize().width - 2, getSize().height - 2));
	}
	@Override
	protected void drawSelected(Graphics g) {}
	
	@Override
	protected void drawSelectedNotHoover(Graphics g) {
		// Drawn in the body colour of the triade, unlike the orange hover outline.
		g.setAlpha(calcAlpha(.8f));
		g.setForegroundColor(GUI.getSystemTriade()[1]);
		g.setLineWidth(3);
		g.drawRectangle(new Rectangle(0, 0, getSize().width - 2, getSize().height - 2));
	}
	@Override
	public void select(boolean selected) {
		super.select(selected);
		resize();
	}
	
	/**
	 * Sets only opacity; selection takes precedence over hover.
	 */
	private synchronized void resize(){
		if (isSelected()){
			setAlphaValue(1);
		} else if (isHoover()){
			setAlphaValue(.7f);
		} else {
			setAlphaValue(.5f);
		}
	}
	
	@Override
	public void setHoover(boolean hoover) {
		super.setHoover(hoover);
		resize();
	}
	public Enum getObject() {
		return formTask;
	}
	
	
}
