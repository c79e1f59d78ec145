/*
 * REST resource for the arrival, departure and transport sub-posts of one team post; the team
 * wrapper must be handed in through setPostWrapper before any handler runs. GET lists the arrivals
 * not tagged removed, POST creates one, PUT updates one by id and DELETE removes one. POST and PUT
 * both pass the request body through store, which copies each section that is present, runs
 * enforceValidity and then marks the post PENDING. Every handler works inside a lock on the object
 * the shared syncer returns for the team wrapper. Writes are refused with 403 when the edition
 * carries the Transport_Stop tag for the form's sub-cup, unless the user holds the cup's regman
 * resource.
 */
package modules.web.core.rest.reg;

import common.Syncer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.regman.TravelCenter;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.TransportAlternative;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.TransportAlternativeImpl;
import modules.regman.impl.TravelCenterImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.jangular.EditRegistrationController;
import modules.web.core.rest.model.reg.ExternalTeamArrivalPost;

public class TeamArrivalResource {

	/**
	 * Static, so every resource instance asks the same Syncer for the team's lock object; handlers
	 * working on the same team then run one at a time.
	 */
	private static Syncer<TeamSubPostWrapper> syncer = Syncer.forEntityWrappers();

	@Context
	WebRequest wr;

	/**
	 * Team post whose arrivals are served; each handler dereferences it, so it must be set before
	 * a request reaches this resource.
	 */
	private TeamSubPostWrapper tspw;

	public void setPostWrapper(TeamSubPostWrapper tspw) {
		this.tspw = tspw;
	}

	@GET
	public List<ExternalTeamArrivalPost> getArrivalPosts() {
		synchronized (syncer.get(tspw)) {
			List<ExternalTeamArrivalPost> list = new ArrayList<ExternalTeamArrivalPost>();

			// Arrivals tagged removed are skipped; each remaining one is converted using the
			// request's language.
			for (TeamArrivalSubPostWrapper aspw : tspw.getArrivals().without("removed")) {
				list.add(new ExternalTeamArrivalPost(aspw, wr.getLanguage()));
			}
			return list;
		}
	}

	@DELETE
	@Path("{id}")
	public void delete(@PathParam("id") int id) {
		RegClubForm form = tspw.getForm().getParentForm();
		// The stop check runs before the lock is taken, so a refused request never waits on other
		// writers to the same team.
		if (form.getEdition().hasStatusTag(form.getSubCup(), Edition.EditionStatusTags.Transport_Stop)
				&& !form.getEdition().getCup().hasResource(wr.getUser(), Cup.Resources.regman)) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

		synchronized (syncer.get(tspw)) {
			TeamArrivalSubPostWrapper arrival = (TeamArrivalSubPostWrapper) PostWrapper.byId(id);
			// PostWrapper.byId looks up posts globally, so the parent id check makes a post
			// belonging to another team answer 404, the same as a missing one.
			if (arrival == null || arrival.getParent().getPost().getId() != tspw.getPost().getId()) {
				throw new WebApplicationException(404);
			}
			arrival.remove();
			// The removal is marked PENDING, as every write in this resource is.
			arrival.setStatus(Revision.Status.PENDING);
		}
	}

	/**
	 * One leg of a trip: day.date gives the calendar day, hour and minute the time of day, and
	 * travelCenterId is resolved through EntityFactory in store.
	 */
	public static class TeamArrivalPostPayload_Part {
		public ArrivalMethod method;
		public EditRegistrationController.ExternalDay day;
		public int hour;
		public int minute;
		public boolean active;
		public String line;
		public String notes;
		public int persons;
		public int travelCenterId;
	}

	public static class TeamArrivalPostPayload_Transport {
		public boolean active;
		public int arrivalTransportAlternativeId;
		public int departureTransportAlternativeId;
	}

	/**
	 * Request body; a section left null is skipped entirely by store, so a client can update the
	 * arrival leg without sending the departure leg or transport.
	 */
	public static class TeamArrivalPostPayload {
		public TeamArrivalPostPayload_Part arrival;
		public TeamArrivalPostPayload_Part departure;
		public TeamArrivalPostPayload_Transport transport;
	}

