/*
 * Builds the print overview panel: a header plus a grid of hyperlinks, one row per kind of
 * printout, where rows appear only for the cup modules in use. Each link gets a MouseAdapter inner
 * class that gathers entities for the current edition and subcup, either from the static queries
 * or from the registration forms, and turns them into print data. A ProgressDialog runs that
 * gathering task, and the finished PrintReport is then handed to a PrintWizard. The
 * checkin-economy link instead renders a PDF itself and opens it in the desktop viewer. Links
 * exist only after setSelectionHandler runs, and each handler depends on the SelectionHandler
 * stored there.
 */
package renterio.main.overview;

import common.CheckinUtil;
import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.Tuple;
import common.cache.Cached;
import common.cache.Taints;
import common.log.Logga;
import common.tree.TreeNode;

import db.Query;

import java.awt.Desktop;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.League;
import modules.cup.iface.Playoff;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.wrap.ConferencePrintWrapper;
import modules.cup.wrap.LeaguePrintWrapper;
import modules.cup.wrap.PlayoffPrintWrapper;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.Restaurant;
import modules.lodging.wrap.LodgingPrintWrapper;
import modules.lodging.wrap.RestaurantPrintWrapper;
import modules.print.PrintCache;
import modules.print.PrintReport;
import modules.print.PrintWrapper;
import modules.print.ReportPDFPrinter;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereePrintWrapper;
import modules.regman.collection.PostCollection;
import modules.regman.iface.CupForm;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.util.PostPrintWrapper;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.async.ASyncRunnable;
import renterio.dialog.PrintFilterDialog;
import renterio.dialog.ProgressDialog;
import renterio.main.HeaderComposite;
import renterio.main.dialog.ChooseEditionSubcupsDialog;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

public class PrintOverviewControl extends HeaderComposite {
	
	/**
	 * Fetches every restaurant linked to one edition through the edition-location relation; the
	 * single %d is filled from the edition passed to getEntities.
	 */
	@Cached(Taints.location)
	private static final Query getRestaurants = new Query(PrintOverviewControl.class, 5,
			"SELECT r.* FROM lodging.entityView_restaurants AS r,\n" + 
			"\t\t\t\tcm.rel_editionLocations AS el\n" + 
			"\t\tWHERE r.id = el.locationId AND\n" + 
			"\t\t\t\tel.editionId = %d\n");
	
	/**
	 * Fetches every lodging linked to one edition; the edition filter and the location join both
	 * go through the unaliased relation table.
	 */
	@Cached(Taints.location)
	private static final Query getAllLodgings = new Query(PrintOverviewControl.class, 912351,
				"SELECT l.* FROM lodging.entityView_lodgings AS l, cm.rel_editionLocations \n" +
				"\t\tWHERE editionId = %d AND\n" + 
				"\t\t\tlocationId = l.id\n");
	
	/**
	 * Callers pass edition then subcup, matching the order of the two %d placeholders.
	 */
	private static final Query getAllDivisions = new Query(PrintOverviewControl.class, 7,
			"SELECT * FROM cm.view_divisions WHERE editionId = %d AND subcupId = %d");
	
	/**
	 * Shared by the referee schedule and referee receipt handlers; takes edition then subcup, like
	 * getAllDivisions.
	 */
	private static final Query getReferees = new Query(PrintOverviewControl.class, 8,
			"SELECT r.* FROM cm.entityView_Referees AS r " +
			"\t\tWHERE r.editionId = %d AND" +
			"\t\t\t  r.subcupId = %d");
	
	/**
	 * Container created in the constructor; setSelectionHandler builds all link rows inside it.
	 */
	private ColumnGrid body;
	/**
	 * Stays null until setSelectionHandler runs; every click handler dereferences it.
	 */
	private SelectionHandler sh;
	
	public PrintOverviewControl(Composite parent, int style) {
		super(parent, style);

		setHeaderText(T.T("Utskrifter - PDF/Excel"));
		setHeaderImage("images/silk/printer.png");
		
		// Only the empty body is created here; its contents need the cup's module set, which
		// arrives later with the selection handler.
		body = createBody(ColumnGrid.class, 0);
	}
	
