/*
 * Records phone support calls in the database and mirrors each new call to Copper as a phone-call
 * activity. logCall inserts the call through a stored function. It then reads back the Copper
 * activity id stored for the same number, time and direction, and builds and hands an activity to
 * CopperManager only if none is stored yet. The lookup and update queries both identify a row by
 * number, calledAt and direction together.
 */
package common.telavox;

import common.Util;
import common.cache.NoCache;
import common.cache.NoCup;
import common.log.Logga;
import common.prosperworks.Copper;
import common.prosperworks.CopperManager;

import db.Query;

import modules.common.iface.User;

public class SupportCalls {
	
	public static enum SupportCallDirection {
		incoming, outgoing, missed
	}
	
	public static enum SupportCallChannel {
		support, emergency, other
	}

	@NoCache
	@NoCup
	private static final Query query_logcall = new Query(SupportCalls.class, 0, "SELECT public.add_supportcall(0, '%s', %d, '%s', %d, %d, '%s')");
	
	@NoCache
	@NoCup
	private static final Query query_getCopperActivityId = new Query(SupportCalls.class, 1, "SELECT copperActivityId FROM support_calls WHERE number='%s' AND calledAt = %d AND direction = '%s'");

	@NoCache
	@NoCup
	private static final Query query_setCopperActivityId = new Query(SupportCalls.class, 2, "UPDATE support_calls SET copperActivityId = %d WHERE number='%s' AND calledAt = %d AND direction = '%s'");

	public static void setCopperActivityId(Long copperId, String number, long calledAt, String direction) {
		query_setCopperActivityId.executeQuery(copperId, number, calledAt, direction);
	}
	
	public static void logCall(String number, long calledAt, SupportCallDirection direction, int duration, User handledBy, SupportCallChannel channel) {
		// The handling user is passed as-is into the query's %d slot, while the enums become their
		// names for the quoted string slots.
		query_logcall.runQuery(number, calledAt, direction.toString(), duration, handledBy, channel.toString());
		
		// Sync with copper
		Long copperActivityId = query_getCopperActivityId.getLongObject(number, calledAt, direction.toString());
		// A null id means this call has not been sent to Copper; any stored value, including the
		// -1 written below, counts as present, so the call is skipped on later polls.
		if (copperActivityId == null) {
			Integer copperUserId = Copper.getCopperAdminId(handledBy);
			// duration is in seconds; times 1000 gives milliseconds for formatting, e.g. 90
			// becomes 90000.
			String durationText = Util.formatTimeShort(duration*1000);
			String body = "";
			if (direction == SupportCallDirection.incoming) {
				body = "Inkommande, "+number+", "+durationText;
			} else if (direction == SupportCallDirection.outgoing) {
				body = "Utgående, "+number+", "+durationText;
			} else if (direction == SupportCallDirection.missed) {
				// Missed calls omit the duration text.
				body = "**Missat samtal** från "+number;
			}
			
			Copper.CopperActivity ca = new Copper.CopperActivity();
			// calledAt is in milliseconds; dividing by 1000 gives seconds, e.g. 1500000 becomes
			// 1500.
			ca.activity_date = calledAt/1000;
			ca.details = body;
			ca.parent = Copper.CopperActivityParent.forPhone(number);
			ca.type = Copper.CopperActivityTypeEnum.PHONE_CALL.getActivityType();
			ca.user_id = copperUserId;

			// Set something as error
			setCopperActivityId(-1L, number, calledAt, direction.toString());
			
			// Try to sync
			CopperManager.me().syncActivityForTelavox(ca, number, calledAt, direction.toString());
		} else {
			Logga.Debug("SupportCall", "Already synced to Copper");
		}
	}
}
