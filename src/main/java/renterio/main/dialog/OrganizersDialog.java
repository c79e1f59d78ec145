/*
 * Shows every organizer in a searchable, sortable table and offers actions on the selected one.
 * getOrgRows runs query_organizers and turns each result row into an OrganizerRow, and that list
 * becomes the viewer input. The search text is compiled into searchString, and the viewer filter
 * passes it to OrganizerRow.matches. Column header clicks change orderFieldName and orderSign,
 * which the reflective comparator reads. The selection listeners keep currentOrg up to date for
 * the buttons, menu and key handlers. Each action that changes data reloads the table with
 * setInput(getOrgRows(user)).
 */
package renterio.main.dialog;

import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taints;
import common.context.Context;
import common.log.Logga;
import common.stripe.StripeMode;
import common.stripe.StripeOwner;

import db.DataSet;
import db.Query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.impl.NationImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.cup.impl.OrganizerImpl;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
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
import renterio.dialog.QuestionDialog;
import renterio.providers.ViewerHandler;
import renterio.providers.content.CollectionContentProvider;
import renterio.regman.manager.filters.SearchFilter;
import renterio.settings.dialog.SettingsDialog;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.newcup.CreateCupWizard;
import renterio.wizard.organizer.NewOrganizerWizard;
import renterio.wizard.organizer.OrganizerStripeWizard;

public class OrganizersDialog extends TitleAreaDialog {

	/**
	 * Holds one result row of query_organizers as final fields, so the label provider, filter and
	 * comparator read plain values instead of querying again.
	 */
	private static class OrganizerRow {
		public final int id;
		public final String name;
		public final String orgNumber;
		public final String orgNumberSuffix;
		public final String customerNr;
		public final Long tosDate;
		public final int nationId;
		public final Nation nation;
		public final String nationName;
		public final StripeOwner stripeOwner;
		public final Boolean stripeIsExternal;
		public final String stripeManagedAccountId;
		public final int cupCount;
		public final int demoCupCount; // based on cupCount
		public final int realCupCount;
		public final int noPriceRealCupCount; // the subset of real cups that
												// have no customer pricelist
		public final int priceRealCupCount; // based on realCupCount
		public final List<String> cupNames;

		/**
		 * Reads the DataSet's current row, so the caller must have advanced it with next().
		 * Derived values work like this: orgNumber "556677" with suffix "2" gives customerNr
		 * "556677-2", and a blank suffix gives just "556677". With cupCount 5, realCupCount 3 and
		 * noPriceRealCupCount 1, the row gets demoCupCount 2 and priceRealCupCount 2.
		 */
		public OrganizerRow(DataSet ds) {
			id = ds.getInt("id");
			name = ds.getString("name");
			orgNumber = ds.getString("orgNumber");
			orgNumberSuffix = ds.getString("orgNumberSuffix");
			if (StringUtils.isBlank(orgNumberSuffix)) {
				customerNr = orgNumber;
			} else {
				customerNr = orgNumber + "-" + orgNumberSuffix;
			}
			tosDate = ds.getLongObject("tosDate");
			nationId = ds.getInt("nationId");
			// Loads the Nation entity once per row so that nationName can be shown and sorted
			// without further lookups.
			nation = EntityFactory.get(nationId, NationImpl.class);
			nationName = nation.getNameString();
			// The stripe columns come from a LEFT JOIN, so they are null for organizers without
			// live stripe settings. The object getters keep that null instead of turning it into a
			// default.
			stripeOwner = ds.getEnumStrict("stripeOwner", StripeOwner.class);
			stripeIsExternal = ds.isTrueObject("isExternal");
			stripeManagedAccountId = ds.getString("managedAccountId");
			cupCount = ds.getInt("cupCount");
			realCupCount = ds.getInt("realCupCount");
			demoCupCount = cupCount - realCupCount;
			noPriceRealCupCount = ds.getInt("noPriceRealCupCount");
			priceRealCupCount = realCupCount - noPriceRealCupCount;
			// array_agg yields NULL for an organizer with no cups. The empty list lets matches and
			// Util.join iterate without a null check.
			List<String> names = ds.getTextArray("cupNames");
			if (names == null)
				names = Collections.emptyList();
			cupNames = names;
		}

