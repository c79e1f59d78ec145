/*
 * Discounts the registration fee of teams in configured categories that have lodging. A team
 * counts as having lodging when it promises lodging and the lodging form accepts promises, or when
 * it has a lodging of a configured type with at least one person. An optional date limit, kept
 * both in fields and in settings, requires that lodging's registration date to fall before
 * Util.midnight of the configured date. At most one flat discount of the amount setting is
 * returned per money.
 */
package modules.regman.impl.economy;

import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;

import db.DataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import modules.common.EntityTable;
import modules.regman.iface.Revision;
import modules.regman.iface.economy.Discount;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

/**
 * Rabatt för en klass.
 */
@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class CategoryLodgingDiscountFactory extends FormDiscountFactory {

    private static final long serialVersionUID = -3349019960726344292L;

    /**
     * Milliseconds since the epoch, loaded from the "date" setting; the setters update field and
     * setting together, so create sees new values at once.
     */
    private long date;
    private boolean shouldRestrictDate;

    public CategoryLodgingDiscountFactory(DataSet ds) {
        super(ds);
        this.date = getSetting("date").getLong();
        this.shouldRestrictDate = getSetting("shouldRestrictDate").isTrue();
    }

    public Date getDate() {
        return new Date(date);
    }

    public void setDate(Date date) {
        this.date = date.getTime();
        getSetting("date").set(date.getTime());
    }

    public boolean shouldRestrictDate() {
        return shouldRestrictDate;
    }

    public void setShouldRestrictDate(boolean s) {
        this.shouldRestrictDate = s;
        getSetting("shouldRestrictDate").set(s);
    }

    @Override
    public List<Discount> create(MoneyImpl money) {
        List<Discount> discounts = new ArrayList<Discount>();

        TeamSubPostWrapper tspw = new TeamSubPostWrapper(money.getPost());
        if (tspw.hasPost()) {
            if (tspw.isValidType()) {
                // One entity set serves both checks: the team's category here and each lodging's
                // type below.
                if (!hasEntity(tspw.getCategory())) {
                    return discounts;
                }
                // For discounts that meet the rule below, teams whose post action is REMOVE get
                // nothing.
                if (behaviour_dontDiscountRemovedTeams() && tspw.actionMatches(Revision.Action.REMOVE)) {
                    return discounts;
                }
                // An accepted lodging promise earns the discount without looking at lodgings or at
                // the date limit.
                if (tspw.getLodgingPromise()
                        && tspw.getForm().getLodgingSubForm().acceptsLodgingPromises().isTrue()) {
                    Discount discount = new StandardDiscountImpl(this, money, amount());
                    discounts.add(discount);
                    return discounts;
                }
                // Only the first non-removed lodging of a configured type with more than zero
                // persons decides the outcome.
                for (LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed")) {
                    if (hasEntity(lspw.getLodgingAlternative().getLodgingType())
                            && lspw.getPersons() > 0) {
                        boolean dateIsValid = true;
                        if (shouldRestrictDate) {
                            // With the limit on, a lodging registered on or after
                            // Util.midnight(getDate()) gets no discount.
                            dateIsValid = lspw.getPost().getRegistrationDate()
                                    .before(Util.midnight(getDate()));
                        }
                        if (dateIsValid) {
                            Discount discount = new StandardDiscountImpl(this, money, amount());
                            discounts.add(discount);
                        }
                        // Returns after that lodging even when its date fails, so later lodgings
                        // are not checked.
                        return discounts;
                    }
                }
            }
        }
        return discounts;
    }

    private boolean behaviour_dontDiscountRemovedTeams() {
        // Discounts with an id above this, and one specific older discount, skip removed teams
        long magic = 14379741;
        return getId() > magic || getId() == 11093726;
    }

    @Override
    public String getDescription() {
        return describe(amount());
    }

    public static String describe(double amount) {
        // The amount is shown in the default currency of the current context's cup.
        return T.T("Rab. anmälningsavgift vid boende (X)", T.money(amount, Context.getContext()
                .getCup().getDefaultCurrency().getJavaCurrency()));
    }

    public static String getStaticDescription() {
        return T.T("Rabatterad anmälningsavgift vid boende");
    }

}
