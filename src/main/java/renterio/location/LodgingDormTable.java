/*
 * Builds an editor for the dorm groups of a location's lodging in the current edition. It shows
 * one seven-control grid row per Dorms entity: type combo, beds per room, room count, room labels,
 * availability checklist and a remove button. Each widget's listener writes edits straight into
 * its Dorms entity. setLocation disposes the old rows and rebuilds them, and the add, join,
 * copy-previous and change-type buttons all end by re-laying out or rebuilding the body.
 * setSelectionHandler must run before setLocation or any button click, because the edition comes
 * from sh.
 */
package renterio.location;

import common.T;
import common.Tuple;
import common.Util;
import common.context.Context;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.cup.iface.Cup;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.LodgingType;
import modules.lodging.iface.Stay;
import modules.lodging.impl.DormsImpl;
import modules.lodging.impl.LodgingImpl;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SelectionHandler;
import renterio.async.ASyncRunnable;
import renterio.dialog.ChangeLodgingTypeDialog;
import renterio.dialog.QuestionDialog;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StayLabelProvider;
import renterio.util.GUI;

/**
 * A table of the dorms in a Lodging.
 */
public class LodgingDormTable extends ColumnGrid implements LocationHolder {

	private Lodging lodging;
	/**
	 * Dorms entities that have a row in body; createDorm appends to it and a row's remove button
	 * drops from it.
	 */
	private List<Dorms> dorms = new ArrayList<Dorms>();
	private SelectionHandler sh;
	/**
	 * Running row number shown in each row's label; reset by setLocation, incremented per created
	 * row, decremented on remove.
	 */
	private int count;
	/**
	 * Seven-column grid: its first seven children are the header cells, and every later group of
	 * seven controls is one dorm row.
	 */
	private Composite body;
	private LocationSettings settings;
	private Button useOld;
	private CLabel lodgingTypeLabel;
	private Button join;
	private Button changeLodgingTypeButton;