	public void setSelectionHandler(SelectionHandler sh) {
		// Only the first call takes effect, so the rows are never built twice; later handlers are
		// ignored and keep no effect on the links.
		if (this.sh != null)
			return;
		
		this.sh = sh;
		CLabel label;
		// With superinvite enabled, the player history and registered-teams rows are left out, so
		// only the schedule row and the module rows remain.
		boolean superinvite = sh.getCup().uses(Cup.Modules.superinvite);
		
		//Control the kind of stuff we're allowed to print!
		InputGrid ig = body.createControl(InputGrid.class, 0, false);
		if (!superinvite) {
			// Each row follows the same recipe: a bold label, a margin-free RowGrid spaced 2
			// apart, and a blue underlined Hyperlink whose MouseAdapter does the printing.
			RowGrid row = ig.createInputControl(T.T("Historik:"), RowGrid.class, 0);
			row.removeMargins();
			row.setSpacing(2);
			ig.setBoldLabel(row);
			
			Hyperlink link = row.createControl(Hyperlink.class, 0, false);
			link.setForeground(GUI.SWTColor(new RGB(70, 90, 230)));
			link.setUnderlined(true);
			link.setText(T.T("Spelare"));
			link.addMouseListener(new PrintPlayerHistory());
			((GridData) link.getLayoutData()).verticalIndent = 2;
			
			// The blank trailing label pads single-link rows; multi-link rows use their separator
			// labels instead.
			label = row.createControl(CLabel.class, 0, false);
			label.setText(" ");
		}
		
		if (!superinvite) {
			RowGrid row = ig.createInputControl(T.T("Anmälda lag:"), RowGrid.class, 0);
			row.removeMargins();
			row.setSpacing(2);
			ig.setBoldLabel(row);
			
			Hyperlink link = row.createControl(Hyperlink.class, 0, false);
			link.setForeground(GUI.SWTColor(new RGB(70, 90, 230)));
			link.setUnderlined(true);
			link.setText(T.T("Lag"));
			link.addMouseListener(new PrintRegistrations());
			((GridData) link.getLayoutData()).verticalIndent = 2;
			
			label = row.createControl(CLabel.class, 0, false);
			label.setText(" ");
		}
		
		// The schedule row is the only one built whatever modules the cup uses.
		RowGrid row = ig.createInputControl(T.T("Spelschema:"), RowGrid.class, 0);
		row.removeMargins();
		row.setSpacing(2);
		ig.setBoldLabel(row);
		
		Hyperlink link = row.createControl(Hyperlink.class, 0, false);
		link.setForeground(GUI.SWTColor(new RGB(70, 90, 230)));
		link.setUnderlined(true);
		link.setText(T.T("Spelschema"));
		link.addMouseListener(new PrintSchedule());
		((GridData) link.getLayoutData()).verticalIndent = 2;
		
		label = row.createControl(CLabel.class, 0, false);
		label.setText(" ");

		
		// The referee row holds three links separated by a comma and a translated "eller" label,
		// so all three read as one sentence.
		if (sh.getCup().uses(Cup.Modules.referee)) {
			row = ig.createInputControl(T.T("Domare:"), RowGrid.class, 0);
			ig.setBoldLabel(row);
			row.removeMargins();
			row.setSpacing(2);
			
			link = row.createControl(Hyperlink.class, 0, false);
			link.setForeground(GUI.SWTColor(new RGB(70, 90, 230)));
			link.setUnderlined(true);
			link.setText(T.T("Anmälningar"));
			link.addMouseListener(new PrintRefereeRegistrations());
			((GridData) link.getLayoutData()).verticalIndent = 2;
			
			label = row.createControl(CLabel.class, 0, false);
			label.setText(",");

			link = row.createControl(Hyperlink.class, 0, false);
			link.setForeground(GUI.SWTColor(new RGB(70, 90, 230)));
			link.setUnderlined(true);
			link.setText(T.T("spelschema"));
			link.addMouseListener(new PrintRefereeSchedule());
			((GridData) link.getLayoutData()).verticalIndent = 2;

			label = row.createControl(CLabel.class, 0, false);
			label.setText(T.T(" eller "));
			
			link = row.createControl(Hyperlink.class, 0, false);
			link.setForeground(GUI.SWTColor(new RGB(70, 90, 230)));
			link.setUnderlined(true);
			link.setText(T.T("kvitton"));
			link.addMouseListener(new PrintRefereeReceipt());
			((GridData) link.getLayoutData()).verticalIndent = 2;
		}
		// Lodging and restaurant printouts are offered together, and only when the cup uses the
		// lodging module.
		if (sh.getCup().uses(Cup.Modules.lodging)) {
			row = ig.createInputControl(T.T("Boende:"), RowGrid.class, 0);
			ig.setBoldLabel(row);
			row.removeMargins();
			row.setSpacing(2);
			
			link = row.createControl(Hyperlink.class, 0, false);
			link.setForeground(GUI.SWTColor(new RGB(70, 90, 230)));
			link.setUnderlined(true);
			link.setText(T.T("Boenden"));
			link.addMouseListener(new PrintLodgings());
			((GridData) link.getLayoutData()).verticalIndent = 2;
	
			label = row.createControl(CLabel.class, 0, false);
			label.setText(T.T(" eller "));

			link = row.createControl(Hyperlink.class, 0, false);
			link.setForeground(GUI.SWTColor(new RGB(70, 90, 230)));
			link.setUnderlined(true);
			link.setText(T.T("matsalar"));
			link.addMouseListener(new PrintRestaurants());
			((GridData) link.getLayoutData()).verticalIndent = 2;
		}
	
		// Checkin payments are printed straight to PDF by PrintCheckinEconomy, not through the
		// print wizard.
		if (sh.getCup().uses(Cup.Modules.checkin)) {
			row = ig.createInputControl(T.T("Incheckning:"), RowGrid.class, 0);
			ig.setBoldLabel(row);
			row.removeMargins();
			row.setSpacing(2);
			
			link = row.createControl(Hyperlink.class, 0, false);
			link.setForeground(GUI.SWTColor(new RGB(70, 90, 230)));
			link.setUnderlined(true);
			link.setText(T.T("Betalningar"));
			link.addMouseListener(new PrintCheckinEconomy());
			((GridData) link.getLayoutData()).verticalIndent = 2;
		}
		
		// Runs once after all conditional rows are added, so the layout covers whichever subset
		// was built.
		fixLayout();
	}
	
