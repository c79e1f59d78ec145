/*
 * Reads and replaces the website's custom CSS as one string: GET returns it and PUT takes a
 * plain-text body.
 */
package modules.web.core.rest.website;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import modules.web.core.WebRequest;
import modules.web.website.iface.WebSite;

public class CustomCSSResource
{
	@Context
	WebRequest wr;

	@GET
	public String get()
	{
		WebSite website = wr.getWebSite();
		return website.getCustomCSS();
	}

	@PUT
	@Consumes(MediaType.TEXT_PLAIN)
	public void put( String value )
	{
		WebSite website = wr.getWebSite();
		website.setCustomCSS( value );
	}
}
