/*
 * Feeds a JFace checkbox tree where the user picks tournament rounds, shown either by stage or by
 * category, and turns each check into scheduling work. Nodes are built on demand from SQL queries.
 * Stages and category-stages open into playoff round ranks and division sizes, division sizes open
 * into conference round ranks, and round ranks without a category open into RoundRankCategory
 * leaves. The `selected` set of leaves is the only stored check state, and each node's checked or
 * grayed look is derived from it by walking down to the leaves. A check goes through check(),
 * which gathers the affected leaves, hands them to a day or block task, updates the set and
 * refreshes the viewer, so inputChanged must attach the viewer before any check or refresh.
 */
package renterio.providers.content;

import common.task.Local;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.schedule.iface.ScheduleBlock;
import modules.schedule.impl.RoundSchedule;
import modules.schedule.impl.rounds.CategoryStage;
import modules.schedule.impl.rounds.ConferenceRoundRank;
import modules.schedule.impl.rounds.DivisionSize;
import modules.schedule.impl.rounds.PlayoffRoundRank;
import modules.schedule.impl.rounds.RoundRank;
import modules.schedule.impl.rounds.RoundRankCategory;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Subclasses decide which stages exist through the two getStages methods; all other levels of the
 * tree come from the queries below, scoped by the edition, subcup and category list held here.
 */
public abstract class RoundProvider implements ITreeContentProvider
{
	/**
	 * Unions sizes of existing conferences, tagged manual, with the comma-separated sizes in each
	 * category's rule template, tagged auto. The first half casts size to text so both halves
	 * share a column type. Arguments are stage, edition, subcup and category list, then edition,
	 * subcup and category list again.
	 */
	private static final Query  getDivisionSizes             = new Query(RoundProvider.class, 5, 
			"(SELECT size::text AS size, 'manual' AS type FROM cm.entityView_conferences WHERE stageId = %d AND editionId = %d AND subcupId = %d AND categoryId IN (%s))" +
			"UNION" +
			"(SELECT regexp_split_to_table(rt.conferenceSizes,','), 'auto' AS type FROM cm.ruleTemplates AS rt, cm.rel_editionCategories AS ec " +
			"	WHERE ec.ruleTemplateId = rt.id AND ec.editionId = %d AND subcupId = %d AND ec.categoryId IN (%s))");
	/**
	 * Playoff stages take sizes only from existing conferences, with no rule-template half and no
	 * type column.
	 */
	private static final Query  getDivisionSizesInPlayoff    = new Query(RoundProvider.class, 1235, 
			"(SELECT DISTINCT size::text FROM cm.entityView_conferences WHERE stageId = %d AND editionId = %d AND subcupId = %d AND categoryId IN (%s))" );
	
	/**
	 * Callers pass the category first, matching the single placeholder of the Filter pattern, then
	 * the remaining values without any category list.
	 */
	@Filter("categoryId=%d")
	private static final Query  getDivisionSizesWithCategory = new Query(RoundProvider.class, 324234, 
			"(SELECT categoryid,size::text,'manual' AS type FROM cm.entityView_conferences WHERE stageId = %d AND editionId = %d AND subcupId = %d )" +
			"UNION" +
			"(SELECT categoryid,regexp_split_to_table(rt.conferenceSizes,','), 'auto' AS type FROM cm.ruleTemplates AS rt, cm.rel_editionCategories AS ec " +
			"	WHERE ec.ruleTemplateId = rt.id AND ec.editionId = %d AND subcupId = %d)" );
	
	@Filter("categoryId=%d")
	private static final Query  getDivisionSizesWithCategoryInPlayoff = new Query(RoundProvider.class, 3241234, 
			"SELECT DISTINCT categoryId, size::text FROM cm.entityView_conferences WHERE stageId = %d AND editionId = %d AND subcupId = %d");
	
	/**
	 * Distinct round and opponent counts from the rule templates; getRoundRanks(DivisionSize)
	 * reads a roundcount of zero as a round robin sized from the division.
	 */
	private static final Query  getConferenceRoundCounts     = new Query(RoundProvider.class, 6, 
			"SELECT DISTINCT rt.roundcount AS count, rt.vscount AS vscount FROM cm.ruleTemplates AS rt, cm.rel_editionCategories AS ec " +
			"	WHERE rt.id = ec.ruleTemplateId AND ec.editionId = %d AND ec.subcupId = %d AND ec.categoryId IN (%s)");
	
