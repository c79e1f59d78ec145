/*
 * Wizard page that edits the settings of one part or task of a wrapped form. createControl asks
 * FormPartSettingsFactory for the matching settings control and keeps it. getLabel comes from the
 * same factory, while getTipText reads the stored control.
 */
package renterio.wizard.newform.settings;

import modules.regman.iface.Form;

import org.eclipse.swt.widgets.Control;

import renterio.Group;
import renterio.regman.form.FormPartSettingsFactory;
import renterio.regman.form.settings.FormPartSettings;
import renterio.regman.manager.SWTFormWrapper;
import renterio.wizard.WizardPage;

public class FormSettingsPage extends WizardPage {

	//=========================================
	//		Fields
	//		
	//		
	//=========================================
	
	private Enum formPart;
	/**
	 * Null until createControl runs, so getTipText throws NullPointerException if it is called
	 * first.
	 */
	private FormPartSettings settings;
	private SWTFormWrapper<? extends Form> form;
	
	
	//=========================================
	//		Construction
	//		
	//		
	//=========================================
	
	public FormSettingsPage(SWTFormWrapper<? extends Form> form, Enum formPart) {
		this.form = form;
		this.formPart = formPart;
	}
	
	//=========================================
	//		Implementation of WizardPage
	//		
	//		
	//=========================================
	
	@Override
	public void init() {
	}

	@Override
	public boolean leave() {
		return true;
	}

	@Override
	public boolean run() {
		return true;
	}
	
	@Override
	public Control createControl(Group g) {
		// Each call replaces the stored settings with a new control built under group g for this
		// part and form.
		settings = FormPartSettingsFactory.createPageSettings(
													g, formPart, form);
		return settings;
	}
	
	@Override
	public String getLabel() {
		return FormPartSettingsFactory.getLabel(formPart);
	}
	
	@Override
	public String getTipText() {
		return settings.getLongDescription();
	}

	@Override
	public boolean isHidden() {
		return false;
	}
	
}
