/*
 * Writes a "matches" line for every cached match of one division, in the same column order as
 * GetMatch. The division name is built once and repeated on each line. The division id written is
 * the requested one, not each match's own.
 */
package modules.web.service.backup;

import common.name.NameCache;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import modules.common.iface.Language;
import modules.cup.iface.Division;
import modules.cup.impl.DivisionImpl;
import modules.cup.wrap.CachedMatch;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class GetMatches implements Service {

	private WebRequest wr;
	
	public GetMatches(WebRequest wr) {
		this.wr = wr;
	}
	
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		
		PrintWriter writer = new PrintWriter(resp.getOutputStream());
		
		try {
			
			Language lang = BackupServiceUtil.getLanguage();
			int langId = lang.getId();
			
			int divisionId = Integer.parseInt(params.get("divisionId"));
		
			Division division = DivisionImpl.SQL.getEntity(divisionId);
			// An empty list writes nothing, so a successful response may contain no lines.
			List<CachedMatch> matches = division.getCachedMatches();
	
			// Here the name is looked up from the Division entity and the Language object, whereas
			// GetMatch passes ids.
			String divName = NameCache.me().getName(division, lang, 
					"<'category.shortName'> <*'division_short'*>");
			
			// Each match takes four NameCache lookups: both sides by match id, then the arena and
			// the round by their own ids.
			for (CachedMatch match : matches) {
			
				String homeName = NameCache.me().getName(match.getMatchId(), langId,
						"<*'matchActor_simple' format='source(home)'*>");
				
				String awayName = NameCache.me().getName(match.getMatchId(), langId,
						"<*'matchActor_simple' format='source(away)'*>");
				
				String arenaName = NameCache.me().getName(match.getArenaId(), langId,
						"<*'arena_short'*>");
				
				String roundName = NameCache.me().getName(match.getRoundId(), langId,
						"<*'round_simple'*>");
				
				BackupServiceUtil.writeLine(writer,
						"matches", match.getMatchId(), match.getMatchNr(), 
						homeName, awayName, arenaName, roundName, divName,
						match.getResultText(), divisionId, match.getArenaId(),
						match.getStartTime(), match.isFinished());
			}
		} catch (Exception e) {
			e.printStackTrace(writer);
			throw new RuntimeException(e);
		} finally {
			writer.flush();
		}
	}
}
