/*
 * Grants a per-person lodging discount when a club's total lodgers of the configured lodging types
 * reach the "count" setting. create skips deposits and accepts only lodging sub-posts of a
 * configured type. It then looks up the name club by the registration's name, nation, edition and
 * sub-cup, and sums persons over every registration of that name club. When the sum reaches count,
 * the discount is the amount setting times the persons on this post.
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
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

/**
 * Rabatt till föreningar med ett visst antal registrerade (XX).
 */
@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class BigClubDiscountFactory extends FormDiscountFactory {

    private static final long serialVersionUID = -3807057123811956484L;

    public BigClubDiscountFactory(DataSet ds) {
        super(ds);
    }

    @Override
    public List<Discount> create(MoneyImpl money) {
        List<Discount> discounts = new ArrayList<Discount>();
        // Deposits never get this discount.
        if (money instanceof DepositImpl) {
            return discounts;
        }
        LodgingSubPostWrapper lspw = new LodgingSubPostWrapper(money.getPost());
        TeamSubPostWrapper _tspw = lspw.getParent();
        if (lspw.hasPost()) {
            if (lspw.isValidType()) {
                // The lodging type of this post must itself be configured before any counting is
                // done.
                if (!hasEntity(lspw.getLodgingAlternative().getLodgingType())) {
                    return discounts;
                }
                RegClubPostWrapper rcpw = lspw.getParent().getParent();
                int lodgerCount = 0;
                // Ids of the configured entities, matched against the type id of each lodging.
                List<Integer> eids = getEntityIds();
                RegClubForm<?> form = rcpw.getForm();
                NameClub nc = NameClubImpl.byName(rcpw.getNameString(), rcpw.getNation(),
                        form.getEdition(), form.getSubCup());
                // All registrations that share this club's name, nation, edition and sub-cup add
                // to one total.
                List<RegistrationClub> clubs = nc.getRegistrationClubs();
                for (RegistrationClub rc : clubs) {
                    for (TeamSubPostWrapper tspw : rc.getPostWrapped().getTeams().without(
                            "removed")) {
                        // For the team that owns the priced post, lodgings are read through the
                        // wrapper reached from the money's post rather than the one from the
                        // club's team list.
                        if (tspw.getPost().getId() == _tspw.getPost().getId()) {
                            tspw = _tspw;
                        }
                        for (LodgingSubPostWrapper pw : tspw.getLodgings().without("removed")) {
                            if (eids.contains(pw.getLodgingAlternative().getLodgingType().getId())) {
                                // Removed teams and removed lodgings are left out; for example,
                                // two registrations with 12 and 9 lodgers give 21.
                                lodgerCount += pw.getPersons();
                            }
                        }
                    }
                }

                // The test is inclusive: with count 20 and 21 lodgers, amount 30 on a post of 4
                // persons gives 120.
                if (lodgerCount >= getCount()) {
                    Discount discount = new StandardDiscountImpl(this, money, amount()
                            * lspw.getPersons());
                    discounts.add(discount);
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
        return getSetting("count").getInt();
    }

    @Override
    public String getDescription() {
        return describe(getCount(), amount());
    }

    public static String getStaticDescription() {
        return T.T("Storklubbsrabatt boende");
    }

    public static String describe(int count, double amount) {
        // Formats the amount in the default currency of the current context's cup, so a context
        // must be set.
        return T.T("Storklubbsrabatt boende (> X st → -Y/st)", count,
                T.money(amount, Context.getContext().getCup().getDefaultCurrency()
                        .getJavaCurrency()));
    }

}
