package renterio.wizard.newform;

import java.util.List;

import modules.regman.iface.Form;

import renterio.wizard.IWizardPage;

/**
 * Det här interfacet är till för att villkora hur Formulärskaparprogrammet
 * skall fungera.
 */
public interface FormCreator<T extends Form> {
	
	/**
	 * Appended to the settings chapter after init. Each creator then ends with finish or cancel.
	 */
	public List<? extends IWizardPage> getWizardPages();
	
	public T getForm();
	
	public String getName();
	
	public String getFilename();
	
	public void finish();
	
	public void cancel();
	
	public void init();

}