	/**
	 * Summarises checkin payments for the current edition into a tree, transforms it with one XSLT
	 * template into a fixed-name PDF and opens that file with the system viewer.
	 */
	private class PrintCheckinEconomy extends MouseAdapter {
		@Override
		public void mouseDown(MouseEvent e) {
			ProgressDialog pd = new ProgressDialog(new LocalTask() {
				@Override
				public void run(ProgressListener pl) {
					// Every amount below is formatted in the cup's default currency.
					Currency curr = sh.getCup().getDefaultCurrency().getJavaCurrency();
					CheckinUtil.CheckinEconomy analysis = CheckinUtil.analyzeCheckinPayments(sh.getEdition(), pl);
					
					TreeNode node = new TreeNode("CheckinPayments");
					node.setAttribute("in", T.money(analysis.in, curr));
					node.setAttribute("out", T.money(analysis.out, curr));
					
					TreeNode detailedNode = node.addChild("Detailed");
					// Adds up the detailed rows so the total and the unexplained remainder can be
					// reported. For example, in = 1000 with details 600 and 300 gives total 900
					// and diff 100.
					double detailSum = 0.0;
					for (Map.Entry<String, Double> e : analysis.detailed.entrySet()) {
						TreeNode row = detailedNode.addChild("Row");
						row.setAttribute("name", e.getKey());
						row.setAttribute("value", T.money(e.getValue(), curr));
						// The raw number is stored next to the formatted text, so the template can
						// both show and calculate with it.
						row.setAttribute("valueNumber", e.getValue());
						detailSum += e.getValue();
					}
					detailedNode.setAttribute("total", T.money(detailSum, curr));
					// A diff is written only when income exceeds the detailed sum; if the details
					// reach or pass the income, there is no diff attribute at all.
					if (analysis.in > detailSum)
						detailedNode.setAttribute("diff", analysis.in - detailSum);
					
					TreeNode restsNode = node.addChild("Rests");
					// The rests are totalled the same way, but no difference against in or out is
					// computed for them.
					double restSum = 0.0;
					for (Tuple<String,Double> e : analysis.rests) {
						TreeNode row = restsNode.addChild("Row");
						row.setAttribute("name", e.getFirst());
						row.setAttribute("value", T.money(e.getSecond(), curr));
						restSum += e.getSecond();
					}
					restsNode.setAttribute("total", T.money(restSum, curr));
					
					try {
						PrintReport pr = new PrintReport("templates/checkin_economy_summary.xslt");
						pr.addPrintData(node);

						// The relative file name puts the PDF in the working directory, where each
						// run overwrites the previous one.
						String filename = "IncheckningEkonomiSammanstallning.pdf";
						ReportPDFPrinter printer = new ReportPDFPrinter(filename);
						printer.print(pr);
						
						try {
							// A failure to open the viewer is caught here and logged via Crash, so
							// the PDF still exists even if it never appears.
							Desktop.getDesktop().open(new File(filename));
						} catch (IOException e) {
							Logga.Crash(e);
						}
					} catch (IOException e) {
						// IOExceptions from building or printing the report reach this handler and
						// are logged only as a debug line.
						Logga.Debug("Print", "Failed opening PDF-viewer");
					} catch (PrinterException e) {
						e.printStackTrace();
					}
				}
			});
			
			// The dialog is opened before run starts the task, so progress reports have somewhere
			// to show.
			pd.open();
			pd.run();
		}
	}

