/*
 * Builds the results panel. doRefresh clears it and shows one of three states, chosen by the
 * user's results resource and the Results_started tag for the current sub-cup. Once results have
 * started, users who also hold the planning resource get a toggle that marks the edition finished
 * through the Edition_finished tag. linkPressed reads the same Results_started tag: it opens the
 * results settings page once results have started and otherwise redirects to the result program
 * part.
 */
package renterio.main.overview;

import common.T;
import common.context.Context;

import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;

import org.eclipse.swt.widgets.Composite;

import renterio.dialog.MessageDialog;
import renterio.dialog.QuestionDialog;
import renterio.result.ResultProgramPart;
import renterio.settings.dialog.SettingsDialog;

public class ResultsOverviewControl extends OverviewControl {




	public ResultsOverviewControl(Composite parent, int style) {
		super(parent, style);
		
		setHeaderText(T.T("Resultat"));
	}

	@Override
	public void doRefresh (){
		
		Edition e = sh.getEdition();
		SubCup sc = sh.getSubCup();
		User user = Context.getContext().getUser();
		Cup cup = Context.getContext().getCup();
		
		clearInformation();
		clearButtons();
		useLinkDropDown(false);
		
		
		// Unlike the referee panels, there is no module check here; only the results resource
		// decides whether the panel is usable.
		if (!cup.hasResource(user, Cup.Resources.results)){
			setLinkText("" );
			setHeaderColor(inactive);			
			createInfoTip(T.T("Du har inte möjlighet att se eller påverka resultatinmatningen. Kontakta din turneringsansvariga för att be om rättigheterna att göra det."));
		} else if(e.hasStatusTag(sc, Edition.EditionStatusTags.Results_started)){
			
			setLinkText(T.T("Inställningar" )); 
			useLinkDropDown(false);
			setHeaderColor(active);	
			
			// only planners may mark the edition as finished
			if(e.getCup().hasResource(Context.getContext().getUser(), Cup.Resources.planning))
				addButton(new StopEditionProvider());
		
		} else {
			// The link in this state leads to the result program part; this control does not set
			// Results_started itself.
			setLinkText(T.T("Starta resultatinmatningen"));	
			setHeaderColor(inactive);
			createInfoTip(T.T("Du har inte börjat resultatinmatningen än. Det gör du genom att klicka på \"Starta resultatinmatningen\" här ovanför. "));
		}
	}

	@Override
	protected void createMenu (){
	}

	@Override
	protected void linkPressed() {
		// The settings dialog is opened with the translated title string, whereas the referee
		// panels pass a holder class.
		if(sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Results_started))
			SettingsDialog.open(sh, T.T("Resultat"));
		else
			sh.redirectTo(ResultProgramPart.class);
	}
	
	
	
	private class StopEditionProvider extends OverViewControlProvider{
		
		@Override
		public String getLabel(Object option) {
			// For the String main option this returns the text unchanged, since getOptions
			// supplies no Stage options.
			if(option instanceof Stage)
				return T.T("Avslute X", ((Stage)option).getName().format("<'name'>"));
			else
				return option.toString();
		}

		@Override
		public Object getMainOption() {
			return T.T("Avsluta utgåvan och ta lite ledigt!");
		}

		@Override
		public Object[] getOptions() {
			return new Object[]{};
		}

		@Override
		public boolean getSelection(Object option) {
			
			boolean finished = sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Edition_finished);

			if(finished)
				return true;
			 else			
				return false;
		}

		@Override
		public boolean handleSelection(Object option, boolean selection) {
	
			
			if(selection){
				
				int answer = QuestionDialog.openQuestion(
					T.T("Avsluta utgåva?"), 
					T.T("Vill du verkligen avsluta utgåvan. Vissa saker går inte att ångra efter att utgåvan är avslutad. Vill du fortsätta?"), 
					T.T("Ja, utgåvan är slut"),
					T.T("Avbryt"));
			
				// Any answer other than the first, confirming one returns at once and leaves the
				// edition unfinished.
				if(answer != 0)
					return true;
				
				MessageDialog.openMessage(
						T.T("Utgåvan är avslutad!"), 
						T.T("Nu är utgåvan markerad som avslutad, hoppas den var lyckad och att alla hade det kul!"));
				sh.getEdition().tagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Edition_finished);
				
			} else {
				// Unticking clears Edition_finished without asking for confirmation, unlike
				// ticking, which asks first.
				sh.getEdition().untagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Edition_finished);
			}
			return false;
		}
	}
}
