/*
 * Entity that holds a discount amount and description and turns a MoneyImpl into a list of
 * Discount objects for it.
 */
package modules.regman.iface.economy;

import java.util.List;

import modules.common.iface.Entity;
import modules.regman.impl.economy.MoneyImpl;

public interface DiscountFactory extends Entity {

	public List<Discount> create(MoneyImpl money);

	public double amount();

	public void setAmount(double amount);

	public String getDescription();
}
