/*
 * Reads and writes skill values per user and edition in web.rel_appUserSkills, and builds
 * top-three highscore lists joined with web.appUsers. Which skills apply depends on the cup alpha
 * name of the edition. The two read queries are marked @Cached and the write is marked @Taint, all
 * with Taints.app.
 */
package modules.web.core.rest.tournamentapp;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import modules.cup.iface.Edition;
import modules.web.app.iface.AppUser;

public class SkillsArena
{
	public static class Skills
	{
		/**
		 * These are boxed Integers, so a skill with no stored value stays null instead of 0.
		 */
		public Integer power;
		public Integer accuracy;
		public Integer technique;
		public Integer stamina;
		public Integer reaction;
		public Integer speedshooting;

		public Skills( DataSet ds )
		{
			this.power = ds.getInteger( "power" );
			this.accuracy = ds.getInteger( "accuracy" );
			this.technique = ds.getInteger( "technique" );
			this.stamina = ds.getInteger( "stamina" );
			this.reaction = ds.getInteger( "reaction" );
			this.speedshooting = ds.getInteger( "speedshooting" );
		}

		/**
		 * Leaves every skill null; getSkills returns this when the user has no row for the
		 * edition.
		 */
		public Skills()
		{
		}
	}

	public static class HighscoreItem
	{
		public String name;
		public int score;

		public HighscoreItem( AppUser user, int score_ )
		{
			this.name = user.getDisplayName();
			this.score = score_;
		}
	}

	@Cached(Taints.app)
	private static final Query query_getSkills = new Query( SkillsArena.class, 0, "SELECT * FROM web.rel_appUserSkills WHERE (appUserId, editionId) = (%d,%d)" );

	@Cached(Taints.app)
	private static final Query query_getHighscore = new Query( SkillsArena.class, 1,
		"SELECT skills.%s AS score, appUsers.* FROM web.rel_appUserSkills AS skills, web.appUsers\r\n" +
			"WHERE skills.editionId = %d \r\n" +
			"AND skills.appUserId = appUsers.id\r\n" +
			"AND skills.%s IS NOT NULL \r\n" +
			"ORDER BY skills.%s %s \r\n" +
			"LIMIT 3" );

	@Taint(Taints.app)
	private static final Query query_setUserSkill = new Query( SkillsArena.class, 2, "SELECT web.setAppUserSkill(%d, %d, '%s', %d)" );

	private static final List<String> skillColumns = Arrays.asList( "power", "accuracy", "technique", "stamina", "reaction", "speedshooting" );

	public static Skills getSkills( int appUserId, Edition edition )
	{
		// The edition fills the second %d, and only the first row is used.
		DataSet ds = query_getSkills.runQuery( appUserId, edition );

		if ( ds.next() )
		{
			return new Skills( ds );
		}

		return new Skills();
	}

	public static void setSkill( int appUserId, Edition edition, String skill, int value )
	{
		// Calls the database function web.setAppUserSkill with user id, edition, skill name and
		// value, in that order.
		query_setUserSkill.runQuery( appUserId, edition, skill, value );
	}

	public static List<HighscoreItem> getHighscore( Edition edition, String skill )
	{
		// The skill name is pasted into the SQL as a column name three times, so only the six
		// names in skillColumns are accepted; any other name throws IllegalArgumentException
		// before a query runs.
		if ( !skillColumns.contains( skill ) )
		{
			throw new IllegalArgumentException( "Unknown skill: " + skill );
		}

		// Reaction and technique sort ascending, so their lowest values rank first; the other
		// skills list the highest values first.
		String order = "DESC";
		if ( skill.equals( "reaction" ) )
		{
			order = "ASC";
		}
		if ( skill.equals( "technique" ) )
		{
			order = "ASC";
		}

		// For "power" this gives ORDER BY skills.power DESC LIMIT 3, and rows whose power is null
		// are left out.
		DataSet ds = query_getHighscore.runQuery( skill, edition, skill, skill, order );
		List<HighscoreItem> list = new ArrayList<HighscoreItem>();
		while ( ds.next() )
		{
			int score = ds.getInt( "score" );
			// The row carries the appUsers.* columns, and its entity is cast to AppUser for the
			// display name.
			AppUser user = (AppUser) ds.getEntity();
			list.add( new HighscoreItem( user, score ) );
		}
		return list;
	}


	/**
	 * List available skills for this edition.
	 *
	 * @param edition only editions of the cups 'gothia', 'partille' and 'provapaturneringen' get skill names.
	 * @return names of the skills, empty for other cups
	 */
	public static List<String> getAvailableSkills( Edition edition )
	{
		// Only provapaturneringen lists all six columns of skillColumns; gothia lacks
		// speedshooting, and partille has only that one.
		if ( edition.getCup().getAlphaName().equals( "gothia" ) )
		{
			return Arrays.asList( "power", "accuracy", "technique", "stamina", "reaction" );
		} else if ( edition.getCup().getAlphaName().equals( "partille" ) )
		{
			return Arrays.asList( "speedshooting" );
		} else if ( edition.getCup().getAlphaName().equals( "provapaturneringen" ) )
		{
			return Arrays.asList( "power", "accuracy", "technique", "stamina", "reaction", "speedshooting" );
		}

		return Collections.emptyList();
	}

}
