/*
 * Sorts club posts by the getTime() value of their payment date. Unpaid posts use their
 * registration date instead, so paid and unpaid posts fall on one shared time scale.
 */
package renterio.regman.manager.scales;

import common.T;
import common.sort.ScalePart;

import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;

public class PaymentDateScalePart implements ScalePart<Post> {

    @Override
    public Comparable getComparable(Post post) {

        RegClubPostWrapper cpw = (RegClubPostWrapper) post.getForm().wrap(post);

        ClubMoneyWrapper cmw = new ClubMoneyWrapper(cpw);
        if (cmw.isPayed())
            return cmw.getPaymentDate().getTime();
        else
            return post.getRegistrationDate().getTime();
    }

    @Override public String toString() { return T.T("Betalningsdatum"); }
}
