/*
 * Builds a page holding a single LangTextArea for the payment description and registers three
 * labelled template strings, for id, total and payed. The page keeps no other state, and init does
 * nothing.
 */
package renterio.wizard.forms.cup.economy;

import common.T;
import common.Tuple;

import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.LangTextArea;
import renterio.wizard.WizardPage;

public class PaymentDescriptionPage extends WizardPage {

	private LangTextArea paymentInfo;

	public PaymentDescriptionPage() {
	}

	public Control createControl(Group parent) {
		ColumnGrid cg = parent.createBody(ColumnGrid.class, 0);
		paymentInfo = cg.createControl(LangTextArea.class, 0, true, 200) ;
		// Each tuple pairs a visible label with the template string it stands for.
		paymentInfo.setLabels(Tuple.create(T.T("Betalnings-ID"), "<'id'>"),
				Tuple.create(T.T("Total kostnad"), "<'total'>"), Tuple.create(
						T.T("Inbetalt"), "<'payed'>"));
		return cg ;
	}

	public String getLabel() {
		return T.T("Betalningsbeskrivning");
	}

	public String getTipText() {
		return "";
	}

	public void init() {
	}

	public boolean leave() {
		return false ;
	}

	public boolean run() {
		return false ;
	}

	public boolean isHidden() {
		return false;
	}

}
