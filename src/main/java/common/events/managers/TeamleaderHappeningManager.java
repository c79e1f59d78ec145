/*
 * Sends one mail to a team leader, grouped per registration club post and address, about teams
 * they were assigned to. The constructor subscribes to both assignment and de-assignment
 * happenings. accept keeps only the Leader role. In act, assignments and de-assignments in a batch
 * cancel each other out. mail sends the TeamleaderAssigned system mail with a login URL, and gives
 * the user a generated password if they have not received one. Context holds the cup, user and
 * language while the mail is built and is reset to 0 afterwards.
 */
package common.events.managers;

import common.Tuple;
import common.Util;
import common.context.Context;
import common.events.HappeningType;
import common.events.SimpleDelayedHappeningListener;
import common.events.payloads.TeamleaderAssignedPayload;
import common.events.payloads.TeamleaderDeAssignedPayload;
import common.log.Logga;
import common.mail.Mailer;
import common.mail.SystemMailManager;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Happening;
import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.impl.UserImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.usercup.UserCupManager;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.core.util.generator.ProfilePath;
import modules.web.core.util.generator.UrlGenerator;

/**
 * E-mails teamleaders when they are assigned to a team.
 */
public class TeamleaderHappeningManager extends SimpleDelayedHappeningListener<TeamleaderAssignedPayload> {

	public TeamleaderHappeningManager() {
		// The 300 * 1000 delay is five times longer than the one the approval manager uses.
		super(300 * 1000, HappeningType.TeamleaderAssigned, HappeningType.TeamleaderDeAssigned); // 5 minutes
	}

	@Override
	protected Object groupBy(Happening h) { 
		TeamleaderAssignedPayload p = (TeamleaderAssignedPayload)h.getPayload();
		TeamTeamleaderSubPostWrapper ttspw = (TeamTeamleaderSubPostWrapper)PostWrapper.byId(p.teamTeamleaderPostId);
		
		// Groups by club post id and leader address together, so a leader holding several teams in
		// one club gets a single mail for the batch.
		return new Tuple<Integer, String>(p.regClubPostId, ttspw.getEmail());
	}

	@Override
	protected boolean accept(TeamleaderAssignedPayload payload) {
		TeamTeamleaderSubPostWrapper ttspw = (TeamTeamleaderSubPostWrapper)PostWrapper.byId(payload.teamTeamleaderPostId);
		
		TeamTeamleaderSubFormImpl.TeamLeaderRoles role = ttspw.getRoleValue().getEnum();
		// Only the Leader role counts, so other team-leader roles never reach act.
		return (role == TeamTeamleaderSubFormImpl.TeamLeaderRoles.Leader);
	}

	@Override
	protected boolean act(Object key, Collection<Happening> happenings) {
		// Nets out the happenings in batch order. An assignment clears an earlier removal of the
		// same team. A de-assignment cancels a pending assignment, or else records a removal.
		// Example: assign T1 then de-assign T1 leaves both sets empty, and a lone de-assign of T2
		// puts T2 in the removed set.
		Set<Integer> addedToTeamPostIds = new HashSet();
		Set<Integer> removedFromTeamPostIds = new HashSet();
		
		for(Happening h : happenings) {
			if (h.getType() == HappeningType.TeamleaderAssigned) {
				TeamleaderAssignedPayload payload = (TeamleaderAssignedPayload)h.getPayload();
				addedToTeamPostIds.add(payload.teamPostId);
				removedFromTeamPostIds.remove(payload.teamPostId);
			}
			
			if (h.getType() == HappeningType.TeamleaderDeAssigned) {
				TeamleaderDeAssignedPayload payload = (TeamleaderDeAssignedPayload)h.getPayload();
				if (!addedToTeamPostIds.remove(payload.teamPostId)) removedFromTeamPostIds.add(payload.teamPostId);
			}
		}
		
		Set<TeamSubPostWrapper> addedToTeams = new HashSet();
		for(Integer id : addedToTeamPostIds) addedToTeams.add((TeamSubPostWrapper)TeamSubPostWrapper.byId(id));
		Set<TeamSubPostWrapper> removedFromTeams = new HashSet();
		for(Integer id : removedFromTeamPostIds) removedFromTeams.add((TeamSubPostWrapper)TeamSubPostWrapper.byId(id));
		
		@SuppressWarnings("unchecked")
		Tuple<Integer, String> groupKey = (Tuple<Integer, String>)key;
		int regClubPostId = groupKey.getFirst();
		RegClubPostWrapper rcpw = (RegClubPostWrapper)RegClubPostWrapper.byId(regClubPostId);
		
		String email = groupKey.getSecond();
		// No mail is sent when the group's address is null or empty.
		if (!Util.isNullOrEmpty(email)) mail(rcpw, email, addedToTeams, removedFromTeams);
		
		return true;
	}
	