	/**
	 * Counts the stored rounds of each division of the given size and keeps only the largest, so
	 * the result is the deepest existing conference schedule.
	 */
	private static final Query  getConferenceRoundCountsReal = new Query(RoundProvider.class, 69873, 
			"SELECT count(*) AS count FROM cm.rounds, cm.entityView_conferences AS divisions WHERE rounds.divisionId = divisions.id AND editionId = %d AND subcupId = %d AND stageId = %d AND size = %d AND categoryId IN (%s)" + 
			"	GROUP BY divisions.id ORDER BY count DESC LIMIT 1");
	
	/**
	 * Same count as the query above, but it yields one maximum per category instead of one over
	 * the whole category list.
	 */
	@Filter("categoryId=%d")
	private static final Query  getConferenceRoundCountsRealWithCategory = new Query(RoundProvider.class, 698722343, 
			"SELECT max(count) AS count, categoryId FROM ( " +
			"	SELECT categoryId,count(*) " +
			"	FROM cm.rounds, cm.entityView_conferences AS divisions  " +
			"	WHERE rounds.divisionId = divisions.id AND editionId = %d AND subcupId = %d AND stageId = %d AND size = %d " +
			"	GROUP BY categoryid,divisionid) AS x GROUP BY categoryId");

	/**
	 * One row per playoff with the rounds a knockout needs, ceil(log2(n)): 8 teams give 3 and 5
	 * teams also give 3. Sorting by team count descending puts the deepest playoff first.
	 */
	private static final Query  getPlayoffRoundCounts        = new Query(RoundProvider.class, 7, 
			"SELECT ceil(log(2,count(*))) AS count FROM cm.baseTeams as t, cm.rel_playoffTeams as pt " +
			"	WHERE t.id = pt.teamId AND t.stageId = %d AND t.editionId = %d AND t.subcupId = %d AND categoryId IN (%s) " +
			"	GROUP BY pt.playoffId ORDER BY count(*) DESC");
	
	/**
	 * Rounds stored with rank -1 mark a bronze match; any nonzero count adds that extra rank to
	 * the tree.
	 */
	private static final Query  getPlayoffHasBronzeMatch     = new Query(RoundProvider.class, 71235, 
			"SELECT count(*) FROM cm.rounds, cm.divisions " +
			"		WHERE rounds.rank = -1 " +
			"			AND rounds.divisionId = divisions.id" +
			"			AND divisions.stageId = %d" +
			"			AND divisions.editionId = %d" +
			"			AND divisions.subcupId = %d" +
			"			AND divisions.categoryId IN (%s)");
	
	@Filter("categoryId=%d")
	private static final Query  getPlayoffRoundCountsWithCategory = new Query(RoundProvider.class, 712, 
			"SELECT max(count) AS count, categoryId FROM ( " +
			"		SELECT ceil(log(2,count(*))) AS count, t.categoryId " +
			"		FROM cm.baseTeams as t, cm.rel_playoffTeams as pt  " +
			"			WHERE t.id = pt.teamId AND t.stageId = %d AND t.editionId = %d AND t.subcupId = %d " +
			"			GROUP BY t.categoryId, pt.playoffId) AS x " +
			"	GROUP BY categoryId");

	@Filter("categoryId=%d")
	private static final Query  getPlayoffHasBronzeMatchWidthCategory = new Query(RoundProvider.class, 7123135, 
			"SELECT categoryId, count(*) FROM cm.rounds, cm.divisions " +
			"		WHERE rounds.rank = -1 " +
			"			AND rounds.divisionId = divisions.id" +
			"			AND divisions.stageId = %d" +
			"			AND divisions.editionId = %d" +
			"			AND divisions.subcupId = %d"+
			"			GROUP BY categoryId");
	
	/**
	 * Keeps categories whose playoff is deep enough for the round rank in the last placeholder: 4
	 * teams give ceil(log2 4) = 2, so ranks 0 and 1 pass the HAVING test and rank 2 does not.
	 */
	private static final Query  getPlayoffCategories         = new Query(RoundProvider.class, 8, 
			"SELECT * FROM cm.entityView_categories AS c " +
			"WHERE cupId = %d AND c.id IN " +
			"(SELECT categoryId FROM " + 
			" cm.baseTeams as t, cm.rel_playoffTeams as pt " +
			"WHERE " +
			" t.id = pt.teamId AND t.stageId = %d AND t.editionId = %d AND t.subcupId = %d AND t.categoryId IN (%s) " +
			"GROUP BY pt.playoffId, t.categoryId HAVING ceil(log(2,count(*))) > %d) ORDER BY c.gender, c.age");
	
