/*
 * Accepts club registrations that have at least one active invoice still unpaid, scanning the
 * invoices found for the registration as root post.
 */
package renterio.regman.manager.filters.invoices;

import common.T;

import java.util.List;

import modules.regman.iface.Invoice;
import modules.regman.impl.InvoiceImpl;
import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class NotPayedInvoicesFilter extends
		PostWrapperFilter<RegClubPostWrapper> {

	@Override
	public boolean accept(RegClubPostWrapper rcpw) {
		List<Invoice> invoices = InvoiceImpl.byRootPost(rcpw);
		// Stops at the first match; an empty invoice list means rejection, and inactive invoices
		// are skipped even when unpaid.
		for (Invoice i : invoices) {
			if (i.isActive() && !i.isPayed()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return T.T("Anmälningar med obetalda fakturor");
	}
}
