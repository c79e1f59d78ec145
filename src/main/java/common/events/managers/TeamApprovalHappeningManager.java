/*
 * Sends each team leader a mail when some of their teams are approved. accept drops approvals
 * whose form has approval confirmation turned off. groupBy keys each TeamApproved happening by the
 * team post's parent id, so act gets one batch per registration club post. act keeps only teams
 * that are still manifested. getRecipientTeams then splits them into one team set per e-mail
 * address, and the private mail method fills a CompositeName and a template data map for the
 * TeamsApproved system mail. While a mail is built, the shared Context holds the cup, user and
 * language, and the finally block resets them to 0.
 */
package common.events.managers;

import common.Util;
import common.context.Context;
import common.events.HappeningType;
import common.events.SimpleDelayedHappeningListener;
import common.events.payloads.TeamApprovalPayload;
import common.log.Logga;
import common.mail.Mailer;
import common.mail.SystemMailManager;
import common.mail.TextMailManager;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Happening;
import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.UserImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.impl.PostImpl;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.core.rest.reg.RegClubPostResource;

/**
 * E-mails teamapproval to teamleaders.
 */
public class TeamApprovalHappeningManager extends SimpleDelayedHappeningListener<TeamApprovalPayload> {

	public TeamApprovalHappeningManager() {
		// Listens only to TeamApproved happenings and passes the base listener a delay of 60 *
		// 1000.
		super(60 * 1000, HappeningType.TeamApproved); // 1 minute
	}

	/**
	 * The key is the team post's parent id, and act casts it back to Integer as the registration
	 * club post id, so every approval under the same club post lands in one batch.
	 */
	@Override
	protected Object groupBy(Happening h) { 
		TeamApprovalPayload p = (TeamApprovalPayload)h.getPayload();
		Post teamPost = EntityFactory.get(p.teamPostId, PostImpl.class);
		return teamPost.getParentId();
	}

	@Override
	protected boolean accept(TeamApprovalPayload payload) {
		TeamSubPostWrapper tspw = (TeamSubPostWrapper)PostWrapper.byId(payload.teamPostId);
		return tspw.getForm().shouldSendApprovalConfirmation().isTrue();
	}

	@Override
	protected boolean act(Object key, Collection<Happening> happenings) {
		int regClubPostId = (Integer)key;
		RegClubPostWrapper rcpw = (RegClubPostWrapper)PostWrapper.byId(regClubPostId);

		List<TeamSubPostWrapper> approvedTeams = new ArrayList(); 
		for(Happening h : happenings) {
			TeamApprovalPayload p = (TeamApprovalPayload)h.getPayload();
			TeamSubPostWrapper tspw = (TeamSubPostWrapper)PostWrapper.byId(p.teamPostId);
			// The team is checked again when the batch is handled, so a team that is no longer
			// manifested by then gets no mail.
			if (tspw.isManifested()) approvedTeams.add(tspw);
		}
		mail(rcpw, approvedTeams);
	
		return true;
	}
	
	/**
	 * Synchronized on this manager, so its recipient loops run one at a time. Each address is
	 * mailed in turn, and an exception from one stops the rest.
	 */
	private synchronized void mail(RegClubPostWrapper rcpw, List<TeamSubPostWrapper> approvedTeams) {
		Map<String, Collection<TeamSubPostWrapper>> recipientTeams = getRecipientTeams(rcpw, approvedTeams);
		for(String email : recipientTeams.keySet()) mail(rcpw, email, recipientTeams.get(email));
	}
	
	/**
	 * Read-only view of a team for the mail template, which reads its name, approval and standby
	 * state. The cup supplies the name format.
	 */
	public static class SimpleTeam {
		
		private TeamSubPostWrapper tspw;
		private Cup cup;
		
		public SimpleTeam(TeamSubPostWrapper tspw, Cup cup) {
			this.tspw = tspw;
			this.cup = cup;
		}
		
		public String getName() {
			return tspw.getName().format(cup.getFormats().format("<*'tspw_cat'*>"));
		}
		
		public boolean isApproved() {
			return tspw.isManifested();
		}
		
		public boolean isStandby() {
			return tspw.isStandby();
		}
		
		public int getStandbyPlace() {
			// Unwraps the standby place value with get(), so it assumes the team has a standby
			// place.
			return tspw.getStandbyPlace().get();
		}
		
	}
	