	/**
	 * Keeps categories whose manual or template sizes include the given size and whose template
	 * has more rounds than the rank, or a roundcount of zero. A trailing comma in conferenceSizes
	 * is stripped before the integer cast.
	 */
	private static final Query  getConferenceCategories      = new Query(RoundProvider.class, 9, 
			"SELECT categories.* FROM cm.entityView_categories AS categories WHERE     " +
			"	cupId = %d AND " +
			"		%d = ANY ((SELECT size FROM cm.entityView_conferences WHERE categoryId = categories.id AND editionId = %d AND subcupId = %d AND stageId = %d )" +
			"				UNION" +
			"			   (SELECT regexp_split_to_table(regexp_replace(rt.conferenceSizes,',$',''),',')::integer FROM cm.ruleTemplates AS rt, cm.rel_editionCategories AS ec " +
			"					WHERE ec.ruleTemplateId = rt.id AND ec.categoryId = categories.id AND ec.editionId = %d AND ec.subcupId = %d))" +
			"	AND " +
			"   (%d < ANY (SELECT DISTINCT rt.roundcount FROM cm.ruleTemplates AS rt, cm.rel_editionCategories AS ec " +
			"					WHERE rt.id = ec.ruleTemplateId AND ec.categoryId = categories.id AND ec.editionId = %d AND ec.subcupId = %d)" +
			"		OR 0 IN (SELECT DISTINCT rt.roundcount FROM cm.ruleTemplates AS rt, cm.rel_editionCategories AS ec " +
			"					WHERE rt.id = ec.ruleTemplateId AND ec.categoryId = categories.id AND ec.editionId = %d AND ec.subcupId = %d))" +
			"	ORDER BY categories.gender, categories.age");
	
	/**
	 * Playoff variant: only sizes of existing conferences count, so template sizes cannot add a
	 * category here.
	 */
	private static final Query  getConferenceCategoriesInPlayoff      = new Query(RoundProvider.class, 9123, 
			"SELECT categories.* FROM cm.entityView_categories AS categories WHERE cupId = %d AND " +
			"    %d = ANY ((SELECT size FROM cm.entityView_conferences WHERE categoryId = categories.id AND editionId = %d AND subcupId = %d AND stageId = %d )" +
			"				)" +
			"	AND " +
			"   (%d < ANY (SELECT DISTINCT rt.roundcount FROM cm.ruleTemplates AS rt, cm.rel_editionCategories AS ec " +
			"					WHERE rt.id = ec.ruleTemplateId AND ec.categoryId = categories.id AND ec.editionId = %d AND ec.subcupId = %d)" +
			"		OR 0 IN (SELECT DISTINCT rt.roundcount FROM cm.ruleTemplates AS rt, cm.rel_editionCategories AS ec " +
			"					WHERE rt.id = ec.ruleTemplateId AND ec.categoryId = categories.id AND ec.editionId = %d AND ec.subcupId = %d))" +
			"	ORDER BY categories.gender, categories.age");
	
	private Edition                  edition;
	private SubCup                   subcup;
	/**
	 * Set by inputChanged; check(), updateCheckState and updateState all need it.
	 */
	private CheckboxTreeViewer       viewer;
	/**
	 * While false, updateState writes nothing to the viewer; while true, check() ignores every
	 * call.
	 */
	private boolean                  updating;
	/**
	 * Exactly one of day and scheduleBlock is set by the chosen constructor, and it decides which
	 * task check() starts.
	 */
	private EditionDay               day;
	private ScheduleBlock            scheduleBlock;
	/**
	 * False shows stages at the root, true shows the category list.
	 */
	private boolean byCategory = false;
	/**
	 * Feeds every %s placeholder and the final filter in getRoundRankCategories, so it must be set
	 * before the tree asks for elements or children.
	 */
	private List<? extends Category> categories;
	
	/**
	 * Checks made through this provider are written to a schedule day.
	 */
	public RoundProvider(Edition edition, SubCup subcup,EditionDay day)
	{
		this.edition = edition;
		this.subcup = subcup;
		this.day = day;
	}

	/**
	 * Checks made through this provider are written to a schedule block.
	 */
	public RoundProvider(Edition edition, SubCup subcup, ScheduleBlock scheduleBlock)
	{
		this.edition = edition;
		this.subcup = subcup;
		this.scheduleBlock = scheduleBlock;
	}

	public void setCategories(List<? extends Category> categories)
	{
		this.categories = categories;
	}
	
	public void setByCategory(boolean byCategory)
	{
		this.byCategory = byCategory;
	}
	
	@Override
	public Object[] getElements(Object input)
	{
		// In category mode the roots are the categories set by setCategories.
		if (byCategory)
			return categories.toArray();
		else
			return getStages(edition).toArray();
	}
	
