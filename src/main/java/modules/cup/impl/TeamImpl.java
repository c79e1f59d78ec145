/*
 * Represents a registered team row from cm.entityView_teams, adding to BaseTeamImpl the owning
 * registration club, a numeric suffix, an optional free-text name and a suffixed flag. Static
 * Query helpers find teams by club, by edition and sub-cup, or by club, category and suffix, and
 * find a team's nation through its club. getName builds a CompositeName whose parts are filled
 * lazily by holders, so club, area, division and players are read only when the name is used.
 * Setters write the field and the cm.teams column together; setName reloads the row afterwards to
 * take the suffixed value from it.
 */
package modules.cup.impl;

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
import java.util.Calendar;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Location;
import modules.common.iface.Nation;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.NameClub;
import modules.cup.iface.Player;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.Teamleader;
import modules.regman.collection.PostCollection;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.schedule.impl.TeamAreaWrapper;

@EntityTable("cm.teams")
public class TeamImpl extends BaseTeamImpl implements Team {
	private static final long serialVersionUID = 4265735554922317943L;
	@Taint public static Query addPlayer = new Query(TeamImpl.class, 1, 
			"SELECT cm.insert_teamPlayer(0, %d, %d)");

	public static List<Team> byRegClub(RegistrationClub regClub) {return getByRegClub.getEntities(Team.class, regClub);}
	private static final Query getByRegClub = new Query(TeamImpl.class, 2, 
			"SELECT * FROM cm.entityView_teams WHERE clubId = %d");
	public static List<Team> byEdition(Edition edition, SubCup subcup) { return getByEdition.getEntities(Team.class, edition, subcup); }
	/**
	 * Rows come sorted by category age, gender and name, then club name and suffix, so teams of
	 * one category stay together.
	 */
	private static final Query getByEdition = new Query(TeamImpl.class, 1931232, 
			"SELECT t.* FROM cm.entityView_teams AS t, cm.categories AS c, club.registrationclubs AS rc WHERE t.editionId = %d AND t.subcupId = %d"+
			"	AND t.categoryId = c.id AND t.clubId = rc.id" + 
			"    ORDER BY c.age, c.gender, c.name, rc.name, t.suffix");

	/**
	 * Club, category and suffix fill the three %d placeholders in that order.
	 */
	public static Team byRegClub(RegistrationClub regClub, Category cat, int suffix) {return (Team) getByRegClubAndSuffix.getEntity(regClub, cat,suffix);}
	private static final Query getByRegClubAndSuffix = new Query(TeamImpl.class, 3, 
			"SELECT * FROM cm.entityView_teams WHERE clubId = %d AND categoryId = %d AND suffix = %d");

	/**
	 * The nation is reached through the club: teams.clubId leads to the registration club, whose
	 * nationId selects the nation row.
	 */
	public static Nation getNation(int teamId) { return (Nation) query_getTeamNation.getEntity(teamId); }
	@Cached({Taints.general, Taints.registrationClub})
	private static final Query query_getTeamNation = new Query(TeamImpl.class, 5,
			"SELECT nations.* FROM entityView_nations AS nations, cm.teams, club.registrationClubs AS regClubs WHERE"+
			"\tteams.id = %d AND teams.clubId = regClubs.id AND regClubs.nationId = nations.id ");

	private int clubId;

	private int suffix;
	/**
	 * getName prints the suffix only when this flag is true and the suffix is non-zero.
	 */
	private boolean suffixed;
	/**
	 * Optional free-text name; null or blank means no textSuffix part is shown.
	 */
	private String name;

	public TeamImpl(DataSet rs) {
		super(rs);
		clubId   = rs.getInt("clubId");
		suffix   = rs.getInt("suffix");
		suffixed = rs.isTrue("suffixed");
		name     = rs.getString("name");
	}

	@Override public RegistrationClub getRegClub() { return (RegistrationClub) RegistrationClubImpl.SQL.getEntity(clubId); }
	@Override public void setRegClub(RegistrationClub club) {clubId = club.getId(); set("cm.teams", "clubId", clubId); }

