/*
 * Represents one registration club's lodging entity within a lodging alternative, answering
 * questions about its teams, head counts, earlier lodgings and restaurants through cached SQL
 * queries, and assigning it to dorm numbers. Team data comes from getTeams, which re-runs its
 * query on each call, so getTotalPersons, getGroups, getCategories, getTeamLodger and the dorm
 * logic all see current rows. lodge grows or shrinks the club's share of a Dorms object one dorm
 * number at a time using the private selection helpers, then brings the bed count in line with the
 * target. Clubs count as related when their name clubs share a normalized name and nation.
 */
package modules.lodging.impl;

import common.HashListMap;
import common.Tuple;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.TaintId;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Filter;
import db.Prepare;
import db.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Team;
import modules.cup.impl.RegistrationClubImpl;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.LodgingRegClub;
import modules.lodging.iface.Restaurant;
import modules.lodging.iface.TeamLodger;

@EntityTable("lodging.lodgingEntities")
public class LodgingRegClubImpl extends LodgingEntityImpl<RegistrationClub> implements LodgingRegClub {

	private static final long serialVersionUID = -5000635350226211012L;
	/**
	 * Sums persons per lodgingEntityId over every team of the given edition; COALESCE turns a null
	 * sum into 0.
	 */
	@Filter ("lodgingEntityId=%d")
	@Cached ({Taints.general,Taints.lodging})
	private static final Query getPersonCount = new Query(LodgingRegClubImpl.class, 0,"SELECT COALESCE(SUM(persons),0) AS persons, lodgingEntityId FROM lodging.rel_lodgingClubTeams WHERE teamId IN (SELECT id FROM cm.baseTeams WHERE editionId = %d)\n" +
			"GROUP BY lodgingEntityId");
	/**
	 * Joins each team of the edition with its link row, so each result carries the team's person
	 * count and the owning lodgingEntityId.
	 */
	@Filter ("lodgingEntityId=%d")
	@Cached ({Taints.general,Taints.lodging})
	private static final Query getTeams = new Query(LodgingRegClubImpl.class, 1,"SELECT t.*, lct.persons, lct.lodgingEntityId FROM cm.entityView_teams AS t, lodging.rel_lodgingClubTeams  lct\n" +
			"		WHERE lct.teamId = t.id AND t.editionId = %d\n");
	/**
	 * Finds lodgings whose dorms in the given edition were held by any registration club linked to
	 * a name club with the given normalized name and nation, so related clubs' lodgings are
	 * included.
	 */
	@Prepare
	@Cached ({Taints.lodging,Taints.nameClub,Taints.location})
	private static final Query getOldLodgings = new Query(LodgingRegClubImpl.class, 2,"SELECT DISTINCT l.* FROM lodging.entityView_lodgings AS l, "+
			"				 lodging.dorms AS d,"+
			"				 lodging.rel_dormLodgings AS dl,"+
			"				 lodging.lodgingEntities AS le,"+
			"				 club.registrationClubs AS rc,"+
			"				 club.rel_nameClubs AS rel,"+
			"				 club.nameClubs"+
			"	WHERE nameClubs.normalizedName = '%s' AND nameClubs.nationId = %d AND "+
			"		  rel.nameClubId = nameClubs.id AND "+
			"		  rel.registrationClubId = rc.id AND"+
			"		  rc.id = le.entityId AND"+
			"		  le.id = dl.entityId AND"+
			"		  dl.dormId = d.id AND"+
			"		  d.editionId = %d AND"+
			"		  d.lodgingId = l.id");
	/**
	 * Uses the same club matching as getOldLodgings, but for restaurants reached through the eat
	 * relation, with the edition taken from the lodging alternative.
	 */
	@Prepare
	@Cached ({Taints.lodging,Taints.nameClub,Taints.general})
	private static final Query getOldRestaurants = new Query(LodgingRegClubImpl.class, 3,"SELECT DISTINCT r.* FROM lodging.entityView_restaurants AS r,"+
			"				 lodging.rel_lodgingEntitiesEat AS lee,"+
			"				 lodging.lodgingEntities AS le,"+
			"				 club.registrationClubs AS rc,"+
			"				 club.rel_nameClubs AS rel,"+
			"				 club.nameClubs,"+
			"			     regman.lodgingAlternatives AS la"+
			"	WHERE nameClubs.normalizedName = '%s' AND nameClubs.nationId = %d AND "+
			"		  nameClubs.id = rel.nameClubId AND "+
			"		  rel.registrationClubId = rc.id AND"+
			"		  rc.id = le.entityId AND"+
			"		  le.id = lee.entityId AND"+
			"		  la.id = le.lodgingAlternativeId AND"+
			"		  la.editionId = %d AND"+
			"		  lee.restaurantId = r.id");
	/**
	 * Matches one lodging entity id directly rather than a name club, limited to alternatives of
	 * the given edition.
	 */
	@Prepare
	@Cached ({Taints.lodging,Taints.nameClub,Taints.general})
	private static final Query getCurrentRestaurants = new Query(LodgingRegClubImpl.class, 39119,"SELECT DISTINCT r.* FROM lodging.entityView_restaurants AS r,"+
			"				 lodging.rel_lodgingEntitiesEat AS lee,"+
			"				 lodging.lodgingEntities AS le,"+
			"			     regman.lodgingAlternatives AS la"+
			"	WHERE %d = le.id AND"+
			"		  le.id = lee.entityId AND"+
			"		  la.id = le.lodgingAlternativeId AND"+
			"		  la.editionId = %d AND"+
			"		  lee.restaurantId = r.id");
	/**
	 * Like getOldLodgings but across every edition of one cup, returning the edition id with each
	 * lodging and listing the newest edition first.
	 */
	@Prepare
	@Cached ({Taints.lodging,Taints.nameClub,Taints.location})
	private static final Query getOldLodgingsByCup = new Query(LodgingRegClubImpl.class, 4,"SELECT DISTINCT d.editionId, l.* FROM lodging.entityView_lodgings AS l, "+
			"				 lodging.dorms AS d,"+
			"				 lodging.rel_dormLodgings AS dl,"+
			"				 lodging.lodgingEntities AS le,"+
			"				 club.registrationClubs AS rc,"+
			"				 club.rel_nameClubs AS rel,"+
			"				 club.nameClubs "+
			"	WHERE nameClubs.normalizedName = '%s' AND nameClubs.nationId = %d AND "+
			"		  nameClubs.id = rel.nameClubId AND "+
			"		  rel.registrationClubId = rc.id AND"+
			"		  rc.id = le.entityId AND"+
			"		  le.id = dl.entityId AND"+
			"		  dl.dormId = d.id AND"+
			"		  l.cupId = %d AND"+
			"		  d.lodgingId = l.id"+
			"	ORDER by d.editionId DESC");
	/**
	 * Returns lodging entities in the edition whose registration club shares the name club; this
	 * club's own entity is among them, and callers screen it out before checking relatives.
	 */
	@Prepare
	@Cached ({Taints.general,Taints.nameClub,Taints.lodging})
	private static final Query getRelatedClubs = new Query(LodgingRegClubImpl.class, 6,"SELECT le.* FROM lodging.entityView_lodgingEntities le,"+
			"			club.registrationClubs AS rc,"+
			"			club.rel_nameClubs AS rel, "+
			"			club.nameClubs, "+
			"			regman.lodgingAlternatives AS la "+
			"	WHERE le.entityId = rc.id AND"+
			"		  rc.id = rel.registrationClubId AND rel.nameClubId = nameClubs.id AND"+
			"		  le.lodgingAlternativeId = la.id AND"+
			"		  la.editionId = %d AND "+
			"		  nameClubs.normalizedName = '%s' AND nameClubs.nationId = %d");