	@Override
	public void dispose()
	{
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		// The viewer must be a CheckboxTreeViewer; any other viewer fails this cast.
		this.viewer = (CheckboxTreeViewer) viewer;
		
		this.viewer.setCheckStateProvider(new ICheckStateProvider()
		{
			
			@Override
			public boolean isGrayed(Object element)
			{
				// State 0 means some leaves below are selected and some are not, drawn checked and
				// grayed.
				int state = getState(element);
				return state == 0;
			}
			
			@Override
			public boolean isChecked(Object element)
			{
				// States 1 and 0 both draw a checkbox as checked; only -1 leaves it empty.
				int state = getState(element);
				return state > -1;
			}
		});
	}
	
	/**
	 * Circuit all monocompound elements
	 */
	@Override
	public Object[] getChildren(Object parent)
	{
		// Example: a stage with a single division size shows that size's round ranks directly. If
		// the single child has no children itself, the child is kept. The recursion applies the
		// same rule down any chain of single children.
		Object[] children = _getChildren(parent);
		
		if (children.length == 1)
		{
			Object[] grandChildren = getChildren(children[0]);
			
			if (grandChildren.length == 0)
				return children;
			else
				return grandChildren;
		}
		else
			return children;
	}
	
	private Object[] _getChildren(Object parent)
	{
		// A category paired with one stage lists the playoff round ranks first and then the
		// division sizes, with the category passed to every query.
		if (parent instanceof CategoryStage)
		{
			List roundRanks = new ArrayList();
			CategoryStage lc = (CategoryStage) parent;
			
			if (lc.getStage() instanceof PlayoffStage)
				roundRanks.addAll(getRoundRanks((PlayoffStage) lc.getStage(), lc.getCategory()));
			
			roundRanks.addAll(getDivisionSizes(lc.getStage(), lc.getCategory()));
			
			return roundRanks.toArray();
		}
		
		if (parent instanceof Category)
		{
			// Category mode: a category opens into one CategoryStage per stage it appears in.
			List<CategoryStage> cs = getLocalCategories((Category) parent);
			
			return cs.toArray();
		}
		
		// Stage mode follows the same order as the category-stage branch, but queries span the
		// whole category list.
		if (parent instanceof Stage)
		{
			List roundRanks = new ArrayList();
			
			if (parent instanceof PlayoffStage)
				roundRanks.addAll(getRoundRanks((PlayoffStage) parent));
			
			roundRanks.addAll(getDivisionSizes((Stage) parent));
			
			return roundRanks.toArray();
		}
		
		if (parent instanceof DivisionSize)
			return getRoundRanks((DivisionSize) parent).toArray();
		
		// Only round ranks without a category open into per-category leaves; a round rank that
		// already has a category is itself a leaf.
		if (parent instanceof RoundRank && !((RoundRank) parent).hasCategory())
			return getRoundRankCategories((RoundRank) parent).toArray();
			
		return new Object[0];
	}

	public abstract List<Stage> getStages(Edition edition);
	public abstract List<Stage> getStages(Edition edition, Category category);
	
	/**
	 * Pairs the category with each stage the subclass returns for it, in that order.
	 */
	public List<CategoryStage> getLocalCategories(Category category)
	{
		List<CategoryStage> categories = new ArrayList<>();

		for (Stage stage : getStages(edition, category))
			categories.add(new CategoryStage(category, stage));

		return categories;
	}
	
	/**
	 * A null category selects the list-wide queries, otherwise the category queries. Playoff
	 * stages read only existing conference sizes, while other stages also read template sizes.
	 */
	public List<DivisionSize> getDivisionSizes(Stage stage, Category category)
	{
		DataSet ds = null;
		
		if (stage instanceof PlayoffStage)
		{
			if (category == null)
				ds = getDivisionSizesInPlayoff.runQuery(stage, edition, subcup, categories);
			else
				ds = getDivisionSizesWithCategoryInPlayoff.runQuery(category, stage, edition, subcup);
		}
		else
		{
			if (category == null)
				ds = getDivisionSizes.runQuery(stage, edition, subcup, categories, edition, subcup, categories);
			else
				ds = getDivisionSizesWithCategory.runQuery(category, stage, edition, subcup, edition, subcup);
		}
		
		List<DivisionSize> auto   = new ArrayList<>();
		List<DivisionSize> manual = new ArrayList<>();
		
		// Sizes of zero or less are dropped, and a row whose type is null or not auto counts as
		// manual.
		while (ds.next())
			if (ds.getInt("size") > 0)
				if (ds.getString("type") != null && ds.getString("type").equals("auto"))
					auto.add(new DivisionSize(category, stage, ds.getInt("size")));
				else
					manual.add(new DivisionSize(category, stage, ds.getInt("size")));
		
		// Example: auto {4, 6} with manual {5} returns manual, since 5 is not a template size.
		// Manual {4} or an empty manual list returns auto. Membership is judged by
		// DivisionSize.equals.
		if (!auto.containsAll(manual))
			return manual;
		else
			return auto;
	}
	
