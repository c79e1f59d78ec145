/*
 * Fills the draw section of an overview page from the edition's status tags and database counts.
 * doRefresh clears the old content and first checks the planning permission. In the started state
 * it shows how many teams are drawn, shows empty group slots for conference or league templates,
 * and builds a status bar in an ASyncRunnable. For league templates it turns on a link drop-down,
 * and createMenu fills it with two dialog actions. linkPressed opens the settings dialog once the
 * draw has started and otherwise redirects to the draw part.
 */
package renterio.main.overview;

import common.T;
import common.context.Context;

import db.DataSet;
import db.Query;
import db.TransAction;

import java.util.LinkedHashMap;
import java.util.Map;

import modules.common.iface.User;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;

import org.eclipse.swt.widgets.Composite;

import renterio.async.ASyncRunnable;
import renterio.cup.LotPart;
import renterio.cup.LotStatusBar;
import renterio.dialog.TabuTimeDialog;
import renterio.dialog.TimeAlternativeDialog;
import renterio.settings.dialog.SettingsDialog;
import renterio.settings.dialog.blankslates.LottningBlankSlate;

/**
 * Overview control for the draw ("Lottning") section.
 */
public class LotOverviewControl extends OverviewControl {
	
	/**
	 * Set only inside the ASyncRunnable in doRefresh and built for the current edition and sub
	 * cup.
	 */
	private LotStatusBar statusBar;
	
	/**
	 * Counts the edition's teams in this sub cup that have a non-null division, which is the
	 * number already drawn; the two %d slots take the edition and sub cup.
	 */
	private static final Query getLottedTeamCount		= new Query(LotOverviewControl.class,2,
			"SELECT count(*) FROM cm.entityView_teams AS teams, cm.view_teamDivisions AS rel "+
			"WHERE teams.id = rel.teamId AND rel.divisionId IS NOT NULL "+
			"AND teams.editionId = %d AND teams.subcupId = %d");
	private static final Query getTotalTeamCount		= new Query(LotOverviewControl.class,1,
			"SELECT count(*) FROM cm.entityView_teams "+
			"WHERE editionId = %d AND subcupId = %d");
	/**
	 * Counts, per category, the conference slots with no team. Every selected category column is
	 * listed in GROUP BY so that c.* can sit next to count(*), and rows are ordered by gender and
	 * age.
	 */
	private static final Query getEmptySlotCategories	= new Query(LotOverviewControl.class,4,
			"SELECT c.*, count(*) "+
			"FROM cm.entityView_categories AS c, cm.divisions AS co, cm.rel_conferenceTeams AS ct"+
			"	WHERE ct.teamId IS NULL AND ct.conferenceId = co.id AND co.categoryId = c.id AND"+
			"		  co.editionId = %d AND co.subcupId = %d "+
			"	GROUP BY c.id, c.rank, c.age, c.name, c.gender, c.class, c.shortname, c.cupid, c.invitational, c.allowedassociationtypes, c.playercount, c.color "+
			"ORDER BY c.gender, c.age");
	
	public LotOverviewControl(Composite parent, int style) {
		super(parent, style);
		setHeaderText(T.T("Lottning"));
	}

	@Override
	public void doRefresh() {
		Edition e = sh.getEdition();
		SubCup sc = sh.getSubCup();
		
		User user = Context.getContext().getUser();
		Cup cup = Context.getContext().getCup();
		
		// COMPLETE RESET
		clearInformation();
		clearButtons();
		useLinkDropDown(false);
		
		// Unlike the lodging section, only the planning resource is checked here and no cup module
		// is checked.
		if (!cup.hasResource(user, Cup.Resources.planning)) {
			setLinkText("");
			setHeaderColor(inactive);
			createInfoTip(T.T("Du har inte möjlighet att se eller påverka lottningen. "+
					"Kontakta din turneringsansvariga för att be om rättigheterna att göra det."));
		} else if (e.hasStatusTag(sc, Edition.EditionStatusTags.Lot_started)) {
			setLinkText(T.T("Inställningar"));
			
			// Only league templates get the drop-down, which createMenu fills with the week-time
			// and play-day actions.
			if (sh.getEdition().getGameTemplate().contains(Stage.StageType.league)) {
				useLinkDropDown(true);
			} else {
				useLinkDropDown(false);
			}
			setHeaderColor(active);
			showTeamCount(e,sc);
			
			// Empty slots are only reported when the template has conference or league stages.
			if (e.getGameTemplate().contains(Stage.StageType.conference) ||
				e.getGameTemplate().contains(Stage.StageType.league)) {
				showEmptySlots(e,sc);
			}
			
			new ASyncRunnable() {
				
				@Override
				public void run() {
					statusBar = getBody().createControl(LotStatusBar.class, 6, false);
					statusBar.build(sh.getEdition(),sh.getSubCup());
				}
			};
			
			
		} else {
			setLinkText(T.T("Börja Lotta"));
			setHeaderColor(inactive);
			createInfoTip(T.T("Du har inte börjat lotta turneringen än. För att börja, klicka på \"Börja lotta\" har ovanför. \n\n"+
					" När du väljer att börja lotta kommer du behöva göra vissa inställningar som ska beskrivas i texten här under. "+
					"Det är det ingen som har gjort ännu, så därför står har lite onödig text istället."));
		} 
	}

