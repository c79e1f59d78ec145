/*
 * Column for the latest transaction date; its template reads lastPaymentDate and formats it as the
 * day and short month name.
 */
package renterio.regman.manager.column;

public class LastPaymentDateColumn extends Column<Object> {

    @Override
    public String getTitle() {
        return common.T.T("Senaste transaktionsdatum");
    }

    @Override
    public String getFormat() {
        return "<'lastPaymentDate' format='date(dd MMM)'>";
    }

    @Override
    public Object getObject(Object object) {
        return object;
    }
}
