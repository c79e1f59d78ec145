/*
 * Wizard that creates a new organizer through four chapters: registry lookup, settings, Stripe and
 * summary. start creates an empty SuperModel, and the pages reach it through getSupermodel. finish
 * collects the pending changes, checks that they can be applied and manifests them with the
 * listener given to setFinishProgressListener. The static run method shows the wizard in a
 * WizardDialog and, on OK, returns the organizer held by the model.
 */
package renterio.wizard.organizer;

import common.ProgressAdapter;
import common.ProgressListener;
import common.T;
import common.log.Logga;

import java.util.List;

import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

import renterio.dialog.MessageDialog;
import renterio.settings.dialog.models.OrganizerModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.wizard.Wizard;
import renterio.wizard.WizardDialog;

public class NewOrganizerWizard extends Wizard implements WizardWithSuperModel {
	private ProgressListener pl;
	private SuperModel supermodel;
	
	private boolean shouldSendTosMail;
	
	public static Organizer run() {
		WizardDialog wd = new WizardDialog(Display.getDefault().getActiveShell());
		NewOrganizerWizard w = new NewOrganizerWizard();
		wd.setWizard(w);
		if(wd.open() == Window.OK) {
			return w.getOrganizer();
		} else {
			return null;
		}
	}

	public NewOrganizerWizard() {
		addChapter(new OrganizerLookupChapter(this));
		addChapter(new OrganizerSettingsChapter(this));
		addChapter(new OrganizerStripeChapter(this));
		addChapter(new OrganizerSummaryChapter(this));
	}

	@Override
	public String getLabel() {
		return T.T("Skapa ny organizer");
	}

	@Override
	public void cancel() {}
	
	public Organizer getOrganizer() {
		// Reads the organizer from the first current OrganizerModel template. This is meaningful
		// only after finish has manifested the changes.
		return supermodel.model(OrganizerModel.class).getCurrent(true).get(0).organizer; 
	}

	@Override
	public boolean finish() {
		try {
			long a = System.currentTimeMillis();
			// Collecting changes uses a throwaway ProgressAdapter. Only the manifest step reports
			// to the listener that was passed in.
			supermodel.getChanges(new ProgressAdapter());
			// When the changes cannot be manifested, finish returns false and nothing is saved.
			if(!supermodel.canManifest())
				return false;
			supermodel.manifest(pl);
			long b = System.currentTimeMillis();
			return true;
		} catch (Exception e) {
			MessageDialog.openMessage("Krasch", "Tyvärr gick någonting fel - det är osäkert hur mycket som sparades. Alex borde ha mer info.");
			Logga.Crash(e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public SuperModel getSupermodel() {
		return supermodel;
	}

	@Override
	public List<SubCup> getSubCups() {
		return null;
	}
	@Override
	public SuperModel getSpecificSupermodel(SubCup sc) {
		return null;
	}
	@Override
	public void start() {
		// supermodel is null until start runs, so getSupermodel and finish depend on start having
		// been called.
		supermodel = new SuperModel(null, null, null, null);
	}

	@Override
	public boolean setFinishProgressListener(ProgressListener pl) {
		this.pl = pl;
		return true;
	}


	public void setShouldSendTosMail(boolean selection) {
		this.shouldSendTosMail = selection;
	}
}