	@POST
	public ExternalTeamArrivalPost add(TeamArrivalPostPayload payload) {
		RegClubForm form = tspw.getForm().getParentForm();
		if (form.getEdition().hasStatusTag(form.getSubCup(), Edition.EditionStatusTags.Transport_Stop)
				&& !form.getEdition().getCup().hasResource(wr.getUser(), Cup.Resources.regman)) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

		synchronized (syncer.get(tspw)) {
			// The new post is created under the same lock that store then runs in, so no other
			// request sees it half filled.
			TeamArrivalSubPostWrapper arrival = tspw.addArrivalPost();

			store(payload, arrival);

			return new ExternalTeamArrivalPost(arrival, wr.getLanguage());
		}
	}

	@PUT
	@Path("{id}")
	public ExternalTeamArrivalPost save(@PathParam("id") int id, TeamArrivalPostPayload payload) {
		RegClubForm form = tspw.getForm().getParentForm();
		if (form.getEdition().hasStatusTag(form.getSubCup(), Edition.EditionStatusTags.Transport_Stop)
				&& !form.getEdition().getCup().hasResource(wr.getUser(), Cup.Resources.regman)) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

		synchronized (syncer.get(tspw)) {
			TeamArrivalSubPostWrapper arrival = (TeamArrivalSubPostWrapper) PostWrapper.byId(id);
			if (arrival == null || arrival.getParent().getPost().getId() != tspw.getPost().getId()) {
				throw new WebApplicationException(404);
			}

			store(payload, arrival);

			return new ExternalTeamArrivalPost(arrival, wr.getLanguage());
		}
	}

	/**
	 * In each present leg, method and time change only when supplied, but line, notes, persons and
	 * travel center are always overwritten, so an omitted value becomes null or 0.
	 */
	private static void store(TeamArrivalPostPayload payload, TeamArrivalSubPostWrapper arrival) {

		if (payload.arrival != null) {
			arrival.setArrivalActive(payload.arrival.active);
			if (payload.arrival.method != null)
				arrival.setArrivalMethod(payload.arrival.method);
			if (payload.arrival.day != null) {
				// Calendar.getInstance works in the JVM default time zone; e.g. day.date at
				// midnight with hour 14 and minute 30 gives 14:30 that day, keeping the seconds
				// and milliseconds of day.date.
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(payload.arrival.day.date);
				cal.set(Calendar.HOUR_OF_DAY, payload.arrival.hour);
				cal.set(Calendar.MINUTE, payload.arrival.minute);
				arrival.setArrivalTime(cal.getTimeInMillis());
			}
			arrival.setArrivalLine(payload.arrival.line);
			TravelCenter tc = EntityFactory.get(payload.arrival.travelCenterId, TravelCenterImpl.class);
			arrival.setArrivalTravelCenter(tc);
			arrival.setArrivalNotes(payload.arrival.notes);
			arrival.setArrivalPersons(payload.arrival.persons);
		}

		if (payload.departure != null) {
			arrival.setDepartureActive(payload.departure.active);
			if (payload.departure.method != null)
				arrival.setDepartureMethod(payload.departure.method);
			if (payload.departure.day != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(payload.departure.day.date);
				cal.set(Calendar.HOUR_OF_DAY, payload.departure.hour);
				cal.set(Calendar.MINUTE, payload.departure.minute);
				arrival.setDepartureTime(cal.getTimeInMillis());
			}
			arrival.setDepartureLine(payload.departure.line);
			arrival.setDepartureNotes(payload.departure.notes);
			arrival.setDeparturePersons(payload.departure.persons);
			TravelCenter tc = EntityFactory.get(payload.departure.travelCenterId, TravelCenterImpl.class);
			arrival.setDepartureTravelCenter(tc);
		}

		if (payload.transport != null) {
			// Both directions' transport alternatives are replaced whenever the transport section
			// is sent, even if only one id changed.
			arrival.setTransportActive(payload.transport.active);

			TransportAlternative ta = EntityFactory.get(payload.transport.arrivalTransportAlternativeId,
					TransportAlternativeImpl.class);
			arrival.setArrivalTransportAlternative(ta);

			ta = EntityFactory.get(payload.transport.departureTransportAlternativeId, TransportAlternativeImpl.class);
			arrival.setDepartureTransportAlternative(ta);
		}

		// Validation runs after all three sections are applied, so its checks see the combined
		// state of the post.
		enforceValidity(arrival);

		arrival.setStatus(Revision.Status.PENDING);

	}

