/*
 * Draws a category's teams into its league divisions. execute deletes unlocked team placements
 * through a database function and loads the divisions in rank order, wrapping each one. If there
 * are no divisions it stops. Otherwise it loads the teams that have no division, orders them with
 * the category's seed strategy and passes them to the category's dealer strategy. Finally it calls
 * manifest on every wrapper.
 */
package algorithm.league;

import algorithm.Lotter;
import algorithm.conference.LotException;
import algorithm.deal.DealerStrategy;
import algorithm.seed.TeamSeedStrategy;

import common.ProgressListener;
import common.T;
import common.cache.Taint;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Division;
import modules.cup.iface.League;
import modules.cup.iface.LeagueStage;
import modules.cup.iface.LocalCategory;

public class StandardLeagueLotter implements Lotter<LeagueStage> {

	@Taint
	private final static Query removeUnlockedTeams = new Query(
			StandardLeagueLotter.class,
			1,
			"SELECT cm.delete_unlockedTeams(0, %d,%d,%d,%d)");

	private final static Query query02 = new Query(
			StandardLeagueLotter.class,
			2,
			"SELECT * FROM cm.view_divisions WHERE categoryId=%d AND stageId=%d AND editionId=%d AND subCupId=%d ORDER BY cm.view_divisions.rank");

	private final static Query query03 = new Query(
			StandardLeagueLotter.class,
			3,
			"SELECT cm.view_teams.* FROM cm.view_teams\n"
					+ "\tWHERE id NOT IN ( SELECT teamId FROM cm.view_teamDivisions WHERE divisionId IS NOT NULL)\n"
					+ "\tAND categoryId = %d\n" + "\tAND stageId = %d\n"
					+ "\tAND editionId = %d\n" + "\tAND subCupId = %d\n");

	@Override
	public void execute(LocalCategory category, ProgressListener pl)
			throws LotException {

		// The four units of work match the four work(1) calls that follow.
		pl.begin(T.T("Lottar lagen i divisionen"), "", 4);
		List<LeagueWrapper> leagues = new ArrayList<LeagueWrapper>();

		// Arguments fill the %d slots in order: category, stage, edition, sub-cup.
		removeUnlockedTeams.runQuery(category, category.getStage(), category.getEdition(), category.getSubCup());
		
		pl.work(1);

		for (Division division : query02.getEntities(Division.class,
				category, category.getStage(), category.getEdition(), category.getSubCup())) {
			LeagueWrapper lw = new LeagueWrapper((League) division);
			leagues.add(lw);
		}

		pl.work(1);
		
		if(leagues.size() < 1)
			return;

		// This runs after the delete, so the teams without a division reflect the placements left
		// after it.
		List<BaseTeam> teams = query03.getEntities(BaseTeam.class, category, category.getStage(), category.getEdition(), category.getSubCup());
		TeamSeedStrategy sort = TeamSeedStrategy.create(category);
			
		sort.execute(teams);

		pl.work(1);
		
		/*
		 * Deal
		 */
		DealerStrategy dealer = DealerStrategy.create(category);

		// Dealing is reported as a nested step that the next end closes.
		pl.begin(T.T("Delar ut lagen"), T.T("Delar ut lagen till de olika grupperna"), 0);
		
		dealer.execute(leagues, teams);
		
		pl.end(null);
		
		pl.work(1);
		
		for (LeagueWrapper wrapper : leagues) {
			wrapper.manifest();
		}
		
		pl.end(null);
	}

}
