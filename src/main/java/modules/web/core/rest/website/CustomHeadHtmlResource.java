/*
 * Reads and replaces the website's custom head HTML; GET and PUT both use text/plain, so the
 * markup travels as raw text and not as JSON.
 */
package modules.web.core.rest.website;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import modules.web.core.WebRequest;
import modules.web.website.iface.WebSite;

public class CustomHeadHtmlResource
{
	@Context
	WebRequest wr;

	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String get()
	{
		WebSite website = wr.getWebSite();
		String html = website.getCustomHeadHtml();
		return html;
	}

	@PUT
	@Consumes(MediaType.TEXT_PLAIN)
	public void put( String value )
	{
		WebSite website = wr.getWebSite();
		// The body string is handed to setCustomHeadHtml as is.
		website.setCustomHeadHtml( value );
	}
}