	public LodgingDormTable(Composite parent, int type) {
		super(parent, type);

		createContents();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setLocation(Location location) {
		// Painting is suspended while rows are disposed and rebuilt, and restored at the end of
		// the method.
		setRedraw(false);
		count = 0;

		// Precondition: the location has at least one LodgingImpl child, otherwise get(0) throws.
		lodging = (Lodging) location.getChildren(LodgingImpl.class).get(0);

		Control[] children = body.getChildren();
		// Starting at 7 keeps the header row: the spacer label plus six CLabels made in
		// createContents.
		for (int i = 7; i < children.length; i++) {
			children[i].dispose();
		}

		// Re-enabled because the join handler disables it; it only becomes visible when at least
		// one row is built.
		join.setEnabled(true);
		join.setVisible(false);

		List<Dorms> dorms = lodging.getDorms(sh.getEdition());
		if (dorms.size() != 0) {
			for (Dorms d : dorms) {
				createDorm(d, body);
				join.setVisible(true);
			}
		}

		// The copy button is shown only when the previous edition has dorms, and enabled only when
		// the current edition has none.
		useOld.setVisible(false);
		if (sh.getEdition().getPrevious() != null
				&& !lodging.getDorms(sh.getEdition().getPrevious()).isEmpty()) {

			if (lodging.getDorms(sh.getEdition()).isEmpty()) {
				useOld.setEnabled(true);
			} else {
				useOld.setEnabled(false);
			}

			useOld.setVisible(true);
			useOld.setText(T.T("Använd samma som ")
					+ sh.getEdition().getPrevious().getName().get("name"));
		}

		// Packing body and then laying out the scrolled parent lets the scroll area follow the new
		// row count.
		body.pack();
		body.getParent().layout();

		lodgingTypeLabel.setText(T.T("Boendetyp: X", lodging.getLodgingType()
				.getName().get("name")));

		setRedraw(true);
	}

	private void createContents() {

		InputGrid ig = createControl(InputGrid.class, SWT.NONE, false);
		ig.removeMargins();

		RowGrid ltRowGrid = ig.createInputControl("", RowGrid.class, SWT.NONE);
		lodgingTypeLabel = ltRowGrid.createControl(CLabel.class, SWT.NONE, true);
		lodgingTypeLabel.setAlignment(SWT.RIGHT);

		changeLodgingTypeButton = ltRowGrid.createControl(Button.class,
				SWT.PUSH, false);
		changeLodgingTypeButton.setText("Ändra boendetyp");
		changeLodgingTypeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// A dialog result of 0 is taken as confirmation; setLocation then rebuilds every
				// row so the combo filters follow the new type.
				ChangeLodgingTypeDialog d = new ChangeLodgingTypeDialog(sh,
						lodging);
				if (d.open() == 0) {
					LodgingType lodgingType = d.getLodgingType();
					if (lodgingType != null
							&& !Util.equals(lodging.getLodgingType(),
									lodgingType)) {
						lodging.setLodgingType(lodgingType);

						setLocation(lodging.getLocation());
					}
				}
			}
		});

		ScrolledComposite sc = createControl(ScrolledComposite.class,
				SWT.VERTICAL, true);

		body = new Composite(sc, SWT.NONE);
		sc.setContent(body);

		// Seven columns match both the header cells and the seven controls createDorm adds per
		// row.
		GridLayout gl = new GridLayout(7, false);
		gl.verticalSpacing = 0;
		body.setLayout(gl);

		GridData data = new GridData();
		// Fixed width for the header spacer above the row-number column.
		data.widthHint = 24;

		GridData center = new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_BEGINNING);

		new Label(body, SWT.NONE).setLayoutData(data);

		CLabel label = new CLabel(body, SWT.NONE);
		label.setText(T.T("Saltyp:"));
		GUI.setBold(label);

		label = new CLabel(body, SWT.NONE);
		label.setText(T.T("Sovplatser"));
		label.setLayoutData(center);
		GUI.setBold(label);

		label = new CLabel(body, SWT.NONE);
		label.setText(T.T("Antal salar"));
		label.setLayoutData(center);
		GUI.setBold(label);

		GridData center2 = new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_BEGINNING);
		center2.widthHint = 200;

		label = new CLabel(body, SWT.NONE);
		label.setText(T.T("Salbeteckningar: (?)"));
		label.setLayoutData(center2);
		label.setToolTipText(T
				.T("Separera med kommatecken. Exempelvis:   A1,A2,A3,B1,B2"));
		GUI.setBold(label);

		label = new CLabel(body, SWT.NONE);
		label.setText(T.T("Tillgänglig:"));
		label.setLayoutData(center);
		GUI.setBold(label);

		// Empty seventh header cell above the remove buttons.
		new CLabel(body, SWT.NONE).setText("");

		RowGrid rg = createControl(RowGrid.class, SWT.NONE, false);
		Button addDormButton = rg.createControl(Button.class, SWT.NONE, false);
		addDormButton.setText(T.T("Lägg till saltyp"));
		addDormButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Adds a default row, then scrolls to the y position of the last child, which is
				// the new row's remove button.
				createDorm(body);

				body.pack();
				body.getParent().layout();

				Control[] controls = body.getChildren();
				((ScrolledComposite) body.getParent()).scrollTo(controls[controls.length-1].getLocation().y);

			}
		});

		join = rg.createControl(Button.class, SWT.NONE, false);
		join.setText("Lägg ihop salar med samma storlek");
		GUI.setImage(join, "images/silk/page_copy.png");
		join.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Disabled so a repeated click cannot join twice; setLocation re-enables it after
				// the rebuild.
				join.setEnabled(false);
				((LodgingImpl) lodging).joinDorms(sh.getEdition());
				setLocation(lodging.getLocation());
			}
		});

		useOld = rg.createControl(Button.class, SWT.NONE, false);
		useOld.setText(T.T("Använd samma som ???????"));
		GUI.setImage(useOld, "images/silk/page_copy.png");
		useOld.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// Disabled after one click; for each previous-edition dorm it creates a new
				// current-edition entity copying name, size, room count and labels.
				useOld.setEnabled(false);

				List<Dorms> dorms = lodging.getDorms(sh.getEdition()
						.getPrevious());
				for (Dorms d_old : dorms) {
					Dorms d = EntityFactory.construct(DormsImpl.class, lodging,
							sh.getEdition());
					// Availability is not copied: each copy starts available on all days of the
					// current edition.
					d.addAllDays(sh.getEdition());

					d.setName(d_old.getName().get("name"));
					d.setSize(d_old.getSize());
					d.setDorms(d_old.getDorms());
					d.getSetting("labels").set(d_old.getSetting("labels").get());

					createDorm(d, body);
				}

				body.pack();
				body.getParent().layout();
			}
		});

		GUI.setImage(addDormButton, "images/silk/add.png");

	}

	/**
	 * Adds a row for a new entity with defaults "Sal", 20 beds and 1 room.
	 */
	private void createDorm(Composite body) {
		Dorms d = EntityFactory.construct(DormsImpl.class, lodging,
				sh.getEdition());
		d.addAllDays(sh.getEdition());
		d.setName("Sal");
		d.setSize(20);
		d.setDorms(1);

		createDorm(d, body);
	}

	/**
	 * Each listener compares the widget with the entity before writing, so initialising a widget
	 * from d writes nothing back.
	 */
	private void createDorm(final Dorms d, Composite body) {
		dorms.add(d);
		count++;

		final Label nr = new Label(body, SWT.NONE);
		nr.setText(count + ".");
		final GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 36;
		GridData data2 = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 60;

		final ComboViewer cv = new ComboViewer(body, SWT.READ_ONLY | SWT.BORDER);
		cv.getControl().setLayoutData(data);
		cv.getCombo().setVisibleItemCount(100);

		cv.setContentProvider(new ArrayContentProvider());
		cv.setInput(new Object[] { T.T("Sal"), T.T("Idrottshall"),
				T.T("Matsal"), T.T("Enkelrum"), T.T("Dubbelrum"),
				T.T("3-bäddsrum"), T.T("4-bäddsrum"), T.T("Flerbäddsrum"),
				T.T("Domarrum") });

		// Allows "Domarrum" when the cup uses referee check-in. Hotels get only the room types,
		// and hostels and cabins also get "Sal". Any other type gets Sal, Idrottshall and Matsal,
		// so a hotel never offers "Sal".
		cv.addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				String name = (String) element;

				if (Context.getContext().getCup()
						.uses(Cup.Modules.refereeCheckin)
						&& name.equals(T.T("Domarrum"))) {
					return true;
				}

				LodgingType lt = lodging.getLodgingType();
				if (lt.isHotel()) {
					return name.equals(T.T("Enkelrum"))
							|| name.equals(T.T("Dubbelrum"))
							|| name.equals(T.T("3-bäddsrum"))
							|| name.equals(T.T("4-bäddsrum"))
							|| name.equals(T.T("Flerbäddsrum"));
				}

				if (lt.isHostel() || lt.isCabins()) {
					return name.equals(T.T("Sal"))
							|| name.equals(T.T("Enkelrum"))
							|| name.equals(T.T("Dubbelrum"))
							|| name.equals(T.T("3-bäddsrum"))
							|| name.equals(T.T("4-bäddsrum"))
							|| name.equals(T.T("Flerbäddsrum"));
				}

				return name.equals(T.T("Sal"))
						|| name.equals(T.T("Idrottshall"))
						|| name.equals(T.T("Matsal"));
			}
		});

		final Spinner spinner1 = new Spinner(body, SWT.BORDER);
		spinner1.setLayoutData(data2);
		spinner1.setIncrement(10);
		spinner1.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent event) {
				if (d.getSize() != spinner1.getSelection()) {
					d.setSize(spinner1.getSelection());
				}
			}
		});
		// The maximum is raised before the initial value is set, so sizes above Spinner's default
		// maximum of 100 are not clamped.
		spinner1.setMaximum(1000);
		spinner1.setSelection(d.getSize());

		final Spinner spinner2 = new Spinner(body, SWT.BORDER);
		spinner2.setLayoutData(data2);
		spinner2.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent event) {
				// When the count is lowered, lodgers are counted in the rooms being dropped. For
				// example, going from 5 to 3 rooms checks rooms 4 and 5.
				if (d.getDorms() != spinner2.getSelection()) {

					int dormNbr;
					int currentLodgers = 0;

					for (dormNbr = spinner2.getSelection() + 1; dormNbr < d
							.getDorms() + 1; dormNbr++) {
						List<Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> lodgers = d
								.getLodgers().get(dormNbr);
						for (Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity> lodger : lodgers) {
							currentLodgers++;
						}
					}

					if (currentLodgers > 0) {
						int answer = QuestionDialog.openQuestion(
								T.T("Move teams"),
								T.T("There are already X teams accomodated in the dorms you are trying to remove.\n"
										+ "If you continue, they will be placed in another dorm of the same size if possible.",
										currentLodgers), T.T("Continue"),
								T.T("Cancel"));
						// Any answer above 0 (Cancel) restores the spinner. That fires this
						// listener again, but the values are then equal, so nothing is written.
						if (answer > 0) {
							spinner2.setSelection(d.getDorms());
							return;
						}
					}

					d.setDorms(spinner2.getSelection());

				}
			}
		});
		spinner2.setMaximum(1000);
		spinner2.setSelection(d.getDorms());

		GridData data3 = new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_BEGINNING);
		data3.widthHint = 200;

		final Text text = new Text(body, SWT.BORDER);
		text.setLayoutData(data3);
		text.setText(d.getSetting("labels").get());
		text.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Splits on commas with surrounding whitespace and rejoins with ", ", e.g. "A1
				// ,A2,  A3" is stored as "A1, A2, A3".
				String[] values = text.getText().split("\\s*,\\s*");
				String string = Util.join(values, ", ");
				if (!Util.equals(d.getSetting("labels").get(), string)) {
					d.getSetting("labels").set(string);
				}
			}
		});

		final CheckboxCombo dates = new CheckboxCombo(body, SWT.NONE);
		dates.getControl().setLayoutData(data2);
		dates.setContentProvider(new ListContentProvider());

		List<Stay> stays = lodging.getPossibleStays(sh.getEdition());
		StayLabelProvider slp = new StayLabelProvider(T.T("Alltid"),
				T.T("Aldrig"));
		slp.setAllObjects(stays);
		dates.setLabelProvider(slp);

		dates.setInput(stays);
		List<Stay> checked = new ArrayList<Stay>();
		// A stay starts checked when d is available for it.
		for (Stay stay : stays) {
			if (d.isAvailable(stay)) {
				checked.add(stay);
			}
		}

		dates.setCheckedElements(checked.toArray());
		dates.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Checking adds all days of the stay to d and unchecking removes them; the
				// settings view is then refreshed through ASyncRunnable.
				if (event.getChecked()) {
					d.addAllDays((Stay) event.getElement());
				} else {
					d.removeAllDays((Stay) event.getElement());
				}

				// Refresh the settings asynchronously
				new ASyncRunnable() {
					@Override
					public void run() {
						settings.refreshLocation();
					}
				};
			}

		});

		cv.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {

				String name = (String) ((StructuredSelection) cv.getSelection())
						.getFirstElement();

				if (name == null) {
					return;
				}

				// Fixed-size rooms pin beds to 1–4 and lock the spinner, and setSelection fires
				// spinner1's listener so d's size follows. Flerbäddsrum steps by 1, and every
				// other type steps by 10.
				if (name.equals(T.T("Enkelrum"))) {
					spinner1.setSelection(1);
					spinner1.setEnabled(false);
				} else if (name.equals(T.T("Dubbelrum"))) {
					spinner1.setSelection(2);
					spinner1.setEnabled(false);
				} else if (name.equals(T.T("3-bäddsrum"))) {
					spinner1.setSelection(3);
					spinner1.setEnabled(false);
				} else if (name.equals(T.T("4-bäddsrum"))) {
					spinner1.setSelection(4);
					spinner1.setEnabled(false);
				} else if (name.equals(T.T("Flerbäddsrum"))) {
					spinner1.setIncrement(1);
					spinner1.setEnabled(true);
				} else {
					spinner1.setEnabled(true);
					spinner1.setIncrement(10);
				}

				// The name is written only on change; choosing "Domarrum" also sets the referee
				// flag, and any other name clears it.
				if (!name.equals(d.getName().get("name"))) {
					d.setName(name);
					d.setRefereeDorms(name.equals(T.T("Domarrum")));
				}
			}
		});
		// If the saved name is not among the filtered items, the selection stays empty and
		// ViewerHandler.select chooses one instead.
		cv.setSelection(new StructuredSelection(d.getName().get("name")));
		if (cv.getSelection().isEmpty()) {
			ViewerHandler.select(cv);
		}

		final Button remove = new Button(body, SWT.NONE);
		remove.setText(T.T("Ta bort"));
		GUI.syncSetImage(remove, "images/silk/delete.png");
		remove.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Disposes the row's seven controls, drops d from the list, removes the entity and
				// lowers count before re-laying out.
				cv.getControl().dispose();
				nr.dispose();
				spinner1.dispose();
				spinner2.dispose();
				remove.dispose();
				text.dispose();
				dates.getControl().dispose();

				dorms.remove(d);

				d.remove();

				count--;

				body.pack();
				body.getParent().layout();
			}
		});
	}

	/**
	 * Supplies the edition source and the settings view that the row and button listeners use.
	 */
	public void setSelectionHandler(SelectionHandler sh, LocationSettings settings) {
		this.sh = sh;
		this.settings = settings;
	}

}
