/*
 * Represents one purchasable variant of a shop product, with its own name, gender, price, VAT
 * settings and count limits read from a database row. Setters update the cached field and write
 * the column; setPrice(Price) splits a Price into three such writes. The product, edition and cup
 * are not stored. Each call loads the product and climbs from its form two parents up to the
 * edition. getBookedCount sums quantities from shopping posts through a query.
 */
package modules.regman.impl.shop;

import common.cache.Cached;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.regman.ReceiptProduct;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.economy.Price;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;

@EntityTable("regman.shopProductVariants")
public class ShopProductVariantImpl extends EntityImpl implements ShopProductVariant, ReceiptProduct
{
    private static final long serialVersionUID = 2378647035667888804L;
    public static Query SQL = new Query(ShopProductVariantImpl.class, 0, "SELECT * FROM regman.entityView_shopProductVariants WHERE id = %d");
    /**
     * Public so that ShopProductImpl.getVariants can list a product's variants by its id, in id
     * order.
     */
    public static Query getByProduct = new Query(ShopProductVariantImpl.class, 1, "SELECT * FROM regman.entityView_shopProductVariants WHERE shopProductId = %d ORDER BY id");
    /**
     * Sums the quantity of every shopping post for this variant whose regman.isPostRemoved check
     * returns 0. Each quantity is cast to integer in SQL before summing.
     */
    @Cached(Taints.post)
    private static Query query_booked = new Query(ShopProductVariantImpl.class, 2123123, "SELECT sum(quantity::integer) FROM regman.view_shoppingposts WHERE productVariantId = %d "
        + " AND regman.isPostRemoved(id) = 0 ");
    
    private Category.Gender gender;
    private String name;
    private int shopProductId;
    private double price;
    private double noVatLimit;
    private int vatPercentage;
    private int countlimit;
    private int minPerTeam;

    public ShopProductVariantImpl(DataSet rs)
    {
        super(rs);
        gender = rs.getEnum("gender", Category.Gender.none);
        name = rs.getString("name");
        shopProductId = rs.getInt("shopProductId");
        price = rs.getDouble("price");
        noVatLimit = rs.getDouble("noVatLimit");
        vatPercentage = rs.getInt("vatPercentage");
        countlimit = rs.getInt("countlimit");
        minPerTeam = rs.getInt("minPerTeam");
    }

    @Override
    public Category.Gender getGender()
    {
        return gender;
    }

    @Override
    public Name getName()
    {
        CompositeName n = new CompositeName();
        n.add("name", new NameValueHolder()
        {
            @Override
            public String get()
            {
                // Climbs from the product through its form, two parent forms and the edition to
                // the cup to find the description. An empty description falls back to the stored
                // name.
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(ShopProductVariantImpl.this, 
                    getProduct().getForm().getParentForm().getParentForm().getEdition().getCup());
                String string = edw.getString(EntityDescriptionWrapper.EntityDescriptionContext.VariantName.toString());
                if (string.isEmpty())
                    return name;
                return string;
            }
        });
        // The price part is fixed from the cached field when the name is built, so 12.5 becomes
        // "12.5". The product part embeds the product's own composite name.
        n.add("price", "" + price);
        n.add("product", getProduct().getName());
        
        return n;
    }
    
    @Override
    public String getNameString()
    {
        return name;
    }

    @Override
    public double getPrice()
    {
        return price;
    }

    @Override
    public Price getPriceObject()
    {
        // Builds a new Price from the cached amount, no-VAT limit and VAT percentage on each call.
        return new Price(getPrice(), getNoVatLimit(), getVatPercentage());
    }

    @Override
    public ShopProduct getProduct()
    {
        return (ShopProduct)ShopProductImpl.SQL.getEntity(shopProductId);
    }

    @Override
    public int getProductId()
    {
        return shopProductId;
    }

    @Override
    public void setGender(Category.Gender gender)
    {
        this.gender = gender;
        set("regman.shopProductVariants", "gender", gender.name());
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
        set("regman.shopProductVariants", "name", name);
    }

    @Override
    public void setPrice(double price)
    {
        this.price = price;
        set("regman.shopProductVariants", "price", price);
    }
    
    @Override
    public void setPrice(Price p)
    {
        // Each of the three setters writes its own column, so the Price is stored as three
        // separate updates.
        setPrice(p.amount);
        setVatPercentage(p.vatPercentage);
        setNoVatLimit(p.noVatLimit);
    }

    @Override
    public double getNoVatLimit()
    {
        return noVatLimit;
    }
    
    @Override
    public void setNoVatLimit(double noVatLimit)
    {
        this.noVatLimit = noVatLimit;
        set("regman.shopProductVariants", "noVatLimit", noVatLimit);
    }

    @Override
    public int getVatPercentage()
    {
        return vatPercentage;
    }

    @Override
    public void setVatPercentage(int percentage)
    {
        this.vatPercentage = percentage;
        set("regman.shopProductVariants", "vatPercentage", vatPercentage);
    }
    
    public static List<ShopProductVariant> byForm(ShoppingSubFormImpl shoppingSubForm)
    {
        // Collects variants product by product, so the result is grouped by product id, and by
        // variant id within each product.
        List<ShopProduct> products = ShopProductImpl.byForm(shoppingSubForm);
        List<ShopProductVariant> variants = new ArrayList<ShopProductVariant>();
        
        for(ShopProduct p : products)
            variants.addAll(p.getVariants());
        
        return variants;
    }

    @Override
    public void setCountLimit(int countlimit)
    {
        easySet("countlimit", countlimit);
    }

    @Override
    public int getCountLimit()
    {
        return countlimit;
    }

    @Override
    public int getBookedCount()
    {
        // Runs query_booked with this variant each time; the count is not kept in a field.
        return query_booked.getIntValue(this);
    }

    @Override
    public int getMinPerTeam()
    {
        return minPerTeam;
    }

    @Override
    public void setMinPerTeam(int min)
    {
        easySet("minPerTeam", min);
    }

    @Override
    public String getNameString(Language lang)
    {
        EntityDescriptionWrapper edw = new EntityDescriptionWrapper(this, lang);
        String string = edw.getString(EntityDescriptionWrapper.EntityDescriptionContext.VariantName.toString());
        if (string.isEmpty())
            return name;
        return string;
    }

    @Override
    public Cup getCup()
    {
        // Derived through getEdition rather than stored, so it costs the same chain of lookups.
        return getEdition().getCup();
    }

    @Override
    public Edition getEdition()
    {
        // Loads the product by id, then its form, and climbs two parent forms to reach the
        // edition; each step is resolved again on every call.
        return getProduct().getForm().getParentForm().getParentForm().getEdition();
    }
}