		/**
		 * String.matches needs the whole string to match the pattern. It tries the name, then the
		 * org number, then the stripe account id, then each cup name, and returns true on the
		 * first hit. Spaces are stripped from both sides for the number and the account id, so
		 * "556 677" and "556677" compare alike.
		 */
		public boolean matches(String searchString) {
			// very rudimentary, without filterexpressions and all that
			if (name.toLowerCase().matches(searchString.toLowerCase()))
				return true;
			if (orgNumber.toLowerCase().replace(" ", "")
					.matches(searchString.toLowerCase().replace(" ", "")))
				return true;
			// The account id is null when there are no live stripe settings, so it is coalesced to
			// "" before lowercasing.
			if (Util.coalesce(stripeManagedAccountId, "").toLowerCase()
					.replace(" ", "")
					.matches(searchString.toLowerCase().replace(" ", "")))
				return true;
			for (String cn : cupNames) {
				if (cn.toLowerCase().matches(searchString.toLowerCase()))
					return true;
			}
			return false;
		}

		/**
		 * Loads the full entity by id on each call. The buttons, menu and double-click use this to
		 * act on the selected row.
		 */
		public Organizer getOrganizer() {
			return EntityFactory.get(id, OrganizerImpl.class);
		}
	}

	/**
	 * Returns one row per organizer ordered by name. noPriceRealCupCount counts non-demo cups
	 * whose newest tournament (highest tournaments.id across the cup's editions) has no
	 * customerPriceSettings row. A cup with no tournaments at all also counts, because its
	 * subquery returns no row and so is NULL. Only live-mode stripe settings are joined, so an
	 * organizer with only test settings shows no stripe.
	 */
	@Cached({ Taints.organizer, Taints.general })
	@NoCup
	private static final Query query_organizers = new Query(
			OrganizersDialog.class, 1,
			"SELECT organizers.id, organizers.name, organizers.nationId, organizers.orgNumber, organizers.orgNumberSuffix, oss.stripeOwner, oss.isExternal, oss.managedAccountId ,\r\n"
					+ "(SELECT count(*) FROM cm.cups WHERE organizerId = organizers.id) AS cupCount,\r\n"
					+ "(SELECT count(*) FROM cm.cups WHERE organizerId = organizers.id AND demo=0) AS realCupCount,\r\n"
					+ "\t\t\t(SELECT count(*) FROM cm.cups WHERE organizerId = organizers.id AND demo=0 \r\n"
					+ "\t\t\t\tAND (SELECT cps.tournamentId FROM cm.tournaments \r\n"
					+ "\t\t\t\t\t\tLEFT JOIN cm.customerPriceSettings AS cps ON cps.tournamentId=tournaments.id , cm.editions\r\n"
					+ "\t\t\t\t\t\tWHERE tournaments.editionId=editions.id AND editions.cupId=cups.id \r\n"
					+ "\t\t\t\t\t\tORDER BY tournaments.id DESC LIMIT 1) IS NULL ) AS noPriceRealCupCount,\r\n"
					+ "(SELECT array_agg(name) FROM cm.cups WHERE organizerId = organizers.id) AS cupNames\r\n" + "FROM cm.organizers \r\n"
					+ "LEFT JOIN regman.organizerStripeSettings AS oss ON oss.organizerId = organizers.id AND stripeMode = 'live'\r\n"
			+ "ORDER BY name");

	/**
	 * The row currently selected, or null. The selection listener and double-click set it, and the
	 * actions and key handlers read it.
	 */
	private OrganizerRow currentOrg;

	private Text searchText;
	private TableViewer orgViewer;
	/**
	 * The compiled search pattern. When it is null or empty the filter shows every row.
	 */
	private String searchString;
	/**
	 * Created in createButtonBar, which JFace calls after createDialogArea. The listeners that use
	 * it only run once the user interacts with the dialog.
	 */
	private Button open;
	private Button openSettingsButton;
	private Button removeCupButton;
	private Color red;
	private Color gray;

