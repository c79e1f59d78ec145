/*
 * Finishes expired editions. Each of their subcups is tagged finished and closed for applications,
 * a tournament still in a pre-end state is moved to Ended, and the stored bodies of mails that the
 * edition sent whose state is not RECEIVED are cleared.
 */
package common.server;

import common.cache.NoCache;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.EditionImpl;

public class EditionFinisher implements Runnable
{

	@NoCache
	@NoCup
	private static final Query query_mailIds = new Query(EditionFinisher.class, 0, "SELECT id FROM entityview_mails WHERE senderEditionId = %d AND state != 'RECEIVED'");

	@Taint(Taints.message)
	private static final Query query_clearMailBodies = new Query(EditionFinisher.class, 1, "UPDATE mails SET body_fullhtml=null, body_fullplain=null, body_strippedhtml=null WHERE id = %d");

	@Override
	public void run()
	{
		for(Edition edition : EditionImpl.getExpired())
		{
			for(SubCup subcup : edition.getSubCups())
			{
				edition.tagEditionStatus(subcup, Edition.EditionStatusTags.Edition_finished);
				edition.tagEditionStatus(subcup, Edition.EditionStatusTags.Application_Stop);
			}

			//set tournamentState to "Ended"
			EditionImpl.TournamentState state = edition.getTournamentState();
			// Only these five pre-end states move to Ended, and any other state is left as it is.
			if(state == EditionImpl.TournamentState.Created || state == EditionImpl.TournamentState.UnderImplementation || state == EditionImpl.TournamentState.ImplementedWaitingForSale || state == EditionImpl.TournamentState.ImplementedWaitingForCustomer || state == EditionImpl.TournamentState.Upcoming)
			{
				edition.setTournamentState(EditionImpl.TournamentState.Ended);
			}

			//clear the bodies of mails sent by this edition that are not received mails
			DataSet ds = query_mailIds.runQuery(edition);
			// Each matching mail id gets its own update, one statement per mail.
			while(ds.next())
			{
				int id = ds.getInt("id");
				query_clearMailBodies.executeQuery(id);
			}
		}
	}

}
