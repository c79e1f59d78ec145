/*
 * Represents a placeholder team that stands for whichever team finishes at a given 1-based
 * position in a conference, identified by linkDivisionId and linkPosition and mapped to the
 * cm.linkTeams entity table. Rank, registration club, real team and parts of the name all resolve
 * lazily through the private getTeam lookup. They therefore follow the conference standings, and
 * they fall back to 0 or null while no team holds that position. updateRealTeam copies the current
 * resolution into cash.realTeams, and the hidden flag is read from cash.hidden by stage, edition
 * and subcup.
 */
package modules.cup.impl;

import common.Util;
import common.cache.Taint;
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
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Team;

@EntityTable(value = "cm.linkTeams")
public class LinkTeamImpl extends BaseTeamImpl implements LinkTeam {

	private static final long serialVersionUID = -8633842728364501860L;

	private static final Query query01 = new Query(LinkTeamImpl.class, 1,
			"SELECT t.* FROM cm.view_teams AS t, cash.realTeams AS rt WHERE rt.entityId = %d AND rt.teamId = t.id\n");

	/**
	 * rank is conferenceRank plus one, so this filter matches 1-based positions: a linkPosition of
	 * 1 selects the team whose conferenceRank is 0.
	 */
	@Filter(value = "rank=%d")
	private static final Query getTeam = new Query(LinkTeamImpl.class, 2,
			"SELECT t.*, ct.conferenceRank + 1 AS rank FROM cm.entityView_teams AS t, cm.rel_conferenceTeams AS ct"
					+ "	WHERE t.id = ct.teamId AND conferenceId = %d");

	/**
	 * teamId is the id alias of cash.hidden rows, so exist reports whether this entity id is
	 * listed as hidden among base teams of the same stage, edition and subcup.
	 */
	@Filter(value = "teamId=%d")
	private static final Query isHidden = new Query(LinkTeamImpl.class, 4,
			"SELECT id AS teamId FROM cash.hidden AS h, cm.baseTeams AS bt \n"
					+ "		WHERE entityId = bt.id AND\n" + "			bt.stageId = %d AND\n"
					+ "			bt.editionId = %d AND\n" + "			bt.subcupId = %d\n");
	private static final Query byConference = new Query(LinkTeamImpl.class, 5,
			"SELECT * FROM cm.entityView_linkTeams WHERE linkDivisionId = %d");
	private static final Query byConferenceAndRank = new Query(LinkTeamImpl.class, 6,
			"SELECT * FROM cm.entityView_linkTeams WHERE linkDivisionId = %d AND linkPosition = %d");

	@Taint
	private static final Query removeRealTeam = new Query(LinkTeamImpl.class, 7,
			"DELETE FROM cash.realTeams WHERE realTeams.entityId = %d");

	/**
	 * Writes the resolved team id into cash.realTeams under this link team's id with status 'win';
	 * the first argument is the resolved team and the second is this entity.
	 */
	@Taint
	private static final Query insertRealTeam = new Query(LinkTeamImpl.class, 8,
			"INSERT INTO cash.realTeams SELECT lt.id AS entityId, %d, NULL::integer AS parentId,'win' AS status "
					+ "	FROM cm.entityView_linkTeams AS lt WHERE lt.id = %d;");

	/**
	 * rank is compared with linkPosition, which is 1-based like the rank column of getTeam.
	 */
	public static LinkTeam byConferenceAndRank(Conference conference, int rank) {
		return (LinkTeam) byConferenceAndRank.getEntity(conference, rank);
	}

	public static List<LinkTeam> byConference(Conference conference) {
		return byConference.getEntities(LinkTeam.class, conference);
	}

	private int linkDivisionId;
	private int linkPosition;

	/**
	 * Reads the two link columns on top of the base team fields, so the row must carry
	 * linkDivisionId and linkPosition.
	 */
	public LinkTeamImpl(DataSet rs) {
		super(rs);
		this.linkDivisionId = rs.getInt("linkDivisionId");
		this.linkPosition = rs.getInt("linkPosition");
	}

	public Division getLinkDivision() {
		return DivisionImpl.byId(linkDivisionId);
	}

	public int getLinkPosition() {
		return linkPosition;
	}

	@Override
	public boolean isPseudo() {
		return true;
	}

	@Override
	public Name getName() {
		CompositeName name = null;
		// The name's entity source is the team currently at linkPosition in linkDivisionId, with
		// the arguments in the same order as in getTeam.
		name = new CompositeName(NameHolder.entity(getTeam, linkPosition, linkDivisionId));
		name.add("type", "team");

		// Evaluated on demand: position 2 reads 'Plats 2 i ' followed by the division's suffix,
		// falling back to the division name formatted with the cup's conference_simple pattern.
		name.add("name", new NameValueHolder() {
			@Override
			public String get() {
				return "Plats " + linkPosition + " i "
						+ Util.coalesceString(
								getLinkDivision().getName().format("<'suffix'>").trim(), getLinkDivision().getName()
										.format(getEdition().getCup().getFormats().format("<*'conference_simple'*>")));
			}
		}, false);
		name.add("division", new NameHolder() {
			@Override
			public Name get() {
				Division d = getDivision();
				if (d == null)
					return null;
				return d.getName();
			}
		});
		// Yields the marker -h- only while this entity is listed in cash.hidden; otherwise the
		// key's value is null.
		name.add("hidden", new NameValueHolder() {
			@Override
			public String get() {
				if (isHidden.exist(id, stageId, editionId, subCupId))
					return "-h-";
				else
					return null;
			}

		});
		name.add("linkDiv", NameHolder.entity(DivisionImpl.SQL, linkDivisionId));
		name.add("linkPos", linkPosition);
		// Rendered as text, so an unfilled position shows 0.
		name.add("rank", new NameValueHolder() {
			@Override
			public String get() {
				return "" + getRank();
			}
		});
		return name;
	}

	@Override
	public int getRank() {
		// Returns 0 while no team currently holds linkPosition in the linked conference.
		if (getTeam() != null)
			return getTeam().getRank();
		else
			return 0;
	}

	/**
	 * Resolves the team at linkPosition in linkDivisionId, or null when that position is not
	 * filled.
	 */
	private BaseTeam getTeam() {
		return (BaseTeam) getTeam.getEntity(linkPosition, linkDivisionId);
	}

	@Override
	public RegistrationClub getRegClub() {
		BaseTeam t = getTeam();
		if (t == null)
			return null;
		else
			return t.getRegClub();
	}

	public BaseTeam getLinkTeam() {
		return getTeam();
	}

	@Override
	public Team getRealTeam() {
		if (getTeam() == null)
			return null;
		else
			return getTeam().getRealTeam();
	}

	@Override
	public boolean isHidden() {
		return isHidden.exist(id, stageId, editionId, subCupId);
	}

	/**
	 * Does nothing while no team is resolved, which leaves any earlier cash.realTeams row in
	 * place. Otherwise it deletes this entity's row before inserting the new one, so the old row
	 * is replaced rather than joined by a second one.
	 */
	public void updateRealTeam() {
		if (getTeam() != null) {
			removeRealTeam.executeQuery(this);
			insertRealTeam.executeQuery(getTeam(), this);
		}
	}
}
