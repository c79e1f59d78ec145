/*
 * Shows the scheduling state of the selected edition and sub-cup as an overview box. doRefresh
 * picks one of four states in order: no planning right, scheduling started, draw started, or
 * nothing started. Each state sets the link text, the header colour and either an info tip or a
 * status bar. linkPressed tests the same scheduling-started tag to choose between the settings
 * dialog and the scheduling part. The status bar is kept in a field so that refresh can rebuild
 * it.
 */
package renterio.main.overview;

import common.context.Context;

import db.TransAction;

import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;

import renterio.async.ASyncRunnable;
import renterio.dialog.TabuTimeDialog;
import renterio.dialog.TimeAlternativeDialog;
import renterio.schedulenew.SchedulingStatusBar;
import renterio.schedulenew.bundle.cupmanager.SchedulingPart;
import renterio.settings.dialog.SettingsDialog;
import renterio.settings.dialog.blankslates.ScheduleBlankSlate;

public class SchedulingOverviewControl extends OverviewControl {

	/**
	 * Stays null until doRefresh has reached the scheduling-started branch; refresh checks for
	 * null before rebuilding it.
	 */
	private SchedulingStatusBar statusBar;

	public SchedulingOverviewControl(Composite parent, int style) {
		super(parent, style);
		setHeaderText(common.T.T("Schemaläggning"));
	}

	@Override
	public void doRefresh() {

		Edition e = sh.getEdition();
		SubCup sc = sh.getSubCup();

		User user = Context.getContext().getUser();
		Cup cup = Context.getContext().getCup();

		// Old info, buttons and the link drop-down are reset first because every branch below adds
		// its own content.
		clearInformation();
		clearButtons();
		useLinkDropDown(false);

		// The permission check comes before the status tags, so a user without the planning
		// resource sees only the info tip and an empty link, whatever state the edition is in.
		if (!cup.hasResource(user, Cup.Resources.planning)) {
			setLinkText("");
			setHeaderColor(inactive);
			createInfoTip(common.T.T("Du har inte möjlighet att se eller påverka schemaläggningen. Kontakta din turneringsansvariga för att be om rättigheterna att göra det."));
		} else if (e.hasStatusTag(sc, Edition.EditionStatusTags.Scheduling_started)) {
			setLinkText(common.T.T("Inställningar"));
			useLinkDropDown(false);
			setHeaderColor(active);

			new ASyncRunnable() {

				@Override
				public void run() {
					// The status bar is created and built inside the run method, and the instance
					// is stored for later refreshes.
					statusBar = getBody().createControl(SchedulingStatusBar.class, 6, false);
					statusBar.build(sh.getEdition(), sh.getSubCup());
				}
			};
		} else if (e.hasStatusTag(sc, Edition.EditionStatusTags.Lot_started)) {
			setLinkText(common.T.T("Börja schemalägg"));
			setHeaderColor(inactive);
			createInfoTip(common.T.T("Du har inte börjat schemalägga turneringen än. För att börja, klicka på \"Börja lotta\" har ovanför. \n\n När du väljer att börja lotta kommer du behöva göra vissa inställningar som ska beskrivas i texten här under. Det är det ingen som har gjort ännu, så därför står har lite onödig text istället."));
		} else {
			setLinkText("");
			setHeaderColor(inactive);
			createInfoTip(common.T.T("Du har inte börjat schemalägga turneringen än.  För att kunna göra det måste du först börja lotta. Det gör du genom att klicka på \"Börja lotta\" har bredvid. "));
		}
	}

	@Override
	protected void createMenu() {
		// Week-time and play-day actions are added only when the edition's game template contains
		// a league stage.
		if (sh.getEdition().getGameTemplate().contains(Stage.StageType.league)) {
			createAction(common.T.T("Veckotider..."), new TransAction(sh) {
				@Override
				protected boolean fire() {

					TimeAlternativeDialog dialog = new TimeAlternativeDialog(null);
					dialog.setSelectionHandler(sh);
					// fire reports true only when the dialog closes with OK, so cancelling counts
					// as no change.
					return dialog.open() == Dialog.OK;
				}
			});

			createAction(common.T.T("Speldagar..."), new TransAction(sh) {
				@Override
				protected boolean fire() {
					TabuTimeDialog dialog = new TabuTimeDialog(null);
					dialog.setSelectionHandler(sh);
					return dialog.open() == Dialog.OK;
				}
			});

		}
	}

	@Override
	protected void linkPressed() {
		// With the settings link shown, this opens the schedule settings; the other link text,
		// "Börja schemalägg", redirects to the scheduling part. In the states with an empty link
		// text, a press also takes the redirect branch.
		if (sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Scheduling_started)) {
			SettingsDialog.open(sh, ScheduleBlankSlate.class);
		} else {
			sh.redirectTo(SchedulingPart.class);
		}
	}

	@Override
	public void refresh() {
		// The status bar is rebuilt after the base refresh, so it reflects the current edition and
		// sub-cup.
		super.refresh();

		if (statusBar != null) {
			statusBar.build(sh.getEdition(), sh.getSubCup());
		}
	}


}
