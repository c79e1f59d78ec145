/*
 * Keeps a team post's lodging posts and chosen lodging consistent after a lodging post is removed
 * or the team type changes. Both entry points end in removeIncompatibleChosenLodging, which clears
 * a chosen lodging that no remaining lodging post offers. A team type change also removes lodging
 * posts whose alternative the new type does not allow. It then swaps the previous type's
 * auto-booked primary alternative for the new type's. hasIncompatibleLodgingPosts runs the same
 * compatibility test without changing anything.
 */
package modules.regman.wrap.team;

import java.util.ArrayList;
import java.util.List;

import modules.lodging.iface.Lodging;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Revision;
import modules.regman.iface.TeamType;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.TeamTypeImpl;

public class BusinessRules {

	public static void lodgingPostWasRemoved(LodgingSubPostWrapper lspw) {
		removeIncompatibleChosenLodging(lspw.getParent());
	}

	/**
	 * Collects the lodgings choosable through every non-removed lodging post whose alternative
	 * permits choosing. If no such post remains, the list is empty, so any chosen lodging is
	 * cleared and the team post returns to PENDING.
	 */
	private static void removeIncompatibleChosenLodging(TeamSubPostWrapper tspw) {
		Lodging cl = tspw.getChosenLodging();
		if (cl != null) {
			List<Lodging> choosableLodgings = new ArrayList<Lodging>();
			for (LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed")) {
				LodgingAlternative alt = lspw.getLodgingAlternative();
				if (alt.mayChooseLodging()) {
					choosableLodgings.addAll(alt.getChoosableLodgings());
				}
			}
			if (!choosableLodgings.contains(cl)) {
				tspw.setChosenLodging(null);
				tspw.setStatus(Revision.Status.PENDING);
			}
		}
	}

	public static void teamTypeWasChanged(TeamSubPostWrapper tspw, TeamType prevTeamType) {
		// Does nothing at all when the edition does not use team types.
		if (!TeamTypeImpl.isUsed(tspw.getParent().getForm().getEdition())) return;
		TeamType tt = tspw.getTeamType();
		// Incompatible posts are removed before the chosen-lodging check so that lodgings offered
		// only by those posts no longer count.
		removeIncompatibleLodgingPosts(tspw, tt);
		removeIncompatibleChosenLodging(tspw);
		if (prevTeamType != null) {
			LodgingAlternative prevLa = prevTeamType.getPrimaryLodgingAlternative();
			if (prevLa != null && prevTeamType.shouldAutoBook()) {
				tspw.removeLodging(prevLa, null);
			}
		}
		LodgingAlternative la = tt == null ? null : tt.getPrimaryLodgingAlternative();
		if (la != null && tt.shouldAutoBook()) {
			int pc = tspw.getPersonCount();
			// Books only when the team has at least one person and the alternative can take all of
			// them; otherwise no lodging post is added.
			if (pc > 0 && la.available(pc)) {
				LodgingSubPostWrapper lspw = tspw.addLodging(la, null);
				lspw.setPersons(pc);
				lspw.setStatus(Revision.Status.PENDING);
			}
		}
	}

	private static int removeIncompatibleLodgingPosts(TeamSubPostWrapper tspw, TeamType teamType) {
		int removed = 0;
		List<LodgingAlternative> validLodgingAlternatives = new ArrayList<LodgingAlternative>();
		// A null team type leaves the valid list empty, so every non-removed lodging post is
		// removed.
		if (teamType != null) validLodgingAlternatives = LodgingAlternativeImpl.get(teamType);
		for (LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed")) {
			LodgingAlternative lodgingAlt = lspw.getLodgingAlternative();
			if (!validLodgingAlternatives.contains(lodgingAlt)) {
				// Persons is zeroed before removal, and the post is set to PENDING. Returns how
				// many posts were removed.
				lspw.setPersons(0);
				lspw.remove();
				lspw.setStatus(Revision.Status.PENDING);
				removed++;
			}
		}
		return removed;
	}

	public static boolean hasIncompatibleLodgingPosts(TeamSubPostWrapper tspw, TeamType teamType) {
		List<LodgingAlternative> validLodgingAlternatives = new ArrayList<LodgingAlternative>();
		if (teamType != null) validLodgingAlternatives = LodgingAlternativeImpl.get(teamType);
		for (LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed")) {
			LodgingAlternative lodgingAlt = lspw.getLodgingAlternative();
			if (!validLodgingAlternatives.contains(lodgingAlt)) {
				return true;
			}
		}
		return false;
	}
}
