/*
 * Accepts club registrations with an active, overdue, unpaid invoice that still has down-payment
 * costs left to pay, scanning the invoices found for the registration as root post.
 */
package renterio.regman.manager.filters.invoices;

import common.T;

import java.util.List;

import modules.regman.iface.Invoice;
import modules.regman.impl.InvoiceImpl;
import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class OverdueDownPaymentInvoices extends PostWrapperFilter<RegClubPostWrapper> {

	@Override
	public boolean accept(RegClubPostWrapper rcpw) {
		List<Invoice> invoices = InvoiceImpl.byRootPost(rcpw);
		for (Invoice i : invoices) {
			// All four conditions must hold on the same invoice; an overdue invoice with zero
			// down-payment costs left does not count, even if the rest of it is unpaid.
			if (i.isActive() && i.isOverdue() && ! i.isPayed() && i.getDownPaymentCostsLeftToPay() > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return T.T("Anmälningar med försenad handpenning");
	}
	
	/**
	 * Every instance equals every other and shares one fixed hash.
	 */
	@Override
	public int hashCode() {
		return 12369642;
	}
	
	@Override
	public boolean equals( Object object ) {
		return object instanceof OverdueDownPaymentInvoices;
	}
}
