/*
 * Collects what a parser has pulled out of one free-text query: a gender, an age, a group, an
 * index, date hints, keyword flags, and scored candidate clubs, pages, locations, nations and
 * referees. It then turns those pieces into category and team lookups, probable play days and
 * filters over match lists. Each add method keeps the best score seen so far for its kind and
 * accepts a candidate only above a share of that score, so the order of the add calls changes what
 * is kept. Category, team and date lookups need the edition and subcup given to the four-argument
 * constructor.
 */
package common.search;

import common.FieldObject;
import common.TransientField;
import common.Util;
import common.cache.Cached;
import common.cache.MultiCacheValue;
import common.cache.Taints;
import common.name.Format;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.common.iface.Nation;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.NameClub;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.NameClubImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.referee.iface.Referee;
import modules.schedule.iface.Arena;
import modules.web.website.iface.Page;
import modules.web.website.iface.PageContent;

public class SearchData extends FieldObject implements MultiCacheValue<SearchData>
	{
		/**
		 * Regex fragments matched case-insensitively as whole space-separated words and removed
		 * from the rest of the query; entries such as "an?" or "de.?" match several words each.
		 */
		@TransientField
		private static String[] tabuWords =
												{
														"hf",
														"hk",
														"if",
														"ik",
														"bk",
														"ff",
														"\\w+(förening|förbund|klubb)",
														"handboll",
														"handball",
														"basket",
														"fotboll",
														"klubb",
														"club",
														"tsv",
														"tv",
														"hsg",
														"sv",
														"hc",
														"sc",
														"is",
														"the",
														"an?",
														"in?",
														"show",
														"visa",
														"de.?"
												};

		/**
		 * Teams of one name club in an edition and subcup, found through registration clubs,
		 * across all categories and ordered by category gender then age.
		 */
		@TransientField
		@Cached(
				{
						Taints.general, Taints.registrationClub, Taints.nameClub
				})
		private static final Query getTeams = new Query(
														SearchData.class,
														1,
														"SELECT t.* FROM cm.entityView_teams AS t, \t\t\t\t club.registrationClubs AS rc,\t\t\t\t club.rel_nameclubs AS rel,\t\t\t\t cm.categories AS c\tWHERE t.editionId = %d AND       t.subcupId = %d AND\t\tt.clubId = rc.id AND\t\trc.id = rel.registrationClubId AND\t\trel.nameClubId = %d AND\t\tt.categoryId = c.id \tORDER BY c.gender,c.age"
													);
		/**
		 * Like getTeams but limited to one category gender given as text, ordered by age.
		 */
		@TransientField
		@Cached(
				{
						Taints.general, Taints.registrationClub, Taints.nameClub
				})
		private static final Query getTeamsByGender = new Query(
																SearchData.class,
																2,
																"SELECT t.* FROM cm.entityView_teams AS t, \t\t\t\t club.registrationClubs AS rc,\t\t\t\t club.rel_nameclubs AS rel,\t\t\t\t cm.categories AS c\tWHERE t.editionId = %d AND       t.subcupId = %d AND\t\tt.clubId = rc.id AND\t\trc.id = rel.registrationClubId AND\t\trel.nameClubId = %d AND\t\tt.categoryId = c.id AND\t\t'%s' = c.gender\t\tORDER BY c.age"
															);
		/**
		 * Teams of one name club in a single category, keeping only teams that have a non-null
		 * division row in the team-division view.
		 */
		@TransientField
		@Cached(
				{
						Taints.general, Taints.registrationClub, Taints.nameClub
				})
		private static final Query getTeamsByCategory = new Query(
																SearchData.class,
																6,
																"SELECT t.* FROM cm.entityView_teams AS t, \t\t\t\t club.registrationClubs AS rc,\t\t\t\t club.rel_nameclubs AS rel\tWHERE t.editionId = %d AND       t.subcupId = %d AND\t\tt.clubId = rc.id AND\t\trc.id = rel.registrationClubId AND\t\trel.nameClubId = %d AND\t\tt.categoryId = %d AND\t\tt.id IN (SELECT teamId FROM cm.view_teamDivisions WHERE divisionId IS NOT NULL AND teamId=t.id)"
																);

		/**
		 * Matches of one edition, subcup, play-day index and arena, ordered by start time.
		 */
		@TransientField
		private static final Query getMatchesByDate = new Query(
																SearchData.class,
																4,
																"SELECT * FROM cash.matches WHERE \teditionId = %d AND\tsubcupId = %d AND\tdayIndex = %d AND\tarenaId = %d ORDER BY startTime"
															);

		/**
		 * Distinct name clubs of one nation, edition and subcup that have at least one team
		 * through a registration club, ordered by name.
		 */
		@TransientField
		@Cached(
				{
						Taints.general, Taints.registrationClub, Taints.nameClub
				})
		private static final Query getClubs = new Query(
														SearchData.class,
														5,
														"SELECT DISTINCT(nc.*) \tFROM club.entityView_nameClubs AS nc,\t\tclub.rel_nameclubs AS rel,\t\tclub.registrationClubs AS rc,\t\tcm.entityView_teams AS t\tWHERE nc.nationid = %d AND\t\tnc.editionId = %d AND\t\tnc.subcupId = %d AND\t\tt.clubId = rc.id AND\t\trc.id = rel.registrationClubId AND\t\trel.nameClubId = nc.id\tORDER BY nc.name"
													);

		/**
		 * -1 means "not given" here and in age, day, the two date parts, the weekday and index;
		 * the has methods test against it.
		 */
		private int group = -1;
		private Category.Gender gender = Category.Gender.none;

		private int age = -1;
		private Category category;
		/**
		 * Day index of a play day, two date numbers whose order may be unknown, and a
		 * Calendar.DAY_OF_WEEK value; getProbableDates reads all four.
		 */
		private int day = -1;
		private int day_month_1 = -1;
		private int day_month_2 = -1;
		private int day_of_week = -1;

		/**
		 * When false, getProbableDates also tries the two date numbers swapped.
		 */
		private boolean certainOfDateOrder;

		private int index = -1;

		/**
		 * Stays null until setRestOfQuery is called; holds the normalised leftover text, while
		 * dirtyRest holds the same text only trimmed.
		 */
		@TransientField
		private String restOfQuery;
		@TransientField
		private String originalQuery;
		@TransientField
		private String dirtyRest;

		private boolean versus;
		private boolean map;

		/**
		 * All null with the one-argument constructor, and edition and subcup null with the Cup
		 * constructor, so lookups that call edition.getId() need the Edition constructor.
		 */
		public final Edition edition;
		public final SubCup subcup;
		public final Cup cup;
		public final Language lang;

		@TransientField
		public final Format formats;
		private boolean playoff;

		/**
		 * Each set keeps insertion order, so the first accepted candidate is the one the single
		 * getters return; the paired score is the best score accepted so far.
		 */
		private Set<Location> locations = new LinkedHashSet<>();
		@TransientField
		private float locationScore;
		private Set<RegistrationClub> clubs = new LinkedHashSet<>();
		@TransientField
		private float clubScore;

		private Map<Page, PageContent> pages = new LinkedHashMap<>();
		@TransientField
		private float pageScore;

		private Set<Nation> nations = new LinkedHashSet<>();
		@TransientField
		private float nationScore;

		private Set<Referee> referees = new LinkedHashSet<>();
		@TransientField
		private float refereeScore;

		private boolean whenNextMatch;

		/**
		 * Builds an instance with only the query text; getAge and getProbableDates then return
		 * empty results.
		 */
		public SearchData(
							String originalQuery)
			{
				this.originalQuery = originalQuery;
				this.edition = null;
				this.subcup = null;
				this.cup = null;
				this.lang = null;
				this.formats = null;
			}

		/**
		 * The edition must be non-null, since the cup and the name formats are taken from it.
		 */
		public SearchData(
							String originalQuery,
							Edition edition,
							SubCup subcup,
							Language lang)
			{
				this.originalQuery = originalQuery;
				this.edition = edition;
				this.subcup = subcup;
				this.cup = edition.getCup();
				this.lang = lang;
				formats = cup.getFormats();
			}

		public SearchData(
							String originalQuery,
							Cup cup,
							Language lang)
			{
				this.originalQuery = originalQuery;
				this.subcup = null;
				this.edition = null;
				this.cup = cup;
				this.lang = lang;
				formats = cup.getFormats();
			}

		public void setGender(
								Category.Gender gender)
			{
				this.gender = gender;
			}

		public Category.Gender getGender()
			{
				return gender;
			}

		public Language getLanguage()
			{
				return lang;
			}

		public boolean hasGender()
			{
				return gender != Category.Gender.none;
			}

		public void setAge(
							int age)
			{
				this.age = age;
			}

		public boolean hasAge()
			{
				return age != -1;
			}

		// The age may be given either as an age or as a two-digit birth year
		public int[] getAge()
			{
				// The second value reads the number as a two-digit birth year and converts it to
				// an age: first play year 2024 and a given 10 give (24 - 10 + 100) % 100 = 14;
				// year 2001 and 95 give 6.
				if (edition != null && hasAge())
					return new int[]
						{
								this.age, (Util.createFromDate(edition.getFirstDate()).get(
																							Calendar.YEAR) % 100 - this.age + 100) % 100
						};
				return new int[0];
			}

		public boolean hasCategory()
			{
				return getCategory() != null;
			}

		/**
		 * Returns the category set with setCategory if any; otherwise looks it up anew on each
		 * call, since the found category is not stored.
		 */
		public Category getCategory()
			{
				if (category != null)
					return category;

				List<Category> cats;

				if (!hasGender())
					return null;
				// The number is first tried as an age, kept only if the first result has exactly
				// that age, then as a birth year, taking the first result.
				if (hasAge())
					{
						cats = CategoryImpl.getCategories(edition.getId(), subcup.getId(), gender, getAge()[0]);
						if (!cats.isEmpty() && cats.get(0).getAge() == getAge()[0])
							return cats.get(0);

						cats = CategoryImpl.getCategories(edition.getId(), subcup.getId(), gender, getAge()[1]);
						if (!cats.isEmpty())
							return cats.get(0);
					}
				else
					{
						// Without an age, a gender with exactly one age-0 category resolves to it.
						cats = CategoryImpl.getCategories(edition.getId(), subcup.getId(), gender, 0);
						if (cats.size() == 1 && cats.get(0).getAge() == 0)
							return cats.get(0);
					}

				// Fallback: a unique category among all candidates for the gender, e.g. a gender
				// with a single category in the subcup.
				cats = getCategories();
				if (cats.size() == 1)
					return cats.get(0);
				return null;
			}

		/**
		 * With an age, concatenates the categories for both readings of the number; when both give
		 * the same age, the same categories can appear twice.
		 */
		public List<Category> getCategories()
			{
				if (!hasGender())
					return new ArrayList<>();

				if (hasAge())
					{
						List<Category> cats = CategoryImpl.getCategories(edition.getId(), subcup.getId(), gender,
																			getAge()[0]);
						cats.addAll(CategoryImpl.getCategories(edition.getId(), subcup.getId(), gender, getAge()[1]));
						return cats;
					}
				else
					return CategoryImpl.getCategories(edition.getId(), subcup.getId(), gender);
			}

		public void setGroup(
								int group)
			{
				this.group = group;
			}

		public boolean hasGroup()
			{
				return this.group != -1;
			}

		public int getGroup()
			{
				return group;
			}

		/**
		 * Calls getProbableDates and hashCode, so with an edition it reads the play days.
		 */
		public String toString()
			{
				String s = "Query: {\n";
				s += "\t Category: [" + gender + ", " + Arrays.toString(getAge()) + "] \n";
				s += "\t Group: " + group + "\n";
				s += "\t Index: " + index + "\n";
				s += "\t KeyWords:"
						+ (map ? " map" : "")
						+ (versus ? " vs" : "")
						+ (playoff ? " playoff" : "")
						+ "\n";
				s += "\t Day: " + day + " Weekday: " + day_of_week + "\n";
				s += "\t Date: " + day_month_1 + "/" + day_month_2 + "\n";
				for (EditionDay d : getProbableDates())
					s += "\t\t => " + d + "\n";
				s += "\t Rest: '" + restOfQuery + "'\n";
				s += "\t Hash: '" + hashCode() + "'\n";
				s += "}";

				return s;
			}

		/**
		 * s must be non-null; the cleaned text is what getRest returns.
		 */
		public void setRestOfQuery(
									String s)
			{
				this.restOfQuery = cleanQuery(s.trim());
				this.dirtyRest = s.trim();
			}

		public String getOriginalQuery()
			{
				return originalQuery;
			}

		public int getIndex()
			{
				return index;
			}

		public boolean hasIndex()
			{
				return index != -1;
			}

		public void setIndex(
								int i)
			{
				this.index = i;
			}

		/**
		 * True only when exactly one team, across all name clubs, is found and its suffix equals
		 * the index.
		 */
		public boolean isIndexUsedForTeam()
			{
				if (hasCategory() && hasIndex())
					{
						List<Team> teams = getTeams();
						return (teams.size() == 1 && teams.get(0).suffix() == getIndex());
					}
				return false;
			}

		/**
		 * Collects teams club by club in the order the clubs were accepted.
		 */
		public List<Team> getTeams()
			{
				List<Team> teams = new ArrayList<>();
				for (NameClub c : getNameClubs())
					teams.addAll(getTeams(c));
				return teams;
			}

		public List<Team> getTeams(
									NameClub club)
			{
				List<Team> teams = new ArrayList<>();

				if (hasCategory())
					{
						// The index narrows the category's teams to those with a matching suffix;
						// when none match, all teams of the category are kept.
						teams = getTeamsByCategory.getEntities(Team.class, edition, subcup, club, getCategory());
						if (hasIndex())
							{
								List<Team> _teams = new ArrayList<>();
								for (Team t : teams)
									{
										if (t.suffix() == getIndex())
											_teams.add(t);
									}
								if (!_teams.isEmpty())
									teams = _teams;
							}
					}
				else
				if (hasGender())
					teams = getTeamsByGender.getEntities(Team.class, edition, subcup, club, getGender());
				else
					teams = getTeams.getEntities(Team.class, edition, subcup, club);

				return teams;
			}

		public void setDay(
							int day)
			{
				this.day = day;
			}

		public boolean hasDay()
			{
				return this.day != -1;
			}

		public int getDay()
			{
				return day;
			}

		/**
		 * A new page needs a score above half the best page score and above 0.1; with best 0.6, a
		 * score of 0.25 is dropped and 0.35 is added and kept.
		 */
		public void addPage(
							PageContent page,
							float score)
			{
				if (score > pageScore / 2 && score > 0.1)
					{
						// An already stored page is replaced only by content in the query's
						// language, so a page keeps its language version whatever the score.
						if (pages.containsKey(page.getPage()))
							{
								if (page.getLanguage().equals(lang))
									pages.put(page.getPage(), page);
							}
						else
							{
								pages.put(page.getPage(), page);
								pageScore = Math.max(score, pageScore);
							}
					}
				else
					{
						// Below the threshold, only a same-language version of a stored page is
						// accepted, and it may still raise the best score.
						if (pages.containsKey(page.getPage()))
							if (page.getLanguage().equals(lang))
								{
									pages.put(page.getPage(), page);
									pageScore = Math.max(score, pageScore);
								}
					}

			}

		public List<PageContent> getPages()
			{
				return new ArrayList<>(pages.values());
			}

		/**
		 * The bar scales with the number of distinct name clubs n already accepted: limit =
		 * clubScore/3 * (3/(1+e^(-n/2.5)) - 1), capped at clubScore.
		 */
		public void addClub(
							RegistrationClub club,
							float score)
			{
				double limit = clubScore / 3;
				// With clubScore 0.9: n = 0 gives 0.15 * 1 * (1.5 - 1) = 0.15; n = 5 gives about
				// 0.3 * 1.642 = 0.49; as n grows the bar nears two thirds of clubScore. The first
				// club only needs a positive score.
				limit = Math.min(clubScore, limit * (3 / (1 + Math.exp(-getNameClubs().size() / 2.5)) - 1));

				if (score > limit)
					{
						clubs.add(club);
						clubScore = Math.max(score, clubScore);
					}
			}

		/**
		 * Several registration clubs can share one name club; the set keeps one entry each.
		 */
		public Set<NameClub> getNameClubs()
			{
				Set<NameClub> nameClubs = new LinkedHashSet<>();
				for (RegistrationClub reg : clubs)
					nameClubs.add(reg.getNameClub());
				return nameClubs;
			}

		/**
		 * Only accepted clubs whose nation equals the first accepted nation; empty when no nation
		 * was accepted.
		 */
		public Set<NameClub> getNameClubsInNation()
			{
				Set<NameClub> nameClubs = new LinkedHashSet<>();
				if (hasNation())
					for (RegistrationClub reg : clubs)
						if (getNation().equals(reg.getNation()))
							nameClubs.add(reg.getNameClub());
				return nameClubs;
			}

		public List<NameClub> getAllNameClubsInNation()
			{
				if (hasNation())
					return NameClubImpl.byNation(getNation(), edition, subcup);
				return Collections.emptyList();
			}

		/**
		 * Requires hasNation(); on an empty set get(0) throws IndexOutOfBoundsException.
		 * getReferee has the same rule with hasReferee().
		 */
		public Nation getNation()
			{
				return new ArrayList<>(nations).get(0);
			}

		public boolean hasNation()
			{
				return !nations.isEmpty();
			}

		/**
		 * Accepted above a third of the best location score so far; candidates accepted earlier
		 * stay even when a later one raises the best. addNation and addReferee follow the same
		 * rule.
		 */
		public void addLocation(
								Location location,
								float score)
			{
				if (score > locationScore / 3f)
					{
						locations.add(location);
						locationScore = Math.max(score, locationScore);
					}
			}

		public void addNation(
								Nation nation,
								float score)
			{
				if (score > nationScore / 3f)
					{
						nations.add(nation);
						nationScore = Math.max(score, nationScore);
					}
			}

		public List<Nation> getNations()
			{
				return new ArrayList<>(nations);
			}

		public Referee getReferee()
			{
				return new ArrayList<>(referees).get(0);
			}

		public boolean hasReferee()
			{
				return !referees.isEmpty();
			}

		public void addReferee(
								Referee referee,
								float score)
			{
				if (score > refereeScore / 3f)
					{
						referees.add(referee);
						refereeScore = Math.max(score, refereeScore);
					}
			}

		public List<Referee> getReferees()
			{
				return new ArrayList<>(referees);
			}

		public List<Location> getLocations()
			{
				return new ArrayList<>(locations);
			}

		public void setDateOrMonth(
									int day,
									int month)
			{
				setDateOrMonth(day, month, false);
			}

		/**
		 * day goes into day_month_1 and month into day_month_2; getProbableDates reads them in
		 * that order.
		 */
		public void setDateOrMonth(
									int day,
									int month,
									boolean certainOfDateOrder)
			{
				this.day_month_1 = day;
				this.day_month_2 = month;
				this.certainOfDateOrder = certainOfDateOrder;
			}

		public void setWeekDay(
								int day)
			{
				this.day_of_week = day;
			}

		/**
		 * Needs setRestOfQuery to have run first, since restOfQuery starts as null.
		 */
		public boolean hasRest()
			{
				return !restOfQuery.isEmpty();
			}

		public String getRest()
			{
				return restOfQuery;
			}

		/**
		 * Padding with spaces lets a tabu word at either end match as a whole word; each word is
		 * removed in its own pass.
		 */
		private static String removeTabuWords(
													String name)
			{
				String tmp = " " + name + " ";
				for (String tabu : tabuWords)
					tmp = tmp.replaceAll("(?i) " + tabu + " ", " ");

				tmp = tmp.trim();
				return tmp;
			}

		private static String separateLowerUpper(
													String s)
			{
				// Only ASCII letters count here, so "LugiHandboll" becomes "Lugi Handboll".
				return s.replaceAll("([a-z])([A-Z])", "$1 $2");
			}

		private static String singleSpaces(
											String s)
			{
				return s.replaceAll("\\s+", " ");
			}

		/**
		 * Example: "LugiHandboll" becomes "Lugi Handboll", the tabu word is removed, leaving
		 * "Lugi", then lowercased and marked "lugi~".
		 */
		private static String cleanQuery(
											String q)
			{
				q = singleSpaces(q);
				q = separateLowerUpper(q);
				q = removeTabuWords(q).toLowerCase();
				// Appends "~" after each word that ends in a \w character, which without the
				// Unicode flag is ASCII letters, digits and underscore only.
				q = q.replaceAll("(\\w)(\\s|$)", "$1~$2");
				return q;
			}

		public void setVersus(
								boolean versus)
			{
				this.versus = versus;
			}

		public boolean hasVersus()
			{
				return versus;
			}

		public void setMap(
							boolean map)
			{
				this.map = map;
			}

		public boolean hasMap()
			{
				return map;
			}

		public boolean isCertainOfDate()
			{
				return certainOfDateOrder;
			}

		/**
		 * Gathers play days matching any given hint; a day that matches several hints, or both
		 * date readings, is listed more than once.
		 */
		public List<EditionDay> getProbableDates()
			{
				List<EditionDay> dates = new ArrayList<>();

				if (edition == null)
					return dates;

				List<EditionDay> days = edition.getPlayDays();

				// The first loop reads day_month_1 as the month and day_month_2 as the day; values
				// 3 and 5 match month 3, day 5 here, and month 5, day 3 in the swapped pass.
				if (day_month_1 != -1)
					{
						for (EditionDay day : days)
							if (day.getMonth() == day_month_1 && day.getDay() == day_month_2)
								dates.add(day);

						if (!isCertainOfDate())
							for (EditionDay day : days)
								if (day.getMonth() == day_month_2 && day.getDay() == day_month_1)
									dates.add(day);
					}

				if (this.day != -1)
					for (EditionDay day : days)
						if (day.getIndex() == this.day)
							dates.add(day);

				// day_of_week uses Calendar numbering, Sunday 1 to Saturday 7.
				if (day_of_week != -1)
					for (EditionDay day : days)
						if (Util.createFromDate(day.getDate()).get(Calendar.DAY_OF_WEEK) == day_of_week)
							dates.add(day);

				return dates;
			}

		public int getDayOfWeek()
			{
				return day_of_week;
			}

		public boolean hasDayOfWeek()
			{
				return day_of_week != -1;
			}

		public boolean hasPlayoff()
			{
				return playoff;
			}

		public void setPlayoff(
								boolean playoff)
			{
				this.playoff = playoff;
			}

		public boolean hasDateData()
			{
				return hasDayOfWeek() || hasDay() || day_month_1 != -1;
			}

		public void setWhenNextMatch(
										boolean state)
			{
				this.whenNextMatch = state;
			}

		public boolean hasNextMatch()
			{
				return whenNextMatch;
			}

		/**
		 * Groups matches by probable play day using each match's day index; each match goes into
		 * the first matching day only, and matches on no probable day are dropped. The HashMap
		 * gives no key order.
		 */
		public Map<EditionDay, List<CachedMatch>> filterDate(
																List<CachedMatch> matches)
			{
				List<EditionDay> dates = getProbableDates();
				Map<EditionDay, List<CachedMatch>> result = new HashMap<>();
				if (dates.isEmpty() && getDayOfWeek() == -1)
					return result;

				for (CachedMatch m : new ArrayList<>(matches))
					for (EditionDay cal : dates)
						if (cal.getIndex() == m.getDayIndex())
							{
								if (!result.containsKey(cal))
									result.put(cal, new ArrayList<>());
								result.get(cal).add(m);
								break;
							}
				return result;
			}

		/**
		 * Returns an empty list, not all matches, when no gender is set; each match's category is
		 * loaded separately.
		 */
		public List<CachedMatch> filterGender(
												List<CachedMatch> matches)
			{
				List<CachedMatch> result = new ArrayList<>();

				if (getGender() != Category.Gender.none)
					for (CachedMatch m : new ArrayList<>(matches))
						{
							Category c = CategoryImpl.SQL.getEntity(m.getCategoryId());
							if (c.getGender() == getGender())
								{
									result.add(m);
								}
						}

				return result;
			}

		/**
		 * Keeps only matches in the resolved category; empty when no category resolves.
		 */
		public List<CachedMatch> filterCategory(
												List<CachedMatch> matches)
			{
				List<CachedMatch> result = new ArrayList<>();

				if (getCategory() != null)
					{
						Category c = getCategory();
						for (CachedMatch m : new ArrayList<>(matches))
							if (c.getId() == m.getCategoryId())
								{
									result.add(m);
								}
					}

				return result;
			}

		/**
		 * getAge must return two values, which needs an edition and an age. Keys are both age
		 * readings; when they are equal both share one list, and a category matching the first
		 * reading is never placed under the second.
		 */
		public Map<Integer, List<CachedMatch>> filterAge(
															List<CachedMatch> matches)
			{
				int[] ages = getAge();
				Map<Integer, List<CachedMatch>> result = new HashMap<>();
				result.put(ages[0], new ArrayList<CachedMatch>());
				result.put(ages[1], new ArrayList<CachedMatch>());

				if (hasAge())
					for (CachedMatch m : new ArrayList<>(matches))
						{
							Category c = CategoryImpl.SQL.getEntity(m.getCategoryId());
							if (c.getAge() == ages[0])
								result.get(ages[0]).add(m);
							else if (c.getAge() == ages[1])
								result.get(ages[1]).add(m);
						}
				return result;
			}

		/**
		 * Picks a stage by index counted from the lowest rank: ranks 3, 4, 5 and index 2 give the
		 * stage of rank 4. Without a match, the set's first stage is returned.
		 */
		public PlayoffStage filterStages(
											Set<PlayoffStage> stages)
			{
				if (stages.isEmpty())
					return null;

				if (stages.size() == 1)
					return stages.iterator().next();

				int min = Integer.MAX_VALUE;
				for (PlayoffStage s : stages)
					{
						if (s.getRank() < min)
							min = s.getRank();
					}

				for (PlayoffStage s : stages)
					if (s.getRank() - min + 1 == getIndex())
						return s;
				return stages.iterator().next();
			}

		/**
		 * Runs one query per probable day for the arena, keeps probable-day order and leaves out
		 * days without matches; a day listed twice is queried twice.
		 */
		public Map<EditionDay, List<CachedMatch>> filterDates(
																Arena a)
			{
				List<EditionDay> dates = getProbableDates();
				Map<EditionDay, List<CachedMatch>> result = new LinkedHashMap<>();
				for (EditionDay c : dates)
					{
						DataSet ds = getMatchesByDate.runQuery(edition, subcup, c.getIndex(), a);
						List<CachedMatch> matches = MatchCache.me().readMatches(ds);

						if (!matches.isEmpty())
							result.put(c, matches);
					}
				return result;
			}

		public SubCup getSubcup()
			{
				return subcup;
			}

		public Edition getEdition()
			{
				return edition;
			}

		/**
		 * The instance is its own key in the multi-cache.
		 */
		public SearchData getMultiCacheKey()
			{
				return this;
			}

		public void setCategory(
								Category c)
			{
				this.category = c;
			}

		/**
		 * The leftover text trimmed but not cleaned, or null before setRestOfQuery.
		 */
		public String getDirtyRest()
			{
				return dirtyRest;
			}
	}
