/*
 * Writes one "matches" line for a match id. The match comes from MatchCache and every display name
 * comes from NameCache in the shared English language.
 */
package modules.web.service.backup;

import common.name.NameCache;

import java.io.PrintWriter;
import java.util.Map;

import modules.common.iface.Language;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class GetMatch implements Service {

	private WebRequest wr;
	
	public GetMatch(WebRequest wr) {
		this.wr = wr;
	}
	
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		
		PrintWriter writer = new PrintWriter(resp.getOutputStream());
		
		try {
			
			Language lang = BackupServiceUtil.getLanguage();
			int langId = lang.getId();
			
			int matchId = Integer.parseInt(params.get("matchId"));
		
			CachedMatch match = MatchCache.me().getMatch(matchId);
			
			// Each name is looked up by the id of its own entity: the division id for divName, the
			// match id for both team sides, and the arena and round ids for theirs.
			String divName = NameCache.me().getName(match.getDivisionId(), langId,
					"<'category.shortName'> <*'division_short'*>");
			
			String homeName = NameCache.me().getName(match.getMatchId(), langId,
					"<*'matchActor_simple' format='source(home)'*>");
			
			String awayName = NameCache.me().getName(match.getMatchId(), langId,
					"<*'matchActor_simple' format='source(away)'*>");
			
			String arenaName = NameCache.me().getName(match.getArenaId(), langId,
					"<*'arena_short'*>");
			
			String roundName = NameCache.me().getName(match.getRoundId(), langId,
					"<*'round_simple'*>");
			
			// The column order is the same as in GetMatches; the five names are quoted as strings,
			// while the ids and the boolean finished flag are written without quotes.
			BackupServiceUtil.writeLine(writer,
					"matches", match.getMatchId(), match.getMatchNr(), 
					homeName, awayName, arenaName, roundName, divName,
					match.getResultText(), match.getDivisionId(), match.getArenaId(),
					match.getStartTime(), match.isFinished());
			
		} catch (Exception e) {
			e.printStackTrace(writer);
			throw new RuntimeException(e);
		} finally {
			writer.flush();
		}
	}
}
