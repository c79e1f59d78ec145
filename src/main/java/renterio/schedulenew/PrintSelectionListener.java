/*
 * Prints schedule data when its menu item is selected. It opens a print filter dialog, which
 * subclasses may adjust through a hook, and then runs a progress task. The task loads every
 * division of the current edition and subcup and converts those in the chosen stages and
 * categories into cached print trees through the matching print wrapper. The trees are collected
 * into one PrintReport, and a print wizard opens on that report once all conversions have
 * finished.
 */
package renterio.schedulenew;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.Util;
import common.tree.TreeNode;

import db.Query;

import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.League;
import modules.cup.iface.Playoff;
import modules.cup.iface.Stage;
import modules.cup.wrap.ConferencePrintWrapper;
import modules.cup.wrap.LeaguePrintWrapper;
import modules.cup.wrap.PlayoffPrintWrapper;
import modules.print.PrintCache;
import modules.print.PrintReport;
import modules.print.PrintWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;

import renterio.AsyncPrintTask;
import renterio.SelectionHandler;
import renterio.dialog.MessageDialog;
import renterio.dialog.PrintFilterDialog;
import renterio.dialog.ProgressDialog;
import renterio.main.overview.PrintOverviewControl;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

/**
 * A listener which will print the schedule when the associated menu button is pressed.
 */

public class PrintSelectionListener extends SelectionAdapter {
	
	/**
	 * DataSet for reading all divisions
	 */
	private static final Query getAllDivisions =
		new Query(PrintSelectionListener.class,7,
				  "SELECT * FROM cm.view_divisions WHERE editionId = %d AND subcupId = %d");
	
	/**
	 * SelectionHandler supplying the current cup, edition and sub cup.
	 */
	private SelectionHandler sh;
	
	/**
	 * Construct listener.
	 * 
	 * @param sh SelectionHandler.
	 */
	public PrintSelectionListener(SelectionHandler sh) {
		this.sh = sh;
	}
	
	public void widgetSelected(SelectionEvent arg0) {
		
		final PrintFilterDialog filterDialog = new PrintFilterDialog(null, sh); 
		// The hook runs before open(), so any changes a subclass makes to the dialog are in place
		// when it is shown.
		handleFilterDialog(filterDialog);
		int result = filterDialog.open();
		
		if (result == IDialogConstants.CANCEL_ID) {
			return;
		}
		
		// A return code of 10 from the filter dialog makes PrintCache.get use cached print data.
		// Any other code that is not cancel builds the data with useCache set to false.
		final boolean useCache = result == 10;
		final List<String> templates = PrintOverviewControl.getTemplates(filterDialog);
		
		ProgressDialog pd = new ProgressDialog(new LocalTask(false) {

			@Override
			public void run(ProgressListener pl) {
				PrintReport pr = new PrintReport(templates);
				pr.setFilter(filterDialog.getDomFilter());
				
				// The division count sets the number of progress steps started on the next line.
				List<Division> divisions = getAllDivisions.getEntities(Division.class, sh.getEdition(), sh.getSubCup());
				
				pl.begin(T.T("Samlar data"), T.T("Samlar data till utskrifterna..."), divisions.size());
				
				// With no divisions, a message is shown and the task is marked finished and ended,
				// so neither the async task nor the print wizard runs.
				if (divisions.size() == 0) {
					MessageDialog.openMessage(T.T("No matches"), T.T("You have no matches so there is nothing to print."));
					setFinished();
					pl.end(null);
					return;
				}
				
				// some things we need to compare, so we can copy them to threads.
				final List<Stage> stages = filterDialog.getStages();
				final List<Category> categories = filterDialog.getCategories();
				filterDialog.getDays();
				
				AsyncPrintTask.start(
						
					this, pl, divisions, pr, new Util.Converter<Division, TreeNode>() { 
	
						public TreeNode convert(Division d) {
							// A division is printed only when both its stage and its local
							// category's category were chosen. Otherwise the converter returns
							// null for it.
							if (stages.contains(d.getStage()) && categories.contains(d.getLocalCategory().getCategory())) {
								
								PrintWrapper<?> pw = null;
								
								// create the correct print wrapper
								if (d instanceof Playoff)
									pw = new PlayoffPrintWrapper((Playoff)d, sh.getCup(), sh.getEdition(), sh.getSubCup());
								else if (d instanceof League)
									pw = new LeaguePrintWrapper((League)d, sh.getCup(), sh.getEdition(), sh.getSubCup());
								else
									pw = new ConferencePrintWrapper((Conference)d, sh.getCup(), sh.getEdition(), sh.getSubCup());
								
								return PrintCache.get(pw, useCache);
							} else {
								return null;
							}
						}
	
					},
					
					// this happens when all the task has been completed
					new Runnable() {
						// This runnable builds the wizard on the same PrintReport that the
						// converted trees went into, and opens it over the currently active shell.
						public void run() {
							PrintWizard wizard = new PrintWizard(pr);
							WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
							dialog.setWizard(wizard);
							dialog.open();								
						}
					}
					
				);
				
			}
			
		});
		
		pd.open();
		pd.run();
		
	}
	
	/**
	 * An easy way for customizing the filter dialog
	 * 
	 * @param filterDialog Filter dialog.
	 */
	protected void handleFilterDialog(PrintFilterDialog filterDialog) {
		
	}
}
