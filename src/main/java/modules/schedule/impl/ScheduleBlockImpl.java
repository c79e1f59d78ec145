/*
 * Represents one schedule block of an edition and subcup: a named, ranked, lockable slot on an
 * edition day, with a start time, a set of arenas and an ordered list of round-rank categories.
 * Column values are read once in the constructor, and setters write through easySet or set;
 * setRounds and setArenas also replace their in-memory id arrays. Round ranks live in a separate
 * relation read by getRoundRanks. They are changed by the add, remove and rank-shift methods,
 * which pass subcup, edition, category, stage, size, round rank and this block to a database
 * function. getMatches and getName build on getRoundRanks, so each call queries again.
 */
package modules.schedule.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;
import common.sort.WeightUtil;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.Round;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.EditionDayImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.RoundImpl;
import modules.cup.impl.StageImpl;
import modules.cup.impl.SubCupImpl;
import modules.schedule.iface.Arena;
import modules.schedule.iface.ScheduleBlock;
import modules.schedule.impl.rounds.ConferenceRoundRank;
import modules.schedule.impl.rounds.DivisionSize;
import modules.schedule.impl.rounds.PlayoffRoundRank;
import modules.schedule.impl.rounds.RoundRank;
import modules.schedule.impl.rounds.RoundRankCategory;

@Cached(Taints.scheduleBlock)
@Taint(Taints.scheduleBlock)
@EntityTable("sched.scheduleBlocks")
public class ScheduleBlockImpl extends EntityImpl implements ScheduleBlock {
	private static final long serialVersionUID = 3694139476509899944L;
	

	/**
	 * Returns the blocks of one edition and subcup in rank order.
	 */
	@Cached(Taints.scheduleBlock)
	public static final Query byEditionAndSubcup = new Query(ScheduleBlockImpl.class,1,"SELECT * FROM sched.entityView_scheduleBlocks WHERE editionId = %d AND subcupId = %d ORDER BY rank");
	

	@Taint(Taints.scheduleBlock)
	private static final Query insertRound = new Query(ScheduleBlockImpl.class,2,"SELECT sched.insert_scheduleBlockRound(0,%d,%d,%d,%d,%d,%d,%d)");
	
	@Taint(Taints.scheduleBlock)
	private static final Query removeRound = new Query(ScheduleBlockImpl.class,3,"SELECT sched.remove_scheduleBlockRound(0,%d,%d,%d,%d,%d,%d,%d)");
	
	
	@Taint(Taints.scheduleBlock)
	private static final Query increaseRank = new Query(ScheduleBlockImpl.class,41,"SELECT sched.increaseRank_scheduleBlockRound(0,%d,%d,%d,%d,%d,%d,%d)");
	
	@Taint(Taints.scheduleBlock)
	private static final Query decreaseRank = new Query(ScheduleBlockImpl.class,42,"SELECT sched.decreaseRank_scheduleBlockRound(0,%d,%d,%d,%d,%d,%d,%d)");

	/**
	 * The two block rank queries return an int, which the no-argument rank methods store back into
	 * the rank field.
	 */
	@Taint(Taints.scheduleBlock)
	private static final Query decreaseBlockRank = new Query(ScheduleBlockImpl.class,42123213,"SELECT sched.decreaseRank_scheduleBlock(0,%d,%d,%d)");

	@Taint(Taints.scheduleBlock)
	private static final Query increaseBlockRank = new Query(ScheduleBlockImpl.class,42123123,"SELECT sched.increaseRank_scheduleBlock(0,%d,%d,%d)");

	
	/**
	 * Rows come back in rank order within one block. The EXISTS clause drops rows whose category
	 * is no longer linked to the block's edition and subcup.
	 */
	@Cached({Taints.scheduleBlock, Taints.general})
	private static final Query getRoundSchedules = new Query(ScheduleBlockImpl.class,5," SELECT * FROM sched.rel_scheduleBlockRounds AS rounds WHERE scheduleBlockId = %d" +
					"\tAND EXISTS (SELECT 1 FROM cm.rel_editionCategories AS rel WHERE rounds.editionid=rel.editionid AND rounds.subcupid=rel.subcupid AND rounds.categoryid=rel.categoryid) ORDER BY rank");
	
	
	@Cached(Taints.scheduleBlock)
	public static final Query byEditionDay = new Query(ScheduleBlockImpl.class,6,"SELECT * FROM sched.entityView_scheduleBlocks WHERE editionDayId = %d ORDER BY rank");
	
