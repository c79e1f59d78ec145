/*
 * REST resource for a team's individual special-food entries, each holding a person's name, a meal
 * alternative and an allergy text; the team wrapper is set through setPostWrapper, and each
 * handler first calls RESTUtil.auth with it. GET returns a meta block along with the entries not
 * tagged removed; the meta block lists the edition's meal alternatives in the request language and
 * says whether an allergy may be chosen. POST, PUT and DELETE change one entry and mark it
 * PENDING. A stopped meal alternative cannot be newly chosen, but an entry that already has one
 * may keep it.
 */
package modules.web.core.rest.reg;

import common.Util;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.MealAlternative;
import modules.regman.iface.Revision;
import modules.regman.impl.MealAlternativeImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.team.IndividualSpecialFoodSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.RESTUtil;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.rest.providers.ExternalPathReset;
import modules.web.core.rest.providers.storer.SideEffects;

public class TeamIndividualSpecialFoodResource {

	/**
	 * Outgoing form of one entry, also used as the request body for POST and PUT, where only
	 * personName, mealAlternativeId and allergy are read.
	 */
	@ExternalPath("reg/{regClubPostId}/teams/{teamPostId}/individualSpecialFood/{id}")
	public static class ExternalTeamIndividualSpecialFoodPost {
		public int regClubPostId;
		public int teamPostId;
		public int id;
		@ExternalPath
		public String url;
		public String personName;
		public int mealAlternativeId;
		public String allergy;

		public ExternalTeamIndividualSpecialFoodPost(IndividualSpecialFoodSubPostWrapper isfspw) {
			id = isfspw.getPost().getId();
			TeamSubPostWrapper tspw = isfspw.getParent();
			teamPostId = tspw.getPost().getId();
			// The reg club post id is the parent id of the team post.
			regClubPostId = tspw.getPost().getParentId();
			personName = isfspw.getPersonName().get();
			mealAlternativeId = isfspw.getMealAlternative().getId();
			allergy = isfspw.getAllergy().get();
		}
	}

	@ExternalPath
	public static class ExternalMealAlternative {
		public int id;
		public String name;
		public String description;
		public boolean isStopped;
		public boolean isStandardMeal;

		public ExternalMealAlternative(MealAlternative ma, Language lang) {
			id = ma.getId();
			name = ma.describeName(lang);
			description = ma.describeDescription(lang);
			isStopped = ma.isStopped();
			isStandardMeal = ma.isStandardMeal();
		}
	}

	@ExternalPath
	public static class TeamIndividualSpecialFoodMeta {
		public List<ExternalMealAlternative> mealAlternatives;
		public boolean mayChooseAllergy;

		/**
		 * Allergy permission comes from the individual special-food sub-form of the club form's
		 * team sub-form, looked up for this edition and sub-cup.
		 */
		public TeamIndividualSpecialFoodMeta(Edition edition, SubCup sc, Language lang) {
			this.mealAlternatives = new ArrayList<>();

			List<MealAlternative> mas = MealAlternativeImpl.getByEdition(edition);
			for (MealAlternative ma : mas) {
				mealAlternatives.add(new ExternalMealAlternative(ma, lang));
			}

			this.mayChooseAllergy = RegClubFormImpl.getForm(edition, sc).getTeamSubForm().getIndividualSpecialFoodSubForm()
					.mayChooseAllergy().isTrue();
		}
	}

	@ExternalPath("reg/{regClubPostId}/teams/{teamId}/individualSpecialFood")
	public static class TeamIndividualSpecialFoodResponse {
		public int regClubPostId;
		public int teamId;
		public TeamIndividualSpecialFoodMeta meta;
		@ExternalPath
		public String url;
		@ExternalPathReset
		public List<ExternalTeamIndividualSpecialFoodPost> persons;

		public TeamIndividualSpecialFoodResponse(int regClubPostId, int teamId) {
			this.teamId = teamId;
			this.regClubPostId = regClubPostId;
		}
	}

	@Context
	WebRequest wr;

	private TeamSubPostWrapper tspw;

	public void setPostWrapper(TeamSubPostWrapper tspw) {
		this.tspw = tspw;
	}

