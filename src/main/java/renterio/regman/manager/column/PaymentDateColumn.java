/*
 * Passes the row object through unchanged and lets the format print its paymentDate as day and
 * short month.
 */
package renterio.regman.manager.column;

import common.T;

public class PaymentDateColumn extends Column<Object> {
    @Override
    public String getTitle() {
        return T.T("Betalningsdatum");
    }

    @Override
    public String getFormat() {
        return "<'paymentDate' format='date(dd MMM)'>";
    }

    @Override
    public Object getObject(Object object) {
        return object;
    }
}
