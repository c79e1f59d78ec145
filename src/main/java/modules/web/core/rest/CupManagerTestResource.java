/*
 * Returns the cup id and edition id resolved for the current request as a map.
 */
package modules.web.core.rest;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;

import modules.web.core.WebRequest;

@Path("test")
public class CupManagerTestResource {

	@Context
	WebRequest wr;

	@GET
	public Map get() {
		HashMap<String, Object> map = new HashMap<>();
		map.put("cupId", wr.getCupId());
		map.put("editionId", wr.getEdition().getId());
		return map;
	}

}
