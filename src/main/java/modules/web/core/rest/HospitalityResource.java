/*
 * Exposes a REST API, keyed by the tournament id in the path, through which an external
 * hospitality service lists hotel lodging alternatives, searches teams, and replaces a team's
 * hotel lodging bookings and hotel cost lines. Every endpoint first loads the tournament and
 * passes it to auth, which checks the API key header and the consumer's access to the tournament's
 * edition, then sets the cup id on the shared context. Team endpoints then resolve the team
 * through getTeam, which rejects teams of other editions. Responses are the public-field
 * HospitalityTeam and HospitalityLodgingAlternative objects.
 */
package modules.web.core.rest;

import common.Util;
import common.search.Search;
import common.search.SearchData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Tournament;
import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Revision;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.api.ApiConsumer;
import modules.web.api.ApiConsumerImpl;
import modules.web.core.WebRequest;
import modules.web.core.util.IdsGenerator;
import modules.web.core.util.generator.EditPostPath;
import modules.web.core.util.generator.UrlGenerator;

@Path ("hospitality/{tournamentId}")
public class HospitalityResource
{
	@Context
	WebRequest wr;

	@PathParam("tournamentId")
	int tournamentId;

	public class HospitalityLodgingAlternative {
		public int id;
		public String name;

		public HospitalityLodgingAlternative(LodgingAlternative la) {
			this.id = la.getId();
			this.name = la.getCompleteNameString();
		}
	}

	// Team summary returned by findTeams; contact details and registration number come from the
	// team's parent club registration, not from the team itself.
	public class HospitalityTeam {
		public int id;
		public String hash;
		public String name;
		public String contactEmail;
		public String contactPhone;
		public String contactName;
		public String category;
		public String regNbr;
		public String returnUrl;

		public HospitalityTeam(TeamSubPostWrapper tspw, ApiConsumer apiConsumer, Cup cup) {
			this.id = tspw.getPost().getId();
			// The hash depends on both the calling consumer's API key and the team id, so it stays
			// the same across calls by one consumer for one team.
			this.hash = generateHash(apiConsumer, this.id);
			this.name = tspw.getName().format(cup.getFormats().format("<*'tspw_simple'*>"));
			this.category = tspw.getCategory().getNameString();
			this.contactEmail = tspw.getParent().getContactEmail();
			this.contactPhone = tspw.getParent().getContactPhone();
			this.contactName = tspw.getParent().getContactName();
			this.regNbr = tspw.getParent().getRegistrationNumber();
			this.returnUrl = getReturnUrl(tspw);
		}

		/**
		 * Builds the URL of the edit page for the team's parent club registration, with the cup id
		 * taken from the registration form's edition.
		 */
		private String getReturnUrl(TeamSubPostWrapper tspw) {
			UrlGenerator ug = new UrlGenerator();
			IdsGenerator idg = ug.getIdsGenerator();
			RegClubPostWrapper rcpw = tspw.getParent();
			idg.cup(rcpw.getForm().getEdition().getCup().getId());
			ug.setPath(new EditPostPath(rcpw));
			return ug.getUrl();
		}
	}

	@Path ("lodgingAlternatives")
	@GET
	public List<HospitalityLodgingAlternative> getLodgingAlternatives() {
		Tournament t = (Tournament) EntityFactory.get(tournamentId);
		auth(wr, t);

		// Only alternatives whose lodging type equals the type looked up by the name "Hotell" are
		// exposed; the converter returns null for every other alternative.
		final LodgingType hotell = LodgingTypeImpl.getByName("Hotell");
		List<LodgingAlternative> alts = LodgingAlternativeImpl.get(t.getEdition());

		return Util.notNull(Util.convertList(alts, new Util.Converter<LodgingAlternative, HospitalityLodgingAlternative>() {

			@Override
			public HospitalityLodgingAlternative convert(
					LodgingAlternative thing) {
				if (thing.getLodgingType().equals(hotell)) {
					return new HospitalityLodgingAlternative(thing);
				}
				return null;
			}

		}));
	}

	// The body maps lodging alternative ids, read from each key's string form, to person counts,
	// and replaces the team's hotel bookings. Example: the team has hotels A and B and the body is
	// {B: 4, C: 2}; B and C are passed to addLodging with 4 and 2 persons and PENDING status, and
	// A is removed.
	@Path ("team/{teamId}/lodging")
	@PUT
	public void bookTeamLodging(@PathParam("teamId") int teamSubPostId, Map<Object, Integer> data) {
		Tournament t = (Tournament) EntityFactory.get(tournamentId);
		auth(wr, t);

		TeamSubPostWrapper tspw = getTeam(teamSubPostId, t);

		// Starts as every hotel alternative the team currently books (removed lodgings excluded);
		// any that the body does not name again are removed at the end.
		Set<LodgingAlternative> toBeRemoved = new HashSet<LodgingAlternative>();
		LodgingType hotell = LodgingTypeImpl.getByName("Hotell");
		for (LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed")) {
			LodgingAlternative alt = lspw.getLodgingAlternative();
			if (alt.getLodgingType().equals(hotell)) {
				toBeRemoved.add(alt);
			}
		}

		for (Map.Entry<Object, Integer> e : data.entrySet()) {
			int laId = Util.toInt(e.getKey().toString());
			LodgingAlternative la = EntityFactory.get(laId, LodgingAlternativeImpl.class);

			// An id from another edition or of a non-hotel type gives 400; entries before the
			// rejected one have already been passed to addLodging by then.
			if (!la.getEdition().equals(t.getEdition())) {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}

			if (!la.getLodgingType().equals(hotell)) {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}

			LodgingSubPostWrapper lspw = tspw.addLodging(la, null);
			lspw.setPersons(e.getValue());
			lspw.setStatus(Revision.Status.PENDING);
			// Keeps an alternative that is booked again from being removed by the final loop.
			toBeRemoved.remove(la);
		}

		// Remove unused lodgings
		for (LodgingAlternative alt : toBeRemoved) {
			tspw.removeLodging(alt, null);
		}
	}

