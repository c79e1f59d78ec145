package renterio.wizard.lotnew;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;

/**
 * The first Chapter of the LOT wizard
 * 
 * @see IWizardPage
 * @see WizardChapter
 */
public class FirstChapter extends WizardChapter {

	/**
	 * The chapter holds the category selection page followed by the UseResultsPage, in that order.
	 */
	public FirstChapter(LotWizardNew wizard) {
		appendPages(new FirstPage(wizard), new UseResultsPage(wizard));
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[1];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Välj klasser");
	}
}
