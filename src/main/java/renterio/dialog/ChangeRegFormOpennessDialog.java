/*
 * Lets the user set the registration state of a form's edition and sub-cup: open, closed, or
 * closed but accepting a standby list. It also shows category registration settings and, outside
 * test mode, auto-close settings, through SettingsComposite panels that share one SuperModel.
 * createDialogArea derives open and toStandby from the Application_Stop and Application_ToStandby
 * tags and keeps their starting values. Checkbox listeners update these fields. runTask rewrites
 * the tags only if either value changed, then always manifests the SuperModel so edits made in the
 * settings panels are applied.
 */
package renterio.dialog;

import common.ProgressAdapter;
import common.ProgressListener;
import common.T;

import modules.EntityFactory;
import modules.cup.iface.Edition.EditionStatusTags;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.settings.SettingsComposite;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.holders.regman.CategoryRegistrationOpenSettingsHolder;
import renterio.settings.dialog.holders.regman.RegClubFormAutoCloseSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.util.GUI;

/**
 * Dialog for opening or closing a registration form, optionally allowing
 * registration to a standby list, and for its category and auto-close settings.
 */
public class ChangeRegFormOpennessDialog extends ActionTitleAreaDialog {

	private RegClubForm<?> form;
	private boolean open;
	private boolean open_orig;
	private SettingsComposite sc;
	private SuperModel sm;
	private Button standbyButton;
	private boolean toStandby;
	private boolean toStandby_orig;
	private SettingsComposite sc2;

	/** Constructor */
	public ChangeRegFormOpennessDialog(RegClubForm frm) {
		super();
		// The dialog works on the result of EntityFactory.reload, not on the form object that was
		// passed in.
		form = EntityFactory.reload(frm);
	}

	protected Control createDialogArea(Composite parent) {
				
		GUI.SWTColor(SWT.COLOR_RED);

		createTopSeparator(parent);

		toStandby=form.getEdition().hasStatusTag(form.getSubCup(),EditionStatusTags.Application_ToStandby);		
		toStandby_orig=toStandby;

		// open is true only when neither Stop nor ToStandby is tagged; with ToStandby tagged, open
		// starts false and the standby box starts checked and visible.
		open=!form.getEdition().hasStatusTag(form.getSubCup(),EditionStatusTags.Application_Stop) && !toStandby;
		open_orig=open;
		
		final ColumnGrid cg = new ColumnGrid(parent, 0);
		cg.setLayoutData(getBodyGridData());

		ColumnGrid inner = cg.createControl(ColumnGrid.class, 0, false);
		inner.setMargin(20);
		inner.setHorizontalMargin(80);

		final Button regOpenCheck = inner.createControl(Button.class, SWT.CHECK, false);
		regOpenCheck.setText(T.T("Anmälan är öppen"));
		GUI.setLarge(regOpenCheck);
		regOpenCheck.setSelection(open);
		regOpenCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Unchecking makes the standby box visible; checking again leaves it visible but
				// disabled. sc2 is null in test mode, hence the check. The enabled state of sc is
				// set once at creation and this listener does not change it.
				open = regOpenCheck.getSelection();
				if(!open) {
					standbyButton.setVisible(true);
				}
				
				if(sc2!=null)
					sc2.setEnabled(open);
				
				standbyButton.setEnabled(!open);
			}
		});
		
		standbyButton=inner.createControl(Button.class,SWT.CHECK,false);
		standbyButton.setText(T.T("Tillåt att man anmäler sig till reservlista"));
		GUI.setMedium(standbyButton);
		standbyButton.setSelection(toStandby);
		standbyButton.setEnabled(!open);
		standbyButton.setVisible(!open);

		standbyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// toStandby keeps its value if open is checked again, but runTask's open branch
				// clears both tags, so it has no effect then.
				toStandby = standbyButton.getSelection();
			}
		});
		
		GUI.setBackground(inner, GUI.SWTColor(GUI.RGB_YELLOW));
		
		sc = cg.createControl(SettingsComposite.class, 0, false);
		// sc and sc2 share this model, so the single manifest call in runTask applies the edits
		// from both panels.
		sm = new SuperModel(form.getEdition(),form.getSubCup());
		sc.createSidebarShell(sm, sc.getShell(), null, null);
		sc.show(sm, new SettingsHolder[] {new CategoryRegistrationOpenSettingsHolder(sm)});
		sc.setEnabled(open || toStandby);
		
		GridData gd_sc = getBodyGridData();
		gd_sc.heightHint = 300;
		gd_sc.grabExcessHorizontalSpace = true;
		sc.setLayoutData(gd_sc);
		
		// Auto-close settings are not shown for forms in test mode
		if(!form.isTestMode()) {
			sc2 = cg.createControl(SettingsComposite.class, 0, false);
			// The auto-close panel builds its sidebar on the shell of sc.
			sc2.createSidebarShell(sm, sc.getShell(), null, null);
			sc2.show(sm, new SettingsHolder[] {new RegClubFormAutoCloseSettingsHolder(sm)});
			sc2.setEnabled(open);
		}

		parent.layout();
		
		getShell().setText(T.T("Registration-form status"));

		setTitle(T.T("Registration-form status"));
		setMessage(T.T("Select the status of your registration form. It is possible to close the form, set team limit\n" +
				"and close individual categories and configure the date when the registration should close."));
		
		return cg;
		
	}
	
	protected boolean doPrepare(int id) {
		return id == 0;
	}
	
	protected void init() {
		getShell().layout(true,true);
	}
	
	protected void validate() {
	}

	protected void runTask(ProgressListener pl, int id) {
				
		// Open clears both tags; closed with standby clears Stop and sets ToStandby; closed
		// without standby sets Stop and clears ToStandby.
		if(open_orig!=open || toStandby!=toStandby_orig) {
			if(open) {
				form.getEdition().untagEditionStatus(form.getSubCup(), EditionStatusTags.Application_Stop);
				form.getEdition().untagEditionStatus(form.getSubCup(), EditionStatusTags.Application_ToStandby);
			} else {
				if(toStandby) {
					form.getEdition().untagEditionStatus(form.getSubCup(), EditionStatusTags.Application_Stop);
					form.getEdition().tagEditionStatus(form.getSubCup(),EditionStatusTags.Application_ToStandby);
				} else {
					form.getEdition().tagEditionStatus(form.getSubCup(), EditionStatusTags.Application_Stop);
					form.getEdition().untagEditionStatus(form.getSubCup(), EditionStatusTags.Application_ToStandby);
				
					// For this particular cup, closing also clears the opened tag
					if(form.getEdition().getCup().getId()==11989745) {
						form.getEdition().untagEditionStatus(form.getSubCup(), EditionStatusTags.Application_Opened);
					}					
				}
			}
		}
		
		// Runs whether or not the tags changed, using a new ProgressAdapter rather than the
		// listener passed in.
		sm.manifest(new ProgressAdapter());
	}

}
