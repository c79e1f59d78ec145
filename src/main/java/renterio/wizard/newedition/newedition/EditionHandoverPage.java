/*
 * Lets the user either hand the edition over to the customer or put the handover off to a reminder
 * date, and writes that choice into the edition template of the wizard's super model. createPage
 * builds two radio branches whose sub-controls all start disabled, and init loads the two stored
 * dates into their selectors. Picking a radio sets the three-state doHandOver and calls
 * refreshControls, which enables only the chosen branch, and validate, which pushes the current
 * error message to the wizard. run, which leave also calls, copies the page's fields into the
 * template. The page is hidden for demo cups or editions unless forceShow is set.
 */
package renterio.wizard.newedition.newedition;

import common.T;
import common.Util;
import common.privileges.HierarchyGuard;

import db.state.TournamentStateFSM;

import java.util.Calendar;

import modules.cup.iface.CupAdmin;
import modules.cup.impl.EditionImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.DateSelector;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.settings.dialog.models.CupAdminModel;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.EditionModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.organizer.WizardWithSuperModel;

public class EditionHandoverPage implements IWizardPage {
	private WizardWithSuperModel wizard;

	private CLabel summary;

	/**
	 * Null until a radio is picked; while null, refreshControls does nothing and getErrorMessage
	 * keeps asking for a choice.
	 */
	private Boolean doHandOver;
	private Button radioHandover;

	/**
	 * The mail flags start true and follow their checkboxes, but refreshControls recomputes
	 * shouldSendAdminMails and shouldSendTosMail on every call.
	 */
	protected boolean shouldSendStandardMail = true;
	private Button shouldSendStandardMailCheckbox;

	protected boolean shouldSendAdminMails = true;
	private Button shouldSendAdminMailsCheckbox;

	protected boolean shouldSendTosMail = true;
	private Button shouldSendTosMailCheckbox;

	protected Calendar openRegistrationDate;
	private DateSelector openRegistrationDateSelector;

	private boolean setOpenRegistrationReminder;
	private Button setOpenRegistrationReminderCheckbox;
	private Button radioKeep;

	protected Calendar remindDate;
	private DateSelector remindDateSelector;
	/**
	 * When true, isHidden shows the page even for demo cups.
	 */
	private boolean forceShow;

	public EditionHandoverPage(WizardWithSuperModel wizard, boolean forceShow) {
		this.wizard = wizard;
		this.forceShow = forceShow;
	}

