/*
 * Sets the rank of the single team in a league club registration, optionally tied to an edition.
 * It checks the club id, the login and the user's right to edit the registration's post, in that
 * order. It then writes the rank and the edition if one was given, and marks the team as pending.
 * Status codes are 0 for OK, 1 for any exception (which is also logged), 2 for a bad id, 3 when
 * not logged in and 4 when editing is not allowed.
 */
package modules.web.service;

import common.Util;
import common.log.Logga;

import java.util.Map;

import modules.cup.iface.Edition;
import modules.cup.iface.RegistrationClub;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.RegistrationClubImpl;
import modules.regman.iface.Revision;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;

public class SetLeagueTeamRankService implements Service {

	private WebRequest wr;

	public SetLeagueTeamRankService(WebRequest wr) {

		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {

		String regClubIdStr = params.get("regClubId");
		String rankStr = params.get("Rank");
		String rankEditionStr = params.get("RankEdition");
		try {

			if (!Util.isNumeric(regClubIdStr)) {

				resp.setStatus(2, "Bad regClubId: '" + regClubIdStr + "'");
				return;
			}
			
			// A missing or non-numeric rank, such as "abc", is stored as 0 rather than rejected.
			if(!Util.isNumeric(rankStr)) {
				
				rankStr = "0";
			}

			if (!wr.getSessionGuard().isLoggedIn()) {

				resp.setStatus(3, "Not logged in");
				return;
			}

			int regClubId = new Integer(regClubIdStr);
			// A lookup that returns null, or a post that fails the league cast below, ends in an
			// exception and status 1.
			RegistrationClub regClub = (RegistrationClub) RegistrationClubImpl.SQL.getEntity(regClubId);

			// Make sure this user can edit the regClub
			if (!wr.getSessionGuard().mayEdit(regClub.getPostWrapped())) {

				resp.setStatus(4, "Not owner of this club.");
				return;
			}
			
			int rank = new Integer(rankStr);
			
			Edition rankEdition = null;
			// The edition is optional: a missing or non-numeric RankEdition leaves the team's
			// existing rank edition untouched.
			if(Util.isNumeric(rankEditionStr)) {
				
				int rankEditionId = new Integer(rankEditionStr);
				rankEdition = (Edition) EditionImpl.SQL.getEntity(rankEditionId);
			}
			
			
			
			LeaguePostWrapper lpw = (LeaguePostWrapper) regClub.getPostWrapped();
			TeamSubPostWrapper tspw = lpw.getOnlyTeam();
			
			tspw.setTeamRank(rank);

			if (rankEdition != null) {
				tspw.setTeamRankEdition(rankEdition);
			}
			tspw.setStatus(Revision.Status.PENDING);

			resp.setStatus(0, "OK");
		} catch (Exception e) {

			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.toString());
		}
	}

}