	private static void enforceValidity(TeamArrivalSubPostWrapper arrival) {
		// clears the fields of inactive legs and drops travel center and
		// transport choices that no longer match the rest of the post

		if (!arrival.isArrivalActive()) {
			arrival.setArrivalTransportAlternative(null);
			arrival.setArrivalLine("");
			arrival.setArrivalTravelCenter(null);
			arrival.setArrivalMethod(ArrivalMethod.None);
			arrival.setArrivalTime(0);
			arrival.setArrivalNotes(null);
			arrival.setArrivalPersons(0);
		}

		if (!arrival.isDepartureActive()) {
			arrival.setDepartureTransportAlternative(null);
			arrival.setDepartureLine("");
			arrival.setDepartureTravelCenter(null);
			arrival.setDepartureMethod(ArrivalMethod.None);
			arrival.setDepartureTime(0);
			arrival.setDepartureNotes(null);
			arrival.setDeparturePersons(0);
		}

		// With neither leg active there is nothing to transport.
		if (!arrival.isArrivalActive() && !arrival.isDepartureActive())
			arrival.setTransportActive(false);

		{
			// A travel center is kept only if it lists the leg's current method among its arrival
			// methods.
			TravelCenter arrivalTc = arrival.getArrivalTravelCenter();
			if (arrivalTc != null) {
				ArrivalMethod arrivalMethod = arrival.getArrivalMethod();
				if (!arrivalTc.getArrivalMethods().contains(arrivalMethod)) {
					arrival.setArrivalTravelCenter(null);
					arrivalTc = null;
				}
			}
			// The alternative must serve the edition day of the arrival time and the travel center
			// left after the check above, so a center cleared for a method mismatch normally
			// clears the alternative too.
			TransportAlternative arrivalTa = arrival.getArrivalTransportAlternative();
			if (arrivalTa != null) {
				// The edition is reached through the arrival's parent and that parent's parent,
				// then the form of the latter.
				EditionDay arrivalEditionDay = arrival.getParent().getParent().getForm().getEdition()
						.getEditionDay(new Date(arrival.getArrivalTime()));
				boolean validArrivalDay = arrivalTa.getArrivalEditionDays().contains(arrivalEditionDay);
				boolean validTravelCenter = arrivalTa.getTravelCenters().contains(arrivalTc);
				if (!validArrivalDay || !validTravelCenter) {
					arrival.setArrivalTransportAlternative(null);
					arrivalTa = null;
				}
			}
		}

		{
			// Same checks as for the arrival leg, but matched against the alternative's departure
			// days.
			TravelCenter departureTc = arrival.getDepartureTravelCenter();
			if (departureTc != null) {
				ArrivalMethod departureMethod = arrival.getDepartureMethod();
				if (!departureTc.getArrivalMethods().contains(departureMethod)) {
					arrival.setDepartureTravelCenter(null);
					departureTc = null;
				}
			}
			TransportAlternative departureTa = arrival.getDepartureTransportAlternative();
			if (departureTa != null) {
				EditionDay departureEditionDay = arrival.getParent().getParent().getForm().getEdition()
						.getEditionDay(new Date(arrival.getDepartureTime()));
				// getEditionDay maps the departure timestamp to the edition day it falls on, which
				// is then looked up in the alternative's allowed days.
				boolean validDepartureDay = departureTa.getDepartureEditionDays().contains(departureEditionDay);
				boolean validTravelCenter = departureTa.getTravelCenters().contains(departureTc);
				if (!validDepartureDay || !validTravelCenter) {
					arrival.setDepartureTransportAlternative(null);
					departureTa = null;
				}
			}
		}

		// also don't register for transport if there are no people transported
		if (arrival.getArrivalPersons() == 0 && arrival.getDeparturePersons() == 0)
			arrival.setTransportActive(false);

		// also don't register for transport if there are no alternatives chosen
		if (arrival.getArrivalTransportAlternative() == null && arrival.getDepartureTransportAlternative() == null)
			arrival.setTransportActive(false);

	}

}
