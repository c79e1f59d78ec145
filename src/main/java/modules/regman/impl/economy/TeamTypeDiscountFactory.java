/*
 * Applies a form discount to team posts whose team type and category are both among this factory's
 * entity ids. create yields a StandardDiscountImpl for such posts. getDescription builds Swedish
 * text listing the selected team types and categories. It says "alla klasser" when the number of
 * selected categories equals the number of the tournament's registration categories.
 * estimateDiscount sums what every matching factory on a form would take from a given price,
 * before any post exists.
 */
package modules.regman.impl.economy;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.SubCup;
import modules.cup.impl.TournamentImpl;
import modules.regman.iface.CupForm;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.TeamType;
import modules.regman.iface.economy.Discount;
import modules.regman.wrap.team.TeamSubPostWrapper;

@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class TeamTypeDiscountFactory extends FormDiscountFactory {
	private static final long serialVersionUID = -3349019960726344292L;

	public TeamTypeDiscountFactory(DataSet ds) {
		super(ds);
	}

	@Override
	public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<>();
		
		TeamSubPostWrapper tspw = new TeamSubPostWrapper(money.getPost()); 
		// Money whose post is not a valid team post gets no discount.
		if (!tspw.hasPost() || !tspw.isValidType()) {
			return discounts;
		}
		
		TeamType teamType = tspw.getTeamType();
		Category category = tspw.getCategory();

		// Both the team type and the category must be listed; a factory listing only team types
		// never matches.
		if (hasEntity(teamType) && hasEntity(category)) {
			Discount discount = new StandardDiscountImpl(this, money, amount());
			discounts.add(discount);
		}
	
		return discounts;
	}

	@Override
	public String getDescription() {
		// The ancestor form is cast to CupForm, which supplies the edition and sub-cup for the
		// full category list.
		CupForm form = (CupForm)getForm().getAncestorForm();
		Edition edition = form.getEdition();
		SubCup sc = form.getSubCup();
		List<LocalCategory> allcategories = TournamentImpl.get(edition, sc).getRegistrationCategories();
		
		List<Integer> ids = getEntityIds();
		List<TeamType> teamTypes = new ArrayList<>();
		List<Category> categories = new ArrayList<>();

		// Ids that resolve to no entity, or to neither a team type nor a category, are skipped.
		for (Integer id : ids) {
			Entity entity = EntityFactory.get(id);
			if (entity != null) {
				if (entity instanceof TeamType) teamTypes.add((TeamType)entity);
				if (entity instanceof Category) categories.add((Category)entity);
			}
		}
		
		List<String> teamTypeNames = Util.convertList(teamTypes, new Util.Converter<TeamType, String>() {
			@Override
			public String convert(TeamType tt) {
				// Team type names are always rendered in Swedish, whatever the context language.
				return EntityDescriptionWrapper.describe(tt, EntityDescriptionWrapper.EntityDescriptionContext.TeamTypeName).get(LanguageImpl.svenska());
			}
		});
		
		// The TreeSet sorts the categories by their natural order and drops duplicates before
		// their short names are taken.
		List<String> categoryNames = Util.convertList(new TreeSet<Category>(categories), new Util.Converter<Category, String>() {
			@Override
			public String convert(Category c) {
				return c.getShortName();
			}
		});
		
		// "All categories" is decided by count alone. For example, 5 selected out of 5
		// registration categories counts as all, without comparing the members.
		return describe(amount(), teamTypeNames, categoryNames, categoryNames.size() == allcategories.size());
	}
	
	public static String describe(double amount, List<String> teamTypeNames, List<String> categoryNames, boolean allCategories) {
		if (allCategories) return common.T.T("Rab. anmälningsavgift (-X) för Y i alla klasser", amount, common.T.list(teamTypeNames));
		return common.T.T("Rab. anmälningsavgift (-X) för Y i Z", amount, common.T.list(teamTypeNames), common.T.list(categoryNames));
	}
	
	public static String getStaticDescription() {
		return common.T.T("Rabatterad anmälningsavgift för vissa lagtyper");
	}
	
	/**
	 * Checks every TeamTypeDiscountFactory on the form against the local category and team type.
	 * Amounts above 0 and up to 1 are a fraction of the price; any other amount is added as a
	 * fixed value. With a price of 400, factories of 0.25 and 50 give 100 + 50 = 150.
	 */
	public static double estimateDiscount(RegClubForm<?> form, LocalCategory cat, TeamType tt, double price) {
		double total = 0;
		
		final List<FormDiscountFactory> discounts = FormDiscountFactory.getFormDiscounts(form, TeamTypeDiscountFactory.class);
		for (FormDiscountFactory fdf : discounts) {
			TeamTypeDiscountFactory ttdf = (TeamTypeDiscountFactory) fdf;
			
			if (ttdf.hasEntity(cat) && ttdf.hasEntity(tt)) {
				final double amount = ttdf.amount();
				// An amount of exactly 1 takes the whole price, and 0 or negative amounts fall
				// through and are added as they are.
				if (amount > 0 && amount <= 1) {
					total += price * amount;
				} else {
					total += amount;
				}
			}
		}
		
		return total;
	}
}