	@Override public int suffix() {return suffix;}
	@Override public void setSuffix(int suffix) {
		this.suffix = suffix;
		set("cm.teams", "suffix", suffix);
	}

	/**
	 * Returns the first team sub-post related to this team's id, or null when there is none.
	 */
	@Override public TeamSubPostWrapper getSubPostWrapper() { 
		PostCollection<TeamSubPostWrapper> posts = PostWrapper.getEntityPosts(getId(), PostImpl.RelationTypes.Team);
		for (TeamSubPostWrapper tspw : posts) return tspw;
		return null;
	}

	@Override public boolean isPseudo() { return false; }

	@Override public Name getName() {
		// The club's name, looked up by clubId and editionId, is the base of the composite; each
		// part added below is a key that a format can select.
		final CompositeName cn = new CompositeName(NameHolder.entity(RegistrationClubImpl.SQLAll, clubId, editionId));
		cn.add("type", "team");
		cn.add("rank", NameValueHolder.setting(this, "rank", 1));
		cn.add("id", NameValueHolder.simple(""+id));
		// Suffix 0 counts as no suffix: suffix 2 with suffixed true adds "2", while suffix 2 with
		// suffixed false adds nothing.
		if (suffix != 0 && suffixed) cn.add("suffix", NameValueHolder.simple(""+suffix));
		cn.add("realTeam", new NameHolder() { 
			@Override public Name get() { 
				Team t = getRealTeam();
				if (t != null) return t.getName();
				return null; 
			}
		});
		cn.add("textSuffix", new NameValueHolder() { 
			@Override public String get() { 
				// Shown only when the trimmed name is non-empty and differs from the trimmed
				// "name" part of this composite, so a matching name is not repeated.
				if (name != null && !name.trim().equals("") && !cn.get("name").trim().equals(name.trim())) return name.trim();
				return null;
			} 
		});

		cn.add("area", new NameHolder() {
			@Override public Name get() {
				// The area is looked up only for cups using the lodging-schedule module;
				// otherwise, or when no area is found, this part is null.
				if (getEdition().getCup().uses(Cup.Modules.lodgingSchedule)) {
					Location area = new TeamAreaWrapper(TeamImpl.this).getArea();
					if (area != null) return area.getName();
				}
				return null;
			}
		});
		cn.add("category", NameHolder.entity(CategoryImpl.SQL, categoryId));
		cn.add("stage",    NameHolder.entity(StageImpl.SQL   , stageId));
		cn.add("subCup",   NameHolder.entity(SubCupImpl.SQL  , subCupId));
		cn.add("division", new NameHolder() { 
			@Override public Name get() { return getDivision() == null ? null : getDivision().getName(); } 
		});
		cn.add("players", new NameValueHolder() {
			@Override public String get() { 
				// Only public players count. Exactly one player uses the full last-and-first
				// pattern; any other count, zero included, goes through Util.join with "/" between
				// entries and the 'first..single..up' pattern.
				List<Player> players = PlayerImpl.onlyPublicPlayers(getPlayers());
				if (players.size() == 1) return players.get(0).getName().format("<'name' format='last..up'> <'name' format='first..up'>");
				else                     return Util.join(players, "<'name' format='last..up'> "+
						"<'name' format='first..single..up'>", "/", "/"); }
		});
		return cn;
	}

	/**
	 * Rank lives in the entity's "rank" setting, the same one getName reads with 1 passed to its
	 * holder.
	 */
	@Override public int getRank()            { return getSetting("rank").getInt(); }
	@Override public void setRank(int rank)   { getSetting("rank").set(rank); }

