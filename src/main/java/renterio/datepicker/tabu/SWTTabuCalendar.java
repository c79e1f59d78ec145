/*
 * Month-view picker for tabu days of one sub-cup edition. It is laid out like the days calendar,
 * with arrow buttons, a month chooser and a year spinner over an SWTTabuDayChooser.
 * setSelectionHandler must be called before any date event with doit set arrives. It stores the
 * handler, builds the root times as the edition start plus each stored weekTime offset, and loads
 * the saved tabu times into the day chooser. When the day chooser then fires a change with doit
 * set, the listener added in the constructor inserts or deletes one tabu time per root on the
 * picked weekday, depending on the event's state flag.
 */
package renterio.datepicker.tabu;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

import renterio.SelectionHandler;
import renterio.datepicker.RepeatingButton;
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.datepicker.SWTMonthChooser;

/**
 * A composite that lets the user set a date.  Includes
 * controls method for choosing the various date fields.
 */
public class SWTTabuCalendar extends Composite{
	/**
	 * Takes subCupId first and editionId second, so setSelectionHandler passes the sub-cup first.
	 * Each weekTime is used as a millisecond offset from the edition start.
	 */
	private static final Query query03 = new Query(SWTTabuCalendar.class, 2, 
			"SELECT timeAlternatives.weekTime FROM cm.timeAlternatives \n" +
			"\tWHERE subCupId = %d AND\n" +
			"\t\teditionId = %d\n");
	/**
	 * Nested-set lookup: a parent matches when its lft..rgt range encloses the arena's location.
	 * The >= and <= bounds include the arena's own location, whereas query09 uses strict bounds
	 * and returns only enclosing locations.
	 */
	@Cached({Taints.location, Taints.general})
	private static final Query query05 = new Query(SWTTabuCalendar.class, 4,
			"SELECT parent.* FROM entityView_locations AS parent,\n" +
			"\tpublic.locations AS node, cm.timeAlternatives AS ta\n" +
			"\tWHERE ta.weekTime = %d AND ta.subCupId = %d AND\n" +
			"\t\tta.editionId = %d AND ta.arenaId = node.id AND\n" +
			"\t\tnode.lft >= parent.lft AND\n" +
			"\t\tnode.rgt <= parent.rgt\n");
	@Taint
	private static final Query query06 = new Query(SWTTabuCalendar.class, 6,
			"SELECT cm.insert_tabuTime(0,%d,%d,%tQ)\n");
	@Taint
	private static final Query query07 = new Query(SWTTabuCalendar.class, 7,
			"SELECT cm.delete_tabuTime(0,%d,%d,%tQ)\n");
	private static final Query query08 = new Query(SWTTabuCalendar.class, 8,
			"SELECT tabuTime FROM cm.tabuTimes \n" +
			"\tWHERE editionId = %d AND subCupId = %d AND \n" +
			"\t\tdate_part('dow',to_date('%d','MS')) = date_part('dow',to_date(tabuTime,'MS')) AND\n" + 
			"\t\tdate_part('hour',to_date('%d','MS')) = date_part('hour',to_date(tabuTime,'MS')) AND\n" + 
			"\t\tdate_part('minute',to_date('%d','MS')) = date_part('minute',to_date(tabuTime,'MS'))\n");
	@Cached({Taints.location, Taints.general})
	private static final Query query09 = new Query(SWTTabuCalendar.class, 9,
			"SELECT parent.* FROM entityView_locations AS parent,\n" +
			"\tpublic.locations AS node, cm.timeAlternatives AS ta\n" +
			"\tWHERE ta.weekTime = %d AND ta.subCupId = %d AND\n" +
			"\t\tta.editionId = %d AND ta.arenaId = node.id AND\n" +
			"\t\tnode.lft > parent.lft AND\n" +
			"\t\tnode.rgt < parent.rgt\n");
	/**
	 * Parameters are editionId then subCupId, the reverse order of query03.
	 */
	private static final Query getTabuTimes = new Query(SWTTabuCalendar.class, 10,
			"SELECT tabuTime FROM cm.tabuTimes \n" +
			"\tWHERE editionId = %d AND subCupId = %d");
	
	/**
	 * Same red-day style bits as in the days calendar; only these bits are forwarded to the day
	 * chooser.
	 */
	public static final int RED_SUNDAY = 0x01000000;
	public static final int RED_WEEKEND = 0x11000000;
	private boolean settingDate;
	/** The year selector spinner */
	private Spinner yearChooser;
	/** The month dropdown */
	private SWTMonthChooser monthChooser;
	/** The day chooser */
	private SWTTabuDayChooser dayChooser;
	/** A boolean to prevent the eventhandlers to activate each other */
	private boolean settingYearMonth;
	/**
	 * Root times built by setSelectionHandler. The field is null until then, so that call must
	 * come before any doit date event reaches sameWeekday.
	 */
	private Set<Calendar> roots;
	/**
	 * Supplies the edition and sub-cup arguments for every query; it is set only through
	 * setSelectionHandler.
	 */
	private SelectionHandler sh;

