/*
 * Abstract base for schedule rules of an edition and subcup, stored in sched.schedulerules. Each
 * rule names the teams, divisions and categories it targets and carries a JSON payload read and
 * written with Gson. Target ids are held as integer lists parsed from JSON columns, and every
 * getter turns them into entities again. affectsMatch checks the match's division, then its local
 * category, then each side that is a Team through affectsTeam. getRules with a match uses
 * affectsMatch to keep only the rules that touch that match.
 */
package modules.schedule.impl;

import com.google.common.base.Predicate;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import common.Util;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.DivisionImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.SubCupImpl;
import modules.cup.impl.TeamImpl;
import modules.schedule.iface.ScheduleRule;

@EntityTable(value = "sched.schedulerules")
public abstract class ScheduleRuleImpl extends EntityImpl implements ScheduleRule {
	private static final long serialVersionUID = 34577781L;
	
	/**
	 * Ordered by id, so rules come back in a fixed order for a given edition and subcup.
	 */
	private static final Query getRules = new Query(ScheduleRuleImpl.class,0,"SELECT * FROM sched.scheduleRules WHERE editionid = %d AND subcupId = %d ORDER BY id");
	
	public static List<ScheduleRuleImpl> getRules(Edition edition, SubCup subCup) {
		return getRules.getEntities(ScheduleRuleImpl.class, edition,subCup);
	}
	/**
	 * Loads every rule of the pair, then keeps those whose affectsMatch returns true. The match is
	 * final so the anonymous predicate can capture it.
	 */
	public static List<ScheduleRuleImpl> getRules(Edition edition, SubCup subCup,final Match m) {
		List<ScheduleRuleImpl> allRules = getRules(edition,subCup);
		return Util.filter(allRules, new Predicate<ScheduleRuleImpl>() {
			@Override
			public boolean apply(ScheduleRuleImpl input) {
				return input.affectsMatch(m);
			}
		});
	}

	private String name;
	private String data;
	private List<Integer> categories;
	private List<Integer> teams;
	private List<Integer> divisions;
	private int subcupId;
	private int editionId;
	private boolean disabled;
	
	public ScheduleRuleImpl(DataSet rs) {
		super(rs);
		this.editionId = rs.getInt("editionId");
		this.subcupId = rs.getInt("subcupId");
		this.disabled = rs.isTrue("disabled");
		this.data = rs.getString("data");
		// Each JSON column is parsed as a list of integers, with a new empty ArrayList passed as
		// the fallback.
		this.categories = rs.deserializeJson("categories", new ArrayList<Integer>(), new TypeToken<List<Integer>>() {}.getType());
		this.teams = rs.deserializeJson("teams", new ArrayList<Integer>(), new TypeToken<List<Integer>>() {}.getType());
		this.divisions = rs.deserializeJson("divisions", new ArrayList<Integer>(), new TypeToken<List<Integer>>() {}.getType());
		this.name = rs.getString("name");
	}
	
	
	
	
	@Override
	public List<Category> getCategories() {
		// Unlike getTeams and getDivisions, the converted list is not passed through Util.notNull.
		return Util.convertList(categories, new Util.Converter<Integer, Category>() {
			@Override
			public Category convert(Integer s) {
				return CategoryImpl.SQL.getEntity(s);
			}
		});
	}
	
	@Override
	public void setCategories(List<Category> categories) {
		this.categories = Util.convertList(categories, new Util.Converter<Category, Integer>() {
			@Override
			public Integer convert(Category s) {
				return s.getId();
			}
		});
		// The id list is replaced in memory first and then written as JSON, so the getters see the
		// new ids right away.
		setJson("sched.schedulerules","categories", this.categories);
	}

	@Override
	public List<Team> getTeams() {
		return Util.notNull(Util.convertList(teams,new Util.Converter<Integer,Team>() {
			@Override
			public Team convert(Integer s) {
				return TeamImpl.SQL.getEntity(s);
			}
		}));
	}
	
	@Override
	public void setTeams(Collection<Team> teams) {
		this.teams = Util.convertList(teams, new Util.Converter<Team, Integer>() {
			@Override
			public Integer convert(Team s) {
				return s.getId();
			}
		});
		setJson("sched.schedulerules","teams", this.teams);
	}
	
	@Override
	public List<Division> getDivisions() {
		return Util.notNull(Util.convertList(divisions, new Util.Converter<Integer, Division>() {
			@Override
			public Division convert(Integer s) {
				return DivisionImpl.SQL.getEntity(s);
			}
		}));
	}
	
	@Override
	public void setDivisions(Collection<Division> divisions) {
		this.divisions = Util.convertList(divisions, new Util.Converter<Division, Integer>() {
			@Override
			public Integer convert(Division s) {
				return s.getId();
			}
		});
		setJson("sched.schedulerules","divisions", this.divisions);
	}

	@Override
	public Edition getEdition() {
		return EditionImpl.SQL.getEntity(editionId);
	}
	@Override
	public SubCup getSubcup() {
		return SubCupImpl.SQL.getEntity(subcupId);
	}

	@Override
	public <T> T getData(Class<T> clazz) {
		// Null or empty data yields a fresh instance built with the class's no-argument
		// constructor, and reflection failures are rethrown as RuntimeException. Otherwise the
		// stored JSON is parsed with Gson.
		if(Util.isNullOrEmpty(data)) {
			try {
				return clazz.newInstance();
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		} else
			return new Gson().fromJson(data, clazz);
	}

	@Override
	public void setData(Object data) {
		// The serialized string is kept both in the field and in the column, so a later getData
		// reads the new value.
		this.data = new Gson().toJson(data);
		set("sched.schedulerules", "data", this.data);
	}
	
	@Override
	public boolean affectsTeam(Team team) {
		// Checks run in order: direct team, then the team's division, then its category. The first
		// hit returns true, and each check resolves all stored ids again.
		if(getTeams().contains(team)) {
			return true;
		} else if(getDivisions().contains(team.getDivision()))
			return true;
		else if(getCategories().contains(team.getCategory())) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean affectsMatch(Match match) {
		// Division and local-category checks on the match's round come before the team checks. A
		// home or away side that is not a Team skips affectsTeam.
		if(getDivisions().contains(match.getRound().getDivision()))
			return true;
		if(getCategories().contains(match.getRound().getDivision().getLocalCategory()))
			return true;
		Entity home = match.getHomeTeam();
		Entity away = match.getAwayTeam();
		if(home instanceof Team) {
			if(affectsTeam((Team) home))
				return true;
		} 
		
		if(away instanceof Team) {
			if(affectsTeam((Team) away))
				return true;
		} 
		
		return false;
	}

	@Override
	public void setName(String name) {
		easySet("name",name);
	}

	@Override
	public String getNameString() {
		return name;
	}


	@Override
	public void setDisabled(boolean disabled) {
		easySet("disabled",disabled);
	}


	@Override
	public boolean isDisabled() {
		return disabled;
	}


	@Override
	public boolean isEnabled() {
		// Simply the negation of the disabled flag loaded from the row.
		return !isDisabled();
	}

}
