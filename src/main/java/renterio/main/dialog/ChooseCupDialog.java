/*
 * Shows a dialog in which the current user picks a cup to work with. The rows come from one SQL
 * query that takes each cup's newest edition and aggregates its sport names. Typing in the search
 * box recompiles a pattern that the viewer filter applies. Selecting a row stores it in the cup
 * field, which enables Open and, for users passing HierarchyGuard.isGod, the settings and web page
 * buttons. Open, double-click or Enter leads to okPressed, after which callers read the result
 * through getCup. The isGod branch also adds global dialogs, and in a developer context a cup
 * removal button and a console import of a Bg payment file that does a dry pass first and only
 * imports when that pass reported no error.
 */
package renterio.main.dialog;

import common.LocalTask;
import common.ProgressAdapter;
import common.ProgressListener;
import common.ProgressListener.ProgressPriority;
import common.T;
import common.Util;
import common.bg.BgUtil;
import common.bg.CMBgFile;
import common.bg.CMBgTransaction;
import common.bg.bgmax.BgParseException;
import common.bg.kid.KidParseException;
import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taints;
import common.context.Context;
import common.privileges.HierarchyGuard;

import db.DataSet;
import db.Query;

import java.awt.Desktop;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.regman.iface.CupInvoiceSettings;
import modules.regman.iface.Form;
import modules.regman.iface.Invoice;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.CupInvoiceSettingsImpl;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.WebSiteImpl;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.dialog.MessageDialog;
import renterio.dialog.ProgressDialog_New;
import renterio.dialog.QuestionDialog;
import renterio.providers.ViewerHandler;
import renterio.providers.content.CollectionContentProvider;
import renterio.regman.manager.filters.SearchFilter;
import renterio.regman.manager.tasks.ImportBgPaymentsProgressDialogListener;
import renterio.settings.dialog.SettingsDialog;
import renterio.util.GUI;

/**
 * The dialog's result is the row held in cup when it closes with OK; getCup dereferences that
 * field, so it needs a row to have been chosen.
 */
public class ChooseCupDialog extends TitleAreaDialog {
	
	/**
	 * Holds one row of query_cups, with every value copied out of the DataSet's current row in the
	 * constructor, so the list outlives the DataSet cursor.
	 */
	private class CupRow {
		// data
		public final int id;
		public final String name;
		public final boolean demo;
		/**
		 * Comes from a LEFT JOIN on the newest edition, so a cup with no editions still yields a
		 * row, just without edition values.
		 */
		public final String editionName;
		public final boolean editionDemo;
		public final String organizerName;
		public final String sports;
		/**
		 * Read with Created passed to getEnum as the fallback value.
		 */
		public final EditionImpl.TournamentState state;
		
		
		/**
		 * The column names read here are the aliases in query_cups' SELECT list, so renaming an
		 * alias there means changing it here too.
		 */
		public CupRow(DataSet ds) {
			id = ds.getInt("id");
			name = ds.getString("name");
			demo = ds.isTrue("demo");
			editionName = ds.getString("editionName");
			editionDemo = ds.isTrue("editionDemo");
			organizerName = ds.getString("organizerName");
			
			// strip the array braces and quotes from the aggregated sport names
			String s = ds.getString("sports");
			// array_agg returns text such as {Fotboll,"Beach volley"}: the substring drops the
			// outer braces and the next line removes the double quotes, giving Fotboll,Beach
			// volley. A cup with no joined sports aggregates to {NULL}, which becomes NULL and is
			// turned into an empty string below. The code expects a non-null value of at least two
			// characters.
			s = s.substring(1, s.length()-1);
			// In Java source "\\\"" is the regex \", which matches a single double quote.
			s = s.replaceAll("\\\"", "");
			if (s.equalsIgnoreCase("null")) s="";
			sports = s;			
			state = ds.getEnum("state", EditionImpl.TournamentState.Created);
		}
		
		/**
		 * A row counts as demo when either the cup or its newest edition is flagged, which drives
		 * both the [DEMO] suffix and the gray text.
		 */
		public boolean isDemo() {
			return demo || editionDemo;
		}
		