	@GET
	public TeamIndividualSpecialFoodResponse getPersons() {
		// Authorization is checked before any form data is read.
		RESTUtil.auth(wr, tspw);

		Edition edition = tspw.getParent().getForm().getEdition();
		SubCup sc = tspw.getParent().getForm().getSubCup();

		TeamIndividualSpecialFoodResponse response = new TeamIndividualSpecialFoodResponse(
				tspw.getParent().getPost().getId(), tspw.getPost().getId());
		response.meta = new TeamIndividualSpecialFoodMeta(edition, sc, wr.getLanguage());
		response.persons = new ArrayList<>();

		for (IndividualSpecialFoodSubPostWrapper player : tspw.getIndividualSpecialFoodPosts().without("removed")) {
			response.persons.add(new ExternalTeamIndividualSpecialFoodPost(player));
		}

		return response;
	}

	@POST
	@SideEffects(".")
	public ExternalTeamIndividualSpecialFoodPost add(ExternalTeamIndividualSpecialFoodPost person)
			throws URISyntaxException {
		RESTUtil.auth(wr, tspw);

		// The alternative is resolved by id before any entry exists, so a stopped one is rejected
		// with 406 without creating anything.
		MealAlternative mealAlternative = EntityFactory.get(person.mealAlternativeId, MealAlternativeImpl.class);

		if (mealAlternative.isStopped())
			throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);

		IndividualSpecialFoodSubPostWrapper isfspw = tspw.addIndividualSpecialFood(person.personName, mealAlternative,
				person.allergy);
		isfspw.setStatus(Revision.Status.PENDING);

		return new ExternalTeamIndividualSpecialFoodPost(isfspw);
	}

	@PUT
	@Path("{postId}")
	@SideEffects("..")
	public ExternalTeamIndividualSpecialFoodPost edit(@PathParam("postId") int indSpecialFoodPostId,
			ExternalTeamIndividualSpecialFoodPost person) {
		RESTUtil.auth(wr, tspw);

		// The id is looked up globally, so the parent check below makes another team's entry
		// answer 404.
		IndividualSpecialFoodSubPostWrapper isfspw = (IndividualSpecialFoodSubPostWrapper) PostWrapper.byId(indSpecialFoodPostId);

		if (isfspw == null || isfspw.getParent().getPost().getId() != tspw.getPost().getId())
			throw new WebApplicationException(Response.Status.NOT_FOUND);

		MealAlternative newMealAlternative = EntityFactory.get(person.mealAlternativeId, MealAlternativeImpl.class);

		MealAlternative oldMealAlternative = isfspw.getMealAlternative();
		// Refusal applies only when the alternative changes: an entry already on alternative 5
		// that was later stopped can be saved again with 5, but switching to a stopped alternative
		// 7 gives 406.
		if (!Util.equals(newMealAlternative, oldMealAlternative)
				&& newMealAlternative.isStopped())
			throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);

		// All three fields are overwritten from the body, so an omitted name or allergy is stored
		// as null.
		isfspw.setPersonName(person.personName);
		isfspw.setMealAlternative(newMealAlternative);
		isfspw.setAllergy(person.allergy);

		isfspw.setStatus(Revision.Status.PENDING);

		return new ExternalTeamIndividualSpecialFoodPost(isfspw);
	}

	@DELETE
	@Path("{postId}")
	@SideEffects("..")
	public void delete(@PathParam("postId") int indSpecialFoodPostId) {
		RESTUtil.auth(wr, tspw);

		IndividualSpecialFoodSubPostWrapper isfspw = (IndividualSpecialFoodSubPostWrapper) PostWrapper.byId(indSpecialFoodPostId);

		if (isfspw == null || isfspw.getParent().getPost().getId() != tspw.getPost().getId())
			throw new WebApplicationException(Response.Status.NOT_FOUND);

		// Removal goes through the team wrapper; GET then drops the entry through its removed
		// filter, and the change is marked PENDING like the other writes.
		tspw.removeIndividualSpecialFood(isfspw);
		isfspw.setStatus(Revision.Status.PENDING);
	}

}
