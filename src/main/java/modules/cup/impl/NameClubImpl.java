/*
 * Represents a club name scoped to one nation, edition and sub-cup, built from a row of the
 * name-club database view and linked to registration clubs, teams and locations. Static Query
 * fields look up instances by name, nation, edition with sub-cup, or an id list, and the static
 * wrappers return their results. Most other details, such as address, colours, image type and
 * check-in state, come from the linked registration clubs, which are fetched again on every call.
 * Location links are added and removed through database functions whose queries carry the nameClub
 * taint annotation.
 */
package modules.cup.impl;

import com.google.common.base.Predicate;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Color;
import modules.common.iface.Location;
import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.PhysicalAddress;
import modules.common.impl.PhysicalAddressImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.regman.collection.PostCollection;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.service.ClubImageService;

import org.apache.commons.lang.StringUtils;

@EntityTable("club.nameClubs")
@Taint(Taints.nameClub)
@Cached(Taints.nameClub)
public class NameClubImpl extends EntityImpl implements NameClub {

	/**
	 * Matches on the normalized form, so the caller must pass a name that has already gone through
	 * ClubUtils.normalizeClubName; the four placeholders are filled in argument order.
	 */
	@Cached(Taints.nameClub)
	private static Query query_byName = new Query(NameClubImpl.class, 0, "SELECT * FROM club.entityView_nameClubs "
			+ "WHERE normalizedName = '%s' AND nationId = %d AND editionId = %d AND subCupId = %d");
	@Cached(Taints.nameClub)
	private static Query query_byNameStrict = new Query(NameClubImpl.class, 1276120, "SELECT * FROM club.entityView_nameClubs "
			+ "WHERE name = '%s' AND nationId = %d AND editionId = %d AND subCupId = %d");
	
	/** Looks up by normalized name first, then falls back to the exact name. */
	public static NameClub byName(String name, Nation nation, Edition edition, SubCup subCup) {
		// The normalized lookup runs first so that spelling variants of one club resolve to the
		// same row. Only when it finds nothing is the raw name tried against the exact name
		// column. The result is null if neither query matches.
		String nname = ClubUtils.normalizeClubName(name);
		NameClub nc = (NameClub) query_byName.getEntity(nname,nation,edition,subCup);
		if (nc==null) nc = (NameClub) query_byNameStrict.getEntity(name,nation,edition,subCup);
		return nc;
	}
	
	@Cached(Taints.nameClub)
	private static Query query_byNation = new Query(NameClubImpl.class, 1, "SELECT * FROM club.entityView_nameClubs "
			+ "WHERE nationId = %d AND editionId = %d AND subCupId = %d");
	
	public static List<NameClub> byNation(Nation nation, Edition edition, SubCup subCup) {
		return query_byNation.getEntities(NameClub.class, nation,edition,subCup);
	}
	
	@Cached(Taints.nameClub)
	public static Query query_byEdSc = new Query(NameClubImpl.class, 2,
			"SELECT * FROM club.entityView_nameClubs "
			+ "WHERE editionId = %d AND subCupId = %d"
			);
	
	public static List<NameClub> byEditionSubCup(Edition edition, SubCup subCup) {
		return query_byEdSc.getEntities(NameClub.class, edition, subCup);
	}
	
	@Cached(Taints.nameClub)
	public static Query SQLAll = new Query(NameClubImpl.class, 3, "SELECT * FROM club.entityview_nameClubs");
	
	@Cached(Taints.nameClub)
	private static final Query byIds = new Query(NameClubImpl.class, 4,
			"SELECT * FROM club.entityview_nameclubs WHERE id IN (%s)" 
			);
	
	public static List<NameClub> byIds(List<Integer> ids) {
		return byIds.getEntities(NameClub.class, ids);
	}
	
	/**
	 * Arguments go to EntityFactory in the same order as the constructor columns, so name, nation,
	 * edition and sub-cup must not be swapped.
	 */
	public static NameClub construct(String name, Nation nation, Edition edition, SubCup subCup) {
		NameClubImpl nc = EntityFactory.construct(NameClubImpl.class,name,nation,edition,subCup);
		return nc;
	}
	
	/**
	 * Only the ids of the edition, sub-cup and nation are kept. The matching getters below resolve
	 * them through EntityFactory each time they are called.
	 */
	public NameClubImpl(DataSet ds) {
		super(ds);
		editionId = ds.getInt("editionId");
		subCupId = ds.getInt("subCupId");
		name = ds.getString("name");
		normalizedName = ds.getString("normalizedName");
		nationId = ds.getInt("nationId");
	}


	
	@Override
	public Edition getEdition() {
		return EntityFactory.get(editionId,EditionImpl.class);
	}

	@Override
	public SubCup getSubCup() {
		return EntityFactory.get(subCupId,SubCupImpl.class);
	}

