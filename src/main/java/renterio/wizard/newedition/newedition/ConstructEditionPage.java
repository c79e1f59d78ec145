/*
 * Creates the new edition when the user presses Next, and shows a page saying whether that has
 * happened yet. run() starts a SyncRunnable that opens a ProgressDialog running a LocalTask. The
 * task builds a NewEditionBuilder from the wizard's last edition and first-day calendar, sets the
 * wizard's name on it, builds with the dialog's progress listener and hands the edition back to
 * the wizard. The didConstruct flag keeps later run() calls from building a second edition and
 * picks which text createPage shows.
 */
package renterio.wizard.newedition.newedition;

import common.LocalTask;
import common.ProgressListener;
import common.T;

import modules.cup.iface.Edition;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.SyncRunnable;
import renterio.dialog.ProgressDialog;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.newedition.NewEditionBuilder;

/**
 * <p>
 * Skapar utgåvan i och med att man klickar på Nästa. Detta görs via synkrona
 * anrop i denna klass - (Klassen har ett {@link ProgressDialog} här som bra
 * progressmätare)
 * 
 */
public class ConstructEditionPage implements IWizardPage {
	private NewCreateEditionWizard wizard;
	/**
	 * Set to true only after build has returned and the edition is stored on the wizard; read by
	 * both createPage and run.
	 */
	private boolean didConstruct = false;

	/**
	 * Skapar sidan.
	 */
	public ConstructEditionPage(NewCreateEditionWizard wizard) {
		this.wizard = wizard;
	}

	protected ProgressListener wrapProgressListener(ProgressListener standardProgressListener) {
		return standardProgressListener;
	}

	/**
	 * Skapar sidans innehåll.
	 */
	@Override
	public Control createPage(Composite parent) {
		ColumnGrid grid = new ColumnGrid(parent, 0);
		CLabel label = grid.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setLarge(label);
		label.setText(T.T("Skapa utgåvan"));
		// The message depends on didConstruct, so a page recreated after the build reports success
		// instead of asking for Next.
		if (didConstruct) {
			grid.createControl(CLabel.class, 0, false).setText("Utgåvan har skapats!");
		} else {
			grid.createControl(CLabel.class, 0, false).setText("När du klickar Nästa kommer utgåvan att skapas så vi kan fortsätta...");
		}
		return grid;
	}

	@Override
	public void init() {
	}

	@Override
	public boolean leave() {
		return true;
	}

	/**
	 * Returnerar alltid true på denna sida.
	 */
	@Override
	public boolean run() {
		// Guard so that coming back to this page and pressing Next again does not build another
		// edition.
		if (!didConstruct) {
			new SyncRunnable() {
				@Override
				public Object run() {
					ProgressDialog.run(new LocalTask() {
						@Override
						public void run(ProgressListener pl) {
							// Skapa edition
							NewEditionBuilder eb = new NewEditionBuilder(wizard.getLastEdition(), wizard.getFirstDayCalendar());
							eb.setName(wizard.getName());
							Edition edition = eb.build(pl);
							wizard.setEdition(edition);
							// Set after setEdition, so an exception thrown from build leaves the
							// flag false.
							didConstruct = true;
						}
					});
					return null;
				}
			}.start();
		}
		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

}
