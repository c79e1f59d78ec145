/*
 * Reads a round's schedule entry (start time, duration and location) from cm.scheduleEntities
 * through cached queries under the schedule and general taints, with the location list also under
 * location. When an edition is known, the hashed queries select rows for every round in that
 * edition and are narrowed to this round by their @Filter. Without an edition, the direct queries
 * select only the round's own row.
 */
package modules.cup.wrap;

import common.EntityWrapper;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.DataSet;
import db.Filter;
import db.Prepare;
import db.Query;

import java.util.Calendar;

import modules.common.iface.Location;
import modules.cup.iface.Edition;
import modules.cup.iface.Round;

public class RoundTimeWrapper implements EntityWrapper<Round> {
  private static final long serialVersionUID = -18111784058781384L;

  private Round round;
  private Edition edition;

  /**
   * Direct lookup by the round's entity id; getLength always uses it, even when an edition is set.
   */
  @Cached( { Taints.schedule, Taints.general })
  private static final Query isScheduled =
    new Query(RoundTimeWrapper.class, 123461, "SELECT startTime, duration FROM cm.scheduleEntities" +
      "\t\tWHERE scheduleEntities.entityId = %d ");

  /**
   * Selects rows for all rounds whose division belongs to the given edition; the filter then picks
   * the row matching the round.
   */
  @Cached( { Taints.schedule, Taints.general })
  @Filter("entityId=%d")
  private static final Query isScheduledHashed =
    new Query(RoundTimeWrapper.class, 123599, "SELECT entityId, startTime, duration FROM cm.scheduleEntities," +
      "\t\t\t\t\t\t\t\t\tcm.rounds," +
      "\t\t\t\t\t\t\t\t\tcm.divisions" +
      "\t\tWHERE scheduleEntities.entityId = rounds.id AND" +
      "\t\t\t divisions.id = rounds.divisionId AND" +
      "\t\t\t divisions.editionId = %d");


  @Cached( { Taints.schedule, Taints.general })
  @Prepare
  private static final Query getLocation =
    new Query(RoundTimeWrapper.class, 2, "SELECT locs.* FROM public.entityView_locations AS locs, cm.scheduleEntities AS ents \n" +
      "  WHERE locs.id = ents.locationId " +
      "  AND ents.entityId = %d");

  /**
   * The round id is exposed under the alias matchId, which is the column the filter matches
   * against.
   */
  @Prepare
  @Cached( { Taints.schedule, Taints.general, Taints.location })
  @Filter("matchId=%d")
  private static final Query getLocations =
    new Query(RoundTimeWrapper.class, 24234, "SELECT locs.*, ents.entityId as matchId " +
    "\tFROM public.entityView_locations AS locs, " + 
      "\t\tcm.scheduleEntities AS ents," + 
      "\t\tcm.rounds AS r," + 
      "\t\tcm.divisions AS d \n" +
    "  WHERE locs.id = ents.locationId " +
    "  AND ents.entityId = r.id AND " +
      "\tr.divisionId = d.id AND" +
      "\td.editionId = %d");

  public RoundTimeWrapper(Round round, Edition edition) {
    this.round = round;
    this.edition = edition;
  }

  /**
   * Leaves edition null, so isScheduled and getDate use the direct query.
   */
  public RoundTimeWrapper(Round round) {
    this.round = round;
  }

  public Round getEntity() {
    return round;
  }



  /**
   * Picks the edition-wide query when an edition is set and the direct query otherwise; both test
   * whether a row exists for the round.
   */
  public boolean isScheduled() {
    if(edition != null)
      return isScheduledHashed.exist(round, edition);
    else
      return isScheduled.exist(round);
  }

   /**
    * Returns the start time of the first row found, or null when the round has no schedule entry.
    */
   public Calendar getDate() {
    DataSet ds = null;
    if(edition != null)
      ds = isScheduledHashed.runQuery(round, edition);
    else
      ds = isScheduled.runQuery(round);
    if(ds.next()) {
      return Util.createFromMillis(ds.getLong("startTime"));
    }
    return null;
  }


  /**
   * Returns 0 when the round has no schedule entry.
   */
  public long getLength() {
    DataSet ds = isScheduled.runQuery(round);
    if(ds.next())
      return ds.getLong("duration");
    return 0;
  }

  public Location getLocation() {
    return (Location) getLocation.getEntity(round);
  }

  /**
   * Requires the edition, which is passed as the query parameter alongside the round.
   */
  public Location getHashedLocation() {
    return (Location) getLocations.getEntity(round, edition);
  }

}
