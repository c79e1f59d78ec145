/*
 * Keeps one editable template per shop product of the club form's shopping sub-form and writes
 * edits back to the products. build turns the sub-form's product list into templates ranked by
 * list order, and manifest then removes, updates or creates the matching product for each
 * template. The other SuperModel models can map products or product ids back to the current
 * templates, so products can be referenced by template. The SuperModel passed to the constructor
 * is kept so that manifest can find the shopping sub-form when it creates a product.
 */
package renterio.settings.dialog.models.regman;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;
import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.impl.economy.BookkeepingAccount;
import modules.regman.impl.shop.ShopProductImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.OrderableRank;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

/**
 * Works on ProductTemplate objects: build fills the model from the entity layer and manifest
 * pushes each template's state back.
 */
public class ProductsModel extends ObjectTemplateModel<ProductsModel.ProductTemplate>{

    /**
     * The concrete template implemenation.
     * 
     */
    public static class ProductTemplate extends ObjectTemplate {
        @OrderableRank
        public int rank;
        public String name        = "";
        public Map<Language, String> names;
        public Map<Language, String> description;
        /**
         * Holds the backing product; it stays null for a template added in the dialog until
         * manifest creates the product.
         */
        public ShopProduct product;
        
        public BookkeepingAccount bookkeepingAccount;
        
        public ProductTemplate(){
            names = new HashMap<Language, String>();
            description = new HashMap<Language, String>(); 
        }
        
        public ProductTemplate(ShopProduct product, Cup cup, int rank){
            this.product = product;
            // Name, localized names, description and bookkeeping account are copied from the
            // product, so the template starts equal to the stored entity.
            this.name = product.getNameString();
            this.rank = rank;
            
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(product);

            this.names = edw.getDescriptions(EntityDescriptionContext.ProductName);
            this.description = edw.getDescriptions(EntityDescriptionContext.ProductInfo);
          
            this.bookkeepingAccount = product.getBookkeepingAccount();
        }
        
        public String toString(){
           return name;
        }
    }

    private SuperModel supermodel;

    public ProductsModel(SuperModel superModel) {
        super(superModel,ProductTemplate.class,new ProductTemplate[] {});
        this.supermodel = superModel;
    }

    /**
     * Transfers changes from the product templates to their 
     * corresponding products.
     * 
     * May add, delete and modify products as necessary based on changes.
     */
    @Override
    public void manifest(ProductTemplate template, ProductTemplate original, ObjectProgressListener progressListener) {
        // A removed template deletes its product only if one exists; a template that was added and
        // removed before saving has nothing to delete.
        if (template.removed){
            if (template.product!=null){
                template.product.remove();
            }
        }else if (template.product!=null){
            // On an existing product only the fields that isChanged reports are written, so
            // untouched fields are not rewritten.
            if (isChanged(template,"name")){
                template.product.setName(template.name);
            }
            
            if (isChanged(template,"names")){
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(template.product);
                edw.setDescriptions(EntityDescriptionContext.ProductName,template.names);
            }
            
           if (isChanged(template,"description")){
               EntityDescriptionWrapper edw = new EntityDescriptionWrapper(template.product);
               edw.setDescriptions(EntityDescriptionContext.ProductInfo,template.description);
           }
           
           if (isChanged(template,"bookkeepingAccount")){
               template.product.setBookkeepingAccount(template.bookkeepingAccount);
           }
        }else{
            RegClubForm<?> form = supermodel.getForm();
            // A new product is built under the form's shopping sub-form and stored back on the
            // template, so later passes take the existing-product branch.
            template.product = EntityFactory.construct(ShopProductImpl.class, form.getTeamSubForm().getShoppingSubForm());
            // The name is set without a change check because a fresh product has no name yet.
            template.product.setName(template.name);
            
            if (isChanged(template,"names")){
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(template.product);
                edw.setDescriptions(EntityDescriptionContext.ProductName,template.names);
            }
            
            if (isChanged(template,"description")){
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(template.product);
                edw.setDescriptions(EntityDescriptionContext.ProductInfo,template.description);
            }
            
            if (isChanged(template,"bookkeepingAccount")){
                template.product.setBookkeepingAccount(template.bookkeepingAccount);
            }
        }
    }
    
    @Override
    public void build(SuperModel supermodel) {
        RegClubForm<?> form = supermodel.getForm();
        Cup cup = supermodel.getCup();
        List<ShopProduct> products = form.getTeamSubForm().getShoppingSubForm().getProducts();
        // Ranks follow list order, so three products get ranks 0, 1 and 2.
        int rank = 0;
        for (ShopProduct p:products){
            this.add(new ProductTemplate(p,cup,rank++));
        }
    }

    @Override
    public void register(SuperModel supermodel) {
    }
    
    public Set<ProductsModel.ProductTemplate> getProductTemplatesByIds(Collection<Integer> ids){
        Set<ProductsModel.ProductTemplate> templates = new HashSet<ProductsModel.ProductTemplate>();
        
        // Templates without a product never match, so templates not yet manifested are left out;
        // an empty id collection gives an empty set.
        for (ProductsModel.ProductTemplate template:this.getCurrent(true)){
            if (template.product!=null && ids.contains(template.product.getId())){
                templates.add(template);
            }
        }
        
        return templates;
    }

    public Set<ProductTemplate> getProductTemplates(Collection<ShopProduct> productList) {
        // Products are reduced to their ids, so two entries with the same id yield that template
        // once.
        Set<Integer> ids = new HashSet<Integer>();
        for (ShopProduct p:productList){
            ids.add(p.getId());
        }
        
        return getProductTemplatesByIds(ids);
    }  
}
