/*
 * Reads and updates the arenas marked as tabu for one category within an edition and subcup,
 * stored in sched.rel_categoryTabuArenas. The three keys are fixed by the constructor and used by
 * every query call.
 */
package modules.schedule.impl;

import common.cache.Taint;

import db.Query;

import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.schedule.iface.Arena;

public class CategoryArenaWrapper
{

	/**
	 * Arguments fill the slots in SQL order: edition, subcup, category.
	 */
	@SuppressWarnings("hiding")
	private static final Query getTabus = new Query(CategoryArenaWrapper.class,0,
			"SELECT a.* FROM sched.entityView_arenas AS a,"+
			"				 sched.rel_categoryTabuArenas AS ta"+
			"		WHERE ta.arenaId = a.id AND"+
			"			ta.editionId = %d AND"+
			"			ta.subcupId = %d AND"+
			"			ta.categoryId = %d");
	
	/**
	 * Both updates call database functions with 0 first, followed by category, edition, subcup and
	 * arena.
	 */
	@Taint
	private static final Query addTabu = new Query(CategoryArenaWrapper.class,1,
			"SELECT sched.addCategoryTabuArena(0,%d,%d,%d,%d)");
	
	@Taint
	private static final Query removeTabu = new Query(CategoryArenaWrapper.class,2,
			"SELECT sched.removeCategoryTabuArena(0,%d,%d,%d,%d)");
	
	/**
	 * Set only by the constructor; each query call reads all three.
	 */
	private Category category;
	private SubCup subcup;
	private Edition edition;
	
	public CategoryArenaWrapper(Category category, Edition edition, SubCup subcup)
	{
		this.category = category;
		this.edition = edition;
		this.subcup = subcup;
	}
	
	public List<Arena> getCategoryTabuArenas()
	{		
		return getTabus.getEntities(Arena.class, edition, subcup, category);
	}
	
	public void addTabuArena(Arena arena)
	{
		addTabu.runQuery(category,edition,subcup,arena);
	}
	
	public void removeTabuArena(Arena arena)
	{
		removeTabu.runQuery(category,edition,subcup,arena);
	}

}
