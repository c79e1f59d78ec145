package modules.regman.wrap.economy;

import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.session.SessionGuard;

import db.Query;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import modules.regman.iface.economy.Discount;
import modules.regman.iface.economy.DiscountFactory;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.FormDiscountFactory;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

/**
 * This is a wrapper for a club post, which handles the behaviour of club post economy.
 */
public class ClubMoneyWrapper {
    /**
     * Payments of one post, oldest pay date first.
     */
    @Cached(Taints.payment_postId)
    @CachedId(0)
    public static Query getPayments = new Query(ClubMoneyWrapper.class, 0,
            "SELECT * FROM regman.payments, entities WHERE postId = %d AND entities.id = payments.id ORDER BY payDate ASC\n");

    private RegClubPostWrapper post;

    /**
     * Construct a wrapper that works on the given post.
     * @param post
     */
    public ClubMoneyWrapper(RegClubPostWrapper post) {
        this.post = post;
    }

    /**
     * Get all costs of all participating teams.
     * @return
     */
    public Receipt getTeamCosts() {
        return getTeamCosts(true);
    }

    /**
     * Pushes a recalculation to every team of the post; the club itself holds no money of its own
     * here.
     */
    public void update() {
        for (TeamSubPostWrapper tspw : this.post.getTeams()) {
            tspw.getMoneyWrapper().update();
        }
    }

    /**
     * Get all costs of given teams.
     * @param teams The teams to get costs from
     * @return Sum of costs, corrected for discounts if such are included
     */
    public Receipt getTeamCosts(boolean discounts, Collection<TeamSubPostWrapper> teams) {
        // Only a receipt built with the form applies form discounts; the bare receipt sums raw
        // costs. An empty team collection gives an empty receipt.
        Receipt moneys;
        if (discounts) {
            moneys = new Receipt(post.getForm());
        } else {
            moneys = new Receipt();
        }
        for (TeamSubPostWrapper team : teams) {
            Receipt r = new TeamMoneyWrapper(team).getReceipt(discounts);
            moneys.add(r);
        }
        return moneys;
    }

    /**
     * Get all costs of participating teams, optionally with discounts
     * @return Sum of costs, corrected for discounts if such are included
     */
    public Receipt getTeamCosts(boolean discounts) {
        return getTeamCosts(discounts, this.post.getTeams());
    }

    /**
     * Get all costs of participating teams, with discounts
     * @return Sum of costs, corrected for discounts
     */
    public Receipt getTeamCosts(SessionGuard session) {
        // Teams not marked removed are always charged. A removed team adds cost only when its
        // removal is approved and it carries a withdrawal fee, so other removed teams add nothing.
        Receipt moneys = new Receipt(post.getForm());
        for (TeamSubPostWrapper team : session.getTeams(post).without("removed")) {
            Receipt r = new TeamMoneyWrapper(team).getReceipt(true);
            moneys.add(r);
        }
        for (TeamSubPostWrapper team : session.getTeams(post).where("removed", "approved")) {
            TeamMoneyWrapper tmw = new TeamMoneyWrapper(team);
            if (tmw.hasWithdrawalFee()) {
                Receipt r = tmw.getReceipt(true);
                moneys.add(r);
            }
        }
        return moneys;
    }

    /**
     * Get the date of the first fully applied payment
     * @return
     */
    public Date getPaymentDate() {
        // Only handle the case where all is payed. There is no point
        // in letting a partial payment be evidence.

        Receipt r = getTeamCosts();
        // With nothing owed, the club's own payment list is searched, since the receipt may hold
        // no payments at all.
        if (r.amount() == 0) {
            // Nothing to pay
            Date firstDate = new Date();
            for (Payment p : getPayments()) {
                if (p.getDate().before(firstDate)) {
                    firstDate = p.getDate();
                }
            }

            // A copy is returned so callers cannot change the payment's stored date.
            return new Date(firstDate.getTime());
        } else if (r.payed() >= r.amount()) {
            // Fully payed
            Date firstDate = new Date();
            for (Payment p : r.getPayments()) {
                if (p.getDate().before(firstDate)) {
                    firstDate = p.getDate();
                }
            }

            return new Date(firstDate.getTime());
        }
        // Reached when the club has paid only part of the amount; partial payment gives no date.
        return null;
    }

    /**
     * Get the date of the last registered payment.
     * @return
     */
    public Date getLastPaymentDate() {
        // Stays 0 when there are no payments, which makes the method return null.
        long d = 0l;
        for (Payment p : getTeamCosts().getPayments()) {
            long pd = p.getDate().getTime();
            if (pd > d) {
                d = pd;
            }
        }

        if (d > 0) {
            return new Date(d);
        }

        return null;
    }

    /**
     * Check whether the club has payed fully for its participating teams.
     * @return
     */
    public boolean isPayed() {
        Receipt r = getTeamCosts();
        return r.payed() >= r.amount();
    }

    /**
     * Get all payments entered for this club.
     * @return
     */
    public List<Payment> getPayments() {
        return getPayments.getEntities(Payment.class, post.getPost());
    }

    /**
     * Get the total amount payed.
     * @return
     */
    public double getTotalPayed() {
        double totalPayed = 0.0;
        for (Payment p : getPayments()) {
            totalPayed += p.amount();
        }
        return totalPayed;
    }

    /**
     * Get the amount of unused payment.
     * @return
     */
    public double getPaymentRest() {
        // Sums what each payment has left unallocated, e.g. 500 paid with 350 used leaves 150.
        double rest = 0.0;
        for (Payment p : getPayments()) {
            rest += p.amount() - p.used();
        }
        return rest;
    }

    /**
     * Get the amount payed, as determined by the current payments known to this post.
     * @return
     */
    public double payed() {
        double amount = 0.0;
        for (Payment p : getPayments()) {
            amount += p.amount();
        }
        return amount;
    }

    /**
     * Factories must be added before the leaves are read, so that the discounts they produce
     * appear among them.
     */
    public void manifestFormDiscounts() {
        Receipt r = getTeamCosts();
        for (DiscountFactory manifestFactory : FormDiscountFactory
                .getManifestFormDiscounts(post.getForm())) {
            r.addDiscountFactory(manifestFactory);
        }
        for (Money m : r.getMoneyLeaves()) {
            if (m instanceof Discount) {
                Discount d = (Discount) m;
                DiscountFactory f = d.getFactory();
                // Only form discounts whose factory asks for it are manifested; other discounts
                // stay as they are.
                if (f instanceof FormDiscountFactory
                        && ((FormDiscountFactory) f).shouldManifest()) {
                    d.manifest();
                }
            }
        }
    }
}
