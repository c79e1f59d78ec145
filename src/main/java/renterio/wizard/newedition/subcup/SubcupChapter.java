/*
 * Wraps the sport-selection page in a wizard chapter and draws a summary of the sports the wizard
 * holds. The summary is a bordered column with a bold title, then a row with one small
 * icon-and-name column per sport, framed by hidden placeholder labels.
 */
package renterio.wizard.newedition.subcup;

import common.T;

import java.awt.Image;

import modules.cup.iface.Sport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.newedition.CreateEditionWizard;

/**
 * Ett kapitel för att välja vilka sporter som ska finnas i turneringen.
 */
public class SubcupChapter extends WizardChapter {

	private CreateEditionWizard wizard;
	
	public SubcupChapter(CreateEditionWizard wizard) {
		this.wizard = wizard;
		appendPages(new SubcupPage(wizard));
	}
	
	@Override
	protected Image loadButtonImage() {
		return GUI.getImage("");
	}
	
	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[1];
	}
	
	@Override
	public String getButtonLabel() {
		return T.T("Sporter");
	}
	
	@Override
	public Control createSummary(ColumnGrid cg) {
		// The grid passed in only hosts this bordered body; cg is reused below as the per-sport
		// column, so everything after this line lands inside body.
		ColumnGrid body = cg.createControl(ColumnGrid.class, SWT.BORDER, false);
		GUI.highlight(body);
		CLabel label = body.createControl(CLabel.class, SWT.CENTER, false);
		label.setText(getButtonLabel());
		GUI.setBold(label);
		GUI.highlight(label);
		RowGrid rg = body.createControl(RowGrid.class, 0, false);
		GUI.highlight(rg);
		rg.createControl(CLabel.class, 0, true).setVisible(false);
		// Reads the sports stored in the wizard, which SubcupPage.save fills, so an empty list
		// leaves only the two placeholder labels in the row.
		for (Sport s : wizard.getSports()) {
			cg = rg.createControl(ColumnGrid.class, 0, true);
			String name = s.getName().get("name");
			org.eclipse.swt.graphics.Image image = null;
			// Football matches as a substring in either case, while matches() needs the whole name
			// to equal the word, so "Basket" gets an icon but "Basket 3x3" would not; any other
			// name leaves image null and the icon label stays empty.
			if (name.contains("fotboll") || name.contains("Fotboll"))
				image = GUI.loadImage("images/fotball_small.png", true);
			else if (name.matches("Basket"))
				image = GUI.loadImage("images/basketball_small.png", true);
			else if (name.matches("Innebandy"))
				image = GUI.loadImage("images/floorball_small.png", true);
			else if (name.matches("Volleyboll"))
				image = GUI.loadImage("images/volleyball_small.png", true);
			else if (name.matches("Handboll"))
				image = GUI.loadImage("images/handball_small.png", true);
			cg.removeMargins();
			cg.removeSpacing();
			// Hidden labels on both sides of the icon label place the icon between them, above the
			// name label added to cg.
			RowGrid r = cg.createControl(RowGrid.class, 0, false);
			r.removeMargins();
			r.removeSpacing();
			r.createControl(CLabel.class, 0, true).setVisible(false);
			label = r.createControl(CLabel.class, SWT.NONE, false);
			label.setImage(image);
			GUI.highlight(label);
			GUI.highlight(r);
			r.createControl(CLabel.class, 0, true).setVisible(false);
			label = cg.createControl(CLabel.class, SWT.CENTER, false);
			label.setText(name);
			GUI.setSmall(label);
			GUI.highlight(label);
		}
		rg.createControl(CLabel.class, 0, true).setVisible(false);
		return body;
	}
	
	@Override
	public boolean hasSummary() {
		return true;
	}

}