	/**
	 * Prints the registered-team form posts of the current edition and subcup through the form's
	 * own report definition.
	 */
	private class PrintRegistrations extends MouseAdapter {
		@Override
		public void mouseDown(MouseEvent e) {
			RegClubForm<?> form = null;
			// If several RegClubForms exist, the last one in the returned order wins; with none,
			// the click does nothing.
			for (CupForm<?> cf : CupFormImpl.getCupForms(sh.getEdition().getId(), sh.getSubCup().getId())) {
				if (cf instanceof RegClubForm)
					form = (RegClubForm<?>) cf;
			}
			if (form == null)
				return;
			final PrintReport pr = PrintReport.createFormReport(form);

			// Posts marked "removed" are left out of the printout.
			final PostCollection<?> posts = form.getFormPosts().without("removed");
			ProgressDialog pd = new ProgressDialog(new LocalTask() {
				@Override
				public void run(ProgressListener pl) {
					pl.begin(T.T("Förbereder utskrifter"),
							T.T("Genererar data till utskrifter"),
							posts.size() == 1 ? 0 : posts.size()); 
					for (PostWrapper p : (PostCollection<PostWrapper>) posts) {
						try {
							// A post whose data fails to build is logged and skipped, so one bad
							// post does not cancel the whole printout.
							pr.addPrintData(PostPrintWrapper.getData(p));
						} catch (Exception e) {
							Logga.Debug("PostViewer", "Failed creating print data due to " + e.getMessage());
						}
						pl.work(1);
					}
					pl.end(null);

					// The wizard opens only after all posts are processed. Display.getCurrent()
					// returns a display only on an SWT UI thread, so the wizard is built inside
					// the ASyncRunnable and not directly in the task.
					new ASyncRunnable() {
						@Override
						public void run() {
							PrintWizard wizard = new PrintWizard(pr);
							WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
							dialog.setWizard(wizard);
							dialog.open();
						}
					};
				}
			});
			pd.open();
			pd.run();
		}
	}

	
	/**
	 * Prints player history across any number of editions and subcups chosen in a dialog, using
	 * the players template in place of the form's report.
	 */
	private class PrintPlayerHistory extends MouseAdapter {
		@Override
		public void mouseDown(MouseEvent e) {
			ChooseEditionSubcupsDialog ced = new ChooseEditionSubcupsDialog(null);
			ced.setSelectionHandler(sh);
			// A result of 0 means the user confirmed; any other result does nothing.
			if (ced.open() == 0) {
				List<Edition> editions = ced.getEditions();
				List<SubCup> subcups = ced.getSubcups();
				
				final List<PostWrapper> posts = new ArrayList<PostWrapper>();
				// Every chosen edition is paired with every chosen subcup, so 2 editions and 3
				// subcups give 6 form lookups. Pairs without a RegClubForm add nothing.
				for (Edition edition : editions) {
					for (SubCup subcup : subcups) {
						RegClubForm<?> form = null;
						for (CupForm<?> cf : CupFormImpl.getCupForms(edition.getId(), subcup.getId())) {
							if (cf instanceof RegClubForm)
								form = (RegClubForm<?>) cf;
						}
						if (form != null) {
							// Posts are collected on the calling thread before the progress dialog
							// opens, so only the print-data building shows progress.
							for (PostWrapper p : form.getFormPosts().without("removed")) {
								posts.add(p);
							}
						}
					}
				}
				final PrintReport pr = new PrintReport("templates/leagueForm_players.xslt");
				ProgressDialog pd = new ProgressDialog(new LocalTask() {
					@Override
					public void run(ProgressListener pl) {
						pl.begin(T.T("Förbereder utskrifter"),
								T.T("Genererar data till utskrifter"),
								posts.size() == 1 ? 0 : posts.size()); 
						for (PostWrapper p : posts) {
							try {
								pr.addPrintData(PostPrintWrapper.getData(p));
							} catch (Exception e) {
								Logga.Debug("PostViewer", "Failed creating print data due to " + e.getMessage());
							}
							pl.work(1);
						}
						pl.end(null);
	
						new ASyncRunnable() {
							@Override
							public void run() {
								PrintWizard wizard = new PrintWizard(pr);
								WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
								dialog.setWizard(wizard);
								dialog.open();
							}
						};
					}
				});
				pd.open();
				pd.run();
			}
		}
	}
	
