/*
 * Accepts a league registration posted for a form and turns it into a pending club post with one
 * team, a chosen set of play times, an optional message to the cup, a confirmation mail and a
 * session pointing at the new post. register validates first and answers 400 with the validation
 * text on failure. It then creates or reuses the user, builds the post and its team and time
 * sub-posts through the form's wrappers, publishes events, and returns the post id with its edit
 * URL.
 */
package modules.web.core.rest;

import com.sun.jersey.api.core.ResourceContext;

import common.ProgressAdapter;
import common.ProgressListener;
import common.Tuple;
import common.Util;
import common.events.HappeningManager;
import common.events.payloads.MessageReceivedPayload;
import common.events.payloads.NewRegistrationPayload;
import common.mail.util.Receiver;
import common.session.Session;
import common.session.SessionManager;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.iface.messages.Message;
import modules.common.impl.NationImpl;
import modules.common.impl.UserImpl;
import modules.common.impl.messages.MessageBody;
import modules.common.impl.messages.MessageImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.impl.CategoryImpl;
import modules.cup.usercup.UserCupManager;
import modules.regman.iface.LeagueForm;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.impl.list.FormDateList;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TimeSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.util.generator.EditPostPath;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.service.SendRegMailService;
import modules.web.tools.WebTool;

import org.apache.commons.lang.StringUtils;

public class LeagueRegistrationResource {

	@Context
	ResourceContext context;
	@Context
	WebRequest wr;

	/**
	 * Request body: times maps each offered date's epoch milliseconds to whether it was picked,
	 * and email2 is the confirmation copy of email.
	 */
	public static class Registration {
		public String categoryId;
		public String teamName;
		public String email;
		public String name;
		public String phone;
		public String street;
		public String postal;
		public String city;
		public String nationId;
		public String email2;
		public String rankMessage;
		public Map<Long, Boolean> times;
	}

	/**
	 * Response carrying the new post id and a URL for editing it.
	 */
	public static class Registered {
		public final int registrationId;
		public final String editUrl;

		public Registered(int registrationId, String editUrl) {
			this.registrationId = registrationId;
			this.editUrl = editUrl;
		}
	}
	
	/**
	 * Carries the text that register sends back as the 400 body.
	 */
	public static class RegistrationValidationException extends Exception {
		private static final long serialVersionUID = -3800851399863124177L;
		
		public RegistrationValidationException(String message) {
			super(message);
		}
	}

	@POST
	public Registered register(@PathParam("formId") int formId, Registration registration) throws InterruptedException {
		ProgressListener pl = new ProgressAdapter();
		LeagueForm form = (LeagueForm) EntityFactory.get(formId);
		Edition edition = form.getEdition();
		SubCup subCup = form.getSubCup();
		Cup cup = edition.getCup();

		try {
			validate(registration, form);
		} catch (RegistrationValidationException e) {
			Response r = Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
			throw new WebApplicationException(r);
		}

		// The outer task is declared with 8 units; each step opens a one-unit subtask and then
		// reports one unit to the outer task.
		pl.begin("Registration", "", 8);
		pl.begin("Create user", "", 1);
		boolean createdUser = false;
		// Validation ran on the email as typed; from here on the normalized form is used for the
		// user, the contact and the mail.
		registration.email = Util.normalizeEmail(registration.email);
		User user = UserCupManager.me().createUser(registration.email);
		String password = null;
		// A password is generated only for a user who never received one; otherwise password stays
		// null when the mail content is built.
		if (!UserCupManager.me().getUserHasReceivedPassword(user)) {
			password = Util.generatePassword();
			UserCupManager.me().setUserPassword(user, password);
		}
		pl.work(1);
		pl.end(null);
		pl.work(1);

		RegistrationClub regClub;
		LeaguePostWrapper lpw;
		pl.begin("Create reg club", "", 1);
		{
			lpw = form.createPost();
			lpw.setName(registration.teamName);
			lpw.setContactName(registration.name);
			lpw.setContactEmail(registration.email);
			lpw.setContactPhone(registration.phone);
			Nation nation = EntityFactory.get(Util.toInt(registration.nationId), NationImpl.class);
			lpw.setStreet(registration.street);
			lpw.setPostal(registration.postal);
			lpw.setCity(registration.city);
			lpw.setNationId(nation.getId());
			lpw.setLanguage(nation.getUsableLanguage(cup));
			lpw.setStatus(Revision.Status.PENDING);
			// manifest turns the wrapper into the RegistrationClub entity; the team below is
			// attached to lpw as its parent.
			regClub = (RegistrationClub) lpw.manifest();
			pl.work(1);
		}
		pl.end(null);
		pl.work(1);

		pl.begin("Save team", "", 1);
		{
			Category category = EntityFactory.get(Util.toInt(registration.categoryId), CategoryImpl.class);
			TeamSubPostWrapper tspw = form.getTeamSubForm().createPost();
			tspw.setParent(lpw);
			tspw.relateEntityPost(category, PostImpl.RelationTypes.TeamCategory);
			RegClubTeamsWrapper.calcAndSetSuffix(tspw);
			tspw.setStatus(Revision.Status.PENDING);

			TimeSubPostWrapper timespw = lpw.getOnlyTeam().getTimePost();
			Set<Date> teamTimes = timespw.getTimes();
			// Existing times are cleared, then each date the form offers is added if the request
			// marked its millisecond key true; keys for dates not offered are ignored.
			teamTimes.clear();
			FormDateList fdl = form.getTeamSubForm().getTimeSubForm().getAvailableTimes();
			for (Date date : fdl) {
				Boolean b = registration.times.get(date.getTime());
				if (b != null && b) {
					teamTimes.add(date);
				}
			}
			timespw.setStatus(Revision.Status.PENDING);
			pl.work(1);
		}
		pl.end(null);
		pl.work(1);

		// A blank rank message creates no message and skips this progress step.
		if (!StringUtils.isBlank(registration.rankMessage)) {
			pl.begin("Save rank message as message", "", 1);
			MessageImpl msg = EntityFactory.construct(MessageImpl.class);
			msg.tag(lpw.getPost());
			msg.tag(cup);
			// The cup is both tag and receiver, while the sender fields name the cup, edition and
			// sub-cup together with the registering user.
			MessageActor receiver = MessageActor.make(cup, false);
			msg.setReceiver(receiver.entity);
			msg.setReceiverName(receiver.name);
			msg.setSenderCup(cup);
			msg.setSenderEdition(edition);
			msg.setSenderSubCup(subCup);

			msg.setSenderUser(user);
			msg.setSenderName(registration.name);
			new MessageBody(registration.rankMessage).set(msg);
			msg.setSentDate(new Date());
			msg.setMessageState(Message.MessageState.RECEIVED);
			HappeningManager.me().publishSafe(new MessageReceivedPayload(msg));
			pl.work(1);
			pl.end(null);
		}

		pl.begin("Send reg mail", "", 1);
		{
			Receiver receiver = lpw.getContactReceiver();
			Tuple<String, String> content = SendRegMailService.getContent(lpw, receiver, user, password, lpw.getLanguage());
			SendRegMailService.sendMail(content, receiver, lpw, lpw.getLanguage());
			// The user is marked only after the mail is sent, so a failure before this point
			// leaves the user eligible for a new password next time.
			UserCupManager.me().setUserHasReceivedPassword(user);
			pl.work(1);
		}
		pl.end(null);

		pl.work(1);

		pl.end(null);
		HappeningManager.me().publishSafe(new NewRegistrationPayload(lpw));

		int registrationId = lpw.getPost().getId();
		// Creates a session if needed and stores the new post id in it.
		Session s = wr.getSession(true);
		SessionManager.me().setPostId(s, registrationId);
		if (createdUser) {
			SessionManager.me().setUserId(s, user.getId());
		}
		UrlGenerator urlgen = new WebTool(wr).getUrlGenerator();
		urlgen.getIdsGenerator().rest(false);
		urlgen.setPath(new EditPostPath(lpw));
		// Writing the Debug value is best effort; any exception is swallowed so the response still
		// returns.
		try {
			lpw.getPost().getValue("Debug").set("RegistrationResource:Done");
		} catch (Exception e) {
		}
		return new Registered(registrationId, urlgen.getUrl());
	}

