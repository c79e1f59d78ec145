/*
 * Immutable, serializable records that describe a cup for export: categories, clubs with their
 * addresses, teams, players, divisions with standings tables, locations, match rounds, matches and
 * match events. Records refer to each other by plain int ids such as category_id, club_id, team_id
 * and match_id. Addresses, locations, rounds and match team references are nested directly as
 * objects instead. Multilingual names are carried as ForzaTranslatedName maps, built from a Name
 * when the record is created. Each record class keeps its data in public final fields that its
 * constructor sets once.
 */
package common.forza;

import common.name.Format;
import common.name.Name;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.iface.Text;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Stage;
import modules.cup.impl.BaseTeamImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.results.iface.Goal;

/**
 * Only a container; every type inside is static nested, so it can be created without a ForzaModel
 * instance.
 */
public class ForzaModel {
	
	/**
	 * Value of ForzaTeam.team_type; the constants carry no behaviour of their own.
	 */
	public enum ForzaTeamType {
		team, group, best;
	}
	
	public enum ForzaGroupType {
		group, playoff;
	}
	
	/**
	 * Map from language code to the name's text in that language. The Name is formatted once with
	 * openFormat and formats, and the resulting Text is then asked for each language in
	 * otherLanguages. An empty list gives an empty map, and two languages with the same code leave
	 * only the later one's text. Being a HashMap, it stays mutable and is serializable along with
	 * the records that hold it.
	 */
	public static class ForzaTranslatedName extends HashMap<String, String> {
		public ForzaTranslatedName(Name name, String openFormat, Format formats, List<Language> otherLanguages) {
			Text t = name.format(openFormat, formats);
			for (Language l : otherLanguages) {
				String text = t.get(l);
				this.put(l.getCode(), text);
			}
		}
	}
	
	public static class ForzaAddress implements Serializable {
		public final String street;
		public final String postal;
		public final String city;
		public final String nation;
		/**
		 * The array is stored as passed, not copied, so its contents can still change through the
		 * caller's reference even though the field is final.
		 */
		public final double[] gps;
		public ForzaAddress(String street, String postal, String city, String nation, double[] gps) {
			super();
			this.street = street;
			this.postal = postal;
			this.city = city;
			this.nation = nation;
			this.gps = gps;
		}
	}
	
	public static class ForzaCategory implements Serializable {
		public final int id;
		public final String name;
		public final String short_name;
		public final int age;
		public final Category.Gender gender;
		public ForzaCategory(int id, String name, String shortName, int age, Category.Gender gender) {
			super();
			this.id = id;
			this.name = name;
			this.short_name = shortName;
			this.age = age;
			this.gender = gender;
		}
	}
	
	/**
	 * Teams point back at a club through ForzaTeam.club_id, which matches this id.
	 */
	public static class ForzaClub implements Serializable {
		public final int id;
		public final String name;
		public final ForzaAddress address;
		public ForzaClub(int id, String name, ForzaAddress address) {
			super();
			this.id = id;
			this.name = name;
			this.address = address;
		}
	}
	
	/**
	 * category_id matches a ForzaCategory.id, and club_id, when set, matches a ForzaClub.id.
	 */
	public static class ForzaTeam implements Serializable {
		public final int id;
		public final ForzaTeamType team_type;
		public final String name;
		public final ForzaTranslatedName translated_name;
		public final int category_id;
		/**
		 * Boxed so it can be null; only the five-argument constructor leaves it null, for a team
		 * with no club.
		 */
		public final Integer club_id;
		/**
		 * The int argument is autoboxed, so a team built through this constructor always has a
		 * non-null club_id.
		 */
		public ForzaTeam(int id, ForzaTeamType team_type, String name, ForzaTranslatedName translated_name, int category_id, int club_id) {
			super();
			this.id = id;
			this.team_type = team_type;
			this.name = name;
			this.translated_name = translated_name;
			this.category_id = category_id;
			this.club_id = club_id;
		}
		public ForzaTeam(int id, ForzaTeamType team_type, String name, ForzaTranslatedName translated_name, int category_id) {
			super();
			this.id = id;
			this.team_type = team_type;
			this.name = name;
			this.translated_name = translated_name;
			this.category_id = category_id;
			this.club_id = null;
		}
	}
	
	public static class ForzaPlayer implements Serializable {
		public final int id;
		public final int team_id;
		public final String name;
		/**
		 * Boxed so a player without a shirt number can hold null.
		 */
		public final Integer shirt_nr;
		public ForzaPlayer(int id, int team_id, String name, Integer shirt_nr) {
			super();
			this.id = id;
			this.team_id = team_id;
			this.name = name;
			this.shirt_nr = shirt_nr;
		}
	}
	
