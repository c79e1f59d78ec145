/*
 * Column for one of two due dates of a registration, chosen at construction. regFees true selects
 * the registration-fee due date in both title and format; false selects the due date for other
 * fees.
 */
package renterio.regman.manager.column;

public class DueDateColumn extends Column<Object> {

    private boolean regFees;

    public DueDateColumn(boolean regFees) {
        this.regFees = regFees;
    }

    @Override
    public String getTitle() {
        return regFees ? common.T.T("Förfallodatum anm. avgifter") : common.T.T("Förfallodatum övriga avgifter");
    }

    @Override
    public String getFormat() {
        return regFees ? "<'dueDate.registrationFee'>" : "<'dueDate.otherFee'>";
    }

    @Override
    public Object getObject(Object object) {
        return object;
    }
}