	public List<DivisionSize> getDivisionSizes(Stage stage)
	{
		return getDivisionSizes(stage, null); 
	}
	
	public List<ConferenceRoundRank> getRoundRanks(DivisionSize size)
	{
		// The template counts are read for the whole category list even when the size has a
		// category.
		DataSet ds = getConferenceRoundCounts.runQuery(edition, subcup, categories);
		List<ConferenceRoundRank> ranks = new ArrayList<>();
		int max = 0;
		
		while (ds.next())
		{
			int count = ds.getInt("count");
			
			if (count == 0)
			{
				// A round robin of n teams needs n rounds when n is odd and n - 1 when it is even:
				// size 5 gives 4 + 1 = 5, and size 6 gives 5 + 0 = 5.
				count = (size.size - 1 + size.size % 2);
			}
			
			if (count > max)
				max = count;
		}
		
		if (size.hasCategory())
		{
			int realCount = getConferenceRoundCountsRealWithCategory.getIntValue(size.getCategory(), edition, subcup, size.getStage(), size.size);

			// Rounds already stored replace the template estimate; zero means none exist yet, so
			// the estimate stays.
			if (realCount != 0)
				max = realCount;
			
			// Ranks run from 0 to max - 1, so a maximum of 0 yields no ranks and the size has no
			// children.
			for (int i = 0; i < max; i++)
				ranks.add(new ConferenceRoundRank(size, i));
		}
		else
		{
			int realCount = getConferenceRoundCountsReal.getIntValue(edition, subcup, size.getStage(), size.size, categories);
			
			if (realCount != 0)
				max = realCount;
			
			for (int i = 0; i < max; i++)
				ranks.add(new ConferenceRoundRank(size, i));
		}

		return ranks;
	}

	public List<PlayoffRoundRank> getRoundRanks(PlayoffStage stage, Category category)
	{
		List<PlayoffRoundRank> ranks = new ArrayList<PlayoffRoundRank>();

		DataSet ds = category == null
				? getPlayoffRoundCounts.runQuery(stage, edition, subcup, categories)
				: getPlayoffRoundCountsWithCategory.runQuery(category, stage, edition, subcup);

		// The bronze rank -1 is added first and only when some playoff round count exists, so it
		// comes before rank 0.
		if (ds.getSize() > 0)
		{
			if (category == null)
			{
				if (getPlayoffHasBronzeMatch.getIntValue(stage, edition, subcup, categories) > 0)
					ranks.add(new PlayoffRoundRank(category, stage, -1));
			}
			else
			{
				if (getPlayoffHasBronzeMatchWidthCategory.getIntValue(category, stage, edition, subcup) > 0)
					ranks.add(new PlayoffRoundRank(category, stage, -1));
			}
		}

		// Only the first row is read; for the list query that is the deepest playoff. With 8 teams
		// it yields ranks 0, 1 and 2.
		if (ds.next())
		{
			int max = ds.getInt("count");

			for (int i = 0; i < max; i++)
				ranks.add(new PlayoffRoundRank(category, stage, i));
		}

		return ranks;
	}

	public List<PlayoffRoundRank> getRoundRanks(PlayoffStage stage)
	{
		return getRoundRanks(stage, null);
	}

	/**
	 * Returns one leaf per category that actually plays this round, limited to the current
	 * category list.
	 */
	public List<RoundRankCategory> getRoundRankCategories(RoundRank rank)
	{
		List<RoundRankCategory> rcs        = new ArrayList<>();
		Set<Category>    categories = new HashSet<>();
		
		// A rank tied to a category yields that single category, with no query.
		if (rank.hasCategory())
		{
			categories = new HashSet<>();
			categories.add(rank.getCategory());
		}
		else if (rank instanceof RoundRank)
		{
			RoundRank prank = rank;
			
			if (prank instanceof PlayoffRoundRank)
				categories = new HashSet<>(getPlayoffCategories.getEntities(Category.class, edition.getCup(), prank.stage, edition, subcup, this.categories, rank.roundRank));
			
			if (prank instanceof ConferenceRoundRank)
			{
				ConferenceRoundRank crank = (ConferenceRoundRank) rank;
				// The conference query depends on the stage of the rank: playoff stages match only
				// existing conference sizes, other stages also match template sizes.
				if (crank.stage instanceof PlayoffStage)
					categories.addAll(getConferenceCategoriesInPlayoff.getEntities(Category.class, edition.getCup(), crank.getDivisionSize().size, edition, subcup, crank.getDivisionSize().getStage(), rank.roundRank, edition, subcup, edition, subcup));
				else
					categories.addAll(getConferenceCategories.getEntities(Category.class, edition.getCup(), crank.getDivisionSize().size, edition, subcup, crank.getDivisionSize().getStage(), edition, subcup, rank.roundRank, edition, subcup, edition, subcup));
			}
		}
		
		// Whatever the queries return, only categories still in the current list survive.
		categories.retainAll(this.categories);
		
		// The set gives no order, so the leaves come out in hash order.
		for (Category category: categories)
			rcs.add(new RoundRankCategory(rank, category));
		
		return rcs;
	}

