/*
 * Runs a wizard that creates a new edition of an existing cup and then applies the settings
 * gathered by its chapters. The static run method opens the dialog, returns the edition only when
 * the dialog reports 0, and otherwise removes any edition already created. The new edition is
 * stored only through setEdition. Until then the global and per-subcup SuperModels are not built,
 * and once it is set they are built lazily and cached. finish manifests each cached model while
 * reporting progress, then syncs both the new and the previous edition through CopperManager.
 */
package renterio.wizard.newedition.newedition;

import common.ProgressListener;
import common.Util;
import common.log.Logga;
import common.prosperworks.CopperManager;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;

import org.eclipse.swt.widgets.Display;

import renterio.dialog.MessageDialog;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.wizard.Wizard;
import renterio.wizard.WizardDialog;
import renterio.wizard.organizer.WizardWithSuperModel;

/**
 * Creates a new edition.
 */
public class NewCreateEditionWizard extends Wizard implements WizardWithSuperModel {

	public static Edition run(Cup clonable, Organizer organizer){
		
		WizardDialog wd = new WizardDialog(Display.getDefault().getActiveShell());
		NewCreateEditionWizard w = null; 
		
		try {
			// The cup's own organizer is passed, so the constructor's organizer check compares the
			// cup's organizer with itself.
			w = new NewCreateEditionWizard(clonable, clonable.getOrganizer());
			wd.setWizard(w);

			if (wd.open() == 0){
				return w.edition;
			}
			else {
				// Any non-zero dialog result counts as an abort, so an edition created by a
				// chapter is removed again.
				w.cleanUpAfterCrash();
				return null;
			}
			
		} catch (Exception e){
			// w stays null when the constructor threw, and then there is nothing to clean up.
			if (w != null)
				w.cleanUpAfterCrash();
			return null;
		}
	}

	// data for chapters
	private String name;
	private Calendar date;
	private List<EditionDaysModel.EditionDayTemplate> days = new ArrayList<>(); // depends on date
	private List<Sport> sports = new ArrayList<>(); // depends on lastEdition, and for cloning only
	
	private Cup cup;
	
	private Edition lastEdition;
	private List<Edition> lastEditions;
	
	private Edition edition; // the product
	
	private SuperModel globalSupermodel;
	/**
	 * Keyed by subcup and filled only by getSpecificSupermodel, so finish manifests just the
	 * models some chapter asked for.
	 */
	private Map<SubCup,SuperModel> specificSupermodels = new HashMap<>();
	
	/**
	 * finish uses this first, so setFinishProgressListener must be called before finish.
	 */
	private ProgressListener pl;
	
	private NewCreateEditionWizard(Cup cup, Organizer organizer) {
		
		if (organizer == null)
			throw new InvalidParameterException();
		// The cup must belong to the given organizer, otherwise construction fails before any
		// chapter exists.
		if (!organizer.equals(cup.getOrganizer()))
			throw new InvalidParameterException();
	
		this.cup = cup;
		
		lastEditions = cup.getEditions();
        // The previous edition is taken from the cup's editions list with Util.first and serves as
        // the default for subcups and sports.
        lastEdition = Util.first(lastEditions);

        setChapters(
        		new EditionNameDatesChapter(this),
    			new EditionPriceChapter(this),
    			new EditionCategoryChapter(this)
        );

        // The handover chapter is skipped only when both the cup and its previous edition are
        // demos; lastEdition is consulted only when the cup is a demo.
        if (!cup.isDemo() || !lastEdition.isDemo()){
        	addChapter(new EditionHandoverChapter(this));        	
        }
        
	}
	
    private void removeCreatedEdition(){

    	// Nothing is removed if no chapter has set an edition yet.
    	if (edition != null){
    		edition.remove();
    	}
    	
    }

    public Cup getCup() {
		return cup;
	}
    
	@Override
	public void cancel() {
		removeCreatedEdition();
	}

	public void cleanUpAfterCrash(){
		removeCreatedEdition();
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
		
        try {

    		// There is one unit of work for the global model plus one per cached specific model,
    		// so three cached subcup models give four units.
    		pl.begin("", "", specificSupermodels.size()+1);

    		if (globalSupermodel != null){
    			globalSupermodel.manifest(pl);
    			pl.work(1);
    		}

    		for (SuperModel sm : specificSupermodels.values()){
    			if (sm != null){
    				sm.manifest(pl);
    			}
    			// The tick also happens for a null entry, so progress still advances once per map
    			// entry.
    			pl.work(1);
    		}

    		pl.end(null);
    		
    		// The syncs run only after every model has been manifested, so they see the saved
    		// settings.
    		CopperManager.me().syncEdition(edition);
    		CopperManager.me().syncEdition(lastEdition);
    		
    		return true;
    		
        } catch (Exception e){
            MessageDialog.openMessage("Krasch", "Tyvärr gick någonting fel - det är osäkert hur mycket som sparades. Kim borde ha mer info.");
            Logga.Crash(e);
            // The error is rethrown after the dialog and the log entry, so the caller still sees
            // finish fail.
            throw new RuntimeException(e);
        }
        
	}
	
    @Override
	public String getLabel() {
		return common.T.T("Skapa ny utgåva");
	}

	@Override
	public void start(){}
	
	// data
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Calendar getCalendar() {
		return date;
	}

	public void setCalendar(Calendar date) {
		this.date = date;
	}

	public Edition getLastEdition() {
		return lastEdition;
	}
	
	public List<Edition> getLastEditions() {
		return lastEditions;
	}
	
	public boolean hasSports(){
		return !sports.isEmpty();
	}
	
	public Edition getEdition() {
		return edition;
	}

	public List<EditionDaysModel.EditionDayTemplate> getDays() {
		return days;
	}

	public Calendar getDate() {
		return date;
	}
	
	public Edition getLastEdition(Sport sport){
		
		// Editions are scanned in list order, and the first one with a subcup of this sport wins;
		// if none has it, the previous edition is returned.
		for (Edition edition : lastEditions){
			
			for (SubCup subcup : edition.getSubCups()){
				if (subcup.getSport().equals(sport)){
					return edition;
				}
			}
			
		}
		
		return lastEdition;
	}

	@Override
	public SuperModel getSupermodel() {
		return getGlobalSupermodel();
	}

	public SuperModel getGlobalSupermodel() {
		// This stays null until setEdition has been called, because the model needs the edition it
		// configures.
		if (globalSupermodel == null && edition != null){
			globalSupermodel = new SuperModel(cup, edition, null, cup.getOrganizer());
		}

		return globalSupermodel;
	}
	
	@Override
	public SuperModel getSpecificSupermodel(SubCup sc){

		SuperModel sm = specificSupermodels.get(sc);
		
		// The model is created once per subcup and reused after that; before an edition exists
		// this returns null and caches nothing.
		if (sm == null && edition != null){
			sm = new SuperModel(cup, edition, sc, cup.getOrganizer());
			specificSupermodels.put(sc, sm);
		}

		return sm;
	}
	
	@Override
	public List<SubCup> getSubCups(){
		
		// Subcups come from the previous edition, not from the one being created.
		return lastEdition.getSubCups();
	}

	public Calendar getFirstDayCalendar() {
		// days starts empty, so this needs at least one day template to have been added.
		return Util.first(days).getCalendar();
	}

	public void setEdition(Edition edition) {
		this.edition = edition;
	}

}
