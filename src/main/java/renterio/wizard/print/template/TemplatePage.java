/*
 * Builds a wizard page that embeds the Swing TemplateChooser into SWT through an AWT frame, under
 * a header and a gray note on simplified previews, with an optional red warning banner shown both
 * above and below it. createPage must run before init, leave or run, because they use the viewer
 * it creates. init starts the previews. leave and run refuse to go on while the report's chosen
 * template has an error, and otherwise release the preview printers.
 */
package renterio.wizard.print.template;

import common.T;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JScrollPane;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.dialog.MessageDialog;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.print.PrintWizard;

public class TemplatePage implements IWizardPage {

	private PrintWizard wizard;
	/**
	 * Stays null until createPage builds it.
	 */
	private TemplateChooser viewer;

	public TemplatePage(PrintWizard wizard) {
		super();
		this.wizard = wizard;
	}

	@Override
	public void init() {
		// Lägg in utskriften
		viewer.init();
	}

	@Override
	public boolean leave() {
		// hasError becomes true through markError when a preview print fails, so such a template
		// keeps the user on this page after showing the message.
		if (wizard.getReport().getTemplate().hasError()) {
			MessageDialog.openMessage(
					T.T("Fel i mallen"),
					T.T("Du kan inte skriva ut mallen eftersom den innehåller ett fel!"));
			return false;
		}
		viewer.dispose();
		return true;
	}

	@Override
	public boolean run() {
		// Applies the same check as leave when the wizard runs from this page.
		if (wizard.getReport().getTemplate().hasError()) {
			MessageDialog.openMessage(
					T.T("Fel i mallen"),
					T.T("Du kan inte skriva ut mallen eftersom den innehåller ett fel!"));
			return false;
		}
		viewer.dispose();
		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public Control createPage(Composite parent) {

		ColumnGrid cg = new ColumnGrid(parent, 0);

		String warningText = wizard.getWarningText();

		// The banner is added only for a non-blank warning and is repeated after the chooser.
		if (!StringUtils.isBlank(warningText)) {
			CLabel l = cg.createControl(CLabel.class, SWT.NONE, false);
			l.setBackground(GUI.SWTColor(new RGB(255, 0, 0)));
			l.setText(warningText);
			l.setForeground(GUI.SWTColor(new RGB(255, 255, 255)));
			GUI.setBold(l);
			l.setMargins(5, 5, 2, 5);
			GUI.setMedium(l);
		}

		CLabel headerLabel = cg.createControl(CLabel.class,
				SWT.CENTER, false);
		headerLabel.setText(T.T("Utskrifter"));
		GUI.setLarge(headerLabel);

		headerLabel = cg.createControl(CLabel.class,
				SWT.CENTER, false);
		headerLabel
				.setText(T.T("Bilderna visar exempel som är förenklade av prestandaskäl. Den verkliga utskriften kan se annorlunda ut!"));
		GUI.setGray(headerLabel);

		Composite embeddedComposite = cg.createControl(Composite.class,
				SWT.CENTER | SWT.BORDER, true);
		// Bridges the SWT composite to an AWT frame so the Swing scroll pane can be hosted inside
		// it.
		java.awt.Frame swingFrame = SWT_AWT.new_Frame(embeddedComposite);
		swingFrame.setBackground(java.awt.Color.WHITE);

		viewer = new TemplateChooser(wizard.getReport(), wizard);

		// Only vertical scrolling is allowed, so the four-column grid fits the viewport width and
		// extra rows scroll.
		JScrollPane p = new JScrollPane(viewer,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		p.setMaximumSize(new Dimension(200, 200));
		p.setBackground(Color.WHITE);

		swingFrame.add(p);

		if (!StringUtils.isBlank(warningText)) {
			CLabel l = cg.createControl(CLabel.class, SWT.NONE, false);
			l.setBackground(GUI.SWTColor(new RGB(255, 0, 0)));
			l.setText(warningText);
			l.setForeground(GUI.SWTColor(new RGB(255, 255, 255)));
			GUI.setBold(l);
			l.setMargins(5, 5, 2, 5);
			GUI.setMedium(l);
		}

		return cg;
	}
}