	@Override
	public Object getParent(Object child)
	{
		// Parents are rebuilt as new objects, mirroring the levels _getChildren produces.
		if (child instanceof CategoryStage)
			return ((CategoryStage) child).getCategory();
		
		if (child instanceof ConferenceRoundRank)
			return ((ConferenceRoundRank) child).getDivisionSize();
		
		if (child instanceof PlayoffRoundRank)
		{
			PlayoffRoundRank prr = (PlayoffRoundRank) child;
			
			if (prr.hasCategory())
				return new CategoryStage(prr.getCategory(), prr.getStage());
			else
				return prr.getStage();
		}
		
		if (child instanceof DivisionSize)
		{
			DivisionSize ds = (DivisionSize) child;
			
			if (ds.hasCategory())
				return new CategoryStage(ds.getCategory(), ds.getStage());
			else
				return ds.getStage();
		}
		
		// Roots answer with the edition, the object the tree treats as its top.
		if (child instanceof Category || child instanceof Stage)
			return edition;
		
		if (child instanceof RoundRankCategory)
			return ((RoundRankCategory) child).getRoundRank();
		
		return null;
	}

	@Override
	public boolean hasChildren(Object parent)
	{
		// Builds the full child list, so each call runs the same queries as getChildren.
		return getChildren(parent).length > 0;
	}
	
	/**
	 * Leaves the user has chosen; every check state shown is computed from this set.
	 */
	private Set<RoundRankCategory> selected = new HashSet<RoundRankCategory>();
	
	public void check(Object object, boolean checked)
	{
		// Every node type is broken down to its RoundRankCategory leaves, so one task and one set
		// update cover the whole subtree.
		List<RoundRankCategory> changed = new ArrayList<>();
		
		if (!updating)
		{
			if (object instanceof RoundRankCategory)
				changed.add((RoundRankCategory) object);
			else if (object instanceof ConferenceRoundRank)
				changed.addAll(getRoundRankCategories((ConferenceRoundRank) object));
			else if (object instanceof PlayoffRoundRank)
				changed.addAll(getRoundRankCategories((PlayoffRoundRank) object));
			else if (object instanceof DivisionSize)
			{
				for (ConferenceRoundRank rank : getRoundRanks((DivisionSize) object))
					changed.addAll(getRoundRankCategories(rank));
			}
			else if (object instanceof Stage)
			{
				if (object instanceof PlayoffStage)
					for (PlayoffRoundRank rank : getRoundRanks((PlayoffStage) object))
						changed.addAll(getRoundRankCategories(rank));
				
				for (DivisionSize size : getDivisionSizes((Stage) object))
					for (ConferenceRoundRank rank : getRoundRanks(size))
						changed.addAll(getRoundRankCategories(rank));
			}
			else if (object instanceof CategoryStage)
			{
				CategoryStage lc = (CategoryStage) object;
				
				if (lc.getStage() instanceof PlayoffStage)
					for (PlayoffRoundRank rank : getRoundRanks((PlayoffStage) lc.getStage(), lc.getCategory()))
						changed.addAll(getRoundRankCategories(rank));
				
				for (DivisionSize size : getDivisionSizes(lc.getStage(), lc.getCategory()))
					for (ConferenceRoundRank rank : getRoundRanks(size))
						changed.addAll(getRoundRankCategories(rank));
			}
			else if (object instanceof Category)
			{
				for (CategoryStage lc : getLocalCategories((Category) object))
				{
					if (lc.getStage() instanceof PlayoffStage)
						for (PlayoffRoundRank rank : getRoundRanks((PlayoffStage) lc.getStage(), lc.getCategory()))
							changed.addAll(getRoundRankCategories(rank));
					
					for (DivisionSize size : getDivisionSizes(lc.getStage(), lc.getCategory()))
						for (ConferenceRoundRank rank : getRoundRanks(size))
							changed.addAll(getRoundRankCategories(rank));
				}
			}
			
			// The task gets the same list of leaves that goes into the local set below; whether it
			// has finished before the refresh depends on TaskManager.
			if (day != null)
				TaskManager.me().run(new DayTaskImpl(checked, changed, edition, subcup, day));
			
			if (scheduleBlock != null)
				TaskManager.me().run(new BlockTaskImpl(checked, changed, scheduleBlock));
				
			// Unchecking removes every leaf under the node, including ones selected through
			// another path.
			if (checked)
				selected.addAll(changed);
			else
				selected.removeAll(changed);
			
			// The refresh makes the viewer ask the check state provider again, recomputing every
			// visible node from the updated set.
			updateCheckState();
		}
	}
	