	@Override
	public Nation getNation() {
		return EntityFactory.get(nationId,NationImpl.class);
	}

	@Override
	public String getNameString() {
		return name;
	}
	
	/**
	 * Id, names, the tabu-word variants and the address are computed eagerly, and the address
	 * alone loads every registration club. The nation and team count are wrapped in holders, so
	 * their lookups run only when a holder's get is invoked. splitOnTabuSuffix returns the body at
	 * index 0 and the suffix at index 1.
	 */
	@Override
	public Name getName() {
		CompositeName n = new CompositeName();
		n.add("id", id);
		n.add("name",name);
		n.add("normalizedName", normalizedName);
		n.add("cleanName",ClubUtils.removeTabuWords(name));
		n.add("cleanBody",ClubUtils.splitOnTabuSuffix(name)[0]);
		n.add("dirtySuffix",ClubUtils.splitOnTabuSuffix(name)[1]);
		n.add("address", getAddress().getName());
		n.add("nation", new NameHolder() {
			public Name get() {
				return NameClubImpl.this.getNation().getName();
			}
		});
		n.add("teamCount", new NameValueHolder() {
			public String get() { return "" + NameClubImpl.this.getTeams(true).size(); }
		});
		return n;
	}

	@Override
	public List<RegistrationClub> getRegistrationClubs() {
		return RegistrationClubImpl.byNameClub(this);
	}

	@Override
	public ClubUtils.GlobalNameClub getGlobalNameClub() {
		return new ClubUtils.GlobalNameClub(this.name, this.getNation());
	}

	/**
	 * Keeps this club's name and nation and finds the matching name club in another edition and
	 * sub-cup. It returns null when that combination has no such club.
	 */
	@Override
	public NameClub rebase(Edition ed, SubCup sc) {
		NameClub nc = NameClubImpl.byName(name, getNation(),ed,sc);
		return nc;
	}

	/**
	 * Merges the addresses of all registration clubs in list order, and a later club overrides an
	 * earlier club's non-blank fields. For example, if club A has street X and city Y and club B
	 * has only city Z, the result is street X, city Z. Latitude and longitude are copied from
	 * every club that has an address, so the last such club wins even if its values are empty.
	 * With no addresses the result is an empty PhysicalAddressImpl.
	 */
	@Override
	public PhysicalAddress getAddress() {
		PhysicalAddressImpl physicalAddress = new PhysicalAddressImpl();
		List<RegistrationClub> rcs = getRegistrationClubs();
		for (RegistrationClub rc : rcs) {
			EntityAddressWrapper eaw = rc.getAddress();
			if (eaw.hasAddress()) {
				if (!StringUtils.isBlank(eaw.getStreet())) {
					physicalAddress.setStreet(eaw.getStreet());
				}
				if (!StringUtils.isBlank(eaw.getCity())) {
					physicalAddress.setCity(eaw.getCity());
				}
				if (!StringUtils.isBlank(eaw.getPostal())) {
					physicalAddress.setPostal(eaw.getPostal());
				}
				if (eaw.getNation() != null) {
					physicalAddress.setNation(eaw.getNation());
				}
				physicalAddress.setLatitude(eaw.getLatitude());
				physicalAddress.setLongitude(eaw.getLongitude());
			}
		} 
		return physicalAddress;
	}

	@Override
	public List<Team> getTeams() {
		return getTeams(false);
	}
	
	@Override
	public List<Team> getTeams(boolean onlyWithMatches) {
		// A minimum of 0 makes the match-count condition always true, so every team of the club is
		// returned.
		int minMatches = onlyWithMatches ? 1 : 0;
		return query_getTeams.getEntities(Team.class,this,minMatches);
	}
	
	/**
	 * Teams are linked to this name club through its registration clubs in the relation table. A
	 * match counts whether the team plays at home or away. Results are sorted by category age,
	 * gender and name, then by team name with null treated as empty, then by suffix.
	 */
	@Cached({Taints.general,Taints.nameClub})
	private static final Query query_getTeams = new Query(NameClubImpl.class, 59912,
			"SELECT t.* FROM cm.entityview_teams AS t, club.rel_nameClubs AS rel, cm.categories AS c "
			+ "\tWHERE t.clubId = rel.registrationClubId AND rel.nameClubId = %d AND t.categoryId = c.id"
			+ "\tAND (SELECT count(*) FROM cash.matches WHERE homeId=t.id OR awayId=t.id) >= %d"
			+ "\tORDER BY c.age, c.gender, c.name, COALESCE(t.name,''), t.suffix");

