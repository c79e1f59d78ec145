/*
 * Represents a team type configured per edition: its name, rank, lodging defaults, auto-booking
 * flag, team limit, and linked categories with prices. Fields come from one entityView_teamTypes
 * row. Setters either compare with the current value and persist changed columns through set, or
 * pass values straight to easySet. Category links and prices go through stored functions.
 * isFullyBooked combines the count query with maxTeams to decide whether a registration form has
 * reached its limit for this type.
 */
package modules.regman.impl;

import common.cache.Taint;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Query;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.impl.EditionImpl;
import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.TeamType;

import org.apache.commons.lang.StringUtils;

@EntityTable(value="regman.teamTypes")
public class TeamTypeImpl extends EntityImpl implements TeamType {
	public static TeamType construct(int editionId, String name) {
		return EntityFactory.construct(TeamTypeImpl.class, editionId, name);
	}
	
	public static final Query SQL = new Query(TeamTypeImpl.class, 8761, "SELECT * FROM regman.entityView_teamTypes WHERE id = %d");
	
	/**
	 * Rows come back ordered by rank, so getAll lists an edition's types in display order.
	 */
	private static final Query query_getByEdition = new Query(TeamTypeImpl.class, 0, "SELECT * FROM regman.entityView_teamTypes WHERE editionId = %d ORDER BY rank"); 
	public static Collection<TeamType> getAll(Edition edition) {
		return query_getByEdition.getEntities(TeamType.class, edition);
	}

	/**
	 * True when the edition has at least one team type; it loads the full list just to test
	 * whether it is empty.
	 */
	public static boolean isUsed(Edition edition) {
		return !getAll(edition).isEmpty();
	}
	
	private static final Query query_getCategories = new Query(TeamTypeImpl.class, 1, "SELECT cat.* FROM cm.entityView_categories AS cat, regman.rel_teamType_category AS rel WHERE rel.categoryId = cat.id AND rel.teamTypeId = %d");
	@Taint
	private static final Query query_addCategory = new Query(TeamTypeImpl.class, 2, "SELECT regman.add_teamTypeCategory(0,%d,%d)");
	@Taint
	private static final Query query_removeCategory = new Query(TeamTypeImpl.class, 3, "SELECT regman.remove_teamTypeCategory(0,%d,%d)");
	@Taint
	private static final Query query_setCategoryPrice = new Query(TeamTypeImpl.class, 4, "SELECT regman.set_teamTypeCategoryPrice(0,%d,%d,%d)");

	
	/**
	 * Counts this type's posts on one team sub-form, skipping removed posts and posts under a
	 * removed ancestor. total counts every remaining post, while manifest sums isTeamManifest for
	 * them. COALESCE turns the null sum of an empty match into 0.
	 */
	private static final Query query_getCount = new Query(TeamTypeImpl.class, 5, 
				"SELECT count(*) AS total, \tCOALESCE(sum(regman.isTeamManifest(id)),0) AS manifest \tFROM regman.view_teamposts \tWHERE teamtypeid = %d  AND formid = %d \tAND regman.isPostRemoved(id)=0  AND regman.isAncestorRemoved(id)=0 ");
	
	private static final long serialVersionUID = -4176179087681976589L;
	private int editionId;
	private String name;
	private int primaryLodgingTypeId;
	private boolean requireLodgingAlternatives;
	private int rank;
	private Integer primaryLodgingAlternativeId;
	private boolean autobook;
	private int maxTeams;
	
	public TeamTypeImpl(DataSet rs) {
		super(rs);
		editionId = rs.getInt("editionId");
		name = rs.getString("name");
		primaryLodgingTypeId = rs.getInt("primaryLodgingTypeId");
		requireLodgingAlternatives = rs.isTrue("requireLodgingAlternatives");
		rank = rs.getInt("rank");
		primaryLodgingAlternativeId = rs.getInt("primaryLodgingAlternativeId");
		autobook = rs.isTrue("autobook");
		maxTeams = rs.getInt("maxTeams");
	}

	@Override
	public int getEditionId() {
		return editionId;
	}

	
	@Override
	public Edition getEdition() {
		return EntityFactory.get(editionId, EditionImpl.class);
	}


	@Override
	public void setEditionId(int editionId) {
		if (editionId != this.editionId) {
			this.editionId = editionId;
			set("regman.teamTypes", "editionId", editionId);
		}
	}
	
	@Override
	public String getNameString() {
		return name;
	}

	@Override
	public Name getName() {
		// The langName part is computed by EntityDescriptionWrapper each time the holder's get is
		// called, not when the composite is built, so it reflects the state at read time.
		CompositeName name = new CompositeName();
		name.add("name", this.name);
		name.add("langName", new NameValueHolder() {
			
			@Override
			public String get() {
				return EntityDescriptionWrapper.teamTypeName(TeamTypeImpl.this);
			}
		});
		return name;
	}