	/**
	 * Checks in a fixed order and throws with the first failing message: null body, email
	 * confirmation, empty field or unknown nation, missing times, too few times, unknown category.
	 */
	private void validate(Registration registration, RegClubForm<?> form) throws RegistrationValidationException {
		if (registration == null) {
			throw new RegistrationValidationException("Server did not receive any data");
		}
		boolean emailExists = UserImpl.getUser(registration.email) != null;
		boolean emailConfirmed = StringUtils.equals(registration.email, registration.email2);
		// The email passes if it already belongs to a user or if both entries are equal;
		// StringUtils.equals also treats two nulls as equal, which the blank check below then
		// rejects.
		if (emailExists || emailConfirmed) {
			if (!StringUtils.isBlank(registration.email) &&
					!StringUtils.isBlank(registration.teamName) &&
					!StringUtils.isBlank(registration.name) &&
					!StringUtils.isBlank(registration.phone) &&
					!StringUtils.isBlank(registration.street) &&
					!StringUtils.isBlank(registration.postal) &&
					!StringUtils.isBlank(registration.city) &&
					EntityFactory.get(Util.toInt(registration.nationId), NationImpl.class) != null
			) {
				FormDateList fdl = form.getTeamSubForm().getTimeSubForm().getAvailableTimes();
				// Both minimums come from the form's available-times list; for example, with 3
				// required and 1 weekend, picking Monday, Tuesday and Saturday gives times 3 and
				// weekendTimes 1, which passes.
				int minimumTimes = fdl.getRequiredCount().getInt();
				int minimumWeekendTimes = fdl.getRequiredWeekendCount().getInt();

				if (registration.times == null) {
					throw new RegistrationValidationException("Please select times");
				}
				int times = 0;
				int weekendTimes = 0;
				for (Date date : fdl) {
					Boolean b = registration.times.get(date.getTime());
					if (b != null && b) {
						times++;
						// Date.getDay uses the JVM default time zone, where 0 is Sunday and 6 is
						// Saturday.
						if (date.getDay() == 0 || date.getDay() == 6) {
							weekendTimes++;
						}
					}
				}
				if (times >= minimumTimes && weekendTimes >= minimumWeekendTimes) {
					if (EntityFactory.get(Util.toInt(registration.categoryId), CategoryImpl.class) != null) {
						return;
					}
					throw new RegistrationValidationException("Invalid category");
				}
				throw new RegistrationValidationException("Please select minimum nr. of times");
			}
			throw new RegistrationValidationException("Some field is empty");
		}
		throw new RegistrationValidationException("Email addresses not entered correctly");
	}

}
