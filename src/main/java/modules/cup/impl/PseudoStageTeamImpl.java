/*
 * Placeholder team that stands for the team finishing at a given result rank among those placed at
 * a given conference rank in an earlier conference stage. It is resolved to a real team only after
 * that stage is finished for its edition, subcup and category, and the club, rank and name all go
 * through that resolution. Static finders list placeholders by stage or by conference rank, and
 * one cleanup removes placeholders left without a stage.
 */
package modules.cup.impl;

import common.T;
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
import modules.cup.iface.Category;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Edition;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;

@EntityTable("cm.pseudoStageTeams")
public class PseudoStageTeamImpl extends BaseTeamImpl implements PseudoStageTeam {
	private static final long serialVersionUID = 6228155992048142L;

	/**
	 * conferenceRank is passed first to getEntities in byRank and is taken by this filter pattern;
	 * the remaining four values fill the query.
	 */
	@Filter("conferenceRank=%d")
	private static final Query byRank = new Query(PseudoStageTeamImpl.class,0,
			"SELECT * FROM cm.entityView_pseudoStageTeams WHERE conferenceStageId = %d"+
			"		AND editionId = %d AND subcupId = %d AND categoryId = %d"+
			"	ORDER BY resultRank ASC");

	/**
	 * Joins teams to conference results where rank is the conference rank and rankrank is the
	 * result rank.
	 */
	private static final Query getRealTeam = new Query(PseudoStageTeamImpl.class,1,
			"SELECT t.* FROM cm.entityView_teams AS t, cash.conferenceResults AS cr WHERE"+
			"	t.stageId = %d AND cr.rank = %d AND cr.rankrank = %d"+
			"	AND t.editionId = %d AND t.subcupId = %d AND t.categoryId = %d AND"+
			"	t.id = cr.teamId ");

	private static final Query byStage = new Query(PseudoStageTeamImpl.class,2,
			"SELECT * FROM cm.entityView_pseudoStageTeams WHERE conferenceStageId = %d"+
			"		AND editionId = %d AND subcupId = %d AND categoryId = %d"+
			"	ORDER BY conferenceRank, resultRank ASC");



	@Taint(Taints.general)
	private static final Query removeWithoutStage = new Query(PseudoStageTeamImpl.class,9,
		"DELETE FROM cm.pseudoStageTeams USING cm.baseTeams "+
		"WHERE baseTeams.id = pseudoStageTeams.id "+
		"AND stageId IS NULL "+
		"AND editionId = %d");
	
	/**
	 * Three values identify the placeholder: the conference stage, the position within the
	 * conference (conferenceRank) and the order among teams at that position (resultRank).
	 */
	private int conferenceStageId;
	private int resultRank;
	private int conferenceRank;

	public static List<PseudoStageTeam> byRank(ConferenceStage stage,
			int conferenceRank, Edition edition, SubCup subcup, Category category) {
		return byRank.getEntities(PseudoStageTeam.class, conferenceRank, stage, edition, subcup, category);
	}

	public static List<PseudoStageTeam> byStage(ConferenceStage stage, Edition edition,
			SubCup subcup, Category category) {
		return byStage.getEntities(PseudoStageTeam.class, stage, edition, subcup, category);
	}

	public PseudoStageTeamImpl(DataSet rs) {
		super(rs);
		conferenceStageId = rs.getInt("conferenceStageId");
		conferenceRank = rs.getInt("conferenceRank");
		resultRank = rs.getInt("resultRank");
	}

	@Override
	public RegistrationClub getRegClub() {
		// getRealTeam runs twice here, and each call checks stage completion and queries again.
		// Null until the stage is finished.
		if (getRealTeam() != null)
			return getRealTeam().getRegClub();
		return null;
	}

	@Override
	public boolean isPseudo() {
		return true;
	}

	@Override
	public Team getRealTeam() {
		// Before the conference stage is finished, no real team is resolved and callers get null,
		// or 0 from getRank.
		if (getConferenceStage().isFinished(getEdition(),getSubCup(),getCategory())) {
			return (Team)
			getRealTeam.getEntity(conferenceStageId,conferenceRank,resultRank,
					editionId,subCupId,categoryId);
		}
		return null;
	}

	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("type", "team");
		name.add("realTeam",new NameHolder(){
			@Override
			public Name get() {
				Team t = getRealTeam();
				if (t != null)
					return t.getName();
				return null;
			} 
		});
		// Label uses translation keys: result ranks 1 and 2 have their own wording with the
		// conference rank, and any other result rank fills both numbers into a general pattern.
		name.add("name",new NameValueHolder(){
			@Override
			public String get() {
				if (resultRank == 1)
					return T.T("B\u00e4sta X:an", conferenceRank);
				if (resultRank == 2)
					return T.T("N\u00e4st b\u00e4sta X:an", conferenceRank);
				return T.T("X:e b\u00e4sta Y:an",resultRank, conferenceRank);
			} 
		});
		name.add("conferenceRank",conferenceRank);
		name.add("resultRank",resultRank);
		return name;
	}

	@Override
	public int getRank() {
		if (getRealTeam() != null)
			return getRealTeam().getRank();
		return 0;
	}

	public int getResultRank() {
		return resultRank;
	}

	public int getConferenceRank() {
		return conferenceRank;
	}

	public ConferenceStage getConferenceStage() {
		return (ConferenceStage) ConferenceStageImpl.SQL.getEntity(conferenceStageId);
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	/**
	 * Deletes placeholders whose base team row has no stage, for the given edition only.
	 */
	public static void removePseudoTeamsWithoutStage(Edition edition) {
		removeWithoutStage.executeQuery(edition);
	}
}
