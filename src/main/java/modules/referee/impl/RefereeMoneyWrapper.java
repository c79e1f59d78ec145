/*
 * Builds a referee's cost receipt: the cost rules for the referee's edition and subcup are loaded,
 * and each rule is then called with the shared receipt, the referee and each of the referee's
 * matches in turn.
 */
package modules.referee.impl;

import common.EntityWrapper;

import java.util.List;

import modules.cup.iface.Match;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeCost;
import modules.regman.impl.economy.Receipt;

/** Wraps referee classes to handle costs. */
public class RefereeMoneyWrapper implements EntityWrapper<Referee>
{
  private Referee referee;
  public RefereeMoneyWrapper(Referee referee)
  {
    this.referee = referee;
  }

  public Referee getEntity()
  {
    return referee;
  }

  public Receipt getCosts()
  {
    Receipt receipt = new Receipt();
    List<RefereeCost> costs = RefereeCostImpl.getByEditionAndSubcup(referee.getEdition(), referee.getSubCup());
    // The rule list is loaded once before this loop and reused for every match.
    for (Match m : referee.getMatches())
    {
      for (RefereeCost rc : costs)
      {
        rc.getCost(receipt, referee, m);
      }
    }
    return receipt;
  }
}
