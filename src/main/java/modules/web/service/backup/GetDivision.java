/*
 * Writes one "divisions" line for a division id: its type, edition, sub-cup, local category and a
 * name formatted with the owning cup's formats.
 */
package modules.web.service.backup;

import java.io.PrintWriter;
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

public class GetDivision implements Service {

	private WebRequest wr;
	
	public GetDivision(WebRequest wr) {
		this.wr = wr;
	}
	
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		
		PrintWriter writer = new PrintWriter(resp.getOutputStream());
		
		try {
			int divisionId = Integer.parseInt(params.get("divisionId"));
		
			Division div = DivisionImpl.SQL.getEntity(divisionId);
			
			String type = "";
			
			// The checks are not exclusive, so a later match overwrites an earlier one: playoff
			// beats league, league beats conference, and a division of none of these types is
			// written as ''.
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
			Cup cup = localCat.getCup();
			
			// The cup is reached through the local category only to supply the formats for the
			// DivisionSimple name.
			String divName = div.getName().format(Cup.Formats.DivisionSimple, cup.getFormats()).get();
			
			BackupServiceUtil.writeLine(writer, "divisions",
					div.getId(), type, div.getEdition().getId(), div.getSubCup().getId(),
					localCat.getId(), divName);
			
		} catch (Exception e) {
			e.printStackTrace(writer);
			throw new RuntimeException(e);
		} finally {
			writer.flush();
		}
	}
}
