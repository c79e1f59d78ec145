/*
 * Answers permission questions for the current request by checking the request's cup, user and
 * admin flag. Most checks go through hasResource, and the write, read and editor checks also
 * require the request itself to be an admin request.
 */
package modules.web.tools;

import common.stripe.SafeStripeManager;

import modules.cup.iface.Cup;
import modules.web.core.WebRequest;

public class SecurityTool
{
	private WebRequest	wr;

	public SecurityTool(WebRequest webRequest)
	{
		this.wr = webRequest;
	}

	public boolean hasResource(String resource)
	{
		// valueOf runs before the cup check, so an unknown resource name throws
		// IllegalArgumentException even when the request has no cup.
		Cup.Resources res = Cup.Resources.valueOf(resource);

		if (wr.getCup() != null)
		{
			return wr.getCup().hasResource(wr.getUser(), res);
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Unlike the request's own isAdmin, this asks the cup for admin info on the user, and it is
	 * false when there is no cup.
	 */
	public boolean isAdmin()
	{
		return wr.getCup() != null && wr.getCup().getAdminInfo(wr.getUser()) != null;
	}

	/**
	 * True only for admin requests whose user is neither a web editor nor allowed to write
	 * "regman" or "referee".
	 */
	public boolean shouldTestLogin()
	{
		SecurityTool st = new SecurityTool(wr);
		
		if (!wr.isAdmin() || st.isWebEditor() || st.mayWrite("regman") || st.mayWrite("referee"))
			return false;
		
		return true;
	}
	
	public boolean mayWrite(Cup.Resources resource)
	{

		return mayWrite(resource.toString());
	}
	
	public boolean mayWrite(String resource)
	{
		return hasResource(resource) && wr.isAdmin();
	}

	/**
	 * Uses exactly the same test as mayWrite, so read access is never granted without write
	 * access.
	 */
	public boolean mayRead(String resource)
	{
		return hasResource(resource) && wr.isAdmin();
	}

	public boolean isWebEditor()
	{
		return mayWrite("webAdmin") || mayWrite("webEditor");
	}

	public String generateStripeAccessCode()
	{
		return SafeStripeManager.generateAccessCode(wr.getOrganizer());
	}
}
