/*
 * Creates a team under a registered club or edits an existing one, depending on whether teamPostId
 * is positive. Both paths require a logged-in session and an edit-permission check on the target
 * post before any change. One lodging parameter is parsed once and applied on either path. The new
 * team's post ID, suffix and approval flag are written to the response.
 */
package modules.web.service.teams;

import common.Util;
import common.log.Logga;

import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.cup.iface.Category;
import modules.cup.impl.CategoryImpl;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.TeamType;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.BusinessRules;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

import org.apache.commons.lang.ObjectUtils;

public class EditTeamService implements Service {

	private WebRequest wr;
	
	public EditTeamService(WebRequest wr) {
		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		try {
			// Status 3 marks an anonymous session, and the method returns before any parameter is
			// parsed.
			if (!wr.getSessionGuard().isLoggedIn()) {
				resp.setStatus(3, "Not logged in");
				return;
			}
			
			int teamPostId = Integer.parseInt(params.get("teamPostId"));
			String name = params.get("name");
			String lodgingPromiseStr = params.get("promisesLodging");
			// A null or empty promisesLodging leaves the lodging fields untouched on both paths.
			// "true" sets the promise with no alternative or type. "false" clears the promise and
			// nulls both. A number such as "42" clears the promise and looks up entity 42 as a
			// lodging alternative or a team type.
			boolean setLodgingPromise = !Util.isNullOrEmpty(lodgingPromiseStr);
			boolean lodgingPromise = "true".equals(lodgingPromiseStr);
			LodgingAlternative la = null;
			TeamType teamType = null;
			// a numeric value refers to a LodgingAlternative or a TeamType
			if (!lodgingPromise && Util.isNumeric(lodgingPromiseStr)) {
				Entity entity = EntityFactory.get(Util.toInt(lodgingPromiseStr));
				if (entity instanceof LodgingAlternative)
					la = (LodgingAlternative) entity;
				else if (entity instanceof TeamType)
					teamType = (TeamType) entity;
			}
			int personCount = Util.toInt(params.get("personCount"));
			// A teamPostId of 0 or below means a new team is added, and that path also needs
			// regClubPostId and categoryId.
			boolean addTeam = (teamPostId <= 0);
			TeamSubPostWrapper tspw = null;
			if (addTeam) {
				int regClubPostId = Integer.parseInt(params.get("regClubPostId"));
				int categoryId = Integer.parseInt(params.get("categoryId"));
				Category category = (Category) CategoryImpl.SQL.getEntity(categoryId);
				// authorization check before allowing this
				RegClubPostWrapper rcpw = (RegClubPostWrapper) RegClubPostWrapper.byId(regClubPostId);
				if (!wr.getSessionGuard().mayEdit(rcpw))
					throw new RuntimeException("Not authorized");
				// adding team requires use of RegClubTeamsWrapper
				RegClubTeamsWrapper rctw = new RegClubTeamsWrapper(rcpw);
				// add post
				tspw = rctw.addTeam(category, name);
				// set contents
				tspw.setTeamName(name);
				tspw.relateEntityPost(category, PostImpl.RelationTypes.TeamCategory);
				RegClubTeamsWrapper.calcAndSetSuffix(tspw);
				if (setLodgingPromise) {
					tspw.setLodgingPromise(lodgingPromise);
					tspw.setLodgingAlternativeGuess(la);
					tspw.setTeamType(teamType);
					// if there is a teamType with persons set, try book it if it's not fully booked
					if (teamType != null && teamType.shouldAutoBook() && personCount > 0) {
						// On a new team, the person count is stored only when its team type
						// auto-books.
						tspw.setPersonCount(personCount);
						if (!teamType.isFullyBooked(rcpw.getForm())) {
							LodgingAlternative prim_la = teamType.getPrimaryLodgingAlternative();
							if (prim_la != null && prim_la.available(personCount)) {
								// book primary lodging
								LodgingSubPostWrapper lspw = tspw.addLodging(prim_la, null);
								// Raises the booked persons to personCount but never lowers a
								// larger existing value.
								if (lspw.getPersons() < personCount)
									lspw.setPersons(personCount);
								lspw.setStatus(Revision.Status.PENDING);
							}
						}
					}
				}
				// The team starts PENDING. The form's approval strategy may then upgrade it to
				// APPROVED and manifest it, which is what the approved attribute reports.
				tspw.setStatus(Revision.Status.PENDING);
				// see if we shall approve
				if (rcpw.getForm().getTeamApprovalStrategy().getEnum()
						.shouldApproveTeam(tspw)) {
					tspw.setStatus(Revision.Status.APPROVED);
					tspw.manifest();
				}
			} else {
				// updating existing
				tspw = (TeamSubPostWrapper) TeamSubPostWrapper.byId(teamPostId);
				// authorization check before allowing this
				if (!wr.getSessionGuard().mayEdit(tspw))
					throw new RuntimeException("Not authorized");
				// The suffix is recalculated only when the name differs and setTeamName reports a
				// change. A missing name parameter throws here and ends with status 1.
				if (!name.equals(tspw.getTeamName()) && tspw.setTeamName(name))
					RegClubTeamsWrapper.calcAndSetSuffix(tspw);
				if (setLodgingPromise) {
					tspw.setLodgingPromise(lodgingPromise);
					tspw.setLodgingAlternativeGuess(la);
					TeamType prevTeamType = tspw.getTeamType();
					tspw.setTeamType(teamType);
					if (tspw.getPersonCount() <= 0) // don't overwrite an existing count
						tspw.setPersonCount(personCount);
					// detect change
					if (!ObjectUtils.equals(prevTeamType, teamType)) {
						// notify BusinessRules
						BusinessRules.teamTypeWasChanged(tspw, prevTeamType);
					}
				}
				// Edits always return the team to PENDING, and unlike adding, no approval strategy
				// is consulted.
				tspw.setStatus(Revision.Status.PENDING);
			}
			resp.setStatus(0, "OK");
			resp.root.setAttribute("teamPostId", tspw.getPost().getId());
			resp.root.setAttribute("suffix", tspw.getSuffix());
			resp.root.setAttribute("approved", tspw.isManifested());
		} catch (Exception e) {
			// Any failure, including bad numbers and refused authorization, is logged with the
			// request and returned as status 1 with the exception text.
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.toString());
		}
	}

}
