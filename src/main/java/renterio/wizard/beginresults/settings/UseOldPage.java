/*
 * Shows a radio list for picking an earlier edition whose settings are reused, or for starting
 * with new settings, and writes the pick back to the wizard. The candidate editions come from
 * SettingsChapter in query order. createControl must run before init, because init and save use
 * the viewer it creates. Both leave and run call save, which records the edition on the wizard,
 * trims the settings chapter and refreshes the category chapter.
 */
package renterio.wizard.beginresults.settings;

import common.T;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Edition;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

import renterio.ChoiceViewer;
import renterio.Group;
import renterio.wizard.WizardPage;
import renterio.wizard.beginresults.BeginResultsWizard;
import renterio.wizard.beginresults.categories.CategoryChapter;

public class UseOldPage extends WizardPage {
	
	/**
	 * One radio option: a null edition stands for new settings, and single is set only when
	 * exactly one candidate exists, which changes just the label and description texts.
	 */
	private static class Choice {
		public Edition edition;
		public boolean single;
		public Choice(Edition edition, boolean single) {
			this.edition = edition;
			this.single = single;
		}
		/**
		 * Equality looks only at the edition and ignores single, so the selection built in init
		 * with single false still matches the single option returned by getChoices.
		 */
		@Override
		public boolean equals(Object object) {
			if (object instanceof Choice) {
				Choice choice = (Choice) object;
				if (choice.edition == null) return edition == null;
				return choice.edition.equals(edition);	
			}
			return false;
		}
	}

	private BeginResultsWizard wizard;
	private ChoiceViewer viewer;
	private List<Edition> originals;
	

	public UseOldPage(BeginResultsWizard wizard, List<Edition> originals) {
		this.wizard = wizard;
		this.originals = originals;
	}
	
	@Override
	public Control createControl(Group g) {
		viewer = g.createBody(ChoiceViewer.class, SWT.BORDER | SWT.RADIO);
		viewer.setChoiceHandler(new ChoiceViewer.ChoiceHandler<Choice>() {
			
			@Override
			public Choice[] getChoices() {
				// One candidate gives two options: a generic previous-settings entry and new
				// settings. Two or more give one option per edition, labelled with its name, with
				// new settings always last.
				if(originals.size() == 1) {
					return new Choice[] {
							new Choice(originals.get(0), true),
							new Choice(null, false)
					};
				}
				else {
					List<Choice> choices = new ArrayList<Choice>();
					for(Edition e : originals) {
						choices.add(new Choice(e, false));
					}
					choices.add(new Choice(null, false));
					return choices.toArray(new Choice[choices.size()]);
				}
			}
			
			@Override public String getLabel(Choice choice) {
				if (choice.edition == null) {
					return T.T("Nya inställningar");
				}
				if(choice.single) {
					return T.T("Tidigare inställningar");
				}
				String en = choice.edition.getName().get("name");
				return T.T("Återanvänd X", en);
			}
			@Override
			public String getImage(Choice choice) {
				return null;
			}
			@Override
			public String getDescription(Choice choice) {
				if (choice.edition == null) {
					return T.T("Ställ in nya inställningar till denna utgåvan");
				}
				if(choice.single) {
					return T.T("Återanvänd inställningarna du använde i den förra utgåvan");
				}
				
				String en = choice.edition.getName().get("name");
				return T.T("Återanvänd inställningarna som användes under X", en);
			}
		});
		return viewer;
	}

	@Override
	public String getLabel() {
		return T.T("Vill du använda samma inställningar?");
	}

	@Override
	public String getTipText() {
		return T.T("Välj om du vill använda samma inställningar som en tidigare utgåva.");
	}

	@Override
	public void init() {
		// With no old edition recorded yet, the newest candidate is preselected; originals is
		// never empty here because SettingsChapter only adds this page when it is not.
		if (wizard.getOldEdition() == null) {
			viewer.setSelection(new Choice[] { new Choice(originals.get(0), false)});
		}
		else {
			viewer.setSelection(new Choice[] { new Choice(wizard.getOldEdition(), false)});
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
		// The cast and field access assume the viewer has a selection, which init sets.
		Choice choice = (Choice) viewer.getSelected();
		// New settings: the old edition is cleared and settings pages are added again. Reuse: no
		// settings pages are added. In both cases useOldEdition runs before the category chapter
		// refresh, so that refresh sees the updated wizard state.
		if (choice.edition == null) {
			wizard.useOldEdition(null);
			wizard.getChapter(SettingsChapter.class).tearPages(1);
			wizard.getChapter(SettingsChapter.class).addSettings();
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

	@Override
	public boolean isHidden() {
		return false;
	}
	

}
