/*
 * Wizard chapter holding a single FinishPage, drawn with no button image, the third color of
 * GUI.getSystemTriade() and the label text passed through T.T.
 */
package renterio.wizard.newform.finish;

import common.T;

import java.awt.Image;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;

public class FinishChapter extends WizardChapter {

	public FinishChapter() {
		appendPages(new FinishPage());
	}
	
	@Override
	protected Image loadButtonImage() {
		return null;
	}
	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[2];
	}
	@Override
	public String getButtonLabel() {
		return T.T("Slutför");
	}
	
}
