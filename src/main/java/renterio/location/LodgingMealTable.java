/*
 * Edits, per day of an edition, which meals one lodging serves, at what times, at which restaurant
 * and for which lodging alternatives. setSelectionHandler builds a day picker, a nine-column body
 * grid and a button row. Choosing a day rebuilds the body from the lodging-eat rows stored for
 * that lodging and day. Each stored row becomes a line whose edits are written at once through the
 * lodging's shouldEatAt and removeMeal; a line added with the add button writes nothing until it
 * is saved, and is then replaced by a stored-style line. The mealRows map, which groups
 * alternatives under a meal row, is state that the line handlers read and update.
 */
package renterio.location;

import common.FieldObject;
import common.HashListMap;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Location;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.Meal;
import modules.lodging.iface.Restaurant;
import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.MealImpl;
import modules.lodging.impl.RestaurantImpl;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.LodgingAlternativeImpl;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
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
import org.eclipse.swt.widgets.Text;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.AsyncTask;
import renterio.providers.ViewerHandler;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;
import renterio.verifiers.VerifyMaskListener;

public class LodgingMealTable extends ColumnGrid implements LocationHolder {
	
	/**
	 * Restaurants linked to an edition and a cup. The two %d slots take the edition id, then the
	 * cup id, and the restaurant combos set their input to exactly that pair. The results are
	 * cached and dropped when lodging or location data is tainted.
	 */
	@Cached({Taints.lodging, Taints.location})
	private final static Query getRestaurants = new Query(LodgingMealTable.class, 0, 
			"SELECT r.* FROM lodging.entityView_restaurants AS r,\t\t\t\t cm.rel_editionLocations AS el \t\t"
		+	"WHERE r.id = locationId AND el.editionId = %d AND cupId = %d\n");

	/**
	 * Stored lodging-eat rows for one lodging and one day index. createBody runs this with the
	 * current lodging and day, and reads the mealId, restaurantId, lodgingAlternativeId and both
	 * time columns from each row.
	 */
	@Cached({Taints.lodging, Taints.location})
	public final static Query get_rel_lodgingsEat = new Query(LodgingMealTable.class, 1, 
			"\tSELECT * FROM lodging.rel_lodgingsEat AS le"
		+	"       WHERE le.lodgingId = %d" 
		+	" AND dayIndex = %d");

	/**
	 * Taken in setLocation as the first lodging child of the location. It is needed by createBody
	 * and by every write.
	 */
	private Lodging lodging;
	/**
	 * The day picked in the day combo. All reads and writes in the body refer to this day.
	 */
	private EditionDay day;
	
	/**
	 * One screen line of the body: a meal, a start and end time, and a restaurant. The times are
	 * milliseconds after midnight, as produced by parse; a time of 0 makes createMeal show the
	 * meal's own default. The focus handlers change these fields in place, but first take the
	 * row's list out of mealRows and then add it back, so the list stays stored under the key's
	 * current values.
	 */
	private static class MealRow extends FieldObject {
		
		public MealRow(Meal meal, long dinnerTime, long dinnerEndTime,
				Restaurant restaurant) {
			this.meal = meal;
			this.dinnerTime = dinnerTime;
			this.dinnerEndTime = dinnerEndTime;
			this.restaurant = restaurant;
		}
		
		public Meal meal;
		public long dinnerTime;
		public long dinnerEndTime;
		public Restaurant restaurant;
	}
	
	/**
	 * For each meal row, the lodging alternatives it applies to. createBody clears and refills
	 * this map. The line handlers add and remove alternatives as boxes are checked, and re-key
	 * entries when a field changes.
	 */
	private HashListMap<MealRow, LodgingAlternative> mealRows = 
		new HashListMap<MealRow, LodgingAlternative>();
	/**
	 * Starts empty and is replaced once the queued load in the constructor has run. Until then, a
	 * blank line offers no meals.
	 */
	private List<Meal> allMeals = 
		new ArrayList<Meal>();

	
	private SelectionHandler sh;
	/**
	 * Running line number shown on stored lines. createBody resets it to 0, each stored line adds
	 * one, and removing a line takes one away.
	 */
	private int count;
	private Button add;
	private Button copy;
	private Composite body;
	private Button copyAll;
	private ComboViewer dayCombo;
	private LocationSettings settings;
	