	private void showEmptySlots(Edition e, SubCup sc) {
		DataSet ds = getEmptySlotCategories.runQuery(e,sc);
		Map<String, Integer> map = new LinkedHashMap<String, Integer>();
		int sum = 0;
		Category category = null;
		// Each row adds its count to sum and is keyed by the category's short name. Two categories
		// with the same short name share one map entry, but both counts stay in sum.
		while (ds.next()) {
			category = (Category) ds.getEntity();
			int count = ds.getInt("count");
			sum+=count;
			map.put(category.getName().get("shortName"), count);
		}
		
		// The message depends on how many distinct names there are. For example, rows (A,2) and
		// (B,3) give sum 5 and size 2, so the label lists "A" and "B"; 15 or more names fall back
		// to the all-categories wording.
		if (map.size() == 0) {
			// ALL GOOD!
			createInfoLabel("images/silk/accept.png", T.T("Det finns inga lediga platser i någon grupp"));
		} else if (map.size() == 1) {
			// With one distinct name, category from the last row gives that name.
			createInfoLabel("images/silk/information.png", 
					T.T("Det finns X ledig(a):X plats(er):X i Y",sum,category.getShortName()));
		} else if (map.size() < 15) {
			createInfoLabel("images/silk/information.png", 
					T.T("Det finns totalt X lediga platser i Y",sum,T.and(map.keySet())));
		} else {
			createInfoLabel("images/silk/information.png", 
					T.T("Det finns totalt X lediga platser i alla kategorier",sum));
		}
	}

	private void showTeamCount(Edition e, SubCup sc) {
		int totalTeamCount = getTotalTeamCount.getIntValue(e,sc);
		int lottedTeamCount = getLottedTeamCount.getIntValue(e,sc);
		
		// A total of zero is checked first, so an empty sub cup gets a warning instead of the
		// all-drawn message, since 0 equals 0. With 10 teams and 7 drawn, the third label shows 7
		// of 10.
		if (totalTeamCount == 0) {
			createInfoLabel("images/silk/warning.png", T.T("Det finns inga lag att lotta!"));
		} else if (totalTeamCount == lottedTeamCount) {
			createInfoLabel("images/silk/accept.png", T.T("Alla de X lagen har blivit inlottade i sina grupper",
					totalTeamCount));
		} else {
			createInfoLabel("images/silk/information.png", T.T("X utav Y lag har blivit inlottade i sina grupper",
					lottedTeamCount,totalTeamCount));
		}
	}
	
	@Override
	protected void createMenu() {
		
		// Actions are added only for league templates, which matches when doRefresh turns on the
		// drop-down. Each dialog opens with a null parent, gets sh as its selection handler, and
		// fire() reports whether it closed with code 0.
		if (sh.getEdition().getGameTemplate().contains(Stage.StageType.league)) {
			createAction(T.T("Veckotider..."), new TransAction(sh) {

				@Override
				protected boolean fire() {
					TimeAlternativeDialog dialog = new TimeAlternativeDialog(null);
					dialog.setSelectionHandler(sh);
					// 0 is the OK return code
					return dialog.open() == 0;
				}
			});
			createAction(T.T("Speldagar..."), new TransAction(sh) {

				@Override
				protected boolean fire() {
					TabuTimeDialog dialog = new TabuTimeDialog(null);
					dialog.setSelectionHandler(sh);
					return dialog.open() == 0;
				}
			});
		}
	}
	
	@Override
	protected void linkPressed() {
		Edition e = sh.getEdition();
		SubCup sc = sh.getSubCup();
		// This method never sets Lot_started itself, and before that tag exists the link only
		// leads to LotPart.
		if (e.hasStatusTag(sc, Edition.EditionStatusTags.Lot_started)) {
			SettingsDialog.open(sh, LottningBlankSlate.class);
		} else {
			sh.redirectTo(LotPart.class);
		}
	}
	
}
