/*
 * Decides for each club whether the lodging part of its receipt is paid. It runs a GetReceiptTask
 * through TaskManager, groups the resulting receipt by Form, and takes the child for the lodging
 * sub-form of the club's team sub-form. A child counts as paid when payed is at least amount.
 */
package renterio.regman.manager.filters.standard;

import common.T;
import common.task.TaskManager;

import modules.regman.iface.Form;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.util.GetReceiptTask;
import modules.regman.util.ReceiptTaskResult;
import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class OLDFASTPaymentLodgingFilter extends PostWrapperFilter<RegClubPostWrapper>
{
    private boolean hasPayed;

    public OLDFASTPaymentLodgingFilter(boolean hasPayed)
    {
        this.hasPayed = hasPayed;
    }

    @Override
    public boolean accept(RegClubPostWrapper spw)
    {
        ReceiptTaskResult result = (ReceiptTaskResult) TaskManager.me().run(new GetReceiptTask(spw));
        FormattedReceipt r = result.getReceipt();

        r.groupBy(Form.class);

        // A missing lodging child counts as paid in paid mode and fails the unpaid test, so clubs
        // with no lodging receipt appear only in the paid list.
        r = r.getChild(spw.getForm().getTeamSubForm().getLodgingSubForm());

        if (this.hasPayed)
            return r == null || r.getReceipt().payed() >= r.getReceipt().amount();
        if (r != null)
            System.out.println(r.getReceipt().payed() + "<" + r.getReceipt().amount());
        return r != null && r.getReceipt().payed() < r.getReceipt().amount();
    }

    @Override
    public String toString()
    {
        if (this.hasPayed)
            return T.T("Lag som betalat boende");

        return T.T("Lag som inte betalat boende");
    }
}
