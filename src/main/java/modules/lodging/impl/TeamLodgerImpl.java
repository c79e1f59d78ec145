/*
 * Models one team's share of a club's lodging registration, holding the club, the team and a head
 * count given at construction. Dorm assignments and bed totals are both read on demand from the
 * same cached dorm query, run with the team and the club. Adding or removing a room is handed to
 * the Dorms object itself. Equality and hashing follow the team alone, and ordering follows the
 * team's category.
 */
package modules.lodging.impl;

import common.HashListMap;
import common.Tuple;
import common.Util;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.List;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Team;
import modules.cup.impl.CategoryComparator;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.LodgingRegClub;
import modules.lodging.iface.TeamLodger;
import modules.regman.collection.PostCollection;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class TeamLodgerImpl implements TeamLodger {

	/**
	 * Joins the dorm view to the relation rows of one lodging entity, exposing each row's room
	 * number as dormnbr and its subentityId as teamId so the teamId filter can narrow the rows to
	 * one team.
	 */
	@Filter(value = "teamId = %d")
	@Cached(Taints.lodging_entityId)
	@CachedId(0)
	private final static Query getDorms = new Query(
			TeamLodgerImpl.class,
			0,
			"SELECT d.*, led.dormnbr, led.subentityId AS teamId FROM lodging.entityView_dorms AS d, lodging.rel_lodgingentitydorms AS led"
					+ "\tWHERE d.id = led.dormId AND led.entityId = %d");

	private final static long serialVersionUID = -7800554815660281093L;
	private BaseTeam team;
	private int count;
	private LodgingRegClub club;

	public TeamLodgerImpl(LodgingRegClub club, BaseTeam team, int count) {
		this.team = team;
		this.count = count;
		this.club = club;
	}

	@Override
	public int getPersons() {
		return count;
	}

	@Override
	public BaseTeam getEntity() {
		return team;
	}

	/**
	 * Only the team is compared, so lodgers of the same team under different clubs are equal;
	 * hashCode uses the team's hash to stay consistent with this.
	 */
	@Override
	public boolean equals(Object object) {
		if (object instanceof TeamLodger) {
			TeamLodger tl = (TeamLodger) object;
			return tl.getEntity().equals(team);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return team.hashCode();
	}

	@Override
	public HashListMap<Dorms, Integer> getDorms() {
		// A dorm can come back on several rows, one per room number, so each dorm maps to a list;
		// rows (A,1) and (A,3) give A -> [1,3].
		HashListMap<Dorms, Integer> dorms = new HashListMap<Dorms, Integer>();
		DataSet ds = getDorms.runQuery(team, club);
		while (ds.next()) {
			dorms.add((Dorms) ds.getEntity(), ds.getInt("dormnbr"));
		}
		return dorms;
	}

	@Override
	public void addDorm(Dorms dorms, int dormNbr) {
		dorms.lodge(club, team, dormNbr);
	}

	@Override
	public void removeDorm(Dorms dorms, int dormNbr) {
		dorms.unlodge(club, team, dormNbr);
	}

	@Override
	public LodgingRegClub getClub() {
		return club;
	}

	@Override
	public int compareTo(TeamLodger o) {
		return new CategoryComparator().compare(team.getCategory(), o.getEntity().getCategory());
	}

	@Override
	public Tuple<LodgingRegClub, BaseTeam> toTuple() {
		return Tuple.create(club, team);
	}

	@Override
	public int getBeds() {
		int beds = 0;
		// Each returned row adds its dorms column, so a dorm listed once per assigned room is
		// counted once per room.
		DataSet ds = getDorms.runQuery(team, club);
		while (ds.next()) {
			beds += ds.getInt("dorms");
		}
		return beds;
	}

	@Override
	public PostCollection<LodgingExtraSubPostWrapper> getLodgingExtras() {
		// Finds this team's post in the club's registration, then its lodging sub-post for the
		// club's lodging alternative; a missing sub-post or one marked removed yields an empty
		// collection rather than null.
		TeamSubPostWrapper tspw = club.getEntity().getPostWrapped().getTeamPost((Team) team);
		LodgingSubPostWrapper lspw = tspw.findLodgingNew(club.getLodgingAlternative(), null);
		if (lspw == null || lspw.matches("removed"))
			return new PostCollection<LodgingExtraSubPostWrapper>();
		return lspw.getLodgingExtras();
	}

	@Override
	public List<TeamLodger> getRelatedTeams() {
		// Every lodging entity holding this team is cast to LodgingRegClub and asked for its
		// lodger for this team, so lodgers in other lodgings can be included.
		List<LodgingEntity> entitites = LodgingRegClubImpl.getLodgingEntitiesByTeam((Team) team);
		List<TeamLodger> teams = Util.filterList(entitites, new Util.Converter<LodgingEntity, TeamLodger>() {
			@Override
			public TeamLodger convert(LodgingEntity s) {
				return ((LodgingRegClub) s).getTeamLodger((Team) team);
			}
		});
		return teams;
	}
}
