/*
 * Loads, caches and edits tournament rounds stored in cm.rounds, each tied to a division by
 * divisionId and ordered by rank. byId reads a round through the SQL query, or, in bulk-reading
 * client contexts, through roundBulk, which loads one round and then prefills every round of the
 * same edition. getName builds a composite name whose playoff and conference parts are computed by
 * holder objects from the round's division. Match and pause lengths come from the rule template
 * reached through the division's edition category, and are converted from minutes to milliseconds.
 */
package modules.cup.impl;

import common.cache.BulkCache;
import common.cache.CacheKey;
import common.cache.Taints;
import common.context.ClientContext;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.log.Logga;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;
import modules.cup.iface.Round;

@EntityTable("cm.rounds")
public class RoundImpl extends EntityImpl implements Round {

 private static final long serialVersionUID = 7576392955288477999L;
 /**
  * Loads a single round by id; used by byId and by the bulk create.
  */
 public static final Query SQL =
   new Query(RoundImpl.class, 0,
     "SELECT * FROM cm.entityView_rounds WHERE id=%d\n");

 /**
  * Selects every round whose division belongs to the given edition; fill uses it to prefill the
  * cache.
  */
 private static final Query byEdition =
   new Query(RoundImpl.class, 134545, "SELECT r.* FROM cm.entityView_rounds AS r, " + "cm.divisions AS d WHERE d.editionId=%d AND d.id = r"
            + ".divisionId\n");
 @Filter("rid=%d")
 private static final Query pauseLength =
   new Query(RoundImpl.class, 1, "SELECT rt.pauseLength, r.id AS rid \n\t"
     + "FROM cm.divisions AS d, \n\t" + "\t" + "cm.rounds AS r, \n\t" + "\t"
     + "cm.rel_editionCategories AS ec,\n\t" + "\t"
     + "cm.ruleTemplates AS rt\n\t" + "WHERE r.divisionId = %d \n\t" + "\t"
     + "AND r.divisionId = d.id \n\t" + "\t"
     + "AND d.subCupid = ec.subCupId \n\t" + "\t"
     + "AND d.editionId = ec.editionId \n\t" + "\t"
     + "AND d.categoryId = ec.categoryId \n\t" + "\t"
     + "AND ec.ruletemplateId = rt.id\n");

 /**
  * Returns one row per round of the given division, with the round id aliased as rid for the rid
  * filter, plus the stage rank that getMatchLength uses to pick a match length.
  */
 @Filter("rid=%d")
 private static final Query matchLength =
   new Query(RoundImpl.class, 3, "SELECT rt.pauseLength, rt.matchLength, r.id "
            + "" + "" + "" + "" + "" + "" + ""
            + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + ""
            + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + ""
     + "AS rid, s.rank \n\t" + "FROM  cm.divisions AS d, \n\t" + "\t"
     + "cm.rounds AS r, \n\t" + "\t" + "cm.rel_editionCategories AS ec ,\n\t"
            + "\t" + "cm.ruleTemplates AS rt,\n       cm.stages AS s\n\t" + ""
     + "WHERE r.divisionId = %d \n\t" + "\t" + "AND d.stageId = s.id \n\t" + "\t"
     + "AND r.divisionId = d.id \n\t" + "\t"
     + "AND d.subCupid = ec.subCupId \n\t" + "\t"
     + "AND d.editionId = ec.editionId \n\t" + "\t"
     + "AND d.categoryId = ec.categoryId \n\t" + "\t"
     + "AND ec.ruletemplateId = rt.id\n");

