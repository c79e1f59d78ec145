/*
 * Read-only view exposing a balance, the list of money entries and a list of DiscountFactory
 * objects.
 */
package modules.regman.iface;

import java.util.List;

import modules.regman.iface.economy.DiscountFactory;
import modules.regman.iface.economy.Money;

public interface Economy {
    double getBalance();
    List<Money> getAllMoney();
    public List<DiscountFactory> getFlowerBeds();
}
