/*
 * Deletes a web file by fileId if the user holds webEditor in that file's cup. An id with no file
 * still answers OK. Throwable is caught so that errors, too, are logged and reported as status 1.
 */
package modules.web.service.website;

import common.Util;
import common.log.Logga;

import java.util.Map;

import modules.cup.iface.Cup;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.website.iface.WebFile;
import modules.web.website.impl.WebFileImpl;

public class RemoveFileService implements Service {
	private WebRequest wr;

	public RemoveFileService(WebRequest wr) {
		this.wr = wr;
	}

	@Override public void service(ServiceResponse resp, Map<String, String> params) {
		try {
			int fileId = Util.toInt(params.get("fileId"));
			WebFile file = WebFileImpl.getById(fileId);
			// A missing file skips both the permission check and the removal and falls through to
			// OK.
			if (file != null) {
				if (!file.getCup().hasResource(wr.getUser(), Cup.Resources.webEditor)) {
					resp.setStatus(1, "You are not 'webEditor'");
					return;
				}

				file.remove();
			}

			resp.setStatus(0, "OK");
		} catch (Throwable e) {
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.toString());
		}
	}
}
