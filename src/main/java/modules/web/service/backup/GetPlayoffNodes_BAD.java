/*
 * Writes "playoffNodes" lines for a playoff's visible ladder, two for each placed match, one per
 * child slot. Matches are first placed in a heap-ordered map, with the final at 1 and the feeders
 * of i at 2i and 2i+1. They are then written with English side names, and arena, time and result
 * are always written as ''.
 */
package modules.web.service.backup;

import common.name.NameCache;

import db.DataSet;
import db.Query;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;
import modules.cup.impl.PlayoffImpl;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.tools.EntityTool;

public class GetPlayoffNodes_BAD implements Service {

	/**
	 * Rows come ordered by rank and leave out matches listed in cash.hidden, so lower-ranked
	 * parents are placed before their feeders.
	 */
	private static final Query getVisibleLadder = new Query(EntityTool.class, 1,
		"SELECT m.*, p.rank FROM cm.view_playoff AS p, cm.entityView_matches AS m\n" +
		"\tWHERE p.id = m.id \n" +
		"\t\tAND m.id NOT IN (SELECT entityId FROM cash.hidden)\n" +
		"\t\tAND p.playoffId = %d ORDER BY rank\n");
	
	private WebRequest wr;
	
	public GetPlayoffNodes_BAD(WebRequest wr) {
		this.wr = wr;
	}
	
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		PrintWriter writer = new PrintWriter(resp.getOutputStream());
		
		try {
			
			Language lang = BackupServiceUtil.getLanguage();
			
			int divisionId = Integer.parseInt(params.get("divisionId"));
		
			Playoff playoff = PlayoffImpl.SQL.getEntity(divisionId);
			Map<Integer, Match> matches = new HashMap<Integer, Match>();
			DataSet ds = getVisibleLadder.runQuery(playoff);
			
			while (ds.next()) {
				Match m = EntityFactory.create(ds);
				int rank = ds.getInt("rank");
				if (rank == 0) {
					continue;
				}
				if (rank == 1) {
					matches.put(rank, m);
					continue;
				}
				// A rank whose parent slot is empty climbs until a parent exists or it reaches 1:
				// with 1 filled and 3 empty, rank 6 moves to 3. A slot already taken is
				// overwritten by the later row.
				while (rank > 1 && matches.get(rank/2) == null) {
					rank = rank/2;
				}
				matches.put(rank, m);
			}
			
			// HashMap iteration is not sorted by index, so the output rows follow no fixed bracket
			// order.
			for (int index : matches.keySet()) {
				
				Match match = matches.get(index);
				
				// One row for each child index. For example, the match at 3 writes indexes 6 and
				// 7.
				int homeIndex = index*2;
				int awayIndex = index*2 + 1;
				
				String homeName = NameCache.me().getName(match, lang, "<*format='source(home)' 'matchActor_simple'*>");
				String awayName = NameCache.me().getName(match, lang, "<*format='source(away)' 'matchActor_simple'*>");
				
				String arenaName = "";
				String time = "";
				String result = "";
				
				BackupServiceUtil.writeLine(writer,
						"playoffNodes", divisionId, homeIndex, homeName, arenaName, time, result);
				BackupServiceUtil.writeLine(writer,
						"playoffNodes", divisionId, awayIndex, awayName, arenaName, time, result);
				
			}
			
		} catch (Exception e) {
			e.printStackTrace(writer);
			throw new RuntimeException(e);
		} finally {
			writer.flush();
		}
	}
}
