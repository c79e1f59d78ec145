/*
 * Maps a row of regman.transportAlternatives to a transport option for one cup edition, with three
 * separately priced journeys (return, departure, arrival), a rank and a name. The constructor
 * copies every column into fields, and each setter writes its column through easySet before
 * updating the field, so the plain getters never query again. Links to travel centers and to
 * edition days live in relation tables reached through the static Query objects. Edition days are
 * split by a direction string. The receipt products wrap one journey's live price together with
 * the edition and the stored name.
 */
package modules.regman.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.common.EntityTable;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.impl.EditionImpl;
import modules.regman.ReceiptProduct;
import modules.regman.TravelCenter;
import modules.regman.iface.TransportAlternative;
import modules.regman.impl.economy.Price;

@EntityTable("regman.transportAlternatives")
public class TransportAlternativeImpl extends EntityImpl implements TransportAlternative {

    /**
     * Lists the alternatives of one edition in rank order, through getByEdition, which filters the
     * view on editionId.
     */
    public static List<TransportAlternative> get(Edition edition) {
        return getByEdition.getEntities(TransportAlternative.class, edition);
    }

    private static final long serialVersionUID = 3532511779491717830L;

    /**
     * Joins the relation table on travelCenterId to select the centers linked to one alternative;
     * the alternative fills the single placeholder.
     */
    @Cached({ Taints.general, Taints.location })
    private static final Query getTravelCenters = new Query(TransportAlternativeImpl.class, 98237451,
                    "SELECT tc.* FROM regman.entityView_travelCenters AS tc, regman.rel_transportAlternativeTravelCenters AS rel"
                                    +
                                    "\tWHERE rel.transportAlternativeId = %d AND rel.travelCenterId = tc.id");
    @Taint
    private static final Query addTravelCenter = new Query(TransportAlternativeImpl.class, 1,
                    "SELECT regman.add_transportAlternativeTravelCenter(0,%d,%d)");
    @Taint
    private static final Query removeTravelCenter = new Query(TransportAlternativeImpl.class, 2,
                    "SELECT regman.remove_transportAlternativeTravelCenter(0,%d,%d)");

    private static final Query getByEdition = new Query(TransportAlternativeImpl.class, 3,
                    "SELECT * FROM regman.entityView_transportAlternatives WHERE editionId = %d ORDER BY rank");

    /**
     * Has the same join shape as the travel center query, but rel.direction separates arrival days
     * from departure days, so '%s' must receive exactly the direction string used when the day was
     * added.
     */
    @Cached({ Taints.general, Taints.location })
    private static final Query getEditionDays = new Query(TransportAlternativeImpl.class, 4,
                    "SELECT ed.* FROM cm.editionDays AS ed, regman.rel_transportAlternativeEditionDays AS rel" +
                                    "\tWHERE rel.transportAlternativeId = %d AND rel.editionDayId = ed.id AND rel.direction='%s'");
    @Taint
    private static final Query addEditionDay = new Query(TransportAlternativeImpl.class, 5,
                    "SELECT regman.add_transportAlternativeEditionDay(0,%d,%d,'%s')");
    @Taint
    private static final Query removeEditionDay = new Query(TransportAlternativeImpl.class, 6,
                    "SELECT regman.remove_transportAlternativeEditionDay(0,%d,%d,'%s')");

    /**
     * Public lookup by primary key, the counterpart of the EditionImpl.SQL lookup used in
     * getEdition.
     */
    public static final Query SQL = new Query(TransportAlternativeImpl.class, 7,
                    "SELECT * FROM regman.transportAlternatives WHERE id = %d");

    private String name;
    private int editionId;
    /**
     * These flags are stored independently of the amounts, so an amount can hold a value while its
     * flag is false.
     */
    private boolean hasReturnJourneyPrice;
    private boolean hasSingleJourneyPrice;
    private double returnJourneyPrice;
    private double returnJourneyNoVatLimit;
    private int returnJourneyVatPercentage;
    /**
     * The departure journey lives in the homeward fields; getDepartureJourneyPrice and the
     * departure setters map onto these three.
     */
    private double homewardJourneyPrice;
    private double homewardJourneyNoVatLimit;
    private int homewardJourneyVatPercentage;
    private double arrivalJourneyPrice;
    private double arrivalJourneyNoVatLimit;
    private int arrivalJourneyVatPercentage;
    /**
     * Sort key used by the ORDER BY in getByEdition.
     */
    private int rank;

