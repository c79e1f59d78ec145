/*
 * A scheduling rule scoped to an edition and subcup and to chosen categories, teams and divisions;
 * it carries free-form data, says whether it affects a given team or match, and adds constraints
 * to a ConstraintScheduler.
 */
package modules.schedule.iface;

import algorithm.schedule.ConstraintScheduler;

import java.util.Collection;
import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;

public interface ScheduleRule extends Entity
{
	public List<Category> getCategories();
	public void setCategories(List<Category> rules);
	public List<Team> getTeams();
	public void setTeams(Collection<Team> teams);
	public List<Division> getDivisions();
	public void setDivisions(Collection<Division> divisions);
	public void setName(String name);
	public String getNameString();
	public Edition getEdition();
	public SubCup getSubcup();
	public Object getData();
	/**
	 * Typed read of the stored data object, for callers that know its class.
	 */
	public <T> T getData(Class<T> type);
	public void setData(Object data);
	public String getDescription();
	public boolean affectsTeam(Team team);
	public boolean affectsMatch(Match match);
	public void imposeConstraints(ConstraintScheduler scheduler);
	public void setDisabled(boolean disabled);
	public boolean isDisabled();
	
	public boolean isEnabled();
}
