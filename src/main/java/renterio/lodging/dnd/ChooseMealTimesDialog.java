/*
 * Builds a dialog that lets the user pick one meal time for the control's meal at its restaurant,
 * for each day from the entity's lodging alternative start day through its end day. A time is
 * picked either from a restaurant stay covering that day or typed by hand. Check boxes and their
 * listeners write the pick for each day into the times map. validate keeps the OK button and the
 * error message in step with typed times. runTask in phase 0 turns every map entry into a
 * shouldEatAt call on the entity.
 */
package renterio.lodging.dnd;

import common.ProgressListener;
import common.T;
import common.Tuple;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.name.composite.CompositeName;

import db.Query;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.Meal;
import modules.lodging.iface.Restaurant;
import modules.lodging.iface.RestaurantStay;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.lodging.RestaurantControl;
import renterio.verifiers.VerifyMaskListener;

/**
 * This dialog lets the user choose a time for every day that this {@link LodgingEntity}
 * shall have a {@link Meal}. They are chosen from the already existing {@link RestaurantStay}s
 * or entered by hand.
 * 
 */
public class ChooseMealTimesDialog extends ActionTitleAreaDialog {
	
	/**
	 * Meals that the given entity does not eat yet.
	 */
	@Cached({Taints.general, Taints.lodging, Taints.location})
	private static final Query getMeals = new Query(ChooseMealTimesDialog.class, 0,
			"SELECT m.* FROM lodging.entityView_meals AS m " +
			"WHERE m.id NOT IN (SELECT mealId FROM lodging.rel_lodgingEntitiesEat " +
				"WHERE entityId = %d)\n");


	private Restaurant restaurant;

	private RestaurantControl control;
	
	/**
	 * The lodging entity that we want to associate with a {@link Restaurant}
	 */
	private LodgingEntity le;

	/**
	 * The {@link RestaurantStay} informations for the current edition, meal and restaurant.
	 */
	private List<RestaurantStay> stays;
	
	/**
	 * Inclusive bounds of the day loop in createDialogArea, taken from the entity's lodging
	 * alternative.
	 */
	private EditionDay startDay, endDay;

	/**
	 * The current edition
	 */
	private Edition edition;

	/**
	 * The current meal
	 */
	private Meal meal;
	
