/*
 * Creates a deposit discount that waives deposits beyond a set number per team. For a deposit on a
 * valid lodging sub-post, create fetches the team's costs, groups them by money type and finds
 * where this deposit sits among the team's deposits. Deposits at a position from the stored count
 * onward get a discount equal to their full amount. The limit is kept in a "count" setting rather
 * than the count column of the base class.
 */
package modules.regman.impl.economy;

import common.T;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.regman.iface.economy.Discount;
import modules.regman.iface.economy.Money;
import modules.regman.wrap.team.LodgingSubPostWrapper;

@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class DepositDiscountFactory extends FormDiscountFactory {

	private static final long serialVersionUID = 7038272128979057732L;

    public DepositDiscountFactory( DataSet ds ) {
        super(ds);
    }

    @Override
    public List<Discount> create(MoneyImpl money) {
        List<Discount> discounts = new ArrayList<>();

        // Any other money type yields an empty list.
        if (money instanceof DepositImpl) {
            DepositImpl deposit = (DepositImpl) money;
            LodgingSubPostWrapper lspw = new LodgingSubPostWrapper(deposit.getPost());
            if (lspw.hasPost() && lspw.isValidType()) {
                // find out how many deposits are used
                Receipt r = lspw.getParent().getParent().getMoneyWrapper().getTeamCosts(false);
                FormattedReceipt fr = new FormattedReceipt(r);
                // Group by money type
                fr.groupBy(Money.MoneyType.class);
                fr = fr.getChild(Money.MoneyType.Deposit);
                // A null child means the team has no deposits, so no discount is made.
                if (fr != null) {
                    List<Money> deposits = fr.getReceipt().getMoneys();

                    int count = getCount();
                    // Position decides the waiver. With count 2, deposits at indexes 0 and 1 are
                    // charged and the one at index 2 is discounted by its whole amount; a deposit
                    // not found in the list gives -1 and is charged.
                    if (deposits.indexOf(deposit) >= count) {
                        Discount discount = new StandardDiscountImpl(this, deposit, deposit.amount());
                        discounts.add(discount);
                    }
                }
            }
        }
        return discounts;
    }

    @Override
    public void setCount(int count) {
        // Overrides the base-class count so the limit lives in the factory's settings, and
        // getCount reads the same setting.
        getSetting("count").set(count);
    }

    @Override
    public int getCount() {
        return getSetting("count").getInt();
    }

    public static String getStaticDescription() {
        return T.T("Depositionsrabatt (max antal)");
    }

    @Override
    public String getDescription() {
        return describe(getCount());
    }

    public static String describe(int count) {
        return T.T("Depositionrabatt (som mest X dep.avgifter)", count);
    }
}
