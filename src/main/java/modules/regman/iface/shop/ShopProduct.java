/*
 * Declares a shop product entity: a typed, named item that belongs to a shopping sub-form, owns a
 * list of purchasable variants and carries a bookkeeping account. Its name can be read as a Name,
 * as a plain string or per language.
 */
package modules.regman.iface.shop;

import common.name.Name;

import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.regman.impl.economy.BookkeepingAccount;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;

public interface ShopProduct extends Entity {

	public enum ShopProductType {
		Shirts,
		Other;
	}

	ShopProductType getProductType();
	
	void setProductType(ShopProductType type);

	ShoppingSubFormImpl getForm();

	List<ShopProductVariant> getVariants();

	ShopProductVariant addVariant();

	void setName(String name);

	Name getName();

	String getNameString();

	String getNameString(Language language);
	
	boolean hasVaryingPrices();
	
	BookkeepingAccount getBookkeepingAccount();
	
	void setBookkeepingAccount(BookkeepingAccount account);
}
