/*
 * Accepts club registrations whose whole receipt, fetched by running a receipt task through the
 * task manager, still has invoice rest that is not empty in the registration's currency; unlike
 * the per-form filter, no form grouping is done.
 */
package renterio.regman.manager.filters.invoices;

import common.T;
import common.task.TaskManager;

import modules.regman.impl.economy.Receipt;
import modules.regman.util.GetReceiptTask;
import modules.regman.util.ReceiptTaskResult;
import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class NotInvoicedFilter extends PostWrapperFilter<RegClubPostWrapper> {

	@Override
	public boolean accept(RegClubPostWrapper rcpw) {
		ReceiptTaskResult result = (ReceiptTaskResult) TaskManager.me().run(new GetReceiptTask(rcpw));
		Receipt r = result.getReceipt().getReceipt();		
		return ! r.getInvoiceRest().isEmpty(rcpw.getCurrency());
	}

	@Override
	public String toString() {
		return T.T("Anmälningar med ofakturerade kostnader");
	}
	
	/**
	 * Every instance equals every other and shares one fixed hash.
	 */
	@Override
	public int hashCode() {
		return 1237865;
	}
	
	@Override
	public boolean equals(Object other) {
		return other instanceof NotInvoicedFilter;
	}
}
