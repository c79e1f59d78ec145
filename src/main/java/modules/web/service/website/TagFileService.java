/*
 * Adds or removes a tag on a web file: the file comes from fileId, the tag entity from tagId
 * through EntityFactory, and the user must hold webEditor on the file's cup.
 */
package modules.web.service.website;

import common.Util;
import common.log.Logga;

import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.cup.iface.Cup;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.website.iface.WebFile;
import modules.web.website.impl.WebFileImpl;

public class TagFileService implements Service
{
	private WebRequest wr;

	public TagFileService(WebRequest wr)
	{
		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params)
	{
		try
		{
			int fileId = Util.toInt(params.get("fileId"));
			int tagId = Util.toInt(params.get("tagId"));

			WebFile file = WebFileImpl.getById(fileId);
			// The permission check runs before the tag entity is looked up.
			if (!file.getCup().hasResource(wr.getUser(), Cup.Resources.webEditor))
			{
				resp.setStatus(1, "You are not 'webEditor'");
				return;
			}
			Entity e = EntityFactory.get(tagId);
			
			// Only the exact string true in untag removes the tag; any other value, or none, adds
			// it.
			if ("true".equals(params.get("untag"))) {
			  file.untag(e);
			} else {
			  file.tag(e);
			}

			resp.setStatus(0, "OK");
		}
		catch (Exception e)
		{
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.toString());
		}
	}
}
