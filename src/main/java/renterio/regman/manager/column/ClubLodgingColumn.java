/*
 * Names the lodgings assigned to the lodging entities of a manifested club registration, each
 * lodging once in first-seen order, and passes the names to common.T.and.
 */
package renterio.regman.manager.column;

import common.Util;

import java.util.LinkedHashSet;
import java.util.Set;

import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.impl.LodgingEntityImpl;
import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;

public class ClubLodgingColumn extends Column<Object> {

	@Override
	public String getTitle() {
		return common.T.T("Tillsatt boende");
	}

	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public Object getObject(Object object) {
		RegClubPostWrapper rcpw = (RegClubPostWrapper)((Post)object).wrap();
		Set<Lodging> lodgings = new LinkedHashSet<>();
		boolean hasLodging = false;
		if (rcpw.isManifested()) {
			for (LodgingEntity<?> le : LodgingEntityImpl.getLodgingEntities(rcpw.getRegClub())) {
				// Records that at least one entity exists, so entities that all lack a lodging
				// give the placeholder text and not an empty list.
				hasLodging = true;
				if (le.getLodging() != null) {
					lodgings.add(le.getLodging());
				}
			}
		}
		// The placeholder appears only when entities exist but none has a lodging; no entities, or
		// a registration that is not manifested, yield the named list of an empty set.
		if (lodgings.isEmpty() && hasLodging) return common.T.T("Inte tillsatt än");
		return common.T.and(Util.getNamedList(lodgings, "<'name'>"));
	}

}
