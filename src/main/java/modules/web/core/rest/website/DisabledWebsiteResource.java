/*
 * Exposes the website's disabled flag as a boolean: GET reads isDisabled and PUT passes the body
 * value to setDisabled.
 */
package modules.web.core.rest.website;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.core.Context;

import modules.web.core.WebRequest;
import modules.web.website.iface.WebSite;

public class DisabledWebsiteResource
{
	@Context
	WebRequest wr;

	@GET
	public boolean get()
	{
		WebSite website = wr.getWebSite();
		return website.isDisabled();
	}

	@PUT
	public void put( boolean value )
	{
		WebSite website = wr.getWebSite();
		website.setDisabled( value );
	}
}