	/**
	 * Same flow as PrintRegistrations, but for the local referee form; it returns silently when no
	 * such form exists.
	 */
	private class PrintRefereeRegistrations extends MouseAdapter {
		@Override
		public void mouseDown(MouseEvent e) {
			LocalRefereeForm form = null;
			for (CupForm<?> cf : CupFormImpl.getCupForms(sh.getEdition().getId(), sh.getSubCup().getId())) {
				if (cf instanceof LocalRefereeForm)
					form = (LocalRefereeForm) cf;
			}
			if (form == null)
				return;
			final PrintReport pr = PrintReport.createFormReport(form);

			final PostCollection<?> posts = form.getFormPosts().without("removed");
			ProgressDialog pd = new ProgressDialog(new LocalTask() {
				@Override
				public void run(ProgressListener pl) {
					pl.begin(T.T("Förbereder utskrifter"),
							T.T("Genererar data till utskrifter"),
							posts.size() == 1 ? 0 : posts.size()); 
					for (PostWrapper p : (PostCollection<PostWrapper>) posts) {
						try {
							pr.addPrintData(PostPrintWrapper.getData(p));
						} catch (Exception e) {
							Logga.Debug("PostViewer", "Failed creating print data due to " + e.getMessage());
						}
						pl.work(1);
					}
					pl.end(null);

					new ASyncRunnable() {
						@Override
						public void run() {
							PrintWizard wizard = new PrintWizard(pr);
							WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
							dialog.setWizard(wizard);
							dialog.open();
						}
					};
				}
			});
			pd.open();
			pd.run();
		}
	}

	
	/**
	 * Picks the schedule templates that make sense for the dialog's active filters. With no
	 * filters, it gives 2 base templates, 2 division templates, 3 arena and day templates, the
	 * playoff ladder and 13 match templates, 21 in all.
	 */
	public static List<String> getTemplates(PrintFilterDialog filterDialog) {
		List<String> templates = new ArrayList<String>();
		templates.add("templates/categories.xslt");
		templates.add("templates/divisions_mixed_compact_nomatches.xslt");
		
		// Whole-division layouts are left out when days or arenas are filtered. For example,
		// filtering only days drops divisions_mixed, divisions_mixed_compact and playoff_ladder.
		if (!filterDialog.isDaysFiltered() && !filterDialog.isArenasFiltered()) {
			templates.add("templates/divisions_mixed.xslt");
			templates.add("templates/divisions_mixed_compact.xslt");
		}
		// Arena and day layouts need every stage and category, so filtering either one drops these
		// three templates.
		if (!filterDialog.isStagesFiltered() && !filterDialog.isCategoriesFiltered()) {
			templates.add("templates/arenas.xslt");
			templates.add("templates/arenas_referee.xslt");
			templates.add("templates/days_referee.xslt");
		}
		if (!filterDialog.isDaysFiltered() && !filterDialog.isArenasFiltered()) {
			templates.add("templates/playoff_ladder.xslt");
		}
		
		// The 13 match templates are always offered, whatever the filter state.
		templates.add("templates/matchReport.xslt");
		templates.add("templates/matchReport_soccer.xslt");
		templates.add("templates/matchReport_handball.xslt");
		templates.add("templates/matchReport_six.xslt");
		templates.add("templates/matchreport_players.xslt");
		templates.add("templates/matchreport_players_floorball.xslt");
		templates.add("templates/matchreport_landscape_players.xslt");
		templates.add("templates/matchreport_double.xslt");
		templates.add("templates/matchreport_double_referees.xslt");
		templates.add("templates/matchreport_quad.xslt");
		templates.add("templates/matches_grid.xslt");
		templates.add("templates/lastmatch.xslt");
		templates.add("templates/matchesPerTeam.xslt");
		
		return templates;
	}
	
