/*
 * Models one referee cost rule for an edition and subcup, with a mode, an optional referee
 * position and an amount. The rule is narrowed by categories, stages, licenses and lodging
 * alternatives kept in relation tables. Relation edits run stored functions through queries marked
 * with Taint. getCost decides whether the rule applies to a referee on a given match. When it
 * does, it adds a money item to the receipt and tags it with the match, the mode, the rule and
 * each dimension the rule actually narrows. Base-mode rules skip every filter and apply to any
 * match as long as their amount is non-zero.
 */
package modules.referee.impl;

import common.cache.Taint;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.SubCupImpl;
import modules.cup.impl.TournamentImpl;
import modules.referee.iface.License;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeCost;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

@EntityTable("cm.refereeCosts")
public class RefereeCostImpl extends EntityImpl implements RefereeCost {

	private static final long serialVersionUID = 2237167353483853850L;

	public static final Query SQL = new Query(RefereeCostImpl.class, 0,
			"SELECT * FROM cm.entityView_refereeCosts WHERE id = %d");

	/**
	 * Joins the relation table to the category view, so only categories linked to this cost id are
	 * returned.
	 */
	private static final Query getCategories = new Query(
			RefereeCostImpl.class,
			1,
			"SELECT c.* FROM cm.entityView_categories AS c,"
					+ "\t\t\t\t cm.rel_refereeCostCategories AS rcc"
					+ "\t\t\tWHERE c.id = rcc.categoryId AND rcc.costId = %d");

	private static final Query getStages = new Query(RefereeCostImpl.class, 2,
			"SELECT s.* FROM cm.entityView_stages AS s,"
					+ "\t\t\t\t cm.rel_refereeCostStages AS rcs"
					+ "\t\t\tWHERE s.id = rcs.stageId AND rcs.costId = %d");

	@Taint
	private static final Query addCategory = new Query(RefereeCostImpl.class, 3,
			"SELECT cm.add_refereeCostCategory(0,%d,%d)");

	@Taint
	private static final Query removeCategory = new Query(RefereeCostImpl.class, 4,
			"SELECT cm.remove_refereeCostCategory(0,%d,%d)");

	@Taint
	private static final Query addStage = new Query(RefereeCostImpl.class, 5,
			"SELECT cm.add_refereeCostStage(0,%d,%d)");

	@Taint
	private static final Query removeStage = new Query(RefereeCostImpl.class, 6,
			"SELECT cm.remove_refereeCostStage(0,%d,%d)");

	private static final Query getByEditionSubcup = new Query(
			RefereeCostImpl.class,
			7,
			"SELECT * FROM cm.entityView_refereeCosts "
					+ "\t\t\t\tWHERE editionId = %d AND"
					+ "\t\t\t\t\t  subcupId = %d");

	/**
	 * Selects the rule with mode 'base' for the edition and subcup. getBaseCost takes the first
	 * match.
	 */
	private static final Query getBaseCost = new Query(
			RefereeCostImpl.class,
			8,
			"SELECT * FROM cm.entityView_refereeCosts "
					+ "\t\t\t\tWHERE editionId = %d AND"
					+ "\t\t\t\t\t  subcupId = %d AND "
					+ "\t\t\t\t\t  mode = 'base'");

	public static List<RefereeCost> getByEditionAndSubcup(Edition edition, SubCup subcup) {
		return getByEditionSubcup.getEntities(RefereeCost.class, edition, subcup);
	}

	/**
	 * When no base rule exists yet, it builds one for the edition and subcup and sets it to base
	 * mode instead of returning null.
	 */
	public static RefereeCost getBaseCost(Edition edition, SubCup subcup) {
		RefereeCost rc = getBaseCost.getEntity(edition, subcup);
		if (rc == null) {
			rc = EntityFactory.construct(RefereeCostImpl.class, edition, subcup);
			rc.setMode(Modes.base);
		}
		return rc;
	}

	/**
	 * The left join keeps relation rows even when no lodging alternative row matches the linked
	 * id.
	 */
	private static final Query getLodgingAlternatives = new Query(
			RefereeCostImpl.class, 9, 
				"SELECT s.* FROM cm.rel_refereeCostLodgingAlternatives AS rcs"
			+ " LEFT JOIN regman.entityView_lodgingAlternatives AS s ON s.id = rcs.lodgingAlternativeId" 
			+ "\t\t\tWHERE  rcs.costId = %d");

