/*
 * Shows the last page of the new-organizer wizard: a large summary of the organizer about to be
 * created and, when relevant, a yes/no question about sending a ToS mail to the contact person.
 * createPage must run before init, because init writes into the label and input grid that
 * createPage builds. The choice is stored on the wizard. Until a radio button is clicked, the
 * wizard holds an error message, which is cleared once the user answers or once init sees that an
 * existing Stripe account is reused.
 */
package renterio.wizard.organizer;

import common.T;
import common.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.settings.dialog.models.OrganizerModel;
import renterio.settings.dialog.models.OrganizerStripeSettingsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;

public class OrganizerSummaryPage implements IWizardPage {
	
	private NewOrganizerWizard wizard;
	private CLabel summary;
	private InputGrid tos_ig;
	
	public OrganizerSummaryPage(NewOrganizerWizard wizard) {
		this.wizard = wizard;
	}
	
	@Override
	public Control createPage(Composite parent) {
		ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
		summary = body.createControl(CLabel.class, SWT.NONE, false);
		GUI.setLarge(summary);
		
		
		tos_ig = body.createControl(InputGrid.class, SWT.NONE, true);
		
		// The question row holds exactly two radio buttons in one RowGrid, so SWT makes them
		// mutually exclusive.
		RowGrid rg = tos_ig.createInputControl(T.T("Skicka ToS-mail till kontaktperson?"), RowGrid.class, SWT.NONE);
		final Button radioYes = rg.createControl(Button.class, SWT.RADIO, false);
		radioYes.setText(T.T("Ja, skicka"));
		final Button radioNo = rg.createControl(Button.class, SWT.RADIO, false);
		radioNo.setText(T.T("Nej, skicka inte"));
		
		SelectionAdapter sa = new SelectionAdapter() {
			// Both buttons share this listener and read only radioYes, so a click on either stores
			// the current answer: true after "Ja", false after "Nej".
			@Override public void widgetSelected(SelectionEvent e) {
				wizard.setShouldSendTosMail(radioYes.getSelection());
				wizard.setErrorMessage(null);
			}
		};
		radioYes.addSelectionListener(sa);
		radioNo.addSelectionListener(sa);
		// Set at build time so the page starts unanswered; the listener or the reuse branch in
		// init clears it.
		wizard.setErrorMessage(T.T("Välj om du vill skicka ToS-mail"));
		
		return body;
	}

	protected void validate() {
	}
	
	@Override
	public boolean run() {
		return true;
	}
	@Override
	public void init() {
		SuperModel supermodel = wizard.getSupermodel();
		OrganizerModel om = supermodel.model(OrganizerModel.class);
		// Both templates are read from the wizard's shared SuperModel, taking the first current
		// entry of each model.
		OrganizerModel.OrganizerTemplate ot = Util.first(om.getCurrent(true));
		
		OrganizerStripeSettingsModel ossm = supermodel.model(OrganizerStripeSettingsModel.class);
		OrganizerStripeSettingsModel.OrganizerStripeSettingsTemplate osst = Util.first(ossm.getCurrent(true));
		
		
		String text = String.format("Du kommer att skapa en NY ORGANISATÖR \nNamn: %s \nOrg.nummer: %s \n\n", ot.name, ot.orgNumber);
		
		// With no Stripe settings the question stays visible and the pending error is kept, so the
		// user still has to answer.
		if(osst != null){
			if(osst.shouldCreateManagedAccount){
				text += String.format("Du kommer också att skapa ett NYTT STRIPEKONTO");
				tos_ig.setVisible(true);
			}else{
				// Reusing an account needs no ToS mail, so the question is hidden, false is stored
				// and the pending error is cleared in place of a user answer.
				text += String.format("Du kommer också att ÅTERANVÄNDA ett existerande stripekonto");
				tos_ig.setVisible(false);
				wizard.setShouldSendTosMail(false);
				wizard.setErrorMessage(null);
			}
		}else{
			tos_ig.setVisible(true);
		}
		
		summary.setText(text);
	}


	@Override
	public boolean leave() {
		return run();
	}
	public void refresh(){
		
	}
	@Override public boolean isHidden(){
		return false;
	}
}
