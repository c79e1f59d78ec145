/*
 * Lists every pulse from CommonPulseImpl.getPulses() in two side-by-side tables inside a sash: a
 * narrow one with cup, edition, sub-cup and organizer names, and a wide one with eight more
 * columns. The two tables are kept row-aligned. Selection changes, vertical scrollbar moves and
 * key releases in one table are copied into the other, and the updatingScroll flag stops each
 * copied update from bouncing back. A search field filters both tables through one shared filter,
 * and a checkbox widens the search to admin e-mail addresses. createContents wires all of this and
 * assigns the inputs last.
 */
package renterio.main.dialog;

import common.context.Context;

import modules.cup.iface.CommonPulse;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.impl.CommonPulseImpl;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableColumn;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.SearchFilterControl;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.regman.manager.filters.SearchFilter;
import renterio.util.GUI;

/**
 * Application window shown over the active shell of the current display.
 */
public class CupsDialog extends ApplicationWindow {

	private TableViewer tournamentViewer;
	private TableViewer pulseViewer;
	private Cup cup;

	/**
	 * Mirrors the checkbox and is read by getExtraTags on every filter pass, so a change only
	 * shows after the refresh in the checkbox listener.
	 */
	private boolean searchForAdmins;
	// Guards against the two viewers re-triggering each other's sync listeners
	private boolean updatingScroll;

	/**
	 * Display.getCurrent() is null off the UI thread, so the dialog must be constructed on the UI
	 * thread.
	 */
	public CupsDialog() {
		super(Display.getCurrent().getActiveShell());
	}

