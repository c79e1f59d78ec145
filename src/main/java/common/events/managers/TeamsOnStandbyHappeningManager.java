package common.events.managers;

import common.Util;
import common.context.Context;
import common.events.HappeningType;
import common.events.SimpleDelayedHappeningListener;
import common.events.payloads.TeamOnStandbyPayload;
import common.mail.Mailer;
import common.mail.SystemMailManager;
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
 * "Teams you have signed up for have been moved to Standby": receives
 * TeamOnStandby happenings, bundles them per club post after a delay of one
 * minute and mails the club contact and the teamleaders of the affected teams.
 *
 */
public class TeamsOnStandbyHappeningManager extends SimpleDelayedHappeningListener<TeamOnStandbyPayload> {
	public TeamsOnStandbyHappeningManager() {
		// 60 * 1000L is 60000 ms, the one-minute delay; the long literal keeps the product a long.
		super(60 * 1000L, HappeningType.TeamOnStandby);
	}	
	
	@Override
	protected Object groupBy(Happening h) {
		TeamOnStandbyPayload p = (TeamOnStandbyPayload) h.getPayload();
		Post teamPost = EntityFactory.get(p.teamPostId, PostImpl.class);
		// All standby happenings of teams under one club post share this key, so they end up in
		// one act call and one mail per recipient. act casts the key with (int), so it must be a
		// boxed Integer.
		return teamPost.getParentId();
	}

	@Override
	protected boolean accept(TeamOnStandbyPayload p) {
		// The cast assumes teamPostId always names a team sub-post.
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(p.teamPostId);
		return tspw.getForm().shouldSendApprovalConfirmation().isTrue();			
	}
	
	/**
	 * Key is RegClubPost.getId(); happenings are the standby happenings of
	 * teams of that club post.
	 * 
	 * For RegClub with RegClubPost $key, notifies on all teams still on
	 * standby for which happenings exist
	 */
	@Override
	protected boolean act(Object key, Collection<Happening> happenings) {
		// The key is the team post's parent id from groupBy.
		int regClubPostId = (int) key;
		RegClubPostWrapper rcpw = (RegClubPostWrapper) PostWrapper.byId(regClubPostId);
		List<TeamSubPostWrapper> standbyTeams = new ArrayList<>();
		for (Happening h : happenings) {
			TeamOnStandbyPayload p = (TeamOnStandbyPayload) h.getPayload();
			TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(p.teamPostId);
			// A team may have left standby during the delay; only teams still on standby are
			// reported.
			if (tspw.isStandby())
				standbyTeams.add(tspw);
		}
		// If no team is still on standby, the list is empty and no mail goes out, because the
		// per-recipient mail skips empty team lists.
		mail(rcpw, standbyTeams);
		return true;
	}
	
	/**
	 * Sends one mail with all details to each recipient.
	 */
	private synchronized void mail(RegClubPostWrapper rcpw, List<TeamSubPostWrapper> standbyTeams) {			
		Map<String, Collection<TeamSubPostWrapper>> recipientTeams = getRecipientTeams(rcpw, standbyTeams);
		// now we have a list with recipients and relevant teams
		for (String email : recipientTeams.keySet()) {
			mail(rcpw, email, recipientTeams.get(email));
		}
	} // mail
	
