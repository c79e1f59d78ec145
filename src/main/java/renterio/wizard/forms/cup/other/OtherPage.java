/*
 * Builds a page with an empty column-grid body and a translated label, with no tip text, no
 * initialisation and fixed results for leave, run and hidden.
 */
package renterio.wizard.forms.cup.other;

import common.T;

import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.wizard.WizardPage;

public class OtherPage extends WizardPage {

	@Override
	public Control createControl(Group g) {
		ColumnGrid grid = g.createBody(ColumnGrid.class, 0);
		return grid;
	}

	@Override
	public String getLabel() {
		return T.T("Övrigt");
	}

	@Override
	public String getTipText() {
		return "";
	}

	@Override
	public void init() {}

	@Override
	public boolean leave() {
		return false;
	}

	@Override
	public boolean run() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

}
