/*
 * Declares one purchasable variant of a shop product. Its price is either separate amount, VAT
 * percentage and no-VAT limit values or one Price object. It also has a name, a gender, an overall
 * count limit, a per-team minimum and the number already booked.
 */
package modules.regman.iface.shop;

import common.name.Name;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.cup.iface.Category;
import modules.regman.impl.economy.Price;

public interface ShopProductVariant extends Entity {
	
	ShopProduct getProduct();
	
	int getProductId();
	
	double getPrice();
	
	Price getPriceObject();
	
	void setPrice(double price);
	
	void setPrice(Price price);
	
	double getNoVatLimit();
	
	void setNoVatLimit(double noVatLimit);
	
	int getVatPercentage();
	
	void setVatPercentage(int noVatLimit);
	
	Name getName();
	
	void setName(String name);

	String getNameString();

	String getNameString(Language language);
	
	Category.Gender getGender();
	
	void setGender(Category.Gender gender);
	
	void setCountLimit(int count);
	
	int getCountLimit();

	int getMinPerTeam();

	void setMinPerTeam(int counts);

	int getBookedCount();
}
