/*
 * Flags club registrations from the balance check of their team-cost receipt, and when that is
 * inconclusive from the rest left on each payment.
 */
package renterio.regman.manager.filters.general;

import common.T;

import java.util.List;

import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class PaymentRestFilter extends PostWrapperFilter<RegClubPostWrapper> {
	
    @Override    
    public boolean accept(RegClubPostWrapper spw) {
        ClubMoneyWrapper cmw = spw.getMoneyWrapper();
        List<Payment> payments = cmw.getPayments();
        Receipt r = cmw.getTeamCosts();
        Receipt.ReceiptBalance balance =  r.checkBalance();
        // Any nonzero above part accepts at once, before any payment is looked at.
        if (balance.above != 0) {
             return true;
        }
        // With above and below both zero the receipt balances and the registration is rejected;
        // otherwise the first payment with a positive rest accepts it.
        boolean isAllPayed = balance.below == 0;
        if (isAllPayed) {
             return false;
        }
        for (Payment p : payments) {
             if (p.rest() > 0) {
                 return true;
             }
        }   
        return false;
    }
		
	@Override
	public String toString() {
		return T.T("Lag som har okategoriserade betalningar (rest)");
	}
}
