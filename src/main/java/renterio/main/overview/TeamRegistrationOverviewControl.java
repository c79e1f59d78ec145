/*
 * Builds the team-registration panel of the overview screen. It sets the header and link, adds a
 * form status bar, and adds a row of toggle buttons for the edition and sub-cup held in sh. Each
 * button is backed by an inner provider. The provider reports a main option, optional sub-options,
 * their checked, grayed and colour state, and tags or untags edition status flags when clicked.
 * doRefresh decides what to show from the user's resources, the modules the cup uses and whether a
 * registration form exists. createMenu adds settings dialogs and check items that write straight
 * into that form.
 */
package renterio.main.overview;

import common.ProgressAdapter;
import common.T;
import common.context.Context;

import modules.common.iface.Setting;
import modules.common.iface.User;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Cup.Resources;
import modules.cup.iface.Edition;
import modules.cup.iface.Edition.EditionStatusTags;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.SubCup;
import modules.cup.impl.TournamentImpl;
import modules.regman.iface.CupForm;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.forms.club.CupFormImpl;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MenuItem;

import renterio.SyncRunnable;
import renterio.dialog.MessageDialog;
import renterio.dialog.StopFullCategoryDialog;
import renterio.dialog.StopFullLodgingAlternativeDialog;
import renterio.regman.manager.NewRegClubFormStatusBar;
import renterio.settings.dialog.SettingsDialog;
import renterio.settings.dialog.blankslates.RegmanInfoBlankSlate;
import renterio.settings.dialog.holders.regman.ArrivalInfoSettingsHolder;
import renterio.settings.dialog.holders.regman.SpecialFoodSettingsHolder;
import renterio.settings.dialog.holders.regman.TeamleaderFormSettingsHolder;
import renterio.util.GUI;

/**
 * The providers below are non-static inner classes, so they read the enclosing control's sh and
 * red fields directly rather than holding their own copies.
 */
public class TeamRegistrationOverviewControl extends OverviewControl {
	
	/**
	 * Controls four separate publish tags on the sub-cup; the main option sets or clears all four
	 * at once, and each sub-option toggles a single tag.
	 */
	private class PublishTeamsClubsProvider extends OverViewControlProvider {

		/**
		 * Only the four publish tags get translated labels; any other option, including the main
		 * option string, falls back to toString.
		 */
		public String getLabel(Object option) {
			if(option==EditionStatusTags.Clubs_published)
				return T.T("Visa endast klubbar/f\u00F6reningar");
			if(option==EditionStatusTags.Teams_published)
				return T.T("Visa lagen per klubb och klass");
			if(option==EditionStatusTags.TeamCount_published)
				return T.T("Visa antalet & max. antal lag per klass");
			if(option==EditionStatusTags.TeamMap_published)
				return T.T("Visa karta med anm\u00E4lda lag");

			return option.toString();
		}

		public Object getMainOption() {
			return T.T("Publicera anm\u00E4lda lag p\u00E5 hemsidan");
		}

		public Object[] getOptions() {
			return new Object[]{
					EditionStatusTags.Clubs_published,
					EditionStatusTags.Teams_published,
					EditionStatusTags.TeamCount_published,
					EditionStatusTags.TeamMap_published
					};
		}

		/**
		 * When all four tags are set every option reads as checked, the main option included.
		 * Otherwise only the matching tag decides, and the main option reads false because it is a
		 * String, not a tag. Example: with only Teams and Clubs tagged, the main option is false,
		 * Teams is true and TeamMap is false.
		 */
		public boolean getSelection(Object option) {
			boolean teams = sh.getEdition().hasStatusTag(sh.getSubCup(),EditionStatusTags.Teams_published);
			boolean clubs = sh.getEdition().hasStatusTag(sh.getSubCup(),EditionStatusTags.Clubs_published);
			boolean teamCount = sh.getEdition().hasStatusTag(sh.getSubCup(), EditionStatusTags.TeamCount_published);
			boolean teamMap = sh.getEdition().hasStatusTag(sh.getSubCup(), EditionStatusTags.TeamMap_published);
			boolean all = teams && clubs && teamCount && teamMap;

			if(all)
				return true;
			
			if(option instanceof EditionStatusTags){
				if(option==EditionStatusTags.Clubs_published)
					return clubs;
				if(option==EditionStatusTags.Teams_published)
					return teams;
				if(option==EditionStatusTags.TeamCount_published)
					return teamCount;
				if(option==EditionStatusTags.TeamMap_published)
					return teamMap;
				else
					return false;
			}
			return false;
		}

