/*
 * Wizard chapter for the settings step: its button loads images/register.png, uses the second
 * color of GUI.getSystemTriade() and takes its label through T.T.
 */
package renterio.wizard.newform.settings;

import common.T;

import java.awt.Image;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;

public class FormSettingsChapter extends WizardChapter {
	
	@Override
	protected Image loadButtonImage() {
		return GUI.getImage("images/register.png");
	}
	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[1];
	}
	@Override
	public String getButtonLabel() {
		return T.T("Inställningar");
	}
}