	/**
	 * Writes or removes each leaf's round schedule for one edition day, depending on the checked
	 * flag.
	 */
	public static class DayTaskImpl extends Task
	{
		private static final long         serialVersionUID = 178129L;
		
		private List<RoundRankCategory> changed;
		private boolean                   checked;
		private Edition                   edition;
		private SubCup                    subcup;
		private EditionDay                day;
		
		public DayTaskImpl(boolean checked, List<RoundRankCategory> changed, Edition edition, SubCup subcup, EditionDay day)
		{
			this.checked = checked;
			this.changed = changed;
			this.edition = edition;
			this.subcup = subcup;
			this.day = day;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception
		{
			// Every leaf is handled the same way, so a parent check sets or clears all its rounds
			// in one run.
			if (checked)
				for (RoundRankCategory rrc : changed)
					RoundSchedule.setRoundSchedule(subcup, edition, rrc, day);
			else
				for (RoundRankCategory rrc : changed)
					RoundSchedule.removeRoundSchedule(subcup, edition, rrc, day);
			
			return null;
		}
	}
	
	/**
	 * Adds or removes each leaf's round rank on a schedule block, depending on the checked flag.
	 */
	@Local()
	public static class BlockTaskImpl extends Task
	{
		private static final long         serialVersionUID = 17879976129L;
		
		private List<RoundRankCategory> changed;
		private boolean                   checked;
		private ScheduleBlock             block;
		
		public BlockTaskImpl(boolean checked, List<RoundRankCategory> changed, ScheduleBlock block)
		{
			this.checked = checked;
			this.changed = changed;
			this.block = block;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception
		{
			if (checked)
				for (RoundRankCategory rrc : changed)
					block.addRoundRank(rrc);
				else
					for (RoundRankCategory rrc : changed)
						block.removeRoundRank(rrc);

			return null;
		}
	}
	
	/**
	 * Needs inputChanged to have attached the viewer first.
	 */
	public void updateCheckState()
	{
		viewer.refresh();
	}
	
	/**
	 * A round rank with a category is tested as its own leaf; any other node with children matches
	 * if any descendant does; other nodes are looked up directly.
	 */
	public boolean contains(Object element, Set<RoundRankCategory> rrcs)
	{
		if (element instanceof RoundRank && ((RoundRank) element).hasCategory())
			return rrcs.contains(new RoundRankCategory((RoundRank) element, ((RoundRank) element).getCategory()));
		else if (hasChildren(element))
		{
			for (Object child : getChildren(element))
				if (contains(child, rrcs))
					return true;
			
			return false;
		}
		else
			return rrcs.contains(element);
	}
	
	/**
	 * Returns -1 for nothing selected below, 1 for everything, and 0 for a mix; plain leaves are 1
	 * or -1 by membership in `selected`.
	 */
	private int getState(Object object)
	{
		if (object instanceof CategoryStage)
			return updateCategoryStageState((CategoryStage) object);
		else if (object instanceof Category)
			return updateCategoryState((Category) object);
		else if (object instanceof Stage)
			return updateStageState((Stage) object);
		else if (object instanceof DivisionSize)
			return updateDivisionSizeState((DivisionSize) object);
		else if (object instanceof RoundRank)
			return updateRoundRankState((RoundRank) object);
		else
			return selected.contains(object) ? 1 : -1;
	}
	
	/**
	 * Writes the state straight to the viewer, but only while `updating` is set; -1 unchecks, 1
	 * checks, 0 checks and grays.
	 */
	private void updateState(Object element, int state)
	{
		if (updating)
		{
			if (state == -1)
			{
				viewer.setChecked(element, false);
				viewer.setGrayed(element, false);
			}
			else if (state == 1)
			{
				viewer.setChecked(element, true);
				viewer.setGrayed(element, false);
			}
			else
			{
				viewer.setChecked(element, true);
				viewer.setGrayed(element, true);
			}
		}
	}
	