	/**
	 * Builds and sends one TeamsApproved mail to one address. It returns quietly when there is no
	 * registration club, no user for the address, or no teams.
	 */
	private void mail(RegClubPostWrapper rcpw, String email, Collection<TeamSubPostWrapper> teams) {
		
		if (rcpw.getRegClub() == null) return;
		
		User user = UserImpl.getUser(email);
		if (user == null) return;
		Language lang = rcpw.getLanguage();
	
		Edition edition = rcpw.getForm().getEdition();
		SubCup subCup = rcpw.getForm().getSubCup();
		Cup cup = edition.getCup();
		// This early return comes before Context is set, so there is nothing to reset. It also
		// makes the later size check always true.
		if (teams.size() == 0) return;
		
		Context.getContext().setCupId(cup.getId());
		Context.getContext().setUser(user);
		Context.getContext().setLanguageId(lang.getId());
		
		// notify
		if (teams.size()>0) try {
			
			CompositeName name = new CompositeName();
			
			Receiver receiver = null;
			
			// If building the receiver or the standard name fails, the error is logged and a bare
			// CompositeName is used. The receiver is rebuilt further down if it is still null.
			try {
			
				// Hämta e-postrekipienten
				receiver = Receiver.fromEmail(new Message.PostOrCup(rcpw), rcpw.inferPersonName(email), email, rcpw.getLanguage());
				name = TextMailManager.buildStandardName(cup, edition, subCup, receiver, user, lang);
				
			} catch (Exception e) { Logga.Crash(e); }
			
			name.add("edition", edition.getName());
			name.add("user", user.getName());
			name.add("post", rcpw.getName());
			name.add("club", rcpw.getRegClub().getName());
			name.add("teams", describeTeams(teams));
			
			// Counts cover all of the recipient's non-removed teams in the club post, not just
			// this batch. For example, with 3 non-removed teams of which 2 are manifested,
			// approvedCount is 2, teamCount is 3 and allApproved is false.
			PostCollection<TeamSubPostWrapper> approved = rcpw.getTeams(email).where("manifested", "!removed");
			PostCollection<TeamSubPostWrapper> all = rcpw.getTeams(email).without("removed");

			name.add("approvedCount", approved.size());
			name.add("teamCount", all.size());
			
			// True only when the address matches neither the current nor the old contact e-mail.
			boolean isTeamleader = !Util.emailMatches(rcpw.getContactEmail(), email) && !Util.emailMatches(rcpw.getOldContactEmail(), email);
			boolean allApproved = approved.size() == all.size();
			
			Map<String, Object> data = new HashMap<>();
			data.put("isTeamleader", isTeamleader); // tells the e-mail template that this email has been sent to the teamleader
			data.put("allApproved", allApproved); // tells the e-mail template whether all of the recipient's teams are approved
			data.put("showStandbyPlaces", rcpw.getForm().shouldShowStandbyRank().isTrue()); 
			data.put("teamCount", all.size());
			
			TeamSubFormImpl tsf = rcpw.getForm().getTeamSubForm();
			// Payment info is added only when the team sub-form enables it and bank payment is
			// allowed for registration costs. Text that is null or blank after formatting is left
			// out.
			if (tsf.shouldSendEconomyInfoInTeamsApproved().isTrue() && PaymentSettingsImpl.mayPayByBank(rcpw, cup, edition, RegClubPostResource.CostType.registrationCosts)) { // Om bankudbetal är tillåten
				String paymentInfo = new EntityDescriptionWrapper(rcpw.getForm(), lang, cup).getString(EntityDescriptionWrapper.EntityDescriptionContext.PaymentInfo);
				paymentInfo = Util.coalesce(paymentInfo, "");
				paymentInfo = rcpw.getName().format(paymentInfo);
				if (!paymentInfo.isEmpty()) {
					name.add("paymentInfo", paymentInfo);
					data.put("paymentInfo", paymentInfo);
				}
			}
			
			// Card payment is offered only when cards are allowed for all costs and team costs
			// still have more than 0 left to pay. The external economy URL below needs only the
			// first condition.
			data.put("mayPayByCard", PaymentSettingsImpl.mayPayByCard(rcpw, cup, edition, RegClubPostResource.CostType.allCosts) && rcpw.getMoneyWrapper().getTeamCosts().leftToPay() > 0);
			if (PaymentSettingsImpl.mayPayByCard(rcpw, cup, edition, RegClubPostResource.CostType.allCosts)) {
				name.add("externalEconomyUrl", rcpw.getName().get("externalEconomyUrl"));
			}
			name.add("paymentRequestUrl", rcpw.getName().get("paymentRequestUrl"));
			
			List<SimpleTeam> simpleTeams = new ArrayList<>();
			// The template list holds every non-removed team of the recipient, including teams
			// approved earlier or not approved at all.
			for(TeamSubPostWrapper tspw : all) simpleTeams.add(new SimpleTeam(tspw, cup));		
			data.put("teams", simpleTeams);
			if (simpleTeams.size() == 1) data.put("team", simpleTeams.get(0)); // a single team is also exposed directly to the template
			
			MessageActor sender = MessageActor.make(cup, false);
			if (receiver == null) receiver = Receiver.fromEmail(new Message.PostOrCup(rcpw), rcpw.inferPersonName(email), email, rcpw.getLanguage());
			SystemMailManager mailMan = new SystemMailManager(cup, edition, subCup, lang);
			Mail mail = mailMan.getMailBuilder(SystemMailManager.SystemMailPath.TeamsApproved).name(name).data(data).buildMail(sender, receiver);
			mail.tag(cup);
			mail.tag(rcpw.getPost());
			mail.tag(rcpw.getRegClub());
			Mailer.mail(mail);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			Context.getContext().setCupId(0);
			Context.getContext().setUserId(0);
			Context.getContext().setLanguageId(0);
		}
	}
	
