/*
 * Represents one product of a shopping form, loaded from a database row. Setters change the cached
 * field and write the matching column. The form and the variant list are fetched by query on each
 * call rather than kept. getName builds a composite name from NameValueHolder callbacks: a
 * localised product name that falls back to the stored name, and a price range over the variants.
 */
package modules.regman.impl.shop;

import common.Util;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityImpl;
import modules.regman.iface.CupForm;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.economy.BookkeepingAccount;
import modules.regman.impl.economy.Price;
import modules.regman.impl.forms.FormImpl;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;

@EntityTable("regman.shopProducts")
public class ShopProductImpl extends EntityImpl implements ShopProduct
{
    public static Query SQL = new Query(ShopProductImpl.class, 0, "SELECT * FROM regman.entityView_shopProducts WHERE id = %d");
    /**
     * Lists a form's products in id order; byForm passes the form itself as the query argument.
     */
    private static Query getByForm = new Query(ShopProductImpl.class, 1, "SELECT * FROM regman.entityView_shopProducts WHERE formId = %d ORDER BY id");

    public static List<ShopProduct> byForm(ShoppingSubFormImpl form)
    {
        return getByForm.getEntities(ShopProduct.class, form);
    }
    
    private int formId;
    private ShopProductType productType;
    private String name;
    private BookkeepingAccount bookkeepingAccount;

    public ShopProductImpl(DataSet rs)
    {
        super(rs);
        formId = rs.getInt("formId");
        productType = rs.getEnum("productType", ShopProductType.Other);
        name = rs.getString("name");
        bookkeepingAccount = BookkeepingAccount.read(rs.getString("bookkeepingAccount"));
    }

    @Override
    public ShoppingSubFormImpl getForm()
    {
        // Looks the form up by its stored id on each call and casts it, so a row whose form is not
        // a shopping subform throws ClassCastException.
        return (ShoppingSubFormImpl)FormImpl.SQL.getEntity(formId);
    }

    @Override
    public ShopProductType getProductType()
    {
        return productType;
    }
    
    @Override
    public List<ShopProductVariant> getVariants()
    {
        return ShopProductVariantImpl.getByProduct.getEntities(ShopProductVariant.class, id);
    }

    @Override
    public void setProductType(ShopProductType type)
    {
        this.productType = type;
        set("regman.shopProducts", "productType", productType.name());
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
        set("regman.shopProducts", "name", name);
    }
    
    @Override
    public String getNameString()
    {
        return name;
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
                // Reaches the cup through the form's parent's parent, cast to CupForm. An empty
                // description falls back to the stored name.
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(ShopProductImpl.this, ((CupForm)getForm().getParentForm().getParentForm()).getEdition().getCup());
                String string = edw.getString(EntityDescriptionWrapper.EntityDescriptionContext.ProductName.toString());
                if (string.isEmpty())
                    return name;
                return string;
            }
        });

        n.add("price", new NameValueHolder()
        {
            @Override
            public String get()
            {
                // Starting min at Double.MAX_VALUE and max at 0 lets a positive first price set
                // both bounds. Prices 10, 15 and 10 give "10.0 - 15.0", all at 20 give "20.0", and
                // no variants give null.
                double min = Double.MAX_VALUE;
                double max = 0;

                // Each getVariants() call runs the variant query again, so a product with variants
                // is queried twice here.
                if (getVariants().isEmpty())
                    return null;
                
                for(ShopProductVariant spv : getVariants())
                {
                    if(spv.getPrice() < min)
                        min = spv.getPrice();
                    if(spv.getPrice() > max)
                        max = spv.getPrice();
                }
                
                if(min == max)
                    return ""+min;
                else
                    return ""+min+" - "+max;
            }
        });

        return n;
    }

    @Override
    public ShopProductVariant addVariant()
    {
        // Creates a new variant through EntityFactory, passing this product as the construction
        // argument.
        return EntityFactory.construct(ShopProductVariantImpl.class, this);
    }

    @Override
    public BookkeepingAccount getBookkeepingAccount()
    {
        return bookkeepingAccount;
    }

    @Override
    public void setBookkeepingAccount(BookkeepingAccount account)
    {
        easySetJson("bookkeepingAccount", account);
    }

    @Override
    public boolean hasVaryingPrices()
    {
        // Compares each variant's Price with the first one through Util.equals and stops at the
        // first difference. Zero or one variant gives false.
        Price p = null;
        
        for(ShopProductVariant v : getVariants())
        {
            if(p == null)
            {
                p = v.getPriceObject();
            }
            else
            {
                if(!Util.equals(p, v.getPriceObject()))
                    return true;
            }
        }
        
        return false;
    }

    @Override
    public String getNameString(Language lang)
    {
        // Looks up the product name for the given language and falls back to the stored name when
        // none is set.
        EntityDescriptionWrapper edw = new EntityDescriptionWrapper(this, lang);
        String string = edw.getString(EntityDescriptionWrapper.EntityDescriptionContext.ProductName.toString());
        if (string.isEmpty())
            return name;
        return string;
    }

}
