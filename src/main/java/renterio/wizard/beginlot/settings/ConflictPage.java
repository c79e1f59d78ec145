/*
 * A page where the user ticks which kinds of team clash to avoid. The choices are club, city,
 * country and shirt colour. createControl builds the viewer that init, leave and run all use, so
 * it has to run before them. init reads the conflicts general setting into an EnumCommaSet and
 * preselects it in the viewer. leave and run both write the current selection back into that same
 * setting.
 */
package renterio.wizard.beginlot.settings;

import common.EnumCommaSet;
import common.T;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import modules.common.iface.Setting;
import modules.cup.iface.RuleTemplate.Settings;
import modules.cup.impl.ClubUtils.Conflicts;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

import renterio.ChoiceViewer;
import renterio.ChoiceViewer.ChoiceHandler;
import renterio.Group;
import renterio.wizard.WizardPage;
import renterio.wizard.beginlot.BeginLotWizard;

public class ConflictPage extends WizardPage {
	/**
	 * The wizard that owns the general settings; this page reads and writes the conflicts setting
	 * through it.
	 */
	private BeginLotWizard wizard;
	/**
	 * Assigned only in createControl; init and save dereference it.
	 */
	private ChoiceViewer viewer;
	public ConflictPage(BeginLotWizard wizard) {
		this.wizard = wizard;
	}
	
	@Override
	public Control createControl(Group g) {
		// The style has no SWT.RADIO flag, unlike the other pages in this package, and save reads
		// the selection back as a list rather than as one value.
		viewer = g.createBody(ChoiceViewer.class, SWT.BORDER);
		viewer.setChoiceHandler(new ChoiceHandler<Conflicts>() {

			@Override
			public Conflicts[] getChoices() {
				// Only these four constants are offered; each needs a case in the three switches
				// below, or its text and image come back null.
				return new Conflicts[] {Conflicts.Club, Conflicts.City, 
						Conflicts.Country, Conflicts.Shirtcolor};
			}

			@Override
			public String getDescription(Conflicts object) {
				switch (object) {
				case City:
					return T.T("Undvik att två lag från samma stad spelar mot varandra");
				case Club:
					return T.T("Undvik att två lag från samma förening spelar mot varandra");
				case Country:
					return T.T("Undvik att två lag från samma land spelar mot varandra");
				case Shirtcolor:
					return T.T("Undvik att två lag med samma tröjfärg spelar mot varandra");	
				}
				// Reached only for a Conflicts constant with no case above.
				return null;
			}

			@Override
			public String getImage(Conflicts object) {
				switch (object) {
				case City:
					return "images/city.png";
				case Club:
					return "images/club.png";
				case Country:
					return "images/country.png";
				case Shirtcolor:
					return "images/shirtColor.png";
				}
				return null;
			}

			@Override
			public String getLabel(Conflicts object) {
				switch (object) {
				case City:
					return T.T("Stad");
				case Club:
					return T.T("Förening");
				case Country:
					return T.T("Land");
				case Shirtcolor:
					return T.T("Tröjfärg");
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
		return T.T("Välj vilka krockar som ska undvikas");
	}

	@Override
	public String getTipText() {
		return T.T("Här kan du välja vilka krockar som ska undvikas i turneringen. Detta innebär att Cup Manager försöker undvika att vissa lag hamnar i samma grupp i ett gruppspel eller spelar mot varandara tidigt i ett slutspel.\n\nOm det inte går att undvika att flera lag hamnari samma grupp kommer Cup Manager istället attbalansera lagen så att det blir så få krockar som möjligt.");
	}

	@Override
	public void init() {
		Setting setting = wizard.getGeneralSetting(Settings.conflicts);
		EnumCommaSet<Conflicts> conflicts = new EnumCommaSet<>(Conflicts.class, setting);
		// An empty stored set is treated like no value at all, so every Conflicts value is
		// preselected. An earlier save with nothing ticked therefore reopens with everything
		// ticked.
		if (conflicts.isEmpty()) conflicts.addAll(Arrays.asList(Conflicts.values()));
		// toArray yields an Object[], which is passed straight to the viewer.
		viewer.setSelection(conflicts.toArray());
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
		List<Conflicts> conflicts = viewer.getSelection();
		// Sorting puts the values in enum declaration order, so the same ticks are added in the
		// same order whatever order they were clicked in.
		Collections.sort(conflicts);
		Setting setting = wizard.getGeneralSetting(Settings.conflicts);
		// The set is built over the same Setting that init read, so clearing it and adding the
		// selection replaces the stored conflicts.
		EnumCommaSet<Conflicts> set = new EnumCommaSet<>(Conflicts.class, setting);
		// Without clear, a conflict the user unticked would still be in the set after addAll.
		set.clear();
		set.addAll(conflicts);
	}
	
	
	private void validate() {
		
	}
}