	/**
	 * Synchronized on this manager. It returns before touching Context when nothing was added,
	 * which makes the later size check always true.
	 */
	private synchronized void mail(RegClubPostWrapper rcpw, String email, Set<TeamSubPostWrapper> addedToTeams, Set<TeamSubPostWrapper> removedFromTeams) {
		
		User user = UserImpl.getUser(email);
		Language lang = rcpw.getLanguage();
	
		Edition edition = rcpw.getForm().getEdition();
		SubCup subCup = rcpw.getForm().getSubCup();
		Cup cup = edition.getCup();
		if (addedToTeams.size() == 0) return;
		
		Context.getContext().setCupId(cup.getId());
		Context.getContext().setUser(user);
		Context.getContext().setLanguageId(lang.getId());
		
		// notify
		if (addedToTeams.size()>0) try {
			
			CompositeName name = new CompositeName();
			
			// lägg till sidans absoluta url
			UrlGenerator urlGenerator = new UrlGenerator();			
			urlGenerator.getIdsGenerator().cup(cup.getId()).editionName(edition.getId()).subCup(subCup.getId()).lang(lang);
			
			urlGenerator.setPath(new ProfilePath());
			String loginUrl = urlGenerator.getUrl();
			
			// A password is generated and stored only for users not yet marked as having received
			// one. The mark is set only after Mailer.mail returns, so a failed send leaves it
			// unset and a later batch generates a new password.
			if (!UserCupManager.me().getUserHasReceivedPassword(user)) {
				String password = Util.generatePassword();
				UserCupManager.me().setUserPassword(user, password);
				user.setPassword(password);
			}
			
			String personName = rcpw.inferPersonName(email);
			
			name.add("edition", edition.getName());
			name.add("user", user.getName());
			name.add("loginurl", loginUrl);
			name.add("inferredName", personName);
			name.add("post", rcpw.getName());
			name.add("club", rcpw.getRegClub().getName());
			name.add("teams", describeTeams(addedToTeams));
			// teamCount here counts only the teams added in this batch.
			name.add("teamCount", addedToTeams.size());
			
			Receiver receiver = Receiver.fromEmail(new Message.PostOrCup(rcpw), personName, email, rcpw.getLanguage());
			
			MessageActor sender = MessageActor.make(cup, false);
			SystemMailManager manager = new SystemMailManager(cup, edition, subCup, lang);
			Mail mail = manager.getMailBuilder(SystemMailManager.SystemMailPath.TeamleaderAssigned).name(name).buildMail(sender, receiver);
			mail.tag(cup);
			mail.tag(rcpw.getPost());
			mail.tag(rcpw.getRegClub());
			Mailer.mail(mail);
			
			UserCupManager.me().setUserHasReceivedPassword(user);
		} catch (Exception e) {
			Logga.get().crash(e);
		} finally {
			Context.getContext().setCupId(0);
			Context.getContext().setUserId(0);
			Context.getContext().setLanguageId(0);
		}
	}
	
	/**
	 * Same grouping as in the approval manager: teams are sorted by category id and then rank,
	 * each category name is followed by its teams joined with "+", and categories are joined with
	 * ", ". Each team is shown by its name formatted with its name and suffix keys, not by the
	 * suffix alone.
	 */
	private static String describeTeams(Set<TeamSubPostWrapper> teamSet) {
		List<String> descr = new ArrayList<>();
		List<TeamSubPostWrapper> teams = new ArrayList<>(teamSet);
		Collections.sort(teams, new Comparator<TeamSubPostWrapper>() {
			@Override
			public int compare(TeamSubPostWrapper o1, TeamSubPostWrapper o2) {
				if (o1.getCategory().equals(o2.getCategory())) return new Integer(o1.getRank()).compareTo(o2.getRank());
				return new Integer(o1.getCategory().getId()).compareTo(o2.getCategory().getId());
			}
		});
		// The leading "," makes the first category switch trim to an empty string, which is
		// skipped.
		String d = ",";
		Category currentCat = null;
		for(TeamSubPostWrapper team : teams) {
			if (currentCat == null || !currentCat.equals(team.getCategory())) {
				currentCat = team.getCategory();
				d = d.substring(0, d.length() - 1);
				if (!d.isEmpty()) descr.add(d);
				d = currentCat.getName().get("name") + " ";
			}
			d += team.getName().format("<key='name' pre=' '><key='suffix' pre=' '>") + "+";
		}
		d = d.substring(0, d.length() - 1);
		if (!d.isEmpty()) descr.add(d);	
		d = Util.join(descr.toArray(new String[0]), ", ");
		return d;
	}
	
}
