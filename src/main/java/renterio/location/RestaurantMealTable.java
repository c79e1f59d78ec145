/*
 * Lets a user plan which meals one restaurant serves on one chosen edition day, at what times, to
 * which lodgings and under which lodging alternatives. Choosing a day in the day combo rebuilds a
 * nine-column grid from the stored meal assignments, with one editable row per meal, time span and
 * set of lodgings, sorted by start time. Every row's listeners read and update the shared map from
 * each row to its alternatives, together with the selected day and restaurant, and each check,
 * uncheck or time edit is written straight through Lodging.shouldEatAt or Lodging.removeMeal. An
 * add row lets the user pick a new meal, times, alternatives and lodgings; it greys out lodgings
 * already tied to another restaurant for that meal, and saving it rebuilds the grid.
 * setSelectionHandler must run before setLocation, because it builds the widgets that setLocation
 * fills and stores the handler that setLocation reads the edition from.
 */
package renterio.location;

import common.FieldObject;
import common.HashListMap;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.sort.Weight;

import db.DataSet;
import db.Query;
import db.QueryFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Location;
import modules.cup.iface.EditionDay;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingType;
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
import org.eclipse.swt.graphics.Color;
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
import renterio.ScrolledComposite;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.SyncRunnable;
import renterio.async.AsyncSorter;
import renterio.async.AsyncTask;
import renterio.providers.ViewerHandler;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;
import renterio.verifiers.VerifyMaskListener;

/**
 * Every row placed in the body fills exactly nine grid columns, so the header, the saved rows and
 * the add row each pad or span cells to line up under "Måltid", the three "Tidpunkt" cells (start,
 * dash, end), "Alternativ" and "Boenden".
 */
public class RestaurantMealTable extends ColumnGrid implements LocationHolder {

	/**
	 * Lists lodgings tied to an edition and a cup through cm.rel_editionLocations; its two %d
	 * slots take an edition id and a cup id, matching the edition-and-cup pair given to each
	 * lodging combo as input.
	 */
	@Cached ({Taints.location, Taints.lodging})
	private static final Query getLodgings = new Query (RestaurantMealTable.class, 0,
			"SELECT l.* FROM lodging.entityView_lodgings AS l," + 
			"				 cm.rel_editionLocations AS el " +
			"		WHERE l.id = locationId AND el.editionId = %d AND cupId = %d\n");

	/**
	 * Reads the stored meal assignments of one restaurant on one day; createBody runs it with the
	 * restaurant and the selected EditionDay and then splits the rows per lodging alternative.
	 */
	@Cached ({Taints.location, Taints.lodging})
	public static final Query get_rel_lodgingsEat = new Query (RestaurantMealTable.class, 1,
			"	SELECT * FROM lodging.rel_lodgingsEat AS le " + 
			"      WHERE le.restaurantId = %d AND dayIndex = %d");
	
	/**
	 * One displayed meal row: a meal, its start and end as milliseconds since midnight (see parse
	 * and generate), and the lodgings eating it. It serves as a key in lodgingAlternatives, so the
	 * listeners take it out of that map before changing its fields and put it back afterwards.
	 */
	private static class MealRow extends FieldObject {
		public Meal meal;
		public long dinnerTime;
		public long dinnerEndTime;
		/**
		 * Replaced as a whole in createBody and changed in place by the saved row's lodging check
		 * listener.
		 */
		public Set <Lodging> lodgings = new HashSet <Lodging> ();
		
		public MealRow (Meal meal, long dinnerTime, long dinnerEndTime) {
			this.meal = meal;
			this.dinnerTime = dinnerTime;
			this.dinnerEndTime = dinnerEndTime;
		}
	}
	
	/**
	 * Central state mapping each shown MealRow to the lodging alternatives it applies to.
	 * createBody clears and refills it, a saved row reads it to pick its lodging type and checked
	 * alternatives, and check and time edits keep it in step so later writes and the add row's
	 * "already used" logic see the current assignments.
	 */
	private HashListMap <MealRow, LodgingAlternative> lodgingAlternatives = new HashListMap <MealRow, LodgingAlternative> ();
	private Restaurant restaurant;
	private EditionDay day;
	/**
	 * Subtracted from allMeals when the add row builds its meal list; createBody empties it.
	 */
	private List <Meal> meals = new ArrayList <Meal> ();
	/**
	 * Filled by the task the constructor queues through GUI.rm; the add row copies whatever this
	 * list holds at the moment the button is clicked.
	 */
	private List <Meal> allMeals = new ArrayList <Meal> ();
	private SelectionHandler sh;
	/**
	 * Running row number shown as "1.", "2." and so on; createBody resets it, each saved row
	 * raises it and removing a row lowers it.
	 */
	private int count;
	
	private Button add;
	private Composite body;
	private ComboViewer dayCombo;
	private LocationSettings settings;

