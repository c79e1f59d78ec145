/*
 * Manages the website's meta properties as a key-value map: GET returns the whole map, PUT on a
 * key stores the plain-text body as its value, and DELETE on the key removes it.
 */
package modules.web.core.rest.website;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import modules.web.core.WebRequest;
import modules.web.website.iface.WebSite;

public class MetaPropertiesResource {
	@Context
	WebRequest wr;

	@GET
	public Map<String, String> get()
	{
		WebSite website = wr.getWebSite();
		return website.getMetaProperties();
	}

	@PUT
	@Path("{key}")
	@Consumes(MediaType.TEXT_PLAIN)
	public void put(@PathParam("key") String key, String value)
	{
		WebSite website = wr.getWebSite();
		website.addMetaProperty(key, value);
	}

	@DELETE
	@Path("{key}")
	public void putItem(@PathParam("key") String key)
	{
		WebSite website = wr.getWebSite();
		website.removeMetaProperty(key);
	}
}
