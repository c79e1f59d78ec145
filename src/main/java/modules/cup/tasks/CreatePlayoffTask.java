/*
 * Creates a playoff for the category's stage, edition and sub-cup, names it and can draw teams
 * into it. With generate set it queries the category's teams that have no division and draws
 * those. Otherwise, with select set, it draws the caller's team list. The lodging lotter is used
 * when the cup uses the lodging schedule module, else the standard one.
 */
package modules.cup.tasks;

import algorithm.playoff.LodgingPlayoffLotter;
import algorithm.playoff.StandardPlayoffLotter;

import common.ProgressListener;
import common.T;
import common.task.Local;
import common.task.UserTask;

import db.Query;

import java.io.Serializable;
import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Cup;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Playoff;
import modules.cup.impl.PlayoffImpl;

/** Skapa en stege och lotta in lagen, antingen lag utan division
 * eller de valda lagen
 */
@Local
public class CreatePlayoffTask extends UserTask<CreatePlayoffTask.CreatePlayoffTaskParameters> {
	private static final long serialVersionUID = -1773874284459271340L;

	public static class CreatePlayoffTaskParameters implements Serializable {
		private static final long serialVersionUID = 1101931088318783388L;
		public String name;
		public boolean select;
		public boolean generate = true;
		public List<BaseTeam> teams;
		public LocalCategory category;
		public Playoff playoff;
	}
		
	/**
	 * The four %d placeholders are filled in order by category, stage, edition and sub-cup, and a
	 * team is excluded once any row gives it a non-null division.
	 */
	private static final Query getTeams = new Query (CreatePlayoffTask.class, 1,
			"SELECT * FROM cm.view_teams \n" +
			"	WHERE categoryId=%d \n" +
			"		AND stageId=%d \n" +
			"		AND editionId=%d \n" +
			"		AND subCupId=%d \n" +
			"		AND id NOT IN ( SELECT teamId FROM cm.view_teamDivisions " +
			"								 WHERE divisionId IS NOT NULL)\n");
				
	
	@Override
	public void prepare() {
	}

	@Override
	public void finish(Exception ex) {
	}

	@Override
	public void run(ProgressListener pl) {
		// Three units of work are planned: the generate and select paths each report three, but
		// when neither flag is set only one is reported before end.
		pl.begin (T.T("Skapa stege"), T.T("Skapa en stege"), 3);
		// The new playoff is written back into the parameters so the caller can read it after the
		// task runs.
		parameters.playoff = 
			EntityFactory.construct (PlayoffImpl.class, parameters.category, parameters.category.getStage(), parameters.category.getEdition(), parameters.category.getSubCup());
		parameters.playoff.setName (parameters.name);
		pl.work(1);
		// Generate wins over select, and since generate defaults to true, select only matters when
		// generate is cleared.
		if (parameters.generate) {
			List<BaseTeam> teams = getTeams.getEntities (BaseTeam.class, parameters.category, parameters.category.getStage(), parameters.category.getEdition(), parameters.category.getSubCup());
			pl.work(1);
			if (parameters.category.getCup().uses (Cup.Modules.lodgingSchedule))
				new LodgingPlayoffLotter().execute (parameters.playoff, teams, parameters.category, pl);
			else 
				new StandardPlayoffLotter().execute (parameters.playoff, teams, parameters.category, pl);
			pl.work(1);			
		} else if (parameters.select) {
			pl.work(1);
			if (parameters.category.getCup().uses (Cup.Modules.lodgingSchedule))
				new LodgingPlayoffLotter().execute (parameters.playoff, parameters.teams, parameters.category, pl);
			else 
				new StandardPlayoffLotter().execute (parameters.playoff, parameters.teams, parameters.category, pl);
			pl.work(1);
		}
		// End is reached on every path, including when no teams are drawn.
		pl.end(null);
	}
	
}
