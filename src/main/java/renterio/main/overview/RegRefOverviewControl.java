/*
 * Builds the referee-registration panel. doRefresh clears it, looks up the referee form for the
 * current edition and sub-cup, and picks a state from the referee module, the user's regman and
 * referee resources, and whether that form exists. When a form exists it adds two toggles that set
 * or clear the Referee_Stop and Referee_Edit_Stop tags, and each shows a message when switched on.
 * The linkOpensSettings flag connects doRefresh to linkPressed, which opens the referee form
 * settings only while the flag is set. The menu's contract item edits the same form that getForm
 * returns.
 */
package renterio.main.overview;

import common.ProgressAdapter;
import common.T;
import common.context.Context;

import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import renterio.dialog.EditRefereeContractDialog;
import renterio.dialog.MessageDialog;
import renterio.settings.dialog.SettingsDialog;
import renterio.settings.dialog.holders.regman.referee.RefereeFormSettingsHolder;

public class RegRefOverviewControl extends OverviewControl {

	/**
	 * Set to true by doRefresh when no form exists or the form is not revised. It is never set
	 * back to false, so once true it stays true through later refreshes.
	 */
	private boolean linkOpensSettings;
	
	public RegRefOverviewControl(Composite parent, int style) {
		super(parent, style);
		
		setHeaderText(T.T("Domaranmälan"));
	}

	@Override
	public void doRefresh (){
		
		Edition e = sh.getEdition();
		SubCup sc = sh.getSubCup();
		User user = Context.getContext().getUser();
		Cup cup = Context.getContext().getCup();
		// Looked up before the checks, so the form is fetched even when an earlier branch is
		// chosen.
		LocalRefereeForm form = getForm(e, sc);
		
		clearInformation();
		clearButtons();
		useLinkDropDown(false);
		
		if(!cup.has(Cup.Modules.referee)){
			setLinkText("" );
			setHeaderColor(inactive);
			
			createInfoTip(T.T("Din turnering använder sig inte av domartillsättningen. " + 
					  "Kontakta Nordbyte Support (support@nordbyte.example) för att få reda på hur du gör för att börja använda domare."));
		} else if (!cup.hasResource(user, Cup.Resources.regman)	|| !cup.hasResource(user, Cup.Resources.referee)) {
			// Reached when the user lacks either resource, since both regman and referee are
			// needed to use registration.
			setLinkText("");
			setHeaderColor(inactive);			
			createInfoTip(T.T("Du har inte möjlighet att se eller påverka domaranmälan. Kontakta din turneringsansvariga för att be om rättigheterna att göra det."));
		} else if(form == null){
			setLinkText(T.T("Öppna anmälan"));
			setHeaderColor(inactive);
			// With no form yet, the link text offers to open registration, but pressing it goes to
			// the form settings dialog.
			linkOpensSettings = true;
			createInfoTip(T.T("Domaranmälan är inte öppen än. För att börja, klicka på \"Öppna anmälan\" har ovanför. \n\n" +
					" När du väljer att börja lotta kommer du behöva göra vissa inställningar som ska beskrivas i texten här under." +
					" Det är det ingen som har gjort ännu, så därför står har lite onödig text istället."));
		} else {
			if(form.isNew())
				setLinkText(T.T("Publicera formulär"));
			
			// A revised form makes the link offer to publish the changes. Otherwise the link reads
			// as settings and pressing it opens the settings dialog.
			if(form.isRevised())
				setLinkText(T.T("Publicera ändringar"));
			else {
				setLinkText(T.T("Inställningar" )); 
				useLinkDropDown(false);
				linkOpensSettings = true;
			}
			setHeaderColor(active);
			// Both toggles appear whenever a form exists, whatever its new or revised state.
			addButton(new StopProvider());
			addButton(new StopEditProvider());
		}
	}
	
	@Override
	protected void createMenu (){
		createMenuItem(0, T.T("Domaravtal...")).addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				EditRefereeContractDialog dialog = new EditRefereeContractDialog(getForm(sh.getEdition(), sh.getSubCup()));
				// Index 0 means the dialog was confirmed. Only then is its task run, with a
				// ProgressAdapter in place of a progress dialog, and the holder refreshed.
				if(dialog.open() == 0){
					dialog.getTask().run(new ProgressAdapter());
					sh.refresh();
				}
			}
		});
	}

	@Override
	protected void linkPressed() {
		// While the flag is unset, a press does nothing.
		if(linkOpensSettings)
			SettingsDialog.open(sh, RefereeFormSettingsHolder.class);
	}
	
	/**
	 * doRefresh treats a null result as registration that has not been opened yet.
	 */
	public LocalRefereeForm getForm(Edition e, SubCup sc){
		return CupFormImpl.getCupForm(e.getId(), sc.getId(), LocalRefereeFormImpl.class);
	}
	
	private class StopProvider extends OverViewControlProvider{
		
		@Override
		public String getLabel(Object option) {
			if(option instanceof Stage)
				return T.T("Publicera X", ((Stage)option).getName().format("<'name'>"));
			else
				return option.toString();
		}

		@Override
		public Object getMainOption() {
			return T.T("Stoppa domaranmälan");
		}

		@Override
		public Object[] getOptions() {
			return new Object[]{};
		}

		@Override
		public boolean getSelection(Object option) {
			
			boolean stopped = sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Referee_Stop);

			if(stopped)
				return true;
			 else			
				return false;
		}

		@Override
		public boolean handleSelection(Object option, boolean selection) {
	
			
			if(selection){
				// The message opens before Referee_Stop is set; switching the toggle off clears
				// the tag without any message.
				MessageDialog.openMessage(T.T("Domaranmälan stoppad!"), T.T("Domaranmälan är nu stoppad! Inga fler domare kan anmäla sig genom hemsidans anmälningsformulär."));
				sh.getEdition().tagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Referee_Stop);
			} else {
				sh.getEdition().untagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Referee_Stop);
			}
			// Returns false in both branches, unlike the referee schedule toggles, which return
			// true.
			return false;
		}
	}
	
	private class StopEditProvider extends OverViewControlProvider{
		
		@Override
		public String getLabel(Object option) {
			if(option instanceof Stage)
				return T.T("Publicera X", ((Stage)option).getName().format("<'name'>"));
			else
				return option.toString();
		}

		@Override
		public Object getMainOption() {
			return T.T("Stoppa redigering i domarkonto");
		}

		@Override
		public Object[] getOptions() {
			return new Object[]{};
		}

		@Override
		public boolean getSelection(Object option) {
			
			boolean stopped = sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Referee_Edit_Stop);

			if(stopped)
				return true;
			 else			
				return false;
		}

		@Override
		public boolean handleSelection(Object option, boolean selection) {
	
			
			if(selection){
				// Per the message, referees can then no longer change their own details in the
				// referee account; the tag is set after the message.
				MessageDialog.openMessage(T.T("Domarredigering stoppad!"), T.T("Domarredigering är nu stoppad! Domarna kan nu inte själva längre ändra sina uppgifter i domarkontot"));
				sh.getEdition().tagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Referee_Edit_Stop);
			} else {
				sh.getEdition().untagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Referee_Edit_Stop);
			}
			return false;
		}
	}
}
