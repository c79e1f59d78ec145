/*
 * Edits the variants of shop products, one template per variant, each linked to its parent product
 * template from ProductsModel. build ranks each product's variants. manifest removes, updates or
 * creates the ShopProductVariant behind each template and collects variants whose price was saved.
 * doHandleManifestationChange then recalculates the money of every shopping post that uses one of
 * those variants. register keeps the templates in step with removed products, and
 * getProductVariantTemplatesByIds finds templates by stored variant id.
 */
package renterio.settings.dialog.models.regman;

import common.ProgressListener;
import common.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Cup;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.economy.Price;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;
import modules.regman.impl.shop.ShopProductVariantImpl;
import modules.regman.wrap.economy.ShoppingMoneyWrapper;
import modules.regman.wrap.team.ShoppingSubPostWrapper;

import renterio.dialog.MessageDialog;
import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.OrderableRank;
import renterio.settings.dialog.models.ParentTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class ProductVariantsModel extends ObjectTemplateModel<ProductVariantsModel.ProductVariantTemplate> {

    public static class ProductVariantTemplate extends ObjectTemplate {

        @OrderableRank
        public int rank;
        public String name = "";
        public Map<Language, String> names = new HashMap<Language,String>();
        public Map<Language, String> description = new HashMap<Language,String>();
        /**
         * The price parts are amount, no-VAT limit and VAT percentage, in the order the
         * constructor below passes them.
         */
        public Price price = new Price(0,0,0);
        public ShopProductVariant productVariant;
        public int limit;
        public int minPerTeam;

        /**
         * Parent product template; its product must be stored before a new variant can be created
         * under it.
         */
        @ParentTemplate
        public ProductsModel.ProductTemplate productTemplate;

        public ProductVariantTemplate(){}

        public ProductVariantTemplate(ShopProductVariant productVariant, ProductsModel.ProductTemplate p, Cup cup, int rank){
            this.productVariant = productVariant;
            this.productTemplate = p;
            this.name = productVariant.getNameString();
            this.price = new Price(productVariant.getPrice(), productVariant.getNoVatLimit(), productVariant.getVatPercentage());
            this.rank = rank;
            this.limit = productVariant.getCountLimit();
            this.minPerTeam = productVariant.getMinPerTeam();
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(productVariant);
            this.names = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.VariantName);
            this.description = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.VariantInfo);
        }

        @Override
        public String toString(){
            return name;
        }

    }

    private Cup cup;
    private SuperModel supermodel;

    public ProductVariantsModel(SuperModel superModel) {
        super(superModel, ProductVariantTemplate.class);
        this.cup = superModel.getCup();
        this.supermodel = superModel;
    }

    /**
     * Variants whose price was written during manifest; doHandleManifestationChange recalculates
     * their shopping posts afterwards.
     */
    private Set<ShopProductVariant> updateShoppingMoney = new HashSet<ShopProductVariant>();

    /**
     * Existing variants get only their edited fields saved. New ones get name, price and limits
     * saved unconditionally, while names and description are saved only when isChanged reports
     * them.
     */
    @Override
    public void manifest(ProductVariantTemplate template, ProductVariantTemplate original, ObjectProgressListener pl) {
        if(template.removed){
            if(template.productVariant != null)
                template.productVariant.remove();
        }
        else if(template.productVariant != null){
            if(isChanged(template, "name"))
                template.productVariant.setName(template.name);

            if(isChanged(template, "names")){
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(template.productVariant);
                edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.VariantName, template.names);
            }
            if(isChanged(template, "description")){
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(template.productVariant);
                edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.VariantInfo, template.description);
            }
            if(isChanged(template, "limit"))
                template.productVariant.setCountLimit(template.limit);

            if(isChanged(template, "minPerTeam"))
                template.productVariant.setMinPerTeam(template.minPerTeam);

            // All three price parts are written together, and the variant is queued so the money
            // of posts already using it is recalculated.
            if(isChanged(template, "price")){
                template.productVariant.setPrice(template.price.amount);
                template.productVariant.setNoVatLimit(template.price.noVatLimit);
                template.productVariant.setVatPercentage(template.price.vatPercentage);
                updateShoppingMoney.add(template.productVariant);
            }
        }
        else {
            // Without a stored parent product the variant cannot be constructed: the user is shown
            // a message, a log is sent, and the template is left without a variant.
            if(template.productTemplate.product == null){
                MessageDialog.openMessage(common.T.T("Något fel"), common.T.T("Något blev fel när en produkt-variant skulle skapas. Men vi på CupManager kommer att undersöka problemet och höra av oss!"));
                Util.sendLogToCupManager("Logg skickad automatiskt", "template.productTemplate.product var null");
            } else{
                template.productVariant = EntityFactory.construct(ShopProductVariantImpl.class, template.productTemplate.product);
                template.productVariant.setName(template.name);

                if(isChanged(template, "names")){
                    EntityDescriptionWrapper edw = new EntityDescriptionWrapper(template.productVariant);
                    edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.VariantName, template.names);
                }
                if(isChanged(template, "description")){
                    EntityDescriptionWrapper edw = new EntityDescriptionWrapper(template.productVariant);
                    edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.VariantInfo, template.description);
                }
                template.productVariant.setPrice(template.price.amount);
                template.productVariant.setNoVatLimit(template.price.noVatLimit);
                template.productVariant.setVatPercentage(template.price.vatPercentage);
                updateShoppingMoney.add(template.productVariant);
                template.productVariant.setCountLimit(template.limit);
                template.productVariant.setMinPerTeam(template.minPerTeam);
            }
        }
    }
    /**
     * Works in two progress phases. The first gathers the shopping posts of each queued variant
     * into a set, one unit per variant; the set merges posts shared by several variants, so each
     * post is updated once. For example, variants with posts {A,B} and {B,C} give 2 units in the
     * first phase and 3 recalculations, of A, B and C, in the second.
     */
    @Override
    public void doHandleManifestationChange(ProgressListener pl, Set<ProductVariantTemplate> manifestedTemplates) {
        if(updateShoppingMoney.size() > 0){
            ShoppingSubFormImpl form = supermodel.getForm().getTeamSubForm().getShoppingSubForm();
            pl.begin(common.T.T("Förbereder uppdatering av kostnader"), "", updateShoppingMoney.size());
            Set<ShoppingSubPostWrapper> tspws = new HashSet<ShoppingSubPostWrapper>();
            for(ShopProductVariant variant : updateShoppingMoney){
                tspws.addAll(form.getShoppingPosts(variant));
                pl.work(1);
            }
            pl.end(null);
            pl.begin(common.T.T("Uppdaterar priser"), "", tspws.size());
            for(ShoppingSubPostWrapper tspw : tspws){
                new ShoppingMoneyWrapper(tspw).update();
                pl.work(1);
            }
            pl.end(null);
        }
    }

    @Override
    public void build(SuperModel supermodel) {
        // Reads ProductsModel's current templates; each one must carry a stored product, because
        // its variants are read from it directly.
        List<ProductsModel.ProductTemplate> productTemplates = supermodel.productsModel().getCurrent();
        for(ProductsModel.ProductTemplate p : productTemplates){
            // Rank restarts at 0 for each product, so a product with three variants gives them
            // ranks 0, 1 and 2 in getVariants order.
            int rank = 0;
            for(ShopProductVariant v : p.product.getVariants()){
                add(new ProductVariantTemplate(v, p, cup, rank++));
            }
        }
    }

    @Override
    public void register(SuperModel supermodel) {
        // When a product template is removed, every variant template pointing to it is removed;
        // the loop walks a copy of current, so it keeps working if removeObject changes current.
        supermodel.register(this, supermodel.productsModel(), new ModelChangeAdapter<ProductsModel.ProductTemplate>() {
            @Override
            public void removed(ProductsModel.ProductTemplate pt) {
                for(ProductVariantTemplate pvt : new ArrayList<ProductVariantTemplate>(current)){
                    if(pvt.productTemplate == pt)
                        removeObject(pvt);
                }
            }
        });
    }

    /**
     * Returns the templates whose stored variant id is in ids; unsaved templates are skipped, and
     * an empty ids collection gives an empty set.
     */
    public Set<ProductVariantTemplate> getProductVariantTemplatesByIds(Collection<Integer> ids) {
        Set<ProductVariantTemplate> laTemplates = new HashSet<ProductVariantTemplate>();
        for(ProductVariantTemplate laTemplate : getCurrent(true)){
            if(laTemplate.productVariant != null &&
                ids.contains(laTemplate.productVariant.getId()))
                laTemplates.add(laTemplate);
        }
        return laTemplates;
    }
}
