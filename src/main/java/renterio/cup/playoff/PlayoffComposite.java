/*
 * Builds the playoff ladder panel: a yellow toolbar row with print, regenerate, an editable name
 * label and remove, above a double-buffered canvas that hosts a Draw2D lightweight system. The
 * tree figure is created only in setSelectionHandler, which connects the PlayoffControl to the
 * canvas, the selection handler's refresh and drag-and-drop. setPlayoff then binds one Playoff to
 * the control, the label and both action buttons. So setSelectionHandler must run before
 * setPlayoff or showRealTeams, and setLotPart must run before the name label is saved.
 */
package renterio.cup.playoff;

import common.T;

import modules.cup.iface.Playoff;
import modules.cup.wrap.PlayoffPrintWrapper;
import modules.print.PrintReport;

import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.EditLabel;
import renterio.ImageButton;
import renterio.ImageLinkButton;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.awt.Draw2DDNDSupport;
import renterio.cup.LotPart;
import renterio.cup.StageTab;
import renterio.cup.playoff.actions.GenerateTree;
import renterio.cup.playoff.actions.RemoveAction;
import renterio.cup.playoff.dnd.InitPlayoffDropSourceListener;
import renterio.providers.label.SimpleViewer;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

public class PlayoffComposite extends ColumnGrid {

	private PlayoffControl playoffControl;
	private EditLabel label;
	private Playoff playoff;
	private PlayoffCanvas canvas;
	private org.eclipse.draw2d.LightweightSystem lws;
	private ImageLinkButton generate;
	private ImageLinkButton clear;
	private SelectionHandler sh;
	/**
	 * PlayoffControl.refreshProgramPart calls refreshOverview on this field, so it stays null
	 * until setLotPart has run.
	 */
	public LotPart pp; // Made public for access in PlayoffControl when
						// refreshing.
	private StageTab tab;

