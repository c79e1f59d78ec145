package db.state;

import common.Util;
import common.intercom.IntercomManager;
import common.prosperworks.CopperManager;

import java.util.HashMap;
import java.util.Map;

import modules.common.iface.User;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.SubCup;
import modules.cup.impl.MatchImpl;
import modules.cup.wrap.MatchCache;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;

/**
 * Maps each onboarding state to a StateChanger that inspects an Edition and returns the next
 * state. The handlers are registered once, in the static block.
 */
public class TournamentStateFSM {
	
	
	/**
	 * States of the pseudo-FSM.
	 * These should be mutually excluding. See if they can be orthogonal.
	 * Note that Edition.EditionStatusTags can be overlapping, so they cannot be
	 * directly used as a state.
	 */
	public static enum OnboardingTournamentState {
		/**
		 * The tournament is not yet started on or the onboarding task is not 
		 * started.
		 */
		Created,
		
		/**
		 * We are still waiting for some necessary input.
		 */
		Snoozed,
		
		/**
		 * We know the person who delegates this tournament to our service, but
		 * it isn't yet set up properly
		 */
		UnderImplementation,
		
		/**
		 * The tournament has been properly set up so that the first CupAdmin
		 * should be able to login.
		 */
		HandedOver,
		
		/**
		 * The tournament has a separate checklist entity, which has all
		 * necessary parameters filled.
		 */
		ChecklistOK,

		/**
		 * Some CupAdmin has logged in.
		 */
		HasLoggedIn,
		
		/**
		 * If there are subcups, registration is open or will be opened at a 
		 * planned time.
		 */
		RegistrationOpen,
		RegistrationOverdue,
		/**
		 * The teams have registered or the registration closed because some
		 * other reason.
		 */
		RegistrationClosed,
		RegistrationClosed_AllOK, // Can we have this in separate dimension?

		/**
		 * Lot on some SubCup has started.
		 */
		StartedLot,

		/**
		 * Scheduling on some SubCup has started.
		 */
		StartedSchedule,

		/**
		 * All the scheduling is finished.
		 */
		AllScheduled,
		
		/**
		 * Schedule is published to the enabled teams
		 */
		PublishedSchedule,
		
		/**
		 * Some match on the tournament has started playing.
		 */
		StartedPlaying,
		
		/**
		 * The tournament has ended.
		 */
		Ended,
		
		/**
		 * The tournament has been invoiced of the delegation and integration 
		 * to our service.
		 */
		Invoiced;
		
		
	}

	/**
	 * Keyed by the current state. Created, Snoozed and UnderImplementation have no entry, so
	 * handle() returns them unchanged.
	 */
	private static Map<OnboardingTournamentState, StateChanger> handlers = 
			new HashMap<OnboardingTournamentState, StateChanger>();
	
	/**
	 * Registering the same state again replaces the earlier handler.
	 */
	private static void addHandler(OnboardingTournamentState ts, StateChanger handler) {
		handlers.put(ts, handler);
	}
	
	private static StateChanger getHandler(OnboardingTournamentState ts) {
		return handlers.get(ts);
	}
	
	public static class StateUtils {
		
		public static boolean isChecklistOK(Edition edition) {
			return false;
		}
		
		/**
		 * True as soon as any admin returned by getAdmins(true) has accessed this edition in the
		 * Application login context.
		 */
		public static boolean hasUserLoggedIn(Edition edition) {
			for (CupAdmin ca : edition.getCup().getAdmins(true)) {
				if (ca.getUser().hasAccessed(User.LoginContext.Application, edition))
					return true;
			}
			return false;
		}
		
		/**
		 * The last match should have been played at this time.
		 */
		public static boolean shouldveEnded(Edition edition) {
			// Ended means now is past the end of the last edition day.
			EditionDay day = Util.last(edition.getEditionDays());
			return System.currentTimeMillis() > day.getEndOfDay().getTimeInMillis();
		}
		
		/**
		 * The first official match should have been played at this time.
		 * Maybe we need a definitionary change: the first match should have been
		 * displayed at this time.
		 */
		public static boolean shouldveStarted(Edition edition) {
			EditionDay day = Util.first(edition.getEditionDays());
			return System.currentTimeMillis() > day.getBeginningOfDay().getTimeInMillis();
		}
		
		/**
		 * This is just a boolean value .
		 */
		public static boolean anySchedulePublished(Edition edition) {
			return edition.hasStatusTag(Edition.EditionStatusTags.Scheduling_published);
		}
		
		/**
		 * We can be fuzzy about time and take even a portion of playdays
		 * that must have been scheduled at this time. Then if the date is right  
		 * and no match has been played, send a note that the matches have not 
		 * started.
		 * 
		 * atLeastFraction is 0.0 <= atLeastFraction <= 1.0
		 */
		public static boolean hasScheduledEnough(Edition edition, double atLeastFraction) {
			// An edition with zero matches never counts as scheduled enough, and the division is
			// skipped. For example, 12 scheduled of 40 gives 0.3.
			MatchCache.MatchCount matchCount = MatchImpl.countMatches(edition.getId());
			if (matchCount.count > 0) {
				double fraction = ((double) matchCount.scheduled) / matchCount.count;
				return fraction >= atLeastFraction;
			}
			return false;
		}
		
