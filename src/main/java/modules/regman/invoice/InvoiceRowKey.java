/*
 * Identifies one invoice line by post id, money id and money type; it keys row maps and lookups of
 * what is already invoiced.
 */
package modules.regman.invoice;

import common.FieldObject;

import modules.regman.iface.economy.Money;

public class InvoiceRowKey extends FieldObject
{
    public final int postId;
    public final int moneyId;
    public final Money.MoneyType type;

    public InvoiceRowKey(int postId, int moneyId, Money.MoneyType type)
    {
        this.postId = postId;
        this.moneyId = moneyId;
        this.type = type;
    }
}
