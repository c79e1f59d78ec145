/*
 * Exposes a team's special food requests over REST: list, add, update, delete and a bulk replace,
 * each working on the team sub-post stored by setPostWrapper. Listings leave out posts marked
 * "removed", and every add or change puts the post back to PENDING status. The bulk PUT reuses the
 * single-post methods and then deletes the previously listed posts that the request did not
 * mention.
 */
package modules.web.core.rest.reg;

import common.Tuple;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;

import modules.regman.collection.PostCollection;
import modules.regman.iface.Revision;
import modules.regman.wrap.team.SpecialFoodSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.model.reg.ExternalTeamSpecialFoodPost;

public class TeamSpecialFoodResource {
	@Context WebRequest wr;
	private TeamSubPostWrapper tspw;


	public void setPostWrapper(TeamSubPostWrapper tspw) {this.tspw  = tspw;}

	@GET public List<ExternalTeamSpecialFoodPost> getFoodPosts() {
		List<ExternalTeamSpecialFoodPost> list = new ArrayList<ExternalTeamSpecialFoodPost>();
		for (SpecialFoodSubPostWrapper sfspw : tspw.getSpecialFood().without("removed")) {
			list.add(new ExternalTeamSpecialFoodPost(sfspw));
		}

		return list;
	}

	@POST public ExternalTeamSpecialFoodPost addSpecialFoodPost(ExternalTeamSpecialFoodPost post) {
		SpecialFoodSubPostWrapper sfspw = tspw.addSpecialFood(Tuple.create(post.foodType, post.description));
		sfspw.getPersons().set(post.bookings);
		sfspw.setStatus(Revision.Status.PENDING);
		return new ExternalTeamSpecialFoodPost(sfspw);
	}

	@DELETE @Path("{id}") public void deleteFoodPost(@PathParam("id") int id) {
		SpecialFoodSubPostWrapper sfspw = ownedFoodPost(id);
		sfspw.getParent().removeSpecialFood(sfspw);
	}

	/**
	 * Searches all of the team's special food posts, including removed ones, and answers 404 when
	 * the id is not among them, so ids belonging to other teams are rejected.
	 */
	private SpecialFoodSubPostWrapper ownedFoodPost(int id) {
		for (SpecialFoodSubPostWrapper sfspw : tspw.getSpecialFood()) {
			if (sfspw.getPost().getId() == id) return sfspw;
		}
		throw new WebApplicationException(404);
	}

	/**
	 * The food type cannot be changed here; a differing type gives 409. Persons and description
	 * are only written when they differ from the stored values.
	 */
	@PUT @Path("{id}") public ExternalTeamSpecialFoodPost saveFoodPost(
			@PathParam("id") int id,
			ExternalTeamSpecialFoodPost post) {
		SpecialFoodSubPostWrapper sfspw = ownedFoodPost(id);
		if (sfspw.getFood() != post.foodType) {
			throw new WebApplicationException(409);
		}
		if (sfspw.getPersons().getInt() != post.bookings) sfspw.getPersons().set(post.bookings);
		if (sfspw.getDescription().get() != post.description) sfspw.getDescription().set(post.description);
		sfspw.setStatus(Revision.Status.PENDING);
		return new ExternalTeamSpecialFoodPost(sfspw);
	}

	/**
	 * Entries without a backing post are added and the rest are saved, with each resulting id
	 * collected. Afterwards every non-removed post from before the call whose id was not collected
	 * is deleted. For example, with existing posts 5 and 7 and a request holding 5 and one new
	 * entry, post 7 is deleted.
	 */
	@PUT
	public List<ExternalTeamSpecialFoodPost> saveFoodPosts(
			List<ExternalTeamSpecialFoodPost> posts) {
		PostCollection<SpecialFoodSubPostWrapper> existing = tspw.getSpecialFood().without("removed");
		Set<Integer> keepIds = new HashSet<Integer>();
		for (ExternalTeamSpecialFoodPost post : posts) {
			SpecialFoodSubPostWrapper p = post.getPost();
			if (p == null) {
				post = addSpecialFoodPost(post);
				keepIds.add(post.id);
			} else {
				post = saveFoodPost(post.id, post);
				keepIds.add(post.id);
			}
		}
		for (SpecialFoodSubPostWrapper sfspw : existing) {
			if (!keepIds.contains(sfspw.getPost().getId())) {
				deleteFoodPost(sfspw.getPost().getId());
			}
		}
		return getFoodPosts();
	}
}
