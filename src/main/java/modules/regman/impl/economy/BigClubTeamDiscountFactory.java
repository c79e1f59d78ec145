/*
 * Discounts a team fee when a club's teams in the configured categories number at least the
 * "count" setting. create skips deposits and any team sub-post outside those categories. It finds
 * the name club by name, nation, edition and sub-cup, then counts non-removed teams of configured
 * categories across all its registrations. The amount is a share of the fee when below 1, and a
 * flat sum per team otherwise.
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
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.cup.impl.NameClubImpl;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.economy.Discount;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

/**
 * Rabatt till föreningar med ett visst antal lagregistrerade (X).
 */
@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class BigClubTeamDiscountFactory extends FormDiscountFactory {

    private static final long serialVersionUID = -38070571238119484L;

    public BigClubTeamDiscountFactory(DataSet ds) {
        super(ds);
    }

    @Override
    public List<Discount> create(MoneyImpl money) {
        List<Discount> discounts = new ArrayList<>();
        if (money instanceof DepositImpl) {
            return discounts;
        }
        TeamSubPostWrapper tspw = new TeamSubPostWrapper(money.getPost());
        if (tspw.hasPost()) {
            if (tspw.isValidType()) {
                // The priced team's own category must be configured; teams in other categories get
                // nothing.
                if (!hasEntity(tspw.getCategory())) {
                    return discounts;
                }
                RegClubPostWrapper rcpw = tspw.getParent();
                RegClubForm<?> form = rcpw.getForm();
                NameClub nc = NameClubImpl.byName(rcpw.getNameString(), rcpw.getNation(),
                        form.getEdition(), form.getSubCup());
                // The count spans every registration of the same name club, and includes the
                // priced team itself unless it is removed.
                List<RegistrationClub> clubs = nc.getRegistrationClubs();
                int teamCount = 0;
                for (RegistrationClub rc : clubs) {
                    for (TeamSubPostWrapper tspw2 : rc.getPostWrapped().getTeams()
                            .without("removed")) {
                        if (hasEntity(tspw2.getCategory()))
                            teamCount++;
                    }
                }

                // Qualifies when count is at most the total: count 5 with 6 teams qualifies, while
                // count 5 with 4 teams does not.
                if (getCount() <= teamCount) {
                    // Below 1 is a share, so 0.1 on a fee of 1000 gives 100; exactly 1 falls to
                    // the flat branch and gives 1.
                    if (amount() < 1) {
                        Discount discount = new StandardDiscountImpl(this, money, money.amount()
                                * amount());
                        discounts.add(discount);
                    } else {
                        Discount discount = new StandardDiscountImpl(this, money, amount());
                        discounts.add(discount);
                    }
                }
            }
        }

        return discounts;
    }

    @Override
    public void setCount(int count) {
        getSetting("count").set(count);
    }

    @Override
    public int getCount() {
        // Read as an int from the "count" setting, the same key that setCount writes.
        return getSetting("count").getInt();
    }

    @Override
    public String getDescription() {
        return describe(getCount(), amount());
    }

    public static String describe(int count, double amount) {
        // The amount is shown in the default currency of the current context's cup.
        return T.T("Storklubbsrabatt lagavgifter (> X st → -Y/st)", count,
                T.money(amount, Context.getContext().getCup().getDefaultCurrency()
                        .getJavaCurrency()));
    }

    public static String getStaticDescription() {
        return T.T("Storklubbsrabatt lagavgifter");
    }

}
