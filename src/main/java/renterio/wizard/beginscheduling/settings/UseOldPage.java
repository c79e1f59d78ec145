/*
 * Lets the user reuse the settings of an earlier edition with the same origin, or start with new
 * settings. Each choice wraps an edition, and a null edition means new settings. save passes the
 * choice to the wizard. It then rebuilds the settings chapter's pages and refreshes
 * CategoryChapter, which decides which classes still need a settings page. originals must not be
 * empty.
 */
package renterio.wizard.beginscheduling.settings;

import common.T;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Edition;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

import renterio.ChoiceViewer;
import renterio.Group;
import renterio.wizard.WizardPage;
import renterio.wizard.beginscheduling.BeginSchedulingWizard;
import renterio.wizard.beginscheduling.categories.CategoryChapter;

/**
 * Om man gjort samma tävling tidigare kan man starta med ursprungliga inställningar från den
 *
 */
public class UseOldPage extends WizardPage {

	private BeginSchedulingWizard wizard;
	private ChoiceViewer viewer;
	private List<Edition> originals;

	/**
	 * The single flag only changes the wording when exactly one earlier edition exists.
	 */
	private static class Choice { 
		public Edition edition;
		public boolean single;
		public Choice(Edition edition, boolean single) { 
			this.edition = edition;
			this.single = single;
		}
		@Override
		public boolean equals(Object object) {
			if(object instanceof Choice) { 
				Choice choice = (Choice) object;
				if(choice.edition == null)
					return this.edition == null;
				return choice.edition.equals(this.edition);
			}
			return false;
		}
	}
	
	public UseOldPage(BeginSchedulingWizard wizard, List<Edition> originals) {
		this.wizard = wizard;
		this.originals = originals;
	}
	
	public Control createControl(Group g) {

		viewer = g.createBody(ChoiceViewer.class, SWT.BORDER|SWT.RADIO);
		viewer.setChoiceHandler(new ChoiceViewer.ChoiceHandler<Choice>() {

			public Choice[] getChoices() {
				// A single earlier edition gives two choices, for example: reuse it, or start new.
				if(originals.size() == 1)
					return new Choice[] { new Choice(originals.get(0), true), new Choice(null, false) };
				List<Choice> choices = new ArrayList<Choice>();
				// Otherwise there is one choice per edition, in list order, followed by the
				// new-settings choice.
				for(Edition e : originals)
					choices.add(new Choice(e, false));
				choices.add(new Choice(null, false));
				return choices.toArray(new Choice[choices.size()]);
			}

			public String getDescription(Choice choice) {
				if(choice.edition == null)
					return T.T("Ställ in nya inställningar till denna utgåvan");
				if(choice.single)
					return T.T("Återanvänd inställningarna du använde i den förra utgåvan");
				String en = choice.edition.getName().get("name");
				return T.T("Återanvänd inställningarna som användes under X", en);
			}

			public String getImage(Choice object) {
				return null;
			}

			public String getLabel(Choice choice) {
				if(choice.edition == null)
					return T.T("Nya inställningar");
				if(choice.single)
					return T.T("Tidigare inställningar");
				String en = choice.edition.getName().get("name");
				return T.T("Återanvänd X", en);
			}
		});
		
		return viewer;
	}

	public String getLabel() {
		return T.T("Vill du använda samma inställningar?");
	}

	public String getTipText() {

		return T.T("Välj om du vill använda samma inställningar som en tidigare utgåva.");
	}
	
	public void init() {
		// Without a previous pick, the first original is preselected. SettingsChapter's query
		// sorts originals newest start date first, so this is the latest edition.
		if(wizard.getOldEdition() == null)
			viewer.setSelection(new Choice[] { new Choice(originals.get(0), false) });
		else
			viewer.setSelection(new Choice[] { new Choice(wizard.getOldEdition(), false) });
		
		validate();
	}

	public boolean leave() {
		save();
		return true;
	}

	public boolean run() {
		save();
		return true;
	}

	/**
	 * tearPages(1) is called before any pages are added, so each save rebuilds the settings pages
	 * from the current choice instead of adding to the pages an earlier save left.
	 */
	private void save() {
		Choice choice = (Choice) viewer.getSelected();
		if(choice.edition == null) { 
			wizard.useOldEdition(null);
			wizard.getChapter(SettingsChapter.class).tearPages(1);
			// RoundTemplatePage is added only for new settings. When an old edition is reused, its
			// settings are taken as they are.
			wizard.getChapter(SettingsChapter.class).addSettings();
			// CategoryChapter is refreshed in both branches, because its pages depend on whether
			// wizard.getOldEdition() is null.
			wizard.getChapter(CategoryChapter.class).refresh();
		}
		else { 
			wizard.useOldEdition(choice.edition);
			wizard.getChapter(SettingsChapter.class).tearPages(1);
			wizard.getChapter(CategoryChapter.class).refresh();
		}
	}

	private void validate() {
	}

	public boolean isHidden() {
		return false;
	}
	
}
