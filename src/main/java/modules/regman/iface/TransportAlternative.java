/*
 * Describes a transport option for an edition with three kinds of journey: return, departure and
 * arrival. Each journey has its own Price, which can be set whole or field by field (amount,
 * no-VAT limit, VAT percentage), and its own receipt product. Two flags say whether return and
 * single journey prices are offered. Travel centers and the edition days for arrival and departure
 * are kept as lists with add and remove methods, and the option also has a name and a rank.
 */
package modules.regman.iface;

import common.name.Name;

import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.regman.ReceiptProduct;
import modules.regman.TravelCenter;
import modules.regman.impl.economy.Price;

public interface TransportAlternative extends Entity {
    public boolean hasReturnJourneyPrice();

    public boolean hasSingleJourneyPrice();

    public void setHasReturnJourneyPrice(boolean value);

    public void setHasSingleJourneyPrice(boolean value);

    public Price getReturnJourneyPrice();

    public Price getDepartureJourneyPrice();

    public Price getArrivalJourneyPrice();

    public List<TravelCenter> getTravelCenters();

    public void addTravelCenter(TravelCenter travelCenter);

    public void removeTravelCenter(TravelCenter travelCenter);

    public List<EditionDay> getArrivalEditionDays();

    public void addArrivalEditionDay(EditionDay editionDay);

    public void removeArrivalEditionDay(EditionDay editionDay);

    public List<EditionDay> getDepartureEditionDays();

    public void addDepartureEditionDay(EditionDay editionDay);

    public void removeDepartureEditionDay(EditionDay editionDay);

    public Name getName();

    public void setName(String name);

    public String getNameString();

    public Edition getEdition();

    /**
     * Each journey has four price setters; the VAT percentage is an int, so only whole percentages
     * can be given, while the amount and no-VAT limit are doubles.
     */
    public void setReturnJourneyPrice(double amount);

    public void setReturnJourneyNoVatLimit(double amount);

    public void setReturnJourneyVatPercentage(int percentage);

    public void setReturnJourneyPrice(Price price);

    public void setDepartureJourneyPrice(double amount);

    public void setDepartureJourneyNoVatLimit(double amount);

    public void setDepartureJourneyVatPercentage(int percentage);

    public void setDepartureJourneyPrice(Price price);

    public void setArrivalJourneyPrice(double amount);

    public void setArrivalJourneyNoVatLimit(double amount);

    public void setArrivalJourneyVatPercentage(int percentage);

    public void setArrivalJourneyPrice(Price price);

    /**
     * Receipt products come one per journey kind, matching the three prices above.
     */
    public ReceiptProduct getArrivalReceiptProduct();

    public ReceiptProduct getDepartureReceiptProduct();

    public ReceiptProduct getReturnReceiptProduct();

    public int getRank();

    public void setRank(int rank);
}
