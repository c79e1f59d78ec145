/*
 * Builds an SWT panel for e-mail sendouts in a cup, with up to three rows: the address book
 * (count, spreadsheet import, clearing), invitations to teams or referees from earlier editions,
 * and sendouts to those registered in the selected edition. The constructor only sets the header
 * and an empty body, and the rows are built by the first setSelectionHandler call. Each
 * hyperlink's mouse listener collects root posts from the forms CupFormImpl returns for an edition
 * and sub-cup. It wraps a form in SWTFormWrapper for filters and message situation, then opens
 * SendMessageDialog or ExportEmailDialog. Two address book observers keep the count label and the
 * Clear link current, and the import task notifies them once it finishes.
 */
package renterio.main.overview;

import static common.T.T;

import common.LocalTask;
import common.ObserverAdapter;
import common.ProgressListener;
import common.context.Context;
import common.imports.XLSParser;
import common.log.Logga;
import common.mail.AddressBook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.User;
import modules.common.iface.messages.MessageTemplate;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.regman.collection.PostCollection;
import modules.regman.iface.CupForm;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;
import modules.regman.wrap.RootPostWrapper;

import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.async.ASyncRunnable;
import renterio.dialog.ExportEmailDialog;
import renterio.dialog.MessageDialog;
import renterio.dialog.ProgressDialog;
import renterio.dialog.ProgressDialog_New;
import renterio.dialog.QuestionDialog;
import renterio.main.HeaderComposite;
import renterio.main.dialog.SendMessageDialog;
import renterio.regman.manager.SWTFormWrapper;
import renterio.regman.manager.filters.FilterCollection;
import renterio.regman.manager.imports.ImportAddressBookParserListenerImpl;
import renterio.util.GUI;

public class MailOverviewControl extends HeaderComposite {

	/**
	 * Created empty in the constructor; setSelectionHandler adds the single InputGrid that holds
	 * every row.
	 */
	private ColumnGrid body;
	/**
	 * Stays null until setSelectionHandler runs; every listener reads the cup, edition and sub-cup
	 * through it, and they are only attached after it is set.
	 */
	private SelectionHandler sh;

	public MailOverviewControl(Composite parent, int style) {
		super(parent, style);
		setHeaderText(T("E-postutskick"));
		setHeaderImage("images/silk/emails.png");
		body = createBody(ColumnGrid.class, 0);
	}

	public void setSelectionHandler(SelectionHandler sh) {
		// Only the first handler builds the rows; a later call returns at once, so the panel is
		// never rebuilt and sh is never replaced.
		if (this.sh != null)
			return;
		this.sh = sh;

		InputGrid ig = body.createControl(InputGrid.class, 0, false);
		List<Edition> otherEditions = sh.getCup().getEditions();
		// After removing the selected edition, the list is used only to decide whether the
		// invitation row is shown.
		otherEditions.remove(sh.getEdition());

		// The current user is checked against cup resources to enable each link; a disabled link
		// still shows but does not respond.
		final User u = Context.getContext().getUser();

		// Address book: count, import and clear
		if (!sh.getCup().uses(Cup.Modules.simple)) {
			RowGrid row = ig.createInputControl(T("Adressbok:"), RowGrid.class, 0);
			row.removeMargins();
			row.setSpacing(2);
			ig.setBoldLabel(row);

			final CLabel label = row.createControl(CLabel.class, 0, false);
			AddressBook.get(sh.getCup()).addObserver(new ObserverAdapter<AddressBook>() {

				@Override
				public void handle(final AddressBook book, Object arg) {
					new ASyncRunnable() {

						@Override
						public void run() {
							// The observer stays registered on the address book, so the update
							// checks for disposal before touching a label that may already be
							// gone.
							if (!label.isDisposed()) {
								label.setText(T("X adresser (", book.count()));
								label.getParent().layout();
							}
						}
					};
				}
			}, true);

			Hyperlink importLink = row.createControl(Hyperlink.class, 0, false);
			importLink.setForeground(GUI.SWTColor(new RGB(70, 90, 230)));
			importLink.setUnderlined(true);
			importLink.setText(T("Importera adresser"));
			// Importing requires the regman resource, the same check the Clear link uses.
			importLink.setEnabled(sh.getCup().hasResource(u, Cup.Resources.regman));
			importLink.addMouseListener(new ImportAddressBookListener());
			((GridData) importLink.getLayoutData()).verticalIndent = 2;

			CLabel l = row.createControl(CLabel.class, 0, false);
			l.setText(T(" eller "));

			final Hyperlink clearAddressBookLink = row.createControl(Hyperlink.class, 0, false);
			clearAddressBookLink.setForeground(GUI.SWTColor(new RGB(70, 90, 230)));
			clearAddressBookLink.setUnderlined(true);
			clearAddressBookLink.setText(T("Rensa"));

			// A second observer on the same book keeps the Clear link in step with the book, for
			// example disabled when count is 0 even for a regman admin.
			AddressBook.get(sh.getCup()).addObserver(new ObserverAdapter<AddressBook>() {

				@Override
				public void handle(final AddressBook book, Object arg) {
					new ASyncRunnable() {

						@Override
						public void run() {
							if (!clearAddressBookLink.isDisposed()) {
								boolean mayAdminRegman = sh.getCup().hasResource(u, Cup.Resources.regman);
								boolean enabled = (book.count() > 0 && mayAdminRegman);
								clearAddressBookLink.setEnabled(enabled);
							}
						}
					};
				}
			}, true);
			clearAddressBookLink.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseDown(MouseEvent e) {
					int answer = QuestionDialog.openQuestion(
							T("Rensa adressbok?"),
							T("Vill du verkligen rensa adressboken? \nDetta går INTE att ångra senare!"),
							T("Ja, rensa"), T("Nej!"));

					// 0 is the first button, "Ja, rensa"; any other value leaves the address book
					// untouched.
					if (answer == 0) {
						AddressBook.get(sh.getCup()).clear();
					}
				}
			});
			((GridData) clearAddressBookLink.getLayoutData()).verticalIndent = 2;