		public static boolean hasLottedEnough(Edition edition, double atLeastFraction) {
			// Team counts are summed over every subcup before the fraction is taken. With no teams
			// at all the result is false.
			TeamSubFormImpl.TeamSubFormCount teamcount = new TeamSubFormImpl.TeamSubFormCount(0, 0, 0);
			for (SubCup sc : edition.getSubCups()) {
				RegClubForm<?> form = RegClubFormImpl.getForm(edition, sc);
				teamcount = teamcount.plus(form.getTeamSubForm().count());
			}
			if (teamcount.count > 0) {
				double fraction = ((double) teamcount.lotted) / teamcount.count;
				return fraction >= atLeastFraction;
			}
			return false;
		}
		
		public static boolean registrationWasLikelyTest(Edition edition) {
			TeamSubFormImpl.TeamSubFormCount teamcount = new TeamSubFormImpl.TeamSubFormCount(0, 0, 0);
			for (SubCup sc : edition.getSubCups()) {
				RegClubForm<?> form = RegClubFormImpl.getForm(edition, sc);
				teamcount = teamcount.plus(form.getTeamSubForm().count());
			}
			// Fewer than three teams across all subcups counts as a test registration. Two teams,
			// or no subcups at all, give true.
			return teamcount.count < 3;
		}
		
		/**
		 * Overdue as soon as any one subcup's stop time has passed. Subcups without a stop time
		 * are ignored.
		 */
		public static boolean registrationIsOverdue(Edition edition) {
			for (SubCup sc : edition.getSubCups()) {
				RegClubForm<?> form = RegClubFormImpl.getForm(edition, sc);
				if (form.stopRegistrationTime().hasValue()) {
					long stopTime = form.stopRegistrationTime().getLong();
					if (System.currentTimeMillis() > stopTime)
						return true;
				}
			}
			return false;
		}
		