	@Override
	public Control createPage(Composite parent) {
		// Shown until the first radio event, after which validate replaces it.
		wizard.setErrorMessage(T.T("Välj vad du vill göra nu"));
		ColumnGrid body = new ColumnGrid(parent, 0);

		summary = body.createControl(CLabel.class, 0, false);
		GUI.setLarge(summary);

		// valet
		InputGrid ig = body.createControl(InputGrid.class, 0, true);

		RowGrid rg = ig.createInputControl(T.T("Vad ska vi göra nu?"), RowGrid.class, 0);
		InputGrid iig = ig.createIndentedInputGrid();
		radioHandover = iig.createInputControl("NO LABEL", Button.class, SWT.RADIO);
		radioHandover.setText(T.T("Lämna över till kund"));
		GUI.setBold(radioHandover);
		{ // under det här fönstret
			InputGrid iiig = iig.createIndentedInputGrid();

			// om de vill att vi ska skicka ut "Ny utgåva"till allt huvudansvariga
			shouldSendStandardMailCheckbox = iiig.createInputControl("NO LABEL", Button.class, SWT.CHECK);
			shouldSendStandardMailCheckbox.setText(T.T("Skicka standardmail 'Ny utgåva' till alla huvudansvariga"));
			shouldSendStandardMailCheckbox.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					shouldSendStandardMail = shouldSendStandardMailCheckbox.getSelection();
				}
			});
			shouldSendStandardMailCheckbox.setSelection(shouldSendStandardMail);
			// Each handover sub-control is created disabled; refreshControls enables it only once
			// the handover radio is chosen.
			shouldSendStandardMailCheckbox.setEnabled(false);

			// om de vill att vi ska skicka ut ett 'välkommen som admin' till admins som inte fått det
			shouldSendAdminMailsCheckbox = iiig.createInputControl("NO LABEL", Button.class, SWT.CHECK);
			shouldSendAdminMailsCheckbox.setText(T.T("Skicka välkomstmail till admins som inte fått"));
			shouldSendAdminMailsCheckbox.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					shouldSendAdminMails = shouldSendAdminMailsCheckbox.getSelection();
				}
			});
			shouldSendAdminMailsCheckbox.setSelection(shouldSendAdminMails);
			shouldSendAdminMailsCheckbox.setEnabled(false);

			// om de vill att vi ska skicka ut ett ToS i så fall
			shouldSendTosMailCheckbox = iiig.createInputControl("NO LABEL", Button.class, SWT.CHECK);
			shouldSendTosMailCheckbox.setText(T.T("Skicka ToS mail"));
			shouldSendTosMailCheckbox.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					shouldSendTosMail = shouldSendTosMailCheckbox.getSelection();
				}
			});
			shouldSendTosMailCheckbox.setSelection(shouldSendTosMail);
			shouldSendTosMailCheckbox.setEnabled(false);

			// avsluta med att öppna anmälan
			openRegistrationDateSelector = iiig.createInputControl(T.T("När planerar de att öppna anmälan?"), DateSelector.class, 2);
			openRegistrationDateSelector.addSWTCalendarListener(new SWTCalendarListener() {
				@Override
				public void dateChanged(SWTCalendarEvent event) {
					// Only a change to a different date updates the field and reruns refresh and
					// validation.
					if (!Util.equals(openRegistrationDate, openRegistrationDateSelector.getCalendar())) {
						openRegistrationDate = openRegistrationDateSelector.getCalendar();
						refreshControls();
						validate();
					}
				}
			});
			openRegistrationDateSelector.setEnabled(false);
			// The label is grayed to match the disabled selector; refreshControls clears the gray
			// when handover is chosen.
			GUI.setGray(((InputGrid) openRegistrationDateSelector.getParent()).getLabelControl(openRegistrationDateSelector), true);

			{ // och om de vill, påminn de om '...'
				InputGrid iiiig = iiig.createIndentedInputGrid();
				iiiig.removeSpacing();
				iiiig.removeMargins();
				setOpenRegistrationReminderCheckbox = iiiig.createInputControl("NO LABEL", Button.class, SWT.CHECK);
				setOpenRegistrationReminderCheckbox.setText(T.T("Påminn mig om att följa upp öppna anmälan med dem då"));
				setOpenRegistrationReminderCheckbox.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						setOpenRegistrationReminder = setOpenRegistrationReminderCheckbox.getSelection();
						refreshControls();
					}
				});
				// SWT setSelection fires no selection event, so the field is set by hand below to
				// match the checked box.
				setOpenRegistrationReminderCheckbox.setSelection(true);
				setOpenRegistrationReminderCheckbox.setEnabled(false);
				setOpenRegistrationReminder = true;
			}
		}

		iig = ig.createIndentedInputGrid();
		radioKeep = iig.createInputControl("NO LABEL", Button.class, SWT.RADIO);
		radioKeep.setText(T.T("Ställ in påminnelse för lämna över i framtiden"));
		GUI.setBold(radioKeep);
		{ // under det här fönstret
			// The reminder date is the one value the snooze branch needs; getErrorMessage blocks
			// that branch while it is null.
			remindDateSelector = iig.createInputControl(T.T("När vill du bli påmind?"), DateSelector.class, 2);
			remindDateSelector.setEnabled(false);
			GUI.setGray(((InputGrid) remindDateSelector.getParent()).getLabelControl(remindDateSelector), true);
			remindDateSelector.addSWTCalendarListener(new SWTCalendarListener() {
				@Override
				public void dateChanged(SWTCalendarEvent event) {
					if (!Util.equals(remindDate, remindDateSelector.getCalendar())) {
						remindDate = remindDateSelector.getCalendar();
						refreshControls();
						validate();
					}
				}
			});
		}


		radioHandover.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT fires selection for the radio being deselected too; only the newly selected
				// radio writes doHandOver, so the other's event leaves it unchanged.
				if (radioHandover.getSelection())
					doHandOver = true;
				refreshControls();
				validate();
			}
		});
		radioKeep.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (radioKeep.getSelection())
					doHandOver = false;
				refreshControls();
				validate();
			}
		});

		// separator
		ig.createSeparator();

		return body;
	}

	/**
	 * Counts admins still lacking the welcome mail: stored admins that are not gods and have no
	 * sent mail, plus current templates with no admin yet. Example: three stored admins, one a god
	 * and one already mailed, plus two new templates gives 1 + 2 = 3.
	 */
	private int nrCupAdminsWithoutWelcome() {
		int i = 0;
		for (CupAdmin ca : wizard.getSupermodel().getCup().getAdmins(true)) {
			// count existing admins, except gods, that have not been sent the welcome mail
			if (!HierarchyGuard.isGod(ca.getUser()) && !ca.hasSentAdminMail())
				i++;
		}

		// also count admins that so far only exist as templates
		var m = wizard.getSupermodel().builtModel(CupAdminModel.class);
		for (var t : m.getCurrent(true)) {
			if (t.admin == null)
				i++;
		}

		return i;
	}

	protected void refreshControls() {
		if (doHandOver == null)
			return; // odefinierat

		// Both radios are set from doHandOver so the pair always matches the field.
		radioHandover.setSelection(doHandOver);
		shouldSendStandardMailCheckbox.setEnabled(doHandOver);
		int adminCount = nrCupAdminsWithoutWelcome();
		// The count is shown in the label, e.g. "(3)" for the example above.
		shouldSendAdminMailsCheckbox.setText(T.T("Skicka välkomstmail till admins som inte fått (X)", adminCount));
		shouldSendAdminMailsCheckbox.setEnabled(doHandOver && (adminCount > 0));
		// Follows the checkbox on every refresh, but is false whenever no admin lacks the
		// welcome mail.
		shouldSendAdminMails = (adminCount > 0) && shouldSendAdminMailsCheckbox.getSelection();

		CupModel.CupTemplate ct = wizard.getSupermodel().builtModel(CupModel.class).getOnlyTemplate();
		// The demo flag from the cup template is passed on to the ToS status check.
		Util.OrganizerTosStatus tosStatus = Util.getTosStatus(wizard.getSupermodel().getOrganizer(), ct.cupIsDemo || ct.editionIsDemo);
		shouldSendTosMailCheckbox.setEnabled(doHandOver && tosStatus.needsToAcceptTos);
		// Reset to whether the organizer must still accept the ToS on every refresh, so a manual
		// uncheck lasts only until the next refresh.
		shouldSendTosMail = tosStatus.needsToAcceptTos;
		shouldSendTosMailCheckbox.setSelection(shouldSendTosMail);

		openRegistrationDateSelector.setEnabled(doHandOver);
		GUI.setGray(((InputGrid) openRegistrationDateSelector.getParent()).getLabelControl(openRegistrationDateSelector), !doHandOver);

		// The reminder can only be set once an open-registration date exists.
		setOpenRegistrationReminderCheckbox.setEnabled(doHandOver && (openRegistrationDate != null));

		radioKeep.setSelection(!doHandOver);

		remindDateSelector.setEnabled(!doHandOver);
		GUI.setGray(((InputGrid) remindDateSelector.getParent()).getLabelControl(remindDateSelector), doHandOver);
	}

	protected void validate() {
		wizard.setErrorMessage(getErrorMessage());
	}

	/**
	 * Error rules in order: no choice yet, then handover needs nothing, then snoozing needs a
	 * reminder date.
	 */
	private String getErrorMessage() {
		if (doHandOver == null)
			return T.T("Välj vad du vill göra");
		if (doHandOver)
			return null;
		if (remindDate != null)
			return null;
		return T.T("Välj ett datum när du ska lämna över cupen");
	}

	@Override
	public boolean run() {
		SuperModel sm = wizard.getSupermodel();
		EditionModel.EditionTemplate et = sm.builtModel(EditionModel.class).getOnlyTemplate();

		// Nothing is written before a radio is picked. remindDate is dereferenced in the else
		// branch. This is only sound once getErrorMessage returns null.
		if (doHandOver == null)
			return true;
		// Handover moves onboarding to HandedOver and the tournament to Upcoming, copies the mail
		// flags and clears any earlier snooze date.
		if (doHandOver) {
			et.onboardingState = TournamentStateFSM.OnboardingTournamentState.HandedOver;
			et.tournamentState = EditionImpl.TournamentState.Upcoming;

			et.shouldSendStandardMail = shouldSendStandardMail;
			et.shouldSendAdminMails = shouldSendAdminMails;
			et.shouldSendTosMail = shouldSendTosMail;
			et.preliminaryRegistrationOpenDate = (openRegistrationDate == null) ? null : openRegistrationDate.getTime();
			// The reminder flag is written only when an open-registration date was chosen;
			// otherwise the template keeps its previous value.
			if (openRegistrationDate != null)
				et.shouldSetOpenRegistrationReminder = setOpenRegistrationReminder;

			et.handOverDate = null;
		} else {
			// Snoozing stores the reminder date as the handover date.
			et.onboardingState = TournamentStateFSM.OnboardingTournamentState.Snoozed;
			et.handOverDate = remindDate.getTime();
		}
		return true;
	}

	@Override
	public void init() {
		SuperModel sm = wizard.getSupermodel();
		EditionModel.EditionTemplate et = sm.builtModel(EditionModel.class).getOnlyTemplate();

		// load the dates from the edition template
		openRegistrationDate = Util.getCalendar(et.preliminaryRegistrationOpenDate);
		openRegistrationDateSelector.setCalendar(openRegistrationDate);

		remindDate = Util.getCalendar(et.handOverDate);
		remindDateSelector.setCalendar(remindDate);

		refresh();
	}

	@Override
	public boolean leave() {
		// Leaving the page commits the same way as run.
		return run();
	}

	public void refresh() {
	}

	@Override
	public boolean isHidden() {
		// Without forceShow, the page is hidden when there is no super model or when the cup or
		// edition is a demo.
		if (forceShow) return false;
		SuperModel sm = wizard.getSupermodel();
		if (sm != null ) {
			var ct = sm.builtModel(CupModel.class).getOnlyTemplate();
			boolean isDemo = ct.cupIsDemo || ct.editionIsDemo;
			return isDemo;
		}
		return true;
	}
}
