/*
 * Shows a radio choice between three RoundTemplates. The choice is stored as the general setting
 * roundTemplate. init loads the stored value, or a default when none is stored. Leaving the page
 * and running the wizard both write the current selection back through save.
 */
package renterio.wizard.beginscheduling.settings;

import common.T;

import modules.common.iface.Setting;
import modules.cup.iface.RuleTemplate.RoundTemplates;
import modules.cup.iface.RuleTemplate.Settings;
import modules.cup.iface.Stage.StageType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

import renterio.ChoiceViewer;
import renterio.Group;
import renterio.wizard.WizardPage;
import renterio.wizard.beginscheduling.BeginSchedulingWizard;

/**
 * Sida där man väljer spelordning mellan lagen i grupperna
 *
 */
public class RoundTemplatePage extends WizardPage {

	private ChoiceViewer viewer;
	private BeginSchedulingWizard wizard;

	public RoundTemplatePage(BeginSchedulingWizard wizard) { 
		this.wizard = wizard;
	}
	
	public Control createControl(Group g) {

		viewer = g.createBody(ChoiceViewer.class, SWT.BORDER|SWT.RADIO);
		viewer.setChoiceHandler(new ChoiceViewer.ChoiceHandler<RoundTemplates>() {

			// Only these three constants are offered. The other methods return null for any
			// constant not listed here.
			public RoundTemplates[] getChoices() {
				return new RoundTemplates[] { RoundTemplates.Division, RoundTemplates.Round, RoundTemplates.SM };
			}

			public String getDescription(RoundTemplates object) {
				switch(object) { 
				// The returned texts are used as translation keys by T.T, so changing a text needs
				// the translation changed with it.
				case Division: return T.T("Sprid lagen så att deras matcher blir så utspridda som möjligt");
				case Round: return T.T("Sprid lagen i spelordningen så att de spelar på olika platser i varje runda");
				case SM: return T.T("Spelordningen som används i SM-slutspelen");
				}
				return null;
			}

			public String getImage(RoundTemplates object) {
				return null;
			}

			public String getLabel(RoundTemplates object) {
				switch(object) { 
				case Division: return T.T("Sprid över hela spelordningen");
				case Round: return T.T("Sprid över omgångarna");
				case SM: return T.T("SM-slutspel");
				}
				return null;
			}
		});
		
		return viewer;
	}

	public String getLabel() {
		return T.T("Vilken spelordning skall användas?");
	}

	public String getTipText() {

		return T.T("Här kan du välja vilken spelording som ska användas mellan lagen i grupperna. Spelordningen avgör i vilken ordning gruppens matcher kommer att spelas." +
			"\n\n" +
			"Sprid över hela spelordningen\n" +
			"Använder amn den här spelordningen kommer lagens matcher att spridas så gott det går över hela spelordningen. " +
			"Det innebär att man kan schemalägga alla matcherna direkt efter varandra utan att ett lag behöver spela två matcher utan paus. " +
			"Vid gruppstorlekar med färre än 5 lag, kommer det emellertid inte gå att undvika." +
			"\n\n" +
			"Sprid över omgångarna\n" +
			"Med den här spelordningen sprids ett lags matcher inom varje omgång. Det leder till att laget kommer att spela på olika plats i de olika omgångarna. " +
			"Spelornindgen kommer däremot inte se till att alla matcher i hela spelorndingen kan spelas efter varandra. Placeras omgångarna precis efter varandra " +
			"i spelschemat kan alltså ett lag spela två matcher utan paus." +
			"\n\n" +
			"SM-slutspel\n" +
			"Spelordningen som används under Svenska Handbollsföreningens ungdoms-SM-slutspel.");
	}
	
	/**
	 * A stored value must be the name of a RoundTemplates constant, because valueOf throws for any
	 * other string.
	 */
	public void init() {
		Setting setting = wizard.getGeneralSetting(Settings.roundTemplate);
		String value = setting.get();
		if(value == null) { 
			// With no stored value, a game template that contains a league stage defaults to
			// Round, and any other template defaults to Division.
			if(wizard.getGameTemplate().contains(StageType.league))
				viewer.setSelection(new RoundTemplates[] { RoundTemplates.Round });
			else 
				viewer.setSelection(new RoundTemplates[] { RoundTemplates.Division });
		}
		else
			viewer.setSelection(new RoundTemplates[] { RoundTemplates.valueOf(value) });
		// The validate method has an empty body.
		validate();
	}

	/**
	 * Saving on leave means the setting is written even when the user only moves to another page.
	 */
	public boolean leave() {
		save();
		return true;
	}

	public boolean run() {
		save();
		return true;
	}

	private void save() {
		// The viewer is always given a selection in init, so a non-null choice is expected here.
		RoundTemplates roundTemplate = (RoundTemplates) viewer.getSelected();
		Setting setting = wizard.getGeneralSetting(Settings.roundTemplate);
		// The value is stored with toString so that init can read it back with valueOf.
		setting.set(roundTemplate.toString());
	}

	private void validate() {
	}

	public boolean isHidden() {
		return false;
	}
	
}
