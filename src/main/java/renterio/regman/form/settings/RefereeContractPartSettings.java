/*
 * Shows an expandable group holding a multi-language text area for a contract that referees must
 * accept. init() wraps the form in an EntityDescriptionWrapper and loads the text stored under the
 * RefereeFormContract context into that area.
 */
package renterio.regman.form.settings;

import common.T;

import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.LangTextArea;

public class RefereeContractPartSettings extends FormPartSettings {

	private LangTextArea contract;

	public RefereeContractPartSettings(Composite parent, int style) {
		super(parent, style);
		
		ExpandableGroup group = createControl(ExpandableGroup.class, 0, false);
		group.setText(T.T("Avtal"));
		
		ColumnGrid cg = group.createBody(ColumnGrid.class, SWT.NONE);
		contract = cg.createControl(LangTextArea.class, SWT.NONE, true, 200);
	}

	@Override
	public void init() {
		// A new wrapper is built on each init(), so the text is read from whichever form is loaded
		// at that moment.
		EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form.getForm());
		contract.setText(edw.getText(EntityDescriptionContext.RefereeFormContract));
	}

	@Override
	public String getLongDescription() {
		return "";
	}

	@Override
	public String getShortDescription() {
		return T.T("Här kan du skriva in ett avtal som domarna måste acceptera\n ");
	}
}