    /**
     * Copies each column into its field after super(rs) without checking any value, so limits and
     * VAT percentages come through exactly as stored.
     */
    public TransportAlternativeImpl(DataSet rs) {
        super(rs);

        name = rs.getString("name");
        editionId = rs.getInt("editionId");
        hasReturnJourneyPrice = rs.isTrue("hasReturnJourneyPrice");
        hasSingleJourneyPrice = rs.isTrue("hasSingleJourneyPrice");
        returnJourneyPrice = rs.getDouble("returnJourneyPrice");
        returnJourneyNoVatLimit = rs.getDouble("returnJourneyNoVatLimit");
        returnJourneyVatPercentage = rs.getInt("returnJourneyVatPercentage");
        homewardJourneyPrice = rs.getDouble("homewardJourneyPrice");
        homewardJourneyNoVatLimit = rs.getDouble("homewardJourneyNoVatLimit");
        homewardJourneyVatPercentage = rs.getInt("homewardJourneyVatPercentage");
        arrivalJourneyPrice = rs.getDouble("arrivalJourneyPrice");
        arrivalJourneyNoVatLimit = rs.getDouble("arrivalJourneyNoVatLimit");
        arrivalJourneyVatPercentage = rs.getInt("arrivalJourneyVatPercentage");
        rank = rs.getInt("rank");
    }

    @Override
    public boolean hasReturnJourneyPrice() {
        return hasReturnJourneyPrice;
    }

    @Override
    public boolean hasSingleJourneyPrice() {
        return hasSingleJourneyPrice;
    }

    @Override
    public Price getReturnJourneyPrice() {
        // Builds a new Price on every call from amount, no-VAT limit and VAT percentage, in that
        // order; changing the returned Price does not change this alternative.
        return new Price(returnJourneyPrice, returnJourneyNoVatLimit, returnJourneyVatPercentage);
    }

    @Override
    public Price getDepartureJourneyPrice() {
        return new Price(homewardJourneyPrice, homewardJourneyNoVatLimit, homewardJourneyVatPercentage);
    }

    @Override
    public Price getArrivalJourneyPrice() {
        return new Price(arrivalJourneyPrice, arrivalJourneyNoVatLimit, arrivalJourneyVatPercentage);
    }

    @Override
    public List<TravelCenter> getTravelCenters() {
        // Runs the join query with this alternative as its argument, so the list reflects the
        // relation table rather than any field.
        return getTravelCenters.getEntities(TravelCenter.class, this);
    }

    @Override
    public void addTravelCenter(TravelCenter t) {
        // Writes the link straight to the database and updates nothing on this object; the change
        // appears only on the next getTravelCenters call.
        addTravelCenter.runQuery(this, t);
    }

    @Override
    public void removeTravelCenter(TravelCenter t) {
        removeTravelCenter.runQuery(this, t);
    }

    @Override
    public Name getName() {
        // Returns a composite name whose single "name" part is computed lazily each time it is
        // read.
        CompositeName n = new CompositeName();
        n.add("name", new NameValueHolder() {

            @Override
            public String get() {
                // Resolved inside get(), so every read of the name costs an edition lookup and a
                // cup lookup before the description is consulted.
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(TransportAlternativeImpl.this, getEdition().getCup());
                String string = edw.getString(EntityDescriptionWrapper.EntityDescriptionContext.TransportAlternativeName.toString());

                // Fall back to the stored name when no description is set
                if (string.isEmpty())
                    return name;

                return string;
            }

        });
        return n;
    }

    @Override
    public void setName(String name) {
        // Writes the column first, then the field; every setter below keeps this order, so if
        // easySet throws, the field keeps its old value.
        this.easySet("name", name);
        this.name = name;
    }

    @Override
    public String getNameString() {
        // Returns only the stored name, never the edition description that getName prefers.
        return name;
    }

    @Override
    public Edition getEdition() {
        // Looks the edition up by editionId on every call and casts the result, so EditionImpl.SQL
        // must yield an Edition.
        return (Edition) EditionImpl.SQL.getEntity(editionId);
    }

    @Override
    public void setReturnJourneyPrice(double price) {
        this.easySet("returnJourneyPrice", price);
        this.returnJourneyPrice = price;
    }

    @Override
    public void setReturnJourneyNoVatLimit(double noVatLimit) {
        this.easySet("returnJourneyNoVatLimit", noVatLimit);
        this.returnJourneyNoVatLimit = noVatLimit;
    }

    @Override
    public void setReturnJourneyVatPercentage(int percentage) {
        this.easySet("returnJourneyVatPercentage", percentage);
        this.returnJourneyVatPercentage = percentage;
    }

    @Override
    public void setDepartureJourneyPrice(double price) {
        // The departure setters write the homeward columns.
        this.easySet("homewardJourneyPrice", price);
        this.homewardJourneyPrice = price;
    }

    @Override
    public void setDepartureJourneyNoVatLimit(double noVatLimit) {
        this.easySet("homewardJourneyNoVatLimit", noVatLimit);
        this.homewardJourneyNoVatLimit = noVatLimit;
    }

    @Override
    public void setDepartureJourneyVatPercentage(int percentage) {
        this.easySet("homewardJourneyVatPercentage", percentage);
        this.homewardJourneyVatPercentage = percentage;
    }

    @Override
    public void setArrivalJourneyPrice(double price) {
        this.easySet("arrivalJourneyPrice", price);
        this.arrivalJourneyPrice = price;
    }