		/**
		 * searchString is a regex from SearchFilter.compile, and String.matches needs the whole
		 * lowercased text to match it. The organizer name is only tried when the cup name fails,
		 * and a null organizer leaves the name as the only chance.
		 */
		public boolean matches(String searchString) {
			if (name.toLowerCase().matches(searchString)) return true;
			if (organizerName != null) {
				return organizerName.toLowerCase().matches(searchString);
			}
			return false;
		}
		
	}
	
	/**
	 * The CTE treats the highest edition id of each cup as its newest edition. getCupRows fills
	 * the %d, %s and %d placeholders in order: a first value of 1 makes the condition true for
	 * every admin row; otherwise a row passes when lower(ca.email) equals the given email, or when
	 * the third value is 1 and the cup is linked to the named API consumer. Only active admin
	 * links and cups with hidden = 0 pass. GROUP BY folds the extra rows from admins, subcups and
	 * sports into one row per cup.
	 */
	@Cached({Taints.organizer, Taints.general})
	@NoCup // doesn't use cups
	private static final Query query_cups = new Query(ChooseCupDialog.class, 1,
			"WITH editionids AS (SELECT max(id) AS editionid, cupid FROM cm.editions GROUP BY cupid)\r\n" + 
			"SELECT cups.id, cups.name, cups.demo, editions.name AS editionName, editions.demo AS editionDemo, organizers.name AS organizerName, array_agg(DISTINCT sports.name) AS sports, \t\teditions.tournamentState AS state\r\n" + 
			"FROM cm.rel_cupAdmins AS ca, cm.cups \r\n" + 
			"LEFT JOIN cm.editions ON editions.cupid=cups.id AND editions.id = (SELECT editionid FROM editionids WHERE editionids.cupid = cups.id)\r\n" + 
			"LEFT JOIN cm.organizers ON organizers.id = cups.organizerid\r\n" + 
			"LEFT JOIN cm.rel_editionSubCups AS rel ON rel.editionid = editions.id\r\n" + 
			"LEFT JOIN cm.subcups ON subcups.id = rel.subcupid\r\n" + 
			"LEFT JOIN cm.sports ON sports.id = subcups.sportid\r\n" + 
			"WHERE (\t1=%d OR \tlower(ca.email) = '%s' OR \t(1=%d AND cups.id IN (SELECT cupid FROM web.rel_apiconsumercups WHERE apiconsumerid = (SELECT id FROM web.apiconsumers WHERE name = 'Sportswik')))) AND ca.cupCommonId = cups.commonId AND ca.active=1 AND cups.hidden = 0\r\n" +
			"\r\n" + 
			"GROUP BY cups.id, cups.name, cups.demo, editions.name, organizers.name, editions.demo, editions.tournamentState");
	/**
	 * The selected row, or null when nothing is selected; shared by every listener below and read
	 * by getCup.
	 */
	private CupRow cup;
	private Text searchText;
	private TableViewer cupViewer;
	/**
	 * Lowercased, compiled search pattern; null or empty turns filtering off.
	 */
	private String searchString;
	private Button open;
	/**
	 * These two buttons exist only when the user passes HierarchyGuard.isGod(user) in
	 * createDialogArea; the selection listener checks openSettingsButton for null before it
	 * touches either of them.
	 */
	private Button openSettingsButton;
	private Button openWebPageButton;
	/**
	 * Created only when that check holds and the context is also a developer context.
	 */
	private Button removeCupButton;
	
	/**
	 * Gray colours the text of demo rows; red colours the state cell of cancelled editions.
	 */
	private Color red = GUI.SWTColor(GUI.RGB_RED);
	private Color gray = GUI.SWTColor(GUI.RGB_GRAY_DARK);
	
	/**
	 * The column layout depends on HierarchyGuard.isGod(). When it holds, column 2 is the edition
	 * state and sports and organizer move to 3 and 4. Otherwise there are four columns. The
	 * indices must match the order in which createDialogArea creates the TableColumns.
	 */
	private class LabelProviderImpl extends LabelProvider implements ITableLabelProvider, ITableColorProvider {
		
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
		