	/**
	 * Prints the match schedule for the current edition and subcup. Each division is wrapped by
	 * its kind, and the dialog's filter is applied to the assembled report.
	 */
	private class PrintSchedule extends MouseAdapter {
		@Override
		public void mouseDown(MouseEvent e) {
			final PrintFilterDialog filterDialog = new PrintFilterDialog(null, sh);
			int result = filterDialog.open();
			// Dialog result 1 cancels, 10 prints with cached data, and any other result prints
			// with data rebuilt without the cache.
			if (result == 1)
				 return;

			final boolean useCache = (result == 10);
			final List<String> templates = getTemplates(filterDialog);

			ProgressDialog pd = new ProgressDialog(new LocalTask() {
				@Override
				public void run(ProgressListener pl) {
					PrintReport pr = new PrintReport(templates);
					pr.setFilter(filterDialog.getDomFilter());

					List<Division> divisions = getAllDivisions.getEntities(Division.class, sh.getEdition(), sh.getSubCup());
					// The progress total counts all divisions, but work advances only for the ones
					// that pass the filter; with 10 divisions and 4 matching, the bar ends at 4 of
					// 10.
					pl.begin(T.T("Samlar data"), T.T("Samlar data till utskrifterna..."), divisions.size());
					
					List<Stage> stages = filterDialog.getStages();
					List<Category> categories = filterDialog.getCategories();
					
					filterDialog.getDays();
					for (Division d : divisions) {
						// A division is printed only if both its stage and its local category's
						// category are among those the dialog returned.
						if (stages.contains(d.getStage()) && categories.contains(d.getLocalCategory().getCategory())) {
							PrintWrapper<?> pw = null;
							// Playoff is checked before League; any division that is neither is
							// cast to Conference.
							if (d instanceof Playoff) {
								pw = new PlayoffPrintWrapper((Playoff) d, sh.getCup(), sh.getEdition(), sh.getSubCup());
							} else if (d instanceof League) {
								pw = new LeaguePrintWrapper((League) d, sh.getCup(), sh.getEdition(), sh.getSubCup());
							} else {
								pw = new ConferencePrintWrapper((Conference) d, sh.getCup(), sh.getEdition(), sh.getSubCup());
							}
							// The cache flag from the dialog decides whether PrintCache may reuse
							// stored data for this wrapper.
							pr.addPrintData(PrintCache.get(pw, useCache));
							pl.work(1);
						}
					}
					pl.end(null);

					new ASyncRunnable() {
						@Override
						public void run() {
							PrintWizard wizard = new PrintWizard(pr);
							WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
							dialog.setWizard(wizard);
							dialog.open();
						}
					};
				}
			});
			pd.open();
			pd.run();
		}
	}
	
