package modules.web.service.teams;

import common.Util;
import common.log.Logga;

import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.cup.iface.Category;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RegistrationClub;
import modules.cup.impl.RegistrationClubImpl;
import modules.cup.impl.TournamentImpl;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.TeamType;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

/**
 * Adds teams per registration category of the club's edition and sub-cup, reading one parameter
 * per category keyed by its numeric id. This service only adds teams.
 */
public class SetTeamCountService implements Service {

	private WebRequest wr;
	
	public SetTeamCountService(WebRequest wr) {
		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		try {
			int regClubId = Integer.parseInt(params.get("regClubId"));
			// authorization check before allowing this
			RegistrationClub regClub = (RegistrationClub) RegistrationClubImpl.SQL.getEntity(regClubId);
			RegClubPostWrapper rcpw = regClub.getPostWrapped();
			if (!wr.getSessionGuard().mayEdit(rcpw))
				throw new RuntimeException("Not authorized");
			// helper stuff
			RegClubForm<?> form = rcpw.getForm();
			RegClubTeamsWrapper teamWrapper = rcpw.getTeamWrapper();
			// we will loop through a list of registration categories
			List<LocalCategory> categories = TournamentImpl.get(form.getEdition(), form.getSubCup()).
					getRegistrationCategories();
			// Parameters whose key matches no registration category id are ignored.
			for (Category cat : categories) {
				// see if we have a param entry named after the Category ID
				for (String param : params.keySet()) {
					if (param.equals("" + cat.getId())) { // entry for this category found
						// This is a list of comma-separated names (each one is a team name that should be added)
						String namesStr = params.get("" + cat.getId());
						// Example: "Lions|true, Tigers|42,Bears" adds three teams. Lions promises
						// lodging, entity 42 becomes Tigers' lodging alternative or team type, and
						// Bears gets the defaults. An empty value still yields one entry with an
						// empty name.
						String[] names = namesStr.split(",");
						for (String nameAndLodging : names) {
							// each entry also has lodging indication
							String[] nameLodging = nameAndLodging.split("\\|");
							// Only the name is trimmed, so " true" after the bar does not match.
							// The match is case-insensitive here, unlike EditTeamService.
							String name = nameLodging[0].trim();
							// default settings for company lodging promise
							boolean promisesLodging = false;
							LodgingAlternative la = null;
							TeamType teamType = null;
							// if name is not stand-alone, extract lodging info
							if (nameLodging.length > 1) {
								promisesLodging = "true".equalsIgnoreCase(nameLodging[1]);
								// An id that resolves to neither type leaves both la and teamType
								// null.
								if (!promisesLodging && Util.isNumeric(nameLodging[1])) {
									// see if the number corresponds to a LodgingAlternative or a TeamType
									Entity entity = EntityFactory.get(Util.toInt(nameLodging[1]));
									if (entity instanceof LodgingAlternative)
										la = (LodgingAlternative) entity;
									else if (entity instanceof TeamType)
										teamType = (TeamType) entity;
								}
							}
							// add the team to this entry's category
							TeamSubPostWrapper tspw = teamWrapper.addTeam(cat, name);
							tspw.setTeamName(name);
							tspw.setLodgingPromise(promisesLodging);
							tspw.setLodgingAlternativeGuess(la);
							tspw.setTeamType(teamType);
							// relate to category, set suffix and status
							tspw.relateEntityPost(cat, PostImpl.RelationTypes.TeamCategory);
							RegClubTeamsWrapper.calcAndSetSuffix(tspw);
							// No approval strategy runs here, so added teams stay PENDING.
							tspw.setStatus(Revision.Status.PENDING);
						}
					}
				}
			}
			resp.setStatus(0, "OK");
		} catch (Exception e) {
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.toString());
		}
	}

}
