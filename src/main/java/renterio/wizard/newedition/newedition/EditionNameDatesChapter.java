/*
 * Groups the name-and-dates page and the edition construction page into one wizard chapter and
 * draws its summary. The summary shows the edition name, then either the start week when the
 * wizard has no days or the date of the first play day.
 */
package renterio.wizard.newedition.newedition;

import common.T;
import common.Util;

import java.awt.Image;
import java.text.SimpleDateFormat;

import modules.cup.iface.EditionDay;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.util.GUI;
import renterio.wizard.WizardChapter;

public class EditionNameDatesChapter extends WizardChapter {

	private NewCreateEditionWizard wizard;

	public EditionNameDatesChapter(NewCreateEditionWizard wizard) {
		this.wizard = wizard;
		appendPages(new EditionNameDatesPage(wizard));
		appendPages(new ConstructEditionPage(wizard));
	}

	@Override
	protected Image loadButtonImage() {
		// No image is loaded for this chapter's button.
		return null;
	}

	@Override
	public Color getButtonColor() {
		// The button takes the first color of the system triade.
		return GUI.getSystemTriade()[0];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Grundläggande");
	}

	@Override
	public void createSummaryItems(ColumnGrid grid) {
		InputGrid ig = grid.createControl(InputGrid.class, 0, true);
		ig.setSpacing(0);
		GUI.highlight(ig);
		CLabel label = ig.createInputControl(T.T("Namn:"), CLabel.class, 0);
		label.setText(wizard.getEdition().getNameString());
		GUI.highlight(label);

		// With no days, the start date is shown as a week number and year, e.g. "v.12" followed by
		// the year.
		if (wizard.getDays().isEmpty()) {
			SimpleDateFormat sdf = new SimpleDateFormat("'v'.w yyyy");
			label = ig.createInputControl(T.T("Startvecka:"), CLabel.class, 0);
			label.setText(sdf.format(wizard.getEdition().getStartDate()));
			GUI.highlight(label);
		} else {
			// Otherwise the first play day of the edition is shown with weekday, day/month and
			// year.
			EditionDay firstPlayDay = Util.first(wizard.getEdition().getPlayDays());
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd/MM yyyy");
			label = ig.createInputControl(T.T("Första matcherna spelas:"), CLabel.class, 0);
			label.setText(sdf.format(firstPlayDay.getDate()));
			GUI.highlight(label);
		}
	}

	@Override
	public boolean hasSummary() {
		return true;
	}
}
