/*
 * Builds the category box of a search result. It does nothing unless the search data names a
 * category, and then follows one of three paths: a playoff stage, a single division chosen by
 * group or index, or a listing of the category's published divisions. Four static queries supply
 * the divisions, one division by rank, the arenas of a division's matches, and per-day match
 * counts at an arena. With a map requested, the playoff and division paths list arenas and date
 * links; otherwise they show results or teams. Both paths also tag the cache session with the
 * chosen playoff or division id.
 */
package common.search.assembly;

import common.Util;
import common.cache.CacheSession;
import common.cache.Cached;
import common.cache.Taints;
import common.name.composite.CompositeName;
import common.search.SearchData;
import common.search.result.CompositeBody;
import common.search.result.MapBody;
import common.search.result.SearchBox;
import common.search.result.SearchBoxContent;
import common.search.result.SearchResult;
import common.search.result.TitledLinksBody;
import common.search.result.VerticalBody;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.iface.Text;
import modules.common.impl.CompositeTextImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LocationImpl;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.Playoff;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.Stage;
import modules.cup.iface.Team;
import modules.cup.impl.LocalCategoryImpl;
import modules.cup.impl.PlayoffImpl;

public class CategoryAssembly implements AssemblyPoint {
	/**
	 * Lists a category's divisions for an edition and subcup. The placeholders are filled in order
	 * from the caller's arguments (category, edition, subcup), and rows are sorted by stage rank
	 * and then division rank, so divisions of earlier stages come first.
	 */
	private static Query getDivisionsFromCategory = new Query(
			CategoryAssembly.class,
			0,
			"SELECT div.* " +
			"FROM cm.view_divisions AS div, cm.stages " +
			"  WHERE categoryId = %d " +
			"    AND editionId = %d " +
			"    AND subcupId = %d" +
			"	AND stages.id = stageId" +
			"	ORDER BY stages.rank, div.rank");

	/**
	 * Fetches the single division whose rank matches, within the category, edition and subcup. The
	 * division path calls it with the group or index number as the rank.
	 */
	private static Query getDivisionFromCategoryWithRank = new Query(
			CategoryAssembly.class,
			1,
			"SELECT div.* " +
			"FROM cm.view_divisions AS div " +
			"  WHERE categoryId = %d " +
			"    AND editionId = %d " +
			"    AND subcupId = %d" +
			"  AND rank = %d");


	/**
	 * Finds the distinct locations of a given class that contain, by the lft/rgt nesting test, the
	 * arena of any match in the division. Each must also have a capability with the given feature
	 * and belong to the cup. The call sites pass the division, LocationImpl.class,
	 * Capability.Feature.Arena and the cup, in placeholder order.
	 */
	@Cached({Taints.general, Taints.schedule})
	private static Query getArenasByDivision = new Query(
			CategoryAssembly.class,
			2,
			"SELECT DISTINCT l.* " +
			"FROM entityView_locations AS l, " +
			"				 locations AS a, " +
			"				 cash.matches AS m, " +
			"				 rel_locationCapabilities AS lc, " +
			"				 capabilities AS c " +
			"		WHERE m.divisionId = %d AND " +
			"			  m.arenaId = a.id AND " +
			"			  l.class = %d AND " +
			"			  l.lft <= a.lft AND " +
			"			  l.rgt >= a.rgt AND " +
			"			  l.id = lc.locationId AND " +
			"			  lc.capabilityId = c.id AND " +
			"			  l.cupId = a.cupId AND " +
			"			  c.feature = '%s' AND " +
			"			  l.cupId = %d");

	/**
	 * Counts a division's matches per day at every arena nested inside location %d of the cup. It
	 * returns one row per match day with its dayIndex, day, month, year and count.
	 */
	private static Query getDatesByDivisionAndArena = new Query(
			CategoryAssembly.class,
			3,
			"SELECT m.dayIndex AS index, m.day, m.month, m.year, count(*) AS count " +
			"	FROM cash.matches AS m," +
			"		 locations AS a, " +
			"		 locations AS l " +
			"	WHERE m.divisionId = %d " +
			"		AND m.arenaId = a.id AND " +
			"			l.lft <= a.lft AND " +
			"			l.rgt >= a.rgt AND" +
			"			l.cupId = a.cupId AND" +
			"			l.id = %d AND" +
			"			l.cupId = %d" +
			"	GROUP BY m.day, m.month, m.year, m.dayIndex");