	@Override
	protected Control createContents(final Composite parent) {

		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);

		ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);

		RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		final SearchFilterControl searchTextPayments = rg.createControl(SearchFilterControl.class, SWT.NONE, false, 350);
		searchTextPayments.setSearchFilter(new SearchFilter() {
			@Override
			public String getExtraTags(final Object element) {
				return "";
			}
		});

		final Button searchForAdminsButton = rg.createControl(Button.class, SWT.CHECK, false);
		searchForAdminsButton.setText("Sök på admins");

		rg.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));

		// For each CommonPulse the extra tags are its admins' e-mails, each followed by a space
		// (two admins give two addresses and two spaces), or "" while the checkbox is off. The
		// cast assumes the viewers hold only CommonPulse objects.
		searchTextPayments.setSearchFilter(new SearchFilter() {
			@Override
			public String getExtraTags(final Object element) {
				CommonPulse pulse = (CommonPulse) element;
				String string = "";
				if (searchForAdmins) {
					for (CupAdmin cp : pulse.getAdmins()) {
						string += cp.getEmail() + " ";
					}
				}
				return string;
			}
		});

		Context.getContext().getUser();

		SashForm viewerRow = cg.createControl(SashForm.class, SWT.NONE, true);
		viewerRow.setBackground(GUI.SWTColor(SWT.COLOR_GRAY));

		// The left table asks for no vertical scrollbar, so its vertical position is driven from
		// the right table by the listeners below.
		tournamentViewer = new TableViewer(viewerRow, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.NO_SCROLL);
		pulseViewer = new TableViewer(viewerRow, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);

		tournamentViewer.setContentProvider(new CollectionContentProvider());

		// JFace setSelection fires the target viewer's own listener, so the flag is set around the
		// call to keep that listener from sending the selection straight back.
		tournamentViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				if (!updatingScroll) {
					updatingScroll = true;
					pulseViewer.setSelection(event.getSelection());
					updatingScroll = false;
				}
			}
		});

		// Refreshing both viewers re-runs the filters so the new searchForAdmins value takes
		// effect at once.
		searchForAdminsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				searchForAdmins = searchForAdminsButton.getSelection();
				tournamentViewer.refresh();
				pulseViewer.refresh();
			}
		});

		pulseViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				if (!updatingScroll) {
					updatingScroll = true;
					tournamentViewer.setSelection(event.getSelection());
					updatingScroll = false;
				}
			}
		});

		pulseViewer.setContentProvider(new CollectionContentProvider());

		// Only the right table's scrollbar is watched. Copying its top index keeps row n on the
		// same line in both tables, which holds only while both show the same rows in the same
		// order.
		pulseViewer.getTable().getVerticalBar().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				if (!updatingScroll) {
					updatingScroll = true;
					tournamentViewer.getTable().setTopIndex(pulseViewer.getTable().getTopIndex());
					updatingScroll = false;
				}
			}
		});

		// Keyboard navigation can scroll a table without any scrollbar event, so after each key
		// release the top index is copied to the other table.
		tournamentViewer.getTable().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(final KeyEvent e) {
				if (!updatingScroll) {
					updatingScroll = true;
					pulseViewer.getTable().setTopIndex(tournamentViewer.getTable().getTopIndex());
					updatingScroll = false;
				}
			}
		});

		pulseViewer.getTable().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(final KeyEvent e) {
				if (!updatingScroll) {
					updatingScroll = true;
					tournamentViewer.getTable().setTopIndex(pulseViewer.getTable().getTopIndex());
					updatingScroll = false;
				}
			}
		});

		createTournamentViewerColumns();
		createPulseViewerColumns();

		tournamentViewer.getTable().setHeaderVisible(true);
		pulseViewer.getTable().setHeaderVisible(true);

		searchTextPayments.addViewer(tournamentViewer);
		searchTextPayments.addViewer(pulseViewer);

		// The pulse viewer shares the tournament viewer's filter so both show the same rows
		pulseViewer.removeFilter(pulseViewer.getFilters()[0]);
		// Both viewers must already have at least one filter here, added by the addViewer calls
		// above; otherwise getFilters()[0] throws ArrayIndexOutOfBoundsException. Delegating to
		// the left viewer's filter means the same pulses are kept or dropped in both tables.
		pulseViewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
				return tournamentViewer.getFilters()[0].select(tournamentViewer, parentElement, element);
			}
		});

		// Each viewer gets its own getPulses() call, so row alignment relies on both calls listing
		// the same pulses in the same order.
		tournamentViewer.setInput(CommonPulseImpl.getPulses());
		pulseViewer.setInput(CommonPulseImpl.getPulses());

		// The left table gets one part in four of the width and the right table the other three.
		viewerRow.setWeights(new int[] { 1, 3 });

		getShell().setText(common.T.T("Välj turnering"));
		getShell().setMaximized(true);
		return cg;
	}

	private void createPulseViewerColumns() {
		// Eight empty expressions, one per column created below; getObject hands back the pulse
		// itself and no cell gets a background colour.
		NameableTableLabelProvider nlp = new NameableTableLabelProvider(pulseViewer, "", "", "", "", "", "", "", "") {
			@Override
			protected Object getObject(final Object object, final int column) {
				return object;
			}

			@Override
			public Color doGetColumnBackground(final Object object, final int column) {
				return null;
			}
		};

		pulseViewer.setLabelProvider(nlp);

		// Date
		TableColumn column = new TableColumn(pulseViewer.getTable(), SWT.CENTER);
		column.setWidth(150);
		column.setText("Datum");

		// Classes
		column = new TableColumn(pulseViewer.getTable(), SWT.CENTER);
		column.setWidth(150);
		column.setText("Klasser");

		// Users
		column = new TableColumn(pulseViewer.getTable(), SWT.CENTER);
		column.setWidth(150);
		column.setText("Användare");

		// Payment system
		column = new TableColumn(pulseViewer.getTable(), SWT.CENTER);
		column.setWidth(150);
		column.setText("Betalsystem");

		// Stripe
		column = new TableColumn(pulseViewer.getTable(), SWT.CENTER);
		column.setWidth(150);
		column.setText("Stripe");

		// Registration
		column = new TableColumn(pulseViewer.getTable(), SWT.CENTER);
		column.setWidth(150);
		column.setText("Anmälan");

		// Websida
		column = new TableColumn(pulseViewer.getTable(), SWT.CENTER);
		column.setWidth(150);
		column.setText("Hemsida");

		// Prisavtal
		column = new TableColumn(pulseViewer.getTable(), SWT.CENTER);
		column.setWidth(150);
		column.setText("Prisavtal");
	}

	private void createTournamentViewerColumns() {
		// The four expressions match the four columns created below by position, so adding a
		// column also needs another expression.
		NameableTableLabelProvider nlp = new NameableTableLabelProvider(tournamentViewer, "<'edition.cup.name'>", "<'edition.name'>", "<'subCup.name'>", "<'pulse.organizer.name'>") {
			@Override
			protected Object getObject(final Object object, final int column) {
				return object;
			}

			@Override
			public Color doGetColumnBackground(final Object object, final int column) {
				// Column 0 turns green for a demo cup and column 1 for a demo edition. For
				// example, a demo edition of a non-demo cup colours only the second cell. Every
				// other case returns null.
				CommonPulse t = (CommonPulse) object;
				if (column == 0 && t.getCup().isDemo())
					return GUI.SWTColor(GUI.RGB_GREEN);
				if (column == 1 && t.getTournament().getEdition().isDemo())
					return GUI.SWTColor(GUI.RGB_GREEN);

				return null;
			}
		};

		tournamentViewer.setLabelProvider(nlp);

		// Name
		TableColumn column = new TableColumn(tournamentViewer.getTable(), SWT.NONE);
		column.setWidth(150);
		column.setText("Turnering");

		// Edition
		column = new TableColumn(tournamentViewer.getTable(), SWT.NONE);
		column.setWidth(100);
		column.setText("Utgåva");

		// Sport
		column = new TableColumn(tournamentViewer.getTable(), SWT.NONE);
		column.setWidth(120);
		column.setText("Sport");

		// Organizer
		column = new TableColumn(tournamentViewer.getTable(), SWT.NONE);
		column.setWidth(120);
		column.setText("Organisatör");
	}

	public Cup getCup() {
		return cup;
	}
}
