/*
 * First step of the new-organizer wizard, where the user picks a country and enters an
 * organisation number. Every change runs updateUI, which looks the number up in
 * OrganisationRegister and among existing organizers, shows a name hint and a duplicate warning,
 * and then runs validate to set the wizard's error message. init loads the organizer template from
 * the supermodel and pre-fills the fields from it. run copies the nation, the number, the next
 * suffix and any register address into that template.
 */
package renterio.wizard.organizer;

import common.T;
import common.Util;

import modules.common.OrganisationRegister;
import modules.common.iface.Nation;
import modules.common.impl.NationImpl;
import modules.cup.iface.Organizer;
import modules.cup.impl.OrganizerImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.models.OrganizerModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;

public class OrganizerLookupPage implements IWizardPage {

	private NewOrganizerWizard wizard;
	private Text orgNrText;

	/**
	 * nation mirrors the combo selection and orgNr mirrors the trimmed text field. Both are reset
	 * in init.
	 */
	protected Nation nation;
	private OrganisationRegister.OrganisationEntry organisationEntry;

	/**
	 * Holds the existing organizer that already has this number. A non-null value means a
	 * duplicate, which run accepts only after the checkbox confirms it.
	 */
	protected Organizer organizer;
	protected boolean doWantToCreateDuplicate;
	protected String orgNr;

	private Button confirmButton;

	private ColumnGrid warning;

	private CLabel nameHint;

	/**
	 * The template that run writes into. It is set in init, so init must run before run or leave.
	 */
	private OrganizerModel.OrganizerTemplate ot;

	private ComboViewer nationCombo;

	private CLabel dk_label;


	public OrganizerLookupPage(NewOrganizerWizard wizard) {
		this.wizard = wizard;
	}

	@Override
	public Control createPage(Composite parent) {
		ColumnGrid body = new ColumnGrid(parent, 0);

		InputGrid ig = body.createControl(InputGrid.class, 0, false);
		nationCombo = ig.createInputViewer(T.T("Land"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		nationCombo.getCombo().setVisibleItemCount(25);
		nationCombo.setContentProvider(new EntityProvider<Nation>(Nation.class, NationImpl.getAll));
		nationCombo.setLabelProvider(new NameableLabelProvider("<'name'>", nationCombo));
		nationCombo.setInput(new Object[0]);
		nationCombo.addSelectionChangedListener(new SelectionChangedListener<Nation>() {
			@Override
			public void selectionChanged(Nation object) {
				nation = object;
				updateUI();
				validate();
			}
		});

		orgNrText = ig.createInputControl(T.T("Organisationsnummer:"), Text.class, SWT.BORDER);
		orgNrText.setMessage(T.T("Välj land först"));
		
		dk_label = ig.createInputControl("", CLabel.class, 0);
		dk_label.setText("I Danmark ska vi använda den kortare formen av organisationsnummer (CVR). T.ex. 36537477");
		dk_label.setVisible(false);
		
		ig.createSeparator();
		nameHint = body.createControl(CLabel.class, 0, false);
		nameHint.setVisible(false);
		warning = body.createControl(ColumnGrid.class, 0, false);
		CLabel label = warning.createControl(CLabel.class, 0, false);
		label.setText("Organisationsnumret finns redan som kund i Cup Manager. Antagligen ska du avsluta nu och gå in på den kunden istället. \n"
				+"Om du är 100% säker så kan du skapa en dublett?");
		confirmButton = warning.createControl(Button.class, SWT.CHECK, false);
		confirmButton.setText("Ja, jag vill skapa en dublett");
		warning.setBackground(GUI.SWTColor(new RGB(255,200,200)),true);
		
		confirmButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				doWantToCreateDuplicate = confirmButton.getSelection();
				validate();
			}
		});
		warning.setVisible(false);

