/*
 * Shows and saves the category settings for one sub-cup inside a SettingsComposite during the
 * wizard. createPage adds a bold title with the sport name and creates the composite. init then
 * fetches the wizard's supermodel for this sub-cup, creates the sidebar shell with a
 * WizardSidebarShellValidator and shows a CategoriesSettingsHolder. Both run and leave refuse to
 * move on while the sidebar shell has locked managers, and otherwise call sc.leave to save.
 * createPage has to run before init, run or leave, since all of them use sc.
 */
package renterio.wizard.newedition.newedition;

import modules.cup.iface.SubCup;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.settings.SettingsComposite;
import renterio.settings.WizardSidebarShellValidator;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.holders.regman.CategoriesSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.organizer.WizardWithSuperModel;

/**
 * Sätter upp klasserna för en subcup i en nyskapad edition.
 * 
 */
public class EditionCategoryPage implements IWizardPage {

	private WizardWithSuperModel wizard;
	/**
	 * Created in createPage and stays null until then.
	 */
	private SettingsComposite sc;
	private SubCup subCup;

	public EditionCategoryPage(WizardWithSuperModel wizard, SubCup subCup) {
		this.wizard = wizard;
		this.subCup = subCup;
	}

	@Override
	public Control createPage(Composite parent) {
		ColumnGrid body = new ColumnGrid(parent, 0);
		CLabel title = body.createControl(CLabel.class, 0, false);
		GUI.setBold(title);
		title.setText(subCup.getSport().getNameString());
		// Allt nedan styrs av sc
		sc = body.createControl(SettingsComposite.class, 0, true);
		return body;
	}

	@Override
	public boolean run() {
		if (sc.getSidebarShell().hasLockedManagers()) {
			// Sidan kan inte lämnas så länge någon hanterare är låst
			return false;
		}
		// OK, spara alltsammans
		sc.leave();
		return true;
	}

	@Override
	public void init() {
		SuperModel supermodel = wizard.getSpecificSupermodel(subCup);
		CategoriesModel catmodel = supermodel.builtModel(CategoriesModel.class);

		// Fast storlek på settings composite
		sc.setSize(500, 500);
		// Skapa sidopanelen
		sc.createSidebarShell(supermodel, sc.getShell(), null, //
				new WizardSidebarShellValidator(wizard));
		sc.show(supermodel, new SettingsHolder[] { new CategoriesSettingsHolder(supermodel) });
		sc.layout();
	}

	@Override
	public boolean leave() {
		// Leaving by any route goes through the same lock check and save as pressing Next.
		return run();
	}

	public void refresh() {
	}

	@Override
	public boolean isHidden() {
		return false;
	}
}