	/**
	 * The column indexes 0 to 9 follow the order in which createDialogArea adds the TableColumns.
	 */
	private class LabelProviderImpl extends LabelProvider implements ITableLabelProvider, ITableColorProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			OrganizerRow org = (OrganizerRow) element;
			if (columnIndex == 0) {
				// Joins orgNumber and suffix with no separator, e.g. "Club (5566772)", while
				// column 2 shows the dashed customerNr "556677-2".
				return org.name + " (" + org.orgNumber + "" + org.orgNumberSuffix + ")";
			} else if (columnIndex == 1) {
				return org.nationName;
			} else if (columnIndex == 2) {
				return org.customerNr;
			} else if (columnIndex == 3) {
				// Shows "Ja" when the live stripe owner is ethos, "Ja (owner)" for any other
				// owner, and blank when there are no live settings.
				if (org.stripeOwner != null) {
					if (org.stripeOwner == StripeOwner.ethos)
						return "Ja";
					else
						return "Ja (" + org.stripeOwner + ")";
				} else {
					return "";
				}
			} else if (columnIndex == 4) {
				if (org.stripeIsExternal != null) {
					return org.stripeIsExternal ? "SuperInvite" : "CupManager";
				} else {
					return "";
				}
			} else if (columnIndex == 5) {
				return Util.toString(org.stripeManagedAccountId, "");
			} else if (columnIndex == 6) {
				return "" + org.cupCount;
			} else if (columnIndex == 7) {
				// A demo count of zero is shown as blank.
				return org.demoCupCount == 0 ? "" : "" + org.demoCupCount;
			} else if (columnIndex == 8) {
				return "" + org.priceRealCupCount;
			} else if (columnIndex == 9) {
				return Util.join(org.cupNames, ", ");
			} else {
				return null;
			}
		}

		@Override
		public Color getForeground(Object element, int columnIndex) {
			OrganizerRow org = (OrganizerRow) element;
			// Grays the whole row when the organizer has no cups, the same condition that allows
			// the remove menu item.
			if (org.cupCount == 0) {
				return gray;
			} else {
				return null;
			}
		}

		@Override
		public Color getBackground(Object element, int columnIndex) {
			OrganizerRow org = (OrganizerRow) element;
			// Only the "# prisavtal" column is colored. For example, 3 real cups with 1 lacking a
			// price list shows "2" on red.
			if (columnIndex != 8)
				return null;
			if (org.noPriceRealCupCount > 0)
				return red;
			return null;
		}

	}

	public OrganizersDialog() {
		// Display.getCurrent is null off the UI thread, so the dialog must be built on the UI
		// thread.
		super(Display.getCurrent().getActiveShell());
		red = GUI.SWTColor(GUI.RGB_RED);
		gray = GUI.SWTColor(GUI.RGB_GRAY_DARK);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		GridData data;
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		ColumnGrid cg = new ColumnGrid(parent, 0);
		cg.setLayoutData(data);

		final User user = Context.getContext().getUser();

		// Organizers
		Group group = cg.createControl(Group.class, 0, false);
		group.setText(T.T("Arrangör:"));
		ColumnGrid column = group.createBody(ColumnGrid.class, 0);

		InputGrid ig = column.createControl(InputGrid.class, 0, false);
		searchText = ig.createInputControl(T.T("Sök:"), Text.class, SWT.SEARCH);
		searchText.setMessage(T.T("Namn, orgnummer, cup..."));
		searchText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				// Each keystroke recompiles the pattern and refreshes the filter, then
				// ViewerHandler.select runs on the filtered table.
				searchString = SearchFilter.compile(searchText.getText().toLowerCase());
				orgViewer.refresh();
				ViewerHandler.select(orgViewer);
			}
		});
		// Lets the user steer the table from the search field. Enter moves focus to the open
		// button, and the arrow keys move the table selection by one row while focus stays in the
		// text. Nothing happens without a selection.
		searchText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					if (currentOrg != null) {
						e.doit = false;
						open.setFocus();
					}
				}
				if (e.keyCode == SWT.ARROW_DOWN) {
					if (currentOrg != null) {
						e.doit = false;
						Table table = orgViewer.getTable();
						int newIndex = table.getSelectionIndex() + 1;
						Object newSelection = orgViewer.getElementAt(newIndex);
						// When getElementAt finds no element at the new index, as past the last
						// row, the selection stays where it is.
						if (newSelection != null) {
							orgViewer.setSelection(new StructuredSelection(newSelection), true);
						}
					}
				}
				if (e.keyCode == SWT.ARROW_UP) {
					if (currentOrg != null) {
						e.doit = false;
						Table table = orgViewer.getTable();
						int newIndex = table.getSelectionIndex() - 1;
						Object newSelection = orgViewer.getElementAt(newIndex);
						if (newSelection != null) {
							orgViewer.setSelection(new StructuredSelection(newSelection), true);
						}
					}
				}
			}
		});

		orgViewer = column.createViewer(TableViewer.class, SWT.BORDER | SWT.FULL_SELECTION, true, 350);
		orgViewer.setContentProvider(new CollectionContentProvider());
		orgViewer.getTable().setHeaderVisible(true);

		MenuManager mm = new MenuManager();
		// The menu is rebuilt on every showing, so the remove item appears only while the selected
		// organizer has zero cups.
		mm.setRemoveAllWhenShown(true);
		Menu menu = mm.createContextMenu(orgViewer.getControl());
		orgViewer.getControl().setMenu(menu);
		mm.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				if (currentOrg != null && currentOrg.cupCount == 0) {
					Action action = new Action(T.T("Ta bort arrangör")) {
						@Override
						public void run() {
							// The first choice, "Ja", is treated as yes. The organizer is then
							// removed and the rows are reloaded so that it disappears from the
							// table.
							if (QuestionDialog.openQuestion(T.T("Är du säker?"), T.T("Vill du verkligen ta bort X?", currentOrg.name),
									T.T("Ja"), T.T("Nej")) == 0) {
								currentOrg.getOrganizer().remove();
								orgViewer.setInput(getOrgRows(user));
							}
						}
					};
					manager.add(action);
				}
			}
		});

		orgViewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				OrganizerRow org = (OrganizerRow) element;
				if (Util.isNullOrEmpty(searchString)) {
					return true;
				}
				return org.matches(searchString);
			}
		});

		// In JFace, setSorter goes through setComparator, so the ViewerComparator set further down
		// replaces this name sorter.
		orgViewer.setSorter(new ViewerSorter() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				OrganizerRow c1 = (OrganizerRow) e1;
				OrganizerRow c2 = (OrganizerRow) e2;
				return c1.name.compareTo(c2.name);
			}
		});

		orgViewer.setLabelProvider(new LabelProviderImpl());

		// The open button needs any selection. The settings button also needs the organizer's
		// environment to equal the current Cup.Environment, and it is disabled first so that a
		// failed check leaves it off.
		orgViewer.addSelectionChangedListener(new SelectionChangedListener<OrganizerRow>() {
			@Override
			public void selectionChanged(OrganizerRow object) {
				currentOrg = object;
				open.setEnabled(currentOrg != null); // only enable the open
														// button if
														// we actually have
														// something
														// selected

				if (openSettingsButton != null) {
					openSettingsButton.setEnabled(false);
					if (currentOrg != null) {
						Organizer o = currentOrg.getOrganizer();
						if (o.getEnvironment().equals(Cup.Environment.getCurrent())) {
							openSettingsButton.setEnabled(true);
						}
					}
				}
			}
		});

		orgViewer.getControl().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					if (currentOrg != null) {
						open.setFocus();
					}
				}
			}
		});
		orgViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Reads the selection again at the moment of the double-click and opens the
				// settings dialog for that organizer.
				currentOrg = (OrganizerRow) GUI.getSelection(orgViewer);
				if (currentOrg != null) {
					SettingsDialog.open(currentOrg.getOrganizer());
				}
			}
		});
		// The first load happens before the comparator and the columns are set up.
		orgViewer.setInput(getOrgRows(user));
		// Looks up the field named orderFieldName on OrganizerRow by reflection, casts both values
		// to Comparable and scales the result by orderSign. An int field such as cupCount is boxed
		// to Integer by Field.get. Any exception, including a field that is not Comparable, makes
		// the pair compare as equal.
		orgViewer.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				try {
					Field f = e1.getClass().getDeclaredField(orderFieldName);
					f.setAccessible(true);
					Comparable value1 = (Comparable) f.get(e1);
					Comparable value2 = (Comparable) f.get(e2);
					return orderSign * Util.compare(value1, value2);
				} catch (Exception e) {
					return 0;
				}
			}
		});

		// tableviewer
		TableColumn col = new TableColumn(orgViewer.getTable(), SWT.LEFT);
		col.setText(T.T("Namn"));
		col.setWidth(300);
		makeSortable(col, "name", 1);

		col = new TableColumn(orgViewer.getTable(), SWT.LEFT);
		col.setText(T.T("Land"));
		col.setWidth(75);
		makeSortable(col, "nationName", 1);

		col = new TableColumn(orgViewer.getTable(), SWT.LEFT);
		col.setText(T.T("Kundnummer"));
		col.setWidth(100);
		makeSortable(col, "customerNr", 1);

		col = new TableColumn(orgViewer.getTable(), SWT.LEFT);
		col.setText(T.T("Stripe?"));
		col.setWidth(50);
		makeSortable(col, "stripeOwner", 1);

		col = new TableColumn(orgViewer.getTable(), SWT.LEFT);
		col.setText(T.T("Hantera $$$ hos"));
		col.setWidth(100);

		col = new TableColumn(orgViewer.getTable(), SWT.LEFT);
		col.setText(T.T("Stripe-konto"));
		col.setWidth(150);

		col = new TableColumn(orgViewer.getTable(), SWT.LEFT);
		col.setText(T.T("# cuper"));
		col.setWidth(70);
		makeSortable(col, "cupCount", -1);

		col = new TableColumn(orgViewer.getTable(), SWT.LEFT);
		col.setText(T.T("# demo"));
		col.setWidth(70);
		makeSortable(col, "demoCupCount", -1);

		col = new TableColumn(orgViewer.getTable(), SWT.LEFT);
		col.setText(T.T("# prisavtal "));
		col.setWidth(70);
		makeSortable(col, "priceRealCupCount", 1);

		col = new TableColumn(orgViewer.getTable(), SWT.LEFT);
		col.setText(T.T("Cuper"));
		col.setWidth(150);

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		openSettingsButton = cg.createControl(Button.class, 0, false);
		openSettingsButton.setText(T.T("Öppna inställningar"));
		openSettingsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (currentOrg != null) {
					Organizer o = currentOrg.getOrganizer();
					if (o.getEnvironment().equals(Cup.Environment.getCurrent())) {
						SettingsDialog.open(currentOrg.getOrganizer());
					}
				}
			}
		});
		// Stays disabled until the selection listener finds a selected organizer in the current
		// environment.
		openSettingsButton.setEnabled(false);

		// Current organizer
		group = cg.createControl(Group.class, 0, false);
		// The second selection listener updates this group's title to name the selected organizer.
		currentOrganizerGroup = group;
		currentOrganizerGroup.setText(T.T("Hantera X", "vald arrangör"));
		ColumnGrid bodyGrid = group.createBody(ColumnGrid.class, 0);

		final Button newCupButton = bodyGrid.createControl(Button.class, 0, false);
		newCupButton.setText(T.T("Skapa ny cup"));
		newCupButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent ev) {
				CreateCupWizard w = null;
				try {
					WizardDialog wd = new WizardDialog(Display.getDefault().getActiveShell());
					w = new CreateCupWizard(currentOrg.getOrganizer());
					wd.setWizard(w);
					// The table reloads only when the wizard dialog returns 0, which is Window.OK.
					// Any exception is logged, and the wizard cleans up if it was already built.
					if (wd.open() == 0) {
						orgViewer.setInput(getOrgRows(user));
					}
				} catch (Exception e) {
					Logga.Crash(e);
					if (w != null) {
						w.cleanUpAfterCrash();
					}
				}
			}
		});
		if (Context.getContext().isDeveloperContext()) {
			// In developer contexts a warning is added to the button label.
			newCupButton.setText(newCupButton.getText() + " [snälla kör inte i developercontexts]");
		}

		final Button stripeButton = bodyGrid.createControl(Button.class, 0, false);
		stripeButton.setText(T.T("Aktivera stripe för arrangör"));
		stripeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (currentOrg == null)
					return;
				// The rows are reloaded after the stripe wizard whatever its outcome, so the
				// stripe columns show the current settings.
				OrganizerStripeWizard.run(currentOrg.getOrganizer());
				orgViewer.setInput(getOrgRows(user));
			}
		});

		final Button demostripeButton = bodyGrid.createControl(Button.class, 0, false);
		demostripeButton.setText(T.T("Aktivera demostripe för arrangör"));
		demostripeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (currentOrg == null)
					return;
				// Creates the test stripe account and reloads. The selection listener then sees
				// test settings and disables this button.
				currentOrg.getOrganizer().ensureTestStripeAccount();
				orgViewer.setInput(getOrgRows(user));
			}
		});

		// This listener is registered after the first one and reads currentOrg, which relies on
		// the earlier listener having already set it for the same event. Stripe activation is
		// offered unless the live owner is ethos. Demo stripe is offered only when no test-mode
		// settings exist.
		orgViewer.addSelectionChangedListener(new SelectionChangedListener<OrganizerRow>() {
			@Override
			public void selectionChanged(OrganizerRow object) {
				if (currentOrg == null) {
					currentOrganizerGroup.setText(T.T("Hantera X", "vald arrangör"));
					newCupButton.setEnabled(false);
					stripeButton.setEnabled(false);
					demostripeButton.setEnabled(false);
				} else {
					currentOrganizerGroup.setText(T.T("Hantera X", object.name));
					newCupButton.setEnabled(true);
					stripeButton.setEnabled(object.stripeOwner != StripeOwner.ethos);
					OrganizerStripeSettings test_oss = OrganizerStripeSettingsImpl.byOrganizer(object.getOrganizer(), StripeMode.test);
					demostripeButton.setEnabled(test_oss == null);
				}
			}
		});

		group = cg.createControl(Group.class, 0, false);
		group.setText(T.T("Annat"));
		bodyGrid = group.createBody(ColumnGrid.class, 0);

		Button newOrgButton = bodyGrid.createControl(Button.class, 0, false);
		newOrgButton.setText(T.T("Skapa ny arrangör"));
		newOrgButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				NewOrganizerWizard.run();
				// Reloads the rows so that a newly created organizer appears in the table.
				orgViewer.setInput(getOrgRows(user));
			}
		});

		searchText.setFocus();

		getShell().setText(T.T("Välj arrangör"));
		setTitle(T.T("Välj arrangör"));
		setMessage(T.T("Vilken arrangör vill du jobba med?"));

		orgViewer.refresh();
		return null;
	}

	/**
	 * The sort state shared by makeSortable and the comparator. It starts as name ascending.
	 */
	private String orderFieldName = "name";
	private int orderSign = 1; // 1 = ascending, -1 = descending

	private Group currentOrganizerGroup;

	/**
	 * Clicking the column already sorted flips the direction, and clicking another column switches
	 * to it with that column's starting sign. For example, the first click on "# cuper" gives -1
	 * (most cups first), and a second click gives 1.
	 */
	private void makeSortable(final TableColumn col, final String fieldName, final int sign) {
		col.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (orderFieldName.equals(fieldName)) {
					orderSign = -orderSign;
				} else {
					orderFieldName = fieldName;
					orderSign = sign;
				}

				orgViewer.refresh();
			}
		});

	}

	/**
	 * Runs the query again on every call and builds one OrganizerRow per result row, in the
	 * query's name order.
	 */
	private List<OrganizerRow> getOrgRows(User user) {
		DataSet ds = query_organizers.runQuery();
		List<OrganizerRow> rows = new ArrayList<>();
		while (ds.next()) {
			rows.add(new OrganizerRow(ds));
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
		final User user = Context.getContext().getUser();
		String email = user.getEmail();
		label.setText(T.T("Du är inloggad som X", email));
		final Hyperlink logout = rg.createControl(Hyperlink.class, 0, false);
		GUI.makeLinky(logout);
		((GridData) logout.getLayoutData()).verticalIndent = 4;
		logout.setText(T.T("Logga ut"));

		CLabel filler = rg.createControl(CLabel.class, 0, true);

		Button cancel = rg.createControl(Button.class, 0, false, 80);
		cancel.setText(T.T("Stäng av"));
		open = rg.createControl(Button.class, 0, false, 80);
		open.setText(T.T("Öppna"));
		open.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Open closes the dialog through okPressed. Callers then read the outcome from the
				// dialog's return code.
				okPressed();
			}
		});
		// Stays disabled until the first selection listener enables it.
		open.setEnabled(false);

		logout.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// Logging out runs the LoginFile step and then closes the dialog with CANCEL_ID,
				// the same way the cancel button does.
				if (LoginFile.exists())
					LoginFile.deleteOnExit();
				buttonPressed(IDialogConstants.CANCEL_ID);
			}
		});

		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				buttonPressed(IDialogConstants.CANCEL_ID);
			}
		});

		return rg;
	}

}