			l = row.createControl(CLabel.class, 0, false);
			l.setText(")");
		}

		// The row appears if earlier editions exist or the address book has entries, but its links
		// are added only when the cup has the regman module.
		if (!otherEditions.isEmpty() || AddressBook.get(sh.getCup()).count() > 0) {
			RowGrid row = ig.createInputControl(T("Inbjudan:"), RowGrid.class, 0);
			row.removeMargins();
			row.setSpacing(2);
			ig.setBoldLabel(row);

			if (sh.getCup().has(Cup.Modules.regman)) {
				Hyperlink link = row.createControl(Hyperlink.class, 0, false);
				link.setForeground(GUI.SWTColor(new RGB(70, 90, 230)));
				link.setUnderlined(true);
				link.setText(T("Lag"));
				link.setEnabled(sh.getCup().hasResource(u, Cup.Resources.regman));
				link.addMouseListener(new InviteTeamsListener());
				((GridData) link.getLayoutData()).verticalIndent = 2;

				// The referee invitation link exists only when the referee module is present as
				// well.
				if (sh.getCup().has(Cup.Modules.referee)) {
					CLabel l = row.createControl(CLabel.class, 0, false);
					l.setText(T("eller"));

					link = row.createControl(Hyperlink.class, 0, false);
					link.setForeground(GUI.SWTColor(new RGB(70, 90, 230)));
					link.setUnderlined(true);
					link.setText(T("domare"));
					link.setEnabled(sh.getCup().hasResource(u, Cup.Resources.referee));
					link.addMouseListener(new InviteRefereesListener());
					((GridData) link.getLayoutData()).verticalIndent = 2;
				}

				CLabel l = row.createControl(CLabel.class, 0, false);
				l.setText(T("från tidigare utgåvor ("));

				link = row.createControl(Hyperlink.class, 0, false);
				link.setForeground(GUI.SWTColor(new RGB(70, 90, 230)));
				link.setUnderlined(true);
				link.setText(T("Adresser"));
				link.setEnabled(sh.getCup().hasResource(u, Cup.Resources.referee));
				link.addMouseListener(new ExportInviteTeamsListener());
				((GridData) link.getLayoutData()).verticalIndent = 2;

				l = row.createControl(CLabel.class, 0, false);
				l.setText(")");
			}
		}

		// The sendout row targets the selected edition's registrations and needs the regman
		// module.
		if (sh.getCup().has(Cup.Modules.regman)) {
			RowGrid row = ig.createInputControl(T("Utskick:"), RowGrid.class, 0);
			ig.setBoldLabel(row);
			row.removeMargins();
			row.setSpacing(2);

			Hyperlink link = row.createControl(Hyperlink.class, 0, false);
			link.setForeground(GUI.SWTColor(new RGB(70, 90, 230)));
			link.setUnderlined(true);
			link.setText(T("Lag"));
			link.setEnabled(sh.getCup().hasResource(u, Cup.Resources.regman));
			link.addMouseListener(new MailTeamsListener());
			((GridData) link.getLayoutData()).verticalIndent = 2;

			if (sh.getCup().has(Cup.Modules.referee)) {
				CLabel l = row.createControl(CLabel.class, 0, false);
				l.setText(T("eller"));

				link = row.createControl(Hyperlink.class, 0, false);
				link.setForeground(GUI.SWTColor(new RGB(70, 90, 230)));
				link.setUnderlined(true);
				link.setText(T("domare"));
				link.setEnabled(sh.getCup().hasResource(u, Cup.Resources.referee));
				link.addMouseListener(new MailRefereesListener());
				((GridData) link.getLayoutData()).verticalIndent = 2;
			}

			CLabel l = row.createControl(CLabel.class, 0, false);
			// The edition name is formatted with the <'name'> template and put in place of X in
			// the translated text.
			l.setText(T("anmälda till X (", sh.getEdition().getName().format("<'name'>")));

			link = row.createControl(Hyperlink.class, 0, false);
			link.setForeground(GUI.SWTColor(new RGB(70, 90, 230)));
			link.setUnderlined(true);
			link.setText(T("Adresser"));
			link.setEnabled(sh.getCup().hasResource(u, Cup.Resources.referee));
			link.addMouseListener(new ExportMailTeamsListener());
			((GridData) link.getLayoutData()).verticalIndent = 2;

			l = row.createControl(CLabel.class, 0, false);
			l.setText(")");
		}

		// Runs once after all rows are added so the grid sizes itself to the controls that were
		// actually created.
		fixLayout();
	}

	/*
	 * Invite Teams
	 */
	private class InviteTeamsListener extends MouseAdapter {

		@Override
		public void mouseDown(MouseEvent e) {
			List<Edition> editions = sh.getCup().getEditions();
			// Editions are taken in reverse order, and the cup's latest edition is dropped so only
			// earlier ones are offered.
			Collections.reverse(editions);
			editions.remove(sh.getCup().getLatestEdition());

			Map<Edition, List<RootPostWrapper>> posts = new LinkedHashMap<>();
			// Starts as the club form of the selected edition; each RegClubForm found below
			// replaces it, so it ends as the form from the last edition iterated. For example,
			// editions [A, B, C] reversed to [C, B, A] with C latest leave [B, A], so A's form
			// wins if A has one.
			SWTFormWrapper<?> fw = new SWTFormWrapper<>(RegClubFormImpl.getForm(sh.getEdition(), sh.getSubCup()), sh);
			for (Edition edition : editions) {
				List<RootPostWrapper> postList = new ArrayList<>();
				for (CupForm<?> cf : CupFormImpl.getCupForms(edition.getId(), sh.getSubCup().getId())) {
					if (cf instanceof RegClubForm) {
						RegClubForm<?> rcf = (RegClubForm<?>) cf;
						// Posts tagged "removed" are left out; the cast assumes the form's posts
						// are RootPostWrapper instances.
						postList.addAll((Collection<? extends RootPostWrapper>) rcf.getFormPosts().without("removed"));
						fw = new SWTFormWrapper<>(cf, sh);
					}
				}
				// Every edition gets an entry, an empty list when it has no club form, and
				// LinkedHashMap keeps the reversed order for the dialog.
				posts.put(edition, postList);
			}
			SendMessageDialog dialog = new SendMessageDialog(null, sh);
			dialog.setSituation(MessageTemplate.MessageSituation.ClubInvitation);

			dialog.setEditions(posts);
			dialog.setAddressBook(AddressBook.get(sh.getCup()));
			dialog.setFormWrapper(fw);
			dialog.setFilters(fw.getFilters());
			dialog.setTags(sh.getEdition().getCup());

			// Template used to label each post in the dialog, adding the admin name in parentheses
			// only when one exists.
			dialog.setTabuLabel("<'name'> - <'form.edition.name'><'admin.name' pre=' (' post=')'>");
			// 0 means the user confirmed; only then is the dialog's task run under a progress
			// dialog.
			if (dialog.open() == 0) {
				ProgressDialog pd = new ProgressDialog(dialog.getTask());
				pd.open();
				pd.run();
			}
		}
	}

	/*
	 * Export addresses of teams from previous editions
	 */
	private class ExportInviteTeamsListener extends MouseAdapter {

		@Override
		public void mouseDown(MouseEvent e) {
			List<Edition> editions = sh.getCup().getEditions();
			// Unlike the invite listener, the latest edition is kept here, and filters from every
			// club form found are merged into one collection.
			Collections.reverse(editions);

			Map<Edition, List<RootPostWrapper>> posts = new LinkedHashMap<>();
			FilterCollection filters = new FilterCollection<>();
			for (Edition edition : editions) {
				List<RootPostWrapper> postList = new ArrayList<>();
				for (CupForm<?> cf : CupFormImpl.getCupForms(edition.getId(), sh.getSubCup().getId())) {
					if (cf instanceof RegClubForm) {
						RegClubForm<?> rcf = (RegClubForm<?>) cf;
						postList.addAll((Collection<? extends RootPostWrapper>) rcf.getFormPosts().without("removed"));
						SWTFormWrapper<?> fw = new SWTFormWrapper<>(cf, sh);
						filters.addAll(fw.getFilters());
					}
				}
				posts.put(edition, postList);
			}

			ExportEmailDialog dialog = new ExportEmailDialog(null, sh);
			dialog.setSituation(MessageTemplate.MessageSituation.ClubInvitation);

			dialog.setEditions(posts);
			dialog.setFilters(filters);
			// The selected edition's posts start unchecked, so by default the export covers
			// earlier editions only.
			dialog.decheck(sh.getEdition());

			dialog.setTabuLabel("<'name'> - <'form.edition.name'><'admin.name' pre=' (' post=')'>");
			if (dialog.open() == 0) {
			}
		}
	}

	/*
	 * Invite Referees
	 */
	private class InviteRefereesListener extends MouseAdapter {

		@Override
		public void mouseDown(MouseEvent e) {
			List<Edition> editions = sh.getCup().getEditions();
			Collections.reverse(editions);
			editions.remove(sh.getCup().getLatestEdition());

			Map<Edition, List<RootPostWrapper>> posts = new LinkedHashMap<>();
			// Starts from the selected edition's referee form and is replaced by any referee form
			// found, so the message below shows only when neither the selected edition nor any
			// earlier one has one.
			LocalRefereeForm form = LocalRefereeFormImpl.getForm(sh.getEdition(), sh.getSubCup());
			for (Edition edition : editions) {
				List<RootPostWrapper> postList = new ArrayList<>();
				for (CupForm<?> cf : CupFormImpl.getCupForms(edition.getId(), sh.getSubCup().getId())) {
					if (cf instanceof LocalRefereeForm) {
						LocalRefereeForm lrf = (LocalRefereeForm) cf;
						postList.addAll(lrf.getFormPosts().without("removed"));
						form = (LocalRefereeForm) cf;
					}
				}
				posts.put(edition, postList);
			}
			if (form == null) {
				MessageDialog.openMessage(
						T("Domare ej aktiverat"),
						T("Funktionaliteten för domare är inte aktiverad"));
				return;
			}
			SWTFormWrapper fw = new SWTFormWrapper<>(form, sh);

			SendMessageDialog dialog = new SendMessageDialog(null, sh);
			dialog.setSituation(MessageTemplate.MessageSituation.RefereeInvitation);

			dialog.setEditions(posts);
			dialog.setFormWrapper(fw);
			dialog.setFilters(fw.getFilters());
			dialog.setTags(sh.getEdition().getCup());

			// Referee posts have no admin, so the label uses only name and edition.
			dialog.setTabuLabel("<'name'> - <'form.edition.name'>");
			if (dialog.open() == 0) {
				ProgressDialog pd = new ProgressDialog(dialog.getTask());
				pd.open();
				pd.run();
			}
		}
	}

	/*
	 * Mail editions teams epost
	 */
	private class MailTeamsListener extends MouseAdapter {

		@Override
		public void mouseDown(MouseEvent e) {

			SendMessageDialog dialog = new SendMessageDialog(null, sh);

			RegClubForm<?> form = null;
			// If several club forms exist, the last one returned is used.
			for (CupForm<?> cf : CupFormImpl.getCupForms(sh.getEdition().getId(), sh.getSubCup().getId())) {
				if (cf instanceof RegClubForm)
					form = (RegClubForm<?>) cf;
			}
			if (form == null) {
				MessageDialog.openMessage(
						T("Laganmälan ej aktiverad"),
						T("Det finns inget anmälningsformulär för lag"));
				return;
			}
			SWTFormWrapper<?> formWrapper = new SWTFormWrapper<>(form, sh);
			// The cast lets without("empty") be applied again to the already filtered collection.
			PostCollection<RootPostWrapper> roots = (PostCollection<RootPostWrapper>) form.getFormPosts().without("removed");

			List<RootPostWrapper> recs = new ArrayList<>(roots);
			List<RootPostWrapper> checked = new ArrayList<>(roots.without("empty"));

			// recs holds every non-removed registration and checked holds those with teams. For
			// example, 10 registrations with 7 non-empty give count 3 and prompt the user.
			if (recs.size() > checked.size()) {
				int count = recs.size() - checked.size();
				int answer = QuestionDialog
						.openQuestion(
								T("Empty registrations"),
								T("You have (a registration|X registrations):X that do not have any registered teams.\nDo you wish to exclude them from the sendout?", count),
								T("Yes, only send to registrations with teams"),
								T("No, send to all registrations"));
				// 1 is "No, send to all registrations", which preselects all 10; any other answer
				// preselects only the 7 with teams.
				if (answer == 1)
					checked = new ArrayList<>(recs);
			}

			// All registrations are listed as receivers, but only those in checked start selected.
			dialog.setReceivers(recs, checked);
			dialog.setFormWrapper(formWrapper);
			dialog.setFilters(formWrapper.getFilters());
			dialog.setTags(sh.getEdition().getCup());
			dialog.setSituation(formWrapper.getMessageSituation());

			if (dialog.open() == 0) {
				ProgressDialog pd = new ProgressDialog(dialog.getTask());
				pd.open();
				boolean result = pd.run();
				// A failed run hands the task's exception to Logga.Crash.
				if (!result)
					Logga.Crash(pd.getTask().getException());
			}
		}
	}

	/*
	 * Mail edition referees epost
	 */
	private class MailRefereesListener extends MouseAdapter {

		@Override
		public void mouseDown(MouseEvent e) {

			SendMessageDialog dialog = new SendMessageDialog(null, sh);

			LocalRefereeForm form = null;
			for (CupForm<?> cf : CupFormImpl.getCupForms(sh.getEdition().getId(), sh.getSubCup().getId())) {
				if (cf instanceof LocalRefereeForm)
					form = (LocalRefereeForm) cf;
			}
			if (form == null) {
				MessageDialog.openMessage(
						T("Domare ej aktiverat"),
						T("Funktionaliteten för domare är inte aktiverad"));
				return;
			}
			SWTFormWrapper<?> formWrapper = new SWTFormWrapper<>(form, sh);
			// Every non-removed referee post is a receiver; there is no empty-registration prompt
			// as for teams.
			List<RootPostWrapper> recs = new ArrayList<>(form.getFormPosts().without("removed"));

			dialog.setReceivers(recs);
			dialog.setFormWrapper(formWrapper);
			dialog.setFilters(formWrapper.getFilters());
			dialog.setTags(sh.getEdition().getCup());
			dialog.setSituation(formWrapper.getMessageSituation());
			if (dialog.open() == 0) {
				ProgressDialog pd = new ProgressDialog(dialog.getTask());
				pd.open();
				boolean result = pd.run();
				if (!result)
					Logga.Crash(pd.getTask().getException());
			}
		}
	}

	/*
	 * Mail address book epost
	 */
	private class MailAddressBookListener extends MouseAdapter {

		@Override
		public void mouseDown(MouseEvent e) {
			SendMessageDialog dialog = new SendMessageDialog(null, sh);

			// The receiver list is empty, so with the Include option the recipients come from the
			// address book alone.
			List<RootPostWrapper> recs = new ArrayList<>();

			dialog.setReceivers(recs);
			dialog.setAddressBook(AddressBook.get(sh.getCup()));
			dialog.setAddressBookOption(SendMessageDialog.AddressBookOptions.Include);
			// Person is used as the situation because there is no form to supply a message
			// situation.
			dialog.setSituation(MessageTemplate.MessageSituation.Person);

			new FilterCollection<>();

			dialog.setTags(sh.getEdition().getCup());

			if (dialog.open() == 0) {
				ProgressDialog pd = new ProgressDialog(dialog.getTask());
				pd.open();
				boolean result = pd.run();
				if (!result)
					Logga.Crash(pd.getTask().getException());
			}
		}
	}

	private class ExportMailTeamsListener extends MouseAdapter {

		@Override
		public void mouseDown(MouseEvent e) {
			ExportEmailDialog dialog = new ExportEmailDialog(null, sh);

			RegClubForm<?> form = null;
			for (CupForm<?> cf : CupFormImpl.getCupForms(sh.getEdition().getId(), sh.getSubCup().getId())) {
				if (cf instanceof RegClubForm)
					form = (RegClubForm<?>) cf;
			}
			if (form == null) {
				MessageDialog.openMessage(
						T("Laganmälan ej aktiverad"),
						T("Det finns inget anmälningsformulär för lag"));
				return;
			}
			SWTFormWrapper<?> formWrapper = new SWTFormWrapper<>(form, sh);
			List<RootPostWrapper> recs = new ArrayList<>(form.getFormPosts().without("removed"));

			List<RootPostWrapper> filteredrecs = new ArrayList<>();
			// Each post is passed through the form's filter conversion in order, and the result is
			// cast back to RootPostWrapper before being listed.
			for (RootPostWrapper rpw : recs) {
				filteredrecs.add((RootPostWrapper) formWrapper.getFilters().convertElement(rpw));
			}

			dialog.setReceivers(filteredrecs);
			dialog.setFilters(formWrapper.getFilters());
			dialog.setSituation(formWrapper.getMessageSituation());

			// The dialog is only opened; nothing is done with its result here.
			if (dialog.open() == 0) {
			}
		}
	}

	private class ImportAddressBookListener extends MouseAdapter {

		@Override
		public void mouseDown(MouseEvent e) {
			FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
			dialog.setText(T("Importera adressbok från excelfil"));
			// "*" comes first, so the dialog starts by showing all files, with the spreadsheet
			// extensions as alternatives.
			dialog.setFilterExtensions(new String[] { "*", "*.xls", "*.xlsx" });
			final String filename = dialog.open();
			// null means the file dialog was cancelled, and nothing is imported.
			if (filename != null) {
				final AddressBook addressBook = AddressBook.get(sh.getCup());
				ProgressDialog_New pd = new ProgressDialog_New(new LocalTask() {

					@Override
					public void run(ProgressListener pl) {
						XLSParser parser = new XLSParser();
						try {
							// The parser listener adds rows to the cup's address book for the
							// selected edition while reporting progress through pl.
							parser.parse(filename, new ImportAddressBookParserListenerImpl(addressBook, sh.getEdition()), pl);
						} catch (OfficeXmlFileException e) {
							MessageDialog.openMessage(
									T("Fel format"),
									T("Tyvärr stödjer inte Cup Manager alla Office-format, pröva att spara filen som en excel 97 fil (.xls)"));
						} catch (Exception e) {
							Logga.Crash(e);
						}

					}
				});
				pd.open();
				pd.runAsync(new ProgressDialog_New.ProgressDialogListener() {

					@Override
					public void handleVariable(ProgressDialog_New dialog, String name, String value) {
					}

					@Override
					public void handleMessage(ProgressDialog_New dialog, String group, ProgressListener.ProgressPriority priority, String message, Serializable object) {
					}

					@Override
					public void taskFinished(ProgressDialog_New dialog, LocalTask task) {
						// Marks the book as changed and notifies its observers, which reruns the
						// two observers from setSelectionHandler to refresh the address count and
						// the Clear link.
						addressBook.setChanged();
						addressBook.notifyObservers();
					}
				});
			}
		}
	}
}
