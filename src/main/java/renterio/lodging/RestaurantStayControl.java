/*
 * Displays one restaurant stay as an SWT composite: its date range, its dinner time window and
 * either the lodging entities that eat there or just counts of persons and teams. The constructor
 * fixes the mode and draws a bottom separator, setStay builds the body for that mode and fills the
 * labels, then internalRefresh loads data. The minimized mode fills its counts through two cached
 * SQL queries on a background task. The expanded mode keeps one child control per eating entity in
 * the controls map. Calls that reach the parent viewer require setRestaurantControl to have been
 * called first.
 */
package renterio.lodging;

import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.Meal;
import modules.lodging.iface.RestaurantStay;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

import renterio.SelectionHandler;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncTask;
import renterio.util.GUI;

/**
 * Control for viewing a restaurant stay
 */
public class RestaurantStayControl extends Composite {

	@Cached(Taints.lodging)
	private static final Query getEaterCount = new Query(RestaurantStayControl.class, 0,
			"SELECT COALESCE(sum(persons),0) FROM "
			+ "\t\t\t\tlodging.rel_lodgingEntitiesEat AS lee,"
			+ "\t\t\t\tlodging.rel_lodgingClubTeams AS lct"
			+ "\t\tWHERE lee.dayIndex = %d AND "
			+ "\t\t\t  lee.restaurantId = %d AND"
			+ "\t\t\t  lee.mealId = %d AND"
			+ "\t\t\t  lee.dinnerTime = %d AND"
			+ "\t\t\t  lee.dinnerEndTime = %d AND"
			+ "\t\t\t  lee.entityId = lct.lodgingEntityId");

	@Cached(Taints.lodging)
	private static final Query getTeamCount = new Query(RestaurantStayControl.class, 1,
			"SELECT count(*) FROM cm.teams AS t WHERE t.id IN "
			+ "\t\t(SELECT teamId FROM "
			+ "\t\t\t\tlodging.rel_lodgingClubTeams AS lct,"
			+ "\t\t\t\tlodging.rel_lodgingEntitiesEat AS lee"
			+ "\t\tWHERE lee.dayIndex = %d AND"
			+ "\t\t\t  lee.restaurantId = %d AND"
			+ "\t\t\t  lee.mealId = %d AND"
			+ "\t\t\t  lee.dinnerTime = %d AND"
			+ "\t\t\t  lee.dinnerEndTime = %d AND"
			+ "\t\t\t  lee.entityId = lct.lodgingEntityId)");

	/**
	 * Root of the mode-specific content; it stays null until setStay runs, and computeSize falls
	 * back to the default size while it is null.
	 */
	private Composite body;
	private boolean expanded = false;
	/**
	 * One child control per eating lodging entity, used only in expanded mode. Lookups and
	 * removals depend on LodgingEntity equality.
	 */
	private Map<LodgingEntity<? extends Entity>,RestaurantLodgingEntityControl> controls = new HashMap<>();
	private RestaurantStay stay;
	private CLabel dateLabel;
	private CLabel timeLabel;
	private Composite mainGrid;
	private RestaurantControl control;
	/** The selectionhandler for the entities on restaurantviewer */
	public SelectionHandler sh;
	/**
	 * Created only by createMinimized, so persons and teams stay null in expanded mode.
	 */
	private CLabel persons;
	private CLabel teams;

	/**
	 * Constructor
	 *
	 * @param parent the parent
	 * @param style the style of the control
	 */
	public RestaurantStayControl(Composite parent, int style) {
		super(parent, style);
		setLayout(new FormLayout());
		// The mode is read once from the style bits here; setStay uses it to choose the layout.
		this.expanded = ((style & 0x400) == 0x400);

		FormData ld = new FormData();
		ld.left = new FormAttachment(0,0);
		// A one-pixel-high strip pinned to the bottom edge across the full width serves as a
		// divider between stacked stays.
		ld.height = 1;
		ld.right = new FormAttachment(100,0);
		ld.bottom = new FormAttachment(100,0);

		FormToolkit toolkit = GUI.getFormToolkit(this);
		toolkit.createCompositeSeparator(this).setLayoutData(ld);
	}

