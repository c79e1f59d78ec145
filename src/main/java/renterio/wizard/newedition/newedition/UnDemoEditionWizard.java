/*
 * Turns a demo edition into a live one through a wizard whose SuperModel already has both demo
 * flags cleared. Before the dialog opens, a cup that uses online payments needs live Stripe
 * settings on its organizer. If they are missing, the user is told and OrganizerStripeWizard must
 * succeed, or nothing else happens. The constructor builds the global model and one model per
 * subcup of the edition up front. finish manifests the global model and syncs the edition through
 * CopperManager.
 */
package renterio.wizard.newedition.newedition;

import common.ProgressListener;
import common.prosperworks.CopperManager;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.regman.iface.economy.OrganizerStripeSettings;

import org.eclipse.swt.widgets.Display;

import renterio.dialog.MessageDialog;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.wizard.Wizard;
import renterio.wizard.WizardDialog;
import renterio.wizard.organizer.OrganizerStripeWizard;
import renterio.wizard.organizer.WizardWithSuperModel;

/**
 * Turns a demo edition into a live one.
 */
public class UnDemoEditionWizard extends Wizard implements WizardWithSuperModel {

	public static boolean run(Edition edition){
		
		Cup cup = edition.getCup();
		Organizer organizer = cup.getOrganizer();
		
		// Only cups that use the online payments module need a live Stripe account.
		boolean hasCard = cup.uses(Cup.Modules.onlinePayments);
		OrganizerStripeSettings oss = organizer.getLiveStripeSettings();
		boolean hasStripe = oss != null;
		
		if (hasCard && !hasStripe){

			MessageDialog.openMessage(common.T.T("Stripe på arrangör"), common.T.T("Denna cupen har kortbetalning, men arrangören har inget live-konto. Du får skapa ett nu!"));

			// If the Stripe wizard does not succeed, the method returns false without opening this
			// wizard.
			if (!OrganizerStripeWizard.run(cup.getOrganizer())){
				return false;
			}
			
		}
		
		WizardDialog wd = new WizardDialog(Display.getDefault().getActiveShell());
		UnDemoEditionWizard w = new UnDemoEditionWizard(edition, cup, organizer);
		wd.setWizard(w);

		// The result is true only when the dialog reports 0.
		return wd.open() == 0;
	}

	private Cup cup;
	
	private Edition edition; 
	
	private SuperModel globalSupermodel;
	private Map<SubCup,SuperModel> specificSupermodels = new HashMap<>();
	
	private ProgressListener pl;
	
	private UnDemoEditionWizard(Edition edition, Cup cup, Organizer organizer) {
		
		if (organizer == null)
			throw new InvalidParameterException();
		if (!organizer.equals(cup.getOrganizer()))
			throw new InvalidParameterException();
	
		this.cup = cup;
		this.edition = edition;
		
		// The models are built eagerly here, unlike the lazy creation in NewCreateEditionWizard,
		// so the getters never wait for an edition.
		globalSupermodel = new SuperModel(cup, edition, null, cup.getOrganizer());
		CupModel.CupTemplate ct = globalSupermodel.builtModel(CupModel.class).getOnlyTemplate();
		// The flags are cleared only in the model, and they take effect when finish manifests the
		// global model.
		ct.cupIsDemo = false;
		ct.editionIsDemo = false;
		
		for (SubCup sc : edition.getSubCups()){
			// Each subcup of this edition gets its own model, so getSpecificSupermodel returns
			// null for any other subcup.
			specificSupermodels.put(sc, new SuperModel(cup, edition, sc, cup.getOrganizer()));
		}
		
        setChapters(
    			new EditionPriceChapter(this),
    			new EditionClearDemoDataChapter(this),
    			new EditionHandoverChapter(this)
    	);
        
	}
	
    public Cup getCup() {
		return cup;
	}
    
	/**
	 * The edition existed before the wizard started, so there is nothing to remove.
	 */
	@Override
	public void cancel() {
	}

    /**
     * Hiiiiir kommer resources att skapas.
     * Make sure you set all the other required stuff from other chapters before finishing the last chapter!
     */
	@Override
	public boolean setFinishProgressListener(ProgressListener pl) {
    	this.pl = pl;
		return true;
	}
	
	@Override
	public boolean finish() {
		
		// Progress covers a single unit, the global model, and there is no try/catch, so
		// exceptions from manifesting or syncing reach the caller.
		pl.begin("", "", 1);

		if (globalSupermodel != null){
			globalSupermodel.manifest(pl);
			pl.work(1);
		}

		pl.end(null);
			
		CopperManager.me().syncEdition(edition);
			
		return true;
		
	}
	
    @Override
	public String getLabel() {
		return common.T.T("Lämna över");
	}

	@Override
	public void start(){}
	
	// data
	
	public Edition getEdition() {
		return edition;
	}

	@Override
	public SuperModel getSupermodel() {
		return getGlobalSupermodel();
	}

	public SuperModel getGlobalSupermodel() {
		return globalSupermodel;
	}
	
	@Override
	public List<SubCup> getSubCups(){
		return edition.getSubCups();
	}
	
	@Override
	public SuperModel getSpecificSupermodel(SubCup sc){
		return specificSupermodels.get(sc);
	}
	

}
