/*
 * A single-choice page for how teams are sorted: Random, Ranking or Lexicographic. Its save step
 * also controls the optional deal page. The page creates one DealPage up front. Each save either
 * removes that page and forces the dealer to Spread, or moves it to the end of the settings
 * chapter. init restores the sortOrder general setting and defaults from the game template when it
 * is unset.
 */
package renterio.wizard.beginlot.settings;

import common.T;

import modules.common.iface.Setting;
import modules.cup.iface.RuleTemplate.Dealers;
import modules.cup.iface.RuleTemplate.Settings;
import modules.cup.iface.RuleTemplate.SortOrders;
import modules.cup.iface.Stage.StageType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

import renterio.ChoiceViewer;
import renterio.ChoiceViewer.ChoiceHandler;
import renterio.Group;
import renterio.wizard.WizardPage;
import renterio.wizard.beginlot.BeginLotWizard;

public class SortPage extends WizardPage {
	private BeginLotWizard wizard;
	private ChoiceViewer viewer;
	/**
	 * Created once so removePage can find the same instance that an earlier save appended.
	 */
	private DealPage dealPage;
	
	public SortPage(BeginLotWizard wizard) {
		this.wizard = wizard;
		dealPage = new DealPage(wizard);
	}
	
	@Override
	public Control createControl(Group g) {
		viewer = g.createBody(ChoiceViewer.class, SWT.BORDER | SWT.RADIO);
		viewer.setChoiceHandler(new ChoiceHandler<SortOrders>() {

			@Override
			public SortOrders[] getChoices() {
				// Each offered constant has a case in every switch below.
				return new SortOrders[] {SortOrders.Random, SortOrders.Ranking, SortOrders.Lexicographic};
			}

			@Override
			public String getDescription(SortOrders object) {
				switch (object) {
				case Lexicographic:
					return T.T("Lagen sorteras efter sitt namn i alfabetisk ordning");
				case Random:
					return T.T("Lagen har ingen särskild inbördes ordning");
				case Ranking:
					return T.T("Lagen sorteras efter den ranking de har. Vid samma ranking används alfabetisk ordning");
				}
				return null;
			}

			@Override
			public String getImage(SortOrders object) {
				switch (object) {
				case Lexicographic:
					return "images/lexi.png";
				case Random:
					return "images/random.png";
				case Ranking:
					return "images/ranking.png";
				}
				return null;
			}

			@Override
			public String getLabel(SortOrders object) {
				switch (object) {
				case Lexicographic:
					return T.T("Bokstavsordning");
				case Random:
					return T.T("Slumpvis");
				case Ranking:
					return T.T("Ranking");
				}
				return null;
			}
		});
		return viewer;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public String getLabel() {
		return T.T("Hur ska lagen sorteras");
	}

	@Override
	public String getTipText() {
		return T.T("Välj hur lagens ska sorteras");
	}

	@Override
	public void init() {
		Setting setting = wizard.getGeneralSetting(Settings.sortOrder);
		String value = setting.get();
		if (value == null) {
			// Example: a league template with no stored value starts on Ranking; any other
			// template starts on Random.
			if (wizard.getGameTemplate().contains(StageType.league)) {
				viewer.setSelection(new SortOrders[] {SortOrders.Ranking});
			} else {
				viewer.setSelection(new SortOrders[] {SortOrders.Random});
			}
		} else {
			// Only exact SortOrders constant names are accepted here; anything else makes valueOf
			// throw.
			viewer.setSelection(new SortOrders[] {SortOrders.valueOf(value)});	
		}
		validate();
	}

	@Override
	public boolean leave() {
		save();
		return true;
	}

	@Override
	public boolean run() {
		save();
		return true;
	}
	
	private void save() {
		// init always preselects a value, so getSelected is expected to return one here.
		SortOrders order = (SortOrders) viewer.getSelected();
		Setting setting = wizard.getGeneralSetting(Settings.sortOrder);
		setting.set(order.toString());
		
		
		// With Random, teams have no order to deal by, so the deal page is removed and the dealer
		// setting is set to Spread. That overwrites any dealer chosen earlier.
		if (order == SortOrders.Random) {
			// remove the option to deal teams
			SettingsChapter chapter = wizard.getChapter(SettingsChapter.class);
			chapter.removePage(dealPage);
			setting = wizard.getGeneralSetting(Settings.dealer);
			setting.set(Dealers.Spread.toString());
		} else {
			SettingsChapter chapter = wizard.getChapter(SettingsChapter.class);
			// Removing before appending keeps exactly one copy of dealPage, even though save runs
			// on both leave and run. It also moves the page to the end of the chapter.
			chapter.removePage(dealPage);
			chapter.appendPages(dealPage);
		}
	}
	
	
	private void validate() {
		
	}
	
}