		public boolean handleSelection(Object option,boolean selection) {
			// The main option is recognised by equals against a freshly translated string, so
			// getMainOption must keep returning an equal value on every call.
			if (option.equals(getMainOption())) {
				// The confirmation message is shown only when publishing; unpublishing clears the
				// tags silently.
				if(selection){
					MessageDialog.openMessage(T
							.T("Anm\u00E4lda lag publicerade!"),
							T
							.T("Alla anm\u00E4lda lag \u00E4r nu publicerade och syns p\u00E5 internet. Du kan enkelt avpublicera genom att klicka i rutan en g\u00E5ng till."));
					sh.getEdition().tagEditionStatus(sh.getSubCup(),EditionStatusTags.Teams_published);
					sh.getEdition().tagEditionStatus(sh.getSubCup(),EditionStatusTags.Clubs_published);
					sh.getEdition().tagEditionStatus(sh.getSubCup(), EditionStatusTags.TeamCount_published);
					sh.getEdition().tagEditionStatus(sh.getSubCup(), EditionStatusTags.TeamMap_published);
				}else{
					sh.getEdition().untagEditionStatus(sh.getSubCup(),EditionStatusTags.Teams_published);
					sh.getEdition().untagEditionStatus(sh.getSubCup(),EditionStatusTags.Clubs_published);
					sh.getEdition().untagEditionStatus(sh.getSubCup(), EditionStatusTags.TeamCount_published);
					sh.getEdition().untagEditionStatus(sh.getSubCup(), EditionStatusTags.TeamMap_published);
				}
			}else{
				// Every non-main option is cast to EditionStatusTags, so getOptions must supply
				// only tags.
				if(selection)
					sh.getEdition().tagEditionStatus(sh.getSubCup(),(EditionStatusTags) option);
				else
					sh.getEdition().untagEditionStatus(sh.getSubCup(), (EditionStatusTags)option);
			}
			// Returns false in every branch, unlike the category and lodging providers, which
			// return true.
			return false;
		}
	}
	
	/**
	 * Single checkbox with no sub-options, mirroring the Food_Stop tag of the current sub-cup.
	 */
	private class StopFoodProvider extends OverViewControlProvider {

		public String getLabel(Object option) {
			return option.toString();
		}

		public Object getMainOption() {
			return T.T("Stoppa specialmatsanm\u00E4lan");
		}

		public Object[] getOptions() {
			return new Object[] {};
		}

		public boolean getSelection(Object option) {
			// The if/else below just returns this flag unchanged.
			boolean all = sh.getEdition().hasStatusTag(sh.getSubCup(),
					EditionStatusTags.Food_Stop);

			if (all)
				return true;
			else
				return false;
		}

		public boolean handleSelection(Object option,boolean selection) {
			// Stopping shows an explanation first and then tags; reopening only untags, with no
			// message.
			if (selection) {
				MessageDialog
						.openMessage(
								T.T("Specialmatsanm\u00E4lan stoppad!"),
								T
										.T("De deltagande lagen kan nu inte \u00E4ndra sin specialkost. Du som administrat\u00F6r kan d\u00E4remot fortfarande g\u00F6ra det."));
				sh.getEdition().tagEditionStatus(sh.getSubCup(),
						EditionStatusTags.Food_Stop);
			} else {
				sh.getEdition().untagEditionStatus(sh.getSubCup(),
						EditionStatusTags.Food_Stop);
			}
			return false;
		}
	}
	
	/**
	 * Single checkbox that mirrors and toggles WebShop_Stop for the current sub-cup.
	 */
	private class StopWebshopProvider extends OverViewControlProvider {

		public String getLabel(Object option) {
			return option.toString();
		}

		public Object getMainOption() {
			return T.T("Stoppa produktbokningar");
		}

		public Object[] getOptions() {
			return new Object[] {};
		}

		public boolean getSelection(Object option) {
			boolean all = sh.getEdition().hasStatusTag(sh.getSubCup(),
					EditionStatusTags.WebShop_Stop);

			if (all)
				return true;
			else
				return false;
		}

