/*
 * Wraps the edition being edited in a single template, whose fields mirror its name, states and
 * dates. manifest writes each changed field back, logs tournament state changes to Intercom, and
 * records in doHandOver when the onboarding state becomes HandedOver. doHandleManifestationChange
 * then reads that flag and the template's should* options to reset and create Copper follow-up
 * tasks, send the standard, admin and terms mails, and notify Intercom and Copper. Because
 * doHandOver is shared, manifest has to run before the change handler in the same save.
 */
package renterio.settings.dialog.models;

import common.ProgressListener;
import common.Util;
import common.context.Context;
import common.intercom.IntercomManager;
import common.log.Logga;
import common.privileges.HierarchyGuard;
import common.prosperworks.Copper;
import common.prosperworks.CopperManager;

import db.state.TournamentStateFSM;

import java.util.Date;
import java.util.Set;

import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.impl.EditionImpl;
import modules.cup.usercup.UserCupManager;
import modules.regman.NewCupStandardMail;
import modules.regman.NewEditionStandardMail;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class EditionModel extends ObjectTemplateModel<EditionModel.EditionTemplate> {
	
	/**
	 * Set by manifest, read and then cleared at the end of doHandleManifestationChange, so one
	 * handover triggers its mails in one save only.
	 */
	private boolean doHandOver;
	private SuperModel superModel;

	/**
	 * Apart from the edition values, the four should* flags are not loaded from the edition; they
	 * start false and are read only by doHandleManifestationChange.
	 */
	public static class EditionTemplate extends ObjectTemplate {
		
		public Edition	edition;
		public String	name;
		public String	alphaName;
		public boolean	datesVerified;
		public EditionImpl.TournamentState tournamentState;
		public TournamentStateFSM.OnboardingTournamentState onboardingState;
		public Date handOverDate;
		public Date preliminaryRegistrationOpenDate;
		
		public boolean shouldSendStandardMail;
		public boolean shouldSetOpenRegistrationReminder;
		public boolean shouldSendAdminMails;
		public boolean shouldSendTosMail;
		
		public EditionTemplate() {
			super();
		}

		public EditionTemplate(Edition e) {
			super();
			this.edition = e;
			name = e.getNameString();
			alphaName = e.getAlphaName();
			datesVerified = e.getDatesVerified();
			tournamentState = e.getTournamentState();
			onboardingState = e.getOnboardingStateStrict();
			handOverDate = e.getHandOverDate();
			preliminaryRegistrationOpenDate = e.getPreliminaryRegistrationOpenDate();
		}

		@Override
		public String toString(){
			return name;
		}

	}

	public EditionModel(SuperModel superModel) {
		super(superModel, EditionTemplate.class, new EditionTemplate[0]);
		this.superModel = superModel;
	}

	/**
	 * Each field is written only when isChanged reports a difference from the original, so
	 * unchanged values never reach the edition's setters.
	 */
	@Override
	public void manifest(EditionTemplate o, EditionTemplate original, ObjectProgressListener pl) {
		if (isChanged(o, "name"))
			o.edition.setName(o.name);
		if (isChanged(o, "alphaName"))
			o.edition.setAlphaName(o.alphaName);
		if (isChanged(o, "datesVerified"))
			o.edition.setDatesVerified(o.datesVerified);
		if(isChanged(o, "tournamentState")){
			o.edition.setTournamentState(o.tournamentState);
			
			// The new state is already written before the event; a failure to send is only logged,
			// so the remaining fields below are still saved.
			try {
				IntercomManager.me()
					.event("changed_tournament_state", "From " + original.tournamentState + " to " + o.tournamentState)
					.edition(superModel.getEdition())
					.send();
			} catch (Exception e) {
				Logga.Crash(e);
			}
		}
		// A null onboarding state is never written. A change to HandedOver arms doHandOver for the
		// change handler.
		if(isChanged(o, "onboardingState") && o.onboardingState != null) {
			o.edition.setOnboardingState(o.onboardingState);
			if (o.onboardingState == TournamentStateFSM.OnboardingTournamentState.HandedOver) {
				doHandOver = true;
			}
		}
		if (isChanged(o, "preliminaryRegistrationOpenDate"))
			o.edition.setPreliminaryRegistrationOpenDate(o.preliminaryRegistrationOpenDate);
		if (isChanged(o, "handOverDate"))
			o.edition.setHandOverDate(o.handOverDate);
	}
	
	@Override
	public void doHandleManifestationChange(ProgressListener pl, Set<EditionTemplate> manifestedTemplates) {
		/*
		 * Only the first manifested template is used.
		 */
		if(manifestedTemplates.size() > 0){
			// Util.first picks one template from the set; build adds only one template, so
			// normally there is no other to choose.
			EditionTemplate et = Util.first(manifestedTemplates);
			Edition edition = superModel.getEdition();

			if (doHandOver || et.shouldSetOpenRegistrationReminder) {
				try {
					// Tasks with either follow-up tag are deleted first, so the task created below
					// does not stack on an earlier one; a failed delete is logged and the mails
					// still go out.
					CopperManager.me().deleteTasks(edition, new Copper.CopperTaskTag[]{Copper.CopperTaskTag.FollowUpOpenRegistration, Copper.CopperTaskTag.FollowUpSnoozedHandover});
				} catch (Exception e1) {
					Logga.Crash(e1);
				}
				if (doHandOver) {
					if (et.shouldSendStandardMail) {
						// An edition with no previous edition gets the new-cup mail for its cup;
						// otherwise the new-edition mail is sent.
						if(edition.getPrevious() == null) {
							NewCupStandardMail.send(edition.getCup(), pl);
						}else{
							NewEditionStandardMail.send(edition, pl);
						}
					}
					if (et.shouldSetOpenRegistrationReminder) {
						try {
							// preliminaryRegistrationOpenDate must be set, or getTime throws
							// inside the try; the exception is then logged and no task is created.
							CopperManager.me().createTask(
								Context.getContext().getUser(),
								"Ska öppna anmälan: " + edition.getName().format("<'cup.name'> <'name'>"), 
								et.preliminaryRegistrationOpenDate, 
								new Date(et.preliminaryRegistrationOpenDate.getTime() - 8640000L), 
								edition, 
								new Copper.CopperTaskTag[]{Copper.CopperTaskTag.FollowUpOpenRegistration});
						} catch (Exception e) {
							Logga.Crash(e);
						}
						
					}
					if (et.shouldSendAdminMails) {
						for(CupAdmin ca : edition.getCup().getAdmins(true)) {
							// Admins for whom HierarchyGuard.isGod holds, and admins who already
							// got the mail, are skipped, so a repeated handover does not resend to
							// them.
							if(! HierarchyGuard.isGod(ca.getUser()) && ! ca.hasSentAdminMail()) {
								UserCupManager.me().sendCupAdminMail(ca, null);
							}
						}
					}
					if (et.shouldSendTosMail) {
						Organizer o = edition.getCup().getOrganizer();
						o.sendTosMail();
					}
				} 
				else {
					try {
						// Reached when a reminder is requested without a handover, and creates a
						// snoozed-handover follow-up at handOverDate. A null handOverDate throws
						// inside the try and is only logged.
						CopperManager.me().createTask(
							Context.getContext().getUser(),
							"Följ upp " + edition.getName().format("<'cup.name'> <'name'>"), 
							et.handOverDate, 
							new Date(et.handOverDate.getTime() - 8640000L), 
							edition, 
							new Copper.CopperTaskTag[]{Copper.CopperTaskTag.FollowUpSnoozedHandover});
					} catch (Exception e) {
						Logga.Crash(e);
					}
				}
			}
			
			try {
				// Both notifications share one try, so if Intercom throws, Copper is not notified
				// for this save.
				IntercomManager.me().onEditionChanged(edition);
				CopperManager.me().onEditionChanged(edition);
			} catch (Exception e) {
				Logga.Crash(e);
			}
		}
		// Cleared even when nothing was manifested, so a stale flag never carries over into the
		// next save.
		doHandOver = false;
	}

	@Override
	public void build(SuperModel supermodel) {
		add(new EditionTemplate(supermodel.getEdition()));
	}

	@Override
	public void register(SuperModel supermodel) {
		
	}


}
