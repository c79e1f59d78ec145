/*
 * Per-cup card payment settings: an integer transaction fee for registration payments and another
 * for other payments, a statement descriptor with a separate string form, and a choice of how
 * cards are allowed.
 */
package modules.regman.iface.economy;

import modules.common.iface.Entity;
import modules.cup.iface.Cup;

public interface CupStripeSettings extends Entity {
    /**
     * Three levels, from card payment being required, through allowed, to no card at all.
     */
    public enum AllowedPaymentMethods {
        requireCard,
        allowCard,
        noCard
    }

    public Cup getCup();

    public int getRegistrationTransactionFee();

    public int getOtherTransactionFee();

    public void setRegistrationTransactionFee(int registrationTransactionFee);

    public void setOtherTransactionFee(int otherTransactionFee);

    public String getStatementDescriptor();

    public void setStatementDescriptor(String statementDescriptor);

    public String getStatementDescriptorString();
}