	/**
	 * Combines the states of the category's stages: any mixed child counts as both found and not
	 * found.
	 */
	private int updateCategoryState(Category category)
	{
		boolean found    = false;
		boolean notFound = false;
		
		for (CategoryStage lc : getLocalCategories(category))
		{
			int state = updateCategoryStageState(lc);
			updateState(lc, state);
			
			if (state < 0)
				notFound = true;
			else if (state > 0)
				found = true;
			else
			{
				found = true;
				notFound = true;
			}
		}
		
		// Example: one stage fully selected and one not gives found and notFound, so 0. With no
		// stages both flags stay false and the result is -1.
		if (found && notFound)
			return 0;
		else if (found && !notFound)
			return 1;
		else
			return -1;
	}
	
	/**
	 * Combines playoff round ranks and division sizes under one category-stage with the same found
	 * and notFound rule.
	 */
	private int updateCategoryStageState(CategoryStage category)
	{
		boolean found    = false;
		boolean notFound = false;
		
		if (category.getStage() instanceof PlayoffStage)
			for (PlayoffRoundRank rank : getRoundRanks((PlayoffStage) category.getStage(), category.getCategory()))
			{
				int state = updateRoundRankState(rank);
				updateState(rank, state);
				
				if (state < 0)
					notFound = true;
				else if (state > 0)
					found = true;
				else
				{
					found = true;
					notFound = true;
				}
			}
		
		for (DivisionSize size : getDivisionSizes(category.getStage(), category.getCategory()))
		{
			int state = updateDivisionSizeState(size);
			updateState(size, state);
			
			if (state < 0)
				notFound = true;
			else if (state > 0)
				found = true;
			else
			{
				found = true;
				notFound = true;
			}
		}
		
		if (found && notFound)
			return 0;
		else if (found && !notFound)
			return 1;
		else
			return -1;
	}
	
	/**
	 * Stage mode counterpart of the category-stage state, using the list-wide queries.
	 */
	private int updateStageState(Stage stage)
	{
		boolean found    = false;
		boolean notFound = false;
		
		if (stage instanceof PlayoffStage)
			for (PlayoffRoundRank rank : getRoundRanks((PlayoffStage) stage))
			{
				int state = updateRoundRankState(rank);
				updateState(rank, state);
				
				if (state < 0)
					notFound = true;
				else if (state > 0)
					found = true;
				else
				{
					found = true;
					notFound = true;
				}
			}
		
		for (DivisionSize size : getDivisionSizes(stage))
		{
			int state = updateDivisionSizeState(size);
			updateState(size, state);
			
			if (state < 0)
				notFound = true;
			else if (state > 0)
				found = true;
			else
			{
				found = true;
				notFound = true;
			}
		}
		
		if (found && notFound)
			return 0;
		else if (found && !notFound)
			return 1;
		else
			return -1;
	}
	
	/**
	 * A division size is full only if every conference round rank under it is full; no ranks gives
	 * -1.
	 */
	private int updateDivisionSizeState(DivisionSize size)
	{
		boolean found    = false;
		boolean notFound = false;
		
		for (ConferenceRoundRank rank : getRoundRanks(size))
		{
			int state = updateRoundRankState(rank);
			updateState(rank, state);
			
			if (state < 0)
				notFound = true;
			else if (state > 0)
				found = true;
			else
			{
				found = true;
				notFound = true;
			}
		}
		
		if (found && notFound)
			return 0;
		else if (found && !notFound)
			return 1;
		else
			return -1;
	}
	
	/**
	 * Works on a copy, so the retainAll below never alters the real selection.
	 */
	private int updateRoundRankState(RoundRank rank)
	{
		List<RoundRankCategory> categories = getRoundRankCategories(rank);
		List<RoundRankCategory> selected = new ArrayList<>(this.selected);

		// Example: leaves {A, B} with selection {A} fail this test; keeping only A leaves a
		// non-empty list, so 0. A rank with no leaves passes and reads as 1.
		if (selected.containsAll(categories))
			return 1;
		else
		{
			selected.retainAll(categories);
			
			if (selected.isEmpty())
				return -1;
			else
				return 0;
		}
	}
	
	/**
	 * Replaces the selection without starting any task, so it only mirrors schedule data that
	 * already exists, then refreshes.
	 */
	public void setCheckedElements(List<RoundRankCategory> list)
	{
		selected = new HashSet<>(list);
		
		updateCheckState();
	}
}