		public boolean handleSelection(Object option,boolean selection) {
			// The message appears only when the stop is switched on.
			if (selection) {
				MessageDialog
						.openMessage(
								T.T("Produktbokning stoppad!"),
								T
										.T("Lagen kan nu inte boka eller \u00E4ndra sina bokningar av produkter. Du som administrat\u00F6r kan d\u00E4remot fortfarande g\u00F6ra det via programmet."));
				sh.getEdition().tagEditionStatus(sh.getSubCup(),
						EditionStatusTags.WebShop_Stop);
			} else {
				sh.getEdition().untagEditionStatus(sh.getSubCup(),
						EditionStatusTags.WebShop_Stop);
			}
			return false;
		}
	}

	
	/**
	 * Single checkbox that mirrors and toggles Player_Stop for the current sub-cup.
	 */
	private class StopPlayersProvider extends OverViewControlProvider {

		public String getLabel(Object option) {
			return option.toString();
		}

		public Object getMainOption() {
			return T.T("Stoppa spelaranm\u00E4lan");
		}

		public Object[] getOptions() {
			return new Object[] {};
		}

		public boolean getSelection(Object option) {
			boolean all = sh.getEdition().hasStatusTag(sh.getSubCup(),
					EditionStatusTags.Player_Stop);
			
			if(all)
				return true;
			else
				return false;
		}

		public boolean handleSelection(Object option,boolean selection) {
			// Only the tagging branch shows a message; the else branch is the single untag call.
			if(selection){
				MessageDialog
				.openMessage(
						T.T("Spelaranm\u00E4lan stoppad!"),
						T
						.T("De deltagande lagen kan nu inte \u00E4ndra bland sina spelare. Du som administrat\u00F6r kan d\u00E4remot fortfarande g\u00F6ra det."));
				sh.getEdition().tagEditionStatus(sh.getSubCup(),
						EditionStatusTags.Player_Stop);
			}else
				sh.getEdition().untagEditionStatus(sh.getSubCup(),
						EditionStatusTags.Player_Stop);
				
			return false;
		}

	
	}
	
	/**
	 * Single checkbox that mirrors and toggles LodgingPersons_Stop for the current sub-cup.
	 */
	private class StopLodgingPersonsProvider extends OverViewControlProvider {

		public String getLabel(Object option) {
			return option.toString();
		}

		public Object getMainOption() {
			return T.T("Stoppa namnlistor");
		}

		public Object[] getOptions() {
			return new Object[] {};
		}

		public boolean getSelection(Object option) {
			boolean all = sh.getEdition().hasStatusTag(sh.getSubCup(),
					EditionStatusTags.LodgingPersons_Stop);
			
			if(all)
				return true;
			else
				return false;
		}

		public boolean handleSelection(Object option,boolean selection) {
			if(selection){
				MessageDialog
				.openMessage(
						T.T("Namnlistor stoppad!"),
						T
						.T("De deltagande lagen kan nu inte \u00E4ndra bland sina namnlistor. Du som administrat\u00F6r kan d\u00E4remot fortfarande g\u00F6ra det."));
				sh.getEdition().tagEditionStatus(sh.getSubCup(),
						EditionStatusTags.LodgingPersons_Stop);
			}else
				sh.getEdition().untagEditionStatus(sh.getSubCup(),
						EditionStatusTags.LodgingPersons_Stop);
				
			return false;
		}

	
	}
	
	/**
	 * Single checkbox that mirrors and toggles Transport_Stop for the current sub-cup.
	 */
	private class StopTransportProvider extends OverViewControlProvider {

		public String getLabel(Object option) {
			return option.toString();
		}

		public Object getMainOption() {
			return T.T("Stoppa transportbokningar");
		}

		public Object[] getOptions() {
			return new Object[] {};
		}

		public boolean getSelection(Object option) {
			boolean all = sh.getEdition().hasStatusTag(sh.getSubCup(),
					EditionStatusTags.Transport_Stop);
			
			if(all)
				return true;
			else
				return false;
		}

		public boolean handleSelection(Object option,boolean selection) {
			if(selection){
				MessageDialog
				.openMessage(
						T.T("Transportbokningar stoppad!"),
						T
						.T("De deltagande lagen kan nu inte \u00E4ndra eller boka mer transport. Du som administrat\u00F6r kan d\u00E4remot fortfarande g\u00F6ra det."));
				sh.getEdition().tagEditionStatus(sh.getSubCup(),
						EditionStatusTags.Transport_Stop);
			}else
				sh.getEdition().untagEditionStatus(sh.getSubCup(),
						EditionStatusTags.Transport_Stop);
				
			return false;
		}

	
	}

	
	/**
	 * Single checkbox for EditRegistration_Stop. Its message says teams lose all editing, players
	 * and fees included, not just a single section.
	 */
	private class StopEditRegistrationProvider extends OverViewControlProvider {

		public String getLabel(Object option) {
			return option.toString();
		}

