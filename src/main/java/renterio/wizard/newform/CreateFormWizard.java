/*
 * Drives form creation through three chapters in fixed order: form type, settings, finish. The
 * chosen FormCreator supplies the settings chapter's pages and receives the wizard's finish or
 * cancel.
 */
package renterio.wizard.newform;

import common.T;

import java.util.ArrayList;
import java.util.List;

import modules.regman.iface.Form;

import renterio.SelectionHandler;
import renterio.wizard.IWizardChapter;
import renterio.wizard.IWizardPage;
import renterio.wizard.Wizard;
import renterio.wizard.newform.finish.FinishChapter;
import renterio.wizard.newform.forms.LeagueFormCreator;
import renterio.wizard.newform.forms.RefereeFormCreator;
import renterio.wizard.newform.forms.StandardFormCreator;
import renterio.wizard.newform.settings.FormSettingsChapter;
import renterio.wizard.newform.type.FormTypeChapter;

public class CreateFormWizard extends Wizard {

	public SelectionHandler sh;
	private FormCreator creator;

	public CreateFormWizard(SelectionHandler sh) {
		this.sh = sh;
		setChapters(new FormTypeChapter(this),
				new FormSettingsChapter(),
				new FinishChapter());
	}

	@Override
	public void cancel() {
		if (creator != null)
			creator.cancel();
	}

	@Override
	public boolean finish() {
		if (creator != null)
			creator.finish();
		// Reports success whether or not a creator was chosen.
		return true;
	}

	public void setCreator(FormCreator<? extends Form> creator) {
		// Index 1 is the settings chapter set in the constructor; tearing its pages and cancelling
		// the previous creator before initialising the new one keeps a replaced creator's pages
		// from remaining.
		getChapters().get(1).tearPages();
		if (this.creator != null)
			this.creator.cancel();
		this.creator = creator;
		creator.init();
		getChapters().get(1).appendPages(creator.getWizardPages().toArray(
				new IWizardPage[0]));
	}

	public List<FormCreator> getFormCreators() {
		// Builds fresh creators on each call, each bound to this wizard.
		List<FormCreator> creators = new ArrayList<FormCreator>();
		creators.add(new LeagueFormCreator(this));
		creators.add(new StandardFormCreator(this));
		creators.add(new RefereeFormCreator(this));
		return creators;
	}

	@Override
	public String getLabel() {
		return T.T("Skapa formulär");
	}

	@Override
	public void start() {
	}

}
