package renterio.lodging;

import common.T;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.Stay;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

import renterio.DropdownCountViewer;
import renterio.HiddenSpinner;
import renterio.SelectionHandler;
import renterio.SumText;
import renterio.SyncRunnable;
import renterio.util.GUI;

/**
 * Control for viewing a stay
 */
public class StayControl extends Composite {

	private Composite body;
	private boolean expanded = false;
	private Map<LodgingEntity<? extends Entity>,LodgingEntityControl> controls = new HashMap<>();
	/** The Stay this control represents */
	public Stay stay;
	private CLabel dateLabel;
	private Composite mainGrid;
	private Composite minimized;
	/** The lodgingviewer this control belongs to */
	public LodgingControl control;
	private Map<Object,List<SumText>> sums = new HashMap<>();
	/** The selectionhandler for the entities on lodgingviewer */
	public SelectionHandler sh;

	/**
	 * Constructor for a StayControl
	 *
	 * @param parent the parent
	 * @param style the style
	 */
	public StayControl(Composite parent, int style) {
		super(parent, style);
		setLayout(new FormLayout());

		// The mode comes from bit 0x400 of the style. setLodgingControl reads it to choose which
		// body to build.
		this.expanded = ((style & 0x400) == 0x400);

		FormData ld = new FormData();
		ld.left = new FormAttachment(0,0);
		ld.right = new FormAttachment(100,0);
		ld.height = 1;
		ld.bottom = new FormAttachment(100,0);



		FormToolkit toolkit = GUI.getFormToolkit(this);
		toolkit.createCompositeSeparator(this).setLayoutData(ld);
	}

	/**
	 * Layout is skipped while the control has no height, as when computeSize collapses it to 0x0.
	 */
	@Override
	public void layout() {
		if (getSize().y > 0) {
			super.layout();
		}
	}

	/**
	 * Get all the lodging entity controls
	 *
	 * @return Collection of LodgingEntityControls
	 */
	public Collection<LodgingEntityControl> getControls() {
		// A live view of the map values, which changes as internalRefresh adds and removes
		// entries.
		return controls.values();
	}

	/**
	 * Set the LodgingControl of this StayControl
	 *
	 * @param control the control
	 */
	public void setLodgingControl(LodgingControl control) {
		// Builds the body and the date label, so setStay must already have been called: both the
		// date text and the sum registrations read stay. Dorms are fetched before the widgets are
		// built.
		this.control = control;
		this.sh = control.sh;
		List<Dorms> dorms = control.getLodging().getLodgingDorms(control.getEdition());

		new SyncRunnable<Object>() {

			@Override
			public Object run() {
				if (expanded) {
					body = createExpanded(StayControl.this,dorms);
				} else {
					body = createMinimized(StayControl.this);
					// The totals row goes into the composite that createMinimized just assigned to
					// minimized.
					createTotalComposite(minimized,false,dorms);
				}

				// Only top, left and right are attached, so the body's height comes from its own
				// computed size.
				FormData data = new FormData();
				data.top = new FormAttachment(0,0);
				data.left = new FormAttachment(0,0);
				data.right = new FormAttachment(100,0);
				body.setLayoutData(data);
				return null;
			}

		}.start();

		// Runs after the body runnable, which is what assigns dateLabel.
		new SyncRunnable<Object>() {

			@Override
			public Object run() {
				DateFormat df = new SimpleDateFormat("dd MMM");

				if (isExpanded()) {
					dateLabel.setText(df.format(stay.getFrom())+"\n - \n"+df.format(stay.getTo()));
				} else {
					dateLabel.setText(df.format(stay.getFrom())+" - "+df.format(stay.getTo()));
				}
				return null;
			}

		}.start();

		internalRefresh();
	}

	private Composite createExpanded(Composite parent, List<Dorms> dorms) {
		Composite main = new Composite(parent,SWT.MULTI);

		FormLayout layout = new FormLayout();
		main.setLayout(layout);

		dateLabel = new CLabel(main,SWT.CENTER | SWT.WRAP);
		dateLabel.setText("   \n-=Loading=-\n   ");
		GUI.setBold(dateLabel);

		FormData data = new FormData();
		data.top = new FormAttachment(0,0);
		data.left = new FormAttachment(0,0);
		data.bottom = new FormAttachment(100,0);
		data.width = 60;
		dateLabel.setLayoutData(data);

		this.mainGrid = new Composite(main, SWT.NONE);

		data = new FormData();
		data.top = new FormAttachment(0,0);
		data.left = new FormAttachment(dateLabel,0);
		data.right = new FormAttachment(100,0);
		mainGrid.setLayoutData(data);

		// The totals row sits below mainGrid and is inset 3 pixels from the date column.
		Control c = createTotalComposite(main,true,dorms);

		data = new FormData();
		data.top = new FormAttachment(mainGrid,0);
		data.left = new FormAttachment(dateLabel,3);
		data.bottom = new FormAttachment(100,0);
		data.right = new FormAttachment(100,0);
		c.setLayoutData(data);

		GridLayout gridLayout = new GridLayout(1,true);
		mainGrid.setLayout(gridLayout);

		return main;
	}

