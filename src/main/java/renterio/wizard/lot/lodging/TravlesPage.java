/*
 * Wizard page where the user keeps the cup's travel paths, each from one area to another with a
 * distance. createPage must run first: it builds the table and the add button that init and
 * showAddRow use. init then fills the table with the cup's existing paths. The add button opens an
 * editor row inside the same table; saving it constructs a new TravelPath and appends it as a
 * normal row. Each normal row has its own remove button, which disposes its widgets and removes
 * the path.
 */
package renterio.wizard.lot.lodging;

import common.T;
import common.Util;

import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.iface.TravelPath;
import modules.common.impl.LocationImpl;
import modules.common.impl.TravelPathImpl;
import modules.lodging.impl.LodgingImpl;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.Table;
import renterio.providers.ViewerHandler;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;
import renterio.verifiers.VerifyNumberListener;
import renterio.wizard.IWizardPage;
import renterio.wizard.TipControl;
import renterio.wizard.lot.LotWizard;

public class TravlesPage implements IWizardPage {
	private LotWizard wizard;
	private TravelsTable table;
	private Button add;
	
	/**
	 * Renders one TravelPath per row: from-area name, to-area name, distance, and a remove button
	 * that is given 2 in its grab call.
	 */
	public static class TravelsTable extends Table<TravelPath> {
		public TravelsTable(Composite parent, int style) {
			super(parent, style);
		}
		