	/**
	 * Prints referee-centred schedules for every referee of the current edition and subcup, after
	 * a filter dialog with category and stage filtering switched off.
	 */
	private class PrintRefereeSchedule extends MouseAdapter {
		@Override
		public void mouseDown(MouseEvent e) {
			// Referees are loaded before the dialog opens, so they are fetched even if the user
			// then cancels.
			final List<Referee> referees = getReferees.getEntities(Referee.class, sh.getEdition(), sh.getSubCup());
			
			PrintFilterDialog filterDialog = new PrintFilterDialog(null, sh);
			filterDialog.filterCategories(false);
			filterDialog.filterStages(false);
			
			int result = filterDialog.open();
			// Result 1 cancels here as it does in PrintSchedule.
			if (result == 1)
				 return;

			final boolean useCache = (result == 10);

			final List<String> templates = new ArrayList<String>();
			templates.add("templates/arenas_referee.xslt");
			templates.add("templates/days_referee.xslt");
			templates.add("templates/referee_matches.xslt");
			templates.add("templates/referee_areas.xslt");
	
			// The anonymous task captures this alias when it reads the DOM filter.
			final PrintFilterDialog finalDialog = filterDialog;
			ProgressDialog pd = new ProgressDialog(new LocalTask() {
				@Override
				public void run(ProgressListener pl) {
					PrintReport pr = new PrintReport(templates);
					pr.setFilter(finalDialog.getDomFilter());
					
					pl.begin(T.T("Förbereder utskrifter"), T.T("Genererar data till utskrifter"), referees.size() == 1 ? 0 : referees.size());
					for (Referee r : referees) {
						try {
							// A referee whose print data fails is logged via Crash and skipped,
							// and progress still advances one step.
							pr.addPrintData(new RefereePrintWrapper(r).getPrintData());
						} catch (Exception e) {
							Logga.Crash(e);
						}
						pl.work(1);
					}
					pl.end(null);
					
					new ASyncRunnable() {
						@Override
						public void run() {
							PrintWizard wizard = new PrintWizard(pr);
							WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
							dialog.setWizard(wizard);
							dialog.open();
						}
					};
				}
			});
			pd.open();
			pd.run();
		}
	}
	
	/**
	 * Prints receipts and a receipt list for every referee of the current edition and subcup, with
	 * no filter dialog.
	 */
	private class PrintRefereeReceipt extends MouseAdapter {
		@Override
		public void mouseDown(MouseEvent e) {
			final List<Referee> referees = getReferees.getEntities(Referee.class, sh.getEdition(), sh.getSubCup());
			
			ProgressDialog pd = new ProgressDialog(new LocalTask() {
				@Override
				public void run(ProgressListener pl) {
					// Both templates draw on the same per-referee data added below.
					PrintReport pr = new PrintReport("templates/referee_receipt.xslt", "templates/referee_receipt_list.xslt");
					pl.begin(T.T("Förbereder utskrifter"), T.T("Genererar data till utskrifter"), referees.size() == 1 ? 0 : referees.size());
					for (Referee r : referees) {
						try {
							pr.addPrintData(new RefereePrintWrapper(r).getPrintData());
						} catch (Exception e) {
							Logga.Crash(e);
						}
						pl.work(1);
					}
					pl.end(null);
					
					new ASyncRunnable() {
						@Override
						public void run() {
							PrintWizard wizard = new PrintWizard(pr);
							WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
							dialog.setWizard(wizard);
							dialog.open();
						}
					};
				}
			});
			pd.open();
			pd.run();
		}
	}
	