	/**
	 * Calls the database function lodging.move_lodgingClubTeams and carries the lodging_entityId
	 * taint.
	 */
	@TaintId (0)
	@Taint (Taints.lodging_entityId)
	private static final Query move = new Query(LodgingRegClubImpl.class, 7, "SELECT lodging.move_lodgingClubTeams(0,%d,%d)\n");


	public LodgingRegClubImpl(DataSet rs) {
		super(rs);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<TeamLodger> getTeams() {
		List<TeamLodger> tls = new ArrayList<TeamLodger>();

		// Teams are scoped to the edition of this entity's lodging alternative; each row builds a
		// BaseTeam through EntityFactory and takes the persons column from the link row.
		DataSet ds = getTeams.runQuery(this, getLodgingAlternative().getEdition());
		
		while (ds.next()) {
			TeamLodger tl = new TeamLodgerImpl(this, (BaseTeam) EntityFactory.create(ds), ds.getInt("persons"));
			tls.add(tl);
		}

		return tls;
	}

	@Override
	public int getTotalPersons() {
		// Adds up per-team counts from freshly queried teams; getPersons reaches the same kind of
		// figure with one aggregate query.
		int total = 0;
		for (TeamLodger tl : getTeams()) {
			total += tl.getPersons();
		}
		return total;
	}
	
	@Override
	public int getPersons() {
		return ((getPersonCount.getIntValue(this, getLodgingAlternative().getEdition())));
	}

	@Override
	public RegistrationClub getEntity() {
		return (RegistrationClub) RegistrationClubImpl.SQL.getEntity(entityId);
	}
	
	@Override
	public Name getName() {
		// Starts from the inherited composite name and points both its root and its entity part at
		// the registration club.
		CompositeName name = (CompositeName) super.getName();
		
		name.setRoot(NameHolder.entity(entityId, RegistrationClubImpl.class));
		name.add("entity", NameHolder.entity(entityId, RegistrationClubImpl.class));
		// The teams value is computed on each get call, so it reruns the team query and reflects
		// the links at that moment rather than when the name was built.
		name.add("teams", new NameValueHolder() {
			@Override
			public String get() {
				return "" + getGroups();
			}
		});

		return name;
	}

	@Override
	public int getGroups() {
		return getTeams().size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Lodging> getOldLodgings(Edition edition) {
		// Both the normalized name and the nation of the registration club's name club must match
		// for a lodging to count.
		return  getOldLodgings.getEntities(Lodging.class, getEntity().getNameClub().getNormalizedName(), getEntity().getNameClub().getNation(), edition);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Lodging> getOldLodgings(Cup cup) {
		return  getOldLodgingsByCup.getEntities(Lodging.class, getEntity().getNameClub().getNormalizedName(), getEntity().getNameClub().getNation(), cup);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Restaurant> getOldRestaurants(Edition edition) {
		return getOldRestaurants.getEntities(Restaurant.class, getEntity().getNameClub().getNormalizedName(), getEntity().getNameClub().getNation(), edition);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Restaurant> getCurrentRestaurants(Edition edition) {
		// Passes this lodging entity's own id, so only restaurants assigned to this entity are
		// returned.
		return getCurrentRestaurants.getEntities(Restaurant.class, this.getId(), edition);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<LodgingRegClub> getRelatedClubs(Edition edition) {
		// Arguments follow the placeholder order of the SQL: edition first, then name and nation.
		return getRelatedClubs.getEntities(LodgingRegClub.class, edition,
				getEntity().getNameClub().getNormalizedName(), getEntity().getNameClub().getNation());
	}

	@Override
	public void lodge(Dorms dorm, int count) {
		dorm.getBeds(this);
		int currentNbrOfDorms = dorm.getDormNumbers(this).size();
		
		count = Math.min(count, dorm.getDorms());  // Clip count to given dorm

		// Growing: candidates are the dorms of this lodging alternative minus those this club
		// already holds, while all keeps every occupant for the emptiness checks. With getDorms 3,
		// a requested count of 5 and one current dorm, count clips to 3 and two dorms are added.
		if (count > currentNbrOfDorms) {
			HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> lodgers = dorm.getLodgers(getLodgingAlternative());
			HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> all = dorm.getLodgers();
			lodgers.removeAll(dorm.getDormNumbers(this));

			// Each pass gives one dorm to the team with the most unbedded persons, and the chosen
			// number is dropped from lodgers so it cannot be picked twice; if neither an empty
			// dorm nor one without this club remains, the loop stops short of count.
			while (count > currentNbrOfDorms) {
				TeamLodger tl = getLargestTeam();
				
				Integer freeDormNbr = getEmptyDormNbr(tl, lodgers, all);
				if (freeDormNbr != null) {
					lodgers.remove(freeDormNbr);
					tl.addDorm(dorm, freeDormNbr);
					currentNbrOfDorms++;
					continue;
				}			
				
				// With no empty dorm left, the team shares a dorm with another club, preferring
				// one related by name.
				freeDormNbr = getSameClubDormNbr(this, lodgers);
				if (freeDormNbr == null)
					break;
				
				lodgers.remove(freeDormNbr);
				tl.addDorm(dorm, freeDormNbr);
				currentNbrOfDorms++;
			}
		} else if (count < currentNbrOfDorms) {			
			HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> lodgers = dorm.getLodgers();
			lodgers.retainAll(dorm.getDormNumbers(this));

			for (int i = count; i < currentNbrOfDorms; i++) {
				int dormNbr = getNotSameClubDormNbr(lodgers);

				dorm.unlodge(this, dormNbr);
				// Dropping the freed number keeps the next pick from choosing the same dorm again.
				lodgers.remove(Integer.valueOf(dormNbr));
			}
		}

		// The stored bed figure ends equal to the clipped count even when the growing loop stopped
		// early.
		if (dorm.getBeds(this) != count) {
			DormsImpl.setBeds(dorm, this, count);
		}
	}

	/**
	 * Picks the team with the largest persons minus beds; starting at MIN_VALUE lets a negative
	 * surplus still win, ties keep the earlier team, and an empty team list yields null.
	 */
	private TeamLodger getLargestTeam() {
		TeamLodger largest = null;
		int personsLeft = Integer.MIN_VALUE;
		for (TeamLodger tl : getTeams()) {
			int _personsLeft = tl.getPersons() - tl.getBeds();
			if (_personsLeft > personsLeft) {
				personsLeft = _personsLeft;
				largest = tl;
			}
		}
		return largest;
	}

	@Override
	public Integer chooseDormNbr(Dorms dorm) {
		// Unlike lodge, this considers occupants across every alternative: an empty dorm first,
		// then one shared with another club.
		HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> lodgers = dorm.getLodgers();

		Integer freeDormNbr = getEmptyDormNbr(lodgers);
		if (freeDormNbr != null)
			return freeDormNbr;

		freeDormNbr = getSameClubDormNbr(this, lodgers);
		if (freeDormNbr != null)
			return freeDormNbr;

		return null;
	}

	/**
	 * Preference order: a dorm where this team already lodges that is empty both in candidates and
	 * in all; then such a dorm empty only in candidates; then any candidate-empty dorm also empty
	 * in all; then the first candidate-empty dorm; otherwise null. Which dorm get(0) gives depends
	 * on the order of the lists returned by getEmptyDormNbrs.
	 */
	private static Integer getEmptyDormNbr(TeamLodger team, HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> lodgers,
			HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> all) {
		List<Integer> empty = getEmptyDormNbrs(lodgers);
		List<Integer> allEmpty = getEmptyDormNbrs(all);
		List<Integer> dorms = getSameTeamDormNbrs(team, all);
		dorms.retainAll(empty);

		if (!dorms.isEmpty()) {
			allEmpty.retainAll(dorms);
			if (!allEmpty.isEmpty()) {
				return allEmpty.get(0);
			} else {
				return dorms.get(0);
			}
		} else if (!empty.isEmpty()) {
			allEmpty.retainAll(empty);
			if (!allEmpty.isEmpty()) {
				return allEmpty.get(0);
			} else {
				return empty.get(0);
			}
		} else {
			return null;
		}
	}

	/**
	 * Adds a dorm number for each tuple whose second element equals the team's entity, so a number
	 * can appear more than once.
	 */
	public static List<Integer> getSameTeamDormNbrs(TeamLodger team, HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> lodgers) {
		List<Integer> dorms = new ArrayList<Integer>();

		for (int nbr : lodgers.keySet()) {
			List<Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> list = lodgers.get(nbr);

			for (Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity> tuple : list) {
				if (Util.equals(tuple.getSecond(),team.getEntity())) {
					dorms.add(nbr);
				}
			}
		}

		return dorms;
	}

	/**
	 * Scans dorms in key order: a dorm holding this registration club is never returned; the first
	 * dorm with a related club and no own club wins at once; otherwise the first dorm without this
	 * club, which may be empty, is returned, or null when every dorm holds this club.
	 */
	public static Integer getSameClubDormNbr(LodgingRegClub club, HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> lodgers) {
		List<LodgingRegClub> relatives = club.getRelatedClubs(club.getStartDay().getEdition());

		Integer lastResort = null;
		for (int nbr : lodgers.keySet()) {
			List<Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> list = lodgers.get(nbr);

			boolean sameRegClub = false;
			boolean sameGlobalClub = false;
			for (Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity> tuple : list) {
				if (Util.equals(club.getEntity(),tuple.getFirst().getEntity())) {
					// This is the same registration club, dont put this one
					// here...
					sameRegClub = true;
					break;
				}
				if (relatives.contains(tuple.getFirst())) {
					sameGlobalClub = true;
				}
			}

			if (sameGlobalClub && !sameRegClub) {
				// We found one
				return nbr;
			} else if (!sameRegClub && lastResort == null) {
				lastResort = nbr;
			}
		}

		return lastResort;
	}

	/**
	 * Because of the break, only the first occupant in each dorm that is not this club is
	 * examined; the first dorm where that occupant is unrelated is returned.
	 */
	private Integer getNotSameClubDormNbr(HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> lodgers) {
		List<LodgingRegClub> relatives = getRelatedClubs(getStartDay().getEdition());

		Integer lastResort = null;
		for (int nbr : lodgers.keySet()) {
			List<Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> list = lodgers.get(nbr);

			boolean hasOtherClub = false;
			boolean hasOtherGlobalClub = false;
			for (Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity> tuple : list) {
				if (Util.equals(getEntity(), tuple.getFirst().getEntity())) {
					continue;
				} else if (relatives.contains(tuple.getFirst())) {
					hasOtherGlobalClub = true;
				} else {
					hasOtherClub = true;
				}
				break;
			}

			if (hasOtherClub & !hasOtherGlobalClub) {
				return nbr;
			} else if (hasOtherClub && hasOtherGlobalClub && lastResort == null) {
				lastResort = nbr;
			}
		}

		// The fallback key is evaluated before coalesce, so lodgers must not be empty; in lodge it
		// holds this club's own dorms, of which there are more than count.
		return Util.coalesce(lastResort, lodgers.keySet().iterator().next());
	}

	@Override
	public Collection<Category> getCategories() {
		// A set collapses several teams of the same category into one entry.
		Set<Category> categories = new HashSet<Category>();
		
		for (TeamLodger team : getTeams()) {
			categories.add(team.getEntity().getCategory());
		}
		
		return categories;
	}

	@Override
	public TeamLodger getTeamLodger(Team t) {
		// Scans freshly queried teams; returns null when the team is not lodged here.
		for (TeamLodger tl : getTeams()) {
			if (tl.getEntity().equals(t)) 
				return tl;
		}
		return null;
	}

	@Override
	public void splitPerTeam() {
		// The first team stays on this entity; every other team gets a new lodging entity for the
		// same registration club and alternative.
		List<TeamLodger> teams = getTeams();
		
		TeamLodger thisOne = Util.first(teams);
		teams.remove(thisOne);

		Lodging lodging = getLodging();
		
		for (TeamLodger tl : teams) {
			// The new entity has to exist before move runs, since the move is issued against it.
			LodgingRegClubImpl newClub = EntityFactory.construct(LodgingRegClubImpl.class,getEntity(),getLodgingAlternative());
			move.runQuery(newClub, tl.getEntity());
			
			// New entities are lodged in the registration club's edition, and only when this
			// entity already has a lodging.
			if (lodging != null) {
				lodging.lodge(getEntity().getEdition(), newClub);
			}
		}
	}
	
	/**
	 * Moves the team onto this lodging entity through the same database function that splitPerTeam
	 * uses.
	 */
	public void moveHere(Team team) {
		move.runQuery(this, team);
	}
}