	public LodgingMealTable(Composite parent, int type) {
		super(parent, type);
		setSpacing(6);
	
		// Loading every meal is queued at low priority, so building the widget does not wait for
		// it.
		GUI.rm.queue(GUI.PRIORITY_NOT_IMPORTANT, new Runnable() {
			@Override
			public void run() {
				allMeals = MealImpl.SQLAll.getEntities(Meal.class);
			}
		});
	}

	@Override
	public void setLocation(final Location location) {
		// Assumes the location has at least one lodging child.
		lodging = location.getChildren(LodgingImpl.class).get(0);
		// The edition days are fetched in runTask, away from the GUI work. updateGUI then fills
		// the combo and calls ViewerHandler.select; a selection made there reaches the day
		// listener, which builds the body. sh must already be set when this runs.
		new AsyncTask() {
			private List<EditionDay> editionDays;

			@Override
			protected void updateGUI() {
				dayCombo.setInput(editionDays);
				ViewerHandler.select(dayCombo);
			}
			
			@Override
			protected void runTask() {
				editionDays = sh.getEdition().getEditionDays();
			}
		}.start();
	}
	
	/**
	 * Lays out three stacked parts: an input grid with the day combo, the body composite that
	 * holds the meal lines, and a row of add, copy and copy-all buttons.
	 */
	private void createContents() {
		InputGrid ig = createControl(InputGrid.class, 0, false);
		
		dayCombo = ig.createInputViewer(T.T("Dag under utgåvan:"), ComboViewer.class, SWT.READ_ONLY);
		dayCombo.setContentProvider(new ListContentProvider());
		dayCombo.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object object) {
				EditionDay day = (EditionDay) object;
				return T.T("Dag X den Y", day.getIndex(), T.date_12july(day.getDate()));
			}
		});

		// Any change of day disposes and rebuilds the body for that day. The copy button is then
		// labelled with the previous day's date, or disabled with a placeholder label when the day
		// has no previous day.
		dayCombo.addSelectionChangedListener(new SelectionChangedListener<EditionDay>() {
			@Override
			public void selectionChanged(EditionDay object) {
				day = object;
				createBody();
				layout();
				body.layout();
				EditionDay before = object.previous();
				if (before != null) {
					copy.setText(T.T("Kopiera från den X", T.date_12july(before.getDate())));
					copy.setEnabled(true);
				} else {
					copy.setText(T.T("Kopiera från den --/-- "));
					copy.setEnabled(false);
				}
			}
		});

		
		
		// Nine columns fit each kind of row. The header has spacer, meal, time spanning 3,
		// restaurant, alternatives and two blanks, making 9. A stored line has number, meal,
		// start, dash, end, restaurant, alternatives and a remove button spanning 2, also 9. A
		// blank line has nine single cells.
		body = createControl(Composite.class, 0, false);
		GridLayout gl = new GridLayout(9, false);
		GUI.removeSpacing(gl);
		body.setLayout(gl);
		
		RowGrid rg = createControl(RowGrid.class, 0, false);
		add = rg.createControl(Button.class, 0, false);
		GUI.setImage(add, "images/silk/add.png");
		add.setText(T.T("Lägg till måltid"));
		// Appends a blank, unsaved line at the end of the body.
		add.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				createMeal(body);
				layout();
			}
		});
		
		copy = rg.createControl(Button.class, 0, false);
		copy.setText(T.T("Kopiera från den 00/00"));
		GUI.setImage(copy, "images/silk/page_copy.png");
		// For each alternative, reads the meals stored for the previous day together with their
		// restaurant and times, writes the same values for the current day, and then reloads the
		// body.
		copy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				EditionDay before = day.previous();
				
				HashListMap<LodgingAlternative, Meal> meals = lodging.getLodgingAlternativeMeals(sh.getEdition(), before);
				
				Edition edition = sh.getEdition();
				for (LodgingAlternative la : meals.keySet())
					for (Meal meal : meals.get(la)) {
						Restaurant restaurant = lodging.getRestaurant(edition, meal, before, la);
						long dinnerTime = lodging.getDinnerTime(edition, meal, before, la);
						long dinnerEndTime = lodging.getDinnerEndTime(edition, meal, before, la);
						lodging.shouldEatAt(restaurant, la, meal, dinnerTime, dinnerEndTime, edition, day);
					}

				createBody();
				layout();
				body.layout();
			}
		});
		// Stays disabled until a day that has a previous day is chosen.
		copy.setEnabled(false);
		
		copyAll = rg.createControl(Button.class, 0, false);
		copyAll.setText(T.T("Kopiera till alla dagar"));
		GUI.setImage(copyAll, "images/silk/page_copy.png");
		// Copies each alternative's meals, restaurant and times from the current day onto every
		// other day of the edition, then reloads the body.
		copyAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Edition edition = sh.getEdition();
				List<EditionDay> days = edition.getEditionDays();
				// The current day is taken out of the target list so its rows are not written back
				// onto itself.
				days.remove(day);
				
				HashListMap<LodgingAlternative, Meal> meals = lodging.getLodgingAlternativeMeals(sh.getEdition(), day);
				
				for (LodgingAlternative la : meals.keySet())
					for (Meal meal : meals.get(la)) {
						Restaurant restaurant = lodging.getRestaurant(edition, meal, day, la);
						long dinnerTime = lodging.getDinnerTime(edition, meal, day, la);
						long dinnerEndTime = lodging.getDinnerEndTime(edition, meal, day, la);
						for (EditionDay other : days)
							lodging.shouldEatAt(restaurant, la, meal, dinnerTime, dinnerEndTime, edition, other);
					}
				
				createBody();
				layout();
				body.layout();
			}
		});
		// Enabled by createBody only when the chosen day has stored rows.
		copyAll.setEnabled(false);

	}
	
	/**
	 * Rebuilds the body for the current day. It disposes every old control, resets the counter and
	 * the map, writes the header, loads the stored rows into mealRows, and adds one stored line
	 * per distinct meal row key.
	 */
	private void createBody() {
		for (Control c : body.getChildren())
			c.dispose();
		
		count = 0;
		mealRows.clear();
		
		GridData data = new GridData();
		data.widthHint = 24;
		GridData center = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
		GridData center2 = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
		center2.horizontalSpan = 3;
		
		new Label(body, SWT.NONE).setLayoutData(data);
		CLabel label = new CLabel(body, SWT.NONE);
		label.setText(T.T("Måltid:"));
		GUI.setBold(label);

		label = new CLabel(body, SWT.NONE);
		label.setText(T.T("Tidpunkt:"));
		label.setLayoutData(center2);
		GUI.setBold(label);
		
		label = new CLabel(body, SWT.NONE);
		label.setText(T.T("Matplats:"));
		label.setLayoutData(center);
		GUI.setBold(label);

		label = new CLabel(body, SWT.NONE);
		label.setText(T.T("Alternativ:"));
		label.setLayoutData(center);
		GUI.setBold(label);

		new Label(body, SWT.NONE).setText("");
		new Label(body, SWT.NONE).setText("");

		// Stored rows whose MealRow keys compare equal gather their alternatives in one list. One
		// screen line can therefore stand for several alternatives.
		DataSet ds = get_rel_lodgingsEat.runQuery(lodging, day);
		while (ds.next()) {
			MealRow row = new MealRow(
					(Meal) MealImpl.SQL.getEntity(ds.getInt("mealId")), 
					ds.getLong("dinnerTime"), ds.getLong("dinnerEndTime"), 
					(Restaurant) RestaurantImpl.SQL.getEntity(ds.getInt("restaurantId")));
			mealRows.add(row, (LodgingAlternative) LodgingAlternativeImpl.SQL.getEntity(ds.getInt("lodgingAlternativeId")));
		}
		
		// Copy-all has nothing to copy when the day has no rows.
		if (mealRows.isEmpty()) {
			copyAll.setEnabled(false);
		} else {
			copyAll.setEnabled(true);
		}
		
		for (final MealRow m : mealRows.keySet())
			createMeal(m, body);
	}
	
	/**
	 * Builds an unsaved line where the user picks a meal, times, a restaurant and alternatives.
	 * Nothing reaches the lodging until save is pressed; the undo button simply drops the
	 * controls.
	 */
	private void createMeal(Composite body) {
		// Uses its own copy of allMeals as the viewer input.
		final List<Meal> meals = new ArrayList<Meal>(allMeals);
		
		final CLabel label1 = new CLabel(body, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 60;
		GridData data2 = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END);
		data2.widthHint = 36;
		GridData data3 = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
		data3.widthHint = 36;

		GridData data4 = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
		data4.widthHint = 100;
		
		final ComboViewer mealViewer = new ComboViewer(body, SWT.BORDER | SWT.READ_ONLY);
		mealViewer.setLabelProvider(new NameableLabelProvider("<'name'>", mealViewer));
		mealViewer.setContentProvider(new ListContentProvider());
		mealViewer.setInput(meals);
		mealViewer.getCombo().setLayoutData(data);
		
		final Text timeText = new Text(body, SWT.BORDER | SWT.CENTER);
		timeText.setText("hh:mm");

		// Restricts typing to the two-digit, colon, two-digit mask that parse expects.
		timeText.addVerifyListener(new VerifyMaskListener("%d%d:%d%d", "hh:mm"));
		timeText.setLayoutData(data2);
		final CLabel label2 = new CLabel(body, SWT.NONE);
		label2.setText(" - ");

		final Text toText = new Text(body, SWT.BORDER | SWT.CENTER);
		toText.setText("hh:mm");
		toText.addVerifyListener(new VerifyMaskListener("%d%d:%d%d", "hh:mm"));
		toText.setLayoutData(data3);
		
		final ComboViewer restaurantCombo = new ComboViewer(body, SWT.READ_ONLY);
		
		restaurantCombo.getCombo().setLayoutData(data4);
		// Alongside the edition and cup restaurants from getRestaurants, offers the lodging
		// location's own restaurants. If the location has none, it offers the location itself, and
		// save then resolves that to a restaurant.
		restaurantCombo.setContentProvider(new ExtraItemProvider(new EntityProvider<Restaurant>(Restaurant.class, getRestaurants)) {
			@Override
			public Object[] getFirst() {
				if (lodging != null) {
					List<RestaurantImpl> restaurant = lodging.getLocation().getChildren(RestaurantImpl.class);
					if (!restaurant.isEmpty())
						return restaurant.toArray();
					else
						return new Object[] {lodging.getLocation()};
				} else {
					return new Object[0];
				}
			}
		});
		restaurantCombo.setLabelProvider(new NameableLabelProvider("<'name'>", restaurantCombo));
		restaurantCombo.getCombo().setVisibleItemCount(100);
		restaurantCombo.setInput(new Object[] {sh.getEdition(), sh.getEdition().getCup()});
		
		final CheckboxCombo laCombo = new CheckboxCombo(body, SWT.READ_ONLY);
		laCombo.getControl().setLayoutData(data4);
		laCombo.setContentProvider(new EntityProvider<LodgingAlternative>(LodgingAlternative.class, LodgingAlternativeImpl.getByEdition));
		laCombo.setLabelProvider(new CheckboxComboLabelProvider(
				new NameableLabelProvider("<'name'>", laCombo)));
		laCombo.setInput(sh.getEdition());
		// Offers only alternatives whose day range contains the current day and whose lodging type
		// equals this lodging's.
		laCombo.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				LodgingAlternative la = (LodgingAlternative) element;
				return la.getStartDay().to(la.getEndDay()).contains(day) 
					&& Util.equals(la.getLodgingType(), lodging.getLodgingType());
			}
		});
		
		// With a lodging set, every alternative that passes the filter starts checked.
		if (lodging == null) {
			laCombo.setAllChecked(false);
		} else {
			laCombo.setAllChecked(true);
		}

		final Button save = new Button(body, SWT.NONE);
		final Button remove = new Button(body, SWT.NONE);
		
		GUI.setImage(save, "images/silk/disk.png");
		// Save is enabled only once a restaurant is selected and the start field matches hh:mm;
		// the two listeners below turn it on.
		save.setEnabled(false);
		save.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The meal's default times are read first, but the parsed field values replace
				// them. Text that fails the pattern parses to 0.
				Meal m = (Meal) ((IStructuredSelection) mealViewer.getSelection()).getFirstElement();
				long dinnerTime = m.getDinnerTime();
				long dinnerEndTime = m.getDinnerEndTime();
				dinnerTime = parse(timeText.getText());
				dinnerEndTime = parse(toText.getText());


				// A plain location resolves to its first restaurant child. If it has no restaurant
				// child, a new restaurant is built for the cup and appended to it.
				Location restaurantLocation = (Location) GUI.getSelection(restaurantCombo);
				Restaurant restaurant = null;
				if (restaurantLocation instanceof Restaurant) {
					restaurant = (Restaurant) restaurantLocation;
				} else {
					List<RestaurantImpl> rs = restaurantLocation.getChildren(RestaurantImpl.class);
					if (rs.isEmpty()) {
						restaurant = EntityFactory.construct(RestaurantImpl.class, sh.getCup());
						restaurantLocation.appendChild(restaurant);
					} else {
						restaurant = rs.get(0);
					}
				}
				MealRow mealRow = new MealRow(m, dinnerTime, dinnerEndTime, restaurant);

				// Writes one shouldEatAt per checked alternative, and files each alternative under
				// the same new MealRow key.
				for (Object o : laCombo.getCheckedElements()) {
					LodgingAlternative la = (LodgingAlternative) o;
					lodging.shouldEatAt(restaurant, la, m, dinnerTime, dinnerEndTime, sh.getEdition(), day);
					mealRows.add(mealRow, la);
				}
				
				// All nine controls of the blank line are disposed, and a stored-style line for
				// the saved row is appended in their place.
				label1.dispose();
				label2.dispose();
				mealViewer.getCombo().dispose();
				timeText.dispose();
				toText.dispose();
				restaurantCombo.getCombo().dispose();
				laCombo.getControl().dispose();
				save.dispose();
				remove.dispose();
				
				createMeal(mealRow, body);
				
				body.getParent().layout();
				body.layout();
				layout();
			}
		});

		GUI.setImage(remove, "images/silk/arrow_undo.png");
		// Nothing was written for this line, so undo only disposes its controls and lays out
		// again.
		remove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				label1.dispose();
				label2.dispose();
				mealViewer.getCombo().dispose();
				timeText.dispose();
				toText.dispose();
				restaurantCombo.getCombo().dispose();
				laCombo.getControl().dispose();
				save.dispose();
				remove.dispose();
				body.getParent().layout();
			}
		});

		// Picking a meal fills both time fields with that meal's default start and end.
		mealViewer.addSelectionChangedListener(new SelectionChangedListener<Meal>() {
			@Override
			public void selectionChanged(Meal meal) {
				timeText.setText(generate(meal.getDinnerTime()));
				toText.setText(generate(meal.getDinnerEndTime()));
			}
		});
		
		// A restaurant selection enables save only if the start time is already complete.
		restaurantCombo.addSelectionChangedListener(new SelectionChangedListener<Location>() {
			@Override
			public void selectionChanged(Location object) {
				if (object != null && timeText.getText().matches("\\d\\d:\\d\\d")) {
					save.setEnabled(true);
				}
			}
		});

		// Typing a complete start time enables save only if a restaurant is already selected.
		timeText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				if (GUI.getSelection(restaurantCombo) != null && 
						timeText.getText().matches("\\d\\d:\\d\\d")) {
					save.setEnabled(true);
				}
			}
		});
		
		ViewerHandler.select(mealViewer); // this should trigger the event that fills the data into the fields

	}
	
	/**
	 * Builds a line for a stored or just-saved meal row. Every edit on it is written to the
	 * lodging straight away for each alternative listed under the row in mealRows.
	 */
	private void createMeal(final MealRow mealRow, Composite body) {
		count++;
		
		final Label nr = new Label(body, SWT.NONE);
		nr.setText(count + ".");
		
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 60;
		GridData data2 = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END);
		data2.widthHint = 36;
		GridData data3 = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
		data3.widthHint = 36;

		GridData data4 = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
		data4.widthHint = 100;
		
		GridData data5 = new GridData();
		data5.horizontalSpan = 2;
		
		final CLabel label = new CLabel(body, SWT.NONE);
		label.setLayoutData(data);
		label.setText(mealRow.meal.getName().get("name"));

		final Text timeText = new Text(body, SWT.BORDER | SWT.CENTER);
		timeText.addVerifyListener(new VerifyMaskListener("%d%d:%d%d", "hh:mm"));
		timeText.setLayoutData(data2);
		// A stored time of 0 shows the meal's default instead.
		long dinnerTime = mealRow.dinnerTime;
		if (dinnerTime == 0)
			timeText.setText(generate(mealRow.meal.getDinnerTime()));
		else
			timeText.setText(generate(dinnerTime));
		final CLabel sep = new CLabel(body, SWT.NONE);
		sep.setText(" - ");

		final Text toText = new Text(body, SWT.BORDER | SWT.CENTER);
		toText.addVerifyListener(new VerifyMaskListener("%d%d:%d%d", "hh:mm"));
		toText.setLayoutData(data3);
		long toTime = mealRow.dinnerEndTime;
		if (dinnerTime == 0)
			toText.setText(generate(mealRow.meal.getDinnerEndTime()));
		else
			toText.setText(generate(toTime));
		
		final ComboViewer restaurantCombo = new ComboViewer(body, SWT.READ_ONLY);

		restaurantCombo.getCombo().setLayoutData(data4);
		restaurantCombo.setContentProvider(new ExtraItemProvider(new EntityProvider<Restaurant>(Restaurant.class, getRestaurants)) {
			@Override
			public Object[] getFirst() {
				if (lodging != null) {
					// Unlike the blank line, restaurants under the lodging location are narrowed
					// to the current edition.
					List<RestaurantImpl> restaurant = lodging.getLocation().getChildren(RestaurantImpl.class, sh.getEdition());
					if (!restaurant.isEmpty())
						return restaurant.toArray();
					else
						return new Object[] {lodging.getLocation()};
				} else {
					return new Object[0];
				}
			}
		});
		restaurantCombo.getCombo().setVisibleItemCount(100);
		restaurantCombo.setLabelProvider(new NameableLabelProvider("<'name'>", restaurantCombo));
		restaurantCombo.setInput(new Object[] {sh.getEdition(), sh.getEdition().getCup()});
		Restaurant restaurant = mealRow.restaurant;
		// With no stored restaurant, ViewerHandler.select chooses the shown entry.
		if (restaurant == null) {
			ViewerHandler.select(restaurantCombo);
		} else {
			restaurantCombo.setSelection(new StructuredSelection(restaurant));
		}
		
		
		final CheckboxCombo laCombo = new CheckboxCombo(body, SWT.READ_ONLY);
		laCombo.getControl().setLayoutData(data4);
		laCombo.setContentProvider(new EntityProvider<LodgingAlternative>(LodgingAlternative.class, LodgingAlternativeImpl.getByEdition));
		laCombo.setLabelProvider(new CheckboxComboLabelProvider(
				new NameableLabelProvider("<'name'>", laCombo)));
		laCombo.setInput(sh.getEdition());
		laCombo.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				LodgingAlternative la = (LodgingAlternative) element;
				return la.getStartDay().to(la.getEndDay()).contains(day) 
					&& Util.equals(la.getLodgingType(), lodging.getLodgingType());
			}
		});
		
		if (lodging == null) {
			laCombo.setAllChecked(false);
		} else {
			// Checks exactly the alternatives filed under this row, so the boxes mirror mealRows.
			laCombo.setCheckedElements(mealRows.get(mealRow).toArray());
		}
		
		// Each box toggle is written at once. Checking adds the alternative and calls shouldEatAt
		// with the row's current values; unchecking removes it and deletes the meal for that
		// alternative on this day.
		laCombo.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				LodgingAlternative la = (LodgingAlternative) event.getElement();
				if (event.getChecked()) {
					mealRows.add(mealRow, la);
					lodging.shouldEatAt(mealRow.restaurant, la, mealRow.meal, mealRow.dinnerTime, mealRow.dinnerEndTime, sh.getEdition(), day);
				} else {
					mealRows.remove(mealRow, la);
					lodging.removeMeal(mealRow.meal, sh.getEdition(), day, la);
				}
			}
		});
		
		final Button remove = new Button(body, SWT.NONE);
		remove.setText(T.T("Ta bort"));
		GUI.setImage(remove, "images/silk/delete.png");
		remove.setLayoutData(data5);
		// Disposes the line's eight controls, then removes the meal on this day for every
		// alternative still filed under the row.
		remove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				nr.dispose();
				label.dispose();
				timeText.dispose();
				sep.dispose();
				toText.dispose();
				restaurantCombo.getControl().dispose();
				remove.dispose();
				laCombo.getControl().dispose();
				
				body.getParent().layout();
				
				for (LodgingAlternative la : mealRows.get(mealRow))
					lodging.removeMeal(mealRow.meal, sh.getEdition(), day, la);
				
				count--;
			}
		});
		
		// If both fields are valid and the start changed, the row is re-keyed and rewritten for
		// each of its alternatives with both parsed times. An invalid field resets the start to
		// the meal's default without writing. An end-only change is left to the end field's
		// handler.
		timeText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (timeText.getText().matches("\\d\\d:\\d\\d") && toText.getText().matches("\\d\\d:\\d\\d")) {
					long dinnerTime = 0;
					long dinnerEndTime = 0;
					dinnerTime = parse(timeText.getText());
					dinnerEndTime = parse(toText.getText());

					if (dinnerTime != mealRow.dinnerTime) {
						// remove hands back the alternatives list, so it can be filed again under
						// the changed key.
						List<LodgingAlternative> las = mealRows.remove(mealRow);
						mealRow.dinnerTime = dinnerTime;
						mealRows.addAll(mealRow, las);
						for (LodgingAlternative la : las)
							lodging.shouldEatAt(mealRow.restaurant, la, mealRow.meal, dinnerTime, dinnerEndTime, sh.getEdition(), day);
					}
				} else {
					timeText.setText(generate(mealRow.meal.getDinnerTime()));
				}
			}
		});
		
		// Mirrors the start handler, but it reacts to a change of the end time and, on invalid
		// input, resets the end field.
		toText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (timeText.getText().matches("\\d\\d:\\d\\d") && toText.getText().matches("\\d\\d:\\d\\d")) {
					long dinnerTime = 0;
					long dinnerEndTime = 0;
					dinnerTime = parse(timeText.getText());
					dinnerEndTime = parse(toText.getText());

					if (dinnerEndTime != mealRow.dinnerEndTime) {
						List<LodgingAlternative> las = mealRows.remove(mealRow);
						mealRow.dinnerEndTime = dinnerEndTime;
						mealRows.addAll(mealRow, las);
						for (LodgingAlternative la : las)
							lodging.shouldEatAt(mealRow.restaurant, la, mealRow.meal, dinnerTime, dinnerEndTime, sh.getEdition(), day);
					}
				} else {
					toText.setText(generate(mealRow.meal.getDinnerEndTime()));
				}
			}
		});
		
		// An empty selection restores the row's restaurant. Otherwise the choice is resolved to a
		// restaurant in the same way as save, and a different restaurant re-keys the row and
		// rewrites it for every alternative.
		restaurantCombo.getCombo().addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				Location restaurantLocation = (Location) GUI.getSelection(restaurantCombo);
				if (restaurantLocation == null) {
					restaurantCombo.setSelection(new StructuredSelection(mealRow.restaurant));
					return;
				}
				Restaurant restaurant = null;
				if (restaurantLocation instanceof Restaurant) {
					restaurant = (Restaurant) restaurantLocation;
				} else {
					List<RestaurantImpl> rs = restaurantLocation.getChildren(RestaurantImpl.class);
					if (rs.isEmpty()) {
						restaurant = EntityFactory.construct(RestaurantImpl.class, sh.getCup());
						restaurantLocation.appendChild(restaurant);
					} else {
						restaurant = rs.get(0);
					}
				}

				if (!Util.equals(restaurant, mealRow.restaurant)) {
					List<LodgingAlternative> las = mealRows.remove(mealRow);
					mealRow.restaurant = restaurant;
					mealRows.addAll(mealRow, las);
					for (LodgingAlternative la : las)
						lodging.shouldEatAt(restaurant, la, mealRow.meal, mealRow.dinnerTime, mealRow.dinnerEndTime, sh.getEdition(), day);
				}
			}
		}); 		
	}


	/**
	 * Converts hh:mm to milliseconds after midnight; for example, 18:30 gives 18·3,600,000 +
	 * 30·60,000 = 66,600,000. Any other text gives 0, which the lines treat as use the default.
	 * Even 99:99 gives 362,340,000, so the int arithmetic cannot overflow.
	 */
	private long parse(String s) {
		if (s.matches("\\d\\d:\\d\\d")) {
			int hour = Integer.parseInt(s.substring(0, 2));
			int minute = Integer.parseInt(s.substring(3, 5));
			return hour * 60 * 60 * 1000 + minute * 60 * 1000;
		} else {
			return 0;
		}
	}

	/**
	 * The inverse of parse: 66,600,000 gives hour 18 and minute 1,110 mod 60 = 30, shown as 18:30.
	 * Hours are not wrapped at 24, and each part is zero-padded to two digits.
	 */
	private String generate(long time) {
		int hour = (int) (time / (60 * 60 * 1000));
		int minute = (int) (time / (60 * 1000) % 60);
		
		return Util.pad(hour, "0", 2) + ":" + Util.pad(minute, "0", 2);
	}

	/**
	 * Must be called before setLocation and before any day is chosen, because it creates the
	 * controls and supplies the sh that the handlers and async tasks use.
	 */
	public void setSelectionHandler(SelectionHandler sh, LocationSettings settings) {
		this.sh = sh;
		this.settings = settings;
		createContents();
	}

	
}
