/*
 * Builds a contacts screen inside a sashed program layout: a button panel of collapsible groups
 * (editions, teams, referees, address book) and a tabbed body holding a checkbox table of contacts
 * with name, e-mail, phone and information columns. The edition checkbox combo is fed with
 * editions of the cup taken from sh, while the team and referee combos list receiver groups
 * followed by a trailing "none" entry. In the team and referee groups, a plus button adds extra
 * filter rows; each row stores its chosen ViewerFilter in extraFilters under its own combo, and a
 * selection change or row removal refreshes contactsViewer. createBodyPanel must have assigned
 * contactsViewer before any extra-filter event fires, and show() needs editionViewer from
 * createButtonPanel.
 */
package renterio.contacts;

import common.T;

import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.messages.MessageSituationHandler;
import modules.cup.iface.Edition;
import modules.cup.impl.EditionImpl;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.Icon;
import renterio.ImageButton;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.TabFolderWithClose;
import renterio.TreeCombo;
import renterio.main.SashedProgramPart;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.filters.FilterCollection;
import renterio.regman.manager.filters.FilterProvider;
import renterio.util.GUI;

public class ContactsParts extends SashedProgramPart {

	/**
	 * Sentinel items compared by identity (==), so the same String instances must serve both as
	 * combo items and in the checks: ALLA heads the primary filter combos, NONE ends the receiver
	 * combos, and CHOOSE heads each extra filter row and is its initial selection.
	 */
	private static final String ALLA = T.T("(Inget filter)");
	private static final String NONE = T.T("(Inga)");
	private static final String CHOOSE = T.T("(V\u00e4lj ett filter)");
	
	private CheckboxCombo editionViewer;
	private ComboViewer refereeViewer, teamViewer;
	private CheckboxTableViewer contactsViewer;
	private Button selectAllButton;
	private ColumnGrid refereeFilterColumn, teamFilterColumn;
	private TreeCombo teamFilterViewer, refereeFilterViewer;
	private ImageButton addTeamFilterButton, addRefereeFilterButton;
	/**
	 * Input list for every extra filter combo, shared by the team and referee rows alike.
	 */
	private List<ViewerFilter> filters = new ArrayList<>();
	/**
	 * One entry per live extra filter row, keyed by that row's combo; the value is null while the
	 * row shows CHOOSE and the chosen filter otherwise, and the entry goes away when the row's
	 * minus button is pressed.
	 */
	private Map<TreeCombo,ViewerFilter> extraFilters = new HashMap<>();
	/**
	 * Inputs for the primary team and referee filter combos.
	 */
	private FilterCollection teamFilters = new FilterCollection<>();
	private FilterCollection refereeFilters = new FilterCollection<>();
	

	public ContactsParts() {
		super(SWT.NONE, SWT.NONE);
	}

	@Override
	protected Composite createButtonPanel(Composite parent) {
		// Outer grid of groups; it is laid out again whenever an extra filter row is added or
		// removed, since the column heights change.
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);

		ExpandableGroup group = grid.createControl(ExpandableGroup.class, SWT.NONE, false);
		group.setText(T.T("Utg\u00e5vor"));

		ColumnGrid body = group.createBody(ColumnGrid.class, SWT.NONE);
		InputGrid ig = body.createControl(InputGrid.class, SWT.NONE, false);
		editionViewer = ig.createInputViewer(T.T("Utg\u00e5vor:"), CheckboxCombo.class, SWT.SINGLE | SWT.READ_ONLY);
		editionViewer.setLabelProvider(new CheckboxComboLabelProvider(
				new NameableLabelProvider("<'name'>", editionViewer, sh)));
		
		// Lists the Edition entities looked up through EditionImpl.getByCup for the cup set as
		// input below.
		editionViewer.setContentProvider(new EntityProvider<>(Edition.class, 
				EditionImpl.getByCup));
		editionViewer.setInput(sh.getCup());
		
		group = grid.createControl(ExpandableGroup.class, SWT.NONE, false);
		group.setText(T.T("Lag"));

