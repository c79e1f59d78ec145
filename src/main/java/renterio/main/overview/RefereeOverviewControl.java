/*
 * Builds the referee-schedule panel of the overview. On each doRefresh it clears the panel and
 * picks one state from the cup's modules, the user's resources and the edition's status tags for
 * the current sub-cup. That state sets the link text, the header color, and either an info tip or,
 * once refereeing has started, a status bar and two toggle buttons. linkPressed reads the same
 * Referee_Started tag, so the link starts refereeing before that point and opens position settings
 * after it. The two button providers share the Referee_Released and Referee_Published tags:
 * publishing needs release, and undoing release clears both.
 */
package renterio.main.overview;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.context.Context;

import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.referee.RefereeScheduleMail;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

import renterio.async.ASyncRunnable;
import renterio.dialog.MessageDialog;
import renterio.dialog.ProgressDialog;
import renterio.dialog.QuestionDialog;
import renterio.schedulenew.RefereeStatusBar;
import renterio.schedulenew.bundle.referee.RefereePart;
import renterio.settings.dialog.SettingsDialog;
import renterio.settings.dialog.holders.regman.referee.RefereePositionsSettingsHolder;
import renterio.util.GUI;

public class RefereeOverviewControl extends OverviewControl{

	
	/**
	 * Returned by the publish button's getColor while the schedule is unreleased; once released
	 * that method returns null instead.
	 */
	private Color gray = GUI.SWTColor(SWT.COLOR_GRAY);
	/**
	 * Stays null until the asynchronous runnable in doRefresh has run, which is why refresh only
	 * rebuilds it when it is set.
	 */
	private RefereeStatusBar statusBar; 
	
	public RefereeOverviewControl(Composite parent, int style) {
		super(parent, style);
		setHeaderText(T.T("Domarschema"));
	}

	@Override
	public void doRefresh (){
		
		Edition e = sh.getEdition();
		SubCup sc = sh.getSubCup();
		User user = Context.getContext().getUser();
		Cup cup = Context.getContext().getCup();
		
		// The panel is rebuilt on every refresh, so earlier tips and buttons are dropped before
		// the chosen state adds its own.
		clearInformation();
		clearButtons();
		useLinkDropDown(false);
		
		// The checks run in priority order: a missing referee module, then a missing referee
		// resource, then a lot that has not started. A user without rights therefore sees the
		// rights tip even when the lot has not started.
		if(!cup.has(Cup.Modules.referee)){
			setLinkText("" );
			setHeaderColor(inactive);
			
			createInfoTip(T.T("Din turnering använder sig inte av domartillsättningen. " +
					"Kontakta Nordbyte Support (support@nordbyte.example) för att få reda på hur du gör för att börja använda domare."));
		} else if (!cup.hasResource(user, Cup.Resources.referee)) {
			setLinkText("");
			setHeaderColor(inactive);			
			createInfoTip(T.T("Du har inte möjlighet att se eller påverka domartillsättningen. Kontakta din turneringsansvariga för att be om rättigheterna att göra det."));
		} else if(!e.hasStatusTag(sc, Edition.EditionStatusTags.Lot_started)){
			setLinkText("" );	
			setHeaderColor(inactive);
			createInfoTip(T.T("Ni måste börja lotta innan ni kan börja tillsätta domare"));
		} else if (e.hasStatusTag(sc, Edition.EditionStatusTags.Referee_Started)) {
		
			// the status bar is created and built asynchronously
			new ASyncRunnable() {
				
				@Override
				public void run() {
					// Edition and sub-cup are read from sh again when this runs, rather than taken
					// from the e and sc captured above.
					statusBar = getBody().createControl(RefereeStatusBar.class, 6, false);
					statusBar.build(sh.getEdition(), sh.getSubCup());
				}
			};
			setLinkText(T.T("Inställningar" )); 
			useLinkDropDown(false);
			setHeaderColor(active);
			// Release comes first because the publish button stays grayed until Referee_Released
			// is set.
			addButton(new ReleaseProvider());
			addButton(new PublishRefereesProvider());
		} else {
			setLinkText(T.T("Börja med domare"));		
			setHeaderColor(inactive);
			createInfoTip(T.T("Du har inte börjat domartillsättningen än." +
					" Det gör du genom att klicka på \"Börja med domare\" här ovanför. "));
		}
	}
	
	@Override
	protected void createMenu (){
	}

