/*
 * Server-side manager: send puts non-empty requests on an in-memory SportwayQueue, and a cache
 * listener registered in the constructor turns match changes into save or remove requests for cups
 * that use the sportway module. clearQueue marks pending rows of the external queue table done and
 * then empties the in-memory queue.
 */
package common.sportway;

import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.CacheManagerListener;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;

import db.Query;

import java.util.Collection;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.cup.impl.CupImpl;
import modules.cup.impl.MatchImpl;

public class ServerSportWayManager extends SportWayManager {

   /**
    * Marks every pending row done with doneTime 0 and fills null response fields with defaults, so
    * getQueueSize no longer counts them.
    */
   @Taint(Taints.sportway)
   @NoCup
   private final static Query clear = new Query(ServerSportWayManager.class, 0, "UPDATE web.externalSportwayQueue "
         + "\t\tSET doneTime = 0, "
         + "\t\tresponseTime = COALESCE(responseTime,0), "
         + "\t\tresponse = COALESCE(response,''), "
         + "\t\tresponseCode = COALESCE(responseCode,0) "
         + " WHERE doneTime IS NULL");

   private SportwayQueue queue = new SportwayQueue();

   public ServerSportWayManager() {
      // Register taints so that we get notified if something changes and can
      // send the information to sportway

      CacheManager.me().register(new CacheManagerListener() {
         public void reset() {
         }

         public void handle(CacheKey key) {
            // Only match_id taints are handled; every other key is ignored.
            if (key.taint == Taints.match_id) {
               // Fetch that cup (edition) for the key
               Cup cup = EntityFactory.get(key.getCupId(), CupImpl.class);

               if (cup == null || !cup.uses(Cup.Modules.sportway)) {
                  return;
               }

               int matchId = key.getId(0);

               Match m = EntityFactory.get(matchId, MatchImpl.class);

               // A match that loads but is not ready is removed remotely instead of saved.
               if (m != null) {
                  if (m.isReady()) {
                     sendMatch(m);
                  } else {
                     sendRemoveMatch(m.getId(), m.getEdition());
                  }
               } else {
                  // This should be a match that was removed. We have to post it
                  // under the same cup as it original was
                  Logga.Debug("Sportway", "match_id was not a match, it was " + matchId);
                  // The match no longer loads, so its edition is unknown; the cup's latest edition
                  // supplies the system id.
                  sendRemoveMatch(matchId, cup.getLatestEdition());
               }
            }
         }

      }, CacheManager.CacheListenerPriorities.match);

   }

   protected void send(Collection<? extends Entity> entities, String url, String body, String method) {
      // Nothing is queued for a missing body or an empty JSON array.
      if (body == null || body.equals("[]")) {
         return;
      }

      // A URL built while baseUrl was still null starts with the text "null"; those four
      // characters are replaced by the current base URL.
      if (url.startsWith("null")) {
         url = getBaseUrl() + url.substring(4);
      }

      queue.offer(entities, url, body, method);
   }

   public void clearQueue() {
      clear.executeQuery();
      queue.clear();
   }

}