		public Object getMainOption() {
			return T.T("Stoppa all \u00E5tkomst till redigeringssidan");
		}

		public Object[] getOptions() {
			return new Object[] {};
		}

		public boolean getSelection(Object option) {
			boolean all = sh.getEdition().hasStatusTag(sh.getSubCup(),
					EditionStatusTags.EditRegistration_Stop);
			
			if(all)
				return true;
			else
				return false;
		}

		public boolean handleSelection(Object option,boolean selection) {
			if(selection){
				MessageDialog
				.openMessage(
						T.T("Det g\u00E5r nu inte att komma \u00E5t redigeringssidan!"),
						T
						.T("De deltagande lagen kan nu inte komma \u00E5t redigeringssidan f\u00F6r att redigera sina anm\u00E4lningar.\nOBS! De kan allts\u00E5 inte \u00E4ndra n\u00E5got alls i sina anm\u00E4lningar (inkl. spelare och deltagaravgifter)."));
				sh.getEdition().tagEditionStatus(sh.getSubCup(),
						EditionStatusTags.EditRegistration_Stop);
			}else
				sh.getEdition().untagEditionStatus(sh.getSubCup(),
						EditionStatusTags.EditRegistration_Stop);
			return false;
		}

	
	}
	
	/**
	 * Single checkbox that mirrors and toggles Players_published; getSelection returns the tag
	 * directly.
	 */
	private class PublishPlayersProvider extends OverViewControlProvider {

		public String getLabel(Object option) {
			// Concatenating with an empty string turns a null option into the text "null" instead
			// of throwing.
			return option + "";
		}

		public Object getMainOption() {
			return T.T("Publicera laguppst\u00E4llningar");
		}

		public Object[] getOptions() {
			return new Object[] {};
		}

		public boolean getSelection(Object option) {
			return sh.getEdition().hasStatusTag(sh.getSubCup(),
					EditionStatusTags.Players_published);
		}

		public boolean handleSelection(Object option,boolean selection) {
			if(selection){
				MessageDialog
				.openMessage(
						T.T("Laguppst\u00E4llningarna publicerade!"),
						T
						.T("Alla spelare \u00E4r nu publicerade och syns p\u00E5 internet. Du kan enkelt avpublicera genom att klicka i rutan en g\u00E5ng till."));
				sh.getEdition().tagEditionStatus(sh.getSubCup(),
						EditionStatusTags.Players_published);
			}else
				sh.getEdition().untagEditionStatus(sh.getSubCup(),
						EditionStatusTags.Players_published);
			return false;
		}

	
	}

	/**
	 * Combines one global Application_Stop tag with a per-category full flag. Sub-options are the
	 * tournament's registration categories for this edition and sub-cup.
	 */
	private class StopTeamProvider extends OverViewControlProvider {

		private StopTeamProvider() {
		}

		public String getLabel(Object option) {
			// Category labels use the short-name format of the category name; other options fall
			// back to toString.
			if (option instanceof Category) {
				return T.T("Stoppa X",((Category) option).getName().
						format("<'shortName'>"));
			}
			return option.toString();

		}

		public Object getMainOption() {
			return T.T("Stoppa laganm\u00E4lan");
		}

		public Object[] getOptions() {
			return TournamentImpl.get(sh.getEdition(), sh.getSubCup())
					.getRegistrationCategories().toArray();
		}

		public boolean getSelection(Object option) {

			// A global stop checks every category. Otherwise a category is checked when its local
			// settings are not available for the current registration form, whether set full by
			// hand or booked out.
			boolean all = sh.getEdition().hasStatusTag(sh.getSubCup(),
					EditionStatusTags.Application_Stop);
			
			if(all)
				return true;
			else{
				// Any option that is not a Category, the main option included, reads unchecked
				// unless the global tag is set.
				if (option instanceof Category) {
					LocalCategory lcat = ((Category) option).getLocal(sh
							.getSubCup(), sh.getEdition());
					return !lcat
							.available(getForm(sh.getEdition(), sh.getSubCup()));
				} else {
					return false;
				}
			}
		}

		/**
		 * Grayed marks a category that is unavailable without its full flag being set, i.e. booked
		 * out rather than stopped by hand. getSelection reports such a category as checked, so it
		 * shows as a grayed check.
		 */
		public boolean getGrayed(Object option) {
			if (option instanceof Category) {
				LocalCategory lcat = ((Category) option).getLocal(sh
						.getSubCup(), sh.getEdition());
				return !lcat.isFull()
						&& !lcat.available(getForm(sh.getEdition(), sh
								.getSubCup()));
			}
			return false;
		}
		
