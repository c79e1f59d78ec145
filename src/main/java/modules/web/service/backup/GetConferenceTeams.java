/*
 * Writes the standings of one conference as "conferenceTeams" lines, one per team in the order
 * getTeamTable returns them, with team names in English.
 */
package modules.web.service.backup;

import common.name.NameCache;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Conference;
import modules.cup.impl.ConferenceImpl;
import modules.cup.wrap.ConferenceTeamWrapper;
import modules.cup.wrap.DivisionWrapper;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class GetConferenceTeams implements Service {

	private WebRequest wr;
	
	public GetConferenceTeams(WebRequest wr) {
		this.wr = wr;
	}
	
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		PrintWriter writer = new PrintWriter(resp.getOutputStream());
		
		try {
			int divisionId = Integer.parseInt(params.get("divisionId"));
		
			Conference conference = ConferenceImpl.SQL.getEntity(divisionId);
			
			List<ConferenceTeamWrapper> teams = new DivisionWrapper(conference).getTeamTable();
			
			// rank is the 1-based position in that list, e.g. the third team written gets rank 3;
			// it is not a value read from the table.
			int rank = 0;
			
			for (ConferenceTeamWrapper team : teams) {
			
				String teamName = NameCache.me().getName(team.getTeam(), BackupServiceUtil.getLanguage(), "<*'baseTeam_simple'*>");
				
				rank++;
				
				BackupServiceUtil.writeLine(writer,
						"conferenceTeams", divisionId, teamName, rank, team.get("played"),
						team.get("won"), team.get("lost"), team.get("tied"), 
						team.get("goalsWon"), team.get("goalsLost"), team.get("points"));
			}
			
		} catch (Exception e) {
			// On any failure the stack trace goes to the same output before the exception is
			// rethrown, and the finally block flushes it, so both the partial lines and the trace
			// reach the response.
			e.printStackTrace(writer);
			throw new RuntimeException(e);
		} finally {
			writer.flush();
		}
	}
}