	public SWTTabuCalendar(Composite parent){
		this(parent, SWT.FLAT);
	}
	
	public SWTTabuCalendar(Composite parent, int style) {
		// Clears bits 0x10000000, 0x01000000 and 0x00800000 (SWT.FLAT) from the style given to
		// Composite. The unmasked style still drives the buttons and the day chooser.
		super(parent, style&0xee7fffff);
		Calendar t = Calendar.getInstance();
		GridLayout gridLayout;
		GridData gridData;
		
		gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.horizontalSpacing = 2;
		gridLayout.verticalSpacing = 2;
		setLayout(gridLayout);
		
		Composite header = new Composite(this, SWT.NONE);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		header.setLayoutData(gridData);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		header.setLayout(gridLayout);
				
		final RepeatingButton previousButton =
			new RepeatingButton(header, 0x1000000 | SWT.ARROW | SWT.LEFT | (style&SWT.FLAT));
		previousButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL));
		previousButton.setRepeatDelay(100);
		
		previousButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				previousMonth();
			}
		});
		
		Composite monthComposite = new Composite(header, SWT.NONE);
		monthComposite.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		monthComposite.setLayout(gridLayout);
		header.setTabList(new Control[] {monthComposite});
		monthChooser = new SWTMonthChooser(monthComposite);
		monthChooser.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		
		monthChooser.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// Muted while refreshYearMonth runs, so header updates made from code do not move
				// the day chooser again.
				if(!settingYearMonth)
					dayChooser.setMonth(monthChooser.getMonth());
			}
		});

		yearChooser = new Spinner(monthComposite, SWT.BORDER);
		yearChooser.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL));
		yearChooser.setMinimum(1);
		yearChooser.setMaximum(9999);
		yearChooser.setIncrement(1);
		yearChooser.setPageIncrement(10);
		yearChooser.setSelection(t.get(Calendar.YEAR));

		yearChooser.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				if(!settingYearMonth)
					dayChooser.setYear(yearChooser.getSelection());
			}
		});
		
		final RepeatingButton nextButton =
			new RepeatingButton(header, 0x1000000 | SWT.ARROW | SWT.RIGHT | (style&SWT.FLAT));
		nextButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL));
		nextButton.setRepeatDelay(100);

		nextButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				nextMonth();
			}
		});

		// The day chooser gets a border plus only the red-day bits of the caller's style.
		dayChooser = new SWTTabuDayChooser(this, SWT.BORDER|(style&RED_WEEKEND));
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 3;
		dayChooser.setLayoutData(gridData);
		dayChooser.addSWTCalendarListener(new SWTCalendarListener(){
			public void dateChanged(SWTCalendarEvent e){
				// Keeps the header on the year and month of each date the day chooser reports.
				refreshYearMonth(e.getCalendar());
			}			
		});
	
		setTabList(new Control[] {header, dayChooser});
		setFont(parent.getFont());
		
		// Writes tabu changes to the database. Events without doit are ignored. For each root on
		// the picked weekday, the time is stored when state is false and removed when state is
		// true. For example, with roots on Monday at 18:00 and 20:00, picking a Monday issues two
		// calls.
		addSWTCalendarListener(new SWTCalendarListener(){
			public void dateChanged(SWTCalendarEvent e){
				Calendar c = e.getCalendar();
				Util.cleanSmallTimes(c);
				if(e.doit){
					Set<Calendar> calendars = sameWeekday(c);
					// One clone is reused for every root, and only its hour and minute are
					// overwritten on each pass. The date fields stay those of the picked day.
					Calendar calendar = (Calendar)c.clone();
					//Sätter denna dag och tid i alla roots
					for(Calendar csmall : calendars){
						calendar.set(Calendar.HOUR_OF_DAY, csmall.get(Calendar.HOUR_OF_DAY));
						calendar.set(Calendar.MINUTE, csmall.get(Calendar.MINUTE));
						if(!e.state)
							query06.runQuery(sh.getEdition(), sh.getSubCup(), calendar);
						else
							query07.runQuery(sh.getEdition(), sh.getSubCup(), calendar);
					}
				}
			}
		});
	}
	
	/**
	 * Compares DAY_OF_WEEK only, ignoring date and time. It returns an empty set when no root
	 * shares the weekday, and the listener then writes nothing.
	 */
	private Set<Calendar> sameWeekday(Calendar calendar) {
		Set<Calendar> calendars = new HashSet<Calendar>();
		for(Calendar root : roots)
			if(root.get(Calendar.DAY_OF_WEEK) == calendar.get(Calendar.DAY_OF_WEEK))
				calendars.add(root);
		return calendars;
	}
	
	public void setCalendar(Calendar c) {
		// settingDate is reset in finally, so isSettingDate reports true only during this update,
		// even if the update throws.
		settingDate = true;
		try {
			refreshYearMonth(c);
			dayChooser.setCalendar(c);
		} finally{
			settingDate = false;
		}
	}
	
	/**
	 *  Updates year & month combos with values from a given Calendar.
	 */ 
	private void refreshYearMonth(Calendar c) {
		// Raised so the spinner and month chooser listeners ignore the two changes that follow.
		settingYearMonth = true;
		yearChooser.setSelection(c.get(Calendar.YEAR));
		monthChooser.setMonth(c.get(Calendar.MONTH));
		settingYearMonth = false;
	}
	
	/**
	 * Increments the currently displayed month by one.
	 */
	public void nextMonth(){
		// Calendar.add rolls into the next year after December and clamps a day past the new
		// month's end. The header is refreshed before the day chooser receives the date.
		Calendar c = dayChooser.getCalendar();
		c.add(Calendar.MONTH, 1);
		refreshYearMonth(c);
		dayChooser.setCalendar(c);
	}

	/**
	 * Move back the currently displayed month by one.
	 */
	public void previousMonth(){
		// Mirror of nextMonth. January steps back to December of the previous year.
		Calendar c = dayChooser.getCalendar();
		c.add(Calendar.MONTH, -1);
		refreshYearMonth(c);
		dayChooser.setCalendar(c);
	}

	/**
	 * Get the current selected dates as a list of Calendars.
	 */
	public List<Calendar> getCalendars(){
		return dayChooser.getCalendars();
	}
	
	/**
	 * Get the only selected date as a Calendar.
	 */
	public Calendar getCalendar(){
		return dayChooser.getCalendar();
	}
	
	/**
	 * Adds a SWTCalendarListener to the internal day chooser.
	 */
	public void addSWTCalendarListener(SWTCalendarListener l){
		dayChooser.addSWTCalendarListener(l);
	}

	public void removeSWTCalendarListener(SWTCalendarListener l){
		dayChooser.removeSWTCalendarListener(l);
	}
	
	public void setLocale(Locale l){
		monthChooser.setLocale(l);
		dayChooser.setLocale(l);
		// The spinner is re-set from the day chooser's current date after the locale change.
		yearChooser.setSelection(getCalendar().get(Calendar.YEAR));
	}

	public void setFont(Font font) {
		super.setFont(font);
		monthChooser.setFont(font);
		yearChooser.setFont(font);
		dayChooser.setFont(font);
	}

	public boolean isSettingDate() {
		return settingDate;
	}

	/**
	 * Only the day chooser receives these roots. The roots field used by sameWeekday changes only
	 * in setSelectionHandler.
	 */
	public void setRoots(Set<Calendar> root) {
		dayChooser.setRoots(root);
	}
	
	public void setRoots(Calendar... root) {
		// The varargs are copied into a new HashSet, so Calendars that are equal by
		// Calendar.equals collapse into one root.
		dayChooser.setRoots(new HashSet<Calendar>(Arrays.asList(root)));
	}

	public void setCalendars(List<Calendar> calendars) {
		dayChooser.setCalendars(calendars);
	}

	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
		roots = new HashSet<Calendar>();
		// Argument order matches query03's subCupId-then-editionId placeholders.
		DataSet ds = query03.runQuery(sh.getSubCup(), sh.getEdition());
		while(ds.next()){
			Calendar root = Util.createFromDate(sh.getEdition().getStartDate());
			// The offset is cast to int, which holds up to about 24.8 days of milliseconds, so a
			// weekTime within one week (604800000 ms) fits. For example, a weekTime of 151200000
			// ms is 42 hours, so that root falls 1 day 18 hours after the edition start.
			root.add(Calendar.MILLISECOND, (int)ds.getLong("weekTime"));
			roots.add(root);
		}
		List<Calendar> calendars = new ArrayList<Calendar>();
		ds = getTabuTimes.runQuery(sh.getEdition(), sh.getSubCup());
		while(ds.next()){
			// Each stored value is read as epoch milliseconds and passed through
			// Util.cleanSmallTimes, the same step the date listener applies, before the day
			// chooser receives it as a selected date.
			Calendar c = Util.createFromMillis(ds.getLong());
			Util.cleanSmallTimes(c);
			calendars.add(c);
		}

		// The roots go to the day chooser before the selected tabu dates.
		setRoots(roots);
		dayChooser.setCalendars(calendars);
	}
}
