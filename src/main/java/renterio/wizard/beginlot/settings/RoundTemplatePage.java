/*
 * A single-choice page for the match order template: Division, Round or SM. init restores the
 * roundTemplate general setting, or defaults by game template when it is unset. leave and run
 * store the selection through save. SettingsChapter.addSettings adds this page only when the game
 * template contains a league stage.
 */
package renterio.wizard.beginlot.settings;

import common.T;

import modules.common.iface.Setting;
import modules.cup.iface.RuleTemplate.RoundTemplates;
import modules.cup.iface.RuleTemplate.Settings;
import modules.cup.iface.Stage.StageType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

import renterio.ChoiceViewer;
import renterio.ChoiceViewer.ChoiceHandler;
import renterio.Group;
import renterio.wizard.WizardPage;
import renterio.wizard.beginlot.BeginLotWizard;

public class RoundTemplatePage extends WizardPage {
	private BeginLotWizard wizard;
	private ChoiceViewer viewer;
	public RoundTemplatePage(BeginLotWizard wizard) {
		this.wizard = wizard;
	}
	
	@Override
	public Control createControl(Group g) {
		// The radio style goes with save reading a single value through getSelected.
		viewer = g.createBody(ChoiceViewer.class, SWT.BORDER | SWT.RADIO);
		viewer.setChoiceHandler(new ChoiceHandler<RoundTemplates>() {

			@Override
			public RoundTemplates[] getChoices() {
				// Each offered constant has a case in getDescription and getLabel; any other
				// constant would get null text.
				return new RoundTemplates[] {RoundTemplates.Division, RoundTemplates.Round, RoundTemplates.SM};
			}

			@Override
			public String getDescription(RoundTemplates object) {
				switch (object) {
				case Division:
					return T.T("Sprid lagen så att deras matcher blir så utspridda som möjligt");
				case Round:
					return T.T("Sprid lagen i spelordningen så att de spelar på olika platser i varje runda");
				case SM:
					return T.T("Spelordningen som används i SM-slutspelen");
				}
				return null;
			}

			@Override
			public String getImage(RoundTemplates object) {
				// No images are used for these choices.
				return null;
			}

			@Override
			public String getLabel(RoundTemplates object) {
				switch (object) {
				case Division:
					return T.T("Sprid över hela spelordningen");
				case Round:
					return T.T("Sprid över omgångarna");
				case SM:
					return T.T("SM-slutspel");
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
		return T.T("Vilken spelordning skall användas?");
	}

	@Override
	public String getTipText() {
		return T.T("Välj spelordning");
	}

	@Override
	public void init() {
		Setting setting = wizard.getGeneralSetting(Settings.roundTemplate);
		// Null means nothing is stored yet for this edition's settings.
		String value = setting.get();
		if (value == null) {
			// Example: SettingsChapter adds this page only for league templates, so in that flow
			// an unset value becomes Round. Division is the default only when the page is used
			// with a template that has no league stage.
			if (wizard.getGameTemplate().contains(StageType.league)) {
				viewer.setSelection(new RoundTemplates[] {RoundTemplates.Round});
			} else {
				viewer.setSelection(new RoundTemplates[] {RoundTemplates.Division});
			}
		} else {
			// The stored string must be an exact RoundTemplates constant name, or valueOf throws
			// IllegalArgumentException.
			viewer.setSelection(new RoundTemplates[] {RoundTemplates.valueOf(value)});	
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
		// The local is named dealer but holds the round template. init always preselects one
		// value, so getSelected is expected to be non-null.
		RoundTemplates dealer = (RoundTemplates) viewer.getSelected();
		Setting setting = wizard.getGeneralSetting(Settings.roundTemplate);
		setting.set(dealer.toString());
	}
	
	
	private void validate() {
		
	}
	
	
}
