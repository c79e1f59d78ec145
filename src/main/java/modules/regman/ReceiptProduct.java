/*
 * Exposes a receipt item's price object, cup, edition and display name.
 */
package modules.regman;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.regman.impl.economy.Price;

public interface ReceiptProduct {
	public Price getPriceObject();

	Cup getCup();
	Edition getEdition();

	public String getNameString();
}
