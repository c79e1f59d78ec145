/*
 * Stores, removes and reads which edition days are assigned to round ranks of categories in a
 * subcup and edition, using database functions and one cached view query. Writes take either a
 * LocalCategory with a division size and round rank, or a RoundRankCategory. A RoundRankCategory
 * is first resolved to its local category and then passed to the same write. The read builds a
 * RoundRankCategory key from each row, choosing a conference or playoff round rank, and collects
 * the row's edition day under that key.
 */
package modules.schedule.impl;

import common.HashListMap;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import modules.common.iface.Setting;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.EditionDayImpl;
import modules.cup.impl.StageImpl;
import modules.schedule.impl.rounds.ConferenceRoundRank;
import modules.schedule.impl.rounds.DivisionSize;
import modules.schedule.impl.rounds.PlayoffRoundRank;
import modules.schedule.impl.rounds.RoundRank;
import modules.schedule.impl.rounds.RoundRankCategory;

public class RoundSchedule {
	@Taint(Taints.schedule)
	private static final Query updateRoundSchedule = new Query(RoundSchedule.class,0,"SELECT sched.update_roundSchedule(0,%d,%d,%d,%d,%d,%d,%d)");
	
	@Taint(Taints.schedule)
	private static final Query removeRoundSchedule = new Query(RoundSchedule.class,1,"SELECT sched.remove_roundSchedule(0,%d,%d,%d,%d,%d,%d,%d)");
	
	/**
	 * Takes only the subcup and edition, without the category, stage, size, rank and day arguments
	 * that the single removal passes to the same function.
	 */
	@Taint(Taints.schedule)
	private static final Query removeAllRoundSchedule = new Query(RoundSchedule.class,2,"SELECT sched.remove_roundSchedule(0,%d,%d)");
	
	/**
	 * The EXISTS clause drops rows whose category is no longer linked to the same edition and
	 * subcup in cm.rel_editionCategories.
	 */
	@Cached({Taints.schedule, Taints.general})
	private static final Query getRoundSchedules = new Query(RoundSchedule.class,3,"SELECT * FROM sched.rel_roundSchedules AS rounds WHERE editionId = %d AND subcupId = %d " +
					"\tAND EXISTS (SELECT 1 FROM cm.rel_editionCategories AS rel WHERE rounds.editionid=rel.editionid AND rounds.subcupid=rel.subcupid AND rounds.categoryid=rel.categoryid)");
	
	
	public static void setRoundSchedule(LocalCategory category, int divisionSize, int roundRank, EditionDay day) {
		updateRoundSchedule.runQuery(category.getSubCup(),category.getEdition(),category,category.getStage(),divisionSize,roundRank,day);
	}
	
	public static void removeRoundSchedule(LocalCategory category, int divisionSize, int roundRank, EditionDay day) {
		removeRoundSchedule.runQuery(category.getSubCup(),category.getEdition(),category,category.getStage(),divisionSize,roundRank,day);
	}
	
	/**
	 * Overload for a whole subcup and edition pair; it runs removeAllRoundSchedule instead of the
	 * seven-argument removal.
	 */
	public static void removeRoundSchedule(SubCup subcup, Edition edition) {
		removeAllRoundSchedule.runQuery(subcup,edition);
	}
	
	public static HashListMap<RoundRankCategory, EditionDay> getRoundRankCategories(SubCup subcup, Edition edition) {
		return getRoundRankCategories(subcup, edition,false);
	}
	
	public static HashListMap<RoundRankCategory, EditionDay> getRoundRankCategories(SubCup subcup, Edition edition,boolean onlyAutoSchedule) {
		// Arguments go in the order edition, subcup, matching editionId then subcupId in the SQL.
		DataSet ds = getRoundSchedules.runQuery(edition,subcup);
		HashListMap<RoundRankCategory, EditionDay> map = new HashListMap<RoundRankCategory, EditionDay>();
		while(ds.next()) {
			Category category = CategoryImpl.getCategoryFast(ds.getInt("categoryId"), edition.getId(), subcup.getId());
			Stage stage = StageImpl.SQL.getEntity(ds.getInt("stageId"));
			EditionDay day = EditionDayImpl.SQL.getEntity(ds.getInt("editionDayId"));
			
			// With onlyAutoSchedule set, a row is skipped when its day's AutoSchedule setting
			// fails isTrue(true). Category, stage and day are loaded before this check.
			if(onlyAutoSchedule) {
				Setting autoSchedule = day.getSetting("AutoSchedule");
				if(!autoSchedule.isTrue(true)) {
					continue;
				}
			}
			
			// A conferencesize above -1 marks a conference row: conferencesize 6 with roundRank 2
			// gives ConferenceRoundRank(DivisionSize(stage,6),2). Otherwise a playoff stage gives
			// PlayoffRoundRank(stage,roundRank), and any other stage type aborts the whole read
			// with a RuntimeException.
			if(ds.getInt("conferencesize")>-1) {
				DivisionSize size = new DivisionSize(stage,ds.getInt("conferencesize"));
				ConferenceRoundRank crr = new ConferenceRoundRank(size,ds.getInt("roundRank"));
				RoundRankCategory rrc = new RoundRankCategory(crr, category);
				map.add(rrc, day);
			} else if(stage instanceof PlayoffStage) {
				PlayoffRoundRank prr = new PlayoffRoundRank((PlayoffStage) stage,ds.getInt("roundRank"));
				RoundRankCategory rrc = new RoundRankCategory(prr,category);
				map.add(rrc, day);
			} else
				throw new RuntimeException("Only implemented for Conference- and Playoff-stages");
		}
		return map;
	}

	public static void setRoundSchedule(SubCup subcup, Edition edition,RoundRankCategory rrc, EditionDay day) {
		// getLocal resolves the category for this subcup, edition and the round rank's stage, so
		// this overload and the one below reach the database through the same seven-argument
		// queries.
		setRoundSchedule(rrc.getCategory().getLocal(subcup,edition,rrc.getRoundRank().stage), rrc.getRoundRank().getSize(), rrc.getRoundRank().roundRank, day);
	}

	public static void removeRoundSchedule(SubCup subcup, Edition edition,RoundRankCategory rrc, EditionDay day) {
		removeRoundSchedule(rrc.getCategory().getLocal(subcup,edition,rrc.getRoundRank().stage), rrc.getRoundRank().getSize(), rrc.getRoundRank().roundRank, day);
	}

}