	/**
	 * Until the lot is published for this edition and sub-cup, every team is visible. After that,
	 * a team whose category is already lot-published and that has no match is dropped, while teams
	 * in categories not yet published stay.
	 */
	@Override
	public List<Team> getVisibleTeams() {
		List<Team> teamsWithoutMatches = getTeams(false);
		Edition edition = getEdition();
		SubCup subcup = getSubCup();
		boolean lotPublished = edition.hasStatusTag(subcup,Edition.EditionStatusTags.Lot_published);
		if (!lotPublished) {
			return teamsWithoutMatches;
		}
		
		List<Team> teamsWithMatches = getTeams(true);
		
		// once the lot is published, only teams with matches are shown for published categories
		return Util.filter(teamsWithoutMatches,new Predicate<Team>() {
			@Override
			public boolean apply(Team input) {
				return !input.getLocalCategory().isLotPublished() || teamsWithMatches.contains(input);
			}
		});
	}
	
	@Override
	public List<TeamSubPostWrapper> getTeamSubPostWrappers() {
		// Collects wrapped team posts from every registration club, including ones marked removed,
		// unlike hasCheckedIn.
		List<TeamSubPostWrapper> list = new ArrayList<TeamSubPostWrapper>();
		for (RegistrationClub rc : getRegistrationClubs()) {
			list.addAll(rc.getPostWrapped().getTeams());
		}
		return list;
	}

	@Override
	public String getNormalizedName() {
		return normalizedName;
	}

	/**
	 * Uses the first registration club's image type. When there is no registration club, or it has
	 * no type, basketball sub-cups fall back to jersey and all other sports to shirt.
	 */
	@Override
	public ClubImageService.ClubImageType getClubImageType(SubCup subCup) {
		RegistrationClub rc = Util.first(getRegistrationClubs());
		ClubImageService.ClubImageType type = null;
		if (rc != null) {
			type = rc.getClubImageType();
		}
		if (type == null) {
			if (subCup.getSport().isBasket()) {
				type = ClubImageService.ClubImageType.jersey;
			} else {
				type = ClubImageService.ClubImageType.shirt;
			}
		}
		return type;
	}

	/**
	 * The shirt type and colour getters below all read from the first registration club and return
	 * null when there is none.
	 */
	@Override
	public ClubUtils.ShirtTypes getShirtType() {
		RegistrationClub rc = Util.first(getRegistrationClubs());
		return rc != null ? rc.getShirtType() : null;
	}

	@Override
	public Color getColor1() {
		RegistrationClub rc = Util.first(getRegistrationClubs());
		return rc != null ? rc.getColor1() : null;
	}

	@Override
	public Color getColor2() {
		RegistrationClub rc = Util.first(getRegistrationClubs());
		return rc != null ? rc.getColor2() : null;
	}

	@Override
	public Color getColor3() {
		RegistrationClub rc = Util.first(getRegistrationClubs());
		return rc != null ? rc.getColor3() : null;
	}

	@Override
	public List<Color> getColors() {
		RegistrationClub rc = Util.first(getRegistrationClubs());
		return rc != null ? rc.getColors() : null;
	}

	/**
	 * Returns true if any team that is not marked removed, in any registration club, has checked
	 * in. The loops keep running after the first match, so the result is the same but every team
	 * is still visited.
	 */
	@Override
	public boolean hasCheckedIn() {
		boolean checkin = false;
		for (RegistrationClub rc : getRegistrationClubs()) {
			RegClubPostWrapper rcpw = rc.getPostWrapped();
			PostCollection<TeamSubPostWrapper> teams = rcpw.getTeams().without("removed");
			for (TeamSubPostWrapper tspw : teams) {
				if (tspw.hasCheckedIn()) {
					checkin = true;
				}
			}
		}
		return checkin;
	}

	/**
	 * Joins locations to this club through the name-club location relation table.
	 */
	@Cached({Taints.location,Taints.nameClub})
	private static final Query getLocations = new Query(NameClubImpl.class, 1231234,
			"SELECT l.* FROM public.entityView_locations AS l, club.rel_nameClubLocations AS ncl"	// use entityview here!!!
			+ "\tWHERE ncl.locationId = l.id AND ncl.nameClubId = %d");
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Location> getLocations() {
		return getLocations.getEntities(Location.class, this);
	}

	private static final long serialVersionUID = 2787133494875526249L;
	
	/**
	 * The first argument is a fixed 0, followed by this club and the location. The same argument
	 * order is used by removeLocation.
	 */
	@Taint(Taints.nameClub)
	private static final Query addLocation = new Query(NameClubImpl.class, 12837612, "SELECT club.addNameClubLocation(0,%d,%d)");
	
	@Override
	public void addLocation(Location location) {
		addLocation.runQuery(this,location);
	}
	
	@Taint(Taints.nameClub)
	private static final Query removeLocation = new Query(NameClubImpl.class, 127612, "SELECT club.removeNameClubLocation(0,%d,%d)");
	
	@Override
	public void removeLocation(Location location) {
		removeLocation.runQuery(this,location);
	}

	/**
	 * These fields are set only in the DataSet constructor and are never reassigned in this class.
	 */
	private int editionId, subCupId;
	private String name, normalizedName;
	private int nationId;
}
