/*
 * Shows how much a club registration has paid and sums the amount over rows. getPayed wraps the
 * club post in a ClubMoneyWrapper and reads its paid amount. getObject formats that amount, and
 * aggregate adds it into a running double total.
 */
package renterio.regman.manager.column;

import common.T;

import java.util.List;

import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;

import renterio.filter.MultiFilter;
import renterio.regman.manager.column.Column.SimpleDoubleColumnAggregate;

public class PayedColumn extends Column<SimpleDoubleColumnAggregate> {

    @Override
    public String getTitle() {
        return T.T("Inbetalt");
    }

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public Object getObject(Object object) {
        double payed = getPayed(object);
        // Amounts of zero or below show an empty cell. Positive amounts get two decimals, so
        // 1250.5 becomes "1250.50", with the separator taken from the default locale.
        if (payed > 0) 
            return String.format("%.2f", payed);
        return "";
    }
    
    private double getPayed(Object object) {
        Post post = (Post) object;
        RegClubPostWrapper rcpw = (RegClubPostWrapper) (post.wrap());
        ClubMoneyWrapper cmw = new ClubMoneyWrapper(rcpw);
        return cmw.payed();
    }

    @Override
    public SimpleDoubleColumnAggregate aggregate(Object object, SimpleDoubleColumnAggregate aggregate, boolean invertFilters, List<MultiFilter<?>> filters) {
        // The raw amount is added even when it is zero, and invertFilters and filters play no
        // part.
        return SimpleDoubleColumnAggregate.aggregate(aggregate, getPayed(object), "", "");
    }
}
