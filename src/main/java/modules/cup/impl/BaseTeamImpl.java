/*
 * Represents a team row from cm.view_teams that holds only category, stage, edition and sub-cup
 * ids, and resolves each related entity through that entity's id query on every call. Its queries
 * cover lookup by id, lookup by club or by category within an edition and sub-cup, the team's
 * division within its category and stage, and removal from divisions.
 */
package modules.cup.impl;

import common.cache.Taint;

import db.DataSet;
import db.Filter;
import db.Query;

import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;

@EntityTable("cm.baseTeams")
public abstract class BaseTeamImpl extends EntityImpl implements BaseTeam {
	private static final long serialVersionUID = 3785549397911178429L;

	public static final Query SQL = new Query(BaseTeamImpl.class,
			0,
			"SELECT * FROM cm.view_teams WHERE id=%d\n");
	
	public static final Query getByClubEdSc = new Query(BaseTeamImpl.class,
			1,
			"SELECT * FROM cm.view_teams WHERE clubId=%d AND editionId=%d AND subCupId=%d \n");
	
	/**
	 * Division rows must share the team's edition, sub-cup and category, so a division in another
	 * category never matches.
	 */
	@Filter("teamId=%d")
	private static final Query getDivision = new Query(BaseTeamImpl.class,
			3,
			"SELECT cm.view_divisions_fast.*, view_teamDivisions.teamId \n"
			+ "\tFROM cm.view_divisions_fast, cm.view_teamDivisions, cm.baseteams   \n"
			+ "\t\tWHERE view_divisions_fast.id = divisionId \n"
			+ "\t\t\tAND view_teamDivisions.teamId = baseTeams.id "
			+ "\t\t\tAND baseTeams.editionId = view_divisions_fast.editionId "
			+ "\t\t\tAND baseTeams.subcupId = view_divisions_fast.subcupId "
			+ "\t\t\tAND baseTeams.categoryId = view_divisions_fast.categoryId"
			+ "\t\t\tAND view_divisions_fast.categoryId = %d \n"
			+ "\t\t\tAND\tview_divisions_fast.stageId = %d \n"
			+ "\t\t\tAND\tview_divisions_fast.editionId = %d \n"
			+ "\t\t\tAND\tview_divisions_fast.subCupId = %d\n");

	@Taint
	private static final Query removeFromDivisions = new Query(BaseTeamImpl.class,
			4,
			"SELECT cm.removeTeamFromDivision(0,%d)");
	
	public static final Query getByCatEdSc = new Query(BaseTeamImpl.class,
			5,
			"SELECT * FROM cm.view_teams WHERE categoryId=%d AND editionId=%d AND subCupId=%d \n");
	
	protected int categoryId, stageId, editionId, subCupId;

	public BaseTeamImpl(DataSet rs) {
		super(rs);
		categoryId = rs.getInt("categoryId");
		stageId = rs.getInt("stageId");
		editionId = rs.getInt("editionId");
		subCupId = rs.getInt("subCupId");
	}
	
	@Override
	public Category getCategory() {
		return (Category)CategoryImpl.SQL.getEntity(categoryId);
	}

	@Override
	public int getCategoryId() {
		return categoryId;
	}

	@Override
	public void setCategory(Category category) {
		if (categoryId != category.getId()) {
			categoryId = category.getId();
			set("cm.baseTeams", "categoryId", categoryId);
			// Runs after the category is written, because the team's division membership belonged
			// to the old category and would no longer match getDivision.
			removeFromDivisions.runQuery(this);
		}
	}

	@Override
	public Division getDivision() {
		// The team id comes first, for the teamId filter. The other four fill the placeholders in
		// query order: category, stage, edition, sub-cup.
		return (Division)getDivision.getEntity(getId(), categoryId, stageId, editionId, subCupId);
	}

	@Override
	public Stage getStage() {
		return (Stage)StageImpl.SQL.getEntity(stageId);
	}

	@Override
	public void setStage(Stage stage) {
		// Unlike setCategory, a stage change leaves division membership as it is.
		if (stage.getId() != stageId) {
			stageId = stage.getId();
			set("cm.baseTeams", "stageId", stageId);
		}
	}

	@Override
	public Edition getEdition() {
		return (Edition)EditionImpl.SQL.getEntity(editionId);
	}
	
	@Override
	public LocalCategory getLocalCategory() {
		// A new object is built on each call from four separate lookups.
		return new LocalCategoryImpl(getCategory(), getSubCup(), getEdition(), getStage());
	}

	@Override
	public SubCup getSubCup() {
		return (SubCup)SubCupImpl.SQL.getEntity(subCupId);
	}
}
