/*
 * Handles the cups/{cupId} path. It finds the cup by numeric id or alpha name and checks the
 * caller's auth for that cup. It then passes the cup to a CupResource taken from the resource
 * context. getAuthKey hands out the per-cup key, but only in a developer context.
 */
package modules.web.core.rest;

import com.sun.jersey.api.core.ResourceContext;

import common.Util;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;
import modules.web.api.ApiConsumer;
import modules.web.api.ApiConsumerImpl;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

@Path("cups")
public class CupsResource {

	@Context
	ResourceContext context;
	@Context
	WebRequest wr;

	@Path("{cupId}")
	public CupResource get(@PathParam("cupId") String cupId) {
		if (cupId == null) return null;

		Cup cup = null;
		if (Util.isNumeric(cupId))
			cup = (Cup) EntityFactory.get(Util.toInt(cupId));
		if (cup == null)
			cup = (Cup) CupImpl.byAlphaName.getEntity(cupId);
		if (cup == null)
			return null;

		// Cups whose alpha name starts with either of two fixed prefixes skip the auth check.
		if (!cup.getAlphaName().startsWith("ahus") && !cup.getAlphaName().startsWith("skadevifotboll"))
			verifyAuth(cup.getId());

		CupResource res = context.getResource(CupResource.class);
		res.setCup(cup);
		return res;
	}

	private void verifyAuth(int cupId) {
		// The key is read from the auth header first and then from the auth parameter; if it is
		// blank in both, the result is 401.
		String auth = wr.getRequest().getHeader("X-CupManager-Auth");
		if (StringUtils.isBlank(auth))
			auth = wr.getParam("auth");
		if (StringUtils.isBlank(auth))
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);

		boolean ok = false;

		// Accepts the md5 helper's value of the fixed prefix joined with the cup id, such as
		// "CupManager-Auth-Cup:42" for cup 42. It also accepts the key of an API consumer granted
		// this cup. Anything else gives 403.
		String authKey = Util.md5("CupManager-Auth-Cup:" + cupId);
		if (Util.equals(auth, authKey))
			ok = true;

		if (!ok) {
			ApiConsumer apiConsumer = ApiConsumerImpl.byApiKey(auth);
			if (apiConsumer != null && apiConsumer.hasCup(cupId))
				ok = true;
		}

		if (!ok)
			throw new WebApplicationException(Response.Status.FORBIDDEN);
	}

	@Path("getAuthKey/{cupId}")
	@GET
	public String getAuthKey(@PathParam("cupId") String cupId) {
		// Computes the same key that verifyAuth accepts. Outside a developer context, and for an
		// unknown cup, this returns null.
		if (common.context.Context.getContext().isDeveloperContext()) {
			if (cupId == null) return null;

			Cup cup = null;
			if (Util.isNumeric(cupId))
				cup = (Cup) EntityFactory.get(Util.toInt(cupId));
			if (cup == null)
				cup = (Cup) CupImpl.byAlphaName.getEntity(cupId);
			if (cup == null)
				return null;

			String authKey = Util.md5("CupManager-Auth-Cup:" + cup.getId());
			return authKey;
		}
		return null;
	}

}
