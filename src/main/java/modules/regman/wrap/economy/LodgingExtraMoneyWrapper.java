package modules.regman.wrap.economy;

import modules.EntityFactory;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.Revision;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

/**
 * Wrapper for getting and updating the cost of a lodging extra which can be booked.
 *
 */
public class LodgingExtraMoneyWrapper {
    private LodgingExtraSubPostWrapper lespw;

    public LodgingExtraMoneyWrapper(LodgingExtraSubPostWrapper lespw) {
        this.lespw = lespw;
    }

    /**
     * Get cost of this lodging Extra in a receipt
     * @return
     */
    public Receipt getLodgingExtraCosts() {
        return getLodgingExtraCosts(true);
    }

    /**
     * Get cost of this lodging Extra in a receipt
     * @param discounts Include discounts?
     * @return The receipt with MoneyImpls tagged with the Lodgings, its LodgingAlternativeExtra
     *         alternative, teamSubPostWrapper etc.
     */
    public Receipt getLodgingExtraCosts(boolean discounts) {
        // The form is passed only when discounts are wanted; the bare receipt applies none.
        Receipt r;
        if (discounts) {
            r = new Receipt(lespw.getForm());
        } else {
            r = new Receipt();
        }
        MoneyImpl money = getMoney();
        if (money != null) {
            r.add(money);
            // Tags let the receipt be grouped by extra, form, lodging and team.
            r.tag(money, this.lespw.getLodgingAlternativeExtra());
            r.tag(money, this.lespw.getForm());
            r.tag(money, this.lespw.getParent());
            r.tag(money, this.lespw.getParent().getParent());
            // The bookkeeping account tag is added only when both the extra and its account exist.
            if (this.lespw.getLodgingAlternativeExtra() != null
                    && this.lespw.getLodgingAlternativeExtra().getBookkeepingAccount() != null) {
                r.tag(money, this.lespw.getLodgingAlternativeExtra().getBookkeepingAccount());
            }
        }
        return r;
    }

    private MoneyImpl getMoney() {
        // Looks up the money by the post's id and form id.
        MoneyImpl money = (MoneyImpl) MoneyImpl.findPostMoneyWithClass.getEntity(this.lespw.getPost().getId(),
                MoneyImpl.class, this.lespw.getPost().getFormId());
        // A new money entity is built only when bookings are positive and the extra is not being
        // removed; otherwise null is returned when none is stored.
        if (money == null && this.lespw.getBookings() > 0 && !this.lespw.actionMatches(Revision.Action.REMOVE)) {
            money = EntityFactory.construct(MoneyImpl.class, this.lespw.getPost());
        }
        return money;
    }

    /**
     * Update the MoneyImpl associated with this lodgingExtra. The MoneyImpl is updated with the
     * cost to pay for this specification of the lodging extra. The cost is dependent on the chosen
     * number of bookings
     */
    public void update() {
        MoneyImpl money = getMoney();

        LodgingSubPostWrapper lspw = this.lespw.getParent();
        TeamSubPostWrapper tspw = lspw.getParent();
        // A removed team counts as removed only when its removal is approved and the team is not
        // manifested.
        boolean teamRemoved = (tspw.statusMatches(Revision.Status.APPROVED, Revision.Action.REMOVE)
                && !lspw.getParent().isManifested());
        // A lodging with zero persons is treated as removed, which zeroes its extras too.
        boolean lodgingRemoved = lspw.actionMatches(Revision.Action.REMOVE) || lspw.getPersons() == 0;
        boolean extraRemoved = this.lespw.actionMatches(Revision.Action.REMOVE)
                || this.lespw.getBookings() == 0;

        // In this branch bookings are above zero and the extra is not being removed, so getMoney()
        // has returned or built a money entity.
        if (!teamRemoved && !lodgingRemoved && !extraRemoved) {
            LodgingAlternativeExtra extra = this.lespw.getLodgingAlternativeExtra();
            if (extra != null) {
                // Cost and VAT-free limit both scale with bookings, e.g. 3 bookings at price 150
                // with limit 40 give cost 450 and limit 120.
                double cost = this.lespw.getBookings() * extra.getPrice();
                double noVatLimit = extra.getNoVatLimit() * this.lespw.getBookings();
                int vatPercentage = extra.getVatPercentage();
                money.setAmount(cost, this.lespw.getBookings(), vatPercentage, noVatLimit);
            } else {
                // This value means that this lodging extra specification
                // was not used.
                money.setAmount(0, 0, 0, 0.0);
            }
        } else if (money != null) {
            // Money that cannot be removed is kept with a zero amount and count, while the extra's
            // VAT settings are retained.
            if (money.canBeRemoved()) {
                money.remove();
            } else {
                LodgingAlternativeExtra extra = this.lespw.getLodgingAlternativeExtra();
                if (extra != null) {
                    double noVatLimit = extra.getNoVatLimit() * this.lespw.getBookings();
                    int vatPercentage = extra.getVatPercentage();
                    money.setAmount(0, 0, vatPercentage, noVatLimit);
                } else {
                    // This value means that this lodging extra specification
                    // was not used.
                    money.setAmount(0, 0, 0, 0.0);
                }
            }
        }
    }

}