 private static final Query getMatches =
   new Query(RoundImpl.class, 4, "SELECT * FROM cm.entityView_matches WHERE "
            + "roundId = %d");
 private static final Query getMatch =
   new Query(RoundImpl.class, 5, "SELECT * FROM cm.entityView_matches WHERE "
            + "roundId = %d and roundRank = %d");
 /**
  * Caches rounds by id and groups them by their division's edition.
  */
 private static BulkCache.Bulk<Integer, Round, Edition> roundBulk =
   new BulkCache.Bulk<Integer, Round, Edition>() {

    public void create(Integer key, BulkCache.BulkMap<Integer, Round> map) {
     // repeats the lookup up to twice when it comes back empty
     Entity entity = SQL.getEntity(key);
     if (entity == null) {
      Entity retry = SQL.getEntity(key);
      if (retry == null) {
       SQL.getEntity(key);
      }
     }
     // The stored value comes from one more call, not from entity or retry, and it is tagged with
     // the general taint.
     map.put(key, (Round) SQL.getEntity(key), new CacheKey(Taints.general));
    }

    // Puts all rounds of r's edition into the map, so later byId calls for sibling rounds hit the
    // cache; r.getDivision() must be non-null here.
    public void fill(Integer roundId, Round r,
                     BulkCache.BulkMap<Integer, Round> map) {
     for (Round other : byEdition.getEntities(Round.class, r.getDivision()
      .getEdition())) {
      map.put(other.getId(), other, new CacheKey(Taints.general));
     }
    }

    // Returns null when either the round or its division is missing.
    public Edition groupBy(Integer divisionId, Round r) {
     if (r != null) {
      if (r.getDivision() != null) return r.getDivision().getEdition();
     }
     return null;
    }

   };

 //Verwende caching
 public static Round byId(final int id) {


  // Goes through the bulk cache only if the context reads in bulk and is a ClientContext or
  // DeveloperClientContext; otherwise every call queries the database.
  if(Context.getContext().readInBulk() && (Context.getContext() instanceof ClientContext || Context.getContext() instanceof DeveloperClientContext))
    return BulkCache.me().getValue(roundBulk, id);
  else
      return (Round) SQL.getEntity(id);
 }

 private int divisionId;

 private int rank;

 /**
  * Reads divisionId and rank from the current row; the remaining entity fields are read by the
  * superclass.
  */
 public RoundImpl(DataSet rs) {
  super(rs);
  divisionId = rs.getInt("divisionId");
  rank = rs.getInt("rank");
 }

 /**
  * Reads pauseLength from the first row of the matchLength query and converts minutes to
  * milliseconds, e.g. 5 becomes 300000.
  */
 public long getPauseLength() {
  DataSet ds = matchLength.runQuery(id, getDivision());
  ds.next();
  return ds.getLong("pauseLength") * 60l * 1000l;
 }

 /**
  * Resolves the division on every call rather than keeping it in a field.
  */
 public Division getDivision() {
  return DivisionImpl.byId(divisionId);
 }

 /**
  * Updates the field and writes the new value to the divisionId column; division must not be null.
  */
 public void setDivision(Division division) {
  this.divisionId = division.getId();
  set("cm.rounds", "divisionId", divisionId);
 }

 public int rank() {
  return rank;
 }