    @Override
    public void setArrivalJourneyNoVatLimit(double noVatLimit) {
        this.easySet("arrivalJourneyNoVatLimit", noVatLimit);
        this.arrivalJourneyNoVatLimit = noVatLimit;
    }

    @Override
    public void setArrivalJourneyVatPercentage(int percentage) {
        this.easySet("arrivalJourneyVatPercentage", percentage);
        this.arrivalJourneyVatPercentage = percentage;
    }

    @Override
    public void setHasReturnJourneyPrice(boolean value) {
        this.easySet("hasReturnJourneyPrice", value);
        this.hasReturnJourneyPrice = value;
    }

    @Override
    public void setHasSingleJourneyPrice(boolean value) {
        this.easySet("hasSingleJourneyPrice", value);
        this.hasSingleJourneyPrice = value;
    }

    @Override
    public void setReturnJourneyPrice(Price price) {
        // Issues three separate easySet writes in the order amount, VAT percentage, no-VAT limit;
        // a Price with amount 100, limit 0 and VAT 25 writes returnJourneyPrice 100,
        // returnJourneyVatPercentage 25, then returnJourneyNoVatLimit 0.
        setReturnJourneyPrice(price.amount);
        setReturnJourneyVatPercentage(price.vatPercentage);
        setReturnJourneyNoVatLimit(price.noVatLimit);
    }

    @Override
    public void setDepartureJourneyPrice(Price price) {
        setDepartureJourneyPrice(price.amount);
        setDepartureJourneyVatPercentage(price.vatPercentage);
        setDepartureJourneyNoVatLimit(price.noVatLimit);
    }

    @Override
    public void setArrivalJourneyPrice(Price price) {
        setArrivalJourneyPrice(price.amount);
        setArrivalJourneyVatPercentage(price.vatPercentage);
        setArrivalJourneyNoVatLimit(price.noVatLimit);
    }

    @Override
    public int getRank() {
        return rank;
    }

    @Override
    public void setRank(int rank) {
        // A new rank changes where this alternative appears in get(Edition) for its edition.
        easySet("rank", rank);
        this.rank = rank;
    }

    @Override
    public List<EditionDay> getArrivalEditionDays() {
        // "arrival" fills the direction placeholder; the departure methods pass "departure" to the
        // same query.
        return getEditionDays.getEntities(EditionDay.class, this, "arrival");
    }

    @Override
    public void addArrivalEditionDay(EditionDay d) {
        // The direction is part of the link, so a day added here is not returned by
        // getDepartureEditionDays.
        addEditionDay.runQuery(this, d, "arrival");
    }

    @Override
    public void removeArrivalEditionDay(EditionDay d) {
        removeEditionDay.runQuery(this, d, "arrival");
    }

    @Override
    public List<EditionDay> getDepartureEditionDays() {
        return getEditionDays.getEntities(EditionDay.class, this, "departure");
    }

    @Override
    public void addDepartureEditionDay(EditionDay d) {
        addEditionDay.runQuery(this, d, "departure");
    }

    @Override
    public void removeDepartureEditionDay(EditionDay d) {
        removeEditionDay.runQuery(this, d, "departure");
    }

    @Override
    public ReceiptProduct getArrivalReceiptProduct() {
        // Each call creates a new wrapper that reads the arrival price live, so a price set later
        // shows through a wrapper created earlier.
        return new ReceiptProduct() {

            @Override
            public Price getPriceObject() {
                return getArrivalJourneyPrice();
            }

            @Override
            public Cup getCup() {
                // Goes through getEdition, which queries the edition, before taking its cup.
                return getEdition().getCup();
            }

            @Override
            public Edition getEdition() {
                return TransportAlternativeImpl.this.getEdition();
            }

            @Override
            public String getNameString() {
                // Uses the stored name, not the description that getName returns.
                return TransportAlternativeImpl.this.getNameString();
            }

        };
    }

    @Override
    public ReceiptProduct getDepartureReceiptProduct() {
        // Same shape as the arrival product, priced from the homeward fields.
        return new ReceiptProduct() {

            @Override
            public Price getPriceObject() {
                return getDepartureJourneyPrice();
            }

            @Override
            public Cup getCup() {
                return getEdition().getCup();
            }

            @Override
            public Edition getEdition() {
                return TransportAlternativeImpl.this.getEdition();
            }

            @Override
            public String getNameString() {
                return TransportAlternativeImpl.this.getNameString();
            }

        };
    }

    @Override
    public ReceiptProduct getReturnReceiptProduct() {
        // Same shape again, priced from the return fields.
        return new ReceiptProduct() {

            @Override
            public Price getPriceObject() {
                return getReturnJourneyPrice();
            }

            @Override
            public Cup getCup() {
                return getEdition().getCup();
            }

            @Override
            public Edition getEdition() {
                return TransportAlternativeImpl.this.getEdition();
            }

            @Override
            public String getNameString() {
                return TransportAlternativeImpl.this.getNameString();
            }

        };
    }

}
