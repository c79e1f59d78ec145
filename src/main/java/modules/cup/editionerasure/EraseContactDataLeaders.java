/*
 * Erases team leader name, email, old email and phone from the leader sub-form posts of each club
 * registration form in an edition, then records the contactDataLeaders erasure.
 */
package modules.cup.editionerasure;

import java.util.Date;
import java.util.List;

import modules.common.iface.User;
import modules.cup.editionerasure.EditionErasure.EditionErasureData;
import modules.cup.iface.Edition;
import modules.regman.iface.CupForm;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.wrap.EditionErasurePostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

public class EraseContactDataLeaders {
	public static void erase(User user, Edition edition) {
		List<CupForm> cupForms = CupFormImpl.getCupForms(edition.getId());
		for (CupForm<?> form : cupForms) {
			if (form instanceof RegClubForm) {
				RegClubForm<?> rcf = (RegClubForm<?>)form;
				// Leader posts come from the team sub-form's leader sub-form; no consent questions
				// are passed, so only the listed fields are targeted.
				for (TeamTeamleaderSubPostWrapper rcpw : rcf.getTeamSubForm().getTeamleaderSubForm().getFormPosts()) {
					EditionErasurePostWrapper eepw = new EditionErasurePostWrapper(rcpw, user, EditionErasureData.contactDataLeaders);
					eepw.fields(TeamTeamleaderSubPostWrapper.TeamTeamleaderFields.Email, TeamTeamleaderSubPostWrapper.TeamTeamleaderFields.OldEmail, TeamTeamleaderSubPostWrapper.TeamTeamleaderFields.Phone, TeamTeamleaderSubPostWrapper.TeamTeamleaderFields.Name);
					eepw.erase();
				}
			}
		}
		
		// Recorded with the current time after all forms are processed, including when none match.
		EditionErasure ee = new EditionErasure(edition);
		ee.registerErasure(EditionErasureData.contactDataLeaders, new Date());
	}
}
