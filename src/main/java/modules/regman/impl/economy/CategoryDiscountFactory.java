/*
 * Gives a flat discount to teams in one category, whose id is stored in the "categoryId" setting.
 * create wraps the money's post as a team post and adds one discount of the amount setting when
 * the team's category equals the configured one.
 */
package modules.regman.impl.economy;

import common.T;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.cup.iface.Category;
import modules.cup.impl.CategoryImpl;
import modules.regman.iface.economy.Discount;
import modules.regman.wrap.team.TeamSubPostWrapper;

/**
 * Rabatt för en klass.
 */
@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
@Deprecated
public class CategoryDiscountFactory extends FormDiscountFactory {

    private static final long serialVersionUID = -3022292994205502050L;

    private int categoryId;

    public CategoryDiscountFactory(DataSet ds) {
        super(ds);
        // Cached from the setting at construction; getCategory resolves this id on each call.
        categoryId = getSetting("categoryId").getInt();
    }

    public Category getCategory() {
        return CategoryImpl.SQL.getEntity(categoryId);
    }

    public void setCategory(Category cat) {
        getSetting("categoryId").set(cat.getId());
    }

    @Override
    public List<Discount> create(MoneyImpl money) {
        List<Discount> discounts = new ArrayList<Discount>();

        TeamSubPostWrapper tspw = new TeamSubPostWrapper(money.getPost());

        // A team without a category gets no discount; each matching team gets one flat discount.
        if (tspw.getCategory() != null && tspw.getCategory().equals(getCategory())) {
            Discount discount = new StandardDiscountImpl(this, money, amount());
            discounts.add(discount);
        }

        return discounts;
    }

    @Override
    public String getDescription() {
        // The label joins the category's "name" value with the amount per team.
        return T.T("Rabatt för ") + getCategory().getName().get("name")
                + T.T(" (X kr per lag)", amount());
    }

    public static String getStaticDescription() {
        return T.T("Rabatt för en specifik klass");
    }

}
