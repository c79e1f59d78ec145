/*
 * Reads and writes the price of a category for one edition and sub-cup pair, fixed when the
 * wrapper is built. It fills two SQL query templates from the method arguments.
 */
package modules.regman.wrap.economy;

import common.cache.Taint;

import db.Query;

import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.SubCup;
import modules.regman.impl.forms.team.TeamSubFormImpl;

public class CategoryCostWrapper {
    
    @Taint
    private static final Query updateCost = new Query(CategoryCostWrapper.class, 0,
            "SELECT regman.setCategoryCost(0, %d, %d, %d, %s)");
    /**
     * Filters categoryPrices by category, edition and sub-cup, in the same order that getCost
     * passes them to getDoubleValue.
     */
    private static final Query getCost = new Query(CategoryCostWrapper.class, 1,
            "SELECT price FROM regman.categoryPrices WHERE categoryId = %d AND editionId = %d AND subCupId = %d");

    private Edition edition;
    private SubCup subCup;

    /**
     * Edition and sub-cup come from the team sub-form's parent form, so sub-forms of the same
     * parent share one set of prices.
     */
    public CategoryCostWrapper(TeamSubFormImpl form) {
        this.edition = form.getParentForm().getEdition();
        this.subCup = form.getParentForm().getSubCup();
    }
    
    public CategoryCostWrapper(Edition e, SubCup sc) {
        this.edition = e;
        this.subCup = sc;
    }
    
    public CategoryCostWrapper(LocalCategory lc) {
        this.edition = lc.getEdition();
        this.subCup = lc.getSubCup();
    }
        
    /**
     * The arguments fill the template's four placeholders in order: category, edition, sub-cup,
     * then the amount as the final %s.
     */
    public void setCost(Category cat, double amount) {
        updateCost.runQuery(cat, this.edition, this.subCup, amount);
    }
    
    public double getCost(Category category) {
        double amount = getCost.getDoubleValue(category, edition, subCup);
        return amount;
    }

}
