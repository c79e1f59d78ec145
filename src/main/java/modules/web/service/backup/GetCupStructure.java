/*
 * Writes one cup's structure as lines: first the cup, then each edition followed by its sub-cups,
 * so parent rows always come before their children.
 */
package modules.web.service.backup;

import java.io.PrintWriter;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class GetCupStructure implements Service {

	private WebRequest wr;
	
	public GetCupStructure(WebRequest wr) {
		this.wr = wr;
	}
	
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		
		PrintWriter writer = new PrintWriter(resp.getOutputStream());
		
		try {
			int cupId = Integer.parseInt(params.get("cupId"));
		
			Cup cup = CupImpl.SQL.getEntity(cupId);
			
			BackupServiceUtil.writeLine(writer, "cups", cup.getId(), cup.getName().get("name"));
			
			for (Edition ed : cup.getEditions()) {
				
				// Each edition line carries the cup id, and each sub-cup line carries both the
				// edition id and the cup id and is labelled by its sport's name.
				BackupServiceUtil.writeLine(writer, "editions", ed.getId(), ed.getName().get("name"), cup.getId());
				
				for (SubCup sc : ed.getSubCups()) {
					BackupServiceUtil.writeLine(writer, "subCups", sc.getId(), sc.getSport().getName().get("name"), ed.getId(), cup.getId());
				}
			}
			
		} catch (Exception e) {
			// A failure prints a stack trace into the output and rethrows, and lines already
			// written stay in the output.
			e.printStackTrace(writer);
			throw new RuntimeException(e);
		} finally {
			writer.flush();
		}
		
	}

}
