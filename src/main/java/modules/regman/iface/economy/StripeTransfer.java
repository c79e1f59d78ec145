/*
 * A Stripe transfer to an organizer: its Stripe id, date, currency, amount and card fee, the
 * orders it bundles with their totals, registration fees, other fees and refunds, and costs as a
 * map from string keys to amounts per bookkeeping account.
 */
package modules.regman.iface.economy;

import common.name.Name;

import java.util.Date;
import java.util.List;
import java.util.Map;

import modules.common.iface.Currency;
import modules.common.iface.Entity;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;

public interface StripeTransfer extends Entity {
    public String getStripeId();

    public Organizer getOrganizer();

    @Deprecated
    public Cup getCup();

    public Date getDate();

    /**
     * Generic accessor: the caller passes a Class and gets the transfer back as that type.
     */
    public <T> T getTransfer(Class<T> c);

    public void addOrder(Order order);

    public List<Order> getOrders();

    public Currency getCurrency();

    double getCardFee();

    double getAmount();

    double getOrdersRegistrationFees();

    double getOrdersTotal();

    double getOrdersRefunds();

    double getOrdersOtherFees();

    Map<String, Double> getCostsPerBookkeepingAccount();

    public Name getName();

    String getDescription();
}
