/*
 * Fills the lodging section of an overview page and updates it each time doRefresh runs. It clears
 * its old content, then checks four cases in turn: the cup lacks the lodging module, the user
 * lacks the lodging resource, lodging has been started, or it has not. Only the started case adds
 * the two publish toggles. Each toggle reads and writes an edition status tag for the current sub
 * cup through sh. Pressing the link sets the started tag, so the next refresh takes the started
 * branch.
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
import renterio.lodging.LodgingPart;

/**
 * Overview control for the lodging ("Boende") section, with options
 * to publish lodging and food times in the team account.
 */
public class LodgingOverviewControl extends OverviewControl {

	/**
	 * A toggle with no sub-options whose checked state follows the Lodging_published tag of the
	 * current edition and sub cup.
	 */
	private class PublishLodgingProvider extends OverViewControlProvider {
		@Override
		public Object[] getOptions() {
			return new Object[0];
		}
		@Override
		public Object getMainOption() {
			return T.T("Publicera boendet i lagkontot");
		}
		@Override
		public String getLabel(Object option) {
			// Stage options show their formatted name, and any other option shows its toString(),
			// so the plain main-option string appears as written.
			if (option instanceof Stage) {
				return T.T("Publicera X", ((Stage) option).getName().format("<'name'>"));
			} else {
				return option.toString();
			}
		}
		@Override
		public boolean getSelection(Object option) {
			// The option argument is ignored, because the state comes only from the tag for sh's
			// current sub cup.
			if (sh.getEdition().hasStatusTag(sh.getSubCup(),Edition.EditionStatusTags.Lodging_published)) {
				return true;
			}
			return false;
		}
		@Override
		public boolean handleSelection(Object option, boolean select) {
			// Selecting shows a confirmation message and then sets the tag, while deselecting
			// removes the tag with no message; both paths return false.
			if (select) {
				MessageDialog.openMessage(
						T.T("Bostadstillsättningen publicerad!"),
						T.T("Bostadstillsättningen är nu publicerad och syns på lagkontot."+
								" Du kan enkelt avpublicera genom att klicka i rutan en gång till."));
				sh.getEdition().tagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Lodging_published);
			} else {
				sh.getEdition().untagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Lodging_published);
			}
			return false;
		}
	}
	/**
	 * The same toggle pattern as the lodging provider, but driven by the Food_published tag.
	 */
	private class PublishFoodProvider extends OverViewControlProvider {
		@Override
		public Object[] getOptions() {
			return new Object[0];
		}
		@Override
		public Object getMainOption() {
			return T.T("Publicera mattider i lagkontot");
		}
		@Override
		public String getLabel(Object option) {
			if (option instanceof Stage) {
				return T.T("Publicera X", ((Stage) option).getName().format("<'name'>"));
			} else {
				return option.toString();
			}
		}
		@Override
		public boolean getSelection(Object option) {
			if (sh.getEdition().hasStatusTag(sh.getSubCup(),Edition.EditionStatusTags.Food_published)) {
				return true;
			}
			return false;
		}
		@Override
		public boolean handleSelection(Object option, boolean select) {
			if (select) {
				MessageDialog.openMessage(
						T.T("Matsalstillsättningen publicerad!"),
						T.T("Matsalstillsättningen är nu publicerad och syns i lagkontot."+
								" Du kan enkelt avpublicera genom att klicka i rutan en gång till."));
				sh.getEdition().tagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Food_published);
			} else {
				sh.getEdition().untagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Food_published);
			}
			return false;
		}
	}
	
	public LodgingOverviewControl(Composite parent, int style) {
		super(parent, style);
		setHeaderText(T.T("Boende"));
	}

	@Override
	public void doRefresh() {
		Edition e = sh.getEdition();
		SubCup sc = sh.getSubCup();
		
		User user = Context.getContext().getUser();
		Cup cup = Context.getContext().getCup();
		
		// COMPLETE RESET
		clearInformation();
		// Clearing first keeps repeated refreshes from piling up labels and buttons, and it turns
		// off the drop-down so only the current state shows.
		clearButtons();
		useLinkDropDown(false);
		
		// The checks run from broadest to narrowest, so a cup without the module never reaches the
		// permission check or the started-tag check.
		if (!cup.has(Cup.Modules.lodging)) {
			setLinkText("");
			setHeaderColor(inactive);
			createInfoTip(T.T("Din turnering använder sig inte av boendetillsättningen. "+
					"Kontakta Arena Support (support@arena-support.example) för att få reda på hur du gör för att börja använda boende."));
		} else if (!cup.hasResource(user, Cup.Resources.lodging)) {
			setLinkText("");
			setHeaderColor(inactive);
			createInfoTip(T.T("Du har inte möjlighet att se eller påverka boendetillsättningen."+
					" Kontakta din turneringsansvariga för att be om rättigheterna att göra det."));
		} else if (e.hasStatusTag(sc, Edition.EditionStatusTags.Lodging_started)) {
			setLinkText("");
			setHeaderColor(active);
			addButton(new PublishLodgingProvider());
			addButton(new PublishFoodProvider());
		} else {
			setLinkText(T.T("Börja med boende"));
			setHeaderColor(inactive);
			createInfoTip(T.T("Du har inte börjat boendetillsätta turneringen än. "+
					"Det gör du genom att klicka på \"Börja med boende\" här ovanför. "));
		}
	
	}
	@Override
	protected void linkPressed() {
		// The started tag is set before redirecting, so when this control refreshes again it lands
		// in the branch with the publish buttons.
		sh.getEdition().tagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Lodging_started);
		sh.redirectTo(LodgingPart.class);
	}
}
