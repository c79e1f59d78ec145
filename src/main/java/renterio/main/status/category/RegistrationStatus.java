/*
 * Compares, for one category, edition and subcup, how many teams are approved with how many are
 * registered. Both counting queries run once in the constructor and their results are kept.
 * getImage and getMessage test the same cases in the same order, so the icon and the text always
 * correspond.
 */
package renterio.main.status.category;

import common.T;
import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

import renterio.Redirector;
import renterio.main.status.Status;

public class RegistrationStatus implements Status {

	private static final Query getApprovedTeamCount = new Query(RegistrationStatus.class, 0,
		"SELECT " +
		"count(*) " +
		"FROM cm.entityView_teams " +
		"WHERE categoryId = %d AND " +
		    "editionId = %d AND " +
		    "subcupId = %d\n");

	/**
	 * Counts posts linked by entity id on the edition and subcup's forms whose newest revision's
	 * action is not REMOVE, so withdrawn registrations are not counted.
	 */
	@Cached(value = {Taints.general, Taints.post})
	private static final Query getRegistratedTeams = new Query(RegistrationStatus.class, 1,
		"SELECT count(*) FROM regman.rel_entityposts AS ep,\n" + 
		"                        regman.postRevisions AS pr,\n" + 
		"                        regman.posts AS p,\n" + 
		"                        regman.subForms AS sf,\n" + 
		"                        regman.cupforms AS cf\n" +
		"   WHERE ep.entityId = %d AND\n" + 
		"         cf.editionId = %d AND\n" + 
		"         cf.subcupId = %d AND\n" + 
		"         cf.id = sf.parentFormId AND\n" + 
		"         sf.id = p.formId AND\n" + 
		"         p.id = ep.postId AND\n" + 
		"         pr.id = (SELECT id FROM regman.entityView_postRevisions \n" + 
		"                           WHERE postId = p.id \n" + 
		"                           ORDER BY revisionNr DESC LIMIT 1) AND\n" + 
		"         (SELECT action FROM regman.entityView_postRevisions \n" + 
		"                           WHERE postId = p.id \n" + 
		"                           ORDER BY revisionNr DESC LIMIT 1) != 'REMOVE'\n"
	);
	
	private int approvedCount;
	private int registratedCount;
	
	public RegistrationStatus(Category category, Edition edition, SubCup subcup){
		// Both counts are fixed at construction, so a status object does not reflect later
		// registrations.
		approvedCount = getApprovedTeamCount.getIntValue(category, edition, subcup);
		registratedCount = getRegistratedTeams.getIntValue(category, edition, subcup);
	}
	
	public String getImage() {
		
		// Cases are checked in this order. No registrations gives the warning icon before
		// approvals are looked at. Otherwise, no approvals gives information, equal counts give
		// accept, more approved than registered gives warning, and anything else gives
		// information.
		if (registratedCount == 0)
			return "images/silk/warning.png";
		
		if (approvedCount == 0)
			return "images/silk/information.png";
		
		if (approvedCount == registratedCount)
			return "images/silk/accept.png";
		
		if (approvedCount > registratedCount)
			return "images/silk/warning.png";
		
		return "images/silk/information.png";
	}

	public String getMessage() {
		if (registratedCount == 0)
			return T.T("Inga lag har anmält sig ännu!");
		
		if (approvedCount == 0)
			return T.T("X lag har anmält sig. Inga lag har blivit godkända.", registratedCount);
	
		if (approvedCount == registratedCount)
			return T.T("X lag har anmält sig och blivit godkända.", registratedCount);
		
		// With 7 approved and 5 registered, the message reports 2 approved teams that have
		// withdrawn.
		if (approvedCount > registratedCount)
			return T.T("X godkända lag har avanmält sig!", approvedCount-registratedCount);
		
		// Reached only when some but not all registered teams are approved, for example 5
		// registered and 3 approved.
		return T.T("X anmälda lag varav Y lag har blivit godkända.", registratedCount, approvedCount);
	}
	
	public String getToolTip() {
		return T.T("Visa anmälningar");
	}

	public void redirect(Redirector r) {
		
	}
}