	/**
	 * One row of a division's standings. Every figure is stored as given and nothing is derived,
	 * so points, rank and the won/tied/lost split are not checked against played or against each
	 * other.
	 */
	public static class ForzaTeamTableEntry implements Serializable {
		public final int rank, team_id;
		public final String team_name;
		public final int played, won, tied, lost, points, goals_won, goals_lost;
		public ForzaTeamTableEntry(int rank, int team_id, String team_name, int played, int won, int tied, int lost, int points, int goals_won, int goals_lost) {
			super();
			this.rank = rank;
			this.team_id = team_id;
			this.team_name = team_name;
			this.played = played;
			this.won = won;
			this.tied = tied;
			this.lost = lost;
			this.points = points;
			this.goals_won = goals_won;
			this.goals_lost = goals_lost;
		}
	}
	
	/**
	 * The stage is described inline by stage_name, stage_type and stage_rank rather than by an id,
	 * and team_table holds the standings rows.
	 */
	public static class ForzaDivision implements Serializable {
		public final int id;
		public final int category_id;
		public final String stage_name;
		public final Stage.StageType stage_type;
		public final int stage_rank;
		public final ForzaGroupType group_type;
		public final String name;
		public final ForzaTranslatedName translated_name;
		public final int rank;
		/**
		 * The list is kept by reference, so later changes to the caller's list are seen through
		 * this record.
		 */
		public final List<ForzaTeamTableEntry> team_table;
		public ForzaDivision(int id, int category_id, String stage_name, Stage.StageType stage_type, int stage_rank,
				ForzaGroupType group_type, String name, ForzaTranslatedName translated_name, int rank, List<ForzaTeamTableEntry> team_table) {
			super();
			this.id = id;
			this.category_id = category_id;
			this.stage_name = stage_name;
			this.stage_type = stage_type;
			this.stage_rank = stage_rank;
			this.group_type = group_type;
			this.name = name;
			this.translated_name = translated_name;
			this.rank = rank;
			this.team_table = team_table;
		}
	}
	
	public static class ForzaLocation implements Serializable {
		public final int id;
		public final String name;
		public final ForzaAddress address;
		public ForzaLocation(int id, String name, ForzaAddress address) {
			super();
			this.id = id;
			this.name = name;
			this.address = address;
		}
	}
	
	/**
	 * Names what fills one side of a match: either a team or another match, with id read according
	 * to type.
	 */
	public static class ForzaMatchTeamReference implements Serializable {
		public static enum ForzaMatchTeamReferenceType {
			team, match;
			/**
			 * Resolves an entity class id through EntityFactory. BaseTeamImpl or any subclass
			 * gives team, and MatchImpl or any subclass gives match. Any other class gives null,
			 * which callers must handle.
			 */
			public static ForzaMatchTeamReferenceType fromClassId(int classId) {
				Class<? extends EntityImpl> cl = EntityFactory.fetchClass(classId);
				if (BaseTeamImpl.class.isAssignableFrom(cl)) {
					return team;
				} else if (MatchImpl.class.isAssignableFrom(cl)) {
					return match;
				} else {
					return null;
				}
			}
		}
		public final int id;
		public final ForzaMatchTeamReferenceType type;
		public ForzaMatchTeamReference(int id, ForzaMatchTeamReferenceType type) {
			super();
			this.id = id;
			this.type = type;
		}
	}
	
	/**
	 * rank and translated_name are stored as given; the round is referenced from each ForzaMatch
	 * through its round field.
	 */
	public static class ForzaMatchRound implements Serializable {
		public final int id;
		public final int rank;
		public final String name;
		public final ForzaTranslatedName translated_name;
		public ForzaMatchRound(int id, int rank, String name, ForzaTranslatedName translated_name) {
			super();
			this.id = id;
			this.rank = rank;
			this.name = name;
			this.translated_name = translated_name;
		}
	}
	