	@Override public int compareTo(Object o) {
		// Any object that is not a TeamImpl compares as equal (0).
		if (!(o instanceof TeamImpl)) return 0;

		TeamImpl t = (TeamImpl) o;

		Category otherCat = t.getCategory();
		Category cat = getCategory();

		// All five comparisons are computed first, each loading categories; the nested ifs then
		// return the first non-zero one in the order gender, age, category name, team name,
		// suffix.
		int genderCmp = cat.getGender().compareTo(otherCat.getGender());
		int ageCmp = new Integer(cat.getAge()).compareTo(otherCat.getAge());
		int cNameCmp = cat.getName().get("name").compareTo(t.getCategory().getName().get("name"));
		// Null names count as empty strings, so a null name and an empty one tie.
		int nameCmp = Util.coalesce(name, "").compareTo(Util.coalesce(t.name, ""));
		int suffixCmp = new Integer(suffix()).compareTo(t.suffix());

		if (genderCmp == 0) {
			if (ageCmp == 0) {
				if (cNameCmp == 0) {
					if (nameCmp == 0) {
						return suffixCmp;
					} else {
						return nameCmp;
					}
				} else {
					return cNameCmp;
				}
			} else {
				return ageCmp;
			}
		} else {
			return genderCmp;
		}

	}

	@Override public Nation getNation() { return getNation(getId()); }

	@Override public boolean isSuffixed() { return suffixed; }

	@Override
	public boolean setName(String name) {
		// modified is worked out before any write, from Util.coalesceString of the old and new
		// values.
		boolean modified = !Util.equals(Util.coalesceString(this.name), Util.coalesceString(name));
		// A null name, or an empty one while a name is stored, clears the column to null. Any
		// other value unequal to the stored one, including an empty one while none is stored, is
		// written as given. An equal value writes nothing.
		if (name == null || (name.isEmpty() && this.name != null)) {
			this.name = null; set("cm.teams", "name", this.name);
			// The row is reloaded after the write so that suffixed matches what the view reports
			// for the new name.
			Team team = (Team) EntityFactory.reload(this);
			suffixed = team.isSuffixed();
		} else if (name != null && !name.equals(this.name)) {
			this.name = name; set("cm.teams", "name", name);
			Team team = (Team) EntityFactory.reload(this);
			suffixed = team.isSuffixed();
		}
		return modified;
	}

	@Override public List<Team> getCorrespondingTeam(Edition earlier) {
		// The club's name club is rebased onto the earlier edition and this team's sub-cup; if
		// none matches, the result is an empty list.
		NameClub nc = getRegClub().getNameClub().rebase(earlier, getSubCup());
		if (nc == null) return new ArrayList<Team>();

		SubCup subcup = getSubCup();
		List<Team> teams = nc.getTeams();
		if (teams.isEmpty()) return new ArrayList<Team>();

		Edition now = getEdition();
		// Categories age with the editions: a first date three years later gives ageDiff 3, so an
		// age-15 category looks for age 12 in the earlier edition.
		int ageDiff = Util.createFromDate(now.getFirstDate()).get(Calendar.YEAR) - Util.createFromDate(earlier.getFirstDate()).get(Calendar.YEAR);

		Category category = getCategory();
		Category.Gender gender = category.getGender();
		int age = category.getAge() - ageDiff;
		// The earlier category is matched by sub-cup, edition, the same gender and the shifted
		// age; if none exists the list stays empty.
		Category old = (Category) CategoryImpl.getCategoriesByGenderAndAge.getEntity(subcup, earlier, gender, age);

		List<Team> list = new ArrayList<Team>();
		if (old != null) {
			for (Team team : teams) {
				if (team.getCategoryId() == old.getId()) list.add(team);
			}
		}
		
		return list;
	}

	/**
	 * A real team is its own real team, so getName's realTeam part repeats this team's name.
	 */
	@Override public Team getRealTeam() { return this; }
	@Override public boolean isHidden() { return false; }

	@Override public List<Teamleader> getTeamleaders() {return TeamleaderImpl.getTeamleaders(this);}
	@Override public List<Player> getPlayers() { return PlayerImpl.getPlayers(this); }
}
