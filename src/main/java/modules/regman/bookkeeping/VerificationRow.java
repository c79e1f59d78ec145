/*
 * An immutable bookkeeping line holding an account, a debit or credit amount and a comment;
 * VerificationImpl creates each one with a single non-zero side.
 */
package modules.regman.bookkeeping;

import modules.regman.impl.economy.BookkeepingAccount;

public class VerificationRow {
    public final double debit;
    public final double credit;
    public final BookkeepingAccount account;
    public final String comment;

    public VerificationRow(double debit, double credit, BookkeepingAccount account, String comment) {
        this.debit = debit;
        this.credit = credit;
        this.account = account;
        this.comment = comment;
    }
}
