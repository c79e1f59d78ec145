/*
 * A page that offers to reuse the settings of an earlier edition or to enter new ones. The choices
 * are one entry per earlier edition from SettingsChapter's query, plus a final entry with no
 * edition that means new settings. save passes the chosen edition, or null, to the wizard and
 * rebuilds the settings chapter behind this page. It adds the individual settings pages only when
 * new settings are chosen. In both cases it refreshes the category chapter if that chapter exists.
 */
package renterio.wizard.beginlot.settings;

import common.T;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Edition;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

import renterio.ChoiceViewer;
import renterio.ChoiceViewer.ChoiceHandler;
import renterio.Group;
import renterio.wizard.WizardPage;
import renterio.wizard.beginlot.BeginLotWizard;
import renterio.wizard.beginlot.categories.CategoryChapter;

public class UseOldPage extends WizardPage {
	private BeginLotWizard wizard;
	private ChoiceViewer viewer;
	/**
	 * Supplied by SettingsChapter.refresh, which creates this page only when the list is
	 * non-empty, so get(0) in init and getChoices is safe.
	 */
	private List<Edition> originals;
	
	/**
	 * A null edition stands for the new settings entry; single switches to wording used when
	 * exactly one earlier edition exists.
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
			if (object instanceof Choice) {
				Choice choice = (Choice) object;
				// Two choices with no edition are equal to each other.
				if (choice.edition == null) {
					return edition == null;
				} else {
					return choice.edition.equals(edition);
				}
			}
			return false;
		}
	}
	
	public UseOldPage(BeginLotWizard wizard, List<Edition> originals) {
		this.wizard = wizard;
		this.originals = originals;
	}
	
	@Override
	public Control createControl(Group g) {
		viewer = g.createBody(ChoiceViewer.class, SWT.BORDER | SWT.RADIO);
		viewer.setChoiceHandler(new ChoiceHandler<Choice>() {
			@Override
			public Choice[] getChoices() {
				// Example: with one earlier edition there are two choices, that edition marked
				// single plus the new settings entry. With three editions there are four choices,
				// none marked single.
				if (originals.size() == 1) {
					return new Choice[] {new Choice(originals.get(0), true), new Choice(null, false)};
				} else {
					List<Choice> choices = new ArrayList<Choice>();
					for (Edition e : originals) {
						choices.add(new Choice(e, false));
					}
					choices.add(new Choice(null, false));
					return choices.toArray(new Choice[choices.size()]);
				}
			}

			@Override
			public String getDescription(Choice choice) {
				if (choice.edition == null) {
					return T.T("Ställ in nya inställningar till denna utgåvan");
				}
				if (choice.single) {
					return T.T("Återanvänd inställningarna du använde i den förra utgåvan");
				} else {
					// The edition's display name is read from the name map under the key name and
					// inserted in place of X.
					String en = choice.edition.getName().get("name");
					return T.T("Återanvänd inställningarna som användes under X", en);
				}
			}

			@Override
			public String getImage(Choice choice) {
				return null;
			}

			@Override
			public String getLabel(Choice choice) {
				if (choice.edition == null) {
					return T.T("Nya inställningar");
				} else if (choice.single) {
					return T.T("Tidigare inställningar");
				} else {
					String en = choice.edition.getName().get("name");
					return T.T("Återanvänd X", en);
				}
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
		return T.T("Vill du använda samma inställningar?");
	}

	@Override
	public String getTipText() {
		return T.T("Välj om du vill använda samma inställningar som en tidigare utgåva.");
	}

	@Override
	public void init() {
		if (wizard.getOldEdition() == null) {
			// With no edition chosen yet, the first entry in originals is preselected, which is
			// the newest by the query's order.
			viewer.setSelection(new Choice[] {new Choice(originals.get(0), false)});
		} else {
			// A previous choice is restored by matching on the edition through Choice.equals.
			viewer.setSelection(new Choice[] {new Choice(wizard.getOldEdition(), false)});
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
		// init always sets a selection, so choice is expected to be non-null.
		Choice choice = (Choice) viewer.getSelected();
		if (choice.edition == null) {
			wizard.useOldEdition(null);
			// The settings chapter's later pages are torn down before addSettings appends fresh
			// ones, so saving this page several times does not stack duplicate settings pages.
			wizard.getChapter(SettingsChapter.class).tearPages(1);
			wizard.getChapter(SettingsChapter.class).addSettings();
			
			// The category chapter is optional in this wizard, so it is refreshed only when
			// present.
			if (wizard.getChapter(CategoryChapter.class) != null) {
				// update the categories
				wizard.getChapter(CategoryChapter.class).refresh();
			}
		} else {
			// When an earlier edition is reused, no individual settings pages are added back after
			// the teardown.
			wizard.useOldEdition(choice.edition);
			wizard.getChapter(SettingsChapter.class).tearPages(1);
			// update the categories
			if (wizard.getChapter(CategoryChapter.class) != null) {
				wizard.getChapter(CategoryChapter.class).refresh();
			}
		}
	}

	private void validate() {
		
	}
	
}
