/*
 * League stage whose lot step runs StandardLeagueLotter on a category. Its static helpers read and
 * free time alternatives for a subcup and edition, and a time alternative counts as taken when a
 * locked league points to it.
 */
package modules.cup.impl;

import algorithm.conference.LotException;
import algorithm.league.StandardLeagueLotter;

import common.ProgressListener;
import common.cache.Taint;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.common.EntityTable;
import modules.cup.iface.Edition;
import modules.cup.iface.League;
import modules.cup.iface.LeagueStage;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.TimeAlternative;

@EntityTable("cm.stages")
public class LeagueStageImpl extends StageImpl implements LeagueStage {

	public LeagueStageImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public Stage.StageType getType() {
		return Stage.StageType.league;
	}

	@Override
	public void lot(LocalCategory category, ProgressListener pl) throws LotException {
		new StandardLeagueLotter().execute(category, pl);
	}

	/**
	 * Every time alternative of a subcup and edition, whether taken or not.
	 */
	private static final Query query01  = new Query(LeagueStageImpl.class, 1,  
			" SELECT * FROM cm.entityView_timeAlternatives  WHERE subCupId=%d AND editionId=%d");

	/**
	 * Leaves out alternatives referenced by any locked league, including locked leagues of other
	 * subcups and editions.
	 */
	private static final Query query02  = new Query(LeagueStageImpl.class, 2,  
			"SELECT * \n" +
			"\tFROM cm.entityView_timeAlternatives \n" +
			"\tWHERE id NOT IN (\n" +
			"\t\t\tSELECT timeAlternativeId FROM cm.leagues WHERE cm.leagues.locked = 1 AND timeAlternativeId IS NOT NULL) \n" +
			"\t\tAND subCupId  = %d \n" +
			"\t\tAND editionId = %d\n");
	@Taint
	private static final Query query03  = new Query(LeagueStageImpl.class, 3,  
			" SELECT cm.update_leagues_freeUnlockedTimeAlternatives(0,%d,%d)\n");

	/**
	 * Like query02, but a locked league's own alternative stays listed, because that league is
	 * excluded from the NOT IN set.
	 */
	private static final Query query04  = new Query(LeagueStageImpl.class, 4,  
			"SELECT * FROM cm.entityView_timeAlternatives  \n" +
			"\tWHERE cm.entityView_timeAlternatives.id NOT IN \n" +
			"\t\t\t(SELECT timeAlternativeId FROM cm.leagues WHERE cm.leagues.locked = 1 AND cm.leagues.id != %d AND timeAlternativeId IS NOT NULL )\n" +
			"\tAND subCupId=%d AND editionId=%d\n");


	public static List<TimeAlternative> getTimeAlternatives(SubCup subCup, Edition edition) {
		return query01.getEntities(TimeAlternative.class, subCup, edition);
	}


	public static List<TimeAlternative> getFreeTimeAlternatives(LocalCategory category) {
		return query02.getEntities(TimeAlternative.class,category.getSubCup(),category.getEdition());
	}


	/**
	 * The league comes first to fill the id in the subquery, then its subcup and edition.
	 */
	public static List<TimeAlternative> getAvailiableTimeAlternatives(League league) {
		return query04.getEntities(TimeAlternative.class,league,league.getSubCup(),league.getEdition());
	}


	/**
	 * Call before reading free alternatives when unlocked leagues should give theirs back.
	 */
	public static void freeUnlockedTimeAlternatives(SubCup subCup, Edition edition) {
		query03.runQuery(subCup,edition);
	}


}
