/*
 * Writes a "divisions" line for every division of a sub-cup in one edition, with its type, local
 * category, formatted name and an elite flag. Unlike GetDivision, the edition and sub-cup ids come
 * from the request, not from each division.
 */
package modules.web.service.backup;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.League;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Playoff;
import modules.cup.impl.DivisionImpl;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class GetDivisions implements Service {

	private WebRequest wr;
	
	public GetDivisions(WebRequest wr) {
		this.wr = wr;
	}
	
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		
		PrintWriter writer = new PrintWriter(resp.getOutputStream());
		
		try {
			int subCupId = Integer.parseInt(params.get("subCupId"));
			int editionId = Integer.parseInt(params.get("editionId"));
		
			List<Division> divisions = DivisionImpl.getSubCupEditionDivisions.getEntities(Division.class, subCupId, editionId);
			
			Cup cup = null;
			
			for (Division div : divisions) {
				
				String type = "";
				
				// Later checks overwrite earlier ones, so playoff beats league, league beats
				// conference, and other kinds are written as ''.
				if (div instanceof Conference) {
					type = "conference";
				}
				if (div instanceof League) {
					type = "league";
				}
				if (div instanceof Playoff) {
					type = "playoff";
				}
				
				LocalCategory localCat = div.getLocalCategory();
				
				// The cup is fetched from the first division's local category only, so every later
				// name is formatted with that first cup's formats.
				if (cup == null) {
					Cup cup2 = localCat.getCup();
					cup = cup2;
				}
				
				String divName = div.getName().format(Cup.Formats.DivisionSimple, cup.getFormats()).get();
				
				// elite is 1 only for a conference whose isElite is true, and 0 for leagues,
				// playoffs and other conferences.
				int elite = 0;
				
				if (div instanceof Conference) {
					Conference conf = (Conference)div;
					if (conf.isElite()) {
						elite = 1;
					}
				}
				
				BackupServiceUtil.writeLine(writer, "divisions",
						div.getId(), type, editionId, subCupId,
						localCat.getId(), divName, elite);
			}
		} catch (Exception e) {
			e.printStackTrace(writer);
			throw new RuntimeException(e);
		} finally {
			writer.flush();
		}
	}
}