	/**
	 * Lays out the "Totalt:" label (200 wide) and three 36-wide fields registered with the lodging
	 * control under "women", "men" and "persons" for this stay. It then adds one 24-wide field per
	 * dorm, registered under the Dorms object.
	 */
	private Composite createTotalComposite(Composite parent, boolean expanded, List<Dorms> dorms) {
		Composite c = new Composite(parent,SWT.NONE);

		RowLayout layout = new RowLayout();
		layout.spacing = 48;
		c.setLayout(layout);

		RowData data;

		CLabel label = new CLabel(c,SWT.RIGHT);
		label.setText(T.T("Totalt:"));
		data = new RowData();
		data.width = 200;
		label.setLayoutData(data);

		Composite sumRow = new Composite(c,SWT.NONE);
		layout = new RowLayout();
		GUI.removeMargings(layout);
		sumRow.setLayout(layout);
		data = new RowData();
		data.width = 36;
		SumText st = new SumText(sumRow,SWT.BORDER);
		control.registerSumText(stay, "women", st);
		st.setLayoutData(data);
		st = new SumText(sumRow,SWT.BORDER);
		control.registerSumText(stay, "men", st);
		st.setLayoutData(data);
		st = new SumText(sumRow,SWT.BORDER);
		control.registerSumText(stay, "persons", st);
		st.setLayoutData(data);

		Composite dormRow = new Composite(c,SWT.NONE);

		layout = new RowLayout();
		layout.spacing = 17;
		GUI.removeMargings(layout);
		dormRow.setLayout(layout);

		for(Dorms d:dorms) {
			data = new RowData();
			data.width = 24;
			SumText dormSum = new SumText(dormRow, SWT.BORDER);
			dormSum.setLayoutData(data);

			// A dorm that is not available for this stay gets a maximum of 0.
			if (d.isAvailable(stay)) {
				dormSum.setMax(d.getDorms());
			} else {
				dormSum.setMax(0);
			}

			control.registerSumText(stay, d, dormSum);
		}


		return c;
	}

	/**
	 * Puts the date at the left and the minimized composite from 60 pixels onward, with a vertical
	 * row layout. setLodgingControl then adds the totals row to it.
	 */
	private Composite createMinimized(Composite parent) {
		Composite main = new Composite(parent,SWT.MULTI);

		FormLayout layout = new FormLayout();
		main.setLayout(layout);

		dateLabel = new CLabel(main,SWT.CENTER | SWT.WRAP);
		dateLabel.setText("-=    Loading    =-");
		GUI.setBold(dateLabel);

		FormData data = new FormData();
		data.top = new FormAttachment(0,0);
		data.left = new FormAttachment(0,0);
		data.bottom = new FormAttachment(100,0);
		dateLabel.setLayoutData(data);

		minimized = new Composite(main,SWT.NONE);
		data = new FormData();
		data.top = new FormAttachment(0,0);
		data.left = new FormAttachment(0,60);
		data.bottom = new FormAttachment(100,0);
		data.right = new FormAttachment(100,0);
		minimized.setLayoutData(data);

		//Put the date label above the minimized composite in drawing order
		dateLabel.moveAbove(minimized);

		minimized.setLayout(new RowLayout(SWT.VERTICAL));

		return main;
	}

	public void setExpanded(boolean state) {
		this.expanded = state;
	}

	public boolean isExpanded() {
		return this.expanded;
	}

	public void setFull() {
		setBackground(GUI.SWTColor(SWT.COLOR_RED));
	}

	public void setNormal() {
		setBackground(GUI.SWTColor(SWT.COLOR_WIDGET_BACKGROUND));
	}

	public void setReady() {
		setBackground(GUI.SWTColor(SWT.COLOR_GREEN));
	}

	/**
	 * Collapses to 0x0 until a lodging control is attached, and whenever this control's mode
	 * differs from the lodging control's. Otherwise the size is the body size plus 3 pixels per
	 * side. For example, a 200x50 body gives 206x56.
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		if (control == null || expanded != control.isExpanded()) {
			return new Point(0,0);
		}
		Composite c = body;
		if (c == null) {
			return super.computeSize(wHint, hHint,changed);
		}
		return pad(c.computeSize(wHint,hHint,changed));
	}

	private Point pad(Point p) {
		return new Point(p.x+6, p.y+6);
	}

	@Override
	public Point computeSize(int hint, int hint2) {
		if (control == null || expanded != control.isExpanded()) {
			return new Point(0,0);
		}
		Composite c = body;
		if (c == null) {
			return super.computeSize(hint, hint2);
		}
		return pad(c.computeSize(hint, hint2));
	}

	/**
	 * Set the stay for this StayControl
	 *
	 * @param s the stay
	 */
	public void setStay(Stay s) {
		// Only stores the stay. It must come before setLodgingControl, which builds the widgets
		// from it.
		this.stay = s;
	}

