/*
 * Reads and writes the link between a conversation part, identified by its id and an email, and an
 * activity id, using two SQL templates built once for the class. exists fills the part id and
 * email into a SELECT of the activity id and reads the answer as a Long object. relate hands all
 * four values, including a separate conversation id, to a database function.
 */
package db.construction.schemas;

import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;

import db.Query;

public class RelIntercomConversationPartCopperActivityId {
        @Cached(Taints.api)
	@NoCup
        private static final Query query_exists
                = new Query(RelIntercomConversationPartCopperActivityId.class, 0, "SELECT copperActivityId FROM rel_intercomConversationPart_copperActivityId WHERE intercomConversationPartId = '%s' AND email = '%s'");
        @Taint(Taints.api)
	@NoCup
        private static final Query query_relate
                = new Query(RelIntercomConversationPartCopperActivityId.class, 1, "SELECT relate_intercomConversationPart_copperActivityId('%s', '%s', '%s', %d)");

	public static Long exists(String intercomConversationPartId, String email) {
            return query_exists.getLongObject(intercomConversationPartId, email);
	}

	public static void relate(String intercomConversationId, String intercomConversationPartId, String email, long copperActivityId) {
            query_relate.runQuery(intercomConversationId, intercomConversationPartId, email, copperActivityId);
        }
}
