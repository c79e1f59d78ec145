/*
 * Lets the user pick one or more sports for a new edition and writes the choice back into the
 * wizard. createControl builds one clickable SportControl per row of the sports view and keeps
 * them in scs, which init then needs in order to preselect sports. Each click toggles a control's
 * selected flag and revalidates, setting or clearing the wizard's error message. Leaving or
 * running the page is refused with a dialog while nothing is selected; otherwise save replaces the
 * wizard's sports with the selection.
 */
package renterio.wizard.newedition.subcup;

import common.T;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;
import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.dialog.MessageDialog;
import renterio.util.GUI;
import renterio.wizard.WizardPage;
import renterio.wizard.newedition.CreateEditionWizard;

public class SubcupPage extends WizardPage {

	private static final Query getSports = new Query(SubcupPage.class, 1,
			"SELECT * FROM cm.entityView_sports\n");

	/**
	 * Canvas for one sport that toggles its selection on click and draws a frame and icon while
	 * hovered or selected.
	 */
	public static class SportControl extends Canvas {

		private CLabel label;
		private Color white;
		private Color hooverColor;
		private Color selectedColor;
		private Image image;
		private boolean hoover;
		private boolean selected;
		private Sport sport;
		private SubcupPage page;

		public SportControl(Composite parent, int style) {
			super(parent, style | SWT.DOUBLE_BUFFERED);
			this.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					// Frame and icon are drawn at alpha 90 of 255, inset 60 pixels on each side,
					// so a control 300 wide gets a frame from x 60 that is 180 wide; when both
					// hovered and selected, the selected colour is drawn last and shows on top.
					e.gc.setAlpha(90);
					e.gc.setLineWidth(2);
					if (hoover) {
						e.gc.setForeground(hooverColor);
						e.gc.drawRectangle(60, 1, getBounds().width - 120, getBounds().height - 2);
						if (image != null)
							e.gc.drawImage(image, 60, 1);
					}
					if (selected) {
						e.gc.setForeground(selectedColor);
						e.gc.drawRectangle(60, 1, getBounds().width - 120, getBounds().height - 2);
						if (image != null)
							e.gc.drawImage(image, 60, 1);
					}
				}
			});
			white = GUI.SWTColor(SWT.COLOR_WHITE);
			hooverColor = GUI.SWTColor(new RGB(255, 200, 0));
			selectedColor = GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND);
			setBackground(white);
			GUI.disposer(this, white);
			this.addMouseTrackListener(new MouseTrackAdapter() {
				@Override
				public void mouseEnter(MouseEvent event) {
					hoover = true;
					redraw();
				}
				@Override
				public void mouseExit(MouseEvent event) {
					hoover = false;
					redraw();
				}
			});
			this.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					// page is assigned only in setSport, so this expects setSport to have run;
					// validating here makes the error message follow the new selection at once.
					selected = !selected;
					page.validate();
					redraw();
				}
			});
		}

		public void setSport(Sport sport, SubcupPage p) {
			String name = sport.getAlphaName();
			this.sport = sport;
			page = p;
			// Both handball variants share one icon; names matching none of the words keep image
			// null, and the paint listener then draws the frame only.
			if (name.contains("fotboll") || name.contains("Fotboll"))
				image = GUI.loadImage("images/fotball_small.png", true);
			else if (name.matches("Basket"))
				image = GUI.loadImage("images/basketball_small.png", true);
			else if (name.matches("Innebandy"))
				image = GUI.loadImage("images/floorball_small.png", true);
			else if (name.matches("Volleyboll"))
				image = GUI.loadImage("images/volleyball_small.png", true);
			else if (name.matches("Beachhandboll"))
				image = GUI.loadImage("images/handball_small.png", true);
			else if (name.matches("Handboll"))
				image = GUI.loadImage("images/handball_small.png", true);
			label = new CLabel(this, SWT.CENTER);
			label.setBackground(white);
			GUI.setMedium(label);
			label.setText(name);
			label.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
			// SWT does not pass the label's mouse events on to the canvas, so the label repeats
			// the hover and click handling; without it, pointing at the name would neither
			// highlight nor toggle.
			label.addMouseTrackListener(new MouseTrackAdapter() {
				@Override
				public void mouseEnter(MouseEvent event) {
					hoover = true;
					redraw();
				}
				@Override
				public void mouseExit(MouseEvent event) {
					hoover = false;
					redraw();
				}
			});
			setLayout(new GridLayout(1, false));
			GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
			label.setLayoutData(data);
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					selected = !selected;
					redraw();
					page.validate();
				}
			});
		}

		public Entity getSport() {
			return sport;
		}

	}

	/**
	 * One control per sport from the latest createControl, in query order; init, validate and
	 * getSelectedSports all walk this list.
	 */
	private List<SportControl> scs = new ArrayList<SportControl>();
	private CreateEditionWizard wizard;
	private Color white;
	
	public SubcupPage(CreateEditionWizard wizard) {
		this.wizard = wizard;
	}

	@Override
	public Control createControl(Group g) {
		// Clearing first keeps controls from an earlier build out of the list when the page body
		// is created again.
		scs.clear();
		white = GUI.SWTColor(SWT.COLOR_WHITE);
		GUI.disposer(g, white);
		ColumnGrid grid = g.createBody(ColumnGrid.class, SWT.BORDER);
		grid.setBackground(white);
		grid.createControl(CLabel.class, 0, true).setVisible(false);
		for (Sport s : getSports.getEntities(Sport.class)) {
			SportControl sc = grid.createControl(SportControl.class, 0, false, 40);
			sc.setSport(s, this);
			scs.add(sc);
		}
		grid.createControl(CLabel.class, 0, true).setVisible(false);
		return grid;
	}

	@Override
	public String getLabel() {
		return T.T("Välj en eller flera sporter");
	}

	@Override
	public String getTipText() {
		return T.T("Här väljer du vilken eller vilka sporter som skall finnas i din turnering. Välj den " +
				"sport som liknar din turnerings sport mest. Känner du att det inte finns någon sport som " +
				"liknar din så ta kontakt med oss så hjälper vi till!\n\n" +
				"Om du väljer flera sporter kommer de hanteras som skilda små turneringar i huvudprogrammet. " +
				"Det innebär att de har egna anmälningsformulär osv. Det de har gemensamt är den övergripande " +
				"spelmallen, dvs. huruvida det finns slutspel och gruppspel och hur dessa sedan är ihopkopplade.\n ");
	}

	@Override
	public void init() {
		// Sports already in the wizard, from an earlier save, take priority; otherwise the subcups
		// of the last edition, if one exists, preselect matching sports. Selections here are only
		// set, never cleared.
		if (!wizard.hasSports()) {
			Edition e = wizard.getLastEdition();
			if (e != null)
				for (SubCup sc : e.getSubCups())
					for (SportControl scc : scs)
						if (sc.getSport().equals(scc.getSport()))
							scc.selected = true;
		} else {
			for (Sport s : wizard.getSports())
				for (SportControl scc : scs)
					if (s.equals(scc.getSport()))
						scc.selected = true;
		}
		validate();
	}

	@Override
	public boolean leave() {
		// With nothing selected the user is told, the page stays, and the wizard's sports are left
		// untouched; run below applies the same guard.
		if (getSelectedSports().isEmpty()) {
			MessageDialog.openMessage(T.T("Ingen sport!"), T.T("Du måste välja minst en " +
					"sport för att fortsätta."));
			return false;
		}
		save();
		return true;
	}

	@Override
	public boolean run() {
		if (getSelectedSports().isEmpty()) {
			MessageDialog.openMessage(T.T("Ingen sport!"), T.T("Du måste välja minst en " +
					"sport för att fortsätta."));
			return false;
		}
		save();
		return true;
	}

	private void save() {
		// Clearing first makes the wizard's list equal the current selection, so sports deselected
		// since an earlier save drop out.
		wizard.clearSports();
		for (Sport s : getSelectedSports())
			wizard.addSport(s);
	}

	private List<Sport> getSelectedSports() {
		List<Sport> sports = new ArrayList<Sport>();
		for (SportControl sc : scs)
			if (sc.selected)
				sports.add(sc.sport);
		return sports;
	}

	private void validate() {
		if (getSelectedSports().isEmpty())
			wizard.setErrorMessage(T.T("Du måste välja minst en sport!\n" +
					"Välj en sport genom att klicka på dess namn."));
		else
			wizard.setErrorMessage(null);
	}

	@Override
	public boolean isHidden() {
		return false;
	}

}