	/** Internal refresh of control */
	public void internalRefresh() {
		// The minimized mode has no per-entity controls to refresh.
		if (!expanded) {
			return;
		}

		List<LodgingEntity<? extends Entity>> les = stay.getLodgers();

		final List<LodgingEntity<? extends Entity>> oldLes = new ArrayList<>(controls.keySet());
		oldLes.removeAll(les);

		// Collections.sort reorders the list from getLodgers in place, case-insensitively by
		// formatted name. Controls that already exist keep their grid position, so the sort only
		// orders controls created in this pass.
		Collections.sort(les,new Comparator<LodgingEntity<? extends Entity>>(){
			@Override
			public int compare(LodgingEntity<? extends Entity> o1, LodgingEntity<? extends Entity> o2) {
				String name1 = o1.getName().format("<'name'>");
				String name2 = o2.getName().format("<'name'>");
				return name1.compareToIgnoreCase(name2);
			}
		});

		// The stale set was computed before sorting. Here those controls are disposed and dropped
		// from the map.
		new SyncRunnable<Object>() {

			@Override
			public Object run() {
				for(LodgingEntity<? extends Entity> le:oldLes) {
					controls.get(le).dispose();
					controls.remove(le);
				}

				return null;
			}

		}.start();

		for(final LodgingEntity<? extends Entity> le:les) {
			if (controls.containsKey(le)) {
				controls.get(le).internalRefresh();
			} else {
				// The control is built inside the runnable and returned. It is linked back and
				// added to the map afterwards.
				LodgingEntityControl lec = new SyncRunnable<LodgingEntityControl>() {

					@Override
					public LodgingEntityControl run() {
						GridData rd = new GridData(GridData.FILL_HORIZONTAL);
						LodgingEntityControl lec = new LodgingEntityControl(mainGrid,SWT.NONE);
						lec.setLayoutData(rd);
						lec.setLodgingEntity(le,stay.getLodging());
						return lec;
					}

				}.start();

				lec.setStayControl(this);
				controls.put(le, lec);
			}
		}

		new SyncRunnable<Object>() {

			@Override
			public Object run() {
				// The control may have been disposed while the entity controls were being built.
				if (!isDisposed()) {
					layout();
				}
				return null;
			}

		}.start();
	}

	/**
	 * Highlight a lodging entity
	 *
	 * @param entity the entity to highlight
	 * @param highlight if to highlight
	 * @param all if to do on all controls
	 */
	public void highlight(LodgingEntity<? extends Entity> entity, boolean highlight, boolean all) {
		if (all) {
			control.highlight(entity,highlight);
		} else {
			if (controls.containsKey(entity)) {
				controls.get(entity).highlight(highlight,false);
			}
		}
	}

	/**
	 * Get the current edition
	 *
	 * @return Edition
	 */
	public Edition getEdition() {
		return control.getEdition();
	}

	/**
	 * Refresh the stay control
	 */
	public void refresh() {
		control.refresh();
	}

	/**
	 * Refresh the stay control on given entity
	 *
	 * @param entity the entity controlled by the stay control
	 * @param d the dorm to refresh
	 * @param selection the selection to set
	 * @param all if the refresh should happen on all stay controls
	 */
	public void refresh(LodgingEntity<? extends Entity> entity, Dorms d, int selection, boolean all) {
		// With all set, the call fans out through the lodging control. Otherwise only the expanded
		// mode has entity controls to update.
		if (all) {
			control.refresh(entity,d,selection);
		} else if (expanded) {
			if (controls.containsKey(entity)) {
				controls.get(entity).refresh(d,selection);
			}
		}
	}

	/**
	 * <p>Connect a HiddenSpinner to be refreshed on stay</p>
	 *
	 * See {@link LodgingControl#connect(Stay, Object, HiddenSpinner)}
	 *
	 * @param o The key on which the spinner will get its data
	 * @param spinner The spinner to refresh
	 */
	public void connect(Object o, HiddenSpinner spinner) {
		// Registrations are keyed by this stay, so control and stay must both be set.
		control.connect(stay,o,spinner);
	}

	/**
	 * <p>Connect a DropdownCountViewer to be refreshed on stay</p>
	 *
	 * See {@link LodgingControl#connect(Stay, Object, DropdownCountViewer)}
	 *
	 * @param o The key on which the viewer will get its data
	 * @param viewer The viewer to refresh
	 */
	public void connect(Object o, DropdownCountViewer viewer) {
		control.connect(stay,o,viewer);
	}

	/**
	 * <p>Connect a Text to be refreshed on stay</p>
	 *
	 * See {@link LodgingControl#connect(Stay, Object, Text)}
	 *
	 * @param o The key on which the textfield will get its data
	 * @param text The textfield to refresh
	 */
	public void connect(Object o, Text text) {
		control.connect(stay,o,text);
	}

}
