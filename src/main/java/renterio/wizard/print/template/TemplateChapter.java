/*
 * Wraps one template-selection page in a wizard chapter; its navigation button uses the first
 * system triade colour and a translated label.
 */
package renterio.wizard.print.template;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.print.PrintWizard;

public class TemplateChapter extends WizardChapter {

	public TemplateChapter(PrintWizard wizard) {
		super();
		appendPages(new TemplatePage(wizard));
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[0];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Utskriftsmall");
	}
}