	public RestaurantMealTable (Composite parent, int style) {
		super (parent, style);
	
		setSpacing (6);

		// Loads every meal for the add row's meal combo; until this runs, allMeals is the empty
		// list created with the field.
		GUI.rm.queue (100, new Runnable () {
			public void run () {
				allMeals = MealImpl.SQLAll.getEntities (Meal.class);
			}
		});
	}

	/**
	 * Takes the first RestaurantImpl child of the location as the restaurant, so the location must
	 * have at least one. The edition's days are then fetched in runTask, and updateGUI puts them
	 * into the day combo and lets ViewerHandler.select pick one; a change of selection is what
	 * builds the body. This reads sh and fills dayCombo, so setSelectionHandler must already have
	 * run.
	 */
	public void setLocation (Location location) {
		this.restaurant = (Restaurant) location.getChildren (RestaurantImpl.class).get (0);

		new AsyncTask () {
			private List <EditionDay> editionDays;
			
			@Override
			protected void updateGUI () {
				dayCombo.setInput (editionDays);
				ViewerHandler.select (dayCombo);
			}
			
			protected void runTask () {
				editionDays = sh.getEdition ().getEditionDays ();
			}
		}.start ();

	}
	
	/**
	 * Builds the fixed frame: a day combo on top, a vertically scrolling body with a nine-column
	 * GridLayout for the meal rows, and a bottom row with the add button. createBody and both
	 * createMeal methods fill this body.
	 */
	private void createContents () {
		InputGrid ig = createControl (InputGrid.class, 0, false);
		dayCombo = ig.createInputViewer (common.T.T ("Dag under utgåvan:"), ComboViewer.class, SWT.READ_ONLY);
		dayCombo.setContentProvider (new ListContentProvider ());
		// Each day is shown with its index and its date as formatted by common.T.date_12july.
		dayCombo.setLabelProvider (new StandardLabelProvider () {
			public String getText (Object object) {
				EditionDay day = (EditionDay) object;
				return common.T.T ("Dag X den Y", day.getIndex () , common.T.date_12july (day.getDate ()));
			}
		});
		dayCombo.addSelectionChangedListener (new SelectionChangedListener <EditionDay> () {
			public void selectionChanged (EditionDay object) {
				// The day must be stored before createBody runs, because the rows, filters and
				// database writes all read this field.
				day = object;
	
				createBody ();
				object.previous ();
			}
		});
		
		ScrolledComposite sc = createControl (ScrolledComposite.class, SWT.V_SCROLL, true);
		body = new Composite (sc, 0);
		sc.setContent (body);
		
		GridLayout gl = new GridLayout (9, false);
		GUI.removeSpacing (gl);
		gl.horizontalSpacing = 12;
		body.setLayout (gl);
		
		// Create bottom row
		RowGrid rg = createControl (RowGrid.class, 0, false);

		add = rg.createControl (Button.class, 0, false);
		GUI.setImage (add, "images/silk/add.png");
		add.setText (common.T.T ("Lägg till måltid"));
		// Appends one add row to the end of the body; pack resizes the body to its new content and
		// the parent layout lets the scrolled area follow it.
		add.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				createMeal (body);
				body.pack ();
				body.getParent ().layout ();
			}
		});
	}

	/**
	 * Rebuilds the body for the current restaurant and day from the database, first disposing
	 * every widget and discarding all in-memory rows. Redraw stays off while widgets are disposed
	 * and recreated and is turned back on at the end.
	 */
	private void createBody () {
		setRedraw (false);
		for (Control c: body.getChildren ())
			c.dispose ();

		// Reset together with the widgets, so row numbers and assignments come only from the data
		// loaded below.
		lodgingAlternatives.clear ();
		count = 0;
		meals.clear ();
		GridData data = new GridData (); data.widthHint = 24;
		GridData center = new GridData (GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING); center.widthHint = 100;
		GridData center2 = new GridData (GridData.HORIZONTAL_ALIGN_CENTER); center2.horizontalSpan = 3;
		// Header row: an empty 24-pixel cell over the row numbers, four labels covering six cells,
		// then two empty cells over the buttons, nine in all.
		new Label (body, 0).setLayoutData (data);
		CLabel label = new CLabel (body, 0);
		label.setText (common.T.T ("Måltid:"));
		GUI.setBold (label);
		label = new CLabel (body, 0);
		label.setText (common.T.T ("Tidpunkt:"));
		label.setLayoutData (center2);
		GUI.setBold (label);
		label = new CLabel (body, 0);
		label.setText (common.T.T ("Alternativ:"));
		label.setLayoutData (center);
		GUI.setBold (label);
		label = new CLabel (body, 0);
		label.setText (common.T.T ("Boenden:"));
		label.setLayoutData (center);
		GUI.setBold (label);
		new Label (body, 0).setText ("");
		new Label (body, 0).setText ("");
		
		// Runs one query for the restaurant and day; each pass of the loop narrows this same data
		// set to the rows of one lodging alternative.
		DataSet ds = get_rel_lodgingsEat.runQuery (restaurant, day);
		for (LodgingAlternative la: 
			LodgingAlternativeImpl.getByEdition.getEntities (LodgingAlternative.class, sh.getEdition ())) {
			// Keeps the rows whose lodgingAlternativeId equals this alternative's id, compared as
			// a string.
			ds.filter (new QueryFilter ("lodgingAlternativeId", "" + la.getId ()));
			
			if (!ds.isEmpty ()) {
				// Collects the lodgings under MealRow keys built from each row's meal, start and
				// end. Each key then gets its lodgings set from that list and is recorded under
				// this alternative, so a key equal to one from an earlier alternative also gathers
				// this alternative.
				HashListMap <MealRow, Lodging> rows = new HashListMap <MealRow, Lodging> ();
				
				while (ds.next ()) {
					MealRow row = new MealRow ((Meal) MealImpl.SQL.getEntity (ds.getInt ("mealId")), 
							ds.getLong ("dinnerTime"), ds.getLong ("dinnerEndTime"));
					rows.add (row, (Lodging) LodgingImpl.SQL.getEntity (ds.getInt ("lodgingId")));
				}
				for (MealRow row: rows.keySet ()) {
					row.lodgings = new HashSet <Lodging> (rows.get (row));
					lodgingAlternatives.add (row, la);
				}
			}
		}
		
		List <MealRow> rows = new ArrayList <MealRow> (lodgingAlternatives.keySet ());
		// Orders rows by start time. Math.signum keeps the long difference from being cut by the
		// int cast; a gap of 2^32 ms, for example, would otherwise cast to 0.
		Collections.sort (rows, new Comparator <MealRow> () {
			public int compare (MealRow o1, MealRow o2) {
				return (int) Math.signum (o1.dinnerTime - o2.dinnerTime);
			}
		});
		Meal lastMeal = null;
		
		for (MealRow m: rows) {
			Meal meal = m.meal;
			
			// A spacer and a horizontal separator, each spanning all nine columns, go between
			// adjacent rows of different meals; adjacent rows of the same meal get none.
			if (lastMeal != null && !lastMeal.equals (meal)) {
				GridData sdata = new GridData (GridData.FILL_HORIZONTAL);
				sdata.heightHint = 5;
				sdata.horizontalSpan = 9;
				new Label (body, 0).setLayoutData (sdata);
				new Label (body, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData (sdata);
			}
			lastMeal = meal;
			
			createMeal (m, body);
		}
		
		body.pack ();
		body.getParent ().layout ();
		setRedraw (true);
	}
	
	/**
	 * Builds the unsaved add row at the end of the body. Nothing is written until save, and the
	 * undo button only disposes the widgets. The meal list is allMeals minus this.meals.
	 */
	private void createMeal (Composite body) {
		List <Meal> meals = new ArrayList <Meal> (allMeals);
		meals.removeAll (this.meals);
		final GridData data, data2, data3, data4;

		// The separators, the empty label1 and the buttons are kept in finals so that save and
		// undo can dispose exactly this row's eleven widgets. The row's cells are label1, meal,
		// start, dash, end, alternatives, lodgings, save and undo.
		GridData sdata = new GridData (GridData.FILL_HORIZONTAL);
		sdata.heightHint = 5;
		sdata.horizontalSpan = 9;
		final Label sep1 = new Label (body, 0);
		sep1.setLayoutData (sdata);
		final Label sep2 = new Label (body, SWT.SEPARATOR | SWT.HORIZONTAL);
		sep2.setLayoutData (sdata);
		
		final CLabel label1 = new CLabel (body, 0);
		data = new GridData (GridData.HORIZONTAL_ALIGN_BEGINNING);
		data.widthHint = 150;
		data2 = new GridData (GridData.HORIZONTAL_ALIGN_END);
		data2.widthHint = 36;
		data3 = new GridData (GridData.HORIZONTAL_ALIGN_BEGINNING);
		data3.widthHint = 36;
		data4 = new GridData (GridData.FILL_HORIZONTAL);
		data4.widthHint = 100;
		
		final ComboViewer mealViewer = new ComboViewer (body, SWT.BORDER | SWT.READ_ONLY);
		mealViewer.setLabelProvider (new NameableLabelProvider ("<'name'>", mealViewer));
		mealViewer.setContentProvider (new ListContentProvider ());
		mealViewer.setInput (meals);
		mealViewer.getCombo ().setLayoutData (data);
		final Text timeText = new Text (body, SWT.BORDER | SWT.CENTER);
		timeText.setText ("hh:mm");
		timeText.addVerifyListener (new VerifyMaskListener ("%d%d:%d%d", "hh:mm"));
		timeText.setLayoutData (data2);
		CLabel label2 = new CLabel (body, 0);
		label2.setText (" - ");
		final Text toText = new Text (body, SWT.BORDER | SWT.CENTER);
		toText.setText ("hh:mm");
		toText.addVerifyListener (new VerifyMaskListener ("%d%d:%d%d", "hh:mm"));
		toText.setLayoutData (data3);
		
		// Offers the alternatives whose start-to-end day range contains the selected day and whose
		// lodging type is named neither "Mat" nor "Extra". All start out checked, and choosing a
		// meal then unchecks those that existing rows already use for it.
		final CheckboxCombo laCombo = new CheckboxCombo (body, SWT.READ_ONLY);
		laCombo.getControl ().setLayoutData (data4);
		laCombo.setContentProvider (new EntityProvider <LodgingAlternative> (
			LodgingAlternative.class, LodgingAlternativeImpl.getByEdition));
		laCombo.setLabelProvider (new CheckboxComboLabelProvider (
				new NameableLabelProvider ("<'name'>", laCombo)));
		laCombo.setInput (sh.getEdition ());
		laCombo.setAllChecked (true);
		laCombo.addFilter (new ViewerFilter () {
			public boolean select (Viewer viewer, Object parentElement, Object element) {
				LodgingAlternative la = (LodgingAlternative) element;
				return la.getStartDay ().to (la.getEndDay ()).contains (day);
			}
		});
		laCombo.addFilter (new ViewerFilter () {
			public boolean select (Viewer viewer, Object parentElement, Object element) {
				LodgingAlternative la = (LodgingAlternative) element;
				boolean isNeitherFoodNorExtra = !la.getLodgingType ().getName ().get ("name").equals ("Mat") &&
										!la.getLodgingType ().getName ().get ("name").equals ("Extra");
				return isNeitherFoodNorExtra;
			}
		});
		
		// Lists the lodgings of the edition and cup. A lodging that already has a restaurant for
		// the selected meal under any checked alternative is drawn dark grey with " (låst till X)"
		// naming those restaurants, and it cannot stay checked, because the check listener
		// unchecks it at once.
		final CheckboxCombo lodgingCombo = new CheckboxCombo (body, SWT.READ_ONLY);
		lodgingCombo.getControl ().setLayoutData (data4);
		lodgingCombo.setContentProvider (new EntityProvider <Restaurant> (Restaurant.class, getLodgings));
		lodgingCombo.addCheckStateListener (new ICheckStateListener () {
			public void checkStateChanged (CheckStateChangedEvent event) {
				if (event.getChecked ()) {
					Lodging lodging = (Lodging) event.getElement ();
					Set <Restaurant> restaurants = getCurrentRestaurants (lodging, laCombo, mealViewer);
					
					if (!restaurants.isEmpty ())
						lodgingCombo.setChecked (lodging, false);
				}
			}
		});
		
		NameableLabelProvider labelProvider = new NameableLabelProvider ("<'name'>", lodgingCombo) {
			public Color doGetColor (Object object) {
				if (object instanceof Lodging) {
					Lodging lodging = (Lodging) object;
					Set <Restaurant> restaurants = getCurrentRestaurants (lodging, laCombo, mealViewer);

					if (restaurants.isEmpty ())
						return null;
					return GUI.SWTColor (GUI.RGB_GRAY_DARK);
				}
				return null;
			}
		};
		labelProvider.setDecorator (new LabelDecorator () {
			public String decorate (String original, Object object) {
				if (object instanceof Lodging) {
					Lodging lodging = (Lodging) object;
					Set <Restaurant> restaurants = getCurrentRestaurants (lodging, laCombo, mealViewer);

					if (restaurants.isEmpty ())
						return original;
					return original + common.T.T (" (låst till X)", 
							common.T.and (Util.getNamedList (restaurants, "<'name'>")));
				}
				return original;
			}
		});
		lodgingCombo.setLabelProvider (new CheckboxComboLabelProvider (labelProvider));
		lodgingCombo.setInput (new Object [] {sh.getEdition (), sh.getEdition ().getCup ()});
		// Checks only the free lodgings: the filter hides assigned ones while setAllChecked runs
		// and is then removed, so they are listed again but left unchecked. The meal listener
		// repeats the same three steps.
		final ViewerFilter alreadyAssignedFilter = new ViewerFilter () {
			public boolean select (Viewer viewer, Object parentElement, Object element) {
				Lodging lodging = (Lodging) element;
				Set <Restaurant> restaurants = getCurrentRestaurants (lodging, laCombo, mealViewer);

				return restaurants.isEmpty ();
			}
		};
		lodgingCombo.addSyncFilter (alreadyAssignedFilter);
		lodgingCombo.setAllChecked (true);
		lodgingCombo.removeFilter (alreadyAssignedFilter);
		lodgingCombo.setSorter (new AsyncSorter () {
				public common.sort.Weight getWeight (Object object) {
					Location l = (Location) object;
					return new Weight (l.getName ().get ("name"));
				}
			});
		// Shows only lodgings whose lodging type matches at least one checked alternative, so the
		// list is empty when no alternative is checked. The checked alternatives are read through
		// a SyncRunnable, as in getCurrentRestaurants.
		lodgingCombo.addSyncFilter (new ViewerFilter () {
			public boolean select (Viewer viewer, Object parentElement, Object element) {
				Lodging lodging = (Lodging) element;

				Object [] las = new SyncRunnable <Object []> () {
					public Object [] run () {
						return laCombo.getCheckedElements ();
					}
				}.start ();
				
				for (Object _la: las) {
					LodgingAlternative la = (LodgingAlternative) _la;
					if (la.getLodgingType ().equals (lodging.getLodgingType ()))
						return true;
				}
				return false;
			}
		});
		
		// A change of alternatives alters both the type filter and the lock state, so the lodging
		// list is refreshed.
		laCombo.addCheckStateListener (new ICheckStateListener () {
			public void checkStateChanged (CheckStateChangedEvent event) {
				lodgingCombo.refresh ();
			}
		});
		
		final Button save = new Button (body, 0);
		final Button remove = new Button (body, 0);
		GUI.setImage (save, "images/silk/disk.png");

		// Times come from the two text fields: the meal's own times are read first but then
		// overwritten, and parse gives 0 for text that is not hh:mm. One MealRow holds all checked
		// lodgings; it is added to the map under each checked alternative, and every lodging gets
		// shouldEatAt for that alternative. This row's widgets are then disposed and createBody
		// reloads the grid from what the database returns.
		save.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				Meal m = (Meal) ((IStructuredSelection) mealViewer.getSelection ()).getFirstElement ();
				long dinnerTime = m.getDinnerTime ();
				long dinnerEndTime = m.getDinnerEndTime ();
				dinnerTime = parse (timeText.getText ());
				dinnerEndTime	 = parse (toText.getText ());
				Object [] checkedLodgings = lodgingCombo.getCheckedElements ();
				Object [] checkedAlternatives = laCombo.getCheckedElements ();
				MealRow row = new MealRow (m, dinnerTime, dinnerEndTime);

				for (Object _l: checkedLodgings) {
					Lodging lodging = (Lodging) _l;
					row.lodgings.add (lodging);
				}

				for (Object _la: checkedAlternatives) {
					LodgingAlternative la = (LodgingAlternative) _la;
					lodgingAlternatives.add (row, la);
					
					for (Lodging lodging: row.lodgings)
						lodging.shouldEatAt (restaurant, la, m, dinnerTime, dinnerEndTime, sh.getEdition (), day);
				}
				
				label1.dispose (); label2.dispose (); mealViewer.getCombo ().dispose (); timeText.dispose ();
				toText.dispose (); lodgingCombo.getControl ().dispose (); laCombo.getControl ().dispose ();
				save.dispose (); remove.dispose (); sep1.dispose (); sep2.dispose ();
				createBody ();
			}
		});
		
		GUI.setImage (remove, "images/silk/arrow_undo.png");
		// Undo only drops the unsaved row's widgets, since nothing was written for it.
		remove.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				label1.dispose (); label2.dispose (); mealViewer.getCombo ().dispose (); timeText.dispose ();
				toText.dispose (); lodgingCombo.getControl ().dispose (); laCombo.getControl ().dispose ();
				save.dispose (); remove.dispose (); sep1.dispose (); sep2.dispose ();
				body.getParent ().layout ();
			}
		});
		
		// Picking a meal proposes its stored start and an end two hours later (2 * 60 * 60 * 1000
		// = 7,200,000 ms), so 18:00 gives 20:00 and 23:00 gives "25:00" because generate does not
		// wrap. Alternatives under which an existing row already serves this meal are unchecked,
		// and the lodgings are re-checked with the free-only steps.
		mealViewer.addSelectionChangedListener (new SelectionChangedListener <Meal> () {
			public void selectionChanged (final Meal meal) {
				timeText.setText (generate (meal.getDinnerTime ()));
				toText.setText (generate (meal.getDinnerTime () + 2 * 60 * 60 * 1000));
				List <LodgingAlternative> alreadyUsed = new ArrayList <LodgingAlternative> ();
				
				for (MealRow row: lodgingAlternatives.keySet ()) {
					if (row.meal.equals (meal))
						alreadyUsed.addAll (lodgingAlternatives.get (row));
				}
				
				laCombo.setAllChecked (true);
				for (LodgingAlternative la: alreadyUsed)
					laCombo.setChecked (la, false);
				
				lodgingCombo.refresh ();
				lodgingCombo.addSyncFilter (alreadyAssignedFilter);
				lodgingCombo.setAllChecked (true);
				lodgingCombo.removeFilter (alreadyAssignedFilter);
			}
		});
		
		timeText.addModifyListener (new ModifyListener () {
			public void modifyText (ModifyEvent arg0) {
				// Enables save when the start text is a digit, a colon and two digits, such as
				// "9:30".
				if (timeText.getText ().matches ("\\d\\:\\d\\d"))
					save.setEnabled (true);
			}
		});
		// Called after every listener is attached, so a selection made here reaches the meal
		// listener that fills the times and checks.
		ViewerHandler.select (mealViewer);
	}

	/**
	 * Returns the restaurants at which the lodging already eats the meal selected in mealViewer,
	 * under the checked alternatives. With no meal selected the set is empty, so the label,
	 * colour, filter and check listener all treat the lodging as free.
	 */
	@SuppressWarnings ("unchecked")
	private Set <Restaurant> getCurrentRestaurants (Lodging lodging, final CheckboxCombo laCombo, 
			final ComboViewer mealViewer) {
		Meal meal = new SyncRunnable <Meal> () {
			public Meal run () {
				return (Meal) GUI.getSelection (mealViewer);
			}
		}.start ();
		
		if (meal == null)
			return new HashSet <Restaurant> ();
		
		return getCurrentRestaurants (lodging, laCombo, meal);		
	}
	
	/**
	 * Asks lodging.getRestaurant about the edition, the meal, the selected day and each checked
	 * alternative, and gathers the non-null answers; with nothing checked the set is empty. The
	 * callers only test whether it is empty or list its names, and the saved-row decorator first
	 * removes its own restaurant.
	 */
	@SuppressWarnings ("unchecked")
	private Set <Restaurant> getCurrentRestaurants (Lodging lodging, final CheckboxCombo laCombo, Meal meal) {
		Object [] las = new SyncRunnable <Object []> () {
			public Object [] run () {
				return laCombo.getCheckedElements ();
			}
		}.start ();
		
		Set <Restaurant> restaurants = new HashSet <Restaurant> ();
		
		for (Object _la: las) {
			Restaurant restaurant = lodging.getRestaurant (sh.getEdition (), meal, day, (LodgingAlternative) _la);
			
			if (restaurant != null)
				restaurants.add (restaurant);
		}
		return restaurants;
	}
	
	/**
	 * Builds one saved row from a MealRow and its alternatives, filling nine columns: number, meal
	 * label, start, dash, end, alternatives, lodgings and a remove button spanning two cells.
	 * Every edit is written at once through shouldEatAt or removeMeal with the current restaurant
	 * and day.
	 */
	@SuppressWarnings ("unchecked")
	private void createMeal (final MealRow mealRow, Composite body) {
		final GridData data2, data3, data4, data5;
		count++;
		
		// The row's lodging type is that of its first alternative, so the row needs at least one
		// entry in lodgingAlternatives; rows from createBody always have one. The type limits both
		// combos.
		final LodgingType lodgingType = lodgingAlternatives.get (mealRow).get (0).getLodgingType ();
		Label nr = new Label (body, 0);
		nr.setText (count + ".");
		final CLabel label = new CLabel (body, 0);
		GridData data = new GridData (GridData.HORIZONTAL_ALIGN_BEGINNING);
		data.widthHint = 150;
		data2 = new GridData (GridData.HORIZONTAL_ALIGN_END);
		data2.widthHint = 36;
		data3 = new GridData (GridData.HORIZONTAL_ALIGN_BEGINNING);
		data3.widthHint = 36;
		data4 = new GridData (GridData.FILL_HORIZONTAL);
		data4.widthHint = 100;
		data5 = new GridData ();
		data5.horizontalSpan = 2;
		
		label.setLayoutData (data);
		// Shows the meal's name followed by the lodging type's name in parentheses.
		label.setText (mealRow.meal.getName ().get ("name") + " (" + lodgingType.getName ().get ("name") + ")");

		final Text timeText = new Text (body, SWT.BORDER | SWT.CENTER);
		timeText.addVerifyListener (new VerifyMaskListener ("%d%d:%d%d", "hh:mm"));
		timeText.setLayoutData (data2);
		long dinnerTime = mealRow.dinnerTime; 
		// A stored start of 0 falls back to the meal's default start.
		if (dinnerTime == 0)
			timeText.setText (generate (mealRow.meal.getDinnerTime ()));
		else
			timeText.setText (generate (dinnerTime));
	
		CLabel sep = new CLabel (body, 0);
		sep.setText (" - ");
		
		final Text toText = new Text (body, SWT.BORDER | SWT.CENTER);
		toText.addVerifyListener (new VerifyMaskListener ("%d%d:%d%d", "hh:mm"));
		toText.setLayoutData (data3);
		long toTime = mealRow.dinnerEndTime;
		// The end also falls back to its default, but the test is on the start time, so either
		// both defaults are shown or neither is.
		if (dinnerTime == 0)
			toText.setText (generate (mealRow.meal.getDinnerEndTime ()));
		else
			toText.setText (generate (toTime));
		
		final CheckboxCombo laCombo = new CheckboxCombo (body, SWT.READ_ONLY);
		laCombo.getControl ().setLayoutData (data4);
		laCombo.setContentProvider (new EntityProvider <LodgingAlternative> (
				LodgingAlternative.class, LodgingAlternativeImpl.getByEdition));
		laCombo.setLabelProvider (new CheckboxComboLabelProvider (
				new NameableLabelProvider ("<'name'>", laCombo)));
		laCombo.setInput (sh.getEdition ());
		// Unlike the add row, this lists only alternatives of the row's lodging type, besides the
		// day-range and "Mat"/"Extra" rules.
		laCombo.addFilter (new ViewerFilter () {
			public boolean select (Viewer viewer, Object parentElement, Object element) {
				LodgingAlternative la = (LodgingAlternative) element;
				return la.getStartDay ().to (la.getEndDay ()).contains (day) &&
					   la.getLodgingType ().equals (lodgingType);
			}
		});
		laCombo.addFilter (new ViewerFilter () {
			public boolean select (Viewer viewer, Object parentElement, Object element) {
				LodgingAlternative la = (LodgingAlternative) element;
				boolean isNeitherFoodNorExtra = !la.getLodgingType ().getName ().get ("name").equals ("Mat") &&
										!la.getLodgingType ().getName ().get ("name").equals ("Extra");
				return isNeitherFoodNorExtra;
			}
		});

		// With a restaurant set, the row's own alternatives are checked; otherwise none are.
		if (restaurant == null)
			laCombo.setAllChecked (false);
		else
			laCombo.setCheckedElements (lodgingAlternatives.get (mealRow).toArray ());

		final CheckboxCombo lodgingCombo = new CheckboxCombo (body, SWT.READ_ONLY);
		lodgingCombo.getControl ().setLayoutData (data4);
		lodgingCombo.setContentProvider (new EntityProvider <Restaurant> (Restaurant.class, getLodgings));
				
		NameableLabelProvider labelProvider = new NameableLabelProvider ("<'name'>", lodgingCombo);
		// Marks lodgings that, for this meal under the checked alternatives, also eat at another
		// restaurant with " (äter redan i/på X)". This restaurant is removed from the set, so a
		// lodging's own entry here does not mark it.
		labelProvider.setDecorator (new LabelDecorator () {
			public String decorate (String original, Object object) {
				if (object instanceof Lodging) {
					Lodging lodging = (Lodging) object;
					Set <Restaurant> restaurants = getCurrentRestaurants (lodging, laCombo, mealRow.meal);
					restaurants.remove (restaurant);
					
					if (restaurants.isEmpty ())
						return original;
					return original + common.T.T (" (äter redan i/på X)", common.T.and (Util.getNamedList (restaurants, "<'name'>")));
				}
				return original;
			}
		});
		lodgingCombo.setLabelProvider (new CheckboxComboLabelProvider (labelProvider));
		lodgingCombo.setInput (new Object [] {sh.getEdition (), sh.getEdition ().getCup ()});
		lodgingCombo.setSorter (new AsyncSorter () {
				public common.sort.Weight getWeight (Object object) {
					Location l = (Location) object;
					return new Weight (l.getName ().get ("name"));
				}
			});
		lodgingCombo.addFilter (new ViewerFilter () {
			public boolean select (Viewer viewer, Object parentElement, Object element) {
				Lodging lodging = (Lodging) element;
				return lodging.getLodgingType ().equals (lodgingType);
			}
		});

		if (restaurant == null)
			lodgingCombo.setAllChecked (false);
		else
			lodgingCombo.setCheckedElements (mealRow.lodgings.toArray ());

		final Button remove = new Button (body, 0);
		remove.setText ("Ta bort");
		remove.setLayoutData (data5);
		// Disposes the row's eight widgets, then calls removeMeal for every pair of its
		// alternatives and lodgings.
		remove.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				nr.dispose (); label.dispose (); timeText.dispose (); sep.dispose (); 
				toText.dispose (); lodgingCombo.getControl ().dispose (); laCombo.getControl ().dispose ();
				remove.dispose ();
				body.getParent ().layout ();
				
				for (LodgingAlternative la: lodgingAlternatives.get (mealRow))
					for (Lodging lodging: mealRow.lodgings)
						lodging.removeMeal (mealRow.meal, sh.getEdition (), day, la);
				count--;
			}
		});
		
		// Acts only when both fields hold hh:mm; otherwise the start field is reset to the meal's
		// default start. When the parsed start differs from the row's, the row is taken out of the
		// map, changed and put back with the same alternatives. Every alternative and lodging pair
		// is then rewritten with shouldEatAt, using the new start and the end parsed from the end
		// text.
		timeText.addFocusListener (new FocusAdapter () {
			public void focusLost (FocusEvent e) {
				if (timeText.getText ().matches ("\\d\\d:\\d\\d") &&
						toText.getText ().matches ("\\d\\d:\\d\\d")) {
					long dinnerTime = 0, dinnerEndTime = 0;
					dinnerTime = parse (timeText.getText ());
					dinnerEndTime = parse (toText.getText ());
					
					if (dinnerTime != mealRow.dinnerTime) {
						List <LodgingAlternative> las = lodgingAlternatives.remove (mealRow);
						mealRow.dinnerTime = dinnerTime;
						lodgingAlternatives.addAll (mealRow, las);
						
						for (LodgingAlternative la: las)
							for (Lodging lodging: mealRow.lodgings)
								lodging.shouldEatAt (restaurant, la, mealRow.meal, dinnerTime, dinnerEndTime,
										sh.getEdition (), day);
					}
				}
				else
					timeText.setText (generate (mealRow.meal.getDinnerTime ()));
			}
		});

		// Mirrors the start handler for the end time: invalid input resets the end field to the
		// meal's default end, and a changed end rewrites every pair using both parsed times.
		toText.addFocusListener (new FocusAdapter () {
			public void focusLost (FocusEvent e) {
				if (timeText.getText ().matches ("\\d\\d:\\d\\d") &&
						toText.getText ().matches ("\\d\\d:\\d\\d")) {
					long dinnerTime = 0, dinnerEndTime = 0;
					dinnerTime = parse (timeText.getText ());
					dinnerEndTime = parse (toText.getText ());
					
					if (dinnerEndTime != mealRow.dinnerEndTime) {
						List <LodgingAlternative> las = lodgingAlternatives.remove (mealRow);
						mealRow.dinnerEndTime = dinnerEndTime;
						lodgingAlternatives.addAll (mealRow, las);
						
						for (LodgingAlternative la: lodgingAlternatives.get (mealRow))
							for (Lodging lodging: mealRow.lodgings)
								lodging.shouldEatAt (restaurant, la, mealRow.meal, dinnerTime, dinnerEndTime,
										sh.getEdition (), day);
					}
				}
				else
					toText.setText (generate (mealRow.meal.getDinnerEndTime ()));
			}
		});
		
		// Adds or drops the lodging in the row while the row is out of the map, so its key is
		// stored again after the change. It then writes or removes the meal for that lodging under
		// each of the row's alternatives.
		lodgingCombo.addCheckStateListener (new ICheckStateListener () {
			public void checkStateChanged (CheckStateChangedEvent event) {
				Lodging lodging = (Lodging) event.getElement ();
				List <LodgingAlternative> las = lodgingAlternatives.remove (mealRow);
				
				if (event.getChecked ())
					mealRow.lodgings.add (lodging);
				else
					mealRow.lodgings.remove (lodging);
				
				lodgingAlternatives.addAll (mealRow, las);
				for (LodgingAlternative la: las)
					if (event.getChecked ())
						lodging.shouldEatAt (restaurant, la, mealRow.meal, mealRow.dinnerTime, mealRow.dinnerEndTime,
								sh.getEdition (), day);
					else
						lodging.removeMeal (mealRow.meal, sh.getEdition (), day, la);
			}
		});
		// Adds or removes this alternative for the row and applies the change to every lodging in
		// the row. The row's own fields do not change here, so it stays in the map.
		laCombo.addCheckStateListener (new ICheckStateListener () {
			public void checkStateChanged (CheckStateChangedEvent event) {
				LodgingAlternative la = (LodgingAlternative) event.getElement ();
				if (event.getChecked ())
					lodgingAlternatives.add (mealRow, la);
				else
					lodgingAlternatives.remove (mealRow, la);
				
				for (Lodging lodging: mealRow.lodgings)
					if (event.getChecked ())
						lodging.shouldEatAt (restaurant, la, mealRow.meal, mealRow.dinnerTime, mealRow.dinnerEndTime,
								sh.getEdition (), day);
					else
						lodging.removeMeal (mealRow.meal, sh.getEdition (), day, la);
			}
		});
	}

	/**
	 * Converts "hh:mm" to milliseconds since midnight: "18:30" gives 18 * 3,600,000 + 30 * 60,000
	 * = 66,600,000, and any other text gives 0. The pattern allows hours up to 99, and 99 *
	 * 3,600,000 still fits in an int.
	 */
	private long parse (String s) {
		if (s.matches ("\\d\\d:\\d\\d")) {
			int hour = Integer.parseInt (s.substring (0, 2));
			int minute = Integer.parseInt (s.substring (3, 5));
			return hour * 3600 * 1000 + minute * 60 * 1000;
		}

		return 0;
	}
	
	/**
	 * Reverses parse: 66,600,000 ms gives hour 18 and minute 1,110 % 60 = 30, so "18:30". Hours
	 * are not taken modulo 24, so a time past midnight shows as, for example, "25:00".
	 */
	private String generate (long time) {
		int hour = (int) (time / (3600 * 1000));
		int minute = (int) (time / (60 * 1000) % 60);

		return Util.pad (hour, "0", 2) + ":" + Util.pad (minute, "0", 2);
	}

	/**
	 * Stores the handler and settings, then builds the widgets. Call it before setLocation, whose
	 * task reads sh and fills dayCombo.
	 */
	public void setSelectionHandler (SelectionHandler sh, LocationSettings settings) {
		this.sh = sh;
		this.settings = settings;
		
		createContents ();
	}
}
