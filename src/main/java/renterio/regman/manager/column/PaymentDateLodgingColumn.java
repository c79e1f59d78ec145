/*
 * Passes the row object through unchanged and lets the format print its lodging paymentDate as
 * day, month and time.
 */
package renterio.regman.manager.column;

import common.T;

public class PaymentDateLodgingColumn extends Column<Object> {
    @Override
    public String getTitle() {
        return T.T("Betalningsdatum (boende)");
    }

    @Override
    public String getFormat() {
        return "<'paymentDate' format='date(dd/MM HH:mm)'>";
    }

    @Override
    public Object getObject(Object object) {
        return object;
    }
}