		@Override
		public String getColumnText(Object element, int columnIndex) {
			CupRow cup = (CupRow) element;
			if (HierarchyGuard.isGod()) {
				if (columnIndex==0) {
					return cup.name + (cup.isDemo() ? " [DEMO]" : "");
				} else if (columnIndex==1) {
					return cup.editionName;
				} else if (columnIndex==2) {				
					return cup.state.toString();
				} else if (columnIndex==3) {
					return cup.sports;
				} else if (columnIndex==4) {
					return cup.organizerName;
				}
			} else {
				if (columnIndex==0) {
					return cup.name + (cup.isDemo() ? " [DEMO]" : "");
				} else if (columnIndex==1) {
					return cup.editionName;
				} else if (columnIndex==2) {
					return cup.sports;
				} else if (columnIndex==3) {
					return cup.organizerName;
				}
			}
			return null;
		}

		@Override
		public Color getForeground(Object element, int columnIndex) {
			CupRow cup = (CupRow) element;
			if (cup.isDemo()) {
				return gray;
			}
			return null;
		}

		@Override
		public Color getBackground(Object element, int columnIndex) {
			CupRow cup = (CupRow) element;
			if (columnIndex==2 && cup.state==EditionImpl.TournamentState.Cancelled) {
				return red;
			}
			return null;
		}
		
	}	
	