 public void setRank(int rank) {
  this.rank = rank;
  set("cm.rounds", "rank", rank);
 }

@Override
 public Name getName() {
  CompositeName name = new CompositeName();
  name.add("rank", rank);
  name.add("id", id);
  // Gives the rank only for a playoff whose rankings are null or start at 1; otherwise null.
  name.add("playoffrank", new NameValueHolder() {
    public String get() {
     Division d = getDivision();
     if (d instanceof Playoff) {
      Playoff p = (Playoff) d;
      if (p.getRankings() == null ||
          p.getRankings().getFirst() == 1) {
       return "" + rank;
      }
     }
     return null;
    }
   }
  );

  // Runs the matches query each time the value is read.
  name.add("matchCount", new NameValueHolder() {
    public String get() {
     return "" + getMatches().size();
    }
   }
  );

  // Only for playoffs whose rankings start above 1. With rankings (5, 8), rank -1 gives 7, and
  // ranks 0 and above give 5; ranks below -1 give null.
  name.add("placementRankMin", new NameValueHolder() {
    public String get() {
     Division d = getDivision();
     if (d instanceof Playoff) {
      Playoff p = (Playoff) d;
      if (p.getRankings() == null ||
          p.getRankings().getFirst() <= 1) {
       return null;
      }

      if (rank == -1) {
       return "" + (p.getRankings().getSecond() - 1);
      } else if (rank == 0) {
       return "" + (p.getRankings().getFirst());
      } else if (rank == 1) {
       return "" + (p.getRankings().getFirst());
      } else if (rank > 1) {
       return "" + (p.getRankings().getFirst());
      }
     }
     return null;
    }
   }
  );

  // With rankings (5, 8), rank -1 gives 8, rank 0 gives 6 and rank 1 gives 8, while rank 2 gives
  // 2^3+5-1 = 12.
  name.add("placementRankMax", new NameValueHolder() {
    public String get() {
     Division d = getDivision();
     if (d instanceof Playoff) {
      Playoff p = (Playoff) d;
      if (p.getRankings() == null ||
          p.getRankings().getFirst() <= 1) {
       return null;
      }

      if (rank == -1) {
       return "" + p.getRankings().getSecond();
      } else if (rank == 0) {
       return "" + (p.getRankings().getFirst() + 1);
      } else if (rank == 1) {
       return "" + (p.getRankings().getSecond());
      } else if (rank > 1) {
       return "" + ((int) Math.pow(2, rank + 1) +
                    p.getRankings().getFirst() - 1);
      }
     }
     return null;
    }
   }
  );

  // Any division that is not a Playoff must be a Conference, or the cast fails; the rank is shown
  // only when the conference has more than two members.
  name.add("divisionrank", new NameValueHolder() {
    public String get() {
     Division d = getDivision();
     if (!(d instanceof Playoff)) {
      if (((Conference) d).size() > 2) {
       return "" + rank;
      }
     }
     return null;
    }
   }
  );

  // Gives the division's name for a conference with fewer than three members, or for any division
  // whose matchLimit setting is 1.
  name.add("smalldivision", new NameHolder() {
    public Name get() {
     Division d = getDivision();
     if ((!(d instanceof Playoff) && ((Conference) d).size() < 3) || d.getSetting("matchLimit").getInt() == 1) {
      return d.getName();
     }
     return null;
    }
   }
  );

  name.add("division", new NameHolder() {
    public Name get() {
     return getDivision().getName();
    }
   }
  );
  return name;
 }

 /**
  * matchLength may be a comma list indexed by stage rank. For "10,12,15" with stage rank 2, index
  * 1 is used, giving 12 minutes, or 720000 ms. A part that is not a number throws
  * NumberFormatException.
  */
 public long getMatchLength() {
  DataSet ds = matchLength.runQuery(id, divisionId);
  ds.next();
  String matchLength = ds.getString("matchLength");
  if (matchLength.contains(",")) {
   // The 1-based stage rank becomes an array index; this local variable shadows the field.
   int rank = ds.getInt("rank") - 1;

   String[] matchLengthParts = matchLength.split(",");
   if (rank > matchLengthParts.length - 1) {
    Logga.Crash(new ArrayIndexOutOfBoundsException("Match length " +
        "is not specified for stage rank " + rank));
   }

   // Clamps the index to the last entry, so stage rank 5 with three parts falls back to 15.
   while (rank > matchLengthParts.length - 1) {
    rank--;
   }

   String ml = matchLengthParts[rank];
   return (new Long(ml)) * 60l * 1000l;
  } else {
   return (new Long(matchLength)) * 60l * 1000l;
  }
 }

 public List<Match> getMatches() {
  // Returns every match whose roundId belongs to this round.
  return getMatches.getEntities(Match.class, this);
 }

 public Match getMatch(int roundRank) {
  // Returns the match at the given roundRank within this round.
  return (Match) getMatch.getEntity(this, roundRank);
 }

}