	/**
	 * category_id and group_id are plain ids. The two team references name the sides, and round
	 * together with rank_in_round places the match within a round.
	 */
	public static class ForzaMatch implements Serializable {
		public final int id;
		public final String match_nr;
		public final int category_id;
		public final int group_id;
		public final ForzaLocation location;
		public final long start_time;
		public final long match_length;
		public final ForzaMatchTeamReference home_team;
		public final ForzaMatchTeamReference away_team;
		public final ForzaMatchRound round;
		public final int rank_in_round;
		public final boolean finished;
		/**
		 * Boxed so they can be null; the constructor decides when they are.
		 */
		public final Integer home_result;
		public final Integer away_result;
		public final ForzaSide winner;
		public ForzaMatch(int id, String match_nr, int category_id, int group_id, ForzaLocation location, long start_time, long match_length, ForzaMatchTeamReference home_team, ForzaMatchTeamReference away_team, ForzaMatchRound round, int rank_in_round, boolean finished, Integer home_result, Integer away_result, ForzaSide winner) {
			super();
			this.id = id;
			this.match_nr = match_nr;
			this.category_id = category_id;
			this.group_id = group_id;
			this.location = location;
			this.start_time = start_time;
			this.match_length = match_length;
			this.home_team = home_team;
			this.away_team = away_team;
			this.round = round;
			this.rank_in_round = rank_in_round;
			this.finished = finished;
			// Results and winner are only kept for finished matches. For example, finished=false
			// with home_result=2, away_result=1 and winner=home still stores null in all three. A
			// non-null result therefore always belongs to a finished match.
			if (finished) {
				this.home_result = home_result;
				this.away_result = away_result;
				this.winner = winner;
			} else {
				this.home_result = null;
				this.away_result = null;
				this.winner = null;
			}
		}
	}
	
	/**
	 * Kinds of ForzaMatchEvent; the event constructors do not check that the fields they fill fit
	 * the chosen kind.
	 */
	public static enum ForzaMatchEventType {
		start, stop, goal, yellow_card, red_card;
	}
	
	public enum ForzaSide {
		home, away, none;
		/**
		 * home and away map across directly; any other value, including null, becomes none.
		 */
		public static ForzaSide fromActor(Goal.Actor actor) {
			if (actor == Goal.Actor.home) return home;
			else if (actor == Goal.Actor.away) return away;
			else return none;
		}
	}
	
	/**
	 * One event within a match, linked by match_id. Which fields are filled depends on the
	 * constructor. Side, team and player data are assigned together or left null, and assist data
	 * is filled only by the constructor that takes it.
	 */
	public static class ForzaMatchEvent implements Serializable {
		public final int id;
		public final int match_id;
		public final ForzaMatchEventType event_type;
		public final ForzaSide side;
		/**
		 * Boxed because the first constructor leaves it null; the other two take an int, so it is
		 * never null for events built through them.
		 */
		public final Integer team_id;
		public final Integer player_shirt_nr;
		public final Integer player_id;
		public final String player_name;
		public final Integer assist_shirt_nr;
		public final Integer assist_id;
		public final String assist_name;
		/**
		 * Both times are stored as given, with no unit conversion or check here.
		 */
		public final long absolute_time;
		public final long relative_time;
		/**
		 * All actor fields are null; only the id, match, type and the two times are set.
		 */
		public ForzaMatchEvent(int id, int match_id, ForzaMatchEventType event_type, long absolute_time, long relative_time) {
			super();
			this.id = id;
			this.match_id = match_id;
			this.event_type = event_type;
			this.side = null;
			this.team_id = null;
			this.player_shirt_nr = null;
			this.player_id = null;
			this.player_name = null;
			this.assist_shirt_nr = null;
			this.assist_id = null;
			this.assist_name = null;
			this.absolute_time = absolute_time;
			this.relative_time = relative_time;
		}
		/**
		 * Event with a player and an assisting player; the scorer_* parameters fill the player_*
		 * fields.
		 */
		public ForzaMatchEvent(int id, int match_id, ForzaMatchEventType event_type, ForzaSide side, int team_id, Integer scorer_shirt_nr, Integer scorer_id, String scorer_name, Integer assist_shirt_nr, Integer assist_id, String assist_name, long absolute_time, long relative_time) {
			super();
			this.id = id;
			this.match_id = match_id;
			this.event_type = event_type;
			this.side = side;
			this.team_id = team_id;
			this.player_shirt_nr = scorer_shirt_nr;
			this.player_id = scorer_id;
			this.player_name = scorer_name;
			this.assist_shirt_nr = assist_shirt_nr;
			this.assist_id = assist_id;
			this.assist_name = assist_name;
			this.absolute_time = absolute_time;
			this.relative_time = relative_time;
		}
		/**
		 * Event with a player but no assist, so the three assist fields stay null.
		 */
		public ForzaMatchEvent(int id, int match_id, ForzaMatchEventType event_type, ForzaSide side, int team_id, Integer shirt_number, Integer player_id, String player_name, long absolute_time, long relative_time) {
			super();
			this.id = id;
			this.match_id = match_id;
			this.event_type = event_type;
			this.side = side;
			this.team_id = team_id;
			this.player_shirt_nr = shirt_number;
			this.player_id = player_id;
			this.player_name = player_name;
			this.assist_shirt_nr = null;
			this.assist_id = null;
			this.assist_name = null;
			this.absolute_time = absolute_time;
			this.relative_time = relative_time;
		}
	}
}
