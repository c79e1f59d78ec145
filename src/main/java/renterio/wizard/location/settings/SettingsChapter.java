/*
 * Holds the settings pages of the location wizard and rebuilds them from the wizard's location
 * class. refresh removes the current pages and then appends a LodgingTypePage only when the class
 * is LodgingImpl, so arenas, restaurants and any other class end up with no pages in this chapter.
 */
package renterio.wizard.location.settings;

import common.T;

import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.RestaurantImpl;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.location.CreateLocationWizard;

public class SettingsChapter extends WizardChapter{
	
	private CreateLocationWizard wizard;
	
	public SettingsChapter(CreateLocationWizard wizard) {
		this.wizard=wizard;
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[0];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Inställningar");
	}

	public void refresh(){

		Class<?> lc=wizard.getLocationClass();
		
		tearPages();

		if (lc==ArenaImpl.class) {
			
		} else if (lc==LodgingImpl.class) {
			appendPages(new LodgingTypePage(wizard));
		
		} else if (lc==RestaurantImpl.class) {
			
			
		}
		
	}
	
}
