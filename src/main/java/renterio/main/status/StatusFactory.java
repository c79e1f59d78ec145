/*
 * Builds the ordered list of status rows for a category, a referee registration, a standard club
 * registration or a league registration. It chooses which Status objects to add from the post's
 * revision state and flags. Rows appear in the order they are added. The referee and standard
 * lists have each message computed once before the list is returned.
 */
package renterio.main.status;

import common.T;
import common.context.Context;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.ClubUtils;
import modules.regman.iface.Revision;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

import renterio.main.status.category.LotStatus;
import renterio.main.status.clubform.ChangedFormStatus;
import renterio.main.status.clubform.EconomyStatus;
import renterio.main.status.clubform.MessageStatus;
import renterio.main.status.clubform.NewPostStatus;
import renterio.main.status.clubform.PlayerCountStatus;
import renterio.main.status.clubform.PlayerStatus;
import renterio.main.status.clubform.PreviousEditionStatus;
import renterio.main.status.clubform.RemovedPostStatus;
import renterio.main.status.clubform.TeamStatus;
import renterio.main.status.referee.AccomodationStatus;
import renterio.main.status.referee.FirstTimeStatus;
import renterio.main.status.referee.NoTimeStatus;
import renterio.main.status.referee.PartnerStatus;
import renterio.main.status.referee.SubRefereeStatus;

public class StatusFactory {
	
	/**
	 * Ignores its arguments and returns a list holding only a LotStatus.
	 */
	public static List<Status> getCurrentStatus(Category category, Edition edition, SubCup subcup) {
		List<Status> statuses = new ArrayList<Status>();
		statuses.add(new LotStatus());
		return statuses;
	}

	public static List<Status> getCurrentStatus(LocalRefereePostWrapper post) {
		
		LocalRefereePostWrapper.LocalRefereeStatus refereeStatus = post.getRefereeStatus();
		
		List<Status> statuses = new ArrayList<Status>();
		// A removed registration gets only the removed status, since every other row depends on
		// the post still being active.
		if (post.actionMatches(Revision.Action.REMOVE)) {
			statuses.add(new RemovedPostStatus());
		} else {
			// States not listed below add no state row, but the partner, login and flag rows are
			// still added.
			switch (refereeStatus) {
			case New:
				statuses.add(new NewPostStatus());
				break;
			case Edited:
				statuses.add(new SimpleIconLabelStatus("images/silk/page.png", T.T("Anmälan har redigerats. Klicka på 'Markera som läst' när du läst genom anmälan")));
				break;
			case Manifest:
				statuses.add(new SimpleIconLabelStatus("images/silk/accept.png", T.T("Domaren är godkänd!")));
				break;
			case Rejected:
				statuses.add(new SimpleIconLabelStatus("images/silk/cross.png", T.T("Domaren har nekats.")));
				break;
			default:
				break;
			}

			
			statuses.add(new PartnerStatus(post));
			
			if (post.isFirstTime())
				statuses.add(new FirstTimeStatus(post));
			
			if (post.hasOwnAccommodation())
				statuses.add(new AccomodationStatus(post));
			
			if (post.hasNoTime())
				statuses.add(new NoTimeStatus(post));
			
			statuses.add(new LoginStatus(post));
			statuses.add(new PartnerStatus(post));
			
			if (post.hasSubReferees())
				statuses.add(new SubRefereeStatus(post));
		}
		
		// Calling getMessage here makes every status build its text once before the list is
		// returned, so a failure while building a message surfaces from this method.
		for (Status s : statuses) {
			s.getMessage();
		}
		return statuses;
	}

	public static List<Status> getCurrentStatus(StandardPostWrapper post) {
		List<Status> statuses = new ArrayList<Status>();
		
		// The three branches are exclusive. A pending added post gets the new status, and a post
		// not made manifest gets the removed status. Only a manifested post gets the team,
		// revision, login, message, economy and player count rows.
		if (post.statusMatches(Revision.Status.PENDING, Revision.Action.ADD)) {
			statuses.add(new NewPostStatus());
		} else if (post.isManifested() == false) {
			statuses.add(new RemovedPostStatus());
		} else {
			statuses.add(new TeamStatus(post));
			
			if (post.isRevised(true)) {
				List<TeamPlayerSubPostWrapper> pspws = new ArrayList<TeamPlayerSubPostWrapper>();
				List<TeamTeamleaderSubPostWrapper> tspws = new ArrayList<TeamTeamleaderSubPostWrapper>();
				// Player and team leader sub-posts are set aside into their own lists, and every
				// other revised post gets its own ChangedFormStatus.
				for (PostWrapper pw : post.getRevisedPosts()) {
					if (pw instanceof TeamPlayerSubPostWrapper)
						pspws.add((TeamPlayerSubPostWrapper)pw);
					else if (pw instanceof TeamTeamleaderSubPostWrapper) 
						tspws.add((TeamTeamleaderSubPostWrapper)pw);
					else
						statuses.add(new ChangedFormStatus(pw, post));
				}
				if (pspws.size() > 0) {}
				
				if (tspws.size() > 0) {}
			}
			statuses.add(new LoginStatus(post));
			
			// The message status is not shown for norwaycup
			if (! Context.getContext().getCup().getAlphaName().equals("norwaycup") ) {
				MessageStatus ms = new MessageStatus(post);
				// A MessageStatus is added only when it reports new messages.
				if (ms.hasNewMessages())
					statuses.add(ms);
			}

			statuses.add(new EconomyStatus(post));
			statuses.add(new PlayerCountStatus(post));
		}
		
		// This runs after all three branches, so new and removed posts with a nation can also show
		// earlier editions. If the club appears in three editions including the current one, two
		// remain after the removal and a PreviousEditionStatus is added.
		if(post.getNation() != null) {
			ClubUtils.GlobalNameClub gnc = ClubUtils.GlobalNameClub.fromPost(post);
			List<Edition>editions = gnc.getEditions(Context.getContext().getCup());
			editions.remove(post.getForm().getEdition());
			if(!editions.isEmpty())
				statuses.add(new PreviousEditionStatus(gnc,editions));
		}
		
		for (Status s : statuses) {
			s.getMessage();
		}
		
		return statuses;
	}

	/**
	 * Works like the standard overload, but has no removed-post branch, no message or player count
	 * rows and no earlier-edition check. Messages are also not computed before returning.
	 */
	public static List<Status> getCurrentStatus(LeaguePostWrapper post) {
		List<Status> statuses = new ArrayList<Status>();
		
		if (post.statusMatches(Revision.Status.PENDING, Revision.Action.ADD)) {
			statuses.add(new NewPostStatus());
		} else {
			statuses.add(new TeamStatus(post));
			
			if (post.isRevised()) {
				List<TeamPlayerSubPostWrapper> pspws = new ArrayList<TeamPlayerSubPostWrapper>();
				// All revised player sub-posts are gathered into a single PlayerStatus, added only
				// when there is at least one. Other revised posts each get a ChangedFormStatus.
				for (PostWrapper pw : post.getRevisedPosts()) {
					if (pw instanceof TeamPlayerSubPostWrapper)
						pspws.add((TeamPlayerSubPostWrapper)pw);
					else
						statuses.add(new ChangedFormStatus(pw, post));
				}
				if (pspws.size() > 0)
					statuses.add(new PlayerStatus(pspws));
				
			}
			statuses.add(new LoginStatus(post));
			statuses.add(new EconomyStatus(post));
		}
		
		return statuses;
	}
}
