/*
 * Accepts club registrations whose receipt, fetched by running a receipt task through the task
 * manager, has invoice rest with an excess in the registration's currency.
 */
package renterio.regman.manager.filters.invoices;

import common.T;
import common.task.TaskManager;

import modules.regman.impl.economy.Receipt;
import modules.regman.util.GetReceiptTask;
import modules.regman.util.ReceiptTaskResult;
import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class ExcessInvoicedFilter extends PostWrapperFilter<RegClubPostWrapper> {

	@Override
	public boolean accept(RegClubPostWrapper rcpw) {
		// The run result is cast to ReceiptTaskResult, whose formatted receipt wraps the plain
		// receipt that gets checked.
		ReceiptTaskResult result = (ReceiptTaskResult) TaskManager.me().run(new GetReceiptTask(rcpw));
		Receipt r = result.getReceipt().getReceipt();		
		return r.getInvoiceRest().hasExcess(rcpw.getCurrency());
	}

	@Override
	public String toString() {
		return T.T("Fakturor som behöver krediteras");
	}
	
	/**
	 * A fixed hash and equality by type alone make all instances equal, so sets and maps keep at
	 * most one of them.
	 */
	@Override
	public int hashCode() {
		return 1275443;
	}
	
	@Override
	public boolean equals(Object other) {
		return other instanceof ExcessInvoicedFilter;
	}
}
