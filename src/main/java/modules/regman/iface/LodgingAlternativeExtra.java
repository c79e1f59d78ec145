/*
 * Declares an extra that can be sold along with a lodging alternative and links back to that
 * alternative. It carries its own localized name, a price given either as a double or as a Price
 * object, VAT percentage and no-VAT limit, and a bookkeeping account. It also holds a limitation
 * value taken from the nested enum.
 */
package modules.regman.iface;

import common.name.Name;

import modules.common.iface.Entity;
import modules.regman.impl.economy.BookkeepingAccount;
import modules.regman.impl.economy.Price;

public interface LodgingAlternativeExtra extends Entity {

    Name getName();

    String getNameString();

    void setName(String name);

    LodgingAlternative getLodgingAlternative();

    double getPrice();

    Price getPriceObject();

    void setPrice(double price);

    void setPrice(Price price);

    int getVatPercentage();

    void setVatPercentage(int vatPercentage);

    double getNoVatLimit();

    void setNoVatLimit(double noVatLimit);

    LodgingAlternativeExtraLimitation getLimitation();

    void setLimitation(LodgingAlternativeExtraLimitation limitation);

    BookkeepingAccount getBookkeepingAccount();

    void setBookkeepingAccount(BookkeepingAccount bookkeepingAccount);

    enum LodgingAlternativeExtraLimitation {
        OnePerTeam,
        Bookings,
        Unlimited;
    }

}
