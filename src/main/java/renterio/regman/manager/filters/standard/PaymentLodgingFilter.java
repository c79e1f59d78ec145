/*
 * Classifies a team as paid or as needing to pay, using the receipt from its money wrapper. Paid
 * mode also requires that every lodging alternative required by the team's type has an entry,
 * found with findLodgingNew, whose person count is not zero; the other mode looks only at the
 * receipt.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import java.util.List;

import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.TeamType;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class PaymentLodgingFilter extends PostWrapperTeamFilter
{
    private boolean hasPayed;

    public PaymentLodgingFilter(boolean hasPayed)
    {
        this.hasPayed = hasPayed;
    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw)
    {
        Receipt receipt = tspw.getMoneyWrapper().getReceipt(true);
        boolean teamTypeValid = true;
        
        TeamType tt = tspw.getTeamType();
        if (tt != null)
        {
            List<LodgingAlternative> alts = tspw.getTeamType().getRequiredLodgingAlternatives();            
            if (alts.size() > 0)
            {
                for (LodgingAlternative alt : alts)
                {
                    LodgingSubPostWrapper lspw = tspw.findLodgingNew(alt, null, "!removed");
                    // One missing or empty required alternative marks the team type as
                    // unfulfilled, and no later alternative can set the flag back to true.
                    if (lspw == null || lspw.getPersons() == 0)
                        teamTypeValid = false;
                }
            }
        }

        if (this.hasPayed)
            return receipt != null && receipt.payed() >= receipt.amount() && teamTypeValid;

        // A team with no receipt counts as needing to pay, whereas paid mode rejects it.
        return receipt == null || receipt.payed() < receipt.amount();
    }

    @Override
    public String toString()
    {
        if (this.hasPayed)
            return T.T("Lag som betalat deltagaravgift");

        return T.T("Lag som behöver betala deltagaravgift");
    }
}