	public static class ExternalHotelCost {
		public String roomName;
		public int totalPrice;
		public String checkinDate;
		public String checkoutDate;
		public int numberOfRooms;
	}

	// Replaces the team's cost lines that are tagged with the external source "Hospitality" by one
	// line per entry in the body.
	@Path ("team/{teamId}/costs")
	@PUT
	public void bookTeamCosts(@PathParam("teamId") int teamSubPostId, List<ExternalHotelCost> data) {
		Tournament t = (Tournament) EntityFactory.get(tournamentId);
		auth(wr, t);

		TeamSubPostWrapper tspw = getTeam(teamSubPostId, t);

		// Each earlier hospitality line is removed and marked APPROVED before the new lines are
		// added, so a repeated call replaces the lines instead of adding to them.
		for (TeamCostSubPostWrapper tcspw : tspw.getCostPosts()) {
			if (Util.equals(tcspw.getPost().getValue(TeamCostSubPostWrapper.CostFields.ExternalSource).get(), "Hospitality")) {
				tcspw.remove();
				tcspw.setStatus(Revision.Status.APPROVED);
			}
		}

		for (ExternalHotelCost cost : data) {
			// For example, room "Twin" with check-in "a" and check-out "b" gives the description
			// "Twin (a-b)"; the count is the number of rooms.
			String description = cost.roomName + " (" + cost.checkinDate + "-" + cost.checkoutDate + ")";
			TeamCostSubPostWrapper tcspw = tspw.addCostPost(description, cost.totalPrice, 0, 0);
			tcspw.setCount(cost.numberOfRooms);
			// Tagging the line is what lets the next call find and replace it.
			tcspw.getPost().getValue(TeamCostSubPostWrapper.CostFields.ExternalSource).set("Hospitality");
			tcspw.setStatus(Revision.Status.APPROVED);
		}
	}

	@Path ("findTeams")
	@GET
	public List<HospitalityTeam> findTeams(@QueryParam("q") String q) {
		Tournament t = (Tournament) EntityFactory.get(tournamentId);
		final ApiConsumer c = auth(wr, t);
		final Cup cup = t.getCup();

		if (Util.isNumeric(q)) {
			TeamSubPostWrapper tspw = getTeam(Util.toInt(q), t);
			return Collections.singletonList(new HospitalityTeam(tspw, c, cup));
		}

		SearchData data = Search.generateSearchData(t.getEdition(), t.getSubCup(), wr.getLanguage(), q);
		List<NameClub> matches = new ArrayList<NameClub>();
		Category foundcat = data.getCategory();

		List<TeamSubPostWrapper> teams = new ArrayList<TeamSubPostWrapper>();
		// Collects every team that is not removed from all registrations of all matched clubs,
		// keeping only teams of the category the search found, if it found one.
		for (NameClub nc : data.getNameClubs()) {
			for (RegistrationClub rc : nc.getRegistrationClubs()) {
				RegClubPostWrapper rcpw = rc.getPostWrapped();
				for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
					if (foundcat != null && !tspw.getCategory().equals(foundcat)) {
						continue;
					}
					teams.add(tspw);
				}
			}
		}

		return Util.convertList(teams, new Util.Converter<TeamSubPostWrapper, HospitalityTeam>() {

			@Override
			public HospitalityTeam convert(TeamSubPostWrapper thing) {
				return new HospitalityTeam(thing, c, cup);
			}
		});
	}

	// An unknown id and a team of another edition both give 404, so the two cases cannot be told
	// apart by the caller.
	private static TeamSubPostWrapper getTeam(int teamSubPostId, Tournament t) {
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamSubPostId);
		if (tspw == null || !t.getEdition().equals(tspw.getParent().getForm().getEdition())) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return tspw;
	}

	public static String generateHash(ApiConsumer apiConsumer, int teamId) {
		return Util.md5("CupManager-Hospitality-" + apiConsumer.getApiKey() + " " + teamId);
	}

	// Checks run in this order: missing header and unknown key give 401, a missing tournament
	// gives 404, and an edition the consumer may not access gives 403. The cup id is set on the
	// context only after all checks pass.
	private static ApiConsumer auth(WebRequest wr, Tournament t) {
		String apiKey = wr.getRequest().getHeader("X-CupManager-ApiKey");
		if (apiKey == null) {
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}

		ApiConsumer c = ApiConsumerImpl.byApiKey(apiKey);
		if (c == null) {
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}

		if (t == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}

		if (!c.hasEdition(t.getEdition())) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

		common.context.Context.getContext().setCupId(t.getCup().getId());

		return c;
	}

}