	private Composite createExpanded(Composite parent) {
		Composite main = new Composite(parent,SWT.NONE);

		FormLayout layout = new FormLayout();
		main.setLayout(layout);

		dateLabel = new CLabel(main,SWT.CENTER | SWT.WRAP);
		dateLabel.setText("   \n-=Loading=-\n   ");
		GUI.setBold(dateLabel);
		timeLabel = new CLabel(main,SWT.CENTER | SWT.WRAP);
		timeLabel.setText("   \n-=Loading=-\n   ");
		GUI.setBold(timeLabel);

		FormData data = new FormData();
		data.top = new FormAttachment(0,0);
		data.left = new FormAttachment(0,0);
		data.bottom = new FormAttachment(100,0);
		// The date and time columns are each 60 pixels wide, so the entity grid starts 120 pixels
		// from the left.
		data.width = 60;
		dateLabel.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0,0);
		data.left = new FormAttachment(dateLabel,0);
		data.bottom = new FormAttachment(100,0);
		data.width = 60;
		timeLabel.setLayoutData(data);


		mainGrid = new Composite(main, SWT.NONE);

		data = new FormData();
		data.top = new FormAttachment(0,0);
		data.left = new FormAttachment(timeLabel,0);
		data.right = new FormAttachment(100,0);
		mainGrid.setLayoutData(data);

		RowLayout rowLayout = new RowLayout();
		// Wrapping lets the entity controls flow onto further rows when the stay is narrower than
		// their combined width.
		rowLayout.wrap = true;
		mainGrid.setLayout(rowLayout);