	/**
	 * The selected times for every day that this {@link LodgingEntity} shall eat here.
	 */
	private HashMap<EditionDay, Tuple<Long, Long>> times = new HashMap<EditionDay, Tuple<Long, Long>>();
	
	
	/**
	 * Creates a new dialog for a {@link LodgingEntity} and a {@link RestaurantControl}.
	 * 
	 * @param le - the <code>LodgingEntity</code>
	 * @param control - the <code>RestaurantControl</code>
	 */
	public ChooseMealTimesDialog(LodgingEntity le, RestaurantControl control) {
		this.le = le;
		this.control = control;
		
		// Stays are fetched once, here, for the control's edition and meal; the day loop then
		// filters them per day.
		stays = control.getRestaurant().getStays(control.getEdition(), control.getMeal());
		
		startDay = le.getLodgingAlternative().getStartDay();
		endDay = le.getLodgingAlternative().getEndDay();		
		this.edition = control.getEdition();
		this.meal = control.getMeal();
		this.restaurant = control.getRestaurant();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		
		ScrolledComposite sc = new ScrolledComposite(parent, SWT.VERTICAL);
		sc.setLayoutData(getBodyGridData());
		
		ColumnGrid grid = new ColumnGrid(sc, SWT.NONE);
		grid.setMargin(24);
		sc.setContent(grid);

		
		for (final EditionDay day: startDay.to(endDay)) {
			// Holds every check box of this day, the stay rows and the hand-entry row, so that
			// checking one unchecks the rest and at most one time per day stays picked.
			final List<Button> buttons = new ArrayList<Button>(); // For deselect other buttons
			final EditionDay d = day;
			
			final Group group = grid.createControl(Group.class, SWT.NONE, false);
			group.setText(T.T("X-tider den Y/Z", meal.getName().get("name"), d.getDay(), d.getMonth()));
			
			ColumnGrid cg = group.createBody(ColumnGrid.class, SWT.NONE);
			cg.removeSpacing();
			
			// first marks whether this day has already auto-selected a stay; count caps how many
			// stays are listed.
			boolean first = true;
			int count = 0;

			for (final RestaurantStay stay: stays) {
				// A stay matches a day when it neither starts after nor ends before it, so both
				// end days count: a stay from day 3 to day 5 is listed on days 3, 4 and 5.
				if (stay.getFromDay().after(day) || stay.getToDay().before(day))
					continue;
				
				count++;
				// count is raised before the check, so the seventh matching stay ends the loop and
				// at most six stays are listed per day.
				if (count > 6)
					break;
				
				RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
				rg.removeMargins();
				
				final Button button = rg.createControl(Button.class, SWT.CHECK, false);
				buttons.add(button);
				// The stay's times are only shown here, read-only; the values stored in times come
				// from the stay object itself.
				Text from = rg.createControl(Text.class, SWT.CENTER | SWT.BORDER | SWT.READ_ONLY, false, 48);

				from.setText(Util.formatTime(stay.getDinnerTime()));
				rg.createControl(CLabel.class, SWT.NONE, false).setText(" - ");
				Text to = rg.createControl(Text.class, SWT.CENTER | SWT.BORDER | SWT.READ_ONLY, false, 48);
				to.setText(Util.formatTime(stay.getDinnerEndTime()));

				
				final Text f = from, t = to;
				button.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Removing first means unchecking a box leaves the day with no time, and
						// checking it replaces whatever was stored.
						times.remove(d);
						if (button.getSelection()) {
							for (Button b: buttons)
								if (b != button)
									b.setSelection(false);
							
							// validate parses the read-only fields and sets the OK and error
							// state; the next line then stores the stay's own values for the day.
							validate(d, f, t);
							times.put(d, Tuple.create(stay.getDinnerTime(), stay.getDinnerEndTime()));
						}
					}
				});
				// The first listed stay of each day starts checked and stored, so a day with any
				// matching stay has a time even if the user changes nothing; a day with none has
				// no entry until a time is typed.
				if (first) { // Make first button automatically selected.
					button.setSelection(true);
					times.put(d, Tuple.create(stay.getDinnerTime(), stay.getDinnerEndTime()));
					first = false;
				}
			}
			
			RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
			rg.removeMargins();

			final Button button = rg.createControl(Button.class, SWT.CHECK, false);
			buttons.add(button);
			// The hand-entry row: its fields start with the mask text and stay disabled until its
			// box is checked.
			final Text from = rg.createControl(Text.class, SWT.CENTER | SWT.BORDER, false, 48);
			from.setText("hh:mm");
			from.addVerifyListener(new VerifyMaskListener("%d%d:%d%d", "hh:mm"));
			from.setEnabled(false);
			rg.createControl(CLabel.class, SWT.NONE, false).setText(" - ");
			final Text to = rg.createControl(Text.class, SWT.CENTER | SWT.BORDER, false, 48);
			to.setText("hh:mm");
			to.addVerifyListener(new VerifyMaskListener("%d%d:%d%d", "hh:mm"));
			to.setEnabled(false);
			
			// Each edit revalidates, so OK is enabled and the map updated only while both fields
			// give a nonzero time.
			from.addModifyListener(new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent event) {
					validate(d, from, to);
				}
			});
			to.addModifyListener(new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent event) {
					validate(d, from, to);
				}
			});
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					times.remove(d);
					if (button.getSelection()) {
						for (Button b: buttons)
							if (b != button)
								b.setSelection(false);
						
						// Checking enables and focuses the fields and validates their current text
						// at once, which sets the error message and OK state for it.
						from.setEnabled(true);
						to.setEnabled(true);
						from.setFocus();
						validate(d, from, to);
					}
					else {
						// Unchecking clears the error and enables OK again, since the day then
						// simply has no time.
						from.setEnabled(false);
						to.setEnabled(false);
						setErrorMessage(null);
						getButton(IDialogConstants.OK_ID).setEnabled(true);
					}
				}

			});
		}
		
		getShell().setText(T.T("Välj måltider")); //$NON-NLS-1$
		setTitle(T.T("Välj måltider")); //$NON-NLS-1$
		
		CompositeName name = new CompositeName(le.getName());
		name.add("restaurant", restaurant.getName());
		setMessage(T.T("Välj vilka måltider som skall intas av X på Y", name.format("<'entity.name'>"), name.format("<'restaurant.name'>")));
		
		return sc;
	}

	/**
	 * When both parsed times are nonzero, the pair is stored for the day and the error cleared;
	 * otherwise an error is shown and OK disabled. The else branch does not remove a pair stored
	 * earlier for the day.
	 */
	private void validate(EditionDay day, Text from, Text to) {
		Long t1 = Util.parseTime(from.getText());
		Long t2 = Util.parseTime(to.getText());
		
		if (t1 != 0 && t2 != 0) {
			setErrorMessage(null);
			getButton(IDialogConstants.OK_ID).setEnabled(true);
			times.put(day, Tuple.create(t1, t2));
		}
		else {
			setErrorMessage(T.T("Du måste skriva in en giltig tid!"));
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}
	}
	
	@Override
	protected boolean doPrepare(int phase) {
		if (phase == 0)
			return true;
		return false;
	}

	@Override
	protected void init() {
	}

	@Override
	protected void runTask(ProgressListener progress, int phase) {
		if (phase == 0) {
			// Each day left in times gets one shouldEatAt call, in HashMap order; the stored longs
			// become Dates, the first as the meal's start and the second as its end.
			for (EditionDay day: times.keySet()) {
				Tuple<Long, Long> time = times.get(day);
				le.shouldEatAt(restaurant, meal, new Date(time.getFirst()), new Date(time.getSecond()), day);
			}		
		}
	}
}
