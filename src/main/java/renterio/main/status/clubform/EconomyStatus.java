/*
 * Compares what a club owes for its teams with the sum of its recorded payments, and turns the
 * difference into an icon and a sentence. Both totals are computed once in the constructor from a
 * ClubMoneyWrapper, so the status is a snapshot. A tolerance of 0.5 on either side treats small
 * differences as settled. getMessage checks the exact zero cases before applying that tolerance.
 */
package renterio.main.status.clubform;

import common.T;

import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;

import renterio.Redirector;
import renterio.main.status.Status;

/**
 * Represents the status of a club's economy
 *
 */
public class EconomyStatus implements Status {
    private RegClubPostWrapper post;
    /**
     * amount is the total team cost from the receipt. payed starts at zero and adds up every
     * payment amount.
     */
    private double amount, payed;
    public EconomyStatus(RegClubPostWrapper post) {
        this.post = post;
        ClubMoneyWrapper cmw = new ClubMoneyWrapper(post);
        Receipt receipt = cmw.getTeamCosts();
        amount = receipt.amount();
        payed = 0;
        
        for(Payment payment : cmw.getPayments()) {
            payed += payment.amount();
        }
        
    }

    @Override
    public String getImage() {
        // Example: amount 1000 and payed 999.6 match neither branch, since 1000 > 1000.1 and 999.6
        // > 1000.5 are both false, so the plain coins icon is shown.
        if(amount > payed + 0.5) {
            return "images/silk/coins_delete.png";
        }
        if(payed > amount + 0.5) {
            return "images/silk/coins_add.png";
        }
        return "images/silk/coins.png";
    }

    @Override
    public String getMessage() {
        
        // The exact checks against zero come before the tolerance checks. A club that has paid
        // nothing therefore gets the "not paid anything" text whenever amount is non-zero, even
        // when amount is below 0.5.
        if(payed == 0 && amount == 0) {
            return T.T("X behöver inte betala något! Lyxigt...",
                    post.getRegClub().getName().get("name"));
        }
        else if(payed == 0) {
            return T.T("X har inte betalt något än och har alltså Y kvar att betala.",
                    post.getRegClub().getName().get("name"),
                    T.money(amount, post.getJavaCurrency()));
        }
        else if(amount > payed + 0.5) {
            // Reached when the club owes more than 0.5 beyond what it paid, and the remainder is
            // amount minus payed. Example: amount 1500 and payed 1000 report 500 left to pay.
            return T.T("X har betalt Y av Z och har alltså W kvar att betala.",
                    post.getRegClub().getName().get("name"),
                    payed,
                    T.money(amount, post.getJavaCurrency()),
                    T.money(amount - payed, post.getJavaCurrency()));
        }
        else if(payed > amount + 0.5) {
            return T.T("X har betalt Y av Z och har alltså betalt W för mycket.",
                    post.getRegClub().getName().get("name"),
                    payed,
                    T.money(amount, post.getJavaCurrency()),
                    T.money(payed - amount, post.getJavaCurrency()));
        }
        else {
            // Reached when the difference is within 0.5 either way, so the club counts as fully
            // paid.
            return T.T("X har betalt Y och har inget kvar att betala.",
                    post.getRegClub().getName().get("name"),
                    T.money(payed, post.getJavaCurrency()));
        }
    }

    @Override
    public String getToolTip() {
        return "";
    }

    @Override
    public void redirect(Redirector r) {
        
    }

}