		/**
		 * Marks categories that have no free places according to the
		 * current RegClubForm but have not been set to full.
		 */
		public Color getColor(Object option) {
			Edition e = sh.getEdition();
			SubCup sc = sh.getSubCup();
			// The form may be null when no registration form exists; it is passed as is to
			// available().
			RegClubForm<?> form = getForm(e, sc);
			
			// Every option other than the main option is cast to Category, so getOptions must
			// return only categories.
			if(!option.equals(getMainOption())){
				LocalCategory lcat = ((Category) option).getLocal(sc, e);
				if(!lcat.isFull() && !lcat.available(form))
					return red;
			} else{
				// The main option turns red when any category is booked out but not marked full,
				// unless the global stop is on. The tag is re-read on each pass of the loop but
				// does not change within it.
				for(Category c : TournamentImpl.get(sh.getEdition(), sh.getSubCup()).getRegistrationCategories()){
					boolean all = e.hasStatusTag(sc,EditionStatusTags.Application_Stop);
					LocalCategory lcat = c.getLocal(sc, e);
					if(!all && !lcat.isFull() && !lcat.available(form))
						return red;
				}
			}
 			// Null leaves the default colour.
 			return null;
		}

		public boolean handleSelection(Object option,boolean selection) {

			Edition e = sh.getEdition();
			SubCup sc = sh.getSubCup();
			
			// The main option only flips the global tag and leaves each category's full flag as it
			// was.
			if (option.equals(getMainOption())) {
				if (selection) {
					MessageDialog
							.openMessage(
									T.T("Laganm\u00E4lan stoppad!"),
									T
											.T("Laganm\u00E4lan \u00E4r nu stoppad! Inga nya klubbar kan anm\u00E4la sig och det \u00E4r inte heller m\u00F6jligt f\u00F6r lagen att l\u00E4gga till eller ta bort redan anm\u00E4lda lag."));
					e.tagEditionStatus(sc,
							EditionStatusTags.Application_Stop);
				} else {
					e.untagEditionStatus(sc,
							EditionStatusTags.Application_Stop);
				}

			} else {
				LocalCategory lcat = ((Category) option).getLocal(sc, e);
				RegClubForm<?> form = getForm(e, sc);

				if (selection) {
					// The short name fills both placeholders of the message, X and Y.
					String name = lcat.getName().get("shortName");
					MessageDialog
							.openMessage(
									T.T("Laganm\u00E4lan stoppad!"),
									T
											.T("Laganm\u00E4lan till X \u00E4r nu stoppad! Det \u00E4r inte m\u00F6jligt f\u00F6r lagen att anm\u00E4la sig eller ta bort anm\u00E4lningar fr\u00E5n Y",
													name, name));
					
					// Stopping a single category sets its full flag rather than tagging the
					// edition.
					lcat.setFull(true);
				} else {
					
					// A booked-out category is not simply reopened. StopFullCategoryDialog is
					// opened with the category and form, and its task runs only when the user
					// confirms with OK.
					if (!lcat.isFull() && !lcat.available(form)) {
						
						StopFullCategoryDialog dialog = new StopFullCategoryDialog(
								lcat, form);
						
						if (dialog.open() == Window.OK) {
							// The dialog's task is invoked directly here with a new
							// ProgressAdapter.
							dialog.getTask().run(new ProgressAdapter());
						}
					} else {
						// Reopening one category also clears the global stop tag, so an earlier
						// stop-all no longer keeps that category closed.
						lcat.setFull(false);
						e.untagEditionStatus(sc,
								EditionStatusTags.Application_Stop);
					}
				}
			}

			// Returns true in every branch, unlike the single-checkbox providers.
			return true;
		}
	}
	
	/**
	 * Same pattern as StopTeamProvider but for lodging. Alternatives are fetched per edition,
	 * while the Lodging_Stop tag is stored per sub-cup.
	 */
	private class StopLodgingProvider extends OverViewControlProvider {

		private StopLodgingProvider() {
		}

		public String getLabel(Object option) {
			if (option instanceof LodgingAlternative) {
				LodgingAlternative la = (LodgingAlternative) option;
				String name = la.getCompleteNameString();
				// A booked-out alternative that is not marked full gets its capacity appended.
				// Example: with 40 max residents the label reads "name (Alla 40 bokade!)".
				if (!la.isFull() && !la.available())
					return name + " (Alla " + la.getMaxResidents()
							+ " bokade!)";
				else
					return name;
			}
			return option.toString();

		}