	/**
	 * Maps each e-mail string to its team set. The contact address gets every team, and each
	 * non-removed team leader with a non-empty address gets their own teams. Example: A has leader
	 * x and B has leaders x and y, so the map is contact→{A,B}, x→{A,B}, y→{B}. Keys are plain
	 * strings, so different letter case gives separate entries.
	 */
	private Map<String, Collection<TeamSubPostWrapper>> getRecipientTeams(RegClubPostWrapper rcpw, Collection<TeamSubPostWrapper> teams) {
		
		Map<String, Collection<TeamSubPostWrapper>> map = new HashMap<>();
		
		String email = rcpw.getContactEmail();
		map.put(email, new HashSet<>(teams));
		
		for(TeamSubPostWrapper tspw : teams) {
			PostCollection<TeamTeamleaderSubPostWrapper> leaders = tspw.getTeamleaders().without("removed");
			for(TeamTeamleaderSubPostWrapper leader : leaders) {
				String leaderemail = leader.getEmail();
				if (Util.isNullOrEmpty(leaderemail)) continue;
				if (!map.containsKey(leaderemail)) map.put(leaderemail, new HashSet<>());
				map.get(leaderemail).add(tspw);
			}
		}
		return map;
	}
	
	/**
	 * Builds a text such as "Cat1 A+B, Cat2 C": teams are sorted by category id, then by rank
	 * inside a category. Each category name is followed by its teams' suffixes joined with "+",
	 * and categories are joined with ", ".
	 */
	private static String describeTeams(Collection<TeamSubPostWrapper> teamSet) {
		List<String> descr = new ArrayList<>();
		List<TeamSubPostWrapper> teams = new ArrayList<>(teamSet);
		Collections.sort(teams, new Comparator<TeamSubPostWrapper>() {
			@Override
			public int compare(TeamSubPostWrapper o1, TeamSubPostWrapper o2) {
				if (o1.getCategory().equals(o2.getCategory())) return new Integer(o1.getRank()).compareTo(o2.getRank());
				return new Integer(o1.getCategory().getId()).compareTo(o2.getCategory().getId());
			}
		});
		// d starts as "," so the first category switch trims it to "" and adds nothing. Every
		// later trim removes the trailing "+" of the category being closed.
		String d = ",";
		Category currentCat = null;
		for(TeamSubPostWrapper team : teams) {
			if (currentCat == null || !currentCat.equals(team.getCategory())) {
				currentCat = team.getCategory();
				d = d.substring(0, d.length() - 1);
				if (!d.isEmpty()) descr.add(d);
				d = currentCat.getName().get("name") + " ";
			}
			d += team.getSuffix() + "+";
		}
		// Closes the last category. For an empty set, d goes from "," to "" and descr stays empty.
		d = d.substring(0, d.length() - 1);
		if (!d.isEmpty()) descr.add(d);	
		d = Util.join(descr.toArray(new String[0]), ", ");
		return d;
	}
	
}
