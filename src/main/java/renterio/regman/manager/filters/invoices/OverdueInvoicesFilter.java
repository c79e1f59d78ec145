/*
 * Accepts club registrations with at least one invoice that is active, overdue and unpaid, among
 * those found for the registration as root post.
 */
package renterio.regman.manager.filters.invoices;

import common.T;

import java.util.List;

import modules.regman.iface.Invoice;
import modules.regman.impl.InvoiceImpl;
import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class OverdueInvoicesFilter extends PostWrapperFilter<RegClubPostWrapper> {

	@Override
	public boolean accept(RegClubPostWrapper rcpw) {
		List<Invoice> invoices = InvoiceImpl.byRootPost(rcpw);
		for (Invoice i : invoices) {
			// The first matching invoice ends the scan; registrations without invoices are
			// rejected.
			if (i.isActive() && i.isOverdue() && ! i.isPayed()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		return T.T("Anmälningar med försenade fakturor");
	}
	
	@Override
	public int hashCode() {
		return 12369642;
	}
	
	/**
	 * Any instance equals any other instance of this class, since it has no fields to compare.
	 */
	@Override
	public boolean equals( Object object ) {
		return object instanceof OverdueInvoicesFilter;
	}
}
