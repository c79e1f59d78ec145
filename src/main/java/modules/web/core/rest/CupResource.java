/*
 * Sub-resource for one cup. CupsResource creates it and calls setCup before returning it. The
 * edition locator then resolves an edition of that cup and hands it to an EditionResource in the
 * same way.
 */
package modules.web.core.rest;

import com.sun.jersey.api.core.ResourceContext;

import common.Util;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.impl.EditionImpl;
import modules.web.core.WebRequest;

public class CupResource {

	@Context
	ResourceContext context;

	@Context
	WebRequest wr;

	private Cup cup;

	public void setCup(Cup cup) {
		this.cup = cup;
	}

	public static class RegisteredTeamsResponse {
		int registered;
		int registered_lastyear_sametime;
	}

	@Path("editions/{editionParam}")
	public EditionResource edition(@PathParam("editionParam") String editionParam) {
		System.out.println(editionParam);
		if (editionParam == null) return null;

		Edition ed = null;
		// "latest" gives the cup's latest edition. A numeric value is taken as an id, but the
		// edition is kept only if it belongs to this cup. Otherwise the value is looked up as an
		// alpha name within the cup, and no match returns null.
		if (editionParam.equals("latest")) {
			ed = cup.getLatestEdition();
		} else {
			if (Util.isNumeric(editionParam))
				ed = EntityFactory.get(Util.toInt(editionParam), EditionImpl.class);
			if (ed != null && !cup.equals(ed.getCup()))
				ed = null;

			// get by name
			if (ed == null)
				ed = (Edition) EditionImpl.getByCupAndAlphaName.getEntity(cup, editionParam);
		}

		if (ed == null)
			return null;

		EditionResource er = context.getResource(EditionResource.class);
		er.setEdition(ed);
		return er;
	}

}
