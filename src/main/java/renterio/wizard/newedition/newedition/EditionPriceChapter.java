/*
 * Groups one price page per subcup of the wizard into a single chapter labelled for price
 * agreements, with the second colour of the system triade on its button.
 */
package renterio.wizard.newedition.newedition;

import common.T;

import modules.cup.iface.SubCup;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.organizer.WizardWithSuperModel;

public class EditionPriceChapter extends WizardChapter{

	private WizardWithSuperModel wizard;

	public EditionPriceChapter(WizardWithSuperModel wizard){
		this.wizard = wizard;
		// Pages follow the order the wizard returns its subcups in.
		for(SubCup sc : wizard.getSubCups())
			appendPages(new EditionPricePage(wizard, sc));
	}
	
	public Color getButtonColor(){
		return GUI.getSystemTriade()[1];
	} 
	
	public String getButtonLabel(){
		return T.T("Prisavtal");
	} 
}
