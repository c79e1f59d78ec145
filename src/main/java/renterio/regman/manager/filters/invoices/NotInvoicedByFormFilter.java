/*
 * Accepts club registrations that have uninvoiced costs under one form. The registration's receipt
 * comes from a receipt task run through the task manager and is grouped by form. Only the child
 * group for the filter's form is checked for invoice rest that is not empty in the registration's
 * currency.
 */
package renterio.regman.manager.filters.invoices;

import common.T;
import common.task.TaskManager;

import modules.regman.iface.Form;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.ReceiptUtil;
import modules.regman.util.GetReceiptTask;
import modules.regman.util.ReceiptTaskResult;
import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class NotInvoicedByFormFilter extends PostWrapperFilter<RegClubPostWrapper> {

	/**
	 * The form this filter checks; it also decides equality, the hash and the label.
	 */
	private Form<?> form;

	public NotInvoicedByFormFilter(Form<?> form) {
		this.form = form;
	}

	@Override
	public boolean accept(RegClubPostWrapper rcpw) {
		ReceiptTaskResult result = (ReceiptTaskResult) TaskManager.me().run(new GetReceiptTask(rcpw));
		FormattedReceipt fr = result.getReceipt();
		fr.groupBy(Form.class);
		fr = fr.getChild(form);
		// When the grouped receipt has no child for this form, the registration is rejected.
		if (fr == null) {
			return false;
		} else {
			return ! fr.getReceipt().getInvoiceRest().isEmpty(rcpw.getCurrency());
		}
	}

	@Override
	public String toString() {
		return T.T("Ofakturerade X", ReceiptUtil.getDescription(form));
	}
	
	@Override
	public int hashCode() {
		// Both the hash and equality follow the form, so filters for equal forms are
		// interchangeable in sets and maps.
		return form.hashCode() + 17;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof NotInvoicedByFormFilter) {
			NotInvoicedByFormFilter other = (NotInvoicedByFormFilter)o;
			return other.form.equals(form);
		} else {
			return false;
		}		
	}
}
