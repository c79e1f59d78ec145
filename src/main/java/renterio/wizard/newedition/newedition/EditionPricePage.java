/*
 * A wizard page that edits the customer price settings of one subcup. createPage builds a titled
 * grid with an empty settings composite; init then fills it from the wizard's supermodel for that
 * subcup, so createPage must run before init. Leaving and running share one path that is refused
 * while the settings sidebar holds locked managers.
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
import renterio.settings.dialog.holders.cup.CupStripeFeeSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerAppPriceSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerLicensePriceSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerLiveLicensePriceSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerPriceCommentSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerSMSPriceSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerTransactionFeePriceSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.organizer.WizardWithSuperModel;

public class EditionPricePage implements IWizardPage{

	private WizardWithSuperModel wizard;
	private SettingsComposite sc;
	private SubCup subCup;
	
	public EditionPricePage(WizardWithSuperModel wizard, SubCup subCup){
		this.wizard = wizard;
		this.subCup = subCup;
	}

	public Control createPage(Composite parent) {

		ColumnGrid body = new ColumnGrid(parent,0);
		CLabel title = body.createControl(CLabel.class, 0, false);
		GUI.setBold(title);
		title.setText(subCup.getSport().getNameString());
		
		sc = body.createControl(SettingsComposite.class, 0, true);
		
		return body;
	}

	public boolean run() {
		// Locked managers in the sidebar keep the page from being left; otherwise the settings
		// composite gets its leave call.
		if(sc.getSidebarShell().hasLockedManagers())
			return false;
		sc.leave();
		return true;
	}

	public void init() {
		
		SuperModel supermodel = wizard.getSpecificSupermodel(subCup);
		
		sc.setSize(500,500);
		// The sidebar is built before show, with a validator tied to the wizard, and uses the
		// composite's own shell.
		sc.createSidebarShell(supermodel, sc.getShell(), null, new WizardSidebarShellValidator(wizard));
		// Seven settings holders, all on the same supermodel: license, app, live license, SMS,
		// transaction fee, stripe fee and price comment.
		sc.show(supermodel, new SettingsHolder[]{
					new CustomerLicensePriceSettingsHolder(supermodel),
					new CustomerAppPriceSettingsHolder(supermodel),
					new CustomerLiveLicensePriceSettingsHolder(supermodel),
					new CustomerSMSPriceSettingsHolder(supermodel),
					new CustomerTransactionFeePriceSettingsHolder(supermodel),
					new CupStripeFeeSettingsHolder(supermodel),
					new CustomerPriceCommentSettingsHolder(supermodel)
				});
		sc.layout();
	}

	public boolean leave() {
		// Leaving and running behave the same, so a locked manager blocks both.
		return run();
	}

	public void refresh() {

	}

	public boolean isHidden() {
		return false;
	}
}