	/**
	 * Highest block rank within one edition and subcup, used by construct to place a new block
	 * last.
	 */
	@Cached(Taints.scheduleBlock)
	public static final Query maxRank = new Query(ScheduleBlockImpl.class,6127365,"SELECT max(rank) FROM sched.entityView_scheduleBlocks WHERE editionId = %d AND subcupId = %d");
	
	public static List<ScheduleBlock> byEditionDay(EditionDay day) {
    return byEditionDay.getEntities(ScheduleBlock.class,day);
  }

  
  /**
   * The new block is ranked one past the current maximum: with blocks ranked up to 3, it gets rank
   * 4. setRank is called after EntityFactory.construct, so the rank is written to an existing row.
   */
  public static ScheduleBlock construct(Edition edition,SubCup subcup) {
		ScheduleBlockImpl block = EntityFactory.construct(ScheduleBlockImpl.class,edition,subcup);
		int rank = maxRank.getIntValue(edition, subcup);
		block.setRank(rank+1);
		return block;
	}
	
  private int editionId;
  private int subcupId;
  private int editionDayId;
  private int rank;
  private String name;
  private long startTime;
  private boolean locked;
  private int[] arenaIds;
  private int[] roundIds;
	
  public ScheduleBlockImpl(DataSet rs) {
  	super(rs);
  	this.editionId = rs.getInt("editionId");
  	this.subcupId = rs.getInt("subcupId");
  	this.editionDayId = rs.getInt("editionDayId");
  	this.name = rs.getString("name");
  	this.rank = rs.getInt("rank");
  	this.startTime = rs.getLong("startTime");
  	this.locked = rs.isTrue("locked");
  	this.arenaIds = rs.getIntArray("arenaIds");
  	this.roundIds = rs.getIntArray("roundIds");
  }

	@Override
	public EditionDay getEditionDay() {
		return EntityFactory.get(editionDayId,EditionDayImpl.class);
	}


	@Override
	public void setEditionDay(EditionDay day) {
		easySet("editionDayId",day);
	}


	@Override
	public String getNameString() {
		return name;
	}

	@Override
	public void setName(String name) {
		easySet("name",name);
	}

	@Override
	public int rank() {
		return rank;
	}

	@Override
	public void setRank(int rank) {
		easySet("rank",rank);
	}

	@Override
	public long getStartTime() {
		return this.startTime;
	}

	@Override
	public void setStartTime(long startTime) {
		easySet("startTime",startTime);
	}

	
	@Override
	public List<Round> getRounds() {
	  // A null roundIds array yields a new empty list instead of a factory lookup.
	  if(this.roundIds != null)
	    return EntityFactory.get(RoundImpl.class,roundIds);
	  else
	    return new ArrayList<>();
	}

	@Override
	public void setRounds(List<Round> rounds) {
		// Ids are kept in list order in roundIds before the column is written.
		int[] ids = new int[rounds.size()];
		for(int i = 0;i<rounds.size();i++) {
			ids[i] = rounds.get(i).getId();
		}
		this.roundIds = ids;
		// An empty list is written as the literal "{}" instead of passing the list itself.
		if(rounds.isEmpty()) {
			set("sched.scheduleBlocks", "roundIds", "{}");
		} else
			set("sched.scheduleBlocks","roundIds",rounds);
	}

	@Override
	public List<Arena> getArenas() {
	  // Duplicates are removed by Util.unique, then arenas are sorted ascending by
	  // WeightUtil.arena, so the result does not follow arenaIds order.
	  List<Arena> arenas = EntityFactory.get(ArenaImpl.class,arenaIds);
	  arenas = Util.unique(arenas);
	  
	  Collections.sort(arenas,new Comparator<Arena>() {
      @Override
      public int compare(Arena o1, Arena o2) {
        return WeightUtil.arena(o1).compareTo(WeightUtil.arena(o2));
      }
    });
	  return arenas;
	}

	@Override
	public void setArenas(List<Arena> arenas) {
		int[] ids = new int[arenas.size()];
		for(int i = 0;i<arenas.size();i++) {
			ids[i] = arenas.get(i).getId();
		}
		// As in setRounds, the local id array is replaced first, and an empty list is written as
		// "{}".
		this.arenaIds = ids;
		
		if(arenas.isEmpty()) {
			set("sched.scheduleBlocks", "arenaIds", "{}");
		} else
			set("sched.scheduleBlocks","arenaIds",arenas);
	}