		public Object getMainOption() {
			return T.T("Stoppa boendeanm\u00E4lan");
		}

		public Object[] getOptions() {
			return LodgingAlternativeImpl.get(sh.getEdition())
					.toArray();
		}

		/**
		 * Checked when the global lodging stop is on or the alternative reports itself
		 * unavailable.
		 */
		public boolean getSelection(Object option) {
			boolean all = sh.getEdition().hasStatusTag(sh.getSubCup(),
					EditionStatusTags.Lodging_Stop);
			
			if(all)
				return true;
			else{
				if (option instanceof LodgingAlternative) {
					LodgingAlternative la = (LodgingAlternative) option;
					return !la.available();
				} else {
					return false;
				}
			}

		}

		/**
		 * Grayed marks an alternative that is booked out without being set full by hand.
		 */
		public boolean getGrayed(Object option) {
			if (option instanceof LodgingAlternative) {
				LodgingAlternative la = (LodgingAlternative) option;
				return !la.isFull() && !la.available();
			}
			return false;
		}
		
		/**
		 * Marks lodging alternatives that are fully booked but have not
		 * been set to full.
		 */
		public Color getColor(Object option) {
			// Every non-main option is cast to LodgingAlternative.
			if(!option.equals(getMainOption())){
				LodgingAlternative la = (LodgingAlternative) option;
				if(!la.isFull() && !la.available())
					return red;
			} else{
				// The main option turns red when any alternative is booked out but not marked
				// full, unless the global lodging stop is on.
				for(LodgingAlternative la : LodgingAlternativeImpl.get(sh.getEdition())){
					boolean all = sh.getEdition().hasStatusTag(sh.getSubCup(),
							EditionStatusTags.Lodging_Stop);
					if(!all && !la.isFull() && !la.available())
						return red;
				}
			}
			return null;
		}

		public boolean handleSelection(Object option,boolean selection) {
			Edition e = sh.getEdition();
			SubCup sc = sh.getSubCup();
			
			// The main option flips only the global Lodging_Stop tag; per-alternative full flags
			// stay unchanged.
			if (option.equals(getMainOption())) {
				if (selection) {
					MessageDialog
							.openMessage(
									T.T("Boendeanm\u00E4lan stoppad!"),
									T
											.T("Boendeanm\u00E4lan \u00E4r nu stoppad! Inga nya klubbar kan anm\u00E4la sig och det \u00E4r inte heller m\u00F6jligt f\u00F6r lagen att l\u00E4gga till eller ta bort boende."));
					e.tagEditionStatus(sc,
							EditionStatusTags.Lodging_Stop);
				} else {
					e.untagEditionStatus(sc,
							EditionStatusTags.Lodging_Stop);
				}

			} else {
				if (selection) {
					String name = ((LodgingAlternative) option)
							.getCompleteNameString();

					MessageDialog
							.openMessage(
									T.T("Boendeanm\u00E4lan stoppad!"),
									T
											.T(
													"Boendeanm\u00E4lan till X \u00E4r nu stoppad!",
													name));
					((LodgingAlternative)option).setFull(true);
				} else {
					LodgingAlternative la = (LodgingAlternative) option;
					// Reopening a booked-out alternative goes through
					// StopFullLodgingAlternativeDialog, and its task runs only on OK.
					if (!la.isFull() && !la.available()) {
						StopFullLodgingAlternativeDialog dialog = new StopFullLodgingAlternativeDialog(
								la);
						if (dialog.open() == Window.OK) {
							dialog.getTask().run(new ProgressAdapter());
						}
					} else {
						// A plain reopen clears the global lodging stop as well as this
						// alternative's full flag.
						e.untagEditionStatus(sc,
								EditionStatusTags.Lodging_Stop);
						la.setFull(false);
					}
				}
			}

			return true;
		}



	}


	
	
	/**
	 * Null until doRefresh has built it inside the SyncRunnable; refresh rebuilds it only once it
	 * exists.
	 */
	private NewRegClubFormStatusBar regClubFormStatusBar;
	
	/**
	 * Created once in the constructor and shared by the category and lodging getColor methods; it
	 * is registered with GUI.disposer together with the parent.
	 */
	private Color red;

	public TeamRegistrationOverviewControl(Composite parent,int style){
		super(parent, style);	
		
		setHeaderText(T.T("Laganm\u00E4lan"));
		
		red = GUI.SWTColor(SWT.COLOR_RED);
		GUI.disposer(parent, red);
	}
	
