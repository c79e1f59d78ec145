/*
 * Discounts the fee of teams in a configured category that have no lodging. A team has lodging
 * when it promises lodging that its form accepts, or when it holds a non-removed lodging of a
 * configured type with persons. The same entity set is checked against both the team's category
 * and the lodging types. One flat discount of the amount setting is added when the team qualifies.
 */
package modules.regman.impl.economy;

import common.T;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;

import db.DataSet;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.regman.iface.economy.Discount;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

/**
 * Rabatt för en klass.
 */
@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class CategoryNoLodgingDiscountFactory extends FormDiscountFactory {

    private static final long serialVersionUID = -33490190726344292L;

    public CategoryNoLodgingDiscountFactory(DataSet ds) {
        super(ds);
    }

    @Override
    public List<Discount> create(MoneyImpl money) {
        List<Discount> discounts = new ArrayList<Discount>();

        TeamSubPostWrapper tspw = new TeamSubPostWrapper(money.getPost());

        // Posts that are not a valid team type get nothing.
        if (tspw.isValidType()) {
            boolean foundLodging = false;
            boolean hasCategory = false;
            if (tspw.hasPost()) {
                if (tspw.isValidType()) {
                    // Teams outside the configured categories leave hasCategory false and get
                    // nothing.
                    if (hasEntity(tspw.getCategory())) {
                        hasCategory = true;
                        // An accepted lodging promise counts as lodging and blocks the discount.
                        if (tspw.getLodgingPromise()
                                && tspw.getForm().getLodgingSubForm().acceptsLodgingPromises()
                                        .isTrue()) {
                            foundLodging = true;
                        }
                        if (!foundLodging) {
                            for (LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed")) {
                                // Any one non-removed lodging of a configured type with at least
                                // one person blocks the discount; a lodging with zero persons does
                                // not.
                                if (hasEntity(lspw.getLodgingAlternative().getLodgingType())
                                        && lspw.getPersons() > 0) {
                                    foundLodging = true;
                                }
                            }
                        }
                    }
                }
            }
            // Only add discount, if the team is interested in this category, but does not have any
            // lodging
            if (hasCategory && !foundLodging) {
                Discount discount = new StandardDiscountImpl(this, money, amount());
                discounts.add(discount);
                return discounts;
            }
        }
        return discounts;
    }

    @Override
    public String getDescription() {
        // The amount is shown in the default currency of the current context's cup.
        return describe(amount());
    }

    public static String describe(double amount) {
        return T.T("Rabatt till lokala lag utan boende (X)", T.money(amount, Context.getContext()
                .getCup().getDefaultCurrency().getJavaCurrency()));
    }

    public static String getStaticDescription() {
        return T.T("Rabatt till lokala lag (utan boende)");
    }

}