		return main;
	}

	private Composite createMinimized(Composite parent) {
		Composite main = new Composite(parent,SWT.NONE);

		FormLayout layout = new FormLayout();
		main.setLayout(layout);

		dateLabel = new CLabel(main,SWT.CENTER | SWT.WRAP);
		dateLabel.setText("   \n-=Loading=-\n   ");
		GUI.setBold(dateLabel);
		timeLabel = new CLabel(main,SWT.CENTER | SWT.WRAP);
		timeLabel.setText("   \n-=Loading=-\n   ");
		GUI.setBold(timeLabel);

		FormData data = new FormData();
		data.top = new FormAttachment(0,0);
		data.left = new FormAttachment(0,0);
		data.bottom = new FormAttachment(100,0);
		dateLabel.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0,0);
		data.left = new FormAttachment(dateLabel,0);
		data.bottom = new FormAttachment(100,0);
		timeLabel.setLayoutData(data);

		persons = new CLabel(main,SWT.NONE);
		data = new FormData();
		data.top = new FormAttachment(0,0);
		// The persons label is placed at a fixed 200-pixel offset, and the teams label sits 12
		// pixels to its right.
		data.left = new FormAttachment(0,200);
		data.bottom = new FormAttachment(100,0);
		persons.setLayoutData(data);
		// Placeholder text stays visible until the background task in internalRefresh sets the
		// real counts.
		persons.setText(T.T("Antal personer: -=Laddar=-"));

		teams = new CLabel(main,SWT.NONE);
		data = new FormData();
		data.top = new FormAttachment(0,0);
		data.left = new FormAttachment(persons,12);
		data.bottom = new FormAttachment(100,0);
		teams.setLayoutData(data);
		teams.setText(T.T("Antal lag: -=Laddar=-"));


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

	@Override
	public Point computeSize(int hint, int hint2, boolean changed) {
		Composite c = body;
		if (c == null) {
			return super.computeSize(hint, hint2,changed);
		}
		// Reports the body's size plus padding so the parent reserves room for the content rather
		// than for this composite's own children.
		return pad(c.computeSize(hint,hint2,changed));
	}

	private Point pad(Point p) {
		// Adds 6 to each dimension, matching the 3-pixel insets that setStay gives the body on
		// every side; a body of 100x40 yields 106x46.
		return new Point(p.x+6, p.y+6);
	}

	@Override
	public Point computeSize(int hint, int hint2) {
		Composite c = body;
		if (c == null) {
			return super.computeSize(hint, hint2);
		}
		return pad(c.computeSize(hint, hint2));
	}

	/**
	 * Set the RestaurantStay for this control
	 *
	 * @param stay the RestaurantStay to set
	 */
	public void setStay(RestaurantStay stay) {
		// The stay must be non-null, because it is dereferenced below and again in
		// internalRefresh.
		this.stay = stay;

		if (expanded) {
			body = createExpanded(this);
		} else {
			body = createMinimized(this);
		}

		FormData data = new FormData();
		data.top = new FormAttachment(0,3);
		data.left = new FormAttachment(0,3);
		data.right = new FormAttachment(100,-3);
		data.bottom = new FormAttachment(100,-3);
		body.setLayoutData(data);

		// For example, a stay running from the 5th to the 7th of a month shows two
		// day-and-abbreviated-month dates, formatted with the default locale.
		DateFormat df = new SimpleDateFormat("dd MMM");

		if (stay.isSingleDay()) {
			dateLabel.setText(df.format(stay.getFrom()));
		} else {
			if (expanded) {
				// The expanded column is only 60 pixels wide, so the range is stacked on three
				// lines; minimized mode keeps it on one line.
				dateLabel.setText(df.format(stay.getFrom())+"\n - \n"+df.format(stay.getTo()));
			} else {
				dateLabel.setText(df.format(stay.getFrom())+" - "+df.format(stay.getTo()));
			}
		}

		if (expanded) {
			timeLabel.setText(Util.formatTime(stay.getDinnerTime())+"\n - \n"+Util.formatTime(stay.getDinnerEndTime()));
		} else {
			timeLabel.setText(Util.formatTime(stay.getDinnerTime())+" - "+Util.formatTime(stay.getDinnerEndTime()));
		}

		internalRefresh();
	}

	/** Internal refresh of control */
	public void internalRefresh() {
		if (!expanded) {
			// The database counts are read in runTask, and the labels are set afterwards in
			// updateGUI. The two count fields carry the values between those steps.
			new AsyncTask() {
				int personCount = 0;
				int teamCount = 0;

				@Override
				protected void runTask() {
					personCount = getEaterCount.getIntValue(stay.getFromDay(),stay.getRestaurant(),stay.getMeal(),stay.getDinnerTime(),stay.getDinnerEndTime());
					teamCount = getTeamCount.getIntValue(stay.getFromDay(),stay.getRestaurant(),stay.getMeal(),stay.getDinnerTime(),stay.getDinnerEndTime());
				}

				@Override
				protected void updateGUI() {
					persons.setText(T.T("Antal personer: X st",personCount));
					teams.setText(T.T("Antal lag: X st",teamCount));
				}

			}.start();

			// Lays out at once with the placeholder text; the label text changes later, once the
			// task finishes.
			layout();
			return;
		}

		List<LodgingEntity<? extends Entity>> les = stay.getEaters();

		// Collects the entities that have a control but are no longer eating at this stay, so that
		// their controls can be disposed and removed from the map.
		List<LodgingEntity<? extends Entity>> oldLes = new ArrayList<>(controls.keySet());
		oldLes.removeAll(les);

		for(LodgingEntity<? extends Entity> le:oldLes) {
			controls.get(le).dispose();
			controls.remove(le);
		}

		RowData rowData = new RowData();
		// A single RowData object is shared by every control created in this pass, giving each one
		// a height of 36 pixels.
		rowData.height = 36;

		for(LodgingEntity<? extends Entity> le:les) {
			if (controls.containsKey(le)) {
				new ASyncRunnable() {

					@Override
					public void run() {
						controls.get(le).internalRefresh();
					}

				};
			} else {
				RestaurantLodgingEntityControl dpc = new RestaurantLodgingEntityControl(mainGrid,SWT.NONE);
				dpc.setLayoutData(rowData);
				// The restaurant is passed along with the entity, and the back-reference lets the
				// child call highlight and the other delegating methods on this stay control.
				dpc.setLodgingEntity(le,stay.getRestaurant());
				controls.put(le, dpc);
				dpc.setStayControl(this);
			}
		}

		// The grid is laid out first so that added or removed children are positioned before the
		// outer composite lays itself out.
		mainGrid.layout();
		layout();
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
			// When all is true, the request goes to the restaurant control, which may highlight
			// the entity across its stays. Otherwise only this stay's own control for the entity
			// is highlighted, if one exists.
			control.highlight(entity,highlight);
		} else {
			if (controls.containsKey(entity)) {
				controls.get(entity).highlight(highlight,false);
			}
		}
	}

	/**
	 * Get the edition
	 *
	 * @return Edition
	 */
	public Edition getEdition() {
		return control.getEdition();
	}

	/**
	 * Refresh the control
	 */
	public void refresh() {
		control.refresh();
	}

	/**
	 * Set the restaurant control to which this is attached
	 *
	 * @param control the restaurant control
	 */
	public void setRestaurantControl(RestaurantControl control) {
		this.control = control;
		// The selection handler is copied from the restaurant control when this method is called.
		this.sh = control.sh;
	}

	/**
	 * Set the meal of the stay
	 *
	 * @param meal the meal
	 */
	public void setMeal(Meal meal) {
		control.setMeal(meal);
	}

	/**
	 * Get the meal of the stay
	 *
	 * @return Meal
	 */
	public Meal getMeal() {
		return control.getMeal();
	}

}
