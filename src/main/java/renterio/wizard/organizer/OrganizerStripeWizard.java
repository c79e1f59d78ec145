/*
 * Wizard with one Stripe chapter that turns on card payment for an existing organizer. run opens
 * it in a dialog on the active shell and reports whether the dialog returned zero. start builds
 * the super model around the organizer and must run before any page asks for it. finish collects
 * the model's changes, stops if they cannot be manifested, and otherwise manifests them with the
 * listener given to setFinishProgressListener.
 */
package renterio.wizard.organizer;

import common.ProgressAdapter;
import common.ProgressListener;
import common.T;

import java.util.List;

import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;

import org.eclipse.swt.widgets.Display;

import renterio.settings.dialog.models.OrganizerModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.wizard.Wizard;
import renterio.wizard.WizardDialog;

public class OrganizerStripeWizard extends Wizard implements WizardWithSuperModel {
	private ProgressListener pl;
	private SuperModel supermodel;
	@SuppressWarnings("unused")
	private boolean shouldSendTosMail;
	private Organizer organizer;

	public static boolean run(Organizer organizer) {
		WizardDialog wd = new WizardDialog(Display.getDefault().getActiveShell());
		OrganizerStripeWizard w = new OrganizerStripeWizard(organizer);
		wd.setWizard(w);
		return wd.open() == 0;
	}

	public OrganizerStripeWizard(Organizer organizer) {
		this.organizer = organizer;

		addChapter(new OrganizerStripeChapter(this));
	}

	@Override
	public String getLabel() {
		return T.T("Aktivera Stripe på arrangör");
	}

	@Override
	public void cancel() {
		// do nothing
	}

	/**
	 * Reads the organizer from the first current organizer template in the super model, not from
	 * the field passed to the constructor.
	 */
	public Organizer getOrganizer() {
		return this.supermodel.model(OrganizerModel.class).getCurrent(true).get(0).organizer;
	}

	@Override
	public boolean finish() {

		long start = System.currentTimeMillis();
		this.supermodel.getChanges(new ProgressAdapter());

		if (!this.supermodel.canManifest()) {
			return false;
		}

		this.supermodel.manifest(pl);
		long afterManifest = System.currentTimeMillis();

		return true;
	}

	@Override
	public SuperModel getSupermodel() {
		return this.supermodel;
	}

	/**
	 * Returns null.
	 */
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
		this.supermodel = new SuperModel(null, null, null, this.organizer);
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