	/**
	 * Builds seven lodging templates from every lodging linked to the current edition.
	 */
	private class PrintLodgings extends MouseAdapter {
		@Override
		public void mouseDown(MouseEvent e) {
			ProgressDialog pd = new ProgressDialog(new LocalTask() {
				@Override
				public void run(ProgressListener pl) {
					PrintReport report = new PrintReport("templates/lodging.xslt", "templates/lodging_per_club.xslt", "templates/lodging_per_dorm.xslt",
							"templates/lodging_admins.xslt", "templates/lodging_lodging_admins.xslt", "templates/lodging_specialFood.xslt", "templates/lodging_persons.xslt");
					
					List<Lodging> lodgings = getAllLodgings.getEntities(Lodging.class, sh.getEdition());
					pl.begin(T.T("Hämtar utskriftsdata"), T.T("Hämtar utskriftsdata till boendena..."), lodgings.size());
					for (Lodging l : lodgings) {
						// Lodgings with no dorms for this edition are skipped, but they still
						// count one progress step each.
						if (!l.getDorms(sh.getEdition()).isEmpty())
							report.addPrintData(new LodgingPrintWrapper(l, sh.getEdition()).getPrintData());
						pl.work(1);
					}
					pl.end(null);
					
					new ASyncRunnable() {
						@Override
						public void run() {
							PrintWizard wizard = new PrintWizard(report);
							WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
							dialog.setWizard(wizard);
							dialog.open();
						}
					};
				}
			});
			pd.open();
			pd.run();
		}
	}
	
	/**
	 * Restaurant printouts also carry lodging data, so the templates can link eaters to where they
	 * stay.
	 */
	private class PrintRestaurants extends MouseAdapter {
		@Override
		public void mouseDown(MouseEvent e) {
			ProgressDialog pd = new ProgressDialog(new LocalTask() {
				@Override
				public void run(ProgressListener pl) {
					List<Lodging> lodgings = getAllLodgings.getEntities(Lodging.class, sh.getEdition());
					List<Restaurant> restaurants = getRestaurants.getEntities(Restaurant.class, sh.getEdition());
					
					PrintReport report = new PrintReport("templates/restaurant_table.xslt", "templates/restaurant_eaters.xslt", "templates/restaurant_per_club.xslt", 
							"templates/restaurant_specialFood.xslt", "templates/restaurant_teams.xslt");

					// One step per restaurant plus one per lodging; 3 restaurants and 5 lodgings
					// give 8 steps.
					pl.begin(T.T("Hämtar utskriftsdata"), T.T("Hämtar utskriftsdata..."), lodgings.size() + restaurants.size());

					for (Restaurant r : restaurants) {
						report.addPrintData(new RestaurantPrintWrapper(r, sh.getEdition()).getPrintData());
						pl.work(1);						
					}
					
					// The same rule as PrintLodgings applies here: a lodging without dorms for
					// this edition is counted but not printed.
					for (Lodging l : lodgings) {
						if (!l.getDorms(sh.getEdition()).isEmpty())
							report.addPrintData(new LodgingPrintWrapper(l, sh.getEdition()).getPrintData());
						pl.work(1);						
					}
					
					pl.end(null);
					
					new ASyncRunnable() {
						@Override
						public void run() {
							PrintWizard wizard = new PrintWizard(report);
							WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
							dialog.setWizard(wizard);
							dialog.open();
						}
					};
				}
			});
			pd.open();
			pd.run();
		}
	}
}