	@Taint
	private static final Query removeLodgingAlternative = new Query(
			RefereeCostImpl.class, 10,
			"SELECT cm.remove_refereeCostLodgingAlternatives(0,%d,%s)");

	@Taint
	private static final Query addLodgingAlternative = new Query(
			RefereeCostImpl.class, 11,
			"SELECT cm.add_refereeCostLodgingAlternative(0,%d,%s)");
			
	private static final Query query_getLicenses = new Query(RefereeCostImpl.class, 12,
			"SELECT rl.* FROM cm.rel_refereeCostLicenses AS rcl " 
			+ " LEFT JOIN cm.refereeLicenses AS rl ON rl.id = rcl.licenseId" 
			+ "\t\t\tWHERE  rcl.costId = %d"); 
	
	@Taint
	private static final Query query_removeLicense = new Query(RefereeCostImpl.class, 13,
			"SELECT cm.remove_refereeCostLicense(0,%d,%s)");

	@Taint
	private static final Query query_addLicense = new Query(RefereeCostImpl.class, 14,
			"SELECT cm.add_refereeCostLicense(0,%d,%s)");


	private int editionId;
	private int subcupId;
	private Modes mode;
	private Referee.RefereePositions position;
	private double cost;

	public RefereeCostImpl(DataSet rs) {
		super(rs);

		editionId = rs.getInt("editionId");
		subcupId = rs.getInt("subcupId");
		mode = rs.getEnum("mode", Modes.none);
		position = rs.getEnumStrict("refereePosition", Referee.RefereePositions.class);
		cost = rs.getDouble("cost");
	}

	@Override
	public void addCategory(Category category) {
		addCategory.runQuery(this, category);
	}

	@Override
	public void addStage(Stage stage) {
		addStage.runQuery(this, stage);

	}

	@Override
	public List<Category> getCategories() {
		return getCategories.getEntities(Category.class, this);
	}

	@Override
	public double getCost() {
		return cost;
	}

	@Override
	public Edition getEdition() {
		return EditionImpl.SQL.getEntity(editionId);
	}

	@Override
	public Modes getMode() {
		return mode;
	}

	@Override
	public Referee.RefereePositions getRefereePosition() {
		return position;
	}

	@Override
	public List<Stage> getStages() {
		return getStages.getEntities(Stage.class, this);
	}

	@Override
	public SubCup getSubCup() {
		return SubCupImpl.SQL.getEntity(subcupId);
	}

	@Override
	public void removeCategory(Category category) {
		removeCategory.runQuery(this, category);

	}

	@Override
	public void removeStage(Stage stage) {
		removeStage.runQuery(this, stage);

	}

	@Override
	public List<LodgingAlternative> getLodgingAlternatives() {
		return getLodgingAlternatives.getEntities(LodgingAlternative.class, this);
	}

	@Override
	public void addLodgingAlternative(LodgingAlternative lodgingAlternative) {
		// A null alternative is passed as id 0.
		addLodgingAlternative.runQuery(this, lodgingAlternative == null ? 0 : lodgingAlternative.getId());
	}

	@Override
	public void removeLodgingAlternative(LodgingAlternative lodgingAlternative) {
		removeLodgingAlternative.runQuery(this, lodgingAlternative == null ? 0 : lodgingAlternative.getId());
	}

	@Override
	public List<License> getLicenses() {
		return query_getLicenses.getEntities(License.class, this);
	}

	@Override
	public void addLicense(License license) {
		query_addLicense.runQuery(this, license == null ? 0 : license.getId());
		
	}

	@Override
	public void removeLicense(License license) {
		query_removeLicense.runQuery(this, license == null ? 0 : license.getId());
	}
	

	


	@Override
	public void setCost(double cost) {
		// Writes only when the amount changes, so setting the same value does not touch the
		// database.
		if (cost != this.cost) {
			this.cost = cost;
			set("cm.refereeCosts", "cost", cost);
		}
	}

	@Override
	public void setMode(Modes mode) {
		if (mode != this.mode) {
			this.mode = mode;
			set("cm.refereeCosts", "mode", mode + "");
		}
	}

	@Override
	public void setRefereePosition(Referee.RefereePositions position) {
		if (position != this.position) {
			this.position = position;
			set("cm.refereeCosts", "refereePosition", position == null ? null : position + "");
		}
	}

