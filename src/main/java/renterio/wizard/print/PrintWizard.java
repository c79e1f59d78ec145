/*
 * Walks the user through an optional template choice and a preview of a PrintReport, then outputs
 * it on finish. The pdf and xls flags, set by callers, choose the output: a printer, or a PDF or
 * Excel file that is then opened in the system's default viewer. When the user cancels the save
 * dialog, the export goes to a temporary file instead. A file that cannot be opened gives a retry
 * prompt. A main method connects to a development server, logs in, builds a referee report from
 * fixed entities and opens the wizard for manual testing.
 */
package renterio.wizard.print;

import common.T;
import common.client.SWTClientConnector;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.log.Logga;

import db.Database;

import java.awt.Desktop;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Match;
import modules.cup.impl.MatchImpl;
import modules.print.PrintReport;
import modules.print.ReportExcelPrinter;
import modules.print.ReportPDFPrinter;
import modules.print.ReportPrinterPrinter;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereeImpl;
import modules.referee.impl.RefereePrintWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

import renterio.SyncRunnable;
import renterio.dialog.QuestionDialog;
import renterio.main.dialog.LoginDialog;
import renterio.util.GUI;
import renterio.wizard.Wizard;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.preview.PreviewChapter;
import renterio.wizard.print.template.TemplateChapter;

public class PrintWizard extends Wizard {

	private PrintReport report;
	private boolean pdf;
	private String filename;
	private boolean xls;
	private String warningText;

	public PrintWizard(final PrintReport report) {
		this.report = report;
		// Only offer template selection when there is more than one template
		if (report.getTemplateCount() == 1) {
			setChapters(new PreviewChapter(this));
		} else {
			setChapters(new TemplateChapter(this), new PreviewChapter(this));
		}
	}

	@Override public void cancel() {
		// Do nothing
	}
	
	@Override public boolean finish() {
		// pdf is checked before xls, so if both flags are set the report is saved as PDF only.
		if (pdf) {
			new SyncRunnable<Object>() {
				@Override public Object run() {
					FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
					dialog.setText(T.T("Spara som PDF-fil"));
					dialog.setFilterExtensions(new String[] { "*.pdf" });
					filename = dialog.open();
					if (filename == null) {
						try {
							Logga.Debug("Print", "Got a null filename, attempting to create a temporary instead");
							// Cancelling the save dialog does not abort the export; it goes to a
							// temp file such as print123.pdf and is still opened afterwards.
							filename = File.createTempFile("print", ".pdf").getAbsolutePath();
						} catch (IOException e1) {
							Logga.Crash(e1);
						}
					}
					// The filter does not force an extension, so a typed name "report" becomes
					// "report.pdf".
					if(!filename.endsWith(".pdf")) filename += ".pdf";
					return null;
				}
			}.start();
		}else if(xls){
			new SyncRunnable<Object>() {
				@Override public Object run() {
					FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
					dialog.setText(T.T("Spara tabeller till excel-fil"));
					dialog.setFilterExtensions(new String[] { "*.xls" });
					filename = dialog.open();
					if (filename == null) {
						try {
							Logga.Debug("Print", "Got a null filename, attempting to create a temporary instead");
							filename = File.createTempFile("print", ".xls").getAbsolutePath();
						} catch (IOException e1) {
							Logga.Crash(e1);
						}
					}
					if(!filename.endsWith(".xls")) filename += ".xls";
					return null;
				}
			}.start();
		}
		try {
			// With neither flag set, the report goes straight to the system printer without a file
			// dialog.
			if (!xls && !pdf) {
				ReportPrinterPrinter printer = new ReportPrinterPrinter(T.T("Cupmanager-utskrift"));
				printer.print(report);
				return true;
			} else if(filename != null && pdf){
				ReportPDFPrinter printer = new ReportPDFPrinter(filename);
				printer.print(report);
				try {
					// Failing to launch a viewer is only logged; the export still counts as
					// finished.
					Desktop.getDesktop().open(new File(filename));
				} catch (IOException e) {
					Logga.Debug("Print", "Failed opening PDF-viewer");
				}
				return true;
			}else if(filename != null && xls){
				ReportExcelPrinter printer = new ReportExcelPrinter(filename);
				printer.print(report);
				try {
					Desktop.getDesktop().open(new File(filename));
				} catch (IOException e) {
					Logga.Debug("Print", "Failed opening XLS-viewer");
				}
				return true;
			}
		} catch (FileNotFoundException e) {
			// Usually raised when the target file is open in another program. Answer 0 is the
			// first button, "Ja försök igen".
			int response = QuestionDialog.openQuestion(
					T.T("Filen kunde inte öppnas!"),
					T.T("X kunde inte öppnas!\nDetta brukar bero på att du har den öppen i ett annat program. Vill du försöka igen?", filename),
					T.T("Ja försök igen"),
					T.T("Nej avbryt")
					);
			Logga.Debug("Print", "Failed opening "+filename +" due to "+e.getMessage());
			if (response == 0) {
				// Retrying calls finish again, so the save dialog reopens and the user can pick
				// another name.
				return finish();
			}
			// Declining, and both catches below, return true even though nothing was written or
			// printed.
			return true;
		} catch (PrinterException e) {
			Logga.Crash(e);
			return true;
		} catch (Exception e) {
			Logga.Crash(e);
			return true;
		}
		// Reached only when PDF or Excel output was chosen but filename is still null.
		return false;
	}
	
