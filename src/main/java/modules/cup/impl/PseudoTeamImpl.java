/*
 * Maps rows of the pseudo-team view into team objects that carry a division id and a place in that
 * division rather than a fixed club. Static finders return them by division, by division and
 * place, or by stage and place within an edition, subcup and category. Facts about the team behind
 * a pseudo team (its registration club, its real team, the real-team name part) are fetched
 * through query01 whenever asked, by joining real-team links on this entity's id. Hidden status is
 * likewise queried on each call instead of being stored.
 */
package modules.cup.impl;

import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.List;

import modules.common.EntityTable;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;

@EntityTable("cm.pseudoTeams")
public class PseudoTeamImpl extends BaseTeamImpl implements PseudoTeam {
	private static final long serialVersionUID = 5133474595648052468L;

	/**
	 * Joins the real-team links on this pseudo team's id to find the team view row that currently
	 * fills it; getTeam is the only user.
	 */
	private static final Query query01 = new Query (PseudoTeamImpl.class, 18345,
			"SELECT t.* FROM cm.view_teams AS t, cash.realTeams AS rt WHERE rt.entityId = %d " +
			"AND rt.teamId = t.id\n");
	/**
	 * Callers pass the team id first, which fills the teamId filter, and then stage, edition and
	 * subcup for the three placeholders in the query.
	 */
	@Filter("teamId=%d")
	private static final Query isHidden = new Query (PseudoTeamImpl.class, 4,
			"SELECT id AS teamId FROM cash.hidden AS h, cm.baseTeams AS bt \n" +
			"\t\tWHERE entityId = bt.id AND\n" +
			"\t\t\tbt.stageId = %d AND\n" +
			"\t\t\tbt.editionId = %d AND\n" +
			"\t\t\tbt.subcupId = %d\n");
	private static final Query byConferenceAndRank = new Query (PseudoTeamImpl.class, 5,
			"SELECT * FROM cm.entityView_pseudoTeams WHERE pseudoDivisionId = %d AND pseudoPlace = %d");
	private static final Query byConference = new Query (PseudoTeamImpl.class, 6,
			"SELECT * FROM cm.entityView_pseudoTeams WHERE pseudoDivisionId = %d");
	/**
	 * Arguments follow the placeholder order of stage, place, edition, subcup, category, which is
	 * the parameter order of the byStageAndRank method below.
	 */
	private static final Query byStageAndRank = new Query (PseudoTeamImpl.class, 8,
			"SELECT pt.* FROM cm.entityView_pseudoTeams AS pt, cm.divisions AS d WHERE pseudoDivisionId = d.id AND \t" +
			"d.stageId = %d AND" +
			"\tpseudoPlace = %d AND" +
			"\td.editionId = %d AND" +
			"\td.subcupId = %d AND" +
			"\td.categoryId = %d");
	/**
	 * Deletes pseudo-team rows whose base-team row has no stage, limited to one edition;
	 * removePseudoTeamsWithoutStage is its only caller.
	 */
	@Taint(Taints.general)
	private static final Query removeWithoutStage = new Query (PseudoTeamImpl.class, 9,
			"DELETE FROM cm.pseudoTeams USING cm.baseTeams WHERE baseTeams.id = pseudoTeams.id AND stageId IS NULL " +
			"AND editionId = %d");

	public static PseudoTeam byConferenceAndRank (Conference conference, int rank) {
		return (PseudoTeam) byConferenceAndRank.getEntity (conference, rank);
	}
	public static List <PseudoTeam> byStageAndRank (ConferenceStage stage, int rank, Edition e, SubCup s, Category c) {
		return byStageAndRank.getEntities (PseudoTeam.class, stage, rank, e, s, c);
	}
	public static List <PseudoTeam> byConference (Conference c) {
		return byConference.getEntities (PseudoTeam.class, c);
	}

	/**
	 * Read once from the pseudoDivisionId column, then used by getPseudoDivision, the name parts
	 * and hasClones.
	 */
	private int pseudoDivisionId;
    private int pseudoPlace;

	public PseudoTeamImpl(DataSet rs) {
		super(rs);
		// The base constructor reads the shared team columns first; only the two pseudo-specific
		// columns are read here.
		pseudoDivisionId = rs.getInt ("pseudoDivisionId");
		pseudoPlace = rs.getInt ("pseudoPlace");
	}

	@Override
	public Division getPseudoDivision() {
		return ConferenceImpl.byId (pseudoDivisionId);
	}
	@Override
	public int getPseudoPlace() {
		return pseudoPlace;
	}
	@Override
	public boolean isPseudo() {
		return true;
	}
	@Override
	public Name getName() {
		// Each NameHolder computes its part only when get is called on it, so the real team,
		// division and hidden lookups run when the name is rendered, not here. A holder that
		// returns null marks its part as absent, for example when no real team is linked yet.
		CompositeName name = new CompositeName();
		name.add ("type", "team");
		name.add ("realTeam", new NameHolder () {
			@Override
			public Name get() {
				Team t = getRealTeam();
				if (t != null) {
					return t.getName();
				}
				return null;
			}
		});
		name.add ("category", new NameHolder () {
			@Override
			public Name get() {
				return getCategory().getName();
			}
		});
		name.add ("division", new NameHolder () {
			@Override
			public Name get() {
				Division d = getDivision(); 
				if (d != null)
					return d.getName();
				return null;
			}
		});
		name.add ("hidden", new NameValueHolder() {
			@Override
			public String get() {
				// Adds the marker "-h-" only while a matching hidden row exists for this team in
				// its stage, edition and subcup.
				if (isHidden.exist(id, stageId, editionId, subCupId)) {
					return "-h-";
				}
				return null;
			}
		});
		name.add ("pseudoDiv", NameHolder.entity (DivisionImpl.SQL, pseudoDivisionId));
		name.add ("pseudoRank", pseudoPlace);
		name.add ("origin", NameHolder.entity (DivisionImpl.SQL, pseudoDivisionId));
		return name;
	}
	@Override
	public boolean isHidden() {
		return isHidden.exist(id, stageId, editionId, subCupId);
	}
	@Override
	public int getRank() {
		// Gives 0 for every pseudo team; its position is reported through getPseudoPlace instead.
		return 0;
	}
	private BaseTeam getTeam () {
		return (BaseTeam) query01.getEntity (id);
	}
	@Override
	public RegistrationClub getRegClub() {
		// With no linked team there is no club to report, so null comes back instead of an
		// exception.
		BaseTeam t = getTeam();
		if (t == null)
			return null;
		return t.getRegClub();
	}
	@Override
	public int getPseudoDivisionId() {
		return pseudoDivisionId;
	}
	@Override
	public Team getRealTeam() {
		// getTeam runs query01 here and again on the next line when a team is linked.
		if (getTeam() == null)
			return null;
		return getTeam ().getRealTeam();
	}
	/**
	 * Determines whether there is another PseudoTeam in the same division with the same pseudo place.
	 */
	@Override
	public boolean hasClones() {
		// This team is itself one of the rows returned, so more than one is needed: two pseudo
		// teams in the same division at place 2 give a list of size 2 and true.
		return byConferenceAndRank.getEntities (PseudoTeam.class, pseudoDivisionId, pseudoPlace).size() > 1;
	}
	public static void removePseudoTeamsWithoutStage (Edition e) {
		removeWithoutStage.executeQuery (e);
	}
}
