/*
 * A single-choice page for how teams are dealt into groups: Spread, Cluster or Series. init
 * restores the dealer general setting, or picks a default from the game template when nothing is
 * stored. save writes the chosen constant back as a string. SettingsChapter never adds this page
 * itself; SortPage appends or removes it depending on the sort order.
 */
package renterio.wizard.beginlot.settings;

import common.T;

import modules.common.iface.Setting;
import modules.cup.iface.RuleTemplate.Dealers;
import modules.cup.iface.RuleTemplate.Settings;
import modules.cup.iface.Stage.StageType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

import renterio.ChoiceViewer;
import renterio.ChoiceViewer.ChoiceHandler;
import renterio.Group;
import renterio.wizard.WizardPage;
import renterio.wizard.beginlot.BeginLotWizard;

public class DealPage extends WizardPage {
	private BeginLotWizard wizard;
	private ChoiceViewer viewer;
	public DealPage(BeginLotWizard wizard) {
		this.wizard = wizard;
	}
	
	@Override
	public Control createControl(Group g) {
		// SWT.RADIO is passed because save reads exactly one value through getSelected.
		viewer = g.createBody(ChoiceViewer.class, SWT.BORDER | SWT.RADIO);
		viewer.setChoiceHandler(new ChoiceHandler<Dealers>() {

			@Override
			public Dealers[] getChoices() {
				// Only these three constants are offered; each has a case in getDescription and
				// getLabel.
				return new Dealers[] {Dealers.Spread, Dealers.Cluster, Dealers.Series};
			}

			@Override
			public String getDescription(Dealers object) {
				switch (object) {
				case Cluster:
					return T.T("Lägg de bästa lagen i den första gruppen, de näst bästa i den andra osv.");
				case Spread:
					return T.T("Dela ut de bra lagen jämnt mellan grupperna så att varja grupp blir ungefär lika bra.");
				case Series:
					return T.T("Dela ut lagen i divisionerna enligt Lugi Motions modell.");
				}
				return null;
			}

			@Override
			public String getImage(Dealers object) {
				// No images are used on this page.
				return null;
			}

			@Override
			public String getLabel(Dealers object) {
				switch (object) {
				case Cluster:
					return T.T("Seriespel");
				case Spread:
					return T.T("Gruppspel");
				case Series:
					return T.T("Lugi Motion");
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
		return T.T("Hur ska lagen delas ut?");
	}

	@Override
	public String getTipText() {
		return T.T("Välj hur lagens ska delas ut i grupperna");
	}

	@Override
	public void init() {
		Setting setting = wizard.getGeneralSetting(Settings.dealer);
		// A null value means no dealer has been stored yet.
		String value = setting.get();
		if (value == null) {
			// Example of the default: a template containing a league stage preselects Series, and
			// any other template preselects Spread.
			if (wizard.getGameTemplate().contains(StageType.league)) {
				viewer.setSelection(new Dealers[] {Dealers.Series});
			} else {
				viewer.setSelection(new Dealers[] {Dealers.Spread});
			}
		} else {
			// valueOf expects the exact constant name. It throws IllegalArgumentException for any
			// other text, so the stored value must be what save wrote.
			viewer.setSelection(new Dealers[] {Dealers.valueOf(value)});	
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
		// init always preselects one value, so a selection is expected here; with none, the cast
		// gives null and dealer.toString() fails.
		Dealers dealer = (Dealers) viewer.getSelected();
		Setting setting = wizard.getGeneralSetting(Settings.dealer);
		setting.set(dealer.toString());
	}
	
	private void validate() {
		
	}
	
	
}