	@Override public String getLabel() {
		return T.T("Skriv ut");
	}
	
	@Override public void start() {
	}

	public PrintReport getReport() {
		return report;
	}

	public void setPrintAsPDF(boolean selection) {
		this.pdf = selection;
	}

	public static void main(String[] args) {
		LoginDialog ld = new LoginDialog(Display.getDefault().getActiveShell());
		DeveloperClientContext context = new DeveloperClientContext();
		context.setClientConnector(new SWTClientConnector());
		DeveloperClientContext.setContext(context);
		boolean connected = context.open("devserver.example", 8080);
		if (!connected) {
			GUI.timer.cancel();
			System.exit(1);
		}
		Database.open();
		int res = ld.open();
		if (res != 0) {
			GUI.timer.cancel();
			System.exit(res);
		}
		ld.loginUser();

		// The arena and the local referee form are loaded only for their side effects; their
		// results are unused.
		Arena arena = (Arena) ArenaImpl.SQL.getEntity(503311);
		arena.getName();
		Match match = (Match) MatchImpl.SQL.getEntity(564822);
		PrintReport report = new PrintReport("templates/referee_matches.xslt");

		// The cup context is set from the first match before the referee wrapper gathers its print
		// data.
		Context.getContext().setCupId(match.getEdition().getCup().getId());
		List<Match> matches = new ArrayList<Match>();
		matches.add(match);
		match = (Match) MatchImpl.SQL.getEntity(566588);
		matches.add(match);
		match = (Match) MatchImpl.SQL.getEntity(562707);
		matches.add(match);
		Referee referee = (Referee) RefereeImpl.SQL.getEntity(575480);
		LocalRefereePostWrapper lrpw = LocalRefereePostWrapper.getByEmail(referee.getEmail()).get(0);
		lrpw.getForm();
		RefereePrintWrapper rpw = new RefereePrintWrapper(referee);
		report.addPrintData(rpw.getPrintData());

		PrintWizard wizard = new PrintWizard(report);

		WizardDialog dialog = new WizardDialog(null);
		dialog.setWizard(wizard);
		dialog.open();
	}

	/**
	 * Holds text that another part of the wizard can read back through getWarningText; nothing in
	 * this class reads it.
	 */
	public void setIsFilteredWarning(String warning){
		this.warningText = warning;
	}

	public String getWarningText(){
		return this.warningText;
	}

	public void setPrintAsXls(boolean selection) {
		this.xls = selection;
	}

}