	/**
	 * Display.getCurrent() is only non-null on the SWT UI thread, so the dialog must be built
	 * there; its parent is that display's active shell.
	 */
	public ChooseCupDialog() {
		super(Display.getCurrent().getActiveShell());
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		// The icon is loaded from a file path relative to the working directory.
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);
		
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER);
		ColumnGrid cg = new ColumnGrid(parent, 0);
		cg.setLayoutData(data);
		
		// The logged-in user from the global context, used for the row query and the privilege
		// checks, and captured by the listeners that reload rows.
		User user = Context.getContext().getUser();

		Group group = cg.createControl(Group.class, 0, false);
		group.setText(T.T("Turnering:"));

		ColumnGrid column = group.createBody(ColumnGrid.class, 0);
		
		InputGrid ig = column.createControl(InputGrid.class, 0, false);
		searchText = ig.createInputControl(T.T("Sök:"), Text.class, SWT.SEARCH);
		searchText.setMessage(T.T("Namn"));
		// Every edit recompiles the pattern and refreshes the viewer so the filter runs again,
		// then calls ViewerHandler.select on the viewer. cupViewer is assigned further down, but
		// the listener only reads it when an edit event arrives.
		searchText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent arg0) {
				searchString = SearchFilter.compile(searchText.getText().toLowerCase());
				cupViewer.refresh();
				ViewerHandler.select(cupViewer);
			}
		});
		// Lets the user stay in the search box: Enter moves focus to Open, and the arrow keys move
		// the table selection by one. Example: at index 3, Down asks for element 4; past either
		// end getElementAt returns null and the selection stays put. Each branch requires a
		// selected row.
		searchText.addKeyListener(new KeyAdapter() {
			
			public void keyReleased(KeyEvent e) {
				
				if (e.keyCode == SWT.CR && cup != null) {
					e.doit = false;
					open.setFocus();
				}
				if (e.keyCode == SWT.ARROW_DOWN && cup != null) {
					e.doit = false;
					Table table = cupViewer.getTable();
					int newIndex = table.getSelectionIndex() + 1;
					
					Object newSelection = cupViewer.getElementAt(newIndex);
					if (newSelection != null) {
						cupViewer.setSelection(new StructuredSelection(newSelection), true);
					}
				}
				if (e.keyCode == SWT.ARROW_UP && cup != null) {
					e.doit = false;
					Table table = cupViewer.getTable();
					int newIndex = table.getSelectionIndex() - 1;
					
					Object newSelection = cupViewer.getElementAt(newIndex);
					if (newSelection != null) {
						cupViewer.setSelection(new StructuredSelection(newSelection), true);
					}
				}
			}
		});
		
		cupViewer = column.createViewer(TableViewer.class, SWT.BORDER | SWT.FULL_SELECTION, true, 350);
		cupViewer.setContentProvider(new CollectionContentProvider());
		// With an empty pattern every row is kept; otherwise CupRow.matches decides.
		cupViewer.addFilter(new ViewerFilter() {
			
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				CupRow cup = (CupRow) element;
				if (Util.isNullOrEmpty(searchString)) {
					return true;
				}
				return cup.matches(searchString);
			}
		});
		// Sorts by cup name with String.compareTo, which is case-sensitive, so a cup named Zeta
		// sorts before one named alpha.
		cupViewer.setSorter(new ViewerSorter() {
			public int compare(org.eclipse.jface.viewers.Viewer viewer, Object e1, Object e2) {
				CupRow c1 = (CupRow)e1;
				CupRow c2 = (CupRow)e2;
				return c1.name.compareTo(c2.name);
			};
		});
		cupViewer.setLabelProvider(new LabelProviderImpl());
		
		// Keeps cup and the button states in step with the table. Each selection loads the cup
		// entity to check its environment and to look up its web site. When there is no selection,
		// Open and the web button are disabled.
		cupViewer.addSelectionChangedListener(new SelectionChangedListener<CupRow>() {
			
			@Override
			public void selectionChanged(CupRow object) {	
				cup = object;
				open.setEnabled(cup != null);
				if (openSettingsButton != null) {
					openSettingsButton.setEnabled(false);
					
					if (cup != null) {
						Cup c = EntityFactory.get(cup.id, CupImpl.class);
						// Settings are enabled only for a cup whose environment equals
						// Cup.Environment.getCurrent(); the settings button's handler checks this
						// again.
						if (c.getEnvironment().equals(Cup.Environment.getCurrent())) {
							openSettingsButton.setEnabled(true);
						}
				
						WebSite website = WebSiteImpl.byCup(c);
						if (website != null) {
							// The site's URL is shown in the label so the target can be seen
							// before clicking.
							openWebPageButton.setText(T.T("[GUD] Öppna hemsida") + " ("+website.getUrl()+")");
							openWebPageButton.setEnabled(true);
						} else {
							openWebPageButton.setEnabled(false);
							openWebPageButton.setText(T.T("[GUD] Öppna hemsida"));
						}
					} else {
						openWebPageButton.setEnabled(false);
					}
				}
			}
		});
		
		// Enter in the table sends focus to Open instead of acting on the table.
		cupViewer.getControl().addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				
				if (e.keyCode == SWT.CR && cup != null) {
					open.setFocus();
				}
			}
		});
		
		// Reads the selection straight from the viewer rather than waiting for the selection
		// listener, then closes with OK.
		cupViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				cup = GUI.getSelection(cupViewer);
				if (cup != null) {
					okPressed();
				}
			};
		});
		
		// Rows are loaded once here and reloaded only after a removal or after the organizers
		// dialog closes.
		cupViewer.setInput(getCupRows(user));

		// Creation order sets the column indices used by LabelProviderImpl: name, latest edition,
		// the optional state, sport, organizer.
		TableColumn col = new TableColumn(cupViewer.getTable(), SWT.LEFT);
		col.setText(T.T("Namn"));
		col.setWidth(300);
		col.setResizable(true);
		
		col = new TableColumn(cupViewer.getTable(), SWT.LEFT);
		col.setText(T.T("Senaste utgåva"));
		col.setWidth(100);
		col.setResizable(true);
		
		// Uses the same no-argument isGod check as the label provider, so headers and cell texts
		// line up.
		if (HierarchyGuard.isGod()) {
			col = new TableColumn(cupViewer.getTable(), SWT.LEFT);
			col.setText(T.T("State [GUD]"));
			col.setWidth(70);
			col.setResizable(true);
		}
		
		col = new TableColumn(cupViewer.getTable(), SWT.LEFT);
		col.setText(T.T("Sport"));
		col.setWidth(150);
		col.setResizable(true);
		
		col = new TableColumn(cupViewer.getTable(), SWT.LEFT);
		col.setText(T.T("Arrangör"));
		col.setWidth(150);
		col.setResizable(true);

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// This block checks isGod(user) for the context user, while the columns above use the
		// no-argument form.
		if (HierarchyGuard.isGod(user)) {			
			openSettingsButton = cg.createControl(Button.class, 0, false);
			openSettingsButton.setText(T.T("[GUD] Öppna inställningar"));
			openSettingsButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (cup != null) {
						Cup c = EntityFactory.get(cup.id, CupImpl.class);
						if (c.getEnvironment().equals(Cup.Environment.getCurrent())) {
							Edition edition = c.getLatestEdition();
							// Opens the settings for the newest edition and its first subcup, so
							// it expects that edition to have at least one subcup.
							SelectionHandler sh = new SelectionHandler(edition, edition.getSubCups().get(0));
							SettingsDialog.open(sh);
						}
					}
				}
			});
			openSettingsButton.setEnabled(false);
			
			openWebPageButton = cg.createControl(Button.class, 0, false);
			openWebPageButton.setText(T.T("[GUD] Öppna hemsida"));
			openWebPageButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (cup != null) {
						Cup c = EntityFactory.get(cup.id, CupImpl.class);
						WebSite website = WebSiteImpl.byCup(c);
						if (website != null) {
							try {
								// Opens the URL in the system browser; an IOException is
								// swallowed, so a failure shows nothing.
								Desktop.getDesktop().browse(URI.create(website.getUrl()));
							} catch (IOException e1) { /* do nothing */ }
						}
						
					}
				}
			});
			openWebPageButton.setEnabled(false);
			
			if (Context.getContext().isDeveloperContext()) {
				removeCupButton = cg.createControl(Button.class, 0, false);
				removeCupButton.setText(T.T("[DEVELOPER] Ta bort cup"));
				removeCupButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (cup != null) {
							Cup c = EntityFactory.get(cup.id, CupImpl.class);
							// Two confirmations are needed, and answer 0 is the first button of
							// each; only then is the cup removed and the list reloaded.
							int answer = QuestionDialog.openQuestion("TA BORT CUP", "VILL DU VERKLIGEN TA BORT " + c.getNameString(), "Ja kör på", "Nej för i helvete!");
							if (answer == 0) {
								answer = QuestionDialog.openQuestion("TA BORT CUP", "Säker?", "Ja kör på", "Nej för i helvete!");
								if (answer == 0) {
									c.remove();
									cupViewer.setInput(getCupRows(user));
								}
							}
						}
					}
				});
			}
			
			group = cg.createControl(Group.class, 0, false);
			group.setText(T.T("Globalt [GUD]:"));
			ColumnGrid _cg = group.createBody(ColumnGrid.class, 0);
			
			Button showCups = _cg.createControl(Button.class, 0, false);
			showCups.setText(T.T("Visa alla cuper"));
			showCups.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					CupsDialog dialog = new CupsDialog();
					dialog.open();
				}
			});
			
			Button showOrganizers = _cg.createControl(Button.class, 0, false);
			showOrganizers.setText(T.T("Visa arrangörer"));
			showOrganizers.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					OrganizersDialog dialog = new OrganizersDialog();
					dialog.open();
					// Reloads the rows after the organizers dialog closes, so organizer data shown
					// in the table reflects changes made there.
					cupViewer.setInput(getCupRows(user));
				}
			});
			
			
			if (Context.getContext().isDeveloperContext()) {
				Button importPayments = _cg.createControl(Button.class, 0, false);
				importPayments.setText(T.T("[DEV] Importera betalfil (konsol)"));
				importPayments.addSelectionListener(new SelectionAdapter() {
					
					@Override
					public void widgetSelected(SelectionEvent se) {
						String filename = new FileDialog(getShell()).open();
						try {
							// Read or parse failures of the chosen file are only printed to
							// standard error.
							CMBgFile file = BgUtil.readFile(filename);
							
							ProgressDialog_New pd = new ProgressDialog_New(new LocalTask() {
								
								@Override
								public void run(ProgressListener pl) {
									List<CMBgTransaction> transactions = file.getTransactions();
									// A one-element array lets the anonymous adapter below clear
									// the flag.
									final boolean[] success = new boolean[] { true };
									
									// dry run first; any error aborts the real import
									ProgressAdapter pa = new ProgressAdapter() {
										@Override
										public void message(String group, ProgressPriority priority, String message, Serializable value) {
											if (priority == ProgressPriority.Error) {
												success[0] = false;
											}
										}
									};
									// The dry pass reports to pa, not pl, so its messages are not
									// shown; only Error-priority messages clear the flag. Example:
									// a single transaction whose recipient account has no invoice
									// settings sends an Error, and the whole import stops even if
									// every other transaction matched.
									pa.begin(T.T("Läser in inbetalningsfil"), T.T("Läser in X poster från inbetalninsgfil", transactions.size()), transactions.size());
									run(transactions, pa, false);
									pa.end(null);
									
									if (!success[0]) {
										MessageDialog.openMessage("Error", "Couldnt read file. Please debug");
										return ;
									}
									
									
									
									// The real pass reports to pl, shows the file type and the
									// record count, and runs with real set to true.
									pl.begin(T.T("Läser in inbetalningsfil"), T.T("Läser in X poster från inbetalninsgfil", transactions.size()), transactions.size());
									
									pl.set(T.T("Typ av fil"), file.type + "");
									pl.set(T.T("Antal poster"), transactions.size());
									
									run(transactions, pl, true);
									
									pl.end(null);
			

								}
								
								// For each transaction: find the invoice settings for its
								// recipient account, search every matching cup for an invoice or a
								// registration with the transaction's reference, then record a
								// payment only when real is true and the match has no payment with
								// this transaction's id. Progress advances by one per transaction.
								private void run(List<CMBgTransaction> transactions, ProgressListener pl, boolean real) {
									for (CMBgTransaction tx : transactions) {
										
										String acct = tx.getRecipientAccount();
										
										List<CupInvoiceSettings> cis = CupInvoiceSettingsImpl.byAccount(acct);
										
										System.err.println(acct + ". Reference is:  " + tx.getReference() + " => ");
										Cup cup = null;
										Invoice foundInvoice = null;
										RegClubPostWrapper foundRcpw = null;
										
										if (cis.isEmpty()) {
											pl.message("Fel", ProgressPriority.Error, "Kunde inte hitta någon cup för kontonummer " + acct, tx);
										}
										
										// When several cups share an account, the last cup that
										// holds the reference wins. If one cup holds both an
										// invoice and a registration, an Error is sent and neither
										// found variable is set from that cup, although cup is
										// still set.
										for (CupInvoiceSettings c : cis ) {
											
											Invoice invoice = InvoiceImpl.byReference(tx.getReference(), c.getCup());
											// Registrations are looked up in the form of the
											// newest edition's first subcup.
											RegClubForm<?> form = RegClubFormImpl.getForm(c.getCup().getLatestEdition(),  c.getCup().getLatestEdition().getSubCups().get(0));
											
											RegClubPostWrapper rcpw = form.getPostByReference(tx.getReference());
											
											if (invoice != null && rcpw != null) {
												pl.message("Fel", ProgressPriority.Error, "Konflikt. Hittade både faktura och anmälan", tx.getReference());
											} else if (invoice != null) {
												foundInvoice = invoice;					
											} else if (rcpw != null) {
												foundRcpw = rcpw;
											} 
											
											if (invoice != null || rcpw != null) {
												cup = c.getCup();
											}
										}
										
										// An invoice match is handled before a registration match,
										// so if the reference turned up as an invoice in one cup
										// and a registration in another, only the invoice is paid.
										if (foundInvoice != null) {
											
											
											// The context cup id points at the matched cup while
											// the payment is looked up and created, and is set
											// back to 0 once the branch finishes.
											Context.getContext().setCupId(cup.getId());
											
											// The lookup uses the transaction id, which makes a
											// second import of the same file report Redan inläst
											// instead of adding a second payment.
											Payment p = ((RegClubPostWrapper) foundInvoice.getRootPostWrapper()).getPayment(tx.getId());
											
											if (p != null) {
												pl.message(T.T("Redan inläst"), ProgressPriority.Information, cup.getNameString() + ": " + T.T("Fakturan med referens X har redan betalningen på Y (Z)", tx.getReference(),  T.money(tx.getAmount(), cup.getDefaultCurrency().getJavaCurrency()), foundInvoice.getRootPost().getName().format("<'name'> <'registrationNumber'>")), tx);
											} else {
												if (real) {
													// All invoices of the same root post, reordered so
													// the matched invoice is first in the list passed to
													// payment.pay.
													List<Invoice> invoices = InvoiceImpl.byRootPost((RegClubPostWrapper) foundInvoice.getRootPostWrapper());
													
													invoices.remove(foundInvoice);
													invoices.add(0, foundInvoice);
													
													double toPay = foundInvoice.getToPay() - foundInvoice.getPayed();
													
													Payment payment = PaymentImpl.construct(tx.getName(), tx.getEmail(), foundInvoice.getRootPostWrapper(), tx.getAmount());
													payment.setPaymentContext(Payment.PaymentContext.Import);
													payment.setRegistratorUser(Context.getContext().getUser());
													payment.setCurrency(cup.getDefaultCurrency());
													payment.setDate(tx.getDate());
													payment.setBgReference(tx.getId());
													payment.pay(invoices);
													
													payment.setPaymentMethod(Payment.PaymentMethod.BgMax);
												}
												
												pl.message("Matchad", ProgressPriority.Information, "Faktura " + foundInvoice.getInvoiceNr() + " i " + cup.getNameString(), tx);
											}
											Context.getContext().setCupId(0);
										} else if (foundRcpw != null){
											
											Context.getContext().setCupId(cup.getId());
											
											Payment p = foundRcpw.getPayment(tx.getId());
											
											if (p != null) {
												pl.message(T.T("Redan inläst"), ProgressPriority.Information, cup.getNameString() + ": " + T.T("Anmälan med referens X har redan betalningen på Y (Z)", tx.getReference(),  T.money(tx.getAmount(), cup.getDefaultCurrency().getJavaCurrency()), foundRcpw.getName().format("<'name'> <'registrationNumber'>")), tx);
											} else {
												if (real) {
													// The team costs are grouped by form, and the
													// payment is offered first to the child receipt for
													// TeamSubFormImpl; the total receipt is paid only
													// when that call returns true.
													Receipt total = foundRcpw.getMoneyWrapper().getTeamCosts();
													
													FormattedReceipt formattedTotal = total.getFormatted();
													formattedTotal.groupBy(Form.class);
													FormattedReceipt formattedRegFees = formattedTotal.getChildByClass(TeamSubFormImpl.class);
													
													double toPay = total.amount() - total.payed();
													
													Payment payment = PaymentImpl.construct(tx.getName(), tx.getEmail(), foundRcpw, tx.getAmount());
													payment.setPaymentContext(Payment.PaymentContext.Import);
													payment.setRegistratorUser(Context.getContext().getUser());
													payment.setCurrency(cup.getDefaultCurrency());
													payment.setDate(tx.getDate());
													payment.setBgReference(tx.getId());
													payment.setPaymentMethod(Payment.PaymentMethod.BgMax);
													if (formattedRegFees.getReceipt().pay(payment)) {
														total.pay(payment);
													}											
												}
												
												pl.message("Matchad", ProgressPriority.Information, "Anmälan " + foundRcpw.getNameString() + " i " + cup.getNameString(), tx);
											}
											
											Context.getContext().setCupId(0);
										} else {
											// An unmatched reference is sent as Information rather
											// than Error, so it does not stop the real pass after
											// the dry pass.
											pl.message("Kunde inte matcha", ProgressPriority.Information, "Kunde inte matcha " + tx.getReference(), tx);
										}
										
										// Diagnostic trace to standard error: when no cup matched,
										// it lists each candidate cup with the start of its
										// invoice series.
										if (cup == null) {
											System.err.println("\t Osäker; ");
											for (CupInvoiceSettings c : cis ) {
												System.err.println("\t " + c.getCup().getNameString() + ". \tInvoice series start: " + c.getInvoiceNrStart());
											}
										} else {
											System.err.println("\t Cup: " + cup.getNameString());
										}
										pl.work(1);
									}
								}
							});
							ImportBgPaymentsProgressDialogListener listener = new ImportBgPaymentsProgressDialogListener(filename, false);
							pd.setListener(listener);
							pd.open();
							pd.run();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (BgParseException e) {
							e.printStackTrace();
						} catch (KidParseException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}		
		// Focus starts in the search box so typing filters at once; the final refresh runs the
		// filter and sorter over the loaded rows.
		searchText.setFocus();
		getShell().setText(T.T("Välj turnering"));
		setTitle(T.T("Välj turnering"));	
		setMessage(T.T("Vilken turnering vill du jobba med?"));
		
		cupViewer.refresh();
	
		return null;
	}

	/**
	 * Turns the two HierarchyGuard flags into 1 or 0 for the first and third placeholders of
	 * query_cups and passes the normalized email for comparison with lower(ca.email). Example: for
	 * a user passing isGod the first value is 1, so every non-hidden cup with an active admin link
	 * is returned.
	 */
	private List<CupRow> getCupRows(User user) {
		boolean god = HierarchyGuard.isGod(user);
		boolean sportswikGod = HierarchyGuard.isSportswikGod(user);
		DataSet ds = query_cups.runQuery(god?1:0, Util.normalizeEmail(user.getEmail()), sportswikGod ? 1 : 0);
		List<CupRow> rows = new ArrayList<>();
		while (ds.next()) {
			rows.add(new CupRow(ds));
		}
		return rows;
	}
	
	@Override
    protected Control createButtonBar(Composite parent) {
        RowGrid rg = new RowGrid(parent, 0);
        
        GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
        rg.setLayoutData(data);

        rg.setMarginTop(4);
        rg.setMarginBottom(4);
        
        CLabel label = rg.createControl(CLabel.class, 0, false);
        User user = Context.getContext().getUser();
        String email = user.getEmail();
		label.setText(T.T("Du är inloggad som X", email));

        Hyperlink logout = rg.createControl(Hyperlink.class, 0, false);
        GUI.makeLinky(logout);
        ((GridData)logout.getLayoutData()).verticalIndent = 4;

        logout.setText(T.T("Logga ut"));
        
        CLabel filler = rg.createControl(CLabel.class, 0, true);
        
        Button cancel = rg.createControl(Button.class, 0, false, 80);
        cancel.setText(T.T("Stäng av"));
        
        // JFace builds the dialog area before the button bar, so open does not exist yet while
        // createDialogArea runs; its listeners only touch open in response to later events.
        open = rg.createControl(Button.class, 0, false, 80);
        open.setText(T.T("Öppna"));
        open.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// okPressed closes the dialog with OK while cup still holds the chosen row.
				okPressed();
			}
		});
        // Stays disabled until the selection listener sees a row.
        open.setEnabled(false);
        
        logout.addHyperlinkListener(new HyperlinkAdapter() {
        	@Override
        	public void linkActivated(HyperlinkEvent e) {
        		// If LoginFile exists, deleteOnExit is called on it; then the dialog is cancelled
        		// the same way as the Close button.
        		if (LoginFile.exists()) {
        			LoginFile.deleteOnExit();
        		}
        		ChooseCupDialog.this.buttonPressed(CANCEL);
        	}
        });
        
        cancel.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		ChooseCupDialog.this.buttonPressed(CANCEL);
        	}
        });
        
        return rg;
    }
	
	/**
	 * Loads the cup entity afresh on each call from the stored row id; cup must be non-null.
	 */
	public Cup getCup() {
		return EntityFactory.get(cup.id, CupImpl.class);
	}
}
