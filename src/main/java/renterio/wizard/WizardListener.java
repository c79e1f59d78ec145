/*
 * Callbacks a wizard uses to make its view show a page, error or warning.
 */
package renterio.wizard;

public interface WizardListener {
	public void showPage(IWizardChapter chapter, IWizardPage page);
	public void showError(String message);
	public void showWarning(String message);
	public void allowNext();
}
