/*
 * A wizard that hands an edition of a cup over to an organizer. It holds one supermodel built for
 * the cup, edition and organizer, shown through a single handover chapter. Finishing manifests
 * that supermodel with the progress listener set earlier and then syncs the edition through
 * CopperManager.
 */
package renterio.wizard.newedition.newedition;

import common.ProgressListener;
import common.T;
import common.prosperworks.CopperManager;

import java.security.InvalidParameterException;
import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;

import renterio.settings.dialog.models.SuperModel;
import renterio.wizard.Wizard;
import renterio.wizard.organizer.WizardWithSuperModel;

public class HandOverEditionWizard extends Wizard implements WizardWithSuperModel{

	private Cup cup;
	private Edition edition;
	
	private SuperModel globalSupermodel;
	private ProgressListener pl;
	
	public HandOverEditionWizard(Edition edition, Cup cup, Organizer organizer){
		// The organizer must be present and equal to the cup's own organizer, or construction
		// fails with InvalidParameterException.
		if(organizer == null)
			throw new InvalidParameterException();
		if(!organizer.equals(cup.getOrganizer()))
			throw new InvalidParameterException();
		
		this.cup = cup;
		this.edition = edition;
		
		globalSupermodel = new SuperModel(cup, edition, null, cup.getOrganizer());
		
		setChapters(new EditionHandoverChapter(this,true));
	}

	public Cup getCup() {
		return cup;
	}

	@Override
	public void cancel() {
		
	}
	
	@Override
	public boolean setFinishProgressListener(ProgressListener pl) {
		this.pl = pl;
		return true;
	}
	
	
	@Override
	public boolean finish() {

		// Uses the listener stored by setFinishProgressListener, so that must be called before
		// finish.
		pl.begin("","",1);
		globalSupermodel.manifest(pl);
		pl.work(1);
		pl.end(null);

		CopperManager.me().syncEdition(edition);
		
		return true;
	}

	@Override
	public String getLabel() {
		return T.T("Lämna över");
	}

	@Override
	public void start() {
		
	}
	
	
	public Edition getEdition() {
		return edition;
	}

	@Override
	public SuperModel getSupermodel() {
		return getGlobalSupermodel();
	}
	
	public SuperModel getGlobalSupermodel(){
		return globalSupermodel;
	}
	
	@Override
	public List<SubCup> getSubCups() {
		return null;
	}
	
	@Override
	public SuperModel getSpecificSupermodel(SubCup sc) { 
		return null;
	}
}
