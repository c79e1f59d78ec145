/*
 * Shows a wizard page that asks for an organizer contact person, using a SettingsComposite that
 * edits the organizer through the wizard's SuperModel. createPage builds the composite, and init
 * must follow it, because it sizes the composite and attaches a validator. The validator reports
 * an error until the model holds a non-blank contact name and a valid contact email. run and leave
 * keep the user on the page while the sidebar has locked managers. The page is hidden when the
 * organizer already has a valid contact email, when there is no SuperModel, or for demo cups and
 * editions unless forceShowDemo is set.
 */
package renterio.wizard.newedition.newedition;

import common.Util;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.settings.SettingsComposite;
import renterio.settings.WizardSidebarShellValidator;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.holders.organizer.OrganizerSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.OrganizerModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.SidebarShell;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.organizer.WizardWithSuperModel;

public class RequireOrganizerContactPersonPage implements IWizardPage {

	private WizardWithSuperModel wizard;
	/**
	 * This is created in createPage, so init, run and leave all need createPage to have run first.
	 */
	private SettingsComposite sc;
	
	private boolean forceShowDemo;
	
	/**
	 * @param forceShowDemo if true, shows also for demo cups
	 */
	public RequireOrganizerContactPersonPage(WizardWithSuperModel wizard, boolean forceShowDemo) {
		this.wizard = wizard;
		this.forceShowDemo = forceShowDemo;
	}
	
	@Override
	public Control createPage(Composite parent) {
		
		ColumnGrid body = new ColumnGrid(parent, 0);

		{
			CLabel title = body.createControl(CLabel.class, 0, false);
			GUI.setBold(title);
			title.setText(common.T.T("Se till att det finns en kontaktperson på arrangören"));
		}
		
		{
			sc = body.createControl(SettingsComposite.class, 0, true);
		}

		return body;
	}

	@Override
	public boolean run(){
		
		// The page cannot be left while any manager in the sidebar is locked.
		if (sc.getSidebarShell().hasLockedManagers()){
			return false;
		}
		
		sc.leave();
		
		return true;
	}
	
	@Override
	public void init() {
 
		final SuperModel supermodel = wizard.getSupermodel();
		
		sc.setSize(500, 500);
		// This wraps the default validator, which runs only once a contact person is present;
		// otherwise only the error message is set.
		sc.createSidebarShell(supermodel, sc.getShell(), null, new WizardSidebarShellValidator(wizard){
			@Override
			public void run(SidebarShell arg){

				if (!RequireOrganizerContactPersonPage.this.hasContactPerson(supermodel)){
					RequireOrganizerContactPersonPage.this.wizard.setErrorMessage(common.T.T("Se till att det finns en kontaktperson på arrangören"));
				}
				else{
					super.run(arg);
				}
				
				return;
			}
		});
	
		sc.show(supermodel, new SettingsHolder[]{
				new OrganizerSettingsHolder(supermodel)
		});

		sc.layout();
		
	}

	
	protected boolean hasContactPerson(SuperModel supermodel){

		OrganizerModel m = supermodel.builtModel(OrganizerModel.class);
		OrganizerModel.OrganizerTemplate ot = m.getOnlyTemplate();
		
		// Both parts are required: a blank name or an email that fails Util.isEmail counts as no
		// contact person.
		return !StringUtils.isBlank(ot.contactName) && Util.isEmail(ot.contactEmail);
	}
	
	@Override
	public boolean leave() {
		
		// Leaving applies the same locked-manager check and commit as run.
		return run();
		
	}

	
	public void refresh() {
		
	}

	@Override
	public boolean isHidden() {
		return !isVisible();
	}

	private boolean isVisible() {

		SuperModel sm = wizard.getSupermodel();

		if (sm != null){
			
			{
				// This reads the organizer's stored email, not the edited model, so an organizer
				// that already has a valid email never sees the page.
				String email = sm.getOrganizer().getContactEmail();
				if (Util.isEmail(email)){
					return false;
				}
				
			}
						
			CupModel.CupTemplate ct = sm.builtModel(CupModel.class).getOnlyTemplate();
			// Either flag makes it a demo: with cupIsDemo false, editionIsDemo true and
			// forceShowDemo false, the result is false and the page is hidden.
			boolean isDemo = ct.cupIsDemo || ct.editionIsDemo;
			return !isDemo || forceShowDemo;
		}
		else {
			// A wizard with no SuperModel yet hides the page; NewCreateEditionWizard, for example,
			// returns null until its edition is set.
			return false;
		}

	}


}