	@Override
	public void setName(String name) {
		// StringUtils.equals accepts null on either side, so a null name is compared without error
		// and is written only when it differs.
		if (! StringUtils.equals(this.name, name)) {
			this.name = name;
			set("regman.teamTypes", "name", name);
		}
	}

	@Override
	public LodgingType getPrimaryLodgingType() {
		return EntityFactory.get(primaryLodgingTypeId, LodgingTypeImpl.class);
	}

	@Override
	public void setPrimaryLodgingType(LodgingType type) {
		// A null type clears the link: the field becomes 0 and the column is written as SQL null.
		// Otherwise the column is written only when the id differs.
		if (type == null) {
			primaryLodgingTypeId = 0;
			setInteger("regman.teamTypes", "primaryLodgingTypeId", (Integer)null);
		}
		else if (type.getId() != primaryLodgingTypeId) {
			primaryLodgingTypeId = type.getId();
			set("regman.teamTypes", "primaryLodgingTypeId", primaryLodgingTypeId);
		}
	}

	@Override
	public boolean shouldRequireLodgingAlternatives() {
		return requireLodgingAlternatives;
	}

	@Override
	public void setRequireLodgingAlternatives(boolean state) {
		if (requireLodgingAlternatives != state) {
			requireLodgingAlternatives = state;
			set("regman.teamTypes", "requireLodgingAlternatives", state);
		}
	}

	@Override
	public int getRank() {
		return rank;
	}

	@Override
	public void setRank(int r) {
		// Writes the new rank only when it changes; getAll relies on this column for its ordering.
		if (rank!=r) {
			rank=r;
			set("regman.teamTypes", "rank", r);
		}
	}

	@Override
	public Collection<Category> getCategories() {
		return query_getCategories.getEntities(Category.class, this);
	}

	@Override
	public void addCategory(Category category) {
		query_addCategory.runQuery(this, category);
	}
	
	@Override
	public void removeCategory(Category category) {
		query_removeCategory.runQuery(this, category);
	}
	
	@Override
	public void setPrice(Category category, double price) {
		query_setCategoryPrice.runQuery(this, category, price);
	}

	@Override
	public List<LodgingAlternative> getRequiredLodgingAlternatives() {
		// Returns an immutable empty list when the flag is off, without querying the lodging
		// alternatives.
		if (shouldRequireLodgingAlternatives()) {
			return LodgingAlternativeImpl.getRequiredByEditionAndTeamType(getEdition(), this);
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public void setLodgingAlternativeRequired(LodgingAlternative alt, boolean required) {
		LodgingAlternativeImpl.setTeamTypeRequiresLodgingAlternative(this, alt, required);
	}

	@Override
	public LodgingAlternative getPrimaryLodgingAlternative() {
		return EntityFactory.get(primaryLodgingAlternativeId, LodgingAlternativeImpl.class);
	}

	@Override
	public void setPrimaryLodgingAlternative(LodgingAlternative alt) {
		// A null alternative is stored as null in primaryLodgingAlternativeId instead of an id.
		Integer altId = null;
		if (alt != null) 
			altId = alt.getId();
		easySet("primaryLodgingAlternativeId", altId);
	}

	@Override
	public boolean shouldAutoBook() {
		return autobook;
	}

	/**
	 * Unlike the compare-first setters above, this method hands the value straight to easySet.
	 */
	@Override
	public void setAutoBook(boolean autobook) {
		easySet("autobook", autobook);
	}
	
	@Override
	public int getPrimaryLodgingAlternativeId() {
		return primaryLodgingAlternativeId;
	}	

	@Override
	public int getMaxTeams() {
		return maxTeams;
	}

	@Override
	public void setMaxTeams(int limit) {
		easySet("maxTeams", limit);
	}
	
	@Override
	public int getRegisteredTeamCount(RegClubForm<?> form, boolean approved) {
		// Runs the count query for this type and the form's team sub-form. approved selects the
		// manifest column, otherwise total is used.
		DataSet ds = query_getCount.runQuery(this,form.getTeamSubForm());
		if (ds.next()) {
			if (approved)
				return ds.getInt("manifest");
			else
				return ds.getInt("total");
		}
		
		// An aggregate without GROUP BY yields one row, so this 0 applies only when the result set
		// comes back empty.
		return 0;
	}

	@Override
	public boolean isFullyBooked(RegClubForm<?> form) {
		// approved is true only when the form uses the Approved strategy. A maxTeams of 0 or less
		// means no limit. For example, with maxTeams 10, ten counted teams give true and nine give
		// false.
		boolean approved = form.getTeamCountStrategy().getEnum()==RegClubForm.TeamCountStrategy.Approved;
		int teams = getRegisteredTeamCount(form,approved);
		return this.maxTeams>0 && teams>=maxTeams;
	}
	

}
