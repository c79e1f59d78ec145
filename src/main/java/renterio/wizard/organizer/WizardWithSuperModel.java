/*
 * Wizard that exposes one shared SuperModel and a list of SubCup values, each with its own
 * SuperModel through getSpecificSupermodel.
 */
package renterio.wizard.organizer;

import java.util.List;

import modules.cup.iface.SubCup;

import renterio.settings.dialog.models.SuperModel;
import renterio.wizard.IWizard;

public interface WizardWithSuperModel extends IWizard {
	
	public SuperModel getSupermodel();
	
	List<SubCup> getSubCups();
	
	public SuperModel getSpecificSupermodel(SubCup idx);
}