	public PlayoffComposite(Composite parent, int style) {
		super(parent, style);

		RowGrid rg = createControl(RowGrid.class, 0, false);
		ImageButton print = rg.createControl(ImageButton.class, 0, false);
		print.setImage("images/silk/printer.png");
		print.setToolTipText(common.T.T("Skriv ut stege"));
		print.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Playoff ladder printing

				PlayoffPrintWrapper ppw = new PlayoffPrintWrapper(playoff);

				PrintReport report = new PrintReport(
						"templates/playoff.xslt",
						"templates/playoff_ladder.xslt",
						"templates/divisions_mixed_referee.xslt",
						"templates/matchReport.xslt",
						"templates/matchReport_soccer.xslt",
						"templates/matchReport_handball.xslt",
						"templates/matchReport_six.xslt",
						"templates/matchReport_players.xslt",
						"templates/matchReport_players_floorball.xslt",
						"templates/matchReport_landscape_players.xslt",
						"templates/matchReport_double.xslt",
						"templates/matchReport_double_referees.xslt",
						"templates/matchreport_quad.xslt");

				report.addPrintData(ppw.getPrintData());
				PrintWizard wizard = new PrintWizard(report);
				WizardDialog dialog = new WizardDialog(null);
				dialog.setWizard(wizard);
				dialog.open();
			}
		});

		generate = rg.createControl(ImageLinkButton.class, 0, false);
		generate.setImage("images/silk/cog.png");
		generate.setText(T.T("Generera om..."));
		generate.setToolTipText(T.T("Generera om slutspelsträdet"));
		((GridData) generate.getLayoutData()).verticalIndent = 2;

		// Each CLabel created with the grab flag set to true is an expanding filler. This one and
		// the one after the label centre the name and push the remove button to the right edge.
		rg.createControl(CLabel.class, 0, true);

		rg.setPack(false);

		label = rg.createControl(EditLabel.class, 0, false);
		label.setText(" - = Laddar = -");

		rg.createControl(CLabel.class, 0, true);
		clear = rg.createControl(ImageLinkButton.class, 0, false);
		clear.setImage("images/silk/delete.png");
		clear.setText(T.T("Ta bort"));
		clear.setToolTipText(T.T("Ta bort slutspelsträd"));
		((GridData) clear.getLayoutData()).verticalIndent = 2;

		GUI.highlight(label);
		GUI.setMedium(label);
		label.addSaveSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The edited text becomes the playoff name and the stored tab is refreshed, so
				// this needs both setPlayoff and setLotPart to have run.
				String s = label.getText();
				playoff.setName(s);
				tab.doRefresh();
			}
		});

		GUI.setBackground(rg, GUI.SWTColor(GUI.RGB_YELLOW));

		canvas = createControl(PlayoffCanvas.class,
				SWT.DOUBLE_BUFFERED | SWT.MULTI, false);
		((GridData) canvas.getLayoutData()).grabExcessHorizontalSpace = true;
		((GridData) canvas.getLayoutData()).horizontalAlignment = SWT.CENTER;
		// The lightweight system shows Draw2D figures on the SWT canvas; its contents are only set
		// later, in setSelectionHandler.
		lws = new org.eclipse.draw2d.LightweightSystem(canvas);

	}

	public static class PlayoffCanvas extends Canvas {

		private PlayoffControl playoffControl;

		public PlayoffCanvas(Composite parent, int style) {
			super(parent, style);
		}

		public void showRealTeams(boolean selection) {
			playoffControl.showRealTeams(selection);
		}

		public void setPlayoffControl(PlayoffControl control) {
			playoffControl = control;
		}

		/**
		 * Keeps the SWT width and takes the taller of the default height and the tree's preferred
		 * height. For example, a default height of 64 and a tree height of 500 gives 500.
		 */
		@Override
		public Point computeSize(int hint, int hint2) {
			Point p = super.computeSize(hint, hint2);
			if (playoffControl == null) {
				return p;
			}
			Dimension p2 = playoffControl.getPreferredSize(hint, hint2);
			return new Point(p.x, Math.max(p.y, p2.height));
		}

		/**
		 * Unlike the two-argument form, this returns the tree's full preferred size once a control
		 * is set and drops the SWT result.
		 */
		@Override
		public Point computeSize(int hint, int hint2, boolean refresh) {
			Point p = super.computeSize(hint, hint2, refresh);
			if (playoffControl == null) {
				return p;
			}

			Dimension p2 = playoffControl.getPreferredSize(hint, hint2);
			return new Point(p2.width, p2.height);
		}
	}

	public void setLotPart(StageTab tab, LotPart pp) {
		this.pp = pp;
		this.tab = tab;
	}

	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
		// The viewer makes each selection-handler refresh rebuild the tree figure. It reads
		// playoffControl only when refresh is called, after the control has been assigned below.
		sh.addAnonymousViewer(new SimpleViewer(this) {
			@Override
			public void refresh() {
				playoffControl.refresh();
			}
		});

		playoffControl = new PlayoffControl(this, sh);
		canvas.setPlayoffControl(playoffControl);
		Draw2DDNDSupport dnd = new Draw2DDNDSupport(canvas, playoffControl);
		// This listener takes drops on the canvas as a whole, in addition to the per-node
		// listeners that PlayoffControl.importTree attaches.
		dnd.addCanvasDropTargetListener(new InitPlayoffDropSourceListener(
				playoffControl));

		lws.setContents(playoffControl);
	}

	public void setPlayoff(Playoff p) {
		this.playoff = p;
		playoffControl.setPlayoff(p);
		// p must not be null, because its name is read at once; the displayed text is the value
		// stored under the key "name".
		label.setText(p.getName().get("name"));

		// The old listeners are dropped before new ones are added, so a button bound earlier to
		// another playoff does not also act on that playoff when clicked.
		generate.removeListeners();
		generate.addSelectionListener(new GenerateTree(sh, p)
				.getSelectionAction());

		clear.removeListeners();
		clear.addSelectionListener(new RemoveAction(sh, p).getSelectionAction());
	}

	public Playoff getPlayoff() {
		return playoff;
	}

	public void showRealTeams(boolean showRealTeams) {
		this.playoffControl.showRealTeams(showRealTeams);
	}
}