		/**
		 * Returns false when the edition has no subcups.
		 */
		public static boolean registrationOpen(Edition edition) {
			for (SubCup sc : edition.getSubCups()) {
				if (!edition.hasStatusTag(Edition.EditionStatusTags.Application_Stop))
					return true;
			}
			return false;
		}
		
	}
	static {
		
		addHandler(OnboardingTournamentState.HandedOver, new StateChanger() {
				
				@Override
				OnboardingTournamentState run(Edition edition, OnboardingTournamentState state) {
					
					if (StateUtils.isChecklistOK(edition))
						return OnboardingTournamentState.ChecklistOK;
					return state;
				}
			});

		addHandler(OnboardingTournamentState.ChecklistOK, new StateChanger() {
				
				@Override
				OnboardingTournamentState run(Edition edition, OnboardingTournamentState state) {
					
					if (StateUtils.hasUserLoggedIn(edition))
						return OnboardingTournamentState.HasLoggedIn;
					return state;
				}
			});
		
		addHandler(OnboardingTournamentState.HasLoggedIn, new StateChanger() {
				
				@Override
				OnboardingTournamentState run(Edition edition, OnboardingTournamentState state) {
					
					if (StateUtils.registrationOpen(edition))
						return OnboardingTournamentState.RegistrationOpen;
					return state;
				}
			});
		
		addHandler(OnboardingTournamentState.RegistrationOpen, new StateChanger() {
			
			@Override
			OnboardingTournamentState run(Edition edition, OnboardingTournamentState state) {
				
				if (StateUtils.registrationOpen(edition)) {
					/**
					 * Procastinating Clubs will never be servedable otherwise.
					 */
					if (StateUtils.registrationIsOverdue(edition))
						return OnboardingTournamentState.RegistrationOverdue;
					return OnboardingTournamentState.RegistrationOpen;
				}
				// Registration closed with fewer than three teams falls back to HasLoggedIn
				// instead of advancing to RegistrationClosed.
				if (StateUtils.registrationWasLikelyTest(edition))
					return OnboardingTournamentState.HasLoggedIn; // Return to the state when they get less 
											// vital interaction points.
				return OnboardingTournamentState.RegistrationClosed;
			}
		});
		
		// This must come after the RegistrationOpen registration, because getHandler returns null
		// until then. Both states share one handler instance, so RegistrationOverdue is
		// re-evaluated exactly like RegistrationOpen.
		addHandler(OnboardingTournamentState.RegistrationOverdue, getHandler(OnboardingTournamentState.RegistrationOpen));

		
		addHandler(OnboardingTournamentState.RegistrationClosed, new StateChanger() {
			
			@Override
			OnboardingTournamentState run(Edition edition, OnboardingTournamentState state) {
				
				if (StateUtils.registrationOpen(edition)) {
					/**
					 * Procastinating Clubs will never be servedable otherwise.
					 */
					if (StateUtils.registrationIsOverdue(edition))
						return OnboardingTournamentState.RegistrationOverdue;
					return OnboardingTournamentState.RegistrationOpen;
				}
				return state;
			}
		});
		
		// The threshold is a 30% lotted share across all subcups. For example, 3 of 10 teams gives
		// 0.3 and moves to StartedLot.
		addHandler(OnboardingTournamentState.RegistrationClosed_AllOK, new StateChanger() {
			
			@Override
			OnboardingTournamentState run(Edition edition, OnboardingTournamentState state) {
				
				if (StateUtils.hasLottedEnough(edition, 0.3))
					return OnboardingTournamentState.StartedLot;
				return state;
			}
		});
		
		addHandler(OnboardingTournamentState.StartedLot, new StateChanger() {
			
			@Override
			OnboardingTournamentState run(Edition edition, OnboardingTournamentState state) {
				
				// The backward check comes first. Dropping under the 30% lot threshold steps back
				// before the schedule share is tested.
				if (!StateUtils.hasLottedEnough(edition, 0.3))
					return OnboardingTournamentState.RegistrationClosed_AllOK;
				if (StateUtils.hasScheduledEnough(edition, 0.3))
					return OnboardingTournamentState.StartedSchedule;
				return state;
			}
		});
		
		addHandler(OnboardingTournamentState.StartedSchedule, new StateChanger() {
			
			@Override
			OnboardingTournamentState run(Edition edition, OnboardingTournamentState state) {
				
				// Below 30% scheduled goes back to StartedLot before the 100% test, so a shrinking
				// schedule steps down one state.
				if (!StateUtils.hasScheduledEnough(edition, 0.3))
					return OnboardingTournamentState.StartedLot;
				// A fraction of 1 needs every counted match scheduled, e.g. 40 of 40. 39 of 40
				// stays in StartedSchedule.
				if (StateUtils.hasScheduledEnough(edition, 1) )
					return OnboardingTournamentState.AllScheduled;
				return state;
			}
		});
		
		addHandler(OnboardingTournamentState.AllScheduled, new StateChanger() {
			
			@Override
			OnboardingTournamentState run(Edition edition, OnboardingTournamentState state) {
				
				if (!StateUtils.hasScheduledEnough(edition, 1))
					return OnboardingTournamentState.StartedSchedule;
				if (StateUtils.anySchedulePublished(edition))
					return OnboardingTournamentState.PublishedSchedule;
				
				return state;
			}
		});
		
		addHandler(OnboardingTournamentState.PublishedSchedule, new StateChanger() {
			
			@Override
			OnboardingTournamentState run(Edition edition, OnboardingTournamentState state) {
				
				if (!StateUtils.anySchedulePublished(edition))
					return OnboardingTournamentState.AllScheduled;
				// Playing is inferred from the wall clock passing the start of the first edition
				// day, not from match results.
				if (StateUtils.shouldveStarted(edition))
					return OnboardingTournamentState.StartedPlaying;
				return state;
			}
		});
		
		
		addHandler(OnboardingTournamentState.StartedPlaying, new StateChanger() {
			
			@Override
			OnboardingTournamentState run(Edition edition, OnboardingTournamentState state) {
				
				if (StateUtils.shouldveEnded(edition))
					return OnboardingTournamentState.Ended;
				return state;
			}
		});
				

		// Ended and Invoiced return the state they were given, which ends eval's loop.
		addHandler(OnboardingTournamentState.Ended, new StateChanger() {
			
			@Override
			OnboardingTournamentState run(Edition edition, OnboardingTournamentState state) {
				
				return state;
			}
		});
		
		
		addHandler(OnboardingTournamentState.Invoiced, new StateChanger() {
			
			@Override
			OnboardingTournamentState run(Edition edition, OnboardingTournamentState state) {
				
				return state;
			}
		});

	}
	
	public static abstract class StateChanger {
		
		abstract OnboardingTournamentState run(Edition edition, OnboardingTournamentState state);
		
	}

	void eval(Edition edition) {
		OnboardingTournamentState ts = edition.getOnboardingState();
		// Handlers are applied repeatedly, so one call can advance an edition through several
		// states. Each change triggers a notification.
		while (true) {
			OnboardingTournamentState new_ts = handle(edition, ts);
			// A null from a handler is treated as "no change".
			if (new_ts == null)
				new_ts = ts;
			// The loop stops at the first state whose handler returns it unchanged. A handler must
			// return the incoming state when nothing applies, or the loop continues.
			if (new_ts == ts) {
				break;
			}
			setNewTournamentState(edition, new_ts);
			ts = new_ts;
		}
	}

	/**
	 * Notifies the message systems that the edition has changed.
	 * 
	 * @param edition
	 * @param new_ts
	 */
	private void setNewTournamentState(Edition edition, OnboardingTournamentState new_ts) {
		IntercomManager.me().onEditionChanged(edition);
		CopperManager.me().onEditionChanged(edition);		
	}

	/**
	 * Runs the handler registered for the given state, if any.
	 */
	private OnboardingTournamentState handle(Edition edition, OnboardingTournamentState ts) {
		// A state without a registered handler maps to itself, which stops eval's loop.
		StateChanger handler = getHandler(ts);
		if (handler != null)
			return handler.run(edition, ts);
		return ts;
	}
}