		orgNrText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				orgNr = orgNrText.getText();
				// Trimming means surrounding spaces count neither toward the three-character
				// minimum nor in the lookups.
				orgNr = orgNr.trim();
				updateUI();
				validate();
			}
		});

		return body;
	}

	protected void updateUI() {
		// Any change to the nation or the number clears the duplicate confirmation, so the user
		// must confirm again for the new value.
		doWantToCreateDuplicate = false;
		confirmButton.setSelection(false);

		organisationEntry = null;
		organizer = null;
		// Lookups start at three characters, so "12" leaves both results null and hides the
		// warning. Both lookups receive the normalised number, and the nation may still be null
		// here.
		if (orgNr != null && orgNr.length() >= 3) {
			
			organisationEntry = OrganisationRegister.find(nation,  Util.normalizeOrganisationNr(orgNr));
			organizer = OrganizerImpl.byOrgNumber(nation, Util.normalizeOrganisationNr(orgNr));
			if(organizer != null) {
				warning.setVisible(true);
				
			} else {
				warning.setVisible(false);
			}
		} else {
		
			warning.setVisible(false);
		}
		// A register match takes priority for the hint. The existing organizer's name is used only
		// when the register has no entry.
		if (organisationEntry != null) {
			nameHint.setText(T.T("Enligt våra register är detta X", organisationEntry.name));
			nameHint.setVisible(true);
			
		} else if(organizer != null) {
			nameHint.setText(T.T("Enligt våra register är detta X", organizer.getNameString()));
			nameHint.setVisible(true);
		} else {
			nameHint.setVisible(false);
		}
		if(nation != null) {
			if(nation.getCode().equalsIgnoreCase("dk")) {
				dk_label.setVisible(true);
			} else {
				dk_label.setVisible(false);
			}
			// The layout two levels up is redone so that showing or hiding the Danish hint takes
			// effect.
			dk_label.getParent().getParent().layout(true, true);
		}
		
	}

	/**
	 * The checks run in the order nation, number, duplicate confirmation, and only the first
	 * failing message is shown. Passing all three clears the error.
	 */
	protected void validate() {
		if(nation == null) {
			wizard.setErrorMessage("Välj land");
			return;
		}
		if(orgNr == null || orgNr.length() < 3) {
			wizard.setErrorMessage("Välj en organisation");
			return;
		}
		if(organizer != null && !doWantToCreateDuplicate) {
			wizard.setErrorMessage("Vill du verkligen skapa en dublett?");
			return;
		}
		wizard.setErrorMessage(null);
	}

	@Override
	public boolean run() {
		
		// Same three checks as validate, so the page cannot be left while any error message would
		// show.
		if(orgNr == null || orgNr.length() < 3) {
			return false;
		}
		if(nation == null) {
			return false;
		}
		if(organizer != null && !doWantToCreateDuplicate) {
			return false;
		}
		
		// The template stores the trimmed number as the user typed it, not the normalised form
		// used for the lookups.
		ot.orgNumber = orgNr;
		ot.nation = nation;
		ot.orgNumberSuffix = OrganizerImpl.calculateNextSuffix(ot.nation, ot.orgNumber);
		// Name and invoice address are overwritten only on a register match. Otherwise the
		// template keeps whatever values it already had.
		if(this.organisationEntry != null) {
			ot.name = organisationEntry.name;
			ot.invoiceStreet = organisationEntry.street;
			ot.invoicePostal = organisationEntry.postal;
			ot.invoiceCity = organisationEntry.city;
			ot.invoiceAddressLine1 = ot.name;
		}
		return true;
	}

	@Override
	public void init() {
		SuperModel supermodel = wizard.getSupermodel();
		OrganizerModel orgmodel = supermodel.builtModel(OrganizerModel.class);
		ot = Util.first(orgmodel.getCurrent(true));
		if (ot == null)
			ot = orgmodel.create();
		
		doWantToCreateDuplicate = false;
		organisationEntry = null;
		organizer = null;
		// State is cleared before pre-filling. nation and orgNr are then assigned from the
		// template explicitly and updateUI runs, so the page state matches the template whether or
		// not the widget listeners fired.
		orgNr = "";
		nation = null;

		if(ot.nation != null)
			nationCombo.setSelection(new StructuredSelection(ot.nation));
		if(ot.orgNumber != null)
			orgNrText.setText(ot.orgNumber);
		nation = ot.nation;
		orgNr = ot.orgNumber;
		updateUI();
		validate();
		validate();
	}

	@Override
	public boolean leave() {
		// Leaving the page runs the same checks and writes to the template, just as run does.
		return run();
	}

	public void refresh() {
	}

	@Override
	public boolean isHidden() {
		return false;
	}

}
