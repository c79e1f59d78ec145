/*
 * Reads and changes a team's lodging through SQL functions and statements in the lodging schema.
 * Queries that write are annotated with the lodging taint, and queries that read are cached on the
 * lodging taint, or on the location and lodging taints. Each Query is built with this class and
 * its own index. Calls fill the %d and %s placeholders with the team, lodging alternative,
 * edition, club or lodging.
 */
package modules.regman.wrap.util;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.Query;

import java.util.List;

import modules.cup.iface.Team;
import modules.lodging.iface.Lodging;
import modules.regman.iface.LodgingAlternative;

public class TeamLodgingWrapper {

	@Taint(value=Taints.lodging)
	private static final Query relate_lat = new Query (TeamLodgingWrapper.class, 0, "SELECT lodging.relate_lodgingAlternativeTeams(0,%d,%d,%d)\n");
	@Taint(value=Taints.lodging)
	private static final Query relate_chosenLodging = new Query (TeamLodgingWrapper.class, 2, "SELECT lodging.relate_chosenLodging(0, %d, %s)");
	/**
	 * Lodgings are found through dorms of the given edition that are related to the team, so the
	 * lodging holding the most of the team's persons comes first.
	 */
	@Cached(value={Taints.location,Taints.lodging})
	private static final Query getLodging = new Query(TeamLodgingWrapper.class, 1, "SELECT  l.* FROM lodging.entityView_lodgings AS l,\t\t\t\t lodging.rel_lodgingClubTeams AS lct,\t\t\t\t lodging.rel_dormLodgings AS dl,\t\t\t\t lodging.dorms AS d\t\tWHERE l.id = d.lodgingId AND\t\t\td.id = dl.dormId AND\t\t\tdl.entityId = lct.lodgingEntityId AND\t\t\tlct.teamId = %d AND\t\t\td.editionId = %d \t\tORDER BY lct.persons DESC");
	/**
	 * Deletes the team's zero-person relations, except those to the lodging alternative that is
	 * primary for the team's type.
	 */
	@Taint(Taints.lodging)
	private static final Query clearEmptyLodgingTeams = new Query(TeamLodgingWrapper.class, 3, "DELETE FROM lodging.rel_lodgingClubTeams AS rel_lct \n" + 
			"USING lodging.lodgingEntities AS le, \n" + 
			"\tregman.rel_entityposts AS rel_ep,  \n" + 
			"\tregman.view_teamposts AS teampost,  \n" + 
			"\tregman.teamTypes  \n" + 
			"WHERE rel_lct.lodgingEntityId = le.id \n" + 
			"\tAND rel_lct.teamId  = rel_ep.entityid AND rel_ep.postid = teampost.id \n" + 
			"\tAND teampost.teamTypeId = teamTypes.id \n" + 
			"\tAND teamTypes.primaryLodgingAlternativeId IS DISTINCT FROM le.lodgingAlternativeId \n" + 
			"\tAND rel_lct.persons = 0 AND rel_lct.teamId = %d");

	/**
	 * Deletes the club's lodging entities that have no team relation left.
	 */
	@Taint(Taints.lodging)
	private static final Query clearEmptyLodgingClub = new Query(TeamLodgingWrapper.class, 4, "DELETE FROM lodging.lodgingEntities WHERE id IN (SELECT id FROM lodging.lodgingEntities AS le \n" + 
			" WHERE entityid = %d  \n" + 
			" AND NOT EXISTS (SELECT 1 FROM lodging.rel_lodgingclubteams AS lct WHERE lct.lodgingEntityId = le.id))");
	@Cached(value=Taints.lodging)
	private static final Query query_getPersons = new Query(TeamLodgingWrapper.class, 5, "SELECT sum(persons)  FROM lodging.rel_lodgingclubteams AS rel_lct, lodging.lodgingEntities AS le \n" + 
			" WHERE le.id = rel_lct.lodgingEntityId AND le.lodgingAlternativeId = %d \n" + 
			" AND rel_lct.teamId = %d");
	
	private Team team;

	public TeamLodgingWrapper(Team team) {
		this.team = team;
	}

	public void requestLodgingAlternative(LodgingAlternative la, int bookings) {
		// "extra" lodging types are not related to the team
		if (!la.getLodgingType().getName().get("name").equalsIgnoreCase("extra")) {
			// Booked persons are bookings times persons per booking, so 3 bookings of a 4-person
			// alternative relate 12 persons. An alternative with 0 persons counts each booking as
			// one person, so 3 bookings relate 3.
			int personsPerBooking = la.getPersons();
			if(personsPerBooking == 0) {
				personsPerBooking = 1;
			}
			relate_lat.runQuery(la, team, bookings * personsPerBooking);
		}
	}

	public void requestLodging(Lodging chosenLodging) {
		if(chosenLodging == null) {
			// With no lodging, the literal NULL fills the %s placeholder; otherwise the lodging's
			// string form fills it.
			relate_chosenLodging.runQuery(team, "NULL");
		} else {
			relate_chosenLodging.runQuery(team, chosenLodging + "");
		}
	}

	
	public List<Lodging> getLodging() {
		return getLodging.getEntities(Lodging.class, team, team.getEdition());
	}
	
	public void clearEmpty() {
		// Team relations are deleted first, so the club cleanup also finds the entities that this
		// step left without relations.
		clearEmptyLodgingTeams.executeQuery(team);
		clearEmptyLodgingClub.executeQuery(team.getRegClub());
	}
	
	public int getPersons(LodgingAlternative alt) {
		// Sums the persons over the team's relations to lodging entities of this alternative.
		return query_getPersons.getIntValue(alt, team);
	}

}