	@Override
	public void doRefresh() {
		// Edition and sub-cup come from sh, while user and cup come from the global Context; the
		// rights check below relies on the latter.
		Edition e = sh.getEdition();
		SubCup sc = sh.getSubCup();
		User user = Context.getContext().getUser();
		Cup cup = Context.getContext().getCup();
		RegClubForm<?> form = getForm(e, sc);
		
		// Information and buttons are cleared first, so repeated refreshes rebuild the panel
		// instead of appending to it.
		clearInformation();
		clearButtons();
		
		// Full controls require the regman resource plus either planning or lodging. Without those
		// the user only sees an explanatory tip.
		if (cup.hasResource(user, Resources.regman)
				&& (cup.hasResource(user, Resources.planning) || cup
						.hasResource(user, Resources.lodging))) {
			if (form != null) {
				if (form.isNew())
					setLinkText(T.T("Publicera formul\u00E4r"));
				// A revised form offers to publish its changes; otherwise the link reads as
				// settings and its drop-down is switched off.
				if (form.isRevised())
					setLinkText(T.T("Publicera \u00E4ndringar"));
				else {
					setLinkText(T.T("Inst\u00E4llningar"));
					useLinkDropDown(false);
				}
				
				setHeaderColor(active);
					
				// The status bar is created and built inside a SyncRunnable, fetching the form
				// again there. It is stored in the field so refresh can rebuild it later.
				new SyncRunnable<Object>() {
					@Override
					public Object run() {
						regClubFormStatusBar = getBody().createControl(NewRegClubFormStatusBar.class, 6, false);
						regClubFormStatusBar.build(getForm(sh.getEdition(), sh.getSubCup()));
						return null;
					}
				}.start();
					
				// Buttons are added according to the cup's modules. Superinvite cups get neither
				// the edit-registration stop nor the webshop stop.
				if(cup.uses(Modules.registeredTeams))
					addButton(new PublishTeamsClubsProvider());
				if(cup.uses(Modules.playerList))
					addButton(new PublishPlayersProvider());
				if (!cup.uses(Modules.superinvite))
					addButton(new StopEditRegistrationProvider());
				if(cup.uses(Modules.players))
					addButton(new StopPlayersProvider());
				if(cup.uses(Modules.lodgingPersons))
					addButton(new StopLodgingPersonsProvider());
				if(cup.uses(Modules.transport))
					addButton(new StopTransportProvider());
				if(cup.uses(Modules.lodging)){
					// The lodging, food and webshop buttons are also registered with sh as
					// anonymous viewers, whereas the others are only added to the panel.
					sh.addAnonymousViewer(addButton(new StopLodgingProvider()));
					sh.addAnonymousViewer(addButton(new StopFoodProvider()));	
				}
				if (!cup.uses(Modules.superinvite))
					sh.addAnonymousViewer(addButton(new StopWebshopProvider()));
			} else {
				// No registration form exists yet, so the panel shows as inactive with an opening
				// link and a tip.
				setLinkText(T.T("\u00D6ppna anm\u00E4lan"));
				setHeaderColor(inactive);
				
				createInfoTip(T
						.T("Laganm\u00E4lan \u00E4r inte \u00F6ppen \u00E4n. F\u00F6r att b\u00F6rja, klicka p\u00E5 \"\u00D6ppna anm\u00E4lan\" har ovanf\u00F6r. \n\n N\u00E4r du v\u00E4ljer att b\u00F6rja lotta kommer du beh\u00F6va g\u00F6ra vissa inst\u00E4llningar som ska beskrivas i texten h\u00E4r under. Det \u00E4r det ingen som har gjort \u00E4nnu, s\u00E5 d\u00E4rf\u00F6r st\u00E5r har lite on\u00F6dig text ist\u00E4llet."));
			}
		}else{
			// Empty link text and an inactive header for users without the required resources.
			setLinkText("");
			setHeaderColor(inactive);
			createInfoTip(T.T("Du har inte m\u00F6jlighet att se eller p\u00E5verka laganm\u00E4lningen. Kontakta din turneringsansvariga f\u00F6r att be om r\u00E4ttigheterna att g\u00F6ra det."));
		} 
	}
	
	@Override
	protected void linkPressed() {
		// Always opens the settings dialog at RegmanInfoBlankSlate, whatever the link text
		// currently says.
		SettingsDialog.open(sh, RegmanInfoBlankSlate.class);
		
	}
	