		body = group.createBody(ColumnGrid.class, SWT.NONE);
		ig = body.createControl(InputGrid.class, SWT.NONE, false);
		teamViewer = ig.createInputViewer(T.T("Lag:"), ComboViewer.class, SWT.SINGLE | SWT.READ_ONLY);
		// ExtraItemProvider appends NONE after the array contents, so the combo shows each
		// ReceiverGroups value and then "(Inga)".
		teamViewer.setContentProvider(new ExtraItemProvider(
				new ArrayContentProvider()) {
			@Override
			public Object[] getLast() {
				return new Object[] { NONE };
			}
		});

		teamViewer.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object object) {
				// The identity check must come first, because NONE is a String and the enum cast
				// below would throw ClassCastException on it.
				if (object == NONE) {
					return NONE;
				}
				MessageSituationHandler.ReceiverGroups group = (MessageSituationHandler.ReceiverGroups) object;
				switch (group) {
				case All:
					return T.T("(Alla)");
				case ClubAdmin:
					return T.T("Kontaktperson");
				case Leader:
					return T.T("Lagledare");
				case OnlyLeaders:
					return T.T("Enbart lagledare");
				case Players:
					return T.T("Spelare");
				// Any enum constant not listed above gets an empty label.
				default:
					return "";
				}
			}
		});
		teamViewer.setInput(MessageSituationHandler.ReceiverGroups.values());
		// This column holds the primary filter row plus any extra rows the plus button appends
		// beneath it.
		teamFilterColumn = ig.createInputControl(T.T("Filtrera:"),
				ColumnGrid.class, SWT.NONE);
		teamFilterColumn.removeMargins();
		RowGrid row = teamFilterColumn.createControl(RowGrid.class, SWT.NONE, false);
		row.removeMargins();
		teamFilterViewer = row.createViewer(TreeCombo.class, SWT.READ_ONLY, true);
		addTeamFilterButton = row.createControl(ImageButton.class, SWT.NONE, false);
		addTeamFilterButton.setImage("images/silk/plus.png");
		addTeamFilterButton.setEnabled(false);
		addTeamFilterButton.setToolTipText(T.T("L\u00e4gg till ett extra filter"));
		addTeamFilterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Create another dropdown
				RowGrid row = teamFilterColumn.createControl(RowGrid.class, SWT.NONE, false);
				row.removeMargins();
				// Each click builds a fresh row with its own combo and minus button; that combo
				// instance is the row's key in extraFilters.
				final TreeCombo combo = row.createViewer(TreeCombo.class, SWT.READ_ONLY, true);
				FilterProvider provider = new FilterProvider();
				combo.setContentProvider(new ExtraItemProvider(provider) {
					@Override
					public Object[] getFirst() {
						return new Object[]{CHOOSE};
					}
				});
				combo.setLabelProvider(provider.getLabelProvider());
				combo.setInput(filters);
				// The selection is set before the listener is attached, so no event fires for it;
				// that is why the null entry is put into extraFilters explicitly further down.
				combo.setSelection(new StructuredSelection(CHOOSE));
				combo.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						Object filter = ((StructuredSelection)event.getSelection()).getFirstElement();
						// An empty selection yields null and is ignored, leaving the map entry
						// unchanged.
						if (filter == null) {
							return;
						}
						// Choosing CHOOSE stores null instead of removing the key, so the row
						// stays tracked until its minus button is pressed.
						if (filter == CHOOSE) {
							extraFilters.put(combo, null);
						} else {
							extraFilters.put(combo, (ViewerFilter) filter);				
						}
						// refresh(false) re-runs the viewer's filtering and sorting without
						// updating labels of existing items.
						contactsViewer.refresh(false);
					}
				});		
				extraFilters.put(combo, null);
				ImageButton button = row.createControl(ImageButton.class, SWT.NONE, false);
				button.setImage("images/silk/minus.png");
				button.setToolTipText(T.T("Ta bort detta filtret"));
				button.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// The entry is removed before the refresh so the discarded filter no
						// longer counts, then the row is disposed and the whole grid relaid so the
						// column shrinks.
						extraFilters.remove(combo);
						contactsViewer.refresh(false);
						row.dispose();
						grid.layout();
					}
				});
				// Lays out the grid so the newly created row gets sized and shown.
				grid.layout();
			}
		});
		// Primary team filter: ALLA first, then the items FilterProvider yields for teamFilters;
		// the combo starts disabled, as does its plus button.
		FilterProvider provider = new FilterProvider();
		teamFilterViewer.setContentProvider(new ExtraItemProvider(provider) {
			@Override
			public Object[] getFirst() {
				return new Object[]{ALLA};
			}
		});
		teamFilterViewer.setLabelProvider(provider.getLabelProvider());
		teamFilterViewer.setInput(teamFilters);
		teamFilterViewer.setEnabled(false);


		
		group = grid.createControl(ExpandableGroup.class, SWT.NONE,
				false);
		group.setText(T.T("Domare"));

		body = group.createBody(ColumnGrid.class, SWT.NONE);
		ig = body.createControl(InputGrid.class, SWT.NONE, false);
		refereeViewer = ig.createInputViewer(T.T("Domare:"),
				ComboViewer.class, SWT.SINGLE | SWT.READ_ONLY);
		refereeViewer.setContentProvider(new ExtraItemProvider(
				new ArrayContentProvider()) {
			@Override
			public Object[] getLast() {
				return new Object[] { NONE };
			}
		});
		
		refereeViewer.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object object) {
				if (object == NONE) {
					return NONE;
				}
				MessageSituationHandler.ReceiverGroups group = (MessageSituationHandler.ReceiverGroups) object;
				switch (group) {
				case All:
					return T.T("(Alla)");
				case ClubAdmin:
					return T.T("Kontaktperson");
				case Leader:
					return T.T("Lagledare");
				case OnlyLeaders:
					return T.T("Enbart lagledare");
				case Players:
					return T.T("Spelare");
				default:
					return "";
				}
			}
		});
		// Only All is given, so with NONE appended the referee combo offers exactly two choices.
		refereeViewer.setInput(new MessageSituationHandler.ReceiverGroups[]{MessageSituationHandler.ReceiverGroups.All});
		refereeFilterColumn = ig.createInputControl(T.T("Filtrera:"),
				ColumnGrid.class, SWT.NONE);
		refereeFilterColumn.removeMargins();
		row = refereeFilterColumn.createControl(RowGrid.class, SWT.NONE, false);
		row.removeMargins();
		refereeFilterViewer = row.createViewer(TreeCombo.class, SWT.READ_ONLY, true);
		addRefereeFilterButton = row.createControl(ImageButton.class, SWT.NONE, false);
		addRefereeFilterButton.setImage("images/silk/plus.png");
		addRefereeFilterButton.setEnabled(false);
		addRefereeFilterButton.setToolTipText(T.T("L\u00e4gg till ett extra filter"));
		// Mirrors the team handler, but rows go into refereeFilterColumn; they still share filters
		// and extraFilters, so team and referee extra rows sit in one map and refresh the same
		// table.
		addRefereeFilterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Create another dropdown
				RowGrid row = refereeFilterColumn.createControl(RowGrid.class, SWT.NONE, false);
				row.removeMargins();
				final TreeCombo combo = row.createViewer(TreeCombo.class, SWT.READ_ONLY, true);
				FilterProvider provider = new FilterProvider();
				combo.setContentProvider(new ExtraItemProvider(provider) {
					@Override
					public Object[] getFirst() {
						return new Object[]{CHOOSE};
					}
				});
				combo.setLabelProvider(provider.getLabelProvider());
				combo.setInput(filters); 
				combo.setSelection(new StructuredSelection(CHOOSE));
				combo.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						Object filter = ((StructuredSelection)event.getSelection()).getFirstElement();
						if (filter == null) {
							return;
						}
						if (filter == CHOOSE) {
							extraFilters.put(combo, null);
						} else {
							extraFilters.put(combo, (ViewerFilter) filter);				
						}
						contactsViewer.refresh(false);
					}
				});		
				extraFilters.put(combo, null);
				ImageButton button = row.createControl(ImageButton.class, SWT.NONE, false);
				button.setImage("images/silk/minus.png");
				button.setToolTipText(T.T("Ta bort detta filtret"));
				button.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						extraFilters.remove(combo);
						contactsViewer.refresh(false);
						row.dispose();
						grid.layout();
					}
				});
				grid.layout();
			}
		});
		// A separate FilterProvider gives the referee combo its own content and label providers.
		provider = new FilterProvider();
		refereeFilterViewer.setContentProvider(new ExtraItemProvider(provider) {
			@Override
			public Object[] getFirst() {
				return new Object[]{ALLA};
			}
		});
		refereeFilterViewer.setLabelProvider(provider.getLabelProvider());
		refereeFilterViewer.setInput(refereeFilters);
		refereeFilterViewer.setEnabled(false);
		
		// Address book group: a body with an input grid and no inputs.
		group = grid.createControl(ExpandableGroup.class, SWT.NONE,
				false);
		group.setText(T.T("Adressbok"));

		body = group.createBody(ColumnGrid.class, SWT.NONE);
		ig = body.createControl(InputGrid.class, SWT.NONE, false);
		
		return grid;
	}

	/**
	 * Intentionally empty: nothing is reloaded on refresh.
	 */
	@Override
	protected void doRefresh() {
	}

	@Override
	protected Composite createBodyPanel(Composite parent) {
		
		// Body panel: a tab folder whose single "Kontakter" tab holds the toolbar row and the
		// contacts table.
		TabFolderWithClose folder = new TabFolderWithClose(parent, SWT.NONE);
		// An empty tooltip on the folder's extra button.
		folder.getExtraButton().setToolTipText("");

		TabItem item = folder.createItem(T.T("Kontakter"), false);

		ColumnGrid mainGrid = new ColumnGrid(folder.getFolder(), SWT.NONE);
		item.setControl(mainGrid);
		
		RowGrid row = mainGrid.createControl(RowGrid.class, SWT.NONE, false);

		// A check-style button for marking every listed person.
		selectAllButton = row.createControl(Button.class, SWT.CHECK, false);
		selectAllButton.setText(T.T("Markera alla personer"));
		Button button = row.createControl(Button.class, SWT.NONE, false);
		button.setText(T.T("Skicka mejl till f\u00f6rkryssade personer..."));
		button.setImage(GUI.loadImage("images/silk/email.png", false));
		// An empty label placed between the mail button and the search controls.
		row.createControl(CLabel.class, SWT.NONE, true);
		Icon icon = row.createControl(Icon.class, SWT.NONE, false);
		GUI.setImage(icon, "images/silk/magnifier.png");
		Text search = row.createControl(Text.class, SWT.BORDER, false, 150);
		ImageButton clearButton = row.createControl(ImageButton.class, SWT.NONE, false);
		clearButton.setToolTipText(T.T("Rensa"));
		clearButton.setImage("images/silk/delete.png");

		// The table assigned to contactsViewer, which the filter listeners refresh; its four
		// columns are 200, 200, 200 and 400 pixels wide, 1000 in total.
		CheckboxTableViewer cbtv = mainGrid.createViewer(CheckboxTableViewer.class, SWT.BORDER, true);
		contactsViewer = cbtv;
		TableColumn column = new TableColumn(cbtv.getTable(), SWT.NONE);
		column.setText(T.T("Namn"));
		column.setWidth(200);
		column = new TableColumn(cbtv.getTable(), SWT.NONE);		
		column.setText(T.T("E-post"));
		column.setWidth(200);
		column = new TableColumn(cbtv.getTable(), SWT.NONE);
		column.setText(T.T("Telefonnummer"));
		column.setWidth(200);
		column = new TableColumn(cbtv.getTable(), SWT.NONE);
		column.setText(T.T("Information"));
		column.setWidth(400);
		cbtv.getTable().setHeaderVisible(true);

		return folder;
	}

	@Override
	protected Image loadImage() {
		// The part supplies no image of its own.
		return null;
	}

	@Override
	public String getButtonLabel() {
		return T.T("Kontakter");
	}

	@Override
	public Color getButtonColor() {
		// Uses the first colour of the system triad as this part's button colour.
		return GUI.getSystemTriade()[0];
	}

	@Override
	public boolean dispose() {
		// Reports success without releasing anything here.
		return true;
	}
	
	@Override
	public void show() {
		// Checks only the handler's current edition in the edition combo, replacing any earlier
		// checks; editionViewer is null until createButtonPanel has run.
		editionViewer.setCheckedElements(new Object[]{sh.getEdition()});
	}
}