	@Override
	public Edition getEdition() {
		return EntityFactory.get(editionId,EditionImpl.class);
	}

	@Override
	public SubCup getSubCup() {
		return EntityFactory.get(subcupId,SubCupImpl.class);
	}
	
	@Override
	public boolean isLocked() {
	  return locked;
	}
	
	@Override
	public void setLocked(boolean locked) {
	  easySet("locked", locked);
	}
	
	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("name",this.name);
		name.add("day",NameHolder.entity(editionDayId,EditionDayImpl.class));
		name.add("startTime",startTime);
		// The matches part is a holder whose get() calls getMatches().size() each time it is read,
		// which runs the round-rank query and the match lookups again.
		name.add("matches",new NameValueHolder() {
			@Override
			public String get() {
				return ""+getMatches().size();
			}
		});
		// Counts the raw arena ids, including any duplicates that getArenas would drop.
		name.add("arenas",arenaIds.length);
		return name;
	}

	@Override
	public List<RoundRankCategory> getRoundRanks() {
		// Rows arrive ordered by rank, and the list keeps that order.
		DataSet ds = getRoundSchedules.runQuery(this);
		List<RoundRankCategory> rrcs = new ArrayList<>();
		while(ds.next()) {
			Category category = CategoryImpl.getCategoryFast(ds.getInt("categoryId"), editionId, subcupId);
			Stage stage = StageImpl.SQL.getEntity(ds.getInt("stageId"));
			
			// Same selection as RoundSchedule.getRoundRankCategories. A conferencesize above -1
			// gives a conference round rank, a playoff stage otherwise gives a playoff round rank,
			// and any other stage type throws.
			if(ds.getInt("conferencesize")>-1) {
				DivisionSize size = new DivisionSize(stage,ds.getInt("conferencesize"));
				ConferenceRoundRank crr = new ConferenceRoundRank(size,ds.getInt("roundRank"));
				RoundRankCategory rrc = new RoundRankCategory(crr, category);
				rrcs.add(rrc);
			} else if(stage instanceof PlayoffStage) {
				PlayoffRoundRank prr = new PlayoffRoundRank((PlayoffStage) stage,ds.getInt("roundRank"));
				RoundRankCategory rrc = new RoundRankCategory(prr,category);
				rrcs.add(rrc);
			} else
				throw new RuntimeException("Only implemented for Conference- and Playoff-stages");
		}
		return rrcs;
	}
	
	@Override
	public void addRoundRank(RoundRankCategory rank) {
		// Argument order is subcup, edition, category, stage, size, round rank, block; the three
		// methods below use the same order.
		insertRound.runQuery(subcupId, editionId, rank.getCategory(), rank.getRoundRank().stage,rank.getRoundRank().getSize(),rank.getRoundRank().getRoundRank(), this);
	}
	
	@Override
	public void removeRoundRank(RoundRankCategory rank) {
		removeRound.runQuery(subcupId, editionId, rank.getCategory(), rank.getRoundRank().stage,rank.getRoundRank().getSize(),rank.getRoundRank().getRoundRank(), this);
	}

	/**
	 * Shifts one round rank's position within this block through the database function; no local
	 * state changes.
	 */
	@Override
	public void increaseRank(RoundRankCategory rank) {
		increaseRank.runQuery(subcupId, editionId, rank.getCategory(), rank.getRoundRank().stage,rank.getRoundRank().getSize(),rank.getRoundRank().getRoundRank(), this);
	}

	@Override
	public void decreaseRank(RoundRankCategory rank) {
		decreaseRank.runQuery(subcupId, editionId, rank.getCategory(), rank.getRoundRank().stage,rank.getRoundRank().getSize(),rank.getRoundRank().getRoundRank(), this);
	}

	@Override
	public List<Match> getMatches() {
		List<Match> matches = new ArrayList<>();
		// Concatenates each round rank's matches in getRoundRanks order, using this block's
		// edition and subcup ids.
		for(RoundRankCategory rrc : getRoundRanks()) {
			matches.addAll(rrc.getMatches(editionId,subcupId));
		}
		return matches;
	}

	@Override
	public void increaseRank() {
		// increaseRank runs decreaseBlockRank, and decreaseRank runs increaseBlockRank. In both,
		// the int returned by the database function replaces the cached rank field.
		rank = decreaseBlockRank.getIntValue(subcupId, editionId, this);
	}

	@Override
	public void decreaseRank() {
		rank = increaseBlockRank.getIntValue(subcupId, editionId, this);
	}

	
	
}
