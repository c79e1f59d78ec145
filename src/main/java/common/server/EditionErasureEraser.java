/*
 * Runs edition erasures whose planned time has passed. Each row not yet erased and planned before
 * now has its edition erased with the stored data on behalf of the stored user, inside a context
 * set to that edition's cup.
 */
package common.server;

import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.NoCache;
import common.cache.NoCup;
import common.cache.Taints;
import common.context.Context;
import common.log.Logga;

import db.DataSet;
import db.Query;

import modules.EntityFactory;
import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.editionerasure.EditionErasure;
import modules.cup.iface.Edition;
import modules.cup.impl.EditionImpl;

public class EditionErasureEraser implements Runnable
{

	@NoCache
	@NoCup
	private static final Query getOverdue = new Query(EditionErasureEraser.class, 0, "SELECT * FROM cm.rel_editionErasures WHERE erasedAt IS NULL AND plannedAt < %d");

	@Override
	public void run()
	{
		DataSet ds = getOverdue.runQuery(System.currentTimeMillis());
		while(ds.next())
		{
			int editionId = ds.getInt("editionId");
			Edition e = EntityFactory.get(editionId, EditionImpl.class);
			Logga.Debug("EditionEraser", "Erasing " + e.getNameString() + " from " + e.getCup().getNameString());
			// The cup id is set before the erase and reset to 0 after each row, so each erasure is
			// scoped to its own cup.
			Context.getContext().setCupId(e.getCup().getId());
			EditionErasure.EditionErasureData data = ds.getEnumStrict("data", EditionErasure.EditionErasureData.class);
			User user = EntityFactory.get(ds.getInt("userId"), UserImpl.class);
			EditionErasure ee = new EditionErasure(e);
			// When no erasure data is read for a row, nothing is erased for it.
			if(data != null)
			{
				try
				{
					ee.erase(data, user);
					CacheManager.me().broadcastClear(new CacheKey(e.getCup().getId(), Taints.regman));
					CacheManager.me().broadcastClear(new CacheKey(e.getCup().getId(), Taints.persistant));
				}
				catch(Exception exception)
				{
					Logga.Crash(exception);
					// A failure is logged and recorded, and the loop then moves on to the next
					// row.
					ee.registerFailure(data);
				}
			}
			Context.getContext().setCupId(0);
		}
	}
}