	/**
	 * Any box is added to the category group of the result. The box is added before its body is
	 * filled, so an early return leaves a box with only a title.
	 */
	@Override
	public void assemble(SearchData data, SearchResult result, CacheSession session) {
		if(!data.hasCategory()) {
			return;
		}

		if(data.hasPlayoff()) {
			Set<PlayoffStage> stages = data.edition.getStages(PlayoffStage.class);
			// An index, or a playoff with just one stage, leads straight to that stage's content.
			// Otherwise the else branch lists every playoff stage.
			if(data.hasIndex() || stages.size() == 1) {
				PlayoffStage stage = data.filterStages(stages);

				SearchBox box = new SearchBox();
				box.setTitle(
						data.getCategory().getName().format("<link='/result/category/<'id'>' title='<'name'>'>", false),
						stage.getName().format("(<link='/result/category/<'id'>' title='<'name'>'>)", false));
				result.add(SearchResult.SearchBoxGroups.category, box);
				// If the stage has no playoffs, the box added above keeps its title and gets no
				// body.
				List<Playoff> list = PlayoffImpl.getPlayoffs(data.getCategory(), data.subcup, data.edition, stage);
				if(list.isEmpty()) {
					return;
				}
				//use the first playoff in this stage
				Playoff playoff = list.get(0);
				// Tags the cache session with this playoff's id under the playoff taint, like the
				// division id in the division path.
				session.cacheMe(Taints.playoff_id, playoff.getId());

				if(data.hasMap()) {
					List<Location> arenas = getArenasByDivision.getEntities(Location.class, playoff, LocationImpl.class, Capability.Feature.Arena, data.cup);
					// Only exactly one arena gets the dated layout with a map. Zero arenas fall
					// into the else branch, which shows a header with arenaCount 0 and no links.
					if(arenas.size() == 1) {
						//single arena: list its dates with match counts
						Location arena = arenas.get(0);

						CompositeName name = new CompositeName();
						name.add("division", playoff.getName());
						name.add("arena", arena.getName());

						VerticalBody body = new VerticalBody();
						body.setText(name.format("Search.CategoryAssemble.ArenaHeaderNoDateSingleArena", data.formats));
						box.setBody(body);

						DataSet ds = getDatesByDivisionAndArena.runQuery(playoff, arena, data.cup);
						// Each row is one match day. A row with day 12, month 3, count 4 and index
						// 2 becomes a link to /result/arena/<arena id>/2 titled 12/3, followed by
						// "(4 st matcher)". The id comes from the arena name the CompositeName
						// starts from.
						while(ds.next()) {
							CompositeName n = new CompositeName(arena.getName());
							n.add("month", ds.getInt("month"));
							n.add("day", ds.getInt("day"));
							n.add("count", ds.getInt("count"));
							n.add("index", ds.getInt("index"));
							body.addLink(n.format("<link='/result/arena/<'id'>/<'index'>' title='<'day'>/<'month'>'> (<'count'> st matcher)", data.formats));
						}

						//show drop-down of map with box
						SearchBox mapBox = new SearchBox();
						mapBox.setTitle(name.format("Search.CategoryAssemble.ShowArenaMap", data.formats));
						MapBody map = new MapBody();
						mapBox.setBody(map);
						// The wrapper supplies the arena's coordinates for the single map marker.
						EntityAddressWrapper eaw = new EntityAddressWrapper(arena);

						map.addMarker(
								name.format("<'arena.name'>", false),
								eaw.getGLatLng());

						// The map box is attached as a drop-down of the category box, not added to
						// the result on its own.
						box.addDropDown(mapBox);
					} else {
						//there is more than one arena

						VerticalBody body = new VerticalBody();
						body.setAlignment("left");
						CompositeName name = new CompositeName();
						name.add("arenaCount", arenas.size());
						name.add("division", playoff.getName());

						body.setText(name.format("Search.CategoryAssemble.ArenaHeaderNoDate", data.formats));

						// Each arena gets one line: its own link, then its date links in brackets.
						// Unlike the single-arena layout, no match counts are shown.
						for(Location l : arenas) {
							//get dates for this arena
							DataSet ds = getDatesByDivisionAndArena.runQuery(playoff, l, data.cup);
							List<Text> texts = new ArrayList<Text>();
							while(ds.next()) {
								CompositeName comp = new CompositeName(l.getName());
								comp.add("month", ds.getInt("month"));
								comp.add("day", ds.getInt("day"));
								comp.add("index", ds.getInt("index"));
								texts.add(comp.format("<link='/result/arena/<'id'>/<'index'>' title='<'day'>/<'month'>'>", false));
							}

							// Parts are added in order: arena link, " (", the date links from the
							// loop, ")". An arena with no match days shows as "Arena ()".
							CompositeTextImpl ct = new CompositeTextImpl();
							ct.add(l.getName().format("<link='/result/arena/<'id'>' title='<'name'>'>", false));
							ct.add(" (");
							ct.addAll(texts);
							ct.add(")");
							body.addLink(ct);
						}
						box.setBody(body);
					}
				} else {
					// With no map, a finished playoff lists its winner and runner-up. Started or
					// unstarted playoffs get only a header that differs by state, and no links.
					if(playoff.isFinished()) {
						VerticalBody body = new VerticalBody();
						box.setBody(body);
						body.setAlignment("left");
						body.setText(playoff.getName().format("Search.CategoryAssemble.PlayoffStageHeader.Finished", data.formats));
						body.addLink(playoff.getWinner().getName().format("Search.CategoryAssemble.PlayoffTeamWinner", data.formats));
						body.addLink(playoff.getRunnerUp().getName().format("Search.CategoryAssemble.PlayoffTeamRunnerUp", data.formats));
					} else {
						if(playoff.isStarted()) {
							TitledLinksBody body = new TitledLinksBody();
							box.setBody(body);
							body.setText(playoff.getName().format("Search.CategoryAssemble.PlayoffStageHeader.Running", data.formats));
						} else {
							TitledLinksBody body = new TitledLinksBody();
							box.setBody(body);
							body.setText(playoff.getName().format("Search.CategoryAssemble.PlayoffStageHeader.NotStarted", data.formats));
						}
					}
				}
			} else {
				//show box with stages for this playoff
				SearchBox box = new SearchBox();
				box.setTitle(data.getCategory().getName().format("<link='/result/category/<'id'>' title='<'name'>'>", false));
				result.add(SearchResult.SearchBoxGroups.category, box);
				TitledLinksBody body = new TitledLinksBody();
				box.setBody(body);

				body.setText(data.getCategory().getName().format("Search.CategoryAssemble.PlayoffStagesHeader", data.formats));

				// Each playoff stage adds one link, to the first division of the category in that
				// stage. Stages without divisions add nothing, so the box can end up with only its
				// header.
				for(PlayoffStage stage : stages) {
					List<Division> divisions = new LocalCategoryImpl(data.getCategory(), data.subcup, data.edition, stage).getDivisions();
					if(divisions.isEmpty() == false) {
						//link to first playoff in this stage
						body.addLink(divisions.get(0).getName().format("Search.CategoryAssemble.StageDivision", data.formats));
					}
				}

			}
		} else if(data.hasGroup() || (data.hasIndex() && !data.isIndexUsedForTeam())) {
			//user has filtered one division
			int index = data.hasGroup() ? data.getGroup() : data.getIndex();
			// A group number takes precedence over an index when both are present. The value is
			// used as the division's rank, and the result is cast to Conference.
			Conference division = (Conference) getDivisionFromCategoryWithRank.getEntity(data.getCategory(), data.edition, data.subcup, index);

			// No division at that rank means nothing is added and no cache tag is set. This
			// differs from the playoff path, which adds its box first.
			if (division == null) {
				return;
			}

			// Tags the cache session with the division id under the division taint.
			session.cacheMe(Taints.division_id, division.getId());


			//show division box here
			SearchBox box = new SearchBox();
			box.setTitle(
					data.getCategory().getName().format("<link='/result/category/<'id'>' title='<'name'>'>", false),
					division.getName().format("(<link='/result/division/<'id'>' title='<*'division_simple'*>'>)", data.formats));
			result.add(SearchResult.SearchBoxGroups.category, box);


			if(data.hasMap()) { //show map of division

				if(data.hasDateData()) {
				}


				// This follows the playoff path's arena logic with the division in place of the
				// playoff. Only exactly one arena gets the dated layout and the map drop-down.
				List<Location> arenas = getArenasByDivision.getEntities(Location.class, division, LocationImpl.class, Capability.Feature.Arena, data.cup);
				if(arenas.size() == 1) {
					//single arena: list its dates with match counts
					Location arena = arenas.get(0);

					CompositeName name = new CompositeName();
					name.add("division", division.getName());
					name.add("arena", arena.getName());


					VerticalBody body = new VerticalBody();
					body.setAlignment("left");
					body.setText(name.format("Search.CategoryAssemble.ArenaHeaderNoDateSingleArena", data.formats));
					box.setBody(body);

					// The same per-day rows as the playoff path. Each becomes a link with its
					// day/month title and match count.
					DataSet ds = getDatesByDivisionAndArena.runQuery(division, arena, data.cup);	
					while(ds.next()) {
						CompositeName n = new CompositeName(arena.getName());
						n.add("month", ds.getInt("month"));
						n.add("day", ds.getInt("day"));
						n.add("count", ds.getInt("count"));
						n.add("index", ds.getInt("index"));
						body.addLink(n.format("<link='/result/arena/<'id'>/<'index'>' title='<'day'>/<'month'>'> (<'count'> st matcher)", data.formats));
					}

					//show drop-down of map with box
					SearchBox mapBox = new SearchBox();
					mapBox.setTitle(name.format("Search.CategoryAssemble.ShowArenaMap", data.formats));
					MapBody map = new MapBody();
					mapBox.setBody(map);
					EntityAddressWrapper eaw = new EntityAddressWrapper(arena);

					map.addMarker(
							name.format("<'arena.name'>", false),
							eaw.getGLatLng());

					box.addDropDown(mapBox);



				} else {
					//there is more than one arena

					VerticalBody body = new VerticalBody();
					body.setAlignment("left");
					CompositeName name = new CompositeName();
					name.add("arenaCount", arenas.size());
					name.add("division", division.getName());

					body.setText(name.format("Search.CategoryAssemble.ArenaHeaderNoDate", data.formats));

					// Each arena gets one composite line of its link followed by its bracketed
					// date links.
					for(Location l : arenas) {
						//get dates for this arena
						DataSet ds = getDatesByDivisionAndArena.runQuery(division, l, data.cup);
						List<Text> texts = new ArrayList<Text>();
						while(ds.next()) {
							CompositeName comp = new CompositeName(l.getName());
							comp.add("month", ds.getInt("month"));
							comp.add("day", ds.getInt("day"));
							comp.add("index", ds.getInt("index"));
							texts.add(comp.format("<link='/result/arena/<'id'>/<'index'>' title='<'day'>/<'month'>'>", false));
						}

						CompositeTextImpl ct = new CompositeTextImpl();
						ct.add(l.getName().format("<link='/result/arena/<'id'>' title='<'name'>'>", false));
						ct.add(" (");
						ct.addAll(texts);
						ct.add(")");
						body.addLink(ct);
					}
					box.setBody(body);
				}



			} else { //user has not chosen to view map, show teams in the division
				// A finished division groups its teams by the stage they move on to. An unfinished
				// one lists its teams.
				if(division.isFinished()) {
					VerticalBody body = new VerticalBody();
					box.setBody(body);
					body.setText(division.getName().format("Search.CategoryAssemble.TeamsInDivisionHeader", data.formats));
					body.setAlignment("left");

					division.getStage().getTransition();

					// getTargets maps each team to a Stage. Util.turn returns the reverse type,
					// stage to set of teams, which the loop below walks.
					Map<Team, Stage> targets = division.getTargets();

					Map<Stage, Set<Team>> stages = Util.turn(targets);

					// Each stage key gives one line: every team in its set formatted as a team,
					// then the stage's transition-target text. A stage with teams A and B yields
					// A's text, B's text, then the stage name.
					for(Stage stage : stages.keySet()) {
						//create text for one transition

						List<Text> texts = new ArrayList<Text>();
						for(Team team : stages.get(stage)) {
							texts.add(team.getName().format("Search.CategoryAssemble.Team", data.formats));
						}
						CompositeTextImpl text = new CompositeTextImpl();
						text.addAll(texts);
						text.add(stage.getName().format("Search.CategoryAssemble.TransitionTarget", data.formats));
						body.addLink(text);
					}
				} else {
					// Team order follows whatever getTeams returns; nothing here sorts it.
					TitledLinksBody body = new TitledLinksBody();
					box.setBody(body);
					body.setText(division.getName().format("Search.CategoryAssemble.TeamsInDivisionHeader", data.formats));
					for(BaseTeam team : division.getTeams()) {
						body.addLink(team.getName().format("Search.CategoryAssemble.Team", data.formats));
					}
				}
			}
		} else {
			//user have not filtered anything (except category)
			Category category = data.getCategory();

			//show box with categories here
			SearchBox box = new SearchBox();
			box.setTitle(category.getName().format("<link='result/category/<'id'>' title='<'name'>'>", false));
			CompositeBody body = new CompositeBody();
			box.setBody(body);
			result.add(SearchResult.SearchBoxGroups.category, box);


			List<Division> divisions = new ArrayList<Division>();
			// A division is kept only if the edition carries the Lot_published tag for the subcup
			// and its stage is published in its local category. Without that tag the list is
			// empty, and the box has a title and an empty composite body.
			for(Division div : getDivisionsFromCategory.getEntities(Division.class, category, data.edition, data.subcup)) {
				if(data.edition.hasStatusTag(data.subcup, Edition.EditionStatusTags.Lot_published) && div.getLocalCategory().isStagePublished(div.getStage())) {
					divisions.add(div);
				}
			}

			//show box with divisions grouped by stage type
			Map<Stage.StageType, Set<Division>> map = Util.map(divisions, new Util.Mapper<Stage.StageType, Division>() {
				// Groups the kept divisions by the type of the stage each belongs to.
				@Override
				public Stage.StageType map(Division thing) {
					return thing.getStage().getType();
				}
			});


			// Each stage type adds its own titled body to the composite body, keyed by the type's
			// name. Its header is formatted from the category name plus the type.
			for(Stage.StageType type : map.keySet()) {
				CompositeName name = new CompositeName(category.getName());
				name.add("stageType", type);
				TitledLinksBody stageBody;

				if(type == Stage.StageType.playoff) {
					stageBody = new TitledLinksBody(SearchBoxContent.SearchBoxLayouts.floating);
				} else {
					stageBody = new TitledLinksBody(SearchBoxContent.SearchBoxLayouts.floating);
				}
				stageBody.setText(name.format("Search.CategoryAssembly.StageTypeHeader", data.formats));

				body.add(type.toString(), stageBody);

				for(Division d : map.get(type)) {
					//in the playoff stage type only list actual playoffs
					if(type == Stage.StageType.playoff && !(d instanceof Playoff)) {
						// In the playoff group, divisions that are not Playoff instances are
						// skipped. A playoff header can therefore appear with no links.
						continue;
					}

					stageBody.addLink(
							d.getName().format("Search.CategoryAssemble.StageDivision", data.formats));
				}
			}
		}
	}
}