	/**
	 * Returns the first CupForm for the edition and sub-cup ids that is a RegClubForm, or null
	 * when none is found. doRefresh treats null as registration not yet opened.
	 */
	public RegClubForm<?> getForm(Edition e, SubCup sc) {
		for (CupForm cf : CupFormImpl.getCupForms(e.getId(), sc.getId()))
			if (cf instanceof RegClubForm<?>)
				return (RegClubForm<?>) cf;
		return null;
	}

	@Override
	protected void createMenu() {
		// The special-food item is added only for cups that use lodging; the leader and arrival
		// items that follow are always added.
		if(sh.getCup().uses(Modules.lodging))
		{
			MenuItem item = createMenuItem(0, T.T("Specialmat..."));
			item.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					sh.getEdition();
					SettingsDialog.open(sh, SpecialFoodSettingsHolder.class);
				}
			});
		}
		{
			// In SWT menu text the doubled ampersand shows as a single literal &.
			MenuItem item = createMenuItem(0, T.T("Ledare && F\u00F6r\u00E4ldrar..."));
			item.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					SettingsDialog.open(sh, TeamleaderFormSettingsHolder.class);
				}
			});
		}
		{
			MenuItem arrivalInfoItem = createMenuItem(0, T.T("Beskrivning av ankomstinformation..."));
			arrivalInfoItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					SettingsDialog.open(sh, ArrivalInfoSettingsHolder.class);
				}
			});
		}
		// The separator splits the dialog-opening items from the check items below it.
		createSeparator();
		{
			final MenuItem hideRegNrMenuItem = createCheckMenuItem(0, T.T("G\u00F6m anm\u00E4lningsnummer p\u00E5 hemsidan"));
			// Each check item starts from the form's current setting. The click handlers fetch the
			// form afresh before writing, so they act on the current form rather than one captured
			// at menu creation.
			hideRegNrMenuItem.setSelection(getForm(sh.getEdition(), sh.getSubCup()).shouldHideRegistrationNr().isTrue());
			hideRegNrMenuItem.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					RegClubForm<?> f = TeamRegistrationOverviewControl.this.getForm(TeamRegistrationOverviewControl.this.sh.getEdition(),sh.getSubCup());
					Setting setting = f.shouldHideRegistrationNr();
					boolean newstate = hideRegNrMenuItem.getSelection();
					// After the setting is stored, the form's status is set to APPROVED.
					setting.set(newstate);
					f.setStatus(Revision.Status.APPROVED);
				}
			});
		}
		{
			final MenuItem menuItem_askForLastYearsName = createCheckMenuItem(0, T.T("Be om f\u00F6rra \u00E5rets namn"));
			// Same pattern: the check state is read from shouldAskForLastYearsName, and a click
			// writes the new state and approves the form.
			menuItem_askForLastYearsName.setSelection(getForm(sh.getEdition(),sh.getSubCup()).shouldAskForLastYearsName().isTrue());
			menuItem_askForLastYearsName.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					RegClubForm<?> f = TeamRegistrationOverviewControl.this.getForm(TeamRegistrationOverviewControl.this.sh.getEdition(),sh.getSubCup());
					Setting setting = f.shouldAskForLastYearsName();
					boolean newstate = menuItem_askForLastYearsName.getSelection();
					setting.set(newstate);
					f.setStatus(Revision.Status.APPROVED);
				}
			});
		}
		{
			final MenuItem menuItem_askForDepartureInformation = createCheckMenuItem(0, T.T("Be om information om avresa"));
			// Same pattern for the departure-information setting.
			menuItem_askForDepartureInformation.setSelection(getForm(sh.getEdition(),sh.getSubCup()
			).shouldAskForDepartureInformation().isTrue());
			menuItem_askForDepartureInformation.addSelectionListener(new SelectionAdapter(){
				 public void widgetSelected(SelectionEvent e) {
					 RegClubForm<?> f = TeamRegistrationOverviewControl.this.getForm(TeamRegistrationOverviewControl.this.sh.getEdition(),sh.getSubCup());
					 Setting setting = f.shouldAskForDepartureInformation();
					 boolean newstate = menuItem_askForDepartureInformation.getSelection();
					 setting.set(newstate);
					 f.setStatus(Revision.Status.APPROVED);
				 }
    		});
		}
	}
	
	@Override
	public void refresh() {
		// Runs the base refresh and then rebuilds the existing status bar from the current form.
		// Before doRefresh has created the bar there is nothing to rebuild.
		super.refresh();
		if (regClubFormStatusBar != null)
			regClubFormStatusBar.build(getForm(sh.getEdition(), sh.getSubCup()));
	}
	

	
}