	/**
	 * The team as exposed to the data model of the standby mail.
	 *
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
			return (int) tspw.getStandbyPlace().get();
		}
	} // SimpleTeam

	/**
	 * Mails recipient $email one mail with all details relevant for that
	 * recipient. Recipient is either club-leader or team-leader. If list is
	 * situated for the team-leader $email, it only contains the team for that
	 * team-leader, otherwise all.
	 *
	 */
	private void mail(RegClubPostWrapper rcpw, String email, Collection<TeamSubPostWrapper> teams) {
		// Returning here happens before the context is set, so there is nothing to reset.
		if (rcpw.getRegClub() == null) {
			// mailing deleted coaches will not succeed
			return;
		}
		User user = UserImpl.getUser(email);
		if (user == null) {
			// mailing users that do not exist will not succeed
			return;
		}
		// 1) set context to something suiting the recipient

		// use the language of the club post from which the teams in this
		// mail come
		Language lang = rcpw.getLanguage();
		Edition edition = rcpw.getForm().getEdition();
		SubCup subCup = rcpw.getForm().getSubCup();
		// get the cup of the club-post - that is the relevant cup!

		Cup cup = edition.getCup();
		if (teams.size() == 0)
			return;
		Context.getContext().setCupId(cup.getId());
		Context.getContext().setUser(user);
		Context.getContext().setLanguageId(lang.getId());
		
		// An empty list sends nothing; the club contact gets an empty list when no team in the
		// batch is still on standby.
		if (teams.size() > 0) {
			try {
				// 2) Create the data model and send it off
				
				CompositeName name = new CompositeName();
				name.add("edition", edition.getName());
				name.add("user", user.getName());
				name.add("post", rcpw.getName());
				name.add("club", rcpw.getRegClub().getName());
				// comma separated list of changed teams
				name.add("teams", describeTeams(teams));
				// all
				PostCollection<TeamSubPostWrapper> all = rcpw.getTeams(email).without("removed");		
				List<TeamSubPostWrapper> standby = new ArrayList<>();
				for (TeamSubPostWrapper tspw : all)
					if (tspw.isStandby())
						standby.add(tspw);
				
				name.add("standbyCount", standby.size());
				name.add("teamCount", all.size());
				
				TeamSubFormImpl tsf = rcpw.getForm().getTeamSubForm(); 			
				if (tsf.shouldSendEconomyInfoInTeamsApproved().isTrue()
					&& PaymentSettingsImpl.mayPayByBank(rcpw, cup, edition, RegClubPostResource.CostType.registrationCosts)) {
					String paymentInfo = new EntityDescriptionWrapper(rcpw.getForm(), lang, cup).getString(EntityDescriptionWrapper.EntityDescriptionContext.PaymentInfo);					
					paymentInfo = Util.coalesce(new String[]{paymentInfo, ""});
					paymentInfo = rcpw.getName().format(paymentInfo);
					// Payment info is added only when it is non-empty after formatting with the
					// post name.
					if (!paymentInfo.isEmpty())
						name.add("paymentInfo", paymentInfo);
				}

				// the recipient is a teamleader unless it is the club's
				// (old) contact
				boolean isTeamleader = !Util.emailMatches(rcpw.getContactEmail(), email)
									&& !Util.emailMatches(rcpw.getOldContactEmail(), email);
				// if all current positions are standby
				boolean allStandby = standby.size() == all.size();
				Map<String, Object> data = new HashMap<>();
				data.put("isTeamleader", isTeamleader);
				data.put("allStandby", allStandby);
				data.put("showStandbyPlaces", rcpw.getForm().shouldShowStandbyRank().isTrue());
				
				data.put("teamCount", all.size());
				List<SimpleTeam> simpleTeams = new ArrayList<>();
				for (TeamSubPostWrapper tspw : all)
					simpleTeams.add(new SimpleTeam(tspw, cup));				
				data.put("teams", simpleTeams);
				// if just one team, the data model also makes that team available
				if (simpleTeams.size() == 1)
					data.put("team", simpleTeams.get(0));
				
				MessageActor sender = MessageActor.make(cup, false);
				Receiver receiver = Receiver.fromEmail(new Message.PostOrCup(rcpw), rcpw.inferPersonName(email), email,
						rcpw.getLanguage());
				SystemMailManager mailMan = new SystemMailManager(cup, edition, subCup, lang);
				Mail mail = mailMan.getMailBuilder(SystemMailManager.SystemMailPath.TeamsOnStandby)
						.name(name)
						.data(data).buildMail(sender, receiver);
				// 3) Tag with all relevant data, in order to propagate context
				// when reading mail
				mail.tag(cup);
				mail.tag(rcpw.getPost());
				mail.tag(rcpw.getRegClub());
				Mailer.mail(mail);
			} catch (Exception e) {
				// Checked exceptions are rethrown unchecked; the finally block still resets the
				// context.
				throw new RuntimeException(e);
			}
			finally {
				// These resets run after every attempt, so the next mail does not inherit this
				// recipient's cup, user or language.
				Context.getContext().setCupId(0);
				Context.getContext().setUserId(0);
				Context.getContext().setLanguageId(0);
			}
		} // if 0<teams.size
		
		
	} // mail

	private Map<String, Collection<TeamSubPostWrapper>> getRecipientTeams(RegClubPostWrapper rcpw,
			Collection<TeamSubPostWrapper> teams) {
		// longer but simpler method
		// first club coach
		Map<String, Collection<TeamSubPostWrapper>> map = new HashMap<>();
		String email = rcpw.getContactEmail();
		// add team to clubcoach, put all
		map.put(email, new ArrayList<>(teams));
		for (TeamSubPostWrapper tspw : teams) {			
			
			PostCollection<TeamTeamleaderSubPostWrapper> leaders;
			leaders = tspw.getTeamleaders().without("removed");
			for (TeamTeamleaderSubPostWrapper leader : leaders) {
				String leaderemail = leader.getEmail();
				// there may not be an email, then only the club coach gets
				// this team
				if (Util.isNullOrEmpty(leaderemail))
					continue;
				if (!map.containsKey(leaderemail))
					map.put(leaderemail, new HashSet<>());
				map.get(leaderemail).add(tspw);
			}
		} // each team
		return map;
	} // getRecipientTeams


	private static String describeTeams(Collection<TeamSubPostWrapper> teamSet) {
		
		List<String> descr = new ArrayList<>();
		// Copied so that sorting leaves the caller's collection unchanged.
		List<TeamSubPostWrapper> teams = new ArrayList<>(teamSet);
		// sort by category here, then by rank. concatenate unto one string
		// like: "Cat1 1+2, Cat2 1"
		Collections.sort(teams, new Comparator<TeamSubPostWrapper>() {
			@Override
			public int compare(TeamSubPostWrapper o1, TeamSubPostWrapper o2) {
				if (o1.getCategory().equals(o2.getCategory()))
					return new Integer(o1.getRank()).compareTo(o2.getRank());
				return new Integer(o1.getCategory().getId()).compareTo(o2.getCategory().getId());

			}
		});
		// Seeded with "," so that the first strip gives "", which is not added.
		String d = ",";
		Category currentCat = null;
		for (TeamSubPostWrapper team : teams) {
			if (currentCat == null || !currentCat.equals(team.getCategory())) {
				currentCat = team.getCategory();
				// This strips the trailing "+" (or the seed ",") from the finished category.
				d = d.substring(0, d.length() - 1);
				if (!d.isEmpty())
					descr.add(d);
				d = currentCat.getName().get("name") + " ";
			}

			d += team.getSuffix() + "+";
		}
		// This closes the last category. For example, Cat1 suffixes 1 and 2 plus Cat2 suffix 1
		// give "Cat1 1+2, Cat2 1". Empty input leaves d empty, so nothing is added.
		d = d.substring(0, d.length() - 1);
		if (!d.isEmpty())
			descr.add(d);
		d = Util.join(descr.toArray(new String[0]), ", ");
		return d;
	} // describeTeams

} // TeamsOnStandbyHappeningManager