	@Override
	public RefereeCostMoneyImpl getCost(Receipt r, Referee referee, Match match) {
		// A base rule applies to every match unless its amount is zero. It is tagged only with
		// match, mode and rule, with no position, category or other tags.
		if (mode == Modes.base) {
			if (cost == 0)
				return null;
			RefereeCostMoneyImpl money = new RefereeCostMoneyImpl(this);
			r.add(money);
			r.tag(money, match);
			r.tag(money, mode);
			r.tag(money, this);
			return money;
		} else if (mode == Modes.elite) {
			// An elite rule applies only when the match's division is a Conference marked elite.
			Division d = match.getRound().getDivision();
			if (!(d instanceof Conference))
				return null;
			if (!((Conference) d).isElite())
				return null;
		} else if (mode == Modes.finale) {
			// A finale rule applies only in a Playoff division, where both the round's rank and
			// the match's rank within its round are 0.
			Division d = match.getRound().getDivision();
			if (!(d instanceof Playoff))
				return null;
			if (match.getRoundRank() != 0 || match.getRound().rank() != 0)
				return null;
		}
		// The referee's position on this match, defaulting to None, must equal the rule's position
		// unless the rule has none.
		if (position != null && referee.getPosition(match, Referee.RefereePositions.None) != position)
			return null;
		Division d = match.getRound().getDivision();
		Stage stage = d.getStage();
		LocalRefereePostWrapper lrpw = LocalRefereePostWrapper.getLocal(referee);
		LodgingAlternative la = lrpw.getLodgingAlternative();
		LocalCategory category = d.getLocalCategory();
		List<Stage> stages = getStages();
		// The full sets of stages, categories, licenses and lodging alternatives are fetched here
		// only to decide, after the rule matches, which tags to add.
		Set<Stage> allStages = category.getEdition().getStages();
		// Unlike licenses and lodging, an empty stage list or category list matches nothing, so
		// the rule never applies without them.
		if (!stages.contains(stage))
			return null;
		List<Category> categories = getCategories();
		List<LocalCategory> allCategories = TournamentImpl.get(category.getEdition(), category.getSubCup())
				.getLotCategories();
		if (!categories.contains(category))
			return null;
		
		List<License> licenses = getLicenses();
		List<License> allLicenses = LicenseImpl.getLicenses(category.getEdition(), category.getSubCup());
		// An empty license list means any referee qualifies. Otherwise the referee needs at least
		// one license in the rule's list.
		if (licenses.size() > 0) {
			boolean anyLicensesMatch = false;
			for (License reflic : referee.getLicenses())
				if (licenses.contains(reflic))
					anyLicensesMatch = true;
			if (!anyLicensesMatch)
				return null;
		}
		
		List<LodgingAlternative> las = getLodgingAlternatives();
		List<LodgingAlternative> allLas = LodgingAlternativeImpl.getForReferees(category.getEdition());
		// Null stands for having no lodging alternative. Adding it makes the later check for full
		// lodging coverage also require the rule to cover the no-lodging case.
		allLas.add(null);
		// An empty lodging list accepts any lodging, including none. Otherwise the referee's
		// alternative must be in the list.
		if (!las.isEmpty() && !las.contains(la))
			return null;
		// Ok, apply
		RefereeCostMoneyImpl money = new RefereeCostMoneyImpl(this);
		r.add(money);
		r.tag(money, match);
		r.tag(money, mode);
		if (position != null)
			r.tag(money, position);
		// Tags are added only for dimensions the rule narrows. A rule linked to every category of
		// the tournament gets no category tag, while one linked to a subset is tagged with this
		// match's category.
		if (!categories.containsAll(allCategories)) {
			r.tag(money, category);
		}
		if (!licenses.containsAll(allLicenses))
			for (License l : referee.getLicenses())
				r.tag(money, l);
		if (!stages.containsAll(allStages)) {
			r.tag(money, stage);
		}
		if (!las.containsAll(allLas))
			if (la != null)
				r.tag(money, la);
			else
				r.tag(money, LodgingAlternative.class);
		r.tag(money, this);
		return money;
	}

	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		// The name carries only amount, mode and position; linked categories, stages, licenses and
		// lodging are not part of it.
		name.add("cost", cost);
		name.add("mode", mode);
		name.add("position", position);
		return name;
	}






}
