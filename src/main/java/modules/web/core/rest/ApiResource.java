/*
 * Records a match result sent by an external API consumer and then finishes the match through
 * MatchResultWrapper. The checks run in a fixed order, and nothing is written until all of them
 * pass. A missing body gives 400 and an unknown API key gives 401. An unknown match id gives 404,
 * and a consumer without access to the match's edition gives 403.
 */
package modules.web.core.rest;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.impl.MatchImpl;
import modules.cup.wrap.MatchResultWrapper;
import modules.web.api.ApiConsumer;
import modules.web.api.ApiConsumerImpl;
import modules.web.core.WebRequest;
import modules.web.core.rest.app.AppAdminResultsResource;

@Path("api")
public class ApiResource {

	@Context
	WebRequest wr;

	@Path("results/match/{matchId}")
	@PUT
	public void setMatchResult(
			@PathParam("matchId") int matchId,
			AppAdminResultsResource.SetResultPayload payload
	) {
		if (payload == null)
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		String apikey = wr.getRequest().getHeader("X-CupManager-ApiKey");
		ApiConsumer consumer = ApiConsumerImpl.byApiKey(apikey);
		if (consumer == null)
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		Match match = EntityFactory.get(matchId, MatchImpl.class);
		if (match == null)
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		Edition edition = match.getEdition();
		if (!consumer.hasEdition(edition))
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		// The cup id is taken through round, division and edition and put on the shared context
		// before the wrapper writes anything.
		common.context.Context.getContext().setCupId(match.getRound().getDivision().getEdition().getCup().getId());
		// A finished match is reopened first, so finishMatch always starts from an unfinished
		// match, whether this is a first result or a correction.
		if (match.isFinished()) {
			match.setFinished(false);
		}
		MatchResultWrapper mrw = new MatchResultWrapper(match);
		mrw.finishMatch(payload.home, payload.away, payload.walkover);
	}

}
