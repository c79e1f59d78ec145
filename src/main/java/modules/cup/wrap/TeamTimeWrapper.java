/*
 * Decorates a BaseTeam: every interface method forwards to the wrapped team, and the wrapper adds
 * a list of weekly times plus a comment and a read flag kept as team settings. The times live in
 * cm.rel_teamTimes; reads select them by team id, and writes go through database functions, with
 * those queries marked @Taint. Because getId and equals also forward, the wrapper can stand in
 * anywhere the original team is expected.
 */
package modules.cup.wrap;

import common.cache.Taint;
import common.name.Name;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;

public class TeamTimeWrapper implements BaseTeam {

	private static final long serialVersionUID = 6093704735013665984L;

	private static Query query_getTimes = new Query(TeamTimeWrapper.class,1,
			"SELECT cm.rel_teamTimes.weekTime FROM cm.rel_teamTimes WHERE cm.rel_teamTimes.teamId = %d");

	@Taint
	private static Query query_addTime = new Query(TeamTimeWrapper.class,2,
			"SELECT cm.insert_teamTime(0,%d,%d)\n");

	@Taint
	private static Query query_delTime = new Query(TeamTimeWrapper.class,3,
			"SELECT cm.delete_teamTime(0,%d,%d)");

	@Taint
	private static Query query_clearTimes = new Query(TeamTimeWrapper.class,4,
			"SELECT cm.clear_teamTimes(0,%d)");

	private BaseTeam team;

	public TeamTimeWrapper(BaseTeam team){
		this.team = team;
	}

	public List<Date> getTimes() {
		// The wrapper itself is passed here, and its getId returns the wrapped team's id, so this
		// reads the same rows that the write methods below change.
		DataSet ds = query_getTimes.runQuery(this);
		List<Date> times = new ArrayList<Date>();
		while(ds.next()){
			// weekTime is read as milliseconds for the Date.
			times.add(new Date(ds.getLong()));
		}
		return times;
	}

	public void addTimes(Date... times) {
		addTimes(Arrays.asList(times));
	}
	
	/**
	 * Each date is stored as its epoch-millisecond value with one database call per date; an empty
	 * collection does nothing.
	 */
	public void addTimes(Collection<Date> times) {
		for(Date d: times)
			query_addTime.runQuery(team,d.getTime());
	}

	public void removeTimes(Date... times) {
		for(Date d: times)
			query_delTime.runQuery(team,d.getTime());
	}

	/**
	 * Removes all stored times for the team in one call.
	 */
	public void clearTimes() {
		query_clearTimes.runQuery(team);
	}

	@Override
	public LocalCategory getLocalCategory() {
		return team.getLocalCategory();
	}

	@Override
	public void setCategory(Category category) {
		team.setCategory(category);
	}

	@Override
	public Stage getStage() {
		return team.getStage();
	}

	@Override
	public void setStage(Stage stage) {
		team.setStage(stage);
	}

	@Override
	public SubCup getSubCup() {
		return team.getSubCup();
	}

	@Override
	public Edition getEdition() {
		return team.getEdition();
	}

	@Override
	public boolean isPseudo() {
		return team.isPseudo();
	}

	@Override
	public Division getDivision() {
		return team.getDivision();
	}

	@Override
	public int getId() {
		return team.getId();
	}

	/**
	 * Equality is decided by the wrapped team, so a wrapper compares equal to whatever its team
	 * compares equal to.
	 */
	@Override
	public boolean equals(Entity e) {
		return team.equals(e);
	}

	@Override
	public void remove() {
		team.remove();
	}

	@Override
	public Setting getSetting(String name) {
		return team.getSetting(name);
	}

	/**
	 * Enum keys are looked up by their toString name, so they share the same settings as the
	 * string form.
	 */
	@Override
	public Setting getSetting(Enum e) {
		return getSetting(e.toString());
	}

	@Override
	public Name getName() {
		return team.getName();
	}

	@Override
	public int getRank() {
		return team.getRank();
	}

	@Override
	public RegistrationClub getRegClub() {
		return team.getRegClub();
	}

	public String getComment() {
		return team.getSetting("comment").get();
	}
	/**
	 * True when the "comment" setting holds any non-empty value.
	 */
	public boolean hasComment() {
		return !team.getSetting("comment").get().equals("");
	}
	public boolean isCommentRead() {
		return team.getSetting("CommentRead").isTrue();
	}
	/**
	 * Stored in the "CommentRead" setting, which isCommentRead reads back.
	 */
	public void setCommentRead(boolean read) {
		team.getSetting("CommentRead").set(read);
	}
	@Override
	public int getCategoryId() {
		return team.getCategoryId();
	}

	@Override
	public Team getRealTeam() {
		return team.getRealTeam();
	}

	@Override
	public Category getCategory() {
		return team.getCategory();
	}

	@Override
	public boolean isHidden() {
		return team.isHidden();
	}
}