	@Override
	protected void linkPressed() {
		
		// Uses the same tag as doRefresh. Once refereeing has started, the link opens the referee
		// position settings. Otherwise it marks refereeing as started before redirecting, so the
		// next refresh shows the started state.
		if(sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Referee_Started))
			SettingsDialog.open(sh, RefereePositionsSettingsHolder.class);
		else {
			sh.getEdition().tagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Referee_Started);
			sh.redirectTo(RefereePart.class);
		}
	}
	
	@Override
	public void refresh() {
		super.refresh();
		// Rebuilds the existing status bar with the current edition and sub-cup. Before the
		// asynchronous creation has run, the field is null and this step is skipped.
		if(statusBar != null)
			statusBar.build(sh.getEdition(), sh.getSubCup());
	}
	
	/**
	 * Toggle that lets referees see their own schedule by setting Referee_Released; its selected
	 * state is read straight from that tag.
	 */
	private class ReleaseProvider extends OverViewControlProvider{
		
		@Override
		public String getLabel(Object option) {
			// For the String returned by getMainOption this gives the text unchanged; the Stage
			// branch applies only to Stage options, and getOptions supplies none.
			if(option instanceof Stage)
				return T.T("Publicera X", ((Stage)option).getName().format("<'name'>"));
			else
				return option.toString();
		}

		@Override
		public Object getMainOption() {
			return T.T("Låt domarna se sitt eget domarschema");
		}

		@Override
		public Object[] getOptions() {
			return new Object[]{};
		}

		@Override
		public boolean getSelection(Object option) {
			
			boolean tagged = sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Referee_Released);

			if(tagged)
				return true;
			 else			
				return false;
		}

		@Override
		public boolean handleSelection(Object option, boolean selection) {
	
			
			if(selection){
				sh.getEdition().tagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Referee_Released);
				
				
				// Index 0 is the first answer, the offer to email the schedule now. Any other
				// answer leaves the release in place and sends no mail.
				int answer = QuestionDialog.openQuestion(
					T.T("Domartillsättningen släppt!"), 
					T.T("Alla domare kan nu logga in på sitt konto och se domartillsättningen. \n" +
						"Vi rekommenderar att skicka ett mail till alla tillsatta domare med en länk där de kan se sitt domarschema. Vill du att vi gör det nu?"), 
					T.T("Ja, skicka mail med domarschema"),
					T.T("Nej, skicka inte nu"));
			
				if(answer == 0){
					ProgressDialog dialog = new ProgressDialog(new LocalTask() {
						
						@Override
						public void run(ProgressListener listener) {
							RefereeScheduleMail.send(sh.getEdition(), sh.getSubCup(), listener);
						}
					});
					
					// open shows the dialog, and run then drives RefereeScheduleMail.send with its
					// listener; the confirmation message opens only after run returns.
					dialog.open();
					dialog.run();
					
					MessageDialog.openMessage(
							T.T("Domarschema skickat"), 
							T.T("Domarschemat har blivit skickat till alla tillsatta domare"));
				}
			} else {
				// Withdrawing release also withdraws publishing, which keeps the rule that
				// Referee_Published is set only while Referee_Released is set.
				sh.getEdition().untagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Referee_Released);
				sh.getEdition().untagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Referee_Published);
			}
			// Requested in both branches, since the publish button's color and grayed state depend
			// on the tag changed here.
			requestTotalRefresh();
			return true;
		}
	}
	
	/**
	 * Toggle that makes the referee assignment public through Referee_Published; it is shown gray
	 * and grayed until Referee_Released is set.
	 */
	private class PublishRefereesProvider extends OverViewControlProvider{
		
		@Override
		public String getLabel(Object option) {
			if(option instanceof Stage)
				return T.T("Publicera X", ((Stage)option).getName().format("<'name'>"));
			else
				return option.toString();
		}

		@Override
		public Object getMainOption() {
			return T.T("Publicera domartillsättning offentligt");
		}

		@Override
		public Object[] getOptions() {
			return new Object[]{};
		}

		@Override
		public Color getColor(Object option) {
			
			boolean released = sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Referee_Released);
			return released ? null : gray;
		}
		
		@Override
		public boolean getGrayed(Object option) {
			boolean released = sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Referee_Released);
			return !released;
		}

		@Override
		public boolean getSelection(Object option) {
			
			boolean tagged = sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Referee_Published);

			if(tagged)
				return true;
			 else			
				return false;
		}

		@Override
		public boolean handleSelection(Object option, boolean selection) {
	
			
			if(selection){
				// publishing is only possible once the schedule has been released
				boolean released = sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Referee_Released);
				// Without release the selection is ignored and no tag is set, though true is still
				// returned.
				if(released)
					sh.getEdition().tagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Referee_Published);
			} else {
				sh.getEdition().untagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Referee_Published);
			}
			return true;
		}
	}

}