		@Override
		protected void constructRow(Composite parent, TravelPath object) {
			final CLabel fromLabel = new CLabel(parent, SWT.NONE);
			// The area's display name is read from its name map under the key "name"; the to-area
			// below uses the same key.
			fromLabel.setText(object.getFromArea().getName().get("name"));
			fill(fromLabel);
			
			final CLabel toLabel = new CLabel(parent, SWT.NONE);
			toLabel.setText(object.getToArea().getName().get("name"));
			fill(toLabel);
			
			final CLabel distanceLabel = new CLabel(parent, SWT.NONE);
			distanceLabel.setText(object.getDistance() + "");
			fill(distanceLabel);
			
			final Button remove = new Button(parent, SWT.NONE);
			remove.setText(T.T("Ta bort"));
			remove.setImage(GUI.loadImage("images/silk/delete.png", false));
			remove.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// All four widgets of the row are disposed first, then the entity itself is
					// removed; the table is not re-laid out here.
					fromLabel.dispose();
					toLabel.dispose();
					distanceLabel.dispose();
					remove.dispose();
					
					object.remove();
				}
			});
			grab(remove, 2);
		}
	}
	
	public TravlesPage(LotWizard wizard) {
		this.wizard = wizard;
	}
	
	/**
	 * Appends one row per path of the wizard's cup, without clearing rows already in the table;
	 * table must already exist from createPage.
	 */
	public void init() {
		List<TravelPath> paths = TravelPathImpl.getPathsByCup(wizard.edition.getCup());
		for(TravelPath path : paths) {
			table.addRow(path);
		}
	}
	
	/**
	 * Always lets the user move on; the page's changes happen in the row buttons, not on leave.
	 */
	public boolean leave() {
		return true;
	}
	
	/**
	 * Like leave, always reports success and does no work of its own.
	 */
	public boolean run() {
		return true;
	}
	
	public Control createPage(Composite parent) {
		ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
		CLabel title = cg.createControl(CLabel.class, SWT.CENTER, false);
		title.setText(T.T("Resvägar"));
		GUI.setLarge(title);
		TipControl control = cg.createControl(TipControl.class, SWT.BORDER, false);
		control.setText(T.T("Här kan du ställa in mellan vilka områden lagen kan resa (från boende till spelplats). Avståndet används för att rangordna olika resalternativ och behöver därför inte vara exakt eller ens i närheten av avståndet fågelvägen. Räkna istället in hur lätt det är att ta sig mellan områdena (Tåg, buss etc.)."));
		table = cg.createControl(TravelsTable.class, SWT.NONE, true);
		// Three data columns, then an empty-titled fourth header for the row buttons.
		table.addHeader(T.T("Från område"), 100, 544, 1);
		table.addHeader(T.T("Till område"), 100, 544, 1);
		table.addHeader(T.T("Avstånd (se tips)"), 100, 544, 1);
		table.addHeader("", 80, 0, 2);
		table.initLayout();
		
		RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		add = rg.createControl(Button.class, SWT.NONE, false);
		add.setText(T.T("Lägg till en ny resväg"));
		add.setImage(GUI.loadImage("images/silk/add.png", false));
		add.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showAddRow();
			}
		});
		
		return cg;
	}
	
	/**
	 * Builds an inline editor at the end of the table: from and to combos, a distance field, and
	 * undo and save buttons. The add button stays disabled until undo or save disposes the editor,
	 * so at most one editor row exists at a time. Save starts disabled and is enabled only while
	 * both combos hold a selection.
	 */
	public void showAddRow() {
		add.setEnabled(false);
		final ComboViewer fromViewer = new ComboViewer(table, SWT.READ_ONLY | SWT.DROP_DOWN);
		table.fill(fromViewer.getControl());
		final ComboViewer toViewer = new ComboViewer(table, SWT.READ_ONLY | SWT.DROP_DOWN);
		table.fill(toViewer.getControl());
		final Text distance = new Text(table, SWT.BORDER);
		table.fill(distance);
		// Typed text passes through VerifyNumberListener before it reaches the distance field.
		distance.addVerifyListener(new VerifyNumberListener());
		final Button undo = new Button(table, SWT.NONE);
		undo.setText(T.T("Ångra"));
		undo.setImage(GUI.loadImage("images/silk/arrow_undo.png", false));
		table.fill(undo);
		final Button save = new Button(table, SWT.NONE);
		save.setText(T.T("Spara"));
		save.setImage(GUI.loadImage("images/silk/disk.png", false));
		table.fill(save);
		save.setEnabled(false);
		
		// Throws the editor away without creating anything and re-enables the add button.
		undo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fromViewer.getControl().dispose();
				toViewer.getControl().dispose();
				distance.dispose();
				undo.dispose();
				save.dispose();
				add.setEnabled(true);
			}
		});
		
		save.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The selections and distance are read before the controls are disposed, since
				// they can't be read afterwards.
				Location from = (Location) GUI.getSelection(fromViewer);
				Location to = (Location) GUI.getSelection(toViewer);
				int d = Util.toInt(distance.getText());
				
				fromViewer.getControl().dispose();
				toViewer.getControl().dispose();
				distance.dispose();
				undo.dispose();
				save.dispose();
				add.setEnabled(true);
				
				// The new path is constructed from the two locations and parsed distance, then
				// shown as a regular row with its own remove button.
				TravelPath path = EntityFactory.construct(TravelPathImpl.class, from, to, d);
				table.addRow(path);
			}
		});
		
		// Re-checks both selections on each change, then refreshes the to-viewer so its filter
		// runs again; for example, picking area A as origin drops A from the destinations.
		fromViewer.addSelectionChangedListener(new SelectionChangedListener<Location>() {
			public void selectionChanged(Location object) {
				Location from = (Location) GUI.getSelection(fromViewer);
				Location to = (Location) GUI.getSelection(toViewer);
				
				if(from != null && to != null) {
					save.setEnabled(true);
				} else {
					save.setEnabled(false);
				}
				
				toViewer.refresh();
			}
			
		});
		
		// Same save check, but refreshes the from-viewer instead.
		toViewer.addSelectionChangedListener(new SelectionChangedListener<Location>() {
			public void selectionChanged(Location object) {
				Location from = (Location) GUI.getSelection(fromViewer);
				Location to = (Location) GUI.getSelection(toViewer);
				
				if(from != null && to != null) {
					save.setEnabled(true);
				} else {
					save.setEnabled(false);
				}
				
				fromViewer.refresh();
			}
			
		});
		
		// Destinations exclude the currently selected origin and keep only areas that have an
		// ArenaImpl below them in this edition.
		toViewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parent, Object element) {
				//Same location not possible
				if(element.equals(GUI.getSelection(fromViewer))) {
					return false;
				}
				Location area = (Location) element;
				return area.hasDescendantWithClass(ArenaImpl.class, wizard.edition);
			}
		});
		
		// Origins keep only areas that have a LodgingImpl below them in this edition.
		fromViewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parent, Object element) {
				Location area = (Location) element;
				return area.hasDescendantWithClass(LodgingImpl.class, wizard.edition);
			}
		});
		
		// Both combos query the same source: locations of the cup with the Area feature, passed as
		// a two-element input array.
		toViewer.setContentProvider(new EntityProvider<Location>(Location.class, LocationImpl.getLocationsByCupAndFeature));
		toViewer.setLabelProvider(new NameableLabelProvider("<'name'>", toViewer));
		toViewer.setInput(new Object[] { wizard.edition.getCup(), Capability.Feature.Area });
		
		fromViewer.setContentProvider(new EntityProvider<Location>(Location.class, LocationImpl.getLocationsByCupAndFeature));
		fromViewer.setLabelProvider(new NameableLabelProvider("<'name'>", toViewer));
		fromViewer.setInput(new Object[] { wizard.edition.getCup(), Capability.Feature.Area });
		
		ViewerHandler.select(fromViewer);
		ViewerHandler.select(toViewer);
		
		// Relayout is needed for the newly created editor controls to be sized and shown in the
		// table.
		table.layout();
	}

	public boolean isHidden() {
		return false;
	}
}
