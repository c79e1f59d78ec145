/*
 * Wizard chapter that holds a single EditionPage and supplies its button label and colour. Its
 * summary reads the name and calendar back from the shared CreateEditionWizard, so it shows
 * whatever that page stored.
 */
package renterio.wizard.newedition.edition;

import common.T;

import java.awt.Image;
import java.text.SimpleDateFormat;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.newedition.CreateEditionWizard;

public class EditionChapter extends WizardChapter
{
	private CreateEditionWizard wizard;
	
	public EditionChapter(CreateEditionWizard w)
	{
		wizard = w;
		// The page receives the same wizard instance, so the values it stores through setName and
		// setCalendar are the ones createSummaryItems reads.
		appendPages(
				new EditionPage(wizard)
				);
	}

	@Override
	protected Image loadButtonImage()
	{
		return null;
	}

	@Override
	public Color getButtonColor()
	{
		// Uses the first colour of GUI.getSystemTriade for the chapter button.
		return GUI.getSystemTriade()[0];
	}
	
	@Override
	public String getButtonLabel()
	{
		return T.T("Skapa utgåva");
	}
	
	@Override
	public void createSummaryItems(ColumnGrid grid)
	{
		InputGrid ig = grid.createControl(InputGrid.class, 0, true);
		ig.setSpacing(0);
		GUI.highlight(ig);

		CLabel label = ig.createInputControl(T.T("Namn:"), CLabel.class, 0);
		label.setText(wizard.getName());
		GUI.highlight(label);

		// The quoted 'v' is literal text, followed by the week of the year and the year; week 5
		// prints as "v.5" followed by the four-digit year.
		SimpleDateFormat sdf = new SimpleDateFormat("'v'.w yyyy");
		label = ig.createInputControl(T.T("Startvecka:"), CLabel.class, 0);
		// wizard.getCalendar must be non-null when the summary is built.
		label.setText(sdf.format(wizard.getCalendar().getTime()));
		GUI.highlight(label);
	}

	@Override
	public boolean hasSummary()
	{
		return true;
	}

}
